/*
 * Runs in the order of @Order, with one phone session reused throughout: test 1 starts the app,
 * logs "bawan" in as a raw client and logs rana in, and each later test relies on the contacts,
 * groups, requests and blocks made before it. Contact menus are driven through menu(), rows are
 * found by their shown names, and what reaches the raw clients is checked by packet type and
 * field. Server-side results are read through Roster.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import server.Roster;

// The contact-list jobs: "rana" on the phone, "bawan" and "shler" as raw clients.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RosterTest {
	/**
	 * bawan joins in test 1, shler in test 6.
	 */
	static Peer bawan, shler;
	static MainCanvas c;

	// Opens the menu of the list row named so (or the menu on show) and runs its item.
	static void menu(String row, String item) throws Exception {
		// Only when a row is named: presses returnCommand until the menu context is 0, at most
		// five times.
		for (int i = 0; i < 5 && row != null && c.getMenuContext() != 0; i++) {
			App.press("returnCommand");
		}
		if (row != null) {
			App.row(row);
		} else {
			// With no row given, the menu on show is used, its selection reset so App.toItem
			// starts from a known row.
			App.onUi(App.currentMenu()::resetSelection);
		}
		// Read before App.toItem so the soft key suits the menu holding the item: doneCommand in
		// context 8, unblockCommand in context 34, else selectCommand.
		int m = c.getMenuContext();
		App.toItem(item);
		App.press(m == 8 ? "doneCommand" : m == 34 ? "unblockCommand" : "selectCommand");
	}


	/**
	 * Scans the rows in order and gives the first one whose shown name matches; null when none
	 * does, which the tests use to prove a row is gone.
	 */
	static Contact row(String name) throws Exception {
		for (int i = 0; i < c.contactList.getCount(); i++) {
			if (name.equals(App.rowName(c.contactList.getContact(i)))) {
				return c.contactList.getContact(i);
			}
		}
		return null;
	}

	static void tick(String value) throws Exception {
		// In screen state 8 the alert form is searched, otherwise the current form; DOWN is
		// pressed until a field of type 6 holding value is selected, and firing toggles it.
		FormScreen f = MainCanvas.screenState == 8 ? c.alertForm : c.currentForm;
		while (f.getFieldType(f.getSelectedIndex()) != 6 || !value.equals(f.getValue(f.getSelectedIndex()))) {
			App.key(Canvas.DOWN);
		}
		App.fire();
	}

	@Test
	@Order(1)
	void addContactByUsername() throws Exception {
		c = App.start();
		App.user("rana");
		App.user("bawan");
		bawan = new Peer("bawan");
		App.toLogin("rana");
		tick("Nîshandanî Amade Nebwan");
		App.button("Login");
		App.settle();
		assertEquals(10, MainCanvas.screenState);
		// The third row (index 2) is the group "Peywendîyekan".
		assertEquals("Peywendîyekan", App.rowName(c.contactList.getContact(2)));
		menu("Peywendîyekan", "Peywendî ZîadKirdin");
		App.button("mig33");
		App.button("BerdewamBe");
		// An empty name keeps menu context 21, and so does the unknown "nobody"; only "Bawan" gets
		// through.
		assertEquals(21, c.getMenuContext());
		App.press("returnCommand");
		App.fill("Nawî mig33", "nobody");
		App.button("BerdewamBe");
		App.settle();
		assertEquals(21, c.getMenuContext());
		App.press("returnCommand");
		App.fill("Nawî mig33", "Bawan");
		App.button("BerdewamBe");
		App.settle();
		assertEquals(10, MainCanvas.screenState);
		// Typed as "Bawan", the row is found as "bawan" and shows presence 1.
		assertEquals(1, row("bawan").overallPresence);
		bawan.take(p -> p.type == 1005 && "rana".equals(p.getString((short) 1)));
	}

	@Test
	@Order(2)
	void groupsAndPhoneContact() throws Exception {
		menu("Peywendîyekan", "Komel ZîadKirdin");
		App.type("Heval", "okCommand");
		App.settle();
		menu("Heval", "Nawnanewey Komel");
		App.type("Hevalan", "okCommand");
		App.settle();
		assertEquals(2, c.contactList.getGroups().size());
		menu("Hevalan", "Peywendî ZîadKirdin");
		App.button("Jimarey Mobaîl");
		App.type("0750999", "okCommand");
		App.type("Dayk", "okCommand");
		// With no row named, the menu on show picks the group for the new contact.
		menu(null, "Hevalan");
		App.settle();
		assertEquals("0750999", row("Dayk").mobileNumber);
		// The phone contact has the same groupId as the group row "Hevalan".
		assertEquals(row("Hevalan").groupId, row("Dayk").groupId);
	}

	@Test
	@Order(3)
	void browse() throws Exception {
		// Key code 55 ('7') selects the last row, and UP from there reaches the group "Hevalan".
		App.onUi(() -> c.keyPressed(55));
		assertEquals(c.contactList.getCount() - 1, c.contactList.getSelectedIndex());
		App.key(Canvas.UP);
		assertEquals("Hevalan", App.rowName(c.contactList.getContact(c.contactList.getSelectedIndex())));
		// The first fire hides Dayk under its group, the second shows it again.
		App.fire();
		assertNull(row("Dayk"));
		App.fire();
		assertNotNull(row("Dayk"));
		// Key code 51 ('3') selects the first row; 57 ('9') moves the selection past it.
		App.onUi(() -> c.keyPressed(51));
		assertEquals(0, c.contactList.getSelectedIndex());
		App.onUi(() -> c.keyPressed(57));
		assertTrue(c.contactList.getSelectedIndex() > 0);
	}

	@Test
	@Order(4)
	void moveDeleteAndGroupChecks() throws Exception {
		menu("Dayk", "Gwastinewe Bo Komel");
		menu(null, "Peywendîyekan");
		App.settle();
		assertEquals(row("Peywendîyekan").groupId, row("Dayk").groupId);
		menu("Peywendîyekan", "Komel Bisrewe");
		// Deleting "Peywendîyekan" only reaches menu context 21; the emptied "Hevalan" is then
		// deleted after okCommand.
		assertEquals(21, c.getMenuContext());
		App.press("returnCommand");
		menu("Hevalan", "Komel Bisrewe");
		App.press("okCommand");
		App.settle();
		assertNull(row("Hevalan"));
		menu("Dayk", "Peywendî Bisrewe");
		App.press("okCommand");
		App.settle();
		assertNull(row("Dayk"));
	}

	@Test
	@Order(5)
	void editDetails() throws Exception {
		menu("bawan", "Zanyarî Nîshande");
		assertEquals(9, MainCanvas.screenState);
		App.fill("Nawî Nishandan", "Bawan K");
		App.button("Nwêkirdinewe");
		App.settle();
		// The row is found by its new display name and keeps username "bawan"; the selection stays
		// on it.
		assertEquals("bawan", row("Bawan K").username);
		assertSame(row("Bawan K"), c.contactList.getContact(c.contactList.getSelectedIndex()));
	}

	@Test
	@Order(6)
	void incomingRequestsAllowAndReject() throws Exception {
		App.user("shler");
		shler = new Peer("shler");
		// Values fill fields 1 to 9: field 3 is "rana", 8 is "-1" and 9 is "1"; the null values
		// sit in between.
		shler.ask(400, null, null, "rana", null, null, null, null, "-1", "1");
		App.waitFor(() -> App.paint() != null && MainCanvas.screenState == 8);
		assertEquals("http://pages/profile?user=shler", ((String[]) c.pendingResults.elementAt(0))[1]);
		tick("BeshdarîKirdinî Mobaîl");
		App.button("Rê Bide");
		App.settle();
		// After allowing with the mobile box ticked, each side gets the other's number: shler's
		// row shows 0750shler, and shler receives 0750rana in field 53 of a type-1002 packet.
		assertEquals("0750shler", row("shler").mobileNumber);
		assertEquals("0750rana", shler.take(p -> p.type == 1002 && p.getString((short) 53) != null).getString((short) 53));
		bawan.ask(413, "rana", "1", "1", "-1");
		// A type-413 request from bawan brings bawan's number to the renamed row.
		App.waitFor(() -> "0750bawan".equals(row("Bawan K").mobileNumber));
		App.user("dara");
		new Peer("dara").ask(400, null, null, "rana");
		App.waitFor(() -> App.paint() != null && MainCanvas.screenState == 8);
		App.button("Ret Kirdinewe");
		App.settle();
		// Rejecting dara's request leaves no pending results, screen state 10 and no row for dara.
		assertTrue(c.pendingResults.isEmpty());
		assertEquals(10, MainCanvas.screenState);
		assertNull(row("dara"));
	}

	@Test
	@Order(7)
	void presenceBothWays() throws Exception {
		menu("shler", "Barî Amadebûn");
		menu(null, "Serqal");
		App.settle();
		// Choosing "Serqal" sends shler type 1002 with field 57 "rana" and field 54 equal to 3.
		shler.take(p -> p.type == 1002 && "rana".equals(p.getString((short) 57)) && p.getValue((short) 54) == 3);
		shler.ask(410, "4");
		App.waitFor(() -> row("shler").overallPresence == 4);
		assertSame(row("shler"), c.contactList.getContact(c.contactList.getSelectedIndex()));
	}

	@Test
	@Order(8)
	void blockFromChatThenUnblockInSettings() throws Exception {
		menu("shler", "Chat");
		assertEquals(6, MainCanvas.screenState);
		App.press("listCommand");
		menu(null, "RêBigre Le Bekarber");
		App.press("okCommand");
		App.settle();
		Roster roster = Roster.of(App.server);
		assertTrue(roster.blocks("rana", "shler"));
		// The id rana has in shler's book is sent with type 406, and a new type-400 request
		// follows.
		shler.ask(406, "" + Roster.findUser(roster.book("shler"), "rana").id);
		shler.ask(400, null, null, "rana");
		App.press("okCommand");
		App.press("listCommand");
		menu(null, "Chat Daxistin");
		menu("shler", "RêkXistin");
		menu(null, "Bekarbere RêLêGîrawekan");
		App.settle();
		// The list of blocked users shows menu context 34; picking shler there presses
		// unblockCommand.
		assertEquals(34, c.getMenuContext());
		menu(null, "shler");
		App.settle();
		assertEquals(20, c.getMenuContext());
		assertFalse(roster.blocks("rana", "shler"));
		// With the block lifted, the server no longer blocks shler and no pending result was left.
		assertTrue(c.pendingResults.isEmpty());
	}

	@Test
	@Order(9)
	void settingsMenu() throws Exception {
		App.press("okCommand");
		// Values before the three items run; each item must change its value.
		int pass = MainCanvas.readIntSetting(1), sound = MainCanvas.readIntSetting(2), emoticons = MainCanvas.emoticonsEnabled;
		menu(null, "Wishey Nihênî Helgirtin");
		menu(null, "Deng");
		menu(null, "Emoticons");
		assertNotEquals(pass, MainCanvas.readIntSetting(1));
		assertNotEquals(sound, MainCanvas.readIntSetting(2));
		assertTrue(c.settingsMenu.isDisabled(3));
		assertNotEquals(emoticons, MainCanvas.emoticonsEnabled);
		menu(null, "Srînewey Cache");
		App.settle();
		// Clearing the cache leaves menu context 3, and the last item leads to screen state 1.
		assertEquals(3, c.getMenuContext());
		menu(null, "Derbarey mig33");
		assertEquals(1, MainCanvas.screenState);
	}
}
