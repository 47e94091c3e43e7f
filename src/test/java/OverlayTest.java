/*
 * Puts markup strings on GameCanvas.messages and waits until the overlay shows a TextPanel holding
 * a given text, then checks the panel's kind, options, sub-panels and the level stack. The client
 * is started once for the whole class. Before each test the overlay's items, its busy flag and the
 * stack are cleared, so panels left by an earlier test neither block a new one nor count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The markup of screen messages and the level stack, through the overlay as the run loop drives it. */
public class OverlayTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		Emulator.waitForPanel("服务条款");
	}

	@Before
	public void clear() throws Exception {
		GameCanvas.overlay.items.removeAllElements();
		GameCanvas.overlay.busy = false;
		GameCanvas.stack.removeAllElements();
	}

	private static TextPanel show(String message, String text) throws Exception {
		GameCanvas.messages.addElement(message);
		return Emulator.waitForPanel(text);
	}

	@Test
	public void choicesTakeThePrefixAndAStrayParenthesisIsPassedOver() throws Exception {
		// Option labels alternate: the bracket text, markup kept, sits at even indexes and the
		// words after it at odd ones.
		TextPanel p = show("<pmg(x:\033)(c:[<pmg>甲]左|[<pmg>乙]右))>正文", "正文");
		assertEquals(2, p.kind);
		assertEquals("<pmg>甲", p.optionLabels[0]);
		assertEquals("右", p.optionLabels[3]);
		Emulator.press(-6);
		assertNotSame(p, Emulator.waitForPanel("乙"));
	}

	@Test
	public void aDialogWaitsWhileAnotherIsOpenAndAPlainOneCloses() throws Exception {
		TextPanel first = show("<pmg>第一", "第一");
		// While busy, the second pmg message waits on the queue until -7 closes the first, then
		// takes its place as the only item.
		assertTrue(GameCanvas.overlay.busy);
		GameCanvas.messages.addElement("<pmg>第二");
		Emulator.press(-7);
		TextPanel second = Emulator.waitForPanel("第二");
		assertEquals(1, GameCanvas.overlay.items.size());
		assertNotSame(first, second);
	}

	@Test
	public void anItemWithCharTwentyFourOpensItsSubMenu() throws Exception {
		// Firing the second item, whose text carries \030, opens a sub-panel of kind 31 instead of
		// a new panel; firing again there brings up a panel holding 乙.
		TextPanel menu = show("<menu(x:\033)>标题|[<pmg>一]一|[<pmg>]二\0301\035[甲]甲|[乙]乙", "标题");
		Emulator.press(Emulator.keyFor(Canvas.DOWN));
		Emulator.fire();
		assertEquals(31, menu.subPanel.kind);
		assertEquals("乙", ((TextLine) menu.subPanel.items.elementAt(0)).text);
		Emulator.fire();
		Emulator.waitForPanel("乙");
	}

	@Test
	public void cancelWalksBackOneLevelAtATime() throws Exception {
		// The g: value gives each panel's level; a, b and c stack in that order, and each -6 shows
		// the level below again.
		show("<menu(g:a)>第一层|[x]一", "第一层");
		show("<menu(g:b)>第二层|[x]二", "第二层");
		show("<pmg(i)(g:c)(c:[x]确定|[\033]返回)>第三层\035内容", "第三层");
		assertEquals(3, GameCanvas.stack.size());
		Emulator.press(-6);
		Emulator.waitForPanel("第二层");
		assertEquals(2, GameCanvas.stack.size());
		Emulator.press(-6);
		Emulator.waitForPanel("第一层");
		assertEquals(1, GameCanvas.stack.size());
	}

	@Test
	public void aLevelBelowAllOnTheStackTakesTheirPlace() throws Exception {
		show("<menu(g:c)>第三层|[x]三", "第三层");
		show("<menu(g:b)>第二层|[x]二", "第二层");
		assertEquals(1, GameCanvas.stack.size());
	}

	@Test
	public void cancelOnTheHallGridShowsItAgain() throws Exception {
		TextPanel grid = show("<jgg(g:a)>大厅|[x]游戏", "大厅");
		assertTrue(grid.multiPage);
		Emulator.press(-6);
		assertTrue(Emulator.waitForPanel("大厅").multiPage);
		assertNotSame(grid, Emulator.top());
	}

	@Test
	public void inputSendsThePrefixAndTheText() throws Exception {
		// The text before \035 becomes the TextField's label and (8) its maximum size; after OK
		// the typed text comes back as a panel and the canvas is shown again.
		GameCanvas.messages.addElement("<input(x:\033<pmg>)(8)>提示\035默认");
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.currentDisplayable instanceof Form;
			}
		});
		TextField field = (TextField) ((Form) GameCanvas.currentDisplayable).get(0);
		assertEquals("提示", field.getLabel());
		assertEquals(8, field.getMaxSize());
		field.setString("你好");
		GameCanvas.overlay.commandAction(new Command("确定", Command.OK, 1), GameCanvas.currentDisplayable);
		Emulator.waitForPanel("你好");
		assertEquals(GameCanvas.instance, GameCanvas.currentDisplayable);
	}

	@Test
	public void aLogKeepsItsLinesAndAnyKeyClosesIt() throws Exception {
		TextPanel log = show("<txt>甲说", "甲说");
		assertEquals(5, log.kind);
		show("<txt>乙说", "乙说");
		assertEquals(1, GameCanvas.overlay.items.size());
		assertTrue(Emulator.text(log).indexOf("甲说") >= 0);
		Emulator.fire();
		assertEquals(0, GameCanvas.overlay.items.size());
	}
}
