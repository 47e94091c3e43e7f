import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DoudizhuGameTest {
	@Test
	public void aBombThatIsRefusedLeavesTheRoundScore() {
		DoudizhuGame game = new DoudizhuGame();
		game.phase = 11;
		// four kings and a 3 against a bomb of aces
		game.hand = "KLMNs";
		game.selected = new byte[] { 1, 1, 1, 1, 0 };
		game.cursor = 4;
		game.lastPattern = "5d";
		game.roundScore = 3;
		game.handlePointer(40, 256);
		assertEquals("牌面太小", game.statusText);
		assertEquals(3, game.roundScore);
	}
}
