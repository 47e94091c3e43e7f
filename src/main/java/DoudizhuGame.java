/*
 * Runs the table screen of a three-seat card game. It turns text messages into table state, turns
 * taps and keys into bids and plays sent through GameCanvas.dispatchMessage, and draws the table
 * each frame. processMessages feeds each queued message to handleMessage, which updates the shared
 * fields that handlePointer, handleKey and paint then read: phase, hand, the played cards, the
 * clock and the seat labels. Seats are kept by position relative to localSeat (0 local, 1 right, 2
 * left), and turns pass 0, 1, 2. Each card is one character counted from 'A'. analyzePattern turns
 * a selection into a pattern string that comparePattern checks against lastPattern, and
 * findSuggestion with markSelection builds hints from the hand.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DoudizhuGame
  implements GameScreen
{
  /**
   * Game stage: 1 while the local player bids, 2 while waiting on other bids, 6 after nobody bid,
   * 10 once the landlord is set, 11 when the local player must answer lastPattern, 14 when the
   * local player leads freely, 12 and 13 while the right or left seat plays, and 15 after a player
   * quit.
   */
  public byte phase;
  /**
   * Seat number read from the "<s>ddz/ddz.g" message; every relative seat is seat minus localSeat,
   * wrapped into 0..2 by adding 3 once.
   */
  public byte localSeat;
  /**
   * Indexed by relative seat: 0 local, 1 right (slot at x 216), 2 left (slot at x 0). A slot is
   * null until a seat message fills it, and again after that player leaves.
   */
  public PlayerSlot[] players;
  /**
   * Labels shown beside each relative seat, such as a bid or a pass; null hides a label.
   */
  public String[] actionTexts;
  /**
   * Absolute seat whose turn it is; paint passes it to drawSlot each frame.
   */
  public byte currentSeat;
  public byte landlordSeat;
  /**
   * Highest bid so far, 0 to 3; bid buttons and keys at or below it are neither drawn nor
   * accepted.
   */
  public int highestBid;
  /**
   * Local cards, one character each counted from 'A'; null when no hand is held.
   */
  public String hand;
  /**
   * Parallel to hand, where 1 marks a selected card that drawHand raises 4 pixels; it is rebuilt
   * whenever hand changes length.
   */
  public byte[] selected;
  /**
   * Index into hand of the focused card; -1 or any out-of-range value is pulled to the last card
   * by the next input.
   */
  public int cursor;
  /**
   * Cards the local player last put on the table; startTurn clears them when the local turn comes
   * round again.
   */
  public String playedCards;
  public String cardPattern;
  /**
   * Cards last played by the right seat; cleared when that seat's turn starts.
   */
  public String rightPlayedCards;
  /**
   * Cards last played by the left seat; cleared when that seat's turn starts.
   */
  public String leftPlayedCards;
  /**
   * Extra cards revealed at the deal; the landlord's hand takes them in on a fresh deal.
   */
  public String bottomCards;
  public int bottomCardsTimer;
  /**
   * Message drawn above the local hand, such as a refused play or an automatic move.
   */
  public String statusText;
  /**
   * Turn clock, drawn only while it is 0 or above and lowered once every 6 frames in paint, so -1
   * and -2 hide it.
   */
  public int countdown;
  /**
   * Shared seat value: the relative seat of the current turn, and also the seat named by the last
   * bid, seat, leave or ready message.
   */
  public int relativeSeat;
  public Image lordImage;
  public Image cardImage;
  public Image buttonImage;
  public Image focusImage;
  /**
   * Pattern a local play must beat; null means any valid pattern may be played.
   */
  public String lastPattern;
  /**
   * Hint last applied; each hint action searches from it for the next stronger option.
   */
  public String suggestedPattern;
  public static DoudizhuGame instance;
  /**
   * Text appended to the end-of-round dialog.
   */
  private String scoreInfo;
  public Image clockImage;
/**
 * Points at stake: set to the winning bid, then doubled each time analyzePattern reads a bomb or
 * the rocket.
 */
public int roundScore;
/**
 * Background built once by drawBackground and copied every frame.
 */
public Image backBuffer;
  /**
   * Score text per relative seat, taken from the phiz message.
   */
  private String[] scores;
  private boolean scoreShown;
  private String phizSeat0;
  private String phizSeat1;
  private String phizSeat2;
/**
 * Left edge of the scrolling tip; 240 starts each tip just off the right edge.
 */
public int tipX;
/**
 * Queue of tip texts; paint scrolls the first and removes it once it has left the screen.
 */
public Vector tips;

  public DoudizhuGame()
  {

    this.scores = new String[3];
    this.scoreShown = false;
    this.tipX = 240;
    this.tips = new Vector();


    // -2 keeps the clock hidden until a message sets a turn, and a cursor of -1 makes the first
    // input in play focus the last card.
    this.countdown = -2;
    this.cursor = -1;
    this.players = new PlayerSlot[3];
    this.actionTexts = new String[3];

    // Both static references point at the newest game object, replacing any earlier one.
    GameCanvas.scene = this;
    instance = this;
  }

  /**
   * Maps a tap to the same actions as handleKey; every path ends by setting GameCanvas.pointerX
   * and pointerY to -1, clearing the stored tap.
   */
  public final void handlePointer(int x, int y)
  {
    // A corner hotspot at the bottom left opens the in-game menu in any phase.
    if ((x >= 0) && (x <= 12) && (y >= 306) && (y <= 320)) {
      GameCanvas.overlay.showMenu(GameCanvas.getRecord("gameS1"), true);
      GameCanvas.pointerY = -1;
      GameCanvas.pointerX = -1;
      return;
    }if (this.phase == 1) {
      // Bid buttons use isButtonHit indexes 1 to 3 and send '3' followed by the bid, while index 4
      // sends '30' to pass; each bid is accepted only above highestBid, matching the buttons paint
      // draws.
      if ((this.highestBid < 1) && (isButtonHit(x, y, 1))) {
        GameCanvas.dispatchMessage("31");
        this.actionTexts[0] = "叫1分";
        // Leaving phase 1 hides the bid buttons until a bid message names the local seat again.
        this.phase = 2;
        GameCanvas.pointerY = -1;
        GameCanvas.pointerX = -1;
        return;
      }
      if ((this.highestBid < 2) && (isButtonHit(x, y, 2))) {
        GameCanvas.dispatchMessage("32");
        this.actionTexts[0] = "叫2分";
        this.phase = 2;
        GameCanvas.pointerY = -1;
        GameCanvas.pointerX = -1;
        return;
      }
      if ((this.highestBid < 3) && (isButtonHit(x, y, 3))) {
        GameCanvas.dispatchMessage("33");
        this.actionTexts[0] = "叫3分";
        this.phase = 2;
        GameCanvas.pointerY = -1;
        GameCanvas.pointerX = -1;
        return;
      }
      if (isButtonHit(x, y, 4)) {
        GameCanvas.dispatchMessage("30");
        this.actionTexts[0] = "放弃";
        this.phase = 2;
        GameCanvas.pointerY = -1;
        GameCanvas.pointerX = -1;
        return;
      }
    }
    else if ((this.phase >= 10) && (this.hand != null)) {
      // After a deal or a hand change the first tap only brings the cursor back into range and
      // does nothing else.
      if ((this.cursor < 0) || (this.cursor > this.hand.length() - 1)) {
        this.cursor = (this.hand.length() - 1);
        GameCanvas.pointerY = -1;
        GameCanvas.pointerX = -1;
        return;
      }
      // Passing exists only in phase 11; in phase 14 the local player leads and must play. '5'
      // alone passes, while '5' followed by cards plays them.
      if ((this.phase == 11) && (isButtonHit(x, y, 2))) {
        this.statusText = null;
        GameCanvas.dispatchMessage("5");
        this.actionTexts[0] = "放弃";
        this.playedCards = null;
        this.suggestedPattern = null;
        startTurn(1, 30);
        GameCanvas.pointerY = -1;
        GameCanvas.pointerX = -1;
        return;
      }if (((this.phase == 11) || (this.phase == 14)) && (isButtonHit(x, y, 1))) {
        this.statusText = null;
        // i stays 1 on a free lead, so any valid pattern is played; otherwise comparePattern
        // decides between playing, too weak (0) and wrong shape (-1).
        String str = getSelectedCards();
        if (str != null) {
          this.cardPattern = analyzePattern(str);
          if (this.cardPattern != null) {
            int i = 1;
            if (this.lastPattern != null) {
              i = comparePattern(this.cardPattern, this.lastPattern);
            }
            if (i > 0)
            {
              removeCardsFromHand(str);
              // With cards left, '5' plus the cards is sent and the right seat gets the turn; an
              // empty hand sends '6' plus the cards and drops hand and selection, which ends local
              // play.
              if (this.hand.length() > 0) {
                GameCanvas.dispatchMessage("5" + str);
                this.lastPattern = null;
                this.statusText = null;
                startTurn(1, 30);
              } else {
                GameCanvas.dispatchMessage("6" + str);
                this.hand = null;
                this.selected = null;
                this.countdown = -1;
              }
            } else if (i == 0) {
              // a refused bomb is not played: undo the doubling analyzePattern made
              if (this.cardPattern.charAt(0) == '5') this.roundScore /= 2;
              // Status for a play of the right shape that is too weak to beat lastPattern.
              this.statusText = "牌面太小";
            } else
              this.statusText = "牌形不对";
          }
          else {
            // Status for a selection analyzePattern cannot read as any pattern.
            this.statusText = "牌形不对";
          }
        }
        GameCanvas.pointerY = -1;
        GameCanvas.pointerX = -1;
        return;
      }
      if ((this.phase == 11) && (isButtonHit(x, y, 3))) {
        this.statusText = null;
        // The first press selects the weakest play beating lastPattern, or passes when there is
        // none. Later presses look for a play beating the current hint, so hints step stronger and
        // wrap back to the weakest when none is left.
        if (this.suggestedPattern == null) {
          if (this.lastPattern != null) {
            if (findSuggestion(this.lastPattern)) {
              markSelection(this.suggestedPattern);
              this.actionTexts[0] = null;
            } else {
              GameCanvas.dispatchMessage("5");
              this.actionTexts[0] = "放弃";
              startTurn(1, 30);
            }
          }

        }
        else
        {
          // findSuggestion changes suggestedPattern only when it finds something, so on a failed
          // step the search restarts from lastPattern.
          if (!findSuggestion(this.suggestedPattern))
          {
            findSuggestion(this.lastPattern);
          }
          markSelection(this.suggestedPattern);
        }
        GameCanvas.pointerY = -1;
        GameCanvas.pointerX = -1;
        return;
      }if ((x > 24) && (x < 240) && (y > 320 - 27 * (1 + this.hand.length() / 11)) && (y < 320))
      {
        int i;
        if (this.hand.length() > 10) {
          i = (x - 24) / 20 + ((y > 293) ? 10 : 0);
          if (i >= this.hand.length()) {
            GameCanvas.pointerY = -1;
            GameCanvas.pointerX = -1;
            return;
          }
          this.cursor = i;
        }
        else
        {
          i = (x - 24) / 20;
          if (i >= this.hand.length()) {
            GameCanvas.pointerY = -1;
            GameCanvas.pointerX = -1;
            return;
          }this.cursor = i;
        }
        // A tap on a card focuses it and flips its selection.
        if (this.selected != null)
          this.selected[this.cursor] = (byte) ((this.selected[this.cursor] == 0) ? 1 : 0);
        GameCanvas.pointerY = -1;
        GameCanvas.pointerX = -1;
        return;
      }if ((this.phase == 11) && (isButtonHit(x, y, 4))) {
        if (this.selected != null) {
          this.selected[this.cursor] = (byte) ((this.selected[this.cursor] == 0) ? 1 : 0);
        }
        GameCanvas.pointerY = -1;
        GameCanvas.pointerX = -1;
        return;
      }
    }
    GameCanvas.pointerY = -1;
    GameCanvas.pointerX = -1;
  }

  /**
   * Key paths copy handlePointer: 1, 2 and 3 bid and 0 passes a bid; in play 7 passes, 1 plays and
   * 3 hints, and the arrows move the focus. Every path returns -1000.
   */
  public final int handleKey(int keyCode)
  {
    if (keyCode == -6) {
      GameCanvas.overlay.showMenu(GameCanvas.getRecord("gameS1"), true);
      return -1000;
    }
    // -7 clears the whole selection in any phase that has one.
    if ((keyCode == -7) && (this.selected != null))
    {
      for (int i = 0; i < this.selected.length; i++) {
        this.selected[i] = 0;
      }
      return -1000;
    }
    int gameAction = GameCanvas.instance.getGameAction(keyCode);
    if (this.phase == 1) {
      if ((this.highestBid < 1) && (keyCode == Canvas.KEY_NUM1)) {
        GameCanvas.dispatchMessage("31");
        this.actionTexts[0] = "叫1分";
        this.phase = 2;
        return -1000;
      }
      if ((this.highestBid < 2) && (keyCode == Canvas.KEY_NUM2)) {
        GameCanvas.dispatchMessage("32");
        this.actionTexts[0] = "叫2分";
        this.phase = 2;
        return -1000;
      }
      if ((this.highestBid < 3) && (keyCode == Canvas.KEY_NUM3)) {
        GameCanvas.dispatchMessage("33");
        this.actionTexts[0] = "叫3分";
        this.phase = 2;
        return -1000;
      }
      if (keyCode == Canvas.KEY_NUM0) {
        GameCanvas.dispatchMessage("30");
        this.actionTexts[0] = "放弃";
        this.phase = 2;
        return -1000;
      }
    }
    else if ((this.phase >= 10) && (this.hand != null)) {
      // As with taps, the first key after a hand change only brings the cursor back into range.
      if ((this.cursor < 0) || (this.cursor > this.hand.length() - 1)) {
        this.cursor = (this.hand.length() - 1);
        return -1000;
      }
      if ((this.phase == 11) && (keyCode == Canvas.KEY_NUM7)) {
        this.statusText = null;
        GameCanvas.dispatchMessage("5");
        this.actionTexts[0] = "放弃";
        this.playedCards = null;
        this.suggestedPattern = null;
        startTurn(1, 30);
        return -1000;
      }if (((this.phase == 11) || (this.phase == 14)) && (keyCode == Canvas.KEY_NUM1)) {
        this.statusText = null;
        String str = getSelectedCards();
        if (str != null) {
          this.cardPattern = analyzePattern(str);
          if (this.cardPattern != null) {
            int j = 1;
            if (this.lastPattern != null) {
              j = comparePattern(this.cardPattern, this.lastPattern);
            }
            if (j > 0)
            {
              removeCardsFromHand(str);
              if (this.hand.length() > 0) {
                GameCanvas.dispatchMessage("5" + str);
                this.lastPattern = null;
                this.statusText = null;
                startTurn(1, 30);
                return -1000;
              }
              GameCanvas.dispatchMessage("6" + str);
              this.hand = null;
              this.selected = null;
              this.countdown = -1;
              return -1000;
            }

            if (j == 0) {
              if (this.cardPattern.charAt(0) == '5') this.roundScore /= 2;
              this.statusText = "牌面太小";
              return -1000;
            }

          }

          this.statusText = "牌形不对";
        }return -1000;
      }if ((this.phase == 11) && (keyCode == Canvas.KEY_NUM3)) {
        this.statusText = null;
        if (this.suggestedPattern == null) {
          if (this.lastPattern != null) {
            if (findSuggestion(this.lastPattern)) {
              markSelection(this.suggestedPattern);
              this.actionTexts[0] = null;
            } else {
              GameCanvas.dispatchMessage("5");
              this.actionTexts[0] = "放弃";
              startTurn(1, 30);
            }
          }
        }
        else {
          if (!findSuggestion(this.suggestedPattern))
          {
            findSuggestion(this.lastPattern);
          }
          markSelection(this.suggestedPattern);
        }
        return -1000;
      }
      if (gameAction == Canvas.FIRE) {
        if (this.selected != null) {
          this.selected[this.cursor] = (byte) ((this.selected[this.cursor] == 0) ? 1 : 0);
        }
        return -1000;
      }if (gameAction == Canvas.LEFT) {
        if (this.cursor == 0) {
          this.cursor = (this.hand.length() - 1);
        }
        else {
          this.cursor -= 1;
        }
        return -1000;
      }
      if (gameAction == Canvas.RIGHT) {
        if (this.cursor == this.hand.length() - 1) {
          this.cursor = 0;
        }
        else {
          this.cursor += 1;
        }
        return -1000;
      }
      // With two rows, up and down both jump 10 cards to the other row and clamp past the end: in
      // a 14-card hand, card 3 goes to 13, and card 6 gives 16, clamped to 13.
      if (((gameAction == Canvas.DOWN) || (gameAction == Canvas.UP)) && (this.hand.length() > 10)) {
        if (this.cursor < 10) {
          this.cursor += 10;
        }
        else {
          this.cursor -= 10;
        }if (this.cursor > this.hand.length() - 1) {
          this.cursor = (this.hand.length() - 1);
        }return -1000;
      }
    }return -1000;
  }

  /**
   * Buttons are 30 pixels wide and drawn 32 apart from x 25, with both edges excluded: index 2
   * covers x 58 to 86 and y 250 to 263.
   */
  private static boolean isButtonHit(int x, int y, int index)
  {
    if ((x > 25 + (index - 1) * 32) && (x < 55 + (index - 1) * 32) && (y > 249) && (y < 264)) {
      return true;
    }
    return false;
  }

  /**
   * Removes each message handleMessage handled and leaves unhandled ones in the vector; a negative
   * result stops the loop right after that message is removed. It always returns 0.
   */
  public final byte processMessages(Vector messages) {
    for (int i = 0; i < messages.size(); ) {
      byte result = handleMessage((String)messages.elementAt(i));
      if (result == 0) {
        ++i;
      } else {
        messages.removeElementAt(i);
        if (result < 0) break;
      }

    }

    return 0;
  }

  // Returns 0 if the message is not handled, 1 if handled, -1 to stop processing further messages.
  private byte handleMessage(String str)
  {
    // Drops the prefix and the two characters after it. The first space-separated token is the
    // score for the seat in relativeSeat; the rest is kept as that seat's phiz text.
    if (str.startsWith("<*>newphiz")) {
      String str1 = str.substring(12);

      if (this.relativeSeat == 0) {
        this.scores[0] = str1.substring(0, str1.indexOf(" "));
      }
      if (this.relativeSeat == 1) {
        this.scores[1] = str1.substring(0, str1.indexOf(" "));
      }
      if (this.relativeSeat == 2) {
        this.scores[2] = str1.substring(0, str1.indexOf(" "));
      }
      str1 = str1.substring(str1.indexOf(" ") + 1, str1.length());
      Vector phizList = new Vector();
      phizList.removeAllElements();
      int k = 0;
      for (int l = 0; l < str1.length(); l++) {
        if (str1.charAt(l) == '}') {
          phizList.addElement(str1.substring(k, l));
          k = l + 1;
        }
      }
      phizList.addElement(str1.substring(k));
      if (this.relativeSeat == 0)
        this.phizSeat0 = str1;
      else if (this.relativeSeat == 1)
        this.phizSeat1 = str1;
      else {
        this.phizSeat2 = str1;
      }
      System.out.println("您的积分是:" + this.scores + "您的表情是:" + str1 + "您的id是  " + this.relativeSeat);
      this.scoreShown = true;
      return 1;
    }if (str.startsWith("<*> tip:")) {
      // Text after the 8-character prefix is queued for the scrolling banner in paint.
      this.tips.addElement(str.substring(8, str.length()));
      return 1;
    }if (str.equals("91")) {
      // The codes 91 and 92 also appear in the dialog strings shown at round end. 91 is forwarded
      // and resets roundScore; 92 clears GameCanvas.scene, is forwarded, and stops message
      // processing.
      GameCanvas.dispatchMessage("91");
      this.roundScore = 0;
      return 1;
    }
    if (str.equals("92")) {
      GameCanvas.scene = null;
      GameCanvas.dispatchMessage("92");
      return -1;
    }if (str.startsWith("<s>ddz/ddz.g")) {
      // The seat number follows the 13-character prefix, and bidding restarts from 0.
      this.localSeat = (byte)Integer.parseInt(str.substring(13));
      this.highestBid = 0;
      return 1;
    }if (str.startsWith("<*>score ")) {
      this.scoreInfo = str.substring(9);
      return 1;
    }if (!str.startsWith("<*>"))
      return 0;
    // The character after "<*>" selects the kind of game message.
    int kind;
    byte b;
    // Kinds are compared as char values: 49 to 57 are '1' to '9', 65 to 69 are 'A' to 'E', 120 is
    // 'x' and 122 is 'z'.
    if ((kind = str.charAt(3)) == 49) {
      parseSeatInfo(str);
      GameCanvas.dispatchMessage("D");
      return 1;
    }if (kind == 50) {
      this.scoreShown = false;
      // The dealt hand follows index 4. Selection, hint and labels reset, and players[0] must
      // already be filled to take the count.
      this.hand = str.substring(4);
      this.selected = new byte[this.hand.length()];
      this.suggestedPattern = null;
      this.cursor = (this.hand.length() - 1);
      for (int j = 0; j < 3; j++) {
        this.actionTexts[j] = null;
      }
      this.players[0].cardCount = this.hand.length();
      return 1;
    }if (kind == 51) {
      // Until the landlord message sets bottomCardsTimer, paint hides these cards behind three
      // copies of a single card image.
      this.bottomCards = str.substring(4);
      return 1;
    }if (kind == 52) {
      int seat;
      // Seat digit 9 means nobody bid: the table is cleared, the replay dialog is shown and the
      // clock is hidden.
      if ((seat = str.charAt(4) - '0') == 9) {
        this.bottomCards = null;
        for (int k = 0; k < 3; k++) {
          this.actionTexts[k] = null;
        }
        this.statusText = null;
        GameCanvas.overlay.showDialog("<pmg(x:\u001b)(c:[91]再来|[92]离开)>没有人叫分。\u001a是否继续游戏？");
        this.phase = 6;
        this.countdown = -1;
        return 1;
      }
      int bid;
      // Bid digit 9 resets highestBid with no label; a bid above the current high is shown as that
      // bid, and anything else as a pass. The label goes to the seat still held in relativeSeat,
      // which is updated to the newly named seat only afterwards.
      if ((bid = str.charAt(5) - '0') == 9) {
        this.highestBid = 0;
      } else if (bid > this.highestBid) {
        this.actionTexts[this.relativeSeat] = ("叫" + bid + "分");
        this.highestBid = bid;
      } else {
        this.actionTexts[this.relativeSeat] = "放弃";
      }
      // The named seat bids next, and phase 1 shows the bid buttons only when it is the local one.
      // With localSeat 2, '<*>401' names seat 0, whose relative seat is 1, the right.
      if (seat == this.localSeat)
        this.phase = 1;
      else if (this.phase == 1) {
        this.phase = 2;
      }
      this.relativeSeat = (seat - this.localSeat);
      if (this.relativeSeat < 0) this.relativeSeat += 3;
      this.countdown = 15;
      return 1;
    }if (kind == 53) {
      this.landlordSeat = (byte)(str.charAt(4) - '0');
      this.highestBid = str.charAt(5) - '0';
      // The winning bid becomes the base of roundScore, which bombs and the rocket then double.
      this.roundScore = this.highestBid;

      if (this.landlordSeat == this.localSeat) {
        // A message of at most 6 characters is a fresh deal: the landlord's hand gains the cards
        // held in bottomCards, and counts become 20 and 17. A longer message leaves hands and
        // counts untouched and clears bottomCards.
        if (str.length() <= 6) {
          this.hand = sortCards(this.hand + this.bottomCards);
        }
        if (this.hand != null) {
          this.cursor = (this.hand.length() - 1);
          this.selected = new byte[this.hand.length()];
        }
      }
      for (int k = 0; k < 3; k++) {
        if (this.players[k].seat == this.landlordSeat) {
          if (str.length() <= 6) {
            this.players[k].cardCount = 20;
          }
          this.players[k].landlordMark = 1;
        } else {
          if (str.length() <= 6) {
            this.players[k].cardCount = 17;
          }
          this.players[k].landlordMark = 0;
        }
      }
      // bottomCardsTimer 1 starts the timed blink and removal in paint.
      if (str.length() <= 6)
        this.bottomCardsTimer = 1;
      else {
        this.bottomCards = null;
      }
      for (int l = 0; l < 3; l++) {
        this.actionTexts[l] = null;
      }
      // Phase 10 shows no buttons until a later message sets the turn phase.
      this.phase = 10;
      return 1;
    }if (kind == 54) {
      // A message longer than its 4-character head carries the right seat's cards: they become the
      // pattern to beat and come off that seat's count. Either way the left seat then gets the
      // turn.
      if (str.length() > 4) {
        this.rightPlayedCards = str.substring(4);
        this.lastPattern = analyzePattern(this.rightPlayedCards);
        this.players[1].cardCount -= this.rightPlayedCards.length();
        this.actionTexts[1] = null;
      } else {
        this.actionTexts[1] = "放弃";
      }
      startTurn(2, 30);
      return 1;
    }if (kind == 55) {
      // After the left seat plays or passes, the local player must answer in phase 11 with a 30
      // clock.
      if (str.length() > 4) {
        this.leftPlayedCards = str.substring(4);
        this.lastPattern = analyzePattern(this.leftPlayedCards);
        this.players[2].cardCount -= this.leftPlayedCards.length();
        this.actionTexts[2] = null;
      } else {
        this.actionTexts[2] = "放弃";
      }
      this.statusText = null;
      this.phase = 11;
      startTurn(0, 30);
      return 1;
    }if (kind == 56) {
      // Starts a new lead for the named seat: played cards, labels and lastPattern are cleared so
      // any valid pattern may follow. A message with extra characters sets the clock to 30, a bare
      // one to 40.
      this.currentSeat = (byte)(str.charAt(4) - '0');
      this.countdown = ((str.length() > 5) ? 30 : 40);
      this.relativeSeat = (this.currentSeat - this.localSeat);
      if (this.relativeSeat < 0) this.relativeSeat += 3;
      if (this.relativeSeat == 0) {
        this.phase = 14;
        // A local lead needs hand to be set, since the cursor is clamped against its length.
        if ((this.cursor < 0) || (this.cursor > this.hand.length() - 1))
          this.cursor = (this.hand.length() - 1);
      }
      else if (this.relativeSeat == 1) {
        this.phase = 12;
      } else {
        this.phase = 13;
      }this.lastPattern = null;
      this.playedCards = null;
      this.rightPlayedCards = null;
      this.leftPlayedCards = null;
      for (int l = 0; l < 3; l++) {
        this.actionTexts[l] = null;
      }
      this.statusText = null;
      return 1;
    }if (kind == 57) {
      try {
        // Blocks the thread calling processMessages for 2000 ms before the result is shown.
        Thread.sleep(2000L);
      } catch (Exception e) {
      }
      b = (byte)(str.charAt(4) - '0');

      // A short message means a player quit; the dialog takes that player's name from the slot at
      // its relative seat.
      if (str.length() < 6) {
        this.relativeSeat = (b - this.localSeat);
        if (this.relativeSeat < 0) this.relativeSeat += 3;
        this.phase = 15;
        this.countdown = -1;
        GameCanvas.overlay.showDialog("<pmg(x:\u001b)(c:[91]再来|[92]离开)>玩家“" + this.players[this.relativeSeat].name + "”强行退出。\u001a是否继续游戏？");
      }
      else {
        // The long form holds three comma-separated card strings, passed to setSeatText for seats
        // 1, 2 and 3, then a number stored in highestBid.
        int m = str.indexOf(",");
        setSeatText(str.substring(5, m), (byte)1);
        int l = str.indexOf(",", m + 1);
        setSeatText(str.substring(m + 1, l), (byte)2);
        m = str.indexOf(",", l + 1);
        setSeatText(str.substring(l + 1, m), (byte)3);
        this.highestBid = Integer.parseInt(str.substring(m + 1));

        String dialog = "<pmg(x:\u001b)(c:[91]再来|[92]离开)>";
        if (this.scoreInfo != null) {
          dialog = dialog + this.scoreInfo;
        }
        GameCanvas.overlay.showDialog(dialog);
      }
      this.bottomCards = null;
      for (int k = 0; k < 3; k++) {
        this.actionTexts[k] = null;
      }
      for (int k = 0; k < 3; k++) {
        this.players[k].nameOffset = 0;
      }
      this.countdown = -1;
      this.statusText = null;
      return 1;
    }if (kind == 65) {
      this.relativeSeat = ((byte)(str.charAt(4) - '0') - this.localSeat);
      if (this.relativeSeat < 0) this.relativeSeat += 3;
      // A message ending in '1' labels the seat '开始'; any other ending blanks the label and
      // empties the seat's slot.
      if (str.endsWith("1"))
        this.actionTexts[this.relativeSeat] = "开始";
      else {
        this.actionTexts[this.relativeSeat] = "";
        this.players[this.relativeSeat] = null;
      }if (this.relativeSeat == 1)
        this.phizSeat1 = null;
      if (this.relativeSeat == 2) {
        this.phizSeat2 = null;
      }

      // Any such message clears the local hand, every played card and the status, leaving an empty
      // table.
      this.hand = (this.rightPlayedCards = this.leftPlayedCards = this.playedCards = this.statusText = null);

      for (int l = 0; l < 3; l++) {
        if (this.players[l] != null) {
          this.players[l].landlordMark = 0;
        }
      }
      return 1;
    }if (kind == 66) {
      // Moves for the local player when the message arrives: cards after index 4 leave the hand
      // and are shown with an automatic-play status, and an empty body is an automatic pass. The
      // turn then passes to the right seat.
      if (str.length() > 4) {
        this.playedCards = str.substring(4);
        removeCardsFromHand(this.playedCards);
        this.statusText = "自动出牌";
      } else {
        this.playedCards = null;
        this.suggestedPattern = null;
        this.statusText = "自动放弃";
      }this.actionTexts[0] = null;
      startTurn(1, 30);
      return 1;
    }if (kind == 67) {
      // An optional number after index 4 sets the clock; a bare message hides it.
      if (str.length() > 4)
        this.countdown = Integer.parseInt(str.substring(4));
      else {
        this.countdown = -1;
      }return 1;
    }if (kind == 68) {
      this.relativeSeat = ((byte)(str.charAt(4) - '0') - this.localSeat);
      if (this.relativeSeat < 0) this.relativeSeat += 3;
      // The '开始' label is shown only between games, while no hand is held.
      if (this.hand == null) {
        this.actionTexts[this.relativeSeat] = "开始";
      }
      this.rightPlayedCards = (this.leftPlayedCards = null);
      return 1;
    }if (kind == 69) {
      // Three comma-separated card strings go to seats 1, 2 and 3 through setSeatText, and -1
      // stops further processing.
      int m = str.indexOf(",");
      setSeatText(str.substring(4, m), (byte)1);
      int l = str.indexOf(",", m + 1);
      setSeatText(str.substring(m + 1, l), (byte)2);
      setSeatText(str.substring(l + 1), (byte)3);
      return -1;
    }if (kind == 122) {
      this.countdown = -1;
      return 1;
    }if (kind == 120) {
      // Drops the scene and the image cache, asks for garbage collection, and stops processing.
      GameCanvas.scene = null;
      GameCanvas.imageCache = null;

      System.gc();

      return -1;
    }
    return 0;
  }

  /**
   * Reads a seat digit at index 4, then a name, an avatar code and an optional card count separated
   * by commas. The slot is placed by its seat relative to the local one.
   */
  private void parseSeatInfo(String str)
  {
    char c = str.charAt(4);
    PlayerSlot slot = new PlayerSlot();

    slot.seat = (byte)(c - '0');
    this.relativeSeat = (slot.seat - this.localSeat);
    if (this.relativeSeat < 0) this.relativeSeat += 3;
    if (this.relativeSeat == 0) {
      slot.x = 0;
      slot.y = 260;
    }
    else if (this.relativeSeat == 1) {
      slot.x = 216;
      slot.y = 0;
      slot.nameOffset = -1;
    } else {
      slot.x = 0;
      slot.y = 0;
      slot.nameOffset = 1;
    }
    int i = str.indexOf(",");
    slot.name = str.substring(5, i);
    // Right-seat names get an offset of minus their pixel width and left-seat names an offset of
    // 24, while the local seat's stays 0.
    if (slot.nameOffset == -1) {
      slot.nameOffset = -GameCanvas.font.stringWidth(slot.name);
    }
    else if (slot.nameOffset == 1) {
      slot.nameOffset = 24;
    }
    int j = str.indexOf(",", i + 1);
    String avatarCode;
    if (j > 0) {
      avatarCode = str.substring(i + 1, j);
      slot.cardCount = Integer.parseInt(str.substring(j + 1));
    } else {
      avatarCode = str.substring(i + 1);
    }
    if (avatarCode.length() == 2) {
      // A two-digit avatar code is the first digit times 9 plus the second, so "23" gives 21.
      slot.avatarId = ((avatarCode.charAt(0) - '0') * 9 + avatarCode.charAt(1) - '0');
    }this.players[this.relativeSeat] = slot;
  }

  /**
   * Gives the turn to a relative seat: it restarts the clock, clears that seat's label and earlier
   * cards, and looks up the absolute seat in players, so the slot must be filled. Phase becomes 12
   * or 13 for the other seats; for seat 0 the caller sets it.
   */
  private void startTurn(int relativeSeat, int countdown)
  {
    this.relativeSeat = relativeSeat;
    this.countdown = countdown;
    this.actionTexts[relativeSeat] = null;
    this.currentSeat = this.players[relativeSeat].seat;
    if (relativeSeat == 0) {
      this.playedCards = null;
    } else if (relativeSeat == 1) {
      this.rightPlayedCards = null;
      this.phase = 12;
    } else {
      this.leftPlayedCards = null;
      this.phase = 13;
    }
  }

  /**
   * Routes a card string to hand, rightPlayedCards or leftPlayedCards by the seat's position
   * relative to localSeat, wrapping a negative offset by adding 3 once.
   */
  private void setSeatText(String str, byte seat) {
    int i;
    if ((i = seat - this.localSeat) < 0)
      i += 3;
    if (i == 0) {
      this.hand = str;
    }
    else if (i == 1)
      this.rightPlayedCards = str;
    else
      this.leftPlayedCards = str;
  }

  /**
   * Collects selected cards in hand order by walking backward and prepending; hand "ACGK" with
   * selection 0,1,0,1 gives "CK". Returns null when nothing is selected, so the play path does
   * nothing.
   */
  private String getSelectedCards()
  {
    String str = "";

    for (int i = this.selected.length - 1; i >= 0; i--) {
      if (this.selected[i] != 0) {
        str = this.hand.charAt(i) + str;
      }
    }
    if (str.length() > 0) {
      return str;
    }
    return null;
  }

  /**
   * Deletes one copy of each given card, searching from the end of the hand, then records the
   * cards as playedCards, updates the local count and clears the selection. Removing "CK" from
   * "ACGK" leaves "AG" and pulls a cursor of 3 back to 1.
   */
  private void removeCardsFromHand(String str) {
    StringBuffer buffer = new StringBuffer(this.hand);

    for (int i = str.length() - 1; i >= 0; i--) {
      char c = str.charAt(i);
      for (int j = buffer.length() - 1; j >= 0; j--) {
        if (c == buffer.charAt(j)) {
          buffer.deleteCharAt(j);
          break;
        }
      }
    }
    this.playedCards = str;
    this.hand = buffer.toString();
    this.players[0].cardCount = this.hand.length();
    this.selected = new byte[this.hand.length()];
    if (this.cursor >= this.hand.length()) {
      this.cursor = (this.hand.length() - 1);
    }
    this.suggestedPattern = null;
    this.phase = 12;
  }

  /**
   * Draws in layers: background, spinner, round score, seats, bottom cards, left and right plays,
   * hand, local play, buttons, clock, status, labels, then the tip banner. Each call also advances
   * the bottom-card timer, the clock and the banner, so their timing counts frames.
   */
  public final void paint(Graphics g)
  {
    drawBackground(g);
    GameCanvas.drawSpinner(g);
    g.setClip(0, 0, 240, 320);
    g.setColor(16777215);
    g.drawString("本局的叫分是:" + this.roundScore, 60, 0, 20);
    int i;
    for (i = 0; i < 3; i++) {
      if (this.players[i] != null) {
        this.players[i].highlighted = false;
        this.players[i].drawSlot(g, this.currentSeat);
      }
      if ((this.players[i] != null) && (this.scoreShown)) {
        if (this.phizSeat0 != null)
          this.players[0].drawScoreLine(g, this.phizSeat0, this.scores[0], 0);
        if (this.phizSeat1 != null)
          this.players[1].drawScoreLine(g, this.phizSeat1, this.scores[1], 1);
        if (this.phizSeat2 != null) {
          this.players[2].drawScoreLine(g, this.phizSeat2, this.scores[2], 2);
        }
      }
    }
    int j;
    if (this.bottomCards != null) {
      i = 0;
      j = 0;
      if (this.bottomCardsTimer == 0) {
        // While the timer is 0, card index 'w' - 'A', 54, is drawn three times in place of the
        // real bottom cards.
        drawCardText(g, "www", 88, 106, 3, 63);
      } else {
        // Blink the bottom cards once they have been shown for a while.
        if ((this.bottomCardsTimer < 20) || (this.bottomCardsTimer / 2 % 2 == 0))
          drawCardText(g, this.bottomCards, 88, 106, 3, 63);
        this.bottomCardsTimer += 1;
        // The bottom cards are removed after 30 frames. From frame 20 they blink: 20 and 21 show,
        // 22 and 23 do not.
        if (this.bottomCardsTimer > 30) {
          this.bottomCards = null;
          this.bottomCardsTimer = 0;
        }
      }
    }
    if (this.leftPlayedCards != null) {
      // More than 4 left-seat cards wrap into rows of 6 at 16-pixel spacing (100 / 6); fewer sit
      // in one row at 20 pixels.
      if (24 + 20 * this.leftPlayedCards.length() > 120) {
        drawCardText(g, this.leftPlayedCards, 24, 24, 6, 100);
      }
      else {
        drawCardText(g, this.leftPlayedCards, 24, 24, this.leftPlayedCards.length(), this.leftPlayedCards.length() * 20);
      }
    }
    if (this.rightPlayedCards != null) {
      // Right-seat cards end 24 pixels short of the right edge, so 3 cards start at x 240 - 60 -
      // 24 = 156. More than 6 cards wrap into rows of 6 from x 120 at 16-pixel spacing (96 / 6).
      if ((i = 240 - 20 * this.rightPlayedCards.length()) < 120) {
        drawCardText(g, this.rightPlayedCards, 120, 24, 6, 96);
      }
      else {
        if (i >= 120) i -= 24;
        drawCardText(g, this.rightPlayedCards, i, 24, this.rightPlayedCards.length(), 240 - i);
      }
    }


    if (this.hand != null) {
      // Rows of 10 at 20-pixel spacing (222 / 10, capped at 20); the top edge is one or two card
      // heights above y 320, the same area handlePointer tests.
      drawHand(g, 24, 320 - 27 * (1 + this.hand.length() / 11), 10, 222);
    }
    if (this.playedCards != null) {
      // Spacing is 20 either way, so only plays of more than 10 cards wrap to a second row.
      if (this.playedCards.length() > 8)
        drawCardText(g, this.playedCards, 24, 239, 10, 220);
      else {
        drawCardText(g, this.playedCards, 24, 239, this.playedCards.length(), 220);
      }
    }
    // Bid buttons start at index highestBid. After a bid of 1, the sprites for 2, 3 and pass
    // appear at x 57, 89 and 121, matching isButtonHit indexes 2 to 4.
    if (this.phase == 1) {
      for (j = this.highestBid; j < 4; j++) {
        drawButton(g, 25 + j * 32, 249, 3 + j);
      }
    }
    else if (this.phase == 11) {
      // Play, pass and hint sprites 0 to 2 sit at x 25, 57 and 89, and sprite 7 at x 121 is the
      // selection toggle, matching isButtonHit indexes 1 to 4.
      for (j = 0; j < 3; j++) {
        drawButton(g, 25 + j * 32, 249, j);
      }drawButton(g, 121, 249, 7);
    }
    else if (this.phase == 14) {
      // A free lead shows only the play sprite, at the hit area of index 1.
      drawButton(g, 24, 249, 0);
    }
    int k;
    // The clock sits by the seat whose turn it is: the local seat at (22, 235), the right at (192,
    // 23), the left at (20, 23). Even values show the clock image and odd ones the number; since
    // the value drops once every 6 frames, a 30 clock lasts about 180 frames.
    if (this.countdown >= 0) {
      j = 2;
      k = 235;
      if (this.relativeSeat == 1) {
        j = 172;
        k = 23;
      } else if (this.relativeSeat == 2) {
        j = 0; k = 23;
      }if (this.clockImage == null)
        this.clockImage = GameCanvas.createImageFromResource("clock");
      if (this.countdown % 2 == 0) {
        g.setClip(0, 0, 240, 320);
        g.setClip(j + 20, k + 3, 16, 16);
        g.drawImage(this.clockImage, j + 20, k, 20);
      }
      else {
        GameCanvas.drawNumber(g, j + 20, k + 3, "" + this.countdown, 0);
      }if (GameCanvas.frame % 6 == 0) {
        this.countdown -= 1;
      }
    }

    if (this.statusText != null) {
      drawTip(g, 90, 236, this.statusText);
    }
    // Labels sit at (120, 262 minus the font height) for the local seat, (194, 24) for the right
    // and (24, 24) for the left.
    for (j = 0; j < 3; j++) {
      if (this.actionTexts[j] != null) {
        k = 120;
        int l = 262 - GameCanvas.fontHeight;
        if (j == 1) {
          k = 194;
          l = 24;
        } else if (j == 2) {
          k = 24; l = 24;
        }drawTip(g, k, l, this.actionTexts[j]);
      }
    }
    // Scroll the first queued tip across the screen.
    if (!this.tips.isEmpty())

      if (this.tipX > -GameCanvas.font.stringWidth(this.tips.elementAt(0).toString()))
      {
        g.setClip(0, 0, 240, 320);

        g.setColor(16777215);
        g.fillRect(this.tipX, 160 - GameCanvas.fontHeight / 2, GameCanvas.font.stringWidth(this.tips.elementAt(0).toString()), GameCanvas.fontHeight);
        g.setColor(0);
        g.drawString(this.tips.elementAt(0).toString(), this.tipX, 160 - GameCanvas.fontHeight / 2, 20);

        // The tip moves 5 pixels left per frame; once its right end has passed x 0, the other
        // branch resets tipX and removes it.
        this.tipX -= 5;
      }
      else
      {
        this.tipX = 240;
        this.tips.removeElementAt(0);
      }
  }

  /**
   * The card sheet holds 11 cards of 20 by 27 pixels per row. Card index 25 is column 3 of row 2,
   * counting from 0.
   */
  private void drawCard(Graphics g, int x, int y, int cardIndex)
  {

  // The sheet loads on first use; if loading gives null, nothing is drawn and the load is tried
  // again on the next call.
  if (this.cardImage == null)
      this.cardImage = GameCanvas.createImageFromResource("card");
    if (this.cardImage != null) {
      g.setClip(x, y, 20, 27);
      g.drawImage(this.cardImage, x - 20 * (cardIndex % 11), y - cardIndex / 11 * 27, 20);
    }
  }

  /**
   * Spacing is totalWidth / maxCols capped at 20. Each card index is its character minus 'A'. An
   * empty string, as a seat that went out has in the result, draws nothing.
   */
  public final void drawCardText(Graphics g, String cards, int x, int y, int maxCols, int totalWidth)
  {
    if (cards.length() == 0) return;
    int i = totalWidth / maxCols > 20 ? 20 : totalWidth / maxCols;
    // Cards fill rows of maxCols, each row 27 pixels lower: with 7 cards, 6 columns and 16-pixel
    // spacing, the seventh card goes to (x, y + 27).
    for (int j = 0; j < cards.length(); j++)
      drawCard(g, x + j % maxCols * i, y + j / maxCols * 27, cards.charAt(j) - 'A');
  }

  /**
   * Lays out like drawCardText, but raises selected cards 4 pixels and frames the cursor card,
   * with the focus sprite changing every 2 frames.
   */
  private void drawHand(Graphics g, int x, int y, int maxCols, int totalWidth)
  {
    if ((this.hand == null) || (this.selected == null)) return;

    int j = totalWidth / maxCols > 20 ? 20 : totalWidth / maxCols;
    for (int k = 0; k < this.hand.length(); k++) {
      drawCard(g, x + k % maxCols * j, y + k / maxCols * 27 - this.selected[k] * 4, this.hand.charAt(k) - 'A');
      if (k == this.cursor) {
        drawFocus(g, x + k % maxCols * j - 1, y + k / maxCols * 27 - this.selected[k] * 4 - 1, GameCanvas.frame / 2 % 2);
      }
    }
  }

  /**
   * Button sprites are 30 by 15 cells set side by side; shifting the image left 30 pixels per
   * index brings the wanted cell into the clip.
   */
  private void drawButton(Graphics g, int x, int y, int index)
  {
    if (this.buttonImage == null)
      this.buttonImage = GameCanvas.createImageFromResource("btn");
    if (this.buttonImage != null) {
      g.setClip(x, y, 30, 15);
      g.drawImage(this.buttonImage, x - 30 * index, y, 20);
    }
  }

  /**
   * Focus cells are 24 by 31, four pixels wider and taller than a card, and callers place them one
   * pixel up and left of the card.
   */
  private void drawFocus(Graphics g, int x, int y, int index)
  {
    if (this.focusImage == null)
      this.focusImage = GameCanvas.createImageFromResource("focus");
    if (this.focusImage != null) {
      g.setClip(x, y, 24, 31);
      g.drawImage(this.focusImage, x - 24 * index, y, 20);
    }
  }

  public final void drawLordIcon(Graphics g, int x, int y)
  {
    if (this.lordImage == null)
      this.lordImage = GameCanvas.createImageFromResource("lord");
    if (this.lordImage != null)
      g.drawImage(this.lordImage, x, y, 20);
  }

  /**
   * Draws black text on a white box sized to the text, inside a clip one line tall and 240 pixels
   * wide from x.
   */
  public static void drawTip(Graphics g, int x, int y, String text)
  {
    g.setClip(x, y, 240, GameCanvas.fontHeight);
    g.setColor(16777215);
    g.fillRect(x, y, GameCanvas.font.stringWidth(text), GameCanvas.fontHeight);
    g.setColor(0);
    g.drawString(text, x, y, 20);
  }

  private static boolean containsChar(String cards, char c)
  {
    for (int i = 0; i < cards.length(); i++) {
      if (cards.charAt(i) == c) return true;
    }
    return false;
  }

  /**
   * Bubble sort in ascending character order. Lower rank letters are stronger, so the strongest
   * cards come first: "KAC" becomes "ACK".
   */
  private static String sortCards(String hand) {
    StringBuffer buffer = new StringBuffer(hand);
    int l = hand.length();
    for (int i = 0; i < l; i++) {
      for (int j = 0; j < l - 1; j++) {
        char c = buffer.charAt(j);
        final char c1 = buffer.charAt(j + 1);
        if (c > c1) {
          buffer.setCharAt(j, c1);
          buffer.setCharAt(j + 1, c);
        }
      }
    }

    return buffer.toString();
  }

  /**
   * Cards from 'C' come four to a rank: 'C' to 'F' give 'c' and 'G' to 'J' give 'd'. Both cards up
   * to 'B' give 'b', unless ranked is true, which keeps them apart as 'a' and 'b'.
   */
  private static char mapRank(char ch, boolean ranked)
  {
    if (ch <= 'B') {
      if (ranked) {
        return (char)(ch - 'A' + '\u0061');
      }
      return 'b';
    }

    return (char)((ch - 'C') / 4 + '\u0063');
  }

  // Encodes a card combination as a type digit followed by rank letters; null if the combination is not valid.
  private String analyzePattern(String cards)
  {
    String singles = null;
    String pairs = null;
    String triples = null; String quads = null;

    // The cards 'A' and 'B' together are the rocket, which beats everything in comparePattern.
    // Doubling happens during analysis, so every bomb or rocket analyzed here doubles roundScore,
    // including the right and left seats' plays.
    if (cards.equals("AB")) {
      this.roundScore *= 2;
      return "5N";
    }
    if (cards.length() == 1) {
      // A single card keeps the ranked letter so the two cards up to 'B' stay apart: 'A' gives
      // '1a'.
      return "1" + mapRank(cards.charAt(0), true);
    }
    // Ranks holding exactly 1, 2, 3 and 4 cards, each list strongest first; the pair list never
    // contains 'b'.
    singles = getRanksByCount(cards, 1, false);
    pairs = getRanksByCount(cards, 2, false);
    triples = getRanksByCount(cards, 3, false);
    // One rank of four is a bomb when alone. With two pairs or two singles it is '4', the rank,
    // the kicker marker and the kicker ranks: four 'e' with singles 'g' and 'h' give '4e1gh'.
    if ((quads = getRanksByCount(cards, 4, false)).length() == 1) {
      if ((triples.length() == 0) && 
        (singles.length() == 0) && (pairs.length() == 0)) {
        this.roundScore *= 2;
        return "5" + quads;
      }

      if ((triples.length() == 0) && (singles.length() == 0) && (pairs.length() == 2))
        return "4" + quads + '2' + pairs;
      if ((triples.length() == 0) && (singles.length() == 2) && (pairs.length() == 0))
        return "4" + quads + '1' + singles;
    } else if (triples.length() == 1) {
      if ((singles.length() == 0) && (pairs.length() == 0)) {
        return "3" + triples;
      }
      if ((singles.length() == 1) && (pairs.length() == 0)) {
        return "3" + triples + '1' + singles;
      }
      if ((singles.length() == 0) && (pairs.length() == 1)) {
        return "3" + triples + '2' + pairs;
      }

    }
    else if (triples.length() > 1) {
      if (isConsecutive(triples)) {
        if ((triples.length() == pairs.length()) && (singles.length() == 0))
          return "3" + triples + '2' + pairs;
        if ((triples.length() == singles.length()) && (pairs.length() == 0))
          return "3" + triples + '1' + singles;
        if ((pairs.length() == 0) && (singles.length() == 0))
          return "3" + triples;
      }
    }
    else if (pairs.length() > 0) {
      if (singles.length() == 0) {
        if (pairs.length() > 2) {
          if (isConsecutive(pairs) && (!containsChar(pairs, 'b')) && (!containsChar(pairs, 'c')))
          {
            return "2" + pairs;
          }
        }
        else if ((pairs.length() == 1) && (!pairs.equals("b"))) {
          return "2" + pairs;
        }
      }
    }
    else if ((singles.length() > 0) && 
      (singles.length() > 4) && (isConsecutive(singles)) && (!containsChar(singles, 'b')) && (!containsChar(singles, 'c')))
    {
      return "1" + singles;
    }

    return null;
  }

  /**
   * Counts cards per unranked rank (index 0 is 'b', 13 is 'o') and lists the qualifying ranks
   * strongest first. "CDG" gives c = 2 and d = 1, so count 2 yields "c" and count 1 yields "d".
   */
  private String getRanksByCount(String cards, int count, boolean atLeast)
  {
    byte[] counts = new byte[14];

    for (int j = 0; j < cards.length(); j++) {
      char ch = cards.charAt(j);
      counts[(mapRank(ch, false) - 'b')] = (byte)(counts[(mapRank(ch, false) - 'b')] + 1);
    }
    String str = "";
    for (int i = 0; i < 14; i++) {
      if (atLeast) {
        // With atLeast true, any rank holding at least count cards qualifies, so larger groups can
        // be split. For pairs, index 0 (rank 'b') is always skipped.
        if ((counts[i] >= count) && ((count != 2) || (i != 0)))
          str = str + (char)(i + 98);
      }
      else if ((counts[i] == count) && ((count != 2) || (i != 0)))
        str = str + (char)(i + 98);
    }
    return str;
  }

  /**
   * Lists every rank held under the ranked mapping, 'a' to 'o', so 'A' and 'B' appear apart;
   * findSuggestion uses it for single cards.
   */
  private String getDistinctRanks(String cards) {
    byte[] counts = new byte[15];

    for (int i = 0; i < cards.length(); i++) {
      char ch = cards.charAt(i);
      counts[(mapRank(ch, true) - 'a')] = (byte)(counts[(mapRank(ch, true) - 'a')] + 1);
    }
    String str = "";
    for (int j = 0; j < 15; j++) {
      if (counts[j] > 0)
        str = str + (char)(j + 97);
    }
    return str;
  }

  /**
   * Each letter must be exactly one above the one before it: "efg" passes, "eg" and "fe" fail.
   */
  private static boolean isConsecutive(String str)
  {
    if (str.length() < 2) return true;
    char ch = str.charAt(0);
    for (int i = 1; i < str.length(); i++) {
      char c;
      if ((c = str.charAt(i)) - ch != 1)
        return false;
      ch = c;
    }
    return true;
  }

  // Returns 1 if pattern1 beats pattern2, 0 if it is not high enough, -1 if the patterns do not match.
  private static int comparePattern(String pattern1, String pattern2)
  {
    if (pattern1.equals("5N")) return 1;
    // Different lengths mean a different shape or size, which only a bomb may beat.
    if (pattern1.length() != pattern2.length()) {
      if (pattern1.charAt(0) == '5')
        return 1;
      return -1;
    }

    char c = pattern1.charAt(0);
    if (c != pattern2.charAt(0)) {
      if (c == '5')
        return 1;
      return -1;
    }

    // With kickers, the marker digit after the main ranks must match, so a triple with singles
    // never meets a triple with pairs, nor a run of triples without kickers a triple with one.
    if (pattern1.length() > 2) {
      int i = 2;
      char c1;
      while (((c1 = pattern1.charAt(i)) > '9') && (pattern2.charAt(i) > '9')) {
        i++; if (i == pattern1.length()) break;
      }
      if (i < pattern1.length()) {
        if (c1 != pattern2.charAt(i)) {
          return -1;
        }
      }
    }
    // Only the first main rank is compared, and a lower letter is stronger: '2d' against '2f'
    // gives 1, while '2f' against '2d', or against an equal rank, gives 0.
    if (pattern1.charAt(1) >= pattern2.charAt(1))
      return 0;
    return 1;
  }

  /**
   * Finds the weakest play in the hand that beats str and stores it in suggestedPattern. It
   * returns false and leaves suggestedPattern unchanged when there is none. Rank lists run
   * strongest first, so each search walks them from the end.
   */
  private boolean findSuggestion(String str)
  {
    char ch;
    // Against a bomb, the weakest stronger bomb is tried first, then the rocket.
    if ((ch = str.charAt(0)) == '5') {
      String ranks = getRanksByCount(this.hand, 4, true);
      char c1 = str.charAt(1);
      for (int i = ranks.length() - 1; i >= 0; i--) {
        char ch1;
        if ((ch1 = ranks.charAt(i)) < c1) {
          this.suggestedPattern = ("5" + ch1);
          return true;
        }
      }

      if ((containsChar(this.hand, 'A')) && (containsChar(this.hand, 'B'))) {
        this.suggestedPattern = "5N";
        return true;
      }
    }
    else if (ch == '4') {
      // The quad rank is itself among the ranks holding at least 1 or 2 cards, so more than 2 such
      // ranks leave two kickers apart from it.
      String ranks = getRanksByCount(this.hand, 4, true);
      char c2 = str.charAt(2);
      char c3 = str.charAt(1);
      String base = null;
      for (int k = ranks.length() - 1; k >= 0; k--) {
        char ch2;
        if ((ch2 = ranks.charAt(k)) < c3) {
          base = "4" + ch2;
          break;
        }
      }
      if (base != null) {
        if (c2 == '1') {
          if ((ranks = getRanksByCount(this.hand, 1, true)).length() > 2) {
            this.suggestedPattern = (base + '1' + pickKickers(base, ranks, 2));
            return true;
          }
        }
        else if ((ranks = getRanksByCount(this.hand, 2, true)).length() > 2) {
          this.suggestedPattern = (base + '2' + pickKickers(base, ranks, 2));
          return true;
        }
      }
    }
    else if (ch == '3') {
      // Find where the kicker part of the pattern starts.
      char c2 = '1';
      // For '3ef2gh', n stops at the marker at index 3, giving m = 2 triples, c3 = 'f' as the
      // weakest of them, and c2 = '2'.
      int n = 2;
      if (str.length() > 2) {
        do {
          if ((c2 = str.charAt(n)) <= '9') break;
          n++; } while (n != str.length());
      }

      int m = n - 1;
      char c3 = str.charAt(n - 1);
      String ranks = getRanksByCount(this.hand, 3, true);
      String base = null;
      // Takes m consecutive triple ranks ending at a rank stronger than c3; a run of more than one
      // triple may not include 'c'.
      for (int i1 = ranks.length() - 1; i1 >= 0; i1--)
      {
        String str1;
        if ((ranks.charAt(i1) < c3) && (i1 + 1 >= m) && (isConsecutive(str1 = ranks.substring(i1 - m + 1, i1 + 1))) && ((m <= 1) || (!containsChar(str1, 'c'))))
        {
          base = "3" + str1;
          break;
        }
      }

      if (base != null) {
        if (n == str.length()) {
          this.suggestedPattern = base;
          return true;
        }if (c2 == '1') {
          // The m base ranks are among those listed, so 2 * m ranks are needed to leave m kickers.
          if ((ranks = getRanksByCount(this.hand, 1, true)).length() >= 2 * m) {
            this.suggestedPattern = (base + '1' + pickKickers(base, ranks, m));
            return true;
          }
        }
        else if ((ranks = getRanksByCount(this.hand, 2, true)).length() >= 2 * m) {
          this.suggestedPattern = (base + '2' + pickKickers(base, ranks, m));
          return true;
        }
      }
    }
    else if (ch == '2') {
      // A single pair, or a run of 3 or more pairs without 'b' or 'c'; a two-pair run is never
      // suggested, as analyzePattern rejects it.
      int m = str.length() - 1;
      char c3 = str.charAt(str.length() - 1);
      String ranks = getRanksByCount(this.hand, 2, true);
      for (int j = ranks.length() - 1; j >= 0; j--)
      {
        String str1;
        if ((ranks.charAt(j) < c3) && (j + 1 >= m) && (isConsecutive(str1 = ranks.substring(j - m + 1, j + 1))))
        {
          if (m > 2) {
            if ((!containsChar(str1, 'b')) && (!containsChar(str1, 'c'))) {
              this.suggestedPattern = ("2" + str1);
              return true;
            }
          }
          else if (m == 1) {
            this.suggestedPattern = ("2" + str1);
            return true;
          }
        }
      }
    }
    else if (ch == '1') {
      int m = str.length() - 1;
      char c3 = str.charAt(str.length() - 1);
      String ranks = getRanksByCount(this.hand, 1, true);
      // For a single card the search uses distinct ranked ranks so 'A' or 'B' can be offered;
      // straights need m above 4 and no 'b' or 'c'.
      if (str.length() == 2) {
        ranks = getDistinctRanks(this.hand);
      }
      for (int j = ranks.length() - 1; j >= 0; j--)
      {
        String str1;
        if ((ranks.charAt(j) < c3) && (j + 1 >= m) && (isConsecutive(str1 = ranks.substring(j - m + 1, j + 1))))
        {
          if (m > 4) {
            if ((!containsChar(str1, 'b')) && (!containsChar(str1, 'c'))) {
              this.suggestedPattern = ("1" + str1);
              return true;
            }
          }
          else if (m == 1) {
            this.suggestedPattern = ("1" + str1);
            return true;
          }
        }
      }
    }
    // Otherwise fall back to a bomb or the rocket.
    if (ch < '5') {
      // Any bomb, the weakest first, then the rocket.
      String str1 = getRanksByCount(this.hand, 4, true);
      int i2;
      if ((i2 = str1.length() - 1) >= 0) {
        this.suggestedPattern = ("5" + str1.charAt(i2));
        return true;
      }
      if ((containsChar(this.hand, 'A')) && (containsChar(this.hand, 'B'))) {
        this.suggestedPattern = "5N";
        return true;
      }
    }
    return false;
  }

  /**
   * Takes count ranks from the weak end of available, skipping ranks in excluded, and prepends
   * them so the result stays strongest first: base '3e', available "cdeh" and count 1 give "h".
   * Callers check the length first, since the loop stops only once count ranks are found.
   */
  private String pickKickers(String excluded, String available, int count)
  {
    String str = "";

    for (int j = available.length() - 1; str.length() < count; j--) {
      char ch;
      if (!containsChar(excluded, ch = available.charAt(j)))
        str = ch + str;
    }
    return str;
  }

  /**
   * Turns a pattern back into selected cards: each rank letter selects as many cards as the last
   * digit before it says. '3ef2gh' selects three 'e', three 'f', two 'g' and two 'h', and '5N'
   * selects two cards of unranked rank 'b'.
   */
  private void markSelection(String pattern)
  {
    this.selected = new byte[this.hand.length()];

    if (pattern.equals("5N")) {
      selectCardsByRank('b', 2);
      return;
    }
    if (pattern.startsWith("5")) {
      selectCardsByRank(pattern.charAt(1), 4);
      return;
    }
    if (pattern.length() == 2) {
      selectCardsByRank(pattern.charAt(1), pattern.charAt(0) - '0');
      return;
    }

    char c1 = pattern.charAt(0);
    for (int i = 1; i < pattern.length(); i++) {
      char c2;
      if ((c2 = pattern.charAt(i)) > '9') {
        selectCardsByRank(c2, c1 - '0');
      }
      else
        c1 = c2;
    }
  }

  /**
   * Marks count cards of the rank that are not yet selected. The outer loop ends only when that
   * many are found, so the hand must hold them. Rank 'a' exists only under the ranked mapping and
   * selects a single card; so does a single 'b' while the hand holds 'B', the small joker.
   */
  private void selectCardsByRank( char rank,  int count) {
    int i = 0;
    while (i < count) {
      for (int j = 0; j < this.hand.length(); j++) {
        char c = this.hand.charAt(j);
        if ((rank == 'a') || ((rank == 'b') && (count == 1) && (containsChar(this.hand, 'B')))) {
          if (mapRank(c, true) == rank) {
            this.selected[j] = 1;
            return;
          }
        }
        else {
          if ((mapRank(c, false) != rank) || (this.selected[j] != 0))
            continue;
          this.selected[j] = 1;
          i++;
        }

        if (i == count) {
          break;
        }
      }
    }
  }

  /**
   * Builds the buffer once: 17 by 32 cells cut from x 116 of the "back" image tile it 15 across
   * and 11 down, and the image's left 116 by 32 part is placed at (62, 144). Later frames only
   * copy the buffer.
   */
  private void drawBackground(Graphics g) {
    if (this.backBuffer == null) {
      this.backBuffer = Image.createImage(240, 320);
      Graphics bufferGraphics = this.backBuffer.getGraphics();

      Image tiles = GameCanvas.createImageFromResource("back");
      if (tiles != null) {
        for (int j = 0; j < 11; j++) {
          int k = j * 32;
          for (int l = 0; l < 15; l++) {
            int i = l * 17;
            bufferGraphics.setClip(i, k, 17, 32);
            bufferGraphics.drawImage(tiles, i - 116, k, 20);
          }
        }
        bufferGraphics.setClip(62, 144, 116, 32);
        bufferGraphics.drawImage(tiles, 62, 144, 20);
      }
    }

    if (this.backBuffer != null) {
      g.setClip(0, 0, 240, 320);
      g.drawImage(this.backBuffer, 0, 0, 20);
    }
  }
}
