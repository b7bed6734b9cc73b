package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import unnamed.Field;
import unnamed.Packet;

/**
 * Stand-in for the messenger's server, which can't be had: one small program with its own data,
 * speaking the client's packets (see unnamed.ServerConnection) by TCP and HTTP on one port.
 * It has no phone network: an SMS it would send is printed to its console.
 * Start: java server.Server [port] [--http-only]   (--http-only closes raw TCP links)
 */
public class Server {
	public final Map<String, User> users = new HashMap<String, User>();
	public final List<Session> sessions = new ArrayList<Session>();
	public final Random random = new Random();
	private final List<Area> areas = new ArrayList<Area>();
	private final List<Socket> links = new ArrayList<Socket>();
	private final ServerSocket listener;
	private final boolean httpOnly;
	private int nextSession = 1;

	public Server(int port, boolean httpOnly) throws IOException {
		this.listener = new ServerSocket(port);
		this.httpOnly = httpOnly;
		// Pages first: its help (901) is also for those not logged in.
		Area[] all = { new Pages(), new Roster(), new Chats(), new Pictures(), new Im() };
		for (Area a : all) {
			a.server = this;
			areas.add(a);
		}
	}

	public static void main(String[] args) throws IOException {
		Server s = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 9119, args.length > 1 && args[1].equals("--http-only"));
		System.out.println("Stand-in server on port " + s.port());
		s.start();
	}

	public int port() {
		return listener.getLocalPort();
	}

	public void start() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!listener.isClosed()) {
					try {
						final Socket socket = listener.accept();
						synchronized (links) {
							links.add(socket);
						}
						new Thread(new Runnable() {
							public void run() {
								serve(socket);
							}
						}).start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		});
		t.start();
	}

	// Closes the port and every open link.
	public void stop() throws IOException {
		listener.close();
		synchronized (links) {
			for (Socket s : links) {
				s.close();
			}
		}
	}

	public void sms(String mobile, String text) {
		System.out.println("SMS to " + mobile + ": " + text);
	}

	// Ends the HTTP sessions that stopped polling.
	private synchronized void sweep() {
		long now = System.currentTimeMillis();
		for (Session old : new ArrayList<Session>(sessions)) {
			if (old.id != null && now - old.lastSeen > 30000) {
				end(old);
			}
		}
	}

	// The session of a logged-in user, or null.
	public synchronized Session online(String name) {
		for (Session s : sessions) {
			if (s.user != null && s.user.name.equals(name)) {
				return s;
			}
		}
		return null;
	}

	private void serve(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			in.mark(1);
			int first = in.read();
			in.reset();
			if (first == 'P' || first == 'G') {
				http(in, socket.getOutputStream());
			} else if (!httpOnly) {
				tcp(new DataInputStream(in), new DataOutputStream(socket.getOutputStream()));
			}
		} catch (IOException e) {
			// link closed
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
			synchronized (links) {
				links.remove(socket);
			}
		}
	}

	private void tcp(DataInputStream in, DataOutputStream out) throws IOException {
		Session s = new Session(null, out);
		synchronized (this) {
			sessions.add(s);
		}
		try {
			while (true) {
				handle(s, Packet.read(in));
			}
		} catch (EOFException e) {
			// client closed
		} finally {
			end(s);
		}
	}

	private void http(InputStream in, OutputStream out) throws IOException {
		String line = readLine(in);
		int length = 0;
		String id = null;
		for (String h = readLine(in); h.length() > 0; h = readLine(in)) {
			int colon = h.indexOf(':');
			String name = colon < 0 ? h : h.substring(0, colon).trim().toLowerCase();
			String value = colon < 0 ? "" : h.substring(colon + 1).trim();
			if (name.equals("content-length")) {
				length = Integer.parseInt(value);
			} else if (name.equals("session")) {
				id = value;
			}
		}
		byte[] body = new byte[length];
		new DataInputStream(in).readFully(body);
		Session s = null;
		synchronized (this) {
			sweep();
			for (Session old : sessions) {
				if (old.id != null && old.id.equals(id)) {
					s = old;
				}
			}
			if (s == null) {
				s = new Session(String.valueOf(nextSession++) + random.nextInt(100000), null);
				sessions.add(s);
			}
		}
		if (line.startsWith("POST")) {
			DataInputStream packets = new DataInputStream(new ByteArrayInputStream(body));
			while (packets.available() > 0) {
				handle(s, Packet.read(packets));
			}
		}
		byte[] answer = s.take();
		out.write(("HTTP/1.0 200 OK\r\nSession: " + s.id + "\r\nContent-Type: application/octet-stream\r\nContent-Length: " + answer.length + "\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(answer);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				throw new EOFException();
			}
			if (c != '\r') {
				b.write(c);
			}
		}
		return b.toString("ISO-8859-1");
	}

	private synchronized void end(Session s) {
		logout(s);
		sessions.remove(s);
	}

	private synchronized void logout(Session s) {
		if (s.user != null) {
			for (Area a : areas) {
				a.logout(s);
			}
			s.user = null;
			s.presence = 99;
		}
	}

	// One request at a time for the whole server keeps the data consistent.
	synchronized void handle(Session s, Packet r) {
		sweep();
		try {
			if (!handleAccount(s, r)) {
				if (s.user == null && r.type != 901) {
					s.fail(r, "Not logged in.");
					return;
				}
				for (Area a : areas) {
					if (a.handle(s, r)) {
						return;
					}
				}
				s.fail(r, "Unknown request " + r.type + ".");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			s.fail(r, "Server error.");
		}
	}

	private String newCode(User u) {
		u.code = String.valueOf(1000 + random.nextInt(9000));
		sms(u.mobile, "Your activation code is " + u.code);
		return u.code;
	}

	// Connection test, login, registration, activation, forgotten details and logout.
	private boolean handleAccount(Session s, Packet r) {
		String a = r.getString((short) 1), b = r.getString((short) 2), c = r.getString((short) 3);
		switch (r.type) {
		case 2:
			s.ok(r, null);
			return true;
		case 200: {
			User u = a == null ? null : users.get(a.toLowerCase());
			if (u == null || !u.password.equals(b)) {
				s.fail(r, "Wrong username or password.");
				return true;
			}
			Session old = online(u.name);
			if (old != null && old != s) {
				logout(old);
			}
			logout(s);
			s.user = u;
			s.presence = "99".equals(c) ? 99 : 1;
			Packet answer = s.answer(r, true, null);
			answer.addField(new Field((short) 10, u.activated ? 1 : 0));
			answer.addField(new Field((short) 11, u.mobile));
			answer.addField(new Field((short) 12, u.name));
			for (Area area : areas) {
				area.login(s, answer);
			}
			s.push(answer);
			return true;
		}
		case 201:
			if (a == null || b == null || c == null) {
				s.fail(r, "Username, password and mobile number are needed.");
			} else if (!a.matches("[A-Za-z0-9._-]+")) {
				s.fail(r, "A username holds only letters, digits and . _ -");
			} else if (users.containsKey(a.toLowerCase())) {
				s.fail(r, "The username " + a + " is taken.");
			} else {
				User u = new User(a.toLowerCase(), b, c);
				users.put(u.name, u);
				newCode(u);
				s.ok(r, "Registered " + u.name + ". The activation code was sent to " + c + " by SMS.");
			}
			return true;
		case 202:
			for (User u : users.values()) {
				if (u.mobile.equals(a)) {
					sms(u.mobile, "Username: " + u.name + " Password: " + u.password);
					s.ok(r, "Your details were sent to " + a + " by SMS.");
					return true;
				}
			}
			s.fail(r, "No user has the mobile number " + a + ".");
			return true;
		case 204:
			if (s.user != null && s.user.code != null && s.user.code.equals(a)) {
				s.user.activated = true;
				s.user.code = null;
				s.ok(r, "Your account is activated.");
			} else {
				s.fail(r, s.user == null ? "Not logged in." : "Wrong activation code.");
			}
			return true;
		case 205:
			if (s.user == null) {
				s.fail(r, "Not logged in.");
			} else {
				if (a != null && a.length() > 0) {
					s.user.mobile = a;
				}
				newCode(s.user);
				Packet answer = s.answer(r, true, "A new code was sent to " + s.user.mobile + " by SMS.");
				answer.addField(new Field((short) 11, s.user.mobile));
				s.push(answer);
			}
			return true;
		case 300:
			logout(s);
			s.ok(r, null);
			return true;
		default:
			return false;
		}
	}
}
