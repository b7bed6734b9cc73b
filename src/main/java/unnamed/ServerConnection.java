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
 * Wire format: a stream of packets (ProfileRecord). A packet is a short type, a short field count,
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
	public static String[] credentials = new String[2];
	public static String[] names = new String[1];

	private MainCanvas canvas;
	private Main midlet;
	private AccountList accountList;
	private ContactList contactList;
	private Vector outgoing = new Vector();
	private StreamConnection socket = null;
	private DataInputStream input = null;
	private DataOutputStream output = null;
	private String sessionId = null;
	private String connectedTo = null;
	private long lastPoll = 0;
	private short lastType = -1;
	private short cancelledType = -1;

	public ServerConnection(MainCanvas canvas, Main midlet, AccountList accountList, ContactList contactList) {
		this.canvas = canvas;
		this.midlet = midlet;
		this.accountList = accountList;
		this.contactList = contactList;
	}

	// Loads the saved login into credentials; true when a username is stored.
	public static boolean hasCredentials() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("Login", true);
			if (store.getNumRecords() >= 2) {
				credentials[0] = new String(store.getRecord(1), "UTF-8");
				credentials[1] = new String(store.getRecord(2), "UTF-8");
			}
		} catch (Exception e) {
		} finally {
			MainCanvas.closeStore(store);
		}
		return credentials[0] != null && credentials[0].length() > 0;
	}

	private static void saveCredentials() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("Login", true);
			byte[] user = credentials[0].getBytes("UTF-8");
			byte[] pass = (MainCanvas.readIntSetting(1) == 1 ? credentials[1] : "").getBytes("UTF-8");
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

	private void send(ProfileRecord record) {
		synchronized (outgoing) {
			lastType = record.type;
			cancelledType = -1;
			outgoing.addElement(record);
			outgoing.notify();
		}
	}

	// Field i + 1 carries values[i]; a null value is left out. data, when given, is field 20.
	private void send(short type, String[] values, byte[] data) {
		ProfileRecord record = new ProfileRecord(type);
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

	// Drops the reply of the request in progress (the user pressed Back).
	public void cancel() {
		synchronized (outgoing) {
			cancelledType = lastType;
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
			ProfileRecord record = null;
			synchronized (outgoing) {
				if (outgoing.isEmpty() && !pollDue()) {
					try {
						outgoing.wait(socket != null ? 100 : 1000);
					} catch (InterruptedException e) {
					}
				}
				if (!outgoing.isEmpty()) {
					record = (ProfileRecord) outgoing.elementAt(0);
					outgoing.removeElementAt(0);
				}
			}
			try {
				if (record != null || pollDue() || socket != null) {
					exchange(record);
				}
			} catch (Exception e) {
				disconnect();
				if (record != null) {
					failed(record, e);
				}
			}
		}
	}

	private boolean pollDue() {
		return sessionId != null && Main.connectionMode == Main.httpMode && System.currentTimeMillis() - lastPoll > 2000;
	}

	private void exchange(ProfileRecord record) throws Exception {
		String target = Main.connectionMode + ServerConfig.server + ":" + ServerConfig.port;
		if (!target.equals(connectedTo)) {
			disconnect();
			connectedTo = target;
		}
		if (Main.connectionMode == Main.httpMode) {
			post(record);
			return;
		}
		if (socket == null) {
			socket = (StreamConnection) Connector.open("socket://" + ServerConfig.server + ":" + ServerConfig.port);
			input = socket.openDataInputStream();
			output = socket.openDataOutputStream();
			connected();
		}
		if (record != null) {
			canvas.beginBusy();
			try {
				record.write(output);
				output.flush();
				// Pushes may come first; a closed link ends the wait with an exception.
				ProfileRecord reply;
				do {
					reply = ProfileRecord.read(input);
					handle(reply);
				} while (reply.type > 1 || reply.getValue((short) 1) != record.type);
			} finally {
				canvas.endBusy();
			}
		}
		while (input.available() > 0) {
			handle(ProfileRecord.read(input));
		}
	}

	private void post(ProfileRecord record) throws Exception {
		lastPoll = System.currentTimeMillis();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (record != null) {
			record.write(new DataOutputStream(body));
		}
		HttpConnection http = null;
		InputStream in = null;
		OutputStream out = null;
		if (record != null) {
			canvas.beginBusy();
		}
		try {
			http = (HttpConnection) Connector.open("http://" + ServerConfig.server + ":" + ServerConfig.port + "/");
			http.setRequestMethod(HttpConnection.POST);
			if (sessionId != null) {
				http.setRequestProperty("Session", sessionId);
			}
			out = http.openOutputStream();
			out.write(body.toByteArray());
			out.close();
			out = null;
			if (http.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new Exception("HTTP " + http.getResponseCode());
			}
			if (sessionId == null) {
				connected();
			}
			sessionId = http.getHeaderField("Session");
			in = http.openInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				answer.write(buffer, 0, n);
			}
			DataInputStream packets = new DataInputStream(new ByteArrayInputStream(answer.toByteArray()));
			while (packets.available() > 0) {
				handle(ProfileRecord.read(packets));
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
	private void connected() {
		MainCanvas.writeStringSetting(1, ServerConfig.server);
		MainCanvas.writeStringSetting(2, ServerConfig.port);
		if (Main.connectionMode == Main.tcpMode) {
			MainCanvas.writeIntSetting(10, Main.tcpMode);
		}
	}

	private void disconnect() {
		sessionId = null;
		connectedTo = null;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
		}
		socket = null;
		input = null;
		output = null;
	}

	// A request that could not be sent. Apart from the connection test itself, a failed TCP
	// link is tried again by HTTP; otherwise the user is told.
	private void failed(ProfileRecord record, Exception e) {
		if (record.type != 2 && Main.connectionMode == Main.tcpMode) {
			Main.connectionMode = Main.httpMode;
			synchronized (outgoing) {
				outgoing.insertElementAt(record, 0);
			}
			return;
		}
		closeProgress();
		canvas.showError("Peywendî Nekra Be Server. " + e.getMessage(), MainCanvas.actionContext, "Hele", 0, MainCanvas.screenState, 21);
		canvas.repaint();
	}

	// ---- replies ----

	private void closeProgress() {
		if (canvas.getMenuContext() == 23) {
			canvas.alertScreen.stopProgress();
			canvas.setMenuContext(0);
		}
	}

	private void info(String text, int nextAction, String title, int backState) {
		canvas.showError(text, nextAction, title, 0, backState, 20);
	}

	private void handle(ProfileRecord r) {
		short req = (short) r.getValue((short) 1);
		if ((r.type == 0 || r.type == 1) && req == cancelledType) {
			cancelledType = -1;
			return;
		}
		try {
			dispatch(r, req);
		} catch (Exception e) {
			e.printStackTrace();
		}
		canvas.repaint();
	}

	private void dispatch(ProfileRecord r, short req) {
		if (!handleAccount(r, req) && !handleRoster(r, req) && !handleChat(r, req) && !handlePage(r, req) && !handlePicture(r, req) && !handleIm(r, req)) {
			if (r.type == 0) {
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
	private boolean handleAccount(ProfileRecord r, short req) {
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
			saveCredentials();
			MainCanvas.hasAccount = r.getValue((short) 10) == 1;
			MainCanvas.pendingNumber = r.getString((short) 11);
			names[0] = r.getString((short) 12);
			canvas.fillWordLists(r.getString((short) 13), r.getString((short) 14));
			MainCanvas.postUrl = r.getString((short) 15);
			MainCanvas.pendingUrl = r.getString((short) 16);
			MainCanvas.pendingPostUrl = r.getString((short) 17);
			MainCanvas.linkMode = (byte) (MainCanvas.pendingUrl != null ? 1 : 2);
			canvas.handleLoginStep(0);
			return true;
		case 201:
			closeProgress();
			info(r.getString((short) 2), 12, "Registration", MainCanvas.screenState);
			return true;
		case 202:
		case 205:
			closeProgress();
			info(r.getString((short) 2), 16, "Zanyarî", req == 205 ? 41 : MainCanvas.screenState);
			return true;
		case 204:
			closeProgress();
			MainCanvas.hasAccount = true;
			info(r.getString((short) 2), 18, "Authenticate Account", MainCanvas.screenState);
			return true;
		case 300:
			closeProgress();
			contactList.closeAll();
			MainCanvas.hasAccount = false;
			MainCanvas.screenState = 15;
			return true;
		default:
			return false;
		}
	}

	// Contact list: groups, contacts, presence, contact requests and blocking.
	private boolean handleRoster(ProfileRecord r, short req) {
		return false;
	}

	// Chats, rooms, group chats, SMS and the offline message.
	private boolean handleChat(ProfileRecord r, short req) {
		return false;
	}

	// Pages, service links, help and alerts.
	private boolean handlePage(ProfileRecord r, short req) {
		return false;
	}

	// Pictures: uploads and files received.
	private boolean handlePicture(ProfileRecord r, short req) {
		return false;
	}

	// Other IM networks, calls and friend invites.
	private boolean handleIm(ProfileRecord r, short req) {
		return false;
	}
}
