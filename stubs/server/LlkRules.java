/*
 * Stand-in game server: the tile-matching race (连连看, LlkBoard). The client in seat 0 builds
 * each round's board; this hands its new map and items ("property") to the rival once a round,
 * relays scores ("s N" as "<*>s N") and item attacks ("<*>t K") to the rival only, and names the
 * first whose score bar is full (96) the winner.
 */
package server;

public final class LlkRules extends GameRules {
	static final int FULL = 96;

	/** each seat's last reported score */
	final int[] scores = new int[2];
	/** the seats that asked for another round (再来) */
	final boolean[] again = new boolean[2];
	/** a round is in play and its result not yet sent */
	boolean playing;
	/**
	 * The builder answers every "<*>1" with its old map and property, and a "<*>1" that makes it
	 * build with the new ones after them: the old maps still to come.
	 */
	int stale;
	/** the builder's next new map, then its property, go to the rival */
	boolean handMap, handProperty;

	/** "<s>llk/llk.g FACE NAME 0 SCORE RIVALSCORE KINDS REFRESHES": 20 kinds of tile, the most the screen draws. */
	public String startLine(Session s, int seat) {
		// the hall follows this line with a bare "<*>1" while the table waits
		if (seat == 0)
			stale = table.full() ? 0 : 1;
		return "<s>llk/llk.g " + s.face + " " + s.name + " 0 0 0 20 0";
	}

	/** Each player meets the rival: "<*>1 FACE NAME 0 MODE", mode 0 builds the board, 1 waits for it. */
	public void begin() {
		playing = handMap = true;
		handProperty = false;
		stale++;
		for (int seat = 0; seat < 2; seat++) {
			Session rival = table.seats[1 - seat];
			scores[seat] = 0;
			again[seat] = false;
			table.seats[seat].send("<*>1 " + rival.face + " " + rival.name + " 0 " + seat);
		}
	}

	public boolean onLine(Session s, String line) {
		int seat = table.seatOf(s);
		Session rival = table.rival(s);
		if (line.startsWith("<*> map:")) {
			if (seat == 0 && stale > 0)
				stale--;
			else if (seat == 0 && handMap) {
				handMap = false;
				handProperty = true;
				rival.send(line);
			}
		} else if (line.startsWith("<*> property:")) {
			if (seat == 0 && handProperty) {
				handProperty = false;
				rival.send(line);
			}
		} else if (line.matches("s \\d+")) {
			if (playing) {
				scores[seat] = Integer.parseInt(line.substring(2));
				rival.send("<*>" + line);
				if (scores[seat] >= FULL)
					judge(seat);
			}
		} else if (line.matches("<\\*>t [1-5]")) {
			if (playing)
				rival.send(line);
		} else if (line.equals("con")) {
			again[seat] = !playing;
			if (again[0] && again[1] && table.full())
				begin();
			else if (again[seat])
				waitAgain(s);
		} else
			return line.equals("z") || line.startsWith("<*> update:") || line.startsWith("<*> refreshtime ");
		return true;
	}

	/** The one left waits for a new rival. */
	public void onLeave(Session s) {
		playing = handMap = handProperty = false;
		Session rival = table.rival(s);
		if (rival != null)
			waitAgain(rival);
	}

	public String help() {
		return "连连看：选中两个相同的图案，能用不超过两个拐弯的线连起来就消去，连得快得分加倍。消去带道具标记的图案会向对方或自己使用道具。"
				+ "重排图案每局可用两次。先把得分条加满的一方获胜。";
	}

	private void waitAgain(Session s) {
		if (table.seatOf(s) == 0)
			stale++;
		s.send("<*>1");
	}

	/** Sends each player the scores and the result. */
	private void judge(int winner) {
		playing = false;
		for (int seat = 0; seat < 2; seat++) {
			table.seats[seat].send("<*>score " + (seat == winner ? "你赢了！" : "你输了！") + "得分" + scores[seat] + "比"
					+ scores[1 - seat] + "，是否再玩一局?");
			table.seats[seat].send(seat == winner ? "<*>win" : "<*>lose");
		}
	}
}
