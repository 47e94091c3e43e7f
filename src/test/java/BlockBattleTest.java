/*
 * Plays a block battle as the emulated client against a Peer that stands in for the rival, with
 * the server running in this JVM. The test checks the waiting state, then the piece rules, by
 * calling private methods through reflection before the rival joins. It then covers a rising
 * garbage row, the win panel, a rematch, and the rival leaving. The set and check helpers reach
 * private members by reflection, and waitForState polls the public state field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BlockBattleTest {
	@Test
	public void twoPlayersPlayARoundThenAnotherThenLeave() throws Exception {
		server.HallServer hall = Emulator.startServer();
		Emulator.start();
		Emulator.loginAsGuest();
		final BlockBattleScreen screen = (BlockBattleScreen) Emulator.chooseGame(0);
		String me = screen.playerNames[0];
		assertNotNull(me);
		// State 100 is the waiting state the screen holds before a rival joins.
		assertEquals(100, screen.state);
		// keys while the rival is awaited leave the program running
		Emulator.press(Emulator.keyFor(Canvas.UP));
		Emulator.fire();

		// the piece rules, while the rival is awaited: a special piece takes the effect drawn for it,
		// not the first one drawn for its shape
		Method load = BlockBattleScreen.class.getDeclaredMethod("loadShapeGrid", int[][][].class);
		load.setAccessible(true);
		set(screen, "specialCellIndex", 0);
		load.invoke(screen, (Object) screen.altShapes2);
		set(screen, "specialCellIndex", 3);
		load.invoke(screen, (Object) screen.altShapes2);
		assertEquals(14, ((int[][][]) Emulator.field(screen, "currentGrid"))[0][2][2]);
		// its special cell, the right end of its lowest row, meets a block like any other cell:
		// moving right, turning, and where it appears
		set(screen, "pieceCol", 4);
		set(screen, "pieceRow", 5);
		set(screen, "rotation", 0);
		// With the piece at row 5, column 4, in rotation 0, each block is placed where the special
		// cell would meet it: after a shift right, after a turn, and where the piece is now.
		assertFalse(check(screen, 7, 7, "canShiftPiece"));
		assertFalse(check(screen, 6, 5, "canRotatePiece"));
		assertTrue(check(screen, 7, 6, "hasCollision"));

		Peer rival = new Peer();
		rival.send("play els");
		// The rival's start line must list this player with 200 0 0 after some prefix, so the
		// index must be past zero.
		assertTrue(rival.expect("<*>1 ").indexOf(" " + me + " 200 0 0") > 0);
		waitForState(screen, 1);
		assertNotNull(screen.playerNames[1]);
		// the rival clears two rows at once: a garbage row rises in this well
		rival.send("<*> add:1");
		// Row 18, columns 1 to 10, counts as holding the garbage row once at least five of its
		// cells are filled.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				int filled = 0;
				for (int col = 1; col < 11; col++)
					if (screen.board[18][col] != 0)
						filled++;
				return filled >= 5;
			}
		});
		rival.send("s 26");
		rival.send("<*>lose");
		// The 26 in the win panel is the score the rival sent with "s 26".
		Emulator.waitForPanel("你赢了！得分 0 比 26");
		assertTrue(screen.won);

		// 再来 on both sides
		Emulator.press(-7);
		rival.send("con");
		rival.expect("<*>1 ");
		waitForState(screen, 1);
		// the rival leaves; 结束 takes this player back to the hall
		rival.send("end");
		Emulator.waitForPanel("对方退出");
		Emulator.press(-7);
		Emulator.waitForPanel("幸运酒吧大厅");
		// A null scene means the game screen is gone and the hall is showing.
		assertNull(GameCanvas.scene);
		hall.stop();
	}

	private static void set(BlockBattleScreen screen, String name, int value) throws Exception {
		Field field = BlockBattleScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		field.setInt(screen, value);
	}

	// with a block at row, col of the well, the answer of the piece's check named (moving right for canShiftPiece)
	private static boolean check(BlockBattleScreen screen, int row, int col, String name) throws Exception {
		boolean shift = name.equals("canShiftPiece");
		Method method = shift ? BlockBattleScreen.class.getDeclaredMethod(name, int.class) : BlockBattleScreen.class.getDeclaredMethod(name);
		method.setAccessible(true);
		screen.board[row][col] = 3;
		boolean answer = (Boolean) (shift ? method.invoke(screen, 2) : method.invoke(screen));
		screen.board[row][col] = 0;
		return answer;
	}

	private static void waitForState(final BlockBattleScreen screen, final int state) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return screen.state == state;
			}
		});
	}
}
