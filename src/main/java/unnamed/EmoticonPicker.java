package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The emoticon picker (screen 7), and the emoticon codes that chat text is parsed for.
public class EmoticonPicker {
	// The server's emoticon hotkeys (login field 13), one per face tile of /j.png in TILES order,
	// and its custom hotkeys (field 14), which are shown and inserted as text.
	public static Vector emoticonCodes = new Vector();
	public static Vector customCodes = new Vector();
	// The face tiles of the sheet; the others are check boxes (0-3), presence (8-11), the room
	// icon (40) and the splash (42).
	private static final int[] TILES = { 4, 5, 6, 7, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 41 };
	private static final int CELL = 22;
	// The 913 request in flight (MainCanvas.sendStatus, cleared by clearPendingStatus).
	public String pendingStatus = null;

	private int selected = 0;

	public EmoticonPicker(MainCanvas canvas) {
	}

	// Drops the sheet tiles cut into MainCanvas.imageCache; tile 42 is the splash and stays.
	public static void clearCache() {
		// Keys 0 to 41 are removed; key 42 stays.
		for (int i = 0; i < 42; i++) {
			MainCanvas.imageCache.remove(new Integer(i));
		}
	}

	private static int faces() {
		// Only as many codes as there are face tiles are used: extra codes are ignored, and tiles
		// without a code are not offered.
		return Math.min(emoticonCodes.size(), TILES.length);
	}

	private static int count() {
		return faces() + customCodes.size();
	}

	private static int columns() {
		return Math.max((MainCanvas.screenWidth - 8) / CELL, 1);
	}

	private static int top() {
		return MainCanvas.measureGraphics.getFont().getHeight() + 6;
	}

	// Items on one page: the rows between the title bar and the line that shows the code
	private static int perPage() {
		// With a 320 px screen, a 16 px font and top() 22: (320 - 22 - 32 - 8) / 22 = 11 rows;
		// with 240 px width, (240 - 8) / 22 = 10 columns, so 110 items a page.
		int rows = (MainCanvas.screenHeight - top() - 2 * MainCanvas.measureGraphics.getFont().getHeight() - 8) / CELL;
		return Math.max(rows, 1) * columns();
	}

	public void paint(Graphics g) {
		Font font = MainCanvas.measureGraphics.getFont();
		g.setFont(font);
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		int per = perPage();
		int page = selected / per;
		int pages = Math.max((count() + per - 1) / per, 1);
		Util.drawTitle(g, "Emoticons " + (page + 1) + "/" + pages, top(), false);
		int cols = columns();
		int left = (MainCanvas.screenWidth - cols * CELL) / 2;
		for (int i = page * per; i < count() && i < (page + 1) * per; i++) {
			// i % per is the item's place on its page.
			int x = left + (i % per) % cols * CELL;
			int y = top() + 4 + (i % per) / cols * CELL;
			if (i == selected) {
				g.setColor(188, 212, 246);
				g.fillRect(x, y, CELL, CELL);
				Util.drawOutline(g, x, x + CELL - 1, y, y + CELL - 1);
			}
			// Custom codes, and faces whose tile is missing, are drawn as text clipped to their
			// cell.
			int[] tile = i < faces() ? MainCanvas.getEmoticonTile(TILES[i]) : null;
			if (tile != null) {
				g.drawRGB(tile, 0, 12, x + (CELL - 12) / 2, y + (CELL - 12) / 2, 12, 12, true);
			} else {
				g.setColor(0, 0, 0);
				g.setClip(x + 1, y, CELL - 2, CELL);
				g.drawString(code(i), x + 1, y + (CELL - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			}
		}
		g.setColor(0, 0, 0);
		g.drawString(getSelectedCode(), MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 2 * font.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
	}

	private static String code(int i) {
		if (i < faces()) {
			return (String) emoticonCodes.elementAt(i);
		}
		return i < count() ? (String) customCodes.elementAt(i - faces()) : "";
	}

	public String getSelectedCode() {
		return code(selected);
	}

	// Splits text into String pieces and Integer sheet tiles for the emoticon codes it holds. A
	// code counts when a space or the end follows it; the longest one wins.
	public Object parse(String text) {
		Vector pieces = new Vector();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			int best = -1;
			for (int k = 0; k < faces(); k++) {
				String code = (String) emoticonCodes.elementAt(k);
				int end = i + code.length();
				// A code must be followed by a space or the end; the character before it is not
				// checked. At one position the longest code wins.
				if (code.length() > 0 && text.startsWith(code, i) && (end == text.length() || text.charAt(end) == ' ')
						&& (best == -1 || code.length() > ((String) emoticonCodes.elementAt(best)).length())) {
					best = k;
				}
			}
			if (best != -1) {
				if (i > start) {
					pieces.addElement(text.substring(start, i));
				}
				pieces.addElement(new Integer(TILES[best]));
				start = i + ((String) emoticonCodes.elementAt(best)).length();
				// Set one short because the loop's i++ resumes right after the code.
				i = start - 1;
			}
		}
		if (start < text.length()) {
			pieces.addElement(text.substring(start));
		}
		return pieces;
	}

	private boolean select(int i) {
		// Returns false when nothing changes, including a move off either end.
		if (i < 0 || i >= count() || i == selected) {
			return false;
		}
		selected = i;
		return true;
	}

	public boolean moveUp() {
		return select(selected - columns());
	}

	public boolean moveDown() {
		// On the last row, down does nothing; otherwise it goes to the same column of the next
		// row, or to the last item when that row is shorter.
		if (selected / columns() >= (count() - 1) / columns()) {
			return false;
		}
		return select(Math.min(selected + columns(), count() - 1));
	}

	public boolean moveLeft() {
		return select(selected - 1);
	}

	public boolean moveRight() {
		return select(selected + 1);
	}

	public boolean nextPage() {
		// Goes to the first item of the next page; on the last page it lies past the end and is
		// refused.
		return select((selected / perPage() + 1) * perPage());
	}

	public boolean previousPage() {
		// On the first page the target is negative and is refused.
		return select((selected / perPage() - 1) * perPage());
	}
}
