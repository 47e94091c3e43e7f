/*
 * Runs one networked two-player game of stone flipping on an 8x8 board: it draws each frame, turns
 * keypad or touch input into moves, keeps the board in a 64-cell array and trades moves and
 * results with the peer as text commands. GameCanvas hands queued command strings to
 * processMessages, which passes each one to processCommand. A local move goes through tryMove,
 * which checks it with isValidMove, flips with placeStone, then calls evaluateBoard and sends a
 * place command. A remote place command goes through applyRemoteMove into the same tryMove, so
 * both sides run the same board logic. paint is called every frame; drawIntro moves the screen
 * from stage 1 through 2 into stage 3, where play happens.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Reversi (Othello) board game screen for two networked players on an
// 8x8 board.
public final class GomokuScreen implements GameScreen {

    // ---- screen geometry ----
    private int screenWidth, screenHeight;
    /**
     * Pixel origin of the grid, set to 32,71 in startGame; cells are 22 px, so the grid spans 176
     * px and ends at x 208, which is screenWidth - boardLeft, the right bound handlePointer tests.
     */
    private int boardLeft = 0, boardTop = 0;
    /**
     * Cursor cell, always 0..7 through the modulo wrap in handleKey; tryMove also sends these
     * values as the move coordinates.
     */
    private int cursorCol = 0, cursorRow = 0;
    public int cursorColor;               // colour of the selection cursor
    /**
     * One of waitingStage, 1, 2 or 3; a "<*>1 ..." command sets it to 1, and drawIntro advances it
     * to 2 and then 3.
     */
    private int stage;
    public int waitingStage = 100;        // stage shown while waiting for an opponent
    /**
     * Pixel offset for the intro slides, reset to 0 at each stage change.
     */
    private int animFrame;
    // set by evaluateBoard: 10 black won, 20 white won, 30 tie sent, 4 = other side passes;
    // paint lowers 4 by one
    private int effectTimer;

    // ---- sprites ----
    private Image backgroundImage;
    /**
     * drawCell crops this strip through a 22x22 window, shifting it 22 px left for +1 stones and
     * not at all for -1 stones, so the -1 frame sits at x 0 and the +1 frame at x 22.
     */
    private Image pieceImage;
    private Image vsImage;
    private Image endImage;
    /**
     * drawNumber shows digit d by shifting this image 9*d px left behind a 9x14 window, so the
     * digits must lie side by side, 9 px apart, starting with 0.
     */
    private Image digitImage;             // digit strip for the piece counts

    // ---- board state ----
    public int[] board = new int[64];     // +1 / -1 = the two sides, 0 = empty
    /**
     * isValidMove and placeStone treat stones equal to this value as their own; checkGameState may
     * negate it when a side must pass.
     */
    public int currentPlayer;             // who's to move: +1 or -1
    public int myPlayer;                  // seat: +1 or -1
    public int remainingMoves;            // decremented on every move
    public int blackCount, whiteCount;    // piece counts shown on sidelines
    /**
     * Holds the last value returned by checkGameState, as evaluateBoard stores it.
     */
    public int endState;                  // 0 playing, 1 one-passed, 2 both-passed

    // ---- network state ----
    public boolean myTurn;                // true => it's my move
    public boolean opponentTurn;          // true => waiting on opponent
    public boolean mirrored;              // true => I play -1: black (+1) is drawn on the right
    public boolean pendingMove;           // true => the move being applied is local and gets sent
    /**
     * Set by the win, lose and draw commands and cleared by startGame; while true, handleKey and
     * handlePointer ignore board input.
     */
    public boolean gameOver;

    // ---- encoded names / avatars / scores / marks ----
    public int[] avatarIds = new int[2];
    public String[] playerNames = new String[2];
    private String myScoreText = "";
    private String oppScoreText = "";
    /**
     * Five slots each, filled from the '}'-separated blocks of a "<*>phiz " command; a null slot
     * draws no icon.
     */
    private String[] myMarks = new String[5];
    private String[] oppMarks = new String[5];

    private String resultText;            // score text shown in the rematch prompt
    /**
     * Picks which frame of the end sprite drawResult crops.
     */
    private int gameResult;               // 0 lose, 1 win, 2 tie

    // ---- scrolling tip bar ----
    public Vector tips = new Vector();
    /**
     * Left edge of the current tip text; it starts at the right screen edge and paint moves it 5
     * px left per frame.
     */
    public int tipX = 240;
    private boolean promptPending;        // true until the "play again?" prompt is shown

    /**
     * loadImages must run before startGame because it sets the screen size. The screen announces
     * itself with "z" and registers as GameCanvas.scene only after both succeed. Any exception is
     * printed and swallowed, so a failed load leaves a partly built screen.
     */
    public GomokuScreen() {
        try {
            loadImages();
            startGame();
            GameCanvas.dispatchMessage("z");
            GameCanvas.scene = this;
            stage = waitingStage;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Loads every sprite the game needs.
    private void loadImages() throws IOException {
        // Many draw calls use the literals 240 and 320 rather than these fields, so the two must
        // stay equal.
        screenWidth = 240;
        screenHeight = 320;
        cursorColor = 0xeaff86;
        backgroundImage = GameCanvas.createImageFromResource("wbbackground");
        pieceImage      = GameCanvas.createImageFromResource("soldier");
        vsImage         = GameCanvas.createImageFromResource("vs");
        endImage        = GameCanvas.createImageFromResource("end");
        digitImage      = GameCanvas.createImageFromResource("wbnum");
    }

    // Reset the board to the four-stone starting position.
    private void resetBoard() {
        // Before the first "<*>1 ..." command, myPlayer is still 0; processCommand overwrites
        // currentPlayer right after calling startGame.
        currentPlayer = myPlayer;
        System.out.println(new StringBuffer("player = ").append(currentPlayer)
                .toString());
        remainingMoves = 60;
        for (int i = 0; i < 64; i++)
            board[i] = 0;
        // Cells 27, 28, 35 and 36 are rows 3–4 by columns 3–4, the centre 2x2, with each side's
        // two stones on a diagonal.
        board[27] = -1;
        board[28] = 1;
        board[35] = 1;
        board[36] = -1;
    }

    // Start a new round.
    private void startGame() {
        resetBoard();
        // Refreshes the piece counts for the fresh board, which gives 2 and 2.
        evaluateBoard();
        gameOver = false;
        // Re-armed every round so that drawResult shows the rematch prompt once per game.
        promptPending = true;
        boardLeft = 32;
        boardTop  = 71;
    }

    // ---- soft-key and navigation key codes ----
    private static final int KEY_SOFT_LEFT = -6;
    private static final int KEY_SELECT = -5;
    private static final int KEY_RIGHT = -4;
    private static final int KEY_LEFT = -3;
    private static final int KEY_DOWN = -2;
    private static final int KEY_UP = -1;

    /**
     * Returns -1000 when it consumes a key and the unchanged code otherwise, so the caller can
     * handle the rest. The menu soft key works in every state.
     */
    public final int handleKey(int keyCode) {
        if (keyCode == KEY_SOFT_LEFT) {
            GameCanvas.overlay.showMenu(GameCanvas.getRecord("gameS1"), true);
            return -1000;
        }
        if (gameOver || !myTurn)
            return keyCode;
        switch (keyCode) {
            case KEY_SELECT:
            case '5':
                // Marks the move as local, so tryMove sends it to the peer.
                pendingMove = true;
                // An illegal cell places nothing; evaluateBoard then only refreshes the counts and
                // the end state.
                if (!tryMove(cursorCol, cursorRow))     // a move made is judged in tryMove
                    evaluateBoard();
            return -1000;

            case KEY_RIGHT:
            case '6':
                // Wraps at the edge: (7 + 1) % 8 gives 0.
                cursorCol = (cursorCol + 1) % 8;
            return -1000;

            case KEY_LEFT:
            case '4':
                // Adding 7 rather than subtracting 1 keeps the value non-negative: (0 + 7) % 8
                // gives 7.
                cursorCol = (cursorCol + 7) % 8;
            return -1000;

            case KEY_DOWN:
            case '8':
                cursorRow = (cursorRow + 1) % 8;
            return -1000;

            case KEY_UP:
            case '2':
                cursorRow = (cursorRow + 7) % 8;
            return -1000;
        }
        return keyCode;
    }

    // Handles a tap: the menu corner or a board cell.
    public final void handlePointer(int px, int py) {
        // Menu corner in the bottom-left: x 0..12, y 306..320.
        if (px >= 0 && px <= 0xc && py >= 0x132 && py <= 0x140) {
            GameCanvas.overlay
                .showMenu(GameCanvas.getRecord("gameS1"), true);
            GameCanvas.pointerY = -1;
            GameCanvas.pointerX = -1;
        } else if (px < boardLeft || px >= screenWidth - boardLeft
                   || py < boardTop || py >= boardTop + 176) {
            // Taps outside the grid are discarded. Setting pointerX/pointerY to -1 in every branch
            // marks the tap as used.
            GameCanvas.pointerY = -1;
            GameCanvas.pointerX = -1;
        } else if (gameOver || !myTurn) {
            GameCanvas.pointerY = -1;
            GameCanvas.pointerX = -1;
        } else {
            // Pixel to cell by integer division; a tap at (100, 120) gives column 68/22 = 3 and
            // row 49/22 = 2.
            cursorCol = (px - boardLeft) / 22;
            cursorRow = (py - boardTop) / 22;
            pendingMove = true;
            if (!tryMove(cursorCol, cursorRow))     // a move made is judged in tryMove
                evaluateBoard();
            GameCanvas.pointerY = -1;
            GameCanvas.pointerX = -1;
        }
    }

    // Handles queued packets, removing each recognised one; stops after a
    // packet that closes the scene. Always returns 0.
    public final byte processMessages(Vector msgs) {
        // The index advances only past unrecognised packets (rc 0). Removing one shifts the next
        // packet into the same index. After rc < 0, the scene is gone and any later packets stay
        // in msgs.
        int i = 0;
        byte rc = 0;
        while (i < msgs.size()) {
            rc = processCommand((String)msgs.elementAt(i));
            if (rc == 0) {
                i++;
                continue;
            }
            msgs.removeElementAt(i);
            if (rc < 0)
                break;
        }
        return 0;
    }

    // Shown while no opponent has joined yet
    private void drawWaitingHint(Graphics g) {
        // Two hint lines, each on a white box centred on x 120 (0x78), one just above y 160 and
        // one starting at y 160; anchor 0x14 is TOP|LEFT.
        String hint = null;
        if (playerNames[1] == null) {
            hint = "请等待别的朋友加入游戏";
            g.setColor(0xffffff);
            g.fillRect(0x78 - GameCanvas.font.stringWidth(hint) / 2,
                       160 - GameCanvas.fontHeight,
                       GameCanvas.font.stringWidth(hint),
                       GameCanvas.fontHeight);
            g.setColor(0);
            g.drawString(hint, 0x78 - GameCanvas.font.stringWidth(hint) / 2,
                         160 - GameCanvas.fontHeight, 0x14);
            hint = "按左键小菜单可边打边聊";
            g.setColor(0xffffff);
            g.fillRect(0x78 - GameCanvas.font.stringWidth(hint) / 2, 160,
                       GameCanvas.font.stringWidth(hint),
                       GameCanvas.fontHeight);
            g.setColor(0);
            g.drawString(hint, 0x78 - GameCanvas.font.stringWidth(hint) / 2,
                         160, 0x14);
        }
    }

    // ---- frame composer ----
    // Stages: 100 wait; 1 intro VS animation; 2 avatar slide;
    //         3 active gameplay
    public final void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Waiting stage: the background, whichever avatars are known, and the hint when there is
        // no opponent yet.
        if (stage == waitingStage) {
            g.drawImage(backgroundImage, 0, 0, 0x14);
            drawAvatars(g);
            g.setClip(0, 0, 240, 320);
            drawWaitingHint(g);
        } else if (stage == 3) {
            g.drawImage(backgroundImage, 0, 0, 0x14);
            // The 21x21 outline sits inside the 22 px cell at the cursor position.
            g.setColor(cursorColor);
            g.drawRect(boardLeft + 22 * cursorCol,
                       boardTop  + 22 * cursorRow, 21, 21);

            // Both branches crop pieceImage through the same two 22x22 windows at (42,21) and
            // (176,21), but with different image offsets, so the markers in the two corners swap
            // when mirrored. setClip replaces the whole clip, so each window stands alone.
            if (mirrored) {
                g.setClip(0, 0, 240, 320);
                g.setClip(42, 21, 22, 22);
                g.drawImage(pieceImage, 42, 21, 0x14);
                g.setClip(0, 0, 240, 320);
                g.setClip(0, 0, 240, 320);
                g.setClip(176, 21, 22, 22);
                g.drawImage(pieceImage, 152, 21, 0x14);
                g.setClip(0, 0, 240, 320);
            } else {
                g.setClip(0, 0, 240, 320);
                g.setClip(42, 21, 22, 22);
                g.drawImage(pieceImage, 18, 21, 0x14);
                g.setClip(0, 0, 240, 320);
                g.setClip(0, 0, 240, 320);
                g.setClip(176, 21, 22, 22);
                g.drawImage(pieceImage, 176, 21, 0x14);
                g.setClip(0, 0, 240, 320);
            }

            drawAvatars(g);

            // Row-major pass; drawCell takes the row before the column.
            for (int r = 0; r < 8; r++)
                for (int c = 0; c < 8; c++)
                    drawCell(g, r, c);

            g.setColor(0xffffff);
            // The counts are hidden only while effectTimer is 0x28. Mirroring swaps the sides so
            // this player's own colour count is always on the left: black (+1) when not mirrored,
            // white (-1) when mirrored.
            if (effectTimer != 0x28) {
                g.setColor(0);
                if (!mirrored) {
                    g.fillRect(3, 61, 0x18, 0x13);
                    drawNumber(g, blackCount, 3, 61);
                    g.fillRect(213, 61, 0x18, 0x13);
                    drawNumber(g, whiteCount, 213, 61);
                } else {
                    g.fillRect(3, 61, 0x18, 0x13);
                    drawNumber(g, whiteCount, 3, 61);
                    g.fillRect(213, 61, 0x18, 0x13);
                    drawNumber(g, blackCount, 213, 61);
                }
            }
            // Values 4 and 40 each drop by one on the first frame painted after they are set;
            // other values stay as they are.
            switch (effectTimer) {
                case 4:  effectTimer--; break;
                case 40: effectTimer--; break;
            }

            // A black 88x34 box at (76,15) holds the turn text; anchor 0x21 is BOTTOM|HCENTER at y
            // 40.
            if (!gameOver) {
                g.setColor(0);
                g.fillRect(0x4c, 0xf, 0x58, 0x22);
                g.setColor(0xffffff);
                if (!myTurn)
                    g.drawString("对方下", screenWidth / 2,
                                 screenHeight / 2 - 120, 0x21);
                else
                    g.drawString("我方下", screenWidth / 2,
                                 screenHeight / 2 - 120, 0x21);
            } else {
                drawResult(g);
                g.drawString("游戏结束",
                               screenWidth / 2, screenHeight / 2 - 120, 0x21);
            }
        } else {
            // Stages 1 and 2, and any other non-waiting value, draw the same background and
            // markers, then hand over to drawIntro.
            g.drawImage(backgroundImage, 0, 0, 0x14);
            if (mirrored) {
                g.setClip(0, 0, 240, 320);
                g.setClip(42, 21, 22, 22);
                g.drawImage(pieceImage, 42, 21, 0x14);
                g.setClip(0, 0, 240, 320);
                g.setClip(0, 0, 240, 320);
                g.setClip(176, 21, 22, 22);
                g.drawImage(pieceImage, 152, 21, 0x14);
                g.setClip(0, 0, 240, 320);
            } else {
                g.setClip(0, 0, 240, 320);
                g.setClip(42, 21, 22, 22);
                g.drawImage(pieceImage, 18, 21, 0x14);
                g.setClip(0, 0, 240, 320);
                g.setClip(0, 0, 240, 320);
                g.setClip(176, 21, 22, 22);
                g.drawImage(pieceImage, 176, 21, 0x14);
                g.setClip(0, 0, 240, 320);
            }
            drawIntro(g);
        }

        // scrolling tip line across the middle of the screen (right-to-left crawl)
        if (!tips.isEmpty()) {
            // While any part of the text is still on screen (tipX > -width), draw it and move 5 px
            // left; once it is fully off, reset to 240 and drop it. A tip 100 px wide is drawn for
            // 68 frames, at tipX 240 down to -95.
            if (tipX > -GameCanvas.font.stringWidth(tips.elementAt(0).toString())) {
                g.setClip(0, 0, 240, 320);
                g.setColor(0xffffff);
                g.fillRect(tipX, 160 - GameCanvas.fontHeight / 2,
                           GameCanvas.font.stringWidth(tips.elementAt(0).toString()),
                           GameCanvas.fontHeight);
                g.setColor(0);
                g.drawString(tips.elementAt(0).toString(), tipX,
                             160 - GameCanvas.fontHeight / 2, 0x14);
                tipX -= 5;
            } else {
                tipX = 240;
                tips.removeElementAt(0);
            }
        }
        // Drawn last so the spinner sits above everything else.
        GameCanvas.drawSpinner(g);
    }

    // Parse one protocol command. Returns 1 = consumed, 0 = not recognised, -1 = scene closed.
    private byte processCommand(String line) {
        // Tests run in order and the first match wins; the lose and draw tests use endsWith, so
        // any line ending in those tags counts.
        String tok;
        // The line splits on spaces into at least five tokens: the tag, my score text, the
        // opponent's score text, then my mark block and the opponent's block. Fewer tokens throw
        // out of elementAt.
        if (line.startsWith("<*>phiz ")) {
            Vector parts = new Vector();
            int start = 0;
            for (int i = 0; i < line.length(); i++) {
                if (line.charAt(i) == ' ') {
                    tok = line.substring(start, i);
                    parts.addElement(tok);
                    start = i + 1;
                }
            }
            tok = line.substring(start);
            parts.addElement(tok);
            myScoreText = String.valueOf(parts.elementAt(1));
            oppScoreText = String.valueOf(parts.elementAt(2));
            String myBlock = String.valueOf(parts.elementAt(3));
            String oppBlock = String.valueOf(parts.elementAt(4));
            parts.removeAllElements();
            start = 0;
            // Splits the block at every '}' and keeps all pieces but the one after the last '}',
            // dropping each piece's first two characters; "{x12}{x3a}" gives the marks "12" and
            // "3a".
            for (int i = 0; i < myBlock.length(); i++) {
                if (myBlock.charAt(i) == '}') {
                    tok = myBlock.substring(start, i);
                    parts.addElement(tok);
                    start = i + 1;
                }
            }
            tok = myBlock.substring(start);
            parts.addElement(tok);
            for (int i = 0; i < parts.size() - 1; i++)
                myMarks[i] = String.valueOf(parts.elementAt(i)).substring(2);
            // The special block value leaves oppMarks as they were.
            if (!oppBlock.equals("{@rb}")) {
                parts.removeAllElements();
                start = 0;
                for (int i = 0; i < oppBlock.length(); i++) {
                    if (oppBlock.charAt(i) == '}') {
                        tok = oppBlock.substring(start, i);
                        parts.addElement(tok);
                        start = i + 1;
                    }
                }
                tok = oppBlock.substring(start);
                parts.addElement(tok);
                for (int i = 0; i < parts.size() - 1; i++)
                    oppMarks[i] = String.valueOf(parts.elementAt(i)).substring(2);
                for (int i = 0; i < oppMarks.length; i++)
                    System.out.println(oppMarks[i]);
            }
            return 1;
        }
        if (line.startsWith("<*> tip:")) {
            // Queues the text after the 8-character prefix for the tip crawl in paint.
            tips.addElement(line.substring(8, line.length()));
            return 1;
        }
        if (line.equals("<*>win")) {          // i won
            gameResult = 1;
            System.out.println("<*>win");
            gameOver = true;
            return 1;
        }
        if (line.endsWith("<*>lose")) {       // i lost
            gameResult = 0;
            System.out.println("<*>lose");
            gameOver = true;
            return 1;
        }
        if (line.startsWith("<*>score ")) {   // text for the rematch dialog
            // Skips the 9-character prefix; drawResult shows this text in the rematch prompt.
            resultText = line.substring(9);
            return 1;
        }
        // The bare 4-character form means there is no opponent: back to the waiting stage. The
        // longer form has space-separated fields: [1] the opponent's two-digit avatar code, [2]
        // the opponent's name, [3] this player's seat, +1 or -1. startGame runs before the seat is
        // parsed, so its currentPlayer is overwritten just after.
        if (line.startsWith("<*>1")) {        // new game / opponent joined
            startGame();
            resultText = null;
            if (line.length() != 4) {
                GameCanvas.overlay.active = false;
                GameCanvas.imageCache = null;
                Vector parts = new Vector();
                int start = 0;
                for (int i = 0; i < line.length(); i++) {
                    if (line.charAt(i) == ' ') {
                        tok = line.substring(start, i);
                        parts.addElement(tok);
                        start = i + 1;
                    }
                }
                tok = line.substring(start);
                parts.addElement(tok);
                currentPlayer = Integer.parseInt(String.valueOf(parts.elementAt(3)));
                myPlayer      = Integer.parseInt(String.valueOf(parts.elementAt(3)));
                // Seat +1 moves first, is drawn unmirrored and marks its first move as local.
                if (myPlayer == 1) {
                    myTurn = true; mirrored = false;
                    opponentTurn = false; pendingMove = true;
                } else {
                    mirrored = true; opponentTurn = true; pendingMove = false; myTurn = false;
                }
                tok = (String) parts.elementAt(1);
                // Digit pair to icon number: "23" gives 2*9 + 3 = 21.
                avatarIds[1] = (tok.charAt(0) - 48) * 9 + (tok.charAt(1) - 48);
                playerNames[1] = String.valueOf(parts.elementAt(2));
                // Starts the VS intro in paint.
                stage = 1;
                return 1;
            } else {
                stage = waitingStage;
                playerNames[1] = null;
                return 1;
            }
        }
        if (line.endsWith("<*>ping")) {        // draw
            gameResult = 2;
            System.out.println("<*>ping");
            gameOver = true;
            return 1;
        }
        if (line.equals("<*>x")) {            // leave game
            // Tears down the scene; the -1 return tells processMessages to stop processing the
            // queue.
            GameCanvas.overlay.active = false;
            GameCanvas.scene = null;
            GameCanvas.imageCache = null;
            System.gc();
            return -1;
        }
        if (line.equals("<*>end")) {
            GameCanvas.dispatchMessage("end");
            return 1;
        }
        if (line.equals("con")) {
            GameCanvas.dispatchMessage("con");
            // After a rematch choice the screen goes back to waiting until the next "<*>1"
            // command.
            stage = waitingStage;
            return 1;
        }
        if (line.startsWith("<*>Q")) {        // opponent requested quit
            GameCanvas.overlay
                .showDialog("<pmg(c:[exit2]"
                   .concat(String.valueOf("结束").concat("|[\u001b"))
                           .concat(String.valueOf("等待")
                                   .concat("])>对方退出")));
            return 1;
        }
        if (line.equals("<*> you")) {          // now it's my turn
            // Resets the side to move to my seat, since tryMove or checkGameState may have left it
            // on either side.
            myTurn = true;
            currentPlayer = myPlayer;
            return 1;
        }
        if (line.startsWith("<*> place ")) {   // opponent placed a piece
            // The toggle comes before applyRemoteMove; tryMove does not toggle it again for a
            // remote move, because pendingMove is false.
            opponentTurn = !opponentTurn;
            applyRemoteMove(line);
            return 1;
        }
        if (line.equals("<*> online")) {       // forward the online notice
            GameCanvas.dispatchMessage("<*> online");
            return 1;
        }
        return 0;
    }

    // Draws the two avatar swatches on either side
    private void drawAvatars(Graphics g) {
        // Corner swatches, drawn only once the matching name is known.
        if (playerNames[0] != null)
            GameCanvas.drawLargeIcon(g, 7, 20, avatarIds[0]);   // me, left
        if (playerNames[1] != null)
            GameCanvas.drawLargeIcon(g, 209, 20, avatarIds[1]); // opp, right
    }

    // Intro animation (stage 1 and 2)
    private void drawIntro(Graphics g) {
        // Stage 1: my icon and name slide right 5 px per frame above the VS image while the
        // opponent's slide left from 240 below it. At 140, after 28 frames, the paint thread
        // sleeps one second before stage 2.
        if (stage == 1) {
            g.setColor(0, 0, 0);
            animFrame += 5;
            GameCanvas.drawLargeIcon(g, animFrame,
                     (320 - vsImage.getHeight()) / 2 - 24 - 10, avatarIds[0]);
            g.drawString(playerNames[0],
                         animFrame - GameCanvas.font.stringWidth(playerNames[0]),
                         (320 - vsImage.getHeight()) / 2 - 24 - 10, 0x14);
            GameCanvas.drawLargeIcon(g, 240 - animFrame,
                     (320 + vsImage.getHeight()) / 2 + 10, avatarIds[1]);
            g.drawString(playerNames[1], 240 - animFrame + 24,
                         (320 + vsImage.getHeight()) / 2 + 10, 0x14);
            g.drawImage(vsImage, (240 - vsImage.getWidth()) / 2,
                        (320 - vsImage.getHeight()) / 2, 0x14);
            drawMoveMarks(g, animFrame,
                          (320 - vsImage.getHeight()) / 2 - 24 - 10,
                          (320 + vsImage.getHeight()) / 2 + 10);
            if (animFrame >= 140) {
                try { Thread.sleep(1000L); } catch (Exception ee) {}
                stage = 2; animFrame = 0;
            }
        } else if (stage == 2) {
            // Stage 2 moves both icons 3 px per frame; 80 is reached after 27 frames, when play
            // begins.
            animFrame += 3;
            GameCanvas.drawLargeIcon(g, 120 - animFrame + 10,
                     ((320 - vsImage.getHeight()) / 2 - 10) - animFrame - 10, avatarIds[0]);
            GameCanvas.drawLargeIcon(g, 120 + animFrame - 24,
                     ((320 + vsImage.getHeight()) / 2) - animFrame - 18, avatarIds[1]);
            if (animFrame >= 80) {
                stage = 3; animFrame = 0;
            }
        } else {
            if (playerNames[0] != null)
                GameCanvas.drawLargeIcon(g, 7, 20, avatarIds[0]);
            if (playerNames[1] != null)
                GameCanvas.drawLargeIcon(g, 209, 20, avatarIds[1]);
        }
    }

    // Renders "(score marks...)" under each swatch
    private void drawMoveMarks(Graphics g, int myX, int topY, int bottomY) {
        // The score text is right-aligned so that it ends at myX, just before the first mark icon.
        g.drawString("(".concat(String.valueOf(myScoreText).concat("分")),
                     myX - GameCanvas.font.stringWidth("("
                               .concat(String.valueOf(myScoreText).concat("分"))),
                     topY + 24, 0x14);
        int myW = 0, oppW = 0;
        char ch;
        for (int i = 0; i < myMarks.length; i++) {
            if (myMarks[i] != null) {
                // The first character maps '0'-'9' to 0..9 and 'a' and up to 10 and up ('a' is 97,
                // and 97 - 87 = 10). The icon number is that value times 9 plus the second digit,
                // so "b3" gives 11*9 + 3 = 102.
                if ((ch = myMarks[i].charAt(0)) >= 'a')
                    ch -= 87;
                else
                    ch -= 48;
                GameCanvas.drawLargeIcon(g, myX + i * 24, topY + 24,
                                         ch * 9 + (myMarks[i].charAt(1) - 48));
                // Width up to the last non-null mark, which places the closing parenthesis.
                myW = (i + 1) * 24;
            }
            if (oppMarks[i] != null) {
                if ((ch = oppMarks[i].charAt(0)) >= 'a')
                    ch -= 87;
                else
                    ch -= 48;
                // The opponent's icons start after the opponent's score text, which begins at 240
                // - myX, mirroring my row.
                GameCanvas.drawLargeIcon(g,
                         240 - myX + GameCanvas.font.stringWidth("("
                           .concat(String.valueOf(oppScoreText)
                           .concat("分"))) + i * 24,
                         bottomY + 24,
                         ch * 9 + (oppMarks[i].charAt(1) - 48));
                oppW = (i + 1) * 24;
            }
        }
        g.drawString(")", myX + myW, topY + 24, 0x14);
        // A score text of "r" hides the opponent's score and brackets; the icons are still drawn.
        if (!oppScoreText.equals("r")) {
            g.drawString("(".concat(String.valueOf(oppScoreText).concat("分")),
                         240 - myX, bottomY + 24, 0x14);
            g.drawString(")", 240 - myX
                     + GameCanvas.font.stringWidth("("
                           .concat(String.valueOf(oppScoreText).concat("分")))
                     + oppW, bottomY + 24, 0x14);
        }
    }

    // Draws one cell: a stone of either side, or a legal-move hint
    private void drawCell(Graphics g, int row, int col) {
        // The hint cross is shown on empty cells that are legal for currentPlayer, whichever side
        // that is, so hints also appear while waiting on the opponent.
        g.setClip(0, 0, 240, 320);
        if (board[row * 8 + col] == 1) {
            g.setClip(0, 0, 240, 320);
            g.setClip(boardLeft + 22 * col,
                      boardTop  + 22 * row, 22, 22);
            g.drawImage(pieceImage, boardLeft + 22 * col - 22,
                        boardTop + 22 * row, 0x14);
            g.setClip(0, 0, 240, 320);
        } else if (board[row * 8 + col] == -1) {
            g.setClip(0, 0, 240, 320);
            g.setClip(boardLeft + 22 * col,
                      boardTop  + 22 * row, 22, 22);
            g.drawImage(pieceImage, boardLeft + 22 * col + 0,
                        boardTop + 22 * row, 0x14);
            g.setClip(0, 0, 240, 320);
        } else if (isValidMove(row, col)) {
            g.setColor(0);
            g.drawLine(boardLeft + 22 * col + 9,  boardTop + 22 * row + 9,
                       boardLeft + 22 * col + 13, boardTop + 22 * row + 13);
            g.drawLine(boardLeft + 22 * col + 13, boardTop + 22 * row + 9,
                       boardLeft + 22 * col + 9,  boardTop + 22 * row + 13);
        }
    }

    // Count pieces and report the result once neither side can move
    private void evaluateBoard() {
        // Counts +1 stones as black and -1 stones as white.
        blackCount = 0;
        for (int i = 0; i < 64; i++) if (board[i] == 1)  blackCount++;
        whiteCount = 0;
        for (int i = 0; i < 64; i++) if (board[i] == -1) whiteCount++;
        // checkGameState may leave currentPlayer negated, which is how a forced pass takes effect.
        endState = checkGameState();
        if (endState == 0) return;
        if (endState == 2) {                       // both passed => final score
            if (blackCount > whiteCount) {
                GameCanvas.dispatchMessage("<*> win 1");
                effectTimer = 10;
            } else if (blackCount < whiteCount) {
                GameCanvas.dispatchMessage("<*> win -1");
                effectTimer = 20;
            } else if (blackCount == whiteCount && blackCount > 3 && whiteCount > 3) {
                GameCanvas.dispatchMessage("<*> ping");
                effectTimer = 30;
            }
        } else if (endState == 1) {
            effectTimer = 4;     // the other side had to pass, keep going
        }
    }

    // Scan the board for at least one legal move
    private boolean hasAnyMove() {
        // Returns on the first legal cell; the scan order changes only which cell is found first,
        // never the result.
        int col, row;

        // upper half: rows 3..0, cols 7..0
        for (row = 3; row >= 0; row--)
            for (col = 7; col >= 0; col--)
                if (isValidMove(row, col)) return true;

        // lower half: rows 4..7
        for (row = 4; row < 8; row++)
            for (col = 0; col < 8; col++)
                if (isValidMove(row, col)) return true;

        return false;
    }

    // Try all 8 directions from (row,col): legal iff the square is empty and
    // in some direction a run of other stones is closed by a stone of the
    // current player.
    private boolean isValidMove(int row, int col) {
        // Each direction walks out from the neighbour. Any non-zero stone that is not
        // currentPlayer extends the run. An own stone at distance 2 or more proves a flip; an own
        // stone right next to the cell, an empty cell or the edge closes that direction. For +1 at
        // (2,3) on the opening board, south sees -1 at (3,3) and then +1 at (4,3) with n = 2, so
        // the move is legal.
        boolean accessible = false;
        if (board[row * 8 + col] != 0)
            return false;

        int step;
        final int base = row * 8 + col;

        // EAST (+1 col)
        step = 1;
        // Testing step + col < 8 keeps the walk in the same row; base + step past column 7 would
        // wrap into the next row.
        while (step + col < 8) {
            if (board[base + step] == 0)
                break;
            if (board[base + step] != currentPlayer) {
                step++;
                continue;
            }
            if (step != 1) return true;      // reached matching stone
            break;
        }

        // WEST (-1 col)
        step = 1;
        while (step <= col && board[base - step] != 0) {
            if (board[base - step] != currentPlayer) { step++; continue; }
            if (step != 1) return true;
            break;
        }

        // SOUTH (+1 row)
        int n;
        n = 1;
        while (n + row < 8) {
            if (board[base + n * 8] == 0) break;
            if (board[base + n * 8] != currentPlayer) { n++; continue; }
            if (n != 1) return true;
            break;
        }

        // NORTH (-1 row)
        n = 1;
        while (n <= row) {
            if (board[base - n * 8] == 0) break;
            if (board[base - n * 8] != currentPlayer) { n++; continue; }
            if (n != 1) return true;
            break;
        }

        // SOUTH-EAST (+1 row, +1 col, stepping both while still on-board)
        n = 1;
        while (n + row < 8 && n + col < 8 && board[base + n * 8 + n] != 0) {
            if (board[base + n * 8 + n] != currentPlayer) { n++; continue; }
            if (n != 1) return true;
            break;
        }

        // NORTH-EAST (-1 row, +1 col)
        n = 1;
        while (n <= row && n + col < 8 && board[base - n * 8 + n] != 0) {
            if (board[base - n * 8 + n] != currentPlayer) { n++; continue; }
            if (n != 1) return true;
            break;
        }

        // NORTH-WEST (-1 row, -1 col)
        n = 1;
        while (n <= row && n <= col && board[base - n * 8 - n] != 0) {
            if (board[base - n * 8 - n] != currentPlayer) { n++; continue; }
            if (n != 1) return true;
            break;
        }

        // SOUTH-WEST (+1 row, -1 col)
        n = 1;
        // Same rule as the other directions, written with the accessible flag; the result matches
        // a direct return.
        while (n + row < 8) {
            if (n > col) break;
            if (board[base + n * 8 - n] == 0) break;
            if (board[base + n * 8 - n] != currentPlayer) { n++; continue; }
            if (n != 1) { accessible = true; break; }
            break;
        }
        return accessible;
    }

    // Classify the board: 0 = current player can move, 1 = current player
    // must pass (the turn switches), 2 = neither side can move.
    private int checkGameState() {
        // If the side to move has no legal cell, the other side is tried. If that side can move,
        // it stays as currentPlayer and the result is 1; otherwise the original side is restored
        // and the result is 2.
        if (hasAnyMove())
            return 0;
        currentPlayer = -currentPlayer;
        if (hasAnyMove())
            return 1;
        currentPlayer = -currentPlayer;
        return 2;
    }

    // Place a piece at (row,col) and flip in all eight directions up to an
    // own-stone terminator; an empty square or the edge stops the scan.
    private void placeStone(int row, int col) {
        // Assumes legality was already checked. Each direction finds the nearest own stone before
        // an empty cell or the edge and records its distance as limit, then flips distances
        // 1..limit-1. An own stone at n = 3 flips n = 1 and 2; if none is found, limit stays 1 and
        // nothing flips.
        int base = row * 8 + col;
        board[base] = currentPlayer;
        int n, limit;

        // EAST
        limit = 1;
        for (n = 1; n + col < 8 && board[base + n] != 0; n++) {
            if (board[base + n] == currentPlayer) { limit = n; break; }
        }
        for (n = 1; n < limit; n++)
            board[base + n] = currentPlayer;

        // WEST
        limit = 1;
        for (n = 1; n <= col && board[base - n] != 0; n++) {
            if (board[base - n] == currentPlayer) { limit = n; break; }
        }
        for (n = 1; n < limit; n++) board[base - n] = currentPlayer;

        // SOUTH
        limit = 1;
        for (n = 1; n + row < 8 && board[base + n * 8] != 0; n++) {
            if (board[base + n * 8] == currentPlayer) { limit = n; break; }
        }
        for (n = 1; n < limit; n++) board[base + n * 8] = currentPlayer;

        // NORTH
        limit = 1;
        for (n = 1; n <= row && board[base - n * 8] != 0; n++) {
            if (board[base - n * 8] == currentPlayer) { limit = n; break; }
        }
        for (n = 1; n < limit; n++) board[base - n * 8] = currentPlayer;

        // SOUTH-EAST (+row, +col diagonal)
        limit = 1;
        for (n = 1; n + row < 8 && n + col < 8 && board[base + n * 8 + n] != 0; n++) {
            if (board[base + n * 8 + n] == currentPlayer) { limit = n; break; }
        }
        for (n = 1; n < limit; n++)
            board[base + n * 8 + n] = currentPlayer;

        // NORTH-EAST (-row, +col)
        limit = 1;
        for (n = 1; n <= row && n + col < 8 && board[base - n * 8 + n] != 0; n++) {
            if (board[base - n * 8 + n] == currentPlayer) { limit = n; break; }
        }
        for (n = 1; n < limit; n++)
            board[base - n * 8 + n] = currentPlayer;

        // NORTH-WEST (-row, -col)
        limit = 1;
        for (n = 1; n <= row && n <= col && board[base - n * 8 - n] != 0; n++) {
            if (board[base - n * 8 - n] == currentPlayer) { limit = n; break; }
        }
        for (n = 1; n < limit; n++)
            board[base - n * 8 - n] = currentPlayer;

        // SOUTH-WEST (+row, -col)
        limit = 1;
        for (n = 1; n + row < 8 && n <= col && board[base + n * 8 - n] != 0; n++) {
            if (board[base + n * 8 - n] == currentPlayer) { limit = n; break; }
        }
        for (n = 1; n < limit; n++)
            board[base + n * 8 - n] = currentPlayer;
    }

    // Commit a move from UI coords (col,row) if legal. Returns success.
    private boolean tryMove(int col, int row) {
        // After placing, the turn passes to the other side and evaluateBoard judges the board.
        // effectTimer 4 means that side cannot move and checkGameState handed the turn back, so
        // myTurn stays set and only the place command goes out, without "<*> over". Both shown
        // callers set cursorCol/cursorRow to this cell first, so the sent coordinates match. A
        // remote move (pendingMove false) sends nothing but still clears myTurn, which "<*> you"
        // sets again.
        if (!isValidMove(row, col))
            return false;
        placeStone(row, col);
        remainingMoves--;
        currentPlayer = -currentPlayer;
        evaluateBoard();
        if (effectTimer != 4) {        // 4 means the other side must pass and the turn stays
            myTurn = false;
            if (pendingMove) {
                GameCanvas.dispatchMessage(formatPlaceCommand(cursorCol, cursorRow));
                GameCanvas.dispatchMessage("<*> over");
                opponentTurn = !opponentTurn;
            }
        } else if (pendingMove) {
            GameCanvas.dispatchMessage(formatPlaceCommand(cursorCol, cursorRow));
        }
        return true;
    }

    // Result banner cut from the "end" sprite sheet, then the rematch prompt
    private void drawResult(Graphics g) {
        // The end sprite is cropped by frame: win shows x 0..72, lose x 72..144 (image shifted 72
        // left), and draw a 100 px frame starting at x 144, each 36 px tall around the screen
        // centre.
        switch (gameResult) {
            case 0:     // lose => second frame of the sheet
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setClip(screenWidth / 2 - 36,
                          screenHeight / 2 - endImage.getHeight() / 2,
                          72, 36);
                g.drawImage(endImage,
                            screenWidth / 2 - 36 - 72,
                            screenHeight / 2 - endImage.getHeight() / 2, 0x14);
                g.setClip(0, 0, screenWidth, screenHeight);
                break;

            case 1:     // win => first frame of the sheet
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setClip(screenWidth / 2 - 36,
                          screenHeight / 2 - endImage.getHeight() / 2,
                          72, 36);
                g.drawImage(endImage, screenWidth / 2 - 36,
                            screenHeight / 2 - 18, 0x14);
                g.setClip(0, 0, screenWidth, screenHeight);
                break;

            case 2:     // tie => wider third frame of the sheet
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setClip(screenWidth / 2 - 50,
                          screenHeight / 2 - endImage.getHeight() / 2,
                          100, 36);
                g.drawImage(endImage,
                            screenWidth / 2 - 50 - 144,
                            screenHeight / 2 - endImage.getHeight() / 2, 0x14);
                g.setClip(0, 0, screenWidth, screenHeight);
                break;
        }
        // Every frame painted after the game ends blocks the painting thread for half a second.
        try { Thread.sleep(500L); } catch (Exception ee) {}
        // Shown once per game; a "<*>score " text, if one arrived, replaces the default question.
        if (promptPending) {
            if (resultText == null)
                GameCanvas.overlay
                    .showDialog("<pmg(c:[\u001bcon]"
                       .concat(String.valueOf("再来").concat("|[end]"))
                               .concat(String.valueOf("结束")
                               .concat(")>是否再玩一局?")));
            else
                GameCanvas.overlay
                    .showDialog(new StringBuffer().append("<pmg(c:[\u001bcon]")
                        .append(String.valueOf("再来").concat("|[end]"))
                        .append(String.valueOf("结束"))
                        .append(")>").append(resultText)
                        .toString());
            promptPending = false;
        }
    }

    // Format a move for the network.
    private static String formatPlaceCommand(int col, int row) {
        // Column 3, row 2 gives "<*> place 3,2", the form applyRemoteMove parses.
        StringBuffer sb;
        (sb = new StringBuffer("<*> place "))
            .append(String.valueOf(col))
            .append(',')
            .append(String.valueOf(row));

        return sb.toString();
    }

    // Apply a remote "<*> place xxx,yyy" packet to the board and re-evaluate
    private void applyRemoteMove(String cmd) {
        // When mirrored, the opponent plays +1, so that side is set before the move; when not
        // mirrored, currentPlayer keeps the value my last tryMove left.
        if (mirrored)
            currentPlayer = 1;
        pendingMove = false;
        // Drops the 10-character "<*> place " prefix; parseInt throws NumberFormatException on
        // non-numeric text, and in-range checks then ignore cells off the board.
        String tail = cmd.substring(10);
        int col = Integer.parseInt(tail.substring(0, tail.indexOf(",")));
        int row = Integer.parseInt(tail.substring(tail.indexOf(",") + 1));
        if (col < 0 || col >= 8 || row < 0 || row >= 8)
            return;
        cursorCol = col;
        cursorRow = row;
        if (!tryMove(cursorCol, cursorRow))     // a move made is judged in tryMove
            evaluateBoard();
    }

    // Draws a two-digit number from the digit strip
    private void drawNumber(Graphics g, int value, int x, int y) {
        // Two digits only; at most 64 stones means counts fit. For 37, the tens 3 shows at x and
        // the units 7 at x + 9, with the strip shifted 63 px left.
        int units = value % 10;
        int tens  = value / 10;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setClip(x + 9, y, 9, 14);
        g.drawImage(digitImage, x + 9 - 9 * units, y, 0x14);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setClip(x, y, 9, 14);
        g.drawImage(digitImage, x - 9 * tens, y, 0x14);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // Sets our own avatar and name from a space-separated record.
    public final void setSelfInfo(String raw) {
        // The record's fields are space-separated: [1] the avatar code and [2] the name. The first
        // digit times 9 plus the integer value of the remaining digits gives the icon, so "23"
        // gives 21, the same result processCommand gives the opponent.
        GameCanvas.overlay.active = false;
        GameCanvas.imageCache = null;
        Vector parts = new Vector();
        int start = 0;
        for (int i = 0; i < raw.length(); i++) {
            if (raw.charAt(i) == ' ') {
                String tok = raw.substring(start, i);
                parts.addElement(tok);
                start = i + 1;
            }
        }
        String tok = raw.substring(start);
        parts.addElement(tok);
        avatarIds[0] = 9 * Integer.parseInt(String.valueOf(parts.elementAt(1))
                                            .substring(0, 1))
                       + Integer.parseInt(String.valueOf(parts.elementAt(1))
                                            .substring(1));
        playerNames[0] = String.valueOf(parts.elementAt(2));
    }
}
