package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.Field;
import unnamed.Packet;

/**
 * Stand-in server: chats between online users, chat rooms, group chats, SMS and offline messages.
 * Requests as ServerConnection sends them (500 type: chat imType, 2 SMS, 9 offline message; 700
 * page -1 is the first; the recent rooms come only with the first list); pushes and answers as
 * ServerConnection.handleChat reads them. A picture (content type 2 or 5) is the Pictures area's.
 */
public class Chats extends Area {
	static final int PAGE = 5;
	// The login's field 13: a hotkey per face tile of the phone's sheet, in its order
	static final String EMOTICONS = ":| :( :) :-| :D ;) :-( :P :O :'( -_- :X >:( ^_^ :S :[ :-) :$ B) |-) O_o :@ :-O :-X :-/ :-D D: :-[ ;-) :-$ (z) :-P :/";
	static final String CUSTOM = "(lol) (brb) (omg) (bye)";

	static class Room {
		String name, creator;
		int capacity = 25;
		Set<String> members = new LinkedHashSet<String>();
	}

	// Rooms by lower-case name, group chats by id (members), offline messages by user
	private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
	private final Map<String, Set<String>> groups = new LinkedHashMap<String, Set<String>>();
	private final Map<String, List<Packet>> offline = new LinkedHashMap<String, List<Packet>>();
	private int nextGroup = 1;
	private static final List<Chats> all = new ArrayList<Chats>();

	public Chats() {
		synchronized (all) {
			all.add(this);
		}
		for (String name : new String[] { "Lobby", "Music", "Sport", "Games", "Movies", "Kurdistan", "Help" }) {
			Room room = new Room();
			room.name = name;
			rooms.put(name.toLowerCase(), room);
		}
	}

	// The Chats of a server, for the other areas.
	public static Chats of(Server server) {
		synchronized (all) {
			for (Chats c : all) {
				if (c.server == server) {
					return c;
				}
			}
		}
		return null;
	}

	// The members of a group chat (chatType 2, by id) or a room (3, by name); empty when unknown.
	public Set<String> members(int chatType, String id) {
		Set<String> members = id == null ? null : chatType == 2 ? groups.get(id) : rooms.containsKey(id.toLowerCase()) ? rooms.get(id.toLowerCase()).members : null;
		return members == null ? new LinkedHashSet<String>() : members;
	}

	// The names of the rooms, in their order.
	public List<String> roomNames() {
		List<String> names = new ArrayList<String>();
		for (Room room : rooms.values()) {
			names.add(room.name);
		}
		return names;
	}

	boolean handle(Session s, Packet r) {
		String a = r.getString((short) 1), b = r.getString((short) 2), c = r.getString((short) 3);
		String me = s.user.name;
		Room room = rooms.get(String.valueOf(r.type == 708 || r.type == 501 ? b : a).toLowerCase());
		switch (r.type) {
		case 500:
		case 501:
			if (r.getValue((short) 5) == 2 || r.getValue((short) 5) == 5) {
				return false;
			}
			if (r.type == 500) {
				message(s, r, r.getValue((short) 1), b, r.getString((short) 4));
			} else {
				Set<String> members = members(r.getValue((short) 3), b);
				if (members.contains(me)) {
					send(members, me, me, r.getString((short) 4), r.getValue((short) 3), b, "2".equals(c) ? title(b) : null);
					s.ok(r, null);
				} else {
					s.fail(r, "You are not in " + b + ".");
				}
			}
			return true;
		case 700:
			list(s, r, a, r.getValue((short) 2), c);
			return true;
		case 705:
			room = a == null ? null : rooms.get(a.trim().toLowerCase());
			if (a == null || a.trim().length() == 0 || room != null) {
				s.fail(r, room != null ? "The room " + room.name + " exists already." : "The room needs a name.");
				return true;
			}
			room = new Room();
			room.name = a.trim();
			room.creator = me;
			rooms.put(room.name.toLowerCase(), room);
			// fall through: the creator enters it
		case 703:
			if (room == null || room.members.size() >= room.capacity) {
				s.fail(r, room == null ? "There is no room " + a + "." : "The room " + room.name + " is full.");
				return true;
			}
			if (room.members.add(me)) {
				send(room.members, null, me, me + " has entered", 3, room.name, null);
			}
			Packet answer = s.answer(r, true, "Welcome to " + room.name + ". In the room: " + String.join(", ", room.members) + ".");
			answer.addField(new Field((short) 10, room.name));
			s.push(answer);
			return true;
		case 704:
		case 707:
		case 708:
			if (room == null || (r.type != 704 && !room.members.contains(me))) {
				s.fail(r, room == null ? "There is no room " + a + "." : "You are not in " + room.name + ".");
			} else if (r.type == 704) {
				leave(room.members, me, 3, room.name);
				s.ok(r, null);
			} else if (r.type == 707) {
				s.push(names(s.answer(r, true, room.members.size() + " in " + room.name + "."), room.members));
			} else if (!me.equals(room.creator) || a == null || a.equalsIgnoreCase(me) || !room.members.contains(a.toLowerCase())) {
				s.fail(r, me.equals(room.creator) ? a + " is not in " + room.name + " to be kicked." : "Only the creator of " + room.name + " can kick.");
			} else {
				send(room.members, null, me, a + " was kicked by " + me, 3, room.name, null);
				room.members.remove(a.toLowerCase());
				s.ok(r, a + " was kicked from " + room.name + ".");
			}
			return true;
		case 750:
			invite(s, r, a, b == null ? null : b.toLowerCase(), c);
			return true;
		case 753:
		case 754: {
			Set<String> members = groups.get(a);
			if (members == null || (r.type == 754 && !members.contains(me))) {
				s.fail(r, "You are not in that group chat.");
			} else if (r.type == 754) {
				s.push(names(s.answer(r, true, members.size() + " in the group chat."), members));
			} else {
				leave(members, me, 2, a);
				s.ok(r, null);
			}
			return true;
		}
		default:
			return false;
		}
	}

	// Emoticon hotkeys and the post page (field 15, served by Pages; the phone offers the offline
	// message only when it is given) in the login answer; the offline messages kept come first.
	void login(Session s, Packet answer) {
		answer.addField(new Field((short) 13, EMOTICONS));
		answer.addField(new Field((short) 14, CUSTOM));
		answer.addField(new Field((short) 15, Pages.BASE + "post"));
		if (offline.containsKey(s.user.name)) {
			for (Packet m : offline.remove(s.user.name)) {
				s.push(m);
			}
		}
	}

	// Leaves every room and group chat.
	void logout(Session s) {
		for (Room room : rooms.values()) {
			leave(room.members, s.user.name, 3, room.name);
		}
		for (Map.Entry<String, Set<String>> g : groups.entrySet()) {
			leave(g.getValue(), s.user.name, 2, g.getKey());
		}
	}

	private void leave(Set<String> members, String me, int chatType, String id) {
		if (members.remove(me)) {
			send(members, null, null, me + " has left", chatType, id, null);
		}
	}

	// 500: a private message on a network, an SMS (type 2, to a number) or an offline message (9).
	private void message(Session s, Packet r, int type, String to, String text) {
		String me = s.user.name;
		if (type == 2) {
			if (to == null || to.trim().length() == 0 || text == null || text.trim().length() == 0) {
				s.fail(r, "The SMS needs a text and a number.");
			} else {
				server.sms(to.trim(), me + ": " + text);
				s.ok(r, "SMS sent to " + to.trim() + ".");
			}
			return;
		}
		int n = Arrays.asList(4, 6, 5, 8).indexOf(type);
		String user = n == -1 ? to : Im.userOf(server, type, to);
		User u = user == null ? null : server.users.get(user.toLowerCase());
		Session other = u == null ? null : server.online(u.name);
		String from = n == -1 ? me : s.user.imLogin[2 * n];
		if (u == null || (n != -1 && (from == null || !s.user.imOn[n]))) {
			s.fail(r, u == null ? "There is no user " + to + "." : "You are not signed in to that network.");
		} else if (type == 9 && other == null) {
			if (!blocked(u.name, me)) {
				List<Packet> kept = offline.get(u.name);
				if (kept == null) {
					offline.put(u.name, kept = new ArrayList<Packet>());
				}
				kept.add(messagePacket(1, me, text, 0, null, null));
			}
			s.ok(r, "Your message to " + u.name + " is kept until " + u.name + " logs in.");
		} else if (other == null || (n != -1 && !u.imOn[n])) {
			s.fail(r, to + " is offline.");
		} else {
			if (!blocked(u.name, me)) {
				other.push(messagePacket(type == 9 ? 1 : type, from, text, 0, null, null));
			}
			s.ok(r, type == 9 ? "Your message was delivered to " + u.name + "." : null);
		}
	}

	// 750: from a private chat a group chat of both users and the invitee begins; into a group
	// chat the invitee is added.
	private void invite(Session s, Packet r, String other, String invitee, String id) {
		String me = s.user.name;
		Set<String> members = id == null ? null : groups.get(id);
		if (invitee == null || server.online(invitee) == null) {
			s.fail(r, invitee + " is not online.");
		} else if (id == null && (other == null || server.online(other.toLowerCase()) == null)) {
			s.fail(r, other + " is not online.");
		} else if (id == null) {
			String gid = "g" + nextGroup++;
			members = new LinkedHashSet<String>(Arrays.asList(me, other.toLowerCase(), invitee));
			groups.put(gid, members);
			send(members, null, me, me + " began a group chat with " + title(gid), 2, gid, title(gid));
			Packet answer = s.answer(r, true, "A group chat with " + title(gid));
			answer.addField(new Field((short) 10, gid));
			answer.addField(new Field((short) 11, title(gid)));
			s.push(answer);
		} else if (members != null && members.contains(me)) {
			members.add(invitee);
			send(members, null, me, me + " added " + invitee, 2, id, title(id));
			s.ok(r, invitee + " was added to the group chat.");
		} else {
			s.fail(r, "You are not in that group chat.");
		}
	}

	// 700: one page of the rooms whose name holds the text searched; the first list (recent rooms
	// given) is one page of the user's recent rooms, then the others.
	private void list(Session s, Packet r, String name, int page, String recent) {
		List<Room> found = new ArrayList<Room>();
		if (recent != null) {
			for (String n : recent.split(";")) {
				if (rooms.containsKey(n.toLowerCase())) {
					found.add(rooms.get(n.toLowerCase()));
				}
			}
		}
		for (Room room : rooms.values()) {
			if (!found.contains(room) && (name == null || room.name.toLowerCase().contains(name.toLowerCase()))) {
				found.add(room);
			}
		}
		if (found.isEmpty()) {
			s.fail(r, "No room is named like " + name + ".");
			return;
		}
		page = recent != null ? 1 : Math.max(page, 1);
		int from = Math.min((page - 1) * PAGE, (found.size() - 1) / PAGE * PAGE);
		page = from / PAGE + 1;
		for (int i = from; i < found.size() && i < from + PAGE; i++) {
			Room room = found.get(i);
			Packet p = new Packet((short) 1101);
			p.addField(new Field((short) 1, room.name));
			p.addField(new Field((short) 2, i - from));
			p.addField(new Field((short) 3, room.capacity));
			p.addField(new Field((short) 4, room.members.size()));
			s.push(p);
		}
		Packet answer = s.answer(r, true, null);
		answer.addField(new Field((short) 10, page));
		answer.addField(new Field((short) 11, recent == null && from + PAGE < found.size() ? 1 : 0));
		s.push(answer);
	}

	// The 1100 push: chatType 0 is private.
	private static Packet messagePacket(int imType, String sender, String text, int chatType, String id, String title) {
		Packet p = new Packet((short) 1100);
		p.addField(new Field((short) 1, imType));
		if (sender != null) {
			p.addField(new Field((short) 2, sender));
		}
		p.addField(new Field((short) 3, text));
		p.addField(new Field((short) 4, 1));
		if (chatType != 0) {
			p.addField(new Field((short) 5, chatType));
			p.addField(new Field((short) 6, id));
		}
		if (title != null) {
			p.addField(new Field((short) 7, title));
		}
		return p;
	}

	// A message of a room or group chat to its members online but author, and not to those who
	// block sender (null for a notice).
	private void send(Set<String> members, String sender, String author, String text, int chatType, String id, String title) {
		for (String m : members) {
			Session t = server.online(m);
			if (t != null && !m.equals(author) && !blocked(m, sender)) {
				t.push(messagePacket(1, sender, text, chatType, id, title));
			}
		}
	}

	private static Packet names(Packet answer, Set<String> members) {
		short f = 10;
		for (String m : members) {
			answer.addField(new Field(f++, m));
		}
		return answer;
	}

	private String title(String gid) {
		return groups.containsKey(gid) ? String.join(", ", groups.get(gid)) : null;
	}

	// True when user has blocked sender (the Roster area keeps who blocks whom).
	private boolean blocked(String user, String sender) {
		Roster roster = Roster.of(server);
		return sender != null && roster != null && roster.blocks(user, sender);
	}
}
