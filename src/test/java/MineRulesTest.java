/*
 * Tests the server's mine-finding rules with two sessions on one table and no network. Each begin
 * sends a the rival's name, and sends b the rival's name, a line listing 19 distinct mine cells
 * and a t1 turn line. Bomb lines are relayed to the rival, and a win line ends the round with
 * scores counted from the mines each bomb covered. Twenty random rounds make an edge-wrapping bomb
 * likely to be caught.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import server.MineRules;
import server.Session;
import server.Table;

public class MineRulesTest {
	private final MineRules rules = new MineRules();
	private final Table table = new Table("sl", rules);
	private final Session a = Peer.seat(table, 0, "A", "12"), b = Peer.seat(table, 1, "B", "34");

	@Test
	public void bombsCreditTheMinesAroundWithinTheBoardAndTheScoreTellsEach() {
		// random boards: over 20 rounds some mine lies where a wrapping bomb would reach
		for (int round = 0; round < 20; round++) {
			rules.begin();
			assertEquals("<*>1 34 B", a.drain().get(0));
			List<String> lines = b.drain();
			assertEquals(Arrays.asList("<*>1 12 A", "<*>t1"), Arrays.asList(lines.get(0), lines.get(2)));
			// substring(7) drops the seven-character "<*>m019" prefix, leaving the comma-separated
			// mine cells.
			List<String> mines = Arrays.asList(lines.get(1).substring(7).split(","));
			assertEquals(19, new HashSet<String>(mines).size());
			// bombs in a corner and on the left edge: nothing wraps to another row
			assertTrue(rules.onLine(a, "b7"));
			assertEquals(Arrays.asList("<*>b7"), b.drain());
			// onLine returns true for a bomb, and the bomb is not echoed back to its sender.
			assertTrue(a.drain().isEmpty());
			rules.onLine(b, "b56");
			assertEquals(Arrays.asList("<*>b56"), a.drain());
			int forA = count(mines, 6, 7, 14, 15), forB = count(mines, 48, 49, 56, 57);
			rules.onLine(a, "win");
			assertEquals(Arrays.asList("<*>score 你赢了! " + forA + ":" + forB + " 是否再玩一局?", "<*>win1"), a.drain());
			// Each side's score line puts its own count first.
			assertEquals(Arrays.asList("<*>score 你输了! " + forB + ":" + forA + " 是否再玩一局?", "<*>win1"), b.drain());
		}
	}

	@Test
	public void aNewRoundNeedsBothAndTheOneLeftWaits() {
		rules.begin();
		a.drain();
		b.drain();
		rules.onLine(a, "con");
		assertTrue(b.drain().isEmpty());
		rules.onLine(b, "con");
		// With both con lines in, a new board goes out; a's second line is the mine list.
		assertTrue(a.drain().get(1).startsWith("<*>m019"));
		b.drain();
		// the hall's lines pass on
		for (String line : new String[] { "end", "exit2", "K4", "cache K0", "dx" })
			assertFalse(rules.onLine(a, line));
		rules.onLeave(a);
		// The remaining player is sent "<*>1" and waits.
		assertEquals(Arrays.asList("<*>1"), b.drain());
	}

	private static int count(List<String> mines, int... cells) {
		int n = 0;
		for (int c : cells)
			n += mines.contains("" + c) ? 1 : 0;
		return n;
	}
}
