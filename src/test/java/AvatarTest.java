/*
 * Walks the client from the hall grid to the avatar picker, picks a face, and checks that the face
 * comes back from the server in a confirmation panel. It then opens the picker again and confirms
 * without a choice, which must bring a refusal panel. Both parts share open(), which returns the
 * picker only once it is on top of the overlay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class AvatarTest {
	// 个人设置 (the row after the nine games), 更换头像, then 帅哥头像 from its sub-menu
	private static AvatarPicker open() throws Exception {
		// The hall's nine game rows come first, so nine DOWN presses land on the settings row.
		for (int i = 0; i < 9; i++)
			Emulator.press(Emulator.keyFor(Canvas.DOWN));
		Emulator.fire();
		TextPanel me = Emulator.waitForPanel("个人设置");
		Emulator.fire();
		assertEquals("帅哥头像", ((TextLine) me.subPanel.items.elementAt(0)).text);
		Emulator.fire();
		// The picker is added by the run loop, so the top overlay item is polled until it is an
		// AvatarPicker.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.overlay.items.size() > 0
						&& GameCanvas.overlay.items.lastElement() instanceof AvatarPicker;
			}
		});
		return (AvatarPicker) GameCanvas.overlay.items.lastElement();
	}

	@Test
	public void theChosenFaceIsSentAndShown() throws Exception {
		server.HallServer hall = Emulator.startServer();
		Emulator.start();
		Emulator.loginAsGuest();
		AvatarPicker picker = open();
		assertEquals("帅哥头像", picker.title);
		Emulator.press('5');
		Emulator.press(-7);
		// A result greater than zero also requires the face markup to follow some leading text in
		// the panel.
		assertTrue(Emulator.text(Emulator.waitForPanel("您的新头像")).indexOf("{@14}") > 0);

		// 确定 with no face chosen
		Emulator.press(-7);
		open();
		Emulator.press(-7);
		Emulator.waitForPanel("您没有选择头像");
		hall.stop();
	}
}
