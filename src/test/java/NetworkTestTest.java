/*
 * Walks a first start through the terms panel to 设置信息 and checks that the network test ran once.
 * The hall's hosts stay unset, the records ua_ed0, ua_ed1 and ua_finish survive a reload, and the
 * version string gains a fifth token.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NetworkTestTest {
	@Test
	public void firstStartTestsBothNetworksOnceAndKeepsTheResult() throws Exception {
		server.HallServer hall = Emulator.startServer();
		Emulator.start();
		Emulator.waitForPanel("服务条款");
		Emulator.press(-7);
		Emulator.fire();
		Emulator.waitForPanel("设置信息");
		// the test leaves the hall's hosts to the first request
		assertNull(GameCanvas.hosts);
		// a restart finds the test done, also by the version's fifth token
		GameCanvas.records.removeAllElements();
		GameCanvas.loadRecords();
		assertNotNull(GameCanvas.getRecord("ua_ed0"));
		assertNotNull(GameCanvas.getRecord("ua_ed1"));
		assertNotNull(GameCanvas.getRecord("ua_finish"));
		String version = GameCanvas.instance.getVersion(null);
		String fifth = version.substring(version.lastIndexOf('.') + 1);
		// The fifth token must be longer than ten characters and begin with 1, so a version ending
		// in .1 alone fails.
		assertTrue(version.startsWith("2.1.0.8.") && fifth.length() > 10 && fifth.charAt(0) == '1');
		hall.stop();
	}
}
