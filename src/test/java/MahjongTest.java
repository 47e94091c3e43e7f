/*
 * Plays mahjong end to end as game 6 against a Peer with fixed decks set on the static deck field.
 * The client deals first and discards its drawn c; the rival pengs it and then discards b, which
 * the client wins on. A second hand, dealt after both send con, exercises the gang picker and tap
 * discards. The rival's exit2 then shows the concede panel, and the soft key returns the client to
 * the hall.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MahjongTest {
	@Test
	public void aDiscardPengedThenWonThenAgainAndTheRivalConcedes() throws Exception {
		// this screen deals (waits on b); the rival holds cc b; the wall gives c, then d
		server.MahjongRules.deck = "ABCDEFGHIJKLb" + "MNOPQRSTUVbcc" + "cd";
		server.HallServer hall = Emulator.startServer();
		Emulator.start();
		Emulator.loginAsGuest();
		final MahjongScreen game = (MahjongScreen) Emulator.chooseGame(6);
		Peer rival = new Peer();
		rival.send("play mj");
		rival.expect("<s>mj2/mj2.g ");
		// The rival's whole dealt hand comes in one line.
		assertEquals("<*>MNOPQRSTUVbcc", rival.expect("<*>M"));
		drawn(game, 'c');
		assertEquals("ABCDEFGHIJKLb", game.handString);
		// the drawn c goes to this river; the rival may 碰 it
		Emulator.fire();
		assertEquals("<*>-c", rival.expect("<*>-"));
		assertEquals("<*>md;p", rival.expect("<*>"));
		rival.send("p");
		// After the peng the rival is sent v, its meld x|c||, its hand of ten, and the b shown
		// after i.
		for (String line : new String[] { "<*>v", "<*>x|c||", "<*>MNOPQRSTUV", "<*>ib" })
			assertEquals(line, rival.expect("<*>"));
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				// The client must show the c meld in the rival's sets and its own discard river
				// empty, since the c was taken.
				return game.peerMeldSets != null && "c".equals(game.peerMeldSets[1]) && game.selfDiscards[0].length() == 0;
			}
		});
		// 10 is the length of the rival's listed hand, MNOPQRSTUV.
		assertEquals(10, game.peerHandCount);
		// the rival's b completes this hand: 胡
		rival.send("13");
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				// The win is offered when the fourth action button is h.
				return game.actionButtons != null && "h".equals(game.actionButtons[3]);
			}
		});
		Emulator.press(Emulator.keyFor(Canvas.DOWN));
		// The rival is sent zz, the client's hand and a tally totalling 2.
		assertEquals("<*>zzABCDEFGHIJKLb|2,胡牌,1,门清,1", rival.expect("<*>z"));
		Emulator.waitForPanel("本局共2台");
		// The winning b is kept as the drawn tile.
		assertEquals('b', game.drawnTile);
		// 再来 from both: a new hand, where this screen may gang A or B, then draws C and g
		server.MahjongRules.deck = "AAAABBBBCCCDE" + "FGHJKLMNOPQRS" + "ECh" + "g";
		Emulator.press(-7);
		rival.send("con");
		rival.expect("<*>1 ");
		// The client draws E while holding four A and four B, so a gang is available.
		drawn(game, 'E');
		// 杠 opens the picker; a tap on its second line chooses B
		Emulator.press(Emulator.keyFor(Canvas.UP));
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return game.pendingChoices != null;
			}
		});
		Emulator.tap(120, 172);
		// The picker's second line chose B, shown to the rival as a |||B meld.
		assertEquals("<*>y|||B", rival.expect("<*>y|"));
		// with 杠 offered again, a tap on the drawn C discards it
		drawn(game, 'C');
		Emulator.tap(230, 290);
		assertEquals("<*>-C", rival.expect("<*>-"));
		rival.send("13");
		drawn(game, 'g');
		// right of the hand's last tile nothing is chosen; two taps on the first discard it
		Emulator.tap(220, 290);
		Emulator.tap(220, 290);
		Emulator.tap(65, 290);
		Emulator.tap(65, 285);
		assertEquals("<*>-A", rival.expect("<*>-"));
		// the rival leaves: this screen is told he conceded; 结束 goes back to the hall
		rival.send("exit2");
		// exit2 sends xx, and the client shows that the rival conceded.
		rival.expect("<*>xx");
		Emulator.waitForPanel("对方认输了");
		Emulator.press(-6);
		Emulator.waitForPanel("幸运酒吧大厅");
		assertNull(GameCanvas.scene);
		hall.stop();
	}

	// waits until the screen plays a hand and holds tile as drawn
	private static void drawn(final MahjongScreen game, final char tile) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return game.drawnTile == tile && game.screenState == 0;
			}
		});
	}
}
