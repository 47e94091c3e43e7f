/*
 * Plays a bubble round as the emulated client against a Peer rival. Server lines are pushed
 * straight into GameCanvas.messages, and private fields are read through Emulator.field. The test
 * covers a clearing item, aiming, a nine-bubble pop, the board sent while cells are marked,
 * dropped bubbles from the rival's pops, the loss, a rematch and the return to the hall. Each step
 * waits for the run loop, either until a pushed message has been consumed or until drops and
 * timers fall back to zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BubbleTest {
	@Test
	public void aRoundPoppedAndLostThenAgainThenBackToTheHall() throws Exception {
		server.HallServer hall = Emulator.startServer();
		Emulator.start();
		Emulator.loginAsGuest();
		final BubbleGame game = (BubbleGame) Emulator.chooseGame(1);
		Peer rival = new Peer();
		rival.send("play pp");
		// The rival's seat line must show a two-digit face, a guest name and 100, then 0 0 5.
		assertTrue(rival.expect("<s>").matches("<s>pp/pp.g \\d\\d 游客\\d+ 100 0 0 5"));
		assertTrue(rival.expect("<*>").startsWith("<*>1 "));
		waitForState(game, 3);
		// the item that clears ten bubbles: 13 of the first board's 23 stay
		GameCanvas.messages.addElement("<*>xc");
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return !GameCanvas.messages.contains("<*>xc");
			}
		});
		assertEquals(13, bubbles(game));
		// LEFT and RIGHT turn the aimer
		Emulator.press(Emulator.keyFor(Canvas.LEFT));
		// Starting from 90, LEFT raises the angle to 96 and RIGHT brings it back, so each step is
		// 6.
		assertEquals(96, Emulator.field(game, "aimAngle"));
		Emulator.press(Emulator.keyFor(Canvas.RIGHT));
		assertEquals(90, Emulator.field(game, "aimAngle"));
		// a top row of the loaded colour: the shot straight up joins it and all nine pop
		int colour = ((int[]) Emulator.field(game, "loaded"))[0];
		// Eight top cells of the loaded colour, plus the shot, make the nine pops reported as f9.
		GameCanvas.messages.addElement("<*>map " + "88888888".replace('8', (char) ('0' + colour)));
		Emulator.fire();
		assertEquals("<*>f9", rival.expect("<*>"));
		assertEquals("<*>s9", rival.expect("<*>"));
		rival.send("s5");
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				// scores[1] holds the rival's score, which here is the 5 just sent.
				return ((int[]) Emulator.field(game, "scores"))[1] == 5;
			}
		});
		// cells a match marks (colour + 9) stay some frames before they clear: a board sent meanwhile
		// keeps one digit a cell, and tells them empty
		GameCanvas.messages.addElement("<*>map 01234012");
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				// Waiting for comboTimer to reach 0 ensures that no match is still marked before
				// the test marks cells itself.
				return !GameCanvas.messages.contains("<*>map 01234012") && (Integer) Emulator.field(game, "comboTimer") == 0;
			}
		});
		int[][] grid = (int[][]) Emulator.field(game, "grid");
		grid[0][1] += 9;
		grid[0][2] += 9;
		Method sendBoard = BubbleGame.class.getDeclaredMethod("sendBoard");
		sendBoard.setAccessible(true);
		// Holding the pending lock keeps the run loop from sending or adding lines between the
		// call and the check. The map line is the second-to-last line queued.
		synchronized (GameCanvas.pending) {
			sendBoard.invoke(game);
			assertEquals("map 09934012", GameCanvas.pending.elementAt(GameCanvas.pending.size() - 2));
		}
		// The marks are undone so that later play sees a plain board.
		grid[0][1] -= 9;
		grid[0][2] -= 9;
		// two pops of the rival at once: the second batch of drops waits for the first, and all five land
		rival.send("f3");
		rival.send("f2");
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return (Integer) Emulator.field(game, "dropCount") > 0;
			}
		});
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return !GameCanvas.messages.contains("<*>f2") && (Integer) Emulator.field(game, "dropCount") == 0;
			}
		});
		assertEquals(13, bubbles(game));
		// the rival's popped bubbles drop onto this board until they cross the line
		for (int i = 0; i < 30 && (Integer) Emulator.field(game, "state") == 3; i++) {
			rival.send("f7");
			Emulator.waitFor(new Emulator.Condition() {
				public boolean holds() throws Exception {
					return (Integer) Emulator.field(game, "dropCount") > 0 || (Integer) Emulator.field(game, "state") != 3;
				}
			});
			Emulator.waitFor(new Emulator.Condition() {
				public boolean holds() throws Exception {
					return (Integer) Emulator.field(game, "dropCount") == 0 && GameCanvas.state == 0;
				}
			});
		}
		// The rival wins with the 5 it scored.
		assertTrue(rival.expect("<*>score").startsWith("<*>score 你赢了! 5:"));
		assertEquals("<*>win", rival.expect("<*>"));
		Emulator.waitForPanel("你输了! ");
		// 再来: a new round once both say so
		Emulator.press(-7);
		rival.send("con");
		assertTrue(rival.expect("<*>").startsWith("<*>1 "));
		waitForState(game, 3);
		// 结束: back to the hall; the rival waits
		rival.send("lose");
		Emulator.waitForPanel("你赢了! ");
		// -6 is the other soft key, chosen here for 结束.
		Emulator.press(-6);
		Emulator.waitForPanel("幸运酒吧大厅");
		assertNull(GameCanvas.scene);
		assertEquals("<*>1", rival.expect("<*>1"));
		assertEquals("<*>Q", rival.expect("<*>"));
		hall.stop();
	}

	/**
	 * Counts the cells that are not -2 over 11 rows, where even rows have 8 cells and odd rows
	 * have 7.
	 */
	private static int bubbles(BubbleGame game) throws Exception {
		int n = 0;
		int[][] grid = (int[][]) Emulator.field(game, "grid");
		for (int row = 0; row < 11; row++)
			for (int col = 0; col < 8 - row % 2; col++)
				if (grid[row][col] != -2)
					n++;
		return n;
	}

	private static void waitForState(final BubbleGame game, final int state) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return (Integer) Emulator.field(game, "state") == state;
			}
		});
	}
}
