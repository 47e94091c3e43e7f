/*
 * Holds one wrapped row of marked-up overlay text. parse measures and cuts a row out of a longer
 * string, recording its text, width and starting colour. paint draws it run by run in the colours
 * its escapes select. A caller wrapping a long string calls parse again with the returned index
 * and carryColour, so a colour carries across rows.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One displayed line of overlay text. The raw text keeps its markup: ESC + digit switches colour
 * (3 highlight, 9 normal), {@XY} draws icon X*9+Y, {link} and {:-)} draw small glyphs, and char 24
 * hides the sub-menu indexes that follow it.
 */
public final class TextLine {
	/**
	 * Static, so it is shared by all lines and holds the right value only straight after a parse.
	 */
	public static char carryColour = '9';

	public int height, width;
	public String text = "";
	public String command = "";
	// colour code in force where this line starts
	public char startColour = '9';

	private static final int[] COLOURS = { 0x000000, 0xFF3333, 0x33FF33,
			0xFFFF00, 0x3399FF, 0xFF66FF, 0x33FFFF, 0xC0C0C0, 0xFF9900 };

	/**
	 * Reads one displayed line of t from p, wrapping at maxWidth pixels (0 or less: no wrap), and
	 * returns where the next line starts. A leading [cmd] at p == 0 becomes the command; \032 is a
	 * hard break. The colour in force at the end is left in carryColour.
	 */
	public int parse(String t, int p, int maxWidth, char colour) {
		startColour = colour;
		if (p == 0 && t.startsWith("[") && t.indexOf(']') > 0) {
			command = t.substring(1, t.indexOf(']'));
			p = t.indexOf(']') + 1;
		}
		int start = p, w = 0, end = t.length(), next = t.length();
		while (p < t.length()) {
			char c = t.charAt(p);
			int step = 1, cw = 0;
			// \032 ends the row and is skipped: the next row starts just after it.
			if (c == 26) {
				end = p;
				next = p + 1;
				break;
			} else if (c == 24) {
				// text then runs to the end of the string, keeping the 24 and the indexes after
				// it, while width counts only what came before.
				end = next = t.length();
				break;
			} else if (c == 27 && p + 1 < t.length()) {
				colour = t.charAt(p + 1);
				step = 2;
			} else if (c == '{' && glyphEnd(t, p) > 0) {
				step = glyphEnd(t, p) - p;
				cw = t.charAt(p + 1) == '@' ? 16 : 9;
			} else {
				cw = GameCanvas.font.charWidth(c);
			}
			// Wraps only when the row already holds something, so a single glyph wider than
			// maxWidth still moves forward.
			if (maxWidth > 0 && w + cw > maxWidth && p > start) {
				end = next = p;
				break;
			}
			w += cw;
			p += step;
		}
		if (p >= t.length()) {
			end = next = t.length();
		}
		text = t.substring(start, end);
		if (end < t.length() && t.charAt(end) == 24) {
			text = t.substring(start);
		}
		width = w;
		height = GameCanvas.fontHeight;
		carryColour = colour;
		// Always moves forward by at least one, so a caller's loop ends even on an empty
		// remainder.
		return next > start ? next : start + 1;
	}

	// The index just past a {@XY}, {link} or {:-)} glyph at p, or -1.
	private static int glyphEnd(String t, int p) {
		// A {@XY} glyph is five chars wide in the text: "{@12}" is drawn as icon 1 * 9 + 2 = 11.
		if (t.startsWith("{@", p) && p + 4 < t.length() && t.charAt(p + 4) == '}')
			return p + 5;
		if (t.startsWith("{link}", p))
			return p + 6;
		if (t.startsWith("{:-)}", p))
			return p + 5;
		return -1;
	}

	private static int iconDigit(char c) {
		// Letters count from 10, so 'b' gives 11.
		return c >= 'a' ? c - 'a' + 10 : c - '0';
	}

	/**
	 * Draws the line at x, y in rgb (the normal colour), clipped to the row (up to x 230). With
	 * scroll the line runs sideways so that a row wider than its panel can be read.
	 */
	public void paint(Graphics g, int rgb, int x, int y, boolean scroll) {
		// the row's own clip: a panel's selection frame leaves the clip elsewhere
		int cx = x, cy = y, cw = 230 - x, ch = height;
		g.setClip(cx, cy, cw, ch);
		if (scroll) {
			// The row slides left 4 pixels a frame and repeats every width + 40 pixels.
			x -= (GameCanvas.frame * 4) % (width + 40);
		}
		char colour = startColour;
		for (int p = 0; p < text.length();) {
			char c = text.charAt(p);
			if (c == 24) {
				break;
			} else if (c == 27 && p + 1 < text.length()) {
				colour = text.charAt(p + 1);
				p += 2;
			} else if (c == '{' && glyphEnd(text, p) > 0) {
				int e = glyphEnd(text, p);
				if (text.charAt(p + 1) == '@') {
					GameCanvas.drawIcon(g, x, y, iconDigit(text.charAt(p + 2)) * 9
							+ iconDigit(text.charAt(p + 3)));
					x += 16;
				} else {
					GameCanvas.drawSmallIcon(g, x, y + 2, text.charAt(p + 1) == 'l' ? 0 : 1);
					x += 9;
				}
				// The row's clip is set again after each icon so that later runs stay inside the
				// row.
				g.setClip(cx, cy, cw, ch);
				p = e;
			} else {
				int q = p;
				while (q < text.length() && text.charAt(q) != 27
						&& text.charAt(q) != 24 && !(text.charAt(q) == '{' && glyphEnd(text, q) > 0))
					q++;
				String run = text.substring(p, q);
				int d = colour - '0';
				// Digits 0 to 8 pick from COLOURS; '9' and any other code fall back to rgb. ESC
				// '3' gives 0xFFFF00.
				g.setColor(d >= 0 && d < COLOURS.length ? COLOURS[d] : rgb);
				g.drawString(run, x, y, Graphics.TOP | Graphics.LEFT);
				x += GameCanvas.font.stringWidth(run);
				p = q;
			}
		}
	}
}
