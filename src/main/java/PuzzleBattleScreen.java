/*
 * Runs one two-player tile-matching battle on a 240 by 320 MIDP canvas, and registers itself as
 * GameCanvas.scene when it is built. Server text commands arrive through processMessages. They
 * start, reset or end a game, report the opponent's score and trigger skill effects. handleKey and
 * handlePointer let the local player move a cursor over an 8 by 8 board of Gem objects, pick a
 * tile and swap it with a neighbour. The state field links these paths: 100 waits, 0 and 1 play
 * the intro, 2 and 3 take input, 4 and 5 clear lines and refill, and 8 shows the result. Outside
 * state 100 each paint first runs updateLogic, so counters and effects advance one step per
 * painted frame. Score changes and collected items go out through GameCanvas.dispatchMessage.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Images are fetched by loadImages from the constructor and dropped by releaseImages when the
 * close command arrives; after that the board cells are null and cannot be drawn.
 */
public final class PuzzleBattleScreen implements GameScreen {
    /**
     * Seeded from the clock in the constructor; randomInt reads it for tile kinds, items and
     * cursor jumps, and scrambleBoard also reads it directly for signed offsets.
     */
    private Random random;
    /**
     * Index 0 is the local player, filled by parseScoreLine; index 1 is the opponent, set by a
     * full "<*>1" command and set to null by a bare one, and drawWaitingHint draws its text only
     * while it is null.
     */
    public String[] playerNames;
    /**
     * Indexed by skillType 0 to 7, which is the number in a "<*>t N" command minus one;
     * drawCollectedItems reads it with an item type minus one.
     */
    private String[] skillNames;
    /**
     * Screen phase read by paint, updateLogic, the draw methods and both input handlers: 100
     * waiting, 0 avatar slide-in, 1 VS drop, 2 cursor moving, 3 tile picked, 4 match check, 5
     * refill, 7 press-key banner, 8 result; drawCursor also tests 6.
     */
    public int state;
    /**
     * Selects the name in skillNames and the 8-pixel icon frame that drawSkillBanner shows for the
     * skill command just received.
     */
    public int skillType;
    /**
     * Read only by drawCursor, where state 6 together with subState 3 shows the pick marker.
     */
    public int subState;
    /**
     * Image that every board Gem is created with.
     */
    private Image foodImage;
    private Image bgImage;
    /**
     * Drawn under a cell while its blockTimers entry is non-zero.
     */
    private Image markImage;
    /**
     * Bottom panel; its width bounds the skill banner text, the collected-item name and the flying
     * item icons.
     */
    private Image panelImage;
    private Image vsImage;
    /**
     * Strip of four 16 px clock frames cycled by drawTimeStopClock.
     */
    private Image clockImage;
    /**
     * Strip of 8 by 8 icons, frame n at source x 8n, indexed by skill type or by item type minus
     * one.
     */
    private Image skillSheet;
    private Image bwImage;
    /**
     * Strip of 17 px frames used by drawProjectiles, both drawn directly and through
     * projectileSprite.
     */
    private Image tortoiseImage;
    /**
     * Tile repeated inside the score bars and clipped to each player's progress.
     */
    private Image barTileImage;
    private Image winImage;
    private Image loseImage;
    private Image winBanner;
    private Image loseBanner;
    /**
     * Strip of 24 px cursor frames, read at source x 0 and 72 normally and at 96 and 168 while
     * confusion runs.
     */
    private Image cursorImage;
    private Image[] pickMarkerImages;
    /**
     * Index 0 holds 6 px wide glyphs for the chain number on cleared cells; index 1 holds 7 px
     * wide glyphs for the miss penalty.
     */
    private Image[] numberImages;
    private Image[] unitImages;
    /**
     * Index 0 caps both ends of each side bar; index 1 is the repeated segment.
     */
    private Image[] barImages;
    private Image[] overlayFrames;
    private Image[] bannerFrames;
    /**
     * Indexed [column][row]: a tile is drawn at x = column * 22 + 33, y = row * 22 + 67, and cell
     * backgrounds start one pixel up and left of that.
     */
    private Gem[][] tiles;
    /**
     * Number of tile kinds, set by parseScoreLine; kinds drawn are 0 to tileKinds - 1, and
     * initBoard needs at least two.
     */
    public int tileKinds;
    /**
     * Icon indexes of the two players, each built as first digit * 9 + second digit; index 0 comes
     * from parseScoreLine and index 1 from "<*>1".
     */
    public int[] avatarIds;
    /**
     * Local score: raised by resolveBoard up to targetScore, cut by a miss (floored at 0) and by
     * "<*>t 6", and zeroed by a result command.
     */
    public int myScore;
    /**
     * Opponent score as last reported by "<*>s N"; only drawn, in the right-hand bar.
     */
    public int oppScore;
    /**
     * Score that fills a bar; drawScoreBars divides by it, so it must be non-zero before any
     * paint.
     */
    public int targetScore;
    /**
     * Pixel progress of the intro: +5 per frame up to 140 in state 0, then +10 per frame until at
     * least 84 in state 1.
     */
    private int introTimer;
    /**
     * Index into overlayFrames for the state 7 banner; at 3 or more the banner ends.
     */
    private int pressKeyFrame;
    /**
     * Chain depth of the current turn, reset in state 2 and raised, up to 16, each time state 4
     * finishes its count; each refilled tile scores chainLevel / 2.
     */
    private int chainLevel;
    /**
     * Slide of the result images, 0 to 20 px; the result banner drops at six times this.
     */
    private int endSlideOffset;
    /**
     * Cursor cell, 0 to 7 on each axis, starting at (5, 5); "<*>t 2", "<*>t 7" and the end of time
     * stop act on this cell.
     */
    private int cursorCol;
    private int cursorRow;
    /**
     * Frame counter for state 4: it counts to 4 before a chain step, or rises by 3 per frame while
     * the miss penalty floats.
     */
    private int effectTimer;
    /**
     * 0 to 3, the clock frame drawn this paint.
     */
    private int clockFrame;
    /**
     * Leftward scroll of the skill name once it has finished rising.
     */
    private int textScroll;
    /**
     * How far the skill name has risen into the panel, in 5 px steps.
     */
    private int textOffsetY;
    /**
     * X of the skill icon in the banner, lowered 10 px per frame while the banner runs and reset
     * when it ends.
     */
    private int skillIconX;
    /**
     * Horizontal offset of the collected-item name, clamped so that the name ends inside the panel
     * width.
     */
    private int textX;
    /**
     * Index of the last projectile slot filled by "<*>t 7".
     */
    private int projectileCount;
    /**
     * 0, 1, 2 cycle that shifts matched tiles by one pixel and times their blinks.
     */
    private int blinkFrame;
    /**
     * Per-slot countdown from 20; 500 marks a free slot.
     */
    private int[] projectileOffsets;
    /**
     * Column of the cell each projectile circles; projectileRows holds the row.
     */
    private int[] projectileCols;
    private int[] projectileRows;
    private int[] freezeTimers;
    private int[] stunTimers;
    /**
     * Rows or columns shown by the slide animations; starts at -1, so the first slide-in frame
     * shows nothing.
     */
    private int slideStep;
    /**
     * Frames of time stop so far; the stop ends above 50, and a repeated "<*>t 1" subtracts 50.
     */
    private int timeStopTimer;
    /**
     * Frames of confusion so far; the effect ends above 50.
     */
    private int confusionTimer;
    /**
     * Frames of scramble so far: steps 1 to 10 jitter the board, and the 11th clears it.
     */
    private int scrambleStep;
    /**
     * Frames left during which each cell cannot be picked, indexed [column][row]; 9 by 9, one more
     * than the board on each axis.
     */
    private int[][] blockTimers;
    /**
     * Item type (1 to 8) of an icon flying from a cleared cell, 0 when none; pendingSkillX and
     * pendingSkillY hold its screen position.
     */
    private int[][] pendingSkills;
    private int[][] pendingSkillX;
    private int[][] pendingSkillY;
    /**
     * Per-cell pixel jitter subtracted from tile positions; it stays in -4 to 4 because
     * scrambleBoard fills it with nextInt() % 5.
     */
    private int[][] shakeX;
    private int[][] shakeY;
    /**
     * While true, drawCellNumber floats the miss penalty above the cursor.
     */
    private boolean showDamage;
    /**
     * While true, drawSkillBanner scrolls the name of skillType through the panel.
     */
    private boolean showSkillName;
    /**
     * True while the board slides in column by column; drawBoard and drawBoardCells draw nothing
     * else then.
     */
    private boolean introPhase;
    /**
     * This and the next six flags mark running skill effects; drawGameOver holds the result screen
     * until all seven are false.
     */
    private boolean timeStopped;
    private boolean blockActive;
    private boolean confusionActive;
    private boolean refreshActive;
    private boolean projectilesActive;
    private boolean mirrorActive;
    private boolean scrambleActive;
    /**
     * Chooses from which side the win and lose images slide in.
     */
    private boolean won;
    /**
     * Cleared while a matched tile blinks, and set again in state 2.
     */
    private boolean showCursor;
    /**
     * Set to 1 in state 2 and raised by each resolveBoard pass.
     */
    private int roundCount;
    /**
     * Each sprite keeps the transform that paintSprite last gave it.
     */
    private Sprite pickMarkerSprite1;
    private Sprite pickMarkerSprite2;
    private Sprite projectileSprite;
    /**
     * Lets drawGameOver open the end dialog once per game; "<*>1" sets it again.
     */
    private boolean showEndPrompt;
    /**
     * Text of the end dialog; null gives the default replay question.
     */
    private String scoreText;
    /**
     * X of the first queued tip, moving 5 px left per paint from 240.
     */
    public int tipX;
    /**
     * Pending tip strings, shown one at a time by paint and removed once scrolled off.
     */
    public Vector tipQueue;
    /**
     * Left and right titles and up to five two-character icon codes for each side, filled from
     * "<*>phiz" and drawn by drawNames in state 0.
     */
    private String leftTitle;
    private String rightTitle;
    private String[] leftCombo;
    private String[] rightCombo;
    /**
     * Scratch text for the two waiting lines.
     */
    public String hintText;

    /**
     * Leaves the screen waiting in state 100, with images loaded and every projectile slot free,
     * then sends z and becomes GameCanvas.scene.
     */
    public PuzzleBattleScreen() {
        this.random = new Random();
        this.playerNames = new String[2];
        this.skillNames = new String[]{"时间静止术", "十字冰冻术", "光标混乱术", "暴力刷屏术", "上下颠倒术", "积分打折术", "神龟大法", "微型手雷"};
        this.pickMarkerImages = new Image[2];
        this.numberImages = new Image[2];
        this.unitImages = new Image[4];
        this.barImages = new Image[2];
        this.overlayFrames = new Image[3];
        this.bannerFrames = new Image[3];
        // Allocated before loadImages, which fills each null cell with a new Gem.
        this.tiles = new Gem[8][8];
        this.avatarIds = new int[2];
        this.cursorCol = 5;
        this.cursorRow = 5;
        this.skillIconX = 152;
        this.projectileOffsets = new int[9];
        this.projectileCols = new int[9];
        this.projectileRows = new int[9];
        this.freezeTimers = new int[9];
        this.stunTimers = new int[9];
        // -1 rather than 0, so the first drawSlideIn call raises it to 0 and draws no column.
        this.slideStep = -1;
        this.blockTimers = new int[9][9];
        this.pendingSkills = new int[8][8];
        this.pendingSkillX = new int[8][8];
        this.pendingSkillY = new int[8][8];
        this.shakeX = new int[8][8];
        this.shakeY = new int[8][8];
        this.introPhase = true;
        this.showCursor = true;
        this.showEndPrompt = true;
        this.tipX = 240;
        this.tipQueue = new Vector();
        this.leftTitle = "";
        this.rightTitle = "";
        this.leftCombo = new String[5];
        this.rightCombo = new String[5];
        this.hintText = null;
        this.random.setSeed(System.currentTimeMillis());
        // Must come after the arrays above exist, since loadImages writes into them.
        this.loadImages();
        fillArray(this.freezeTimers, -1);
        fillArray(this.stunTimers, -1);
        // 500 is the free-slot mark that drawProjectiles tests.
        fillArray(this.projectileOffsets, 500);
        this.state = 100;
        GameCanvas.dispatchMessage("z");
        GameCanvas.scene = this;
    }

    // Handled messages are removed from the queue; a negative result stops processing.
    public final byte processMessages(final Vector vector) {
        // i advances only past messages left in place; after a removal the next message has moved
        // into slot i, so it is read without advancing.
        int i = 0;
        byte b = 0;
        while (i < vector.size()) {
            if ((b = this.handleCommand((String)vector.elementAt(i))) == 0) {
                ++i;
            }
            else {
                vector.removeElementAt(i);
                if (b < 0) {
                    break;
                }
                continue;
            }
        }
        // The result is 0 even after a close command has stopped the loop.
        return 0;
    }

    // Returns 1 when the message was handled, -1 when the screen is closed, 0 otherwise.
    private byte handleCommand(final String s) {
        // "<*>phiz" carries four space-separated fields after the tag: left title, right title,
        // left icon list and right icon list. Each list is cut at every '}', so "{@a1}{@b2}"
        // yields "{@a1", "{@b2" and an empty tail.
        if (s.startsWith("<*>phiz ")) {
            final Vector vector = new Vector();
            int start = 0;
            for (int i = 0; i < s.length(); ++i) {
                if (s.charAt(i) == ' ') {
                    vector.addElement(s.substring(start, i));
                    start = i + 1;
                }
            }
            vector.addElement(s.substring(start));
            // Tokens 1 to 4 must exist; a shorter message makes elementAt throw.
            this.leftTitle = String.valueOf(vector.elementAt(1));
            this.rightTitle = String.valueOf(vector.elementAt(2));
            final String leftList = String.valueOf(vector.elementAt(3));
            final String rightList = String.valueOf(vector.elementAt(4));
            vector.removeAllElements();
            int leftStart = 0;
            for (int j = 0; j < leftList.length(); ++j) {
                if (leftList.charAt(j) == '}') {
                    vector.addElement(leftList.substring(leftStart, j));
                    leftStart = j + 1;
                }
            }
            vector.addElement(leftList.substring(leftStart));
            // The last piece, the text after the final '}', is skipped, and substring(2) drops the
            // first two characters, so "{@a1" becomes "a1".
            for (int k = 0; k < vector.size() - 1; ++k) {
                this.leftCombo[k] = String.valueOf(vector.elementAt(k)).substring(2);
            }
            // "{@rb}" means no right-hand icons; rightCombo then keeps its earlier entries.
            if (!rightList.equals("{@rb}")) {
                vector.removeAllElements();
                int rightStart = 0;
                for (int l = 0; l < rightList.length(); ++l) {
                    if (rightList.charAt(l) == '}') {
                        vector.addElement(rightList.substring(rightStart, l));
                        rightStart = l + 1;
                    }
                }
                vector.addElement(rightList.substring(rightStart));
                for (int m = 0; m < vector.size() - 1; ++m) {
                    this.rightCombo[m] = String.valueOf(vector.elementAt(m)).substring(2);
                }
                // Writes every right-hand entry, null ones included, to standard output.
                for (int m = 0; m < this.rightCombo.length; ++m) {
                    System.out.println(this.rightCombo[m]);
                }
            }
            return 1;
        }
        else {
            // The tip text starts after the eight-character prefix and is queued for the marquee
            // at the end of paint.
            if (s.startsWith("<*> tip:")) {
                this.tipQueue.addElement(s.substring(8, s.length()));
                return 1;
            }
            // State 8 hands the screen to drawGameOver, and the zeroed scores empty both bars.
            if (s.equals("<*>win")) {
                this.won = true;
                this.state = 8;
                this.myScore = 0;
                this.oppScore = 0;
                return 1;
            }
            // Matched with endsWith, so any text before the tag is accepted.
            if (s.endsWith("<*>lose")) {
                this.won = false;
                this.state = 8;
                this.myScore = 0;
                this.oppScore = 0;
                return 1;
            }
            // Starts a round with a fresh board of new Gems, cleared slide and result state, and
            // the end dialog armed again.
            if (s.startsWith("<*>1")) {
                for (int i = 0; i < 8; ++i) {
                    for (int j = 0; j < 8; ++j) {
                        this.tiles[i][j] = new Gem(this.foodImage, 20, 20);
                    }
                }
                fillArray(this.freezeTimers, -1);
                fillArray(this.stunTimers, -1);
                fillArray(this.projectileOffsets, 500);
                this.showEndPrompt = true;
                this.endSlideOffset = 0;
                this.scoreText = null;
                this.introPhase = true;
                this.blinkFrame = 0;
                // A bare "<*>1" returns to waiting with no opponent.
                if (s.length() == 4) {
                    this.myScore = 0;
                    this.oppScore = 0;
                    this.state = 100;
                    this.playerNames[1] = null;
                }
                else {
                    // Otherwise the layout is "<*>1 ", two digits, a space, the opponent's name
                    // and, after the last space, the target. "<*>1 23 Ann 500" gives avatar 2 * 9
                    // + 3 = 21, name "Ann" and target 500, and state 0 starts the intro.
                    this.avatarIds[1] = Integer.parseInt(s.substring(5, 6)) * 9 + Integer.parseInt(s.substring(6, 7));
                    this.playerNames[1] = String.valueOf(s.substring(8, s.lastIndexOf(32)));
                    this.targetScore = Integer.parseInt(s.substring(s.lastIndexOf(32) + 1));
                    this.state = 0;
                }
                return 1;
            }
            // Used as the end dialog text instead of the default question.
            if (s.startsWith("<*>score ")) {
                this.scoreText = s.substring(9);
                return 1;
            }
            // Closing turns the overlay off, drops images and board, and clears the scene and
            // image cache; -1 makes processMessages stop, so later messages stay in the vector.
            if (s.equals("<*>x")) {
                GameCanvas.overlay.active = false;
                this.releaseImages();
                GameCanvas.scene = null;
                GameCanvas.imageCache = null;
                System.gc();
                return -1;
            }
            if (s.equals("<*>end")) {
                GameCanvas.dispatchMessage("end");
                return 1;
            }
            // Any message starting with "<*>Q" opens a dialog asking whether to keep waiting while
            // the opponent is offline.
            if (s.startsWith("<*>Q")) {
                GameCanvas.overlay.showDialog("<pmg(c:[exit2]结束|[\u001b等待])>对方不在线,是否继续?");
                return 1;
            }
            // Skill 0, time stop. A repeat while it runs lowers timeStopTimer by 50: at 30 it
            // becomes -20, and the stop lasts 71 more frames. In state 8 the method returns 0
            // here, so the message stays in the queue.
            if (s.equals("<*>t 1")) {
                if (this.state != 8) {
                    if (this.timeStopped) {
                        this.timeStopTimer -= 50;
                    }
                    else {
                        this.timeStopped = true;
                    }
                    this.showSkillName = true;
                    this.skillType = 0;
                    return 1;
                }
            }
            else {
                // Leaving this block with break falls through to the "con" check below.
                skillCommands: {
                    if (s.equals("<*>t 2")) {
                        if (this.state != 8) {
                            // blockTimers has 9 entries per axis, so this marks the cursor's whole
                            // column and row for 50 frames, plus the extra index 8 on each.
                            for (int i = 0; i < this.blockTimers.length; ++i) {
                                this.blockTimers[this.cursorCol][i] = 50;
                                this.blockTimers[i][this.cursorRow] = 50;
                            }
                            this.blockActive = true;
                            this.showSkillName = true;
                            this.skillType = 1;
                            return 1;
                        }
                    }
                    else if (s.equals("<*>t 3")) {
                        // Confusion has no state check and starts even in state 8.
                        this.confusionActive = true;
                        this.showSkillName = true;
                        this.skillType = 2;
                        return 1;
                    }
                    // "<*>t 5", "<*>t 6" and "<*>t 8" below, like "<*>t 3", apply in any state;
                    // "<*>t 4", handled in the else branch, and "<*>t 7" are refused in state 8.
                    if (!s.equals("<*>t 4")) {
                        if (s.equals("<*>t 5")) {
                            this.mirrorActive = true;
                            this.showSkillName = true;
                            this.skillType = 4;
                            return 1;
                        }
                        if (s.equals("<*>t 6")) {
                            this.showSkillName = true;
                            this.skillType = 5;
                            // Integer arithmetic truncates: 250 becomes 225, and 5 becomes 4.
                            this.myScore = this.myScore * 90 / 100;
                            return 1;
                        }
                        if (s.equals("<*>t 7")) {
                            if (this.state != 8) {
                                // A new projectile takes the next slot while others still fly;
                                // otherwise slot 0 starts a fresh set. Each one starts at offset
                                // 20 on the cursor cell.
                                if (this.projectilesActive) {
                                    ++this.projectileCount;
                                    this.projectileOffsets[this.projectileCount] = 20;
                                    this.projectileCols[this.projectileCount] = this.cursorCol;
                                    this.projectileRows[this.projectileCount] = this.cursorRow;
                                }
                                else {
                                    this.projectileOffsets[0] = 20;
                                    this.projectileCount = 0;
                                    this.projectilesActive = true;
                                    this.projectileCols[0] = this.cursorCol;
                                    this.projectileRows[0] = this.cursorRow;
                                }
                                this.showSkillName = true;
                                this.skillType = 6;
                                return 1;
                            }
                            break skillCommands;
                        }
                        else {
                            if (s.equals("<*>t 8")) {
                                this.showSkillName = true;
                                this.skillType = 7;
                                this.scrambleActive = true;
                                return 1;
                            }
                            // Opponent's score for the right-hand bar.
                            if (s.startsWith("<*>s ")) {
                                this.oppScore = Integer.parseInt(s.substring(5));
                                return 1;
                            }
                            break skillCommands;
                        }
                    }
                    else {
                        // Refresh: drawBoard then drains the board out, builds a new one and
                        // slides it in.
                        if (this.state != 8) {
                            this.showSkillName = true;
                            this.skillType = 3;
                            this.refreshActive = true;
                            return 1;
                        }
                        break skillCommands;
                    }
                }
            }
            // Reply to the replay choice: passes con on and returns to waiting.
            if (s.equals("con")) {
                GameCanvas.dispatchMessage("con");
                this.state = 100;
                return 1;
            }
        }
        // Unknown messages return 0 and stay in the queue.
        return 0;
    }

    /**
     * Draws the board layer for one frame, taking the first case that applies: slide-in, refresh
     * slide-out, the normal board with scramble jitter, or the state 8 drain.
     */
    private void drawBoard(final Graphics graphics) {
        this.drawBackground(graphics);
        this.drawSideBars(graphics);
        if (this.introPhase) {
            this.drawSlideIn(graphics);
            return;
        }
        if (this.refreshActive) {
            this.drawSlideOut(graphics);
            return;
        }
        if (this.state != 8) {
            for (int i = 0; i < 8; ++i) {
                for (int j = 0; j < 8; ++j) {
                    this.tiles[i][j].drawFrame(graphics, this.tiles[i][j].kind, 0, i * 22 + 33 - this.shakeX[i][j], j * 22 + 67 - this.shakeY[i][j]);
                }
            }
            return;
        }
        // In state 8 only the lowest slideStep rows are drawn, fewer each frame, and none once it
        // reaches 0. drawGameOver lowers slideStep too, so with no effect running it can fall by
        // two per paint.
        if (this.slideStep > 0) {
            --this.slideStep;
            for (int k = 0; k < 8; ++k) {
                for (int l = 8 - this.slideStep; l < 8; ++l) {
                    this.tiles[k][l].drawFrame(graphics, this.tiles[k][l].kind, 0, k * 22 + 33, l * 22 + 67);
                }
            }
        }
    }

    /**
     * updateLogic moves the state before the layers are drawn, and later layers (cursor, numbers,
     * items, projectiles, result) cover the board.
     */
    public final void paint(final Graphics graphics) {
        switch (this.state) {
            case 100: {
                // Waiting screen: background, bars, corner avatars and, with no opponent yet, the
                // waiting text.
                this.drawBackground(graphics);
                this.drawSideBars(graphics);
                this.drawScoreBars(graphics);
                this.drawRoundStart(graphics);
                this.drawWaitingHint(graphics);
                GameCanvas.drawSpinner(graphics);
                break;
            }
            default: {
                // Earlier clipped drawing can leave a small clip, so the full screen is restored
                // first.
                graphics.setClip(0, 0, 240, 320);
                this.updateLogic();
                this.drawBoard(graphics);
                GameCanvas.drawSpinner(graphics);
                this.drawScoreBars(graphics);
                this.drawSkillBanner(graphics);
                this.drawBoardCells(graphics);
                this.drawRoundStart(graphics);
                this.drawTimeStopClock(graphics);
                this.drawCursor(graphics);
                this.drawCellNumber(graphics);
                this.drawCollectedItems(graphics);
                this.drawProjectiles(graphics);
                this.drawPressKey(graphics);
                this.drawGameOver(graphics);
                break;
            }
        }
        // Tip marquee: the first queued tip is drawn on a white strip centred on y 160 and moves 5
        // px left per paint. A tip 100 px wide is drawn from x 240 down to -95, which is 68
        // paints, and dropped on the next one, when tipX resets to 240 for the following tip.
        if (!this.tipQueue.isEmpty()) {
            if (this.tipX > -GameCanvas.font.stringWidth(this.tipQueue.elementAt(0).toString())) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.fillRect(this.tipX, 160 - GameCanvas.fontHeight / 2, GameCanvas.font.stringWidth(this.tipQueue.elementAt(0).toString()), GameCanvas.fontHeight);
                graphics.setColor(0);
                graphics.drawString(this.tipQueue.elementAt(0).toString(), this.tipX, 160 - GameCanvas.fontHeight / 2, 20);
                this.tipX -= 5;
            }
            else {
                this.tipX = 240;
                this.tipQueue.removeElementAt(0);
            }
        }
    }

    /**
     * With no opponent yet, draws two lines of waiting text centred on x 120, each on a white box
     * as wide as the text; one ends at y 160 and the other starts there.
     */
    private void drawWaitingHint(final Graphics graphics) {
        if (this.playerNames[1] == null) {
            this.hintText = "请等待别的朋友加入游戏";
            graphics.setColor(16777215);
            graphics.fillRect(120 - GameCanvas.font.stringWidth(this.hintText) / 2, 160 - GameCanvas.fontHeight, GameCanvas.font.stringWidth(this.hintText), GameCanvas.fontHeight);
            graphics.setColor(0);
            graphics.drawString(this.hintText, 120 - GameCanvas.font.stringWidth(this.hintText) / 2, 160 - GameCanvas.fontHeight, 20);
            this.hintText = "按左键小菜单可边打边聊";
            graphics.setColor(16777215);
            graphics.fillRect(120 - GameCanvas.font.stringWidth(this.hintText) / 2, 160, GameCanvas.font.stringWidth(this.hintText), GameCanvas.fontHeight);
            graphics.setColor(0);
            graphics.drawString(this.hintText, 120 - GameCanvas.font.stringWidth(this.hintText) / 2, 160, 20);
        }
    }

    private static void fillArray(final int[] array, final int value) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = value;
        }
    }

    /**
     * Loads each image only while its slot is null, so a later call fills only what is missing;
     * resource names are passed unchanged to GameCanvas.createImageFromResource.
     */
    private void loadImages() {
        for (int i = 0; i < 2; ++i) {
            if (this.pickMarkerImages[i] == null) {
                this.pickMarkerImages[i] = GameCanvas.createImageFromResource(new StringBuffer().append("a").append(i + 1).toString());
            }
        }
        for (int j = 0; j < 2; ++j) {
            if (this.barImages[j] == null) {
                this.barImages[j] = GameCanvas.createImageFromResource(new StringBuffer().append("bar").append(j + 1).toString());
            }
        }
        for (int k = 0; k < 4; ++k) {
            if (this.unitImages[k] == null) {
                this.unitImages[k] = GameCanvas.createImageFromResource(new StringBuffer().append("u").append(k + 1).toString());
            }
        }
        if (this.foodImage == null) {
            this.foodImage = GameCanvas.createImageFromResource("food");
        }
        if (this.bgImage == null) {
            this.bgImage = GameCanvas.createImageFromResource("bg4");
        }
        if (this.numberImages[0] == null) {
            this.numberImages[0] = GameCanvas.createImageFromResource("numb");
        }
        if (this.numberImages[1] == null) {
            this.numberImages[1] = GameCanvas.createImageFromResource("numr");
        }
        if (this.markImage == null) {
            this.markImage = GameCanvas.createImageFromResource("bs");
        }
        if (this.panelImage == null) {
            this.panelImage = GameCanvas.createImageFromResource("pan");
        }
        if (this.vsImage == null) {
            this.vsImage = GameCanvas.createImageFromResource("vs");
        }
        if (this.clockImage == null) {
            this.clockImage = GameCanvas.createImageFromResource("clock");
        }
        if (this.skillSheet == null) {
            this.skillSheet = GameCanvas.createImageFromResource("dj");
        }
        if (this.bwImage == null) {
            this.bwImage = GameCanvas.createImageFromResource("bw");
        }
        if (this.tortoiseImage == null) {
            this.tortoiseImage = GameCanvas.createImageFromResource("tort");
        }
        if (this.barTileImage == null) {
            this.barTileImage = GameCanvas.createImageFromResource("m");
        }
        if (this.winImage == null) {
            this.winImage = GameCanvas.createImageFromResource("iwin");
        }
        if (this.loseImage == null) {
            this.loseImage = GameCanvas.createImageFromResource("ilose");
        }
        if (this.winBanner == null) {
            this.winBanner = GameCanvas.createImageFromResource("win");
        }
        if (this.loseBanner == null) {
            this.loseBanner = GameCanvas.createImageFromResource("win");
        }
        if (this.cursorImage == null) {
            this.cursorImage = GameCanvas.createImageFromResource("s");
        }
        for (int l = 0; l < 8; ++l) {
            // The inner loop stops at the first existing Gem in a column, so only a leading run of
            // null cells is filled; in the constructor the whole board is null and all 64 Gems are
            // created.
            for (int n = 0; n < 8 && this.tiles[l][n] == null; ++n) {
                this.tiles[l][n] = new Gem(this.foodImage, 20, 20);
            }
        }
        // The sprites are made after the images they wrap.
        if (this.pickMarkerSprite1 == null) {
            this.pickMarkerSprite1 = new Sprite(this.pickMarkerImages[0]);
        }
        if (this.pickMarkerSprite2 == null) {
            this.pickMarkerSprite2 = new Sprite(this.pickMarkerImages[1]);
        }
        if (this.projectileSprite == null) {
            this.projectileSprite = new Sprite(this.tortoiseImage);
        }
    }

    /**
     * Drops every image, Gem and sprite reference so the garbage collector can reclaim them.
     * Nothing here reloads them, and the close command clears GameCanvas.scene right after this
     * call.
     */
    private void releaseImages() {
        for (int i = 0; i < 2; ++i) {
            if (this.pickMarkerImages[i] != null) {
                this.pickMarkerImages[i] = null;
            }
        }
        for (int j = 0; j < 2; ++j) {
            if (this.barImages[j] != null) {
                this.barImages[j] = null;
            }
        }
        for (int k = 0; k < 4; ++k) {
            if (this.unitImages[k] != null) {
                this.unitImages[k] = null;
            }
        }
        for (int l = 0; l < 3; ++l) {
            if (this.overlayFrames[l] != null) {
                this.overlayFrames[l] = null;
            }
        }
        for (int n = 0; n < 3; ++n) {
            if (this.bannerFrames[n] != null) {
                this.bannerFrames[n] = null;
            }
        }
        if (this.foodImage != null) {
            this.foodImage = null;
        }
        if (this.bgImage != null) {
            this.bgImage = null;
        }
        if (this.numberImages[0] != null) {
            this.numberImages[0] = null;
        }
        if (this.numberImages[1] != null) {
            this.numberImages[1] = null;
        }
        if (this.markImage != null) {
            this.markImage = null;
        }
        if (this.panelImage != null) {
            this.panelImage = null;
        }
        if (this.vsImage != null) {
            this.vsImage = null;
        }
        if (this.clockImage != null) {
            this.clockImage = null;
        }
        if (this.skillSheet != null) {
            this.skillSheet = null;
        }
        if (this.bwImage != null) {
            this.bwImage = null;
        }
        if (this.tortoiseImage != null) {
            this.tortoiseImage = null;
        }
        if (this.barTileImage != null) {
            this.barTileImage = null;
        }
        if (this.winImage != null) {
            this.winImage = null;
        }
        if (this.loseImage != null) {
            this.loseImage = null;
        }
        if (this.winBanner != null) {
            this.winBanner = null;
        }
        if (this.loseBanner != null) {
            this.loseBanner = null;
        }
        if (this.cursorImage != null) {
            this.cursorImage = null;
        }
        for (int col = 0; col < 8; ++col) {
            for (int row = 0; row < 8; ++row) {
                if (this.tiles[col][row] != null) {
                    this.tiles[col][row] = null;
                }
            }
        }
        if (this.pickMarkerSprite1 != null) {
            this.pickMarkerSprite1 = null;
        }
        if (this.pickMarkerSprite2 != null) {
            this.pickMarkerSprite2 = null;
        }
        if (this.projectileSprite != null) {
            this.projectileSprite = null;
        }
    }

    // Fills the board with random kinds, rerolling any tile that would complete a line of three.
    private void initBoard() {
        // Rows 0 and 1 are filled first from column 2 on, checking along each row; then columns 0
        // and 1 from row 2 on, checking along each column; then the rest in both directions. Cells
        // (0,0), (1,0), (0,1) and (1,1) are not rerolled, so they keep their current kind and take
        // part in the checks. Every line of three ends at a cell set after its other two, so no
        // line survives.
        for (int i = 2; i < 8; ++i) {
            int repeat;
            do {
                this.tiles[i][0].kind = this.randomInt(this.tileKinds);
                repeat = ((this.tiles[i - 2][0].kind != this.tiles[i - 1][0].kind || this.tiles[i - 1][0].kind != this.tiles[i][0].kind) ? 0 : 1);
            } while (repeat != 0);
        }
        for (int j = 2; j < 8; ++j) {
            int repeat;
            do {
                this.tiles[j][1].kind = this.randomInt(this.tileKinds);
                repeat = ((this.tiles[j - 2][1].kind != this.tiles[j - 1][1].kind || this.tiles[j - 1][1].kind != this.tiles[j][1].kind) ? 0 : 1);
            } while (repeat != 0);
        }
        for (int k = 2; k < 8; ++k) {
            int repeat;
            do {
                this.tiles[0][k].kind = this.randomInt(this.tileKinds);
                repeat = ((this.tiles[0][k - 2].kind != this.tiles[0][k - 1].kind || this.tiles[0][k - 1].kind != this.tiles[0][k].kind) ? 0 : 1);
            } while (repeat != 0);
        }
        for (int l = 2; l < 8; ++l) {
            int repeat;
            do {
                this.tiles[1][l].kind = this.randomInt(this.tileKinds);
                repeat = ((this.tiles[1][l - 2].kind != this.tiles[1][l - 1].kind || this.tiles[1][l - 1].kind != this.tiles[1][l].kind) ? 0 : 1);
            } while (repeat != 0);
        }
        // Interior cells check both the two cells above and the two to the left. With tileKinds 1
        // these retries cannot end, since cell (2,2) then matches the two 0 cells above it.
        for (int col = 2; col < 8; ++col) {
            for (int row = 2; row < 8; ++row) {
                int rowMatch;
                int colMatch;
                do {
                    this.tiles[col][row].kind = this.randomInt(this.tileKinds);
                    rowMatch = ((this.tiles[col][row - 2].kind == this.tiles[col][row - 1].kind && this.tiles[col][row - 1].kind == this.tiles[col][row].kind) ? 1 : 0);
                    colMatch = ((this.tiles[col - 2][row].kind == this.tiles[col - 1][row].kind && this.tiles[col - 1][row].kind == this.tiles[col][row].kind) ? 1 : 0);
                } while (rowMatch != 0 || colMatch != 0);
            }
        }
    }

    /**
     * Checks the same lines initBoard avoids: along rows 0 and 1, down columns 0 and 1, and both
     * directions for cells from (2,2) on. Together these cover every line of three on the board.
     * Dead tiles keep their kind and still count.
     */
    private boolean hasMatch() {
        for (int i = 2; i < 8; ++i) {
            for (int j = 0; j < 2; ++j) {
                if (this.tiles[i - 2][j].kind == this.tiles[i - 1][j].kind && this.tiles[i - 1][j].kind == this.tiles[i][j].kind) {
                    return true;
                }
            }
        }
        for (int k = 2; k < 8; ++k) {
            for (int l = 0; l < 2; ++l) {
                if (this.tiles[l][k - 2].kind == this.tiles[l][k - 1].kind && this.tiles[l][k - 1].kind == this.tiles[l][k].kind) {
                    return true;
                }
            }
        }
        for (int col = 2; col < 8; ++col) {
            for (int row = 2; row < 8; ++row) {
                final int rowMatch = (this.tiles[col][row - 2].kind == this.tiles[col][row - 1].kind && this.tiles[col][row - 1].kind == this.tiles[col][row].kind) ? 1 : 0;
                final int colMatch = (this.tiles[col - 2][row].kind == this.tiles[col - 1][row].kind && this.tiles[col - 1][row].kind == this.tiles[col][row].kind) ? 1 : 0;
                if (rowMatch != 0 || colMatch != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    // Swaps a tile with its neighbour (0 right, 1 down, 2 left, otherwise up), wrapping at the edges.
    private static void swapTile(final Gem[][] board, final int col, final int row, final int direction) {
        // board.length serves as both sizes, so the board must be square. At an edge the swap
        // wraps: direction 0 from column 7 trades with column 0, and direction 3 from row 0 trades
        // with row 7.
        final int length = board.length;
        if (direction == 0) {
            if (col < length - 1) {
                final Gem tmp = board[col][row];
                board[col][row] = board[col + 1][row];
                board[col + 1][row] = tmp;
                return;
            }
            if (col == length - 1) {
                final Gem tmp = board[col][row];
                board[col][row] = board[0][row];
                board[0][row] = tmp;
            }
        }
        else if (direction == 1) {
            if (row < length - 1) {
                final Gem tmp = board[col][row];
                board[col][row] = board[col][row + 1];
                board[col][row + 1] = tmp;
                return;
            }
            if (row == length - 1) {
                final Gem tmp = board[col][row];
                board[col][row] = board[col][0];
                board[col][0] = tmp;
            }
        }
        else if (direction == 2) {
            if (col > 0) {
                final Gem tmp = board[col][row];
                board[col][row] = board[col - 1][row];
                board[col - 1][row] = tmp;
                return;
            }
            if (col == 0) {
                final Gem tmp = board[col][row];
                board[col][row] = board[length - 1][row];
                board[length - 1][row] = tmp;
            }
        }
        else {
            if (row > 0) {
                final Gem tmp = board[col][row];
                board[col][row] = board[col][row - 1];
                board[col][row - 1] = tmp;
                return;
            }
            if (row == 0) {
                final Gem tmp = board[col][row];
                board[col][row] = board[col][length - 1];
                board[col][length - 1] = tmp;
            }
        }
    }

    /**
     * Moves each dead tile up its column and replaces it at the top with a new one, so the tiles
     * above it fall one row.
     */
    private void resolveBoard(final Gem[][] array) {
        final int length = array.length;
        for (int i = 0; i < length; ++i) {
            for (int j = 0; j < length; ++j) {
                if (!array[i][j].alive) {
                    // Lowering j inside this loop makes the outer loop resume at row 1 of the
                    // column after each refill. So when a dead tile is met, every tile above it is
                    // alive, and each pass of this while finds an alive neighbour. A dead tile in
                    // row 0 skips the loop.
                    while (j > 0) {
                        if (array[i][j - 1].alive) {
                            // Swaps in this.tiles rather than the parameter; the only call passes
                            // this.tiles, so both name the same array.
                            swapTile(this.tiles, i, j, 3);
                            array[i][j].alive = true;
                            array[i][j - 1].alive = false;
                            --j;
                        }
                    }
                    // Each refilled tile scores chainLevel / 2: at chainLevel 1 it scores nothing,
                    // at 3 one point. The total is capped at targetScore.
                    this.myScore += this.chainLevel / 2;
                    if (this.myScore >= this.targetScore) {
                        this.myScore = this.targetScore;
                    }
                    array[i][j] = null;
                    array[i][j] = new Gem(this.foodImage, 20, 20);
                    // On average one new tile in ten carries an item, of type 1 to 8.
                    if (chance(10)) {
                        array[i][j].hasItem = true;
                        array[i][j].itemType = this.randomInt(8) + 1;
                    }
                    array[i][j].kind = this.randomInt(this.tileKinds);
                }
            }
        }
        // The new score goes out as "s <score>" after every refill pass.
        ++this.roundCount;
        GameCanvas.dispatchMessage(new StringBuffer().append("s ").append(this.myScore).toString());
    }

    /**
     * False while any tile is dead, that is, until resolveBoard has refilled it.
     */
    private boolean allAlive() {
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 8; ++j) {
                if (!this.tiles[i][j].alive) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Flags every tile in every line of three, using the same scan as hasMatch. A line of four or
     * five is flagged in full through its overlapping triples.
     */
    private void markMatches() {
        for (int i = 2; i < 8; ++i) {
            for (int j = 0; j < 2; ++j) {
                if (this.tiles[i - 2][j].kind == this.tiles[i - 1][j].kind && this.tiles[i - 1][j].kind == this.tiles[i][j].kind) {
                    this.tiles[i - 2][j].matched = true;
                    this.tiles[i - 1][j].matched = true;
                    this.tiles[i][j].matched = true;
                }
            }
        }
        for (int k = 2; k < 8; ++k) {
            for (int l = 0; l < 2; ++l) {
                if (this.tiles[l][k - 2].kind == this.tiles[l][k - 1].kind && this.tiles[l][k - 1].kind == this.tiles[l][k].kind) {
                    this.tiles[l][k - 2].matched = true;
                    this.tiles[l][k - 1].matched = true;
                    this.tiles[l][k].matched = true;
                }
            }
        }
        for (int col = 2; col < 8; ++col) {
            for (int row = 2; row < 8; ++row) {
                if (this.tiles[col][row - 2].kind == this.tiles[col][row - 1].kind && this.tiles[col][row - 1].kind == this.tiles[col][row].kind) {
                    this.tiles[col][row - 2].matched = true;
                    this.tiles[col][row - 1].matched = true;
                    this.tiles[col][row].matched = true;
                }
                if (this.tiles[col - 2][row].kind == this.tiles[col - 1][row].kind && this.tiles[col - 1][row].kind == this.tiles[col][row].kind) {
                    this.tiles[col - 2][row].matched = true;
                    this.tiles[col - 1][row].matched = true;
                    this.tiles[col][row].matched = true;
                }
            }
        }
    }

    // Non-negative random value, reduced modulo the bound when the bound is positive.
    private int randomInt(final int bound) {
        // >>> 1 clears the sign bit, so the value lies in 0 to 2^31 - 1 and the remainder is never
        // negative: bound 8 gives 0 to 7. A bound of 0 or less returns the raw value.
        final int value = this.random.nextInt() >>> 1;
        int result;
        if (bound > 0) {
            result = value % bound;
        }
        else {
            result = value;
        }
        return result;
    }

    /**
     * When the flag is set, turns every column upside down in one step and then clears the flag:
     * row 0 trades with 7, 1 with 6, 2 with 5 and 3 with 4. shakeX, blockTimers and the cursor
     * stay where they are.
     */
    private void mirrorBoard(final Gem[][] array) {
        if (this.mirrorActive) {
            for (int i = 0; i < array.length; ++i) {
                for (int j = 0; j < array.length / 2; ++j) {
                    final Gem gem = array[i][j];
                    array[i][j] = array[i][array.length - j - 1];
                    array[i][array.length - j - 1] = gem;
                }
            }
            this.mirrorActive = false;
        }
    }

    /**
     * For ten frames after "<*>t 8" each cell gets a new jitter from -4 to 4 on both axes
     * (nextInt() % 5 keeps the sign), and the cursor jumps to a random cell. The eleventh call
     * zeroes the jitter and ends the effect.
     */
    private void scrambleBoard(final int[][] offsetsX, final int[][] offsetsY) {
        if (this.scrambleActive) {
            ++this.scrambleStep;
            if (this.scrambleStep > 10) {
                this.scrambleStep = 0;
                for (int i = 0; i < offsetsX.length; ++i) {
                    for (int j = 0; j < offsetsX.length; ++j) {
                        offsetsX[i][j] = 0;
                        offsetsY[i][j] = 0;
                    }
                }
                this.scrambleActive = false;
                return;
            }
            for (int k = 0; k < offsetsX.length; ++k) {
                for (int l = 0; l < offsetsX.length; ++l) {
                    offsetsX[k][l] = this.random.nextInt() % 5;
                    offsetsY[k][l] = this.random.nextInt() % 5;
                }
            }
            this.cursorCol = this.randomInt(8);
            this.cursorRow = this.randomInt(8);
        }
    }

    /**
     * New Gems drop every old flag (alive, matched, items); initBoard then rolls kinds with no
     * line of three.
     */
    private void resetBoard() {
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 8; ++j) {
                this.tiles[i][j] = null;
                this.tiles[i][j] = new Gem(this.foodImage, 20, 20);
            }
        }
        this.initBoard();
    }

    /**
     * Lowers slideStep by one per frame and draws only the bottom slideStep rows, so the board
     * empties from the top. At 0 it builds a new board, sets state 2 whatever it was, and sets
     * introPhase, so the next drawBoard runs the slide-in that clears refreshActive.
     */
    private void drawSlideOut(final Graphics graphics) {
        if (this.slideStep > 0) {
            --this.slideStep;
        }
        else {
            this.state = 2;
            this.resetBoard();
            this.introPhase = true;
        }
        for (int i = 0; i < 8; ++i) {
            for (int j = 8 - this.slideStep; j < 8; ++j) {
                this.tiles[i][j].drawFrame(graphics, this.tiles[i][j].kind, 0, i * 22 + 33, j * 22 + 67);
            }
        }
    }

    /**
     * slideStep counts up to 8, revealing columns 0 to slideStep - 1. At 8 the intro and any
     * refresh end, and slideStep stays 8 for the next slide-out.
     */
    private void drawSlideIn(final Graphics graphics) {
        if (this.slideStep < 8) {
            ++this.slideStep;
        }
        else {
            this.introPhase = false;
            if (this.refreshActive) {
                this.refreshActive = false;
            }
        }
        for (int i = 0; i < this.slideStep; ++i) {
            for (int j = 0; j < 8; ++j) {
                this.tiles[i][j].drawFrame(graphics, this.tiles[i][j].kind, 0, i * 22 + 33, j * 22 + 67);
            }
        }
    }

    /**
     * Runs the intro in states 0 and 1; other states draw the two small avatars. In state 0 the
     * local player slides in from the left above the VS image and the opponent from the right
     * below it, 5 px per frame for 28 frames, followed by a one-second sleep on the painting
     * thread.
     */
    private void drawRoundStart(final Graphics graphics) {
        if (this.state == 0) {
            this.drawBackground(graphics);
            this.drawSideBars(graphics);
            graphics.setColor(0, 0, 0);
            this.introTimer += 5;
            GameCanvas.drawLargeIcon(graphics, this.introTimer, (320 - this.vsImage.getHeight()) / 2 - 24 - 10, this.avatarIds[0]);
            graphics.drawString(this.playerNames[0], this.introTimer - GameCanvas.font.stringWidth(this.playerNames[0]), (320 - this.vsImage.getHeight()) / 2 - 24 - 10, 20);
            GameCanvas.drawLargeIcon(graphics, 240 - this.introTimer, (320 + this.vsImage.getHeight()) / 2 + 10, this.avatarIds[1]);
            graphics.drawString(this.playerNames[1], 240 - this.introTimer + 24, (320 + this.vsImage.getHeight()) / 2 + 10, 20);
            graphics.drawImage(this.vsImage, (240 - this.vsImage.getWidth()) / 2, (320 - this.vsImage.getHeight()) / 2, 20);
            this.drawNames(graphics, this.introTimer, (320 - this.vsImage.getHeight()) / 2 - 24 - 10, (320 + this.vsImage.getHeight()) / 2 + 10);
            if (this.introTimer >= 140) {
                try {
                    Thread.sleep(1000L);
                }
                catch (Exception ex) {}
                this.state = 1;
                this.introTimer = 0;
            }
        }
        else if (this.state == 1) {
            this.drawBackground(graphics);
            this.drawSideBars(graphics);
            this.introTimer += 10;
            GameCanvas.drawLargeIcon(graphics, 120 - this.introTimer + 20, (320 - this.vsImage.getHeight()) / 2 - 10 + this.introTimer - 10, this.avatarIds[0]);
            GameCanvas.drawLargeIcon(graphics, 120 + this.introTimer - 20, (320 + this.vsImage.getHeight()) / 2 + this.introTimer - 2, this.avatarIds[1]);
            graphics.drawImage(this.vsImage, (240 - this.vsImage.getWidth()) / 2, (320 - this.vsImage.getHeight()) / 2 + this.introTimer, 20);
            if (this.introTimer >= 84) {
                this.state = 2;
                this.initBoard();
                this.introTimer = 0;
            }
        }
        else {
            // Each avatar appears at a bottom corner once that player's name is known.
            if (this.playerNames[0] != null) {
                GameCanvas.drawLargeIcon(graphics, 12, 280, this.avatarIds[0]);
            }
            if (this.playerNames[1] != null) {
                GameCanvas.drawLargeIcon(graphics, 204, 280, this.avatarIds[1]);
            }
        }
    }

    // Each combo entry is a base-36 digit followed by a decimal digit, giving an icon index.
    private void drawNames(final Graphics graphics, int x, final int leftY, final int rightY) {
        // The left group is "(" + title + "分", right-aligned to x, then icons at 24 px steps from
        // x, then ")". The right group mirrors it from 240 - x, and its text is skipped when
        // rightTitle is "r".
        graphics.drawString(new StringBuffer().append("(").append(this.leftTitle).append("分").toString(), x - GameCanvas.font.stringWidth(new StringBuffer().append("(").append(this.leftTitle).append("分").toString()), leftY + 24, 20);
        int leftWidth = 0;
        int rightWidth = 0;
        for (int i = 0; i < this.leftCombo.length; ++i) {
            if (this.leftCombo[i] != null) {
                char c;
                if ((c = this.leftCombo[i].charAt(0)) >= 'a') {
                    // 'W' is 'a' - 10, so 'a' gives 10 and 'b' gives 11; "b3" gives icon 11 * 9 +
                    // 3 = 102.
                    c -= 'W';
                }
                else {
                    c -= '0';
                }
                GameCanvas.drawLargeIcon(graphics, x + i * 24, leftY + 24, c * '\t' + (this.leftCombo[i].charAt(1) - '0'));
                // leftWidth follows the last non-null entry, so ")" lands after it.
                leftWidth = (i + 1) * 24;
            }
            if (this.rightCombo[i] != null) {
                char c2;
                if ((c2 = this.rightCombo[i].charAt(0)) >= 'a') {
                    c2 -= 'W';
                }
                else {
                    c2 -= '0';
                }
                GameCanvas.drawLargeIcon(graphics, 240 - x + GameCanvas.font.stringWidth(new StringBuffer().append("(").append(this.rightTitle).append("分").toString()) + i * 24, rightY + 24, c2 * '\t' + (this.rightCombo[i].charAt(1) - '0'));
                rightWidth = (i + 1) * 24;
            }
        }
        graphics.drawString(")", x + leftWidth, leftY + 24, 20);
        if (!this.rightTitle.equals("r")) {
            graphics.drawString(new StringBuffer().append("(").append(this.rightTitle).append("分").toString(), 240 - x, rightY + 24, 20);
            graphics.drawString(")", 240 - x + GameCanvas.font.stringWidth(new StringBuffer().append("(").append(this.rightTitle).append("分").toString()) + rightWidth, rightY + 24, 20);
        }
    }

    /**
     * Per-cell layer over the board: blocked marks, blinking matched tiles, item icons on living
     * tiles, and white gaps with chain numbers for dead ones.
     */
    private void drawBoardCells(final Graphics graphics) {
        // Advances on every call, including the ones that return early below.
        this.blinkFrame = (this.blinkFrame + 1) % 3;
        if (this.state == 8 || this.state == 0 || this.state == 1) {
            return;
        }
        if (this.introPhase || this.refreshActive) {
            return;
        }
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 8; ++j) {
                // A blocked cell gets its mark, and the tile is drawn again on top of it.
                if (this.blockTimers[i][j] != 0) {
                    graphics.drawImage(this.markImage, i * 22 + 33, j * 22 + 67, 20);
                    this.tiles[i][j].drawFrame(graphics, this.tiles[i][j].kind, 0, i * 22 + 33 - this.shakeX[i][j], j * 22 + 67 - this.shakeY[i][j]);
                }
                if (this.tiles[i][j].alive) {
                    // Matched tiles blink on white, shifted by one pixel in a different direction
                    // on each of the three frames; the cursor stays hidden meanwhile.
                    if (this.tiles[i][j].matched) {
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(i * 22 + 32, j * 22 + 66, 22, 22);
                        this.showCursor = false;
                        if (this.blinkFrame == 0) {
                            this.tiles[i][j].drawFrame(graphics, this.tiles[i][j].kind, 0, i * 22 + 33 - this.shakeX[i][j] - 1, j * 22 + 67 - this.shakeY[i][j] - 1);
                        }
                        else if (this.blinkFrame == 1) {
                            this.tiles[i][j].drawFrame(graphics, this.tiles[i][j].kind, 0, i * 22 + 33 - this.shakeX[i][j] + 1, j * 22 + 67 - this.shakeY[i][j] - 1);
                        }
                        else {
                            this.tiles[i][j].drawFrame(graphics, this.tiles[i][j].kind, 0, i * 22 + 33 - this.shakeX[i][j] + 1, j * 22 + 67 - this.shakeY[i][j] + 1);
                            ++this.tiles[i][j].blinkCount;
                        }
                        // blinkCount grows on frame 2, so a tile dies after two cycles, within six
                        // calls. Dying clears its flags and sets state back to 4, where
                        // updateLogic decides on the refill.
                        if (this.tiles[i][j].blinkCount >= 2) {
                            this.tiles[i][j].alive = false;
                            this.tiles[i][j].matched = false;
                            this.tiles[i][j].blinkCount = 0;
                            this.state = 4;
                        }
                    }
                    if (this.tiles[i][j].hasItem) {
                        drawClipped(graphics, this.skillSheet, i * 22 + 32, j * 22 + 66, 8, 8, 8 * (this.tiles[i][j].itemType - 1), 0);
                    }
                }
                else {
                    // A dead tile leaves a white cell. If it held an item, the item starts its
                    // flight to the panel and "t <type>" is sent once, since hasItem is then
                    // cleared.
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(i * 22 + 32, j * 22 + 66, 22, 22);
                    if (this.tiles[i][j].hasItem) {
                        this.pendingSkills[i][j] = this.tiles[i][j].itemType;
                        this.pendingSkillX[i][j] = i * 22 + 32;
                        this.pendingSkillY[i][j] = j * 22 + 66;
                        this.tiles[i][j].hasItem = false;
                        GameCanvas.dispatchMessage(new StringBuffer().append("t ").append(this.pendingSkills[i][j]).toString());
                    }
                    // In state 4 each dead cell shows two glyphs: the one at source x 66, then
                    // frame chainLevel / 2 + 1. chainLevel 2 reads source x 12.
                    if (this.state == 4) {
                        drawClipped(graphics, this.numberImages[0], i * 22 + 32 + 5, j * 22 + 66 + 6, 6, 9, 66, 0);
                        drawClipped(graphics, this.numberImages[0], i * 22 + 32 + 11, j * 22 + 66 + 6, 6, 9, 6 * (this.chainLevel / 2 + 1), 0);
                    }
                }
            }
        }
    }

    private void drawBackground(final Graphics graphics) {
        // The + 1 covers a partial tile when the image size does not divide 240 or 320.
        for (int i = 0; i < 240 / this.bgImage.getWidth() + 1; ++i) {
            for (int j = 0; j < 320 / this.bgImage.getHeight() + 1; ++j) {
                graphics.drawImage(this.bgImage, i * this.bgImage.getWidth(), j * this.bgImage.getHeight(), 20);
            }
        }
    }

    private void drawCellNumber(final Graphics graphics) {
        // Miss penalty above the cursor: the glyph at source x 70, then frame kind + 1, which is
        // the number of points updateLogic takes; it rises with effectTimer.
        if (this.showDamage) {
            drawClipped(graphics, this.numberImages[1], this.cursorCol * 22 + 32 + 4, this.cursorRow * 22 + 66 + 6 - this.effectTimer - 4, 7, 9, 70, 0);
            drawClipped(graphics, this.numberImages[1], this.cursorCol * 22 + 32 + 10, this.cursorRow * 22 + 66 + 6 - this.effectTimer - 4, 7, 9, 7 * (this.tiles[this.cursorCol][this.cursorRow].kind + 1), 0);
        }
    }

    private void drawSkillBanner(final Graphics graphics) {
        if (!this.showSkillName) {
            return;
        }
        // The icon moves left 10 px per frame and is drawn only while it is right of the panel's
        // left edge.
        this.skillIconX -= 10;
        // The name first rises 5 px per frame into the panel, then scrolls left 5 px per frame.
        if (this.textOffsetY < this.panelImage.getHeight() - 5) {
            this.textOffsetY += 5;
        }
        else {
            this.textScroll += 5;
        }
        // The banner ends once the name's left edge would pass the panel's left edge; the counters
        // reset and the icon returns near the panel's right edge.
        if (this.panelImage.getWidth() - this.textScroll - GameCanvas.font.stringWidth(this.skillNames[this.skillType]) < 0) {
            this.textScroll = 0;
            this.textOffsetY = 0;
            this.showSkillName = false;
            this.skillIconX = (240 + this.panelImage.getWidth()) / 2 - this.skillSheet.getWidth() / 9 + 8;
        }
        else {
            graphics.setColor(128, 0, 0);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawString(this.skillNames[this.skillType], (240 + this.panelImage.getWidth()) / 2 - GameCanvas.font.stringWidth(this.skillNames[this.skillType]) - this.textScroll, 320 - this.textOffsetY + 2 - 16, 20);
            if (this.skillIconX > (240 - this.panelImage.getWidth()) / 2) {
                drawClipped(graphics, this.skillSheet, this.skillIconX, 286, 8, 8, 8 * this.skillType, 0);
            }
        }
    }

    /**
     * Each pending icon drops 16 px per frame until y 264, then moves right 20 px per frame, and
     * is cleared once its x reaches the panel's right edge.
     */
    private void drawCollectedItems(final Graphics graphics) {
        int lastSkill = 0;
        int idle = 1;
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 8; ++j) {
                if (this.pendingSkills[i][j] != 0) {
                    // textX grows 5 px for each pending icon on each frame, up to the limit that
                    // keeps the name inside the panel.
                    this.textX += 5;
                    if (this.textX > this.panelImage.getWidth() - GameCanvas.font.stringWidth(this.skillNames[this.pendingSkills[i][j] - 1])) {
                        this.textX = this.panelImage.getWidth() - GameCanvas.font.stringWidth(this.skillNames[this.pendingSkills[i][j] - 1]);
                    }
                    if (this.pendingSkillY[i][j] < 264) {
                        this.pendingSkillY[i][j] += 16;
                    }
                    else {
                        if (this.pendingSkillX[i][j] >= (240 + this.panelImage.getWidth()) / 2 || this.pendingSkillY[i][j] < 264) {
                            this.pendingSkills[i][j] = 0;
                            this.textX = 0;
                            // break leaves only the inner row loop; the remaining rows of that
                            // column are handled on the next frame.
                            break;
                        }
                        this.pendingSkillX[i][j] += 20;
                    }
                    drawClipped(graphics, this.skillSheet, this.pendingSkillX[i][j], this.pendingSkillY[i][j], 8, 8, 8 * (this.pendingSkills[i][j] - 1), 0);
                    lastSkill = this.pendingSkills[i][j] - 1;
                }
            }
        }
        // The name of the last icon drawn stays at y 282 while any icon is still pending.
        for (int k = 0; k < 8; ++k) {
            for (int l = 0; l < 8; ++l) {
                if (this.pendingSkills[k][l] != 0) {
                    idle = 0;
                    break;
                }
            }
        }
        if (idle == 0) {
            graphics.setColor(128, 0, 0);
            graphics.drawString(this.skillNames[lastSkill], (240 - this.panelImage.getWidth()) / 2 + this.textX, 282, 20);
        }
    }

    /**
     * In state 7, draws the banner stack and overlay frame pressKeyFrame, with the continue prompt
     * on odd GameCanvas.frame values; once pressKeyFrame reaches 3 it resets to 0 and returns to
     * state 2.
     */
    private void drawPressKey(final Graphics graphics) {
        if (this.state != 7) {
            return;
        }
        if (this.pressKeyFrame < 3) {
            for (int i = 0; i < 116 / this.bannerFrames[1].getHeight(); ++i) {
                graphics.drawImage(this.bannerFrames[1], (240 - this.bannerFrames[1].getWidth()) / 2, i * this.bannerFrames[1].getHeight() + (320 - this.bannerFrames[0].getWidth()) / 2, 20);
            }
            graphics.drawImage(this.bannerFrames[0], (240 - this.bannerFrames[0].getWidth()) / 2, (320 - this.bannerFrames[0].getWidth()) / 2 - 2, 20);
            graphics.drawImage(this.overlayFrames[this.pressKeyFrame], (240 - this.overlayFrames[this.pressKeyFrame].getWidth()) / 2, (320 - this.overlayFrames[this.pressKeyFrame].getHeight()) / 2, 20);
            graphics.setColor(255, 0, 0);
            if (GameCanvas.frame % 2 == 1) {
                graphics.drawString("按键继续", (240 - GameCanvas.font.stringWidth("按键继续")) / 2, 140, 20);
            }
        }
        else {
            this.pressKeyFrame = 0;
            this.state = 2;
        }
    }

    // Returns true with the given percent probability.
    private boolean chance(final int percent) {
        // chance(10) is true when randomInt(100) gives 0 to 9.
        if (this.randomInt(100) < percent) {
            return true;
        }
        return false;
    }

    /**
     * Steps the turn machine once per frame; the effect timers, mirror and scramble then run in
     * every state that reaches this method.
     */
    private void updateLogic() {
        switch (this.state) {
            // Turn reset while waiting for input.
            case 2: {
                this.roundCount = 1;
                this.chainLevel = 0;
                this.showCursor = true;
                break;
            }
            // Runs while matched tiles blink. With a line on the board, markMatches flags it on
            // each frame, and after four frames chainLevel rises and play moves to state 5. With
            // no line, the swap just made stays in place, a penalty floats for four frames
            // (effectTimer 3, 6, 9, 12), and the player then loses the kind + 1 of the tile under
            // the cursor, so kind 2 costs 3 points.
            case 4: {
                if (this.hasMatch()) {
                    this.markMatches();
                    if (++this.effectTimer > 3) {
                        if (this.chainLevel < 16) {
                            ++this.chainLevel;
                        }
                        this.effectTimer = 0;
                        this.state = 5;
                    }
                }
                else {
                    this.showDamage = true;
                    this.effectTimer += 3;
                    if (this.effectTimer > 10) {
                        this.effectTimer = 0;
                        this.showDamage = false;
                        this.myScore -= this.tiles[this.cursorCol][this.cursorRow].kind + 1;
                        if (this.myScore < 0) {
                            this.myScore = 0;
                        }
                        this.state = 2;
                    }
                }
                break;
            }
            // Refills while any tile is dead. Once all are alive, a remaining line sends play back
            // to 4 for another chain step; otherwise the turn ends in state 2.
            case 5: {
                if (!this.allAlive()) {
                    this.resolveBoard(this.tiles);
                    break;
                }
                if (!this.hasMatch()) {
                    this.state = 2;
                    break;
                }
                this.state = 4;
                break;
            }
        }
        this.updateTimers();
        this.mirrorBoard(this.tiles);
        this.scrambleBoard(this.shakeX, this.shakeY);
    }

    /**
     * Time stop and confusion each last 50 frames; when time stop ends, the tile under the cursor is
     * set alive. blockActive clears on the first pass that finds no timer above 0.
     */
    private void updateTimers() {
        if (this.timeStopped) {
            ++this.timeStopTimer;
            if (this.timeStopTimer > 50) {
                this.tiles[this.cursorCol][this.cursorRow].alive = true;
                this.timeStopTimer = 0;
                this.timeStopped = false;
            }
        }
        if (this.blockActive) {
            // The flag is cleared first and set again only if some timer was still running, so a
            // cell set to 50 stays blocked for 50 calls.
            this.blockActive = false;
            for (int i = 0; i < this.blockTimers.length; ++i) {
                for (int j = 0; j < this.blockTimers.length; ++j) {
                    if (this.blockTimers[i][j] > 0) {
                        this.blockActive = true;
                        --this.blockTimers[i][j];
                    }
                }
            }
        }
        if (this.confusionActive) {
            ++this.confusionTimer;
            if (this.confusionTimer > 50) {
                this.confusionTimer = 0;
                this.confusionActive = false;
            }
        }
    }

    /**
     * While time stop runs, draws a background tile near the cursor and a 16 px clock frame over
     * the cursor cell, cycling four frames.
     */
    private void drawTimeStopClock(final Graphics graphics) {
        if (this.timeStopped) {
            this.clockFrame = (this.clockFrame + 1) % 4;
            graphics.drawImage(this.bgImage, this.cursorCol * this.bgImage.getWidth() + 24, this.cursorRow * this.bgImage.getHeight() + 40, 20);
            drawClipped(graphics, this.clockImage, 35 + this.cursorCol * 22, this.cursorRow * 22 + 66 + 3, 16, 16, this.clockFrame * 16, 0);
        }
    }

    // Draws one frame of a sheet by clipping to the target rectangle.
    private static void drawClipped(final Graphics graphics, final Image image, final int x, final int y, final int width, final int height, final int srcX, final int srcY) {
        // The whole sheet is offset by srcX and srcY so that only the wanted frame falls inside
        // the clip: srcX 24 with width 8 shows the fourth 8 px frame. Anchor 0 is top-left. The
        // final line leaves a full-screen clip, so any clip the caller had set is lost.
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Each used slot counts down by 1 per frame from 20. Four copies sit at diagonal offsets of ±4
     * × offset px around the slot's cell, meet on it at 0, and cross to the far sides as the
     * offset turns negative. Below -20 the slot is freed (500), and projectilesActive stays true
     * while any slot is in use.
     */
    private void drawProjectiles(final Graphics graphics) {
        if (this.projectilesActive) {
            this.projectilesActive = false;
            for (int i = 0; i < this.projectileOffsets.length; ++i) {
                if (this.projectileOffsets[i] != 500) {
                    this.projectilesActive = true;
                    --this.projectileOffsets[i];
                    if (this.projectileOffsets[i] < -20) {
                        this.projectileOffsets[i] = 500;
                    }
                    // The first copy is a plain clipped frame. The other three go through
                    // projectileSprite with transforms 4, 2 and 5, each under its own clip, and
                    // the last line restores the full clip.
                    drawClipped(graphics, this.tortoiseImage, 34 + this.projectileCols[i] * 22 + this.projectileOffsets[i] * 4, this.projectileRows[i] * 22 + 66 + 2 + this.projectileOffsets[i] * 4, 17, 17, GameCanvas.frame % 3 * 17, 0);
                    graphics.setClip(34 + this.projectileCols[i] * 22 + this.projectileOffsets[i] * 4, this.projectileRows[i] * 22 + 66 + 2 - this.projectileOffsets[i] * 4, 17, 17);
                    paintSprite(graphics, this.projectileSprite, 34 + this.projectileCols[i] * 22 + this.projectileOffsets[i] * 4, this.projectileRows[i] * 22 + 66 + 2 - this.projectileOffsets[i] * 4 + this.tortoiseImage.getHeight() - 1 + GameCanvas.frame % 3 * 17, 4);
                    graphics.setClip(34 + this.projectileCols[i] * 22 - this.projectileOffsets[i] * 4, this.projectileRows[i] * 22 + 66 + 2 - this.projectileOffsets[i] * 4, 17, 17);
                    paintSprite(graphics, this.projectileSprite, 34 + this.projectileCols[i] * 22 - this.projectileOffsets[i] * 4 - GameCanvas.frame % 3 * 17 + this.tortoiseImage.getWidth(), this.projectileRows[i] * 22 + 66 + 2 - this.projectileOffsets[i] * 4 + this.tortoiseImage.getHeight(), 2);
                    graphics.setClip(34 + this.projectileCols[i] * 22 - this.projectileOffsets[i] * 4, this.projectileRows[i] * 22 + 66 + 2 + this.projectileOffsets[i] * 4, 17, 17);
                    paintSprite(graphics, this.projectileSprite, 34 + this.projectileCols[i] * 22 - this.projectileOffsets[i] * 4 + this.tortoiseImage.getHeight(), this.projectileRows[i] * 22 + 66 + 2 + this.projectileOffsets[i] * 4 - GameCanvas.frame % 3 * 17, 5);
                    graphics.setClip(0, 0, 240, 320);
                }
            }
        }
    }

    /**
     * Bars at x 4 and 224 run down from y 48, with caps at 48 and 272, then the panel is centred
     * 15 px above the bottom.
     */
    private void drawSideBars(final Graphics graphics) {
        for (int i = 0; i < 18; ++i) {
            graphics.drawImage(this.barImages[1], 4, i * this.barImages[1].getHeight() + 48, 20);
            graphics.drawImage(this.barImages[1], 224, i * this.barImages[1].getHeight() + 48, 20);
        }
        graphics.drawImage(this.barImages[1], 4, 260, 20);
        graphics.drawImage(this.barImages[1], 224, 260, 20);
        graphics.drawImage(this.barImages[0], 4, 48, 20);
        graphics.drawImage(this.barImages[0], 4, 272, 20);
        graphics.drawImage(this.barImages[0], 224, 48, 20);
        graphics.drawImage(this.barImages[0], 224, 272, 20);
        graphics.drawImage(this.panelImage, (240 - this.panelImage.getWidth()) / 2, 320 - this.panelImage.getHeight() - 15, 20);
    }

    /**
     * Each bar fills upward from y 272 in proportion to score over target across 224 px: a score
     * of 250 out of 500 clips to y 160 through 272. Above five sixths of the target (score * 18 >
     * target * 15; for example 501 of 600) the tiles shift left by half their width.
     */
    private void drawScoreBars(final Graphics graphics) {
        graphics.setClip(4, 272 - this.myScore * 224 / this.targetScore, 12, this.myScore * 224 / this.targetScore);
        for (int i = 0; i < 14; ++i) {
            if (this.myScore * 18 > this.targetScore * 15) {
                graphics.drawImage(this.barTileImage, 4 - this.barTileImage.getWidth() / 2, i * this.barTileImage.getHeight() + 48, 20);
            }
            else {
                graphics.drawImage(this.barTileImage, 4, i * this.barTileImage.getHeight() + 48, 20);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setClip(224, 272 - this.oppScore * 224 / this.targetScore, 12, this.oppScore * 224 / this.targetScore);
        for (int j = 0; j <= 14; ++j) {
            if (this.oppScore * 18 > this.targetScore * 15) {
                graphics.drawImage(this.barTileImage, 224 - this.barTileImage.getWidth() / 2, j * this.barTileImage.getHeight() + 48, 20);
            }
            else {
                graphics.drawImage(this.barTileImage, 224, j * this.barTileImage.getHeight() + 48, 20);
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Result animation. It waits for skill effects to end and drains any remaining board rows.
     * Then the win and lose images slide in 1 px per frame up to 20 px while the banner's 50 px
     * window drops six times as fast.
     */
    private void drawGameOver(final Graphics graphics) {
        if (this.state != 8) {
            return;
        }
        if (this.timeStopped || this.blockActive || this.confusionActive || this.refreshActive || this.projectilesActive || this.mirrorActive || this.scrambleActive) {
            return;
        }
        if (this.slideStep > 0) {
            --this.slideStep;
            for (int i = 0; i < 8; ++i) {
                for (int j = 8 - this.slideStep; j < 8; ++j) {
                    this.tiles[i][j].drawFrame(graphics, this.tiles[i][j].kind, 0, i * 22 + 32, j * 22 + 67);
                }
            }
            return;
        }
        if (this.won) {
            graphics.drawImage(this.winImage, this.endSlideOffset, 40, 20);
            graphics.drawImage(this.loseImage, 240 - this.endSlideOffset - this.loseImage.getWidth(), 255 - this.loseImage.getHeight() - 5, 20);
            graphics.setClip(95, this.endSlideOffset * 6, 50, 50);
            graphics.drawImage(this.winBanner, 95, this.endSlideOffset * 6, 20);
            graphics.setClip(0, 0, 240, 320);
        }
        else {
            graphics.drawImage(this.winImage, 240 - this.endSlideOffset - this.winImage.getWidth(), 40, 20);
            graphics.drawImage(this.loseImage, this.endSlideOffset, 255 - this.loseImage.getHeight() - 5, 20);
            graphics.setClip(95, this.endSlideOffset * 6, 50, 50);
            graphics.drawImage(this.loseBanner, 45, this.endSlideOffset * 6, 20);
        }
        if (this.endSlideOffset < 20) {
            ++this.endSlideOffset;
        }
        else {
            // Once the images are in place, each paint sleeps half a second. The first such paint
            // opens the replay dialog with scoreText, or with the default question when it is
            // null.
            try {
                Thread.sleep(500L);
            }
            catch (Exception ex) {}
            if (this.showEndPrompt) {
                if (this.scoreText == null) {
                    GameCanvas.overlay.showDialog("<pmg(c:[\u001bcon]再来|[end]结束)>是否再玩一局?");
                }
                else {
                    GameCanvas.overlay.showDialog(new StringBuffer().append("<pmg(c:[\u001bcon]再来|[end]结束)>").append(this.scoreText).toString());
                }
                this.showEndPrompt = false;
            }
        }
    }

    /**
     * Codes 0 to 5 choose a MIDP transform, and any other code leaves the sprite's previous
     * transform. The reference pixel is then placed at (x, y); callers add width or height terms
     * for the rotated frames.
     */
    private static void paintSprite(final Graphics graphics, final Sprite sprite, final int x, final int y, final int transform) {
        if (transform == 0) {
            sprite.setTransform(Sprite.TRANS_MIRROR);
        }
        else if (transform == 1) {
            sprite.setTransform(Sprite.TRANS_MIRROR_ROT270);
        }
        else if (transform == 2) {
            sprite.setTransform(Sprite.TRANS_ROT180);
        }
        else if (transform == 3) {
            sprite.setTransform(Sprite.TRANS_MIRROR_ROT90);
        }
        else if (transform == 4) {
            sprite.setTransform(Sprite.TRANS_ROT270);
        }
        else if (transform == 5) {
            sprite.setTransform(Sprite.TRANS_ROT90);
        }
        sprite.setRefPixelPosition(x, y);
        sprite.paint(graphics);
    }

    /**
     * Hidden while matched tiles blink, and in the intro and result states.
     */
    private void drawCursor(final Graphics graphics) {
        if (!this.showCursor) {
            return;
        }
        if (this.state == 8 || this.state == 0 || this.state == 1) {
            return;
        }
        // States 3, and 6 with subState 3, show the animated picked-tile marker. Otherwise the
        // cursor alternates between two 24 px frames, with a separate pair while confusion is
        // active.
        if (this.state != 3 && (this.state != 6 || this.subState != 3)) {
            if (GameCanvas.frame % 2 == 0) {
                if (this.confusionActive) {
                    drawClipped(graphics, this.cursorImage, 32 + this.cursorCol * 22 - 1, this.cursorRow * 22 + 66 - 1, 24, 24, 96, 0);
                }
                else {
                    drawClipped(graphics, this.cursorImage, 32 + this.cursorCol * 22 - 1, this.cursorRow * 22 + 66 - 1, 24, 24, 0, 0);
                }
            }
            else if (this.confusionActive) {
                drawClipped(graphics, this.cursorImage, 32 + this.cursorCol * 22 - 1, this.cursorRow * 22 + 66 - 1, 24, 24, 168, 0);
            }
            else {
                drawClipped(graphics, this.cursorImage, 32 + this.cursorCol * 22 - 1, this.cursorRow * 22 + 66 - 1, 24, 24, 72, 0);
            }
        }
        else {
            // Pick marker: two three-frame strips drawn directly, and again through the two
            // sprites with transforms 0 and 2, each under its own clip.
            drawClipped(graphics, this.pickMarkerImages[0], 35 + this.cursorCol * 22 - this.pickMarkerImages[0].getWidth() / 3 + 3, this.cursorRow * 22 + 66 + 4 + this.pickMarkerImages[0].getHeight() / 2, 9, 8, GameCanvas.frame % 3 * 9, 0);
            drawClipped(graphics, this.pickMarkerImages[1], 35 + this.cursorCol * 22 + 3, this.cursorRow * 22 + 66 + 4 - this.pickMarkerImages[1].getWidth() / 3 + 5, 9, 8, GameCanvas.frame % 3 * 8, 0);
            graphics.setClip(35 + this.cursorCol * 22 - this.pickMarkerImages[0].getWidth() / 3 + 12 + 8, this.cursorRow * 22 + 66 + 4 + this.pickMarkerImages[0].getHeight() / 2, 9, 8);
            paintSprite(graphics, this.pickMarkerSprite1, 35 + this.cursorCol * 22 - this.pickMarkerImages[0].getWidth() / 3 - (2 - GameCanvas.frame % 3) * 9 + 12 + 8 + this.pickMarkerImages[0].getWidth(), this.cursorRow * 22 + 66 + 4 + this.pickMarkerImages[0].getHeight() / 2, 0);
            graphics.setClip(35 + this.cursorCol * 22 + 3, this.cursorRow * 22 + 66 + 4 - this.pickMarkerImages[1].getWidth() / 3 + 5 + 12, 9, 8);
            paintSprite(graphics, this.pickMarkerSprite2, 35 + this.cursorCol * 22 + 3 - (2 - GameCanvas.frame % 3) * 8 + this.pickMarkerImages[1].getWidth(), this.cursorRow * 22 + 66 + 4 - this.pickMarkerImages[1].getWidth() / 3 + 5 + 12 + this.pickMarkerImages[1].getHeight(), 2);
            graphics.setClip(0, 0, 240, 320);
        }
    }

    // Returns the key code when it is not consumed here, -1000 otherwise.
    public final int handleKey(int keyCode) {
        if (keyCode == -6) {
            GameCanvas.overlay.showMenu(GameCanvas.getRecord("gameS1"), true);
            return -1000;
        }
        // While confusion is active, up and down trade places, and so do left and right.
        int gameAction = GameCanvas.instance.getGameAction(keyCode);
        if (this.confusionActive) {
            if (gameAction == Canvas.DOWN) {
                gameAction = Canvas.UP;
            }
            else if (gameAction == Canvas.UP) {
                gameAction = Canvas.DOWN;
            }
            else if (gameAction == Canvas.RIGHT) {
                gameAction = Canvas.LEFT;
            }
            else if (gameAction == Canvas.LEFT) {
                gameAction = Canvas.RIGHT;
            }
        }
        // State 2 moves and picks, state 3 swaps or cancels, and every other state swallows all
        // keys.
        switch (this.state) {
            case 2: {
                if (gameAction == Canvas.DOWN) {
                    // While time stop runs, moves and picks are refused, and the key is returned
                    // unconsumed.
                    if (this.timeStopped) {
                        return keyCode;
                    }
                    // Moves wrap: down from row 7 goes to row 0.
                    if (this.cursorRow < 7) {
                        ++this.cursorRow;
                    }
                    else {
                        this.cursorRow = 0;
                    }
                    return -1000;
                }
                else if (gameAction == Canvas.UP) {
                    if (this.timeStopped) {
                        return keyCode;
                    }
                    if (this.cursorRow > 0) {
                        --this.cursorRow;
                    }
                    else {
                        this.cursorRow = 7;
                    }
                    return -1000;
                }
                else if (gameAction == Canvas.LEFT) {
                    if (this.timeStopped) {
                        return keyCode;
                    }
                    if (this.cursorCol > 0) {
                        --this.cursorCol;
                    }
                    else {
                        this.cursorCol = 7;
                    }
                    return -1000;
                }
                else if (gameAction == Canvas.RIGHT) {
                    if (this.timeStopped) {
                        return keyCode;
                    }
                    if (this.cursorCol < 7) {
                        ++this.cursorCol;
                    }
                    else {
                        this.cursorCol = 0;
                    }
                    return -1000;
                }
                else {
                    if (keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE) {
                        break;
                    }
                    // A cell with a running blockTimers entry cannot be picked.
                    if (this.timeStopped || this.blockTimers[this.cursorCol][this.cursorRow] != 0) {
                        return keyCode;
                    }
                    this.state = 3;
                    return -1000;
                }
            }
            case 3: {
                // In state 3 a block on the picked cell returns the key unconsumed; time stop is
                // not checked here.
                if (this.blockTimers[this.cursorCol][this.cursorRow] != 0) {
                    return keyCode;
                }
                // Each direction swaps the picked tile with its neighbour, wrapping at the edge
                // like swapTile, moves the cursor with it and enters state 4 to look for lines.
                // From column 7, RIGHT swaps with column 0 and puts the cursor there.
                if (gameAction == Canvas.UP) {
                    swapTile(this.tiles, this.cursorCol, this.cursorRow, 3);
                    if (this.cursorRow > 0) {
                        --this.cursorRow;
                    }
                    else {
                        this.cursorRow = 7;
                    }
                    this.state = 4;
                    return -1000;
                }
                else if (gameAction == Canvas.DOWN) {
                    swapTile(this.tiles, this.cursorCol, this.cursorRow, 1);
                    if (this.cursorRow < 7) {
                        ++this.cursorRow;
                    }
                    else {
                        this.cursorRow = 0;
                    }
                    this.state = 4;
                    return -1000;
                }
                else if (gameAction == Canvas.LEFT) {
                    swapTile(this.tiles, this.cursorCol, this.cursorRow, 2);
                    if (this.cursorCol > 0) {
                        --this.cursorCol;
                    }
                    else {
                        this.cursorCol = 7;
                    }
                    this.state = 4;
                    return -1000;
                }
                else if (gameAction == Canvas.RIGHT) {
                    swapTile(this.tiles, this.cursorCol, this.cursorRow, 0);
                    if (this.cursorCol < 7) {
                        ++this.cursorCol;
                    }
                    else {
                        this.cursorCol = 0;
                    }
                    this.state = 4;
                    return -1000;
                }
                else {
                    // -6 returns at the top of the method and never gets here; 5 or FIRE cancels
                    // the pick.
                    if (keyCode != -6 && keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE) {
                        break;
                    }
                    this.state = 2;
                    return -1000;
                }
            }
            default: {
                return -1000;
            }
        }
        return -1000;
    }

    public final void handlePointer(final int x, final int y) {
        // The 12 by 14 px corner at the bottom left opens the in-game menu; every path clears
        // GameCanvas.pointerX and pointerY to -1.
        if (x >= 0 && x <= 12 && y >= 306 && y <= 320) {
            GameCanvas.overlay.showMenu(GameCanvas.getRecord("gameS1"), true);
            GameCanvas.pointerY = -1;
            GameCanvas.pointerX = -1;
            return;
        }
        // Only taps on the 8x8 cells count: one beside the board would take the cursor to
        // column or row 8 (or -1).
        if (x < 32 || x >= 208 || y < 66 || y >= 242) {
            GameCanvas.pointerY = -1;
            GameCanvas.pointerX = -1;
            return;
        }
        // While confusion is active, a tap on a cell next to the cursor first moves the cursor onto
        // that cell, so the checks below see a tap on the cursor's own cell.
        if (this.confusionActive) {
            if (this.cursorRow == (y - 66) / 22 + 1 && this.cursorCol == (x - 33) / 22) {
                --this.cursorRow;
            }
            if (this.cursorRow == (y - 66) / 22 - 1 && this.cursorCol == (x - 33) / 22) {
                ++this.cursorRow;
            }
            if (this.cursorCol == (x - 33) / 22 - 1 && this.cursorRow == (y - 66) / 22) {
                --this.cursorCol;
            }
            if (this.cursorCol == (x - 33) / 22 + 1 && this.cursorRow == (y - 66) / 22) {
                ++this.cursorCol;
            }
        }
        // With confusion, the cursor already sits on a tapped neighbour here, so in state 2 that
        // tap picks the tile, and in state 3 it cancels the pick instead of swapping.
        switch (this.state) {
            case 2: {
                // A tap on any other cell moves the cursor there, unless time stop runs.
                if ((this.cursorCol != (x - 32) / 22 || this.cursorRow != (y - 66) / 22) && x >= 32 && x <= 208 && y >= 66 && y <= 242) {
                    if (this.timeStopped) {
                        GameCanvas.pointerY = -1;
                        GameCanvas.pointerX = -1;
                        return;
                    }
                    this.cursorCol = (x - 32) / 22;
                    this.cursorRow = (y - 66) / 22;
                    GameCanvas.pointerY = -1;
                    GameCanvas.pointerX = -1;
                    return;
                }
                else if (this.cursorCol == (x - 32) / 22 && this.cursorRow == (y - 66) / 22 && x >= 32 + this.cursorCol * 22 && x <= 32 + (this.cursorCol + 1) * 22 && y >= 66 + this.cursorRow * 22 && y <= 66 + (this.cursorRow + 1) * 22) {
                    if (this.timeStopped) {
                        GameCanvas.pointerY = -1;
                        GameCanvas.pointerX = -1;
                        return;
                    }
                    if (this.blockTimers[this.cursorCol][this.cursorRow] != 0) {
                        GameCanvas.pointerY = -1;
                        GameCanvas.pointerX = -1;
                        return;
                    }
                    this.state = 3;
                    GameCanvas.pointerY = -1;
                    GameCanvas.pointerX = -1;
                    return;
                }
                else {
                    break;
                }
            }
            case 3: {
                if (this.blockTimers[this.cursorCol][this.cursorRow] != 0) {
                    GameCanvas.pointerY = -1;
                    GameCanvas.pointerX = -1;
                    return;
                }
                // In state 3 a tap on an adjacent cell swaps with it; no wrap is needed, since
                // taps outside the board were turned away above. A tap on the picked cell itself
                // cancels.
                if (this.cursorRow == (y - 66) / 22 + 1 && this.cursorCol == (x - 33) / 22) {
                    swapTile(this.tiles, this.cursorCol, this.cursorRow, 3);
                    --this.cursorRow;
                    this.state = 4;
                    GameCanvas.pointerY = -1;
                    GameCanvas.pointerX = -1;
                    return;
                }
                else if (this.cursorRow == (y - 66) / 22 - 1 && this.cursorCol == (x - 33) / 22) {
                    swapTile(this.tiles, this.cursorCol, this.cursorRow, 1);
                    ++this.cursorRow;
                    this.state = 4;
                    GameCanvas.pointerY = -1;
                    GameCanvas.pointerX = -1;
                    return;
                }
                else if (this.cursorCol == (x - 33) / 22 + 1 && this.cursorRow == (y - 66) / 22) {
                    swapTile(this.tiles, this.cursorCol, this.cursorRow, 2);
                    --this.cursorCol;
                    this.state = 4;
                    GameCanvas.pointerY = -1;
                    GameCanvas.pointerX = -1;
                    return;
                }
                else if (this.cursorCol == (x - 33) / 22 - 1 && this.cursorRow == (y - 66) / 22) {
                    swapTile(this.tiles, this.cursorCol, this.cursorRow, 0);
                    ++this.cursorCol;
                    this.state = 4;
                    GameCanvas.pointerY = -1;
                    GameCanvas.pointerX = -1;
                    return;
                }
                else if (this.cursorCol == (x - 32) / 22 && this.cursorRow == (y - 66) / 22 && x >= 32 + this.cursorCol * 22 && x <= 32 + (this.cursorCol + 1) * 22 && y >= 66 + this.cursorRow * 22 && y <= 66 + (this.cursorRow + 1) * 22) {
                    this.state = 2;
                    GameCanvas.pointerY = -1;
                    GameCanvas.pointerX = -1;
                    return;
                }
                else {
                    break;
                }
            }
        }
        GameCanvas.pointerY = -1;
        GameCanvas.pointerX = -1;
    }

    /**
     * Splits on single spaces. Token 0 is ignored; tokens 1 to 6 are avatar code, name, target,
     * own score, opponent score and tile kinds, so a name cannot contain spaces. "x 23 Ann 500 0 0
     * 6" gives avatar 2 * 9 + 3 = 21, target 500 and six kinds.
     */
    public final void parseScoreLine(final String s) {
        final Vector vector = new Vector();
        int start = 0;
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) == ' ') {
                vector.addElement(s.substring(start, i));
                start = i + 1;
            }
        }
        vector.addElement(s.substring(start));
        this.avatarIds[0] = Integer.parseInt(String.valueOf(vector.elementAt(1)).substring(0, 1)) * 9 + Integer.parseInt(String.valueOf(vector.elementAt(1)).substring(1));
        this.playerNames[0] = String.valueOf(vector.elementAt(2));
        this.targetScore = Integer.parseInt(String.valueOf(vector.elementAt(3)));
        this.myScore = Integer.parseInt(String.valueOf(vector.elementAt(4)));
        this.oppScore = Integer.parseInt(String.valueOf(vector.elementAt(5)));
        // The kind count takes effect at the next initBoard or refill.
        this.tileKinds = Integer.parseInt(String.valueOf(vector.elementAt(6)));
    }
}
