package javax.microedition.media.control;

import javax.microedition.media.Control;

// Stand-in for the JSR-135 (MMAPI) interface, which no registry serves: only what the app uses.
public interface GUIControl extends Control {
	int USE_GUI_PRIMITIVE = 0;

	Object initDisplayMode(int mode, Object arg);
}
