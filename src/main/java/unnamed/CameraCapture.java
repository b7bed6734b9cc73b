package unnamed;

import javax.microedition.lcdui.Graphics;

// SKELETON: camera viewfinder and snapshot (issue "Pictures").
public class CameraCapture {
	public int state = 0;
	public byte[] imageData = null;

	public CameraCapture(MainCanvas canvas) throws Exception {
		throw new Exception("");
	}

	public void start() {
	}

	public void paint(Graphics g) {
	}

	public void close() {
	}
}
