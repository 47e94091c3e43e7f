/*
 * Unit tests of DoudizhuGame's hand logic, made by setting its public fields directly: a refused
 * bomb, the hint after a new deal, and a result whose left hand is empty. Only the last test needs
 * the emulator, because the result line is read by the run loop from GameCanvas.messages.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Image;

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
		// The play is refused as too small, so roundScore must stay at 3 rather than change as it
		// would for a bomb.
		game.handlePointer(40, 256);
		assertEquals("牌面太小", game.statusText);
		assertEquals(3, game.roundScore);
	}

	@Test
	public void aNewHandDropsTheLastRoundsHint() {
		DoudizhuGame game = new DoudizhuGame();
		game.players[0] = new PlayerSlot();
		// the round ended on a rival's quit while a single king was hinted
		game.suggestedPattern = "1e";
		Vector lines = new Vector();
		lines.addElement("<*>2GHs");
		// The deal line must clear the old hint, or the next hint could start from 1e.
		game.processMessages(lines);
		// a pair of 3s on the table: the hint is the pair of aces
		game.phase = 11;
		game.lastPattern = "2o";
		game.handlePointer(100, 256);
		// Against a pair of 3s the hint must be 2d, and the card at index 1 is selected as part of
		// it.
		assertEquals("2d", game.suggestedPattern);
		assertEquals(1, game.selected[1]);
	}

	@Test
	public void aResultWhereTheLeftSeatHoldsNoCardsIsDrawn() throws Exception {
		Emulator.start();
		DoudizhuGame game = new DoudizhuGame();
		game.localSeat = 1;
		for (int i = 0; i < 3; i++)
			game.players[i] = new PlayerSlot();
		// seat 3, on the left, went out: its hand in the result is empty
		GameCanvas.messages.addElement("<*>score 本局结束");
		// The result line's hands are separated by commas, and the third one is empty.
		GameCanvas.messages.addElement("<*>93KLMN,s,,3");
		Emulator.waitForPanel("本局结束");
		assertEquals("s", game.rightPlayedCards);
		assertEquals("", game.leftPlayedCards);
		// Painting must not fail when the left hand is an empty string.
		game.paint(Image.createImage(240, 320).getGraphics());
	}
}
