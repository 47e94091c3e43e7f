import javax.microedition.lcdui.Graphics;

/**
 * A seat at the card table: who sits there, how many cards they hold and where they are drawn.
 */
public final class PlayerSlot {
	public byte seat;
	public int x, y, nameOffset;
	public String name;
	public int cardCount;
	public int level;
	public int landlordMark;
	public boolean highlighted;

	public final void drawSlot(Graphics g, byte currentSeat) {
	}

	public final void drawScoreLine(Graphics g, String chain, String score, int idx) {
	}
}
