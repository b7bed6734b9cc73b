package unnamed;

import javax.microedition.lcdui.Graphics;

// SKELETON: picture picker on the phone's storage (issue "Pictures").
public class ImageViewer {
	public int mode = 0;
	public int state = 0;
	public byte[] imageData = null;
	public String statusText = "";

	public ImageViewer(MainCanvas canvas) {
	}

	public void start() {
	}

	public void select() {
	}

	public void paint(Graphics g) {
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
}
