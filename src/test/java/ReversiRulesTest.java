/*
 * Exercises the hb rules with two Peers and no client: seat makes black join first and white
 * second, and leave sends end and waits for <*>x. One test checks that out-of-turn,
 * turning-nothing and occupied moves are dropped and only the legal 3,2 is relayed. The other
 * plays GAME to its end and checks the result, that a repeated win -1 brings nothing, and that a
 * new round starts only after both send con.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReversiRulesTest {
	// column and row of each move, black first: white wins 20:0
	static final String GAME = "32 22 23 24 25 53 54 26 13 03 42 52 62 55 35 71";

	@BeforeClass
	public static void startServer() throws Exception {
		Emulator.startServer();
	}

	@Test
	public void movesOutOfTurnOrOnIllegalSquaresAreNotRelayed() throws Exception {
		Peer[] p = seat();
		p[1].send("<*> place 5,3"); // legal for white, but black moves first
		p[0].send("<*> place 0,0"); // turns nothing
		p[0].send("<*> place 3,3"); // taken
		p[0].send("<*> place 3,2");
		assertEquals("<*> place 3,2", p[1].next(5000));
		assertNull(p[0].next(300));
		leave(p);
	}

	@Test
	public void theResultComesOnceNeitherCanMoveAndAnotherRoundWhenBothAsk() throws Exception {
		Peer[] p = seat();
		String[] moves = GAME.split(" ");
		for (int i = 0; i < moves.length; i++) {
			String place = "<*> place " + moves[i].charAt(0) + "," + moves[i].charAt(1);
			// With 16 moves the last, index 15, is white's, so p[1] reports; the result then waits
			// for black's win -1 after that move.
			if (i + 1 == moves.length)
				p[1].send("<*> win -1"); // the last mover reports the end before its move
			p[i % 2].send(place);
			assertEquals(place, p[1 - i % 2].next(5000));
		}
		p[0].send("<*> win -1");
		assertEquals("<*>score 你输了！黑棋0子，白棋20子。", p[0].next(5000));
		assertEquals("<*>lose", p[0].next(5000));
		assertEquals("<*>score 你赢了！黑棋0子，白棋20子。", p[1].next(5000));
		assertEquals("<*>win", p[1].next(5000));
		p[1].send("<*> win -1");
		p[1].send("con");
		assertNull(p[0].next(300)); // no second result, no round for one 再来
		p[0].send("con");
		p[0].expect("<*>1 ");
		p[1].expect("<*>1 ");
		leave(p);
	}

	/** Two new players at a table: black first, then white. */
	private static Peer[] seat() throws Exception {
		Peer black = new Peer(), white = new Peer();
		black.send("play hb");
		black.expect("<*>1");
		white.send("play hb");
		black.expect("<*>1 ");
		white.expect("<*>1 ");
		return new Peer[] { black, white };
	}

	private static void leave(Peer[] p) throws Exception {
		for (int i = 0; i < 2; i++) {
			p[i].send("end");
			p[i].expect("<*>x");
			p[i].close();
		}
	}
}
