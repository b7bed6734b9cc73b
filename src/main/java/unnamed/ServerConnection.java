package unnamed;

import com.projectgoth.Roshan.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStore;

/**
 * The link to the server, on its own thread.
 *
 * Wire format: a stream of packets (Packet). A packet is a short type, a short field count,
 * then per field a short id, an int length and that many bytes. Text is UTF-8, numbers are decimal
 * text. By TCP (socket://server:port) packets flow both ways on one socket. By HTTP the client
 * POSTs its packets (possibly none, to poll) to http://server:port/ with its session id in the
 * "Session" header, and the answer's body holds the packets the server kept for it; the first
 * answer's "Session" header gives the id.
 *
 * Every request is answered by type 1 (done) or 0 (refused), whose field 1 is the request type
 * and field 2 a text; a reply may carry more fields from 10 on. Other server packets are pushes.
 */
public class ServerConnection extends Thread {
	/**
	 * Index 0 is the username and index 1 the password, filled by hasCredentials or login.
	 */
	public static String[] credentials = new String[2];
	public static String[] names = new String[1];

	private MainCanvas canvas;
	private Main midlet;
	private ContactList contactList;
	private ChatTabs chatTabs;
	private Vector outgoing = new Vector();
	private StreamConnection socket = null;
	private DataInputStream input = null;
	private DataOutputStream output = null;
	private String sessionId = null;
	private String connectedTo = null;
	private long lastPoll = 0;
	/**
	 * The type of the request being exchanged, or -1 when none is. cancel reads it under the
	 * outgoing lock.
	 */
	private short inFlight = -1;
	/**
	 * The type whose next answer is dropped, or -1 when none is.
	 */
	private short cancelledType = -1;

	public ServerConnection(MainCanvas canvas, Main midlet, ContactList contactList, ChatTabs chatTabs) {
		this.canvas = canvas;
		this.midlet = midlet;
		this.contactList = contactList;
		this.chatTabs = chatTabs;
	}

	// Loads the saved login into credentials; true when a username is stored.
	public static boolean hasCredentials() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("Login", true);
			// With fewer than two records, credentials keep whatever they held before.
			if (store.getNumRecords() >= 2) {
				credentials[0] = new String(store.getRecord(1), "UTF-8");
				credentials[1] = new String(store.getRecord(2), "UTF-8");
			}
		} catch (Exception e) {
		} finally {
			MainCanvas.closeStore(store);
		}
		// An empty username counts as none.
		return credentials[0] != null && credentials[0].length() > 0;
	}

	private static void saveCredentials() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("Login", true);
			byte[] user = credentials[0].getBytes("UTF-8");
			// The password is stored only when int setting 1 is 1. Otherwise an empty record is
			// stored so that record 2 still exists.
			byte[] pass = (MainCanvas.readIntSetting(1) == 1 ? credentials[1] : "").getBytes("UTF-8");
			// Records 1 and 2 hold the user and the password, added in that order the first time.
			if (store.getNumRecords() < 2) {
				store.addRecord(user, 0, user.length);
				store.addRecord(pass, 0, pass.length);
			} else {
				store.setRecord(1, user, 0, user.length);
				store.setRecord(2, pass, 0, pass.length);
			}
		} catch (Exception e) {
		} finally {
			MainCanvas.closeStore(store);
		}
	}

	// ---- requests ----

	private void send(Packet record) {
		synchronized (outgoing) {
			outgoing.addElement(record);
			// Wakes run() from its wait so the request goes out at once.
			outgoing.notify();
		}
	}

	// Field i + 1 carries values[i]; a null value is left out. data, when given, is field 20.
	private void send(short type, String[] values, byte[] data) {
		Packet record = new Packet(type);
		// Field ids follow array positions even when a value is null. In updateContact, the null
		// at index 8 leaves field 9 out and contactId goes to field 10. A null values array sends
		// a packet with no fields.
		for (int i = 0; values != null && i < values.length; i++) {
			if (values[i] != null) {
				record.addField(new Field((short) (i + 1), values[i]));
			}
		}
		if (data != null) {
			record.addField(new Field((short) 20, data));
		}
		send(record);
	}

	// Drops the request in progress (the user pressed Back): unsent, or else its reply.
	public void cancel() {
		synchronized (outgoing) {
			// Every queued request is dropped as well. If nothing is in flight, cancelledType
			// becomes -1 and no answer is skipped.
			cancelledType = inFlight;
			outgoing.removeAllElements();
		}
	}

	public void sendRequest(short type, String arg) {
		send(type, new String[] { arg }, null);
	}

	public void sendCommand(short type) {
		send(type, null, null);
	}

	public void sendIdRequest(short type, int id) {
		send(type, new String[] { String.valueOf(id) }, null);
	}

	public void login(String user, String pass) {
		credentials[0] = user;
		credentials[1] = pass;
		// The third field is "99" when int setting 13 is 1, else "1".
		send((short) 200, new String[] { user, pass, MainCanvas.readIntSetting(13) == 1 ? "99" : "1" }, null);
	}

	public void register(String user, String pass, String mobile) {
		send((short) 201, new String[] { user, pass, mobile }, null);
	}

	public void requestDetails(String mobile) {
		send((short) 202, new String[] { mobile }, null);
	}

	public void requestPage(short type, String url, String title) {
		send(type, new String[] { url, title }, null);
	}

	public void requestUrl(byte kind, String user) {
		send((short) 900, new String[] { String.valueOf(kind), user }, null);
	}

	public void requestHelp(int topic) {
		send((short) 901, new String[] { String.valueOf(topic) }, null);
	}

	public void uploadImage(short type, byte[] jpeg, short imageType) {
		send((short) 902, new String[] { String.valueOf(type), String.valueOf(imageType) }, jpeg);
	}

	public void sendImCommand(short type, int imCode, int n, boolean showOffline) {
		send(type, new String[] { String.valueOf(imCode), String.valueOf(n), showOffline ? "1" : "0" }, null);
	}

	public void sendImSettings() {
		send(canvas.profileRecord);
	}

	public void makeCall(String srcNo, String dstNo, int mode) {
		send((short) 600, new String[] { srcNo, dstNo, String.valueOf(mode) }, null);
	}

	public void inviteFriend(String mobile, String yourName) {
		send((short) 601, new String[] { mobile, yourName }, null);
	}

	public void addContact(String displayName, String mobile, String user, String aim, String msn, String yahoo, String gtalk, int groupId, boolean shareMobile) {
		send((short) 400, new String[] { displayName, mobile, user, aim, msn, yahoo, gtalk, String.valueOf(groupId), shareMobile ? "1" : "0" }, null);
	}

	public void updateContact(String displayName, String mobile, String user, String msn, String yahoo, String aim, String gtalk, int contactId, int groupId) {
		// The parameters come as msn, yahoo, aim, but the fields go aim 4, msn 5, yahoo 6, as in
		// addContact.
		send((short) 401, new String[] { displayName, mobile, user, aim, msn, yahoo, gtalk, String.valueOf(groupId), null, String.valueOf(contactId) }, null);
	}

	public void moveContact(int contactId, int groupId) {
		send((short) 402, new String[] { String.valueOf(contactId), String.valueOf(groupId) }, null);
	}

	public void addGroup(String name) {
		send((short) 407, new String[] { name }, null);
	}

	public void renameGroup(String name, int groupId) {
		send((short) 408, new String[] { name, String.valueOf(groupId) }, null);
	}

	public void setPresence(int presence) {
		send((short) 410, new String[] { String.valueOf(presence) }, null);
	}

	public void requestBlockedUsers() {
		send((short) 411, null, null);
	}

	public void setBlocked(String user, boolean block) {
		send((short) 412, new String[] { user, block ? "1" : "0" }, null);
	}

	public void acceptContact(String user, boolean addToMyList, boolean shareMobile, int groupId) {
		send((short) 413, new String[] { user, addToMyList ? "1" : "0", shareMobile ? "1" : "0", String.valueOf(groupId) }, null);
	}

	public void sendMessage(short type, String to, int contactId, String text, byte[] data, short contentType) {
		send((short) 500, new String[] { String.valueOf(type), to, String.valueOf(contactId), text, String.valueOf(contentType) }, data);
	}

	public void sendRoomMessage(short imType, String room, String text, int chatType, byte[] data, short contentType) {
		send((short) 501, new String[] { String.valueOf(imType), room, String.valueOf(chatType), text, String.valueOf(contentType) }, data);
	}

	public void searchRooms(String name, int page, String recent) {
		send((short) 700, new String[] { name, String.valueOf(page), recent }, null);
	}

	public void kickUser(String user, String room) {
		send((short) 708, new String[] { user, room }, null);
	}

	public void inviteToChat(String other, String invitee, String room) {
		send((short) 750, new String[] { other, invitee, room }, null);
	}

	// ---- transport ----

	public void run() {
		while (true) {
			Packet record = null;
			synchronized (outgoing) {
				// Waits only when nothing is queued and no poll is due. With an open socket it
				// wakes every 100 ms so that pushes are read soon; otherwise every second.
				if (outgoing.isEmpty() && !pollDue()) {
					try {
						outgoing.wait(socket != null ? 100 : 1000);
					} catch (InterruptedException e) {
					}
				}
				if (!outgoing.isEmpty()) {
					record = (Packet) outgoing.elementAt(0);
					outgoing.removeElementAt(0);
					// Set under the same lock that cancel takes, so cancel always sees the request
					// that was taken.
					inFlight = record.type;
				}
			}
			try {
				// With no request, exchange still runs to poll over HTTP or to read pushes on an
				// open socket.
				if (record != null || pollDue() || socket != null) {
					exchange(record);
				}
			} catch (Exception e) {
				// Any failure drops the socket and connectedTo, so the next exchange reconnects.
				disconnect();
				if (record != null) {
					failed(record, e);
				}
			} finally {
				synchronized (outgoing) {
					// Reset even after a failure, so a later cancel does not mark a finished
					// request.
					inFlight = -1;
				}
			}
		}
	}

	private boolean pollDue() {
		// Polls happen only in HTTP mode, only once a session id exists, and at most every 2
		// seconds.
		return sessionId != null && Main.connectionMode == Main.httpMode && System.currentTimeMillis() - lastPoll > 2000;
	}

	private void exchange(Packet record) throws Exception {
		// The mode is part of the target, so a change of mode, host or port closes the link and
		// forgets the session.
		String target = Main.connectionMode + ServerConfig.host + ":" + ServerConfig.port;
		if (!target.equals(connectedTo)) {
			disconnect();
			sessionId = null;
			connectedTo = target;
		}
		if (Main.connectionMode == Main.httpMode) {
			post(record);
			return;
		}
		if (socket == null) {
			socket = (StreamConnection) Connector.open("socket://" + ServerConfig.host + ":" + ServerConfig.port);
			input = socket.openDataInputStream();
			output = socket.openDataOutputStream();
			// The server is saved only after the socket and both streams have opened.
			rememberServer();
		}
		if (record != null) {
			canvas.beginBusy();
			try {
				record.write(output);
				output.flush();
				// Pushes may come first; a closed link ends the wait with an exception.
				Packet reply;
				// Ends only on a type 0 or 1 whose field 1 is this request's type. Answers to
				// other types are handled but keep the wait going.
				do {
					reply = Packet.read(input);
					handle(reply);
				} while (reply.type > 1 || reply.getValue((short) 1) != record.type);
			} finally {
				canvas.endBusy();
			}
		}
		// Afterwards, packets that have already arrived are handled without blocking for more.
		while (input.available() > 0) {
			handle(Packet.read(input));
		}
	}

	private void post(Packet record) throws Exception {
		// Set before the request, so a failed poll also waits 2 seconds before the next one.
		lastPoll = System.currentTimeMillis();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (record != null) {
			// With no record the body stays empty, which makes the POST a poll.
			record.write(new DataOutputStream(body));
		}
		HttpConnection http = null;
		InputStream in = null;
		OutputStream out = null;
		if (record != null) {
			// Only real requests show the busy state; polls do not.
			canvas.beginBusy();
		}
		try {
			http = (HttpConnection) Connector.open("http://" + ServerConfig.host + ":" + ServerConfig.port + "/");
			http.setRequestMethod(HttpConnection.POST);
			if (sessionId != null) {
				http.setRequestProperty("Session", sessionId);
			}
			out = http.openOutputStream();
			out.write(body.toByteArray());
			out.close();
			out = null;
			if (http.getResponseCode() != HttpConnection.HTTP_OK) {
				// run() then disconnects and, for a request, calls failed.
				throw new Exception("HTTP " + http.getResponseCode());
			}
			if (sessionId == null) {
				// Saves the server on the first answer of a session.
				rememberServer();
			}
			// Each answer replaces the id. An answer without the header leaves it null, which
			// stops polling until a request is answered with one.
			sessionId = http.getHeaderField("Session");
			in = http.openInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// The whole body is buffered first, then parsed while bytes remain.
			while ((n = in.read(buffer)) > 0) {
				answer.write(buffer, 0, n);
			}
			DataInputStream packets = new DataInputStream(new ByteArrayInputStream(answer.toByteArray()));
			while (packets.available() > 0) {
				handle(Packet.read(packets));
			}
		} finally {
			if (record != null) {
				canvas.endBusy();
			}
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
				if (http != null) {
					http.close();
				}
			} catch (Exception e) {
			}
		}
	}

	// A server that answered is remembered, and so is TCP once it works.
	// (On the UI thread, as MainCanvas's settings share one record store field.)
	private void rememberServer() {
		final boolean tcp = Main.connectionMode == Main.tcpMode;
		canvas.display.callSerially(new Runnable() {
			public void run() {
				MainCanvas.writeStringSetting(1, ServerConfig.host);
				MainCanvas.writeStringSetting(2, ServerConfig.port);
				if (tcp) {
					// Only TCP is saved as the mode. A fallback to HTTP is never stored.
					MainCanvas.writeIntSetting(10, Main.tcpMode);
				}
			}
		});
	}

	private void disconnect() {
		connectedTo = null;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
		}
		// Cleared so that exchange opens a new socket and streams.
		socket = null;
		input = null;
		output = null;
	}

	// A request that could not be sent. Apart from the connection test itself, a failed TCP
	// link is tried again by HTTP; otherwise the user is told.
	private void failed(Packet record, Exception e) {
		// The request goes back to the head of the queue and the mode stays HTTP for later
		// requests. A second failure, now in HTTP mode, reaches the message below.
		if (record.type != 2 && Main.connectionMode == Main.tcpMode) {
			Main.connectionMode = Main.httpMode;
			synchronized (outgoing) {
				outgoing.insertElementAt(record, 0);
			}
			return;
		}
		final String text = "Peywendî Nekra Be Server. " + (e.getMessage() != null ? e.getMessage() : e.toString());
		canvas.display.callSerially(new Runnable() {
			public void run() {
				closeProgress();
				canvas.showError(text, MainCanvas.actionContext, "Hele", 0, MainCanvas.screenState, 21);
				canvas.repaint();
			}
		});
	}

	// ---- replies ----

	private void closeProgress() {
		if (canvas.alertScreen != null) {
			canvas.alertScreen.stopProgress();
		}
		// Menu context 23 is left only when it is the current one.
		if (canvas.getMenuContext() == 23) {
			canvas.setMenuContext(0);
		}
	}

	private void info(String text, int nextAction, String title, int backState) {
		canvas.showError(text, nextAction, title, 0, backState, 20);
	}

	// Replies are handled on the UI's event thread, in turn with keys and commands.
	private void handle(final Packet r) {
		final short req = (short) r.getValue((short) 1);
		// Dropped here on the connection thread, before any UI work. Only the first answer of that
		// type is skipped. Pushes pass whatever their field 1 holds.
		if ((r.type == 0 || r.type == 1) && req == cancelledType) {
			cancelledType = -1;
			return;
		}
		canvas.display.callSerially(new Runnable() {
			public void run() {
				try {
					dispatch(r, req);
				} catch (Exception e) {
					e.printStackTrace();
				}
				canvas.repaint();
			}
		});
	}

	private void dispatch(Packet r, short req) {
		// The first handler that returns true takes the packet. Anything left over: a refusal
		// shows its text as an error; a done packet shows its text only when there is one.
		if (!handleAccount(r, req) && !handleRoster(r, req) && !handleChat(r, req) && !handlePage(r, req) && !handlePicture(r, req) && !handleIm(r, req)) {
			if (r.type == 0) {
				// Read before closeProgress, which resets context 23.
				int back = canvas.getMenuContext() == 23 ? canvas.alertScreen.getReturnContext() : 0;
				closeProgress();
				canvas.showError(r.getString((short) 2), MainCanvas.actionContext, "Hele", back, MainCanvas.screenState, 21);
			} else if (r.type == 1) {
				closeProgress();
				if (r.getString((short) 2) != null) {
					info(r.getString((short) 2), 16, "Zanyarî", MainCanvas.screenState);
				}
			}
		}
	}

	// Connection test, login, registration, activation, forgotten details and logout.
	private boolean handleAccount(Packet r, short req) {
		// A refused login always returns to screen 15, whatever screen was current.
		if (r.type == 0 && req == 200) {
			closeProgress();
			canvas.showError(r.getString((short) 2), MainCanvas.actionContext, "Hele", -1, 15, 21);
			return true;
		}
		if (r.type != 1) {
			return false;
		}
		switch (req) {
		case 2:
			closeProgress();
			MainCanvas.screenState = 43;
			return true;
		case 200:
			closeProgress();
			// Credentials are saved only after a successful login.
			saveCredentials();
			MainCanvas.accountActivated = r.getValue((short) 10) == 1;
			MainCanvas.pendingNumber = r.getString((short) 11);
			names[0] = r.getString((short) 12);
			canvas.fillEmoticonCodes(r.getString((short) 13), r.getString((short) 14));
			MainCanvas.postUrl = r.getString((short) 15);
			MainCanvas.loginNotice = r.getString((short) 16);
			MainCanvas.pendingPostUrl = r.getString((short) 17);
			// Mode 1 when a login notice came, else 2.
			MainCanvas.linkMode = (byte) (MainCanvas.loginNotice != null ? 1 : 2);
			canvas.handleLoginStep(0);
			return true;
		case 201:
			closeProgress();
			info(r.getString((short) 2), 12, "Registration", MainCanvas.screenState);
			return true;
		case 202:
		case 205:
			if (req == 205) {
				// The number the new code went to
				MainCanvas.pendingNumber = r.getString((short) 11);
			}
			closeProgress();
			info(r.getString((short) 2), 16, "Zanyarî", req == 205 ? 41 : MainCanvas.screenState);
			return true;
		case 204:
			closeProgress();
			MainCanvas.accountActivated = true;
			info(r.getString((short) 2), 18, "Authenticate Account", MainCanvas.screenState);
			return true;
		case 300:
			closeProgress();
			chatTabs.closeAll();
			canvas.profileRecord = null;
			canvas.pendingResults.removeAllElements();
			// Logout forgets every service URL fetched by the 900 requests.
			MainCanvas.myAlbumUrl = MainCanvas.myProfileUrl = MainCanvas.myAccountUrl = MainCanvas.communityUrl = MainCanvas.albumUrl = null;
			MainCanvas.accountActivated = false;
			MainCanvas.screenState = 15;
			return true;
		default:
			return false;
		}
	}

	// Contact list: groups, contacts, presence, contact requests and blocking.
	// Pushes: 1000 reset, 1001 group (1 id, 2 name; a known id renames), 1002 contact (fields 50-63;
	// a known id replaces), 1003 contact removed (50 id), 1004 group removed (1 id), 1005 contact
	// request (1 username, 2 profile URL). Answers to 411 and 412 list the blocked users from field 10 on;
	// answers to 413 and 414 name the requester in field 10.
	private boolean handleRoster(Packet r, short req) {
		switch (r.type) {
		case 1000:
			contactList.clear();
			return true;
		case 1001:
			contactList.putGroup(r.getValue((short) 1), r.getString((short) 2));
			return true;
		case 1002:
			// Each push builds a fresh contact, and only fields 50 to 63 that are present are set
			// on it.
			Contact c = new Contact(null, 1, 99, 0);
			for (short id = 50; id <= 63; id++) {
				if (r.getString(id) != null) {
					c.setField(id, r.getString(id));
				}
			}
			contactList.putContact(c);
			return true;
		case 1003:
			contactList.removeContact(r.getValue((short) 50));
			return true;
		case 1004:
			contactList.removeGroup(r.getValue((short) 1));
			return true;
		case 1005:
			synchronized (canvas.pendingResults) {
				// A second request from a user already listed is ignored.
				if (requestIndex(r.getString((short) 1)) == -1) {
					canvas.pendingResults.addElement(new String[] { r.getString((short) 1), r.getString((short) 2) });
				}
			}
			return true;
		}
		// Only answers to 400 to 414 are taken. Refusals below 411 fall through to dispatch's
		// general error.
		if (r.type > 1 || req < 400 || req > 414 || (r.type == 0 && req < 411)) {
			return false;
		}
		// Read before closeProgress, which resets context 23.
		int back = canvas.getMenuContext() == 23 ? canvas.alertScreen.getReturnContext() : 0;
		closeProgress();
		String text = r.getString((short) 2);
		// A 411 answer always lists the blocked users. A successful 412 lists them only when it
		// came from menu 34, which refreshes that list after an unblock.
		if (req == 411 || (req == 412 && back == 34 && r.type == 1)) {
			blockedMenu(r, text);
		} else if (r.type == 0) {
			canvas.showError(text, MainCanvas.actionContext, "Hele", back, req >= 413 ? 10 : MainCanvas.screenState, 21);
		} else if (req == 412) {
			info(text, 16, "Zanyarî", MainCanvas.screenState);
		} else {
			MainCanvas.screenState = 10;
			canvas.setMenuContext(0);
			if (text != null) {
				info(text, 16, "Zanyarî", 10);
			}
		}
		// Answers to 413 and 414, done or refused, drop the request. When field 10 names none, the
		// first one is dropped.
		if (req >= 413) {
			synchronized (canvas.pendingResults) {
				dropRequest(r.getString((short) 10), true);
			}
			MainCanvas.screenState = 10;
		}
		return true;
	}

	// Removes the request of this user from pendingResults, else the first one if asked.
	private void dropRequest(String user, boolean orFirst) {
		int i = requestIndex(user);
		// Without a match, orFirst falls back to index 0. An empty list removes nothing.
		if (i == -1 && orFirst && !canvas.pendingResults.isEmpty()) {
			i = 0;
		}
		if (i != -1) {
			canvas.pendingResults.removeElementAt(i);
		}
	}

	private int requestIndex(String user) {
		for (int i = 0; i < canvas.pendingResults.size(); i++) {
			if (((String[]) canvas.pendingResults.elementAt(i))[0].equals(user)) {
				return i;
			}
		}
		return -1;
	}

	// The blocked users as menu 34 (its soft key unblocks); none: an info box back to the settings.
	private void blockedMenu(Packet r, String text) {
		canvas.dynamicMenu = new Menu(canvas, 34, "Bekarbere RêLêGîrawekan", 3);
		// Reads from field 10 up to the first missing id, so a gap ends the list.
		for (short id = 10; r.getString(id) != null; id++) {
			canvas.dynamicMenu.addItem(-1, r.getString(id), (byte) 1, null, -1);
		}
		if (canvas.dynamicMenu.getItemCount() > 0) {
			canvas.setMenuContext(34);
		} else {
			canvas.showError(text, 19, "Bekarbere RêLêGîrawekan", 3, MainCanvas.screenState, 20);
		}
	}

	// Chats, rooms, group chats, SMS and the offline message.
	// Pushes: 1100 a message: 1 imType, 2 sender (absent: a notice of the chat itself), 3 text,
	// 4 content type, 5 chatType (2 group chat, 3 room; absent: private), 6 group-chat id or room
	// name, 7 group-chat title. 1101 a room of the list that the 700 answer then shows: 1 name,
	// 2 position in the list, 3 capacity, 4 users. Answers: 700: 10 page, 11 1 when a next page
	// exists; 703/705: 10 room; 707/754: 10 on the names; 750 that began a group chat: 10 its id,
	// 11 its title. A 500/501 answer with a text (SMS, offline message) is shown.
	private boolean handleChat(Packet r, short req) {
		if (r.type == 1100) {
			chatMessage(r);
			return true;
		}
		if (r.type == 1101) {
			// Position 0 starts a new list and discards rooms left over from an earlier one.
			if (r.getValue((short) 2) == 0) {
				rooms.removeAllElements();
			}
			rooms.addElement(r);
			return true;
		}
		// Whether done or refused, a 913 answer clears the pending status.
		if (req == 913 && r.type <= 1) {
			canvas.clearPendingStatus();
			return true;
		}
		if (r.type != 1) {
			return false;
		}
		switch (req) {
		case 500:
		case 501:
			if (r.getString((short) 2) != null) {
				closeProgress();
				info(r.getString((short) 2), 16, "Zanyarî", MainCanvas.screenState);
			}
			return true;
		case 700:
			closeProgress();
			// The collected rooms replace the shown list, and the buffer is emptied for the next
			// search.
			canvas.roomList.removeAllElements();
			for (int i = 0; i < rooms.size(); i++) {
				canvas.roomList.addElement(rooms.elementAt(i));
			}
			rooms.removeAllElements();
			canvas.buildRoomListMenu();
			// The page is never below 1.
			MainCanvas.chatPage = Math.max(r.getValue((short) 10), 1);
			if (r.getValue((short) 11) == 1) {
				canvas.dynamicMenu.addItem(-1, "BerdewamBe >>", (byte) 1, null, 4);
			}
			if (MainCanvas.chatPage > 1) {
				canvas.dynamicMenu.addItem(-1, "<< Geranewe", (byte) 1, null, 5);
			}
			return true;
		case 703:
		case 705:
		case 750:
			closeProgress();
			String id = r.getString((short) 10);
			// Without field 10 no chat opens and only the text is shown.
			if (id == null) {
				info(r.getString((short) 2), 16, "Zanyarî", MainCanvas.screenState);
				return true;
			}
			if (req == 705) {
				canvas.addRecentRoom(id);
			}
			// A 750 answer opens group chat type 2, titled by field 11. A 703 or 705 answer opens
			// room type 3, titled by its name.
			int i = chatTabs.findOrOpen(req == 750 ? 2 : 3, id, 1, req == 750 ? r.getString((short) 11) : id, null, true);
			chatTabs.getChat(i).addMessage(1, null, r.getString((short) 2), null, (short) 1);
			canvas.setMenuContext(0);
			return true;
		case 704:
		case 753:
			closeProgress();
			chatTabs.closeActiveChat();
			return true;
		case 707:
		case 754:
			closeProgress();
			showMemberMenu(r);
			return true;
		default:
			return false;
		}
	}

	// Rooms of the list being received (1101)
	private Vector rooms = new Vector();

	// An incoming message opens or updates its chat, marked unread when that is not shown.
	private void chatMessage(Packet r) {
		int chatType = r.getValue((short) 5);
		String sender = r.getString((short) 2);
		String text = r.getString((short) 3);
		int contentType = r.getValue((short) 4);
		int i;
		if (chatType == 2 || chatType == 3) {
			i = chatTabs.findOrOpen(chatType, r.getString((short) 6), 1, r.getString((short) 7), null, false);
		} else {
			i = chatTabs.findOrOpen(1, sender, r.getValue((short) 1), null, null, false);
		}
		// A content type of -1 is stored as 1. No emoticon parsing happens for a null text.
		chatTabs.getChat(i).addMessage(1, sender, text, text == null ? null : canvas.emoticonPicker.parse(text), (short) (contentType == -1 ? 1 : contentType));
		canvas.setChatStatus(i, -1);
	}

	// The names of a room's or group chat's members as the menu that MainCanvas.actionContext
	// asked for: 39 kick (30), 41 private chat (31, first "type a name"), 42 add as a contact (35),
	// otherwise view a profile or insert the name (33). Only 33 lists the user too.
	private void showMemberMenu(Packet r) {
		int context = MainCanvas.actionContext;
		int id = context == 39 ? 30 : context == 41 ? 31 : context == 42 ? 35 : 33;
		Menu menu = new Menu(canvas, id, id == 30 ? "Têheldan" : id == 31 ? "Chat y Taybet" : id == 35 ? "ZîadKe Bo Lîstî Peywendîyekan" : "Lîstî Bekarberanî Jûr", 29);
		if (id == 31) {
			menu.addItem(-1, "Naw Binuse", (byte) 1, null, -1);
		}
		for (short f = 10; r.getString(f) != null; f++) {
			// The user's own name is skipped, case-insensitively, except in menu 33.
			if (id == 33 || !r.getString(f).equalsIgnoreCase(credentials[0])) {
				menu.addItem(-1, r.getString(f), (byte) 1, null, -1);
			}
		}
		// When every name was filtered out or none came, only the text is shown.
		if (menu.getItemCount() == 0) {
			info(r.getString((short) 2), 16, "Zanyarî", MainCanvas.screenState);
			return;
		}
		canvas.dynamicMenu = menu;
		canvas.setMenuContext(id);
	}

	// Pages, service links, help and alerts.
	// Pushes: 1300 menu links reset, 1301 menu link (1 menu: 10 room list, 11 room chat, 1/4/5/6/8
	// private chat of that imType; 2 label, 3 url, 4 id), 1302 alert (1 text or page URL, 2 mode:
	// 1 text, 2 page). Answers: 998 page (20 bytes), 903 image (10 url, 20 bytes), 900 service URL
	// (10 kind, 11 url), 901 help (10 topic, 11 title, 2 text).
	private boolean handlePage(Packet r, short req) {
		switch (r.type) {
		case 1300:
			// Clears every menu from 1 to 11 that has a link Vector.
			for (int i = 1; i <= 11; i++) {
				if (links(i) != null) {
					links(i).removeAllElements();
				}
			}
			return true;
		case 1301:
			// Links for menu numbers without a Vector are dropped.
			if (links(r.getValue((short) 1)) != null) {
				links(r.getValue((short) 1)).addElement(new MenuLink(r.getString((short) 2), r.getString((short) 3), r.getValue((short) 4)));
			}
			return true;
		case 1302:
			MainCanvas.alertMode = (byte) r.getValue((short) 2);
			MainCanvas.pendingAlertUrl = r.getString((short) 1);
			return true;
		}
		if (r.type > 1) {
			return false;
		}
		if (req == 998) {
			byte[] page = r.getBytes((short) 20);
			// A refusal or a missing body becomes a small page that shows the text of field 2.
			if (r.type == 0 || page == null) {
				page = new Field((short) 20, "= Hele\nt " + r.getString((short) 2)).data;
			}
			// Set after the page is handed over.
			canvas.receivePage(page, 0, page.length);
			MainCanvas.transferState = 1;
			return true;
		}
		if (req == 903) {
			// A refusal hands null bytes to the viewer for that URL.
			PageViewer.imageArrived(r.getString((short) 10), r.type == 1 ? r.getBytes((short) 20) : null);
			return true;
		}
		// Other refusals, and other requests, go on to the remaining handlers.
		if (r.type == 0 || (req != 900 && req != 901)) {
			return false;
		}
		int kind = r.getValue((short) 10);
		if (req == 901) {
			// Topic kind 1 gives screen 35, kind 2 gives 12, kind 4 gives 18, and any other kind
			// gives 36.
			int screen = kind == 1 ? 35 : kind == 2 ? 12 : kind == 4 ? 18 : 36;
			canvas.alertForm = new FormScreen(r.getString((short) 11), screen, r.getString((short) 2));
			MainCanvas.screenState = screen;
			closeProgress();
			return true;
		}
		String url = r.getString((short) 11);
		// Kind 2 and unknown kinds are not stored but are still opened.
		if (kind == 1) {
			MainCanvas.myAlbumUrl = url;
		} else if (kind == 3) {
			MainCanvas.myProfileUrl = url;
		} else if (kind == 4) {
			MainCanvas.myAccountUrl = url;
		} else if (kind == 5) {
			MainCanvas.communityUrl = url;
		} else if (kind == 6) {
			MainCanvas.albumUrl = url;
		}
		closeProgress();
		canvas.startTransfer(url, null, 48);
		return true;
	}

	// The link Vector of a menu (see handlePage), or null.
	private static Vector links(int menu) {
		switch (menu) {
		case 10:
			return MainCanvas.roomListLinks;
		case 11:
			return MainCanvas.roomChatLinks;
		case 1:
			return MainCanvas.chatLinks;
		case 4:
			return MainCanvas.msnChatLinks;
		case 5:
			return MainCanvas.aimChatLinks;
		case 6:
			return MainCanvas.yahooChatLinks;
		case 8:
			return MainCanvas.gtalkChatLinks;
		default:
			return null;
		}
	}

	// Pictures: uploads and files received.
	// Push 1200 a picture sent to the user: 4 the text, 5 the URL of the page that shows it; it
	// waits on the screen stack for menu 37. Answer 902 (upload): 10 the URL of the picture's
	// page, which the page screen loads. Pictures sent in a chat are answered as other messages.
	private boolean handlePicture(Packet r, short req) {
		if (r.type == 1200) {
			canvas.pushReceivedFile(r);
			return true;
		}
		if (r.type == 1 && req == 902) {
			closeProgress();
			canvas.startTransfer(r.getString((short) 10), null, 48);
			return true;
		}
		return false;
	}

	// Other IM networks, calls and friend invites.
	// Push 1400 (at login) and the 906 answer: field 10 + IM code (12 MSN, 13 AIM, 14 Yahoo, 16 Google
	// Talk) for each network offered (...Enabled), 1 when a login is saved for it, else 0. The
	// ...Connected flags hold that: login step 3 asks for the login of a ticked network without
	// one, and "IM Srînewe" needs one. The 206 and 302 answers carry the IM code in field 10.
	private boolean handleIm(Packet r, short req) {
		// Read before the type checks, since a refused 206 needs it too.
		int code = r.getValue((short) 10);
		if (r.type == 1400) {
			imStates(r);
			return true;
		}
		if (r.type == 0 && req == 206 && canvas.loginPhase == 1) {
			// The error box's Back then turns this network off and tries the next.
			canvas.loginServiceId = serviceId(code);
		}
		if (r.type != 1) {
			return false;
		}
		switch (req) {
		case 206:
		case 302:
			closeProgress();
			if (req == 206 && canvas.loginPhase == 1) {
				// The next service after this one. MSN's code 2 gives 85, so login goes on with
				// 86.
				canvas.loginServiceId = serviceId(code) + 1;
				canvas.startLogin();
			} else {
				canvas.showSettingsMenu();
			}
			return true;
		case 905:
			closeProgress();
			// Fields 15 to 26 are kept as a 906 packet, which sendImSettings later sends back.
			canvas.profileRecord = new Packet((short) 906);
			for (short f = 15; f <= 26; f++) {
				if (r.getBytes(f) != null) {
					canvas.profileRecord.addField(new Field(f, r.getBytes(f)));
				}
			}
			openImForm(r);
			return true;
		case 906:
			closeProgress();
			imStates(r);
			// During login (phase 0) this goes on with step 3. Otherwise it returns to the
			// settings.
			if (canvas.loginPhase == 0) {
				canvas.handleLoginStep(3);
			} else {
				MainCanvas.screenState = 10;
				canvas.showSettingsMenu();
			}
			return true;
		case 600:
			closeProgress();
			if (r.getString((short) 10) != null) {
				// The call's details: its OK places it (mode 0) with these numbers.
				MainCanvas.lastTypedName = r.getString((short) 10);
				MainCanvas.lastTypedPhone = r.getString((short) 11);
				canvas.showError(r.getString((short) 2), 29, "Telefon Kirdin", 0, MainCanvas.screenState, 20);
			} else {
				info(r.getString((short) 2), 16, "Telefon Kirdin", 10);
			}
			return true;
		case 601:
			closeProgress();
			info(r.getString((short) 2), 16, "Hawrê BnghîshtKirdin", 10);
			return true;
		default:
			return false;
		}
	}

	// Form 22 for canvas.loginServiceId, pre-filled with its saved login.
	private void openImForm(Packet r) {
		int id = canvas.loginServiceId;
		// Three fields per network, starting at 15: 85 uses 15, 86 uses 18, 88 uses 21, and any
		// other id uses 24. Fields f and f + 1 fill the form, and missing ones become empty.
		short f = (short) (id == 85 ? 15 : id == 86 ? 18 : id == 88 ? 21 : 24);
		String name = canvas.getServiceName();
		canvas.currentForm = new FormScreen((id == 87 ? "Gtalk" : name) + " Damezrandin", 22, name);
		canvas.currentForm.setCredentials(r.getString(f) != null ? r.getString(f) : "", r.getString((short) (f + 1)) != null ? r.getString((short) (f + 1)) : "");
		MainCanvas.screenState = 22;
		canvas.setMenuContext(0);
	}

	private void imStates(Packet r) {
		int msn = r.getValue((short) 12), aim = r.getValue((short) 13), yahoo = r.getValue((short) 14), gtalk = r.getValue((short) 16);
		// A value below 0 means not offered. Only 1 counts as connected.
		MainCanvas.msnEnabled = msn >= 0;
		MainCanvas.aimEnabled = aim >= 0;
		MainCanvas.yahooEnabled = yahoo >= 0;
		MainCanvas.gtalkEnabled = gtalk >= 0;
		MainCanvas.msnConnected = msn == 1;
		MainCanvas.aimConnected = aim == 1;
		MainCanvas.yahooConnected = yahoo == 1;
		MainCanvas.gtalkConnected = gtalk == 1;
	}

	// The menu id of a network by its IM code: 85 MSN, 86 Yahoo, 87 Google Talk, 88 AIM.
	private static int serviceId(int code) {
		// Any code other than 2, 4 or 6 maps to 88.
		return code == 2 ? 85 : code == 4 ? 86 : code == 6 ? 87 : 88;
	}
}
