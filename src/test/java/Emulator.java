/*
 * Runs the client MIDlet in a headless MicroEmulator inside the test JVM, and drives it through
 * key presses, taps and form commands as a user would. Every action waits on the client's static
 * GameCanvas state, such as frame, keyCode, pointerX, state and overlay, until the run loop has
 * taken it. waitFor polls a Condition every 20 ms and gives up after 30 seconds. The server
 * helpers start the HallServer in the same JVM, and the panel helpers read the text of the top
 * overlay panel.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

/**
 * Test helper: starts the suite's first MIDlet in MicroEmulator without a window (records in
 * memory, so each test JVM is a new user) and drives it as a user would.
 */
public final class Emulator {
	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Starts Heart and waits until the run loop has taken its first pass. */
	public static void start() throws Exception {
		// The headless property has to be set before MicroEmulator starts, so that it opens no
		// window.
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml",
				"--appclassloader", "system", "Heart" });
		waitFor(new Condition() {
			public boolean holds() {
				// frame > 1 means the run loop has finished at least one full pass.
				return GameCanvas.instance != null && GameCanvas.overlay != null && GameCanvas.frame > 1;
			}
		});
	}

	/** Starts the stand-in server in this JVM on the ports the "list" resource names. */
	public static server.HallServer startServer() throws Exception {
		server.HallServer.verbose = false;
		server.HallServer hall = new server.HallServer();
		hall.start(18081, 18080, 18082);
		return hall;
	}

	/** From the terms page to the hall as a guest: 进入, 游客登录, the settings page's 确定. */
	public static void loginAsGuest() throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return top() != null;
			}
		});
		press(-7);
		waitFor(new Condition() {
			public boolean holds() {
				return GameCanvas.scene instanceof CoverScreen;
			}
		});
		fire();
		waitForPanel("设置信息");
		press(-7);
		waitForPanel("幸运酒吧大厅");
	}

	/** Waits for the input form; with entered, types it and presses 确定. Returns the form's field. */
	public static TextField input(String entered) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return GameCanvas.currentDisplayable instanceof Form;
			}
		});
		// The form's first item is assumed to be its TextField. The OK command is sent straight to
		// the overlay's command handler.
		TextField field = (TextField) ((Form) GameCanvas.currentDisplayable).get(0);
		if (entered != null) {
			field.setString(entered);
			GameCanvas.overlay.commandAction(new Command("确定", Command.OK, 1), GameCanvas.currentDisplayable);
		}
		return field;
	}

	/** Chooses the game in row index of the hall grid; returns its screen once it is created. */
	public static GameScreen chooseGame(int index) throws Exception {
		// Each DOWN moves one row of the hall grid, so index presses reach row index.
		for (int i = 0; i < index; i++)
			press(keyFor(Canvas.DOWN));
		fire();
		waitFor(new Condition() {
			public boolean holds() {
				return GameCanvas.scene != null;
			}
		});
		return GameCanvas.scene;
	}

	/** Waits until the top panel's text holds s; returns that panel. */
	public static TextPanel waitForPanel(final String s) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				// State 0 is also required, so a panel that is still showing while the client is
				// busy does not count.
				return GameCanvas.state == 0 && top() != null && text(top()).indexOf(s) >= 0;
			}
		});
		return top();
	}

	public static void waitFor(Condition c) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** Presses a key and waits until a pass of the run loop has taken it. */
	public static void press(int key) throws Exception {
		// Both key events are sent at once. The run loop resets keyCode to -1000 when it has taken
		// the key, and two more frames let the key's effects finish.
		GameCanvas.instance.keyPressed(key);
		GameCanvas.instance.keyReleased(key);
		waitFor(new Condition() {
			public boolean holds() {
				return GameCanvas.keyCode == -1000;
			}
		});
		int frame = GameCanvas.frame;
		while (GameCanvas.frame < frame + 2)
			Thread.sleep(10);
	}

	/** Taps at x, y and waits until the run loop has taken it. */
	public static void tap(int x, int y) throws Exception {
		GameCanvas.instance.pointerPressed(x, y);
		waitFor(new Condition() {
			public boolean holds() {
				return GameCanvas.pointerX == -1;
			}
		});
	}

	/** A field of a screen that has no accessor. */
	public static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so fields inherited from a
		// superclass are not found.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	public static int keyFor(int gameAction) {
		return GameCanvas.instance.getKeyCode(gameAction);
	}

	public static void fire() throws Exception {
		press(keyFor(Canvas.FIRE));
	}

	/** The panel on top of the overlay, or null. */
	public static TextPanel top() {
		// Casts the last overlay item to TextPanel.
		return GameCanvas.overlay.items.size() == 0 ? null : (TextPanel) GameCanvas.overlay.items.lastElement();
	}

	/** The text of a panel's lines, markup and all. */
	public static String text(TextPanel panel) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < panel.items.size(); i++)
			s.append(((TextLine) panel.items.elementAt(i)).text).append('\n');
		return s.toString();
	}
}
