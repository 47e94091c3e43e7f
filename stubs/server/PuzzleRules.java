/*
 * Stand-in game server: the match-3 race (消消乐, PuzzleBattleScreen). Each player clears tiles
 * on a board of their own; the rules relay each score and each item's attack to the rival only
 * and end the round when a score reaches the target: "<*>win" to that player, "<*>lose" to the
 * other.
 */
package server;

public final class PuzzleRules extends GameRules {
	static final int TARGET = 30, KINDS = 6;
	int[] scores = new int[2];
	boolean[] again = new boolean[2];
	boolean over = true;

	/** "<s>xxl/xxl.g FACE NAME TARGET MY OPP KINDS". */
	public String startLine(Session s, int seat) {
		return "<s>xxl/xxl.g " + s.face + " " + s.name + " " + TARGET + " 0 0 " + KINDS;
	}

	/** Each player meets the rival: "<*>1 FACE NAME TARGET". */
	public void begin() {
		for (int i = 0; i < 2; i++) {
			Session rival = table.seats[1 - i];
			table.seats[i].send("<*>1 " + rival.face + " " + rival.name + " " + TARGET);
		}
		scores = new int[2];
		again = new boolean[2];
		over = false;
	}

	public boolean onLine(Session s, String line) {
		int seat = table.seatOf(s);
		if (line.equals("con")) {
			again[seat] = true;
			if (table.full() && again[0] && again[1])
				begin();
		} else if (line.matches("s \\d{1,6}")) {
			if (over)
				return true;
			scores[seat] = Integer.parseInt(line.substring(2));
			table.sendOthers(s, "<*>" + line);
			if (scores[seat] >= TARGET)
				end(seat);
		} else if (line.matches("t [1-8]")) {
			if (!over)
				table.sendOthers(s, "<*>" + line);
		} else
			return line.equals("z");
		return true;
	}

	// seat has reached the target: the result to each, then who won
	private void end(int seat) {
		over = true;
		for (int i = 0; i < 2; i++) {
			table.seats[i].send("<*>score " + (i == seat ? "你赢了! " : "你输了! ") + scores[i] + ":" + scores[1 - i]
					+ " 是否再玩一局?");
			table.seats[i].send(i == seat ? "<*>win" : "<*>lose");
		}
	}

	/** The one left waits for a new rival. */
	public void onLeave(Session s) {
		over = true;
		Session rival = table.rival(s);
		if (rival != null)
			rival.send("<*>1");
	}

	public String help() {
		return "选中一块(确定键)再按方向键与相邻的一块交换:横竖连成三块即消去得分,连锁消去得分更多;交换后连不成三块要扣分。消去带道具的图块,道具就施放到对手身上。先到" + TARGET + "分的一方获胜。";
	}
}
