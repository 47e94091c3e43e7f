/*
 * Plays the mine-finding duel end to end as game 7 against a Peer. startRound reads the rival's
 * start lines and the 19 mines, then waits for the client's state 3. Round one: the client digs
 * ten mines, keeping the turn, and wins 10:0. Round two: a miss passes the turn, the rival finds
 * ten and wins, and the soft key returns to the hall while the rival waits. A third table checks
 * that a bomb on a found mine keeps it found, and that "<*>e" leaves one hall panel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MineTest {
	@Test
	public void twoRoundsWonAndLostThenBackToTheHall() throws Exception {
		server.HallServer hall = Emulator.startServer();
		Emulator.start();
		Emulator.loginAsGuest();
		MineGame game = (MineGame) Emulator.chooseGame(7);
		Peer rival = new Peer();
		rival.send("play sl");
		rival.expect("<s>sl/sl.g 2 ");
		String[] mines = startRound(rival, game);
		// each find keeps the turn and reaches the rival alone
		for (int i = 0; i < 10; i++) {
			dig(Integer.parseInt(mines[i]));
			// Each find is relayed to the rival with no turn line, so the client keeps the turn.
			assertEquals("<*>d" + mines[i], rival.expect("<*>"));
		}
		assertEquals("<*>score 你输了! 0:10 是否再玩一局?", rival.expect("<*>"));
		assertEquals("<*>win1", rival.expect("<*>"));
		Emulator.waitForPanel("你赢了! 10:0");
		Emulator.press(-7);
		rival.send("con");
		mines = startRound(rival, game);
		int miss = 0;
		while (Arrays.asList(mines).contains("" + miss))
			miss++;
		dig(miss);
		assertEquals("<*>d" + miss, rival.expect("<*>"));
		// The miss hands the turn to the rival with t2.
		assertEquals("<*>t2", rival.expect("<*>"));
		for (int i = 0; i < 10; i++)
			rival.send("d" + mines[i]);
		rival.send("win");
		Emulator.waitForPanel("你输了! 0:10");
		// The board value and mark count show the rival's ten finds; won stays false.
		assertEquals(12, ((int[]) Emulator.field(game, "board"))[Integer.parseInt(mines[0])]);
		assertEquals(10, ((int[]) Emulator.field(game, "markCounts"))[1]);
		assertFalse((Boolean) Emulator.field(game, "won"));
		// 结束: back to the hall; the rival stays and waits
		Emulator.press(-6);
		Emulator.waitForPanel("幸运酒吧大厅");
		assertNull(GameCanvas.scene);
		assertEquals("<*>1", rival.expect("<*>1"));
		// The rival is sent "<*>1" to wait, then Q as the client leaves.
		assertEquals("<*>Q", rival.expect("<*>"));

		// the server's "<*>e" sends "end" once: one hall grid comes back
		game = (MineGame) Emulator.chooseGame(7);
		mines = startRound(rival, game);
		// the bomb fired on a mine just found keeps it found
		int mine = Integer.parseInt(mines[0]);
		dig(mine);
		assertEquals("<*>d" + mine, rival.expect("<*>"));
		// KEY_NUM1 fires a bomb at the cursor, which still rests on the mine just found.
		Emulator.press(Canvas.KEY_NUM1);
		assertEquals("<*>b" + mine, rival.expect("<*>"));
		assertEquals(11, ((int[]) Emulator.field(game, "board"))[mine]);
		GameCanvas.messages.addElement("<*>e");
		Emulator.waitForPanel("幸运酒吧大厅");
		Thread.sleep(1000);
		// After a pause, exactly one hall panel is in the overlay.
		assertEquals(1, GameCanvas.overlay.items.size());
		hall.stop();
	}

	// the rival and this screen meet; returns the mines once the screen plays
	private static String[] startRound(Peer rival, final MineGame game) throws Exception {
		assertTrue(rival.expect("<*>").startsWith("<*>1 "));
		// substring(7) drops the seven-character "<*>m019" prefix, leaving 19 mine cells.
		String[] mines = rival.expect("<*>m019").substring(7).split(",");
		assertEquals(19, mines.length);
		assertEquals("<*>t1", rival.expect("<*>"));
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return game.state == 3;
			}
		});
		return mines;
	}

	// taps cell c of the board
	private static void dig(int c) throws Exception {
		// Cells are 22 pixels apart, 8 to a row, from (43, 112); cell 10, for example, is column
		// 2, row 1, tapped at (87, 134).
		Emulator.tap(43 + c % 8 * 22, 112 + c / 8 * 22);
	}
}
