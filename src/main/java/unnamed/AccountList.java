package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// SKELETON: the roster view (issue "Contact list").
public class AccountList {
	private Vector rows = new Vector();

	public AccountList(MainCanvas canvas) {
	}

	public void paint(Graphics g) {
	}

	public Contact getContact(int i) {
		return (Contact) rows.elementAt(i);
	}

	public int getSelectedIndex() {
		return 0;
	}

	public int getCount() {
		return rows.size();
	}

	public Vector getGroups() {
		return new Vector();
	}

	public void setExpanded(boolean expanded, int index) {
	}

	public void refresh(boolean b) {
	}

	public void moveUp() {
	}

	public void moveDown() {
	}

	public void pageUp() {
	}

	public void pageDown() {
	}

	public void jumpToFirst() {
	}

	public void jumpToLast() {
	}
}
