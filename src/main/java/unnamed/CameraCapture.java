/*
 * Shows a live camera viewfinder in the canvas's camera form and takes one JPEG snapshot from it
 * on a worker thread. The constructor builds, realizes and starts the player; start() then sets
 * state 1 and runs run(), which grabs the snapshot, scales a preview to the content area, sets
 * state 2 and closes the player. paint draws the preview, or else the error or a status string,
 * under the title bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

// Camera viewfinder on MainCanvas.cameraForm, and the snapshot taken from it (screen 45).
public class CameraCapture implements Runnable {
	// The snapshot sizes of setting 8 (camera size); 0 is the camera's default.
	private static final String[] SNAPSHOT_SIZES = { "", "&width=120&height=160", "&width=240&height=320", "&width=288&height=352", "&width=480&height=640", "&width=160&height=120", "&width=320&height=240", "&width=352&height=288", "&width=640&height=480" };

	// 0 viewfinder, 1 taking or showing the snapshot, 2 JPEG ready to send
	public int state = 0;
	public byte[] imageData = null;
	private MainCanvas canvas;
	private Player player;
	private VideoControl video;
	private Image preview = null;
	private String error = null;

	public CameraCapture(MainCanvas canvas) throws Exception {
		this.canvas = canvas;
		// A null platform property becomes empty, so the model checks below cannot fail on it.
		String model = MainCanvas.deviceModel == null ? "" : MainCanvas.deviceModel;
		// These Nokia models only offer capture://image
		String locator = model.indexOf("Nokia5300") == -1 && model.indexOf("Nokia6233") == -1 && model.indexOf("Nokia6085") == -1 ? "capture://video" : "capture://image";
		player = Manager.createPlayer(locator);
		if (player == null) {
			throw new MediaException(locator);
		}
		try {
			player.realize();
			video = (VideoControl) player.getControl("VideoControl");
			if (video == null) {
				throw new MediaException("VideoControl");
			}
			Item viewfinder = (Item) video.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
			// Size mode 1 fixes the viewfinder at 116x108 on W300c models and 120x160 on all
			// others.
			if (MainCanvas.videoSizeMode == 1) {
				video.setDisplaySize(model.indexOf("EricssonW300c") >= 0 ? 116 : 120, model.indexOf("EricssonW300c") >= 0 ? 108 : 160);
			}
			canvas.cameraForm.append(viewfinder);
			player.start();
		} catch (Exception e) {
			// The player is closed before rethrowing, so a failed construction leaves no camera
			// open.
			close();
			throw e;
		}
	}

	// Takes the snapshot in the size of setting 8, away from the event thread.
	public void start() {
		state = 1;
		new Thread(this).start();
	}

	public void run() {
		try {
			int size = MainCanvas.readIntSetting(8);
			// An out-of-range setting falls back to index 0, the camera's default size; setting 3
			// appends "&width=288&height=352".
			byte[] jpeg = video.getSnapshot("encoding=jpeg" + SNAPSHOT_SIZES[size >= 0 && size < SNAPSHOT_SIZES.length ? size : 0]);
			Image image = Image.createImage(jpeg, 0, jpeg.length);
			preview = ImageViewer.fit(image, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.contentTop);
			// The data is stored before state becomes 2, so code that sees state 2 finds it set.
			imageData = jpeg;
			state = 2;
		} catch (Throwable e) {
			// On failure state stays 1, and paint shows this error instead of a preview.
			error = "Hele: " + e.getMessage();
		}
		// The viewfinder is not needed once the picture is taken
		close();
		canvas.repaint();
	}

	public void paint(Graphics g) {
		int width = MainCanvas.screenWidth, height = MainCanvas.screenHeight;
		g.setClip(0, 0, width, height);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, width, height);
		Util.drawTitle(g, "Wênegir", MainCanvas.contentTop, false);
		// This is the centre of the area below the title: height 320 and contentTop 20 give 170.
		int middle = (height + MainCanvas.contentTop) / 2;
		if (preview != null) {
			g.drawImage(preview, width / 2, middle, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			g.setColor(255, 255, 255);
			g.drawString(MainCanvas.fitText(error != null ? error : "Tkaye çawerê be..", width - 4, g), width / 2, middle, Graphics.HCENTER | Graphics.BASELINE);
		}
	}

	public synchronized void close() {
		if (player != null) {
			player.close();
			// Nulling the player makes a second close, from run or elsewhere, do nothing.
			player = null;
		}
	}
}
