package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Popup menu drawn over MainCanvas; also a word-wrapped text dialog and a progress box.
public class Menu {
	// Indexes into the Object[] kept for each item
	private static final int ICON = 0, LABEL = 1, STATE = 2, RIGHT = 3, ID = 4, URL = 5;
	private static final int PAD = 4;

	public int width, height;

	private MainCanvas canvas;
	private String title;
	private int returnContext;
	private Vector items = new Vector();
	// Wrapped lines of the dialog text. They come before the items, one row each.
	private Vector lines = new Vector();
	private int selectedIndex = 0;
	// First visible row; rows are the text lines followed by the items
	private int topRow = 0;
	private boolean inProgress = false;
	private int rowHeight, titleHeight;

	public Menu(MainCanvas canvas, int menuId, String title, int returnContext) {
		this.canvas = canvas;
		this.title = title == null ? "" : title;
		this.returnContext = returnContext;
		Font font = MainCanvas.measureGraphics.getFont();
		// Rows must also hold a 12x12 icon
		rowHeight = Math.max(font.getHeight() + 2, 14);
		titleHeight = font.getHeight() + 4;
		layout();
	}

	/**
	 * A null label makes a separator. It is drawn as a grey line and skipped by the selection.
	 */
	public synchronized void addItem(int icon, String label, byte state, String right, int id) {
		items.addElement(new Object[] { new Integer(icon), label, new Byte(state), right, new Integer(id), null });
		layout();
	}

	public synchronized void addLinkItem(int icon, String label, String url, byte state, int id) {
		items.addElement(new Object[] { new Integer(icon), label, new Byte(state), null, new Integer(id), url });
		layout();
	}

	public synchronized void setItem(int index, int icon, String label, byte state, String right, int id, String url) {
		if (index >= 0 && index < items.size()) {
			items.setElementAt(new Object[] { new Integer(icon), label, new Byte(state), right, new Integer(id), url }, index);
			layout();
		}
	}

	public synchronized void setText(String text) {
		lines = new Vector();
		if (text != null) {
			// The widest line that still fits the width cap in layout(): screenWidth - 10 less
			// padding and border.
			wrap(text, MainCanvas.screenWidth - 10 - 2 * PAD - 2);
		}
		layout();
	}

	// setText for a dialog already on screen
	public void updateText(String text) {
		setText(text);
		canvas.repaint();
	}

	// The canvas blinks its header while busy. Each call pair reaches the canvas once only.
	public void startProgress() {
		// The flag is changed under the lock, but the canvas is called after leaving it.
		synchronized (this) {
			if (inProgress) {
				return;
			}
			inProgress = true;
		}
		canvas.beginBusy();
	}

	public void stopProgress() {
		synchronized (this) {
			if (!inProgress) {
				return;
			}
			inProgress = false;
		}
		canvas.endBusy();
	}

	public int getReturnContext() {
		return returnContext;
	}

	public synchronized void resetSelection() {
		selectedIndex = 0;
		// Skips leading separators but stops on the last item. An empty menu keeps 0.
		while (selectedIndex < items.size() - 1 && getLabel(selectedIndex) == null) {
			selectedIndex++;
		}
		topRow = 0;
		showSelection();
	}

	public synchronized String getLabel(int index) {
		return index >= 0 && index < items.size() ? (String) item(index)[LABEL] : null;
	}

	public synchronized String getUrl(int index) {
		return index >= 0 && index < items.size() ? (String) item(index)[URL] : null;
	}

	public synchronized int getItemId(int index) {
		return index >= 0 && index < items.size() ? ((Integer) item(index)[ID]).intValue() : -1;
	}

	public synchronized int getItemCount() {
		return items.size();
	}

	public synchronized int getSelectedIndex() {
		return selectedIndex;
	}

	public synchronized boolean isDisabled(int index) {
		// State 2 marks a disabled item, which paint draws grey.
		return index >= 0 && index < items.size() && ((Byte) item(index)[STATE]).byteValue() == 2;
	}

	// Moves to the previous item that is not a separator. A text dialog scrolls up one line.
	public synchronized void moveUp() {
		if (items.isEmpty()) {
			if (topRow > 0) {
				topRow--;
			}
			return;
		}
		int i = selectedIndex - 1;
		while (i >= 0 && getLabel(i) == null) {
			i--;
		}
		if (i >= 0) {
			selectedIndex = i;
		} else {
			// Already on the first item: bring any text above it back into view
			topRow = 0;
		}
		showSelection();
	}

	// Like moveUp, but the canvas does not repaint after this call, so it repaints here.
	public void moveDown() {
		// The lock is released before repaint is asked for.
		synchronized (this) {
			if (items.isEmpty()) {
				if (topRow + visibleRows() < lines.size()) {
					topRow++;
				}
			} else {
				int i = selectedIndex + 1;
				while (i < items.size() && getLabel(i) == null) {
					i++;
				}
				if (i < items.size()) {
					selectedIndex = i;
				}
				showSelection();
			}
		}
		canvas.repaint();
	}

	// Draws at the origin the canvas centres the popup on, inside the clip it has set.
	public synchronized void paint(Graphics g) {
		int x = (MainCanvas.screenWidth - width) / 2;
		// Centred in the content area, not on the whole screen.
		int y = (MainCanvas.contentHeight - height) / 2 + MainCanvas.contentTop;
		Font font = MainCanvas.measureGraphics.getFont();
		g.setFont(font);
		g.setColor(255, 255, 255);
		g.fillRect(x, y, width, height);
		// Title bar: the button tint shading to a deeper blue, with a dark line under it
		for (int i = 0; i < titleHeight; i++) {
			int[] color = ColorUtil.gradientAt(188, 212, 246, 142, 179, 231, i, 0, titleHeight - 1);
			g.setColor(color[0], color[1], color[2]);
			g.drawLine(x + 1, y + 1 + i, x + width - 2, y + 1 + i);
		}
		g.setColor(51, 85, 153);
		g.drawLine(x, y + titleHeight + 1, x + width - 1, y + titleHeight + 1);
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(0, 0, 0);
		g.drawString(MainCanvas.fitText(title, width - 2 * PAD, g), x + width / 2, y + 1 + (titleHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);

		int rowY = y + titleHeight + 4;
		int textOffset = (rowHeight - font.getHeight()) / 2;
		// Never paints past the last row, even when fewer rows remain than fit.
		int lastRow = Math.min(topRow + visibleRows(), lines.size() + items.size());
		for (int row = topRow; row < lastRow; row++, rowY += rowHeight) {
			if (row < lines.size()) {
				g.setColor(0, 0, 0);
				g.drawString((String) lines.elementAt(row), x + PAD + 1, rowY + textOffset, Graphics.TOP | Graphics.LEFT);
				continue;
			}
			int index = row - lines.size();
			Object[] entry = item(index);
			String label = (String) entry[LABEL];
			if (label == null) {
				g.setColor(160, 160, 160);
				g.drawLine(x + PAD, rowY + rowHeight / 2, x + width - 1 - PAD, rowY + rowHeight / 2);
				continue;
			}
			if (index == selectedIndex) {
				g.setColor(188, 212, 246);
				g.fillRect(x + 2, rowY, width - 4, rowHeight);
			}
			int left = x + PAD + 1;
			int right = x + width - PAD - 1;
			int icon = ((Integer) entry[ICON]).intValue();
			if (icon != -1) {
				int[] tile = MainCanvas.getEmoticonTile(icon);
				if (tile != null) {
					g.drawRGB(tile, 0, 12, left, rowY + (rowHeight - 12) / 2, 12, 12, true);
				}
				// 12 px icon plus a 2 px gap; layout() counts the same 14.
				left += 14;
			}
			g.setColor(0, 0, 0);
			if (((Byte) entry[STATE]).byteValue() == 2) {
				g.setColor(160, 160, 160);
			}
			String rightText = (String) entry[RIGHT];
			if (rightText != null) {
				g.drawString(rightText, right, rowY + textOffset, Graphics.TOP | Graphics.RIGHT);
				// The right-hand text is reserved first with an 8 px gap. The label is clipped to
				// what remains.
				right -= font.stringWidth(rightText) + 8;
			}
			g.drawString(MainCanvas.fitText(label, right - left, g), left, rowY + textOffset, Graphics.TOP | Graphics.LEFT);
		}
	}

	private Object[] item(int index) {
		return (Object[]) items.elementAt(index);
	}

	// Fits the width to the widest title, item or line, and the height to all rows, but no higher
	// than the content area. A taller menu shows whole rows and scrolls.
	private void layout() {
		Font font = MainCanvas.measureGraphics.getFont();
		int w = font.stringWidth(title);
		for (int i = 0; i < lines.size(); i++) {
			w = Math.max(w, font.stringWidth((String) lines.elementAt(i)));
		}
		for (int i = 0; i < items.size(); i++) {
			Object[] entry = item(i);
			if (entry[LABEL] != null) {
				int itemWidth = font.stringWidth((String) entry[LABEL]);
				if (((Integer) entry[ICON]).intValue() != -1) {
					itemWidth += 14;
				}
				if (entry[RIGHT] != null) {
					itemWidth += font.stringWidth((String) entry[RIGHT]) + 8;
				}
				w = Math.max(w, itemWidth);
			}
		}
		// Never wider than screenWidth - 10, whatever the content.
		width = Math.min(w + 2 * PAD + 2, MainCanvas.screenWidth - 10);
		// Border, title bar and the line under it, a 2 px gap above and below the rows
		int frame = titleHeight + 7;
		int rows = lines.size() + items.size();
		// At least one row, even on a screen too short for it.
		int maxRows = Math.max((MainCanvas.contentHeight - 4 - frame) / rowHeight, 1);
		height = frame + Math.min(rows, maxRows) * rowHeight;
		// Pulls topRow back after rows shrink: with 10 rows and 6 visible it is at most 4.
		if (topRow > rows - visibleRows()) {
			topRow = Math.max(rows - visibleRows(), 0);
		}
		showSelection();
	}

	private int visibleRows() {
		// Derived from height, so it always matches the row count layout() chose.
		return Math.max((height - titleHeight - 7) / rowHeight, 1);
	}

	// Scrolls so the selected item is on screen
	private void showSelection() {
		if (items.isEmpty()) {
			return;
		}
		int row = lines.size() + selectedIndex;
		if (row < topRow) {
			topRow = row;
		} else if (row >= topRow + visibleRows()) {
			topRow = row - visibleRows() + 1;
		}
	}

	// Breaks text into lines no wider than maxWidth: at the last space that fits, inside a word
	// that is too long on its own (such as a URL), and at every "\n".
	private void wrap(String text, int maxWidth) {
		Font font = MainCanvas.measureGraphics.getFont();
		int start = 0;
		int lastSpace = -1;
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '\n') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
				i++;
				continue;
			}
			if (c == ' ') {
				lastSpace = i;
			}
			// i > start puts at least one character on every line, so a glyph wider than maxWidth
			// cannot loop forever.
			if (i > start && font.substringWidth(text, start, i - start + 1) > maxWidth) {
				// A space at the very start of the line does not count. The space at the break is
				// dropped.
				if (lastSpace > start) {
					lines.addElement(text.substring(start, lastSpace));
					start = lastSpace + 1;
				} else {
					lines.addElement(text.substring(start, i));
					start = i;
				}
				// Measure character i again against the new line
				continue;
			}
			i++;
		}
		// Empty text still gives one empty line. Text ending in "\n" gets no extra empty line.
		if (start < text.length() || lines.isEmpty()) {
			lines.addElement(text.substring(start));
		}
	}
}
