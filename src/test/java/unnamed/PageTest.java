/*
 * Tests page viewing. A page arrives as UTF-8 text whose lines each begin with a tag such as =, t,
 * l, i, f or e, and PageViewer keeps the page data, the status text and the selected link. Ten
 * ordered tests share the emulator, the static canvas and bob's Peer. The first seeds the data and
 * logs in, and later tests reach pages through Bob's contact menu, the room-list menu, or show,
 * which feeds text straight into receivePage. page waits for screen state 48 with transferState 3
 * and decodes PageViewer.pageData, and session reads the private pageViewer to inspect the
 * selected link.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import server.Pictures;

// The page jobs: "pia" on the phone with contact "bob", who is a raw client.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PageTest {
	static MainCanvas c;
	static Peer bob;

	static PageViewer session() throws Exception {
		java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("pageViewer");
		f.setAccessible(true);
		return (PageViewer) f.get(c);
	}

	static String page() throws Exception {
		App.waitFor(() -> MainCanvas.screenState == 48 && MainCanvas.transferState == 3);
		App.paint();
		return new String(PageViewer.pageData, "UTF-8");
	}

	// Runs an item of the contact menu of the roster row "Bob".
	static void menu(String item) throws Exception {
		App.row("Bob");
		App.toItem(item);
		App.press("selectCommand");
		App.settle();
	}

	// Selects the page's link with this title.
	static void link(String title) throws Exception {
		App.key(Canvas.UP);
		// Index 2 of a link array is its title. The loop steps Right with no limit until that
		// title matches.
		while (!title.equals(session().getSelectedLink()[2])) {
			App.key(Canvas.RIGHT);
		}
	}

	// pia and bob, bob a contact of pia with a picture, and logged in as a raw client.
	static void seed() throws Exception {
		c = App.start();
		App.user("pia");
		App.user("bob");
		App.contact("pia", "bob", "Bob");
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		// A 40 by 30 PNG made from a BufferedImage of type 1 becomes pia's only picture, number 0
		// on the album page.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, 1), "png", png);
		Pictures.of(App.server).pictures("pia").add(png.toByteArray());
		bob = new Peer("bob");
	}

	static void login() throws Exception {
		App.toLogin("pia");
		App.button("Login");
	}

	@Test
	@Order(1)
	void theLinkThatFollowsLoginIsShown() throws Exception {
		seed();
		// bob posts through request 998 before pia logs in, so the post shows on the page that
		// follows the login.
		bob.ask(998, "post?text=hello+from+bob");
		App.toLogin("pia");
		App.select("MSN");
		App.fire();
		App.button("Login");
		assertTrue(page().contains("t bob: hello from bob"));
		assertEquals("Posts", PageViewer.statusText);
		// Closing the page goes on with the login: MSN, ticked without a login saved, asks for one.
		App.press("listCommand");
		App.toItem("Pencere Daxistin");
		App.press("selectCommand");
		assertEquals(22, MainCanvas.screenState);
		App.press("returnCommand");
		assertEquals(10, MainCanvas.screenState);
	}

	@Test
	@Order(2)
	void myPagesShowMyOwnData() throws Exception {
		menu("Profaîly Min");
		// pia's own pages come from her server data, such as the mobile 0750pia set by App.user
		// and the one seeded picture.
		assertTrue(page().startsWith("= pia\nt Presence: online\nt Contacts: 1"));
		menu("Jimêryarî Min");
		assertTrue(page().contains("t Mobile: 0750pia\nt Activated: yes"));
		menu("Elbumî Min");
		assertTrue(page().startsWith("= Pictures of pia\nt Pictures: 1\ni image?user=pia&n=0\nl 1|picture?user=pia&n=0|Picture 1"));
		assertEquals("Barkirdin Tewaw", PageViewer.statusText);
		// Down and Up move between the album's two links, the picture and the add link.
		App.key(Canvas.DOWN);
		assertEquals("Add a picture", session().getSelectedLink()[2]);
		App.key(Canvas.UP);
		assertEquals("Picture 1", session().getSelectedLink()[2]);
		menu("Komelgaî mig33");
		assertTrue(page().contains("l 1|profile?user=bob|bob (online)"));
		link("bob (online)");
		// From bob, Right goes to pia and then to Posts. The second item of the list menu returns
		// to screen state 10.
		App.key(Canvas.RIGHT);
		assertEquals("pia (online)", session().getSelectedLink()[2]);
		App.key(Canvas.RIGHT);
		assertEquals("Posts", session().getSelectedLink()[2]);
		App.press("listCommand");
		App.key(Canvas.DOWN);
		App.press("selectCommand");
		assertEquals(10, MainCanvas.screenState);
	}

	@Test
	@Order(3)
	void aContactsProfileFromTheListAndFromAChat() throws Exception {
		// bob's profile opens from his contact menu and from two items of the chat menu. Back
		// after a profile opened from the chat returns to chat state 6.
		menu("Profaîl Nîshande");
		assertTrue(page().startsWith("= bob\nt Presence: online"));
		App.press("backCommand");
		menu("Chat");
		assertEquals(6, MainCanvas.screenState);
		chatMenu("Profaîl y Bekarber Nîshande");
		assertTrue(page().startsWith("= bob"));
		App.press("backCommand");
		chatMenu("Profaîl");
		assertTrue(page().startsWith("= bob"));
		App.press("backCommand");
		assertEquals(6, MainCanvas.screenState);
	}

	static void chatMenu(String item) throws Exception {
		App.press("listCommand");
		pick(item);
	}

	// Runs an item of the menu on show.
	static void pick(String item) throws Exception {
		App.toItem(item);
		App.press("selectCommand");
		App.settle();
	}

	@Test
	@Order(4)
	void followALinkThenSendThePagesInput() throws Exception {
		App.press("backCommand");
		// Builds the room-list menu directly on the event thread, and its Komelga item opens the
		// community page.
		App.onUi(c::buildRoomListMenu);
		pick("Komelga");
		assertTrue(page().startsWith("= Community"));
		link("Posts");
		App.fire();
		// The Posts page has a form line and an edit line. Firing the edit opens a TextBox,
		// awaitingSend stays true until the next fire sends the input, and the reloaded page lists
		// the new post above bob's.
		assertTrue(page().startsWith("= Posts\nf post\ne text|Your post|"));
		App.fire();
		App.type("hi all", "okCommand");
		assertTrue(MainCanvas.awaitingSend);
		App.fire();
		assertTrue(page().contains("t pia: hi all\nt bob: hello"));
		assertFalse(MainCanvas.awaitingSend);
	}

	@Test
	@Order(5)
	void helpOnTheCallCreateRoomAndRoomSearchForms() throws Exception {
		App.press("backCommand");
		menu("Profaîly Min");
		assertTrue(page().startsWith("= pia"), "a page after Back loads");
		App.press("backCommand");
		menu("Telefon Kirdin");
		// help checks that each form's help button opens the paired screen state, which is also
		// alertForm's screenId, and that Back returns to the form: 17 to 18, 11 to 12, 34 to 35.
		help(17, 18);
		App.onUi(c::buildRoomListMenu);
		pick("Jûr DrustKirdin");
		help(11, 12);
		App.onUi(c::buildRoomListMenu);
		pick("Geran");
		help(34, 35);
	}

	static void help(int form, int screen) throws Exception {
		assertEquals(form, MainCanvas.screenState);
		App.button("Yarmetî?");
		App.settle();
		assertEquals(screen, MainCanvas.screenState);
		assertEquals(screen, c.alertForm.screenId);
		App.press("backCommand");
		assertEquals(form, MainCanvas.screenState);
	}

	@Test
	@Order(6)
	void aServerAlertIsShown() throws Exception {
		App.onUi(() -> MainCanvas.screenState = 10);
		// A 998 request with a full profile URL makes the phone show bob's notice in an info
		// dialog in context 20.
		bob.ask(998, "http://pages/profile?user=pia");
		App.waitFor(() -> c.getMenuContext() == 20);
		assertEquals("[bob viewed your profile.]", App.lines(c.infoMenu));
	}

	// Shows a page as if the server had sent it.
	static void show(String text) throws Exception {
		java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("serverConnection");
		f.setAccessible(true);
		PageViewer t = new PageViewer(c, (ServerConnection) f.get(c));
		java.lang.reflect.Field ts = MainCanvas.class.getDeclaredField("pageViewer");
		ts.setAccessible(true);
		App.onUi(() -> {
			ts.set(c, t);
			PageViewer.baseUrl = "http://pages/dir/";
			MainCanvas.screenState = 48;
			c.setMenuContext(0);
			byte[] b = text.getBytes("UTF-8");
			c.receivePage(b, 0, b.length);
			MainCanvas.transferState = 1;
			c.repaint();
		});
		page();
	}

	@Test
	@Order(7)
	void linksResolveAgainstThePageAndKeepTheirType() throws Exception {
		// next?a=1 joins the base directory, /top keeps only the host, and absolute URLs stay as
		// they are. Each link keeps its type number, and moveRight returns false past the last
		// link.
		show("= T\nt intro\nl 1|next?a=1|Next\nl 0|/top|Top\nl 4|http://x.org/|Out\nl 2|http://pages/picture?n=1|Send");
		assertArrayEquals(new String[] { "1", "http://pages/dir/next?a=1", "Next" }, session().getSelectedLink());
		App.key(Canvas.RIGHT);
		assertEquals("http://pages/top", session().getSelectedLink()[1]);
		App.key(Canvas.RIGHT);
		assertEquals("http://x.org/", session().getSelectedLink()[1]);
		App.key(Canvas.RIGHT);
		assertArrayEquals(new String[] { "2", "http://pages/picture?n=1", "Send" }, session().getSelectedLink());
		assertFalse(session().moveRight());
	}

	@Test
	@Order(8)
	void imagesLoadThroughTheServerAndAMissingOneStillEnds() throws Exception {
		// The two image lines give totalItems 2 while completedItems reaches 3. Only n=0 exists
		// for pia, yet the status ends the same way as on the album page.
		show("= T\ni image?user=pia&n=0\ni image?user=pia&n=5");
		assertEquals(2, MainCanvas.totalItems);
		assertEquals(3, MainCanvas.completedItems);
		assertEquals("Barkirdin Tewaw", PageViewer.statusText);
	}

	@Test
	@Order(9)
	void anInputIsSentWithItsFormEncoded() throws Exception {
		// The action /post? resolves against the base, and the &, =, space and ü must be encoded
		// so the server gives the text back unchanged.
		show("= T\nf /post?\ne text|Say|");
		App.fire();
		App.type("a&b=c ü", "okCommand");
		App.fire();
		assertTrue(page().contains("t pia: a&b=c ü\n"));
	}

	@Test
	@Order(10)
	void brokenPagesEndInTheErrorStatus() throws Exception {
		// Each text breaks one rule: a line with no tag, an empty page, a link with two fields, a
		// link type that is not a number, an edit line with one field, and a tag no other page
		// uses. A transfer of a path with no page loads a page starting "= Error".
		for (String p : new String[] { "<html>", "", "= T\nl 1|x", "= T\nl x|y|z", "= T\ne a|A", "= T\nq what" }) {
			show(p);
			assertEquals("Hele Le Barkirdin", PageViewer.statusText, p);
		}
		App.onUi(() -> c.startTransfer("http://pages/nothing", null, 48));
		assertTrue(page().startsWith("= Error"));
	}
}
