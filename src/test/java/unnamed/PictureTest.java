/*
 * Runs in the order of @Order, with state passed from test to test: test 1 builds a phone storage
 * in a temp folder, turns on camera support, starts the app, logs the raw client "aso" in and then
 * logs lana in. Later tests count on that setup and on the pictures already on the server, whose
 * indexes grow 0, 1, 2 as storage and camera pictures are added. Helpers drive the screens by
 * label and soft key, and read MainCanvas fields by reflection.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import server.Pages;
import server.Pictures;

// The picture jobs: "lana" on the phone, with a camera and a phone storage holding
// c/photos/sun.jpg; her contact "aso" is a raw client.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PictureTest {
	/**
	 * Set only in test 1; every later test reads it, so none can run alone.
	 */
	static MainCanvas c;
	/**
	 * Bytes of the JPEG written in test 1; test 2 checks the picture arrives unchanged, and test 4
	 * sends them from aso.
	 */
	static byte[] sun;
	static Peer aso;

	// aso's request with data in field 20.
	static Packet send(int type, byte[] data, String... v) throws Exception {
		// Fields 1 to v.length take v in order, and the data goes in field 20 after them; Peer.ask
		// then waits for the type 0 or 1 answer whose field 1 is this type.
		Packet r = Peer.packet(type, v);
		r.addField(new Field((short) 20, data));
		return aso.ask(r);
	}

	// Runs the item of a menu on show (by label), with its soft key.
	static void item(String label, String key) throws Exception {
		// Resetting the selection first means App.toItem starts from a known row; it runs on the
		// UI thread through App.onUi.
		App.onUi(App.currentMenu()::resetSelection);
		App.toItem(label);
		App.press(key);
	}

	// Opens the menu of the roster row "Aso" and runs its item.
	static void contactMenu(String label) throws Exception {
		App.row("Aso");
		item(label, "selectCommand");
	}

	// Waits for the page screen to show a page that starts so; gives the page.
	static String page(String start) throws Exception {
		// Repaints on each poll, then needs screen state 48, transfer state 3 and page bytes whose
		// UTF-8 text starts with start.
		App.waitFor(() -> {
			App.paint();
			byte[] d = PageViewer.pageData;
			return MainCanvas.screenState == 48 && MainCanvas.transferState == 3 && d != null && new String(d, "UTF-8").startsWith(start);
		});
		return new String(PageViewer.pageData, "UTF-8");
	}

	@Test
	@Order(1)
	void cameraTestFindsTheSizesAndOneIsChosen() throws Exception {
		// The temp folder is the storage root; "c" gets the photos and "e" stays empty.
		File root = Files.createTempDirectory("phone").toFile();
		new File(root, "c/photos").mkdirs();
		new File(root, "e").mkdirs();
		File file = new File(root, "c/photos/sun.jpg");
		ImageIO.write(new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB), "jpg", file);
		// A file that is not an image, stored beside the JPEG in the same folder.
		Files.write(new File(root, "c/photos/notes.txt").toPath(), "not a picture".getBytes());
		sun = Files.readAllBytes(file.toPath());
		// MicroEmulator's JSR-75 with its storage root in the temp folder; a phone with a camera
		new org.microemu.cldc.file.FileSystem().registerImplementation(Map.of("fsRoot", root.getPath()));
		// Both the storage and this property are set before App.start.
		System.setProperty("supports.video.capture", "true");
		c = App.start();
		App.user("lana");
		App.user("aso");
		App.contact("lana", "aso", "Aso");
		aso = new Peer("aso");
		App.toLogin("lana");
		App.button("Login");
		App.settle();
		// A finished login leaves screen state 10.
		assertEquals(10, MainCanvas.screenState);

		contactMenu("RêkXistin");
		item("Wênegir Taqîkirdinewe", "selectCommand");
		App.waitFor(() -> c.getMenuContext() == 36);
		// Two sizes are checked: 480x640 is disabled because CameraPlayer refuses a height of 640
		// against its 480-pixel sensor.
		assertEquals(1, MainCanvas.readIntSetting(9));
		assertFalse(c.dynamicMenu.isDisabled(6));
		assertTrue(c.dynamicMenu.isDisabled(4), "480x640 does not fit the camera");
		// Choosing 320x240 stores 6 in setting 8; test 3 then expects a snapshot 320 pixels wide.
		item("320x240", "selectCommand");
		assertEquals(6, MainCanvas.readIntSetting(8));
	}

	@Test
	@Order(2)
	void replyToAPageWithAPictureFromTheStorage() throws Exception {
		contactMenu("Elbumî Min");
		assertTrue(page("= Pictures of lana").contains("l 3|album|Add a picture"));
		// The selection moves right one link at a time until its third part is "Add a picture".
		App.key(Canvas.UP);
		while (!"Add a picture".equals(session().getSelectedLink()[2])) {
			App.key(Canvas.RIGHT);
		}
		App.fire();
		item("Le Shwênî Helgirtin", "selectCommand");
		assertEquals(47, MainCanvas.screenState);
		// statusText follows the folder shown: "" at the root, then "/c/", then "/c/photos/"; each
		// DOWN and fire steps one level down, and the last fire opens the file.
		App.waitFor(() -> "".equals(viewer().statusText));
		App.fire();
		App.waitFor(() -> "/c/".equals(viewer().statusText));
		App.key(Canvas.DOWN);
		App.fire();
		App.waitFor(() -> "/c/photos/".equals(viewer().statusText));
		App.key(Canvas.DOWN);
		App.fire();
		App.waitFor(() -> viewer().imageData != null);
		assertArrayEquals(sun, viewer().imageData);
		App.press("okCommand");
		// Storage pictures go to index 0 on the server, which the page titles "Picture 1".
		page("= Picture 1 of lana");
		assertArrayEquals(sun, Pictures.of(App.server).pictures("lana").get(0));
	}

	@Test
	@Order(3)
	void cameraPictureIntoAPrivateChat() throws Exception {
		contactMenu("Chat");
		assertEquals(6, MainCanvas.screenState);
		chatMenu("Le Wênegir");
		assertEquals(45, MainCanvas.screenState);
		assertSame(c.cameraForm, App.current());
		App.press("captureCommand");
		// CameraCapture state 2 is awaited before imageData is read.
		App.waitFor(() -> ((CameraCapture) get("cameraCapture")).state == 2);
		byte[] jpeg = ((CameraCapture) get("cameraCapture")).imageData;
		assertEquals(320, ImageIO.read(new java.io.ByteArrayInputStream(jpeg)).getWidth());
		App.press("okCommand");
		assertEquals(6, MainCanvas.screenState);
		// The chat sends aso a type-1200 notice: field 4 is its text and field 5 a page address,
		// which a type-998 request turns into page bytes in field 20.
		Packet notice = aso.take(p -> p.type == 1200);
		assertEquals("lana sent you a picture.", notice.getString((short) 4));
		assertTrue(new String(aso.ask(998, notice.getString((short) 5)).getBytes((short) 20), "UTF-8").startsWith("= Picture 2 of lana"));
		// The camera picture is the second one, at index 1.
		assertArrayEquals(jpeg, Pictures.of(App.server).pictures("lana").get(1));
	}

	@Test
	@Order(4)
	void aPictureReceivedIsOpenedOrDropped() throws Exception {
		send(902, new byte[] { 1, 2 }, "1", "1");
		send(500, sun, "1", "lana", "-1", null, "2");
		aso.ask(500, "1", "lana", "-1", Pages.BASE + "picture?user=aso&n=0", "5");
		// Three requests are sent, but only two entries in receivedFiles are awaited before the
		// menu check.
		App.waitFor(() -> ((Vector<?>) get("receivedFiles")).size() == 2);
		App.paint();
		assertEquals(37, c.getMenuContext());
		App.press("declineFileCommand");
		// The first file is declined and the next is opened; the page names "Picture 2" and links
		// n=1, as titles count from 1 and n from 0.
		App.press("openFileCommand");
		assertTrue(page("= Picture 2 of aso").contains("i image?user=aso&n=1"));
		assertNull(c.peekReceivedFile());
	}

	@Test
	@Order(5)
	void albumPictureIntoAChat() throws Exception {
		App.press("backCommand");
		chatMenu("Le Elbîm");
		page("= Pictures of lana");
		// Moves right until the selected link's address ends in n=0, lana's storage picture.
		while (session().getSelectedLink() == null || !session().getSelectedLink()[1].endsWith("n=0")) {
			App.key(Canvas.RIGHT);
		}
		assertEquals("2", session().getSelectedLink()[0]);
		App.fire();
		assertEquals(6, MainCanvas.screenState);
		assertEquals(Pages.BASE + "picture?user=lana&n=0", aso.take(p -> p.type == 1200).getString((short) 5));
	}

	@Test
	@Order(6)
	void cameraPictureIntoAGroupChat() throws Exception {
		App.user("rez");
		Peer rez = new Peer("rez");
		// The group request needs rez online on the server.
		App.waitFor(() -> App.server.online("rez") != null);
		// Answer field 10 holds the group id, which the chat tab is then found by.
		String group = aso.ask(750, "lana", "rez").getString((short) 10);
		ChatTabs tabs = (ChatTabs) get("chatTabs");
		App.waitFor(() -> tabs.indexOf(2, group, 1) >= 0);
		while (tabs.getActiveIndex() != tabs.indexOf(2, group, 1)) {
			App.key(Canvas.RIGHT);
		}
		chatMenu("Le Wênegir");
		App.press("captureCommand");
		App.waitFor(() -> ((CameraCapture) get("cameraCapture")).state == 2);
		App.press("okCommand");
		assertEquals("lana sent a picture to your group chat.", aso.take(p -> p.type == 1200).getString((short) 4));
		// n=2: after the storage picture (0) and the first camera picture (1).
		assertEquals(Pages.BASE + "picture?user=lana&n=2", rez.take(p -> p.type == 1200).getString((short) 5));
	}

	@Test
	@Order(7)
	void albumPictureIntoARoomByTheRoomMenuLink() throws Exception {
		aso.ask(703, "Lobby");
		// Sets the screen, clears the menu context and presses key code 49 ('1') in one UI-thread
		// step.
		App.onUi(() -> {
			MainCanvas.screenState = 10;
			c.setMenuContext(0);
			c.keyPressed(49);
		});
		App.fire();
		App.settle();
		item("Lobby", "selectCommand");
		App.settle();
		assertEquals("Lobby", c.chatTabs.getChat(c.chatTabs.getActiveIndex()).getRoomName());
		App.press("listCommand");
		// Here the room menu leads straight to lana's album page, with no source menu as in
		// chatMenu.
		item("Wêne Nardin", "selectCommand");
		page("= Pictures of lana");
		while (session().getSelectedLink() == null || !session().getSelectedLink()[1].endsWith("n=0")) {
			App.key(Canvas.RIGHT);
		}
		App.fire();
		assertEquals(Pages.BASE + "picture?user=lana&n=0", aso.take(p -> p.type == 1200).getString((short) 5));
	}

	// In the open chat: its menu, "Wêne Nardin", then the source.
	static void chatMenu(String source) throws Exception {
		App.press("listCommand");
		item("Wêne Nardin", "selectCommand");
		item(source, "selectCommand");
	}

	static PageViewer session() throws Exception {
		return (PageViewer) get("pageViewer");
	}

	static ImageViewer viewer() throws Exception {
		return (ImageViewer) get("imageViewer");
	}

	/**
	 * Reads a MainCanvas field of c by name; setAccessible lets it be read whatever its access,
	 * and an unknown name throws NoSuchFieldException.
	 */
	static Object get(String name) throws Exception {
		java.lang.reflect.Field f = MainCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(c);
	}
}
