package server;

import java.util.ArrayList;

import unnamed.Field;
import unnamed.Packet;

/**
 * Stand-in server: the other IM networks, call-backs and friend invites. Those networks and the
 * phone network can't be had, so it plays them with its own users: the login a user saved for a
 * network (906) is that user's name there, a sign-in (206) succeeds when one with a password is
 * saved, an IM contact is the user who saved that name (its presence there is its presence while
 * signed in, else 99), and a call-back or invitation is printed to the console.
 * Networks by index: 0 MSN, 1 Yahoo, 2 AIM, 3 Google Talk (login fields 15, 18, 21, 24).
 * Push 1400 at login and the 906 answer: field 10 + IM code (12 MSN, 13 AIM, 14 Yahoo, 16 Google
 * Talk) per network offered, 1 when a login is saved, else 0. The 206 and 302 answers: field 10 the code.
 */
public class Im extends Area {
	private static final int[] CODE = { 2, 4, 3, 6 };
	private static final int[] IM_TYPE = { 4, 6, 5, 8 };
	private static final String[] NAME = { "MSN", "Yahoo!", "AIM", "Google Talk" };
	private static final int[] NAME_FIELD = { 55, 58, 60, 62 };

	boolean handle(Session s, Packet r) {
		User u = s.user;
		int n = index(CODE, r.getValue((short) 1));
		switch (r.type) {
		case 206:
		case 302:
			if (n < 0) {
				s.fail(r, "Unknown IM network.");
			} else if (r.type == 206 && (u.imLogin[2 * n] == null || "".equals(u.imLogin[2 * n + 1]))) {
				s.push(withCode(s.answer(r, false, NAME[n] + " refused the sign-in: no login with a password is saved."), n));
			} else {
				s.push(withCode(s.answer(r, true, null), n));
				setSignedIn(u, n, r.type == 206);
			}
			return true;
		case 905: {
			Packet a = s.answer(r, true, null);
			for (int i = 0; i < 4; i++) {
				if (u.imLogin[2 * i] != null) {
					a.addField(new Field((short) (15 + 3 * i), u.imLogin[2 * i]));
					a.addField(new Field((short) (16 + 3 * i), u.imLogin[2 * i + 1]));
					a.addField(new Field((short) (17 + 3 * i), 0));
				}
			}
			s.push(a);
			return true;
		}
		case 906:
			save(s, r);
			return true;
		case 600:
			call(s, r);
			return true;
		case 601: {
			String mobile = text(r, 1), name = text(r, 2);
			if (mobile.length() == 0 || name.length() == 0) {
				s.fail(r, "The mobile number and your name are needed.");
			} else {
				server.sms(mobile, name + " invites you to the messenger. Register with this number to chat for free.");
				s.ok(r, "An invitation was sent to " + mobile + " by SMS.");
			}
			return true;
		}
		default:
			return false;
		}
	}

	void login(Session s, Packet answer) {
		s.push(withImStates(s.user, new Packet((short) 1400)));
	}

	// Roster's logout has sent the contacts presence 99 already.
	void logout(Session s) {
		s.user.imOn = new boolean[4];
	}

	// The stand-in username of the user whose name on the network of this chat imType is imName, or null.
	public static String userOf(Server server, int imType, String imName) {
		User u = user(server, index(IM_TYPE, imType), imName);
		return u == null ? null : u.name;
	}

	// Adds to owner's 1002 contact record the presence of each IM name it carries: that user's
	// presence when online and signed in to that network, else 99 (Roster.record calls it).
	public static void addPresence(Server server, String owner, Packet p) {
		for (int n = 0; n < 4; n++) {
			String name = p.getString((short) NAME_FIELD[n]);
			User u = user(server, n, name);
			Session s = u == null || !u.imOn[n] ? null : server.online(u.name);
			if (name != null) {
				p.addField(new Field((short) (NAME_FIELD[n] + 1), s == null || Roster.of(server).blocks(u.name, owner) ? 99 : s.presence));
			}
		}
	}

	// Sends the online users who have one of u's IM names as a contact its record again (Roster's
	// presence changes call it too).
	public static void presenceChanged(Server server, User u) {
		Roster roster = Roster.of(server);
		for (Session o : new ArrayList<Session>(server.sessions)) {
			if (o.user != null && o.user != u) {
				for (Roster.Entry e : roster.book(o.user.name).contacts) {
					if (named(e, u)) {
						o.push(roster.contactPacket(o.user.name, e));
					}
				}
			}
		}
	}

	// True when the contact carries one of u's IM names.
	private static boolean named(Roster.Entry e, User u) {
		String[] names = { e.msn, e.yahoo, e.aim, e.gtalk };
		for (int n = 0; n < 4; n++) {
			if (names[n] != null && names[n].equalsIgnoreCase(u.imLogin[2 * n])) {
				return true;
			}
		}
		return false;
	}

	private static User user(Server server, int n, String imName) {
		for (User u : server.users.values()) {
			if (n >= 0 && imName != null && imName.equalsIgnoreCase(u.imLogin[2 * n])) {
				return u;
			}
		}
		return null;
	}

	// Saves or, with an empty name and password, removes the logins the request carries.
	private void save(Session s, Packet r) {
		User u = s.user;
		for (int n = 0; n < 4; n++) {
			String name = r.getString((short) (15 + 3 * n));
			User owner = name == null || name.length() == 0 ? null : user(server, n, name);
			if (owner != null && owner != u) {
				s.fail(r, "The " + NAME[n] + " name " + name + " belongs to someone else.");
				return;
			}
		}
		for (int n = 0; n < 4; n++) {
			String name = r.getString((short) (15 + 3 * n));
			if (name != null) {
				// Another name (or none) is another account: the old one is signed out.
				if (!name.equalsIgnoreCase(u.imLogin[2 * n])) {
					setSignedIn(u, n, false);
				}
				u.imLogin[2 * n] = name.length() == 0 ? null : name;
				u.imLogin[2 * n + 1] = name.length() == 0 ? null : r.getString((short) (16 + 3 * n));
			}
		}
		s.push(withImStates(u, s.answer(r, true, null)));
	}

	private void call(Session s, Packet r) {
		String from = text(r, 1), to = text(r, 2);
		if (from.length() == 0 || to.length() == 0) {
			s.fail(r, "Both numbers are needed.");
		} else if (text(r, 3).equals("1")) {
			Packet a = s.answer(r, true, "We will call you at " + from + " and connect you to " + to + ". Call now?");
			a.addField(new Field((short) 10, from));
			a.addField(new Field((short) 11, to));
			s.push(a);
		} else {
			server.sms(from, "Call-back: answer this call to be connected to " + to + ".");
			s.ok(r, "Calling you at " + from + " now; answer it to be connected to " + to + ".");
		}
	}

	private void setSignedIn(User u, int n, boolean on) {
		if (u.imOn[n] != on) {
			u.imOn[n] = on;
			presenceChanged(server, u);
		}
	}

	private Packet withImStates(User u, Packet p) {
		for (int n = 0; n < 4; n++) {
			p.addField(new Field((short) (10 + CODE[n]), u.imLogin[2 * n] != null ? 1 : 0));
		}
		return p;
	}

	private static Packet withCode(Packet a, int n) {
		a.addField(new Field((short) 10, CODE[n]));
		return a;
	}

	private static String text(Packet r, int id) {
		String t = r.getString((short) id);
		return t == null ? "" : t.trim();
	}

	private static int index(int[] values, int v) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == v) {
				return i;
			}
		}
		return -1;
	}
}
