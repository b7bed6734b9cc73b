package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;

import server.Server;

// Test harness: the stand-in server in-process, and the MIDlet booted in a headless MicroEmulator
// as the emulator starts it. Each test class runs in its own JVM (see pom.xml).
public class App {
	public static Server server;
	public static MainCanvas canvas;
	static Image screen;

	public static MainCanvas start() throws Exception {
		server = new Server(0, false);
		server.start();
		System.setProperty("server.host", "localhost");
		System.setProperty("server.port", String.valueOf(server.port()));
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "com.projectgoth.Roshan.Main" });
		waitFor(() -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof MainCanvas);
		canvas = (MainCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		waitFor(() -> !MainCanvas.splashShowing && canvas.inputPanel != null);
		screen = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
		paint();
		return canvas;
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	public static void waitFor(Check check) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	// Paints the canvas, which also sets its soft keys.
	public static Graphics paint() {
		Graphics g = screen.getGraphics();
		canvas.paint(g);
		return g;
	}

	public static Command command(String name) throws Exception {
		Field f = MainCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return (Command) f.get(canvas);
	}

	// Runs a soft key of the canvas by its field name (okCommand, selectCommand, ...).
	public static void press(String name) throws Exception {
		paint();
		Displayable d = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		canvas.commandAction(command(name), d);
		paint();
	}

	public static void key(int gameAction) throws Exception {
		paint();
		canvas.keyPressed(canvas.getKeyCode(gameAction));
		paint();
	}

	public static void fire() throws Exception {
		key(Canvas.FIRE);
	}

	// Types into the TextBox on show and confirms it with its OK key.
	public static void type(String text, String okName) throws Exception {
		TextBox box = (TextBox) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		box.setString(text);
		canvas.commandAction(command(okName), box);
		paint();
	}

	// Waits for the progress box (menu 23) to close.
	public static void settle() throws Exception {
		waitFor(() -> canvas.getMenuContext() != 23);
		paint();
	}
}
