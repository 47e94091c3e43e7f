/*
 * Turns queued message lines into screens. processMessages runs each line through handleMessage,
 * which consumes it, leaves it queued for a game screen, starts a game with startGame, or opens
 * markup with open. open parses the tag and options, then builds a TextPanel through fillMenu or
 * fillText, an input Form through openInput, or an AvatarPicker, and stacks it in items. paint
 * draws items bottom to top, while keys and pointer events go only to the top one. The busy flag,
 * set by dialogs and pages, holds further <pmg lines back until it is cleared.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * The overlay: opens, draws and answers every screen message (menus, dialogs, pages, input,
 * notes) and creates the game screens that a start line names.
 *
 * Markup: <tag{(option)}>body. Tags: pmg (dialog, kind 2; with (i) a page, kind 4), menu (kind
 * 3; with (s) a pop-up, kind 31), jgg (the hall grid, a multiPage menu; bare, the last one
 * again), txt (read-only list, kind 5; with (k) kind 6, which hands unused keys back), input
 * (text entry). Options: (i) (s) (k) (bg) (sel:N) (g:c) (x:P) (c:[cmd]label|[cmd]label) and a
 * number, the input's maximum length.
 * Also face (the avatar picker; body: the gender, 1 or 0) and photo (the camera and photo
 * upload).
 */
public final class GameScreen2 implements GameScreen, CommandListener {
	/**
	 * Open panels in draw order; the last element receives keys and pointer events.
	 */
	public Vector items = new Vector();
	/**
	 * showNotes lays these out only while notes is still null, so a change made afterwards is not
	 * shown unless layout runs again.
	 */
	public Vector lines = new Vector();
	/**
	 * Set by showNotes and cleared by startGame; in state 2 the notes are drawn only while it is
	 * true.
	 */
	public boolean active;
	/**
	 * True once a dialog (kind 2) or page (kind 4) has been opened; a <pmg line stays queued
	 * meanwhile. startGame and a hall grid clear it.
	 */
	public boolean busy;
	public PrivateChat privateChat = new PrivateChat();
	// the notes laid out from lines
	public TextPanel notes;
	// the last hall grid, shown again on "<jgg>"
	public String hallMenu;

	private Form inputForm;
	private TextField inputField;
	private String inputPrefix;

	/** What the user lets others send privately; login reports it. */
	public static final class PrivateChat {
		public int mode;
	}

	public final void paint(Graphics g) {
		// In state 2 only the notes are drawn: the screen is not cleared and no item paints.
		if (GameCanvas.state == 2) {
			if (active && notes != null)
				notes.paint(g);
			return;
		}
		if (GameCanvas.scene == null) {
			// nothing else paints the screen: what a closed panel left is cleared
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
		}
		for (int i = 0; i < items.size(); i++)
			((GameScreen) items.elementAt(i)).paint(g);
	}

	public final int handleKey(int keyCode) {
		// With nothing open, the key goes back untouched to the next handler.
		if (items.size() == 0)
			return keyCode;
		return ((GameScreen) items.lastElement()).handleKey(keyCode);
	}

	public final void handlePointer(int x, int y) {
		if (items.size() > 0)
			((GameScreen) items.lastElement()).handlePointer(x, y);
	}

	public final byte processMessages(Vector messages) {
		// i advances only when a line is kept, because removing element i shifts the next line
		// into place i.
		for (int i = 0; i < messages.size();) {
			if (handleMessage((String) messages.elementAt(i)))
				messages.removeElementAt(i);
			else
				i++;
		}
		// Always 0, so the overlay never uses up the frame.
		return 0;
	}

	// true when the line is used up here
	private boolean handleMessage(String m) {
		GameScreen scene = GameCanvas.scene;
		// A <*> line is consumed only when no scene is set; otherwise it stays queued for the
		// scene.
		if (m.startsWith("<*>")) {
			// game traffic waits for its screen
			return scene == null;
		}
		if (m.startsWith("<s>")) {
			// A start line waits while a scene other than the cover screen is up.
			if (scene != null && !(scene instanceof CoverScreen))
				return false;
			return startGame(m);
		}
		if (m.startsWith("<rule")) {
			// "<rule1" with any suffix shows the cover screen; every other <rule line ends the
			// MIDlet.
			if (m.startsWith("<rule1"))
				GameCanvas.scene = new CoverScreen();
			else
				GameCanvas.midlet.notifyDestroyed();
			return true;
		}
		if (m.startsWith("<setting")) {
			// "<setting2" sets settingLevel 2 (the socket mode) and stores "2" in record setting;
			// a bare "<setting" or a digit outside 0 to 2 is consumed with no change.
			if (m.length() > 8 && m.charAt(8) >= '0' && m.charAt(8) <= '2') {
				GameCanvas.settingLevel = m.charAt(8) - '0';
				GameCanvas.putRecord("setting", m.substring(8, 9));
				GameCanvas.saveRecords();
				if (scene instanceof CoverScreen)
					((CoverScreen) scene).showInfo();
			}
			return true;
		}
		// Tested before the "<jgg" prefix below, so only the bare tag reopens the kept grid.
		if (m.equals("<jgg>")) {
			if (hallMenu != null)
				open(hallMenu, true);
			return true;
		}
		if (m.startsWith("<pmg")) {
			if (busy)
				return false;
			open(m, true);
			return true;
		}
		if (m.startsWith("<menu") || m.startsWith("<jgg") || m.startsWith("<txt") || m.startsWith("<input")
				|| m.startsWith("<face")) {
			open(m, true);
		} else if (m.startsWith("<photo")) {
			new PhotoUploader().startCamera();
		} else if (m.startsWith("<r>")) {
			// the cover screen's own answers
			return !(scene instanceof CoverScreen);
		}
		// anything else (a local answer no screen took) is dropped
		return true;
	}

	// Creates the game screen a start line "<s>path args" names; true when the line is used up.
	private boolean startGame(String m) {
		int sp = m.indexOf(' ');
		// "<s>pp/pp.g 5 3" gives path "pp/pp.g", and line "pp/pp.g 5 3"; line keeps the path in
		// front.
		String path = m.substring(3, sp > 0 ? sp : m.length());
		String line = m.substring(3);
		// Starting a game closes every overlay item and the notes flag, so the game screen is
		// drawn bare.
		items.removeAllElements();
		busy = false;
		active = false;
		// DoudizhuGame and MahjongScreen read their own start line, so it stays queued for them
		if (path.equals("ddz/ddz.g")) {
			new DoudizhuGame();
			return false;
		} else if (path.equals("mj2/mj2.g")) {
			// With the scene set and not a cover screen, handleMessage returns false for this line
			// from now on, so it stays queued for MahjongScreen.
			GameCanvas.scene = new MahjongScreen();
			return false;
		} else if (path.equals("els/els.g")) {
			new BlockBattleScreen().setSelfInfo(line);
		} else if (path.equals("pp/pp.g")) {
			BubbleGame game = new BubbleGame();
			GameCanvas.scene = game;
			game.startGame(line);
		} else if (path.equals("hb/hb.g")) {
			new GomokuScreen().setSelfInfo(line);
		} else if (path.equals("wzq/wzq2.g")) {
			new GomokuScreen2().setSelfInfo(line);
		} else if (path.equals("llk/llk.g")) {
			new LlkBoard().setPlayerInfo(line);
		} else if (path.equals("sl/sl.g")) {
			MineGame game = new MineGame();
			GameCanvas.scene = game;
			game.applySetup(line);
		} else if (path.equals("xxl/xxl.g")) {
			new PuzzleBattleScreen().parseScoreLine(line);
		}
		return true;
	}

	/** Lays out lines as the notes. */
	public final void layout() {
		// A kind 6 panel from y 145 to 300 with frameMode -1; each kept line is wrapped to the
		// panel's width and starts in colour '9'.
		TextPanel panel = new TextPanel(6);
		panel.top = 145;
		panel.bottom = 300;
		panel.frameMode = -1;
		for (int i = 0; i < lines.size(); i++)
			panel.appendText((String) lines.elementAt(i), '9', panel.width);
		notes = panel;
	}

	/** Shows the notes under the hall bar while a request is out. */
	public final void showNotes() {
		if (notes == null)
			layout();
		active = true;
		// State 2 makes paint draw only the notes until something sets state back to 0.
		GameCanvas.state = 2;
	}

	/** Opens a menu; with add it joins items, else it is only returned (a sub-menu). */
	public final TextPanel showMenu(String spec, boolean add) {
		return open(spec, add);
	}

	public final void showDialog(String spec) {
		open(spec, true);
	}

	/** Opens any markup message. An input or an avatar picker gives null. */
	public static TextPanel parseTextSpec(String spec) {
		return GameCanvas.overlay.open(spec, true);
	}

	private TextPanel open(String spec, boolean add) {
		// The tag ends at the first '(' if that comes before the first '>', else at the '>'.
		// "<menu(s)(sel:2)>…" gives tag "menu" and options s and sel:2.
		int p = spec.indexOf('(');
		int close = spec.indexOf('>');
		if (p < 0 || p > close)
			p = close;
		String tag = spec.substring(1, p);
		boolean info = false, small = false, keys = false;
		int background = 0x202040, cursor = 0, maxLength = 16;
		char level = 0;
		String prefix = "";
		String[] labels = null;
		// options: '<' and '>' may stand inside one; a stray ')' is passed over
		while (p < spec.length() && spec.charAt(p) != '>') {
			if (spec.charAt(p) != '(') {
				p++;
				continue;
			}
			int end = spec.indexOf(')', p);
			String opt = spec.substring(p + 1, end);
			p = end + 1;
			if (opt.equals("i"))
				info = true;
			else if (opt.equals("s"))
				small = true;
			else if (opt.equals("k"))
				keys = true;
			else if (opt.equals("bg"))
				background = -1;
			else if (opt.startsWith("sel:"))
				cursor = Integer.parseInt(opt.substring(4));
			else if (opt.startsWith("g:"))
				level = opt.charAt(2);
			else if (opt.startsWith("x:"))
				prefix = opt.substring(2);
			else if (opt.startsWith("c:"))
				labels = choices(opt.substring(2));
			else if (opt.length() > 0 && opt.charAt(0) >= '0' && opt.charAt(0) <= '9')
				maxLength = Integer.parseInt(opt);
		}
		// The body is everything after the '>' that ended the option scan, including any later
		// '>'.
		String body = p < spec.length() ? spec.substring(p + 1) : "";
		// With (g:c) the whole spec is pushed with level c before the screen is built, even for an
		// input or a picker.
		if (level != 0)
			GameCanvas.pushState(spec, level);
		if (tag.equals("input")) {
			openInput(prefix, body, maxLength);
			return null;
		}
		if (tag.equals("face")) {
			// the picker answers prefix + gender + index
			AvatarPicker picker = new AvatarPicker(body.startsWith("1") ? 1 : 0);
			picker.prefix = prefix;
			items.addElement(picker);
			return null;
		}
		TextPanel panel;
		if (tag.equals("menu") || tag.equals("jgg")) {
			panel = new TextPanel(small ? 31 : 3);
			if (tag.equals("jgg")) {
				// the hall is the root: what was open over the last screen goes
				items.removeAllElements();
				busy = false;
				hallMenu = spec;
				panel.multiPage = true;
				background = -1;
				// the hall takes the place of the cover screen
				if (GameCanvas.scene instanceof CoverScreen)
					GameCanvas.scene = null;
			}
			fillMenu(panel, body);
			// A menu's soft labels are always 确定 and 返回; a (c:…) option given to a menu is
			// overridden.
			labels = new String[] { "", "确定", "", "返回" };
		} else {
			// txt gives kind 6 with (k), else 5; any other tag gives 4 with (i), else 2.
			// "<pmg(i)>" opens a page, kind 4.
			panel = new TextPanel(tag.equals("txt") ? (keys ? 6 : 5) : info ? 4 : 2);
			if (info)
				background = -1;
			// Without (c:…), kind 6 keeps null labels and the others show 确定 alone, in the first
			// label slot.
			if (labels == null && panel.kind != 6)
				labels = new String[] { "", "确定", "", null };
			fillText(panel, body);
		}
		panel.cursor = cursor;
		panel.prefixText = prefix;
		panel.level = level;
		panel.optionLabels = labels;
		panel.background = background;
		// Runs after cursor is set, so the scroll is aligned to the requested selection.
		panel.alignScroll();
		if (add) {
			if (panel.kind == 2 || panel.kind == 4)
				busy = true;
			// a dialog replaces the one it covers, which would be out of date once it closes
			if (panel.kind == 2)
				for (int i = items.size() - 1; i >= 0; i--)
					if (items.elementAt(i) instanceof TextPanel && ((TextPanel) items.elementAt(i)).kind == 2)
						items.removeElementAt(i);
			// Only one log stays open: the text after the first \035 is appended to it (with no
			// \035, indexOf gives -1 and the whole body is appended), the cursor moves to its last
			// line relative to offset, and the new panel is dropped.
			if (panel.kind == 5) {
				// a log: further lines join the open one
				for (int i = 0; i < items.size(); i++) {
					TextPanel old = items.elementAt(i) instanceof TextPanel ? (TextPanel) items
							.elementAt(i) : null;
					if (old != null && old.kind == 5) {
						old.appendText(body.substring(body.indexOf('\035') + 1), '9', old.width);
						old.cursor = old.items.size() - 1 - old.offset;
						old.alignScroll();
						return old;
					}
				}
			}
			items.addElement(panel);
		}
		return panel;
	}

	// "[cmd1]label1|[cmd2]label2" -> {cmd1, label1, cmd2, label2}; an empty part gives nulls
	private static String[] choices(String opt) {
		String[] labels = new String[4];
		int bar = opt.indexOf('|');
		String[] parts = { bar < 0 ? opt : opt.substring(0, bar), bar < 0 ? "" : opt.substring(bar + 1) };
		for (int i = 0; i < 2; i++) {
			int end = parts[i].indexOf(']');
			if (parts[i].startsWith("[") && end > 0) {
				labels[i * 2] = parts[i].substring(1, end);
				labels[i * 2 + 1] = parts[i].substring(end + 1);
			}
		}
		return labels;
	}

	// body: title{"|" "[cmd]" text ["\030" indexes]} ["\035" sub-menu items joined by '|']
	private static void fillMenu(TextPanel panel, String body) {
		// Sub-menu items follow the first \035 and are cut off before the rows are split.
		int sub = body.indexOf('\035');
		if (sub >= 0) {
			panel.menuItems = split(body.substring(sub + 1));
			body = body.substring(0, sub);
		}
		String[] rows = split(body);
		int widest = 60;
		panel.appendText(rows[0], '9', 0);
		// offset counts the lines the title took, so selectable rows start at that index.
		panel.offset = panel.items.size();
		for (int i = 1; i < rows.length; i++) {
			panel.appendText(rows[i], '9', 0);
			widest = Math.max(widest, ((TextLine) panel.items.lastElement()).width);
		}
		int fh = GameCanvas.fontHeight;
		// The pop-up sits above y 288 with one font height per row, reaching no higher than y 30,
		// and its bottom is snapped to whole rows. With fh 16 and 5 rows (4 items): top = max(30,
		// 288 - 64) = 224 and bottom = 224 + 64 / 16 * 16 = 288.
		if (panel.kind == 31) {
			panel.leftMargin = 5;
			panel.width = Math.min(widest + 10, 220);
			panel.bottom = 288;
			panel.top = Math.max(30, panel.bottom - (rows.length - 1) * fh);
			panel.bottom = panel.top + (panel.bottom - panel.top) / fh * fh;
		} else if (panel.multiPage) {
			panel.leftMargin = 34;
			panel.width = 196;
			panel.top = 60;
			// The grid's height is snapped to whole rows: with fh 16, 228 / 16 * 16 = 224, so
			// bottom is 284.
			panel.bottom = 60 + (288 - 60) / fh * fh;
		} else {
			panel.top = 30;
			panel.bottom = 30 + (288 - 30) / fh * fh;
		}
		panel.scrollStart = panel.offset;
	}

	// body: title "\035" text; a small dialog is fitted to its text and centred
	private static void fillText(TextPanel panel, String body) {
		int sep = body.indexOf('\035');
		// Without \035, sep is -1: the title is empty and substring(0) keeps the whole body as
		// text.
		String title = sep < 0 ? "" : body.substring(0, sep);
		panel.appendText(title, '9', panel.width);
		panel.offset = panel.items.size();
		int h = panel.appendText(body.substring(sep + 1), '9', panel.width);
		if (panel.kind == 2) {
			// A one-line title, fh 16 and text height 64 give h 80, top 110 and bottom 190;
			// capping h at 250 keeps top at 25 or more.
			h += panel.offset * GameCanvas.fontHeight;
			h = Math.min(h, 250);
			panel.top = 150 - h / 2;
			panel.bottom = panel.top + h;
		} else {
			panel.top = 10;
			panel.bottom = 288;
		}
		panel.scrollStart = panel.offset;
	}

	private static String[] split(String s) {
		Vector parts = new Vector();
		int start = 0;
		// Empty parts are kept: "a||b" gives {"a","","b"} and "" gives {""}, so rows[0] always
		// exists.
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == '|') {
				parts.addElement(s.substring(start, i));
				start = i + 1;
			}
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	// prompt "\035" default value; 确定 sends prefix + text
	private void openInput(String prefix, String body, int maxLength) {
		int sep = body.indexOf('\035');
		String value = sep < 0 ? "" : body.substring(sep + 1);
		inputPrefix = prefix;
		inputForm = new Form("");
		inputField = new TextField(sep < 0 ? body : body.substring(0, sep), "", maxLength, TextField.ANY);
		// A default longer than maxLength is not put in, and the field starts empty.
		if (value.length() <= maxLength)
			inputField.setString(value);
		inputForm.append(inputField);
		inputForm.addCommand(new Command("确定", Command.OK, 1));
		inputForm.addCommand(new Command("返回", Command.BACK, 1));
		inputForm.setCommandListener(this);
		// The Form replaces the canvas on the display until commandAction runs.
		GameCanvas.show(inputForm);
	}

	public final void commandAction(Command c, Displayable d) {
		GameCanvas.show(GameCanvas.instance);
		// Any command first returns the display to the canvas; only OK sends inputPrefix plus the
		// text, so prefix "nick " and "Bob" send "nick Bob".
		if (c.getCommandType() == Command.OK)
			GameCanvas.dispatchMessage(inputPrefix + inputField.getString());
	}

	/**
	 * The first-start network test of network n (0 gateway, 1 direct), then of the networks after
	 * it; url null tests the hall's own address. Each network that answers is recorded
	 * ("ua_ed0", "ua_ed1"); when all have, "ua_finish" and the version suffix, the time the test
	 * passed (CoverScreen takes a fifth version token longer than 10 characters starting with
	 * '1' for a test already done). A network that fails is reported; the test runs again at the
	 * next start.
	 */
	public static void fetchUa(final int n, final String url) {
		// The notes show (state 2) while the test runs; the thread sets state back to 0 at its
		// end.
		GameCanvas.overlay.showNotes();
		String[] hosts = GameCanvas.hosts;
		if (hosts == null) {
			// the hall's hosts are chosen at the first request: the test takes group 1
			GameCanvas.instance.parseHosts(GameCanvas.getRecord("newproxy"), "1");
			hosts = GameCanvas.hosts;
			// The copy in hosts is kept, and the shared fields go back to null, so the hall still
			// makes its own choice at its first request.
			GameCanvas.hosts = GameCanvas.servers = null;
		}
		final String target = url != null ? url : "http://" + hosts[0] + "/hall";
		new Thread() {
			public void run() {
				String failed = "";
				// n 0 tests both networks and n 1 only the direct one; each success is recorded
				// even when the other fails.
				for (int i = n; i < 2; i++) {
					try {
						WebLoader.load(target, i);
						GameCanvas.putRecord("ua_ed" + i, "1");
					} catch (Exception e) {
						failed += (failed.length() > 0 ? "、" : "") + (i == 0 ? "网络A" : "网络B");
					}
				}
				// Only when every network from n on answered is the current time passed to
				// getVersion and ua_finish set.
				if (failed.length() == 0) {
					GameCanvas.instance.getVersion(String.valueOf(System.currentTimeMillis()));
					GameCanvas.putRecord("ua_finish", "1");
				} else
					GameCanvas.messages.addElement("<pmg>网络测试未通过：" + failed + "。您仍可进入游戏，如果无法登陆，请在网络设置中更换连接方式。");
				GameCanvas.saveRecords();
				GameCanvas.state = 0;
				// Queued last; handleMessage keeps <r> lines only while a CoverScreen is the
				// scene.
				GameCanvas.messages.addElement("<r>finish_getua");
			}
		}.start();
	}
}
