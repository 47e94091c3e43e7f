/*
 * Unit tests of the server's Doudizhu rules at a table of three Sessions that have no connection.
 * Before each test, deal() runs begin() and parses every player's queued lines to find its hand,
 * the bottom cards and the first bidder. It then names the seats f, r and l in table order. send()
 * asserts that the rules take each line, and sent() drains a player's lines as one string for
 * exact comparison.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import server.DoudizhuRules;
import server.HallServer;
import server.Session;
import server.Table;

public class DoudizhuRulesTest {
	private final DoudizhuRules rules = new DoudizhuRules();
	private final Session[] players = new Session[3];
	private final String[] hands = new String[3];
	private String bottom;
	// the first bidder, the seat after it and the seat after that (table indexes)
	private int f, r, l;

	@Before
	public void deal() {
		HallServer.verbose = false;
		Table table = new Table("ddz", rules);
		for (int i = 0; i < 3; i++) {
			players[i] = new Session(null);
			players[i].name = "p" + i;
			players[i].face = "12";
			players[i].table = table;
			table.seats[i] = players[i];
		}
		rules.begin();
		for (int i = 0; i < 3; i++) {
			List<String> lines = players[i].drain();
			// Every player's lines list all three seats in order, and line i describes this
			// player's own seat.
			assertEquals("<*>1" + (i + 1) + "p" + i + ",12,17", lines.get(i));
			// After the three seat lines come the hand at index 3, the bottom cards at 4 and the
			// first bidder at 5, each after the four-character "<*>n" prefix.
			hands[i] = lines.get(3).substring(4);
			bottom = lines.get(4).substring(4);
			f = lines.get(5).charAt(4) - '1';
		}
		assertEquals(17, hands[f].length());
		assertEquals(3, bottom.length());
		r = (f + 1) % 3;
		l = (f + 2) % 3;
	}

	private void send(int seat, String line) {
		assertTrue(rules.onLine(players[seat], line));
	}

	private String sent(int seat) {
		return players[seat].drain().toString();
	}

	@Test
	public void biddingGoesRoundThenPlaysPassOnAndTwoPassesGiveTheLeadBack() {
		// a bid out of turn, or not above the best, is ignored
		send(r, "32");
		send(f, "32");
		send(r, "31");
		assertEquals("[<*>4" + (r + 1) + "2]", sent(l));
		send(r, "30");
		send(l, "30");
		// After both remaining passes, f is landlord at 2 and is told to lead.
		assertEquals("[<*>4" + (r + 1) + "2, <*>4" + (l + 1) + "0, <*>5" + (f + 1) + "2, <*>8" + (f + 1) + "]", sent(r));
		sent(l);
		sent(f);
		// the landlord holds the bottom cards; a card it does not hold, or a play out of turn, is ignored
		send(f, "5" + hands[r].charAt(0));
		send(r, "5" + hands[r].charAt(0));
		send(f, "5" + bottom.charAt(0));
		assertEquals("[<*>7" + bottom.charAt(0) + "]", sent(r));
		assertEquals("[<*>6" + bottom.charAt(0) + "]", sent(l));
		send(r, "5");
		assertEquals("[<*>7]", sent(l));
		send(l, "5");
		// After two passes the lead returns to f.
		assertEquals("[<*>6, <*>8" + (f + 1) + "]", sent(f));
	}

	@Test
	public void anEmptyHandEndsTheRoundAndAllThreeReadyDealAgain() {
		// A bid of 3 ends the bidding at once with f as landlord.
		send(f, "33");
		// 再来 counts only between rounds
		send(r, "91");
		// the stand-in leaves the patterns to the screens
		send(f, "6" + hands[f] + bottom);
		// With a bid of 3, the landlord scores +6 and each farmer -3.
		assertEquals("<*>score 本局结束\035地主胜利！\032你的得分：+6", players[f].drain().get(2));
		List<String> lines = players[r].drain();
		assertEquals("<*>score 本局结束\035地主胜利！\032你的得分：-3", lines.get(2));
		String[] result = hands.clone();
		result[f] = hands[f] + bottom;
		// The result lists the three hands in table order, with the landlord's hand holding its
		// bottom cards, followed by a trailing 3.
		assertEquals("<*>9" + (f + 1) + result[0] + "," + result[1] + "," + result[2] + ",3", lines.get(3));
		sent(l);
		send(f, "91");
		send(r, "91");
		// Each ready seat is announced to the others, and the third ready starts a new deal.
		assertEquals("[<*>A" + (f + 1) + "1, <*>A" + (r + 1) + "1]", sent(l));
		send(l, "91");
		assertTrue(sent(f).contains("<*>2"));
	}

	@Test
	public void aPlayerLeavingMidRoundIsReportedThenTheSeatIsFreed() {
		send(f, "92");
		// A mid-round leaver ends the round for the others, is shown as not ready, and frees its
		// seat.
		assertEquals("[<*>9" + (f + 1) + ", <*>A" + (f + 1) + "0, <*>Q]", sent(l));
		assertTrue(sent(f).startsWith("[<*>x, <jgg"));
		send(r, "92");
		assertEquals("[<*>A" + (r + 1) + "0, <*>Q]", sent(l));
	}
}
