package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Picture picker on the phone's storage (screen 47): roots, folders and image files by JSR-75.
public class ImageViewer implements Runnable {
	// Set by MainCanvas: 0 picks a picture to send, the only mode there is
	public int mode = 0;
	// 0 browsing; otherwise a picture is loading (imageData null) or shown
	public int state = 0;
	public byte[] imageData = null;
	public String statusText = "";
	private MainCanvas canvas;
	// The folder listed ("file:///c/photos/"), null for the list of roots
	private String folder = null;
	// What the worker opens next: a folder (ends in "/"), a file, or null for the roots
	private String target = null;
	private boolean busy = false;
	private Vector entries = new Vector();
	private int selected = 0, first = 0, rows = 1;
	private Image preview = null;

	public ImageViewer(MainCanvas canvas) {
		this.canvas = canvas;
	}

	public void start() {
		open(null);
	}

	// Opens the selected folder, goes up on "..", or loads the selected picture.
	public void select() {
		// Keys are ignored while the worker thread runs, while a picture is shown, and on an empty
		// list.
		if (busy || state != 0 || entries.isEmpty()) {
			return;
		}
		String name = (String) entries.elementAt(selected);
		if (name.equals("..")) {
			String parent = folder.substring(0, folder.lastIndexOf('/', folder.length() - 2) + 1);
			open(parent.equals("file:///") ? null : parent);
		} else if (name.endsWith("/")) {
			open((folder == null ? "file:///" : folder) + name);
		} else {
			state = 1;
			imageData = null;
			preview = null;
			open(folder + name);
		}
	}

	private void open(String url) {
		busy = true;
		target = url;
		statusText = "Barkirdin...";
		new Thread(this).start();
		canvas.repaint();
	}

	public void run() {
		String status;
		try {
			// A null target or one ending in "/" is listed as a folder. Anything else is read as a
			// picture.
			status = target == null || target.endsWith("/") ? list(target) : load(target);
		} catch (Throwable e) {
			status = "Hele: " + e.getMessage();
		}
		busy = false;
		statusText = status;
		canvas.repaint();
	}

	// Lists the roots or a folder: folders first, then image files, each by name. Gives the path.
	private String list(String url) throws Exception {
		Vector found = new Vector();
		FileConnection fc = url == null ? null : (FileConnection) Connector.open(url, Connector.READ);
		try {
			Enumeration names = fc == null ? FileSystemRegistry.listRoots() : fc.list();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				String lower = name.toLowerCase();
				// Roots (fc null) are all kept. Inside a folder only subfolders and .jpg, .jpeg
				// and .png files are kept.
				if (fc == null || name.endsWith("/") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")) {
					int i = 0;
					// Insertion sort. Because before() treats equal names as "before", a name goes
					// after its equals, so arrival order is kept among them.
					while (i < found.size() && before((String) found.elementAt(i), name)) {
						i++;
					}
					found.insertElementAt(name, i);
				}
			}
		} finally {
			if (fc != null) {
				fc.close();
			}
		}
		// ".." exists only inside a folder and comes first, so the selection starts on it.
		if (url != null) {
			found.insertElementAt("..", 0);
		}
		entries = found;
		folder = url;
		selected = 0;
		first = 0;
		return url == null ? "" : url.substring(7);
	}

	private static boolean before(String a, String b) {
		if (a.endsWith("/") != b.endsWith("/")) {
			return a.endsWith("/");
		}
		return a.toLowerCase().compareTo(b.toLowerCase()) <= 0;
	}

	// Gives the file's name and size.
	private String load(String url) throws Exception {
		byte[] data;
		FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
		try {
			// The whole file is read into memory, and its size must fit in an int.
			data = new byte[(int) fc.fileSize()];
			DataInputStream in = fc.openDataInputStream();
			in.readFully(data);
			in.close();
		} finally {
			fc.close();
		}
		preview = fit(Image.createImage(data, 0, data.length), MainCanvas.screenWidth - 4, MainCanvas.screenHeight - MainCanvas.contentTop - 2 * MainCanvas.lineHeight);
		imageData = data;
		state = 2;
		// Size in KB, rounded up: 1500 bytes gives (1500 + 1023) / 1024 = 2 KB.
		return url.substring(url.lastIndexOf('/') + 1) + " " + (data.length + 1023) / 1024 + " KB";
	}

	// The image scaled down (nearest pixel) to fit the box, or itself when it fits.
	static Image fit(Image image, int maxWidth, int maxHeight) {
		int w = image.getWidth(), h = image.getHeight();
		if (w <= maxWidth && h <= maxHeight) {
			return image;
		}
		// Scales by width first, then by height if still too tall. A 640x480 image in a 236x200
		// box gives 236x177. Math.max keeps each side at least 1 pixel.
		int tw = maxWidth, th = Math.max(1, h * maxWidth / w);
		if (th > maxHeight) {
			th = maxHeight;
			tw = Math.max(1, w * maxHeight / h);
		}
		int[] line = new int[w];
		int[] out = new int[tw * th];
		for (int y = 0; y < th; y++) {
			// Nearest source row for output row y, and below it the nearest source column.
			image.getRGB(line, 0, w, 0, y * h / th, w, 1);
			for (int x = 0; x < tw; x++) {
				out[y * tw + x] = line[x * w / tw];
			}
		}
		return Image.createRGBImage(out, tw, th, false);
	}

	public void paint(Graphics g) {
		int width = MainCanvas.screenWidth, height = MainCanvas.screenHeight, top = MainCanvas.contentTop;
		int row = g.getFont().getHeight() + 2, bottom = height - row;
		g.setClip(0, 0, width, height);
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, width, height);
		Util.drawTitle(g, "Le Shwênî Helgirtin", top, false);
		if (state != 0) {
			if (preview != null) {
				g.drawImage(preview, width / 2, (top + bottom) / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
		} else {
			// rows is worked out here on each paint, and moveLeft and moveRight page by the last
			// value.
			rows = Math.max(1, (bottom - top - 2) / row);
			if (selected < first) {
				first = selected;
			} else if (selected >= first + rows) {
				first = selected - rows + 1;
			}
			for (int i = first; i < entries.size() && i < first + rows; i++) {
				int y = top + 1 + (i - first) * row;
				if (i == selected) {
					g.setColor(188, 212, 246);
					g.fillRect(2, y, width - 4, row);
					Util.drawOutline(g, 2, width - 3, y, y + row - 1);
				}
				g.setColor(0, 0, 0);
				g.drawString(MainCanvas.fitText((String) entries.elementAt(i), width - 10, g), 5, y + 1, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setColor(142, 179, 231);
		g.fillRect(0, bottom, width, row);
		g.setColor(0, 0, 0);
		g.drawString(MainCanvas.fitText(statusText, width - 4, g), 2, bottom + 1, Graphics.TOP | Graphics.LEFT);
	}

	// The canvas does not repaint after up and down, so these do.
	public void moveUp() {
		if (state == 0 && selected > 0) {
			selected--;
			canvas.repaint();
		}
	}

	public void moveDown() {
		if (state == 0 && selected < entries.size() - 1) {
			selected++;
			canvas.repaint();
		}
	}

	// Left and right page up and down through the list.
	public boolean moveLeft() {
		if (state != 0 || selected == 0) {
			return false;
		}
		selected = Math.max(0, selected - rows);
		return true;
	}

	public boolean moveRight() {
		if (state != 0 || selected >= entries.size() - 1) {
			return false;
		}
		selected = Math.min(entries.size() - 1, selected + rows);
		return true;
	}
}
