/*
 * Stand-in game server: the order of lines of 黑白棋 (GomokuScreen, 8x8 Reversi). Seat 0 plays
 * black (1) and moves first, seat 1 white (-1). Each client plays the rules on its own board; this
 * relays the moves, passes the turn and keeps a board of its own to refuse a move out of turn or
 * on an illegal square and to count the pieces for the result.
 */
package server;

public final class ReversiRules extends GameRules {
	private static final String[] RESULT = { "lose", "ping", "win" }, TEXT = { "你输了", "平局", "你赢了" };

	private final int[] board = new int[64];
	/** the colour to move; 0 once neither side can move */
	private int turn;
	/** a round is in play and its result not yet sent */
	private boolean playing;
	/** the seats that asked for another round (再来) */
	private final boolean[] again = new boolean[2];

	public String startLine(Session s, int seat) {
		return "<s>hb/hb.g " + s.face + " " + s.name;
	}

	public void begin() {
		java.util.Arrays.fill(board, 0);
		board[27] = board[36] = -1;
		board[28] = board[35] = 1;
		turn = 1;
		playing = true;
		again[0] = again[1] = false;
		for (int seat = 0; seat < 2; seat++) {
			Session rival = table.seats[1 - seat];
			table.seats[seat].send("<*>1 " + rival.face + " " + rival.name + " " + (seat == 0 ? 1 : -1));
		}
	}

	public boolean onLine(Session s, String line) {
		int seat = table.seatOf(s), colour = seat == 0 ? 1 : -1;
		if (line.matches("<\\*> place [0-7],[0-7]")) {
			int cell = (line.charAt(12) - '0') * 8 + line.charAt(10) - '0';
			if (colour == turn && flip(cell, colour, true) > 0) {
				table.sendOthers(s, line);
				turn = canMove(-colour) ? -colour : canMove(colour) ? colour : 0;
			}
		} else if (line.equals("<*> over")) {
			table.sendOthers(s, "<*> you");
		} else if (line.startsWith("<*> win ") || line.equals("<*> ping")) {
			// both clients report the end, the last mover before its move
			if (playing && turn == 0)
				judge();
		} else if (line.equals("con")) {
			again[seat] = !playing;
			if (again[0] && again[1] && table.full())
				begin();
		} else
			return line.equals("z") || line.equals("<*> online");
		return true;
	}

	public void onLeave(Session s) {
		playing = false;
	}

	public String help() {
		return "黑白棋：黑方先下。落子须夹住对方的棋子，被夹住的棋子翻成己方颜色；无处可下时由对方继续下。双方都无处可下时，棋子多的一方胜。";
	}

	/** Sends each player the counts and the result. */
	private void judge() {
		playing = false;
		int black = 0, white = 0;
		for (int i = 0; i < 64; i++) {
			black += board[i] == 1 ? 1 : 0;
			white += board[i] == -1 ? 1 : 0;
		}
		for (int seat = 0; seat < 2; seat++) {
			int result = Integer.signum(seat == 0 ? black - white : white - black) + 1;
			table.seats[seat].send("<*>score " + TEXT[result] + "！黑棋" + black + "子，白棋" + white + "子。");
			table.seats[seat].send("<*>" + RESULT[result]);
		}
	}

	/** The pieces colour would turn by playing cell; with apply it plays there. */
	private int flip(int cell, int colour, boolean apply) {
		if (board[cell] != 0)
			return 0;
		int total = 0;
		for (int dr = -1; dr <= 1; dr++)
			for (int dc = -1; dc <= 1; dc++) {
				int r = cell / 8 + dr, c = cell % 8 + dc, n = 0;
				while (r >= 0 && r < 8 && c >= 0 && c < 8 && board[r * 8 + c] == -colour) {
					r += dr;
					c += dc;
					n++;
				}
				if (n == 0 || r < 0 || r > 7 || c < 0 || c > 7 || board[r * 8 + c] != colour)
					continue;
				total += n;
				for (int k = 0; apply && k <= n; k++)
					board[cell + k * (dr * 8 + dc)] = colour;
			}
		return total;
	}

	private boolean canMove(int colour) {
		for (int i = 0; i < 64; i++)
			if (flip(i, colour, false) > 0)
				return true;
		return false;
	}
}
