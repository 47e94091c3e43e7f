/*
 * Stand-in game server: the bubble shooter battle (泡泡龙, BubbleGame). Each player shoots at a
 * board of its own; the server relays the bubbles a player pops (fN, added to the rival's board),
 * its score (sN) and the power-ups that act on the rival (t2, t4, t5, t6) to the rival only, and
 * tells both the result when one player's bubbles cross the line ("lose").
 */
package server;

public final class BubbleRules extends GameRules {
	/** The score that fills a bar, and the number of bubble colours. */
	static final int MAX = 100, COLOURS = 5;
	int[] scores = new int[2];
	boolean[] again = new boolean[2];
	/** Each player's result line once the round is over, else null. */
	String[] results = new String[2];

	/** "<s>pp/pp.g FACE NAME MAX MYSCORE OPPSCORE COLOURS" */
	public String startLine(Session s, int seat) {
		return "<s>pp/pp.g " + s.face + " " + s.name + " " + MAX + " 0 0 " + COLOURS;
	}

	/** Each player meets the rival ("<*>1 FACE NAME MAX"), which starts the round. */
	public void begin() {
		scores = new int[2];
		again = new boolean[2];
		results = new String[2];
		for (int i = 0; i < 2; i++) {
			Session rival = table.seats[1 - i];
			table.seats[i].send("<*>1 " + rival.face + " " + rival.name + " " + MAX);
		}
	}

	public boolean onLine(Session s, String line) {
		int seat = table.seatOf(s);
		if (line.startsWith("map ") || line.startsWith("mag ")) {
			// the own board, sent every 7th frame: no screen of the rival's reads it
		} else if (line.matches("[fs]\\d+|t[2456]")) {
			// popped bubbles, score, the power-ups that act on the rival (t1 and t3 act on the own
			// board only: the hall drops them)
			if (line.charAt(0) == 's')
				scores[seat] = Integer.parseInt(line.substring(1));
			if (results[seat] == null)
				table.sendOthers(s, "<*>" + line);
		} else if (line.equals("lose")) {
			if (results[seat] == null) {
				for (int i = 0; i < 2; i++)
					results[i] = (i == seat ? "你输了! " : "你赢了! ") + scores[i] + ":" + scores[1 - i] + " 是否再玩一局?";
				for (int i = 0; i < 2; i++)
					if (table.seats[i] != null) {
						table.seats[i].send("<*>score " + results[i]);
						table.seats[i].send(i == seat ? "<*>lose" : "<*>win");
					}
			} else
				// a "~lose" after the round ended still gets its answer
				s.send("<*>score " + results[seat]);
		} else if (line.equals("con")) {
			again[seat] = true;
			if (table.full() && again[0] && again[1])
				begin();
		} else
			return false;
		return true;
	}

	/** The one left waits for a new rival. */
	public void onLeave(Session s) {
		Session rival = table.rival(s);
		if (rival != null)
			rival.send("<*>1");
	}

	public String help() {
		return "左右键转动发射器,确定键发射。三个或更多同色泡泡相连就会消掉,消掉几个就有几个泡泡落到对手的棋盘上。谁的泡泡先越过底线就输了。";
	}
}
