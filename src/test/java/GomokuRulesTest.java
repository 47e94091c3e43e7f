/*
 * Exercises the server's gomoku rules directly on two Sessions from Peer.seat, with no network.
 * begin seats a and b at a fresh Table, starts a round and checks the start lines, which list each
 * player's face and name and then the round; only the side to move gets a D line. Each test then
 * feeds lines through onLine and compares what each session drains.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import server.GomokuRules;
import server.Session;
import server.Table;

public class GomokuRulesTest {
	private final GomokuRules rules = new GomokuRules();
	private final Session a = Peer.seat(null, 0, "A", "23"), b = Peer.seat(null, 1, "B", "45");


	/** a (id 1) and b (id 2) seated and the first round begun, their lines read. */
	private void begin() {
		Table table = new Table("wzq", rules);
		table.seats[0] = a;
		table.seats[1] = b;
		a.table = b.table = table;
		rules.begin();
		// Only a is sent D1, so a moves first in round 1.
		assertEquals(Arrays.asList("<*>C23,A,45,B,", "<*>E1", "<*>D1"), a.drain());
		assertEquals(Arrays.asList("<*>C45,B,23,A,", "<*>E1"), b.drain());
	}

	@Test
	public void movesOutOfTurnOrOnATakenPointAreRefusedAndFiveOnADiagonalWins() {
		begin();
		// A move sent out of turn produces no line for either side.
		rules.onLine(b, "Aaa");
		assertEquals(0, a.drain().size() + b.drain().size());
		rules.onLine(a, "Agg");
		assertEquals(Arrays.asList("<*>Agg1"), a.drain());
		// a's stone at gg is echoed to both with colour 1, and b alone is sent D2, passing the
		// turn.
		assertEquals(Arrays.asList("<*>Agg1", "<*>D2"), b.drain());
		// gg is already taken, so b's move there is dropped and b keeps the turn.
		rules.onLine(b, "Agg");
		assertEquals(0, a.drain().size() + b.drain().size());
		// black's anti-diagonal c+r = 12 through gg, the winning stone between ei and gg
		String[] black = { "Aei", "Aie", "Ahf", "Afh" }, white = { "Aaa", "Aab", "Aac", "Aad" };
		for (int i = 0; i < 4; i++) {
			rules.onLine(b, white[i]);
			rules.onLine(a, black[i]);
		}
		// gg, four white and four black stones make the 9 stones in the score line, and F1 names
		// colour 1 as the winner.
		List<String> end = Arrays.asList("<*>Afh1", "<*>score ，共下9子。", "<*>F1");
		// a has one more line than b earlier in its queue, so the same three closing lines start
		// one index later.
		assertEquals(end, a.drain().subList(11, 14));
		assertEquals(end, b.drain().subList(10, 13));
		// After the win, further moves produce nothing.
		rules.onLine(b, "Amm");
		assertEquals(0, a.drain().size() + b.drain().size());
	}

	@Test
	public void giveUpLosesAnotherRoundSwapsColoursAndWhenOneQuitsBothGoToTheHall() {
		begin();
		rules.onLine(a, "giveup");
		assertEquals(Arrays.asList("<*>score ，共下0子。", "<*>F2x"), b.drain());
		rules.onLine(a, "con");
		// One con alone does not start a round.
		assertEquals(0, b.drain().size());
		rules.onLine(b, "con");
		// In round 2 b, not a, is sent D2, so the side that opened round 1 now waits.
		assertEquals(Arrays.asList("<*>score ，共下0子。", "<*>F2x", "<*>C23,A,45,B,", "<*>E2"), a.drain());
		assertEquals(Arrays.asList("<*>C45,B,23,A,", "<*>E2", "<*>D2"), b.drain());
		// When b quits, b is sent x, a is sent Q and then a hall line, and a is taken off the
		// table.
		rules.onLine(b, "quit");
		assertEquals("<*>x", b.drain().get(0));
		List<String> lines = a.drain();
		assertEquals("<*>Q", lines.get(0));
		assertEquals("<jgg(g:a)>", lines.get(1).substring(0, 10));
		assertNull(a.table);
	}
}
