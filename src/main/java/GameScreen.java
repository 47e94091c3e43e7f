/*
 * Declares what every drawn layer supplies: painting, key and pointer input, and a message step
 * that can claim the frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameCanvas.run drives every frame: the scene, the overlay and the overlay's panels.
 */
public interface GameScreen {
	void paint(Graphics g);

	/** Returns the key code left for the next handler; -1000 when the key is used up. */
	int handleKey(int keyCode);

	void handlePointer(int x, int y);

	/** A nonzero result uses up the frame: scene input and overlay messages wait. */
	byte processMessages(Vector messages);
}
