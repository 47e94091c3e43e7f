/*
 * Drives the server's block battle rules with two raw Peers and no client. It checks which lines
 * are relayed with the "<*>" prefix, the result sent when a player tops out, a rematch once both
 * players ask, and the seat freed by a leaver.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BlockRulesTest {
	@Test
	public void attacksCrossTheFirstToTopOutLosesAndALeaverFreesTheSeat() throws Exception {
		server.HallServer hall = Emulator.startServer();
		Peer a = new Peer(), b = new Peer();
		a.send("play els");
		assertTrue(a.expect("<s>").startsWith("<s>els/els.g "));
		// The first player alone gets a bare "<*>1" with no rival listed.
		assertEquals("<*>1", a.next(2000));
		b.send("play els");
		assertTrue(a.expect("<*>1 ").endsWith(" 200 0 0"));
		b.expect("<*>1 ");

		// the height of a's own stack stays on the server
		a.send("<*> map:12");
		a.send("<*> add:1");
		a.send("<*>t 3");
		a.send("s 26");
		// b's first relayed line is add:1, which shows that a's map line was never relayed.
		assertEquals("<*> add:1", b.next(2000));
		assertEquals("<*>t 3", b.next(2000));
		assertEquals("<*>s 26", b.next(2000));
		// b tops out first; a's stack reaching the top after that changes nothing
		b.send("<*>lose");
		assertEquals("<*>score 你输了。得分 0 比 26。再玩一局?", b.next(2000));
		assertEquals("<*>lose", b.next(2000));
		assertEquals("<*>score 你赢了！得分 26 比 0。再玩一局?", a.next(2000));
		assertEquals("<*>win", a.next(2000));
		a.send("<*>lose");
		// Null after 300 ms shows that a's late top-out gets no answer.
		assertNull(a.next(300));
		assertNull(b.next(1));

		// another round once both ask for it
		a.send("con");
		// One "con" alone starts nothing.
		assertNull(a.next(300));
		b.send("con");
		a.expect("<*>1 ");
		b.expect("<*>1 ");
		// a leaves: b is told, its own top-out is still answered, and a newcomer takes the seat
		a.send("end");
		assertEquals("<*>x", a.next(2000));
		assertEquals("<*>Q", b.next(2000));
		b.send("<*>lose");
		assertEquals("<*>lose", b.next(2000));
		Peer c = new Peer();
		c.send("play els");
		c.expect("<*>1 ");
		b.expect("<*>1 ");
		hall.stop();
	}
}
