/*
 * Plays gomoku end to end as game 4 against a Peer. The client moves first and lays stones at gg,
 * hg, ig, jg and kg along one row while the rival answers along row a, so the fifth stone wins
 * with F1. Pressing the soft key and then any key returns to the hall and tells the rival Q.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GomokuTest {
	@Test
	public void twoPlayersPlayToFiveInARowAndTheWinnerLeaves() throws Exception {
		server.HallServer hall = Emulator.startServer();
		Emulator.start();
		Emulator.loginAsGuest();
		final GomokuScreen2 me = (GomokuScreen2) Emulator.chooseGame(4);
		// setSelfInfo read the start line at its fixed offsets
		assertEquals(1, me.myId);
		assertEquals("游客" + GameCanvas.getRecord("usr").substring(2), me.names[0]);
		Peer rival = new Peer();
		rival.send("play wzq");
		assertEquals("<*>E1", rival.expect("<*>E"));
		for (int k = 0; k < 5; k++) {
			Emulator.waitFor(new Emulator.Condition() {
				public boolean holds() throws Exception {
					// myTurn is private, so it is read by reflection on each poll.
					Field turn = GomokuScreen2.class.getDeclaredField("myTurn");
					turn.setAccessible(true);
					return turn.getBoolean(me) && me.timeLeft < 600;
				}
			});
			// After the first stone, one RIGHT step moves the cursor to the next letter, matching
			// the 'g' + k the rival expects.
			if (k > 0)
				Emulator.press(Emulator.keyFor(Canvas.RIGHT));
			Emulator.fire();
			rival.expect("<*>A" + (char) ('g' + k) + "g1");
			if (k < 4) {
				rival.expect("<*>D2");
				// The rival answers at aa, ba, ca, da, never blocking the row.
				rival.send("A" + (char) ('a' + k) + "a");
			}
		}
		assertEquals("<*>F1", rival.expect("<*>F"));
		Emulator.waitForPanel("你赢了");
		// 结束, then any key: back to the hall, and the rival is told
		Emulator.press(-6);
		Emulator.press(Canvas.KEY_NUM1);
		Emulator.waitForPanel("幸运酒吧大厅");
		assertNull(GameCanvas.scene);
		rival.expect("<*>Q");
		hall.stop();
	}
}
