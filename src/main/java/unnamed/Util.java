package unnamed;

import javax.microedition.lcdui.Graphics;

// Static helpers: URL handling, platform capabilities and the shared drawing of titles, boxes and
// focus frames.
public class Util {
	// The URL up to and including the last "/" of its path (a query after "?" is ignored). A URL
	// with no "/" after "://" gets "/" appended.
	public static String getBaseUrl(String url) {
		// Null in gives null out rather than an exception.
		if (url == null) {
			return null;
		}
		int schemeEnd = url.indexOf("://");
		// With no scheme the search starts at 0, so "a/b" gives "a/".
		int pathStart = schemeEnd == -1 ? 0 : schemeEnd + 3;
		int query = url.indexOf('?', pathStart);
		String path = query == -1 ? url : url.substring(0, query);
		int slash = path.lastIndexOf('/');
		if (slash < pathStart) {
			return path.concat("/");
		}
		return path.substring(0, slash + 1);
	}

	public static boolean supportsCamera() {
		return "true".equals(System.getProperty("supports.video.capture"));
	}

	public static boolean supportsFileSystem() {
		return System.getProperty("microedition.io.file.FileConnection.version") != null;
	}

	// A title bar across the screen width: a gradient from the button tint down to a deeper blue,
	// a dark line as its last row, and the title centred in black.
	public static void drawTitle(Graphics g, String title, int height, boolean unused) {
		// Rows 0 to height-2 get the gradient and row height-1 is left for the dark line. A height
		// of 1 draws no gradient.
		for (int y = 0; y < height - 1; y++) {
			int[] color = ColorUtil.gradientAt(188, 212, 246, 142, 179, 231, y, 0, height - 2);
			g.setColor(color[0], color[1], color[2]);
			g.drawLine(0, y, MainCanvas.screenWidth - 1, y);
		}
		g.setColor(51, 85, 153);
		g.drawLine(0, height - 1, MainCanvas.screenWidth - 1, height - 1);
		if (title != null) {
			g.setColor(0, 0, 0);
			// The title is cut to the screen width less 8 px. Its top sits half a font height
			// above the middle, so the text is centred vertically.
			g.drawString(MainCanvas.fitText(title, MainCanvas.screenWidth - 8, g), MainCanvas.screenWidth / 2, height / 2 - MainCanvas.getFontHeight(g) / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	// A white box with a 1 px grey border on the given edges.
	public static void fillArea(Graphics g, int left, int right, int top, int bottom) {
		g.setColor(255, 255, 255);
		// drawRect with the same width and height reaches one pixel further right and down than
		// fillRect, so the border's right and bottom edges fall on right and bottom.
		g.fillRect(left, top, right - left, bottom - top);
		g.setColor(160, 160, 160);
		g.drawRect(left, top, right - left, bottom - top);
	}

	// A 2 px dark blue focus frame: on the box edges and one pixel outside them.
	public static void drawOutline(Graphics g, int left, int right, int top, int bottom) {
		g.setColor(51, 85, 153);
		g.drawRect(left, top, right - left, bottom - top);
		// The outer rectangle starts one pixel up and left and is 2 px larger, so each of its
		// edges lies one pixel outside the inner one.
		g.drawRect(left - 1, top - 1, right - left + 2, bottom - top + 2);
	}
}
