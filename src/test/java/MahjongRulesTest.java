/*
 * Tests the server's two-player mahjong rules with fixed decks and no network. player seats a
 * session and sends it its start line; deal sets the static deck, begins a hand and discards the
 * opening lines. A deck is the dealer a's 13 tiles, b's 13, then the wall in draw order. In these
 * tests "13" discards the tile just drawn, as the "-" lines echo it. The three tests cover a gang
 * and a self-drawn win, runs and an exhausted wall, and a player leaving mid-hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import server.MahjongRules;
import server.Session;
import server.Table;

public class MahjongRulesTest {
	private final MahjongRules rules = new MahjongRules();
	private final Table table = new Table("mj", rules);
	private final Session a = player(0, "A", "12"), b = player(1, "B", "34");

	private Session player(int seat, String name, String face) {
		Session s = Peer.seat(table, seat, name, face);
		rules.startLine(s, seat);
		return s;
	}

	// deals with deck first; each player's lines up to the dealer's draw are taken
	private void deal(String deck) {
		MahjongRules.deck = deck;
		rules.begin();
		a.drain();
		b.drain();
	}

	@Test
	public void aGangChosenFromThePickerThenASelfDrawnWin() {
		deal("AAAABBBBCCCDE" + "FGHJKLMNOPQRS" + "EC");
		// a wrong turn is no move
		assertTrue(rules.onLine(b, "13"));
		assertTrue(a.drain().isEmpty());
		rules.onLine(a, "g");
		// a holds four A and four B, so g returns a picker offering A and B.
		assertEquals(Arrays.asList("<*>kAB"), a.drain());
		rules.onLine(a, "gA");
		// The gang shows as |||A in a's melds, the drawn E joins the hand, and the next draw is C,
		// with h and g offered.
		assertEquals(Arrays.asList("<*>x|||A", "<*>BBBBCCCDEE", "<*>iChg"), a.drain());
		assertEquals(Arrays.asList("<*>y|||A", "<*>+"), b.drain());
		rules.onLine(a, "h");
		String tally = "|3,胡牌,1,自摸,1,门清,1";
		// The tally totals 3 from three items of 1; a is sent b's hand after n, and b is sent a's
		// hand after z.
		assertEquals(Arrays.asList("<*>nFGHJKLMNOPQRS" + tally, "<*>lhiz1 3 "), a.drain());
		assertEquals(Arrays.asList("<*>zCBBBBCCCDEE" + tally, "<*>lhiz1 -3 "), b.drain());
	}

	@Test
	public void runsKeepToOneSuitAndAnEmptyWallEndsTheHandDrawn() {
		// H I J and Q R S are no runs: b neither wins on J nor may take R but in P Q R
		deal("bbbcccdddeeef" + "HIMNOPQRSTUVV" + "JgRh");
		rules.onLine(a, "13");
		assertEquals(Arrays.asList("<*>-J", "<*>ig"), b.drain());
		rules.onLine(b, "13");
		assertEquals(Arrays.asList("<*>+", "<*>-g", "<*>iR"), a.drain());
		rules.onLine(a, "13");
		// After R is discarded, b is offered only PQR as a run, since QRS keeps to no single suit.
		assertEquals(Arrays.asList("<*>+", "<*>-R", "<*>mh;cPQR"), b.drain());
		rules.onLine(b, "c2QRS");
		// The refused run sends nothing.
		assertTrue(b.drain().isEmpty());
		rules.onLine(b, "c2PQR");
		// After the run b is sent v and a is sent w, both see the PQR meld, and b draws V.
		assertEquals(Arrays.asList("<*>v", "<*>xPQR|||", "<*>HIMNORSTUV", "<*>iV"), b.drain());
		assertEquals(Arrays.asList("<*>w", "<*>yPQR|||"), a.drain());
		// both discard what they draw until the wall of 136 - 26 tiles is used up
		Session[] p = { b, a };
		List<String> lines = null;
		// J, g and R were drawn; the pass that ends the hand draws none
		int draws = 2;
		for (int turn = 0; lines == null || !lines.get(lines.size() - 1).startsWith("<*>t"); turn = 1 - turn) {
			// When the last line drained was an offer starting with m, the reply puts an m line
			// before the discard.
			boolean offered = lines != null && lines.get(lines.size() - 1).startsWith("<*>m");
			rules.onLine(p[turn], offered ? "m\n13" : "13");
			lines = p[1 - turn].drain();
			draws++;
		}
		// The wall holds 136 - 26 = 110 tiles, and every one is drawn before the hand ends with t.
		assertEquals(110, draws);
		assertEquals(Arrays.asList("<*>score 双方不得分。总分 0:0", "<*>tbbbcccdddeeef"), lines.subList(lines.size() - 2, lines.size()));
		assertEquals(Arrays.asList("<*>score 双方不得分。总分 0:0", "<*>tHIMNORSTUV"), a.drain());
		// a new hand needs both
		rules.onLine(a, "con");
		assertTrue(b.drain().isEmpty());
		rules.onLine(b, "con");
		// With both con lines in, hand 2 starts with a score of 0.
		assertEquals("<*>lhiz2 0 ", a.drain().get(0));
	}

	@Test
	public void theOneLeftMidHandIsToldAndDealtAgainAfterHis再来() {
		// A null deck leaves the deal to the rules.
		deal(null);
		// the hall's lines pass on; 退出游戏 also closes this screen
		for (String line : new String[] { "end", "K4", "cache K0", "say hi", "exit2" })
			assertFalse(rules.onLine(a, line));
		// Only exit2 sends a line, xx, which closes the screen.
		assertEquals(Arrays.asList("<*>xx"), a.drain());
		rules.onLeave(b);
		// When b leaves mid-hand, a is sent u and then the waiting line.
		assertEquals(Arrays.asList("<*>u", "<*>1"), a.drain());
		Session c = player(1, "C", "56");
		rules.begin();
		// The new player's begin sends a nothing until a's own con.
		assertTrue(a.drain().isEmpty());
		rules.onLine(a, "con");
		// a's con deals hand 2 and tells a of the new rival C.
		assertEquals(Arrays.asList("<*>lhiz2 0 ", "<*>1 56 C"), a.drain().subList(0, 2));
		assertEquals("<*>lhiz2 0 ", c.drain().get(0));
	}
}
