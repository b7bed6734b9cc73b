package unnamed;

import javax.microedition.lcdui.Graphics;

// SKELETON: one page load (issue "Pages").
public class TransferSession {
	public static String baseUrl = null;
	public static String statusText = "";
	public static byte[] pageData = null;

	public TransferSession(MainCanvas canvas, ServerConnection connection) {
	}

	public void receive(byte[] buffer, int offset, int length) {
	}

	public void startLoading() {
	}

	public void finishLoading() {
	}

	public void layout(Graphics g) throws Exception {
	}

	public boolean paint(Graphics g) {
		return false;
	}

	public String[] getSelectedLink() {
		return null;
	}

	public void confirmInput() {
	}

	public void setInputText(String text) {
	}

	public void moveUp() {
	}

	public void moveDown() {
	}

	public boolean moveLeft() {
		return false;
	}

	public boolean moveRight() {
		return false;
	}

	public void pageUp() {
	}

	public void pageDown() {
	}
}
