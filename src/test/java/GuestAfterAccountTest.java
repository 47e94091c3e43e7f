/*
 * Checks that guest login after an account login still yields a guest, and that the guest keeps
 * one id across restarts. restart imitates a fresh start: it clears the overlay and the loaded
 * records, reloads them from the store, queues the rule line and waits for the cover scene. The
 * cover's preselected row is checked each time, showing which login it remembers.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GuestAfterAccountTest {
	private static void restart() throws Exception {
		// the records are read from the store, the cover made anew with nothing over it
		GameCanvas.overlay.items.removeAllElements();
		GameCanvas.records.removeAllElements();
		GameCanvas.loadRecords();
		// The queued line is what brings the cover back, which toTheCover then waits for.
		GameCanvas.messages.addElement("<rule1");
		toTheCover();
	}

	private static void toTheCover() throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.scene instanceof CoverScreen;
			}
		});
	}

	@Test
	public void guestLoginAfterAnAccountIsAGuestWhoKeepsHisId() throws Exception {
		server.HallServer hall = Emulator.startServer();
		Emulator.start();
		Emulator.waitForPanel("服务条款");
		Emulator.press(-7);
		toTheCover();
		Emulator.press(Emulator.keyFor(Canvas.DOWN));
		Emulator.fire();
		Emulator.waitForPanel("设置信息");
		Emulator.press(-7);
		// Account name and password are typed into the two prompts in that order.
		Emulator.input("eve3");
		Emulator.input("pw1");
		Emulator.waitForPanel("幸运酒吧大厅");

		restart();
		// After an account login the cover preselects row 1; UP moves to row 0, the guest login.
		assertEquals(1, ((CoverScreen) GameCanvas.scene).selected);
		Emulator.press(Emulator.keyFor(Canvas.UP));
		Emulator.fire();
		Emulator.waitForPanel("设置信息");
		Emulator.press(-7);
		Emulator.waitForPanel("幸运酒吧大厅");
		String guest = GameCanvas.getRecord("usr");
		// A guest's usr record starts with the \037 marker.
		assertEquals('\037', guest.charAt(0));

		// the guest's id is kept: 游客登录 again logs in with it
		restart();
		// After a guest login the cover preselects row 0, so FIRE alone logs in as the guest
		// again.
		assertEquals(0, ((CoverScreen) GameCanvas.scene).selected);
		Emulator.fire();
		Emulator.waitForPanel("设置信息");
		Emulator.press(-7);
		Emulator.waitForPanel("幸运酒吧大厅");
		assertEquals(guest, GameCanvas.getRecord("usr"));
		hall.stop();
	}
}
