package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// SKELETON: the emoticon picker (issue "Chats").
public class InputPanel {
	public static Vector emoticonCodes = new Vector();
	public static Vector customCodes = new Vector();
	public String pendingStatus = null;

	public InputPanel(MainCanvas canvas) {
	}

	public static void clearCache() {
	}

	public void paint(Graphics g) {
	}

	public String getSelectedCode() {
		return "";
	}

	public Object parse(String text) {
		return null;
	}

	public boolean moveUp() {
		return false;
	}

	public boolean moveDown() {
		return false;
	}

	public boolean moveLeft() {
		return false;
	}

	public boolean moveRight() {
		return false;
	}

	public boolean nextPage() {
		return false;
	}

	public boolean previousPage() {
		return false;
	}
}
