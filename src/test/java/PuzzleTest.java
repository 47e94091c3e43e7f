/*
 * Plays the xxl puzzle from the client, as game 8 after a guest login, against a Peer rival. It
 * reads the board through reflection, taps and keys a swap that makes a row, sends attacks and
 * then a winning 30. After 再来 and con it plays a second round and leaves with 结束, checking that
 * the rival gets <*>1 and <*>Q.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PuzzleTest {
	@Test
	public void aRoundLostThenAnotherThenBackToTheHall() throws Exception {
		server.HallServer hall = Emulator.startServer();
		Emulator.start();
		Emulator.loginAsGuest();
		final PuzzleBattleScreen game = (PuzzleBattleScreen) Emulator.chooseGame(8);
		Peer rival = new Peer();
		rival.send("play xxl");
		rival.expect("<s>xxl/xxl.g ");
		assertTrue(rival.expect("<*>").startsWith("<*>1 "));
		waitForPlay(game);
		// a board of the kinds the start line gives, none in a row yet
		Gem[][] tiles = (Gem[][]) Emulator.field(game, "tiles");
		// Copies each tile's kind into kinds, which swapMakingARow later searches; every kind must
		// be below 6.
		int[][] kinds = new int[8][8];
		for (int c = 0; c < 8; c++)
			for (int r = 0; r < 8; r++)
				assertTrue((kinds[c][r] = tiles[c][r].kind) < 6);
		assertEquals(6, game.tileKinds);
		assertFalse(row(kinds));
		// a tap beside the board leaves the cursor on it
		Emulator.tap(208, 100);
		assertEquals(5, Emulator.field(game, "cursorCol"));
		// a swap that makes a row clears it, and the rival hears of the score
		int move = swapMakingARow(kinds);
		// Taps the cell of the move at column move / 16 and row move / 2 % 8, on 22-pixel cells
		// from (43, 77); move 37, for example, is column 2, row 2, tapped at (87, 121).
		Emulator.tap(43 + move / 16 * 22, 77 + move / 2 % 8 * 22);
		if (game.state == 2)
			Emulator.fire();
		// The arrow for the move's direction makes the swap: RIGHT for an even move, DOWN for an
		// odd one.
		Emulator.press(Emulator.keyFor(move % 2 == 0 ? Canvas.RIGHT : Canvas.DOWN));
		assertTrue(Integer.parseInt(rival.expect("<*>s ").substring(5)) > 0);
		// the rival's attacks: a second time stop lengthens the first
		rival.send("t 1");
		rival.send("t 1");
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return (Integer) Emulator.field(game, "timeStopTimer") < 0;
			}
		});
		assertTrue((Boolean) Emulator.field(game, "timeStopped"));
		// two volleys of six grenades: each starts again at the first of the nine slots
		for (int volley = 0; volley < 2; volley++) {
			for (int i = 0; i < 6; i++)
				rival.send("t 7");
			Emulator.waitFor(new Emulator.Condition() {
				public boolean holds() throws Exception {
					return (Boolean) Emulator.field(game, "projectilesActive")
							&& (Integer) Emulator.field(game, "projectileCount") == 5;
				}
			});
			// every slot idle (paint clears the flag for a moment while it moves them)
			Emulator.waitFor(new Emulator.Condition() {
				public boolean holds() throws Exception {
					int[] offsets = (int[]) Emulator.field(game, "projectileOffsets");
					for (int i = 0; i < offsets.length; i++)
						if (offsets[i] != 500)
							return false;
					return !(Boolean) Emulator.field(game, "projectilesActive");
				}
			});
		}

		rival.send("s 30");
		Emulator.waitForPanel("你输了! ");
		assertTrue(rival.expect("<*>score ").startsWith("<*>score 你赢了! 30:"));
		assertEquals("<*>win", rival.expect("<*>"));
		// 再来: a new round once both say so
		Emulator.press(-7);
		rival.send("con");
		rival.expect("<*>1 ");
		waitForPlay(game);
		rival.send("s 30");
		Emulator.waitForPanel("你输了! ");
		// 结束: back to the hall; the rival waits
		Emulator.press(-6);
		Emulator.waitForPanel("幸运酒吧大厅");
		assertNull(GameCanvas.scene);
		assertEquals("<*>1", rival.expect("<*>1"));
		assertEquals("<*>Q", rival.expect("<*>"));
		hall.stop();
	}

	private static void waitForPlay(final PuzzleBattleScreen game) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return game.state == 2;
			}
		});
	}

	// the first swap of a cell with its right (even) or lower (odd) neighbour that makes a row:
	// (col * 8 + row) * 2 + direction
	private static int swapMakingARow(int[][] k) {
		// Tries all 128 moves, where m = (col * 8 + row) * 2 + direction; m = 37 is cell (2, 2)
		// with direction 1, so its neighbour is (2, 3) below. Each swap is made on k, tested with
		// row and undone, so k is unchanged whichever move is returned.
		for (int m = 0; m < 128; m++) {
			int c = m / 16, r = m / 2 % 8, c2 = c + 1 - m % 2, r2 = r + m % 2;
			if (c2 > 7 || r2 > 7)
				continue;
			int t = k[c][r];
			k[c][r] = k[c2][r2];
			k[c2][r2] = t;
			boolean made = row(k);
			k[c2][r2] = k[c][r];
			k[c][r] = t;
			if (made)
				return m;
		}
		throw new AssertionError("no swap makes a row");
	}

	private static boolean row(int[][] k) {
		// Line i is checked both ways: column i through k[i][j-2..j] and row i through
		// k[j-2..j][i], true on three equal kinds in a row.
		for (int i = 0; i < 8; i++)
			for (int j = 2; j < 8; j++)
				if (k[i][j] == k[i][j - 1] && k[i][j] == k[i][j - 2] || k[j][i] == k[j - 1][i] && k[j][i] == k[j - 2][i])
					return true;
		return false;
	}
}
