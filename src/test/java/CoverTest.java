/*
 * Exercises the cover screen with no server: choosing and persisting the network, a tap that lands
 * on the last pixel line of a row, account input checks, and the help page. The emulator is
 * started once for the class, so each test has to close its panels and leave the cover showing for
 * the next one. row() moves the selection and chooses a row, and settings() passes the failed
 * network test and the settings page that come before the account form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** The cover screen's own jobs, answered by the overlay without a server. */
public class CoverTest {
	@BeforeClass
	public static void toTheCover() throws Exception {
		Emulator.start();
		Emulator.waitForPanel("服务条款");
		Emulator.press(-7);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.scene instanceof CoverScreen;
			}
		});
	}

	/**
	 * Presses DOWN until the cover's selected row is n, then chooses that row.
	 */
	private static void row(int n) throws Exception {
		while (((CoverScreen) GameCanvas.scene).selected != n)
			Emulator.press(Emulator.keyFor(Canvas.DOWN));
		Emulator.fire();
	}

	// with no server the first-start network test fails and says so before the settings page
	private static void settings() throws Exception {
		Emulator.waitForPanel("网络测试未通过");
		Emulator.press(-7);
		Emulator.waitForPanel("设置信息");
		Emulator.press(-7);
	}

	@Test
	public void theChosenNetworkIsKeptAcrossARestart() throws Exception {
		row(3);
		TextPanel menu = Emulator.waitForPanel("请选择网络");
		// The network menu opens with its cursor on entry 2, and one UP picks 网络B, which is
		// settingLevel 1.
		assertEquals(2, menu.cursor);
		Emulator.press(Emulator.keyFor(Canvas.UP));
		Emulator.fire();
		Emulator.waitForPanel("您当前的连接方式是网络B");
		assertEquals(1, GameCanvas.settingLevel);
		Emulator.press(-7);
		// The in-memory records are cleared and reloaded, so the check below reads what was stored
		// rather than what was already in the list.
		GameCanvas.records.removeAllElements();
		GameCanvas.loadRecords();
		assertEquals("1", GameCanvas.getRecord("setting"));
	}

	// the rows are 20 pixels from the button column's top, 320 - its height - 19
	@Test
	public void aTapOnTheLastLineOfARowChoosesThatRow() throws Exception {
		// The row top is 320 - h - 19, and 4 * 20 - 1 lands on the last line of row 3. For a
		// button image 100 px high the tap falls at y 280.
		Emulator.tap(210, 320 - ((CoverScreen) GameCanvas.scene).buttonImage.getHeight() - 19 + 4 * 20 - 1);
		// An empty search string accepts any panel, which captures whatever the tap opened.
		String shown = Emulator.text(Emulator.waitForPanel(""));
		Emulator.press(-7);
		assertTrue(shown.indexOf("请选择网络") >= 0);
		Emulator.waitForPanel("您当前的连接方式是");
		Emulator.press(-7);
	}

	@Test
	public void theAccountMustBeGivenInLettersOrDigits() throws Exception {
		row(1);
		settings();
		Emulator.input("");
		Emulator.waitForPanel("您没有输入任何信息");
		Emulator.press(-7);
		row(1);
		settings();
		Emulator.input("ab#");
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return GameCanvas.currentDisplayable instanceof Form
						&& Emulator.input(null).getLabel().equals("账号必须是英文或数字");
			}
		});
		// A rejected account keeps the entered text in the field, while the label shows the rule.
		assertEquals("ab#", Emulator.input(null).getString());
		Emulator.input("alice");
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return GameCanvas.currentDisplayable instanceof Form
						&& Emulator.input(null).getLabel().startsWith("请输入密码");
			}
		});
		// Sending BACK closes the password form without logging in.
		GameCanvas.overlay.commandAction(new Command("返回", Command.BACK, 1), GameCanvas.currentDisplayable);
	}

	@Test
	public void helpShowsTheHelpPage() throws Exception {
		row(4);
		TextPanel help = Emulator.waitForPanel("帮助信息");
		assertEquals(4, help.kind);
		assertTrue(help.items.size() > 2);
		Emulator.press(-7);
		assertEquals(0, GameCanvas.overlay.items.size());
	}
}
