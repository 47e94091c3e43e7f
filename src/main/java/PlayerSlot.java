/*
 * Holds one seat's display data and draws it with GameCanvas icons and a TextLine.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A seat at the card table: who sits there, how many cards they hold and where they are drawn.
 * The slot is a column 24 pixels wide at x, y: the face, then the landlord mark, then the card
 * count. A rival's name stands beside the face, nameOffset from x.
 */
public final class PlayerSlot {
	public byte seat;
	public int x, y, nameOffset;
	public String name;
	public int cardCount;
	public int avatarId;
	public int landlordMark;
	public boolean highlighted;

	/** The seat whose turn it is, currentSeat, is framed while the caller leaves it highlighted. */
	public final void drawSlot(Graphics g, byte currentSeat) {
		// This method sets highlighted but never clears it, so the frame stays until the caller
		// clears the flag.
		if (seat == currentSeat)
			highlighted = true;
		GameCanvas.drawLargeIcon(g, x, y, avatarId);
		if (highlighted) {
			g.setColor(0xFFFF00);
			g.drawRect(x, y, 23, 23);
		}
		if (landlordMark == 1)
			DoudizhuGame.instance.drawLordIcon(g, x + 2, y + 26);
		g.setColor(0xFFFFFF);
		g.drawString(String.valueOf(cardCount), x + 2, y + 46, 20);
		// A nameOffset of 0 means no name is drawn.
		if (nameOffset != 0)
			g.drawString(name, x + nameOffset, y, 20);
	}

	/**
	 * The score and phiz icons of relative seat idx: above the local slot, or on the line under a
	 * rival's name.
	 */
	public final void drawScoreLine(Graphics g, String phiz, String score, int idx) {
		TextLine line = new TextLine();
		line.parse(score + " " + phiz, 0, 0, '9');
		// idx 0 starts at x 24, one row above y; idx 1 ends the line at x; any other idx starts at
		// x + 24, one row below y.
		int lineX = idx == 0 ? 24 : idx == 1 ? x - line.width : x + 24;
		line.paint(g, 0xFFFFFF, lineX, idx == 0 ? y - GameCanvas.fontHeight : y + GameCanvas.fontHeight, false);
	}
}
