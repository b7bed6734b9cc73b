/*
 * Runs three ordered tests against one emulator session. The first saves TCP, then swaps in a
 * server started with true as its second argument and a user who is not yet activated. It expects
 * the login to switch Main.connectionMode to HTTP and show a notice before the code form. The
 * second opens the connection form from screen state 15, sees TCP fail with an EOFException and
 * saves HTTP as setting 10. The third quits from the login form.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.projectgoth.Roshan.Main;

import server.Server;

// The transports: TCP saved, then a server that only answers HTTP, then HTTP chosen by hand, then exit.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectionTest {
	@Test
	@Order(1)
	void tcpSavedThenHttpInUseWarnsAtLogin() throws Exception {
		App.start();
		App.fire();
		App.button("TCP");
		App.settle();
		assertEquals(43, MainCanvas.screenState);
		assertEquals(Main.tcpMode, MainCanvas.readIntSetting(10));
		App.server.stop();
		App.server = new Server(0, true);
		App.server.start();
		// The new server listens on a new port, so ServerConfig must point at it before the login.
		ServerConfig.port = String.valueOf(App.server.port());
		App.user("sara").activated = false;
		// Gives sara the code that is typed in later on the code form.
		App.server.users.get("sara").code = "4321";
		App.button("Login");
		App.fill("Username", "sara");
		App.fill("Password", "pw");
		App.button("Login");
		App.settle();
		assertEquals(Main.httpMode, Main.connectionMode);
		assertEquals(20, App.canvas.getMenuContext());
		App.press("okCommand");
		assertEquals(41, MainCanvas.screenState);
		assertEquals(0, App.canvas.getMenuContext(), "the notice closes");
		App.button("Hêma Binuse");
		App.type("4321", "okCommand");
		App.settle();
		App.press("okCommand");
		assertEquals(10, MainCanvas.screenState);
	}

	@Test
	@Order(2)
	void httpChosenByHandIsSaved() throws Exception {
		MainCanvas.screenState = 15;
		App.paint();
		App.button("Corî Peywendî");
		assertEquals(42, MainCanvas.screenState);
		App.button("TCP");
		App.settle();
		assertTrue(App.lines(App.canvas.errorMenu).endsWith("java.io.EOFException]"));
		App.press("returnCommand");
		App.button("HTTP");
		App.settle();
		assertEquals(43, MainCanvas.screenState);
		assertEquals(Main.httpMode, MainCanvas.readIntSetting(10));
	}

	@Test
	@Order(3)
	void logoutKeyOnTheLoginFormQuits() throws Exception {
		App.button("Login");
		App.press("exitCommand");
		App.waitFor(() -> App.current() != App.canvas);
	}
}
