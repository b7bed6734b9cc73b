package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;

/**
 * Stand-in for a phone's camera: the capture player of JSR-135 with its VideoControl, which a
 * computer can't give the emulator. Its sensor is 640x480: a snapshot is a real JPEG of the asked
 * size (a drawn scene with the time on it) when that fits the sensor, 160x120 by default; a
 * taller than wide 480x640 does not fit and is refused, as a real camera refuses sizes it lacks.
 */
class CameraPlayer implements Player, VideoControl {
	private static final int SENSOR_WIDTH = 640, SENSOR_HEIGHT = 480;
	private int state = UNREALIZED;
	private int displayWidth = 160, displayHeight = 120;
	private ImageItem viewfinder = null;

	public Control getControl(String type) {
		// A null type throws NullPointerException here, where MMAPI throws
		// IllegalArgumentException.
		return type.endsWith("VideoControl") || type.endsWith("GUIControl") ? this : null;
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public void realize() throws MediaException {
		open();
		state = Math.max(state, REALIZED);
	}

	public void prefetch() throws MediaException {
		open();
		state = Math.max(state, PREFETCHED);
	}

	public void start() throws MediaException {
		open();
		state = STARTED;
	}

	public void stop() throws MediaException {
		if (state == STARTED) {
			state = PREFETCHED;
		}
	}

	public void deallocate() {
		if (state > REALIZED) {
			state = REALIZED;
		}
	}

	public void close() {
		state = CLOSED;
	}

	private void open() {
		if (state == CLOSED) {
			throw new IllegalStateException("closed");
		}
	}

	public long setMediaTime(long time) throws MediaException {
		throw new MediaException("a camera has no media time to set");
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "image/jpeg";
	}

	public void setLoopCount(int count) {
		// This throws for every count, where MMAPI throws only for 0, or for a started or closed
		// player.
		throw new IllegalStateException("a camera does not loop");
	}

	// A camera sends no player events.
	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}

	// The viewfinder: an item showing what the camera sees, for a Form.
	public Object initDisplayMode(int mode, Object arg) {
		if (mode != USE_GUI_PRIMITIVE) {
			throw new IllegalArgumentException("only USE_GUI_PRIMITIVE");
		}
		// A second call builds a new item here, where MMAPI throws IllegalStateException.
		viewfinder = new ImageItem(null, view(), ImageItem.LAYOUT_CENTER, "camera");
		return viewfinder;
	}

	public void setDisplaySize(int width, int height) throws MediaException {
		displayWidth = width;
		displayHeight = height;
		if (viewfinder != null) {
			viewfinder.setImage(view());
		}
	}

	private Image view() {
		byte[] png = encode(scene(displayWidth, displayHeight), "png");
		return Image.createImage(png, 0, png.length);
	}

	// imageType: "encoding=jpeg" and optionally "&width=W&height=H"; null is the default.
	public byte[] getSnapshot(String imageType) throws MediaException {
		if (state < REALIZED) {
			throw new IllegalStateException("not realized");
		}
		int width = 160, height = 120;
		String encoding = "jpeg";
		for (String part : (imageType == null ? "" : imageType).split("&")) {
			String[] kv = part.split("=", 2);
			try {
				if (kv[0].equals("encoding")) {
					encoding = kv[1];
				} else if (kv[0].equals("width")) {
					width = Integer.parseInt(kv[1]);
				} else if (kv[0].equals("height")) {
					height = Integer.parseInt(kv[1]);
				}
			} catch (RuntimeException e) {
				throw new MediaException("bad image type " + imageType);
			}
		}
		if (!encoding.equals("jpeg") && !encoding.equals("image/jpeg")) {
			throw new MediaException("unsupported encoding " + encoding);
		}
		if (width < 1 || height < 1 || width > SENSOR_WIDTH || height > SENSOR_HEIGHT) {
			throw new MediaException("unsupported size " + width + "x" + height);
		}
		return encode(scene(width, height), "jpg");
	}

	// A sky-to-sand gradient with a sun, the time and the size.
	private static BufferedImage scene(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setPaint(new GradientPaint(0, 0, new Color(70, 130, 220), 0, height, new Color(240, 200, 120)));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(255, 230, 80));
		g.fillOval(width * 2 / 3, height / 8, width / 5, width / 5);
		g.setColor(Color.BLACK);
		g.drawString(new SimpleDateFormat("HH:mm:ss").format(new Date()), 4, height - 18);
		g.drawString(width + "x" + height, 4, height - 4);
		g.dispose();
		return image;
	}

	private static byte[] encode(BufferedImage image, String format) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, format, out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
