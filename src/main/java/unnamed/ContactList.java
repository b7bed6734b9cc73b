package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The contact list view (screen 10): the chat-rooms and album entries, then each group with its contacts.
public class ContactList {
	private MainCanvas canvas;
	private Vector groups = new Vector();
	Vector contacts = new Vector();
	private Vector rows = new Vector();
	private int selected = 0, top = 0;
	/**
	 * These two rows always come first, so after refresh rows are never empty.
	 */
	private Contact rooms = new Contact("Jûrekanî Chat", 3, 99, -1);
	private Contact album = new Contact("Elbumî Min", 4, 99, -1);

	public ContactList(MainCanvas canvas) {
		this.canvas = canvas;
		refresh(false);
	}

	public synchronized void paint(Graphics g) {
		Font font = MainCanvas.measureGraphics.getFont();
		g.setFont(font);
		int h = rowHeight();
		int page = pageSize();
		// Moves the page just enough to keep the cursor on it.
		if (selected < top) {
			top = selected;
		} else if (selected >= top + page) {
			top = selected - page + 1;
		}
		int y = MainCanvas.contentTop + 3;
		int textY = (h - font.getHeight()) / 2;
		for (int i = top; i < rows.size() && i < top + page; i++, y += h) {
			Contact c = (Contact) rows.elementAt(i);
			if (i == selected) {
				g.setColor(188, 212, 246);
				g.fillRect(3, y, MainCanvas.screenWidth - 6, h);
			}
			// Contacts are indented 6 px under their group.
			int x = c.type == 1 ? 11 : 5;
			int right = MainCanvas.screenWidth - 5;
			String label = c.displayName;
			g.setColor(0, 0, 0);
			if (c.type == 0) {
				// expand marker: a box with a minus, plus a bar when collapsed
				g.drawRect(x + 2, y + h / 2 - 4, 8, 8);
				g.drawLine(x + 4, y + h / 2, x + 8, y + h / 2);
				if (!c.expanded) {
					g.drawLine(x + 6, y + h / 2 - 2, x + 6, y + h / 2 + 2);
				}
				String count = "(" + online(c.groupId) + "/" + c.contactCount + ")";
				g.drawString(count, right, y + textY, Graphics.TOP | Graphics.RIGHT);
				right -= font.stringWidth(count) + 4;
				label = c.groupName;
			} else {
				// Tile 40 is the room icon, 8 to 11 the presence icons; the album entry gets none.
				int tile = c.type == 3 ? 40 : c.type == 1 ? presenceTile(c.overallPresence) : -1;
				if (tile != -1 && MainCanvas.getEmoticonTile(tile) != null) {
					g.drawRGB(MainCanvas.getEmoticonTile(tile), 0, 12, x, y + (h - 12) / 2, 12, 12, true);
				}
				if (c.type == 1 && label == null) {
					label = c.username != null ? c.username : c.mobileNumber;
				}
			}
			g.drawString(MainCanvas.fitText(label == null ? "" : label, right - x - 14, g), x + 14, y + textY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public synchronized Contact getContact(int i) {
		// The index is clamped into the rows; refresh always leaves at least the two fixed rows.
		return (Contact) rows.elementAt(Math.max(0, Math.min(i, rows.size() - 1)));
	}

	public synchronized int getSelectedIndex() {
		return selected;
	}

	public synchronized int getCount() {
		return rows.size();
	}

	// The group rows (type 0), in order.
	public synchronized Vector getGroups() {
		Vector copy = new Vector();
		for (int i = 0; i < groups.size(); i++) {
			copy.addElement(groups.elementAt(i));
		}
		return copy;
	}

	public synchronized void setExpanded(boolean expanded, int index) {
		Contact c = getContact(index);
		if (c.type == 0) {
			c.expanded = expanded;
			refresh(false);
		}
	}

	// Rebuilds the rows, keeping the cursor on the same entry; repaints the canvas when asked.
	public synchronized void refresh(boolean repaint) {
		// The entry under the cursor is remembered so the cursor can follow it after the rebuild.
		Contact current = rows.isEmpty() ? null : getContact(selected);
		rows.removeAllElements();
		rows.addElement(rooms);
		rows.addElement(album);
		for (int i = 0; i < groups.size(); i++) {
			Contact group = (Contact) groups.elementAt(i);
			rows.addElement(group);
			int first = rows.size();
			// contactCount counts every contact of the group, hidden ones included; online()
			// counts only the ones not offline.
			group.contactCount = 0;
			for (int j = 0; j < contacts.size(); j++) {
				Contact c = (Contact) contacts.elementAt(j);
				if (c.groupId != group.groupId) {
					continue;
				}
				group.contactCount++;
				// A collapsed group, or an offline contact while showOffline is off, is counted
				// but gets no row.
				if (group.expanded && (MainCanvas.showOffline || c.overallPresence != 99)) {
					// sorted by presence, then by name
					int k = first;
					// Insertion sort limited to this group's rows from first on; an entry equal in
					// rank and name goes after the ones already there.
					while (k < rows.size() && !before(c, (Contact) rows.elementAt(k))) {
						k++;
					}
					rows.insertElementAt(c, k);
				}
			}
		}
		// Clamped first, for when the remembered entry is gone.
		selected = Math.min(selected, rows.size() - 1);
		for (int i = 0; current != null && i < rows.size(); i++) {
			Contact c = (Contact) rows.elementAt(i);
			// Groups match by groupId, the other rows by id, always within the same type.
			if (c.type == current.type && (c.type == 0 ? c.groupId == current.groupId : c.id == current.id)) {
				selected = i;
			}
		}
		if (repaint) {
			canvas.repaint();
		}
	}

	public synchronized void moveUp() {
		if (selected > 0) {
			selected--;
		}
	}

	public synchronized void moveDown() {
		if (selected < rows.size() - 1) {
			selected++;
		}
	}

	public void pageUp() {
		move(-pageSize());
	}

	public void pageDown() {
		move(pageSize());
	}

	public void jumpToFirst() {
		move(-rows.size());
	}

	public void jumpToLast() {
		move(rows.size());
	}

	// ---- changes from the server (ServerConnection) ----

	synchronized void clear() {
		groups.removeAllElements();
		contacts.removeAllElements();
		refresh(false);
	}

	// Adds a group, or renames the one with that id.
	synchronized void putGroup(int id, String name) {
		for (int i = 0; i < groups.size(); i++) {
			Contact g = (Contact) groups.elementAt(i);
			if (g.groupId == id) {
				// Renaming needs no rebuild: paint reads groupName from the same object.
				g.groupName = name;
				g.displayName = name;
				return;
			}
		}
		groups.addElement(new Contact(name, 0, 99, id));
		refresh(false);
	}

	// Adds a contact, or replaces the one with its id.
	synchronized void putContact(Contact c) {
		// Dropping first keeps each id in the list only once.
		drop(c.id);
		contacts.addElement(c);
		refresh(false);
	}

	synchronized void removeContact(int id) {
		drop(id);
		refresh(false);
	}

	private void drop(int id) {
		for (int i = contacts.size() - 1; i >= 0; i--) {
			if (((Contact) contacts.elementAt(i)).id == id) {
				contacts.removeElementAt(i);
			}
		}
	}

	synchronized void removeGroup(int id) {
		for (int i = groups.size() - 1; i >= 0; i--) {
			if (((Contact) groups.elementAt(i)).groupId == id) {
				groups.removeElementAt(i);
			}
		}
		refresh(false);
	}

	// ---- helpers ----

	// Keys 1/3/7/9 get no repaint from the canvas.
	private void move(int by) {
		synchronized (this) {
			selected = Math.max(0, Math.min(rows.size() - 1, selected + by));
		}
		canvas.repaint();
	}

	private int online(int groupId) {
		int n = 0;
		for (int i = 0; i < contacts.size(); i++) {
			Contact c = (Contact) contacts.elementAt(i);
			if (c.groupId == groupId && c.overallPresence != 99) {
				n++;
			}
		}
		return n;
	}

	private static boolean before(Contact a, Contact b) {
		int ra = rank(a.overallPresence), rb = rank(b.overallPresence);
		// Online before away, busy and offline; equal ranks sort by lower-cased name.
		return ra != rb ? ra < rb : name(a).compareTo(name(b)) < 0;
	}

	private static int rank(int presence) {
		return presence == 1 ? 0 : presence == 4 ? 1 : presence == 3 ? 2 : 3;
	}

	private static String name(Contact c) {
		String n = c.displayName != null ? c.displayName : c.username != null ? c.username : "";
		return n.toLowerCase();
	}

	private static int presenceTile(int presence) {
		return presence == 1 ? 8 : presence == 4 ? 9 : presence == 3 ? 10 : 11;
	}

	private static int rowHeight() {
		// At least 14 px, so a 12 px tile fits with a margin.
		return Math.max(MainCanvas.measureGraphics.getFont().getHeight() + 2, 14);
	}

	private static int pageSize() {
		return Math.max((MainCanvas.contentHeight - 6) / rowHeight(), 1);
	}
}
