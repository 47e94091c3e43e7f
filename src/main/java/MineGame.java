/*
 * Runs a two-player, turn-based mine-digging game screen on a 240x320 canvas, with a board of 64
 * ints laid out 8 by 8, where a player scores by digging up hidden mines. Server messages reach
 * processMessages, which passes each one to handleCommand. Those commands set up the rival, place
 * mines, apply the rival's digs and bombs, hand over the turn and announce the result. Local input
 * from handleKey and handlePointer digs or bombs cells, updates the same board and mark counters,
 * and reports each move through GameCanvas.dispatchMessage. paint draws everything from this
 * shared state on every frame and also advances the intro, result-banner and tip-ticker
 * animations, so their speed follows the frame rate.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MineGame implements GameScreen {
    /**
     * Seat number from the setup string. The code relies on it being 1 or 2: seat 1 uses mark slot
     * 0 and found-mine value 11, and seat 2 uses slot 1 and value 12.
     */
    private int playerId;
    /**
     * Two-digit face code; drawIntro turns it into an icon index as first digit * 9 + second
     * digit.
     */
    private String ownFace;
    private String rivalFace;
    private String playerName;
    private String rivalName;
    private boolean won;
    /**
     * Screen phase: 0 waiting, 1 versus slide-in, 2 icons moving up, 3 play, 4 result. paint and
     * both input handlers branch on it.
     */
    public int state;
    /**
     * Pixel progress of the current intro animation; it is reset to 0 when a phase ends.
     */
    private int animProgress;
    /**
     * Cell i sits at row i / 8, column i % 8. Values: -1 hidden empty, -11 hidden mine, -2 a
     * short-lived marker before a flood fill, 2..10 revealed (2 + neighbouring mines), 11 and 12
     * mines found by slot 0 and slot 1.
     */
    private int[] board = new int[64];
    private Image background;
    /**
     * Sprite strip of 22-pixel cell frames, indexed by the board value or the checkerboard frame.
     */
    private Image mineImage;
    /**
     * Non-null while the one-shot bomb is still available. bombAround clears it after our own
     * bomb, and each new round reloads it.
     */
    private Image bombImage;
    private Image digitImage;
    private Image vsImage;
    private Image cursorImage;
    private Image winImage;
    private Image loseImage;
    private Image winBanner;
    private Image winBannerAlt;
    /**
     * Frame counter of the result slide, from 0 to 20.
     */
    private int bannerStep;
    private int cursorIndex;
    /**
     * True only while this client may dig; 't', 'con' and checkWin change it.
     */
    private boolean myTurn;
    /**
     * Mines found per slot: index 0 for playerId 1, index 1 for playerId 2.
     */
    private int[] markCounts;
    /**
     * Top-left pixel of the board, reset to (32, 101) on every new round.
     */
    private int boardX;
    private int boardY;
    /**
     * Lets the replay dialog open only once per result.
     */
    private boolean showPrompt;
    private String scoreText;
    /**
     * Current x of the scrolling tip; it starts at the right screen edge, 240.
     */
    public int tipX;
    public Vector tipQueue;
    private String ownTitle;
    private String rivalTitle;
    /**
     * Up to five two-character icon codes per side, filled by the phiz command and drawn by
     * drawScoreRows.
     */
    private String[] ownRowHints;
    private String[] rivalRowHints;
    public String statusText;

    /**
     * Loads every image once. winBanner and winBannerAlt are separate loads of one resource and
     * differ only in which 50-pixel half drawResultBanner shows.
     */
    public MineGame() {
        this.markCounts = new int[2];
        this.showPrompt = true;
        this.tipX = 240;
        this.tipQueue = new Vector();
        this.ownTitle = "";
        this.rivalTitle = "";
        this.ownRowHints = new String[5];
        this.rivalRowHints = new String[5];
        this.statusText = null;
        this.background = GameCanvas.createImageFromResource("bei");
        this.mineImage = GameCanvas.createImageFromResource("mine");
        this.digitImage = GameCanvas.createImageFromResource("num_wb");
        this.bombImage = GameCanvas.createImageFromResource("bomb");
        this.cursorImage = GameCanvas.createImageFromResource("s");
        this.winImage = GameCanvas.createImageFromResource("iwin");
        this.loseImage = GameCanvas.createImageFromResource("ilose");
        this.winBanner = GameCanvas.createImageFromResource("win");
        this.winBannerAlt = GameCanvas.createImageFromResource("win");
        this.vsImage = GameCanvas.createImageFromResource("vs");
    }

    /**
     * Splits the string on single spaces, so two spaces in a row give an empty token. Token 0 is
     * ignored, token 1 is the player id, token 2 the face code and token 3 the name. With fewer
     * than four tokens elementAt throws, and a non-numeric id throws NumberFormatException.
     * Counters, board and cursor are reset, but the rival, bomb and result fields are left as they
     * were.
     */
    public final void applySetup(String setup) {
        Vector tokens = new Vector();
        int start = 0;
        for (int i = 0; i < setup.length(); ++i) {
            if (setup.charAt(i) != ' ') continue;
            tokens.addElement(setup.substring(start, i));
            start = i + 1;
        }
        tokens.addElement(setup.substring(start));
        this.playerId = Integer.parseInt((String)tokens.elementAt(1));
        this.ownFace = (String)tokens.elementAt(2);
        this.playerName = (String)tokens.elementAt(3);
        this.markCounts[0] = 0;
        this.markCounts[1] = 0;
        this.boardX = 32;
        this.boardY = 101;
        // 27 is row 3, column 3, near the centre of the board.
        this.cursorIndex = 27;
        for (int i = 0; i < 64; ++i) {
            this.board[i] = -1;
        }
        this.state = 0;
    }

    /**
     * Draws one 22x22 cell. A negative value, including a hidden mine, never shows what it holds
     * and is drawn as frame 0 or 1 by square colour. For example, index 9 (row 1, column 1) gets
     * frame 1 and index 1 gets frame 0. Anchor 20 is TOP|LEFT.
     */
    private void drawCell(Graphics g, int x, int y, int value, int index) {
        if (value < 0) {
            // hidden cells use a checkerboard of two tile frames
            int row = index / 8;
            int col = index % 8;
            value = 0;
            if (row % 2 == 0 && col % 2 == 0 || row % 2 == 1 && col % 2 != 0) {
                value = 1;
            }
        }
        g.setClip(x, y, 22, 22);
        // With the clip held on the cell, shifting the strip left by 22 * value exposes only that
        // frame. For example, value 5 (three neighbouring mines) draws the strip at x - 110.
        g.drawImage(this.mineImage, x - 22 * value, y, 20);
    }

    /**
     * Draws only in state 3. Cursor frames are 24 pixels wide, one pixel larger than the cell on
     * each side. Slot 0 uses base frame 4 and slot 1 base frame 1. On our turn the cursor cycles
     * through three frames with GameCanvas.frame % 3; otherwise the base frame stays still.
     */
    private void drawCursor(Graphics g, int index, int player) {
        if (this.state == 3) {
            int offset = player == 0 ? player + 4 : player;
            if (this.myTurn) {
                g.setClip(this.boardX - 1 + index % 8 * 22, this.boardY - 1 + index / 8 * 22, 24, 24);
                g.drawImage(this.cursorImage, this.boardX - 1 + index % 8 * 22 - (offset + GameCanvas.frame % 3) * 24, this.boardY - 1 + index / 8 * 22, 20);
            } else {
                g.setClip(this.boardX - 1 + index % 8 * 22, this.boardY - 1 + index / 8 * 22, 24, 24);
                g.drawImage(this.cursorImage, this.boardX - 1 + index % 8 * 22 - offset * 24, this.boardY - 1 + index / 8 * 22, 20);
            }
        }
    }

    /**
     * In state 4, places the win and lose images at opposite edges according to won and shifts
     * them one pixel per frame, while a 50x50 window at x 95 drops 6 pixels per frame. winBanner
     * is drawn at x 95, so the window shows its left 50 columns. winBannerAlt is drawn at x 45, so
     * the window shows columns 50 to 99.
     */
    private void drawResultBanner(Graphics g) {
        if (this.state == 4) {
            g.setClip(0, 0, 240, 320);
            if (this.won) {
                g.drawImage(this.winImage, this.bannerStep, 40, 20);
                g.drawImage(this.loseImage, 240 - this.bannerStep - this.loseImage.getWidth(), 255 - this.loseImage.getHeight() - 5, 20);
                g.setClip(95, this.bannerStep * 6, 50, 50);
                g.drawImage(this.winBanner, 95, this.bannerStep * 6, 20);
            } else {
                g.drawImage(this.winImage, 240 - this.bannerStep - this.winImage.getWidth(), 40, 20);
                g.drawImage(this.loseImage, this.bannerStep, 255 - this.loseImage.getHeight() - 5, 20);
                g.setClip(95, this.bannerStep * 6, 50, 50);
                g.drawImage(this.winBannerAlt, 45, this.bannerStep * 6, 20);
            }
            // The slide runs 21 paints (bannerStep 0 to 20, with the window ending at y 120). The
            // early return keeps the dialog closed until the slide is done.
            if (this.bannerStep < 20) {
                ++this.bannerStep;
                return;
            }
            // When a score text has arrived it replaces the default question. Clearing showPrompt
            // stops later paints from reopening the dialog.
            if (this.showPrompt) {
                if (this.scoreText == null) {
                    GameCanvas.overlay.showDialog("<pmg(c:[\u001bcon]\u518d\u6765|[end]\u7ed3\u675f)>\u662f\u5426\u518d\u73a9\u4e00\u5c40?");
                } else {
                    GameCanvas.overlay.showDialog(new StringBuffer("<pmg(c:[\u001bcon]\u518d\u6765|[end]\u7ed3\u675f)>").append(this.scoreText).toString());
                }
                this.showPrompt = false;
            }
        }
    }

    /**
     * Draws value as two digits from an 11-pixel digit strip, the tens at x - 11 and the units at
     * x. For example, 14 shows frame 1 and then frame 4. A value above 99 asks for a tens frame
     * past 9, such as 12 for 123.
     */
    private void drawCounter(Graphics g, int x, int y, int value) {
        g.setClip(x - 11, y, 11, 15);
        g.drawImage(this.digitImage, x - 11 - value / 10 * 11, y, 20);
        g.setClip(x, y, 11, 15);
        g.drawImage(this.digitImage, x - value % 10 * 11, y, 20);
    }

    /**
     * Maps a face code to an icon index, for example "23" gives 2 * 9 + 3 = 21; a null face leaves
     * icon 0. In any phase other than 1 or 2, both icons sit at (48, 35) and (168, 35).
     */
    private void drawIntro(Graphics g) {
        int ownIcon = 0;
        int rivalIcon = 0;
        if (this.ownFace != null) {
            ownIcon = (this.ownFace.charAt(0) - 48) * 9 + (this.ownFace.charAt(1) - 48);
        }
        if (this.rivalFace != null) {
            rivalIcon = (this.rivalFace.charAt(0) - 48) * 9 + (this.rivalFace.charAt(1) - 48);
        }
        g.setClip(0, 0, 240, 320);
        if (this.state == 1) {
            g.setColor(0, 0, 0);
            // Phase 1 moves the own icon and name right and the rival's left by 5 pixels per
            // paint, around the centred vs image.
            this.animProgress += 5;
            int topY = (320 - this.vsImage.getHeight()) / 2 - 24 - 10;
            int bottomY = (320 + this.vsImage.getHeight()) / 2 + 10;
            GameCanvas.drawLargeIcon(g, this.animProgress, topY, ownIcon);
            g.drawString(this.playerName, this.animProgress - Font.getDefaultFont().stringWidth(this.playerName) - 1, topY, 20);
            GameCanvas.drawLargeIcon(g, 240 - this.animProgress, bottomY, rivalIcon);
            g.drawString(this.rivalName, 240 - this.animProgress + 27, bottomY, 20);
            g.drawImage(this.vsImage, (240 - this.vsImage.getWidth()) / 2, (320 - this.vsImage.getHeight()) / 2, 20);
            this.drawScoreRows(g, this.animProgress, topY, bottomY);
            // At 140 (28 paints) the thread that paints sleeps one second, then phase 2 starts; an
            // interrupt only cuts the pause short.
            if (this.animProgress >= 140) {
                try {
                    Thread.sleep(1000L);
                }
                catch (Exception exception) {
                }
                this.state = 2;
                this.animProgress = 0;
                return;
            }
        } else if (this.state == 2) {
            // Phase 2 moves both icons 6 pixels per paint, up and toward the sides, until 80 (14
            // paints), and then play starts in state 3.
            this.animProgress += 6;
            int topIslandY = (320 - this.vsImage.getHeight()) / 2 - 10;
            GameCanvas.drawLargeIcon(g, 120 - this.animProgress + 12, topIslandY - this.animProgress - 15, ownIcon);
            GameCanvas.drawLargeIcon(g, 120 + this.animProgress - 33, (320 + this.vsImage.getHeight()) / 2 - this.animProgress - 28, rivalIcon);
            if (this.animProgress >= 80) {
                this.state = 3;
                this.animProgress = 0;
                return;
            }
        } else {
            if (this.ownFace != null) {
                GameCanvas.drawLargeIcon(g, 48, 35, ownIcon);
            }
            if (this.rivalFace != null) {
                GameCanvas.drawLargeIcon(g, 168, 35, rivalIcon);
            }
        }
    }

    /**
     * Draws "(" + title + suffix so that it ends at leftX. After it come up to five hint icons 24
     * pixels apart, then ")" after the last non-null slot. The rival's row starts at 240 - leftX,
     * with its icons after its own title text.
     */
    private void drawScoreRows(Graphics g, int leftX, int topY, int bottomY) {
        g.drawString(new StringBuffer("(").append(this.ownTitle).append("\u5206").toString(), leftX - GameCanvas.font.stringWidth(new StringBuffer("(").append(this.ownTitle).append("\u5206").toString()), topY + 24, 20);
        int ownRight = 0;
        int rivalRight = 0;
        for (int i = 0; i < this.ownRowHints.length; ++i) {
            if (this.ownRowHints[i] != null) {
                char c = this.ownRowHints[i].charAt(0);
                // The first character is a digit, or a lowercase letter counting from 10. For
                // example, "b4" gives 11 * 9 + 4 = 103.
                char hi = (char)(c >= 'a' ? c - 87 : c - 48);
                int lo = this.ownRowHints[i].charAt(1) - 48;
                GameCanvas.drawLargeIcon(g, leftX + i * 24, topY + 24, hi * 9 + lo);
                ownRight = (i + 1) * 24;
            }
            if (this.rivalRowHints[i] != null) {
                char c = this.rivalRowHints[i].charAt(0);
                char hi = (char)(c >= 'a' ? c - 87 : c - 48);
                int lo = this.rivalRowHints[i].charAt(1) - 48;
                GameCanvas.drawLargeIcon(g, 240 - leftX + GameCanvas.font.stringWidth(new StringBuffer("(").append(this.rivalTitle).append("\u5206").toString()) + i * 24, bottomY + 24, hi * 9 + lo);
                rivalRight = (i + 1) * 24;
            }
        }
        g.drawString(")", leftX + ownRight, topY + 24, 20);
        // When the rival title is exactly "r", the rival's bracketed title is not drawn, though
        // its icons still are.
        if (!this.rivalTitle.equals("r")) {
            g.drawString(new StringBuffer("(").append(this.rivalTitle).append("\u5206").toString(), 240 - leftX, bottomY + 24, 20);
            g.drawString(")", 240 - leftX + GameCanvas.font.stringWidth(new StringBuffer("(").append(this.rivalTitle).append("\u5206").toString()) + rivalRight, bottomY + 24, 20);
        }
    }

    /**
     * Repaints the whole frame in a fixed order: background, waiting text in state 0, spinner, the
     * bomb icon while it is unused, both mark counters, faces, the board in state 3, cursor, turn
     * label, result banner, and last the tip ticker on top.
     */
    public final void paint(Graphics g) {
        int player = this.playerId - 1;
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.background, 0, 0, 20);
        if (this.state == 0) {
            this.drawIntro(g);
            this.drawWaitingText(g);
        }
        GameCanvas.drawSpinner(g);
        if (this.bombImage != null) {
            g.drawImage(this.bombImage, 1, 202, 20);
        }
        // The own count always goes on the left at x 22 and the rival's on the right at x 220,
        // since the offset adds 198 when i is 1. For playerId 2, player goes from 1 to 0. For
        // playerId 1 it starts at 0 and wraps from -1 to 1.
        for (int i = 0; i < 2; ++i) {
            player = player < 0 ? 1 : player;
            this.drawCounter(g, this.boardX - i * -1 * 9 * 22 - 10, this.boardY - 62, this.markCounts[player--]);
        }
        this.drawIntro(g);
        if (this.state == 3) {
            for (int i = 0; i < this.board.length; ++i) {
                this.drawCell(g, this.boardX + i % 8 * 22, this.boardY + i / 8 * 22, this.board[i], i);
            }
        }
        this.drawCursor(g, this.cursorIndex, this.playerId - 1);
        this.drawDiggingStatus(g);
        this.drawResultBanner(g);
        // Only the head of tipQueue is shown. It moves 5 pixels left per paint from x 240, over a
        // white strip at y 160. Once its right end passes x 0, the next paint resets tipX and
        // drops it, so the tips play one after another.
        if (!this.tipQueue.isEmpty()) {
            if (this.tipX > -GameCanvas.font.stringWidth(this.tipQueue.elementAt(0).toString())) {
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                g.fillRect(this.tipX, 160 - GameCanvas.fontHeight / 2, GameCanvas.font.stringWidth(this.tipQueue.elementAt(0).toString()), GameCanvas.fontHeight);
                g.setColor(0);
                g.drawString(this.tipQueue.elementAt(0).toString(), this.tipX, 160 - GameCanvas.fontHeight / 2, 20);
                this.tipX -= 5;
                return;
            }
            this.tipX = 240;
            this.tipQueue.removeElementAt(0);
        }
    }

    /**
     * Draws only while no rival name is known: two centred lines on white strips, the first ending
     * at y 160 and the second starting there. statusText serves as scratch and ends up holding the
     * second line.
     */
    private void drawWaitingText(Graphics g) {
        if (this.rivalName == null) {
            this.statusText = "\u8bf7\u7b49\u5f85\u522b\u7684\u670b\u53cb\u52a0\u5165\u6e38\u620f";
            g.setColor(16777215);
            g.fillRect(120 - GameCanvas.font.stringWidth(this.statusText) / 2, 160 - GameCanvas.fontHeight, GameCanvas.font.stringWidth(this.statusText), GameCanvas.fontHeight);
            g.setColor(0);
            g.drawString(this.statusText, 120 - GameCanvas.font.stringWidth(this.statusText) / 2, 160 - GameCanvas.fontHeight, 20);
            this.statusText = "\u6309\u5de6\u952e\u5c0f\u83dc\u5355\u53ef\u8fb9\u6253\u8fb9\u804a";
            g.setColor(16777215);
            g.fillRect(120 - GameCanvas.font.stringWidth(this.statusText) / 2, 160, GameCanvas.font.stringWidth(this.statusText), GameCanvas.fontHeight);
            g.setColor(0);
            g.drawString(this.statusText, 120 - GameCanvas.font.stringWidth(this.statusText) / 2, 160, 20);
        }
    }

    /**
     * Walks the vector in order. A message that handleCommand consumed (nonzero) is removed and
     * the same index is read again, so its successor is not skipped. An unconsumed one (0) stays
     * in the vector. A negative result, from 'x', stops the walk and leaves later messages in
     * place. The return value is 0 in every case.
     */
    public final byte processMessages(Vector messages) {
        int index = 0;
        while (index < messages.size()) {
            byte ret = this.handleCommand((String)messages.elementAt(index));
            if (ret != 0) {
                messages.removeElementAt(index);
                if (ret >= 0) continue;
                break;
            }
            ++index;
        }
        return 0;
    }

    /**
     * Prefix checks run in order, so "<*>win", "<*>1" and "<*>score" match before the single tag
     * letter at index 3 is read. Returns 1 when consumed, 0 when not recognised, and -1 for 'x'.
     */
    private byte handleCommand(String command) {
        // Expects at least five space-separated tokens: the prefix word, the own title, the rival
        // title, then the own and rival hint rows.
        if (command.startsWith("<*>phiz ")) {
            String row2;
            String row1;
            int i;
            Vector tokens = new Vector();
            int start = 0;
            for (i = 0; i < command.length(); ++i) {
                if (command.charAt(i) != ' ') continue;
                tokens.addElement(command.substring(start, i));
                start = i + 1;
            }
            tokens.addElement(command.substring(start));
            this.ownTitle = String.valueOf(tokens.elementAt(1));
            this.rivalTitle = String.valueOf(tokens.elementAt(2));
            row1 = String.valueOf(tokens.elementAt(3));
            row2 = String.valueOf(tokens.elementAt(4));
            tokens.removeAllElements();
            start = 0;
            // Splits each row on '}'. The text after the last '}' is dropped and each piece loses
            // its first two characters, so "xx12}xxa3}" yields "12" and "a3". A row must hold at
            // most five pieces to fit the arrays, and slots not written keep earlier hints.
            for (i = 0; i < row1.length(); ++i) {
                if (row1.charAt(i) != '}') continue;
                tokens.addElement(row1.substring(start, i));
                start = i + 1;
            }
            tokens.addElement(row1.substring(start));
            for (i = 0; i < tokens.size() - 1; ++i) {
                this.ownRowHints[i] = String.valueOf(tokens.elementAt(i)).substring(2);
            }
            // The literal "{@rb}" leaves the rival's hints unchanged.
            if (!row2.equals("{@rb}")) {
                tokens.removeAllElements();
                start = 0;
                for (i = 0; i < row2.length(); ++i) {
                    if (row2.charAt(i) != '}') continue;
                    tokens.addElement(row2.substring(start, i));
                    start = i + 1;
                }
                tokens.addElement(row2.substring(start));
                for (i = 0; i < tokens.size() - 1; ++i) {
                    this.rivalRowHints[i] = String.valueOf(tokens.elementAt(i)).substring(2);
                }
                for (i = 0; i < this.rivalRowHints.length; ++i) {
                    System.out.println(this.rivalRowHints[i]);
                }
            }
            return 1;
        }
        // The tip text is everything after the eight-character prefix.
        if (command.startsWith("<*> tip:")) {
            this.tipQueue.addElement(command.substring(8, command.length()));
            return 1;
        }
        // Passes "con" on and drops back to state 0 with no turn; a later "<*>1" starts the intro
        // again.
        if (command.equals("con")) {
            GameCanvas.dispatchMessage("con");
            this.myTurn = false;
            this.state = 0;
            return 1;
        }
        // Fires the same bomb as key 1. Without a turn or an unused bomb, "zha" falls through and
        // returns 0.
        if (command.startsWith("zha") && this.myTurn && this.bombImage != null) {
            this.bombAround(this.cursorIndex);
            return 1;
        }
        if (command.startsWith("<*>")) {
            if (command.startsWith("<*>win")) {
                // The id after "<*>win" must match exactly. Any other id leaves won false, which
                // selects the losing layout.
                if (command.substring(6).equals(Integer.toString(this.playerId))) {
                    this.won = true;
                }
                this.state = 4;
                return 1;
            }
            // New round: clears the board, counters, result and bomb state, then either waits or
            // starts the intro.
            if (command.startsWith("<*>1")) {
                this.markCounts[0] = 0;
                this.markCounts[1] = 0;
                this.boardX = 32;
                this.boardY = 101;
                this.cursorIndex = 27;
                for (int i = 0; i < 64; ++i) {
                    this.board[i] = -1;
                }
                this.scoreText = null;
                this.bannerStep = 0;
                this.animProgress = 0;
                this.bombImage = GameCanvas.createImageFromResource("bomb");
                this.showPrompt = true;
                this.won = false;
                // A bare "<*>1" means there is no rival yet, so the screen waits. Otherwise the
                // rival's face code is the word starting at offset 5 and the name follows the last
                // space.
                if (command.length() == 4) {
                    this.state = 0;
                    this.rivalFace = null;
                    this.rivalName = null;
                } else {
                    this.rivalFace = command.substring(5, command.indexOf(32, 5));
                    this.rivalName = command.substring(command.lastIndexOf(32) + 1);
                    this.state = 1;
                }
                return 1;
            }
            if (command.startsWith("<*>score")) {
                // The score text starts after "<*>score" and one separator character.
                this.scoreText = command.substring(9);
                return 1;
            }
            char tag = command.charAt(3);
            // For 'm', the mine list starts at offset 7.
            if (tag == 'm') {
                this.placeMines(command.substring(7));
                return 1;
            }
            // The rival dug the given cell, and an index outside the board is ignored. A mine goes
            // to the rival's slot, 2 - playerId, with the rival's value 11 + playerId % 2. Any
            // other cell gets its number, and a zero starts the flood fill. Unlike a local dig,
            // nothing is sent back.
            if (tag == 'd') {
                int cell = Integer.parseInt(command.substring(4));
                if (cell < 0 || cell >= this.board.length) {
                    return 1;
                }
                if (this.board[cell] == -11) {
                    this.board[cell] = 11 + this.playerId % 2;
                    ++this.markCounts[2 - this.playerId];
                } else {
                    this.computeNumber(cell);
                    // Setting -2 turns the zero cell negative again, so floodReveal's board[i] < 0
                    // test lets the fill start there; floodReveal then recomputes the cell to 2.
                    if (this.board[cell] == 2) {
                        this.board[cell] = -2;
                        this.floodReveal(cell);
                    }
                }
                return 1;
            }
            // Replays the rival's bomb. While myTurn is false, bombAround credits the rival slot
            // and sends nothing.
            if (tag == 'b') {
                int pos = Integer.parseInt(command.substring(4));
                if (pos < 0 || pos >= this.board.length) {
                    return 1;
                }
                this.bombAround(pos);
                return 1;
            }
            // Passes the turn; it is ours only if the suffix equals playerId.
            if (tag == 't') {
                this.myTurn = false;
                if (command.substring(4).equals(Integer.toString(this.playerId))) {
                    this.myTurn = true;
                }
                return 1;
            }
            if (tag == 'e') {
                GameCanvas.dispatchMessage("end");
                return 1;
            } else if (tag == 'Q') {
                GameCanvas.overlay.showDialog("<pmg(c:[exit2]\u7ed3\u675f|[\u001b])>\u5bf9\u65b9\u9000\u51fa,\u662f\u5426\u7ee7\u7eed?");
                return 1;
            }
            // Releases the shared scene and image cache and returns -1, so processMessages stops
            // at once.
            if (tag == 'x') {
                GameCanvas.scene = null;
                GameCanvas.imageCache = null;
                System.gc();
                return -1;
            }
        }
        return 0;
    }

    /**
     * Does anything only in state 3: it reveals the 3x3 block centred on i. Hidden mines in the
     * block become found mines for the acting side, which is slot playerId / 2 on our turn and
     * otherwise playerId % 2; for playerId 1 that is slot 0 or slot 1. Other hidden cells get
     * their number, but zeros are not flood-filled and revealed neighbours are skipped. The edge
     * guards keep neighbours on the board, so i = 7 touches only 6, 14 and 15.
     */
    private void bombAround(int i) {
        int tmpPlayerId = this.playerId / 2;
        if (!this.myTurn) {
            tmpPlayerId = this.playerId % 2;
        }
        if (this.state == 3) {
            if (this.board[i] == -11) {
                this.board[i] = 11 + tmpPlayerId;
                ++this.markCounts[tmpPlayerId];
            } else if (this.board[i] < 0) {
                this.computeNumber(i);
            }
            if (i % 8 != 0 && this.board[i - 1] < 0) {
                if (this.board[i - 1] == -11) {
                    this.board[i - 1] = 11 + tmpPlayerId;
                    ++this.markCounts[tmpPlayerId];
                } else {
                    this.computeNumber(i - 1);
                }
            }
            if (i % 8 != 7 && this.board[i + 1] < 0) {
                if (this.board[i + 1] == -11) {
                    this.board[i + 1] = 11 + tmpPlayerId;
                    ++this.markCounts[tmpPlayerId];
                } else {
                    this.computeNumber(i + 1);
                }
            }
            if (i >= 8 && this.board[i - 8] < 0) {
                if (this.board[i - 8] == -11) {
                    this.board[i - 8] = 11 + tmpPlayerId;
                    ++this.markCounts[tmpPlayerId];
                } else {
                    this.computeNumber(i - 8);
                }
            }
            if (i < 56 && this.board[i + 8] < 0) {
                if (this.board[i + 8] == -11) {
                    this.board[i + 8] = 11 + tmpPlayerId;
                    ++this.markCounts[tmpPlayerId];
                } else {
                    this.computeNumber(i + 8);
                }
            }
            if (i % 8 != 0 && i > 7 && this.board[i - 8 - 1] < 0) {
                if (this.board[i - 8 - 1] == -11) {
                    this.board[i - 8 - 1] = 11 + tmpPlayerId;
                    ++this.markCounts[tmpPlayerId];
                } else {
                    this.computeNumber(i - 8 - 1);
                }
            }
            if (i % 8 != 7 && i > 7 && this.board[i - 8 + 1] < 0) {
                if (this.board[i - 8 + 1] == -11) {
                    this.board[i - 8 + 1] = 11 + tmpPlayerId;
                    ++this.markCounts[tmpPlayerId];
                } else {
                    this.computeNumber(i - 8 + 1);
                }
            }
            if (i % 8 != 0 && i < 56 && this.board[i + 8 - 1] < 0) {
                if (this.board[i + 8 - 1] == -11) {
                    this.board[i + 8 - 1] = 11 + tmpPlayerId;
                    ++this.markCounts[tmpPlayerId];
                } else {
                    this.computeNumber(i + 8 - 1);
                }
            }
            if (i % 8 != 7 && i < 56 && this.board[i + 8 + 1] < 0) {
                if (this.board[i + 8 + 1] == -11) {
                    this.board[i + 8 + 1] = 11 + tmpPlayerId;
                    ++this.markCounts[tmpPlayerId];
                } else {
                    this.computeNumber(i + 8 + 1);
                }
            }
            // Our own bomb is used up and reported as "b" + index. checkWin then ends the turn if
            // the own count reached 10; otherwise "~over" hands the turn over.
            if (this.myTurn) {
                this.bombImage = null;
                GameCanvas.dispatchMessage(new StringBuffer("b").append(i).toString());
                this.checkWin();
                if (this.myTurn) {
                    GameCanvas.dispatchMessage("~over");
                }
            }
        }
    }

    /**
     * In state 3, shows whose turn it is: the left white box on our turn, the right one otherwise.
     */
    private void drawDiggingStatus(Graphics g) {
        if (this.state == 3) {
            if (this.myTurn) {
                g.setClip(35, 65, 50, GameCanvas.fontHeight + 2);
                g.setColor(16777215);
                g.fillRect(35, 65, 50, 20);
                g.setColor(0);
                g.drawString("\u4f60\u6316\u5b9d\u4e2d...", 37, 66, 20);
            } else {
                g.setClip(148, 65, 60, GameCanvas.fontHeight + 2);
                g.setColor(16777215);
                g.fillRect(148, 65, 60, 20);
                g.setColor(0);
                g.drawString("\u5bf9\u65b9\u6316\u5b9d\u4e2d...", 150, 66, 20);
            }
        }
    }

    /**
     * Always returns -1000. Arrow and fire keys act only on our turn in state 3.
     */
    public final int handleKey(int key) {
        if (this.myTurn && this.state == 3) {
            // Movement wraps within the row or column, e.g. LEFT at column 0 goes to column 7.
            switch (GameCanvas.instance.getGameAction(key)) {
                case Canvas.LEFT: {
                    if (this.cursorIndex % 8 == 0) {
                        this.cursorIndex += 7;
                        return -1000;
                    }
                    --this.cursorIndex;
                    return -1000;
                }
                case Canvas.RIGHT: {
                    if (this.cursorIndex % 8 == 7) {
                        this.cursorIndex -= 7;
                        return -1000;
                    }
                    ++this.cursorIndex;
                    return -1000;
                }
                case Canvas.UP: {
                    if (this.cursorIndex / 8 == 0) {
                        this.cursorIndex += 56;
                        return -1000;
                    }
                    this.cursorIndex -= 8;
                    return -1000;
                }
                case Canvas.DOWN: {
                    if (this.cursorIndex > 55) {
                        this.cursorIndex -= 56;
                        return -1000;
                    }
                    this.cursorIndex += 8;
                    return -1000;
                }
                case Canvas.FIRE: {
                    // Fire on a revealed cell does nothing here and falls through to the key
                    // checks below.
                    if (this.board[this.cursorIndex] >= 0) break;
                    // The dig is reported before it is applied locally. A mine adds to the own
                    // count, runs the win check and returns without "~over", so the turn stays
                    // ours. Any other cell is numbered, flood-filled when zero, and ends the turn.
                    GameCanvas.dispatchMessage(new StringBuffer("d").append(this.cursorIndex).toString());
                    if (this.board[this.cursorIndex] == -11) {
                        ++this.markCounts[this.playerId - 1];
                        this.board[this.cursorIndex] = 11 + this.playerId / 2;
                        this.checkWin();
                        return -1000;
                    }
                    this.computeNumber(this.cursorIndex);
                    if (this.board[this.cursorIndex] == 2) {
                        this.board[this.cursorIndex] = -2;
                        this.floodReveal(this.cursorIndex);
                    }
                    GameCanvas.dispatchMessage("~over");
                    return -1000;
                }
            }
        }
        // The '1' key fires the bomb while the bomb is still available.
        if (key == Canvas.KEY_NUM1 && this.myTurn && this.bombImage != null) {
            this.bombAround(this.cursorIndex);
            return -1000;
        }
        // Key code -6 opens the menu stored under the record name "gameS1".
        if (key == -6) {
            GameCanvas.overlay.showMenu(GameCanvas.getRecord("gameS1"), true);
            return -1000;
        }
        return -1000;
    }

    /**
     * Every path sets GameCanvas.pointerX and pointerY back to -1. A tap in the 13x15 area at the
     * bottom-left corner opens the in-game menu.
     */
    public final void handlePointer(int x, int y) {
        if (x >= 0 && x <= 12 && y >= 306 && y <= 320) {
            GameCanvas.overlay.showMenu("<menu(s)>|[\u001bzha]\u70b8\u5f00\u56db\u5468|[\u001cK0]\u5e38\u7528\u77ed\u8bed|[\u001cK1]\u8fb9\u6253\u8fb9\u804a|[K9]\u4f7f\u7528\u9053\u5177|[K2]\u5bf9\u624b\u8d44\u6599|[K4]\u5e2e\u52a9\u8bf4\u660e|[exit2]\u9000\u51fa\u6e38\u620f", true);
            GameCanvas.pointerY = -1;
            GameCanvas.pointerX = -1;
            return;
        }
        // The board spans 8 cells of 22 pixels, 176 by 176 from (32, 101). For example, a tap at
        // (80, 150) gives row 49 / 22 = 2 and column 48 / 22 = 2, which is index 18. The cursor
        // moves even on the rival's turn.
        if (x >= 32 && x < 208 && y >= 101 && y < 277) {
            this.cursorIndex = (y - 101) / 22 * 8 + (x - 32) / 22;
            if (this.cursorIndex >= 64 || this.cursorIndex < 0) {
                GameCanvas.pointerY = -1;
                GameCanvas.pointerX = -1;
                return;
            }
            // Paints at once so the moved cursor shows before any dig. The dig itself needs our
            // turn, state 3 and a hidden cell, and then follows the fire key's rules.
            this.paint(GameCanvas.graphics);
            GameCanvas.instance.repaint();
            if (this.myTurn && this.state == 3 && this.board[this.cursorIndex] < 0) {
                GameCanvas.dispatchMessage(new StringBuffer("d").append(this.cursorIndex).toString());
                if (this.board[this.cursorIndex] == -11) {
                    ++this.markCounts[this.playerId - 1];
                    this.board[this.cursorIndex] = 11 + this.playerId / 2;
                    this.checkWin();
                } else {
                    this.computeNumber(this.cursorIndex);
                    if (this.board[this.cursorIndex] == 2) {
                        this.board[this.cursorIndex] = -2;
                        this.floodReveal(this.cursorIndex);
                    }
                    GameCanvas.dispatchMessage("~over");
                }
                GameCanvas.pointerY = -1;
                GameCanvas.pointerX = -1;
            } else {
                GameCanvas.pointerY = -1;
                GameCanvas.pointerX = -1;
            }
        } else {
            GameCanvas.pointerY = -1;
            GameCanvas.pointerX = -1;
        }
    }

    // marks the 19 comma-separated cell indices as hidden mines (-11)
    private void placeMines(String mineData) {
        // Each entry must end with a comma: reading stops at the first missing comma, text after
        // the last comma is ignored, and at most 19 entries are read. Indices outside 0..63 are
        // skipped, and a non-number throws NumberFormatException.
        for (int i = 0; i < 19; ++i) {
            int sep = mineData.indexOf(",");
            if (sep < 0) {
                break;
            }
            int cell = Integer.parseInt(mineData.substring(0, sep));
            if (cell >= 0 && cell < this.board.length) {
                this.board[cell] = -11;
            }
            mineData = mineData.substring(sep + 1);
        }
    }

    // stores 2 + the number of adjacent mines (hidden -11 or found 11/12)
    private void computeNumber(int i) {
        // A neighbour is tested only when its row and column exist, so edge and corner cells can
        // count fewer. For example, a middle cell with hidden mines to its left and lower right
        // and a found mine above stores 2 + 3 = 5. A cell with no mines around stores 2, the value
        // callers test before a flood fill.
        int count = 0;
        if (i % 8 != 7 && (this.board[i + 1] == -11 || this.board[i + 1] == 11 || this.board[i + 1] == 12)) {
            ++count;
        }
        if (i % 8 != 0 && (this.board[i - 1] == -11 || this.board[i - 1] == 11 || this.board[i - 1] == 12)) {
            ++count;
        }
        if (i < 56 && (this.board[i + 8] == -11 || this.board[i + 8] == 11 || this.board[i + 8] == 12)) {
            ++count;
        }
        if (i > 7 && (this.board[i - 8] == -11 || this.board[i - 8] == 11 || this.board[i - 8] == 12)) {
            ++count;
        }
        if (i % 8 != 7 && i < 56 && (this.board[i + 8 + 1] == -11 || this.board[i + 8 + 1] == 11 || this.board[i + 8 + 1] == 12)) {
            ++count;
        }
        if (i % 8 != 0 && i < 56 && (this.board[i + 8 - 1] == -11 || this.board[i + 8 - 1] == 11 || this.board[i + 8 - 1] == 12)) {
            ++count;
        }
        if (i % 8 != 0 && i > 7 && (this.board[i - 8 - 1] == -11 || this.board[i - 8 - 1] == 11 || this.board[i - 8 - 1] == 12)) {
            ++count;
        }
        if (i % 8 != 7 && i > 7 && (this.board[i - 8 + 1] == -11 || this.board[i - 8 + 1] == 11 || this.board[i - 8 + 1] == 12)) {
            ++count;
        }
        this.board[i] = count + 2;
    }

    /**
     * Recursively reveals the connected zero region around i together with its numbered border. It
     * stops at indices below 0 or at row 8 and beyond; i % 8 <= 7 always holds. It also stops at
     * revealed cells and at hidden mines. Column guards prevent wrap: i + 7 and i - 9 are the
     * lower-left and upper-left neighbours, tried only off column 0. computeNumber makes a cell
     * non-negative before its neighbours are visited, so each cell expands at most once and the
     * recursion ends.
     */
    private void floodReveal(int i) {
        if (i >= 0 && i % 8 <= 7 && i / 8 <= 7 && this.board[i] < 0 && this.board[i] != -11) {
            this.computeNumber(i);
            if (this.board[i] == 2) {
                if (i % 8 != 0) {
                    this.floodReveal(i - 1);
                    this.floodReveal(i + 7);
                    this.floodReveal(i - 9);
                }
                if (i % 8 != 7) {
                    this.floodReveal(i + 1);
                    this.floodReveal(i - 7);
                    this.floodReveal(i + 9);
                }
                this.floodReveal(i + 8);
                this.floodReveal(i - 8);
            }
        }
    }

    /**
     * Ends the game from our side once our own slot holds 10 or more found mines on our turn. It
     * sends "win" and clears myTurn, which also keeps bombAround from sending "~over". With 19
     * mines placed, 10 is more than half.
     */
    private void checkWin() {
        if (this.markCounts[this.playerId - 1] >= 10 && this.myTurn) {
            GameCanvas.dispatchMessage("win");
            this.myTurn = false;
        }
    }
}
