/*
 * Stand-in for the phone camera's video control, which MicroEmulator 2.0.4 lacks: only the
 * members the client calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Declares fewer members than MMAPI's VideoControl, which also has USE_DIRECT_VIDEO and display
 * size and location methods.
 */
public interface VideoControl extends Control {
	int USE_GUI_PRIMITIVE = 0;

	/** The preview, as an lcdui Item for USE_GUI_PRIMITIVE. */
	Object initDisplayMode(int mode, Object arg);

	void setVisible(boolean visible);

	/** The current picture, encoded as the type asks ("encoding=png&width=160&height=120"). */
	byte[] getSnapshot(String type) throws MediaException;
}
