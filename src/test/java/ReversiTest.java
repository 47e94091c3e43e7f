/*
 * Plays reversi as white on the client against a black Peer: black joins hb first, the client
 * picks game 3, and black checks the seat line built from the client's avatar and name. Black's
 * moves go as lines; white's are tapped once myTurn is set, and each tap must reach black. After
 * 32:0, 再来 resets the board, and the client leaves when black sends end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ReversiTest {
	// colour, column, row of each move: white passes before black's last move; black wins 32:0
	static final String GAME = "b45 w53 b52 w35 b25 w42 b41 w51 b22 w40 b62 w64 b61 w63 b32 w31 b60 w50 b21 w30 b20 "
			+ "w72 b74 w73 b71 w23 b13 b55";

	@Test
	public void whitePlaysARoundWithTheStandInThenAnotherAndLeavesWhenBlackDoes() throws Exception {
		Emulator.startServer();
		Emulator.start();
		Emulator.loginAsGuest();
		Peer black = new Peer();
		black.send("play hb");
		black.expect("<*>1");
		final GomokuScreen screen = (GomokuScreen) Emulator.chooseGame(3);
		assertEquals("<*>1 " + screen.avatarIds[0] / 9 + screen.avatarIds[0] % 9 + " " + screen.playerNames[0] + " 1",
				black.expect("<*>1 "));
		String[] moves = GAME.split(" ");
		for (int i = 0; i < moves.length; i++) {
			String place = "<*> place " + moves[i].charAt(1) + "," + moves[i].charAt(2);
			if (moves[i].charAt(0) == 'b') {
				black.send(place);
				// Black sends <*> over after each of its moves that a white move follows and after
				// its last, but not after b13, where white passes.
				if (i + 1 == moves.length || moves[i + 1].charAt(0) == 'w')
					black.send("<*> over");
				continue;
			}
			Emulator.waitFor(new Emulator.Condition() {
				public boolean holds() {
					return screen.myTurn;
				}
			});
			if (i == 1) {
				assertEquals(1, screen.board[36]); // black's first move turned (4,4)
				tap(0, 0); // refused: nothing is sent
			}
			tap(moves[i].charAt(1) - '0', moves[i].charAt(2) - '0');
			assertEquals(place, black.expect("<*> place"));
		}
		assertEquals("<*>score 你赢了！黑棋32子，白棋0子。", black.expect("<*>score"));
		assertEquals("<*>win", black.expect("<*>"));
		Emulator.waitForPanel("你输了！黑棋32子，白棋0子。");

		Emulator.press(-7); // 再来
		black.send("con");
		black.expect("<*>1 ");
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return !screen.gameOver;
			}
		});
		assertEquals(0, screen.board[19]);
		assertFalse(screen.myTurn); // white waits for black's first move

		black.send("end");
		black.expect("<*>x");
		Emulator.waitForPanel("对方退出");
		Emulator.press(-7); // 结束
		Emulator.waitForPanel("幸运酒吧大厅");
		assertNull(GameCanvas.scene);
	}

	private static void tap(int column, int row) throws Exception {
		// Cells are 22 pixels wide from (32, 71), and adding 11 taps the centre; column 5, row 3,
		// for example, is tapped at (153, 148).
		Emulator.tap(32 + 22 * column + 11, 71 + 22 * row + 11);
	}
}
