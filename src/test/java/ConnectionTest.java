/*
 * Starts the client with no server and checks that both the first-start network test and the login
 * fail with a report. The client must be left on the cover with nothing recorded, and after a
 * server starts, a second try must reach the hall.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConnectionTest {
	@Test
	public void unreachableServerIsReportedAndLoginCanBeTriedAgain() throws Exception {
		Emulator.start();
		Emulator.waitForPanel("服务条款");
		Emulator.press(-7);
		Emulator.fire();
		// the first-start network test fails too: reported, not recorded, and the user goes on
		Emulator.waitForPanel("网络测试未通过：网络A、网络B");
		// A failed network test must not write the ua_finish record.
		assertNull(GameCanvas.getRecord("ua_finish"));
		Emulator.press(-7);
		Emulator.waitForPanel("设置信息");
		Emulator.press(-7);
		Emulator.waitForPanel("无法建立网络连接");
		assertEquals(0, GameCanvas.state);
		assertTrue(GameCanvas.scene instanceof CoverScreen);
		Emulator.press(-7);
		// Closing the report must leave the overlay empty, with the cover still showing.
		assertEquals(0, GameCanvas.overlay.items.size());

		server.HallServer hall = Emulator.startServer();
		// FIRE on the cover's first row retries the guest login.
		Emulator.fire();
		Emulator.waitForPanel("设置信息");
		Emulator.press(-7);
		Emulator.waitForPanel("幸运酒吧大厅");
		hall.stop();
	}
}
