/*
 * A sprite cell of the match-3 board; its public fields carry the cell's state, and drawFrame
 * paints one frame at a given spot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One tile of the match-3 board: a sprite over the "food" strip, one frame a kind.
 */
public final class Gem extends Sprite {
	public int kind;
	public boolean alive = true;
	public boolean matched;
	public int blinkCount;
	public boolean hasItem;
	public int itemType;

	public Gem(Image image, int frameWidth, int frameHeight) {
		super(image, frameWidth, frameHeight);
	}

	/** Draws frame at x, y. */
	public final void drawFrame(Graphics g, int frame, int unused, int x, int y) {
		// The fourth argument is not read; the sprite keeps this frame and position after the
		// call.
		setFrame(frame);
		setPosition(x, y);
		paint(g);
	}
}
