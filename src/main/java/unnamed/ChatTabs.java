package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The open chats, as tabs in the header after the contact list's own tab.
public class ChatTabs {
	private MainCanvas canvas;
	private ContactList contactList;
	private Vector chats = new Vector();
	// -1: the contact list is shown
	private int active = -1;

	public ChatTabs(MainCanvas canvas, ContactList contactList) {
		this.canvas = canvas;
		this.contactList = contactList;
	}

	// The header: the list tab, then a tab per chat; the shown one is white, an unread one red,
	// an offline contact's grey. While the link is busy a block blinks at the right.
	public void paint(Graphics g) {
		Font font = MainCanvas.measureGraphics.getFont();
		g.setFont(font);
		g.setColor(51, 85, 153);
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.contentTop);
		int right = MainCanvas.screenWidth - 8;
		synchronized (this) {
			// The strip starts as far left as lets the shown tab fit
			int first = active;
			// Walks left from the shown tab while the tabs up to it still fit: with every tab 40
			// px wide and right 120, showing chat 5 starts the strip at chat 3.
			for (int w = width(active); first > -1 && w + width(first - 1) <= right; first--) {
				w += width(first - 1);
			}
			int x = 1;
			for (int i = first; i < chats.size() && x < right; i++) {
				int w = width(i);
				Chat chat = getChat(i);
				g.setColor(i == active ? 0xffffff : 0x8eb3e7);
				// The last tab is cut at the right edge.
				g.fillRect(x, 2, Math.min(w, right - x) - 2, MainCanvas.contentTop - 2);
				// Unread red wins over offline grey.
				g.setColor(chat != null && chat.unread ? 0xcc0000 : chat != null && chat.presence == 99 ? 0x808080 : 0);
				g.drawString(label(i), x + 3, 3, Graphics.TOP | Graphics.LEFT);
				x += w;
			}
		}
		// The block blinks because the canvas toggles cursorVisible.
		if (MainCanvas.busy && canvas.cursorVisible) {
			g.setColor(255, 255, 255);
			g.fillRect(MainCanvas.screenWidth - 6, MainCanvas.contentTop / 2 - 2, 4, 4);
		}
	}

	private String label(int i) {
		if (i == -1) {
			return "Lîst";
		}
		Chat chat = getChat(i);
		String text = (chat.unread ? "*" : "") + chat.title;
		// A label is cut to a third of the screen width.
		return MainCanvas.fitText(text, MainCanvas.screenWidth / 3, MainCanvas.measureGraphics);
	}

	private int width(int i) {
		return MainCanvas.measureGraphics.getFont().stringWidth(label(i)) + 8;
	}

	public synchronized int getActiveIndex() {
		return active;
	}

	public synchronized Chat getChat(int i) {
		return i >= 0 && i < chats.size() ? (Chat) chats.elementAt(i) : null;
	}

	// The chat with this contact on network imType, opened or brought to the front.
	public void openChat(Contact contact, int imType, int activate) {
		findOrOpen(1, imName(contact, imType), imType, null, contact, activate == 1);
		if (activate == 1) {
			canvas.setMenuContext(0);
			canvas.repaint();
		}
	}

	// The chat of this kind with this name (private: the contact's id on network imType; group chat:
	// its id; room: its name), opened when missing. title names a new group chat, and contact a
	// new private one when it is not in the contact list. activate shows it (screen 6). Returns
	// its index.
	synchronized int findOrOpen(int chatType, String name, int imType, String title, Contact contact, boolean activate) {
		int i = indexOf(chatType, name, imType);
		if (i == -1) {
			Chat chat;
			if (chatType == 1) {
				// The contact-list entry wins; the given contact only names a chat with someone
				// not in the list, and such a chat keeps contactId -1 and presence 1.
				Contact c = rosterContact(name, imType);
				Contact shown = c != null ? c : contact;
				chat = new Chat(imType, name, shown != null ? shown.username : name, c != null ? c.id : -1,
						shown != null && shown.displayName != null ? shown.displayName : name);
				chat.presence = c != null ? c.overallPresence : 1;
			} else {
				chat = new Chat(chatType, name, title != null ? title : name);
			}
			chats.addElement(chat);
			i = chats.size() - 1;
		}
		if (activate) {
			active = i;
			getChat(i).unread = false;
			MainCanvas.screenState = 6;
		}
		return i;
	}

	synchronized int indexOf(int chatType, String name, int imType) {
		for (int i = 0; i < chats.size(); i++) {
			Chat chat = getChat(i);
			String other = chatType == 1 ? chat.getImUsername() : chat.getRoomName();
			// Names compare without case; a private chat must also be on the same network, while
			// group chats and rooms ignore imType.
			if (chat.getChatType() == chatType && other != null && other.equalsIgnoreCase(name) && (chatType != 1 || chat.getImType() == imType)) {
				return i;
			}
		}
		return -1;
	}

	// The contact-list entry with this id on network imType, or null.
	private Contact rosterContact(String name, int imType) {
		synchronized (contactList) {
			for (int i = 0; i < contactList.contacts.size(); i++) {
				Contact c = (Contact) contactList.contacts.elementAt(i);
				if (c.type == 1 && name != null && name.equalsIgnoreCase(imName(c, imType))) {
					return c;
				}
			}
		}
		return null;
	}

	// The contact's id on network imType
	private static String imName(Contact c, int imType) {
		// Network ids: 4 MSN, 5 AIM, 6 Yahoo, 8 GTalk; any other uses the own username.
		return imType == 4 ? c.msnUsername : imType == 5 ? c.aimUsername : imType == 6 ? c.yahooId : imType == 8 ? c.gtalkUsername : c.username;
	}

	public void closeActiveChat() {
		synchronized (this) {
			if (active == -1) {
				return;
			}
			chats.removeElementAt(active);
			// The tab to the left is shown next; closing the first chat goes back to the contact
			// list (screen 10).
			active--;
			MainCanvas.screenState = active == -1 ? 10 : 6;
		}
		canvas.setMenuContext(0);
		canvas.repaint();
	}

	public synchronized void closeAll() {
		chats.removeAllElements();
		active = -1;
	}

	// 1: the tab to the left, 2: the one to the right; the list tab and the chats form a ring.
	public void switchChat(int dir) {
		synchronized (this) {
			if (chats.isEmpty()) {
				return;
			}
			int n = chats.size() + 1;
			// Positions 0..n-1 with the list at 0: with 3 chats, going left from the list gives (0
			// + 3) % 4 - 1 = 2, the last chat, and going right from chat 2 gives (3 + 1) % 4 - 1 =
			// -1, the list.
			active = (active + 1 + (dir == 1 ? n - 1 : 1)) % n - 1;
			if (active != -1) {
				getChat(active).unread = false;
			}
			MainCanvas.screenState = active == -1 ? 10 : 6;
		}
		canvas.repaint();
	}

	// Tab i's state: -1 a message came while it was not shown, 0 read, otherwise the contact's
	// presence (1 online, 3 busy, 4 away, 99 offline).
	public synchronized void setStatus(int i, int status) {
		Chat chat = getChat(i);
		if (chat == null) {
			return;
		}
		if (status == -1) {
			// A new message marks the tab unread only while it is not the shown one.
			chat.unread = i != active;
		} else if (status == 0) {
			chat.unread = false;
		} else {
			chat.presence = status;
		}
	}
}
