package unnamed;

import javax.microedition.lcdui.Graphics;

// SKELETON: one open chat (issue "Chats").
public class Account {
	public int getChatType() {
		return 1;
	}

	public int getContactId() {
		return -1;
	}

	public String getUsername() {
		return null;
	}

	public int getImType() {
		return 1;
	}

	public String getRoomName() {
		return null;
	}

	public String getImUsername() {
		return null;
	}

	public void addMessage(int dir, String sender, String text, Object parsed, short contentType) {
	}

	public void paint(Graphics g) {
	}

	public boolean scrollUp() {
		return false;
	}

	public boolean scrollDown() {
		return false;
	}
}
