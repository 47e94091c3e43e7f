import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	public static GameCanvas instance;

	/**
	 * Overwritten in run from the "setting" record when one exists.
	 */
	public static int settingLevel = 2;

	public static volatile int startFlag = 1;
	/**
	 * Picked once in dispatchMessage from the "newcitys" list; a '#' part, when present, selects a
	 * proxy group and is then cut off.
	 */
	public static String city;

	public static String[] hosts;
	public static String[] servers;
	public static String[] cities;
	public static boolean initUiFlag;
	public static Random random = new Random();
	public String versionPrefix;

	// state of the simple string tokenizer (initTokenizer / nextToken)
	private String tokenSource;
	private int tokenPos;
	private String delims;

	public static GameScreen2 overlay;
	public static GameScreen scene;

	public static Font font;
	public static Displayable currentDisplayable;
	public static MIDlet midlet;
	public static Display display;
	public static Graphics graphics;
	/**
	 * -1000 means no key is waiting; the overlay and scene handlers return the new value, so
	 * returning -1000 consumes the key.
	 */
	public static int keyCode;
	/**
	 * A value of -1 in either coordinate means no press has been recorded.
	 */
	public static int pointerX = -1;
	public static int pointerY = -1;
	public static String inputText = "";
	/**
	 * Flat list of pairs: a key at each even index and its value at the next odd index.
	 */
	public static Vector records;
	public static Vector pending;
	public static Vector messages;
	public static boolean keyHeld;
	public static int cursorPos;
	public static String[] firstSection;
	public static String[] secondSection;
	public static Hashtable imageCache;
	public static Thread worker;
	/**
	 * 0 draws the screens and accepts input, 1 draws the loading icons, 2 draws the panel;
	 * dispatchMessage sets -1 when no connection can be made.
	 */
	public static volatile byte state;
	/**
	 * Counts loop passes in run; the state 1 animation also takes its phase from it.
	 */
	public static volatile int frame;
	public static int fontHeight;
	public static int okWidth;
	public static Stack stack;
	public static int aniTick = 0;

	public GameCanvas(MIDlet midletApp, Display displayDevice) {
		setFullScreenMode(true);
		midlet = midletApp;
		display = displayDevice;
		keyCode = -1000;
		instance = this;
		font = Font.getDefaultFont();
		// Width of the button label, used to place the title in state 2 and the right button area
		// in inCancelButton.
		okWidth = font.stringWidth("确定");
		fontHeight = font.getHeight();
		records = new Vector();
		pending = new Vector();
		messages = new Vector();
		stack = new Stack();
		currentDisplayable = this;
		settingLevel = 2;
		// All loading happens on this thread in run, so overlay and scene can still be null when
		// paint first runs.
		new Thread(this).start();
	}

	public final void paint(Graphics g) {
		graphics = g;
		graphics.setFont(font);

		// initUiFlag is true only during the first repaint in run, so the "first" image is drawn
		// once, centred by anchor 3.
		if (initUiFlag) {
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(createImageFromResource("first"), 120, 160, 3);
		}
		if (state == 0) {
			if (scene != null) {
				scene.paint(graphics);
			}
			if (overlay != null)
				overlay.paint(graphics);
		} else if (state == 1) {
			// Cells 8 to 11 are offset per icon so the lit cell moves each frame; at frame 5 the
			// left, middle and right icons show cells 10, 11 and 9.
			drawSmallIcon(graphics, 116, 160, ((frame + 2) % 4) + 8);
			drawSmallIcon(graphics, 101, 160, ((frame + 1) % 4) + 8);
			drawSmallIcon(graphics, 131, 160, (frame % 4) + 8);
		} else if (state == 2) {
			drawBackground(graphics, -58);
			drawHall(graphics, 44, 36);
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(16777215);
			graphics.drawString("幸运酒吧", 120 - okWidth, 50, 20);
			// The clock term cycles 0 to 151, so the value runs from -2 to 149; drawBar skips
			// negatives, so the bar briefly disappears before it grows again.
			drawBar(graphics, 45, 125, (int) (System.currentTimeMillis() / 30
					% 152 - 2));

			if (overlay != null)
				overlay.paint(graphics);
		}
	}

	public final void keyPressed(int key) {
		// Input counts only in state 0 and after the first loop pass; run hands it on later.
		if ((state == 0) && (frame > 0)) {
			keyCode = key;
			keyHeld = true;
		}
	}

	public final void pointerPressed(int x, int y) {
		if ((state == 0) && (frame > 0)) {
			pointerX = x;
			pointerY = y;
		}
	}

	public final void keyReleased(int key) {
		// Cleared on any release, whatever the state.
		keyHeld = false;
	}

	public static boolean saveRecords() {
		RecordStore store = null;
		try {
			// All pairs go into record 1 of the "kawa" store; any exception makes the method
			// return false.
			store = RecordStore.openRecordStore("kawa", true);
			byte[] data = new byte[0];
			// each key/value pair is stored as "key:value\n"
			for (int i = 0; i < records.size(); i += 2) {
				String line = new StringBuffer(String.valueOf(records
						.elementAt(i))).append(":").append(
						(String) records.elementAt(i + 1)).toString();
				byte[] lineBytes = line.getBytes("UTF-8");
				// The buffer is reallocated for each pair, one byte longer than the text so the
				// newline (10) fits.
				byte[] grown = new byte[data.length + lineBytes.length + 1];
				System.arraycopy(data, 0, grown, 0, data.length);
				System.arraycopy(lineBytes, 0, grown, data.length,
						lineBytes.length);
				grown[grown.length - 1] = 10;
				data = grown;
			}

			// The first save adds the record, which takes id 1 in an empty store; later saves
			// overwrite id 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	public static void loadRecords() {
		RecordStore store = null;
		if (records == null) {
			records = new Vector();
		}
		try {
			// Reads record 1 back line by line; putRecord merges each line, so saved values
			// replace values already loaded from the list resource.
			store = RecordStore.openRecordStore("kawa", true);
			if (store.getNumRecords() > 0) {
				byte[] data = store.getRecord(1);
				int start = 0;
				for (int i = 0;; i++) {
					if (i >= data.length) {
						break;
					}
					if (data[i] == 10) {
						// Empty lines are skipped; bytes after the last newline are never read,
						// but saveRecords always ends with a newline.
						if (i > start) {
							byte[] lineBytes = new byte[i - start];
							System.arraycopy(data, start, lineBytes,
									0, lineBytes.length);

							String str = new String(lineBytes, "UTF-8");
							// Splits at the first ':', so a value may contain ':' but a key may
							// not.
							putRecord(str.substring(0, str.indexOf(':')), str
									.substring(str.indexOf(':') + 1));
						}
						start = i + 1;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	public static void show(Displayable displayable) {
		display.setCurrent(displayable);
		currentDisplayable = displayable;
	}

	public static Image loadImage(String path) {
		if (imageCache == null) {
			imageCache = new Hashtable();
		}
		Image image = (Image) imageCache.get(path);

		if (image == null) {
			image = createImageFromResource(path);
			imageCache.put(path, image);
		}
		return image;
	}

	public static void removeRecord(String key) {
		for (int i = 0; i < records.size(); i += 2)
			if (key.equals(records.elementAt(i))) {
				// The value goes first so that index i still points at the key for the second
				// removal.
				records.removeElementAt(i + 1);
				records.removeElementAt(i);
			}
	}

	public static String getRecord(String key) {
		for (int i = 0; i < records.size(); i += 2) {
			if (key.equals(records.elementAt(i))) {
				return (String) records.elementAt(i + 1);
			}
		}
		return null;
	}

	/**
	 * Updates the value of an existing key in place; otherwise appends a new pair, so each key
	 * appears once.
	 */
	public static void putRecord(String key, String value) {
		for (int i = 0; i < records.size(); i += 2) {
			if (key.equals(records.elementAt(i))) {
				records.setElementAt(value, i + 1);
				return;
			}
		}
		records.addElement(key);
		records.addElement(value);
	}

	public static byte[] readResource(String name) {
		ByteArrayOutputStream byteArrayOutputStream = null;
		InputStream inputStream = null;
		try {
			byte[] buffer = new byte[256];
			// Reads /csys/<name>.dat in 256-byte chunks; any exception, such as a missing
			// resource, makes the method return null.
			inputStream = instance.getClass().getResourceAsStream(
					new StringBuffer("/csys/").append(name).append(".dat")
							.toString());
			int len;
			byteArrayOutputStream = new ByteArrayOutputStream();
			do {
				if ((len = inputStream.read(buffer)) == -1) {
					break;
				}
				byteArrayOutputStream.write(buffer, 0, len);
			} while (true);
			return byteArrayOutputStream.toByteArray();
		} catch (Exception e) {
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
			}
			try {
				if (byteArrayOutputStream != null)
					byteArrayOutputStream.close();
			} catch (IOException e) {
			}
		}
		return null;
	}

	// The "list" resource holds sections of lines separated by empty lines:
	// the first two become string arrays, the rest are key/value records.
	private static void loadLists() throws Exception {
		byte[] data = readResource("list");
		// The XOR key is the low byte of the data length.
		xorChain(data, (byte) (data.length & 0xFF));

		int start = 0;
		Vector lines = new Vector();

		int i = 0;

		while (start < data.length) {
			int end = start;
			while ((end < data.length) && (data[end] != 10)) {
				end++;
			}

			// An empty line closes the current section; i counts sections, and lines after the
			// last empty line are never stored.
			if (end == start) {
				start++;
				String[] section = new String[lines.size()];
				for (int j = 0; j < section.length; j++) {
					section[j] = ((String) lines.elementAt(j));
				}
				lines.removeAllElements();

				if (i == 0)
					firstSection = section;
				else if (i == 1)
					secondSection = section;
				else {
					// Later sections are read two lines at a time, a key and then its value.
					for (int j = 0; j < section.length; j += 2)
						putRecord(section[j], section[(j + 1)]);
				}
				i++;
			} else {
				byte[] lineBytes = new byte[end - start];
				System.arraycopy(data, start, lineBytes, 0,
						lineBytes.length);

				lines.addElement(new String(lineBytes, "UTF-8"));
				start = end + 1;
			}
		}
	}

	public static Image createImageFromResource(String resourceName) {
		try {
			byte[] data = readResource(resourceName);
			xorChain(data, (byte) (data.length & 0xFF));
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
		}
		return null;
	}

	public static void drawHall(Graphics g, int x, int y) {
		g.setClip(x, y, 153, 46);
		g.drawImage(loadImage("hall"), x, y, 20);
	}

	public static void drawBackground(Graphics g, int y) {
		Image image = loadImage("bg");
		g.setClip(0, 0, 240, 320);
		for (int i = 0; i < 240; i += 15)
			g.drawImage(image, i, y, 20);
	}

	private static void drawBar(Graphics g, int x, int y, int value) {
		if ((value < 0) || (value > 150))
			return;

		Image image = loadImage("bar");

		// Draws a 5 px left cap, then whole 40 px segments, then the remainder; for value 95 that
		// is segments at x and x+40 and a final 20 px clip at x+80.
		g.setClip(x - 5, y, 5, 10);
		g.drawImage(image, x - 5, y, 20);

		int i = 0;
		while (i < value / 40) {
			g.setClip(x + i * 40, y, 40, 10);
			g.drawImage(image, x - 5 + i * 40, y, 20);
			++i;
		}

		g.setClip(x + i * 40, y, value % 40 + 5, 10);
		// The image is shifted so that the end of its strip fills the remaining clip.
		g.drawImage(image, x - 5 - 40 + i * 40 + value % 40, y, 20);
	}

	public static void drawFrame(Graphics g, int x1, int y1, int x2, int y2) {
		Image image = loadImage("shu");

		// Each side is a 5 px strip of "shu"; the right side uses the same columns as the left.
		g.setClip(x1, y1, 5, y2 - y1);
		g.drawImage(image, x1, y1, 20);
		g.setClip(x2 - 5, y1, 5, y2 - y1);
		g.drawImage(image, x2 - 5, y1, 20);

		image = loadImage("heng");

		g.setClip(x1, y1, x2 - x1, 5);
		g.drawImage(image, x1, y1, 20);
		g.setClip(x2 - 5, y1, 5, 5);
		// Drawing the image at x2-240 puts image columns 235 to 239 into the 5 px corner cell.
		g.drawImage(image, x2 - 240, y1, 20);

		g.setClip(x1, y2 - 5, x2 - x1, 5);
		// Drawing at y2-10 shows image rows 5 to 9 in the bottom strip, so the bottom edge uses
		// different rows from the top.
		g.drawImage(image, x1, y2 - 10, 20);
		g.setClip(x2 - 5, y2 - 5, x2 - x1, 5);
		g.drawImage(image, x2 - 240, y2 - 10, 20);
	}

	/**
	 * Same layout as drawFrame, using the "shu2" and "heng2" images.
	 */
	public static void drawAltFrame(Graphics g, int x1, int y1, int x2, int y2) {
		Image image = loadImage("shu2");

		g.setClip(x1, y1, 5, y2 - y1);
		g.drawImage(image, x1, y1, 20);
		g.setClip(x2 - 5, y1, 5, y2 - y1);
		g.drawImage(image, x2 - 5, y1, 20);

		image = loadImage("heng2");

		g.setClip(x1, y1, x2 - x1, 5);
		g.drawImage(image, x1, y1, 20);
		g.setClip(x2 - 5, y1, 5, 5);
		g.drawImage(image, x2 - 240, y1, 20);

		g.setClip(x1, y2 - 5, x2 - x1, 5);
		g.drawImage(image, x1, y2 - 10, 20);
		g.setClip(x2 - 5, y2 - 5, x2 - x1, 5);
		g.drawImage(image, x2 - 240, y2 - 10, 20);
	}

	public static void drawLabelBar(Graphics g, String[] textParts, int y,
			int height, int margin, int barColor, int bg) {
		// Only textParts[3] (left) and textParts[1] (right) are drawn, so the array needs at least
		// four entries; the bar spans 240 minus twice the margin.
		int i = 240;
		g.setClip(margin, y, i, height);

		// A color of zero or less skips the fill, for the bar here and for the text background
		// below.
		if (barColor > 0) {
			g.setColor(barColor);
			g.fillRoundRect(margin, y, i - margin * 2, height, 2, 2);
		}
		y += 2;

		if (textParts[3] != null) {
			i = font.stringWidth(textParts[3]);
			if (bg > 0) {
				g.setColor(bg);

				g.fillRoundRect(margin + 5, y, i + 10, fontHeight, 5, 5);
			}

			g.setColor(16777215);
			g.drawString(textParts[3], margin + 5, y, 20);
		}

		if (textParts[1] != null) {
			i = font.stringWidth(textParts[1]);
			if (bg > 0) {
				g.setColor(bg);

				// Right-aligned: the background box ends 2 px right of the text, which starts 8 px
				// inside the right margin.
				g.fillRoundRect(240 - margin - 12 - i, y, i + 10, fontHeight, 5,
						5);
			}
			g.setColor(16777215);
			g.drawString(textParts[1], 240 - margin - 8 - i, y, 20);
		}
	}

	public static void drawSmallIcon(Graphics g, int x, int y, int icon) {
		g.setClip(x, y, 9, 9);
		// The sheet is one row of 9 px cells; cell n is shown by drawing the image 9n px to the
		// left.
		g.drawImage(loadImage("si"), x - icon * 9, y, 20);
	}

	public static void drawIcon(Graphics g, int x, int y, int icon) {
		int i = 16;
		g.setClip(x, y, i, i);
		// Sheets are 9 cells of 16 px per row; indexes below 54 use "ico" and the rest "ico2", so
		// 20 is column 2 row 2 and 60 is "ico2" column 6 row 0.
		if (icon < 54)
			g.drawImage(loadImage("ico"), x - icon % 9 * i, y - icon / 9 * i,
					20);
		else {
			icon -= 54;
			g.drawImage(loadImage("ico2"), x - icon % 9 * i, y - icon / 9 * i,
					20);
		}
		g.setClip(0, 0, 240, 320);
	}

	public static void drawLargeIcon(Graphics g, int x, int y, int icon) {
		g.setClip(0, 0, 240, 320);
		int i = 24;
		g.setClip(x, y, i, i);

		// Same grid as drawIcon but with 24 px cells, all from "ico3".
		g.drawImage(loadImage("ico3"), x - icon % 9 * i, y - icon / 9 * i, 20);
		g.setClip(0, 0, 240, 320);
	}

	public static void drawIconPanel(Graphics g, int x, int y) {
		g.setClip(x, y, 25, 296);
		g.drawImage(loadImage("iconback"), x, y, 20);
	}

	/**
	 * Cells are 7 x 9 px: digits at columns 0 to 9, '-' at 10, '+' and ':' at 11. row picks the
	 * sheet's row. Any other character leaves a blank cell.
	 */
	public static void drawNumber(Graphics g, int x, int y, String digits,
			int row) {
		Image image = loadImage("num");
		for (int i = 0; i < digits.length(); i++) {
			char ch = digits.charAt(i);
			g.setClip(x, y, 7, 9);
			if ((ch >= '0') && (ch <= '9'))
				g.drawImage(image, x - 7 * (ch - '0'), y - 9 * row,
						20);
			else if (ch == '-') {
				g.drawImage(image, x - 70, y - 9 * row, 20);
			} else if (ch == '+') {
				g.drawImage(image, x - 77, y - 9 * row, 20);
			} else if (ch == ':') {
				g.drawImage(image, x - 77, y - 9 * row, 20);
			}

			// Every character advances 7 px, even one that draws nothing.
			x += 7;
		}
	}

	// The first character selects how a message is handled: ESC goes straight
	// to the local message queue, 0x1C asks for a cached record, '~' and '_'
	// queue a request and switch the loading state.
	public static void dispatchMessage(String msg) {
		if (msg.length() == 0) {
			return;
		}
		char head;
		if ((head = msg.charAt(0)) == '\033') {
			// An ESC with nothing after it is dropped.
			if (msg.length() > 1)
				messages.addElement(msg.substring(1));
			return;
		}
		if (head == '\034') {
			String cached = getRecord(msg.substring(1));
			if (cached != null) {
				messages.addElement(cached);
				return;
			}
			// When nothing is cached, the key is requested as "cache <key>" and the loading state
			// is shown.
			pending.addElement(new StringBuffer("cache ").append(msg
					.substring(1)).toString());
			state = 1;
		} else if (head == '~') {
			pending.addElement(msg.substring(1));
			state = 1;
		} else if (head == '_') {
			// State 2 is set before the request is queued and the overlay is told to show notes.
			state = 2;
			pending.addElement(msg.substring(1));
			overlay.showNotes();
		} else {
			// Any other message is queued unchanged without changing the state.
			pending.addElement(msg);
		}

		// A worker starts only when none is running and something is queued; login clears worker
		// so the next call starts a new one.
		if ((worker == null) && (pending.size() > 0)){
			if (city == null) {
				String urlString = getRecord("newcitys");
				Vector vector = new Vector();
				// Tokenizing starts at index 10 of the "newcitys" value.
				instance.initTokenizer(urlString, 10, "|");
				while (true) {
					String current = instance.nextToken();
					if (current == null) {
						break;
					}
					vector.addElement(current);
				}
				cities = new String[vector.size()];
				vector.copyInto(cities);
				// The clock value modulo the count picks the city.
				city = cities[(int) (System.currentTimeMillis() % cities.length)];
			}

			int atIndex = city.indexOf("#");
			final String proxyUrl = getRecord("newproxy");
			if (atIndex > 0) {
				// The tail from the '#' onward, with '_' added by parseHosts, names the proxy
				// group; on a match the city keeps only the part before it.
				String token = city.substring(atIndex);
				if (instance.parseHosts(proxyUrl, token)) {
					city = city.substring(0, atIndex);
					worker = new ConnectionThread();
					worker.start();
				} else {
					pending.removeAllElements();
					// On failure the queued requests are discarded and the screens get an error
					// line.
					state = -1;
					messages.addElement("<pmg> 无法建立网络连接");
				}
			} else {
				int n = 0;
				if ((hosts == null) && (servers == null)) {
					// pick one of the '#'-separated proxy groups at random
					for (int i = 0; i < proxyUrl.length(); i++) {
						if (proxyUrl.charAt(i) == '#') {
							n++;
						}
					}
					// With three '#' marks in the proxy data, n is 1, 2 or 3, and the group
					// searched for is, for example, "2_".
					n = Math.abs(random.nextInt()) % n + 1;
					instance.parseHosts(proxyUrl, new StringBuffer().append(n).toString());
				}
				worker = new ConnectionThread();
				worker.start();
			}
		}
	}

	public final void run() {
		try {
			initUiFlag = true;

			// serviceRepaints blocks until the splash has been painted, before the flag is cleared
			// and the slower loading starts.
			repaint();
			serviceRepaints();

			initUiFlag = false;

			// The list resource is loaded before the saved records so saved values win, and
			// overlay must exist before the loop uses it.
			loadLists();
			loadRecords();
			loadVersionPrefix();
			overlay = new GameScreen2();
			String setting;
			// With no saved user the scene stays null and a terms message is queued for the
			// overlay; otherwise the cover screen starts.
			if (getRecord("usr") == null)
				messages.addElement(new StringBuffer(
						"<pmg(i)(g:X)(c:[1]进入|[0]退出)(x:\033<rule)")
						.append(")>服务条款")
						.append("\035")
						.append("{@46}欢迎进入《幸运酒吧十六合一》。\032")
						.append("  ").append("《服务条款》").append("已于官网").append("\0333")
						.append("http://www.official.example").append("\0339")
						.append("公布，进入游戏后即被默认阅读并同意此服务条款，请自觉遵守。").append("\0333")
						.append("每周一和周四上午").append("\0339")
						.append("为例行停机维护时间，如果无法登陆，请换个时间再试。").toString());
			else {
				scene = new CoverScreen();
			}
			setting = getRecord("setting");
			if (setting != null) {
				settingLevel = Integer.parseInt(setting);
			}

			while (true) {
				frame++;
				byte status = 0;
				long startTime = System.currentTimeMillis();

				if (keyCode != -1000) {
					// The overlay sees each key first, and whatever it returns is what the scene
					// receives.
					keyCode = overlay.handleKey(keyCode);
				}

				if ((pointerX != -1) && (pointerY != -1)) {
					overlay.handlePointer(pointerX, pointerY);
				}

				if (scene != null) {
					// A nonzero status from the scene's message handling skips the scene's input
					// and the overlay's messages for this pass.
					if ((status = scene.processMessages(messages)) == 0) {

						if ((scene != null) && (keyCode != -1000))
							keyCode = scene.handleKey(keyCode);
					}
					if ((status == 0) && (scene != null)
							&& (pointerX != -1) && (pointerY != -1)) {

						scene.handlePointer(pointerX, pointerY);
					}
				}

				if (status == 0) {
					overlay.processMessages(messages);
				}

				// Repaints only while this canvas is the shown displayable.
				if (currentDisplayable == this) {
					repaint(0, 0, 240, 320);
					serviceRepaints();
				}

				startTime = System.currentTimeMillis() - startTime;
				// Keeps about 150 ms per pass: 40 ms of work leads to a 110 ms sleep, and a slow
				// pass still sleeps 10 ms.
				if (startTime < 150L) {
					Thread.sleep(150L - startTime);
				} else {
					Thread.sleep(10L);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void login(String params) {
		// Clearing worker lets the dispatchMessage below start a new connection thread.
		worker = null;
		overlay.showNotes();

		String user = getRecord("usr");
		String pwd = getRecord("pwd");
		String version = instance.getVersion(null);
		String info = new StringBuffer(String.valueOf(version)).append(".").append(
				getRecord("ver")).append("\u001d").append(
				overlay.privateChat.mode).toString();

		// The request is "new" for a first visit or the saved user and password joined by control
		// characters; a newline separates it from the version info.
		String req = "new";
		if (user != null) {
			req = new StringBuffer(String.valueOf(user)).append("\u001f").append(pwd)
					.append("\u001eqp").toString();
		}

		if (params != null) {
			info = new StringBuffer(String.valueOf(info)).append("|").append(params)
					.toString();
		}

		// The text has no prefix character, so dispatchMessage queues it unchanged.
		dispatchMessage(new StringBuffer(String.valueOf(req)).append("\n")
				.append(info).toString());

		inputText = "";
		cursorPos = 0;
	}

	public static void xorDecode(byte[] buffer) {
		byte tmp = (byte) (buffer.length & 0xFF);
		// Each byte is XORed with the previous result, starting from the low byte of the length:
		// for [5, 6], 5^2 gives 7, then 6^7 gives 1.
		for (int i = 0; i < buffer.length; i++)
			tmp = (buffer[i] ^= tmp);
	}

	// Reverses the chained XOR applied to resource files.
	public static void xorChain(byte[] data, byte key) {
		// Works from the end so that each byte is XORed with its neighbour's value before that
		// neighbour changes; with key 3, [5, 6] becomes [6, 3].
		for (int i = data.length - 1; i > 0; i--)
			data[i] = (byte) (data[i] ^ data[(i - 1)]);
		if (data.length > 0)
			data[0] = (byte) (data[0] ^ key);
	}

	// Pushes a screen description onto the stack, ordered by its "(g:x)" level:
	// higher levels stack on top, equal ones replace, lower ones pop first.
	public static void pushState(String state, char cmd) {
		// The state parameter hides the static state field, so this method never changes the
		// display mode.
		if (stack.empty()) {
			stack.addElement(state);
			return;
		}
		if (cmd == 'a') {
			stack.removeAllElements();
			stack.addElement(state);
			return;
		}

		char c;
		do {
			String top = (String) stack.peek();

			int i = top.indexOf("(g:") + 3;
			// The level is the single character after "(g:" in the top entry.
			c = top.charAt(i);
			if (cmd > c) {
				stack.push(state);
			} else if (cmd == c) {
				stack.pop();
				stack.push(state);
			} else {
				stack.pop();
				// lower than every level: the state is the only one left
				if (stack.empty()) {
					stack.push(state);
					return;
				}
			}
		} while (cmd < c);
	}

	public final String nextToken() {
		String token = null;
		int j = tokenSource.indexOf(delims, tokenPos);

		// A delimiter right at tokenPos returns null but still steps past it, so loops that read
		// until null stop at the first empty field.
		if (j == tokenPos)
			tokenPos = (j + 1);
		else if (j > tokenPos) {
			token = tokenSource.substring(tokenPos, j);
			tokenPos = (j + 1);
		} else if (tokenPos < tokenSource.length()) {
			token = tokenSource.substring(tokenPos);
			// Moving past the end makes every later call return null.
			tokenPos = (tokenSource.length() + 1);
		}

		return token;
	}

	/**
	 * The tokenizer state belongs to the instance and is shared by dispatchMessage and parseHosts,
	 * so one pass must finish before another starts.
	 */
	public final void initTokenizer(String str, int startIndex, String d) {
		tokenSource = str;
		tokenPos = startIndex;
		delims = d;
	}

	public static void drawSpinner(Graphics graphics) {
		aniTick += 1;
		if (aniTick > 2) {
			aniTick = 0;
		}
		// aniTick cycles 0, 1, 2 and lifts the 9 px clip by 2 px each step; the -17 offset shows
		// image columns 18 to 26.
		graphics.setClip(1, 311 - aniTick * 2, 9, 12);
		graphics.drawImage(loadImage("si"), -17, 311 - aniTick * 2, 20);
	}

	public static boolean inRect(int x1, int x2, int y1, int y2) {
		// Strict comparisons, so points on the edges fall outside; the arguments are ordered x1,
		// x2, y1, y2.
		if ((pointerX > x1) && (pointerX < x2) && (pointerY > y1)
				&& (pointerY < y2))
			return true;
		return false;
	}

	public static boolean inOkButton() {

		int width = font.stringWidth("确定");
		// The left button area spans x from 10 to the label width plus 20 and y from 294 to 320,
		// edges excluded.
		if ((pointerX > 10) && (pointerX < 10 + width + 10) && (pointerY > 294)
				&& (pointerY < 320))
			return true;
		return false;
	}

	public static boolean inCancelButton() {

		// The right button area ends at x 230 and is as wide as the label plus 10.
		if ((pointerX > 230 - (okWidth + 10)) && (pointerX < 230)
				&& (pointerY > 294) && (pointerY < 320))
			return true;
		return false;
	}

	// Finds the "token_" group in data and splits its '|' entries into
	// hosts ('h' prefix) and servers ('s' prefix).
	boolean parseHosts(String data, String tokenStr) {
		if (!tokenStr.endsWith("_"))
			tokenStr = new StringBuffer(String.valueOf(tokenStr)).append("_")
					.toString();
		int start;
		if ((start = data.indexOf(tokenStr)) < 0)
			return false;

		int end;
		// The group ends at the next '#' or at the end of the data; for "1_sA|hB#2_sC" with token
		// "1", servers gets "A" and hosts gets "B".
		if ((end = data.indexOf("#", start + 2)) < 0)
			end = data.length();
		String str = data.substring(start + tokenStr.length(), end);
		Vector serverList = new Vector();
		Vector hostList = new Vector();

		initTokenizer(str, 0, "|");
		String entry;
		while ((entry = nextToken()) != null) {
			char kind = entry.charAt(0);
			String value = entry.substring(1);

			// Entries with any other first character are ignored.
			if (kind == 's')
				serverList.addElement(value);
			else if (kind == 'h') {
				hostList.addElement(value);
			}
		}
		hosts = new String[hostList.size()];
		hostList.copyInto(hosts);

		servers = new String[serverList.size()];
		serverList.copyInto(servers);
		// When no group matches, the method returns false earlier and hosts and servers keep their
		// old values.
		return true;
	}

	public final String getVersion(String suffix) {
		String ver;
		// A saved "uaver" is preferred; otherwise the "ver" resource is read, and it is saved only
		// when a suffix is given.
		if ((ver = getRecord("uaver")) == null) {
			byte[] data = readResource("ver");
			xorChain(data, (byte) (data.length & 0xFF));
			ver = new String(data).trim();
			if (suffix != null) {
				ver = new StringBuffer(String.valueOf(ver)).append(".").append(
						suffix).toString();
				putRecord("uaver", ver);
			}
		} else if (!ver.startsWith(versionPrefix)) {
			// The part before the first '.' is swapped for the current prefix: with prefix "3", a
			// saved "2.7" becomes "3.7"; versionPrefix must already be loaded.
			ver = new StringBuffer(String.valueOf(versionPrefix)).append(
					ver.substring(ver.indexOf("."))).toString();
		}
		return ver;
	}

	private void loadVersionPrefix() {
		byte[] data = readResource("ver");
		xorChain(data, (byte) (data.length & 0xFF));
		String str;
		str = new String(data).trim();
		// Keeps the text before the first '.' of the "ver" resource.
		versionPrefix = str.substring(0, str.indexOf("."));
	}
}
