package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Field;
import unnamed.Packet;

/**
 * Stand-in server: the pictures area. Each user's album keeps the pictures they upload (902) or
 * send into a chat; the Pages area shows it (album and picture pages). A picture sent into a
 * private chat, room or group chat (500/501 with content type 2: the bytes in field 20, or 5: a
 * picture page URL of the sender's album in field 4) reaches the others as push 1200 (file
 * received): 4 the text, 5 the URL of the page that shows it; a user who is offline gets it at
 * the next login, one who blocks the sender not at all.
 */
public class Pictures extends Area {
	private static final List<Pictures> all = new ArrayList<Pictures>();
	private final Map<String, List<byte[]>> albums = new HashMap<String, List<byte[]>>();
	private final Map<String, List<Packet>> waiting = new HashMap<String, List<Packet>>();

	public Pictures() {
		synchronized (all) {
			all.add(this);
		}
	}

	// The Pictures of a server, for the other areas.
	public static Pictures of(Server server) {
		synchronized (all) {
			for (Pictures p : all) {
				if (p.server == server) {
					return p;
				}
			}
		}
		return null;
	}

	// A user's album, oldest first; picture n is shown by Pages at Pages.BASE + "picture?user=..&n=n".
	public List<byte[]> pictures(String user) {
		List<byte[]> album = albums.get(user.toLowerCase());
		if (album == null) {
			album = new ArrayList<byte[]>();
			albums.put(user.toLowerCase(), album);
		}
		return album;
	}

	boolean handle(Session s, Packet r) {
		String me = s.user.name;
		if (r.type == 902) {
			byte[] data = r.getBytes((short) 20);
			if (data == null || data.length == 0) {
				s.fail(r, "No picture came.");
				return true;
			}
			Packet answer = s.answer(r, true, null);
			answer.addField(new Field((short) 10, store(me, data)));
			s.push(answer);
			return true;
		}
		int contentType = r.getValue((short) 5);
		if ((r.type != 500 && r.type != 501) || (contentType != 2 && contentType != 5)) {
			return false;
		}
		List<String> to = new ArrayList<String>();
		String text, room = r.getString((short) 2);
		if (r.type == 500) {
			if (r.getValue((short) 1) != 1 || room == null || !server.users.containsKey(room.toLowerCase())) {
				s.fail(r, "Pictures go only to users of this network; there is no user " + room + ".");
				return true;
			}
			to.add(room.toLowerCase());
			text = me + " sent you a picture.";
		} else {
			int chatType = r.getValue((short) 3);
			to.addAll(Chats.of(server).members(chatType, room));
			if (!to.remove(me)) {
				s.fail(r, "You are not in " + room + ".");
				return true;
			}
			text = me + " sent a picture to " + (chatType == 3 ? "the room " + room : "your group chat") + ".";
		}
		String url = r.getString((short) 4);
		byte[] data = r.getBytes((short) 20);
		if (contentType == 2 && data != null && data.length > 0) {
			url = store(me, data);
		} else if (contentType == 2 || !inAlbum(me, url)) {
			s.fail(r, contentType == 2 ? "No picture came." : "That is not a picture of your album.");
			return true;
		}
		for (String user : to) {
			if (Roster.of(server).blocks(user, me)) {
				continue;
			}
			Packet p = new Packet((short) 1200);
			p.addField(new Field((short) 4, text));
			p.addField(new Field((short) 5, url));
			Session on = server.online(user);
			if (on != null) {
				on.push(p);
			} else {
				if (!waiting.containsKey(user)) {
					waiting.put(user, new ArrayList<Packet>());
				}
				waiting.get(user).add(p);
			}
		}
		s.ok(r, null);
		return true;
	}

	// Pictures sent while the user was away.
	void login(Session s, Packet answer) {
		List<Packet> mine = waiting.remove(s.user.name);
		if (mine != null) {
			for (Packet p : mine) {
				s.push(p);
			}
		}
	}

	// Adds a picture to the album; gives the URL of its page.
	private String store(String user, byte[] data) {
		List<byte[]> album = pictures(user);
		album.add(data);
		return Pages.BASE + "picture?user=" + user + "&n=" + (album.size() - 1);
	}

	// True when url is the page of a picture of the user's album.
	private boolean inAlbum(String user, String url) {
		String page = Pages.BASE + "picture?user=" + user + "&n=";
		try {
			int n = Integer.parseInt(url.substring(page.length()));
			return url.startsWith(page) && n >= 0 && n < pictures(user).size();
		} catch (RuntimeException e) {
			return false;
		}
	}
}
