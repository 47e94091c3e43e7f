/*
 * Unit tests of BubbleRules on a Table whose two seats hold Sessions, with no sockets. onLine
 * returns true when the rules take a line and false when the hall should handle it. drain hands
 * back the lines queued for a session, so each assertion reads exactly what a player was sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import server.BubbleRules;
import server.Session;
import server.Table;

public class BubbleRulesTest {
	/**
	 * JUnit makes a new instance for each test, so every test starts with fresh rules, table and
	 * sessions.
	 */
	private final BubbleRules rules = new BubbleRules();
	private final Table table = new Table("pp", rules);
	private final Session a = Peer.seat(table, 0, "A", "12"), b = Peer.seat(table, 1, "B", "34");

	@Test
	public void onlyTheRivalsLinesAreRelayedUntilTheLoserSaysSo() {
		rules.begin();
		assertEquals(Arrays.asList("<*>1 34 B 100"), a.drain());
		assertEquals(Arrays.asList("<*>1 12 A 100"), b.drain());
		for (String line : new String[] { "f3", "s12", "t5", "map 0123999", "mag 9999999" })
			assertTrue(rules.onLine(a, line));
		assertEquals(Arrays.asList("<*>f3", "<*>s12", "<*>t5"), b.drain());
		assertTrue(a.drain().isEmpty());
		// t1 and t3 act on the own board: the hall drops them
		assertFalse(rules.onLine(a, "t1"));
		rules.onLine(b, "s4");
		rules.onLine(b, "lose");
		// The score line pairs the last s value from each side: 12 from a and 4 from b.
		assertEquals(Arrays.asList("<*>s4", "<*>score 你赢了! 12:4 是否再玩一局?", "<*>win"), a.drain());
		assertEquals(Arrays.asList("<*>score 你输了! 4:12 是否再玩一局?", "<*>lose"), b.drain());
		// the round is over: no more relays, and a late "~lose" still gets its answer
		rules.onLine(a, "f7");
		// After the round, f7 goes nowhere, and a's lose gets only the winner's score line, with
		// no "<*>win".
		rules.onLine(a, "lose");
		assertEquals(Arrays.asList("<*>score 你赢了! 12:4 是否再玩一局?"), a.drain());
		assertTrue(b.drain().isEmpty());
	}

	@Test
	public void aNewRoundNeedsBothAndTheOneLeftWaits() {
		rules.begin();
		a.drain();
		b.drain();
		rules.onLine(a, "lose");
		a.drain();
		b.drain();
		rules.onLine(a, "con");
		assertTrue(b.drain().isEmpty());
		rules.onLine(b, "con");
		assertEquals(Arrays.asList("<*>1 34 B 100"), a.drain());
		b.drain();
		rules.onLine(b, "f3");
		assertEquals(Arrays.asList("<*>f3"), a.drain());
		// the hall's lines pass on
		for (String line : new String[] { "end", "exit2", "K4", "cache K0", "say hi" })
			assertFalse(rules.onLine(a, line));
		// When a leaves, b gets a bare "<*>1", the start line with no rival.
		rules.onLeave(a);
		assertEquals(Arrays.asList("<*>1"), b.drain());
	}
}
