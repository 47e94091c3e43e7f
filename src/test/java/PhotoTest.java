/*
 * Drives the camera upload from the hall: menu rows lead to the camera Form, then a snapshot, a
 * name, a network choice and 发送, and the success panel is checked on both networks. It then checks
 * that 返回 closes the Player. A failed upload to an address with no path shows a 发送失败 form while
 * state is 0. With the server stopped, the failure form preselects index 1 and 放弃 returns to the
 * canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.Test;

public class PhotoTest {
	// the form on show once its title or first item's label holds s
	private static Form waitForForm(final String s) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				Displayable d = GameCanvas.currentDisplayable;
				return d instanceof Form && (d.getTitle() + ((Form) d).get(0).getLabel()).indexOf(s) >= 0;
			}
		});
		return (Form) GameCanvas.currentDisplayable;
	}

	// the listener of the form on show
	private static CommandListener listener() throws Exception {
		// Reads the form's listener through getCommandListener by reflection, so a soft-key press
		// can be faked by calling it directly.
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		return (CommandListener) listener.invoke(GameCanvas.currentDisplayable);
	}

	// as if the soft key labelled label were pressed on the form on show
	private static void command(String label) throws Exception {
		listener().commandAction(new Command(label, Command.OK, 1), GameCanvas.currentDisplayable);
	}

	// 个人设置 (the row after the nine games), 拍照上传: the camera's form
	private static void camera() throws Exception {
		for (int i = 0; i < 9; i++)
			Emulator.press(Emulator.keyFor(Canvas.DOWN));
		Emulator.fire();
		Emulator.waitForPanel("个人设置");
		Emulator.press(Emulator.keyFor(Canvas.DOWN));
		Emulator.press(Emulator.keyFor(Canvas.DOWN));
		Emulator.fire();
		waitForForm("拍照");
	}

	// a snapshot named mypic, network n chosen
	private static void choose(int network) throws Exception {
		camera();
		command("拍照");
		((TextField) waitForForm("命名").get(0)).setString("abc");
		command("确定");
		((TextField) waitForForm("太短").get(0)).setString("mypic");
		command("确定");
		((ChoiceGroup) waitForForm("选择网络").get(0)).setSelectedIndex(network, true);
	}

	@Test
	public void aSnapshotIsSentDirectAndThroughTheGateway() throws Exception {
		server.HallServer hall = Emulator.startServer();
		Emulator.start();
		Emulator.loginAsGuest();
		choose(1);
		command("发送");
		Emulator.waitForPanel("照片发送成功");
		Emulator.press(-7);
		choose(0);
		command("发送");
		Emulator.waitForPanel("照片发送成功");
		Emulator.press(-7);

		// 返回 on the camera's form lets the camera go
		camera();
		// The form's listener is the PhotoUploader, whose player field holds the camera Player.
		Player camera = ((PhotoUploader) listener()).player;
		command("返回");
		assertEquals(Player.CLOSED, camera.getState());
		// an upload address with no path after the host is sent to "/", and its failure is told
		String photo = GameCanvas.getRecord("photo");
		// Swaps the saved upload address for one with only host and port, and restores it after
		// the failure.
		GameCanvas.putRecord("photo", "http://127.0.0.1:18080");
		choose(1);
		command("发送");
		waitForForm("发送失败");
		assertEquals(0, GameCanvas.state);
		command("放弃");
		GameCanvas.putRecord("photo", photo);

		choose(1);
		// Stopping the server after the network is chosen makes the send fail.
		hall.stop();
		command("发送");
		assertEquals(1, ((ChoiceGroup) waitForForm("发送失败").get(0)).getSelectedIndex());
		command("放弃");
		assertTrue(GameCanvas.currentDisplayable == GameCanvas.instance);
	}
}
