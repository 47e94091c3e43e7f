/*
 * Checks guest login: the hall shows as a multi-page panel with no scene, and both the usr and pwd
 * records start with the \037 marker. Clearing the loaded records and reloading them gives the
 * same usr, so the guest was written to the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest {
	@Test
	public void guestReachesTheHallAndIsKept() throws Exception {
		server.HallServer hall = Emulator.startServer();
		Emulator.start();
		Emulator.loginAsGuest();
		TextPanel grid = Emulator.top();
		assertTrue(grid.multiPage);
		assertNull(GameCanvas.scene);
		assertEquals('\037', GameCanvas.getRecord("usr").charAt(0));
		assertEquals('\037', GameCanvas.getRecord("pwd").charAt(0));
		// the guest is saved: a restart finds it
		String usr = GameCanvas.getRecord("usr");
		GameCanvas.records.removeAllElements();
		GameCanvas.loadRecords();
		assertEquals(usr, GameCanvas.getRecord("usr"));
		hall.stop();
	}
}
