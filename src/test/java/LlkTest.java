/*
 * Plays the tile-matching duel as the builder: the client sits first and the rival's start line
 * ends in 1. The rival must receive a map equal to the client's board, with every tile kind an
 * even number of times. The private findHint method picks a removable pair, selected by setting
 * cursorCell and firing, and a pair of different kinds must stay. The rival's 96 loses the round,
 * con builds a different board, and the rival closing brings up the quit panel, from which the
 * client returns to the hall.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class LlkTest {
	@Test
	public void thisScreenBuildsTheBoardLosesOnTheRivalsFullBarPlaysAgainAndTheRivalLeaves() throws Exception {
		server.HallServer hall = Emulator.startServer();
		Emulator.start();
		Emulator.loginAsGuest();
		final LlkBoard board = (LlkBoard) Emulator.chooseGame(5);
		Peer rival = new Peer();
		rival.send("play llk");
		rival.expect("<s>llk/llk.g ");
		assertTrue(rival.expect("<*>1 ").endsWith(" 1"));
		// the rival gets this screen's new board, every kind of tile an even number of times
		String built = rival.expect("<*> map:");
		assertEquals(built, map(board));
		rival.expect("<*> property:");
		// Kinds run 0 to 20; a -1 on a fresh board would index out of range and fail the test.
		int[] kinds = new int[21];
		for (int i = 0; i < 64; i++)
			kinds[board.board[i]]++;
		for (int i = 0; i < kinds.length; i++)
			assertEquals(0, kinds[i] % 2);

		// once the board shows, a matching pair with a clear path goes and the score reaches the rival; a pair of different tiles stays
		final Field state = LlkBoard.class.getDeclaredField("screenState");
		final Field start = LlkBoard.class.getDeclaredField("startFrame");
		state.setAccessible(true);
		start.setAccessible(true);
		// keys count 33 frames after the board's start
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				// screenState and startFrame are private and read by reflection each poll.
				return state.getInt(board) == 3 && GameCanvas.frame > start.getInt(board) + 33;
			}
		});
		Method hint = LlkBoard.class.getDeclaredMethod("findHint");
		hint.setAccessible(true);
		// findHint returns the two cell indices of a pair that can be removed.
		int[] pair = (int[]) hint.invoke(board);
		select(board, pair[0]);
		select(board, pair[1]);
		assertEquals(-1, board.board[pair[0]]);
		assertEquals(-1, board.board[pair[1]]);
		// The score sent after the pair goes must be a positive integer with no leading zero.
		assertTrue(rival.expect("<*>s ").matches("<\\*>s [1-9]\\d*"));
		int one = 0, other = 0;
		while (board.board[one] == -1)
			one++;
		// other is the first non-empty cell whose kind differs from one's, so the two can never
		// match.
		while (board.board[other] == -1 || board.board[other] == board.board[one])
			other++;
		select(board, one);
		select(board, other);
		assertTrue(board.board[one] != -1 && board.board[other] != -1);

		// the rival's bar is full first
		rival.send("s 96");
		Emulator.waitForPanel("你输了！得分");
		rival.expect("<*>score 你赢了！得分96比");
		// The line after the score is win, with nothing in between.
		assertEquals("<*>win", rival.expect("<*>"));
		// 再来 on both: a new round, built here again
		Emulator.press(-7);
		rival.send("con");
		assertTrue(rival.expect("<*>1 ").endsWith(" 1"));
		String next = rival.expect("<*> map:");
		// The new round's board must differ from the first and match the client's own.
		assertTrue(!next.equals(built) && next.equals(map(board)));

		// the rival leaves: 对方退出, and 结束 goes back to the hall
		rival.close();
		Emulator.waitForPanel("对方退出");
		Emulator.press(-7);
		Emulator.waitForPanel("幸运酒吧大厅");
		assertNull(GameCanvas.scene);
		hall.stop();
	}

	// moves the cursor to cell c and presses FIRE
	private static void select(LlkBoard board, int c) throws Exception {
		// The cursor is set directly, so no arrow presses are needed.
		board.cursorCell = c;
		Emulator.fire();
	}

	private static String map(LlkBoard board) {
		StringBuffer s = new StringBuffer("<*> map:");
		for (int i = 0; i < 64; i++)
			s.append(board.board[i]).append(',');
		return s.toString();
	}
}
