/*
 * Starts the client with no records and checks the terms panel: kind 4, with 进入 and 退出 as options.
 * Then -7 leaves an empty overlay and a CoverScreen at row 0, where UP wraps to row 5 and two DOWN
 * presses wrap through 0 to 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
	@Test
	public void newUserAcceptsTermsAndMovesOverTheCoverRows() throws Exception {
		Emulator.start();
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Emulator.top() != null;
			}
		});
		TextPanel terms = Emulator.top();
		assertEquals(4, terms.kind);
		assertTrue(Emulator.text(terms).startsWith("服务条款"));
		assertEquals("进入", terms.optionLabels[1]);
		assertEquals("退出", terms.optionLabels[3]);

		Emulator.press(-7);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.scene instanceof CoverScreen;
			}
		});
		assertEquals(0, GameCanvas.overlay.items.size());
		CoverScreen cover = (CoverScreen) GameCanvas.scene;
		assertEquals(0, cover.selected);
		Emulator.press(Emulator.keyFor(Canvas.UP));
		assertEquals(5, cover.selected);
		Emulator.press(Emulator.keyFor(Canvas.DOWN));
		Emulator.press(Emulator.keyFor(Canvas.DOWN));
		assertEquals(1, cover.selected);
	}
}
