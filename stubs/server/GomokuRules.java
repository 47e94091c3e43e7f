/*
 * Stand-in game server: the order of lines of 五子棋 (GomokuScreen2, 13x13 gomoku). The player in
 * seat k has the id k+1. Black (colour 1) moves first; the seats take black in turn, round by round.
 * The server keeps the board: it refuses a move out of turn or on a taken point, sends each move
 * to both players, passes the turn and judges five in a row.
 */
package server;

public final class GomokuRules extends GameRules {
	private final int[][] board = new int[13][13];
	/** the seat that has black this round, the seat to move, the stones on the board */
	private int black = 1, turn, stones;
	/** a round is in play and its result not yet sent */
	private boolean playing;
	/** the seats that asked for another round (再来) */
	private final boolean[] again = new boolean[2];

	/** setSelfInfo reads the id at char 11, the face at 13-14 and the name from 17. */
	public String startLine(Session s, int seat) {
		return "<s>wzq/wzq2.g " + (seat + 1) + " " + s.face + "  " + s.name;
	}

	public void begin() {
		for (int c = 0; c < 13; c++)
			java.util.Arrays.fill(board[c], 0);
		black = 1 - black;
		turn = black;
		stones = 0;
		playing = true;
		again[0] = again[1] = false;
		for (int seat = 0; seat < 2; seat++) {
			Session me = table.seats[seat], rival = table.seats[1 - seat];
			me.send("<*>C" + me.face + "," + me.name + "," + rival.face + "," + rival.name + ",");
			me.send("<*>E" + (black + 1));
		}
		table.seats[turn].send("<*>D" + (turn + 1));
	}

	public boolean onLine(Session s, String line) {
		int seat = table.seatOf(s);
		if (line.matches("A[a-m][a-m]")) {
			int c = line.charAt(1) - 'a', r = line.charAt(2) - 'a';
			if (!playing || seat != turn || board[c][r] != 0)
				return true;
			board[c][r] = seat == black ? 1 : 2;
			stones++;
			table.sendAll("<*>A" + line.substring(1) + board[c][r]);
			if (five(c, r))
				result(seat, "");
			else if (stones == 13 * 13) {
				playing = false;
				table.sendAll("<*>score ，棋盘已满。");
				table.sendAll("<*>F");
			} else {
				turn = 1 - seat;
				table.seats[turn].send("<*>D" + (turn + 1));
			}
		} else if (line.equals("giveup")) {
			if (playing)
				result(1 - seat, "x");
		} else if (line.equals("con")) {
			again[seat] = !playing;
			if (again[0] && again[1])
				begin();
		} else if (line.equals("quit")) {
			HallServer.leave(s);
		} else
			return line.equals("z") || line.equals("not");
		return true;
	}

	/** The screen closes on "<*>Q": whoever stays goes back to the hall too. */
	public void onLeave(Session s) {
		playing = false;
		Session rival = table.rival(s);
		if (rival != null) {
			table.seats[table.seatOf(rival)] = null;
			rival.table = null;
			rival.send("<*>Q");
			HallServer.hall(rival);
		}
	}

	public String help() {
		return "五子棋：黑方先下，双方轮流在13x13的棋盘上落子，先在横、竖或斜线上连成五子的一方胜。每步限时，超时算认输。";
	}

	/** The result: text for the end dialog (after 你赢了 etc.), the winner's id, "x" if the other gave up. */
	private void result(int winner, String gaveUp) {
		playing = false;
		table.sendAll("<*>score ，共下" + stones + "子。");
		table.sendAll("<*>F" + (winner + 1) + gaveUp);
	}

	/** Whether the stone at c,r stands in a line of five or more of its colour. */
	private boolean five(int c, int r) {
		int[][] directions = { { 1, 0 }, { 0, 1 }, { 1, 1 }, { 1, -1 } };
		for (int[] d : directions) {
			int n = 1;
			for (int sign = -1; sign <= 1; sign += 2)
				for (int k = 1; at(c + sign * k * d[0], r + sign * k * d[1]) == board[c][r]; k++)
					n++;
			if (n >= 5)
				return true;
		}
		return false;
	}

	private int at(int c, int r) {
		return c < 0 || c > 12 || r < 0 || r > 12 ? -1 : board[c][r];
	}
}
