package com.projectgoth.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

// The MIDlet: starts the canvas that draws every screen.
public class Main extends MIDlet {
	public static String version = "1.0";
	public static final int tcpMode = 1;
	public static final int httpMode = 2;
	// The transport in use; a saved HTTP choice (setting 10) is kept across starts.
	public static int connectionMode = tcpMode;
	private MainCanvas canvas = null;

	protected void startApp() {
		// startApp runs again after every resume, so the saved transport, the platform name and
		// the canvas are set up only on the first call and the open canvas keeps its state.
		if (canvas == null) {
			if (MainCanvas.readIntSetting(10) == httpMode) {
				connectionMode = httpMode;
			}
			MainCanvas.deviceModel = System.getProperty("microedition.platform");
			canvas = new MainCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
