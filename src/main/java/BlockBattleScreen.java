/*
 * Runs one side of a two-player falling-block match on a 240x320 MIDP canvas, where full rows
 * score and special blocks send effects to the opponent. The board is a 20x12 int grid whose codes
 * (0 empty, 1..7 piece types, 8 wall or frozen, 11..16 effect blocks) are shared by the collision,
 * clearing and drawing methods. Incoming server strings go through processMessages into
 * handleServerCommand, which changes state, scores, effect flags and garbage rows. paint is the
 * game loop: state 0 sets up a round, state 1 applies gravity, landing, clearing and effects once
 * per frame, state 4 shows the result, and state 100 waits for an opponent. Outgoing strings go
 * through GameCanvas.dispatchMessage: the reachable row, garbage counts, the score and effect
 * triggers.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements GameScreen so GameCanvas can forward paint, key, pointer and message calls to it; the
 * constructor registers the instance as GameCanvas.scene.
 */
public final class BlockBattleScreen implements GameScreen {
	/**
	 * Screen phase read by paint: 100 waiting for an opponent, 0 set up a round on the next paint,
	 * 1 playing, 4 result screen.
	 */
	public int state;
	/**
	 * Full-screen clip size, copied from screenHeight and screenWidth in loadAssets; drawBlock
	 * restores the clip with these after drawing one tile.
	 */
	private static int clipHeight;
	private static int clipWidth;
	/**
	 * Board cell (col, row) is drawn at boardOffsetX + col * cellSize and boardOffsetY + row *
	 * cellSize; for example col 3 and row 5 give (87, 119) with the values set in loadAssets.
	 */
	public static int cellSize;
	public static int boardOffsetX;
	public static int boardOffsetY;
	public int screenWidth = 240;
	public int screenHeight = 320;
	/**
	 * Vertical strip of 11-pixel tiles; drawBlock picks tile n by shifting the image up 11 * n
	 * pixels under an 11x11 clip.
	 */
	public static Image cubeImage;
	public static Image backgroundImage;
	public static Image barImage;
	/**
	 * Frame counter for the result-screen slide, counting up to 20; reset when a new round starts.
	 */
	public int animFrame = 0;
	/**
	 * Set by collapseRows to the depth of the last gap it filled; paint turns it into points and a
	 * garbage count, and drawBonusText into the "+N" label.
	 */
	public int clearedRowCount = 0;
	/**
	 * Each table is indexed [rotation][row][col] over a 4x4 box, with 1 marking a filled cell;
	 * piece type n uses pieceShapesn.
	 */
	public int[][][] pieceShapes1;
	public int[][][] pieceShapes2;
	public int[][][] pieceShapes3;
	public int[][][] pieceShapes4;
	public int[][][] pieceShapes5;
	public int[][][] pieceShapes6;
	public int[][][] pieceShapes7;
	/**
	 * The active piece's four rotations after loadShapeGrid has replaced the special markers; null
	 * until the first spawn, which handleKey checks before moving anything.
	 */
	private int[][][] currentGrid;
	/**
	 * Rotation 0 of the next piece; drawNextPreview draws only its cells equal to 1.
	 */
	private int[][] previewGrid;
	/**
	 * Board column and row of the piece box's top-left cell; pieceRow can go negative when a spawn
	 * has to be pushed up.
	 */
	private int pieceCol;
	private int pieceRow;
	/**
	 * Position and rotation at which the piece was last drawn, so drawMovingPiece can paint over
	 * the old cells before drawing the new ones.
	 */
	private int drawnCol;
	private int drawnRow;
	private int rotation;
	private int drawnRotation;
	/**
	 * Active piece type 1..7; it is the value stamped into the board and, minus one, the tile
	 * index.
	 */
	private int pieceType;
	private int nextPieceType;
	public Random rng;
	/**
	 * Indexed [row][col]; columns 0 and 11 and row 19 hold 8 as walls, leaving rows 0..18 and
	 * columns 1..10 as the playfield.
	 */
	public int[][] board;
	/**
	 * True for a row that holds blocks or was written by setCell; clearFullRows sets cleared rows
	 * false, and collapseRows moves true rows down into runs of false rows.
	 */
	public boolean[] rowDirty;
	public int myScore;
	public int opponentScore;
	/**
	 * Denominator of the score bars; a bar is myScore * 133 / scoreScale pixels high, so 100
	 * points at the default 200 give 66 pixels.
	 */
	public int scoreScale;
	public boolean won;
	private Image winBanner;
	private Image loseBanner;
	private Image winIcon;
	private Image loseIcon;
	public int[] avatarIds;
	/**
	 * Twelve slots; loadAssets fills the even slots with codes 11..16, and loadShapeGrid reads
	 * slot specialCellIndex * 2 to choose which effect block a marked cell becomes.
	 */
	private int[] cellCodes;
	/**
	 * When set, the next spawnNextPiece loads the altShapes tables, whose cell 20 becomes an
	 * effect or freeze block; the flag is cleared by that spawn.
	 */
	private boolean useAltShapes;
	/**
	 * Copy of board columns 0..10 of the frozen row, restored by restoreFreezeRow after the freeze
	 * ends.
	 */
	private int[] savedRow;
	/**
	 * Board row where a freeze cell (17) was stamped; 0 means none, so saveFreezeRow does nothing
	 * while it is 0.
	 */
	private int freezeRow;
	/**
	 * While true, loadShapeGrid turns every special marker into freeze cell 17; saveFreezeRow
	 * clears it once a freeze has been stamped.
	 */
	public boolean frozen;
	public boolean bombPending;
	public boolean scorePenaltyPending;
	/**
	 * Type of the piece last drawn with a freeze cell; restoreFreezeRow puts it back where the
	 * saved row held 8.
	 */
	private int lastPieceType;
	/**
	 * GameCanvas.frame when the last freeze began; both the freeze and the block on a new "<*>t 1"
	 * last 33 frames from here.
	 */
	private int freezeStartTime;
	/**
	 * Both must be true, with the 33 frames elapsed, for restoreFreezeRow to act; saveFreezeRow
	 * sets them and the restore clears rowRestorePending.
	 */
	public boolean rowRestorePending;
	/**
	 * Chosen at random 0..5 every 400 frames; picks the effect code 11 + specialCellIndex that a
	 * marked cell becomes.
	 */
	private int specialCellIndex;
	public boolean restoring;
	/**
	 * Frames at which the speed-up and slow-down effects began; paint ends each effect 33 frames
	 * later.
	 */
	public int speedUpStartFrame;
	public int slowDownStartFrame;
	/**
	 * Destination row of the last row moved by collapseRows, 0 when the row scanned did not move.
	 */
	public int landingRow;
	/**
	 * Set while a freeze cell is being drawn on the active piece; a "<*>t 1" received meanwhile is
	 * ignored.
	 */
	private boolean freezeActive;
	/**
	 * The three name tables are indexed by effectIndex 0..5, in the order of effect codes 11..16.
	 */
	private String[] opponentEffectNames;
	private String[] myEffectNames;
	private String[] effectNames;
	/**
	 * effectPending shows an effect received from the opponent; effectVisible shows one this side
	 * triggered; drawEffectText shows each for 11 frames from effectStartTime.
	 */
	private boolean effectPending;
	private boolean effectVisible;
	private int effectStartTime;
	private int effectTextOffset;
	/**
	 * Index into the effect name tables, or -1 when no effect text is showing.
	 */
	public int effectIndex;
	/**
	 * A single slot for an effect triggered while another is still showing; a later trigger
	 * overwrites an earlier queued one.
	 */
	private boolean queuedEffect;
	private int queuedEffectIndex;
	/**
	 * Set after a line clear so the next drawBoard shows the "+N" bonus once.
	 */
	private boolean lineBonusPending;
	/**
	 * Flags that make drawPlayerAvatars shake an avatar on the next paint; scoreFlashFrames is the
	 * pixel offset and is shared by both avatars.
	 */
	private boolean scoreFlash;
	private boolean opponentScoreFlash;
	private int bonusTextY;
	private int scoreFlashFrames;
	/**
	 * Set when myScore changes; the next drawScoreBars sends "s <score>" and clears it.
	 */
	private boolean scoreDirty;
	/**
	 * Set by the soft-drop key; while the key stays held paint keeps moving the piece down one row
	 * per frame.
	 */
	private boolean dropRequested;
	/**
	 * Number of paints between gravity steps; paint sets it to 8 when a round starts.
	 */
	public int dropInterval;
	public int tickCounter;
	private String scoreText;
	/**
	 * Same piece shapes as pieceShapes1..7 with one cell marked 20, the cell loadShapeGrid turns
	 * into an effect or freeze block.
	 */
	public int[][][] altShapes1;
	public int[][][] altShapes2;
	public int[][][] altShapes3;
	public int[][][] altShapes4;
	public int[][][] altShapes5;
	public int[][][] altShapes6;
	public int[][][] altShapes7;
	/**
	 * 0 normal, 1 sped up (the piece falls one row every paint), -1 slowed (soft drop disabled,
	 * gravity on every third frame); each lasts 33 frames.
	 */
	public int speedEffect;
	/**
	 * Lowest landing row reached so far, sent as "<*> map:<n>"; starts at 20, falls when a piece
	 * lands higher or garbage is added, and grows by cleared rows.
	 */
	private int rowsToGo;
	/**
	 * Row at which the last piece landed, then the new piece's spawn row; a negative value makes
	 * paint stop the play loop.
	 */
	private int landingOffset;
	/**
	 * Result of the last clearFullRows call.
	 */
	public boolean rowsCleared;
	/**
	 * Makes drawEndScreen show the play-again dialog only once per result screen; loadAssets sets
	 * it again.
	 */
	private boolean showEndPrompt;
	/**
	 * Index 0 is this player, set by setSelfInfo; index 1 is the opponent, set by a "<*>1" message
	 * and null while waiting.
	 */
	public String[] playerNames;
	/**
	 * Set by "<*>3r"; the next state-1 paint clears rows 16..18 and drops the stack.
	 */
	private boolean rowShiftRequested;
	/**
	 * X position of the scrolling tip, starting at the right edge and moving 5 pixels left per
	 * paint.
	 */
	public int tickerX;
	/**
	 * Tip strings from "<*> tip:" messages, shown one at a time by the ticker at the end of paint.
	 */
	public Vector messageQueue;
	public String waitingText;

	/**
	 * Builds the shape tables, sets the defaults, loads images, picks the first preview type and
	 * allocates an empty board, then sends "z", enters the waiting state and registers itself as
	 * GameCanvas.scene.
	 */
	public BlockBattleScreen() {
		this.pieceShapes1 = new int[][][] {
			{ { 0, 1, 1, 0 }, { 0, 1, 1, 0 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 1, 1, 0 }, { 0, 1, 1, 0 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 1, 1, 0 }, { 0, 1, 1, 0 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 1, 1, 0 }, { 0, 1, 1, 0 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } } };
		this.pieceShapes2 = new int[][][] {
			{ { 0, 1, 0, 0 }, { 0, 1, 0, 0 },
					{ 1, 1, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 1, 0, 0 }, { 0, 1, 1, 1 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 1, 1, 0 }, { 0, 1, 0, 0 },
					{ 0, 1, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 1, 1, 1, 0 }, { 0, 0, 1, 0 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } } };
		this.pieceShapes3 = new int[][][] {
			{ { 0, 1, 0, 0 }, { 0, 1, 0, 0 },
					{ 0, 1, 1, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 1, 1, 1 }, { 0, 1, 0, 0 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 1, 1, 0 }, { 0, 0, 1, 0 },
					{ 0, 0, 1, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 0, 1, 0 }, { 1, 1, 1, 0 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } } };
		this.pieceShapes4 = new int[][][] {
			{ { 0, 1, 0, 0 }, { 0, 1, 0, 0 },
					{ 0, 1, 0, 0 }, { 0, 1, 0, 0 } },
			{ { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
					{ 1, 1, 1, 1 }, { 0, 0, 0, 0 } },
			{ { 0, 1, 0, 0 }, { 0, 1, 0, 0 },
					{ 0, 1, 0, 0 }, { 0, 1, 0, 0 } },
			{ { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
					{ 1, 1, 1, 1 }, { 0, 0, 0, 0 } } };
		this.pieceShapes5 = new int[][][] {
			{ { 1, 1, 0, 0 }, { 0, 1, 1, 0 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 0, 1, 0 }, { 0, 1, 1, 0 },
					{ 0, 1, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 1, 1, 0, 0 }, { 0, 1, 1, 0 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 0, 1, 0 }, { 0, 1, 1, 0 },
					{ 0, 1, 0, 0 }, { 0, 0, 0, 0 } } };
		this.pieceShapes6 = new int[][][] {
			{ { 0, 1, 1, 0 }, { 1, 1, 0, 0 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 1, 0, 0 }, { 0, 1, 1, 0 },
					{ 0, 0, 1, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 1, 1, 0 }, { 1, 1, 0, 0 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 1, 0, 0 }, { 0, 1, 1, 0 },
					{ 0, 0, 1, 0 }, { 0, 0, 0, 0 } } };
		this.pieceShapes7 = new int[][][] {
			{ { 1, 1, 1, 0 }, { 0, 1, 0, 0 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 1, 0, 0 }, { 1, 1, 0, 0 },
					{ 0, 1, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 1, 0, 0 }, { 1, 1, 1, 0 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 1, 0, 0 }, { 0, 1, 1, 0 },
					{ 0, 1, 0, 0 }, { 0, 0, 0, 0 } } };
		this.opponentScore = 0;
		this.scoreScale = 200;
		this.avatarIds = new int[2];
		this.cellCodes = new int[12];
		this.useAltShapes = false;
		this.frozen = false;
		this.bombPending = false;
		this.scorePenaltyPending = false;
		this.rowRestorePending = false;
		this.restoring = false;
		this.opponentEffectNames = new String[] { "\u5bf9\u624b\u65b9\u5757\u51bb\u7ed3",
				"\u65b9\u5757\u88ab\u70b8\u5e76\u52a0\u5206",
				"\u5df1\u65b9\u52a0\u5206", "\u5bf9\u624b\u51cf\u5206",
				"\u5bf9\u624b\u6389\u901f\u52a0\u500d",
				"\u53d6\u6d88\u5feb\u901f\u4e0b\u843d" };
		this.myEffectNames = new String[] { "\u65b9\u5757\u52a0\u500d", "\u70b8\u5f39",
				"\u52a0\u5206", "\u51cf\u5206", "\u6389\u901f\u52a0\u500d", "\u51cf\u901f" };
		this.effectNames = new String[] { "\u51bb\u7ed3", "\u70b8\u5f39", "\u52a0\u5206",
				"\u51cf\u5206", "\u52a0\u901f", "\u51cf\u901f" };
		// 20 marks the cell that becomes a special (effect) block
		this.altShapes1 = new int[][][] {
			{ { 0, 1, 20, 0 }, { 0, 1, 1, 0 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 1, 20, 0 }, { 0, 1, 1, 0 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 1, 20, 0 }, { 0, 1, 1, 0 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 1, 20, 0 }, { 0, 1, 1, 0 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } } };
		this.altShapes2 = new int[][][] {
			{ { 0, 0, 1, 0 }, { 0, 0, 1, 0 },
					{ 0, 1, 20, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 1, 0, 0 }, { 0, 20, 1, 1 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 20, 1, 0 }, { 0, 1, 0, 0 },
					{ 0, 1, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 1, 1, 20, 0 }, { 0, 0, 1, 0 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } } };
		this.altShapes3 = new int[][][] {
			{ { 0, 1, 0, 0 }, { 0, 1, 0, 0 },
					{ 0, 20, 1, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 20, 1, 1 }, { 0, 1, 0, 0 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 1, 20, 0 }, { 0, 0, 1, 0 },
					{ 0, 0, 1, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 0, 1, 0 }, { 1, 1, 20, 0 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } } };
		this.altShapes4 = new int[][][] {
			{ { 0, 1, 0, 0 }, { 0, 20, 0, 0 },
					{ 0, 1, 0, 0 }, { 0, 1, 0, 0 } },
			{ { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
					{ 1, 20, 1, 1 }, { 0, 0, 0, 0 } },
			{ { 0, 1, 0, 0 }, { 0, 1, 0, 0 },
					{ 0, 20, 0, 0 }, { 0, 1, 0, 0 } },
			{ { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
					{ 1, 1, 20, 1 }, { 0, 0, 0, 0 } } };
		this.altShapes5 = new int[][][] {
			{ { 1, 20, 0, 0 }, { 0, 1, 1, 0 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 0, 1, 0 }, { 0, 20, 1, 0 },
					{ 0, 1, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 1, 1, 0, 0 }, { 0, 20, 1, 0 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 0, 1, 0 }, { 0, 1, 20, 0 },
					{ 0, 1, 0, 0 }, { 0, 0, 0, 0 } } };
		this.altShapes6 = new int[][][] {
			{ { 0, 20, 1, 0 }, { 1, 1, 0, 0 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 1, 0, 0 }, { 0, 20, 1, 0 },
					{ 0, 0, 1, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 1, 1, 0 }, { 1, 20, 0, 0 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 1, 0, 0 }, { 0, 1, 20, 0 },
					{ 0, 0, 1, 0 }, { 0, 0, 0, 0 } } };
		this.altShapes7 = new int[][][] {
			{ { 1, 20, 1, 0 }, { 0, 1, 0, 0 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 1, 0, 0 }, { 1, 20, 0, 0 },
					{ 0, 1, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 1, 0, 0 }, { 1, 20, 1, 0 },
					{ 0, 0, 0, 0 }, { 0, 0, 0, 0 } },
			{ { 0, 1, 0, 0 }, { 0, 20, 1, 0 },
					{ 0, 1, 0, 0 }, { 0, 0, 0, 0 } } };
		// Twenty rows is the full board height, so nothing has landed yet.
		this.rowsToGo = 20;
		this.playerNames = new String[2];
		this.rowShiftRequested = false;
		this.tickerX = 240;
		this.messageQueue = new Vector();
		this.waitingText = null;
		// Must run before anything is drawn, because it sets the geometry and static images used
		// by every draw method.
		this.loadAssets();
		this.rng = new Random();
		// Only the next type is chosen here; spawnNextPiece promotes it to the active piece when
		// the round starts.
		this.nextPieceType = Math.abs(this.rng.nextInt()) % 7 + 1;
		// The board stays all zeros until buildWalls runs in state 0, so walls appear only once a
		// round begins.
		this.board = new int[20][12];
		this.rowDirty = new boolean[20];
		GameCanvas.dispatchMessage("z");
		this.state = 100;
		GameCanvas.scene = this;
	}

	/**
	 * Sets the static board geometry, loads the tile, background and bar images, fills the effect
	 * codes and resets effect state; it also runs on every "<*>1" round reset.
	 */
	private void loadAssets() {
		clipHeight = this.screenHeight;
		clipWidth = this.screenWidth;
		cellSize = 11;
		boardOffsetX = 54;
		boardOffsetY = 64;
		cubeImage = GameCanvas.createImageFromResource("cube");
		backgroundImage = GameCanvas.createImageFromResource("cubebg");
		barImage = GameCanvas.createImageFromResource("m");
		// even slots hold the special cell codes 11..16
		int code = 11;
		// With 12 slots the loop writes cellCodes[0], [2], ... [10] = 11, 12, ... 16 and leaves
		// the odd slots at 0.
		for (int index = 0; index < this.cellCodes.length / 2; index++) {
			this.cellCodes[index * 2] = code;
			code++;
		}
		for (int index = 0; index < this.cellCodes.length; index++) {
			System.out.print(String.valueOf(this.cellCodes[index]) + " ");
		}

		// Eleven entries cover columns 0..10 of a row; the right wall column 11 is not saved.
		this.savedRow = new int[11];
		this.speedEffect = 0;
		this.effectTextOffset = 0;
		this.effectIndex = -1;
		this.showEndPrompt = true;
	}

	/**
	 * Writes wall code 8 in columns 0 and 11 of every row and across row 19.
	 */
	private void buildWalls() {
		for (int row = 0; row < 20; row++) {
			this.board[row][0] = 8;
			this.board[row][11] = 8;
		}

		for (int col = 0; col < 12; col++) {
			this.board[19][col] = 8;
		}

		// Marks the bottom wall as filled so collapseRows never moves rows down past row 18.
		this.rowDirty[19] = true;
	}

	/**
	 * Makes the previewed type active, rolls a new preview, loads the active grid and places it at
	 * column 4, row 0, rotation 0.
	 */
	private void spawnNextPiece() {
		this.pieceType = this.nextPieceType;
		this.nextPieceType = Math.abs(this.rng.nextInt()) % 7 + 1;
		// An armed alt-shape flag is used by this one spawn and then cleared, so only one piece in
		// a row carries the special cell.
		if (this.useAltShapes) {
			switch (this.pieceType) {
			case 1:
				this.loadShapeGrid(this.altShapes1);
				break;
			case 2:
				this.loadShapeGrid(this.altShapes2);
				break;
			case 3:
				this.loadShapeGrid(this.altShapes3);
				break;
			case 4:
				this.loadShapeGrid(this.altShapes4);
				break;
			case 5:
				this.loadShapeGrid(this.altShapes5);
				break;
			case 6:
				this.loadShapeGrid(this.altShapes6);
				break;
			case 7:
				this.loadShapeGrid(this.altShapes7);
			}

			this.useAltShapes = false;
		} else {
			switch (this.pieceType) {
			case 1:
				this.loadShapeGrid(this.pieceShapes1);
				break;
			case 2:
				this.loadShapeGrid(this.pieceShapes2);
				break;
			case 3:
				this.loadShapeGrid(this.pieceShapes3);
				break;
			case 4:
				this.loadShapeGrid(this.pieceShapes4);
				break;
			case 5:
				this.loadShapeGrid(this.pieceShapes5);
				break;
			case 6:
				this.loadShapeGrid(this.pieceShapes6);
				break;
			case 7:
				this.loadShapeGrid(this.pieceShapes7);
			}
		}

		// The preview always uses the plain tables, so it never shows the special cell of the
		// piece it announces.
		switch (this.nextPieceType) {
		case 1:
			this.buildPreview(this.pieceShapes1);
			break;
		case 2:
			this.buildPreview(this.pieceShapes2);
			break;
		case 3:
			this.buildPreview(this.pieceShapes3);
			break;
		case 4:
			this.buildPreview(this.pieceShapes4);
			break;
		case 5:
			this.buildPreview(this.pieceShapes5);
			break;
		case 6:
			this.buildPreview(this.pieceShapes6);
			break;
		case 7:
			this.buildPreview(this.pieceShapes7);
		}

		this.pieceCol = 4;
		this.pieceRow = 0;
		this.rotation = 0;

		// Moves the new piece up while it overlaps blocks; rows above the board are tested as row
		// 0, so a blocked top row pushes it to -5, and paint reports a loss for any negative spawn
		// row.
		while (this.hasCollision()) {
			--this.pieceRow;
			if (this.pieceRow < -4) {
				break;
			}
		}

		// Syncing the drawn position stops drawMovingPiece from painting over the previous piece's
		// last spot.
		this.drawnCol = this.pieceCol;
		this.drawnRow = this.pieceRow;
		this.drawnRotation = this.rotation;
	}

	/**
	 * A tap in the bottom-left 13x15 corner opens the in-game menu; the stored pointer is reset to
	 * -1 so the same tap is not handled twice.
	 */
	public final void handlePointer(int touchX, int touchY) {
		if (touchX >= 0 && touchX <= 12 && touchY >= 306
				&& touchY <= 320) {
			GameCanvas.overlay.showMenu(GameCanvas.getRecord("gameS1"), true);
		}

		GameCanvas.pointerY = -1;
		GameCanvas.pointerX = -1;
	}

	/**
	 * Maps MIDP key codes and number keys to menu, hard drop, move, soft drop and rotate; every
	 * move is first checked against the board and then applied. It always returns -1000.
	 */
	public final int handleKey(int key) {
		if (key == -6) {
			GameCanvas.overlay.showMenu(GameCanvas.getRecord("gameS1"), true);
			GameCanvas.instance.repaint();
		} else if (this.currentGrid != null) {
			switch (key) {
			case -5:
			case Canvas.KEY_NUM5:
				// Passes the current row as the lower limit of the hard-drop search.
				this.hardDrop(this.pieceRow);
				break;
			case -4:
			case Canvas.KEY_NUM6:
				// Direction 2 moves right and 1 moves left, the same values canShiftPiece and
				// shiftPiece use.
				if (this.canShiftPiece(2)) {
					this.shiftPiece(2);
				}
				break;
			case -3:
			case Canvas.KEY_NUM4:
				if (this.canShiftPiece(1)) {
					this.shiftPiece(1);
				}
				break;
			case -2:
			case Canvas.KEY_NUM8:
				// Set before the slow-down check, so a held key keeps requesting drops and they
				// resume once the effect ends.
				this.dropRequested = true;
				if (this.speedEffect == -1) {
					break;
				}

				if (this.canDropPiece()) {
					++this.pieceRow;
				}
				break;
			case -1:
			case Canvas.KEY_NUM2:
				if (this.canRotatePiece()) {
					this.rotatePiece();
				}
			}
		}

		return -1000;
	}

	/**
	 * Gives each queued string to handleServerCommand; handled ones are removed in place without
	 * moving the index, so the next string is read from the same slot.
	 */
	public final byte processMessages(Vector messages) {
		int index = 0;
		byte result = 0;

		while (index < messages.size()) {
			result = this.handleServerCommand((String) messages
					.elementAt(index));
			if (result != 0) {
				messages.removeElementAt(index);
				// A negative result means this screen has closed itself, so the remaining messages
				// are left in the vector for whatever screen comes next.
				if (result < 0) {
					break;
				}
			} else {
				++index;
			}
		}

		// The caller always gets 0, whatever the commands returned.
		return 0;
	}

	/**
	 * Returns 1 when the string was consumed, -1 when the screen closed, and 0 when the command is
	 * not for this screen, which leaves it in the queue.
	 */
	private byte handleServerCommand(String cmd) {
		if (cmd.startsWith("<*> tip:")) {
			this.messageQueue.addElement(cmd.substring(8, cmd.length()));
			return 1;
		} else if (cmd.equals("<*>win")) {
			this.won = true;
			this.state = 4;
			this.myScore = 0;
			this.opponentScore = 0;
			return 1;
		} else if (cmd.endsWith("<*>lose")) {
			this.won = false;
			this.state = 4;
			this.myScore = 0;
			this.opponentScore = 0;
			return 1;
		} else if (cmd.equals("<*>x")) {
			// Drops the screen from GameCanvas and returns -1 so processMessages stops.
			GameCanvas.overlay.active = false;
			GameCanvas.scene = null;
			System.gc();
			return -1;
		} else if (cmd.startsWith("<*>s ")) {
			this.opponentScore = Integer.parseInt(cmd.substring(5));
			return 1;
		} else {
			String arg;
			// A new round: effect state, board and images are reset before the fields are read.
			if (cmd.startsWith("<*>1")) {
				this.cellCodes = new int[12];
				this.useAltShapes = false;
				this.frozen = false;
				this.bombPending = false;
				this.scorePenaltyPending = false;
				this.rowRestorePending = false;
				this.restoring = false;
				this.rowsToGo = 20;
				this.landingOffset = 0;
				this.animFrame = 0;
				this.opponentScore = 0;
				this.scoreText = null;
				this.board = new int[20][12];
				this.rowDirty = new boolean[20];
				this.loadAssets();
				// "<*>1" alone, exactly 4 characters, means no opponent yet, so the screen returns
				// to waiting.
				if (cmd.length() != 4) {
					Vector parts = new Vector();
					int start = 0;

					// Splits on spaces; field 0 is the command, then avatar code, name, score
					// scale, this side's score and the opponent's score.
					for (int index = 0; index < cmd.length(); ++index) {
						if (cmd.charAt(index) == 32) {
							parts.addElement(cmd.substring(start, index));
							start = index + 1;
						}
					}

					parts.addElement(cmd.substring(start));
					// The first digit times 9 plus the remaining digits gives the avatar index, so
					// "23" becomes 2 * 9 + 3 = 21.
					this.avatarIds[1] = Integer.parseInt(String.valueOf(
							parts.elementAt(1)).substring(0, 1)) * 9 + Integer.parseInt(String.valueOf(parts.elementAt(1)).substring(1));
					this.playerNames[1] = String.valueOf(parts.elementAt(2));
					int scale = Integer.parseInt(String.valueOf(parts
							.elementAt(3)));
					// A scale of 0 or less keeps the previous one, so the bar height division
					// never uses a zero scale from here.
					if (scale > 0) {
						this.scoreScale = scale;
					}
					this.myScore = Integer.parseInt(String.valueOf(parts
							.elementAt(4)));
					this.opponentScore = Integer.parseInt(String
							.valueOf(parts.elementAt(5)));
					// State 0 makes the next paint build the walls and spawn the first piece.
					this.state = 0;
					return 1;
				} else {
					this.myScore = 0;
					this.state = 100;
					this.playerNames[1] = null;
					return 1;
				}
			} else if (cmd.startsWith("<*>score ")) {
				this.scoreText = cmd.substring(9);
				return 1;
			} else if (cmd.equals("<*>t 1")) {
				// The "<*>t" effects only apply during play; in any other state no branch returns,
				// the string falls through to the end and is left queued with 0.
				if (this.state == 1) {
					// A freeze is refused within 33 frames of the last one or while a freeze cell
					// is on screen; either way the avatar still shakes.
					if (GameCanvas.frame < this.freezeStartTime + 33
							|| this.freezeActive) {
						System.out.println("不执行冻结");
					} else {
						System.out.println("执行冻结");
						// The freeze takes effect through the next spawn: alt shapes are forced
						// and frozen turns their marked cell into freeze block 17.
						this.useAltShapes = true;
						this.frozen = true;
						this.freezeActive = false;
					}

					this.scoreFlash = true;
					this.scoreFlashFrames = 2;
					return 1;
				}
			} else if (cmd.equals("<*>t 2")) {
				if (this.state == 1) {
					// The 50-point penalty itself is applied by the next state-1 paint.
					this.scorePenaltyPending = true;
					this.effectPending = true;
					this.effectStartTime = GameCanvas.frame;
					this.effectIndex = 3;
					this.scoreFlash = true;
					this.scoreFlashFrames = 2;
					return 1;
				}
			} else if (cmd.equals("<*>t 3")) {
				if (this.state == 1) {
					// Sped up: paint moves the piece down every frame until 33 frames after this
					// start.
					this.speedEffect = 1;
					this.speedUpStartFrame = GameCanvas.frame;
					this.effectPending = true;
					this.effectStartTime = GameCanvas.frame;
					this.effectIndex = 4;
					this.scoreFlash = true;
					this.scoreFlashFrames = 2;
					return 1;
				}
			} else if (cmd.equals("<*>t 4")) {
				if (this.state == 1) {
					// Slowed: soft drop is disabled and gravity runs only on every third frame
					// until 33 frames after this start.
					this.speedEffect = -1;
					this.slowDownStartFrame = GameCanvas.frame;
					this.effectPending = true;
					this.effectStartTime = GameCanvas.frame;
					this.scoreFlash = true;
					this.scoreFlashFrames = 2;
					this.effectIndex = 5;
					return 1;
				}
			}

			if (cmd.equals("<*>end")) {
				GameCanvas.dispatchMessage("end");
				return 1;
			} else if (cmd.equals("con")) {
				GameCanvas.dispatchMessage("con");
				this.state = 100;
				return 1;
			} else if (cmd.startsWith("<*>Q")) {
				GameCanvas.overlay
						.showDialog("<pmg(c:[exit2]\u7ed3\u675f|[\u001b\u7b49\u5f85])>\u5bf9\u65b9\u9000\u51fa");
				return 1;
			} else {
				if (cmd.startsWith("<*> map:")) {
					// Fills garbage from the given row down to the bottom; 0 leaves the board
					// unchanged.
					arg = cmd.substring(8);
					if (Integer.parseInt(arg) != 0) {
						this.fillGarbageRows(Integer.parseInt(arg));
						GameCanvas.instance.repaint();
					}

					return 1;
				} else if (cmd.startsWith("<*> add:")) {
					// Pushes count garbage rows in from the bottom; each raises the stack by one,
					// so rowsToGo drops by count and is sent back, e.g. 15 with "add:2" becomes
					// "<*> map:13".
					int count = Integer.parseInt(cmd.substring(8));
					for (int index = 0; index < count; ++index) {
						this.addGarbageRow();
					}

					this.rowsToGo -= count;
					GameCanvas.dispatchMessage(String.valueOf(new StringBuffer(
							"<*> map:").append(this.rowsToGo).toString()));
					return 1;
				} else if (cmd.startsWith("<*>bob")) {
					// The bomb goes off in the next state-1 paint, where detonateBomb clears up to
					// ten blocks.
					this.bombPending = true;
					return 1;
				} else if (cmd.startsWith("<*>3r")) {
					this.rowShiftRequested = true;
					return 1;
				} else {
					return 0;
				}
			}
		}
	}

	/**
	 * Runs once per frame; the default branch covers states 0, 1 and 4 and ends with the held-key
	 * drop, state 100 draws the waiting screen, and every state ends with the tip ticker.
	 */
	public final void paint(Graphics graphics) {
		switch (this.state) {
		default:
			graphics.setClip(0, 0, 240, 320);
			// Round setup happens inside paint, so the walls and first piece exist only after the
			// first paint in state 0.
			if (this.state == 0) {
				this.buildWalls();
				this.spawnNextPiece();
				drawBackground(graphics);
				this.drawActivePiece(graphics);
				this.drawNextPreview(graphics);
				this.tickCounter = 0;
				this.dropInterval = 8;
				this.state = 1;
			} else if (this.state == 1) {
				// A negative landing row means the last spawn did not fit and the loss has been
				// sent, so play stops here.
				if (this.landingOffset < 0) {
					return;
				}

				// Every 400 frames the next spawn is armed with a special cell and a random effect
				// kind is chosen.
				if (GameCanvas.frame % 400 == 0) {
					this.useAltShapes = true;
					this.specialCellIndex = Math.abs(new Random().nextInt() % 6);
					this.cellCodes[this.specialCellIndex * 2 + 1] = 1;
				}

				this.drawPlayerAvatars(graphics);
				this.drawScoreBars(graphics);
				graphics.setClip(0, 0, 240, 320);
				++this.tickCounter;
				this.drawEffectText(graphics);
				// Clears rows 16..18 first, firing any effect blocks in them, then collapseRows
				// drops the rows above into the gap.
				if (this.rowShiftRequested) {
					this.triggerRowEffects();
					this.collapseRows(graphics);
					this.rowShiftRequested = false;
				}

				if (this.bombPending) {
					this.detonateBomb(graphics);
				}

				if (this.scorePenaltyPending) {
					// The penalty is 50 points, floored at 0; the white rectangle wipes the old
					// bar before it is redrawn.
					if (this.myScore - 50 < 0) {
						this.myScore = 0;
					} else {
						this.myScore -= 50;
					}

					this.scoreDirty = true;
					graphics.setColor(16777215);
					graphics.fillRect(73, 25, 6, 57);
					this.drawScoreBars(graphics);
					this.scorePenaltyPending = false;
				}

				// Gravity runs once every dropInterval paints, i.e. every 8th frame, and the
				// counter restarts afterwards.
				if (this.tickCounter >= this.dropInterval) {
					if (this.canDropPiece()) {
						// The freeze timer is checked on each free step, so a frozen row is
						// restored while later pieces fall.
						this.restoreFreezeRow(graphics);
						if (this.speedEffect == -1) {
							// slowed down: move every third frame until the effect ends
							if (GameCanvas.frame % 3 == 0) {
								if (GameCanvas.frame < this.slowDownStartFrame + 33) {
									++this.pieceRow;
								} else {
									this.speedEffect = 0;
								}
							}
						} else if (this.speedEffect == 1) {
							// While sped up the step here only ends the effect after 33 frames;
							// the falling itself is done by the held-key drop below.
							if (GameCanvas.frame > this.speedUpStartFrame + 33) {
								this.speedEffect = 0;
							}
						} else {
							// With no effect the piece falls two rows per gravity step when both
							// are free.
							++this.pieceRow;
							if (this.canDropPiece()) {
								++this.pieceRow;
							}
						}

						this.drawMovingPiece(graphics);
					} else {
						// The piece cannot fall further, so it lands; landing in row 0 or above is
						// stored as -10 so no row clearing or map update follows.
						if (this.pieceRow > 0) {
							this.landingOffset = this.pieceRow;
						} else {
							this.landingOffset = -10;
						}

						// Only a landing higher than any before lowers rowsToGo and is reported to
						// the opponent.
						if (this.rowsToGo > this.landingOffset
								&& this.landingOffset >= 0) {
							this.rowsToGo = this.landingOffset;
							GameCanvas.dispatchMessage(String.valueOf(new StringBuffer(
									"<*> map:").append(this.rowsToGo)
									.toString()));
						}

						this.drawMovingPiece(graphics);
						// Stamping must come before saveFreezeRow, which needs the freezeRow that
						// stampPiece records.
						this.stampPiece();
						this.saveFreezeRow(graphics);
						this.restoreFreezeRow(graphics);
						// Only the piece's four rows from the landing row are checked;
						// clearFullRows marks full rows empty and collapseRows then drops the rows
						// above.
						if (this.clearFullRows(this.landingOffset)
								&& this.landingOffset >= 0) {
							this.restoreFreezeRow(graphics);
							this.collapseRows(graphics);
							this.lineBonusPending = true;
							this.rowsToGo += this.clearedRowCount;
							GameCanvas.dispatchMessage(String.valueOf(new StringBuffer(
									"<*> map:").append(this.rowsToGo)
									.toString()));
							// The opponent receives one garbage row less than the rows cleared, so
							// 3 cleared rows send "<*> add:2".
							if (this.clearedRowCount >= 1) {
								GameCanvas.dispatchMessage(String.valueOf(new StringBuffer(
										"<*> add:").append(this.clearedRowCount - 1)
										.toString()));
							}

							// Points are 10, 26, 39 and 52 for one to four rows; the same numbers
							// are shown by drawBonusText.
							switch (this.clearedRowCount) {
							case 0:
							default:
								break;
							case 1:
								this.myScore += 10;
								break;
							case 2:
								this.myScore += 26;
								break;
							case 3:
								this.myScore += 39;
								break;
							case 4:
								this.myScore += 52;
							}

							this.scoreDirty = true;
							// A bomb set by an effect block in a cleared row goes off at once.
							this.detonateBomb(graphics);
						}

						this.spawnNextPiece();
						this.landingOffset = this.pieceRow;
						// If the new piece had to be pushed above the board, the loss is sent and
						// the negative value halts later paints.
						if (this.landingOffset < 0) {
							GameCanvas.dispatchMessage("~<*>lose");
						}

						this.drawActivePiece(graphics);
						this.drawNextPreview(graphics);
					}

					this.tickCounter = 0;
				} else {
					this.drawMovingPiece(graphics);
				}

				this.drawBoard(graphics);
			} else if (this.state == 4) {
				graphics.setClip(0, 0, 240, 320);
				this.drawEndScreen(graphics);
			}

			// A held soft-drop key, or the speed-up effect, moves the piece one row on every frame
			// unless slowed; releasing the key clears the request.
			if ((GameCanvas.keyHeld || this.speedEffect == 1)
					&& this.speedEffect != -1 && (this.dropRequested || this.speedEffect == 1)) {
				if (this.canDropPiece()) {
					++this.pieceRow;
				}
			} else {
				this.dropRequested = false;
			}
			break;
		case 100:
			drawBackground(graphics);
			this.drawScoreBars(graphics);
			this.drawPlayerAvatars(graphics);
			this.drawWaitingMessage(graphics);
		}

		// scrolling tip ticker across the middle of the screen
		if (!this.messageQueue.isEmpty()) {
			// The tip is drawn on a white box centred vertically and moves 5 pixels per paint;
			// once it is fully off the left edge, e.g. after 68 paints for a 100-pixel tip, the
			// ticker resets and the next tip starts.
			if (this.tickerX > -GameCanvas.font
					.stringWidth(this.messageQueue.elementAt(0).toString())) {
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(16777215);
				graphics.fillRect(
						this.tickerX,
						160 - GameCanvas.fontHeight / 2,
						GameCanvas.font
								.stringWidth(this.messageQueue.elementAt(0).toString()),
						GameCanvas.fontHeight);
				graphics.setColor(0);
				graphics.drawString(this.messageQueue.elementAt(0)
						.toString(), this.tickerX,
						160 - GameCanvas.fontHeight / 2, 20);
				this.tickerX -= 5;
			} else {
				this.tickerX = 240;
				this.messageQueue.removeElementAt(0);
			}
		}

	}

	/**
	 * Copies a shape table into a fresh currentGrid, so the shared tables are never changed, and
	 * replaces special markers depending on the freeze flag.
	 */
	private void loadShapeGrid(int[][][] shape) {
		this.currentGrid = new int[4][4][4];

		for (int layer = 0; layer < 4; ++layer) {
			for (int row = 0; row < 4; ++row) {
				for (int col = 0; col < 4; ++col) {
					int cell = shape[layer][row][col];
					// While frozen, a marker or effect code becomes freeze cell 17.
					if (this.frozen && cell != 0) {
						if (cell == 20
								|| cell == 11
								|| cell == 12
								|| cell == 13
								|| cell == 14
								|| cell == 15
								|| cell == 16) {
							cell = 17;
						}
					}

					// Otherwise a marker becomes the chosen effect code, e.g. specialCellIndex 2
					// reads cellCodes[4] = 13.
					if (!this.frozen
							&& (cell == 20 || cell == 17)) {
						System.out.println("isfreeze =" + this.frozen);
						cell = this.cellCodes[this.specialCellIndex * 2];
					}

					this.currentGrid[layer][row][col] = cell;
				}
			}
		}

	}

	/**
	 * Keeps only rotation 0, which is all the preview draws.
	 */
	private void buildPreview(int[][][] shape) {
		this.previewGrid = new int[4][4];

		for (int row = 0; row < 4; ++row) {
			for (int col = 0; col < 4; ++col) {
				this.previewGrid[row][col] = shape[0][row][col];
			}
		}

	}

	private void rotatePiece() {
		++this.rotation;
		if (this.rotation == 4) {
			this.rotation = 0;
		}

	}

	/**
	 * Paints the cells of the old position black, then draws the piece at its new position and
	 * records it; nothing happens if position and rotation are unchanged.
	 */
	private synchronized void drawMovingPiece(Graphics graphics) {
		if (this.drawnRotation != this.rotation || this.drawnCol != this.pieceCol
				|| this.drawnRow != this.pieceRow) {
			graphics.setColor(0);

			for (int row = 0; row < 4; ++row) {
				for (int col = 0; col < 4; ++col) {
					if (this.currentGrid[this.drawnRotation][row][col] == 1
							|| this.currentGrid[this.drawnRotation][row][col] == 11
							|| this.currentGrid[this.drawnRotation][row][col] == 12
							|| this.currentGrid[this.drawnRotation][row][col] == 13
							|| this.currentGrid[this.drawnRotation][row][col] == 14
							|| this.currentGrid[this.drawnRotation][row][col] == 15
							|| this.currentGrid[this.drawnRotation][row][col] == 16
							|| this.currentGrid[this.drawnRotation][row][col] == 17) {
						graphics.fillRect(boardOffsetX + (this.drawnCol + col)
								* cellSize, boardOffsetY + (this.drawnRow + row)
								* cellSize, cellSize, cellSize);
					}
				}
			}

			this.drawActivePiece(graphics);
			this.drawnRotation = this.rotation;
			this.drawnCol = this.pieceCol;
			this.drawnRow = this.pieceRow;
		}

	}

	/**
	 * Draws each filled cell: code 1 uses the piece's tile (type minus one), codes 11..16 use
	 * tiles 9..14, and freeze cell 17 uses tile 7.
	 */
	private void drawActivePiece(Graphics graphics) {
		for (int row = 0; row < 4; ++row) {
			for (int col = 0; col < 4; ++col) {
				if (this.currentGrid[this.rotation][row][col] == 1) {
					drawBlock(boardOffsetX + (this.pieceCol + col)
							* cellSize, boardOffsetY
							+ (this.pieceRow + row) * cellSize,
							graphics, this.pieceType - 1);
				} else if (this.currentGrid[this.rotation][row][col] == 11) {
					drawBlock(boardOffsetX + (this.pieceCol + col)
							* cellSize, boardOffsetY
							+ (this.pieceRow + row) * cellSize,
							graphics, 9);
				} else if (this.currentGrid[this.rotation][row][col] == 12) {
					drawBlock(boardOffsetX + (this.pieceCol + col)
							* cellSize, boardOffsetY
							+ (this.pieceRow + row) * cellSize,
							graphics, 10);
				} else if (this.currentGrid[this.rotation][row][col] == 13) {
					drawBlock(boardOffsetX + (this.pieceCol + col)
							* cellSize, boardOffsetY
							+ (this.pieceRow + row) * cellSize,
							graphics, 11);
				} else if (this.currentGrid[this.rotation][row][col] == 14) {
					drawBlock(boardOffsetX + (this.pieceCol + col)
							* cellSize, boardOffsetY
							+ (this.pieceRow + row) * cellSize,
							graphics, 12);
				} else if (this.currentGrid[this.rotation][row][col] == 15) {
					drawBlock(boardOffsetX + (this.pieceCol + col)
							* cellSize, boardOffsetY
							+ (this.pieceRow + row) * cellSize,
							graphics, 13);
				} else if (this.currentGrid[this.rotation][row][col] == 16) {
					drawBlock(boardOffsetX + (this.pieceCol + col)
							* cellSize, boardOffsetY
							+ (this.pieceRow + row) * cellSize,
							graphics, 14);
				} else if (this.currentGrid[this.rotation][row][col] == 17) {
					// Drawing a freeze cell records the piece type for restoreFreezeRow and blocks
					// new freezes while it is shown.
					this.lastPieceType = this.pieceType;
					drawBlock(boardOffsetX + (this.pieceCol + col)
							* cellSize, boardOffsetY
							+ (this.pieceRow + row) * cellSize,
							graphics, 7);
					this.freezeActive = true;
				}
			}
		}

	}

	/**
	 * Used only at spawn: true when a filled piece cell overlaps a board value other than 0 or 8;
	 * rows above the board are tested as row 0.
	 */
	private boolean hasCollision() {
		for (int row = 3; row >= 0; --row) {
			for (int col = 0; col < 4; ++col) {
				int testCol = this.pieceCol + col;
				int testRow = this.pieceRow + row;
				if (testRow < 0) {
					testRow = 0;
				}

				if (this.currentGrid[this.rotation][row][col] != 0
						&& this.getCell(testCol, testRow) != 8
						&& this.getCell(testCol, testRow) != 0) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Type is the tile index in cubeImage; for type 3 the image is drawn at y - 33 so the fourth
	 * tile lands in the 11x11 clip. Anchor 20 is TOP | LEFT.
	 */
	private static void drawBlock(int x, int y, Graphics graphics, int type) {
		graphics.setClip(x, y, 11, 11);
		graphics.drawImage(cubeImage, x, y - 11 * type, 20);
		graphics.setClip(0, 0, clipWidth, clipHeight);
	}

	private void drawNextPreview(Graphics graphics) {
		graphics.setColor(0);
		// With the loadAssets geometry the base is (185, 92), and the offsets below place the
		// preview box's top-left at (100, 22).
		int baseX = boardOffsetX + 12 * cellSize - 1;
		int baseY = boardOffsetY + 2 * cellSize + 6;

		for (int row = 0; row < 4; ++row) {
			for (int col = 0; col < 4; ++col) {
				if (this.previewGrid[row][col] == 1) {
					drawBlock(baseX + col * cellSize - 85, baseY + row
							* cellSize - 70, graphics, this.nextPieceType - 1);
				}
			}
		}

	}

	/**
	 * For each column of the box, finds the lowest filled cell and checks the board cell below it;
	 * any non-zero cell, including the bottom wall, stops the fall.
	 */
	private boolean canDropPiece() {
		boolean ok = true;

		for (int col = 0; col < 4; ++col) {
			for (int row = 3; row >= 0; --row) {
				if (this.currentGrid[this.rotation][row][col] == 1
						|| this.currentGrid[this.rotation][row][col] == 11
						|| this.currentGrid[this.rotation][row][col] == 12
						|| this.currentGrid[this.rotation][row][col] == 13
						|| this.currentGrid[this.rotation][row][col] == 14
						|| this.currentGrid[this.rotation][row][col] == 15
						|| this.currentGrid[this.rotation][row][col] == 16
						|| this.currentGrid[this.rotation][row][col] == 17) {
					if (this.getCell(this.pieceCol + col, this.pieceRow + row
							+ 1) != 0) {
						ok = false;
					}
					// Only the lowest filled cell of a column can touch what lies below, so the
					// scan of that column ends there.
					break;
				}
			}
		}

		return ok;
	}

	/**
	 * Tests the next rotation at the current position; there is no sideways adjustment, so a
	 * rotation that would overlap anything is refused.
	 */
	private boolean canRotatePiece() {
		boolean ok = true;
		int nextRotation = this.rotation + 1;
		if (nextRotation == 4) {
			nextRotation = 0;
		}

		for (int row = 0; row < 4; ++row) {
			for (int col = 0; col < 4; ++col) {
				if (this.currentGrid[nextRotation][row][col] != 0
						&& this.getCell(this.pieceCol + col, this.pieceRow + row) != 0) {
					ok = false;
				}
			}
		}

		return ok;
	}

	/**
	 * Direction 1 checks the cell left of each row's leftmost filled cell, any other value the
	 * cell right of the rightmost one; walls read as occupied, so the piece stops at the edges.
	 */
	private boolean canShiftPiece(int direction) {
		boolean ok = true;

		for (int row = 0; row < 4; ++row) {
			int col;
			if (direction == 1) {
				for (col = 0; col <= 3; ++col) {
					if (this.currentGrid[this.rotation][row][col] != 0) {
						if (this.getCell(this.pieceCol + col - 1, this.pieceRow
								+ row) != 0) {
							ok = false;
						}
						// Setting col past its range ends the inner loop after the first filled
						// cell.
						col = 4;
					}
				}
			} else {
				for (col = 3; col >= 0; --col) {
					if (this.currentGrid[this.rotation][row][col] != 0) {
						if (this.getCell(this.pieceCol + col + 1, this.pieceRow
								+ row) != 0) {
							ok = false;
						}
						col = -1;
					}
				}
			}
		}

		return ok;
	}

	private void shiftPiece(int direction) {
		if (direction == 1) {
			--this.pieceCol;
		} else {
			++this.pieceCol;
		}

	}

	/**
	 * Writes the piece into the board: plain cells as pieceType, effect cells as their own code,
	 * and a freeze cell as wall code 8 while its row is recorded for saveFreezeRow.
	 */
	private void stampPiece() {
		for (int row = 0; row < 4; ++row) {
			for (int col = 0; col < 4; ++col) {
				if (this.currentGrid[this.rotation][row][col] == 1) {
					this.setCell(this.pieceCol + col, this.pieceRow + row,
							this.pieceType);
				}

				if (this.currentGrid[this.rotation][row][col] == 17) {
					this.setCell(this.pieceCol + col, this.pieceRow + row, 8);
					this.freezeRow = this.pieceRow + row;
				}

				if (this.currentGrid[this.rotation][row][col] == 11) {
					this.setCell(this.pieceCol + col, this.pieceRow + row, 11);
				}

				if (this.currentGrid[this.rotation][row][col] == 12) {
					this.setCell(this.pieceCol + col, this.pieceRow + row, 12);
				}

				if (this.currentGrid[this.rotation][row][col] == 13) {
					this.setCell(this.pieceCol + col, this.pieceRow + row, 13);
				}

				if (this.currentGrid[this.rotation][row][col] == 14) {
					this.setCell(this.pieceCol + col, this.pieceRow + row, 14);
				}

				if (this.currentGrid[this.rotation][row][col] == 15) {
					this.setCell(this.pieceCol + col, this.pieceRow + row, 15);
				}

				if (this.currentGrid[this.rotation][row][col] == 16) {
					this.setCell(this.pieceCol + col, this.pieceRow + row, 16);
				}
			}
		}

	}

	// cells outside the playfield read as occupied
	private int getCell(int col, int row) {
		// The wall columns 0 and 11 also fall outside the test and read as 1.
		int value = 1;
		if (col > 0 && col < 11 && row >= 0 && row < 20) {
			value = this.board[row][col];
		}

		return value;
	}

	/**
	 * Cells with a negative row or column are skipped, so parts of a piece above the board are
	 * lost when it is stamped; each write marks its row as holding blocks.
	 */
	private void setCell(int col, int row, int value) {
		if (col >= 0 && row >= 0) {
			this.board[row][col] = value;
			this.rowDirty[row] = true;
		}

	}

	private static void drawBackground(Graphics graphics) {
		graphics.drawImage(backgroundImage, 0, 0, 20);
	}

	/**
	 * Redraws the whole screen every play frame: black fill, background, active piece, preview,
	 * effect text, avatars, score bars, then every filled cell of rows 0..18 and columns 1..10.
	 */
	private void drawBoard(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.drawImage(backgroundImage, 0, 0, 20);
		this.drawActivePiece(graphics);
		this.drawNextPreview(graphics);
		this.drawEffectText(graphics);
		this.drawPlayerAvatars(graphics);
		this.drawScoreBars(graphics);

		for (int row = 0; row < 19; ++row) {
			for (int col = 1; col < 11; ++col) {
				// Every filled cell first gets tile value - 1, so a frozen cell (8) shows tile 7;
				// effect codes are then drawn again with tiles 9..14.
				if (this.board[row][col] != 0) {
					drawBlock(boardOffsetX + col * cellSize, boardOffsetY
							+ row * cellSize, graphics,
							this.board[row][col] - 1);
				}

				if (this.board[row][col] == 11) {
					drawBlock(boardOffsetX + col * cellSize, boardOffsetY
							+ row * cellSize, graphics, 9);
				}

				if (this.board[row][col] == 12) {
					drawBlock(boardOffsetX + col * cellSize, boardOffsetY
							+ row * cellSize, graphics, 10);
				}

				if (this.board[row][col] == 13) {
					drawBlock(boardOffsetX + col * cellSize, boardOffsetY
							+ row * cellSize, graphics, 11);
				}

				if (this.board[row][col] == 14) {
					drawBlock(boardOffsetX + col * cellSize, boardOffsetY
							+ row * cellSize, graphics, 12);
				}

				if (this.board[row][col] == 15) {
					drawBlock(boardOffsetX + col * cellSize, boardOffsetY
							+ row * cellSize, graphics, 13);
				}

				if (this.board[row][col] == 16) {
					drawBlock(boardOffsetX + col * cellSize, boardOffsetY
							+ row * cellSize, graphics, 14);
				}

				if (this.board[row][col] == 17) {
					drawBlock(boardOffsetX + col * cellSize, boardOffsetY
							+ row * cellSize, graphics, 7);
				}
			}
		}

		// The bonus label is shown for one frame after a clear.
		if (this.lineBonusPending) {
			this.drawBonusText(graphics, this.clearedRowCount);
			this.lineBonusPending = false;
		}

	}

	/**
	 * Checks up to four rows from startRow, e.g. 16 checks rows 16..18 and 10 checks 10..13; a row
	 * is full when columns 1..10 are all filled and none is a frozen 8.
	 */
	private boolean clearFullRows(int startRow) {
		this.rowsCleared = false;
		// A start at row 0 or above the board checks nothing and returns false.
		if (startRow <= 0) {
			return this.rowsCleared;
		} else {
			int endRow;
			if (startRow + 4 >= 19) {
				endRow = 19;
			} else {
				endRow = startRow + 4;
			}

			for (int row = startRow; row < endRow; ++row) {
				boolean full = true;

				for (int col = 1; col < 11; ++col) {
					if (this.board[row][col] == 0 || this.board[row][col] == 8) {
						full = false;
					}
				}

				if (full) {
					// Marking a cleared row empty is what lets collapseRows move the rows above
					// into it.
					this.rowDirty[row] = false;

					for (int col = 1; col < 11; ++col) {
						// Each effect block in a cleared row fires its effect: 11, 14, 15 and 16
						// send "<*>t 1" to "<*>t 4" to the opponent, 12 arms a local bomb and 13
						// adds 50 points, capped at 300.
						switch (this.board[row][col]) {
						case 11:
							GameCanvas.dispatchMessage("<*>t 1");
							// If an effect text is already showing, this one is queued;
							// effectIndex is only set when nothing is showing.
							if (this.effectVisible) {
								this.queuedEffect = true;
								this.queuedEffectIndex = 0;
							}

							this.effectVisible = true;
							this.effectPending = false;
							this.opponentScoreFlash = true;
							this.effectStartTime = GameCanvas.frame;
							if (this.effectIndex == -1) {
								this.effectIndex = 0;
							}

							this.scoreFlashFrames = 2;
							break;
						case 12:
							this.bombPending = true;
							if (this.effectVisible) {
								this.queuedEffect = true;
								this.queuedEffectIndex = 1;
							}

							this.effectVisible = true;
							this.effectPending = false;
							this.scoreFlash = true;
							this.effectStartTime = GameCanvas.frame;
							if (this.effectIndex == -1) {
								this.effectIndex = 1;
							}

							this.scoreFlashFrames = 2;
							break;
						case 13:
							if (this.effectVisible) {
								this.queuedEffect = true;
								this.queuedEffectIndex = 2;
							}

							this.effectVisible = true;
							this.effectPending = false;
							this.effectStartTime = GameCanvas.frame;
							if (this.effectIndex == -1) {
								this.effectIndex = 2;
							}

							this.myScore += 50;
							if (this.myScore > 300) {
								this.myScore = 300;
							}

							this.scoreFlash = true;
							this.scoreFlashFrames = 2;
							System.out.println("成绩加倍");
							break;
						case 14:
							GameCanvas.dispatchMessage("<*>t 2");
							if (this.effectVisible) {
								this.queuedEffect = true;
								this.queuedEffectIndex = 3;
							}

							this.effectVisible = true;
							this.effectPending = false;
							this.opponentScoreFlash = true;
							this.effectStartTime = GameCanvas.frame;
							this.scoreFlashFrames = 2;
							if (this.effectIndex == -1) {
								this.effectIndex = 3;
							}
							break;
						case 15:
							GameCanvas.dispatchMessage("<*>t 3");
							if (this.effectVisible) {
								this.queuedEffect = true;
								this.queuedEffectIndex = 4;
							}

							this.opponentScoreFlash = true;
							this.effectVisible = true;
							this.effectPending = false;
							this.effectStartTime = GameCanvas.frame;
							if (this.effectIndex == -1) {
								this.effectIndex = 4;
							}

							this.scoreFlashFrames = 2;
							break;
						case 16:
							GameCanvas.dispatchMessage("<*>t 4");
							this.opponentScoreFlash = true;
							if (this.effectVisible) {
								this.queuedEffect = true;
								this.queuedEffectIndex = 5;
							}

							this.effectVisible = true;
							this.effectPending = false;
							this.effectStartTime = GameCanvas.frame;
							if (this.effectIndex == -1) {
								this.effectIndex = 5;
							}

							this.scoreFlashFrames = 2;
						}

						this.board[row][col] = 0;
					}

					this.rowsCleared = true;
				}
			}

			return this.rowsCleared;
		}
	}

	/**
	 * Fills rows from startRow down in a checkerboard: even rows fill the even columns and odd
	 * rows the odd columns, with random types 1..7; row 17, for example, gets columns 1, 3, 5, 7
	 * and 9.
	 */
	private void fillGarbageRows(int startRow) {
		for (int row = startRow; row < 20; ++row) {
			for (int col = 1; col < 11; ++col) {
				if (row % 2 == 0) {
					if (col % 2 == 0) {
						this.setCell(col, row, Math.abs(this.rng.nextInt() % 7) + 1);
					}
				} else if (col % 2 == 1) {
					this.setCell(col, row, Math.abs(this.rng.nextInt() % 7) + 1);
				}
			}
		}

		// The fill reaches row 19 too, so the walls and bottom are written back afterwards.
		for (int row = 0; row < 20; ++row) {
			this.board[row][0] = 8;
			this.board[row][11] = 8;
		}

		for (int col = 0; col < 12; ++col) {
			this.board[19][col] = 8;
		}

	}

	/**
	 * Shifts rows 1..18 up by one, dropping row 0, then fills row 18 with random types and punches
	 * holes at five random columns, which may repeat.
	 */
	private void addGarbageRow() {
		for (int row = 1; row < 19; ++row) {
			for (int col = 0; col < 12; ++col) {
				this.board[row - 1][col] = this.board[row][col];
				this.rowDirty[row] = true;
			}
		}

		int[] holes = new int[5];

		int col;
		for (col = 0; col < holes.length; ++col) {
			holes[col] = Math.abs(this.rng.nextInt() % 11) + 1;
		}

		for (col = 1; col < 11; ++col) {
			this.setCell(col, 18, Math.abs(this.rng.nextInt() % 7) + 1);
		}

		for (col = 0; col < holes.length; ++col) {
			this.setCell(holes[col], 18, 0);
		}

	}

	/**
	 * Scans from row 20 down to minRow and keeps the last row at which the piece cannot fall
	 * further, i.e. the first resting row below the start; e.g. blocked at rows 14..20 from row 3
	 * leaves pieceRow at 14. The next gravity step then lands it.
	 */
	private void hardDrop(int minRow) {
		System.out.println("y = " + this.pieceRow);

		for (int row = 20; row >= minRow; --row) {
			if (!this.canDropFrom(row)) {
				this.pieceRow = row;
			}
		}

	}

	/**
	 * Same lowest-cell test as canDropPiece, but for the piece placed at the given row.
	 */
	private boolean canDropFrom(int row) {
		boolean ok = true;

		for (int col = 0; col < 4; ++col) {
			for (int rowIndex = 3; rowIndex >= 0; --rowIndex) {
				if (this.currentGrid[this.rotation][rowIndex][col] != 1
						&& this.currentGrid[this.rotation][rowIndex][col] != 11
						&& this.currentGrid[this.rotation][rowIndex][col] != 12
						&& this.currentGrid[this.rotation][rowIndex][col] != 13
						&& this.currentGrid[this.rotation][rowIndex][col] != 14
						&& this.currentGrid[this.rotation][rowIndex][col] != 15
						&& this.currentGrid[this.rotation][rowIndex][col] != 16
						&& this.currentGrid[this.rotation][rowIndex][col] != 17) {
					continue;
				}

				if (this.getCell(this.pieceCol + col, row + rowIndex + 1) != 0) {
					ok = false;
				}
				break;
			}
		}

		return ok;
	}

	/**
	 * After a freeze cell lands, turns its whole row into wall cells for 33 frames: the row is
	 * saved to savedRow, written as 8 so pieces rest on it and it cannot clear, and drawn with
	 * tile 7.
	 */
	private void saveFreezeRow(Graphics graphics) {
		if (this.freezeRow != 0 && this.frozen) {
			this.effectPending = true;
			this.effectStartTime = GameCanvas.frame;
			this.effectIndex = 0;
			this.scoreFlash = true;
			this.scoreFlashFrames = 2;
			this.freezeStartTime = GameCanvas.frame;
			// Clearing frozen means later spawns make effect blocks again instead of freeze cells.
			this.frozen = false;
			this.rowRestorePending = true;
			this.restoring = true;

			for (int col = 0; col < this.savedRow.length; ++col) {
				if (col != 0) {
					drawBlock(boardOffsetX + col * cellSize, boardOffsetY
							+ this.freezeRow * cellSize, graphics, 7);
				}

				this.savedRow[col] = this.board[this.freezeRow][col];
				this.board[this.freezeRow][col] = 8;
			}

		}
	}

	/**
	 * Once 33 frames have passed since the freeze began, puts the saved row back and clears any
	 * rows it now completes.
	 */
	private void restoreFreezeRow(Graphics graphics) {
		if (this.restoring && GameCanvas.frame > this.freezeStartTime + 33
				&& this.rowRestorePending) {
			this.rowRestorePending = false;

			// Rows may have moved since the freeze, so the row is found again as the lowest row
			// with an interior 8 above the bottom wall.
			for (int row = 0; row < 20; ++row) {
				for (int col = 0; col < 12; ++col) {
					if (this.board[row][col] == 8 && col != 0
							&& col != 11 && row != 19) {
						System.out.println("i =" + row);
						this.freezeRow = row;
					}
				}
			}

			for (int col = 0; col < this.savedRow.length; ++col) {
				// Empty cells are set to 9 only so the redraw below shows tile 8 there, and are
				// set back to 0 before being stored.
				if (this.savedRow[col] == 0) {
					this.savedRow[col] = 9;
				}

				// The freeze cell itself, saved as 8, becomes a block of the piece that carried
				// it.
				if (this.savedRow[col] == 8) {
					this.savedRow[col] = this.lastPieceType;
				}

				if (col != 0) {
					// Effect codes 11..16 are drawn with value - 2 to reach tiles 9..14; other
					// values use value - 1.
					if (this.savedRow[col] != 11
							&& this.savedRow[col] != 12
							&& this.savedRow[col] != 13
							&& this.savedRow[col] != 14
							&& this.savedRow[col] != 15
							&& this.savedRow[col] != 16) {
						drawBlock(boardOffsetX + col * cellSize,
								boardOffsetY + this.freezeRow * cellSize,
								graphics, this.savedRow[col] - 1);
					} else {
						drawBlock(boardOffsetX + col * cellSize,
								boardOffsetY + this.freezeRow * cellSize,
								graphics, this.savedRow[col] - 2);
					}
				}

				if (this.savedRow[col] == 9) {
					this.savedRow[col] = 0;
				}

				this.board[this.freezeRow][col] = this.savedRow[col];
			}

			if (this.clearFullRows(this.freezeRow)) {
				this.collapseRows(graphics);
			}

			this.freezeRow = 0;
			this.freezeActive = false;
		}
	}

	/**
	 * Scans from row 18 up; a row holding blocks with an empty row below is moved down to the
	 * lowest of up to four empty rows, so one cleared row drops the stack one row, two rows two.
	 */
	private void collapseRows(Graphics graphics) {
		for (int row = 18; row > 0; --row) {
			this.landingRow = 0;
			// The bottom wall row 19 is always marked, which ends the gap run at row 18.
			if (this.rowDirty[row] && !this.rowDirty[row + 1]) {
				this.landingRow = row + 1;
				// The count left after the loop comes from the last row moved, the highest one,
				// and feeds the points in paint.
				this.clearedRowCount = 1;
				if (!this.rowDirty[row + 2]) {
					this.landingRow = row + 2;
					this.clearedRowCount = 2;
					if (!this.rowDirty[row + 3]) {
						this.landingRow = row + 3;
						this.clearedRowCount = 3;
						if (!this.rowDirty[row + 4]) {
							this.landingRow = row + 4;
							this.clearedRowCount = 4;
						}
					}
				}

				for (int col = 1; col < 11; ++col) {
					this.board[this.landingRow][col] = this.board[row][col];
					this.board[row][col] = 0;
				}

				this.rowDirty[row] = false;
				this.rowDirty[this.landingRow] = true;
				this.drawRow(graphics, this.landingRow);
			}
		}

	}

	/**
	 * Draws one board row with the same tile mapping as drawBoard, used for rows that collapseRows
	 * has just moved.
	 */
	private void drawRow(Graphics graphics, int row) {
		for (int col = 1; col < 11; ++col) {
			if (this.board[row][col] != 0) {
				drawBlock(boardOffsetX + col * cellSize, boardOffsetY
						+ row * cellSize, graphics, this.board[row][col] - 1);
			}

			if (this.board[row][col] == 11) {
				drawBlock(boardOffsetX + col * cellSize, boardOffsetY
						+ row * cellSize, graphics, 9);
			}

			if (this.board[row][col] == 12) {
				drawBlock(boardOffsetX + col * cellSize, boardOffsetY
						+ row * cellSize, graphics, 10);
			}

			if (this.board[row][col] == 13) {
				drawBlock(boardOffsetX + col * cellSize, boardOffsetY
						+ row * cellSize, graphics, 11);
			}

			if (this.board[row][col] == 14) {
				drawBlock(boardOffsetX + col * cellSize, boardOffsetY
						+ row * cellSize, graphics, 12);
			}

			if (this.board[row][col] == 15) {
				drawBlock(boardOffsetX + col * cellSize, boardOffsetY
						+ row * cellSize, graphics, 13);
			}

			if (this.board[row][col] == 16) {
				drawBlock(boardOffsetX + col * cellSize, boardOffsetY
						+ row * cellSize, graphics, 14);
			}

			if (this.board[row][col] == 17) {
				drawBlock(boardOffsetX + col * cellSize, boardOffsetY
						+ row * cellSize, graphics, 7);
			}
		}

	}

	/**
	 * Loads the result images on first use, slides the two banners in from opposite sides and
	 * drops the icon 6 pixels per frame for 21 frames, then offers a new game.
	 */
	private void drawEndScreen(Graphics graphics) {
		this.state = 4;
		drawBackground(graphics);
		if (this.winBanner == null) {
			this.winBanner = GameCanvas.createImageFromResource("iwin");
		}

		if (this.loseBanner == null) {
			this.loseBanner = GameCanvas.createImageFromResource("ilose");
		}

		if (this.winIcon == null) {
			this.winIcon = GameCanvas.createImageFromResource("win");
		}

		if (this.loseIcon == null) {
			this.loseIcon = GameCanvas.createImageFromResource("win");
		}

		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		if (this.won) {
			graphics.drawImage(this.winBanner, this.animFrame, 40, 20);
			graphics.drawImage(this.loseBanner, 240 - this.animFrame
					- this.loseBanner.getWidth(), 255 - this.loseBanner.getHeight()
					- 5, 20);
			graphics.setClip(95, this.animFrame * 6, 50, 50);
			graphics.drawImage(this.winIcon, 95, this.animFrame * 6, 20);
			graphics.setClip(0, 0, 240, 320);
		} else {
			graphics.drawImage(this.winBanner, 240 - this.animFrame
					- this.winBanner.getWidth(), 40, 20);
			graphics.drawImage(this.loseBanner, this.animFrame, 255
					- this.loseBanner.getHeight() - 5, 20);
			graphics.setClip(95, this.animFrame * 6, 50, 50);
			graphics.drawImage(this.loseIcon, 45, this.animFrame * 6, 20);
		}

		// After the slide, each paint pauses half a second before the dialog check.
		if (this.animFrame < 20) {
			++this.animFrame;
		} else {
			try {
				Thread.sleep(500L);
			} catch (Exception ex) {
			}

			// The dialog appears once; scoreText from a "<*>score" message, if present, is added
			// to it.
			if (this.showEndPrompt) {
				if (this.scoreText == null) {
					GameCanvas.overlay
							.showDialog("<pmg(c:[\u001bcon]\u518d\u6765|[end]\u7ed3\u675f)>\u662f\u5426\u518d\u73a9\u4e00\u5c40?");
				} else {
					GameCanvas.overlay
							.showDialog(String.valueOf(new StringBuffer(
									"<pmg(c:[\u001bcon]\u518d\u6765|[end]\u7ed3\u675f)>")
									.append(this.scoreText)
									.toString()));
				}

				this.showEndPrompt = false;
			}
		}

	}

	/**
	 * Clamps myScore to 200, then draws each bar by stacking bar tiles down the screen under a
	 * clip whose height is score * 133 / scoreScale with its bottom at y 185, e.g. 100 of 200
	 * shows 66 pixels from y 119.
	 */
	private void drawScoreBars(Graphics graphics) {
		if (this.myScore > 200) {
			this.myScore = 200;
		}

		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		if (this.myScore >= 200) {
			this.myScore = 200;
		}

		graphics.setClip(34, 185 - this.myScore * 133 / this.scoreScale, 8, this.myScore * 133 / this.scoreScale);

		// (320 - 35) / 8 + 1 = 36 tiles, enough to cover the tallest bar.
		for (int row = 0; row < (this.screenHeight - 35) / 8 + 1; ++row) {
			graphics.drawImage(barImage, 34, row * barImage.getHeight(),
					20);
		}

		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.setClip(198, 185 - this.opponentScore * 133 / this.scoreScale, 8, this.opponentScore * 133 / this.scoreScale);

		for (int row = 0; row < (this.screenHeight - 35) / 8 + 1; ++row) {
			graphics.drawImage(barImage, 185, row * barImage.getHeight(),
					20);
		}

		// A changed score is sent to the opponent as "s <score>", which arrives there as "<*>s ".
		if (this.scoreDirty) {
			GameCanvas.dispatchMessage(String.valueOf(new StringBuffer("s ")
					.append(this.myScore).toString()));
			this.scoreDirty = false;
		}

	}

	/**
	 * Draws this player's avatar at x 27 and the opponent's at x 189 once each has a name; a
	 * pending flash shifts it left by scoreFlashFrames pixels for one paint.
	 */
	private void drawPlayerAvatars(Graphics graphics) {
		if (this.playerNames[0] != null) {
			if (!this.scoreFlash) {
				GameCanvas.drawLargeIcon(graphics, 27, 20, this.avatarIds[0]);
			} else {
				if (this.scoreFlashFrames > 0) {
					GameCanvas.drawLargeIcon(graphics, 27 - this.scoreFlashFrames,
							20, this.avatarIds[0]);
					--this.scoreFlashFrames;
				}

				this.scoreFlash = false;
			}
		}

		if (this.playerNames[1] != null) {
			if (!this.opponentScoreFlash) {
				GameCanvas.drawLargeIcon(graphics, 189, 20, this.avatarIds[1]);
			} else {
				if (this.scoreFlashFrames > 0) {
					GameCanvas.drawLargeIcon(graphics, 189 - this.scoreFlashFrames,
							20, this.avatarIds[1]);
					--this.scoreFlashFrames;
				}

				this.opponentScoreFlash = false;
			}
		}

	}

	/**
	 * Handles "<*>3r": empties rows 16..18, firing any effect blocks in them, and marks the rows
	 * empty so collapseRows drops the stack three rows.
	 */
	private void triggerRowEffects() {
		this.rowDirty[16] = false;
		this.rowDirty[17] = false;
		this.rowDirty[18] = false;

		for (int row = 16; row < 19; ++row) {
			for (int col = 1; col < 11; ++col) {
				switch (this.board[row][col]) {
				case 11:
					GameCanvas.dispatchMessage("<*>t 1");
					if (this.effectVisible) {
						this.queuedEffect = true;
						this.queuedEffectIndex = 0;
					}

					this.effectVisible = true;
					this.effectPending = false;
					this.opponentScoreFlash = true;
					this.effectStartTime = GameCanvas.frame;
					if (this.effectIndex == -1) {
						this.effectIndex = 0;
					}

					this.scoreFlashFrames = 2;
					break;
				case 12:
					this.bombPending = true;
					if (this.effectVisible) {
						this.queuedEffect = true;
						this.queuedEffectIndex = 1;
					}

					this.effectVisible = true;
					this.effectPending = false;
					this.scoreFlash = true;
					this.effectStartTime = GameCanvas.frame;
					if (this.effectIndex == -1) {
						this.effectIndex = 1;
					}

					this.scoreFlashFrames = 2;
					break;
				case 13:
					if (this.effectVisible) {
						this.queuedEffect = true;
						this.queuedEffectIndex = 2;
					}

					this.effectVisible = true;
					this.effectPending = false;
					this.effectStartTime = GameCanvas.frame;
					if (this.effectIndex == -1) {
						this.effectIndex = 2;
					}

					this.myScore += 50;
					if (this.myScore > 300) {
						this.myScore = 300;
					}

					this.scoreFlash = true;
					this.scoreFlashFrames = 2;
					System.out.println("成绩加倍");
					break;
				case 14:
					GameCanvas.dispatchMessage("<*>t 2");
					if (this.effectVisible) {
						this.queuedEffect = true;
						this.queuedEffectIndex = 3;
					}

					this.effectVisible = true;
					this.effectPending = false;
					this.opponentScoreFlash = true;
					this.effectStartTime = GameCanvas.frame;
					this.scoreFlashFrames = 2;
					if (this.effectIndex == -1) {
						this.effectIndex = 3;
					}
					break;
				case 15:
					GameCanvas.dispatchMessage("<*>t 3");
					if (this.effectVisible) {
						this.queuedEffect = true;
						this.queuedEffectIndex = 4;
					}

					this.opponentScoreFlash = true;
					this.effectVisible = true;
					this.effectPending = false;
					this.effectStartTime = GameCanvas.frame;
					if (this.effectIndex == -1) {
						this.effectIndex = 4;
					}

					this.scoreFlashFrames = 2;
					break;
				case 16:
					GameCanvas.dispatchMessage("<*>t 4");
					this.opponentScoreFlash = true;
					if (this.effectVisible) {
						this.queuedEffect = true;
						this.queuedEffectIndex = 5;
					}

					this.effectVisible = true;
					this.effectPending = false;
					this.effectStartTime = GameCanvas.frame;
					if (this.effectIndex == -1) {
						this.effectIndex = 5;
					}

					this.scoreFlashFrames = 2;
				}

				this.board[row][col] = 0;
			}
		}

	}

	/**
	 * Shows an effect received from the opponent (effectPending) at the bottom, or one this side
	 * triggered (effectVisible) both near the last bonus label and at the bottom; each lasts 11
	 * frames.
	 */
	private void drawEffectText(Graphics graphics) {
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		if (this.effectPending && !this.effectVisible) {
			if (GameCanvas.frame < this.effectStartTime + 11) {
				graphics.setColor(0);
				graphics.drawString(
						this.myEffectNames[this.effectIndex],
						42 + this.effectTextOffset, 284, 20);
			} else {
				graphics.setColor(128, 0, 0);
				graphics.setClip(0, 0, 240, 320);
				this.effectPending = false;
				this.effectIndex = -1;
			}
		}

		if (this.effectVisible && !this.effectPending) {
			if (GameCanvas.frame < this.effectStartTime + 11) {
				graphics.setColor(16777215);
				graphics.drawString(
						this.opponentEffectNames[this.effectIndex], 54,
						this.bonusTextY - 20, 20);
				graphics.setColor(0);
				graphics.drawString(this.effectNames[this.effectIndex],
						42 + this.effectTextOffset, 284, 20);
			} else if (this.queuedEffect) {
				this.effectVisible = true;
				this.effectIndex = this.queuedEffectIndex;
				this.effectStartTime = GameCanvas.frame;
				this.queuedEffect = false;
			} else {
				graphics.setColor(128, 0, 0);
				graphics.setClip(0, 0, 240, 320);
				this.effectVisible = false;
				this.effectIndex = -1;
			}
		}

	}

	/**
	 * Writes "+N" with the points for rowCount 25 pixels above the highest filled cell, e.g. "+26"
	 * for two rows, and keeps that row's y so drawEffectText can place text near it.
	 */
	private void drawBonusText(Graphics graphics, int rowCount) {
		String text = "";
		switch (rowCount) {
		case 1:
			text = String.valueOf(10);
			break;
		case 2:
			text = String.valueOf(26);
			break;
		case 3:
			text = String.valueOf(39);
			break;
		case 4:
			text = String.valueOf(52);
		}

		for (int row = 0; row < 20; ++row) {
			for (int col = 0; col < 12; ++col) {
				if (this.board[row][col] != 0 && this.board[row][col] != 8) {
					graphics.setColor(16777215);
					graphics.drawString(String.valueOf(new StringBuffer("+")
							.append(text).toString()), 80, boardOffsetY + row
							* cellSize - 25, 20);
					this.bonusTextY = boardOffsetY + row * cellSize;
					return;
				}
			}
		}

	}

	/**
	 * While no opponent has joined, draws two centred lines of text on white boxes just above and
	 * below y 160.
	 */
	private void drawWaitingMessage(Graphics graphics) {
		if (this.playerNames[1] == null) {
			this.waitingText = "\u8bf7\u7b49\u5f85\u522b\u7684\u670b\u53cb\u52a0\u5165\u6e38\u620f";
			graphics.setColor(16777215);
			graphics.fillRect(120 - GameCanvas.font.stringWidth(this.waitingText) / 2, 160 - GameCanvas.fontHeight, GameCanvas.font.stringWidth(this.waitingText), GameCanvas.fontHeight);
			graphics.setColor(0);
			graphics.drawString(this.waitingText, 120 - GameCanvas.font.stringWidth(this.waitingText) / 2, 160 - GameCanvas.fontHeight, 20);
			this.waitingText = "\u6309\u5de6\u952e\u5c0f\u83dc\u5355\u53ef\u8fb9\u6253\u8fb9\u804a";
			graphics.setColor(16777215);
			graphics.fillRect(120 - GameCanvas.font.stringWidth(this.waitingText) / 2, 160, GameCanvas.font.stringWidth(this.waitingText), GameCanvas.fontHeight);
			graphics.setColor(0);
			graphics.drawString(this.waitingText, 120 - GameCanvas.font.stringWidth(this.waitingText) / 2, 160, 20);
		}

	}

	/**
	 * Clears up to ten filled cells, scanning from the top row left to right and marking each with
	 * tile 8; the row of the ninth cleared cell becomes the new rowsToGo, one more if that row
	 * holds any empty or wall cell, and is sent to the opponent.
	 */
	private void detonateBomb(Graphics graphics) {
		if (this.bombPending) {
			System.out.println("bomb.................");
			this.bombPending = false;
			int count = 0;

			for (int row = 0; row < 20; ++row) {
				for (int col = 0; col < 12; ++col) {
					if (this.board[row][col] != 0 && this.board[row][col] != 8 && count < 10) {
						this.board[row][col] = 0;
						drawBlock(boardOffsetX + col * cellSize, boardOffsetY + row * cellSize, graphics, 8);
						++count;
						if (count == 9) {
							this.rowsToGo = row;

							for (int scan = 0; scan < 12; ++scan) {
								if (this.board[row][scan] == 0 || this.board[row][scan] == 8) {
									++this.rowsToGo;
									break;
								}
							}

							GameCanvas.dispatchMessage(String.valueOf(new StringBuffer("<*> map:").append(this.rowsToGo).toString()));
						}
					}
				}
			}

			this.scoreDirty = true;
		}

	}

	/**
	 * Reads this player's avatar, name and score scale from a space-separated status in the same
	 * layout as a "<*>1" message: field 1 avatar code, field 2 name, field 3 scale.
	 */
	public final void setSelfInfo(String status) {
		Vector parts = new Vector();
		int start = 0;

		for (int index = 0; index < status.length(); ++index) {
			if (status.charAt(index) == 32) {
				parts.addElement(status.substring(start, index));
				start = index + 1;
			}
		}

		parts.addElement(status.substring(start));
		// As in the opponent's case, "23" becomes 2 * 9 + 3 = 21.
		this.avatarIds[0] = Integer.parseInt(String.valueOf(parts.elementAt(1))
				.substring(0, 1))
				* 9 + Integer.parseInt(String.valueOf(parts.elementAt(1))
				.substring(1));
		this.playerNames[0] = String.valueOf(parts.elementAt(2));
		int scale = Integer.parseInt(String.valueOf(parts.elementAt(3)));
		if (scale > 0) {
			this.scoreScale = scale;
		}
	}
}
