/*
 * Runs one two-player mahjong table on a 240 by 320 canvas. processMessages passes each queued
 * server line to handleMessage, which rebuilds the hand, discard rows, melds, offered actions,
 * clocks and end-of-round text. handleKey and handlePointer turn the current selection or offered
 * action into an outgoing line through GameCanvas.dispatchMessage. paint draws the table and also
 * advances the clocks, the intro slide, the win banner and any tile in flight. Tiles are single
 * chars that tileIndex maps to cells of a 16 by 30 sprite sheet. A discard first flies through
 * selfTileset or peerTileset and joins its row only when applyPendingTile lands it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MahjongScreen implements GameScreen {

	/**
	 * Frame counter for the opponent intro slide (0 to 29) and, from 40 upward, the win banner;
	 * paint increments it in both ranges and leaves it alone between 30 and 39.
	 */
	public int animFrame;
	/**
	 * Width of the opponent name plus 16 for the face icon, used to size the intro slide.
	 */
	public int bubbleWidth;
	/**
	 * Count of face-down tiles drawn for the opponent; reset to 13, then reduced by the tiles
	 * counted in peerMeldSets.
	 */
	public int peerHandCount;
	/**
	 * Selects the win banner: odd values load "zm", even values load "fp", and values below 3
	 * place it at the bottom edge.
	 */
	public int animType = 0;
	/**
	 * Left edge of the scrolling tip; starts off-screen right at 240 and moves 5 pixels left per
	 * painted frame.
	 */
	public int tipX = 240;
	/**
	 * Own turn countdown drawn beside the hand; -1 hides it, and paint lowers it once every 6
	 * canvas frames.
	 */
	public int selfTimer;
	/**
	 * Opponent turn countdown drawn near the top left, with the same -1 and per-6-frames rules as
	 * selfTimer.
	 */
	public int peerTimer;
	/**
	 * Round phase: 0 in play, -2 while an 's' status text is up, 1 after an 'n' or 't' end, -1
	 * after a 'z' end; 1 and -1 stop game input.
	 */
	public int phase;
	/**
	 * 100 paints the waiting table and any other value paints the live table; a "<*>1" line naming
	 * an opponent sets 0.
	 */
	public int screenState;
	/**
	 * Countdown before pendingMessage is shown; see processMessages.
	 */
	public int messageTimer;
	/**
	 * Number appended to the next outgoing action, set by an '=' line; the paths that append it
	 * reset it to -1 right after.
	 */
	public int pendingValue = -1;
	/**
	 * Set once the drawn tile is taken through action slot 2 or a "<*>5" line; the next action or
	 * discard then carries the "m" prefix and clears it.
	 */
	public boolean drawTaken;
	public String selfName;
	public String selfFaceCode;
	public String peerName;
	public String peerFaceCode;
	/**
	 * Own concealed tiles as chars, re-sorted by sortString after each local discard.
	 */
	public String handString;
	/**
	 * Text drawn as tiles in the opponent row, replacing the face-down tiles there.
	 */
	public String message;
	/**
	 * Score text from a "<*>score " line, appended to end-of-round dialogs; cleared by "<*>1".
	 */
	private String score;
	/**
	 * Dialog text queued for GameCanvas.overlay.showDialog after the delay in processMessages.
	 */
	public String pendingMessage;
	public String waitText = null;

	/**
	 * Tile in the separate drawn slot at x 224; 0 means none.
	 */
	public char drawnTile;
	/**
	 * Opponent drawn slot at the top left: while phase is negative it shows face up only for a
	 * value above 64, and in other phases any nonzero value draws a tile back.
	 */
	public char peerDrawnTile;
	/**
	 * Four meld groups filled by splitFields; drawMeld shows how each slot is drawn.
	 */
	public String[] selfMeldSets;
	public String[] peerMeldSets;
	// moving tile: [tile, destination, steps left, x, y, target x, target y]
	public char selfTileset[];
	/**
	 * Opponent-side flight in the same seven-slot layout as selfTileset, landing at destination 1
	 * or 3.
	 */
	public char peerTileset[];

	/**
	 * Two rows of own discards: row 0 fills to 10, then row 1 takes the rest.
	 */
	public String[] selfDiscards;
	/**
	 * Two rows of opponent discards, split at 10 the same way.
	 */
	public String[] peerDiscards;
	/**
	 * Tile strings listed in the numbered picker; non-null makes the picker visible and routes
	 * number keys and taps to it.
	 */
	public String[] pendingChoices;
	/**
	 * Message sent for the picker entry at the same index.
	 */
	public String choiceKeys[];
	/**
	 * Offered actions indexed by actionCodes; each entry is the raw action string starting with
	 * that code, and null slots are hidden.
	 */
	public String[] actionButtons;

/**
 * Width of one sheet cell, used in tile and layout math; hand and discard coordinates also use the
 * literal 16 beside it.
 */
private int tileWidth = 16;
/**
 * Slot order for actionButtons: UP, LEFT, FIRE, DOWN and RIGHT act on slots 0 to 4, and button
 * sprites use the same index.
 */
public final static char[] actionCodes = { 'g', 'c', 'm', 'h', 'p' };


/**
 * Images are loaded from resources on first use by the draw helpers, except the background, which
 * is composed once into backBuffer.
 */
public Image backBuffer;
public Image digitImage;
public Image winImage;
/**
 * Cell height of the tile sheet, used for clipping and separator placement.
 */
private int tileHeight = 30;
public Image winTypeImage;
public Image buttonImage;
public Image cardImage;
public Image trimImage;
/**
 * Selected hand index: -2 none, 0 to length-1 a hand tile, 13 the drawn slot.
 */
public static int selectedTile;
public Image clockImage;
/**
 * Queue of tip strings; paint scrolls the head and removes it once it has left the screen.
 */
public Vector tips = new Vector();

    public MahjongScreen()
    {
        // Starts on the waiting table until a "<*>1" line names an opponent.
        screenState = 100;
    }

    /**
     * Expects the player face code to start at index 13 and run to the next space; the name is
     * everything after the space that follows. If no space follows index 13, indexOf gives -1 and
     * substring throws.
     */
    public final void parseGameInfo(String s)
    {
        int i = s.indexOf(" ", 13);
        selfFaceCode = s.substring(13, i);
        selfName = s.substring(s.indexOf(" ", i + 1) + 1);
        // Resets the per-round view; the empty discard rows let later length checks and appends
        // run before any discard line arrives.
        animFrame = 0;
        selectedTile = -2;
        selfTimer = -1;
        peerTimer = -1;
        selfDiscards = new String[2];
        selfDiscards[0] = "";
        selfDiscards[1] = "";
        peerDiscards = new String[2];
        peerDiscards[0] = "";
        peerDiscards[1] = "";
        phase = 0;
    }

    /**
     * Returns the key code itself once the round has ended (phase 1 or -1); during a round every
     * key is taken here and -1000 returned, so none stays in GameCanvas.keyCode. Offered actions
     * are checked before hand navigation, so LEFT, RIGHT and FIRE trigger an action instead of
     * moving the selection.
     */
    public final int handleKey(int keyCode)
    {
        // Key code -6 opens the in-game menu in any phase and is consumed.
        if(keyCode == -6)
        {
            GameCanvas.overlay.showMenu(GameCanvas.getRecord("gameS1"), true);
            return -1000;
        }
        if(phase == 1 || phase == -1)
            return keyCode;
        // Each game action used below maps to one actionCodes slot.
        int gameAction = GameCanvas.instance.getGameAction(keyCode);
        int k;
        // Number keys pick picker entries: KEY_NUM1 gives index 0, so with 3 entries keys 1 to 3
        // are accepted and any other key falls through.
        if(pendingChoices != null && (k = keyCode - Canvas.KEY_NUM1) >= 0 && k < pendingChoices.length)
        {
            // pendingValue rides on one message only and is reset once appended.
            if(pendingValue == -1)
                GameCanvas.dispatchMessage(choiceKeys[k]);
            else
            {
                GameCanvas.dispatchMessage((new StringBuffer(String.valueOf(choiceKeys[k])))
                        .append(pendingValue).toString());
                pendingValue = -1;
            }
            pendingChoices = null;
            return -1000;
        }
        if(actionButtons != null)
        {
            // UP sends the slot 0 action; with drawTaken set it goes out as "m\ng" so the taken
            // tile goes with it.
            if(actionButtons[0] != null && gameAction == Canvas.UP)
            {
                if(drawTaken)
                {
                    if(pendingValue == -1)
                        GameCanvas.dispatchMessage("m\ng");
                    else
                    {
                        GameCanvas.dispatchMessage((new StringBuffer("m\ng")).append(
                                pendingValue).toString());
                        pendingValue = -1;
                    }
                    drawTaken = false;
                } else
                if(pendingValue == -1)
                    GameCanvas.dispatchMessage("g");
                else
                {
                    GameCanvas.dispatchMessage((new StringBuffer("g")).append(
                            pendingValue).toString());
                    pendingValue = -1;
                }
                // Clearing actionButtons hides every other offer too, until new actions arrive.
                actionButtons = null;
                selfTimer = -1;
                return -1000;
            }
            if(actionButtons[1] != null && gameAction == Canvas.LEFT)
            {
                // A slot 1 string is its code followed by 3-char options, so 5 or more chars means
                // several and a picker opens. Example: "cABCBCD" gives 7 / 3 = 2 entries "ABC" and
                // "BCD" with keys "c2ABC" and "c2BCD". A single option such as "cABC" is sent
                // straight as "c2ABC".
                if(actionButtons[1].length() >= 5)
                {
                    pendingChoices = new String[actionButtons[1].length() / 3];
                    choiceKeys = new String[pendingChoices.length];
                    for(int l = 0; l < pendingChoices.length; l++)
                    {
                        pendingChoices[l] = actionButtons[1].substring(1 + l * 3, 4 + l * 3);
                        choiceKeys[l] = (new StringBuffer("c2")).append(pendingChoices[l]).toString();
                    }

                } else
                {
                    if(pendingValue == -1)
                        GameCanvas.dispatchMessage((new StringBuffer("c2"))
                                .append(actionButtons[1].substring(1)).toString());
                    else
                    {
                        GameCanvas.dispatchMessage((new StringBuffer("c2"))
                                .append(actionButtons[1].substring(1)).append(pendingValue).toString());
                        pendingValue = -1;
                    }
                    // The clock stops only when something is sent; opening the picker leaves it
                    // running.
                    selfTimer = -1;
                }
                actionButtons = null;
                return -1000;
            }
            // Char 1 is the tile to treat as drawn, and each later char is a single action code
            // re-offered through addAction. The selection jumps to slot 13 with drawTaken set, so
            // the next send carries the "m" prefix.
            if(actionButtons[2] != null && gameAction == Canvas.FIRE)
            {
                String s = actionButtons[2];
                drawnTile = s.charAt(1);
                drawTaken = true;
                actionButtons = null;
                for(int i1 = 2; i1 < s.length(); i1++)
                    addAction((new StringBuffer()).append(s.charAt(i1)).toString());

                selectedTile = 13;
                return -1000;
            }
            // DOWN mirrors UP for slot 3, with "h" in place of "g".
            if(actionButtons[3] != null && gameAction == Canvas.DOWN)
            {
                if(drawTaken)
                {
                    if(pendingValue == -1)
                        GameCanvas.dispatchMessage("m\nh");
                    else
                    {
                        GameCanvas.dispatchMessage((new StringBuffer("m\nh")).append(
                                pendingValue).toString());
                        pendingValue = -1;
                    }
                    drawTaken = false;
                } else
                if(pendingValue == -1)
                    GameCanvas.dispatchMessage("h");
                else
                {
                    GameCanvas.dispatchMessage((new StringBuffer("h")).append(
                            pendingValue).toString());
                    pendingValue = -1;
                }
                actionButtons = null;
                selfTimer = -1;
                return -1000;
            }
            // RIGHT sends slot 4, which never takes the "m" prefix.
            if(actionButtons[4] != null && gameAction == Canvas.RIGHT)
            {
                if(pendingValue == -1)
                    GameCanvas.dispatchMessage("p");
                else
                {
                    GameCanvas.dispatchMessage((new StringBuffer("p")).append(
                            pendingValue).toString());
                    pendingValue = -1;
                }
                actionButtons = null;
                selfTimer = -1;
                return -1000;
            }
        }
        // Hand navigation and discard need an active selection, which an 'i' line, the slot 2
        // action or "<*>5" sets to 13.
        if(selectedTile >= 0)
        {
            if(gameAction == Canvas.LEFT)
            {
                int j1;
            	// Order runs 0 to length-1, then 13, and wraps. Example: with 10 tiles, LEFT from
            	// 13 goes to 9, and LEFT from 0 gives -1, which wraps to 13.
            	if(selectedTile == 13)
                    j1 = handString.length() - 1;
                else
                    j1 = selectedTile - 1;
                selectedTile = j1;
                if(selectedTile < 0)
                    selectedTile = 13;
                return -1000;
            }
            if(gameAction == Canvas.RIGHT)
            {
                int j1;
            	// RIGHT from the last hand tile jumps to 13, and from 13 goes to 14, which wraps
            	// to 0.
            	if(selectedTile == handString.length() - 1)
                    j1 = 13;
                else
                    j1 = selectedTile + 1;
                selectedTile = j1;
                if(selectedTile > 13)
                    selectedTile = 0;
                return -1000;
            }
            // With drawTaken set, the index is prefixed with "m" and a newline, and a pendingValue
            // goes between them. Example: pendingValue 2 and tile 5 send "m2\n5".
            if(gameAction == Canvas.FIRE)
            {
            	if(drawTaken)
                {
                    if(pendingValue == -1)
                        GameCanvas.dispatchMessage((new StringBuffer("m\n"))
                                .append(selectedTile).toString());
                    else
                    {
                        GameCanvas.dispatchMessage((new StringBuffer("m")).append(pendingValue).append("\n")
                                .append(selectedTile).toString());
                        pendingValue = -1;
                    }
                    drawTaken = false;
                } else
                {
                    // Without drawTaken only the index goes out in decimal, e.g. "5", and
                    // pendingValue is neither sent nor cleared.
                    GameCanvas.dispatchMessage((new StringBuffer()).append(selectedTile).toString());
                }
                // A flight still moving is landed first, so its tile reaches its row before the
                // new flight replaces it.
                if(selfTileset != null)
                    applyPendingTile(selfTileset[0], selfTileset[1]);
                // New flight to destination 0, the own discard rows, over 4 painted frames.
                selfTileset = new char[7];
                selfTileset[1] = 0;
                selfTileset[2] = 4;
                if(selectedTile == 13)
                {
                    // Discarding from the drawn slot starts the flight at 224,259 and leaves
                    // handString unchanged.
                    selfTileset[0] = drawnTile;
                    selfTileset[3] = 224;
                    selfTileset[4] = 259;
                } else
                {
                    selfTileset[0] = handString.charAt(selectedTile);
                    // Start x counts back from 240 by the tile's distance from the end: with 13
                    // tiles, index 12 starts at 224 and index 0 at 32.
                    selfTileset[3] = (char)(240 - (handString.length() - selectedTile) * 16);
                    selfTileset[4] = 290;
                    // The discarded char is cut out and drawnTile appended, then the string is
                    // re-sorted, so the drawn tile joins the hand. Example: "ABCD" discarding
                    // index 1 with drawn 'E' gives "ACDE".
                    if(selectedTile == handString.length() - 1)
                        handString = (new StringBuffer(String.valueOf(handString.substring(0, selectedTile)))).append(drawnTile).toString();
                    else
                        handString = (new StringBuffer(String.valueOf(handString.substring(0, selectedTile)))).append(handString.substring(selectedTile + 1)).append(drawnTile).toString();
                    handString = sortString(handString);
                }
                // Target is the next free cell of row 0 while it holds fewer than 10, else of row
                // 1: x = 10 + 16 * row length and y 214 or 237, where paint draws the rows.
                // Example: 3 tiles in row 0 give 58,214.
                if(selfDiscards[0].length() < 10)
                {
                    selfTileset[5] = (char)(10 + selfDiscards[0].length() * 16);
                    selfTileset[6] = 214;
                } else
                {
                    selfTileset[5] = (char)(10 + selfDiscards[1].length() * 16);
                    selfTileset[6] = 237;
                }
                // The turn passes: selection cleared, own clock off, opponent clock started at 30.
                selectedTile = -2;
                peerTimer = 30;
                selfTimer = -1;
                actionButtons = null;
                drawnTile = 0;
                return -1000;
            }
        }
        return -1000;
    }

    /**
     * Mirrors handleKey for taps, checked in the same order: menu corner, ended round, picker,
     * action buttons, then hand tiles. Every return path first resets GameCanvas.pointerX and
     * pointerY to -1, so each tap is handled once.
     */
    public final void handlePointer(int x, int y)
    {
        // The 12 by 14 corner at the bottom left opens the menu, like key -6.
        if(x >= 0 && x <= 12 && y >= 306 && y <= 320)
        {
            GameCanvas.overlay.showMenu(GameCanvas.getRecord("gameS1"), true);
            GameCanvas.pointerY = -1;
            GameCanvas.pointerX = -1;
            return;
        }
        if(phase == 1 || phase == -1)
        {
            GameCanvas.pointerY = -1;
            GameCanvas.pointerX = -1;
            return;
        }
        if(pendingChoices != null)
        {
            int picked = -1;
            // Picker rows are 23 pixels tall and centred in 320. Example: 3 entries give top (320
            // - 69) / 2 = 125 and rows 125-147, 148-170 and 171-193.
            int pickerTop = (320 - 23 * pendingChoices.length) / 2;
            // x 90 to 150 is the white panel that paint draws; a tap outside every row falls
            // through to the checks below with the picker still open.
            if(x >= 90 && x <= 150)
                for(int l3 = 0; l3 < pendingChoices.length; l3++)
                    if(y >= pickerTop + l3 * 23 && y < pickerTop + (l3 + 1) * 23)
                        picked = l3;

            if(picked >= 0 && picked < pendingChoices.length)
            {
                if(pendingValue == -1)
                    GameCanvas.dispatchMessage(choiceKeys[picked]);
                else
                {
                    GameCanvas.dispatchMessage((new StringBuffer(String.valueOf(choiceKeys[picked])))
                            .append(pendingValue).toString());
                    pendingValue = -1;
                }
                pendingChoices = null;
                GameCanvas.pointerY = -1;
                GameCanvas.pointerX = -1;
                return;
            }
        }
        if(actionButtons != null)
        {
            // Button hit boxes are 22 x 14 at x = 48*slot + 12 (12, 60, 108, 156, 204), the same
            // places paint draws them with drawActionButton.
            if(actionButtons[0] != null && x >= 12 && x <= 34 && y >= 306 && y <= 320)
            {
                if(drawTaken)
                {
                    if(pendingValue == -1)
                        GameCanvas.dispatchMessage("m\ng");
                    else
                    {
                        GameCanvas.dispatchMessage((new StringBuffer("m\ng")).append(
                                pendingValue).toString());
                        pendingValue = -1;
                    }
                    drawTaken = false;
                } else
                if(pendingValue == -1)
                    GameCanvas.dispatchMessage("g");
                else
                {
                    GameCanvas.dispatchMessage((new StringBuffer("g")).append(
                            pendingValue).toString());
                    pendingValue = -1;
                }
                actionButtons = null;
                selfTimer = -1;
                GameCanvas.pointerY = -1;
                GameCanvas.pointerX = -1;
                return;
            }
            if(actionButtons[1] != null && x >= 60 && x <= 82 && y >= 306 && y <= 320)
            {
                if(actionButtons[1].length() >= 5)
                {
                    pendingChoices = new String[actionButtons[1].length() / 3];
                    choiceKeys = new String[pendingChoices.length];
                    for(int k1 = 0; k1 < pendingChoices.length; k1++)
                    {
                        pendingChoices[k1] = actionButtons[1].substring(1 + k1 * 3, 4 + k1 * 3);
                        choiceKeys[k1] = (new StringBuffer("c2")).append(pendingChoices[k1]).toString();
                    }

                } else
                {
                    if(pendingValue == -1)
                        GameCanvas.dispatchMessage((new StringBuffer("c2"))
                                .append(actionButtons[1].substring(1)).toString());
                    else
                    {
                        GameCanvas.dispatchMessage((new StringBuffer("c2"))
                                .append(actionButtons[1].substring(1)).append(pendingValue).toString());
                        pendingValue = -1;
                    }
                    selfTimer = -1;
                }
                actionButtons = null;
                GameCanvas.pointerY = -1;
                GameCanvas.pointerX = -1;
                return;
            }
            // Slot 2 also accepts a tap on the drawn slot at x 224 to 240, y 278 to 310.
            if(actionButtons[2] != null && ((x >= 108 && x <= 130 && y >= 306 && y <= 320) || (x >= 224 && x <= 240 && y >= 278 && y <= 310)))
            {
                String s = actionButtons[2];
                drawnTile = s.charAt(1);
                drawTaken = true;
                actionButtons = null;
                for(int l1 = 2; l1 < s.length(); l1++)
                    addAction((new StringBuffer()).append(s.charAt(l1)).toString());

                selectedTile = 13;
                GameCanvas.pointerY = -1;
                GameCanvas.pointerX = -1;
                return;
            }
            if(actionButtons[3] != null && x >= 156 && x <= 178 && y >= 306 && y <= 320)
            {
                if(drawTaken)
                {
                    if(pendingValue == -1)
                        GameCanvas.dispatchMessage("m\nh");
                    else
                    {
                        GameCanvas.dispatchMessage((new StringBuffer("m\nh")).append(
                                pendingValue).toString());
                        pendingValue = -1;
                    }
                    drawTaken = false;
                } else
                if(pendingValue == -1)
                    GameCanvas.dispatchMessage("h");
                else
                {
                    GameCanvas.dispatchMessage((new StringBuffer("h")).append(
                            pendingValue).toString());
                    pendingValue = -1;
                }
                actionButtons = null;
                selfTimer = -1;
                GameCanvas.pointerY = -1;
                GameCanvas.pointerX = -1;
                return;
            }
            if(actionButtons[4] != null && x >= 204 && x <= 226 && y >= 306 && y <= 320)
            {
                if(pendingValue == -1)
                    GameCanvas.dispatchMessage("p");
                else
                {
                    GameCanvas.dispatchMessage((new StringBuffer("p")).append(
                            pendingValue).toString());
                    pendingValue = -1;
                }
                actionButtons = null;
                selfTimer = -1;
                GameCanvas.pointerY = -1;
                GameCanvas.pointerX = -1;
                return;
            }
        }
        if(selectedTile >= 0)
        {
        	// a tap on a tile other than the selected one moves the selection
        	if(selectedTile != (x >= 240 - tileWidth && x <= 240 ? 13 : (x - (220 - 16 * handString.length())) / tileWidth))
            {
                if(y >= 278 && y <= 310)
                {
                    // The hand spans 220 - 16 * length up to 219. Example: 13 tiles start at 12,
                    // so x = 50 gives (50 - 12) / 16 = 2. A tap between 220 and 223 changes
                    // nothing.
                    if(x >= 220 - tileWidth * handString.length() && x < 220)
                        selectedTile = (x - (220 - 16 * handString.length())) / tileWidth;
                    else
                    	 if(x >= 224 && x <= 240)
                        selectedTile = 13;
                    GameCanvas.pointerY = -1;
                    GameCanvas.pointerX = -1;
                    return;
                }
            } else
            if(y >= 274 && y <= 306)
            {
                // Reached when the tap lands on the already-selected tile, which drawTileRow
                // raises by 4 pixels; hence the band 274..306.
                if(drawTaken)
                {
                    if(pendingValue == -1)
                        GameCanvas.dispatchMessage((new StringBuffer("m\n"))
                                .append(selectedTile).toString());
                    else
                    {
                        GameCanvas.dispatchMessage((new StringBuffer("m")).append(pendingValue).append("\n")
                                .append(selectedTile).toString());
                        pendingValue = -1;
                    }
                    drawTaken = false;
                } else
                {
                    GameCanvas.dispatchMessage((new StringBuffer()).append(selectedTile).toString());
                }
                if(selfTileset != null)
                    applyPendingTile(selfTileset[0], selfTileset[1]);
                selfTileset = new char[7];
                selfTileset[1] = 0;
                selfTileset[2] = 4;
                if(selectedTile == 13)
                {
                    selfTileset[0] = drawnTile;
                    selfTileset[3] = 224;
                    selfTileset[4] = 259;
                } else
                {
                    selfTileset[0] = handString.charAt(selectedTile);
                    selfTileset[3] = (char)(240 - (handString.length() - selectedTile) * 16);
                    selfTileset[4] = 290;
                    if(selectedTile == handString.length() - 1)
                        handString = (new StringBuffer(String.valueOf(handString.substring(0, selectedTile)))).append(drawnTile).toString();
                    else
                        handString = (new StringBuffer(String.valueOf(handString.substring(0, selectedTile)))).append(handString.substring(selectedTile + 1)).append(drawnTile).toString();
                    handString = sortString(handString);
                }
                if(selfDiscards[0].length() < 10)
                {
                    selfTileset[5] = (char)(10 + selfDiscards[0].length() * 16);
                    selfTileset[6] = 214;
                } else
                {
                    selfTileset[5] = (char)(10 + selfDiscards[1].length() * 16);
                    selfTileset[6] = 237;
                }
                selectedTile = -2;
                peerTimer = 30;
                selfTimer = -1;
                actionButtons = null;
                drawnTile = 0;
                GameCanvas.pointerY = -1;
                GameCanvas.pointerX = -1;
                return;
            }
        }
        // Taps that match nothing are still consumed.
        GameCanvas.pointerY = -1;
        GameCanvas.pointerX = -1;
    }

    /**
     * Ticks the delayed dialog, then hands each queued line to handleMessage. Lines answered 1 are
     * removed, lines answered 0 stay for a later call, and a negative answer removes the line and
     * ends the pass. The method returns 0 whatever handleMessage gives.
     */
    public final byte processMessages(Vector vector)
    {
        // A new pendingMessage arms a 12-call delay: the timer runs 12, 11 and so on, and the
        // dialog opens on the call that finds it at 1, the twelfth, after which the text is
        // dropped.
        if(pendingMessage != null)
        {
            if(messageTimer <= 0)
                messageTimer = 12;
            if(messageTimer == 1)
            {
                GameCanvas.overlay.showDialog(pendingMessage);
                pendingMessage = null;
            }
            messageTimer--;
        }
        byte result = 0;
        for(int i = 0; i < vector.size();)
            if((result = handleMessage((String)vector.elementAt(i))) != 0)
            {
                vector.removeElementAt(i);
                if(result < 0)
                    break;
            }
            else
                i++;

        return 0;
    }

    /**
     * Dispatches one server line by prefix and, for "<*>" lines, by the char at index 3. Returns 1
     * when consumed, 0 to leave the line queued, and -1 after leaving the screen.
     */
    private byte handleMessage(String s)
    {
	int j;

    // Score and mark line: char 7 is the seat, the score runs from index 9 to the next space, and
    // the rest is '}'-separated entries whose first two chars are dropped. Example: "ab12}cd3a}"
    // splits into "ab12", "cd3a" and an empty tail; the tail is skipped, giving marks "12" and
    // "3a".
    if(s.startsWith("<*>lhiz"))
    {
		char seat = s.charAt(7);
		s = s.substring(9);
        String score = s.substring(0, s.indexOf(" "));
        s = s.substring(s.indexOf(" ") + 1, s.length());
        System.out.println("您是"+seat+"得分是:"+score+"表情是:"+s);
        String str[] = new String[5];
        Vector vec = new Vector();
        vec.removeAllElements();
        int start = 0;
        for(int c = 0; c < s.length(); c++)
        	if(s.charAt(c)=='}')
        	{
        		vec.addElement(s.substring(start, c));
        		start = c+1;
        	}
        vec.addElement(s.substring(start));
        for(int e = 0; e < vec.size() - 1; e++)
        	str[e] = String.valueOf(vec.elementAt(e)).substring(2);
        // Seat '1' updates the own rank and marks; any other seat updates the opponent's.
        if(seat == '1')
        {
           selfRank = score;
           System.arraycopy(str, 0, selfMarks, 0, 5);
        }
        else
        {
	        peerRank = score;
	        // An opponent whose first entry is "rb" keeps its previous marks.
	        if(!"rb".equals(str[0]))
	           System.arraycopy(str, 0, peerMarks, 0, 5);
        }
        return 1;
    }
    // Tips queue behind any tip still scrolling.
    if(s.startsWith("<*> tip:"))
    {
    	tips.addElement(s.substring(8, s.length()));
    	return 1;
    }

    // Echoes "exit", drops the scene and returns -1, so processMessages ends the pass.
    if(s.startsWith("exit"))
    {
        GameCanvas.dispatchMessage("exit");
        GameCanvas.scene = null;
        System.gc();
        return -1;
    }

    // Game info line: after parsing, "z" is sent back.
    if(s.startsWith("<s>mj2/mj2.g"))
    {
        parseGameInfo(s);
        GameCanvas.dispatchMessage("z");
        return 1;
    }

    // "con" is echoed and the table goes back to waiting.
    if(s.equals("con"))
    {
        GameCanvas.dispatchMessage("con");
        screenState = 100;
        return 1;
    }

    // Acts like the slot 2 action when one is offered; otherwise the line is only consumed.
    if(s.equals("<*>5"))
    {
        if(actionButtons != null && actionButtons[2] != null)
        {
            String s2 = actionButtons[2];
            drawnTile = s2.charAt(1);
            drawTaken = true;
            actionButtons = null;
            for(int j1 = 2; j1 < s2.length(); j1++)
                addAction((new StringBuffer()).append(s2.charAt(j1)).toString());

            selectedTile = 13;
            return 1;
        } else
        {
            return 1;
        }
    }

    // From here on, lines without the "<*>" prefix are not handled and stay queued.
    if(!s.startsWith("<*>"))
    {
        return 0;
    }

    // The score is kept until the next "<*>1" and appended to end-of-round dialogs.
    if(s.startsWith("<*>score "))
    {
        score = s.substring(9);
        return 1;
    }

    // Plain "<*>1" (length 4) resets to the waiting table. Longer forms carry the opponent's
    // two-digit face code at 5..6 and name from 8, and switch to the live table.
    if(s.startsWith("<*>1"))
    {
        animFrame = 0;
        selectedTile = -2;
        selfTimer = -1;
        peerTimer = -1;
        selfDiscards = new String[2];
        selfDiscards[0] = "";
        selfDiscards[1] = "";
        peerDiscards = new String[2];
        peerDiscards[0] = "";
        peerDiscards[1] = "";
        phase = 0;
        message = null;
        peerHandCount = 13;
        peerDrawnTile = 0;
        drawnTile = 0;
        actionButtons = null;
        score = null;
        if(s.length() == 4)
        {
            screenState = 100;
            peerName = null;
            selfMeldSets = null;
            peerMeldSets = null;
        } else
        {
            peerFaceCode = s.substring(5, 7);
            peerName = String.valueOf(s.substring(8));
            bubbleWidth = GameCanvas.font.stringWidth(peerName) + 16;
            screenState = 0;
        }
        return 1;
    }
    // Lines too short to carry a command char are dropped.
    if(s.length() < 4)
        return 1;

    char c;
    // 'm' lists ';'-separated actions starting at index 3, so the first segment keeps the 'm' and
    // lands in slot 2. Example: "<*>mAc;h" offers slot 2 "mAc" and slot 3 "h"; taking slot 2 then
    // makes 'A' the drawn tile and re-offers "c".
    if((c = s.charAt(3)) == 'm')
    {
        drawnTile = 0;
        int k = 3;
        for(j = s.indexOf(";"); j > 0; j = s.indexOf(";", k))
        {
            addAction(s.substring(k, j));
            k = j + 1;
        }

        addAction(s.substring(k));
        selfTimer = 30;
        return 1;
    }
    // Opponent drew: the slot holds the '+' char itself, which paint draws as a tile back in
    // phases 0 and above, and the opponent clock starts.
    if(c == '+')
    {
        peerDrawnTile = c;
        peerTimer = 30;
        return 1;
    }
    // Opponent turn ends; a char at index 4 is their discard, flown from 0,3 to the end of their
    // row over 4 frames. Target x = 214 - 16 * row length, e.g. 3 tiles in row 0 give 166 at y 67,
    // the next cell paint draws.
    if(c == '-')
    {
        peerDrawnTile = 0;
        if(s.length() > 4)
        {
            if(peerTileset != null)
                applyPendingTile(peerTileset[0], peerTileset[1]);
            peerTileset = new char[7];
            peerTileset[0] = s.charAt(4);
            peerTileset[1] = 1;
            peerTileset[2] = 4;
            peerTileset[3] = 0;
            peerTileset[4] = 3;
            if(peerDiscards[0].length() < 10)
            {
                peerTileset[5] = (char)(240 - peerDiscards[0].length() * 16 - 16 - 10);
                peerTileset[6] = 67;
            } else
            {
                peerTileset[5] = (char)(240 - peerDiscards[1].length() * 16 - 16 - 10);
                peerTileset[6] = 44;
            }
        }
        // The own clock starts even when no discard came with the line.
        peerTimer = -1;
        selfTimer = 30;
        return 1;
    }
    // Own draw: char 4 is the drawn tile, each later char is a single-code action, and the drawn
    // slot is selected.
    if(c == 'i')
    {
        drawnTile = s.charAt(4);
        for(int l = 5; l < s.length(); l++)
            addAction((new StringBuffer()).append(s.charAt(l)).toString());

        selectedTile = 13;
        return 1;
    }
    // 'x' sets own melds; "xx" leaves the screen, clearing the scene only if it is still this one.
    if(c == 'x')
    {
        if(s.length() > 4)
        {
            if(s.charAt(4) == 'x')
            {
                if(GameCanvas.scene == this)
                    GameCanvas.scene = null;
                System.gc();
                return -1;
            }
            selfMeldSets = new String[4];
            splitFields(s.substring(4), selfMeldSets);
        } else
        {
            selfMeldSets = null;
        }
        return 1;
    }
    // 'y' sets opponent melds and derives the face-down count. Example: "A|BC||" counts 1 + 3 * 2
    // = 7, leaving 6.
    if(c == 'y')
    {
        if(s.length() > 4)
        {
            peerMeldSets = new String[4];
            j = splitFields(s.substring(4), peerMeldSets);
            peerHandCount = 13 - j;
        } else
        {
            peerMeldSets = null;
        }
        return 1;
    }
    // 'k' opens a picker where each char after index 3 becomes a four-tile entry; picking 'A'
    // shows "AAAA" and sends "gA".
    if(c == 'k')
    {
        pendingChoices = new String[s.length() - 4];
        choiceKeys = new String[pendingChoices.length];
        for(j = 0; j < pendingChoices.length; j++)
        {
            char c1 = s.charAt(j + 4);
            pendingChoices[j] = (new StringBuffer()).append(c1).append(c1).append(c1).append(c1).toString();
            choiceKeys[j] = (new StringBuffer("g")).append(c1).toString();
        }

        return 1;
    }
    // 'w' takes back the last own discard: with row 0 empty it returns 0 and the line stays
    // queued; otherwise any flight is landed first so its tile is the one removed.
    if(c == 'w')
    {
        if(selfDiscards[0].length() == 0)
            return 0;
        if(selfTileset != null)
            applyPendingTile(selfTileset[0], selfTileset[1]);
        if(selfDiscards[1].length() > 0)
            selfDiscards[1] = selfDiscards[1].substring(0, selfDiscards[1].length() - 1);
        else
            selfDiscards[0] = selfDiscards[0].substring(0, selfDiscards[0].length() - 1);
        return 1;
    }
    // 'v' does the same for the opponent rows.
    if(c == 'v')
    {
        if(peerDiscards[0].length() == 0)
            return 0;
        if(peerTileset != null)
            applyPendingTile(peerTileset[0], peerTileset[1]);
        if(peerDiscards[1].length() > 0)
            peerDiscards[1] = peerDiscards[1].substring(0, peerDiscards[1].length() - 1);
        else
            peerDiscards[0] = peerDiscards[0].substring(0, peerDiscards[0].length() - 1);
        return 1;
    }
    // 's' with text shows it in the opponent row and sets phase -2; a bare 's' clears the text and
    // returns phase -2 to 0.
    if(c == 's')
    {
        if(s.length() > 4)
        {
            message = s.substring(4);
            phase = -2;
        } else
        {
            message = null;
            if(phase == -2)
                phase = 0;
        }
        return 1;
    }
    // 't' ends the round with phase 1 and queues the end dialog, with the score appended when one
    // was received.
    if(c == 't')
    {
        if(s.length() > 4)
            message = s.substring(4);
        if(score == null)
            pendingMessage = "<pmg(c:[\033con]再来|[\033exit]结束)>流局...";
        else
            pendingMessage = (new StringBuffer("<pmg(c:[\033con]再来|[\033exit]结束)>流局...")).append(score).toString();
        phase = 1;
        return 1;
    }
    // 'u' queues its dialog without changing phase.
    if(c == 'u')
    {
        if(score == null)
            pendingMessage = "<pmg(c:[\033con]再来|[\033exit]结束)>对方认输了...";
        else
            pendingMessage = (new StringBuffer("<pmg(c:[\033con]再来|[\033exit]结束)>对方认输了...")).append(score).toString();
        return 1;
    }
    // 'p' replaces the own discard rows: chars beyond 10 go to row 1, row 1 is rewritten only when
    // the list exceeds 10, and any flight is dropped without landing.
    if(c == 'p')
    {
        selfTileset = null;
        selfDiscards[0] = s.substring(4);
        if(selfDiscards[0].length() > 10)
        {
            selfDiscards[1] = selfDiscards[0].substring(10);
            selfDiscards[0] = selfDiscards[0].substring(0, 10);
        }
        return 1;
    }
    // 'q' does the same for the opponent rows.
    if(c == 'q')
    {
        peerTileset = null;
        peerDiscards[0] = s.substring(4);
        if(peerDiscards[0].length() > 10)
        {
            peerDiscards[1] = peerDiscards[0].substring(10);
            peerDiscards[0] = peerDiscards[0].substring(0, 10);
        }
        return 1;
    }
    char startX;
    int startY;
    // 'n' ends the round with phase 1: the text before '|' goes to the opponent row and the tally
    // after it goes to the dialog, and animFrame jumps to at least 40 so the banner starts.
    if(c == 'n')
    {
        phase = 1;
        animType = 1;
        if(peerTileset != null)
           applyPendingTile(peerTileset[0], peerTileset[1]);
        j = s.indexOf("|");
        message = s.substring(4, j);
        if(animFrame < 40)
            animFrame = 40;
        // With no drawn tile, the last opponent discard is pulled from its row and flown over 6
        // frames to 224,247, landing as drawnTile, and animType 4 picks the other banner. Example:
        // 2 tiles left in row 0 give start x 240 - 32 - 16 = 192 at y 37.
        if(drawnTile == 0)
        {
            animType = 4;
            if(peerDiscards[1].length() > 0)
            {
                c = peerDiscards[1].charAt(peerDiscards[1].length() - 1);
                peerDiscards[1] = peerDiscards[1].substring(0, peerDiscards[1].length() - 1);
                startX = (char)(240 - peerDiscards[1].length() * 16 - 16);
                startY = 24;
            } else
            {
                c = peerDiscards[0].charAt(peerDiscards[0].length() - 1);
                peerDiscards[0] = peerDiscards[0].substring(0, peerDiscards[0].length() - 1);
                startX = (char)(240 - peerDiscards[0].length() * 16 - 16);
                startY = 37;
            }
            selfTileset = new char[7];
            selfTileset[0] = c;
            selfTileset[1] = 2;
            selfTileset[2] = 6;
            selfTileset[3] = startX;
            selfTileset[4] = (char)startY;
            selfTileset[5] = 224;
            selfTileset[6] = 247;
        }
        // Only one of tally and score goes in; with a score, the tally after '|' is not shown.
        if(score == null)
            pendingMessage = (new StringBuffer("<pmg(c:[\033con]再来|[\033exit]结束)>")).append(formatTally(s.substring(j + 1))).toString();
        else
            pendingMessage = (new StringBuffer("<pmg(c:[\033con]再来|[\033exit]结束)>")).append(score).toString();
        return 1;
    }
    // 'z' ends the round with phase -1, text from index 5 up to '|', and animFrame 40 so the
    // banner shows on the next paint.
    if(c == 'z')
    {
        j = s.indexOf("|");
        message = s.substring(5, j);
        pendingMessage = "<pmg(c:[\033con]再来|[\033exit]结束)>";
        phase = -1;
        animFrame = 40;
        // A second 'z' means the tile came from the own rows: it is removed and flown over 6
        // frames to the opponent slot at 0,3 with banner type 2. Otherwise char 4 becomes the
        // opponent drawn tile, shown face up while phase is negative.
        if(s.charAt(4) == 'z')
        {
            if(selfTileset != null)
                applyPendingTile(selfTileset[0], selfTileset[1]);
            pendingMessage = (new StringBuffer(String.valueOf(pendingMessage))).append("你放炮了。").toString();
            animType = 2;
            if(selfDiscards[1].length() > 0)
            {
                c = selfDiscards[1].charAt(selfDiscards[1].length() - 1);
                selfDiscards[1] = selfDiscards[1].substring(0, selfDiscards[1].length() - 1);
                startX = (char)(16 * selfDiscards[1].length());
                startY = 265;
            } else
            {
                c = selfDiscards[0].charAt(selfDiscards[0].length() - 1);
                selfDiscards[0] = selfDiscards[0].substring(0, selfDiscards[0].length() - 1);
                startX = (char)(16 * selfDiscards[0].length());
                startY = 252;
            }
            peerTileset = new char[7];
            peerTileset[0] = c;
            peerTileset[1] = 3;
            peerTileset[2] = 6;
            peerTileset[3] = startX;
            peerTileset[4] = (char)startY;
            peerTileset[5] = 0;
            peerTileset[6] = 3;
        } else
        {
            pendingMessage = (new StringBuffer(String.valueOf(pendingMessage))).append("对手自摸。").toString();
            animType = 3;
            peerDrawnTile = s.charAt(4);
        }
        // Unlike 'n', the tally after '|' is used only when no score is present.
        if(score != null)
            pendingMessage = (new StringBuffer(String.valueOf(pendingMessage))).append(score).toString();
        else
            pendingMessage = (new StringBuffer(String.valueOf(pendingMessage))).append(formatTally(s.substring(j + 1))).toString();
        return 1;
    }
    // '=' flies char 4 from 231,263 toward the own rows with target x = 9 * row length; digits
    // from index 5 become pendingValue, and the turn then passes as after a local discard.
    if(c == '=')
    {
        drawTaken = false;
        pendingChoices = null;
        if(s.length() > 5)
            pendingValue = Integer.parseInt(s.substring(5));
        selfTileset = new char[7];
        selfTileset[0] = s.charAt(4);
        selfTileset[1] = 0;
        selfTileset[2] = 4;
        selfTileset[3] = 231;
        selfTileset[4] = (char)263;
        if(selfDiscards[0].length() < 10)
        {
            selfTileset[5] = (char)(9 * selfDiscards[0].length());
            selfTileset[6] = 252;
        } else
        {
            selfTileset[5] = (char)(9 * selfDiscards[1].length());
            selfTileset[6] = 265;
        }
        selectedTile = -2;
        peerTimer = 30;
        selfTimer = -1;
        actionButtons = null;
        drawnTile = 0;
        return 1;
    }

    // Hand lines: a tile char at index 3 means the rest is a new hand in phase 0 or -2, or, in
    // phase 1, text for the opponent row and a tally split at '|'.
    if((c >= 'A' && c <= '[') || (c >= 'b' && c <= 'h')){
    if(phase == 0 || phase == -2)
    {
       handString = s.substring(3);
       peerHandCount = 13;
       if(peerMeldSets == null)
          return 1;
       // Slot 0 counts one per char and slots 1..3 three per char. Example: peerMeldSets
       // {"AB","C",null,null} leaves 13 - 2 - 3 = 8.
       for(int i3 = 0; i3 < 4; i3++)
          if(peerMeldSets[i3] != null)
          {
             if(i3 == 0)
                peerHandCount -= peerMeldSets[i3].length();
             else
                peerHandCount -= peerMeldSets[i3].length() * 3;
          }

    } else
    if(phase == 1)
    {
        j = s.indexOf("|");
        message = s.substring(0, j);
        if(score == null)
            pendingMessage = (new StringBuffer("<pmg(c:[\033con]再来|[\033exit]结束)>")).append(formatTally(s.substring(j + 1))).toString();
        else
            pendingMessage = (new StringBuffer("<pmg(c:[\033con]再来|[\033exit]结束)>")).append(formatTally(s.substring(j + 1))).append(score).toString();
    }
        return 1;
    }
    // Any other command char is left queued.
    return 0;
}

/**
 * Builds tally text from "total,name,count,...": a fixed lead around the total, then each name
 * prefixed with char 26 and each count followed by the same unit as the total. Example:
 * "8,A,2,B,6" gives the lead with 8, then "\032A 2" plus unit, then "\032B6" plus unit, since the
 * last count is appended without the space. The input needs at least one comma, or substring(0,
 * -1) throws.
 */
private static String formatTally(String s)
{
    String s1 = "";
    int i = s.indexOf(",");
    s1 = (new StringBuffer(String.valueOf(s1))).append("本局共").append(s.substring(0, i)).append("台，其中：").toString();
    boolean flag;
    i = (s = s.substring(i + 1)).indexOf(",");
    for(flag = true; i > 0;)
    {
        String s2;
        if(flag)
            s2 = new StringBuffer(String.valueOf(s1)).append("\032")
        .toString();
        else
        	s2 = new StringBuffer(String.valueOf(s1)).append(" ")
        .toString();
        s1 = new StringBuffer(String.valueOf(s2)).append(s.substring(0, i)).toString();
        if(!flag)
            s1 = new StringBuffer(String.valueOf(s1)).append("台").toString();
        i = (s = s.substring(i + 1)).indexOf(",");
        flag = !flag;
    }

    return new StringBuffer(String.valueOf(s1)).append(s).append("台").toString();
}

/**
 * Stores s in the actionButtons slot whose code matches its first char, creating the array on
 * first use; a repeated code overwrites, an unknown code is ignored, and an empty s throws from
 * charAt.
 */
private void addAction(String s)
{
    if(actionButtons == null)
        actionButtons = new String[5];
    for(int i = 0; i < actionCodes.length; i++)
        if(s.charAt(0) == actionCodes[i])
            actionButtons[i] = s;

}

// splits "a|b|c|d" into as[0..3]; returns the tile count, melds counting three each
private static int splitFields(String s, String as[])
{
    int i = 0;
    int first = s.indexOf("|");
    int second = s.indexOf("|", first + 1);
    int third = s.indexOf("|", second + 1);
    // A field is stored only when non-empty, otherwise its slot stays as it was. Example:
    // "AB|C||D" fills slots 0, 1 and 3 and returns 2 + 3 + 3 = 8.
    if(first > 0)
    {
        as[0] = s.substring(0, first);
        i += as[0].length();
    }
    if(second > first + 1)
    {
        as[1] = s.substring(first + 1, second);
        i += 3 * as[1].length();
    }
    if(third > second + 1)
    {
        as[2] = s.substring(second + 1, third);
        i += 3 * as[2].length();
    }
    if(s.length() > third + 1)
    {
        as[3] = s.substring(third + 1);
        i += 3 * as[3].length();
    }
    return i;
}

/**
 * Maps 'A' to '[' onto 0 to 26 and 'b' to 'h' onto 27 to 33, the sheet's cell order; e.g. 'C' is 2
 * and 'c' is 28.
 */
private static int tileIndex(char c)
{
    if(c <= '[')
        return c - 65;
    else
        return (27 + c) - 98;
}

/**
 * Lands a flown tile by destination code. 0 appends it to selfDiscards and 1 to peerDiscards
 * (row 0 until it holds 10, then row 1); 2 makes it the drawn tile and 3 the tile in the
 * peerDrawnTile slot. The matching flight is cleared; other codes do nothing.
 */
private void applyPendingTile(char tile, char destination)
{
    if(destination == 0)
    {
        if(selfDiscards[0].length() < 10)
            selfDiscards[0] = (new StringBuffer(String.valueOf(selfDiscards[0]))).append(tile).toString();
        else
            selfDiscards[1] = (new StringBuffer(String.valueOf(selfDiscards[1]))).append(tile).toString();
        selfTileset = null;
        return;
    }
    if(destination == 1)
    {
        if(peerDiscards[0].length() < 10)
            peerDiscards[0] = (new StringBuffer(String.valueOf(peerDiscards[0]))).append(tile).toString();
        else
            peerDiscards[1] = (new StringBuffer(String.valueOf(peerDiscards[1]))).append(tile).toString();
        peerTileset = null;
        return;
    }
    if(destination == 2)
    {
        drawnTile = tile;
        selfTileset = null;
        return;
    }
    if(destination == 3)
    {
        peerDrawnTile = tile;
        peerTileset = null;
        return;
    } else
    {
        return;
    }
}

    /**
     * Draws one frame and also moves state forward: the clocks, tile flights, intro slide and
     * banner frames advance only when paint runs.
     */
    public final void paint(Graphics g)
    {
        switch(screenState)
        {
        case 100:
        {
            drawBackground(g);
            drawTableInfo(g);
            g.setColor(0xffffff);
            g.setClip(0, 0, 240, 320);
            // Own rank, then up to five mark icons after it, then a closing bracket placed after
            // ti icon cells.
            g.drawString((new StringBuffer("(")).append(selfRank).append("分").toString(), 16, 320 - GameCanvas.fontHeight, 20);
            // ti counts the marks before the first null, or is 5 when all are set; it places
            // the closing bracket.
            int ti = 0;
            for(int ri = 0; ri < selfMarks.length; ri++)
            {
                if(selfMarks[ri] == null)
                {
                    ti = ri;
                    break;
                }
                if(ri == 4)
                    ti = 5;
            }

            for(int ri = 0; ri < selfMarks.length; ri++)
            {
                if(selfMarks[ri] != null)
                {
                    char row;
                    // Mark code: the first char, a digit or lowercase letter, gives a row (0 to 9,
                    // with 'a' as 10), the second digit gives a column, and the icon is 9 * row +
                    // column; e.g. "a3" is 93.
                    if(selfMarks[ri].charAt(0) >= 'a')
                        row = (char)(selfMarks[ri].charAt(0) - 87);
                    else
                        row = (char)(selfMarks[ri].charAt(0) - 48);
                    GameCanvas.drawIcon(g, 16 + GameCanvas.font.stringWidth((new StringBuffer("(")).append(selfRank).append("分").toString()) + ri * 16, 320 - GameCanvas.fontHeight, 9 * row + (selfMarks[ri].charAt(1) - 48));
                }
            }

            g.drawString(")", 16 + GameCanvas.font.stringWidth((new StringBuffer("(")).append(selfRank).append("分").toString()) + ti * 16, 320 - GameCanvas.fontHeight, 20);
            drawWaitingText(g);
            break;
        }

        default:
            drawBackground(g);

            GameCanvas.drawSpinner(g);
            // Buttons sit at x = 48 * slot + 12, matching the hit boxes in handlePointer.
            if(actionButtons != null)
            {
                for(int pi = 0; pi < actionButtons.length; pi++)
                    if(actionButtons[pi] != null)
                        drawActionButton(g, 48 * pi + 12, 306, pi);

            }
            if(handString != null)
                drawTileRow(g, handString, 220 - 16 * handString.length(), 278, selectedTile, phase == 1 ? 2 : 1, 1);
            if(message != null)
                drawTileRow(g, message, 20, 3, -2, 2, 1);
            else
            if(peerHandCount > 0)
            {
                for(int qi = 0; qi < peerHandCount; qi++)
                    drawTile(g, 20 + 16 * qi, 3, qi, 3);

            }
            // Own rows sit at y 214 and 237 from x 10 rightward, and opponent rows run leftward
            // from x 214 at y 67 for row 0 and 44 for row 1, the same cells the tile flights
            // target.
            for(int ri = 0; ri < 2; ri++)
                drawTileRow(g, selfDiscards[ri], 10, (244 + ri * 23) - 30, -2, 2, 1);

            for(int si = 1; si >= 0; si--)
                drawTileRow(g, peerDiscards[si], 214, (47 - si * 23) + 20, -2, 2, -1);

            // While selected, the drawn tile rises 4 pixels with a trim strip under it.
            if(drawnTile > 0)
            {
                if(selectedTile == 13)
                {
                	drawTrimSeparator(g, 225, 306);
                	drawTile(g, 224, 274, tileIndex(drawnTile), phase == 1 ? 2 : 1);
                } else
                if(phase == 1)
                	drawTile(g, 224, 278, tileIndex(drawnTile), 2);
                else
                	drawTile(g, 224, 278, tileIndex(drawnTile), 1);
            }
            // While phase is negative the opponent slot shows only a real tile char face up, so
            // the '+' marker (43) is skipped; otherwise style 3 draws a back, which ignores the
            // index.
            if(peerDrawnTile > 0)
                if(phase < 0)
                {
                    if(peerDrawnTile > 64)
                        drawTile(g, 0, 3, tileIndex(peerDrawnTile), 2);
                } else
                {
                    drawTile(g, 0, 3, peerDrawnTile, 3);
                }
            if(selfMeldSets != null)
                drawMeld(g, selfMeldSets, 0, 278, true);
            // Opponent melds start after the face-down row plus a 12-pixel gap; their hidden top
            // tiles show once phase leaves 0.
            if(peerMeldSets != null)
                drawMeld(g, peerMeldSets, 32 + peerHandCount * 16, 3, phase != 0);
            // The clock alternates icon and digits as the count changes parity and loses 1 every
            // 6th canvas frame, so 30 lasts about 180 frames.
            if(selfTimer >= 0)
            {
                if(clockImage == null)
                    clockImage = GameCanvas.createImageFromResource("clock");
                if(selfTimer % 2 == 0)
                {
                    g.setClip(0, 0, 240, 320);
                    g.setClip(201, 260, 16, 16);
                    g.drawImage(clockImage, 201, 260, 20);
                } else
                {
                    GameCanvas.drawNumber(g, 201, 263, (new StringBuffer()).append(selfTimer).toString(), 0);
                }
                if(GameCanvas.frame % 6 == 0)
                    selfTimer--;
            }
            if(peerTimer >= 0)
            {
                if(clockImage == null)
                    clockImage = GameCanvas.createImageFromResource("clock");
                if(peerTimer % 2 == 0)
                {
                    g.setClip(0, 0, 240, 320);
                    g.setClip(29, 26, 16, 16);
                    g.drawImage(clockImage, 29, 26, 20);
                } else
                {
                    GameCanvas.drawNumber(g, 29, 26, (new StringBuffer()).append(peerTimer).toString(), 0);
                }
                if(GameCanvas.frame % 6 == 0)
                    peerTimer--;
            }
            if(pendingChoices != null)
            {
                int pickerTop = (320 - 23 * pendingChoices.length) / 2;
                g.setClip(0, 0, 240, 320);
                g.setColor(2162464);
                // A dark frame 2 pixels wide surrounds the white panel; each row then shows its
                // number at x 92 and its tiles from x 100.
                g.fillRect(88, pickerTop - 2, 64, 23 * pendingChoices.length + 4 + 8);
                g.setColor(0xffffff);
                g.fillRect(90, pickerTop, 60, 23 * pendingChoices.length + 8);
                for(int n = 0; n < pendingChoices.length; n++)
                {
                   drawDigits(g, 92, pickerTop + n * 23 + 4, n + 1);
                   drawTileRow(g, pendingChoices[n], 100, pickerTop + n * 23, -2, 2, 1);
                }

            }
            // Each step moves 1/steps of the remaining distance, so the last step lands exactly.
            // Example: x from 32 to 42 in 4 steps goes 34, 36, 39, 42. Once steps reach 0,
            // applyPendingTile takes the tile and the flight ends.
            if(selfTileset != null)
            {
                if(selfTileset[2] > 0)
                {
                    selfTileset[3] += ((selfTileset[5] - selfTileset[3]) / selfTileset[2]);
                    selfTileset[4] += ((selfTileset[6] - selfTileset[4]) / selfTileset[2]);
                    selfTileset[2]--;
                    drawTile(g, selfTileset[3], selfTileset[4], tileIndex(selfTileset[0]), 2);
                }
                drawTile(g, selfTileset[3], selfTileset[4], tileIndex(selfTileset[0]), 2);
                if(selfTileset[2] < 1)
                {
                    applyPendingTile(selfTileset[0], selfTileset[1]);
                    selfTileset = null;
                }
            }
            if(peerTileset != null)
            {
                if(peerTileset[2] > 0)
                {
                    if(peerTileset[3] == 0 && peerTileset[4] == 3)
                        drawTile(g, peerTileset[3], peerTileset[4], tileIndex(peerTileset[0]), 2);
                    peerTileset[3] += ((peerTileset[5] - peerTileset[3]) / peerTileset[2]);
                    peerTileset[4] += ((peerTileset[6] - peerTileset[4]) / peerTileset[2]);
                    peerTileset[2]--;
                    drawTile(g, peerTileset[3], peerTileset[4], tileIndex(peerTileset[0]), 2);
                }
                drawTile(g, peerTileset[3], peerTileset[4], tileIndex(peerTileset[0]), 2);
                if(peerTileset[2] < 1)
                {
                    applyPendingTile(peerTileset[0], peerTileset[1]);
                    peerTileset = null;
                }
            }
            // wdi counts opponent marks before the first null, or is 5 when all are set, to place
            // the closing bracket.
            int wdi = 0;
            for(int dsi = 0; dsi < peerMarks.length; dsi++)
            {
                if(peerMarks[dsi] == null)
                {
                    wdi = dsi;
                    break;
                }
                if(dsi == 4)
                    wdi = 5;
            }

            // Intro slide: with step = (bubbleWidth + rank width + 16 * wdi) / 6, x = 240 - step *
            // animFrame for frames 0 to 7, holds at 240 - 7 * step for frames 8 to 22, then slides
            // back over frames 23 to 29. Example: width 120 gives step 20 and a rest at x 100. The
            // break skips the banner, but the tip below still draws.
            if(animFrame < 30)
            {
                int x;
                if(animFrame < 8)
                    x = 240 - ((bubbleWidth + GameCanvas.font.stringWidth((new StringBuffer("(")).append(peerRank).append("分").toString()) + wdi * 16) / 6) * animFrame;
                else
                if(animFrame < 23)
                    x = 240 - ((bubbleWidth + GameCanvas.font.stringWidth((new StringBuffer("(")).append(peerRank).append("分").toString()) + wdi * 16) / 6) * 7;
                else
                    x = 240 - ((bubbleWidth + GameCanvas.font.stringWidth((new StringBuffer("(")).append(peerRank).append("分").toString()) + wdi * 16) / 6) * (30 - animFrame);
                GameCanvas.drawIcon(g, x, 22, (peerFaceCode.charAt(0) - 48) * 9 + (peerFaceCode.charAt(1) - 48));
                drawLabel(g, x + 16, 22, peerName);
                g.setClip(0, 0, 240, 320);
                g.setColor(0xffffff);
                // A rank of "r" hides the bracketed score and its closing bracket.
                if(!peerRank.equals("r"))
                   g.drawString((new StringBuffer("(")).append(peerRank).append("分").toString(), x + 16 + GameCanvas.font.stringWidth(peerName), 22, 20);
                for(int dsi = 0; dsi < peerMarks.length; dsi++)
                {
                	if(peerMarks[dsi] != null)
                    {
                        char row;
                        if(peerMarks[dsi].charAt(0) >= 'a')
                            row = (char)((peerMarks[dsi].charAt(0) - 97) + 10);
                        else
                            row = (char)(peerMarks[dsi].charAt(0) - 48);
                        GameCanvas.drawIcon(g, (x + 16 + GameCanvas.font.stringWidth(peerName) + GameCanvas.font.stringWidth((new StringBuffer("(")).append(peerRank).append("分").toString())) + dsi * 16, 22, 9 * row + (peerMarks[dsi].charAt(1) - 48));
                    }
                }

                if(!peerRank.equals("r"))
                {
                	g.drawString(")", (x + 16 + GameCanvas.font.stringWidth(peerName) + GameCanvas.font.stringWidth((new StringBuffer("(")).append(peerRank).append("分").toString())) + wdi * 16, 22, 20);
                }
                animFrame++;
                break;
            }
            // Banner: for frames 40 to 44, y = 140 + phase * 32 * (45 - frame), so phase 1 drops
            // in from 300 and phase -1 rises from -20, resting at 140 from frame 45 on.
            if(animFrame >= 40)
            {
                int y = 140;
                if(animFrame < 45)
                    y = 140 + phase * 32 * (45 - animFrame);
                drawWinTypeBanner(animType, g);
                drawHu(g, 95, y);
                animFrame++;
            }
            break;
        }
        // Only the head tip scrolls, 5 pixels per paint, centred on y 160; once its right edge
        // reaches x 0, the next paint resets tipX and drops it.
        if(!tips.isEmpty())
        {
        	if(tipX > (-1)*GameCanvas.font.stringWidth(tips.elementAt(0).toString()))
        	{
        		g.setClip(0, 0, 240, 320);
        		g.setColor(0xffffff);
       		    g.fillRect(tipX, 160 - GameCanvas.fontHeight / 2, GameCanvas.font.stringWidth(tips.elementAt(0).toString()), GameCanvas.fontHeight);
       		    g.setColor(0);
       		    g.drawString(tips.elementAt(0).toString(), tipX, 160 - GameCanvas.fontHeight / 2, 20);
       		    tipX -= 5;
        	}
        	else
        	{
        		tipX = 240;
        		tips.removeElementAt(0);
        	}
        }
    }

    /**
     * Five two-char icon codes per player, filled from "<*>lhiz" lines; null entries are skipped
     * when drawing.
     */
    private String[] selfMarks = new String[5];
    private String[] peerMarks = new String[5];
    /**
     * Rank text shown inside the brackets beside each name.
     */
    private String selfRank = "", peerRank = "";

/**
 * Only while no opponent is named, draws two centred notices on white strips at y 160 minus the
 * font height and at y 160.
 */
private void drawWaitingText(Graphics g)
{
	if(peerName == null)
	{
		g.setClip(0, 0, 240, 320);
		waitText = "请等待别的朋友加入游戏";
		g.setColor(0xffffff);
		g.fillRect(120 - GameCanvas.font.stringWidth(waitText) / 2, 160 - GameCanvas.fontHeight, GameCanvas.font.stringWidth(waitText), GameCanvas.fontHeight);
		g.setColor(0);
		g.drawString(waitText, 120 - GameCanvas.font.stringWidth(waitText) / 2, 160 - GameCanvas.fontHeight, 20);
		waitText = "按左键小菜单可边打边聊";
		g.setColor(0xffffff);
		g.fillRect(120 - GameCanvas.font.stringWidth(waitText) / 2, 160, GameCanvas.font.stringWidth(waitText), GameCanvas.fontHeight);
		g.setColor(0);
		g.drawString(waitText, 120 - GameCanvas.font.stringWidth(waitText) / 2, 160, 20);
	}
}

/**
 * Waiting-table decor: face icons for known players, the seven tiles 27 to 33 at y 81, and two
 * pairs of 13 tile backs centred on x 120, starting at 120 - 104 = 16.
 */
private void drawTableInfo(Graphics g)
{
	if(selfName != null)
        GameCanvas.drawIcon(g, 0, 304, (selfFaceCode.charAt(0) - 48) * 9 + (selfFaceCode.charAt(1) - 48));
    if(peerName != null)
        GameCanvas.drawIcon(g, 190, 0, (peerFaceCode.charAt(0) - 48) * 9 + (peerFaceCode.charAt(1) - 48));
    for(int pi = 0; pi < 7; pi++)
        drawTile(g, 64 + pi * tileWidth, 81, 27 + pi, 2);
    for(int qi = 0; qi < 13; qi++)
		    drawTile(g, 120 - (13 * tileWidth) / 2 + qi * tileWidth, 41, 0, 4);

	for(int ri = 0; ri < 13; ri++)
		    drawTile(g, 120 - (13 * tileWidth) / 2 + ri * tileWidth, 36, 0, 4);

	for(int si = 0; si < 13; si++)
		    drawTile(g, 120 - (13 * tileWidth) / 2 + si * tileWidth, 234, 0, 4);

    for(int ti = 0; ti < 13; ti++)
		    drawTile(g, 120 - (13 * tileWidth) / 2 + ti * tileWidth, 229, 0, 4);
}

  /**
   * Builds the 240 by 320 background once by repeating a 17 by 32 cell taken 116 pixels into the
   * "back" image across an 11 by 15 grid, then copying the image's first 116 by 32 pixels to
   * 62,144. If the image is missing, the buffer stays blank but is still reused.
   */
  private void drawBackground(Graphics g)
    {
        if(backBuffer == null)
        {
            backBuffer = Image.createImage(240, 320);
            Graphics g1 = backBuffer.getGraphics();
            Image img2 = GameCanvas.createImageFromResource("back");
            if(img2 != null)
            {
                for(int pi = 0; pi < 11; pi++)
                {
                    int pj = pi * 32;
                    for(int qi = 0; qi < 15; qi++)
                    {
                        int qj = qi * 17;
                        g1.setClip(qj, pj, 17, 32);
                        g1.drawImage(img2, qj - 116, pj, 20);
                    }

                }

                g1.setClip(62, 144, 116, 32);
                g1.drawImage(img2, 62, 144, 20);
            }
        }
        if(backBuffer != null)
        {
            g.setClip(0, 0, 240, 320);
            g.drawImage(backBuffer, 0, 0, 20);
        }
    }

    /**
     * Shows one cell of card_mj by clipping and shifting the sheet left by 16 * index. Style 1
     * stands the face 6 pixels under trim cell 0, style 2 lays it flat over trim cell 1 at y + 23,
     * and styles 3 and 4 draw the cell at 544 (34 * 16), ignoring the index, with trim cell 1
     * above or cell 2 below. Nothing is drawn while either image is missing.
     */
    private void drawTile(Graphics g, int x, int y, int index, int style)
    {
        if(cardImage == null)
            cardImage = GameCanvas.createImageFromResource("card_mj");
        if(trimImage == null)
            trimImage = GameCanvas.createImageFromResource("trim");
        if(cardImage == null || trimImage == null)
            return;
        g.setClip(x, y, tileWidth, tileHeight);
        if(style == 1)
        {
            g.drawImage(trimImage, x, y, 20);
            g.drawImage(cardImage, x - tileWidth * index, y + 6, 20);
        } else
        if(style == 2)
        {
            g.drawImage(cardImage, x - tileWidth * index, y, 20);
            g.drawImage(trimImage, x - tileWidth, y + 23, 20);
        } else
        if(style == 3)
        {
            g.drawImage(trimImage, x - tileWidth, y, 20);
            g.drawImage(cardImage, x - 544, y + 6, 20);
        } else
        {
            g.drawImage(cardImage, x - 544, y, 20);
            g.drawImage(trimImage, x - 2 * tileWidth, y + 23, 20);
        }
    }
    /**
     * Button sprites are 22-pixel cells, one per actionCodes slot.
     */
    private void drawActionButton(Graphics g, int x, int y, int type)
    {
        if(buttonImage == null)
            buttonImage = GameCanvas.createImageFromResource("ptn");
        if(buttonImage != null)
        {
            g.setClip(x, y, 22, 14);
            g.drawImage(buttonImage, x - 22 * type, y, 20);
        }
    }

    /**
     * Draws the 15 by 6 trim cell that starts 48 pixels into the trim image, used under raised
     * tiles.
     */
    private void drawTrimSeparator(Graphics g, int x, int y)
    {
        if(trimImage == null)
            trimImage = GameCanvas.createImageFromResource("trim");
        if(trimImage != null)
        {
            g.setClip(x, y, 15, 6);
            g.drawImage(trimImage, x - 48, y, 20);
        }
    }

    /**
     * Draws the 50 by 40 win image with its top left at x,y.
     */
    private void drawHu(Graphics g, int x, int y)
    {
        if(winImage == null)
            winImage = GameCanvas.createImageFromResource("hu");
        if(winImage != null)
        {
            g.setClip(x, y, 50, 40);
            g.drawImage(winImage, x, y, 20);
        }
    }

    /**
     * Prints value in 7 by 12 cells, where digit i is the last digit of the first i + 1 digits.
     * Example: 123 gives 1, then 12 % 10 = 2, then 3.
     */
    private void drawDigits(Graphics g, int x, int y, int value)
    {
        if(digitImage == null)
            digitImage = GameCanvas.createImageFromResource("num_mj");
        if(digitImage != null)
        {
            int count = digitCount(value);
            for(int i = 0; i < count; i++)
            {
                g.setClip(x, y, 7, 12);
                int j = (int)(alignDigits(value, i + 1) % 10L);
                g.drawImage(digitImage, x - j * 7, y, 20);
                x += 7;
            }

        }
    }


private static void drawLabel(Graphics g, int x, int y, String text)
{
	g.setClip(x, y, 240, GameCanvas.fontHeight);
	g.setColor(0xffffff);
	g.fillRect(x, y, GameCanvas.font.stringWidth(text), GameCanvas.fontHeight);
	g.setColor(0);
	g.drawString(text, x, y, 20);
}
    /**
     * Scales l to exactly i digits by dropping or appending zeros; e.g. 1234 to 2 digits is 12,
     * and 12 to 4 digits is 1200.
     */
    private static long alignDigits(long l, int i)
    {
        int j;
        if((j = digitCount(l)) > i)
            return trimDigits(l, j - i);
        else
        if(j < i)
            return padDigits(l, i - j);
        else
            return l;
    }

    private static long padDigits(long l, int i)
    {
        for(; i > 0; i--)
            l *= 10L;

        return l;
    }

    private static long trimDigits(long l, int i)
    {
        for(; i > 0; i--)
            l /= 10L;

        return l;
    }

    /**
     * Counts decimal digits, giving 1 for 0 and 0 for any negative value.
     */
    private static int digitCount(long l)
    {
        int i = 0;
        if(l >= 0L)
            i++;
        while(l >= 10L)
        {
            l /= 10L;
            i++;
        }
        return i;
    }

/**
 * Bubble sort by char code with n full passes; since tileIndex rises with the char, the hand comes
 * out in sheet order.
 */
private static String sortString(String s)
{
    StringBuffer stringbuffer = new StringBuffer(s);
    int i = s.length();
    for(int a = 0; a < i; a++)
    {
    	for(int b = 0; b < i - 1; b++)
        {
            char c = stringbuffer.charAt(b);
            char d = stringbuffer.charAt(b + 1);
            if(c > d)
            {
                stringbuffer.setCharAt(b, d);
                stringbuffer.setCharAt(b + 1, c);
            }
        }

    }

    return stringbuffer.toString();
}

/**
 * Reloads the banner image on each call; types 1 and 2 sit at the bottom edge, 3 and 4 at y 0.
 */
private void drawWinTypeBanner(int animType, Graphics g)
{
	int y = 0;
    if(animType % 2 == 0)
    	winTypeImage = GameCanvas.createImageFromResource("fp");
    else
    	winTypeImage = GameCanvas.createImageFromResource("zm");
    if(animType < 3)
        y = 320 - winTypeImage.getHeight();
    g.setClip(0, 0, 240, 320);
    g.drawImage(winTypeImage, 120 - winTypeImage.getWidth() / 2, y, 20);
}

/**
 * Draws meld slots left to right from x: slot 0 one tile per char, slot 1 three copies per char,
 * slot 2 three copies with a fourth 6 pixels higher over the middle, and slot 3 three backs with a
 * top tile shown face up or as a back per faceUp. Each group in slots 1 to 3 takes 48 pixels.
 */
private void drawMeld(Graphics g, String[] meld, int x, int y, boolean faceUp)
{
    if(meld[0] != null)
    {
    	drawTileRow(g, meld[0], x, y, -2, 2, 1);
        x += meld[0].length() * tileWidth;
    }
    if(meld[1] != null)
    {
        for(int a = 0; a < meld[1].length(); a++)
        {
            for(int b = 0; b < 3; b++)
            	drawTile(g, x + b * tileWidth, y, tileIndex(meld[1].charAt(a)), 2);

            x += 48;
        }

    }
    if(meld[2] != null)
    {
        for(int a = 0; a < meld[2].length(); a++)
        {
            for(int b = 0; b < 3; b++)
            	drawTile(g, x + b * tileWidth, y, tileIndex(meld[2].charAt(a)), 2);

            drawTile(g, x + tileWidth, y - 6, tileIndex(meld[2].charAt(a)), 2);
            x += 48;
        }

    }
    if(meld[3] != null)
    {
        for(int a = 0; a < meld[3].length(); a++)
        {
            for(int b = 0; b < 3; b++)
            	drawTile(g, x + b * tileWidth, y, 0, 4);

            if(faceUp)
            	drawTile(g, x + tileWidth, y - 6, tileIndex(meld[3].charAt(a)), 2);
            else
            	drawTile(g, x + tileWidth, y - 4, 0, 4);
            x += 48;
        }

    }
}

    /**
     * stride 1 lays tiles left to right and -1 right to left. The tile at raisedIndex is raised 4
     * pixels with a trim strip below it, and y is restored at the next tile; -2 raises none. A
     * 13-tile hand with selection 13 raises nothing here.
     */
    private void drawTileRow(Graphics g, String text, int x, int y, int raisedIndex, int tileStyle, int stride)
    {
        if(text != null)
        {
            for(int pi = 0; pi < text.length(); pi++)
            {
                char letter = text.charAt(pi);
                if(pi == raisedIndex)
                {
                    y -= 4;
                    drawTrimSeparator(g, x + stride * pi * tileWidth + 1, y + tileHeight + 2);
                }
                // The tile after the raised one restores y, so only one tile is lifted.
                if(pi == raisedIndex + 1)
                    y += 4;
                drawTile(g, x + stride * pi * tileWidth, y, tileIndex(letter), tileStyle);
            }

        }
    }
}
