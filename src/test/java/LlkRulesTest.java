/*
 * Tests the server's tile-matching rules with two sessions on one table and no network. The first
 * test checks that score and attack lines pass unchanged to the rival until a score of 96 ends the
 * round with score, lose and win lines, after which lines are dropped. The second test checks
 * that, of the map and property lines, only the builder's second board in a round is forwarded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import server.LlkRules;
import server.Session;
import server.Table;

public class LlkRulesTest {
	private final LlkRules rules = new LlkRules();
	private final Table table = new Table("llk", rules);
	private final Session a = Peer.seat(table, 0, "A", "12"), b = Peer.seat(table, 1, "B", "34");

	@Test
	public void scoresAndAttacksGoToTheRivalOnlyUntilTheFirstFullBar() {
		rules.begin();
		// a's start line ends in 0 and b's in 1, marking a as the builder.
		assertEquals(Arrays.asList("<*>1 34 B 0 0"), a.drain());
		assertEquals(Arrays.asList("<*>1 12 A 0 1"), b.drain());
		// onLine returns true for lines the rules handle themselves.
		assertTrue(rules.onLine(a, "s 3"));
		assertTrue(rules.onLine(a, "<*>t 4"));
		assertEquals(Arrays.asList("<*>s 3", "<*>t 4"), b.drain());
		assertTrue(a.drain().isEmpty());
		rules.onLine(b, "s 96");
		// 96 ends the round: each side is told the score as 3 to 96 from its own side, then lose
		// or win.
		assertEquals(Arrays.asList("<*>s 96", "<*>score 你输了！得分3比96，是否再玩一局?", "<*>lose"), a.drain());
		assertEquals(Arrays.asList("<*>score 你赢了！得分96比3，是否再玩一局?", "<*>win"), b.drain());
		// the round is over: nothing more goes over and nobody wins twice
		rules.onLine(a, "s 96");
		rules.onLine(a, "<*>t 1");
		assertTrue(b.drain().isEmpty() && a.drain().isEmpty());
		// A score that is not a number makes onLine return false.
		assertFalse(rules.onLine(a, "s x"));
	}

	@Test
	public void onlyTheBuildersNewBoardGoesOverOnceARound() {
		rules.begin();
		a.drain();
		b.drain();
		// the builder's old board, the rival's own, the new board, then a reshuffle
		for (String board : new String[] { "old", "b", "new", "shuffled" }) {
			Session from = board.equals("b") ? b : a;
			rules.onLine(from, "<*> map:" + board);
			rules.onLine(from, "<*> property:" + board);
		}
		assertEquals(Arrays.asList("<*> map:new", "<*> property:new"), b.drain());
		assertTrue(a.drain().isEmpty());
		// the rival leaves; the builder answers its waiting line with the old board too, before the next round
		rules.onLeave(b);
		// The remaining builder is sent "<*>1" and waits.
		assertEquals(Arrays.asList("<*>1"), a.drain());
		rules.begin();
		b.drain();
		for (String board : new String[] { "waiting", "old", "next" })
			rules.onLine(a, "<*> map:" + board);
		// After a leave, the builder's answer to the waiting line and its old board are both
		// dropped; only the third board goes over.
		assertEquals(Arrays.asList("<*> map:next"), b.drain());
	}
}
