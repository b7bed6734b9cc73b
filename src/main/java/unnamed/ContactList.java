package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// SKELETON: the open chats (issue "Chats").
public class ContactList {
	private Vector chats = new Vector();

	public ContactList(MainCanvas canvas, AccountList accountList) {
	}

	public void paint(Graphics g) {
	}

	public int getActiveIndex() {
		return -1;
	}

	public Account getChat(int i) {
		return (Account) chats.elementAt(i);
	}

	public void openChat(Contact contact, int imType, int activate) {
	}

	public void closeActiveChat() {
	}

	public void closeAll() {
	}

	public void switchChat(int dir) {
	}

	public void setStatus(int i, int a) {
	}
}
