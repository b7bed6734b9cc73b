/*
 * Runs the account screens through the App harness as one session, so the tests must run in their
 * Order values: each one starts on the screen the previous one left. State carries over between
 * them in the fake server's users map, the static fields of MainCanvas and the static
 * ServerConnection.credentials array. Waits use App.settle after any step that reaches the server,
 * before the screen state or menu context is checked.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The account jobs in the order a new user meets them, on one phone.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountTest {
	/**
	 * Focuses the Username field, then moves down until the focused field has type 6, and fires on
	 * it. The 30-step cap stops the loop when no such field is reached.
	 */
	static void tickOption() throws Exception {
		FormScreen form = App.canvas.currentForm;
		App.select("Username");
		for (int i = 0; i < 30 && form.getFieldType(form.getSelectedIndex()) != 6; i++) {
			App.key(Canvas.DOWN);
		}
		App.fire();
	}

	/**
	 * Settling after the press lets any work started by leaving the message finish before the next
	 * step.
	 */
	static void dismiss(String key) throws Exception {
		App.press(key);
		App.settle();
	}

	@Test
	@Order(1)
	void firstRunTestsTheManualServer() throws Exception {
		App.start();
		App.fire();
		App.button("Namîlke");
		assertEquals(13, MainCanvas.screenState);
		// The configured host is kept so it can be put back after the empty-server attempt is
		// rejected with menu context 21.
		String server = ServerConfig.host;
		App.fill("Server", "");
		App.button("Peywendî Bike");
		assertEquals(21, App.canvas.getMenuContext());
		dismiss("returnCommand");
		App.fill("Server", server);
		App.button("Peywendî Bike");
		App.settle();
		assertEquals(43, MainCanvas.screenState);
	}

	@Test
	@Order(2)
	void registerChecksTheFormAndTheServer() throws Exception {
		App.button("Registration");
		assertEquals(30, MainCanvas.screenState);
		App.button("Yarmetî?");
		App.settle();
		assertEquals(36, MainCanvas.screenState);
		App.press("backCommand");
		assertEquals(30, MainCanvas.screenState);
		App.button("Bashe");
		assertEquals(21, App.canvas.getMenuContext());
		dismiss("returnCommand");
		App.fill("Username", "Ali");
		App.fill("Password", "pw1");
		App.fill("Jimarey Mobaîl", "0750111");
		// The same field is toggled twice. The form is still rejected after the first toggle and
		// accepted only after the second.
		tickOption();
		App.button("Bashe");
		assertEquals(21, App.canvas.getMenuContext());
		dismiss("returnCommand");
		tickOption();
		App.button("Bashe");
		App.settle();
		assertEquals(20, App.canvas.getMenuContext());
		assertNotNull(App.server.users.get("ali").code);
		App.press("okCommand");
		assertEquals(15, MainCanvas.screenState);
		// The server stored the user "Ali" under the key "ali", so this second registration
		// clashes and the first password stays in place.
		App.button("Register");
		App.fill("Username", "ali");
		App.fill("Password", "pw2");
		App.fill("Jimarey Mobaîl", "0750222");
		App.button("Bashe");
		App.settle();
		assertEquals(21, App.canvas.getMenuContext());
		assertEquals("pw1", App.server.users.get("ali").password);
		dismiss("returnCommand");
	}

	@Test
	@Order(3)
	void loginRefusesAWrongPasswordThenAsksForActivation() throws Exception {
		App.press("returnCommand");
		assertEquals(15, MainCanvas.screenState);
		App.fill("Username", "ali");
		App.fill("Password", "wrong");
		App.button("Login");
		App.settle();
		assertEquals(21, App.canvas.getMenuContext());
		dismiss("returnCommand");
		assertEquals(15, MainCanvas.screenState);
		App.fill("Password", "pw1");
		App.button("Login");
		App.settle();
		assertEquals(41, MainCanvas.screenState);
		// The number waiting for activation is the one given at registration.
		assertEquals("0750111", MainCanvas.pendingNumber);
	}

	@Test
	@Order(4)
	void activationTakesTheCodeTheServerSent() throws Exception {
		App.button("Dûbare Hêma Nardinewe");
		assertEquals(40, MainCanvas.screenState);
		App.fill("Jimarey Mobaîl", "0750333");
		App.button("BerdewamBe");
		App.settle();
		assertEquals("0750333", MainCanvas.pendingNumber);
		App.press("okCommand");
		assertEquals(41, MainCanvas.screenState);
		String code = App.server.users.get("ali").code;
		App.button("Hêma Binuse");
		// Picks a code that differs from the server's, so this attempt is always wrong: for a
		// server code of "1000" it types "1001", otherwise "1000".
		App.type(code.equals("1000") ? "1001" : "1000", "okCommand");
		App.settle();
		assertEquals(21, App.canvas.getMenuContext());
		dismiss("returnCommand");
		App.button("Hêma Binuse");
		App.type(code, "okCommand");
		App.settle();
		App.press("okCommand");
		assertTrue(App.server.users.get("ali").activated);
		assertEquals(10, MainCanvas.screenState);
	}

	/**
	 * Painting after switching to menu context 1 is what fills contactMenu. The test then scrolls
	 * down, at most 30 steps, to the "Derçûn" entry.
	 */
	static void logout() throws Exception {
		App.canvas.setMenuContext(1);
		App.paint();
		for (int i = 0; i < 30 && !"Derçûn".equals(App.canvas.contactMenu.getLabel(App.canvas.contactMenu.getSelectedIndex())); i++) {
			App.key(Canvas.DOWN);
		}
		App.press("selectCommand");
		App.settle();
		assertEquals(15, MainCanvas.screenState);
	}

	@Test
	@Order(5)
	void logoutThenRememberedPassword() throws Exception {
		logout();
		// Clearing the password in memory makes hasCredentials reload it, and it comes back as
		// "pw1".
		ServerConnection.credentials[1] = null;
		assertTrue(ServerConnection.hasCredentials());
		assertEquals("pw1", ServerConnection.credentials[1]);
		App.button("Wishey Nihênî Helgre");
		App.button("Login");
		App.settle();
		assertEquals(10, MainCanvas.screenState);
		// After that button and a login, setting 1 reads 0 and a reload gives no stored password.
		assertEquals(0, MainCanvas.readIntSetting(1));
		ServerConnection.credentials[1] = null;
		ServerConnection.hasCredentials();
		assertTrue(ServerConnection.credentials[1] == null || ServerConnection.credentials[1].length() == 0);
		logout();
	}

	@Test
	@Order(6)
	void forgotDetailsFindsTheUserByMobile() throws Exception {
		App.button("Forgot Details");
		assertEquals(14, MainCanvas.screenState);
		// The unknown number is refused. The number changed during activation finds the user.
		App.fill("Jimarey Mobaîl", "0999");
		App.button("BerdewamBe");
		App.settle();
		assertEquals(21, App.canvas.getMenuContext());
		dismiss("returnCommand");
		App.fill("Jimarey Mobaîl", "0750333");
		App.button("BerdewamBe");
		App.settle();
		assertEquals(20, App.canvas.getMenuContext());
	}
}
