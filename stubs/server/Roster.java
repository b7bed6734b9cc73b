package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.Field;
import unnamed.Packet;

// Stand-in server: the contact lists (groups, contacts, presence, contact requests, blocking).
public class Roster extends Area {
	// One contact of a user's list. A username links it to a user of this server.
	public static class Entry {
		public int id, groupId;
		public String name, mobile, user, msn, yahoo, aim, gtalk;
	}

	// One user's list: groups by id (in order), contacts, blocked users, requests received (user -> shares mobile).
	public static class Book {
		public final Map<Integer, String> groups = new LinkedHashMap<Integer, String>();
		public final List<Entry> contacts = new ArrayList<Entry>();
		public final Set<String> blocked = new LinkedHashSet<String>();
		final Map<String, Boolean> requests = new LinkedHashMap<String, Boolean>();
		int next = 1;
	}

	private static final List<Roster> all = new ArrayList<Roster>();
	private final Map<String, Book> books = new HashMap<String, Book>();

	public Roster() {
		synchronized (all) {
			all.add(this);
		}
	}

	// The Roster of a server, for the other areas.
	public static Roster of(Server server) {
		synchronized (all) {
			for (Roster r : all) {
				if (r.server == server) {
					return r;
				}
			}
		}
		return null;
	}

	// A user's list; a new one has one group.
	public Book book(String user) {
		Book b = books.get(user);
		if (b == null) {
			b = new Book();
			b.groups.put(b.next++, "Peywendîyekan");
			books.put(user, b);
		}
		return b;
	}

	// True when user has blocked other: other's requests and messages don't reach user.
	public boolean blocks(String user, String other) {
		return user != null && other != null && book(user).blocked.contains(other.toLowerCase());
	}

	// The 1002 push of a contact of owner, with the presence its user shows to owner.
	public Packet contactPacket(String owner, Entry e) {
		Packet p = new Packet((short) 1002);
		String[] v = { "" + e.id, "" + e.groupId, e.name, e.mobile, null, e.msn, null, e.user, e.yahoo, null, e.aim, null, e.gtalk, null };
		for (int i = 0; i < v.length; i++) {
			if (v[i] != null) {
				p.addField(new Field((short) (50 + i), v[i]));
			}
		}
		Session s = e.user == null ? null : server.online(e.user);
		p.addField(new Field((short) 54, s == null || blocks(e.user, owner) ? 99 : s.presence));
		Im.addPresence(server, owner, p);
		return p;
	}

	void login(Session s, Packet answer) {
		String me = s.user.name;
		Book b = book(me);
		s.push(new Packet((short) 1000));
		for (Map.Entry<Integer, String> g : b.groups.entrySet()) {
			s.push(group(g.getKey(), g.getValue()));
		}
		for (Entry e : b.contacts) {
			s.push(contactPacket(me, e));
		}
		for (String from : b.requests.keySet()) {
			s.push(request(from));
		}
		presenceChanged(me);
	}

	void logout(Session s) {
		s.presence = 99;
		presenceChanged(s.user.name);
	}

	boolean handle(Session s, Packet r) {
		if (r.type < 400 || r.type > 414 || r.type == 403 || r.type == 404 || r.type == 405) {
			return false;
		}
		String me = s.user.name;
		Book b = book(me);
		String a = text(r, 1), c = text(r, 3);
		String error = null;
		switch (r.type) {
		case 400:
		case 401: {
			Entry e = r.type == 400 ? new Entry() : find(b, num(r, 10));
			String user = c == null ? null : c.toLowerCase();
			String[] im = { text(r, 5), text(r, 6), text(r, 4), text(r, 7) };
			if (e == null) {
				error = "No such contact.";
			} else if (user != null && !server.users.containsKey(user)) {
				error = "There is no user " + c + ".";
			} else if (user != null && user.equals(me)) {
				error = "You can't add yourself.";
			} else if (user != null && r.type == 400 && findUser(b, user) != null) {
				error = user + " is in your contact list already.";
			} else if (user == null && a == null && im[0] == null && im[1] == null && im[2] == null && im[3] == null) {
				error = "A username, a name or an IM name is needed.";
			} else if (r.type == 400 && user == null && (im[0] == null && im[1] == null && im[2] == null && im[3] == null) && (a == null || text(r, 2) == null)) {
				error = "A name and a mobile number are needed.";
			}
			if (error != null) {
				break;
			}
			e.name = a != null ? a : user != null ? user : im[0] != null ? im[0] : im[1] != null ? im[1] : im[2] != null ? im[2] : im[3];
			e.mobile = text(r, 2);
			e.msn = im[0];
			e.yahoo = im[1];
			e.aim = im[2];
			e.gtalk = im[3];
			if (r.type == 400) {
				e.id = b.next++;
				e.groupId = b.groups.containsKey(num(r, 8)) ? num(r, 8) : b.groups.keySet().iterator().next();
				e.user = user;
				b.contacts.add(e);
				if (user != null) {
					ask(me, user, "1".equals(text(r, 9)));
				}
			} else {
				e.user = user;
			}
			s.push(contactPacket(me, e));
			s.ok(r, null);
			return true;
		}
		case 402: {
			Entry e = find(b, num(r, 1));
			if (e == null || !b.groups.containsKey(num(r, 2))) {
				error = "No such contact or group.";
				break;
			}
			e.groupId = num(r, 2);
			s.push(contactPacket(me, e));
			s.ok(r, null);
			return true;
		}
		case 406: {
			Entry e = find(b, num(r, 1));
			if (e == null) {
				error = "No such contact.";
				break;
			}
			b.contacts.remove(e);
			Packet p = new Packet((short) 1003);
			p.addField(new Field((short) 50, e.id));
			s.push(p);
			s.ok(r, null);
			return true;
		}
		case 407:
		case 408: {
			int id = r.type == 407 ? b.next++ : num(r, 2);
			if (a == null || !(r.type == 407 || b.groups.containsKey(id))) {
				error = a == null ? "A group name is needed." : "No such group.";
				break;
			}
			b.groups.put(id, a);
			s.push(group(id, a));
			s.ok(r, null);
			return true;
		}
		case 409: {
			int id = num(r, 1);
			if (!b.groups.containsKey(id)) {
				error = "No such group.";
			} else if (b.groups.size() == 1) {
				error = "One group must remain.";
			} else {
				for (Entry e : b.contacts) {
					if (e.groupId == id) {
						error = "The group is not empty.";
					}
				}
			}
			if (error != null) {
				break;
			}
			b.groups.remove(id);
			s.push(group(id, null));
			s.ok(r, null);
			return true;
		}
		case 410: {
			int p = num(r, 1);
			if (p != 1 && p != 3 && p != 4 && p != 99) {
				error = "Unknown presence.";
				break;
			}
			s.presence = p;
			presenceChanged(me);
			s.ok(r, null);
			return true;
		}
		case 411:
		case 412: {
			String user = a == null ? null : a.toLowerCase();
			if (r.type == 412) {
				if (user == null || !server.users.containsKey(user)) {
					error = "There is no user " + a + ".";
					break;
				}
				if ("1".equals(text(r, 2))) {
					b.blocked.add(user);
					b.requests.remove(user);
				} else {
					b.blocked.remove(user);
				}
				presenceChanged(me);
			}
			Packet p = s.answer(r, true, r.type == 412 ? user + ("1".equals(text(r, 2)) ? " is blocked." : " is allowed again.") : b.blocked.isEmpty() ? "No blocked users." : null);
			short id = 10;
			for (String u : b.blocked) {
				p.addField(new Field(id++, u));
			}
			s.push(p);
			return true;
		}
		case 413:
		case 414: {
			String user = a == null ? "" : a.toLowerCase();
			Boolean shared = b.requests.remove(user);
			if (shared == null) {
				error = "No contact request from " + a + ".";
			} else if (r.type == 413) {
				accept(me, user, shared, "1".equals(text(r, 2)), "1".equals(text(r, 3)), num(r, 4));
			}
			Packet p = s.answer(r, error == null, error);
			p.addField(new Field((short) 10, user));
			s.push(p);
			return true;
		}
		default:
			return false;
		}
		s.fail(r, error);
		return true;
	}

	// A contact request from user to other: stored and sent at once when other is online, dropped when other blocks user.
	private void ask(String user, String other, boolean shareMobile) {
		if (blocks(other, user)) {
			return;
		}
		book(other).requests.put(user, shareMobile);
		Session o = server.online(other);
		if (o != null) {
			o.push(request(user));
		}
	}

	// me allows from's request: adds from to my list when asked; mobile numbers go where they are shared.
	private void accept(String me, String from, boolean fromShares, boolean add, boolean share, int groupId) {
		Book b = book(me);
		Entry e = findUser(b, from);
		if (add && e == null) {
			e = new Entry();
			e.id = b.next++;
			e.groupId = b.groups.containsKey(groupId) ? groupId : b.groups.keySet().iterator().next();
			e.user = from;
			e.name = from;
			b.contacts.add(e);
		}
		if (e != null && fromShares) {
			e.mobile = server.users.get(from).mobile;
		}
		if (e != null) {
			push(me, contactPacket(me, e));
		}
		Entry back = findUser(book(from), me);
		if (share && back != null) {
			back.mobile = server.users.get(me).mobile;
			push(from, contactPacket(from, back));
		}
	}

	// Sends the user's presence to every online user who has it as a contact (the IM area: by IM name).
	private void presenceChanged(String user) {
		for (Session o : new ArrayList<Session>(server.sessions)) {
			if (o.user != null && !o.user.name.equals(user)) {
				Entry e = findUser(book(o.user.name), user);
				if (e != null) {
					o.push(contactPacket(o.user.name, e));
				}
			}
		}
		Im.presenceChanged(server, server.users.get(user));
	}

	private void push(String user, Packet p) {
		Session s = server.online(user);
		if (s != null) {
			s.push(p);
		}
	}

	private Packet request(String from) {
		Packet p = new Packet((short) 1005);
		p.addField(new Field((short) 1, from));
		p.addField(new Field((short) 2, Pages.BASE + "profile?user=" + from));
		return p;
	}

	// 1001 a group, or 1004 a removed group when name is null.
	private static Packet group(int id, String name) {
		Packet p = new Packet((short) (name == null ? 1004 : 1001));
		p.addField(new Field((short) 1, id));
		if (name != null) {
			p.addField(new Field((short) 2, name));
		}
		return p;
	}

	private static Entry find(Book b, int id) {
		for (Entry e : b.contacts) {
			if (e.id == id) {
				return e;
			}
		}
		return null;
	}

	public static Entry findUser(Book b, String user) {
		for (Entry e : b.contacts) {
			if (user.equals(e.user)) {
				return e;
			}
		}
		return null;
	}

	private static String text(Packet r, int id) {
		String s = r.getString((short) id);
		return s == null || s.trim().length() == 0 ? null : s.trim();
	}

	private static int num(Packet r, int id) {
		return r.getValue((short) id);
	}
}
