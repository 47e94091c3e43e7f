/*
 * Runs one client's side of a networked two-player game of five-in-a-row on a 13 by 13 board,
 * drawn on a 240 by 320 canvas. Server lines reach processMessages, which hands each one to
 * handleCommand. handleCommand updates the board, player names, avatars, scores and the screen
 * state. paint then draws whatever that state calls for and advances the animations and the move
 * timer once per call. Keys and pointer taps move the cursor and place stones, and each move is
 * sent out through GameCanvas.dispatchMessage. The state runs 0 (waiting), 1 (intro slide, entered
 * on a "<*>E" line), 2 (play, entered when the slide ends) and 3 (finished).
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GomokuScreen2 implements GameScreen {
	/**
	 * Screen phase: 0 waiting for a rival, 1 intro slide, 2 play with countdown, 3 finished. The
	 * draw and input methods each branch on it.
	 */
	private int state;
	private Image boardImage;
	private Image tileImage;
	private Image blackStone;
	private Image whiteStone;
	private Image crossImage;
	private Image warnImage;
	private Image markImage;
	private Image[] cursorImages = new Image[2];
	/**
	 * Indexed [column][row]. 0 is empty, 1 is drawn with the black stone image and 2 with the
	 * white one.
	 */
	private byte[][] board = new byte[13][13];
	private int cursorCol = 6;
	private int cursorRow = 6;
	/**
	 * -50 keeps the red cross far off screen until a move is known: 8 + (-50)*18 = -892 pixels.
	 */
	private int lastCol = -50;
	private int lastRow = -50;
	/**
	 * 1 or 2, the board value this client places. It is set on each "<*>E" line.
	 */
	public byte myColor;
	public byte myId;
	private boolean myTurn = true;
	private boolean showCross;
	/**
	 * Set to 1 by the first "<*>F..." result line so that the line stays queued and is shown on a
	 * later pass. It is cleared once the dialog is shown.
	 */
	private int confirmPending;
	public int[] avatarIds = new int[2];
	/**
	 * Height in pixels of the turn banner above the bottom edge. It grows to 24 and is reset to 0
	 * whenever the turn changes.
	 */
	public int animFrame;
	/**
	 * Horizontal position for the intro slide, advanced by 4 per paint in state 1.
	 */
	public int slideX;
	/**
	 * Move timer counted in paint calls. It is shown divided by 10, so 600 reads as 60.
	 */
	public int timeLeft = 600;
	public String[] names = new String[2];
	/**
	 * 1 once the game is closed for good, so that any key or tap quits.
	 */
	public int gameOver;
	public String infoText;
	public String quitHint = "按任意键退出";
	private String scoreText;
	/**
	 * Left edge of the scrolling tip. It starts at the right screen edge.
	 */
	public int tipX = 240;
	public Vector tips = new Vector();
	private String myScore = "";
	private String rivalScore = "";
	/**
	 * Up to five two-character icon codes per player, filled from "<*>phiz" lines and drawn by
	 * drawScores.
	 */
	private String[] myDigits = new String[5];
	private String[] rivalDigits = new String[5];
	public String statusText = null;

	public GomokuScreen2() {
		// Images are loaded before the screen installs itself as GameCanvas.scene.
		this.loadImages();
		GameCanvas.dispatchMessage("z");
		GameCanvas.scene = this;
		this.state = 0;
	}

	private void loadImages() {
		this.boardImage = GameCanvas.loadImage("board");
		this.tileImage = GameCanvas.loadImage("b");
		this.blackStone = GameCanvas.loadImage("black");
		this.whiteStone = GameCanvas.loadImage("white");
		this.crossImage = GameCanvas.loadImage("redcross");
		this.warnImage = GameCanvas.loadImage("warn");
		this.markImage = GameCanvas.loadImage("x");
		this.cursorImages[0] = GameCanvas.loadImage("cursorb");
		this.cursorImages[1] = GameCanvas.loadImage("cursors");
	}

	public final void setSelfInfo(String info) {
		// Fixed offsets: char 11 is the id, chars 13-14 are a two-digit avatar code (tens*9 +
		// units) and the name starts at char 17. A shorter string throws.
		this.myId = (byte) Integer.parseInt(info.substring(11, 12));
		this.avatarIds[0] = Integer.parseInt(info.substring(13, 14)) * 9 + Integer.parseInt(info.substring(14, 15));
		this.names[0] = String.valueOf(info.substring(17));
	}

	/**
	 * Offers each queued line to handleCommand in order.
	 */
	public final byte processMessages(Vector queue) {
		byte result = 0;
		int index = 0;

		// consumed lines are removed; unhandled ones stay in the queue
		while (index < queue.size()) {
			// On removal the index is not advanced, because the next line has shifted into this
			// slot.
			if ((result = this.handleCommand((String) queue.elementAt(index))) != 0) {
				queue.removeElementAt(index);
				if (result < 0) {
					break;
				}
			} else {
				++index;
			}
		}

		return 0;
	}

	// Handles one server line; returns non-zero when the line was consumed.
	private byte handleCommand(String command) {
		// The "<*>phiz " check comes first, and every other line goes through the chain below.
		// Order matters there: the exact "<*>F" test must come before the prefix "<*>F" test.
		if (!command.startsWith("<*>phiz ")) {
			if (command.startsWith("<*> tip:")) {
				// Tips queue up and paint shows them one at a time.
				this.tips.addElement(command.substring(8, command.length()));
			} else if (command.equals("<*>u")) {
				// "<*>u", "quit" and "<*>Q"/"<*>x" all drop this screen by clearing
				// GameCanvas.scene. Only the "<*>Q"/"<*>x" case also clears the image cache.
				GameCanvas.overlay.active = false;
				GameCanvas.scene = null;
				System.gc();
			} else if (command.equals("con")) {
				GameCanvas.dispatchMessage("con");
			} else if (!command.equals("<*>Q") && !command.equals("<*>x")) {
				if (command.startsWith("<*>R")) {
					// Back to waiting with no rival, so drawWaiting shows the join prompt again.
					this.state = 0;
					this.names[1] = null;
					return 1;
				} else if (command.equals("not")) {
					// Finished with gameOver 1, so the next key or tap quits.
					this.state = 3;
					GameCanvas.dispatchMessage("not");
					this.gameOver = 1;
				} else if (command.equals("<*>end")) {
					GameCanvas.dispatchMessage("end");
				} else if (command.equals("<*>!")) {
					return 1;
				} else if (command.equals("quit")) {
					GameCanvas.overlay.active = false;
					GameCanvas.dispatchMessage("quit");
					GameCanvas.scene = null;
					System.gc();
				} else if (command.startsWith("<*>A")) {
					// each move is three characters: column letter, row letter, stone colour
					for (int pos = 4; pos + 3 <= command.length(); pos += 3) {
						String move = command.substring(pos, pos + 3);
						byte col = (byte) (move.charAt(0) - 97);
						byte row = (byte) (move.charAt(1) - 97);
						if (col < 0 || col >= this.board.length || row < 0 || row >= this.board[col].length) {
							continue;
						}
						// Only the third character is parsed, so the colour must be a single
						// digit.
						this.board[col][row] = (byte) Integer.parseInt(move.substring(2));
						this.lastCol = col;
						this.lastRow = row;
					}
				} else if (command.startsWith("<*>C")) {
					// A new player line drops any score text left from the previous game.
					this.scoreText = null;
					Vector fields = new Vector();
					int start = 4;

					for (int pos = 0; pos < command.length(); ++pos) {
						if (command.charAt(pos) == 44) {
							fields.addElement(command.substring(start, pos));
							start = pos + 1;
						}
					}

					// Each avatar code is two decimal digits taken as tens*9 + units, so "23" gives
					// 2*9+3 = 21. Fields 0 and 2 are avatar codes and fields 1 and 3 are names.
					// Only text followed by a comma becomes a field, so at least four commas are
					// needed.
					this.avatarIds[0] = Integer.parseInt(String.valueOf(fields.elementAt(0)).substring(0, 1)) * 9
							+ Integer.parseInt(String.valueOf(fields.elementAt(0)).substring(1));
					this.avatarIds[1] = Integer.parseInt(String.valueOf(fields.elementAt(2)).substring(0, 1)) * 9
							+ Integer.parseInt(String.valueOf(fields.elementAt(2)).substring(1));
					this.names[0] = String.valueOf(fields.elementAt(1));
					this.names[1] = String.valueOf(fields.elementAt(3));
					return 1;
				} else if (command.equals(new StringBuffer("<*>D").append(this.myId).toString())) {
					this.myTurn = true;
					// Restarting the banner at 0 makes drawTurn slide it up again, and the timer
					// gets its full 600.
					this.animFrame = 0;
					this.timeLeft = 600;
					return 1;
				} else if (command.startsWith("<*>E")) {
					// Starts a new game: the cursor goes back to the centre, the board is cleared,
					// the cross is hidden off screen and state 1 starts the intro slide.
					this.cursorCol = 6;
					this.cursorRow = 6;
					this.gameOver = 0;
					this.state = 1;
					this.timeLeft = 600;
					this.myTurn = false;
					this.lastCol = -50;
					this.lastRow = -50;

					int row;
					for (int col = 0; col < this.board.length; ++col) {
						for (row = 0; row < this.board[0].length; ++row) {
							this.board[col][row] = 0;
						}
					}

					// The id after "<*>E" gets colour 1. For example, "<*>E3" with myId 3 gives
					// this client colour 1, and any other id gives 2. A non-numeric tail throws.
					if (this.myId == Integer.parseInt(command.substring(4))) {
						this.myColor = 1;
					} else {
						this.myColor = 2;
					}

					return 1;
				} else if (command.equals("<*>F")) {
					if (this.scoreText == null) {
						// Draw dialog ("和局"), with scoreText appended when a "<*>score" line has
						// set it.
						GameCanvas.overlay.showDialog("<pmg(c:[\u001bcon]再来|[\u001bnot]结束)>和局");
					} else {
						GameCanvas.overlay.showDialog(new StringBuffer("<pmg(c:[\u001bcon]再来|[\u001bnot]结束)>和局")
								.append(this.scoreText).toString());
					}
				} else if (command.startsWith("<*>F")) {
					// The first pass returns 0 so the line stays in the queue. processMessages
					// then moves past it, so the dialog appears on a later pass.
					if (this.confirmPending == 0) {
						this.confirmPending = 1;
						return 0;
					}

					this.state = 3;
					// Six characters means one extra character after the id. When the id at index
					// 4 is ours, the rival resigned ("对家认输"). Otherwise we resigned ("你认输了"), and
					// that dialog string lists quit in place of con and not.
					if (command.length() == 6) {
						if (command.substring(4, 5).equals(String.valueOf(this.myId))) {
							if (this.scoreText == null) {
								GameCanvas.overlay.showDialog("<pmg(c:[\u001bcon]再来|[\u001bnot]结束)>对家认输");
							} else {
								GameCanvas.overlay.showDialog(new StringBuffer("<pmg(c:[\u001bcon]再来|[\u001bnot]结束)>对家认输")
										.append(this.scoreText).toString());
							}
						} else if (this.scoreText == null) {
							GameCanvas.overlay.showDialog("<pmg(c:[\u001bquit]结束|[\u001bquit]))>你认输了");
						} else {
							GameCanvas.overlay.showDialog(new StringBuffer("<pmg(c:[\u001bquit]结束|[\u001bquit]))>你认输了")
									.append(this.scoreText).toString());
						}
					} else if (command.substring(4).equals(String.valueOf(this.myId))) {
						if (this.scoreText == null) {
							GameCanvas.overlay.showDialog("<pmg(c:[\u001bcon]再来|[\u001bnot]结束)>你赢了");
						} else {
							GameCanvas.overlay.showDialog(new StringBuffer("<pmg(c:[\u001bcon]再来|[\u001bnot]结束)>你赢了")
									.append(this.scoreText).toString());
						}
					} else if (this.scoreText == null) {
						GameCanvas.overlay.showDialog("<pmg(c:[\u001bcon]再来|[\u001bnot]结束)>你输了");
					} else {
						GameCanvas.overlay.showDialog(new StringBuffer("<pmg(c:[\u001bcon]再来|[\u001bnot]结束)>你输了")
								.append(this.scoreText).toString());
					}

					this.confirmPending = 0;
					return 1;
				} else {
					if (command.startsWith("<*>score ")) {
						// Kept so it can be appended to the next result dialog.
						this.scoreText = command.substring(9);
						return 1;
					}

					if (command.startsWith("<*>G")) {
						if (this.scoreText == null) {
							GameCanvas.overlay.showDialog("<pmg(c:[\u001bcon]再来|[\u001bnot]结束)>和局");
						} else {
							GameCanvas.overlay.showDialog(new StringBuffer("<pmg(c:[\u001bcon]再来|[\u001bnot]结束)>和局")
									.append(this.scoreText).toString());
						}

						return 1;
					}

					return 0;
				}
			} else {
				GameCanvas.overlay.active = false;
				GameCanvas.scene = null;
				GameCanvas.imageCache = null;
				System.gc();
			}
		} else {
			// Fields are separated by spaces: field 1 is our score, 2 the rival's score, and 3 and
			// 4 the two icon lists. Fewer than five fields throws.
			Vector parts = new Vector();
			int start = 0;

			int pos;
			for (pos = 0; pos < command.length(); ++pos) {
				if (command.charAt(pos) == 32) {
					parts.addElement(command.substring(start, pos));
					start = pos + 1;
				}
			}

			parts.addElement(command.substring(start));
			this.myScore = String.valueOf(parts.elementAt(1));
			this.rivalScore = String.valueOf(parts.elementAt(2));
			String myPhiz = String.valueOf(parts.elementAt(3));
			String rivalPhiz = String.valueOf(parts.elementAt(4));
			parts.removeAllElements();
			start = 0;

			int index;
			// Splits on '}'. For example, "{@ab}{@3c}" gives "{@ab", "{@3c" and a trailing empty
			// piece.
			for (index = 0; index < myPhiz.length(); ++index) {
				if (myPhiz.charAt(index) == 125) {
					parts.addElement(myPhiz.substring(start, index));
					start = index + 1;
				}
			}

			parts.addElement(myPhiz.substring(start));

			// The last piece is skipped, and each kept piece loses its first two characters, so
			// the example yields "ab" and "3c". Any pieces past five are ignored.
			for (index = 0; index < parts.size() - 1 && index < this.myDigits.length; ++index) {
				this.myDigits[index] = String.valueOf(parts.elementAt(index)).substring(2);
			}

			// This exact value leaves the rival's codes as they were.
			if (!rivalPhiz.equals("{@rb}")) {
				parts.removeAllElements();
				int rivalStart = 0;

				int rivalIndex;
				for (rivalIndex = 0; rivalIndex < rivalPhiz.length(); ++rivalIndex) {
					if (rivalPhiz.charAt(rivalIndex) == 125) {
						parts.addElement(rivalPhiz.substring(rivalStart, rivalIndex));
						rivalStart = rivalIndex + 1;
					}
				}

				parts.addElement(rivalPhiz.substring(rivalStart));

				for (rivalIndex = 0; rivalIndex < parts.size() - 1 && rivalIndex < this.rivalDigits.length; ++rivalIndex) {
					this.rivalDigits[rivalIndex] = String.valueOf(parts.elementAt(rivalIndex)).substring(2);
				}

				for (rivalIndex = 0; rivalIndex < this.rivalDigits.length; ++rivalIndex) {
					System.out.println(this.rivalDigits[rivalIndex]);
				}
			}

			return 1;
		}

		return 1;
	}

	public final void paint(Graphics g) {
		// Every draw step assumes the full 240 by 320 clip.
		g.setClip(0, 0, 240, 320);
		this.drawBackground(g);
		GameCanvas.drawSpinner(g);
		// The full-screen clip is restored before the board is drawn, whatever drawSpinner left
		// set.
		g.setClip(0, 0, 240, 320);
		this.drawBoard(g);
		this.drawTurn(g);
		this.drawWaiting(g);
		this.drawCountdown(g);
		this.drawBattle(g);
		this.drawMessage(g);
		// scroll the first pending tip from right to left
		if (!this.tips.isEmpty()) {
			// The tip moves 5 pixels left per paint. Once its right end reaches x 0 it is removed,
			// and the start resets to 240 for the next tip.
			if (this.tipX > -GameCanvas.font.stringWidth(this.tips.elementAt(0).toString())) {
				g.setClip(0, 0, 240, 320);
				g.setColor(16777215);
				g.fillRect(this.tipX, 160 - GameCanvas.fontHeight / 2, GameCanvas.font.stringWidth(this.tips.elementAt(0).toString()), GameCanvas.fontHeight);
				g.setColor(0);
				g.drawString(this.tips.elementAt(0).toString(), this.tipX, 160 - GameCanvas.fontHeight / 2, 20);
				this.tipX -= 5;
			} else {
				this.tipX = 240;
				this.tips.removeElementAt(0);
			}
		}
	}

	private void drawBackground(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, 240, 320);

		// One extra tile per axis covers any remainder. For a 50-pixel tile, 240/50+1 = 5 columns
		// reach 250 pixels.
		for (int col = 0; col < 240 / this.tileImage.getWidth() + 1; ++col) {
			for (int row = 0; row < 320 / this.tileImage.getHeight() + 1; ++row) {
				g.drawImage(this.tileImage, col * this.tileImage.getWidth(), row * this.tileImage.getHeight(), 20);
			}
		}

		g.drawImage(this.boardImage, (240 - this.boardImage.getWidth()) / 2,
				(320 - this.boardImage.getHeight()) / 2, 20);
	}

	private void drawBoard(Graphics g) {
		for (int x = 0; x < this.board.length; ++x) {
			for (int y = 0; y < this.board[0].length; ++y) {
				if (this.board[x][y] == 1) {
					// Intersection (x, y) sits at (8 + 18x, 48 + 18y), and the stone image is
					// drawn 4 pixels up and left of it.
					g.drawImage(this.blackStone, 8 + x * 18 - 4, 48 + y * 18 - 4, 20);
				} else if (this.board[x][y] == 2) {
					g.drawImage(this.whiteStone, 8 + x * 18 - 4, 48 + y * 18 - 4, 20);
				}
			}
		}

		if (this.myTurn) {
			// While it is our move, the cursor alternates between two images and shifts by one
			// pixel on odd frames, which makes it blink.
			g.drawImage(this.cursorImages[GameCanvas.frame % 2], 8 + this.cursorCol * 18 - 5 + GameCanvas.frame % 2,
					48 + this.cursorRow * 18 - 5 + GameCanvas.frame % 2, 20);
		} else {
			g.drawImage(this.markImage, 8 + this.cursorCol * 18 - 1, 48 + this.cursorRow * 18 - 1, 20);
		}

		if (this.showCross) {
			// Drawn at the last move, whichever side made it. While lastCol is -50 it lands off
			// screen.
			g.drawImage(this.crossImage, 8 + this.lastCol * 18, 48 + this.lastRow * 18, 20);
		}
	}

	private void drawTurn(Graphics g) {
		// The banner is hidden while waiting and once the game is closed for good.
		if (this.state != 3 || this.gameOver != 1) {
			if (this.state == 0) {
				return;
			}

			if (this.state == 0) {
				return;
			}

			// The banner rises 4 pixels per paint from 0 to 24, which takes six paints.
			if (this.animFrame < 24) {
				this.animFrame += 4;
			}

			g.setColor(255, 255, 255);
			g.fillRect(26, 320 - this.animFrame, 66, 20);
			g.setColor(0, 0, 0);
			if (this.myTurn) {
				GameCanvas.drawLargeIcon(g, 14, 320 - this.animFrame, this.avatarIds[0]);
				g.drawString("轮到你下", 40, 320 - this.animFrame, 20);
			} else {
				GameCanvas.drawLargeIcon(g, 14, 320 - this.animFrame, this.avatarIds[1]);
				g.drawString("对手下棋", 40, 320 - this.animFrame, 20);
			}
		}
	}

	/**
	 * x is the slide position. Our bracketed score ends at x and our icons run rightwards from x.
	 * The rival's score starts at 240 - x on row rivalY, and the rival's icons follow it.
	 */
	private void drawScores(Graphics g, int x, int y, int rivalY) {
		g.drawString(new StringBuffer("(").append(this.myScore).append("分").toString(),
				x - GameCanvas.font.stringWidth(new StringBuffer("(").append(this.myScore).append("分").toString()), y + 24, 20);
		int myWidth = 0;
		int rivalWidth = 0;

		for (int index = 0; index < this.myDigits.length; ++index) {
			if (this.myDigits[index] != null) {
				// first character is a base-36 digit
				char digit;
				// Example: "b3" gives 11*9 + 3 = 102 as the icon index, the same tens*9+units
				// scheme the avatar codes use.
				if ((digit = this.myDigits[index].charAt(0)) >= 97) {
					digit = (char) (digit - 87);
				} else {
					digit = (char) (digit - 48);
				}

				GameCanvas.drawLargeIcon(g, x + index * 24, y + 24,
						digit * 9 + (this.myDigits[index].charAt(1) - 48));
				// The width reaches to the last non-null code, so the closing bracket follows it.
				myWidth = (index + 1) * 24;
			}

			if (this.rivalDigits[index] != null) {
				char rivalDigit;
				if ((rivalDigit = this.rivalDigits[index].charAt(0)) >= 97) {
					rivalDigit = (char) (rivalDigit - 87);
				} else {
					rivalDigit = (char) (rivalDigit - 48);
				}

				GameCanvas.drawLargeIcon(g, 240 - x
						+ GameCanvas.font.stringWidth(
								new StringBuffer("(").append(this.rivalScore).append("分").toString()) + index * 24,
						rivalY + 24,
						rivalDigit * 9 + (this.rivalDigits[index].charAt(1) - 48));
				rivalWidth = (index + 1) * 24;
			}
		}

		g.drawString(")", x + myWidth, y + 24, 20);
		// A rival score of "r" suppresses the rival's bracketed score.
		if (!this.rivalScore.equals("r")) {
			g.drawString(new StringBuffer("(").append(this.rivalScore).append("分").toString(), 240 - x, rivalY + 24,
					20);
			g.drawString(")", 240 - x
					+ GameCanvas.font.stringWidth(new StringBuffer("(").append(this.rivalScore).append("分").toString()) + rivalWidth,
					rivalY + 24, 20);
		}
	}

	private void drawWaiting(Graphics g) {
		// While no rival is named, two prompts show: "please wait for other friends to join the
		// game" and "press the left key for a small menu to chat while playing". Otherwise a short
		// "请等候" (please wait) shows.
		if (this.state == 0) {
			if (this.names[1] == null) {
				this.statusText = "请等待别的朋友加入游戏";
				g.setColor(16777215);
				g.fillRect(120 - GameCanvas.font.stringWidth(this.statusText) / 2, 160 - GameCanvas.fontHeight,
						GameCanvas.font.stringWidth(this.statusText), GameCanvas.fontHeight);
				g.setColor(0);
				g.drawString(this.statusText, 120 - GameCanvas.font.stringWidth(this.statusText) / 2, 160 - GameCanvas.fontHeight, 20);
				this.statusText = "按左键小菜单可边打边聊";
				g.setColor(16777215);
				g.fillRect(120 - GameCanvas.font.stringWidth(this.statusText) / 2, 160,
						GameCanvas.font.stringWidth(this.statusText), GameCanvas.fontHeight);
				g.setColor(0);
				g.drawString(this.statusText, 120 - GameCanvas.font.stringWidth(this.statusText) / 2, 160, 20);
			} else {
				g.setColor(255, 255, 255);
				g.fillRect(90, 150, 60, 20);
				g.setColor(0, 0, 0);
				g.drawString("请等候", 120 - GameCanvas.font.stringWidth("请等候") / 2, 160 - GameCanvas.font.getHeight() / 2, 20);
			}

			if (this.names[0] != null) {
				GameCanvas.drawIcon(g, 16, 304, this.avatarIds[0]);
			}

			if (this.names[1] != null) {
				GameCanvas.drawIcon(g, 200, 0, this.avatarIds[1]);
			}
		}
	}

	private void drawCountdown(Graphics g) {
		if (this.state == 2) {
			if (this.timeLeft > 0) {
				// One tick per paint. The warning icon flashes on even frames once fewer than 100
				// ticks remain (below 10 shown).
				--this.timeLeft;
			}

			g.setColor(0, 0, 0);
			g.drawString(String.valueOf(this.timeLeft / 10), 128, 300, 20);
			if (this.timeLeft < 100 && GameCanvas.frame % 2 == 0) {
				g.drawImage(this.warnImage, 180, 320 - this.warnImage.getHeight() + 5, 20);
			}

			// At zero on our turn, one "giveup" is sent and myTurn is cleared so it is not sent
			// again.
			if (this.timeLeft == 0 && this.myTurn) {
				GameCanvas.dispatchMessage("giveup");
				this.myTurn = false;
			}

			// The stone shown is the colour due to move: ours on our turn, the other colour
			// otherwise.
			if (this.myTurn) {
				if (this.myColor != 1) {
					g.drawImage(this.whiteStone, 112, 296, 20);
				} else {
					g.drawImage(this.blackStone, 112, 296, 20);
				}
			} else if (this.myColor == 1) {
				g.drawImage(this.whiteStone, 112, 296, 20);
			} else {
				g.drawImage(this.blackStone, 112, 296, 20);
			}

		}
	}

	private void drawMessage(Graphics g) {
		if (this.state == 3 && this.gameOver == 1) {
			if (this.infoText != null) {
				g.setColor(255, 255, 255);
				g.fillRect(120 - GameCanvas.font.stringWidth(this.infoText) / 2, 308, GameCanvas.font.stringWidth(this.infoText), 20);
				g.setColor(0, 0, 0);
				g.drawString(this.infoText, 120 - GameCanvas.font.stringWidth(this.infoText) / 2, 308, 20);
			}

			// The quit hint ("按任意键退出", press any key to quit) blinks on odd frames.
			if (GameCanvas.frame % 2 == 1) {
				g.setColor(255, 255, 255);
				g.fillRect(120 - GameCanvas.font.stringWidth(this.quitHint) / 2, 320 - GameCanvas.fontHeight, GameCanvas.font.stringWidth(this.quitHint), 20);
				g.setColor(0, 0, 0);
				g.drawString(this.quitHint, 120 - GameCanvas.font.stringWidth(this.quitHint) / 2, 320 - GameCanvas.fontHeight, 20);
			}

		}
	}

	private void drawBattle(Graphics g) {
		if (this.state == 1) {
			// Our avatar and name slide right at y 121, while the rival's slide left from the
			// right edge at y 175.
			this.slideX += 4;
			GameCanvas.drawLargeIcon(g, this.slideX, 121, this.avatarIds[0]);
			g.setColor(255, 255, 255);
			g.fillRect(this.slideX - Font.getDefaultFont().stringWidth(this.names[0]), 121,
					Font.getDefaultFont().stringWidth(this.names[0]), 20);
			g.setColor(0, 0, 0);
			g.drawString(this.names[0], this.slideX - Font.getDefaultFont().stringWidth(this.names[0]), 121, 20);
			GameCanvas.drawLargeIcon(g, 240 - this.slideX, 175, this.avatarIds[1]);
			g.setColor(255, 255, 255);
			g.fillRect(240 - this.slideX + 24, 175, Font.getDefaultFont().stringWidth(this.names[1]), 20);
			g.setColor(0, 0, 0);
			g.drawString(this.names[1], 240 - this.slideX + 24, 175, 20);
			g.setColor(255, 255, 255);
			g.fillRect(120 - Font.getDefaultFont().stringWidth("对战") / 2,
					160 - Font.getDefaultFont().getHeight() / 2, Font.getDefaultFont().stringWidth("对战"), 20);
			g.setColor(0, 0, 0);
			g.drawString("对战", 120 - Font.getDefaultFont().stringWidth("对战") / 2,
					160 - Font.getDefaultFont().getHeight() / 2, 20);
			this.drawScores(g, this.slideX, 121, 175);
			// From 0, 41 paints reach 164 > 160. That ends the slide, starts play in state 2 and
			// leaves slideX at 0 for reuse.
			if (this.slideX > 160) {
				this.slideX = 0;
				this.state = 2;
			}

		}
	}

	// Returns -1000 when the key was consumed, otherwise the key code.
	public final int handleKey(int keyCode) {
		int gameAction;
		// Once the game is closed for good, any key quits. In state 3 before that, keys pass
		// through.
		if (this.state == 3) {
			if (this.gameOver == 1) {
				this.handleCommand("quit");
				return -1000;
			} else {
				return keyCode;
			}
		} else if (keyCode == -6) {
			GameCanvas.overlay.showMenu(GameCanvas.getRecord("gameS1"), true);
			return -1000;
		} else if (this.state == 0 || this.state == 1) {
			return keyCode;
		} else {
			gameAction = GameCanvas.instance.getGameAction(keyCode);
			// The select key or 5 places a stone only on our turn and only on an empty point. The
			// key is consumed either way.
			if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
				if (this.myTurn) {
					if (!this.showCross) {
						// Once set, the cross stays shown for the rest of this screen's life.
						this.showCross = true;
					}

					if (this.board[this.cursorCol][this.cursorRow] == 0) {
						// The stone is drawn at once, and the move is sent as "A" plus the column
						// and row letters. The centre point (6, 6) sends "Agg".
						this.board[this.cursorCol][this.cursorRow] = this.myColor;
						this.lastCol = this.cursorCol;
						this.lastRow = this.cursorRow;
						GameCanvas.dispatchMessage(new StringBuffer("A").append((char) (97 + this.cursorCol))
								.append((char) (97 + this.cursorRow)).toString());
						this.myTurn = false;
						this.animFrame = 0;
						this.timeLeft = 600;
					}
				}

				return -1000;
			} else {
				// Any other key is still consumed in play.
				if (gameAction == Canvas.UP) {
					if (this.cursorRow > 0) {
						--this.cursorRow;
					} else {
						this.cursorRow = 12;
					}

					return -1000;
				} else if (gameAction == Canvas.DOWN) {
					if (this.cursorRow < 12) {
						++this.cursorRow;
					} else {
						this.cursorRow = 0;
					}

					return -1000;
				} else if (gameAction == Canvas.LEFT) {
					if (this.cursorCol > 0) {
						--this.cursorCol;
					} else {
						this.cursorCol = 12;
					}

					return -1000;
				} else if (gameAction == Canvas.RIGHT) {
					if (this.cursorCol < 12) {
						++this.cursorCol;
					} else {
						this.cursorCol = 0;
					}

					return -1000;
				} else {
					return -1000;
				}
			}
		}
	}

	public final void handlePointer(int x, int y) {
		// Every branch resets GameCanvas.pointerX and pointerY to -1, so the tap is consumed.
		if (this.state == 3) {
			if (this.gameOver == 1) {
				this.handleCommand("quit");
				GameCanvas.pointerY = -1;
				GameCanvas.pointerX = -1;
			} else {
				GameCanvas.pointerY = -1;
				GameCanvas.pointerX = -1;
			}

		} else if (x >= 0 && x <= 12 && y >= 306 && y <= 320) {
			GameCanvas.overlay.showMenu(GameCanvas.getRecord("gameS1"), true);
			GameCanvas.pointerY = -1;
			GameCanvas.pointerX = -1;
		} else if (this.state == 0 || this.state == 1) {
			GameCanvas.pointerY = -1;
			GameCanvas.pointerX = -1;
		} else if (x >= 4 && x <= 236 && y >= 44 && y <= 276) {
			// Each cell spans 18 pixels, starting 4 before its intersection. x 40 gives (40-4)/18
			// = 2, and the limits 236 and 276 both map to 12.
			this.cursorCol = (x - 4) / 18;
			this.cursorRow = (y - 44) / 18;
			if (this.myTurn) {
				if (!this.showCross) {
					this.showCross = true;
				}

				if (this.board[this.cursorCol][this.cursorRow] == 0) {
					this.board[this.cursorCol][this.cursorRow] = this.myColor;
					this.lastCol = this.cursorCol;
					this.lastRow = this.cursorRow;
					GameCanvas.dispatchMessage(new StringBuffer("A").append((char) (97 + this.cursorCol))
							.append((char) (97 + this.cursorRow)).toString());
					this.myTurn = false;
					this.animFrame = 0;
					this.timeLeft = 600;
				}
			}

			GameCanvas.pointerY = -1;
			GameCanvas.pointerX = -1;
		} else {
			GameCanvas.pointerY = -1;
			GameCanvas.pointerX = -1;
		}

	}
}
