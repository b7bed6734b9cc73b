/*
 * Reuses PageTest's seed and login, opens the page behind Bob's contact-menu item and selects the
 * type 4 link. It then fires the link with System.out captured. The wait ends once the current
 * MIDlet is no longer Main, and the emulator's printed line must name the link's URL.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import com.projectgoth.Roshan.Main;

// A page link of type 4 opens the phone's browser, then the program quits (the MIDlet ends).
class PageQuitTest {
	@Test
	void aType4LinkOpensThePhonesBrowserAndQuits() throws Exception {
		PageTest.seed();
		PageTest.login();
		App.settle();
		PageTest.menu("Komelgaî mig33");
		PageTest.page();
		PageTest.link("The web, in the phone's browser");
		PrintStream stdout = System.out;
		ByteArrayOutputStream said = new ByteArrayOutputStream();
		System.setOut(new PrintStream(said, true));
		try {
			App.fire();
			App.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Main));
		} finally {
			System.setOut(stdout);
		}
		assertTrue(said.toString().contains("handle the following URL: http://www.example.com/"));
	}
}
