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

import server.Roster;
import server.Server;
import server.User;

// Test harness: the stand-in server in-process, and the MIDlet booted in a headless MicroEmulator
// as the emulator starts it. Each test class runs in its own JVM (see pom.xml).
public class App {
	public static Server server;
	public static MainCanvas canvas;
	static Image screen;

	public static MainCanvas start() throws Exception {
		// Port 0 lets the server pick a free port, which is read back below.
		server = new Server(0, false);
		server.start();
		// These properties must be set before the MIDlet starts.
		System.setProperty("server.host", "localhost");
		System.setProperty("server.port", String.valueOf(server.port()));
		// The system class loader gives the MIDlet the same classes the tests use. Without it the
		// cast to MainCanvas below fails, and static fields such as screenState are not shared.
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "com.projectgoth.Roshan.Main" });
		waitFor(() -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof MainCanvas);
		canvas = (MainCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		// The off-screen image is made only after the splash has closed, so it uses the final
		// screen size.
		waitFor(() -> !MainCanvas.splashShowing && canvas.emoticonPicker != null);
		screen = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
		paint();
		return canvas;
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	public static void waitFor(Check check) throws Exception {
		// Polls every 20 ms and gives up after 10 s. A check that throws ends the wait at once.
		long end = System.currentTimeMillis() + 10000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	public interface Step {
		void run() throws Exception;
	}

	// Runs a step on the phone's event thread, in turn with its own painting, and waits for it.
	public static void onUi(Step step) throws Exception {
		// One-element arrays carry the result out of the lambda.
		final Exception[] failure = new Exception[1];
		final boolean[] done = new boolean[1];
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
			try {
				step.run();
			} catch (Exception e) {
				failure[0] = e;
			}
			synchronized (done) {
				done[0] = true;
				done.notifyAll();
			}
		});
		synchronized (done) {
			long end = System.currentTimeMillis() + 10000;
			// After 10 s this returns with no error, and a step that is still running may finish
			// later.
			while (!done[0] && System.currentTimeMillis() < end) {
				done.wait(100);
			}
		}
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	// Paints the canvas, which also sets its soft keys.
	public static Graphics paint() throws Exception {
		// Every paint goes to one shared image, and tests read its pixels.
		Graphics g = screen.getGraphics();
		onUi(() -> canvas.paint(g));
		return g;
	}

	public static Command command(String name) throws Exception {
		// A name that is not a field of MainCanvas throws NoSuchFieldException.
		Field f = MainCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return (Command) f.get(canvas);
	}

	// Runs a soft key of the canvas by its field name (okCommand, selectCommand, ...).
	public static void press(String name) throws Exception {
		// The paint before the command lets the canvas set its soft keys for the screen on show.
		// The paint after draws the new state.
		paint();
		Command c = command(name);
		onUi(() -> canvas.commandAction(c, current()));
		paint();
	}

	public static void key(int gameAction) throws Exception {
		paint();
		// The game action is turned into this device's key code.
		onUi(() -> canvas.keyPressed(canvas.getKeyCode(gameAction)));
		paint();
	}

	public static void fire() throws Exception {
		key(Canvas.FIRE);
	}

	// Types into the TextBox on show and confirms it with its OK key.
	public static void type(String text, String okName) throws Exception {
		// Waits up to 10 s for the TextBox to appear.
		waitFor(() -> current() instanceof TextBox);
		TextBox box = (TextBox) current();
		box.setString(text);
		Command c = command(okName);
		onUi(() -> canvas.commandAction(c, box));
		// Waits about 1 s for the box to close, and carries on even if it stays.
		for (int i = 0; i < 50 && current() == box; i++) {
			Thread.sleep(20);
		}
		paint();
	}

	public static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	// Waits for the progress box (menu 23) to close.
	public static void settle() throws Exception {
		waitFor(() -> canvas.getMenuContext() != 23);
		// The empty step queues behind any work the event thread still has pending, so that work
		// is done before the paint.
		onUi(() -> {
		});
		paint();
	}

	// Moves the focus of the form on show to the row with this label (field, button or option).
	public static void select(String label) throws Exception {
		// Screen 8 shows alertForm, and every other screen shows currentForm.
		FormScreen form = MainCanvas.screenState == 8 ? canvas.alertForm : canvas.currentForm;
		// Goes to the top first. It stops once UP no longer moves the focus.
		for (int i = 0; i < 40 && form.getSelectedIndex() > 0; i++) {
			int before = form.getSelectedIndex();
			key(Canvas.UP);
			if (form.getSelectedIndex() == before) {
				break;
			}
		}
		for (int i = 0; i < 40 && !label.equals(form.getLabel(form.getSelectedIndex())); i++) {
			key(Canvas.DOWN);
		}
		if (!label.equals(form.getLabel(form.getSelectedIndex()))) {
			// Lists each row as index, type and label to show why no row matched.
			StringBuilder rows = new StringBuilder();
			for (int i = 0; i < form.getFieldCount(); i++) {
				rows.append(i).append(form.getFieldType(i)).append(form.getLabel(i)).append('|');
			}
			throw new AssertionError("no row " + label + " at " + form.getSelectedIndex() + " in " + MainCanvas.screenState + ": " + rows);
		}
	}

	// Types a value into a form field through its TextBox.
	public static void fill(String label, String value) throws Exception {
		select(label);
		fire();
		type(value, "okCommand");
	}

	// Presses a form button.
	public static void button(String label) throws Exception {
		select(label);
		fire();
	}

	// Seeds an activated user on the server, with password "pw" and mobile 0750 and the name.
	static User user(String name) {
		User u = new User(name, "pw", "0750" + name);
		u.activated = true;
		server.users.put(name, u);
		return u;
	}

	// Puts user in the first group of owner's contact list on the server, shown as name.
	static void contact(String owner, String user, String name) {
		Roster.Book book = Roster.of(server).book(owner);
		Roster.Entry e = new Roster.Entry();
		// Ids start at 100 and grow with the list size, so added entries get distinct ids as long
		// as none are removed.
		e.id = 100 + book.contacts.size();
		e.groupId = 1;
		e.user = user;
		e.name = name;
		book.contacts.add(e);
	}

	// From the first-run screen: TCP, then the login form filled for this user (password "pw").
	public static void toLogin(String name) throws Exception {
		fire();
		button("TCP");
		settle();
		button("Login");
		fill("Username", name);
		fill("Password", "pw");
	}

	// The contact list's row with this name (a group's or a contact's), with its menu open.
	public static void row(String name) throws Exception {
		// Set on the event thread so that no paint runs between these changes.
		onUi(() -> {
			MainCanvas.screenState = 10;
			canvas.setMenuContext(0);
			// Key code 49 is Canvas.KEY_NUM1.
			canvas.keyPressed(49);
		});
		ContactList list = canvas.contactList;
		// Gives up after 30 steps and opens the menu of whichever row has focus.
		for (int i = 0; i < 30 && !name.equals(rowName(list.getContact(list.getSelectedIndex()))); i++) {
			key(Canvas.DOWN);
		}
		press("listCommand");
	}

	public static String rowName(Contact row) {
		// Type 0 rows are groups, which show the group name.
		return row.type == 0 ? row.groupName : row.displayName;
	}

	// The wrapped text lines of a dialog, as a list.
	static String lines(Menu m) throws Exception {
		Field f = Menu.class.getDeclaredField("lines");
		f.setAccessible(true);
		// The field is private. Its toString gives the bracketed list form that the tests match
		// on.
		return f.get(m).toString();
	}

	public static Menu currentMenu() throws Exception {
		java.lang.reflect.Method m = MainCanvas.class.getDeclaredMethod("getCurrentMenu");
		m.setAccessible(true);
		return (Menu) m.invoke(canvas);
	}

	// Moves the menu on show down to the item with this label.
	public static void toItem(String label) throws Exception {
		Menu m = currentMenu();
		for (int i = 0; i < 30 && !label.equals(m.getLabel(m.getSelectedIndex())); i++) {
			key(Canvas.DOWN);
		}
	}
}
