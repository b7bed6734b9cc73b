/*
 * Starts the app and checks screen state 49 is painted first; firing then moves to state 42.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StartTest {
	@Test
	void splashPassesAndFirstRunScreenIsPainted() throws Exception {
		App.start();
		assertEquals(49, MainCanvas.screenState);
		assertEquals(49, App.canvas.alertForm.screenId);
		App.fire();
		assertEquals(42, MainCanvas.screenState);
	}
}
