package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// One open chat: private (with a contact on one network), a group chat (2) or a chat room (3).
public class Chat {
	/**
	 * Only the newest 60 messages are kept; the oldest is dropped when one more comes.
	 */
	private static final int KEPT = 60;

	private int chatType, contactId, imType;
	private String username, imUsername, roomName;
	// The tab's label
	String title;
	// A message came while the chat was not shown
	boolean unread = false;
	// The contact's presence (99 offline), shown on the tab
	int presence = 1;

	// Each message as {Integer dir, sender, text, parsed pieces}
	Vector messages = new Vector();
	// The wrapped lines, each {Integer dir, Vector of pieces: String text, StringBuffer the sender,
	// Integer a sheet tile}
	private Vector lines = new Vector();
	/**
	 * -1 matches no real width or setting, so the first layout always wraps.
	 */
	private int wrappedWidth = -1, wrappedEmoticons = -1;
	// Lines hidden below the view; 0 shows the newest
	private int scroll = 0;

	// A private chat: name is the contact's id on network imType.
	Chat(int imType, String name, String username, int contactId, String title) {
		this.chatType = 1;
		this.imType = imType;
		this.imUsername = name;
		this.username = username;
		this.contactId = contactId;
		this.title = title;
	}

	// A group chat (2, room = its id) or a chat room (3, room = its name).
	Chat(int chatType, String room, String title) {
		this.chatType = chatType;
		this.imType = 1;
		this.contactId = -1;
		this.roomName = room;
		this.title = title;
	}

	public int getChatType() {
		return chatType;
	}

	public int getContactId() {
		return contactId;
	}

	public String getUsername() {
		return username;
	}

	public int getImType() {
		return imType;
	}

	public String getRoomName() {
		return roomName;
	}

	public String getImUsername() {
		return imUsername;
	}

	// dir 0 is an own message; a null sender is a notice of the chat itself.
	public void addMessage(int dir, String sender, String text, Object parsed, short contentType) {
		synchronized (messages) {
			messages.addElement(new Object[] { new Integer(dir), sender, text == null ? "" : text, parsed });
			if (messages.size() > KEPT) {
				messages.removeElementAt(0);
			}
			// Forces a rewrap at the next paint or scroll, and jumps the view back to the newest
			// line.
			wrappedWidth = -1;
			scroll = 0;
		}
	}

	private static int lineHeight() {
		// A line is at least one pixel taller than an emoticon tile.
		return Math.max(MainCanvas.lineHeight, MainCanvas.emoticonSize + 1);
	}

	private int visibleLines() {
		// At least one line, even when the area is shorter than a line.
		return Math.max((MainCanvas.contentHeight - 6) / lineHeight(), 1);
	}

	// Wraps the messages again when they, the width or the emoticons setting changed.
	private void layout() {
		int width = MainCanvas.screenWidth - 10;
		if (wrappedWidth != width || wrappedEmoticons != MainCanvas.emoticonsEnabled) {
			wrapAll(MainCanvas.measureGraphics.getFont(), width);
		}
	}

	public void paint(Graphics g) {
		Font font = MainCanvas.measureGraphics.getFont();
		g.setFont(font);
		synchronized (messages) {
			layout();
			int h = lineHeight();
			int shown = Math.min(visibleLines(), lines.size() - scroll);
			int y = MainCanvas.contentTop + 4;
			for (int n = lines.size() - scroll - shown; n < lines.size() - scroll; n++, y += h) {
				Object[] entry = (Object[]) lines.elementAt(n);
				Vector line = (Vector) entry[1];
				int x = 5;
				for (int k = 0; k < line.size(); k++) {
					Object piece = line.elementAt(k);
					if (piece instanceof Integer) {
						int[] tile = MainCanvas.getEmoticonTile(((Integer) piece).intValue());
						if (tile != null) {
							// A tile is a 12 x 12 ARGB array, drawn with its alpha and centred in
							// the line.
							g.drawRGB(tile, 0, 12, x, y + (h - 12) / 2, 12, 12, true);
						}
						// 13 px is the tile plus a one-pixel gap; wrap counts the same 13.
						x += 13;
					} else {
						String s = piece.toString();
						g.setColor(0, 0, 0);
						if (piece instanceof StringBuffer) {
							// A sender's name is blue on own messages (dir 0) and red on received
							// ones.
							g.setColor(((Integer) entry[0]).intValue() == 0 ? 0x335599 : 0xcc3300);
						}
						g.drawString(s, x, y + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
						x += font.stringWidth(s);
					}
				}
			}
		}
	}

	/**
	 * Called only from layout, whose callers hold the messages lock.
	 */
	private void wrapAll(Font font, int width) {
		lines = new Vector();
		for (int i = 0; i < messages.size(); i++) {
			Object[] m = (Object[]) messages.elementAt(i);
			Vector pieces = new Vector();
			if (m[1] != null) {
				pieces.addElement(new StringBuffer((String) m[1]).append(": "));
			}
			// Parsed pieces are used only while emoticons are on and parse gave a Vector;
			// otherwise the raw text is shown.
			if (MainCanvas.emoticonsEnabled == 1 && m[3] instanceof Vector) {
				Vector parsed = (Vector) m[3];
				for (int k = 0; k < parsed.size(); k++) {
					pieces.addElement(parsed.elementAt(k));
				}
			} else {
				pieces.addElement(m[2]);
			}
			wrap((Integer) m[0], pieces, font, width);
		}
		wrappedWidth = width;
		wrappedEmoticons = MainCanvas.emoticonsEnabled;
		// After a rewrap gives fewer lines, scroll is clamped so the oldest line is not scrolled
		// past.
		if (scroll > lines.size() - visibleLines()) {
			scroll = Math.max(lines.size() - visibleLines(), 0);
		}
	}

	// Lays the pieces of one message into lines: text breaks after a space where it can, inside a
	// word that is too long alone.
	private void wrap(Integer dir, Vector pieces, Font font, int width) {
		Vector line = new Vector();
		int x = 0;
		for (int k = 0; k < pieces.size(); k++) {
			Object piece = pieces.elementAt(k);
			if (piece instanceof Integer) {
				// A tile that does not fit starts a new line, unless the line is still empty.
				if (x + 13 > width && x > 0) {
					lines.addElement(new Object[] { dir, line });
					line = new Vector();
					x = 0;
				}
				line.addElement(piece);
				x += 13;
				continue;
			}
			String s = piece.toString();
			boolean sender = piece instanceof StringBuffer;
			while (s.length() > 0) {
				int fit = 0;
				int space = -1;
				// Takes as many characters as fit, and remembers the last space among them.
				while (fit < s.length() && x + font.substringWidth(s, 0, fit + 1) <= width) {
					if (s.charAt(fit) == ' ') {
						space = fit;
					}
					fit++;
				}
				// Break after the last space that fits; with no space, move the whole word to a
				// fresh line; on an empty line, cut inside the word, taking at least one character
				// even when that one is wider than the width.
				if (fit < s.length()) {
					if (space >= 0) {
						fit = space + 1;
					} else if (x > 0) {
						fit = 0;
					} else if (fit == 0) {
						fit = 1;
					}
				}
				// fit is 0 only when x > 0; the line is then flushed and x reset, so the next pass
				// takes at least one character and the loop always ends.
				if (fit > 0) {
					String part = s.substring(0, fit);
					line.addElement(sender ? (Object) new StringBuffer(part) : part);
					x += font.stringWidth(part);
					s = s.substring(fit);
				}
				if (s.length() > 0) {
					lines.addElement(new Object[] { dir, line });
					line = new Vector();
					x = 0;
				}
			}
		}
		// Every message ends its own line, even when empty, so two messages never share a line.
		lines.addElement(new Object[] { dir, line });
	}

	public boolean scrollUp() {
		synchronized (messages) {
			layout();
			// Stops once the oldest line is at the top of the view.
			if (lines.size() - scroll > visibleLines()) {
				scroll++;
				return true;
			}
			return false;
		}
	}

	public boolean scrollDown() {
		synchronized (messages) {
			if (scroll > 0) {
				scroll--;
				return true;
			}
			return false;
		}
	}
}
