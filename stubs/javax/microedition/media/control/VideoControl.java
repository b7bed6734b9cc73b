package javax.microedition.media.control;

import javax.microedition.media.MediaException;

// Stand-in for the JSR-135 (MMAPI) interface, which no registry serves: only what the app uses.
public interface VideoControl extends GUIControl {
	void setDisplaySize(int width, int height) throws MediaException;

	byte[] getSnapshot(String imageType) throws MediaException;
}
