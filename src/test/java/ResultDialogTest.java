/*
 * Checks the result dialog after the rival leaves. The rival's lose gives this player a 你赢了
 * dialog, and its exit2 brings 对方退出, which -6 dismisses. Once a new rival starts the next round
 * (state 3), no panel may be on top.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResultDialogTest {
	@Test
	public void aResultDialogThatTheRivalsLeavingReplacedStaysClosedInTheNextRound() throws Exception {
		server.HallServer hall = Emulator.startServer();
		Emulator.start();
		Emulator.loginAsGuest();
		final BubbleGame game = (BubbleGame) Emulator.chooseGame(1);
		Peer rival = new Peer();
		rival.send("play pp");
		rival.expect("<*>1 ");
		rival.send("lose");
		Emulator.waitForPanel("你赢了! ");
		// the rival leaves before this player answers; this one waits at the table
		rival.send("exit2");
		Emulator.waitForPanel("对方退出");
		Emulator.press(-6);
		Peer next = new Peer();
		next.send("play pp");
		next.expect("<*>1 ");
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return (Integer) Emulator.field(game, "state") == 3;
			}
		});
		assertNull(Emulator.top());
		hall.stop();
	}
}
