package server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import unnamed.Field;
import unnamed.Packet;

/**
 * Stand-in server: the pages of the phone's page viewer (format at the top of
 * unnamed.PageViewer), made from the server's data; service links (900), help (901),
 * images (903), the menu links and alerts (pushes 1300-1302, see ServerConnection.handlePage).
 * Pages live under BASE; a page name the server does not know, or an unknown user, gets an error page.
 */
public class Pages extends Area {
	public static final String BASE = "http://pages/";
	// Help by topic (901): the title, a new line, the text.
	private static final String[] HELP = { null,
			"Room search\nType a part of a room's name and choose Search. The rooms whose names hold it are listed with how many are in them.\n\nChoose a room to join it.",
			"Create a room\nGive the room a name that is not taken yet, and a short description. You join it at once; others find it by searching.",
			null,
			"Call\nType your own number and the number you want to call. The server rings you first and then joins the other number to your call; you are told the cost before it starts.",
			"Registration\nChoose a username, a password and give your mobile number. The server sends an activation code to that number by SMS; type it in to activate your account." };
	// Posts on the post page, oldest first: {user, text}.
	private final List<String[]> posts = new ArrayList<String[]>();
	// Per user: the number of posts seen, and notes not yet shown (shown at login).
	private final Map<String, Integer> seen = new HashMap<String, Integer>();
	private final Map<String, List<String>> notes = new HashMap<String, List<String>>();

	boolean handle(Session s, Packet r) {
		String a = r.getString((short) 1);
		Packet answer = s.answer(r, true, null);
		switch (r.type) {
		case 998:
			answer.addField(new Field((short) 20, page(s, a == null ? "" : a)));
			break;
		case 903: {
			byte[] image = image(a == null ? "" : a);
			answer = s.answer(r, image != null, image == null ? "No such picture." : null);
			answer.addField(new Field((short) 10, a));
			answer.addField(new Field((short) 20, image));
			break;
		}
		case 900: {
			int kind = r.getValue((short) 1);
			String[] urls = { null, "album", "profile?user=" + r.getString((short) 2), "profile", "account", "community", "album?send=1" };
			if (kind < 1 || kind > 6) {
				s.fail(r, "No such link.");
				return true;
			}
			answer.addField(new Field((short) 10, kind));
			answer.addField(new Field((short) 11, BASE + urls[kind]));
			break;
		}
		case 901: {
			int topic = r.getValue((short) 1);
			String help = topic > 0 && topic < HELP.length ? HELP[topic] : null;
			if (help == null) {
				s.fail(r, "No help on that.");
				return true;
			}
			answer = s.answer(r, true, help.substring(help.indexOf('\n') + 1));
			answer.addField(new Field((short) 10, topic));
			answer.addField(new Field((short) 11, help.substring(0, help.indexOf('\n'))));
			break;
		}
		default:
			return false;
		}
		s.push(answer);
		return true;
	}

	// Menu links, the notes kept for the user (field 16) or else the post page when others
	// posted since the user last saw it (field 17).
	void login(Session s, Packet answer) {
		s.push(new Packet((short) 1300));
		link(s, 10, "Komelga", "community?");
		link(s, 11, "Postekan", "post?");
		link(s, 11, "Wêne Nardin", "album?send=1&");
		link(s, 1, "Profaîl", "profile?");
		List<String> mine = notes.remove(s.user.name);
		if (mine != null) {
			answer.addField(new Field((short) 16, String.join(" ", mine)));
		}
		for (int i = seen(s.user.name); mine == null && i < posts.size(); i++) {
			if (!posts.get(i)[0].equals(s.user.name)) {
				answer.addField(new Field((short) 17, BASE + "post"));
				break;
			}
		}
	}

	private void link(Session s, int menu, String label, String url) {
		Packet p = new Packet((short) 1301);
		p.addField(new Field((short) 1, menu));
		p.addField(new Field((short) 2, label));
		p.addField(new Field((short) 3, BASE + url));
		p.addField(new Field((short) 4, 0));
		s.push(p);
	}

	// A note for a user: an alert when online, else kept for the next login.
	private void note(String user, String text) {
		Session to = server.online(user);
		if (to != null) {
			Packet p = new Packet((short) 1302);
			p.addField(new Field((short) 1, text));
			p.addField(new Field((short) 2, 1));
			to.push(p);
		} else {
			if (!notes.containsKey(user)) {
				notes.put(user, new ArrayList<String>());
			}
			notes.get(user).add(text);
		}
	}

	private int seen(String user) {
		Integer n = seen.get(user);
		return n == null ? 0 : n;
	}

	// The page at url, in the page format.
	private String page(Session s, String url) {
		Map<String, String> q = new HashMap<String, String>();
		String name = parse(url, q);
		String me = s.user.name;
		String who = q.containsKey("user") ? q.get("user").toLowerCase() : me;
		if (q.containsKey("cid")) {
			who = "";
			for (Roster.Entry e : Roster.of(server).book(me).contacts) {
				if (q.get("cid").equals("" + e.id) && e.user != null) {
					who = e.user;
				}
			}
		}
		User u = server.users.get(who);
		if (name == null) {
			return error("The server shows no outside pages: " + url);
		}
		StringBuilder p = new StringBuilder();
		switch (name) {
		case "profile":
			if (u == null) {
				return error("No such user: " + who);
			}
			if (!who.equals(me)) {
				note(who, me + " viewed your profile.");
			}
			Session on = server.online(who);
			int presence = on == null ? 99 : on.presence;
			p.append("= ").append(who).append("\nt Presence: ").append(presence == 1 ? "online" : presence == 3 ? "busy" : presence == 4 ? "away" : "offline");
			p.append("\nt Contacts: ").append(Roster.of(server).book(who).contacts.size());
			p.append("\nl 1|album?user=").append(who).append("|Pictures of ").append(who);
			p.append("\nl 1|community|Community\n");
			return p.toString();
		case "account":
			u = server.users.get(me);
			p.append("= My account\nt Username: ").append(me).append("\nt Mobile: ").append(u.mobile);
			p.append("\nt Activated: ").append(u.activated ? "yes" : "no");
			p.append("\nl 1|profile|My profile\nl 1|album|My pictures\n");
			return p.toString();
		case "album": {
			if (u == null) {
				return error("No such user: " + who);
			}
			boolean send = q.containsKey("send");
			List<byte[]> pictures = Pictures.of(server).pictures(who);
			p.append("= Pictures of ").append(who).append("\nt Pictures: ").append(pictures.size()).append('\n');
			for (int i = 0; i < pictures.size(); i++) {
				String id = "user=" + who + "&n=" + i;
				p.append("i image?").append(id).append('\n');
				p.append(send ? "l 2|" + BASE + "picture?" + id + "|Send it" : "l 1|picture?" + id + "|Picture " + (i + 1)).append('\n');
			}
			if (who.equals(me) && !send) {
				p.append("l 3|album|Add a picture\n");
			}
			return p.toString();
		}
		case "picture": {
			int n = q.containsKey("n") ? Integer.parseInt(q.get("n")) : -1;
			if (u == null || n < 0 || n >= Pictures.of(server).pictures(who).size()) {
				return error("No such picture.");
			}
			p.append("= Picture ").append(n + 1).append(" of ").append(who).append("\ni image?user=").append(who).append("&n=").append(n);
			p.append("\nl 1|album?user=").append(who).append("|Pictures of ").append(who).append('\n');
			return p.toString();
		}
		case "community":
			p.append("= Community\nt Users:\n");
			for (String n : new TreeSet<String>(server.users.keySet())) {
				p.append("l 1|profile?user=").append(n).append('|').append(n).append(server.online(n) != null && server.online(n).presence != 99 ? " (online)" : "").append('\n');
			}
			p.append("t Rooms:\n");
			for (String room : rooms()) {
				p.append("t ").append(room).append('\n');
			}
			p.append("l 1|post|Posts\nl 4|http://www.example.com/|The web, in the phone's browser\n");
			return p.toString();
		case "post":
			if (q.containsKey("text") && q.get("text").trim().length() > 0) {
				posts.add(new String[] { me, q.get("text").trim() });
			}
			seen.put(me, posts.size());
			p.append("= Posts\nf post\ne text|Your post|\n");
			for (int i = posts.size() - 1; i >= 0; i--) {
				p.append("t ").append(posts.get(i)[0]).append(": ").append(posts.get(i)[1].replace('\n', ' ')).append('\n');
			}
			return p.toString();
		default:
			return error("No page " + name + ".");
		}
	}

	private List<String> rooms() {
		return Chats.of(server).roomNames();
	}

	private static String error(String text) {
		return "= Error\nt " + text + "\n";
	}

	// An image: "image?user=..&n=.." is a picture of the user's album.
	private byte[] image(String url) {
		Map<String, String> q = new HashMap<String, String>();
		if (!"image".equals(parse(url, q)) || !q.containsKey("user") || !q.containsKey("n")) {
			return null;
		}
		List<byte[]> pictures = Pictures.of(server).pictures(q.get("user"));
		int n = Integer.parseInt(q.get("n"));
		return n >= 0 && n < pictures.size() ? pictures.get(n) : null;
	}

	// The page name of one of our URLs (null for an outside one), its parameters into q.
	private static String parse(String url, Map<String, String> q) {
		if (url.contains("://")) {
			if (!url.startsWith(BASE)) {
				return null;
			}
			url = url.substring(BASE.length());
		}
		url = url.startsWith("/") ? url.substring(1) : url;
		int mark = url.indexOf('?');
		if (mark >= 0) {
			for (String pair : url.substring(mark + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					try {
						q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
					}
				}
			}
		}
		return mark >= 0 ? url.substring(0, mark) : url;
	}
}
