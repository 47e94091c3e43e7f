/*
 * Plays the tile-matching duel (game 5) on the side that receives the board. A Peer sits first and
 * so builds: it answers each "<*>1" with its old board, then the new map and property lines, and
 * the client's board must come to equal the built one. The rival's full bar ends the first round;
 * in the second a two-pair board checks that a bomb clears one pair for 3 points without errors,
 * and a reshuffle changes the board.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class LlkRivalTest {
	@Test
	public void theRivalsNewBoardArrivesAndTheNextRoundStartsAfresh() throws Exception {
		server.HallServer hall = Emulator.startServer();
		Emulator.start();
		Emulator.loginAsGuest();
		// the rival sits first and builds; it answers each "<*>1" with its old board first, as the screen does
		Peer builder = new Peer();
		builder.send("play llk");
		builder.expect("<*>1");
		// The builder's old board, sent before the client sits down.
		builder.send(map(new byte[64]));
		final LlkBoard board = (LlkBoard) Emulator.chooseGame(5);
		// The peer's start line ends in 0, the value the seat that builds is given.
		assertTrue(builder.expect("<*>1 ").endsWith(" 0"));
		builder.send(map(new byte[64]));
		final byte[] built = new byte[64];
		for (int i = 0; i < 64; i++)
			built[i] = (byte) (i / 2 % 16);
		builder.send(map(built));
		builder.send("<*> property:1,63,15,0,2,62,15,0,3,61,14,0,4,60,14,0,5,59,13,0,6,58,13,0,");
		waitForBoard(board, built);
		// 重排图案 twice, then the rival fills its bar first
		GameCanvas.dispatchMessage("\033shua");
		GameCanvas.dispatchMessage("\033shua");
		// A score of 96 fills the rival's bar, so the client loses the round.
		builder.send("s 96");
		Emulator.waitForPanel("你输了！");
		Emulator.press(-7);
		builder.send("con");
		builder.expect("<*>1 ");

		// the new round: the board shows again, and a bomb among the cleared cells takes a pair wherever it lies, for 3 points once
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// Standard error is captured so any exception the client prints can fail the test.
		System.setErr(new PrintStream(err, true));
		builder.send(map(built));
		final byte[] last = new byte[64];
		// -1 marks a cleared cell; only cells 0 to 3 hold tiles, a pair of 5 and a pair of 6.
		Arrays.fill(last, (byte) -1);
		last[0] = last[1] = 5;
		last[2] = last[3] = 6;
		builder.send(map(last));
		builder.send("<*> property:0,40,0,0,0,40,0,0,0,40,0,0,0,40,0,0,0,40,0,0,0,40,0,0,");
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				int left = 0;
				for (int i = 0; i < 64; i++)
					left += board.board[i] == -1 ? 0 : 1;
				// Two tiles left means exactly one pair was taken.
				return left == 2;
			}
		});
		// The pause gives a second removal or a panel time to appear before the checks.
		Thread.sleep(1000);
		assertNull(Emulator.top());
		assertFalse(err.toString(), err.toString().contains("Exception"));
		assertEquals(3, board.score);
		// 重排图案 again in this round
		final byte[] before = board.board.clone();
		GameCanvas.dispatchMessage("\033shua");
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return !Arrays.equals(before, board.board);
			}
		});
		builder.close();
		hall.stop();
	}

	private static void waitForBoard(final LlkBoard board, final byte[] cells) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Arrays.equals(board.board, cells);
			}
		});
	}

	private static String map(byte[] cells) {
		// Builds a map line of all 64 cells, each followed by a comma.
		StringBuffer s = new StringBuffer("<*> map:");
		for (int i = 0; i < 64; i++)
			s.append(cells[i]).append(',');
		return s.toString();
	}
}
