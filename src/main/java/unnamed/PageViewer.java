package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * One page load in the built-in page viewer (screens 44/46/48).
 *
 * Page format: UTF-8 text, one item a line; a line is a kind letter, a space and the item:
 *   = title               the page title; must be the first line, else the page is broken
 *   t text                a paragraph, wrapped to the screen
 *   l type|url|title      a link; type is getSelectedLink()[0]: 0/1 a page, 2 a picture (its URL
 *                         is sent into the chat), 4 the phone's browser, others an image reply
 *   i url                 an image, fetched through the server (request 903) after the layout
 *   e name|label|value    an input field
 *   f url                 the form target: confirmInput loads url + name=value&... of the fields
 * An empty line is a gap. Relative URLs are resolved against baseUrl. An unknown kind, a link
 * without three parts or a non-numeric type, or input fields without a form make the page broken.
 */
public class PageViewer {
	public static String baseUrl = null;
	public static String statusText = "";
	public static byte[] pageData = null;
	// The newest session; image answers go to it.
	private static PageViewer current = null;

	private MainCanvas canvas;
	private ServerConnection connection;
	private Vector items = null;
	private String formUrl = null;
	private String title = null;
	private Font font;
	private int selected = -1;
	private int scrollY = 0;
	private int pageHeight = 0;
	private Item loading = null;
	private Item editing = null;
	private boolean stopped = false;

	private static class Item {
		char kind;
		String type, url, text, name, value;
		String[] lines;
		Image image;
		boolean requested;
		int y, h;
	}

	public PageViewer(MainCanvas canvas, ServerConnection connection) {
		this.canvas = canvas;
		this.connection = connection;
		// Becomes the session that receives image answers; an older viewer gets none from now on.
		pageData = null;
		current = this;
	}

	// The page answer, whole.
	public void receive(byte[] buffer, int offset, int length) {
		byte[] data = new byte[length];
		// Copies the slice, so pageData does not share the caller's buffer.
		System.arraycopy(buffer, offset, data, 0, length);
		pageData = data;
	}

	public void startLoading() {
		statusText = "Barkirdin...";
	}

	public void finishLoading() {
		// Later image answers are ignored and no further image is requested.
		stopped = true;
		loading = null;
	}

	// An image answer (data null when refused); ServerConnection calls it.
	public static void imageArrived(String url, byte[] data) {
		PageViewer s = current;
		if (s != null) {
			s.imageLoaded(url, data);
		}
	}

	private synchronized void imageLoaded(String url, byte[] data) {
		// Only one image is in flight, so an answer for any other URL is dropped.
		if (stopped || loading == null || !loading.url.equals(url)) {
			return;
		}
		try {
			// Null data or an undecodable image throws here. The item keeps its placeholder, yet
			// still counts as done, and the next image is requested.
			loading.image = ImageViewer.fit(Image.createImage(data, 0, data.length), MainCanvas.screenWidth - 8, viewHeight());
		} catch (Exception e) {
		}
		MainCanvas.completedItems++;
		loadNext();
	}

	// Images load one at a time; completedItems is the number of the one loading, so it passes
	// totalItems once the last is in.
	private void loadNext() {
		loading = null;
		for (int i = 0; !stopped && i < items.size(); i++) {
			Item it = (Item) items.elementAt(i);
			if (it.kind == 'i' && !it.requested) {
				it.requested = true;
				loading = it;
				connection.sendRequest((short) 903, it.url);
				return;
			}
		}
	}

	public synchronized void layout(Graphics g) throws Exception {
		// The page is parsed once; later paints reuse items.
		if (items != null) {
			return;
		}
		font = g.getFont();
		String page = new String(pageData, "UTF-8");
		Vector parsed = new Vector();
		String title = null;
		String form = null;
		boolean inputs = false;
		int images = 0;
		int start = 0;
		while (start < page.length()) {
			int end = page.indexOf('\n', start);
			if (end < 0) {
				end = page.length();
			}
			String line = page.substring(start, end);
			start = end + 1;
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			if (title == null) {
				if (!line.startsWith("= ")) {
					throw new Exception("no title");
				}
				title = line.substring(2);
				continue;
			}
			Item it = new Item();
			// A line must be empty or a kind letter and a space: "t" alone is broken, while "t "
			// is an empty paragraph.
			it.kind = line.length() == 0 ? ' ' : line.charAt(0);
			if (line.length() > 0 && (line.length() < 2 || line.charAt(1) != ' ')) {
				throw new Exception(line);
			}
			String rest = line.length() > 2 ? line.substring(2) : "";
			// Split for every kind; paragraphs use rest, so their "|" stays as text.
			String[] parts = split(rest);
			switch (it.kind) {
			case ' ':
			case 't':
				it.text = rest;
				break;
			case 'l':
				if (parts.length != 3) {
					throw new Exception(line);
				}
				// Only checks that the type is a number; it is kept as the string.
				Integer.parseInt(parts[0]);
				it.type = parts[0];
				it.url = resolve(parts[1]);
				it.text = parts[2];
				break;
			case 'i':
				it.url = resolve(rest);
				images++;
				break;
			case 'e':
				if (parts.length < 2) {
					throw new Exception(line);
				}
				it.name = parts[0];
				it.text = parts[1];
				it.value = parts.length > 2 ? parts[2] : "";
				inputs = true;
				break;
			case 'f':
				form = resolve(rest);
				// A form line adds no item; if there are several, the last wins.
				continue;
			default:
				throw new Exception(line);
			}
			// Text is drawn at x = 6, so 12 leaves a 6 px margin on each side.
			it.lines = wrap(it.text == null ? "" : it.text, MainCanvas.screenWidth - 12);
			parsed.addElement(it);
		}
		// An empty page has no title. Fields need a form line somewhere on the page.
		if (title == null || inputs && form == null) {
			throw new Exception("no form");
		}
		items = parsed;
		formUrl = form;
		statusText = this.title = title;
		place();
		// Preselects the first link or field whose top lies in the first screen.
		for (int i = 0; i < items.size() && selected < 0; i++) {
			Item it = (Item) items.elementAt(i);
			if (selectable(it) && it.y < viewHeight()) {
				selected = i;
			}
		}
		MainCanvas.totalItems = images;
		// completedItems counts the image being loaded, so it starts at 1 when there is any.
		MainCanvas.completedItems = images > 0 ? 1 : 0;
		loadNext();
	}

	private static String[] split(String s) {
		Vector v = new Vector();
		int start = 0;
		int bar;
		while ((bar = s.indexOf('|', start)) >= 0) {
			v.addElement(s.substring(start, bar));
			start = bar + 1;
		}
		v.addElement(s.substring(start));
		String[] parts = new String[v.size()];
		v.copyInto(parts);
		return parts;
	}

	private static String resolve(String url) {
		if (baseUrl == null || url.indexOf("://") >= 0) {
			return url;
		}
		if (url.startsWith("/")) {
			int host = baseUrl.indexOf("://");
			return host < 0 ? url : baseUrl.substring(0, baseUrl.indexOf('/', host + 3)) + url;
		}
		return baseUrl + url;
	}

	// Breaks text into lines that fit the width, at spaces where it can.
	private String[] wrap(String text, int width) {
		Vector lines = new Vector();
		while (font.stringWidth(text) > width) {
			int cut = text.length() - 1;
			// Finds the longest prefix that fits, but no shorter than one character, then backs up
			// to a space.
			while (cut > 1 && font.stringWidth(text.substring(0, cut)) > width) {
				cut--;
			}
			int space = text.lastIndexOf(' ', cut);
			if (space > 0) {
				cut = space;
			}
			lines.addElement(text.substring(0, cut));
			// trim drops the space the line was broken at.
			text = text.substring(cut).trim();
		}
		lines.addElement(text);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static boolean selectable(Item it) {
		return it.kind == 'l' || it.kind == 'e';
	}

	private int lineHeight() {
		return font.getHeight() + 2;
	}

	// The height of the page area below the title.
	private int viewHeight() {
		return MainCanvas.screenHeight - lineHeight() - 2;
	}

	// Sets each item's place on the page; images change their height as they arrive.
	private void place() {
		int y = 0;
		for (int i = 0; i < items.size(); i++) {
			Item it = (Item) items.elementAt(i);
			it.y = y;
			if (it.kind == 'i') {
				// A loaded image takes its height plus 4; until then, one line for the placeholder
				// box.
				it.h = it.image != null ? it.image.getHeight() + 4 : lineHeight();
			} else if (it.kind == ' ') {
				it.h = lineHeight() / 2;
			} else {
				// A field adds one line plus 4 px for its value box below the label lines.
				it.h = it.lines.length * lineHeight() + (it.kind == 'e' ? lineHeight() + 4 : 0);
			}
			y += it.h;
		}
		pageHeight = y;
	}

	// Draws the page below the status line; true while there is something to go on to: a
	// selected link or field, or more of the page below.
	public synchronized boolean paint(Graphics g) {
		int w = MainCanvas.screenWidth;
		int lh = g.getFont().getHeight() + 2;
		g.setClip(0, 0, w, MainCanvas.screenHeight);
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, w, MainCanvas.screenHeight);
		boolean more = false;
		if (items != null) {
			g.setClip(0, lh, w, MainCanvas.screenHeight - lh);
			// Places items again on every paint, since arriving images change heights.
			place();
			for (int i = 0; i < items.size(); i++) {
				Item it = (Item) items.elementAt(i);
				// Page y to screen y: below the title row, shifted by the scroll.
				int y = lh + 2 + it.y - scrollY;
				if (y + it.h < lh || y > MainCanvas.screenHeight) {
					continue;
				}
				if (it.kind == 'i') {
					if (it.image != null) {
						g.drawImage(it.image, w / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
					} else {
						g.setColor(160, 160, 160);
						g.drawRect(4, y + 1, lh - 4, lh - 4);
					}
					continue;
				}
				g.setColor(it.kind == 'l' ? 0x0000cc : 0);
				for (int k = 0; k < it.lines.length; k++) {
					g.drawString(it.lines[k], 6, y + k * lh + 1, Graphics.TOP | Graphics.LEFT);
					if (it.kind == 'l') {
						g.drawLine(6, y + (k + 1) * lh - 2, 6 + g.getFont().stringWidth(it.lines[k]), y + (k + 1) * lh - 2);
					}
				}
				int bottom = y + it.h - 2;
				if (it.kind == 'e') {
					Util.fillArea(g, 4, w - 5, bottom - lh - 2, bottom);
					g.setColor(0, 0, 0);
					g.drawString(MainCanvas.fitText(it.value, w - 14, g), 7, bottom - lh, Graphics.TOP | Graphics.LEFT);
				}
				if (i == selected) {
					Util.drawOutline(g, 3, w - 4, y, bottom);
				}
			}
			g.setClip(0, 0, w, MainCanvas.screenHeight);
			more = selected >= 0 || scrollY + viewHeight() < pageHeight;
			if (scrollY + viewHeight() < pageHeight) {
				MainCanvas.drawDownArrow(g, w - 8, MainCanvas.screenHeight - 7);
			}
		}
		// The page's title once it is loaded, its status before
		Util.drawTitle(g, MainCanvas.transferState == 3 && title != null ? title : statusText, lh, false);
		return more;
	}

	// Returns {type, url, title} of the selected link. An input field opens the text box
	// instead, and with nothing selected the page moves on; both return null.
	public synchronized String[] getSelectedLink() {
		if (items == null) {
			return null;
		}
		if (selected < 0) {
			pageDown();
			return null;
		}
		Item it = (Item) items.elementAt(selected);
		if (it.kind == 'e') {
			editing = it;
			MainCanvas.awaitingSend = true;
			canvas.showInput(it.text, it.value, 320, TextField.ANY, 47);
			return null;
		}
		return new String[] { it.type, it.url, it.text };
	}

	public void setInputText(String text) {
		if (editing != null) {
			editing.value = text;
		}
	}

	// Sends the page's form: its target with the input fields as query parameters.
	public void confirmInput() {
		if (items == null || formUrl == null) {
			return;
		}
		StringBuffer url = new StringBuffer(formUrl);
		char last = formUrl.charAt(formUrl.length() - 1);
		// A target ending in "?" or "&" needs no separator before the first parameter.
		boolean first = last == '?' || last == '&';
		if (!first) {
			url.append(formUrl.indexOf('?') < 0 ? '?' : '&');
		}
		for (int i = 0; i < items.size(); i++) {
			Item it = (Item) items.elementAt(i);
			if (it.kind == 'e') {
				// A field q holding "a b" adds "q=a%20b".
				url.append(first ? "" : "&").append(it.name).append('=').append(encode(it.value));
				first = false;
			}
		}
		canvas.startTransfer(url.toString(), title, 48);
	}

	private static String encode(String s) {
		StringBuffer out = new StringBuffer();
		try {
			byte[] b = s.getBytes("UTF-8");
			for (int i = 0; i < b.length; i++) {
				int c = b[i] & 0xff;
				if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.') {
					out.append((char) c);
				} else {
					// Every UTF-8 byte but letters, digits, "-", "_" and "." becomes %XX, so "é"
					// gives "%C3%A9".
					out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
				}
			}
		} catch (Exception e) {
		}
		return out.toString();
	}

	// Up and down move to the link or field before or after while it is on screen, else scroll.
	public synchronized void moveUp() {
		move(-1);
	}

	public synchronized void moveDown() {
		move(1);
		canvas.repaint();
	}

	private void move(int step) {
		if (items == null) {
			return;
		}
		int next = nextSelectable(step);
		if (next >= 0) {
			Item it = (Item) items.elementAt(next);
			// Moves to the next link or field only if part of it is on screen.
			if (it.y + it.h > scrollY && it.y < scrollY + viewHeight()) {
				select(next);
				return;
			}
		}
		// Otherwise scrolls one line in that direction.
		scroll(step * lineHeight());
	}

	// Left and right jump to the link or field before or after, wherever it is.
	public synchronized boolean moveLeft() {
		return jump(-1);
	}

	public synchronized boolean moveRight() {
		return jump(1);
	}

	private boolean jump(int step) {
		if (items == null) {
			return false;
		}
		int next = nextSelectable(step);
		if (next < 0) {
			return false;
		}
		select(next);
		return true;
	}

	public synchronized void pageUp() {
		if (items != null) {
			scroll(-viewHeight());
			canvas.repaint();
		}
	}

	public synchronized void pageDown() {
		if (items != null) {
			scroll(viewHeight());
			canvas.repaint();
		}
	}

	// The next link or field from the selection; with none selected, from the view's edge.
	private int nextSelectable(int step) {
		// With nothing selected, searches from the top for down and from the bottom for up, taking
		// the first item in view.
		for (int i = selected >= 0 ? selected + step : step > 0 ? 0 : items.size() - 1; i >= 0 && i < items.size(); i += step) {
			Item it = (Item) items.elementAt(i);
			if (selectable(it) && (selected >= 0 || (step > 0 ? it.y + it.h > scrollY : it.y < scrollY + viewHeight()))) {
				return i;
			}
		}
		return -1;
	}

	// Selects an item and scrolls it into view.
	private void select(int index) {
		selected = index;
		Item it = (Item) items.elementAt(index);
		if (it.y < scrollY) {
			scrollY = it.y;
		} else if (it.y + it.h > scrollY + viewHeight()) {
			// An item taller than the view is aligned to its top.
			scrollY = Math.min(it.y, it.y + it.h - viewHeight());
		}
	}

	// Scrolls by dy within the page; a selection that leaves the view is dropped for the first
	// link or field in view.
	private void scroll(int dy) {
		// Clamped to the page; a page shorter than the view stays at 0.
		scrollY = Math.max(0, Math.min(scrollY + dy, pageHeight - viewHeight()));
		if (selected >= 0) {
			Item it = (Item) items.elementAt(selected);
			if (it.y + it.h > scrollY && it.y < scrollY + viewHeight()) {
				return;
			}
		}
		selected = -1;
		for (int i = 0; i < items.size() && selected < 0; i++) {
			Item it = (Item) items.elementAt(i);
			// The new selection must lie wholly in view.
			if (selectable(it) && it.y >= scrollY && it.y + it.h <= scrollY + viewHeight()) {
				selected = i;
			}
		}
	}
}
