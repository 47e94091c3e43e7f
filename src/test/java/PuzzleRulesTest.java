/*
 * Runs PuzzleRules at a two-seat xxl table whose Sessions have no socket, reading what each would
 * receive with drain(). It checks the start line and the round's opening lines. Scores and attacks
 * must reach only the rival, a score of 30 must end the round with one result each, and a new
 * round must need both con lines. It also checks which lines the rules decline.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import server.PuzzleRules;
import server.Session;
import server.Table;

public class PuzzleRulesTest {
	private final PuzzleRules rules = new PuzzleRules();
	private final Table table = new Table("xxl", rules);
	/**
	 * Peer.seat puts A at seat 0 and B at seat 1 directly, so begin can run without any login.
	 */
	private final Session a = Peer.seat(table, 0, "A", "12"), b = Peer.seat(table, 1, "B", "34");

	@Test
	public void scoresAndAttacksReachTheRivalAloneAndTheTargetEndsTheRound() {
		assertEquals("<s>xxl/xxl.g 12 A 30 0 0 6", rules.startLine(a, 0));
		rules.begin();
		assertEquals(Arrays.asList("<*>1 34 B 30"), a.drain());
		assertEquals(Arrays.asList("<*>1 12 A 30"), b.drain());
		// Each handled line returns true and reaches B prefixed with <*>; A hears nothing of its
		// own lines.
		assertTrue(rules.onLine(a, "s 12"));
		assertTrue(rules.onLine(a, "t 3"));
		assertEquals(Arrays.asList("<*>s 12", "<*>t 3"), b.drain());
		assertTrue(a.drain().isEmpty());
		rules.onLine(b, "s 30");
		assertEquals(Arrays.asList("<*>s 30", "<*>score 你输了! 12:30 是否再玩一局?", "<*>lose"), a.drain());
		assertEquals(Arrays.asList("<*>score 你赢了! 30:12 是否再玩一局?", "<*>win"), b.drain());
		// the round is over: a late score or attack goes nowhere
		assertTrue(rules.onLine(a, "s 30"));
		assertTrue(rules.onLine(a, "t 1"));
		assertTrue(a.drain().isEmpty());
		assertTrue(b.drain().isEmpty());
	}

	@Test
	public void aNewRoundNeedsBothAndTheOneLeftWaits() {
		// before the rival sits, a score reaches no one and ends nothing
		rules.onLine(a, "s 30");
		assertTrue(a.drain().isEmpty());
		rules.begin();
		a.drain();
		b.drain();
		rules.onLine(a, "con");
		assertTrue(b.drain().isEmpty());
		rules.onLine(b, "con");
		assertEquals(Arrays.asList("<*>1 34 B 30"), a.drain());
		b.drain();
		// the hall's lines, and lines the screen never sends, pass on
		for (String line : new String[] { "end", "exit2", "K4", "cache K0", "t 9", "s x", "s 1234567" })
			assertFalse(rules.onLine(a, line));
		// Leaving sends the one left a bare <*>1.
		rules.onLeave(a);
		assertEquals(Arrays.asList("<*>1"), b.drain());
	}
}
