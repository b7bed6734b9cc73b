/*
 * Drives the chat features end to end, with the phone logged in as azad through the App helpers
 * while soran and nali connect as Peer clients. On a Peer, ask sends a request with a type and
 * string fields, and take picks out a received packet that passes a test. The eight tests run in
 * @Order sequence and share the static canvas, tab strip and peers, so each one starts on the
 * screen the previous one left. chatWithContact must run first because it boots the emulator and
 * seeds every user. The helpers compose App steps: row returns to the non-chat tab and opens a
 * row's menu, menu runs an item and waits for the progress box, and say types and sends a chat
 * line.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The chat jobs: "azad" on the phone, "soran" and "nali" as raw clients, "dilan" offline.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatTest {
	/**
	 * Set once in chatWithContact and reused by every later test, which relies on this class
	 * having its JVM to itself.
	 */
	static Peer soran, nali;
	static MainCanvas c;
	static ChatTabs tabs;

	// A chat message the peer got with this text.
	static Packet said(Peer peer, String text) throws Exception {
		// Field 3 holds the text, and, as chatWithContact checks, field 2 holds the sender.
		return peer.take(p -> p.type == 1100 && text.equals(p.getString((short) 3)));
	}

	/**
	 * Seeds an activated user with password pw and puts each named user in the first group of its
	 * contact list, shown under that same name.
	 */
	static void user(String name, String... contacts) {
		App.user(name);
		for (String other : contacts) {
			App.contact(name, other, other);
		}
	}

	/**
	 * toItem stops after 30 steps even if the label never appears, and the select key then runs
	 * whichever item has the focus.
	 */
	static void menu(String item) throws Exception {
		App.toItem(item);
		App.press("selectCommand");
		App.settle();
	}

	// A row of the contact list, then an item of its menu
	static void row(String name, String item) throws Exception {
		// Steps the tabs left until the active index is -1, the one tab that holds no chat, trying
		// at most nine times.
		for (int i = 0; i < 9 && tabs.getActiveIndex() != -1; i++) {
			App.key(Canvas.LEFT);
		}
		App.row(name);
		menu(item);
	}

	/**
	 * The enter key opens the message TextBox and the send key confirms it. A text of only spaces
	 * still goes through type, so the caller has to check what it produced.
	 */
	static void say(String text) throws Exception {
		App.press("enterCommand");
		App.type(text, "sendCommand");
	}

	static Chat chat() {
		return tabs.getChat(tabs.getActiveIndex());
	}

	/**
	 * Index 2 of the newest message array is its text, as the waits on received lines show.
	 * lastElement throws when the chat has no messages.
	 */
	static String last(Chat chat) {
		return (String) ((Object[]) chat.messages.lastElement())[2];
	}

	@Test
	@Order(1)
	void chatWithContact() throws Exception {
		c = App.start();
		tabs = c.chatTabs;
		// azad lists soran, nali and dilan, soran and dilan list azad back, and nali lists nobody.
		user("azad", "soran", "nali", "dilan");
		user("soran", "azad");
		user("nali");
		user("dilan", "azad");
		soran = new Peer("soran");
		nali = new Peer("nali");
		App.toLogin("azad");
		// Walks the login form down until the focused row shows "Nîshandanî Amade Nebwan", at most
		// 20 steps, and fires on it before logging in.
		for (int i = 0; i < 20 && !"Nîshandanî Amade Nebwan".equals(c.currentForm.getValue(c.currentForm.getSelectedIndex())); i++) {
			App.key(Canvas.DOWN);
		}
		App.fire();
		App.button("Login");
		App.settle();
		row("soran", "Chat");
		assertEquals(6, MainCanvas.screenState);
		// The blank text is sent before silav, and the count of 1 below shows that only silav was
		// added to the chat.
		say("   ");
		say("silav");
		assertEquals("azad", said(soran, "silav").getString((short) 2));
		assertEquals(1, chat().messages.size());
		// A 500 request from soran to azad has to end as the newest message of the open chat.
		soran.ask(500, "1", "azad", "-1", "choni?", "1");
		App.waitFor(() -> "choni?".equals(last(chat())));
		// nali's message opens a second tab, which is flagged unread while soran's tab stays
		// active.
		nali.ask(500, "1", "azad", "-1", "hey", "1");
		App.waitFor(() -> tabs.getChat(1) != null);
		assertTrue(tabs.getChat(1).unread);
		// Right shows nali's chat and clears its unread flag. A second Right leaves the chats for
		// screen state 10, and Left goes back to nali.
		App.key(Canvas.RIGHT);
		assertEquals("nali", chat().getImUsername());
		assertFalse(chat().unread);
		App.key(Canvas.RIGHT);
		assertEquals(10, MainCanvas.screenState);
		App.key(Canvas.LEFT);
		// After thirty lines and one Up, scrollDown succeeds once and then reports false.
		for (int i = 0; i < 30; i++) {
			nali.ask(500, "1", "azad", "-1", "line " + i, "1");
		}
		App.waitFor(() -> "line 29".equals(last(chat())));
		App.key(Canvas.UP);
		assertTrue(chat().scrollDown());
		assertFalse(chat().scrollDown());
		// Closing nali's chat from the list menu makes soran's chat active again and leaves index
		// 1 empty.
		App.press("listCommand");
		menu("Chat Daxistin");
		assertEquals("soran", chat().getImUsername());
		assertNull(tabs.getChat(1));
	}

	@Test
	@Order(2)
	void emoticonFromThePicker() throws Exception {
		// With the message box open, the emoticon key gives screen state 7. Two Right moves pick
		// the emoticon that is sent as :) and that the message records as code 6 at index 3.
		App.press("enterCommand");
		App.press("emoticonNameCommand");
		assertEquals(7, MainCanvas.screenState);
		App.key(Canvas.RIGHT);
		App.key(Canvas.RIGHT);
		App.press("insertCommand");
		// After the insert, the box already holds the emoticon text, so type sends its own string
		// again.
		App.type(((javax.microedition.lcdui.TextBox) App.current()).getString(), "sendCommand");
		said(soran, ":)");
		assertEquals(6, ((Vector) ((Object[]) chat().messages.lastElement())[3]).elementAt(0));
		// Finds a pixel in emoticon tile 6 whose red is above 200 and blue below 100, then
		// requires that exact colour somewhere in the last painted screen. getAsInt throws if the
		// tile has no such pixel.
		int smile = java.util.Arrays.stream(MainCanvas.getEmoticonTile(6)).filter(p -> (p >> 16 & 255) > 200 && (p & 255) < 100).findFirst().getAsInt();
		int[] px = new int[MainCanvas.screenWidth * MainCanvas.screenHeight];
		App.screen.getRGB(px, 0, MainCanvas.screenWidth, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		assertTrue(java.util.Arrays.stream(px).anyMatch(p -> p == smile));
	}

	@Test
	@Order(3)
	void chatRooms() throws Exception {
		row("Jûrekanî Chat", "Jûrekanî Chat Bikewe");
		assertEquals(7, c.getMenuContext());
		assertEquals("Lobby", c.dynamicMenu.getLabel(0));
		App.press("returnCommand");
		assertEquals(10, c.getMenuContext(), "Back closes the room list");
		row("Jûrekanî Chat", "Jûrekanî Chat Bikewe");
		// The >> item gives page 2 with two rooms, and the << item returns to the five rooms of
		// the first page.
		menu("Jûrî Zîatir");
		menu("BerdewamBe >>");
		assertEquals(2, MainCanvas.chatPage);
		assertEquals(2, c.roomList.size());
		menu("<< Geranewe");
		assertEquals(5, c.roomList.size());
		// Searching for mus must put Music first in the list.
		menu("Geran");
		App.fill("Nawî Jûr", "mus");
		App.button("Geran");
		App.settle();
		assertEquals("Music", c.dynamicMenu.getLabel(0));
		// Creating a room before a name is filled ends in menu context 21. After Back, the name
		// Hewler creates a chat of type 3.
		menu("Jûr DrustKirdin");
		App.button("DrustKe");
		assertEquals(21, c.getMenuContext());
		App.press("returnCommand");
		App.fill("New room name", "Hewler");
		App.button("DrustKe");
		App.settle();
		assertEquals(3, chat().getChatType());
		// soran joins with request 703 using the name in lower case, then posts to Hewler with
		// 501, and the post must reach azad's room chat.
		soran.ask(703, "hewler");
		soran.ask(501, "1", "Hewler", "3", "slaw hemuan", "1");
		App.waitFor(() -> "slaw hemuan".equals(last(chat())));
		say("bexerbin");
		// Field 6 of the packet soran receives carries the room name.
		assertEquals("Hewler", said(soran, "bexerbin").getString((short) 6));
		App.press("listCommand");
		menu("Chat y Taybet");
		menu("soran");
		assertEquals(1, chat().getChatType());
		App.key(Canvas.RIGHT);
		App.press("listCommand");
		menu("Têheldan");
		assertEquals(30, c.getMenuContext());
		menu("soran");
		assertEquals(0, soran.ask(501, "1", "Hewler", "3", "hello?", "1").type);
		App.press("okCommand");
		App.press("listCommand");
		// Once the room is left, no tab matches type 3 and Hewler.
		menu("Jûr Cêhîshtin");
		assertEquals(-1, tabs.indexOf(3, "Hewler", 1));
	}

	@Test
	@Order(4)
	void groupChat() throws Exception {
		row("soran", "Chat");
		App.press("listCommand");
		// Inviting nali turns soran's chat into type 2. Its room name must equal field 6 of the
		// message nali gets with field 5 set to 2.
		menu("Bekarber Bnghîsht Ke");
		menu("nali");
		assertEquals(2, chat().getChatType());
		String id = chat().getRoomName();
		assertEquals(id, nali.take(p -> p.type == 1100 && p.getValue((short) 5) == 2).getString((short) 6));
		App.press("listCommand");
		// This menu item lists the members in menu context 35, and choosing nali opens screen
		// state 4 with nali in field 1.
		menu("ZîadKe Bo Lîstî Peywendîyekan");
		assertEquals(35, c.getMenuContext());
		menu("nali");
		assertEquals(4, MainCanvas.screenState);
		assertEquals("nali", c.currentForm.getValue(1));
		App.press("returnCommand");
		App.press("listCommand");
		// Leaving the group chat sends soran the line "azad has left" and removes the tab.
		menu("Chat Daxistin");
		said(soran, "azad has left");
		assertEquals(-1, tabs.indexOf(2, id, 1));
	}

	@Test
	@Order(5)
	void sms() throws Exception {
		// An empty SMS text followed by a number ends in menu context 21. The same steps with the
		// text silav end in context 20.
		row("soran", "SMS Nardin");
		App.type("", "okCommand");
		App.type("0750123", "okCommand");
		App.settle();
		assertEquals(21, c.getMenuContext());
		App.press("returnCommand");
		row("soran", "SMS Nardin");
		App.type("silav", "okCommand");
		App.type("0750123", "okCommand");
		App.settle();
		assertEquals(20, c.getMenuContext());
		App.press("okCommand");
	}

	@Test
	@Order(6)
	void offlineMessage() throws Exception {
		// The message is sent while dilan has no client connected. The Peer made afterwards still
		// receives it, with azad in field 2.
		row("dilan", "Name Nardin");
		App.type("bo dwatir", "okCommand");
		App.settle();
		assertEquals(20, c.getMenuContext());
		App.press("okCommand");
		Peer dilan = new Peer("dilan");
		assertEquals("azad", said(dilan, "bo dwatir").getString((short) 2));
	}

	@Test
	@Order(7)
	void chatByTypedName() throws Exception {
		// The room is joined first, so the private chat below opens from the room's menu. Typing
		// Nali with a capital still gives a chat with nali, and the line sent there reaches nali.
		row("Jûrekanî Chat", "Jûrekanî Chat Bikewe");
		menu("Lobby");
		assertEquals("Lobby", chat().getRoomName());
		App.press("listCommand");
		menu("Chat y Taybet");
		menu("Naw Binuse");
		App.type("Nali", "okCommand");
		assertEquals("nali", chat().getImUsername());
		say("tu li ku yi?");
		said(nali, "tu li ku yi?");
	}

	@Test
	@Order(8)
	void deliveryRules() throws Exception {
		// soran joins Lobby, posts in it and then sends azad a private line. The private line must
		// land in soran's type 1 chat and the room post in the tab found under lobby in lower
		// case.
		soran.ask(703, "Lobby");
		soran.ask(501, "1", "Lobby", "3", "in lobby", "1");
		soran.ask(500, "1", "azad", "-1", "just you", "1");
		App.waitFor(() -> "just you".equals(last(tabs.getChat(tabs.indexOf(1, "soran", 1)))));
		assertEquals("in lobby", last(tabs.getChat(tabs.indexOf(3, "lobby", 1))));
	}
}
