package server;

import unnamed.Packet;

// Stand-in server: one area of requests (accounts, contacts, chats, pages, pictures, IM).
public abstract class Area {
	protected Server server;

	// Returns true when the request was this area's; it must then answer it.
	boolean handle(Session s, Packet r) {
		return false;
	}

	// A user has logged in: push what the client needs, add fields to the login answer.
	void login(Session s, Packet answer) {
	}

	// A user logged out or the link closed.
	void logout(Session s) {
	}
}
