/*
 * Stand-in game server: the mine-finding duel (扫雷对战, MineGame). It places 19 mines on the
 * 8x8 board, keeps the turns, relays each dig and bomb to the rival only and tells both the result
 * when a player has found 10 mines.
 */
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MineRules extends GameRules {
	boolean[] mines = new boolean[64];
	boolean[] found = new boolean[64];
	int[] finds = new int[2];
	boolean[] again = new boolean[2];

	/** "<s>sl/sl.g ID FACE NAME": the player id is the seat + 1. */
	public String startLine(Session s, int seat) {
		return "<s>sl/sl.g " + (seat + 1) + " " + s.face + " " + s.name;
	}

	/** Each player meets the rival ("<*>1 FACE NAME"), then both get the mines and player 1 the turn. */
	public void begin() {
		for (int i = 0; i < 2; i++) {
			Session rival = table.seats[1 - i];
			table.seats[i].send("<*>1 " + rival.face + " " + rival.name);
		}
		List<Integer> cells = new ArrayList<Integer>();
		for (int i = 0; i < 64; i++)
			cells.add(i);
		Collections.shuffle(cells, HallServer.random);
		StringBuffer m = new StringBuffer("<*>m019");
		mines = new boolean[64];
		found = new boolean[64];
		for (int i = 0; i < 19; i++) {
			mines[cells.get(i)] = true;
			m.append(cells.get(i)).append(',');
		}
		finds[0] = finds[1] = 0;
		again[0] = again[1] = false;
		table.sendAll(m.toString());
		table.sendAll("<*>t1");
	}

	public boolean onLine(Session s, String line) {
		int seat = table.seatOf(s);
		if (line.equals("over")) {
			table.sendAll("<*>t" + (2 - seat));
		} else if (line.equals("win")) {
			for (int i = 0; i < 2; i++)
				if (table.seats[i] != null)
					table.seats[i].send("<*>score " + (i == seat ? "你赢了! " : "你输了! ") + finds[i] + ":"
							+ finds[1 - i] + " 是否再玩一局?");
			table.sendAll("<*>win" + (seat + 1));
		} else if (line.equals("con")) {
			again[seat] = true;
			if (table.full() && again[0] && again[1])
				begin();
		} else if (line.matches("[db]\\d+")) {
			int cell = Integer.parseInt(line.substring(1));
			for (int r = -1; r <= 1; r++)
				for (int c = -1; c <= 1; c++)
					if (line.charAt(0) == 'b' || r == 0 && c == 0)
						credit(seat, cell / 8 + r, cell % 8 + c);
			table.sendOthers(s, "<*>" + line);
		} else
			return false;
		return true;
	}

	// a hidden mine at row r, column c is found by seat
	private void credit(int seat, int r, int c) {
		if (r >= 0 && r < 8 && c >= 0 && c < 8 && mines[r * 8 + c] && !found[r * 8 + c]) {
			found[r * 8 + c] = true;
			finds[seat]++;
		}
	}

	/** The one left waits for a new rival. */
	public void onLeave(Session s) {
		Session rival = table.rival(s);
		if (rival != null)
			rival.send("<*>1");
	}

	public String help() {
		return "轮到你时挖开一格:挖到雷记在你名下,还可以再挖;没挖到就轮到对方。每局可用一次炸弹(1键或菜单炸开四周)炸开3x3的一片。先挖到10颗雷的一方获胜。";
	}
}
