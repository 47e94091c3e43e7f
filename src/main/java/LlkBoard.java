/*
 * Runs one player's side of a two-player tile-matching game on an 8x8 board. Key and pointer input
 * select two cells, canConnect decides whether two equal tiles can be joined by a path through
 * empty cells, and removePair clears them and broadcasts the change with
 * GameCanvas.dispatchMessage. Text messages passed to processMessages start rounds, replace the
 * board and the item table, and apply effects that the other player's items send. paint runs a
 * state machine (100 waiting, 1 and 2 intro, 3 play) and also fires items, restores frozen cells
 * and places added pairs. Timed effects end once GameCanvas.frame passes a stored start frame plus
 * 33.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LlkBoard implements GameScreen {
    // 画布参数
    private int screenHeight = 320;
    private int screenWidth = 240;

    // 棋盘数组_发点数组
    public byte[] board = new byte[64];  // 棋盘

    // 操作标志
    public int selectedCell; // 选择标志
    public int cursorCell = 0; // 当前光标位置

    // 图片对象
    public Image tileImage; // 图块
    public Image selectorImage; // 选择框
    public Image itemImage; // 道具

    /**
     * Holds the tile values that resetBoard builds and shuffles before they are copied into board.
     */
    public byte[] tilePool = new byte[64];
    /**
     * Starts at 64, drops by 2 on each matched pair and is reset to 64 when a new board is dealt.
     * shuffle does nothing once it reaches 0.
     */
    private int remainingTiles = tilePool.length;  // 剩余图块的个数
    /**
     * Holds findHint's result. Both entries are -3 when no connectable pair exists.
     */
    private int[] hintPair = new int[1];// 寻找一组的位置
    private boolean hintActive = false;
    private int hintCellA; // 提示的位置
    private int hintCellB; // 提示的位置
    private boolean gameOver; // 游戏结束标志

    // 成绩记录
    public int score = 0; // 分数
    private int lastMoveTime; // 点一次之前的时间
    private int nowTime; // 设置的点的时间
    /**
     * The starting value is above the 2000 ms fast-match limit, and the interval is only measured
     * once lastMoveTime is set. So the first match of a session scores 3.
     */
    private int moveInterval = 5001; // 点的时间的间隔
    private int hintCount = 0; // 提示的次数

    private Image winTextImage;
    private Image loseTextImage;
    private Image winImage;
    private Image loseImage;
    private Image backgroundImage; // 背景图
    private Image numberImage;

    private Image vsImage;

    public int rivalScore = 0;

    /**
     * Six records of four ints: item type (an index into itemEnabled), board cell that hides it,
     * tile value at that cell, and a state that removePair sets to -1 once the cell is cleared.
     */
    private int[] pairs = new int[24];

    /**
     * Cleared by triggerItem, so each item type fires at most once until loadImages sets them all
     * back to true.
     */
    private boolean[] itemEnabled = new boolean[9];
    public int[] avatarIds = new int[2];
    public String[] playerNames = new String[2];
    public int resultSlide = 0;
    public boolean won;

    /**
     * While true, the 15 cells in shuffleCells hold -4 and are drawn with tile frame 20. Their
     * real values wait in shuffleValues.
     */
    private boolean crossFrozen = false;
    private boolean addedPairPending = false;

    private boolean controlsReversed = false;

    /**
     * Always 15 cells, which is the 8 cells of one column plus the other 7 cells of one row,
     * filled by startCrossFreeze.
     */
    public int[] shuffleCells = new int[15];
    /**
     * -10 in entry 0 means no saved values are waiting. Restoring code writes these values back
     * and then sets every entry to -10.
     */
    private byte[] shuffleValues = new byte[15];

    /**
     * Cells chosen by pickAddedPairCells. paint writes addedTile into both on the next frame while
     * addedPairPending is set.
     */
    private int addedCellA = -1;
    private int addedCellB = -1;
    private byte addedTile = 0;


    /**
     * Indexed by messageIndex (1 to 5), which is set when an "<*>t N" effect arrives.
     * drawMessageBar shows it.
     */
    private String[] itemMessages = {
            "炸弹",
            "3秒不能移动",
            "强制重排图案",
            "增加一对图案",
            "十字冻结",
            "光标混乱",
            "排序",
            "指南针",
            "得分倍增"
    };

    /**
     * Indexed by currentItem, which is the item type 0 to 8 set by triggerItem, so the order must
     * match the cases there.
     */
    private String[] itemResultMessages = {
            "一对图案被炸掉",
            "对方3秒不能动",
            "强制重排图案",
            "对方增加图象",
            "对方十字冻结",
            "对方光标混乱",
            "对方重排图案",
            "出现3秒提示",
            "自己得分加倍"
    };

    // 图案种类数
    public int patternCount;

    private String scoreText;

    /**
     * X position of the scrolling tip. It starts at the right edge (240) and moves left 5 pixels
     * per paint.
     */
    public int tipX = 240;
    public Vector tips = new Vector();

    private String leftScore = "";
    private String rightScore = "";
    /**
     * Each entry holds the two characters that drawScores turns into an icon id. Five slots per
     * side.
     */
    private String[] leftScoreParts = new String[5];
    private String[] rightScoreParts = new String[5];

    public String statusText = null;

    /**
     * Loads images and resets round state before this object is installed as GameCanvas.scene, so
     * the first paint sees a ready object.
     */
    public LlkBoard() {
        loadImages();
        GameCanvas.dispatchMessage("z");
        GameCanvas.scene = this;
    }

    /**
     * Always returns -1000. Key -6 opens the in-game menu even while input is locked. Any other
     * key is ignored for 33 frames after recordStart. After that, direction keys move the cursor
     * with wraparound, key 1 reshuffles, and FIRE selects or tries a match. The direction mapping
     * is mirrored while controlsReversed is set.
     */
    public final int handleKey(int keyEvent) {
        if (keyEvent == -6) {
            GameCanvas.overlay.showMenu(GameCanvas.getRecord("gameS1"), true);
            return -1000;
        }
        // startFrame is set by the "<*>t 1" effect, so input is locked for the 33 frames that
        // follow it.
        if (GameCanvas.frame < startFrame + 33) {
            return -1000;
        }
        int gameAction = GameCanvas.instance.getGameAction(keyEvent);
        // In normal mode a failed match moves the selection to the new cell. The reversed branch
        // below clears it instead.
        if (!controlsReversed) {
            if (gameAction == Canvas.LEFT) {
                // Wraps within the row. For example, LEFT from cell 16 (row 2, column 0) goes to
                // cell 23 (row 2, column 7).
                if (cursorCell % 8 > 0) {
                    cursorCell--;
                } else {
                    cursorCell += 7;
                }
                return -1000;
            }
            // The key path allows only one reshuffle per round (refreshCount goes from 0 to 1).
            // The status message is sent whether or not a shuffle happened.
            if (keyEvent == Canvas.KEY_NUM1) {
                if (refreshCount < 1) {
                    shuffle();
                    GameCanvas.dispatchMessage("<*> refreshtime " + refreshCount);
                    refreshCount++;
                } else {
                    GameCanvas.dispatchMessage("<*> refreshtime " + refreshCount);
                }
                return -1000;
            }
            if (gameAction == Canvas.RIGHT) {
                if (cursorCell % 8 < 7) {
                    cursorCell++;
                } else {
                    cursorCell -= 7;
                }
                return -1000;
            }
            if (gameAction == Canvas.UP) {
                if (cursorCell / 8 > 0) {
                    cursorCell -= 8;
                } else {
                    // Wraps to the bottom row in the same column. For example, UP from cell 3 goes
                    // to 56 + 3 = 59.
                    cursorCell = 56 + cursorCell % 8;
                }
                return -1000;
            }
            if (gameAction == Canvas.DOWN) {
                if (cursorCell / 8 < 7) {
                    cursorCell += 8;
                } else {
                    // Wraps from the bottom row to the top. For example, DOWN from cell 59 goes to
                    // 59 % 8 = 3.
                    cursorCell %= 8;
                }
                return -1000;
            }
            // The first press only records the selection. The second press tests the selected cell
            // against the cursor cell.
            if (gameAction == Canvas.FIRE) {
                if (selectedCell == -1) {
                    selectedCell = cursorCell;
                    freeNeighbours(selectedCell);
                } else {
                    if (canConnect(selectedCell, cursorCell)) {
                        // Recorded so that paint can draw the gained points over both cells once
                        // and then reset them to -1.
                        removedCellA = selectedCell;
                        removedCellB = cursorCell;
                        nowTime = (int) System.currentTimeMillis();
                        // The time is truncated to int, but subtracting two truncated values still
                        // gives the right interval as long as it fits in an int.
                        if (lastMoveTime != 0)
                            moveInterval = nowTime - lastMoveTime;
                        // removePair reads selectedCell and cursorCell, so it must run before
                        // selectedCell is cleared below.
                        removePair();
                        // A match within 2000 ms of the previous one scores 6 and sets fastMatch
                        // for the points drawing. Otherwise it scores 3. For example, matches 1500
                        // ms apart give 6 points.
                        if (moveInterval < 2000) {
                            fastMatch = true;
                            score += 6;
                        } else {
                            score += 3;
                        }
                        // drawProgressBar sends the new score on the next paint and clears this
                        // flag.
                        scoreChanged = true;
                        lastMoveTime = (int) System.currentTimeMillis();
                        hintActive = false;
                        selectedCell = -1;
                    } else {
                        selectedCell = cursorCell;
                    }
                }
                return -1000;
            }
        } else {
            // The reversal ends 33 frames after reverseControls, but the key that ends it is still
            // handled with reversed directions.
            if (GameCanvas.frame >= reverseFrame + 33) {
                controlsReversed = false;
            }
            // Mirrored mapping: RIGHT moves the cursor left with the same wraparound, and the
            // other directions are swapped the same way.
            if (gameAction == Canvas.RIGHT) {
                if (cursorCell % 8 > 0) {
                    cursorCell--;
                } else {
                    cursorCell += 7;
                }
                return -1000;
            }
            if (gameAction == Canvas.LEFT) {
                if (cursorCell % 8 < 7) {
                    cursorCell++;
                } else {
                    cursorCell -= 7;
                }
                return -1000;
            }
            if (gameAction == Canvas.DOWN) {
                if (cursorCell / 8 > 0) {
                    cursorCell -= 8;
                } else {
                    cursorCell = 56 + cursorCell % 8;
                }
                return -1000;
            }
            if (gameAction == Canvas.UP) {
                if (cursorCell / 8 < 7) {
                    cursorCell += 8;
                } else {
                    cursorCell %= 8;
                }
                return -1000;
            }
            if (gameAction == Canvas.FIRE) {
                if (selectedCell == -1) {
                    selectedCell = cursorCell;
                    freeNeighbours(selectedCell);
                } else {
                    // In reversed mode a match does not set removedCellA or fastMatch, so no
                    // gained points are drawn for it.
                    if (canConnect(selectedCell, cursorCell)) {
                        nowTime = (int) System.currentTimeMillis();
                        if (lastMoveTime != 0)
                            moveInterval = nowTime - lastMoveTime;
                        removePair();
                        if (moveInterval < 2000) {
                            score += 6;
                        } else {
                            score += 3;
                        }
                        scoreChanged = true;
                        lastMoveTime = (int) System.currentTimeMillis();
                        hintActive = false;
                    }
                    // Any second press in reversed mode, matched or not, clears the selection.
                    selectedCell = -1;
                }
                return -1000;
            }
        }
        return -1000;
    }

    /**
     * Maps a touch to a board cell and then runs the same select or match logic as FIRE. Every
     * exit resets GameCanvas.pointerX and pointerY to -1, so one touch is handled only once.
     */
    public final void handlePointer(int x, int y) {
        // A 12x14-pixel hot spot at the bottom-left corner opens the full game menu.
        if (x >= 0 && x <= 12 && y >= 306 && y <= 320) {
            GameCanvas.overlay.showMenu(
                    "<menu(s)>|[\u001Bshua]重排图案|[\u001CK0]常用短语|[\u001CK1]边打边聊|[K9]使用道具|[K2]对手资料|[K4]帮助说明|[exit2]退出游戏",
                    true);
            GameCanvas.pointerY = -1;
            GameCanvas.pointerX = -1;
            return;
        }
        // 是否为点击在图像上
        if (x < 32 || x >= 208 || y < 71 || y >= 247) {
            GameCanvas.pointerY = -1;
            GameCanvas.pointerX = -1;
            return;
        }

        // 点击所在位置的图像盒子
        cursorCell = (y - 71) / 22 * 8 + (x - 32) / 22;
        // The bounds test above already limits the result to 0 to 63, so this check does not
        // trigger for touches that pass it.
        if (cursorCell >= 64 || cursorCell < 0) {
            GameCanvas.pointerY = -1;
            GameCanvas.pointerX = -1;
            return;
        }

        // The current key code goes through handleKey first, so the menu key and the input lock
        // are checked before the tap acts.
        handleKey(GameCanvas.keyCode);
        // 3秒不能移动期间，返回
        if (GameCanvas.frame < startFrame + 33) {
            GameCanvas.pointerY = -1;
            GameCanvas.pointerX = -1;
            return;
        }

        // 游戏处理
        if (!controlsReversed) {
            if (selectedCell == -1) {
                selectedCell = cursorCell;
                freeNeighbours(selectedCell);
            } else {
                if (!canConnect(selectedCell, cursorCell)) {
                    selectedCell = cursorCell;
                } else {
                    removedCellA = selectedCell;
                    removedCellB = cursorCell;
                    nowTime = (int) System.currentTimeMillis();
                    if (lastMoveTime != 0)
                        moveInterval = nowTime - lastMoveTime;
                    removePair();
                    if (moveInterval < 2000) {
                        fastMatch = true;
                        score += 6;
                    } else {
                        score += 3;
                    }
                    scoreChanged = true;
                    lastMoveTime = (int) System.currentTimeMillis();
                    hintActive = false;
                    selectedCell = -1;
                }
            }
        } else {
            if (GameCanvas.frame >= reverseFrame + 33) {
                controlsReversed = false;
            }


            if (selectedCell == -1) {
                selectedCell = cursorCell;
                freeNeighbours(selectedCell);
            } else {
                if (canConnect(selectedCell, cursorCell)) {
                    nowTime = (int) System.currentTimeMillis();
                    if (lastMoveTime != 0)
                        moveInterval = nowTime - lastMoveTime;
                    removePair();
                    if (moveInterval < 2000) {
                        score += 6;
                    } else {
                        score += 3;
                    }
                    scoreChanged = true;
                    lastMoveTime = (int) System.currentTimeMillis();
                    hintActive = false;
                }
                selectedCell = -1;
            }
        }
        GameCanvas.pointerY = -1;
        GameCanvas.pointerX = -1;

    }

    /**
     * Offers each message to handleMessage in order. 0 keeps the message and moves on. 1 removes
     * it. A negative result removes it and stops the loop, so later messages stay queued. Always
     * returns 0.
     */
    public final byte processMessages(Vector messages) {

        int i = 0;
        while (i < messages.size()) {
            byte result = handleMessage((String) messages.elementAt(i));
            // A message that is not handled stays queued for whatever reads the vector next.
            if (result == 0) {
                i++;
                continue;
            }

            // 已处理的消息移除，下一条落到同一下标
            messages.removeElementAt(i);
            // -1 comes only from "<*>x", after the scene has been torn down, so nothing more is
            // handled here.
            if (result < 0) break;
        }
        return 0;
    }

    /**
     * Each call draws one frame and also advances game state: intro animation, item triggers,
     * freeze expiry, added pairs, hint and bomb timers, the result slide and the tip scroller.
     */
    public final void paint(Graphics g) {


        // 100 is the waiting screen set by loadImages. Every other state draws avatars, and only
        // state 3 draws the board.
        switch (screenState) {
            case 100:
                g.setClip(0, 0, 240, 320);
                g.drawImage(backgroundImage, 0, 0, 20);
                drawProgressBar(g);
                drawIntro(g);
                drawWaitingText(g);
                break;


            default:
                g.setClip(0, 0, 240, 320);
                g.drawImage(backgroundImage, 0, 0, 20);
                drawAvatars(g);


                g.setClip(0, 0, 240, 320);

                // State 3 is reached when applyMap receives a board. States 1 and 2 fall through
                // to the intro animation below.
                if (screenState == 3) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(16777215);
                    g.fillRect(41, 257, 159, 40);
                    // 触发已消除格上的道具
                    for (int i = 0; i < pairs.length / 4; i++)
                        if (board[pairs[i * 4 + 1]] == -1 && itemEnabled[pairs[i * 4]])
                            triggerItem(pairs[i * 4]);
                    // Restores the cells saved by the cross freeze once it has ended. The -10
                    // check keeps this from running when nothing was saved.
                    if (!crossFrozen && shuffleValues[0] != -10) {
                        for (int i = 0; i < shuffleCells.length; i++) {
                            board[shuffleCells[i]] = shuffleValues[i];
                            shuffleValues[i] = -10;
                        }
                    }

                    // Cells are drawn from 63 down to 0 at 22-pixel spacing starting at (32, 71).
                    // For example, cell 19 is drawn at x = 3 * 22 + 32 = 98, y = 2 * 22 + 71 =
                    // 115.
                    for (int i = board.length - 1; i >= 0; i--) {
                        drawX = i % 8 * 22 + 32;
                        drawY = i / 8 * 22 + 71;
                        g.setClip(drawX, drawY, 22, 22);
                        // Empty (-1) and frozen (-4) cells are not drawn from tileImage here.
                        // Frozen cells get their cover later in this method.
                        if (board[i] != -1 && board[i] != -4) {
                            g.setClip(drawX, drawY, 22, 22);
                            g.drawImage(tileImage, drawX, drawY - 22 * board[i], 20);
                        }

                        // Draws an item mark on a cell that still has a tile and whose item record
                        // has not been marked used.
                        for (int j = 0; j < pairs.length / 4; j++)
                            if (i == pairs[j * 4 + 1] && board[pairs[j * 4 + 1]] != -1 && pairs[j * 4 + 3] != -1) {
                                drawSmallMark(g, pairs[j * 4 + 1] % 8 * 22 + 32 + 6, pairs[j * 4 + 1] / 8 * 22 + 71, pairs[j * 4]);
                            }


                        // In the frame right after a match the selection and cursor frames are not
                        // drawn. The gained points are drawn instead.
                        if (removedCellA == -1) {
                            if (i == selectedCell && selectedCell != -1) {
                                drawSelector(g, selectedCell % 8 * 22 + 31, selectedCell / 8 * 22 + 70, 0);
                            }

                            if (i == cursorCell) {
                                // Switches between selector frames 1 and 0 on odd and even frames,
                                // which makes the cursor blink.
                                if (GameCanvas.frame % 2 == 0)
                                    drawSelector(g, cursorCell % 8 * 22 + 31, cursorCell / 8 * 22 + 70, 1);
                                else

                                    drawSelector(g, cursorCell % 8 * 22 + 31, cursorCell / 8 * 22 + 70, 0);
                            }


                        }


                    }
                    // Draws the points once and then resets the cells to -1, so they show for a
                    // single paint.
                    if (removedCellA != -1) {
                        drawPointsGained(g, removedCellA % 8 * 22 + 32, removedCellA / 8 * 22 + 71, fastMatch);
                        drawPointsGained(g, removedCellB % 8 * 22 + 32, removedCellB / 8 * 22 + 71, fastMatch);
                        fastMatch = false;
                        removedCellA = -1;
                        removedCellB = -1;
                    }

                    // Draws frame 20 over the 15 cross cells. After 33 frames the flag is cleared,
                    // and the restore step near the top of the next state-3 paint puts the real
                    // values back.
                    if (crossFrozen) {
                        for (int i = 0; i < shuffleCells.length; i++) {
                            g.setClip(shuffleCells[i] % 8 * 22 + 32, shuffleCells[i] / 8 * 22 + 71, 22, 22);
                            g.drawImage(tileImage, shuffleCells[i] % 8 * 22 + 32, shuffleCells[i] / 8 * 22 + 71 - 22 * 20, 20);
                        }
                        if (GameCanvas.frame >= crossFreezeFrame + 33)
                            crossFrozen = false;
                    }


                    // Writes the added pair into the board here and not when the message arrives,
                    // then sends the two changed cells as an update message.
                    if (addedPairPending) {
                        board[addedCellA] = addedTile;
                        board[addedCellB] = addedTile;
                        drawTile(g, addedCellA % 8 * 22 + 32, addedCellA / 8 * 22 + 71, addedTile);
                        drawTile(g, addedCellB % 8 * 22 + 32, addedCellB / 8 * 22 + 71, addedTile);
                        GameCanvas.dispatchMessage(buildUpdateMessage(addedCellA, addedCellB, board[addedCellA], board[addedCellB]));
                        addedPairPending = false;
                    }


                    // The hint outline (selector frame 2) shows for 33 frames from hintStartFrame,
                    // or until a match clears hintActive.
                    if (hintActive && GameCanvas.frame < hintStartFrame + 33) {
                        drawSelector(g, hintCellB % 8 * 22 + 32, hintCellB / 8 * 22 + 71, 2);
                        drawSelector(g, hintCellA % 8 * 22 + 32, hintCellA / 8 * 22 + 71, 2);
                    }


                    // 增加一对图案

                    if (addPairWaiting && !addPairPlaced) {
                        // An "add pair" effect that arrived while the board had no empty cell is
                        // retried here on every frame until a cell frees up.
                        if (hasFreeCell()) {
                            pickAddedPairCells();
                            addPairWaiting = false;
                            addPairPlaced = true;
                        }
                    }
                    // 显示被炸掉的一对图案

                    if (bombedCellA != -1) {
                        // The bombed cells are outlined with selector frame 3 for 11 frames, then
                        // cleared so the outline stops.
                        if (GameCanvas.frame < bombFrame + 11) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            drawSelector(g, bombedCellA % 8 * 22 + 32, bombedCellA / 8 * 22 + 71, 3);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            drawSelector(g, bombedCellB % 8 * 22 + 32, bombedCellB / 8 * 22 + 71, 3);
                        } else {
                            bombedCellA = -1;
                            bombedCellB = -1;
                        }
                    }


                    // 绘制结果
                    drawMessageBar(g);
                    // The result screen is drawn over the board and keeps playing its slide until
                    // a dialog is shown.
                    if (gameOver) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        drawGameOver(g);
                    }
                } else {
                    // States 1 and 2: redraw the background over the avatars and play the intro
                    // animation.
                    g.drawImage(backgroundImage, 0, 0, 20);
                    drawIntro(g);
                }

                // 进度条
                drawProgressBar(g);

                break;
        }
        // Only the first queued tip is shown. It scrolls left until it has fully left the screen,
        // and then the next one starts from x = 240.
        if (!tips.isEmpty()) {
            // The tip is done when its right end passes x = 0. For example, a 60-pixel tip is
            // shown until tipX falls to -60 or below.
            if (tipX > -GameCanvas.font.stringWidth(tips.elementAt(0).toString())) {
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                g.fillRect(tipX, 160 - GameCanvas.fontHeight / 2, GameCanvas.font.stringWidth(tips.elementAt(0).toString()), GameCanvas.fontHeight);
                g.setColor(0);
                g.drawString(tips.elementAt(0).toString(), tipX, 160 - GameCanvas.fontHeight / 2, 20);
                tipX -= 5;
            } else {
                tipX = 240;
                tips.removeElementAt(0);
            }
        }

        GameCanvas.drawSpinner(g);
    }

    /**
     * Shown only in the waiting state, while the opponent's name is unset. It draws two centred
     * lines on white boxes above and below y = 160.
     */
    private void drawWaitingText(Graphics canvas) {
        if (playerNames[1] != null) {
            return;
        }
        statusText = "请等待别的朋友加入游戏";

        canvas.setColor(16777215);
        canvas.fillRect(120 - GameCanvas.font.stringWidth(statusText) / 2, 160 - GameCanvas.fontHeight, GameCanvas.font.stringWidth(statusText), GameCanvas.fontHeight);
        canvas.setColor(0);
        canvas.drawString(statusText, 120 - GameCanvas.font.stringWidth(statusText) / 2, 160 - GameCanvas.fontHeight, 20);

        statusText = "按左键小菜单可边打边聊";

        canvas.setColor(16777215);
        canvas.fillRect(120 - GameCanvas.font.stringWidth(statusText) / 2, 160, GameCanvas.font.stringWidth(statusText), GameCanvas.fontHeight);
        canvas.setColor(0);
        canvas.drawString(statusText, 120 - GameCanvas.font.stringWidth(statusText) / 2, 160, 20);
    }

    /**
     * Returns 0 for messages it does not handle, 1 for handled ones and -1 after "<*>x". Tests run
     * in a fixed order, so a message matching several prefixes is handled by the first one only.
     * "<*>t N" effects are ignored while gameOver is set.
     */
    private byte handleMessage(String message) {
        // Space-separated fields: 1 and 2 are the two score texts, 3 and 4 are lists of
        // '}'-terminated parts for the left and right icon rows.
        if (message.startsWith("<*>phiz ")) {
            Vector params = new Vector();
            int start = 0;
            for (int i = 0; i < message.length(); i++) {
                if (message.charAt(i) == ' ') {
                    params.addElement(message.substring(start, i));
                    start = i + 1;
                }
            }
            params.addElement(message.substring(start));

            // Field 0 is the "<*>phiz" token itself, so the data starts at index 1.
            leftScore = String.valueOf(params.elementAt(1));
            rightScore = String.valueOf(params.elementAt(2));
            String left = String.valueOf(params.elementAt(3));
            String right = String.valueOf(params.elementAt(4));

            params.removeAllElements();
            start = 0;
            for (int i = 0; i < left.length(); i++) {
                if (left.charAt(i) == '}') {
                    params.addElement(left.substring(start, i));
                    start = i + 1;
                }
            }
            params.addElement(left.substring(start));
            // The piece after the last '}' is skipped. Each part loses its first two characters.
            // For example, "{@ab}{@cd}" gives "ab" and "cd".
            for (int i = 0; i < params.size() - 1; i++) {
                leftScoreParts[i] = String.valueOf(params.elementAt(i)).substring(2);
            }

            // This exact right-hand value ends handling after the left side, so rightScoreParts
            // keeps its earlier contents.
            if (right.equals("{@rb}")) {
                return 1;
            }

            params.removeAllElements();
            start = 0;
            for (int i = 0; i < right.length(); i++) {
                if (right.charAt(i) == '}') {
                    params.addElement(right.substring(start, i));
                    start = i + 1;
                }
            }
            params.addElement(right.substring(start));
            for (int i = 0; i < params.size() - 1; i++) {
                rightScoreParts[i] = String.valueOf(params.elementAt(i)).substring(2);
            }

            for (int i = 0; i < rightScoreParts.length; i++) {
                System.out.println(rightScoreParts[i]);
            }


            return 1;
        }


        // The tip text is everything after the 8-character prefix "<*> tip:".
        if (message.startsWith("<*> tip:")) {
            tips.addElement(message.substring(8, message.length()));
            return 1;
        }
        // Both results reset both scores to 0 and set gameOver, which makes paint show the result
        // screen. The lose test matches the message's end, not its start.
        if (message.equals("<*>win")) {
            // 获胜
            won = true;
            gameOver = true;
            score = 0;
            rivalScore = 0;
            return 1;
        }
        if (message.endsWith("<*>lose")) {
            won = false;
            gameOver = true;
            score = 0;
            rivalScore = 0;
            return 1;
        }
        // 接受游戏数据
        if (message.startsWith("<*>1")) {
            // Clearing scoreText makes drawGameOver show its default question next time.
            // loadImages also resets the round state and returns to the waiting screen.
            scoreText = null;
            loadImages();

            GameCanvas.dispatchMessage(mapString());
            GameCanvas.dispatchMessage(propertyString());
            // A bare "<*>1" with no fields means no opponent: it clears the opponent name so the
            // waiting text shows.
            if (message.length() == 4) {
                score = 0;
                rivalScore = 0;
                playerNames[1] = null;
                screenState = 100;
                return 1;
            }
            Vector params = new Vector();
            int start = 0;
            for (int i = 0; i < message.length(); i++) {
                if (message.charAt(i) == ' ') {
                    params.addElement(message.substring(start, i));
                    start = i + 1;
                }
            }
            params.addElement(message.substring(start));

            // Field 1 is a two-or-more-digit avatar code: the first digit times 9 plus the rest.
            // For example, "12" gives 1 * 9 + 2 = 11.
            String id = (String) params.elementAt(1);
            avatarIds[1] = Integer.parseInt(id.substring(0, 1)) * 9 + Integer.parseInt(id.substring(1));
            playerNames[1] = (String) params.elementAt(2);
            // Field 3 is parsed and the value discarded, so a non-numeric value still throws here.
            Integer.parseInt((String) params.elementAt(3));
            int mode = Integer.parseInt((String) params.elementAt(4));
            // Any mode other than 1 deals a fresh board and item table. Mode 1 keeps the current
            // board and only rebroadcasts it.
            if (mode != 1) {
                resetBoard();

                // Drawing from a shrinking pool of item types 0 to 8 gives the six records
                // different item types.
                Vector valuePool = new Vector();
                int i;
                for (i = 0; i < 9; i++)
                    valuePool.addElement(new Integer(i));
                Random rnd = new Random();
                int rand;
                int value;
                // Each record gets a random cell not used by an earlier record, the tile value at
                // that cell and state 0.
                for (i = 0; i < 6; i++) {
                    rand = Math.abs(rnd.nextInt() % valuePool.size());
                    value = ((Integer) valuePool.elementAt(rand)).intValue();
                    valuePool.removeElementAt(rand);
                    pairs[i * 4] = value;

                    rand = Math.abs(rnd.nextInt() % 64);
                    while (isPositionUsed(rand, i)) {
                        rand = Math.abs(rnd.nextInt() % 64);
                    }
                    pairs[i * 4 + 1] = rand;

                    // While the chosen cell's tile value already belongs to an earlier record, a
                    // new cell is drawn from 0 to 19 and its value is used instead.
                    while (isTargetUsed(board[rand], i))
                        rand = Math.abs(rnd.nextInt() % 20);
                    pairs[i * 4 + 2] = board[rand];
                    pairs[i * 4 + 3] = 0;
                }
                // Marks that no frozen cells are waiting to be restored on the new board.
                for (i = 0; i < shuffleValues.length; i++)
                    shuffleValues[i] = -10;

                gameOver = false;

                GameCanvas.dispatchMessage(mapString());
                GameCanvas.dispatchMessage(propertyString());

                score = 0;
                rivalScore = 0;
                refreshCount = 0;
                remainingTiles = 64;

            } else {
                gameOver = false;
                refreshCount = 0;
                GameCanvas.dispatchMessage(mapString());
                GameCanvas.dispatchMessage(propertyString());
            }
            // Starts the intro animation. paint moves on through state 2 and reaches play when
            // applyMap sets state 3.
            screenState = 1;
            return 1;
        }
        if (message.startsWith("<*>score ")) {
            scoreText = message.substring(9);
            return 1;
        }
        // Tears down the scene and returns -1 so processMessages stops handling messages for this
        // object.
        if (message.equals("<*>x")) {
            GameCanvas.overlay.active = false;
            GameCanvas.scene = null;
            GameCanvas.imageCache = null;
            System.gc();
            return -1;
        }
        // Input lock: starts the 33-frame lock checked by handleKey and shows item message 1.
        if (message.equals("<*>t 1")) {
            if (!gameOver) {
                recordStart();
                messageShowing = true;
                resultShowing = false;
                resultQueued = false;
                messageStartFrame = GameCanvas.frame;

                messageIndex = 1;
                return 1;
            }
        } else if (message.equals("<*>t 2")) {
            if (!gameOver) {
                // A reshuffle is ignored while the cross freeze is on. Otherwise any saved cross
                // values are restored first, so the shuffle moves real tiles and not -4 markers.
                if (crossFrozen) return 1;
                if (!crossFrozen && shuffleValues[0] != -10) {
                    for (int i = 0; i < shuffleCells.length; i++) {
                        board[shuffleCells[i]] = shuffleValues[i];
                        shuffleValues[i] = -10;
                    }
                }
                shuffle();
                messageShowing = true;
                resultShowing = false;
                resultQueued = false;
                messageStartFrame = GameCanvas.frame;
                messageIndex = 2;
                return 1;
            }

        } else if (message.equals("<*>t 3")) {
            // Places the added pair at once if an empty cell exists. Otherwise addPairPlaced is
            // cleared so paint retries each frame.
            if (!gameOver) {
                addPairWaiting = true;
                if (hasFreeCell()) {
                    pickAddedPairCells();
                    addPairWaiting = false;
                } else {
                    addPairPlaced = false;
                }
                messageShowing = true;
                resultShowing = false;
                resultQueued = false;
                messageStartFrame = GameCanvas.frame;
                messageIndex = 3;
                return 1;
            }
        } else if (message.equals("<*>t 4")) {
            if (!gameOver) {
                // The cross freeze starts only once per round, because crossFreezeCount is reset
                // only by loadImages. A repeat clears the flag and shows the message.
                if (crossFreezeCount == 0) {
                    startCrossFreeze();

                    crossFreezeCount++;
                } else {
                    crossFrozen = false;
                }
                messageShowing = true;
                resultShowing = false;
                resultQueued = false;
                messageStartFrame = GameCanvas.frame;
                messageIndex = 4;
                return 1;
            }
        } else if (message.equals("<*>t 5")) {
            if (!gameOver) {
                // Mirrors the controls for 33 frames.
                reverseControls();
                messageShowing = true;
                resultShowing = false;
                resultQueued = false;
                messageStartFrame = GameCanvas.frame;
                messageIndex = 5;
                return 1;
            }
        } else if (message.startsWith("<*>s ")) {
            // The opponent's score, which drawProgressBar draws as a bar growing leftward.
            rivalScore = Integer.parseInt(message.substring(5));
            return 1;
        }
        // These two are passed on by sending the same word with GameCanvas.dispatchMessage.
        if (message.equals("<*>end")) {
            GameCanvas.dispatchMessage("end");
            return 1;
        } else if (message.equals("con")) {
            GameCanvas.dispatchMessage("con");
            return 1;
        }
        if (message.startsWith("<*>Q")) {
            GameCanvas.overlay.showDialog("<pmg(c:[exit2]结束|[\u001B等待])>对方退出");
            return 1;
        }


        // A full board replacement, which also moves the screen to the play state.
        if (message.startsWith("<*> map:")) {
            applyMap(message);
            return 1;
        }
        if (message.startsWith("<*> property:")) {
            applyProperty(message);
            return 1;
        }


        // This reshuffle path allows up to two per round, while key 1 allows one.
        if (message.startsWith("shua")) {
            if (refreshCount < 2) {
                shuffle();
                refreshCount++;
            }
            return 1;
        }
        // Shows a hint whenever this arrives. hintCount is raised only when a connectable pair was
        // found, and the outline still times out after 33 frames.
        if (message.startsWith("<*>znz")) {
            hintActive = true;
            hintStartFrame = GameCanvas.frame;
            hintPair = findHint();
            // -3 means findHint found no pair. The previous hint cells are then left as they were.
            if (hintPair[0] != -3 && hintPair[1] != -3) {
                hintCellA = hintPair[0];
                hintCellB = hintPair[1];
                hintCount++;
            }
            return 1;
        } else if (message.startsWith("<*>cp")) {
            if (crossFrozen) return 1;
            if (!crossFrozen && shuffleValues[0] != -10) {
                for (int i = 0; i < shuffleCells.length; i++) {
                    board[shuffleCells[i]] = shuffleValues[i];
                    shuffleValues[i] = -10;
                }
            }
            shuffle();
            return 1;
        }


        return 0;
    }

    /**
     * Besides loading images, it resets per-round state: waiting screen, no selection, cross
     * freeze allowed again, no current item, result dialog pending, and all nine items enabled.
     * Image load failures are caught, so the fields may stay null.
     */
    private void loadImages() {
        screenState = 100;
        textOffset = 0;
        selectedCell = -1;
        crossFreezeCount = 0;
        currentItem = -1;

        // Lets drawGameOver show its dialog once per round.
        resultPending = true;
        try {
            tileImage = GameCanvas.loadImage("llk_llk");
            selectorImage = GameCanvas.loadImage("llk_game_selector");
            itemImage = GameCanvas.loadImage("llk_dj");
            backgroundImage = GameCanvas.loadImage("background");
            numberImage = GameCanvas.loadImage("llk_numb");
            vsImage = GameCanvas.loadImage("vs");
        } catch (Exception e) {
            System.out.println("error.......................................................");
        }
        for (int i = 0; i < itemEnabled.length; i++)
            itemEnabled[i] = true;
    }

    /**
     * Reports whether one of the first count item records already uses this cell.
     */
    private boolean isPositionUsed(int position, int count) {
        for (int i = 0; i < count; i++)
            if (pairs[i * 4 + 1] == position) return true;
        return false;
    }

    /**
     * Reports whether one of the first count item records already uses this tile value.
     */
    private boolean isTargetUsed(int target, int count) {
        for (int i = 0; i < count; i++)
            if (pairs[i * 4 + 2] == target) return true;
        return false;
    }

    /**
     * Applies the item hidden under a cleared cell. Types 0, 2, 7 and 8 act on this board, and
     * types 1, 3, 4, 5 and 6 send an "<*>t N" effect message. Each case disables its type, shows
     * its result line and queues it when another result is already showing.
     */
    private void triggerItem(int type) {
        switch (type) {
            case 0: // 炸弹
                bombRandomPair();
                // Disabling the type stops paint from firing it again on the next frame, since the
                // cell stays empty.
                itemEnabled[0] = false;
                // There is only one queued slot, so a third result arriving in the same window
                // replaces the queued one.
                if (resultShowing) {
                    resultQueued = true;
                    queuedResult = 0;
                }
                resultShowing = true;
                messageShowing = false;
                messageStartFrame = GameCanvas.frame;
                // currentItem is changed only when no result is showing, so the one on screen is
                // not replaced. drawMessageBar moves to the queued one afterwards.
                if (currentItem == -1) {
                    currentItem = 0;
                }
                break;
            case 1: // 不能移动3秒
                // Sends the input-lock effect. The handler for this message starts the lock and
                // shows the incoming message.
                GameCanvas.dispatchMessage("<*>t 1");
                itemEnabled[1] = false;
                if (resultShowing) {
                    resultQueued = true;
                    queuedResult = 1;
                }
                resultShowing = true;
                messageShowing = false;
                messageStartFrame = GameCanvas.frame;
                if (currentItem == -1) {
                    currentItem = 1;
                }
                break;
            case 2: // 强制重排
                // While the cross freeze is on, this returns before disabling the item, so paint
                // tries it again on each frame until the freeze ends.
                if (crossFrozen) return;
                if (!crossFrozen && shuffleValues[0] != -10) {
                    for (int i = 0; i < shuffleCells.length; i++) {
                        board[shuffleCells[i]] = shuffleValues[i];
                        shuffleValues[i] = -10;
                    }
                }
                shuffle();
                itemEnabled[2] = false;
                if (resultShowing) {
                    resultQueued = true;
                    queuedResult = 2;
                }
                resultShowing = true;
                messageShowing = false;
                messageStartFrame = GameCanvas.frame;
                if (currentItem == -1) {
                    currentItem = 2;
                }
                break;
            case 3: // 增加图象
                GameCanvas.dispatchMessage("<*>t 3");
                itemEnabled[3] = false;
                if (resultShowing) {
                    resultQueued = true;
                    queuedResult = 3;
                }
                resultShowing = true;
                messageShowing = false;
                messageStartFrame = GameCanvas.frame;
                if (currentItem == -1) {
                    currentItem = 3;
                }
                break;
            case 4: // 十字定住
                GameCanvas.dispatchMessage("<*>t 4");
                itemEnabled[4] = false;
                if (resultShowing) {
                    resultQueued = true;
                    queuedResult = 4;
                }
                resultShowing = true;
                messageShowing = false;
                messageStartFrame = GameCanvas.frame;
                if (currentItem == -1) {
                    currentItem = 4;
                }
                break;
            case 5: // 混乱
                GameCanvas.dispatchMessage("<*>t 5");
                itemEnabled[5] = false;
                if (resultShowing) {
                    resultQueued = true;
                    queuedResult = 5;
                }
                resultShowing = true;
                messageShowing = false;
                messageStartFrame = GameCanvas.frame;
                if (currentItem == -1) {
                    currentItem = 5;
                }
                break;
            case 6: // 重排对方
                GameCanvas.dispatchMessage("<*>t 2");
                itemEnabled[6] = false;
                if (resultShowing) {
                    resultQueued = true;
                    queuedResult = 6;
                }
                resultShowing = true;
                messageShowing = false;
                messageStartFrame = GameCanvas.frame;
                if (currentItem == -1) {
                    currentItem = 6;
                }
                break;
            case 7: // 3秒提示
                // The item is disabled even when a hint was already used, but then no hint and no
                // result text appear.
                itemEnabled[7] = false;

                if (hintCount == 0) {
                    hintActive = true;
                    hintStartFrame = GameCanvas.frame;
                    hintPair = findHint();
                    if (hintPair[0] != -3 && hintPair[1] != -3) {
                        hintCellA = hintPair[0];
                        hintCellB = hintPair[1];
                        hintCount++;

                    }

                    if (resultShowing) {
                        resultQueued = true;
                        queuedResult = 7;
                    }
                    resultShowing = true;
                    messageShowing = false;
                    messageStartFrame = GameCanvas.frame;
                    if (currentItem == -1) {
                        currentItem = 7;
                    }
                }
                break;
            case 8: // 双倍得分
                doubleScore();
                itemEnabled[8] = false;
                if (resultShowing) {
                    resultQueued = true;
                    queuedResult = 8;
                }
                resultShowing = true;
                messageShowing = false;
                messageStartFrame = GameCanvas.frame;
                if (currentItem == -1) {
                    currentItem = 8;
                }
                break;
        }
    }


    /**
     * The tile strip is a column of 22x22 frames. Clipping to one cell and drawing the strip
     * shifted up by 22 * frame shows just that frame.
     */
    private void drawTile(Graphics g, int x, int y, int frame) {
        g.setClip(x, y, 22, 22);
        g.drawImage(tileImage, x, y - 22 * frame, 20);
    }

    /**
     * Item marks are 7x8 cutouts from a horizontal strip with an 8-pixel pitch.
     */
    private void drawSmallMark(Graphics g, int x, int y, int frame) {

        g.setClip(x, y, 7, 8);
        g.drawImage(itemImage, x - 8 * frame, y, 20);
    }

    /**
     * Selector frames are 24 pixels tall, stacked vertically: 0 selected, 1 the other cursor
     * frame, 2 hint, 3 bomb.
     */
    private void drawSelector(Graphics g, int x, int y, int frame) {
        g.setClip(x, y, 24, 24);
        g.drawImage(selectorImage, x, y - 24 * frame, 20);
    }

    /**
     * Builds a deck in which every value occurs an even number of times, so the board can be
     * cleared in pairs. It then shuffles the deck into board.
     */
    private void resetBoard() {
        // 清除
        for (int i = 0; i < tilePool.length; i++)
            tilePool[i] = 0;
        // 棋盘部分
        for (int i = 0; i < 16; i++) {
            // The base deck is tiles 0 to 15, four of each, which fills all 64 cells.
            tilePool[i * 4] = (byte) i;
            tilePool[i * 4 + 1] = (byte) i;
            tilePool[i * 4 + 2] = (byte) i;
            tilePool[i * 4 + 3] = (byte) i;
        }
        // 追加图案对
        int ii = 0;
        // Each pattern past 16 replaces two cards of a base tile. For example, patternCount 18
        // puts 16 at cells 0 and 1 and 17 at cells 4 and 5, leaving tiles 0 and 1 with two copies
        // each.
        for (int i = 0; i < patternCount - 16; i++) {
            tilePool[ii] = (byte) (i + 16);
            tilePool[ii + 1] = (byte) (i + 16);
            ii += 4;
        }
        // The static overload shuffles the deck in place.
        shuffle(tilePool);
        for (int i = 0; i < 64; i++)
            board[i] = tilePool[i];
        System.gc();
    }

    // 打乱顺序
    private static void shuffle(byte[] array) {
        // A Fisher-Yates pass from the end: each position swaps with a random position at or below
        // it, seeded by the current time.
        Random rnd = new Random(System.currentTimeMillis());
        for (int i = array.length; i > 0; i--) {
            int index = Math.abs(rnd.nextInt()) % i;
            byte itemByte = array[index];
            array[index] = array[i - 1];
            array[i - 1] = itemByte;
        }
        System.gc();
    }

    /**
     * Empties the selected and cursor cells, sends them as one update message and then clears
     * selectedCell. It must be called before selectedCell is reset.
     */
    private void removePair() {
        board[selectedCell] = -1;
        board[cursorCell] = -1;
        GameCanvas.dispatchMessage(buildUpdateMessage(selectedCell, cursorCell, -1, -1));
        selectedCell = -1;
        remainingTiles -= 2;
        // Marks every item record whose cell is now empty as used and rebroadcasts the item table.
        // The item itself is triggered later by paint.
        for (int i = 0; i < pairs.length / 4; i++) {
            if (board[pairs[i * 4 + 1]] == -1) {
                pairs[i * 4 + 3] = -1;
                GameCanvas.dispatchMessage(propertyString());
            }
        }
    }

    /**
     * Two cells can be joined when they are different, both hold the same tile and a path exists.
     * Paths are tried in order: straight row, straight column, one corner, two corners inside the
     * board, then routes around each outer edge. The first that succeeds returns true.
     */
    private boolean canConnect(int src, int dst) {
        if (board[src] == -1 || board[dst] == -1) {
            return false;
        }
        if (src == dst) {
            return false;
        }
        if (board[src] != board[dst]) {
            return false;
        }
        // With false, both straight checks require the cells to line up and ignore the cells
        // themselves.
        if (isRowClear(src, dst, false))
            return true;
        else if (isColumnClear(src, dst, false))
            return true;
        else if (connectOneCorner(src, dst))
            return true;
        else if (connectTwoCorners(src, dst))
            return true;
            // 顶边
        else if (isTopEdgeClear(src, dst))
            return true;

            // 底边是否能连接
        else if (isBottomEdgeClear(src, dst))
            return true;

            // 左边是否能连接
        else if (isLeftEdgeClear(src, dst))
            return true;

            // 右边是否能连接
        else if (isRightEdgeClear(src, dst))
            return true;
        else
            return false;
    }

    /**
     * With clear false it tests a straight link between two tiles in one row. With true it checks
     * every cell from next to begin up to and including end. In that mode, cells in different rows
     * return true, so callers pass cells that share a row.
     */
    private boolean isRowClear(int begin, int end, boolean clear) {
        if (!clear) {
            int head = begin > end ? end : begin;
            int tail = begin > end ? begin : end;
            // Different rows can never give a straight row link.
            if (head / 8 == tail / 8) {
                if (board[head] == -1 || board[tail] == -1) {
                    return false;
                }
                // Cells next to each other in the row connect with no further checks.
                if (++head == tail) {
                    return true;
                }
                while (--head < tail) {
                    if (board[head] != -1)
                        return false;
                    ++head;
                }
                return true;
            }
            return false;
        } else if (begin / 8 == end / 8) {
            if (begin < end) {
                for (int i = begin + 1; i <= end; i++)
                    if (board[i] != -1) return false;
            } else {
                for (int i = begin - 1; i >= end; i--)
                    if (board[i] != -1) return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Column counterpart of isRowClear, stepping by 8. With true, cells in different columns
     * return true, so callers pass aligned cells.
     */
    private boolean isColumnClear(int begin, int end, boolean clear) {
        if (!clear) {
            int head = begin > end ? end : begin;
            int tail = begin > end ? begin : end;
            if (head % 8 == tail % 8) {
                if (board[head] != -1 && board[tail] != -1) {
                    // Cells directly above one another connect with no further checks.
                    if (head + 8 == tail) {
                        return true;
                    }
                    while (true) {
                        if (head >= tail) {
                            return true;
                        }
                        if (board[head += 8] != -1)
                            break;
                    }
                }
                return false;
            }
            return false;
        } else if (begin % 8 == end % 8) {
            if (begin < end) {
                for (int i = begin + 8; i <= end; i += 8)
                    if (board[i] != -1) return false;
            } else {
                for (int i = begin - 8; i >= end; i -= 8)
                    if (board[i] != -1) return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Tests the two L-shaped paths that bend at a cell sharing one cell's column and the other's
     * row. The corner and each leg must be empty.
     */
    private boolean connectOneCorner(int cellA, int cellB) {
        int head = cellA > cellB ? cellB : cellA;
        int tail = cellA > cellB ? cellA : cellB;


        // For head 9 (row 1, column 1) and tail 20 (row 2, column 4), middleA is 1 + 16 = 17 and
        // middleB is 4 + 8 = 12.
        int middleA = head % 8 + tail / 8 * 8;
        int middleB = tail % 8 + head / 8 * 8;

        // The first leg runs down head's column to middleA and the second along tail's row to
        // middleA. The second test uses middleB the same way with row and column swapped.
        if (isColumnClear(head, middleA, true) && isRowClear(tail, middleA, true) && board[cellA] == board[cellB])
            return true;

        if (isRowClear(head, middleB, true) && isColumnClear(tail, middleB, true) && board[cellA] == board[cellB])
            return true;

        return false;
    }

    /**
     * Z- and U-shaped paths inside the board. For every empty cell in straight line from each end,
     * it checks whether one cell from each side joins the other through empty cells in a row or
     * column.
     */
    private boolean connectTwoCorners(int src, int dst) {
        int[] srcFreeCells = freeNeighbours(src);
        int[] dstFreeCells = freeNeighbours(dst);

        // -2 marks unused slots in freeNeighbours' result, so those are skipped.
        for (int i = 0; i < srcFreeCells.length; i++) {
            for (int j = 0; j < dstFreeCells.length; j++) {
                if (srcFreeCells[i] != -2 && dstFreeCells[j] != -2)
                    if (isColumnBetweenClear(srcFreeCells[i], dstFreeCells[j]) || isRowBetweenClear(srcFreeCells[i], dstFreeCells[j])) {
                        if (srcFreeCells[i] != -2 && dstFreeCells[j] != -2) {
                            return true;
                        }
                    }
            }
        }
        return false;
    }

    /**
     * Never returns a negative count.
     */
    private int remainingCount() {
        if (remainingTiles > 0)
            return remainingTiles;
        else
            return 0;
    }

    /**
     * Randomly reorders the whole board, empty cells included, and rebroadcasts the board and item
     * table. It does nothing once no tiles remain.
     */
    private void shuffle() {
        System.out.println("-------------------------1");
        if (remainingCount() <= 0)
            return;
        System.out.println("-------------------------2");
        // Works on a copy so the board is written back in one pass after shuffling.
        byte[] array = new byte[64];
        for (int i = 0; i < array.length; i++)
            array[i] = board[i];
        System.out.println("-------------------------3");
        shuffle(array);
        System.out.println("-------------------------4");
        for (int i = 0; i < array.length; i++)
            board[i] = array[i];
        System.out.println("-------------------------5");
        // Moves each item record to the first cell, scanning from 0, that now holds its tile
        // value. The item follows its tile value rather than its old cell.
        for (int i = 0; i < pairs.length / 4; i++)
            for (int j = 0; j < board.length; j++)
                if (board[j] == pairs[i * 4 + 2]) {
                    pairs[i * 4 + 1] = j;
                    break;
                }
        System.out.println("-------------------------6");
        GameCanvas.dispatchMessage(mapString());
        GameCanvas.dispatchMessage(propertyString());
    }

    /**
     * Collects the empty cells in straight lines from src: up, down, left, then right. Each
     * direction stops at the first non-empty cell or the board edge. At most 14 cells are filled,
     * and the other slots stay -2.
     */
    private int[] freeNeighbours(int src) {
        int[] result = new int[18];
        for (int i = 0; i < result.length; i++)
            result[i] = -2;
        int source = src;
        int j = 0;
        // The bound source % 8 is the top cell of src's column, so the upward scan stops at row 0.
        for (src -= 8; src >= source % 8; src -= 8) {
            if (board[src] != -1)
                break;
            result[j] = src;
            j++;
        }

        // source % 8 + 56 is the bottom cell of the column.
        for (src = source + 8; src <= source % 8 + 56; src += 8) {
            if (board[src] != -1) {
                break;
            }
            result[j] = src;
            j++;
        }
        // source - source % 8 is the first cell of src's row. For example, 21 - 5 = 16.
        for (src = source - 1; src >= source - source % 8; src--) {
            if (board[src] != -1) {
                break;
            }
            result[j] = src;
            j++;
        }
        // source / 8 * 8 + 7 is the last cell of src's row. For example, 21 / 8 * 8 + 7 = 23.
        for (src = source + 1; src <= source / 8 * 8 + 7; src++) {
            if (board[src] != -1) {
                break;
            }

            result[j] = src;
            j++;
        }
        return result;
    }

    /**
     * True when both cells share a row and every cell after the lower index, up to and including
     * the higher one, is empty. Equal cells pass.
     */
    private boolean isRowBetweenClear(int srcIndex, int dstIndex) {
        int head = srcIndex > dstIndex ? dstIndex : srcIndex;
        int tail = srcIndex > dstIndex ? srcIndex : dstIndex;
        if (head / 8 == tail / 8) {
            // For head 16 and tail 19 it checks cells 17, 18 and 19 and returns true only if all
            // three are -1.
            do {
                if (head >= tail) {
                    return true;
                }
                ++head;
            } while (board[head] == -1);
            return false;
        }
        return false;
    }

    /**
     * True when both cells share a column and every cell strictly between them is empty. The end
     * cells are not checked.
     */
    private boolean isColumnBetweenClear(int srcIndex, int dstIndex) {
        int head = srcIndex > dstIndex ? dstIndex : srcIndex;
        int tail = srcIndex > dstIndex ? srcIndex : dstIndex;
        if (head % 8 == tail % 8) {
            do {
                // Stops one row short of tail. For head 3 and tail 27 it checks only cells 11 and
                // 19.
                if (head + 8 >= tail) {
                    return true;
                }
                head += 8;
            } while (board[head] == -1);
            return false;
        }
        return false;
    }

    /**
     * Path that goes above row 0. A cell in row 0 reaches the edge directly. Any other cell needs
     * its column's row-0 cell and every cell between that one and itself to be empty.
     */
    private boolean isTopEdgeClear(int src, int dst) {
        if (src == -1 || dst == -1) {
            return false;
        }
        // Two cells both in row 0 always connect over the top edge.
        if (src < 8 && dst < 8) {
            return true;
        }

        // For dst 27 this requires board[3] to be empty and cells 11 and 19 to be empty.
        if (src < 8 && board[dst % 8] == -1 && isColumnBetweenClear(dst % 8, dst)) {
            return true;
        }

        if (dst < 8 && board[src % 8] == -1 && isColumnBetweenClear(src % 8, src)) {
            return true;
        }

        // Both cells below row 0 need their own clear climb to the top edge.
        if (src >= 8 && dst >= 8 && board[src % 8] == -1 && board[dst % 8] == -1 && isColumnBetweenClear(dst % 8, dst) && isColumnBetweenClear(src % 8, src)) {
            return true;
        }

        return false;
    }

    /**
     * Bottom-edge counterpart of isTopEdgeClear. Row 7 cells (indexes 56 to 63) reach the edge
     * directly, and other cells need their column's row-7 cell and the cells between to be empty.
     */
    private boolean isBottomEdgeClear(int src, int dst) {
        if (src == -1 || dst == -1) {
            return false;
        }

        if (src / 8 == 7 && dst / 8 == 7) {
            return true;
        }

        // dst % 8 + 56 is the row-7 cell in dst's column. For example, dst 19 gives 59.
        if (src / 8 == 7 && board[dst % 8 + 56] == -1 && isColumnBetweenClear(dst % 8 + 56, dst)) {
            return true;
        }

        if (dst / 8 == 7 && board[src % 8 + 56] == -1 && isColumnBetweenClear(src % 8 + 56, src)) {
            return true;
        }

        if (src / 8 < 7 && dst / 8 < 7 && board[src % 8 + 56] == -1 && board[dst % 8 + 56] == -1 && isColumnBetweenClear(dst % 8 + 56, dst) && isColumnBetweenClear(src % 8 + 56, src)) {
            return true;
        }

        return false;
    }

    /**
     * Left-edge counterpart. Column 0 cells reach the edge directly. Other cells need every cell
     * from their row's first cell up to the one just before them to be empty.
     */
    private boolean isLeftEdgeClear(int src, int dst) {
        if (src == -1 || dst == -1) {
            return false;
        }

        if (src % 8 == 0 && dst % 8 == 0) {
            return true;
        }

        // For dst 21 the row starts at 16, and board[16] through board[20] must all be empty.
        if (src % 8 == 0 && board[dst - dst % 8] == -1 && isRowBetweenReversed(dst - dst % 8, dst)) {
            return true;
        }

        if (dst % 8 == 0 && board[src - src % 8] == -1 && isRowBetweenReversed(src - src % 8, src)) {
            return true;
        }

        if (src % 8 > 0 && dst % 8 > 0 && board[src - src % 8] == -1 && board[dst - dst % 8] == -1 && isRowBetweenReversed(dst - dst % 8, dst) && isRowBetweenReversed(src - src % 8, src)) {
            return true;
        }

        return false;
    }

    /**
     * Right-edge counterpart. Column 7 cells reach the edge directly. Other cells need every cell
     * after them up to column 7 to be empty.
     */
    private boolean isRightEdgeClear(int src, int dst) {
        if (src == -1 || dst == -1) {
            return false;
        }
        if (src % 8 == 7 && dst % 8 == 7) {
            return true;
        }
        // isRowBetweenClear also checks the column-7 end cell. For dst 17 it checks cells 18
        // through 23.
        if (src % 8 == 7 && board[dst / 8 * 8 + 7] == -1 && isRowBetweenClear(dst, dst / 8 * 8 + 7)) {
            return true;
        }
        if (dst % 8 == 7 && board[src / 8 * 8 + 7] == -1 && isRowBetweenClear(src, src / 8 * 8 + 7)) {
            return true;
        }
        if (src % 8 < 7 && dst % 8 < 7 && board[dst / 8 * 8 + 7] == -1 && board[dst / 8 * 8 + 7] == -1 && isRowBetweenClear(dst / 8 * 8 + 7, dst) && isRowBetweenClear(src / 8 * 8 + 7, src)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first connectable pair in index order (lower cell first) as a two-element array,
     * or two -3 values if none exists. This runs canConnect on up to 2016 pairs.
     */
    private int[] findHint() {
        int[] result = new int[2];
        result[0] = -3;
        result[1] = -3;
        // Each unordered pair is tried once, since n starts after m.
        for (int m = 0; m < board.length; m++) {
            for (int n = m + 1; n < board.length; n++) {
                if (board[m] != -1 && board[n] != -1)
                    if (canConnect(m, n)) {
                        result[0] = m;
                        result[1] = n;
                        return result;
                    }
            }
        }
        return result;
    }

    /**
     * True when both cells share a row and every cell from the lower index up to but not including
     * the higher one is empty. It scans leftward from the higher index.
     */
    private boolean isRowBetweenReversed(int srcIndex, int dstIndex) {
        int head = srcIndex > dstIndex ? dstIndex : srcIndex;
        int tail = srcIndex > dstIndex ? srcIndex : dstIndex;
        if (head / 8 == tail / 8) {
            // For head 16 and tail 21 it checks cells 20, 19, 18, 17 and 16.
            do {
                if (head >= tail) {
                    return true;
                }
                --tail;
            } while (board[tail] == -1);
            return false;
        }
        return false;
    }

    /**
     * Draws both score bars and sends this player's score when it has changed. The score field is
     * clamped to 96, which is also the bar's width in pixels.
     */
    private void drawProgressBar(Graphics g) {

        // This changes the score itself, so score never goes above 96 once a bar is drawn.
        if (score >= 96)
            score = 96;
        g.setClip(59, 22, 96, 9);

        g.setColor(181, 23, 141);
        // Grows rightward from x = 61, one pixel per point. Only the part inside the clip (x 59 to
        // 154, y 22 to 30) is visible.
        g.fillRect(61, 9, score, screenHeight);

        g.setClip(0, 0, screenWidth, screenHeight);

        g.setClip(86, 40, 96, 9);

        // The rival bar grows leftward from x = 182. For example, rivalScore 30 fills x 152 to 181
        // inside the second clip.
        g.fillRect(182 - rivalScore, 9, rivalScore, screenHeight);
        // Sends at most one score message per paint, however many points were gained since the
        // last one.
        if (scoreChanged) {
            GameCanvas.dispatchMessage(new StringBuffer("s ").append(score).toString());
            scoreChanged = false;
        }
    }

    /**
     * Removes one random pair of equal tiles and scores 3 points for it. The cells stay outlined
     * for 11 frames from bombFrame.
     */
    private void bombRandomPair() {
        int index = Math.abs(new Random().nextInt() % 64);
        // A start at cell 63 is moved to cell 1.
        if (index == 63) index = 1;
        // Steps forward with wraparound to the first non-empty cell. After more than 64 steps it
        // gives up, which covers an empty board.
        for (int n = 0; board[index] == -1; index = (index + 1) % 64)
            if (++n > 64) return;
        // Pairs the start cell with the first other cell that holds the same value. If there is
        // none, nothing is removed.
        for (int i = 0; i < board.length; i++)
            if (i != index)
                if (board[i] == board[index]) {
                    bombFrame = GameCanvas.frame;

                    bombedCellA = i;
                    bombedCellB = index;
                    board[i] = -1;
                    board[index] = -1;
                    // 加分
                    score += 3;
                    scoreChanged = true;
                    GameCanvas.dispatchMessage(buildUpdateMessage(index, i, -1, -1));
                    return;
                }
    }

    /**
     * Starts the input lock that handleKey and handlePointer check against startFrame + 33.
     */
    private void recordStart() {
        startFrame = GameCanvas.frame;

    }

    /**
     * Picks a random tile 0 to 14 and the first two empty cells in index order. paint writes the
     * tile into them on the next frame.
     */
    private void pickAddedPairCells() {
        addedPairPending = true;
        // The value comes from Math.abs of a random int taken modulo 15, so it lies in 0 to 14.
        addedTile = (byte) (Math.abs(new Random().nextInt()) % 15);
        // The earliest empty cell becomes the first cell, and the search for the second starts
        // after it.
        for (int i = 0; i < board.length; i++)
            if (board[i] == -1) {
                addedCellA = i;
                break;
            }
        if (addedCellA == -1) return;
        for (int i = addedCellA + 1; i < board.length; i++)
            if (board[i] == -1) {
                addedCellB = i;
                break;
            }
    }

    /**
     * Freezes the full column and row through one random cell for 33 frames. Their values are
     * saved in shuffleValues and the cells are set to -4, so they count as occupied and cannot be
     * matched.
     */
    private void startCrossFreeze() {
        crossFrozen = true;
        crossFreezeFrame = GameCanvas.frame;
        // For example, start cell 19 gives column cells 19, 27, 35, 43, 51, 59, 11, 3 and row
        // cells 18, 17, 16, 20, 21, 22, 23.
        int startCell = Math.abs(new Random().nextInt() % 64);
        int n = 0;
        // The column is always 8 cells and the rest of the row is always 7, which exactly fills
        // the 15 slots.
        for (int tempCell = startCell; tempCell < 64; tempCell += 8) {
            shuffleCells[n] = tempCell;
            n++;
        }
        for (int tempCell = startCell - 8; tempCell >= 0; tempCell -= 8) {
            shuffleCells[n] = tempCell;
            n++;
        }
        for (int tempCell = startCell - 1; tempCell >= startCell - startCell % 8; tempCell--) {
            shuffleCells[n] = tempCell;
            n++;
        }
        for (int tempCell = startCell + 1; tempCell <= startCell / 8 * 8 + 7; tempCell++) {
            shuffleCells[n] = tempCell;
            n++;
        }
        // Values are saved before the cells are marked, so the restore writes back the real tiles.
        for (int i = 0; i < shuffleCells.length; i++) {
            shuffleValues[i] = board[shuffleCells[i]];
            board[shuffleCells[i]] = -4;
        }
    }

    /**
     * Doubles the score up to the 96 cap and sends it straight away rather than waiting for the
     * next paint.
     */
    private void doubleScore() {
        score *= 2;
        if (score > 96)
            score = 96;
        GameCanvas.dispatchMessage(new StringBuffer("s ").append(score).toString());
    }

    /**
     * Starts the 33-frame reversal from the current frame.
     */
    private void reverseControls() {
        controlsReversed = true;
        reverseFrame = GameCanvas.frame;
        controlsReversed = true;
    }

    /**
     * The intro moves in two steps. In state 1 both avatars slide in 5 pixels per frame until the
     * offset reaches 140 (28 frames). In state 2 they slide out 6 pixels per frame until 80 (14
     * frames), and then play starts (state 3).
     */
    private void drawIntro(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // Positions are placed just above and just below the centred vs image.
        if (screenState == 1) {
            g.setColor(0, 0, 0);
            animOffset += 5;

            // 放我
            GameCanvas.drawLargeIcon(g, animOffset, (320 - vsImage.getHeight()) / 2 - 24 - 10, avatarIds[0]);
            g.drawString(playerNames[0], animOffset - Font.getDefaultFont().stringWidth(playerNames[0]) - 1, (320 - vsImage.getHeight()) / 2 - 24 - 10, 20);

            // 放对手
            GameCanvas.drawLargeIcon(g, 240 - animOffset, (320 + vsImage.getHeight()) / 2 + 10, avatarIds[1]);
            g.drawString(playerNames[1], 240 - animOffset + 27, (320 + vsImage.getHeight()) / 2 + 10, 20);

            //VS
            g.drawImage(vsImage, (240 - vsImage.getWidth()) / 2, (320 - vsImage.getHeight()) / 2, 20);

            drawScores(g, animOffset, (320 - vsImage.getHeight()) / 2 - 24 - 10, (320 + vsImage.getHeight()) / 2 + 10);

            // Sleeps one second on the painting thread before moving to state 2, so the screen
            // holds for that second.
            if (animOffset >= 140) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                screenState = 2;
                animOffset = 0;
            }

        } else if (screenState == 2) {
            // Moves both avatars toward the corners where drawAvatars places them during play.
            animOffset += 6;
            // 放我
            GameCanvas.drawLargeIcon(g, 120 - animOffset + 12, (320 - vsImage.getHeight()) / 2 - 10 - animOffset - 15, avatarIds[0]);
            // 放对手
            GameCanvas.drawLargeIcon(g, 120 + animOffset - 33, (320 + vsImage.getHeight()) / 2 - animOffset - 28, avatarIds[1]);

            if (animOffset >= 80) {
                screenState = 3;
                animOffset = 0;
            }
        } else {
            // In any other state only the avatars whose player name is known are drawn.
            if (playerNames[0] != null)
                GameCanvas.drawLargeIcon(g, 19, 20, avatarIds[0]);
            if (playerNames[1] != null)
                GameCanvas.drawLargeIcon(g, 200, 20, avatarIds[1]);
        }
    }

    /**
     * Draws each player's score text in parentheses, followed by up to five icons from the parts
     * lists. Icons are 24 pixels apart, and the closing parenthesis goes after the last icon.
     */
    private void drawScores(Graphics g, int x, int y, int y2) {
        g.drawString(
                new StringBuffer("(").append(leftScore).append("分").toString(),
                x - GameCanvas.font.stringWidth(new StringBuffer("(").append(leftScore).append("分").toString()),
                y + 24, 20);

        // 画左边图象
        int lwidth = 0;
        int rwidth = 0;

        // Both lists are walked together. A null entry draws nothing, and the width for the
        // closing parenthesis comes from the last non-null entry.
        for (int i = 0; i < leftScoreParts.length; i++) {
            if (leftScoreParts[i] != null) {
                int ll;
                // The first character is a base-36 style digit: 'a' and above map to 10 and up
                // (for example 'a' - 87 = 10), digits map to 0 to 9. The icon id is that value
                // times 9 plus the second digit. For example, "a3" gives 93.
                if ((ll = leftScoreParts[i].charAt(0)) >= 'a')
                    ll = (char) (ll - 87);
                else
                    ll = (char) (ll - '0');
                GameCanvas.drawLargeIcon(g, x + i * 24, y + 24, ll * 9 + (leftScoreParts[i].charAt(1) - 48));
                lwidth = (i + 1) * 24;
            }
            if (rightScoreParts[i] != null) {
                int rr;
                if ((rr = rightScoreParts[i].charAt(0)) >= 'a')
                    rr = (char) (rr - 87);
                else
                    rr = (char) (rr - '0');
                // The right-hand icons start after the right score text's width, measured from 240
                // - x.
                GameCanvas.drawLargeIcon(g, 240 - x + GameCanvas.font.stringWidth(new StringBuffer("(").append(rightScore).append("分").toString()) + (i) * 24, y2 + 24, rr * 9 + (rightScoreParts[i].charAt(1) - 48));
                rwidth = (i + 1) * 24;
            }
        }
        g.drawString(")", x + lwidth, y + 24, 20);


        // The right score text and its closing parenthesis are skipped when the right score is
        // "r". The icons above are drawn either way.
        if (!rightScore.equals("r")) {
            g.drawString(new StringBuffer("(").append(rightScore).append("分").toString(), 240 - x, y2 + 24, 20);
            g.drawString(")", 240 - x + GameCanvas.font.stringWidth(new StringBuffer("(").append(rightScore).append("分").toString()) + rwidth, y2 + 24, 20);
        }
    }

    /**
     * Avatars are drawn at fixed corners, and only for players whose name is known.
     */
    private void drawAvatars(Graphics g) {
        if (playerNames[0] != null)
            GameCanvas.drawLargeIcon(g, 19, 20, avatarIds[0]);
        if (playerNames[1] != null)
            GameCanvas.drawLargeIcon(g, 200, 20, avatarIds[1]);
    }

    /**
     * Images are loaded on first use and kept. resultSlide moves from 0 to 20, one step per paint,
     * sliding the texts in from opposite sides. After that, the replay dialog is shown once, using
     * scoreText when the server sent one.
     */
    private void drawGameOver(Graphics g) {
        if (winTextImage == null)
            winTextImage = GameCanvas.createImageFromResource("iwin");
        if (loseTextImage == null)
            loseTextImage = GameCanvas.createImageFromResource("ilose");
        if (winImage == null)
            winImage = GameCanvas.createImageFromResource("win");
        if (loseImage == null)
            loseImage = GameCanvas.createImageFromResource("win");

        g.drawImage(backgroundImage, 0, 0, 20);

        drawAvatars(g);

        // The winner's text comes in from the left at y 40 and the loser's from the right near y
        // 250. The picture drops by 6 pixels per step.
        if (won) {
            g.drawImage(winTextImage, resultSlide, 40, 20);


            g.drawImage(loseTextImage, 240 - resultSlide - loseTextImage.getWidth(), 255 - loseTextImage.getHeight() - 5, 20);

            g.setClip(95, resultSlide * 6, 50, 50);
            g.drawImage(winImage, 95, resultSlide * 6, 20);
            g.setClip(0, 0, 240, 320);
        } else {
            g.drawImage(winTextImage, 240 - resultSlide - winTextImage.getWidth(), 40, 20);
            g.drawImage(loseTextImage, resultSlide, 255 - loseTextImage.getHeight() - 5, 20);
            g.setClip(95, resultSlide * 6, 50, 50);
            g.drawImage(loseImage, 45, resultSlide * 6, 20);
        }
        // resultSlide is never reset in this class, so a later round starts the slide from 20.
        if (resultSlide < 20) {
            resultSlide++;
        } else {
            // resultPending is set again only by loadImages, which stops the dialog from reopening
            // on every frame.
            if (resultPending) {
                if (scoreText == null) {
                    GameCanvas.overlay.showDialog("<pmg(c:[\u001Bcon]再来|[end]结束)>是否再玩一局?");
                } else {
                    GameCanvas.overlay.showDialog(new StringBuffer("<pmg(c:[\u001Bcon]再来|[end]结束)>").append(scoreText).toString());
                }
                resultPending = false;
            }
        }
    }

    /**
     * Frame at which the current hint started. The hint outline shows while GameCanvas.frame is
     * below this plus 33.
     */
    private int hintStartFrame;
    private boolean messageHalf;
    private int bombedCellA = -1;
    private int bombedCellB = -1;
    private int bombFrame;
    /**
     * Together with queuedResult, a one-slot queue for an item result that arrives while another
     * result line is still showing.
     */
    private boolean resultQueued;
    private int queuedResult;
    /**
     * True until the end-of-round dialog has been shown.
     */
    private boolean resultPending;
    /**
     * Which itemMessages line is shown for an incoming effect.
     */
    private int messageIndex;

    /**
     * Shows one line of text at y 270 for 33 frames: either an incoming effect message or the
     * result of this player's own item. The two are exclusive because each trigger clears the
     * other flag. The text sways right by up to 5 pixels and back.
     */
    private void drawMessageBar(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);

        // Incoming effect lines are shown only while no item result is showing.
        if (messageShowing && !resultShowing) {
            if (GameCanvas.frame < messageStartFrame + 33) {
                // textOffset climbs to 5, then messageHalf makes it count back down to 0, and the
                // cycle repeats.
                if (textOffset < 5 && !messageHalf) {
                    textOffset++;
                } else {
                    messageHalf = true;
                    textOffset--;
                    if (textOffset == 0)
                        messageHalf = false;
                }
                g.setColor(0);
                g.drawString(itemMessages[messageIndex], 95 + textOffset, 270, 20);
            } else {
                g.setColor(128, 0, 0);
                g.setClip(0, 0, 240, 320);
                messageShowing = false;
            }
        }
        // Shows the result line for currentItem until 33 frames have passed.
        if (resultShowing && !messageShowing) {
            if (GameCanvas.frame < messageStartFrame + 33) {
                if (textOffset < 5 && !messageHalf) {
                    textOffset++;
                } else {
                    messageHalf = true;
                    textOffset--;
                    if (textOffset == 0)
                        messageHalf = false;
                }
                g.setColor(0);
                g.drawString(itemResultMessages[currentItem], 95 + textOffset, 270, 20);
            } else {
                // When the line times out, a queued result takes over with a fresh 33-frame
                // window, and nothing is drawn in that frame.
                if (resultQueued) {
                    resultShowing = true;
                    currentItem = queuedResult;
                    messageStartFrame = GameCanvas.frame;

                    resultQueued = false;
                    return;
                }
                g.setColor(128, 0, 0);
                g.setClip(0, 0, 240, 320);
                resultShowing = false;
                currentItem = -1;
            }
        }
    }

    private int drawX;
    private int drawY;


    /**
     * Reshuffles used this round. setPlayerInfo sets it, and a new round resets it to 0.
     */
    public int refreshCount = 0;
    /**
     * Cells of the pair just matched. paint shows gained points over them once and then resets
     * both to -1.
     */
    private int removedCellA = -1;
    private int removedCellB = -1;
    private boolean fastMatch;
    private int messageStartFrame;
    private boolean scoreChanged = false;
    /**
     * Screen state used by paint and drawIntro: 100 waiting, 1 and 2 intro, 3 play.
     */
    private int screenState;
    private int animOffset;

    /**
     * True when at least one board cell is empty (-1). Frozen cells (-4) do not count.
     */
    private boolean hasFreeCell() {
        for (int i = 0; i < board.length; ++i)
            if (board[i] == -1) return true;
        return false;
    }

    /**
     * Set while an added pair is waiting for an empty cell. paint places it once hasFreeCell is
     * true.
     */
    private boolean addPairWaiting;
    private boolean addPairPlaced;

    private int crossFreezeFrame;
    /**
     * Frame at which the input lock began.
     */
    private int startFrame;
    private int reverseFrame;
    /**
     * Limits the cross freeze to once per round. loadImages resets it.
     */
    private int crossFreezeCount = 0;
    /**
     * The item type whose result line is showing, or -1 when none is.
     */
    public int currentItem;
    private int textOffset;
    private boolean messageShowing;
    private boolean resultShowing;

    /**
     * Draws two 12x24 digit cells at (x, y) and (x + 12, y) from numberImage. The first uses the
     * strip at offset 0. The second uses offset 12 for a fast match, and offset 0 otherwise.
     */
    private void drawPointsGained(Graphics g, int x, int y, boolean fast) {
        g.setClip(x, y, 12, 24);
        g.drawImage(numberImage, x - 0, y, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setClip(x + 12, y, 12, 24);
        // The fast flag only changes which part of the strip shows in the second cell.
        if (fast) {
            g.drawImage(numberImage, x - 12, y, 20);
        } else {
            g.drawImage(numberImage, x - 0, y, 20);
        }
    }


    /**
     * "<*> map:" followed by all 64 cell values, each ending with a comma. applyMap parses this
     * exact form.
     */
    private String mapString() {
        StringBuffer result = new StringBuffer();
        result.append("<*> map:");
        for (int i = 0; i < 64; i++) {
            result.append(board[i]).append(',');
        }
        return result.toString();
    }

    /**
     * "<*> property:" followed by the 24 item-record ints, each ending with a comma.
     */
    private String propertyString() {
        StringBuffer result = new StringBuffer();
        result.append("<*> property:");
        for (int i = 0; i < pairs.length; i++) {
            result.append(pairs[i]).append(',');
        }
        return result.toString();
    }

    /**
     * "<*> update:" followed by the two cells and their new values, separated by commas. For
     * example, removing cells 3 and 9 gives "<*> update:3,9,-1,-1".
     */
    private static String buildUpdateMessage(int src, int dst, int vsrc, int vdst) {
        StringBuffer result = new StringBuffer();
        result.append("<*> update:");
        result.append(src).append(',').append(dst).append(',').append(vsrc).append(',').append(vdst);
        return result.toString();
    }

    /**
     * Reads 64 comma-terminated values into the board in order. A missing comma makes substring
     * throw. Afterwards no frozen values are pending and play starts.
     */
    private void applyMap(String message) {
        // 8 is the length of the "<*> map:" prefix.
        message = message.substring(8);
        for (int i = 0; i < board.length; i++) {
            int j = message.indexOf(",");
            board[i] = (byte) Integer.parseInt(message.substring(0, j));
            message = message.substring(j + 1);
        }
        // The incoming board replaces any cross-freeze state, so old saved values must not be
        // written over it.
        for (int i = 0; i < shuffleValues.length; i++)
            shuffleValues[i] = -10;


        screenState = 3;
    }

    /**
     * Parses 24 comma-terminated ints. It copies them into pairs only if every record's item type
     * is 0 to 8 and its cell is 0 to 63. Otherwise the old table is kept.
     */
    private void applyProperty(String message) {
        message = message.substring(13);
        int[] values = new int[pairs.length];
        for (int i = 0; i < values.length; i++) {
            int j = message.indexOf(",");
            values[i] = Integer.parseInt(message.substring(0, j));
            message = message.substring(j + 1);
        }
        // Checking before copying means a bad record leaves the whole table as it was, not half
        // updated.
        for (int i = 0; i < values.length / 4; i++) {
            if (values[i * 4] < 0 || values[i * 4] >= itemEnabled.length
                    || values[i * 4 + 1] < 0 || values[i * 4 + 1] >= board.length) {
                return;
            }
        }
        System.arraycopy(values, 0, pairs, 0, pairs.length);
    }

    /**
     * Space-separated fields: 1 avatar code, 2 name, 3 parsed and discarded, 4 this player's
     * score, 5 the rival's score, 6 pattern count used by resetBoard, 7 reshuffles already used.
     * Field 0 is not read.
     */
    public final void setPlayerInfo(String text) {
        Vector params = new Vector();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ') {
                params.addElement(text.substring(start, i));
                start = i + 1;
            }
        }
        params.addElement(text.substring(start));

        // Same avatar code rule as the opponent's: first digit times 9 plus the rest. For example,
        // "25" gives 23.
        avatarIds[0] = Integer.parseInt(String.valueOf(params.elementAt(1)).substring(0, 1)) * 9 + Integer.parseInt(String.valueOf(params.elementAt(1)).substring(1));
        playerNames[0] = String.valueOf(params.elementAt(2));
        // The value is discarded, but a non-numeric field still throws NumberFormatException.
        Integer.parseInt(String.valueOf(params.elementAt(3)));
        score = Integer.parseInt(String.valueOf(params.elementAt(4)));
        rivalScore = Integer.parseInt(String.valueOf(params.elementAt(5)));
        patternCount = Integer.parseInt(String.valueOf(params.elementAt(6)));
        refreshCount = Integer.parseInt(String.valueOf(params.elementAt(7)));
    }

}
