/*
 * Plays a full Doudizhu round as seat 1 in the emulator, with two Peers in seats 2 and 3. The left
 * Peer wins the bid and plays its 20 cards one at a time, in sorted order apart from the last card
 * being played second. The test then checks the result, a new deal once all three are ready, a
 * round in which nobody bids, and leaving for the hall. bid() answers each bidding turn for
 * whichever seat it names, and waitForPhase polls the screen's phase.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DoudizhuTest {
	@Test
	public void threePlayersBidPlayARoundDealAgainAndLeave() throws Exception {
		server.HallServer hall = Emulator.startServer();
		Emulator.start();
		Emulator.loginAsGuest();
		final DoudizhuGame game = (DoudizhuGame) Emulator.chooseGame(2);
		Peer right = new Peer(), left = new Peer();
		right.send("play ddz");
		right.expect("<s>ddz/ddz.g 2");
		left.send("play ddz");
		left.expect("<s>ddz/ddz.g 3");
		String rightHand = right.expect("<*>2").substring(4);
		// The left seat's hand plus the bottom cards make the landlord's 20 cards, sorted so that
		// index 0 is the lowest card and the last index the highest.
		char[] cards = (left.expect("<*>2").substring(4) + left.expect("<*>3").substring(4)).toCharArray();
		Arrays.sort(cards);
		String lord = new String(cards);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return game.hand != null && game.bottomCards != null;
			}
		});
		assertEquals(1, game.localSeat);
		assertEquals(2, game.players[1].seat);
		assertEquals(3, game.players[2].seat);
		assertEquals(17, game.hand.length());

		// the left seat bids 3 and takes the bottom cards
		assertEquals("<*>533", bid(game, right, left, "33"));
		left.expect("<*>83");
		waitForPhase(game, 13);
		// 17 dealt cards plus 3 bottom cards make 20.
		assertEquals(20, game.players[2].cardCount);
		assertEquals(1, game.players[2].landlordMark);

		// a lower single is refused by the screen; the client passes
		left.send("5" + lord.charAt(0));
		waitForPhase(game, 11);
		Emulator.fire();
		Emulator.press('1');
		// FIRE and then '1' try a card the screen refuses. -7 clears that attempt, and '7' passes.
		assertEquals("牌面太小", game.statusText);
		Emulator.press(-7);
		Emulator.press('7');
		right.expect("<*>7");
		right.send("5");
		left.expect("<*>83");

		// the client beats the landlord's lowest card with its highest; the landlord answers
		left.send("5" + lord.charAt(lord.length() - 1));
		waitForPhase(game, 11);
		String card = game.hand.substring(0, 1);
		Emulator.press(Emulator.keyFor(Canvas.RIGHT));
		Emulator.fire();
		Emulator.press('1');
		// The card played must be the first character of the client's hand.
		assertEquals("<*>7" + card, right.expect("<*>7"));
		assertEquals("<*>6" + card, left.expect("<*>6"));
		right.send("5");
		left.expect("<*>7");
		left.send("5" + lord.charAt(1));
		for (int i = 2; i < lord.length() - 1; i++) {
			waitForPhase(game, 11);
			Emulator.press('7');
			right.expect("<*>7");
			right.send("5");
			left.expect("<*>83");
			left.send("5" + lord.charAt(i));
		}
		Emulator.waitForPanel("地主胜利");
		// The client played one card of its 17.
		assertEquals(16, game.hand.length());
		assertEquals(rightHand, game.rightPlayedCards);
		// The landlord's last play is lord[18], which is the single character before the final
		// index.
		assertEquals(lord.substring(lord.length() - 2, lord.length() - 1), game.leftPlayedCards);

		// 再来: a new deal once all three are ready
		Emulator.press(-7);
		right.send("91");
		left.send("91");
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return game.hand != null && game.hand.length() == 17;
			}
		});
		// nobody bids; 离开 brings the client to the hall
		assertEquals("<*>49", bid(game, right, left, "30"));
		Emulator.waitForPanel("没有人叫分");
		Emulator.press(-6);
		Emulator.waitForPanel("幸运酒吧大厅");
		assertNull(GameCanvas.scene);
		// The right seat is told that seat 1 has left, with a trailing 0.
		assertEquals("<*>A10", right.expect("<*>A"));
		hall.stop();
	}

	// Bids round from the first bidder: the left seat bids leftBid, the others pass (不叫). Returns the
	// line that ends the bidding.
	private static String bid(final DoudizhuGame game, Peer right, Peer left, String leftBid) throws Exception {
		String line = right.expect("<*>4");
		// The fifth character names the seat to bid, and 9 ends the bidding with no landlord. The
		// loop stops at the first line that is not a bidding turn.
		while (line.startsWith("<*>4") && line.charAt(4) != '9') {
			if (line.charAt(4) == '1') {
				// a tap on the right part of the drawn 不叫 button
				waitForPhase(game, 1);
				GameCanvas.instance.pointerPressed(148, 256);
				waitForPhase(game, 2);
			} else if (line.charAt(4) == '2')
				right.send("30");
			else
				left.send(leftBid);
			line = right.expect("<*>");
		}
		return line;
	}

	private static void waitForPhase(final DoudizhuGame game, final int phase) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return game.phase == phase;
			}
		});
	}
}
