/*
 * Drives the client's in-game menu at a mine-finding table against a scripted Peer rival. The
 * @BeforeClass setup starts the server and the emulator, logs in as a guest, opens game 7, seats
 * the rival and waits for the game's state to reach 3, so both tests share one static table.
 * NAME_ASCENDING ordering makes the chat test run before the leave test, which ends the table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu (record gameS1) at a table of the mine-finding duel, the rival a Peer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
	/**
	 * Static because the setup runs once for the class and both tests talk to the same rival.
	 */
	static Peer rival;
	static MineGame game;

	@BeforeClass
	public static void seated() throws Exception {
		Emulator.startServer();
		Emulator.start();
		Emulator.loginAsGuest();
		game = (MineGame) Emulator.chooseGame(7);
		rival = new Peer();
		rival.send("play sl");
		rival.expect("<*>t1");
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return game.state == 3;
			}
		});
	}

	// the soft key's menu, then row n of it
	private static void menu(int n) throws Exception {
		Emulator.press(-6);
		// The soft key must have opened a panel of kind 31 before the DOWN presses walk its rows;
		// otherwise the presses would land on the board.
		assertEquals(31, Emulator.top().kind);
		for (int i = 0; i < n; i++)
			Emulator.press(Emulator.keyFor(Canvas.DOWN));
		Emulator.fire();
	}

	@Test
	public void aChatLineReachesTheRival() throws Exception {
		// Row 0 opens a panel of ready-made lines; firing on 你好 sends it, the rival gets it with ！
		// appended, and the client keeps it in record K0.
		menu(0);
		Emulator.waitForPanel("你好");
		Emulator.fire();
		assertTrue(rival.expect("<*> tip:").endsWith("：你好！"));
		assertTrue(GameCanvas.getRecord("K0").startsWith("<menu(s)(x:say )>"));

		menu(1);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.currentDisplayable instanceof Form;
			}
		});
		((TextField) ((Form) GameCanvas.currentDisplayable).get(0)).setString("加油");
		// The OK command is handed to the overlay directly, so no key press is needed to submit
		// the typed line.
		GameCanvas.overlay.commandAction(new Command("确定", Command.OK, 1), GameCanvas.currentDisplayable);
		assertTrue(rival.expect("<*> tip:").endsWith("：加油"));

		// A line said by the rival must end up as the last entry of the game's tip queue.
		rival.send("say 来吧");
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return game.tipQueue.size() > 0 && game.tipQueue.lastElement().toString().endsWith("：来吧");
			}
		});
	}

	@Test
	public void leavingTakesThePlayerBackToTheHall() throws Exception {
		// Row 5 leaves the table: the hall panel shows, the scene is cleared and the rival is sent
		// Q.
		menu(5);
		Emulator.waitForPanel("幸运酒吧大厅");
		assertNull(GameCanvas.scene);
		assertEquals("<*>Q", rival.expect("<*>Q"));
	}
}
