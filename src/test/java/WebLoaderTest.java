/*
 * Follows the portal row, two DOWN presses from the cover, through 设置信息 to the greeting page,
 * first as a guest and then after usr and pwd records are written. Finally it builds a WebLoader
 * on an address that fails to load and expects a 访问失败 panel.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WebLoaderTest {
	@Test
	public void portalRowShowsTheGuestPageThenTheAccountPage() throws Exception {
		server.HallServer hall = Emulator.startServer();
		Emulator.start();
		Emulator.waitForPanel("服务条款");
		Emulator.press(-7);
		Emulator.press(Emulator.keyFor(Canvas.DOWN));
		Emulator.press(Emulator.keyFor(Canvas.DOWN));
		Emulator.fire();
		Emulator.waitForPanel("设置信息");
		Emulator.press(-7);
		Emulator.waitForPanel("您好，游客。");
		Emulator.press(-7);

		// as an account login leaves them
		GameCanvas.putRecord("usr", "alice");
		GameCanvas.putRecord("pwd", "pw123");
		Emulator.fire();
		Emulator.waitForPanel("设置信息");
		Emulator.press(-7);
		Emulator.waitForPanel("欢迎您，alice。");
		Emulator.press(-7);

		// a page that does not load is reported
		Vector urls = new Vector();
		urls.addElement("http://127.0.0.1:18080/none");
		new WebLoader(urls, null, 1, 0);
		Emulator.waitForPanel("访问失败");
		hall.stop();
	}
}
