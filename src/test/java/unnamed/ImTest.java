/*
 * Tests the IM networks on one phone logged in as ali, in seven ordered tests that share the
 * server's User and the login state. login ticks network rows on the form and waits for a
 * condition the caller gives, and logout goes through the list menu. Each result is checked both
 * in MainCanvas static flags and in the User's imLogin and imOn arrays. choose finds the menu on
 * show from the menu context, and console captures what the server prints during a step so the SMS
 * lines can be read.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import server.Roster;
import server.User;

// The IM network, call and invite jobs on one phone logged in as ali.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ImTest {
	/**
	 * The server's User for ali, kept so later tests can change its IM logins directly.
	 */
	static User ali;

	static Contact contact(String msn) {
		for (int i = 0; i < App.canvas.contactList.getCount(); i++) {
			// Returns null when no shown row has this MSN name, which is how the tests detect a
			// hidden contact.
			if (msn.equals(App.canvas.contactList.getContact(i).msnUsername)) {
				return App.canvas.contactList.getContact(i);
			}
		}
		return null;
	}

	// Opens the list menu of the contact list and runs the item with this label.
	static void list(String label) throws Exception {
		App.press("listCommand");
		choose(label);
	}

	static void choose(String label) throws Exception {
		MainCanvas c = App.canvas;
		int ctx = c.getMenuContext();
		// Context 1 selects the contact menu, 2 the account menu, 10 the room menu and 39 the
		// album menu, and any other context the dynamic menu. After 40 steps without the label,
		// select still runs the focused item.
		Menu m = ctx == 1 ? c.contactMenu : ctx == 2 ? c.accountMenu : ctx == 10 ? c.roomMenu : ctx == 39 ? c.albumMenu : c.dynamicMenu;
		for (int i = 0; i < 40 && !label.equals(m.getLabel(m.getSelectedIndex())); i++) {
			App.key(Canvas.DOWN);
		}
		App.press("selectCommand");
	}

	// Logs in from the login form, ticking these networks first, and waits until done is true.
	static void login(App.Check done, String... tick) throws Exception {
		// Each network row is focused and fired before the username and password are filled in.
		for (String t : tick) {
			App.select(t);
			App.fire();
		}
		App.fill("Username", "ali");
		App.fill("Password", "pw");
		App.button("Login");
		// The caller's condition decides when login is over, because the sequence can stop on
		// different screens.
		App.waitFor(done);
		App.paint();
	}

	static void logout() throws Exception {
		list("Derçûn");
		App.settle();
	}

	// Runs the action and returns what the server printed meanwhile.
	static String console(App.Step step) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The buffer autoflushes, and the finally block restores System.out even when the step
		// throws.
		System.setOut(new PrintStream(b, true));
		try {
			step.run();
		} finally {
			System.setOut(old);
		}
		return b.toString("UTF-8");
	}

	@Test
	@Order(1)
	void setUpSignInSignOutAndRemoveANetwork() throws Exception {
		App.start();
		ali = App.user("ali");
		// imLogin holds a login and a password for each network in pairs: MSN saves into 0, and
		// AIM and Google Talk use 4 to 7 later. Here only the pair at 2 and 3 is set.
		ali.mobile = "0750111";
		ali.imLogin[2] = "ali_y";
		ali.imLogin[3] = "py";
		App.fire();
		App.button("TCP");
		App.settle();
		App.button("Login");
		// All four networks come up enabled, but only the one with a saved pair connects.
		login(() -> App.canvas.loginPhase == 4);
		assertTrue(MainCanvas.msnEnabled && MainCanvas.yahooEnabled && MainCanvas.aimEnabled && MainCanvas.gtalkEnabled);
		assertTrue(MainCanvas.yahooConnected && !MainCanvas.msnConnected);
		list("IM y tir");
		choose("MSN");
		// Signing in to MSN with no login saved fails into menu context 21. The set-up item then
		// opens screen state 22, whose field 18 holds imLogin[2].
		choose("çûne jûrewe");
		App.settle();
		assertEquals(21, App.canvas.getMenuContext());
		App.press("returnCommand");
		choose("Zîad/Amade Kirdinî IM");
		App.settle();
		assertEquals(22, MainCanvas.screenState);
		assertEquals("ali_y", App.canvas.profileRecord.getString((short) 18));
		App.fill("Username", "ali@mail.com");
		App.fill("Password", "pm");
		App.button("Save");
		App.settle();
		// Saving writes the MSN login into the server's imLogin[0] and marks MSN connected.
		// Signing in and out then flips imOn[0].
		assertEquals("ali@mail.com", ali.imLogin[0]);
		assertTrue(MainCanvas.msnConnected);
		choose("çûne jûrewe");
		App.settle();
		assertTrue(ali.imOn[0]);
		choose("çûne derewe");
		App.settle();
		assertFalse(ali.imOn[0]);
		// After confirmation, removing the network clears the saved login and ends in context 24.
		// Three Back presses return to context 0.
		choose("IM Srînewe");
		App.press("okCommand");
		App.settle();
		assertEquals(null, ali.imLogin[0]);
		assertFalse(MainCanvas.msnConnected);
		assertEquals(24, App.canvas.getMenuContext());
		App.press("returnCommand");
		App.press("returnCommand");
		App.press("returnCommand");
		assertEquals(0, App.canvas.getMenuContext());
	}

	@Test
	@Order(2)
	void tickedNetworksSignInAfterLogin() throws Exception {
		logout();
		// MSN has no login saved: the sequence asks for it first, then signs in to both.
		login(() -> MainCanvas.screenState == 22, "MSN", "Yahoo!");
		App.fill("Username", "ali@mail.com");
		App.fill("Password", "pm");
		App.button("Save");
		// Once the MSN form is saved, the sequence goes on to loginPhase 4.
		App.waitFor(() -> App.canvas.loginPhase == 4);
		assertTrue(ali.imOn[0] && ali.imOn[1] && !ali.imOn[2] && !ali.imOn[3]);
		assertEquals(10, MainCanvas.screenState);
	}

	@Test
	@Order(3)
	void imContactShowsPresenceAndGetsMessagesOnThatNetwork() throws Exception {
		User bob = App.user("bob");
		bob.mobile = "0750222";
		bob.imLogin[0] = "bob@mail.com";
		bob.imLogin[1] = "pb";
		Peer peer = new Peer("bob");
		list("Peywendî ZîadKirdin");
		App.button("MSN");
		App.type("Bob@mail.com", "okCommand");
		App.settle();
		assertEquals("Bob@mail.com", Roster.of(App.server).book("ali").contacts.get(0).msn);
		// Offline contacts are hidden: it shows once bob signs in to MSN.
		assertEquals(null, contact("Bob@mail.com"));
		// After bob's 206 request, the contact has to appear with msnPresence 1.
		peer.ask(206, "2", "1", "0");
		App.waitFor(() -> contact("Bob@mail.com") != null && contact("Bob@mail.com").msnPresence == 1);
		// Sends key code 49 the way App.row does, then steps down with no limit until bob's row
		// has the focus.
		App.onUi(() -> App.canvas.keyPressed(49));
		while (contact("Bob@mail.com") != App.canvas.contactList.getContact(App.canvas.contactList.getSelectedIndex())) {
			App.key(Canvas.DOWN);
		}
		list("Chat");
		App.press("enterCommand");
		App.type("hi bob", "sendCommand");
		// The chat line goes out with field 1 set to 4, the same value that cara's request and the
		// tab lookup use.
		App.waitFor(() -> peer.has(p -> p.type == 1100 && p.getValue((short) 1) == 4 && "hi bob".equals(p.getString((short) 3))));
		// A reply to an MSN user who is not in the contact list
		User cara = App.user("cara");
		cara.imLogin[0] = "cara@mail.com";
		Peer stranger = new Peer("cara");
		stranger.ask(206, "2", "1", "0");
		stranger.ask(500, "4", "ali@mail.com", "-1", "hi ali", "1");
		ChatTabs tabs = App.canvas.chatTabs;
		// cara's message opens a tab that is found by type 1, her address and 4. Right is pressed
		// until that tab is active.
		App.waitFor(() -> tabs.indexOf(1, "cara@mail.com", 4) != -1);
		while (tabs.getActiveIndex() != tabs.indexOf(1, "cara@mail.com", 4)) {
			App.key(Canvas.RIGHT);
		}
		App.press("enterCommand");
		App.type("hi cara", "sendCommand");
		App.waitFor(() -> stranger.has(p -> p.type == 1100 && p.getValue((short) 1) == 4 && "hi cara".equals(p.getString((short) 3))));
		// bob's 302 request hides him again. The tabs are then walked left to -1 and key 49 is
		// sent, so the next test starts away from the chats.
		peer.ask(302, "2", "-1", "0");
		App.waitFor(() -> contact("Bob@mail.com") == null);
		while (App.canvas.chatTabs.getActiveIndex() != -1) {
			App.key(Canvas.LEFT);
		}
		App.onUi(() -> App.canvas.keyPressed(49));
	}

	@Test
	@Order(4)
	void callShowsTheDetailsThenPlacesIt() throws Exception {
		App.paint();
		list("Telefon Kirdin");
		// The call form first fails into context 21 with no number. With 0750999 filled in, the
		// confirmation uses action context 29, with ali's mobile as the name and the typed number
		// as the phone.
		assertEquals(17, MainCanvas.screenState);
		App.button("Telefon Bike");
		assertEquals(21, App.canvas.getMenuContext());
		App.press("returnCommand");
		App.fill("Jimarey Mebest", "0750999");
		App.button("Telefon Bike");
		App.settle();
		assertEquals(29, MainCanvas.actionContext);
		assertEquals("0750111", MainCanvas.lastTypedName);
		assertEquals("0750999", MainCanvas.lastTypedPhone);
		// Confirming makes the server print an SMS to ali's mobile, read back through console. The
		// result is context 20, and OK returns to screen state 10.
		String out = console(() -> {
			App.press("okCommand");
			App.settle();
		});
		assertTrue(out.contains("SMS to 0750111: Call-back"), out);
		assertEquals(20, App.canvas.getMenuContext());
		App.press("okCommand");
		assertEquals(10, MainCanvas.screenState);
	}

	@Test
	@Order(5)
	void inviteAFriend() throws Exception {
		list("Hawrê BnghîshtKirdin");
		// Like the call form, the invite form in state 23 needs a number first. The server then
		// prints the invitation SMS to the number typed.
		assertEquals(23, MainCanvas.screenState);
		App.button("Hawrê BanghêshtKe");
		assertEquals(21, App.canvas.getMenuContext());
		App.press("returnCommand");
		App.fill("Jimarey Mobaîl", "0750888");
		String out = console(() -> {
			App.button("Hawrê BanghêshtKe");
			App.settle();
		});
		assertTrue(out.contains("SMS to 0750888: ali invites you"), out);
		assertEquals(20, App.canvas.getMenuContext());
		App.press("okCommand");
		assertEquals(10, MainCanvas.screenState);
	}

	@Test
	@Order(6)
	void aRefusedSignInDuringLoginTurnsThatNetworkOffAndGoesOn() throws Exception {
		// Gives AIM and Google Talk logins and leaves the password of all four networks empty.
		ali.imLogin[4] = "ali_aim";
		ali.imLogin[5] = "";
		ali.imLogin[6] = "ali@gmail.com";
		ali.imLogin[7] = "";
		ali.imLogin[1] = "";
		ali.imLogin[3] = "";
		logout();
		// Every network is refused: nothing else is tried until each error is dismissed.
		login(() -> App.canvas.getMenuContext() == 21, "Google Talk", "AIM");
		assertFalse(ali.imOn[0] || ali.imOn[1] || ali.imOn[2] || ali.imOn[3]);
		// Each refusal waits for context 21 before Back dismisses it. Afterwards settings 3, 4, 5
		// and 7 add up to 0.
		for (int i = 0; i < 4; i++) {
			App.waitFor(() -> App.canvas.getMenuContext() == 21);
			App.press("returnCommand");
		}
		assertEquals(10, MainCanvas.screenState);
		assertEquals(0, MainCanvas.readIntSetting(4) + MainCanvas.readIntSetting(5) + MainCanvas.readIntSetting(3) + MainCanvas.readIntSetting(7));
		// A sign-in from the IM menu afterwards answers in that menu.
		ali.imLogin[5] = "pa";
		list("IM y tir");
		choose("AIM");
		choose("çûne jûrewe");
		App.settle();
		assertTrue(ali.imOn[2] && !ali.imOn[0] && !ali.imOn[1] && !ali.imOn[3]);
		assertEquals(24, App.canvas.getMenuContext());
		App.press("returnCommand");
		App.press("returnCommand");
	}

	@Test
	@Order(7)
	void backOnASignInsProgressEndsTheSequence() throws Exception {
		logout();
		// The login form keeps the four ticks from before: MSN and Yahoo! stay.
		login(() -> App.canvas.getMenuContext() == 21, "Google Talk", "AIM");
		// The server holds Yahoo!'s sign-in while its progress box is cancelled.
		synchronized (App.server) {
			// The first Back dismisses a refusal in context 21, and the second cancels the
			// progress box in context 23 while the server is still held.
			App.press("returnCommand");
			assertEquals(23, App.canvas.getMenuContext());
			App.press("returnCommand");
		}
		// A later error, once dismissed, turns no network off.
		list("Telefon Kirdin");
		App.button("Telefon Bike");
		App.press("returnCommand");
		assertEquals(17, MainCanvas.screenState);
		// Setting 5 is still 1, so dismissing the call form's error did not change it.
		assertEquals(1, MainCanvas.readIntSetting(5));
	}
}
