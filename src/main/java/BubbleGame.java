/*
 * Runs one two-player bubble-shooter round on a 240x320 screen: it turns incoming text messages
 * into board and player state, simulates the local player's shots on an 11-row staggered grid, and
 * paints the whole scene each frame. Incoming messages pass through processMessages and
 * handleMessage, while paint calls update once per frame outside the waiting state, moving the
 * shot, falling bubbles and timers before the draw methods run. A shot flows from fireBubble
 * through moveShot and placeBubble into markConnected, checkMatch and dropFloating, and scores,
 * board snapshots, drops and power-ups leave through GameCanvas.dispatchMessage. The grid, the
 * fallingBubbles slot table and the effect fields are shared by the logic and the draw methods,
 * several of which also change game state. The grid stays null until startGame or a '<*>1' message
 * builds it.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * In scores, playerFaces, playerNames and effectActive, index 0 is the local player and index 1
 * the opponent.
 */
public final class BubbleGame implements GameScreen {
    /**
     * Moves from 0 to 1 when '<*>1' brings an opponent, from 1 to 2 to 3 inside drawIntro, and to
     * 4 on '<*>win' or '<*>lose'; 'con' and a bare '<*>1' return it to 0.
     */
    private int state;            // 0=waiting, 1=intro, 2=intro slide-out, 3=playing, 4=result

    // ─── Colour system ───
    private int colorCount;

    // ─── Grid ───
    private int[][] grid;
    /**
     * Power-up per cell: -1 for none, otherwise 0..5, which picks an 8 px icon from the power-up
     * strip and a powerNames entry.
     */
    private int[][] powerups = new int[11][8];
    /**
     * Lowest row currently treated as occupied; it bounds the collision scan in moveShot, the rows
     * written by sendBoard and the starting row for drops.
     */
    private int rowCount;
    /**
     * Row that power-up 0 clears in drawGrid; placeBubble and addDrops set it to rowCount.
     */
    private int blastRow;

    // ─── Falling bubbles ───
    private int[][] fallingBubbles;   // [slot][0]:color, [1]:x, [2]:y
    /**
     * Count of slots in use at the front of fallingBubbles; updateFalling shrinks it as bubbles
     * leave the board.
     */
    private int fallingCount;

    // ─── Animated drops ───
    private int dropCount;
    /**
     * Frames elapsed in the drop animation; each phase lifts a drop 16 px, and because it starts
     * 64 px below its target, phase 4 puts it on its cell, where it is committed.
     */
    private int dropPhase;

    // ─── Current / next bubble ───
    private int[] loaded = new int[2];  // [0]:colour, [1]:powerup (-1 = none)
    /**
     * Its power-up stays -1 except when update hands it one every 400 frames.
     */
    private int[] queued = new int[2];  // next bubble

    // ─── Shot ───
    private int aimAngle;               // 42..138 degrees
    /**
     * Filled by loadNextBubble from loaded at the moment of firing, so moveShot and placeBubble
     * keep the shot's colour after loaded has moved on.
     */
    private int[] fired = new int[2];   // colour + powerup of last-fired bubble
    private boolean shooting = false;
    /**
     * Pixels per flight step; moveShot adds 2 steps per tick, so a shot travels 2*18 px per tick
     * along its direction.
     */
    private int shotSpeed = 18;
    private int flightStep;
    private int shotX, shotY;           // start of the current flight segment
    private int snapX, snapY;           // current position of the shot bubble
    private int dirX, dirY;             // cosine / sine of the shot angle, scaled by 100000

    // ─── Scoring / timers ───
    private int[] scores = new int[2];
    /**
     * Ticks left before marked cells (9..17) are removed by update; checkMatch sets it to 4 so the
     * popping sprite shows briefly.
     */
    private int comboTimer;
    /**
     * Pixels the '+n' bonus text has moved down from its anchor; drawBonus adds 10 per frame and
     * resets it once no match count is pending.
     */
    private int bonusOffset;
    /**
     * Horizontal progress of the effect name text, 5 px per frame, back to 0 when the slide ends.
     */
    private int slideOffset;
    /**
     * Progress of the intro animations, reused by the first and the second intro stage.
     */
    private int introOffset;
    /**
     * Anchor of the bonus text, taken from snapX and snapY on the first frame of a bonus.
     */
    private int bonusX, bonusY;
    /**
     * Cell where placeBubble put the last shot; it drives rowCount growth, the power-up cell and
     * the snapped shot position.
     */
    private int landRow, landCol;

    // ─── Power-ups ───
    private boolean[] effectActive = new boolean[2];
    /**
     * -1 means none; 0..5 is a local power-up, and 7, 9, 10 and 11 are opponent effects from
     * '<*>t2', '<*>t4', '<*>t5' and '<*>t6', whose displayed name is powerNames[effectType - 6].
     */
    private int effectType;
    /**
     * For effect 7 it holds the frame when the effect began; for effect 11 it counts ticks up from
     * 0.
     */
    private int effectTimer;
    /**
     * True while drawEffectText slides an effect name; it gates that whole method.
     */
    private boolean effectPlaying;
    /**
     * Score that fills a bar completely, from startGame or the opponent's '<*>1' message; 0 or
     * less skips drawing the bars.
     */
    private int maxValue;

    // ─── Game lifecycle ───
    private int idleTicks;
    /**
     * Set when the local board overflows or on '<*>win'; it blocks aiming and firing, and in state
     * 4 it chooses the winning layout.
     */
    private boolean finished;

    /**
     * Current x of the scrolling tip; 240 starts it at the right edge.
     */
    public int tipX = 240;
    /**
     * Pending tip texts; only the first one scrolls, and it is removed once it has left the
     * screen.
     */
    public Vector tips = new Vector();
    // ─── Display labels ───
    private String leftLabel = "";
    /**
     * Label for the right chain; the value 'r' suppresses the right-hand text in drawChains.
     */
    private String rightLabel = "";

    /**
     * Up to five two-character icon codes for the left chain; null entries are skipped when drawn.
     */
    private String[] leftChain = new String[5];
    private String[] rightChain = new String[5];

    // ─── Player info ([0]: own, [1]: opponent) ───
    private int[] playerFaces = new int[2];
    /**
     * A null opponent name means nobody has joined; drawWaiting and drawIntro test it.
     */
    private String[] playerNames = new String[2];
    /**
     * Static flag placeDrop raises when a drop settles under an occupied cell; addDrops consumes
     * it to grow rowCount by one row.
     */
    private static boolean rowAdded = false;

    // ─── Trig tables ───
    private static final int[] sinTable = {
        0, 10453, 20791, 30902, 40674, 50000, 58779, 66913,
        74314, 80902, 86603, 91358, 96593, 98769, 99863, 100000
    };

    /**
     * Set by a LEFT or RIGHT press and kept while GameCanvas.keyHeld stays true, so drawPointer
     * keeps turning the aim each frame.
     */
    private static boolean angleUp, angleDown;

    // ─── Assets ───
    private Image aimerImg;
    private Image bubbleImg;
    private Image barFillImg;
    private Image iloseImg;
    private Image powerIcon;
    private Image bgTileA;
    private Image bgTileB;
    private Image ringImg;
    private Image barBgImg;
    private Image vsImg;
    private Image iwinImg;
    private Image winImg;
    private Image loseImg;

    // ─── Layout ───
    private static int boardX = 48;
    /**
     * Top-left corner of the playfield; the board is 144 px wide (eight 18 px cells) and rows are
     * 16 px apart, so neighbouring rows overlap by 2 px.
     */
    private static int boardY = 21;

    // ─── Text ───
    private String[] powerNames = new String[] {
        "\u5fae\u578b\u624b\u96f7", "\u51b0\u51bb\u672f",
        "\u79ef\u5206\u52a0\u500d\u672f", "\u79ef\u5206\u6253\u6298\u672f",
        "\u589e\u52a0\u6ce1\u6ce1", "\u8ff7\u5931\u65b9\u5411"
    };

    // ─── Internal ───
    private Random random = new Random();
    /**
     * Frames the result images have slid, capped at 20.
     */
    private int resultOffset;
    /**
     * True until the replay dialog has been shown once for the current result.
     */
    private boolean replayPromptPending;
    /**
     * Optional text from '<*>score', shown in the replay dialog in place of the default question.
     */
    private String scoreText;
    /**
     * Holds the text drawWaiting drew last.
     */
    public String waitText = null;

    /**
     * Loads every image by resource name; effectType -1 means no effect is running, and the grid
     * and falling table stay null until startGame or '<*>1' creates them.
     */
    public BubbleGame() {
        replayPromptPending = true;
        effectType = -1;
        tipX = 240;
        tips = new Vector();
        bgTileA = GameCanvas.createImageFromResource("bg1");
        bgTileB = GameCanvas.createImageFromResource("bg2");
        ringImg = GameCanvas.createImageFromResource("quan");
        barBgImg = GameCanvas.createImageFromResource("bar_bg");
        bubbleImg = GameCanvas.createImageFromResource("ball");
        powerIcon = GameCanvas.createImageFromResource("dj_ppl");
        aimerImg = GameCanvas.createImageFromResource("pointer");
        barFillImg = GameCanvas.createImageFromResource("m");
        vsImg = GameCanvas.createImageFromResource("vs");
        iwinImg = GameCanvas.createImageFromResource("iwin");
        iloseImg = GameCanvas.createImageFromResource("ilose");
        winImg = GameCanvas.createImageFromResource("win");
        loseImg = GameCanvas.createImageFromResource("win");
    }

    /**
     * Every coordinate is fixed for a 240x320 screen. Anchor 20 is TOP|LEFT, 17 TOP|HCENTER and 24
     * TOP|RIGHT, so the three ring images sit centred, left-aligned and right-aligned.
     */
    private void drawBackground(Graphics graphics) {
        // Tiles are placed 15 px apart, and the count is screen width over tile width plus one.
        for (int i = 0; i <= 240 / this.bgTileA.getWidth(); i++) {
            graphics.drawImage(this.bgTileA, i * 15, 0, 20);
        }

        graphics.setColor(255, 170, 136);
        graphics.fillRoundRect(15, 10, 210, 260, 10, 10);
        graphics.fillRoundRect(2, 265, 236, 50, 15, 8);
        graphics.setColor(255, 255, 136);
        graphics.fillRoundRect(45, 17, 150, 235, 8, 8);
        graphics.drawImage(this.barBgImg, 4, 44, 20);
        graphics.drawImage(this.barBgImg, 195, 44, 20);
        // The clip keeps the inner tiles inside the 144x230 board area; it is reset right after so
        // later drawing is not cut off.
        graphics.setClip(48, 20, 144, 230);

        for (int i = 0; i <= 5; i++) {
            graphics.drawImage(this.bgTileB, 48 + i * 28, 20, 20);
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(this.ringImg, 120, 236, 17);
        graphics.drawImage(this.ringImg, 48, 224, 20);
        graphics.drawImage(this.ringImg, 192, 224, 24);
        graphics.setColor(255, 170, 0);
        // Three concentric half arcs, 0 to 180 degrees, frame the launcher at the bottom centre.
        graphics.drawArc(98, 226, 45, 45, 0, 180);
        graphics.setColor(170, 17, 34);
        graphics.drawArc(96, 225, 49, 49, 0, 180);
        graphics.setColor(170, 17, 34);
        graphics.drawArc(100, 227, 41, 41, 0, 180);
        graphics.setColor(238, 238, 238);
        graphics.fillRoundRect(44, 270, 152, 40, 5, 5);
        graphics.setColor(34, 34, 34);
        graphics.drawRect(44, 270, 152, 40);
        graphics.setColor(238, 238, 238);
        graphics.fillRoundRect(12, 280, 25, 25, 5, 5);
        graphics.setColor(34, 34, 34);
        graphics.drawRect(12, 280, 25, 25);
        graphics.setColor(238, 238, 238);
        graphics.fillRoundRect(202, 280, 25, 25, 5, 5);
        graphics.setColor(34, 34, 34);
        graphics.drawRect(202, 280, 25, 25);
    }

    /**
     * Expects at least seven space-separated fields: 1 is the face code, 2 the player name, 3
     * maxValue, 4 and 5 the two scores and 6 the colour count, while field 0 is not read. Fewer
     * fields make elementAt throw, and non-numeric fields make parseInt throw
     * NumberFormatException.
     */
    public final void startGame(String message) {
        Vector parts = new Vector();
        int start = 0;

        for (int i = 0; i < message.length(); i++) {
            // 32 is the space character; each space closes a field, so two spaces in a row yield
            // an empty field.
            if (message.charAt(i) == 32) {
                parts.addElement(message.substring(start, i));
                start = i + 1;
            }
        }

        // The text after the last space becomes the final field.
        parts.addElement(message.substring(start));
        String face = (String) parts.elementAt(1);
        // Only the first digit is multiplied: face '105' gives 1*9 + 5 = 14.
        this.playerFaces[0] = Integer.parseInt(face.substring(0, 1)) * 9 + Integer.parseInt(face.substring(1));
        this.playerNames[0] = (String) parts.elementAt(2);
        this.maxValue = Integer.parseInt(String.valueOf(parts.elementAt(3)));
        this.scores[0] = Integer.parseInt(String.valueOf(parts.elementAt(4)));
        this.scores[1] = Integer.parseInt(String.valueOf(parts.elementAt(5)));
        this.colorCount = Integer.parseInt(String.valueOf(parts.elementAt(6)));
        this.grid = new int[11][8];
        this.fallingBubbles = new int[50][3];
        this.rowCount = 2;
        this.aimAngle = 90;

        // Rows 0..2 get random colours and rows 3..10 start empty; rowCount 2 names that last
        // filled row.
        for (int row = 0; row < 11; row++) {
            // Odd rows have one cell fewer: 8 - row % 2 is 8 for even rows and 7 for odd ones.
            for (int col = 0; col < 8 - row % 2; col++) {
                if (row < 3) {
                    this.grid[row][col] = this.randomColor();
                } else {
                    this.grid[row][col] = -2;
                }

                this.powerups[row][col] = -1;
            }
        }

        // -2 in [0] marks a slot as unused.
        for (int i = 0; i < 50; i++) {
            this.fallingBubbles[i][0] = -2;
        }

        this.loaded[0] = this.randomColor();
        this.loaded[1] = -1;
        this.queued[0] = this.randomColor();
        this.queued[1] = -1;
        // Waits for the opponent; paint does not run update in this state.
        this.state = 0;
    }

    /**
     * Copies the current bubble into fired before shifting the queue, so the shot keeps its colour
     * and power-up; the new queued bubble never carries a power-up. Resetting idleTicks restarts
     * the auto-fire countdown.
     */
    private void loadNextBubble() {
        this.fired[0] = this.loaded[0];
        this.fired[1] = this.loaded[1];
        this.loaded[0] = this.queued[0];
        this.loaded[1] = this.queued[1];
        this.queued[0] = this.randomColor();
        this.queued[1] = -1;
        this.idleTicks = 0;
    }

    /**
     * nextInt() % n lies in -(n-1)..n-1, so the absolute value is 0..n-1; for n = 5 a raw -13
     * gives 3. The guard avoids a division by zero before colorCount is set.
     */
    private int randomColor() {
        if(this.colorCount <= 0) {
            return 0;
        }
        return Math.abs(this.random.nextInt() % this.colorCount);
    }

    /**
     * A handler result of 0 leaves the message in place and moves on, so it is retried on a later
     * call; a positive result removes it and continues at the same index; a negative one removes
     * it and stops the batch. For ['<*>f3' while drops run, '<*>s10'] the first stays and the
     * second is applied and removed. The return value is always 0.
     */
    public final byte processMessages(Vector messages) {
        int index = 0;

        while (index < messages.size()) {
            byte result = this.handleMessage((String) messages.elementAt(index));
            if (result == 0) {
                ++index;
            } else {
                messages.removeElementAt(index);
                if (result < 0) {
                    break;
                }
            }
        }

        return 0;
    }

    /**
     * The tests run in an order that matters: '<*>score' is checked before the shorter '<*>s'
     * prefix it shares, and '<*>map' and '<*>mag' are caught before the '<*>1' and '<*>s' tests.
     * Returns 1 when handled, 0 to keep the message queued and -1 to stop the current batch.
     */
    private byte handleMessage(String message) {

        // Fields 1 and 2 become the chain labels and fields 3 and 4 the left and right chain
        // strings; fewer than five fields make elementAt throw.
        if(message.startsWith("<*>phiz ")) {
            Vector parts = new Vector();
            int start = 0;

            for(int i = 0; i < message.length(); ++i) {
                if(message.charAt(i) == 32) {
                    parts.addElement(message.substring(start, i));
                    start = i + 1;
                }
            }

            parts.addElement(message.substring(start));
            this.leftLabel = String.valueOf(parts.elementAt(1));
            this.rightLabel = String.valueOf(parts.elementAt(2));
            String left = String.valueOf(parts.elementAt(3));
            String right = String.valueOf(parts.elementAt(4));

            int offset = 0;
            parts.removeAllElements();
            // Each '}' closes one piece; the text after the last '}' is kept in parts but skipped
            // by the loop below.
            for(int i = 0; i < left.length(); i++) {
                if(left.charAt(i) == '}') {
                    parts.addElement(left.substring(offset, i));
                    offset = i + 1;
                }
            }
            parts.addElement(left.substring(offset));

            for(int i = 0; i < parts.size() - 1; i++) {
                // Each piece loses its first two characters, so 'ab12}cd34}' yields '12' and '34';
                // at most five pieces fit the five-slot array.
                this.leftChain[i] = String.valueOf(parts.elementAt(i)).substring(2);
            }

            // The exact string '{@rb}' leaves rightChain as it was.
            if(!right.equals("{@rb}")) {
                parts.removeAllElements();

                int offset2 = 0;
                for(int i = 0; i < right.length(); i++) {
                    if(right.charAt(i) == '}') {
                        parts.addElement(right.substring(offset2, i));
                        offset2 = i + 1;
                    }
                }
                parts.addElement(right.substring(offset2));

                for(int i = 0; i < parts.size() - 1; i++) {
                    this.rightChain[i] = String.valueOf(parts.elementAt(i)).substring(2);
                }

                // Writes every right-chain entry, null ones included, to standard output.
                for(int i = 0; i < rightChain.length; i++) {
                    System.out.println(this.rightChain[i]);
                }
                return 1;
            }
            return 1;
        }
        if(message.startsWith("<*> tip:")) {
            // The text after the 8-character prefix is queued for the ticker in paint.
            this.tips.addElement(message.substring(8, message.length()));
            return 1;
        }

        // Forwards 'con', zeroes both scores and returns to the waiting state; the board is left
        // as it is here, and '<*>1' is what rebuilds it.
        if(message.equals("con")) {
            GameCanvas.dispatchMessage("con");
            this.scores[0] = 0;
            this.scores[1] = 0;
            this.state = 0;
            return 1;
        }

        if(message.startsWith("<*>f")) {
            // A new batch waits in the queue until the drops of the last one are in the grid.
            if(this.dropCount > 0) {
                return 0;
            }
            // The count follows the 4-character prefix, and addDrops clamps it to 0..7; a
            // non-numeric count makes parseInt throw.
            this.addDrops(Integer.parseInt(message.substring(4)));
            return 1;
        }

        if(!message.startsWith("<*>map") && !message.startsWith("<*>mag")) {
            // finished doubles as the win flag for drawResult: true after '<*>win', false after
            // '<*>lose'.
            if(message.equals("<*>lose") || message.equals("<*>win")) {
                this.finished = false;
                if(message.equals("<*>win")) {
                    this.finished = true;
                }

                this.state = 4;
                this.scores[0] = 0;
                this.scores[1] = 0;
                return 1;
            }

            // Any message starting with '<*>1' resets every round field: a fresh board as in
            // startGame, cleared timers and offsets, no effects and a pending replay prompt.
            if(message.startsWith("<*>1")) {
                this.grid = new int[11][8];
                this.fallingBubbles = new int[50][3];
                this.rowCount = 2;
                this.aimAngle = 90;

                for(int row = 0; row < 11; ++row) {
                    for(int col = 0; col < 8 - row % 2; ++col) {
                        if(row < 3) {
                            this.grid[row][col] = this.randomColor();
                        } else {
                            this.grid[row][col] = -2;
                        }

                        this.powerups[row][col] = -1;
                    }
                }

                for(int i = 0; i < 50; ++i) {
                    this.fallingBubbles[i][0] = -2;
                }

                this.loaded[0] = this.randomColor();
                this.loaded[1] = -1;
                this.queued[0] = this.randomColor();
                this.queued[1] = -1;
                this.scoreText = null;
                this.introOffset = this.slideOffset = this.bonusOffset = this.resultOffset = 0;
                this.effectActive = new boolean[2];
                this.fired = new int[2];
                this.effectType = -1;
                this.effectTimer = 0;
                this.effectPlaying = false;
                this.idleTicks = 0;
                this.finished = false;
                this.shotX = this.shotY = this.snapX = this.snapY = 0;
                this.bonusX = this.bonusY = 0;
                this.dropCount = 0;
                this.dropPhase = 0;
                this.comboTimer = 0;
                this.landRow = this.landCol = 0;
                rowAdded = false;
                this.replayPromptPending = true;
                // A bare '<*>1' has length 4 and means no opponent, so scores are zeroed and play
                // waits. A longer one carries the opponent's face, name and maxValue in fields
                // 1..3, laid out as in startGame, and starts the intro.
                if(message.length() != 4) {
                    Vector parts = new Vector();
                    int start = 0;

                    for(int i = 0; i < message.length(); ++i) {
                        if(message.charAt(i) == 32) {
                            parts.addElement(message.substring(start, i));
                            start = i + 1;
                        }
                    }

                    parts.addElement(message.substring(start));
                    String face = (String)parts.elementAt(1);
                    this.playerFaces[1] = Integer.parseInt(face.substring(0, 1)) * 9 + Integer.parseInt(face.substring(1));
                    this.playerNames[1] = (String)parts.elementAt(2);
                    this.maxValue = Integer.parseInt((String)parts.elementAt(3));
                    this.state = 1;
                    return 1;
                } else {
                    this.scores[0] = 0;
                    this.scores[1] = 0;
                    this.playerNames[1] = null;
                    this.state = 0;
                    return 1;
                }
            } else if(message.startsWith("<*>score")) {
                // Skips the 8-character '<*>score' prefix plus one separator character.
                this.scoreText = message.substring(9);
                return 1;
            } else if(message.equals("<*>end")) {
                GameCanvas.dispatchMessage("end");
                return 1;
            } else if(message.startsWith("<*>s")) {
                // The opponent's score follows '<*>s'; this test must stay after the '<*>score'
                // one, which shares the prefix.
                this.scores[1] = Integer.parseInt(message.substring(4));
                return 1;
            } else if(message.equals("<*>t2")) {
                // Opponent effect 7: drawGrid draws every bubble with the tenth sprite of the
                // strip until 33 frames after the frame stored in effectTimer.
                this.effectActive[1] = true;
                this.effectPlaying = true;
                this.effectType = 7;
                this.effectTimer = GameCanvas.frame;
                return 1;
            } else if(message.equals("<*>t4")) {
                // Opponent effect 9 removes a quarter of the local score, rounded down: 50 becomes
                // 50 - 12 = 38, and the new score is passed to dispatchMessage.
                this.effectActive[1] = true;
                this.effectPlaying = true;
                this.scores[0] -= this.scores[0] / 4;
                this.effectType = 9;
                GameCanvas.dispatchMessage("s" + this.scores[0]);
                return 1;
            } else if(message.equals("<*>t5")) {
                // Like '<*>f', it waits while a drop batch is still animating, then adds seven
                // drops.
                if(this.dropCount > 0) {
                    return 0;
                }
                this.effectActive[1] = true;
                this.effectPlaying = true;
                this.effectType = 10;
                this.effectTimer = 0;
                this.addDrops(7);
                return 1;
            } else if(message.equals("<*>t6")) {
                // Opponent effect 11 hides the aim pointer while drawPointer counts effectTimer
                // from 0 past 33.
                this.effectActive[1] = true;
                this.effectPlaying = true;
                this.effectType = 11;
                this.effectTimer = 0;
                return 1;
            } else if(message.equals("<*>x")) {
                // Drops the shared scene and image cache and asks for garbage collection; -1 stops
                // handling of the rest of the batch.
                GameCanvas.scene = null;
                GameCanvas.imageCache = null;
                System.gc();
                return -1;
            } else {
                if(message.equals("<*>b")) {
                    // shift the board up by four rows
                    for(int row = 0; row < 11; ++row) {
                        for(int col = 0; col < 8 - row % 2; ++col) {
                            if(row < 4) {
                                this.grid[row][col] = -2;
                                this.powerups[row][col] = -1;
                            } else if(this.grid[row][col] != -2) {
                                this.grid[row - 4][col] = this.grid[row][col];
                                this.powerups[row - 4][col] = this.powerups[row][col];
                                this.grid[row][col] = -2;
                                this.powerups[row][col] = -1;
                            }
                        }
                    }

                    // rowCount follows the shift but never drops below 0; returning -1 ends the
                    // batch.
                    if(this.rowCount > 4) {
                        this.rowCount -= 4;
                    } else {
                        this.rowCount = 0;
                    }

                    return -1;
                } else if(!message.equals("<*>xc")) {
                    if(message.startsWith("<*>Q")) {
                        // Shows a two-choice dialog built from the overlay's markup string.
                        GameCanvas.overlay.showDialog("<pmg(c:[exit2]\u7ed3\u675f|[\u001b])>\u5bf9\u65b9\u9000\u51fa,\u662f\u5426\u7ee7\u7eed?");
                        return 1;
                    } else {
                        // Unrecognised messages return 0, so they stay queued and processMessages
                        // steps past them.
                        return 0;
                    }
                } else {
                    // clear ten bubbles from the bottom of the board
                    int remaining = 10;
                    // Scans from rowCount up to row 0, right to left, clearing occupied cells, and
                    // rowCount becomes the row of the tenth cleared cell. With rows 2 and 3 full
                    // and rowCount 3, row 3 gives seven and the tenth is row 2, column 5.
                    while(remaining > 0) {
                        for(int row = this.rowCount; row >= 0 && remaining > 0; --row) {
                            for(int col = 8 - row % 2 - 1; col >= 0; --col) {
                                if(this.grid[row][col] != -2) {
                                    this.grid[row][col] = -2;
                                    this.powerups[row][col] = -1;
                                    --remaining;
                                    if(remaining <= 0) {
                                        this.rowCount = row;
                                        break;
                                    }
                                }

                                // Cell (0,0) is visited last and is empty by then whether it was
                                // cleared or not, so reaching it ends the scan and the outer loop
                                // with rowCount 0 when fewer than ten bubbles were found.
                                if(row == 0 && col == 0 && this.grid[row][col] == -2) {
                                    remaining = 0;
                                    this.rowCount = 0;
                                    break;
                                }
                            }
                        }
                    }

                    return -1;
                }
            }
        } else {
            this.loadBoard(message);
            return 1;
        }
    }

    /**
     * LEFT raises the angle, which aims further left. Each press moves the aim 6° within 42..138,
     * and drawPointer keeps turning while the key is held. The method always returns -1000.
     */
    public final int handleKey(int keyCode) {
        // Maps the raw key code to a game action such as LEFT, RIGHT or FIRE.
        int gameAction = GameCanvas.instance.getGameAction(keyCode);

        // Firing needs the playing state, no shot in flight, an unfinished round and no drops
        // animating.
        if(gameAction == Canvas.FIRE && !this.shooting && this.state == 3 && !this.finished && this.dropCount == 0) {
            this.fireBubble();
            return -1000;
        }

        if(gameAction == Canvas.LEFT && this.state == 3 && !this.finished) {
            angleUp = true;
            // The test uses 132 so one step of 6 never passes the 138 limit; RIGHT mirrors it with
            // 48 and 42.
            if(this.aimAngle <= 132) {
                this.aimAngle += 6;
            }
            return -1000;
        }

        if(gameAction == Canvas.RIGHT && this.state == 3 && !this.finished) {
            angleDown = true;
            if(this.aimAngle >= 48) {
                this.aimAngle -= 6;
            }
            return -1000;
        }
        // Raw key code -6 opens the in-game menu from record 'gameS1' in any state.
        if(keyCode == -6) {
            GameCanvas.overlay.showMenu(GameCanvas.getRecord("gameS1"), true);
            return -1000;
        }
        return -1000;
    }

    /**
     * Only a tap in the bottom-left corner (x 0..12, y 306..320) opens the menu; every pointer
     * event is then consumed by setting both coordinates to -1.
     */
    public final void handlePointer(int x, int y) {
        if(x >= 0 && x <= 12 && y >= 306 && y <= 320) {
            GameCanvas.overlay.showMenu(GameCanvas.getRecord("gameS1"), true);
        }
        GameCanvas.pointerY = -1;
        GameCanvas.pointerX = -1;
    }

    /**
     * The shot starts at (boardX+72, boardY+228), the centre of the launcher bubble, with
     * flightStep 0 opening the first segment; loadNextBubble then moves the launcher's bubble into
     * fired and advances the queue.
     */
    private void fireBubble() {
        this.shotX = boardX + 72;
        this.shotY = boardY + 228;
        this.snapX = this.shotX;
        this.snapY = this.shotY;
        this.dirY = sinOf(this.aimAngle);
        this.dirX = cosOf(this.aimAngle);
        this.shooting = true;
        this.flightStep = 0;
        this.loadNextBubble();
    }

    /**
     * Moves every falling bubble 17 px down per tick and removes those below y 190 by shifting
     * later slots forward and marking the freed last slot -2.
     */
    private void updateFalling() {
        if(this.fallingCount > 0) {
            for(int i = 0; i < this.fallingCount; ++i) {
                this.fallingBubbles[i][2] += 17;
            }
        }

        for(int i = 0; i < this.fallingCount; ++i) {
            if(this.fallingBubbles[i][2] > 190) {
                for(int j = i; j < this.fallingCount - 1; ++j) {
                    this.fallingBubbles[j][0] = this.fallingBubbles[j + 1][0];
                    this.fallingBubbles[j][1] = this.fallingBubbles[j + 1][1];
                    this.fallingBubbles[j][2] = this.fallingBubbles[j + 1][2];
                }

                this.fallingBubbles[this.fallingCount - 1][0] = -2;
                --this.fallingCount;
            }
        }

    }

    /**
     * The position is measured from the segment start rather than added up each tick, so rounding
     * does not build up. At 90° x stays fixed and y decreases by 36 px per tick (the shot rises).
     * Hitting a side wall starts a new segment at the wall with the horizontal direction mirrored.
     */
    private void moveShot() {
        // At 60° dirX is 50000 and dirY 86603, so after the first tick x = shotX +
        // 2*18*50000/100000 = shotX + 18 and y = shotY - 31.
        this.flightStep += 2;
        int x = this.shotX + this.flightStep * this.shotSpeed * this.dirX / 100000;
        int y = this.shotY - this.flightStep * this.shotSpeed * this.dirY / 100000;
        // 9 px is the bubble radius, so the edge meets the wall when the centre is 9 px from it.
        // The new segment starts from snapY, the last drawn height, rather than from y.
        if(x - 9 <= boardX) {
            // bounce off the left wall
            this.shotX = boardX + 9;
            this.shotY = this.snapY;
            this.snapX = boardX + 9;
            this.flightStep = 0;
            this.dirX = 0 - this.dirX;
        } else if(x + 9 >= boardX + 144) {
            // bounce off the right wall
            this.shotX = boardX + 144 - 9;
            this.shotY = this.snapY;
            this.snapX = boardX + 144 - 9;
            this.flightStep = 0;
            this.dirX = 0 - this.dirX;
        } else if(y - 9 <= boardY) {
            // At the ceiling the column is (x - boardX)/18, so x = boardX + 40 lands in column 2;
            // if that cell is taken, placeBubble looks for a free neighbour instead.
            if(this.grid[0][(x - boardX) / 18] != -2) {
                this.placeBubble(0, (x - boardX) / 18, this.snapX);
                return;
            }

            this.grid[0][(x - boardX) / 18] = this.fired[0];
            if(this.fired[1] != -1) {
                this.powerups[0][(x - boardX) / 18] = this.fired[1];
            }

            this.snapX = x;
            this.snapY = boardY + 9;
            // Marks the connected group from the new cell; a match of three or more drops
            // unattached bubbles and reports the new score.
            this.markConnected(0, (this.snapX - boardX) / 18, this.fired[0]);
            if(this.checkMatch()) {
                this.dropFloating();
                GameCanvas.dispatchMessage("s" + this.scores[0]);
            }

            this.shooting = false;
        } else {
            // Scans from the lowest row upward and takes the first plain cell (0..8) whose centre
            // lies within 18 px; popping cells (9..17) let the shot pass.
            for(int row = this.rowCount; row >= 0; --row) {
                for(int col = 0; col < 8 - row % 2; ++col) {
                    if(collides(x, y, boardX + row % 2 * 9 + col * 18 + 9, boardY + row * 16 + 9) && this.grid[row][col] >= 0 && this.grid[row][col] < 9) {
                        this.placeBubble(row, col, x);
                        return;
                    }

                    // After the last cell of row 0 with no contact the shot just moves on: snapX
                    // and snapY take the new position for drawing and for the next bounce.
                    if(row == 0 && col == 7 - row % 2) {
                        this.snapX = x;
                        this.snapY = y;
                        return;
                    }
                }
            }

        }
    }

    /**
     * Counts the cells markConnected marked (9..17) in rows 0..9. With three or more, the count is
     * added to the score, kept in fallingBubbles[49][0] for drawBonus and passed on as 'f'+count,
     * and comboTimer keeps the marks for 4 ticks until update clears them.
     */
    private boolean checkMatch() {
        int matched = 0;

        for(int row = 0; row < 10; ++row) {
            for(int col = 0; col < 8 - row % 2; ++col) {
                if(this.grid[row][col] > 8 && this.grid[row][col] < 18) {
                    ++matched;
                }
            }
        }

        if(matched >= 3) {
            this.scores[0] += matched;
            this.fallingBubbles[49][0] = matched;
            GameCanvas.dispatchMessage("f" + matched);
            this.comboTimer = 4;
            return true;
        } else {
            // With fewer than three the marks are undone by subtracting 9, so a marked 13 returns
            // to colour 4.
            for(int row = 0; row < 10; ++row) {
                for(int col = 0; col < 8 - row % 2; ++col) {
                    if(this.grid[row][col] > 8 && this.grid[row][col] < 18) {
                        this.grid[row][col] -= 9;
                    }
                }
            }

            return false;
        }
    }

    // Flood-fill: marks same-coloured neighbours by adding 9
    private void markConnected(int row, int col, int color) {
        // Neighbours depend on parity because odd rows sit 9 px further right: the cells above and
        // below (row, col) are columns col+parity-1 and col+parity. For (2,3) those are columns 2
        // and 3 of row 1; for (1,3) they are columns 3 and 4 of rows 0 and 2.
        int parity = row % 2;
        // A bubble that settles in row 10, past the ten playable rows, ends the round as a loss.
        if(row == 10) {
            this.finished = true;
            GameCanvas.dispatchMessage("~lose");
        } else {
            // Adding 9 lifts the cell out of the colour's range, so it is never marked twice and
            // the recursion ends.
            if(this.grid[row][col] == color) {
                this.grid[row][col] += 9;
            }

            // Each branch below guards its own board edges; isIsolated only saves the six checks
            // when no neighbour has the colour.
            if(!this.isIsolated(row, col, color)) {
                if(col != 7 && row != 0 && this.grid[row - 1][col + parity] == color) {
                    this.markConnected(row - 1, col + parity, color);
                }

                if(col != 7 && row != 9 && this.grid[row + 1][col + parity] == color) {
                    this.markConnected(row + 1, col + parity, color);
                }

                if((col != 0 || parity != 0) && row != 0 && this.grid[row - 1][col + parity - 1] == color) {
                    this.markConnected(row - 1, col + parity - 1, color);
                }

                if(col != 0 && this.grid[row][col - 1] == color) {
                    this.markConnected(row, col - 1, color);
                }

                if((col != 0 || parity != 0) && row != 9 && this.grid[row + 1][col + parity - 1] == color) {
                    this.markConnected(row + 1, col + parity - 1, color);
                }

                if(col != 7 - parity && this.grid[row][col + 1] == color) {
                    this.markConnected(row, col + 1, color);
                }

            }
        }
    }

    /**
     * A plain cell (0..8) is dropped when isAttached finds no path to row 0; each dropped cell
     * scores one point and enters the falling list at its pixel position. Popping cells (9..17) do
     * not count as a path, so bubbles hanging only from the matched group fall.
     */
    private void dropFloating() {
        for(int row = 0; row < 10; ++row) {
            for(int col = 0; col < 8 - row % 2; ++col) {
                int color = this.grid[row][col];
                if(this.grid[row][col] >= 0 && this.grid[row][col] < 9 && !this.isAttached(row, col)) {
                    ++this.fallingCount;
                    ++this.scores[0];
                    this.grid[row][col] = -2;
                    this.powerups[row][col] = -1;
                    this.fallingBubbles[this.fallingCount - 1][0] = color;
                    this.fallingBubbles[this.fallingCount - 1][1] = boardX + 18 * col + row % 2 * 9;
                    this.fallingBubbles[this.fallingCount - 1][2] = boardY + 16 * row + 9;
                }

                // undo the visited marks left by isAttached
                for(int markRow = 0; markRow < 10; ++markRow) {
                    for(int markCol = 0; markCol < 8 - markRow % 2; ++markCol) {
                        if(this.grid[markRow][markCol] > 17 && this.grid[markRow][markCol] < 27) {
                            this.grid[markRow][markCol] -= 18;
                        }
                    }
                }
            }
        }

    }

    // Searches for a path to the top row, marking visited cells by adding 18
    private boolean isAttached(int row, int col) {
        int parity = row % 2;
        // Any plain cell in row 0 is attached. Because a plain row-0 cell returns here, the row -
        // 1 steps below are never taken from row 0.
        if(row == 0 && this.grid[row][col] >= 0 && this.grid[row][col] < 9) {
            return true;
        }
        if(this.grid[row][col] >= 0 && this.grid[row][col] < 9) {
            // Adding 18 marks the cell as visited so the search never loops; dropFloating removes
            // the marks after each search.
            this.grid[row][col] += 18;
            if(col != 0 && this.isAttached(row, col - 1)) {
                return true;
            } else if(col != 7 && row != 9 && this.isAttached(row + 1, col + parity)) {
                return true;
            } else if(col != 7 && this.isAttached(row - 1, col + parity)) {
                return true;
            } else if((col != 0 || parity != 0) && row != 9 && this.isAttached(row + 1, col + parity - 1)) {
                return true;
            } else if((col != 0 || parity != 0) && this.isAttached(row - 1, col + parity - 1)) {
                return true;
            } else {
                return col != 7 - parity && this.isAttached(row, col + 1);
            }
        } else {
            return false;
        }
    }

    /**
     * True when none of the six neighbours holds the colour. row + 1 needs no guard here because
     * markConnected calls it only for rows 0..9 and grid has an eleventh row.
     */
    private boolean isIsolated(int row, int col, int color) {
        int parity = row % 2;
        if(col != 0 && this.grid[row][col - 1] == color) {
            return false;
        } else if((col != 0 || parity != 0) && this.grid[row + 1][col + parity - 1] == color) {
            return false;
        } else if((col != 0 || parity != 0) && row != 0 && this.grid[row - 1][col + parity - 1] == color) {
            return false;
        } else if(col != 7 && row != 0 && this.grid[row - 1][col + parity] == color) {
            return false;
        } else if(col != 7 && this.grid[row + 1][col + parity] == color) {
            return false;
        } else if(col != 7 - parity && this.grid[row][col + 1] == color) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * row and col name the occupied cell the shot touched and px its x; the bubble goes into an
     * empty cell beside it. On the right-wall x it goes into the lower cell col-1 on even rows or
     * col+1 on odd rows, and on the left-wall x into column 0 of the next row.
     */
    private void placeBubble(int row, int col, int px) {
        int parity = row % 2;
        if(px == boardX + 144 - 9) {
            this.grid[row + 1][col + parity * 2 - 1] = this.fired[0];
            this.landRow = row + 1;
            this.landCol = col + parity * 2 - 1;
            this.markConnected(row + 1, col + parity * 2 - 1, this.fired[0]);
        } else if(px == boardX + 9) {
            this.grid[row + 1][0] = this.fired[0];
            this.landRow = row + 1;
            this.landCol = 0;
            this.markConnected(row + 1, 0, this.fired[0]);
        } else if(this.snapX <= boardX + col * 18 + parity * 9) {
            if(px <= boardX + 9 + col * 18 + parity * 9 && this.snapY - (boardY + row * 16) < 3 && row > 0 && col > 0 && this.grid[row - 1][col + parity - 2] == -2 && this.grid[row - 1][col + parity - 1] == -2) {
                this.grid[row - 1][col + parity - 1] = this.fired[0];
                this.landRow = row - 1;
                this.landCol = col + parity - 1;
                this.markConnected(row - 1, col + parity - 1, this.fired[0]);
            } else if((px > boardX + 9 + col * 18 + parity * 9 && this.snapY - (boardY + row * 16) > 15 || px < boardX + 9 + col * 18 + parity * 9) && col > 0 && this.grid[row][col - 1] == -2) {
                this.grid[row][col - 1] = this.fired[0];
                this.landRow = row;
                this.landCol = col - 1;
                this.markConnected(row, col - 1, this.fired[0]);
            } else if(this.grid[row + 1][col + parity - 1] >= 0) {
                // When the lower-left cell is taken, the search repeats from it with px moved one
                // cell (18 px) to the left.
                this.placeBubble(row + 1, col + parity - 1, px - 18);
            } else {
                this.grid[row + 1][col + parity - 1] = this.fired[0];
                this.landRow = row + 1;
                this.landCol = col + parity - 1;
                this.markConnected(row + 1, col + parity - 1, this.fired[0]);
            }
        } else if(this.snapX > boardX + col * 18 + parity * 9) {
            if(px <= boardX + 9 + col * 18 + parity * 9 && this.snapY - (boardY + row * 16) < 3 && row > 0 && col < 6 && this.grid[row - 1][col + parity + 1] == -2 && this.grid[row - 1][col + parity] == -2) {
                this.grid[row - 1][col + parity] = this.fired[0];
                this.landRow = row - 1;
                this.landCol = col + parity;
                this.markConnected(row - 1, col + parity, this.fired[0]);
            } else if((px < boardX + 9 + col * 18 + parity * 9 && this.snapY - (boardY + row * 16) > 15 || px > boardX + 9 + col * 18 + parity * 9) && col <= 6 - parity && this.grid[row][col + 1] == -2 && this.grid[row + 1][col + parity] == -2) {
                this.grid[row][col + 1] = this.fired[0];
                this.landRow = row;
                this.landCol = col + 1;
                this.markConnected(row, col + 1, this.fired[0]);
            } else if(parity == 0 && col == 7 && this.grid[row + 1][col - 1] == -2) {
                this.grid[row + 1][col - 1] = this.fired[0];
                this.landRow = row + 1;
                this.landCol = col - 1;
                this.markConnected(row + 1, col - 1, this.fired[0]);
            } else if(this.grid[row + 1][col + parity] >= 0) {
                this.placeBubble(row + 1, col + parity, px - 18);
            } else {
                this.grid[row + 1][col + parity] = this.fired[0];
                this.landRow = row + 1;
                this.landCol = col + parity;
                this.markConnected(row + 1, col + parity, this.fired[0]);
            }
        }

        // rowCount grows to take in the landed row, and blastRow follows it.
        this.rowCount = this.rowCount < this.landRow ? this.landRow : this.rowCount;
        this.blastRow = this.rowCount;
        if(this.fired[1] != -1) {
            this.powerups[this.landRow][this.landCol] = this.fired[1];
        }

        // The shot snaps to the landed cell's top-left corner, which drawBonus then takes as the
        // bonus anchor.
        this.snapX = boardX + this.landCol * 18 + this.landRow % 2 * 9;
        this.snapY = boardY + 16 * this.landRow;
        if(this.checkMatch()) {
            this.dropFloating();
            GameCanvas.dispatchMessage("s" + this.scores[0]);
        }

        this.shooting = false;
    }

    /**
     * Two 18 px bubbles touch when their centres are at most 18 px apart, and comparing the
     * squared distance with 324 avoids a square root; dx 12 and dy 13 give 313, a contact.
     */
    private static boolean collides(int ax, int ay, int bx, int by) {
        return (ax - bx) * (ax - bx) + (ay - by) * (ay - by) <= 324;
    }

    /**
     * Runs from paint once per frame, except while waiting. Fires automatically after 66 idle
     * ticks.
     */
    private void update() {
        ++this.idleTicks;
        if(this.idleTicks > 66 && !this.shooting && this.state == 3 && !this.finished && this.dropCount == 0) {
            this.fireBubble();
        }

        // Every 7th frame the board is passed on through sendBoard.
        if(GameCanvas.frame % 7 == 0) {
            this.sendBoard();
        }

        // Every 400th frame the queued bubble gets a random power-up 0..5.
        if(GameCanvas.frame % 400 == 0) {
            this.queued[1] = Math.abs(this.random.nextInt() % 6);
        }

        if(this.shooting) {
            this.moveShot();
        }

        this.updateFalling();
        // When comboTimer runs out the popped cells are emptied and the match count in slot 49 is
        // cleared, which ends the '+n' text.
        if(this.comboTimer > 0) {
            --this.comboTimer;
            if(this.comboTimer == 0) {
                for(int row = 0; row < 10; ++row) {
                    for(int col = 0; col < 8 - row % 2; ++col) {
                        if(this.grid[row][col] > 8 && this.grid[row][col] < 18) {
                            this.grid[row][col] = -2;
                            this.fallingBubbles[49][0] = -2;
                        }
                    }
                }
            }
        }

    }

    public final void paint(Graphics graphics) {
        // State 0 draws only the background, the corner faces and the waiting text and skips
        // update, so the game stays frozen until an opponent joins.
        if(this.state == 0) {
            graphics.setClip(0, 0, 240, 320);
            this.drawBackground(graphics);
            this.drawIntro(graphics);
            this.drawWaiting(graphics);
        } else {
            this.update();
            graphics.setClip(0, 0, 240, 320);
            this.drawBackground(graphics);
            graphics.setClip(0, 0, 240, 320);
            this.drawPlayfield(graphics);
            this.drawIntro(graphics);
            this.drawScoreBars(graphics);
            this.drawEffectText(graphics);
            this.drawResult(graphics);
        }

        // The tip scrolls left 5 px per frame until it is wholly off screen; a 100 px wide tip is
        // drawn 68 times, from x 240 down to -95, before it is removed and tipX returns to 240.
        if(!this.tips.isEmpty()) {
            if(this.tipX > -GameCanvas.font.stringWidth(String.valueOf(this.tips.elementAt(0)))) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.fillRect(this.tipX, 160 - GameCanvas.fontHeight / 2, GameCanvas.font.stringWidth(String.valueOf(this.tips.elementAt(0))), GameCanvas.fontHeight);
                graphics.setColor(0);
                graphics.drawString(String.valueOf(this.tips.elementAt(0)), this.tipX, 160 - GameCanvas.fontHeight / 2, 20);
                this.tipX -= 5;
            } else {
                this.tipX = 240;
                this.tips.removeElementAt(0);
            }
        }
        GameCanvas.drawSpinner(graphics);
    }

    private void drawWaiting(Graphics graphics) {
        // Draws only while no opponent name is known: two centred lines, each on a white box, one
        // ending at y 160 and one starting there.
        if(this.playerNames[1] == null) {
            this.waitText = "\u8bf7\u7b49\u5f85\u522b\u7684\u670b\u53cb\u52a0\u5165\u6e38\u620f";
            graphics.setColor(16777215);
            graphics.fillRect(120 - GameCanvas.font.stringWidth(this.waitText) / 2, 160 - GameCanvas.fontHeight, GameCanvas.font.stringWidth(this.waitText), GameCanvas.fontHeight);
            graphics.setColor(0);
            graphics.drawString(this.waitText, 120 - GameCanvas.font.stringWidth(this.waitText) / 2, 160 - GameCanvas.fontHeight, 20);
            this.waitText = "\u6309\u5de6\u952e\u5c0f\u83dc\u5355\u53ef\u8fb9\u6253\u8fb9\u804a";
            graphics.setColor(16777215);
            graphics.fillRect(120 - GameCanvas.font.stringWidth(this.waitText) / 2, 160, GameCanvas.font.stringWidth(this.waitText), GameCanvas.fontHeight);
            graphics.setColor(0);
            graphics.drawString(this.waitText, 120 - GameCanvas.font.stringWidth(this.waitText) / 2, 160, 20);
        }

    }

    /**
     * Bar height is score*173/maxValue; with maxValue 100 and score 50 that is 86 px, with the top
     * at y = 159. Above 5/6 of maxValue (score*18 > maxValue*15) the fill image shifts left by
     * half its width.
     */
    private void drawScoreBars(Graphics graphics) {
        // Guards the divisions below while maxValue is unset.
        if(this.maxValue <= 0) {
            return;
        }

        // The clip grows upward from y 245 in proportion to the score, and the 22 fill images
        // tiled beneath show only inside it.
        graphics.setClip(18, 245 - this.scores[0] * 173 / this.maxValue, 12, this.scores[0] * 173 / this.maxValue);

        for(int i = 0; i <= 21; ++i) {
            if(this.scores[0] * 18 > this.maxValue * 15) {
                graphics.drawImage(this.barFillImg, 18 - this.barFillImg.getWidth() / 2, i * this.barFillImg.getHeight() + 72, 20);
            } else {
                graphics.drawImage(this.barFillImg, 18, i * this.barFillImg.getHeight() + 72, 20);
            }
        }

        graphics.setClip(0, 0, 240, 320);
        // The opponent's bar works the same way at x 209.
        graphics.setClip(209, 245 - this.scores[1] * 173 / this.maxValue, 12, this.scores[1] * 173 / this.maxValue);

        for(int i = 0; i <= 21; ++i) {
            if(this.scores[1] * 18 > this.maxValue * 15) {
                graphics.drawImage(this.barFillImg, 209 - this.barFillImg.getWidth() / 2, i * this.barFillImg.getHeight() + 72, 20);
            } else {
                graphics.drawImage(this.barFillImg, 209, i * this.barFillImg.getHeight() + 72, 20);
            }
        }

        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * While a match count of 3 or more sits in slot 49, draws '+n' with n that count plus the
     * bubbles now falling, moving 10 px down per frame from the landing point; 3 matched and 2
     * falling show '+5'. The anchor is taken on the first frame only.
     */
    private void drawBonus(Graphics graphics) {
        if(this.fallingBubbles[49][0] >= 3) {
            if(this.bonusOffset == 0) {
                this.bonusX = this.snapX - 9;
                this.bonusY = this.snapY;
            }

            this.bonusOffset += 10;
            graphics.setColor(255, 255, 255);
            graphics.setClip(this.bonusX, this.bonusY + this.bonusOffset, 40, GameCanvas.fontHeight);
            graphics.drawString("+" + (this.fallingBubbles[49][0] + this.fallingCount), this.bonusX, this.bonusY + this.bonusOffset, 20);
        } else {
            this.bonusOffset = 0;
        }

    }

    /**
     * The player's own effect text slides right and the opponent's slides left from x = 154, both
     * 5 px per frame, ending past 145 (30 frames). Effects 0 and 2 show shaking text instead.
     * Effects 7 and 11 are not ended here; their own timers in drawGrid and drawPointer end them.
     */
    private void drawEffectText(Graphics graphics) {
        if(this.effectPlaying && this.state == 3) {
            this.slideOffset += 5;
            graphics.setColor(0, 0, 0);
            // Local power-ups 0..5 slide in from the left; for 0 and 2, frame/4 % 2 flips between
            // 0 and 1 every four frames, moving clip and text 5 px left and back.
            if(this.effectActive[0] && this.effectType < 6) {
                if(this.effectType != 0 && this.effectType != 2) {
                    graphics.setClip(44, 270, 152, 39);
                    graphics.drawString(this.powerNames[this.effectType], this.slideOffset, 285, 20);
                } else {
                    graphics.setClip(55 + GameCanvas.frame / 4 % 2 * -1 * 5, 270, 70, 39);
                    graphics.drawString(this.powerNames[this.effectType], 48 + GameCanvas.frame / 4 % 2 * -1 * 5, 285, 20);
                }
            }

            // Opponent effects show powerNames[effectType - 6], so effect 9 shows entry 3.
            if(this.effectType > 6) {
                graphics.setClip(44, 270, 152, 39);
                graphics.drawString(this.powerNames[this.effectType - 6], 154 - this.slideOffset, 285, 20);
            }

            // Only effects 9 and 10 and the local ones 0..5 are reset here, while slideOffset and
            // effectPlaying reset for every effect.
            if(this.slideOffset > 145) {
                if(this.effectType == 9 || this.effectType == 10) {
                    this.effectType = -1;
                    this.effectActive[1] = false;
                }

                if(this.effectType < 6 && this.effectType >= 0) {
                    this.effectType = -1;
                    this.effectActive[0] = false;
                }

                this.slideOffset = 0;
                this.effectPlaying = false;
            }
        }

    }

    /**
     * State 1 slides both faces in from opposite sides 5 px per frame around the centred vs image
     * and shows the chains; at offset 140, after 28 frames, it pauses the calling thread for one
     * second and moves to state 2. State 2 moves faces and vs image 10 px per frame until offset
     * 106, 11 frames, then starts play. Other states draw both faces in the bottom corners.
     */
    private void drawIntro(Graphics graphics) {
        if(this.state == 1) {
            graphics.setColor(0, 0, 0);
            this.introOffset += 5;
            GameCanvas.drawLargeIcon(graphics, this.introOffset, (320 - this.vsImg.getHeight()) / 2 - 24 - 10, this.playerFaces[0]);
            graphics.drawString(this.playerNames[0], this.introOffset - Font.getDefaultFont().stringWidth(this.playerNames[0]), (320 - this.vsImg.getHeight()) / 2 - 24 - 10, 20);
            GameCanvas.drawLargeIcon(graphics, 240 - this.introOffset, (320 + this.vsImg.getHeight()) / 2 + 10, this.playerFaces[1]);
            graphics.drawString(this.playerNames[1], 240 - this.introOffset + 24, (320 + this.vsImg.getHeight()) / 2 + 10, 20);
            graphics.drawImage(this.vsImg, (240 - this.vsImg.getWidth()) / 2, (320 - this.vsImg.getHeight()) / 2, 20);
            this.drawChains(graphics, this.introOffset, (320 - this.vsImg.getHeight()) / 2 - 24 - 10, (320 + this.vsImg.getHeight()) / 2 + 10);
            if(this.introOffset >= 140) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }

                this.state = 2;
                this.introOffset = 0;
                return;
            }
        } else {
            if(this.state != 2) {
                if(this.effectActive[1] || this.effectType == 0 || this.effectType == 2) {
                    // Opponent effects and local power-ups 0 and 2 shake the local face.
                    GameCanvas.drawLargeIcon(graphics, 17 + GameCanvas.frame / 4 % 2 * -1 * 5, 281, this.playerFaces[0]);
                    GameCanvas.drawLargeIcon(graphics, 203, 281, this.playerFaces[1]);
                    return;
                }

                if(this.effectActive[0] && this.effectType != 0 && this.effectType != 2) {
                    // Other local power-ups shake the opponent's face.
                    GameCanvas.drawLargeIcon(graphics, 13, 281, this.playerFaces[0]);
                    GameCanvas.drawLargeIcon(graphics, 207 + GameCanvas.frame / 4 % 2 * -1 * 5, 281, this.playerFaces[1]);
                } else {
                    if(this.playerNames[0] != null) {
                        GameCanvas.drawLargeIcon(graphics, 13, 281, this.playerFaces[0]);
                    }

                    if(this.playerNames[1] != null) {
                        GameCanvas.drawLargeIcon(graphics, 203, 281, this.playerFaces[1]);
                        return;
                    }
                }

                return;
            }

            this.introOffset += 10;
            GameCanvas.drawLargeIcon(graphics, 120 - this.introOffset + 20, (320 - this.vsImg.getHeight()) / 2 - 10 + this.introOffset - 13, this.playerFaces[0]);
            GameCanvas.drawLargeIcon(graphics, 120 + this.introOffset - 20, (320 + this.vsImg.getHeight()) / 2 + this.introOffset - 25, this.playerFaces[1]);
            graphics.drawImage(this.vsImg, (240 - this.vsImg.getWidth()) / 2, (320 - this.vsImg.getHeight()) / 2 + this.introOffset, 20);
            if(this.introOffset >= 106) {
                this.state = 3;
                this.introOffset = 0;
                return;
            }
        }

    }

    /**
     * A chain code's first character is a digit or a lowercase letter counting from 'a' as 10, and
     * the icon index is that value * 9 plus the second digit, so 'a3' gives 93. Icons sit 24 px
     * apart, and a closing ')' follows the last one.
     */
    private void drawChains(Graphics graphics, int x, int leftY, int rightY) {
        graphics.drawString("(" + this.leftLabel + "\u5206", x - GameCanvas.font.stringWidth("(" + this.leftLabel + "\u5206"), leftY + 24, 20);
        int leftWidth = 0;
        int rightWidth = 0;
        char digit;
        char value;
        for(int i = 0; i < this.leftChain.length; ++i) {
            if(this.leftChain[i] != null) {
                if((digit = this.leftChain[i].charAt(0)) >= 'a') {
                    value = (char)(digit - 87);
                } else {
                    value = (char)(digit - 48);
                }

                GameCanvas.drawLargeIcon(graphics, x + i * 24, leftY + 24, value * 9 + (this.leftChain[i].charAt(1) - 48));
                leftWidth = (i + 1) * 24;
            }

            if(this.rightChain[i] != null) {
                if((digit = this.rightChain[i].charAt(0)) >= 'a') {
                    value = (char)(digit - 87);
                } else {
                    value = (char)(digit - 48);
                }

                GameCanvas.drawLargeIcon(graphics, 240 - x + GameCanvas.font.stringWidth("(" + this.rightLabel + "\u5206") + i * 24, rightY + 24, value * 9 + (this.rightChain[i].charAt(1) - 48));
                rightWidth = (i + 1) * 24;
            }
        }

        graphics.drawString(")", x + leftWidth, leftY + 24, 20);
        // A right label of 'r' hides the right-hand label and brackets, while right chain icons
        // are still drawn above.
        if(!this.rightLabel.equals("r")) {
            graphics.drawString("(" + this.rightLabel + "\u5206", 240 - x, rightY + 24, 20);
            graphics.drawString(")", 240 - x + GameCanvas.font.stringWidth("(" + this.rightLabel + "\u5206") + rightWidth, rightY + 24, 20);
        }

    }

    /**
     * In state 4 the win and lose images slide 1 px per frame for 20 frames while a 50x50 clip
     * window moves down 6 px per frame. After that the replay dialog appears once, showing
     * scoreText when one has arrived.
     */
    private void drawResult(Graphics graphics) {
        if(this.state == 4) {
            graphics.setClip(0, 0, 240, 320);
            if(this.finished) {
                graphics.drawImage(this.iwinImg, this.resultOffset, 15, 20);
                graphics.drawImage(this.iloseImg, 240 - this.resultOffset - this.iloseImg.getWidth(), 280 - this.iloseImg.getHeight() - 24, 20);
                graphics.setClip(95, this.resultOffset * 6 + 5, 50, 50);
                graphics.drawImage(this.winImg, 95, 20 + this.resultOffset * 6 - 15, 20);
            } else {
                graphics.drawImage(this.iwinImg, 240 - this.resultOffset - this.iwinImg.getWidth(), 15, 20);
                graphics.drawImage(this.iloseImg, this.resultOffset, 280 - this.iloseImg.getHeight() - 24, 20);
                graphics.setClip(95, this.resultOffset * 6 + 5, 50, 50);
                graphics.drawImage(this.loseImg, 45, 20 + this.resultOffset * 6 - 15, 20);
            }

            if(this.resultOffset < 20) {
                ++this.resultOffset;
            } else if(this.replayPromptPending) {
                if(this.scoreText == null) {
                    GameCanvas.overlay.showDialog("<pmg(c:[\u001bcon]\u518d\u6765|[end]\u7ed3\u675f)>\u662f\u5426\u518d\u73a9\u4e00\u5c40?");
                } else {
                    GameCanvas.overlay.showDialog("<pmg(c:[\u001bcon]\u518d\u6765|[end]\u7ed3\u675f)>" + this.scoreText);
                }

                // Only '<*>1' sets this back, so each result shows the dialog once.
                this.replayPromptPending = false;
            }
        }

    }

    /**
     * Walks every cell from top to bottom and changes state while drawing: effect 7 swaps all
     * bubbles to one sprite, effect 0 empties blastRow, and popping cells set off their power-ups.
     */
    private void drawGrid(Graphics graphics) {
        for(int row = 0; row < 11; ++row) {
            for(int col = 0; col < 8 - row % 2; ++col) {
                if(this.effectType == 7 && this.effectActive[1]) {
                    if(this.grid[row][col] >= 0 && this.grid[row][col] < 18) {
                        graphics.setClip(boardX + 18 * col + row % 2 * 9, boardY + 16 * row, 18, 18);
                        graphics.drawImage(this.bubbleImg, boardX + col * 18 + row % 2 * 9 - 162, boardY + row * 16, 20);
                        graphics.setClip(0, 0, 240, 320);
                    }

                    // Checked once per cell, but only the first check after 33 frames ends effect
                    // 7, since effectType is then -1.
                    if(GameCanvas.frame - this.effectTimer >= 33) {
                        this.effectTimer = 0;
                        this.effectType = -1;
                        this.effectActive[1] = false;
                    }
                } else {
                    // Every plain cell of blastRow is emptied and scores a point within the same
                    // frame, drawn with the sprite 180 px into the strip.
                    if(this.effectActive[0] && this.effectType == 0 && row == this.blastRow && this.grid[row][col] >= 0 && this.grid[row][col] < 9) {
                        graphics.setClip(boardX + 18 * col + row % 2 * 9, boardY + 16 * row, 18, 18);
                        graphics.drawImage(this.bubbleImg, boardX + col * 18 + row % 2 * 9 - 180, boardY + row * 16, 20);
                        this.grid[row][col] = -2;
                        ++this.scores[0];
                        if(this.powerups[row][col] != -1) {
                            this.powerups[row][col] = -1;
                        }

                        // Effect 0 ends once the last cell of blastRow is cleared.
                        if(col == 7 - row % 2) {
                            GameCanvas.dispatchMessage("s" + this.scores[0]);
                            this.effectActive[0] = false;
                            this.effectType = -1;
                            --this.rowCount;
                        }

                        graphics.setClip(0, 0, 240, 320);
                    }

                    if(this.grid[row][col] >= 0 && this.grid[row][col] < 9) {
                        // Rows are visited from top to bottom, so after the loop rowCount holds
                        // the lowest row that still has a plain bubble; with none, it keeps its
                        // value.
                        this.rowCount = row;
                        graphics.setClip(boardX + 18 * col + row % 2 * 9, boardY + 16 * row, 18, 18);
                        // The strip is shifted left by colour*18 so the clip shows that colour's
                        // 18 px frame; colour 3 shows the frame starting 54 px in.
                        graphics.drawImage(this.bubbleImg, boardX + col * 18 + row % 2 * 9 - this.grid[row][col] * 18, boardY + row * 16, 20);
                        graphics.setClip(0, 0, 240, 320);
                    } else if(this.grid[row][col] > 8 && this.grid[row][col] < 18) {

                        graphics.setClip(boardX + 18 * col + row % 2 * 9, boardY + 16 * row, 18, 18);
                        graphics.drawImage(this.bubbleImg, boardX + col * 18 + row % 2 * 9 - 180, boardY + row * 16, 20);
                        // Slot 49 keeps the position of the last popping cell drawn.
                        this.fallingBubbles[49][1] = boardX + col * 18 + row % 2 * 9;
                        this.fallingBubbles[49][2] = boardY + row * 16;
                        if(this.powerups[row][col] != -1) {
                            this.effectActive[0] = true;
                            this.effectPlaying = true;
                            // Power-up 2 raises the score by a quarter, rounded down: 40 becomes
                            // 50.
                            if(this.powerups[row][col] == 2) {
                                this.scores[0] += this.scores[0] / 4;
                                this.effectType = this.powerups[row][col];
                                GameCanvas.dispatchMessage("s" + this.scores[0]);
                            }

                            // Power-up p is sent as "t"+(p+1), except 0 and 2, which act on the
                            // own board only.
                            if(this.powerups[row][col] != 0 && this.powerups[row][col] != 2) {
                                GameCanvas.dispatchMessage("t" + (this.powerups[row][col] + 1));
                            }
                            this.effectType = this.powerups[row][col];

                            this.powerups[row][col] = -1;
                        }

                        graphics.setClip(0, 0, 240, 320);
                    }

                    // Icons are 8 px frames picked the same way as bubble sprites; icon 2 starts
                    // 16 px in.
                    if(this.powerups[row][col] != -1) {
                        graphics.setClip(boardX + 18 * col + row % 2 * 9, boardY + 16 * row, 8, 8);
                        graphics.drawImage(this.powerIcon, boardX + col * 18 + row % 2 * 9 - this.powerups[row][col] * 8, boardY + row * 16, 20);
                        graphics.setClip(0, 0, 240, 320);
                    }
                }
            }
        }
    }

    private void drawPlayfield(Graphics graphics) {
        // Later draws overlap earlier ones; the grid appears only while playing, so the intro and
        // result screens show an empty board.
        this.drawLauncher(graphics);
        this.drawQueue(graphics);
        this.drawShot(graphics);
        if(this.state == 3) {
            this.drawGrid(graphics);
        }

        this.drawBonus(graphics);
        this.drawPointer(graphics);
        this.drawDrops(graphics);
        this.drawFalling(graphics);
    }

    private void drawPointer(Graphics graphics) {
        // While the key is held the aim turns 6° per frame, clamped to 42..138; releasing the key
        // clears the flag.
        if(GameCanvas.keyHeld && angleUp) {
            this.aimAngle += 6;
            if(this.aimAngle > 138) {
                this.aimAngle = 138;
            }
        } else {
            angleUp = false;
        }

        if(GameCanvas.keyHeld && angleDown) {
            this.aimAngle -= 6;
            if(this.aimAngle < 42) {
                this.aimAngle = 42;
            }
        } else {
            angleDown = false;
        }

        if(this.effectType == 11 && this.effectActive[1]) {
            if(this.effectTimer > 33) {
                this.effectTimer = 0;
                this.effectActive[1] = false;
                this.effectType = -1;
            } else {
                ++this.effectTimer;
            }
        } else {
            // The aimer image is a vertical strip of 38 px frames and frame (aimAngle-42)/6 is
            // shown, so 42 shows frame 0, 90 frame 8 and 138 frame 16.
            graphics.setClip(boardX + 39, boardY + 183, 68, 38);
            graphics.drawImage(this.aimerImg, boardX + 39, boardY + 183 - (this.aimAngle - 42) / 6 * 38, 20);
        }

    }

    private void drawShot(Graphics graphics) {
        // The shot is drawn only once its top rises past limitY, which keeps it off the launcher
        // at the start; at 90°, limitY is boardY+181 while the shot begins with its top at
        // boardY+219.
        int limitY = boardY + 219 - 38 * this.dirY / 100000;
        if(this.shooting && this.snapY - 9 <= limitY) {
            graphics.setClip(this.snapX - 9, this.snapY - 9, 18, 18);
            graphics.drawImage(this.bubbleImg, this.snapX - 9 - this.fired[0] * 18, this.snapY - 9, 20);
            if(this.fired[1] != -1) {
                graphics.setClip(this.snapX - 9, this.snapY - 9, 8, 8);
                graphics.drawImage(this.powerIcon, this.snapX - 9 - this.fired[1] * 8, this.snapY - 9, 20);
            }

            graphics.setClip(0, 0, 240, 320);
        }

    }

    private void drawLauncher(Graphics graphics) {
        // The loaded bubble's 18 px frame sits at (boardX+63, boardY+219), centred on the shot's
        // start point.
        graphics.setClip(boardX + 63, boardY + 219, 18, 18);
        graphics.drawImage(this.bubbleImg, boardX + 63 - this.loaded[0] * 18, boardY + 219, 20);
        if(this.loaded[1] != -1) {
            graphics.setClip(boardX + 63, boardY + 219, 8, 8);
            graphics.drawImage(this.powerIcon, boardX + 63 - this.loaded[1] * 8, boardY + 219, 20);
        }

        graphics.setClip(0, 0, 240, 320);
    }

    private void drawQueue(Graphics graphics) {
        // The queued bubble is shown twice, in the lower-left and lower-right corners of the
        // board.
        graphics.setClip(boardX + 3, boardY + 206, 18, 18);
        graphics.drawImage(this.bubbleImg, boardX + 3 - this.queued[0] * 18, boardY + 206, 20);
        graphics.setClip(boardX + 122, boardY + 206, 18, 18);
        graphics.drawImage(this.bubbleImg, boardX + 122 - this.queued[0] * 18, boardY + 206, 20);
        if(this.queued[1] != -1) {
            graphics.setClip(boardX + 3, boardY + 206, 8, 8);
            graphics.drawImage(this.powerIcon, boardX + 3 - this.queued[1] * 8, boardY + 206, 20);
            graphics.setClip(boardX + 122, boardY + 206, 8, 8);
            graphics.drawImage(this.powerIcon, boardX + 122 - this.queued[1] * 8, boardY + 206, 20);
        }

        graphics.setClip(0, 0, 240, 320);
    }

    private void drawFalling(Graphics graphics) {
        // Falling bubbles are drawn only while no drop batch is active.
        if(this.fallingCount > 0 && this.dropCount == 0) {
            for(int i = this.fallingCount; i >= 0; --i) {
                graphics.setClip(this.fallingBubbles[i][1], this.fallingBubbles[i][2] - 9, 18, 18);
                graphics.drawImage(this.bubbleImg, this.fallingBubbles[i][1] - this.fallingBubbles[i][0] * 18, this.fallingBubbles[i][2] - 9, 20);
                graphics.setClip(0, 0, 240, 320);
            }

            return;
        }
    }

    /**
     * sinTable holds the sine of 0, 6, ..., 90 degrees scaled by 100000. Angles above 90 fold to
     * 180 - angle: 132 becomes 48, index 8, giving 74314. Angles off the 6° grid truncate to the
     * step below.
     */
    private static int sinOf(int angle) {
        int degrees = angle > 90 ? 180 - angle : angle;
        return sinTable[degrees / 6];
    }

    /**
     * Uses cos(a) = sin(90 - a) up to 90 and the negated sine of a - 90 above it, so 60 gives
     * 50000 and 120 gives -50000, which sends the shot left.
     */
    private static int cosOf(int angle) {
        int degrees = angle > 90 ? angle - 90 : 90 - angle;
        return angle <= 90 ? sinTable[degrees / 6] : -sinTable[degrees / 6];
    }

    /**
     * Writes one digit per cell for rows 0..rowCount, with 9 for an empty cell (map) or no
     * power-up (mag). This is the layout loadBoard reads. Popping cells (9..17) are sent as
     * empty, which they become once comboTimer runs out.
     */
    private void sendBoard() {
        StringBuffer mapBuffer = new StringBuffer();
        StringBuffer powerBuffer = new StringBuffer();
        mapBuffer.append("map ");
        powerBuffer.append("mag ");

        for(int row = 0; row <= this.rowCount; ++row) {
            for(int col = 0; col < 8 - row % 2; ++col) {
                if(this.grid[row][col] == -2 || this.grid[row][col] > 8) {
                    mapBuffer.append(9);
                } else {
                    mapBuffer.append(this.grid[row][col]);
                }

                if(this.powerups[row][col] == -1) {
                    powerBuffer.append(9);
                } else {
                    powerBuffer.append(this.powerups[row][col]);
                }
            }
        }

        // The colour map and the power-up map go out as two separate messages, colours first.
        GameCanvas.dispatchMessage(mapBuffer.toString());
        GameCanvas.dispatchMessage(powerBuffer.toString());
    }

    /**
     * Reads a '<*>map ' or '<*>mag ' message: character 5 being 'g' (103) selects power-ups, and
     * the digits start at index 7. Digits fill cells in row order, non-digits count as 9, and 9
     * means empty or no power-up. '<*>map 012' gives row 0 the colours 0, 1 and 2, empties every
     * later cell and leaves rowCount 0. Shorter messages are ignored.
     */
    private void loadBoard(String message) {
        if(message.length() < 7) {
            return;
        }

        int kind = 0;
        if(message.charAt(5) == 103) {
            kind = 1;
        }

        String data = message.substring(7);

        for(int row = 0; row < 11; ++row) {
            for(int col = 0; col < 8 - row % 2; ++col) {
                if(data.length() != 0) {
                    int value = Character.digit(data.charAt(0), 10);
                    if(value < 0) {
                        value = 9;
                    }

                    if(kind == 0) {
                        this.grid[row][col] = value;
                        this.rowCount = row;
                    } else {
                        this.powerups[row][col] = value;
                    }

                    data = data.substring(1);
                    if(this.grid[row][col] == 9) {
                        this.grid[row][col] = -2;
                    }

                    if(this.powerups[row][col] == 9) {
                        this.powerups[row][col] = -1;
                    }
                } else {
                    // Once the digits run out every remaining grid cell is emptied, whichever kind
                    // was read.
                    this.grid[row][col] = -2;
                }
            }
        }
    }

    /**
     * Clamps count to 0..7, picks that many distinct columns from 0..6 and resolves each drop's
     * target with placeDrop starting at rowCount. If any drop settled under an occupied cell the
     * board grows by one row, and reaching row 10 passes on '~lose'.
     */
    private void addDrops(int count) {
        if(count < 0) {
            count = 0;
        }

        this.dropCount = 1;
        if(count <= 7) {
            this.dropCount = count;
        } else if(count > 7) {
            this.dropCount = 7;
        }

        int[] columns = new int[this.dropCount];

        // pick distinct columns
        for(int i = 0; i < this.dropCount; ++i) {
            // A repeated column makes --i redo the same slot; with at most 7 drops among 7
            // columns, a free column always remains for the retry.
            columns[i] = Math.abs(this.random.nextInt() % 7);

            for(int j = 0; j < i; ++j) {
                if(columns[j] == columns[i]) {
                    --i;
                    break;
                }
            }
        }

        for(int i = 0; i < this.dropCount; ++i) {
            this.placeDrop(i, this.rowCount, columns[i], -2);
        }

        if(rowAdded) {
            ++this.rowCount;
            rowAdded = false;
            if(this.rowCount >= 10) {
                GameCanvas.dispatchMessage("~lose");
            }

            this.blastRow = this.rowCount;
        }

    }

    /**
     * Walks up column col from startRow, capped at 9, to find where a drop settles: just below the
     * first occupied cell, in an empty row 0, or in an empty cell whose left neighbour (odd rows)
     * or right neighbour (even rows) is occupied. It stores the target row and column in slot
     * 48-dropCount-index and the start position, 64 px below the target, in slot 48-index.
     */
    private void placeDrop(int index, int startRow, int col, int color) {
        for(int row = startRow; row >= 0; --row) {
            if(row >= 10) {
                row = 9;
            }

            // color -2 asks for a new random colour; any other value keeps the colour the drop
            // already has.
            if(color == -2) {
                this.fallingBubbles[48 - index][0] = this.randomColor();
            }

            this.fallingBubbles[48 - this.dropCount - index][2] = col;
            if(this.grid[row][col] != -2) {
                // The drop goes into row+1, so its x takes that row's parity offset, and rowAdded
                // makes addDrops raise rowCount.
                this.fallingBubbles[48 - index][1] = boardX + 18 * col + (row + 1) % 2 * 9;
                this.fallingBubbles[48 - index][2] = boardY + 16 * (row + 1) + 64;
                this.fallingBubbles[48 - this.dropCount - index][1] = row + 1;
                rowAdded = true;
                return;
            }

            if(this.grid[row][col] == -2) {
                if(row == 0) {
                    this.fallingBubbles[48 - index][1] = boardX + 18 * col;
                    this.fallingBubbles[48 - index][2] = boardY + 64;
                    this.fallingBubbles[48 - this.dropCount - index][1] = 0;
                    return;
                }

                if(row % 2 != 0 && col > 0 && this.grid[row][col - 1] != -2) {
                    this.fallingBubbles[48 - index][1] = boardX + 18 * col + 9;
                    this.fallingBubbles[48 - index][2] = boardY + 16 * row + 64;
                    this.fallingBubbles[48 - this.dropCount - index][1] = row;
                    return;
                }

                if(row % 2 == 0 && this.grid[row][col + 1] != -2) {
                    this.fallingBubbles[48 - index][1] = boardX + 18 * col;
                    this.fallingBubbles[48 - index][2] = boardY + 16 * row + 64;
                    this.fallingBubbles[48 - this.dropCount - index][1] = row;
                    return;
                }
            }
        }

    }

    private void drawDrops(Graphics graphics) {
        // Drops animate only when no shot is flying and nothing is falling; each frame lifts them
        // 16 px, and a drop is drawn only while its start y lies between 1 and 198.
        if(this.dropCount > 0 && !this.shooting && this.fallingCount == 0) {
            for(int i = 0; i < this.dropCount; ++i) {
                graphics.setClip(this.fallingBubbles[48 - i][1], this.fallingBubbles[48 - i][2] - this.dropPhase * 16, 18, 18);
                if(this.fallingBubbles[48 - i][2] > 0 && this.fallingBubbles[48 - i][2] < 199) {
                    graphics.drawImage(this.bubbleImg, this.fallingBubbles[48 - i][1] - this.fallingBubbles[48 - i][0] * 18, this.fallingBubbles[48 - i][2] - this.dropPhase * 16, 20);
                }

                // At phase 4 each drop is committed. If its target has filled up since, placeDrop
                // finds the column's free cell again from the lowest row; otherwise placeDrop
                // resolves the target again. Everything resets after the last drop.
                if(this.dropPhase == 4) {
                    // The target row and column recorded when the batch was set up.
                    int row = this.fallingBubbles[48 - this.dropCount - i][1];
                    int col = this.fallingBubbles[48 - this.dropCount - i][2];
                    if(this.grid[row][col] != -2) {
                        this.placeDrop(i, this.rowCount, col, this.fallingBubbles[48 - i][0]);
                        row = this.fallingBubbles[48 - this.dropCount - i][1];
                    } else {
                        this.placeDrop(i, row, col, this.fallingBubbles[48 - i][0]);
                    }

                    this.grid[row][col] = this.fallingBubbles[48 - i][0];
                    this.fallingBubbles[48 - i][0] = -2;
                    this.fallingBubbles[48 - this.dropCount - i][1] = -2;
                    this.fallingBubbles[48 - this.dropCount - i][2] = -2;
                    if(i == this.dropCount - 1) {
                        this.dropCount = 0;
                        // The increment below brings it to 0, where the next batch starts.
                        this.dropPhase = -1;
                    }
                }
            }

            // dropPhase advances once per frame for the whole batch.
            ++this.dropPhase;
            graphics.setClip(0, 0, 240, 320);
            return;
        }
    }
}
