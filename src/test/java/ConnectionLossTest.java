/*
 * Cuts the server out from under a logged-in client and checks that the loss is reported, that the
 * hall's panel stays, and that a request made while the server is down is answered with the same
 * report. Once a new server runs, the client must go back through the cover and log in again
 * before the settings menu opens.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ConnectionLossTest {
	/**
	 * UP from the hall's first row reaches its last row, 个人设置.
	 */
	private static void chooseLast() throws Exception {
		Emulator.press(Emulator.keyFor(Canvas.UP));
		Emulator.fire();
	}

	@Test
	public void aLostServerIsReportedTheHallStaysAndTheUserLogsInAgain() throws Exception {
		server.HallServer hall = Emulator.startServer();
		Emulator.start();
		Emulator.loginAsGuest();
		// the socket's end is seen at once
		hall.stop();
		Emulator.waitForPanel("无法建立网络连接");
		Emulator.press(-7);
		// The panel left on top after dismissing the report is a multi-page one, as the hall's is.
		assertTrue(Emulator.top().multiPage);
		// 个人设置 while the server is down: the menu closed itself for the request and comes back
		chooseLast();
		Emulator.waitForPanel("无法建立网络连接");
		Emulator.press(-7);
		assertTrue(Emulator.top().multiPage);
		// the server is back: the new connection has not logged in, so the cover comes
		hall = Emulator.startServer();
		chooseLast();
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.scene instanceof CoverScreen;
			}
		});
		Emulator.fire();
		Emulator.waitForPanel("设置信息");
		Emulator.press(-7);
		Emulator.waitForPanel("幸运酒吧大厅");
		chooseLast();
		Emulator.waitForPanel("更换头像");
		hall.stop();
	}
}
