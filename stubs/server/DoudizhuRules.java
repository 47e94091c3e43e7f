/*
 * Stand-in game server: the referee of the three-player card game (DoudizhuGame). It deals,
 * runs the bidding, names the landlord, keeps the turns and passes each play on to the other two
 * seats; the clients judge the patterns themselves.
 *
 * Seats are 1-3 (table index + 1). Cards are one letter each: 'A' big joker, 'B' small joker,
 * then four letters a rank from 2 down to 3 ('C'-'F' 2 … 's'-'v' 3); hands go out sorted.
 * Lines in: "D" (seen), "3B" a bid (0 pass), "5CARDS" / "6CARDS" a play, "5" a pass, "91" 再来,
 * "92" 离开.
 */
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DoudizhuRules extends GameRules {
	static final int IDLE = 0, BIDDING = 1, PLAYING = 2;

	int state = IDLE;
	final String[] hands = new String[3];
	String bottom;
	final boolean[] ready = new boolean[3];
	/** the seat index to bid or play, the best bid and its seat, the bids made */
	int turn, bid, bidder, bids;
	/** the last seat that played cards, the passes since, the bombs this hand */
	int lastPlayer, passes, bombs;

	public int seats() {
		return 3;
	}

	public String startLine(Session s, int seat) {
		return "<s>ddz/ddz.g " + (seat + 1);
	}

	/** s sees everyone seated so far, and they see s. */
	public void waiting(Session s) {
		for (int i = 0; i < 3; i++)
			if (table.seats[i] != null)
				s.send(seatLine(i, ""));
		table.sendOthers(s, seatLine(table.seatOf(s), ""));
	}

	String seatLine(int i, String count) {
		Session s = table.seats[i];
		return "<*>1" + (i + 1) + s.name + "," + s.face + count;
	}

	/** Deals 17 cards to each seat and 3 face down, and opens the bidding; again after 再来. */
	public void begin() {
		List<Character> deck = new ArrayList<Character>();
		for (char c = 'A'; c <= 'v'; c++)
			deck.add(c);
		Collections.shuffle(deck, HallServer.random);
		for (int i = 0; i < 3; i++) {
			table.sendAll(seatLine(i, ",17"));
			hands[i] = sorted(deck.subList(i * 17, i * 17 + 17));
			ready[i] = false;
		}
		bottom = sorted(deck.subList(51, 54));
		for (int i = 0; i < 3; i++)
			table.seats[i].send("<*>2" + hands[i]);
		table.sendAll("<*>3" + bottom);
		state = BIDDING;
		turn = HallServer.random.nextInt(3);
		bid = bids = bombs = 0;
		table.sendAll("<*>4" + (turn + 1) + "9");
	}

	static String sorted(List<Character> cards) {
		List<Character> list = new ArrayList<Character>(cards);
		Collections.sort(list);
		StringBuilder s = new StringBuilder();
		for (char c : list)
			s.append(c);
		return s.toString();
	}

	public boolean onLine(Session s, String line) {
		int seat = table.seatOf(s);
		if (line.equals("D"))
			return true;
		if (line.equals("92")) {
			HallServer.leave(s);
			return true;
		}
		if (line.equals("91")) {
			if (state == IDLE) {
				ready[seat] = true;
				table.sendAll("<*>A" + (seat + 1) + "1");
				if (table.full() && ready[0] && ready[1] && ready[2])
					begin();
			}
			return true;
		}
		if (line.matches("3[0-3]")) {
			if (state == BIDDING && seat == turn)
				onBid(seat, line.charAt(1) - '0');
			return true;
		}
		if (line.startsWith("5") || line.startsWith("6")) {
			if (state == PLAYING && seat == turn)
				onPlay(seat, line.substring(1));
			return true;
		}
		return false;
	}

	void onBid(int seat, int b) {
		if (b != 0 && b <= bid)
			return;
		if (b > 0) {
			bid = b;
			bidder = seat;
		}
		bids++;
		if (bid == 3 || bids == 3) {
			if (bid == 0) {
				state = IDLE;
				table.sendAll("<*>49");
				return;
			}
			hands[bidder] = sorted(chars(hands[bidder] + bottom));
			state = PLAYING;
			turn = lastPlayer = bidder;
			passes = 0;
			table.sendAll("<*>5" + (bidder + 1) + bid);
			table.sendAll("<*>8" + (bidder + 1));
			return;
		}
		turn = (seat + 1) % 3;
		table.sendAll("<*>4" + (turn + 1) + b);
	}

	static List<Character> chars(String s) {
		List<Character> list = new ArrayList<Character>();
		for (char c : s.toCharArray())
			list.add(c);
		return list;
	}

	/** cards "" is a pass; after two passes the last player leads a new trick. */
	void onPlay(int seat, String cards) {
		Session right = table.seats[(seat + 1) % 3], left = table.seats[(seat + 2) % 3];
		if (cards.length() == 0) {
			if (++passes == 2) {
				passes = 0;
				turn = lastPlayer;
				table.sendAll("<*>8" + (lastPlayer + 1));
				return;
			}
		} else {
			StringBuilder hand = new StringBuilder(hands[seat]);
			for (char c : cards.toCharArray()) {
				int at = hand.indexOf(String.valueOf(c));
				if (at < 0)
					return;
				hand.deleteCharAt(at);
			}
			hands[seat] = hand.toString();
			if (cards.equals("AB") || cards.length() == 4 && cards.charAt(0) >= 'C'
					&& (cards.charAt(0) - 'C') / 4 == (cards.charAt(3) - 'C') / 4)
				bombs++;
			passes = 0;
			lastPlayer = seat;
			if (hand.length() == 0) {
				end(seat, cards);
				return;
			}
		}
		turn = (seat + 1) % 3;
		right.send("<*>7" + cards);
		left.send("<*>6" + cards);
	}

	/**
	 * winner's hand is empty: the landlord's side or the farmers' side wins bid x 2^bombs. The
	 * screen draws each seat's cards, the winner's last play in place of its empty hand.
	 */
	void end(int winner, String last) {
		state = IDLE;
		hands[winner] = last;
		int points = bid << bombs;
		boolean lordWins = winner == bidder;
		for (int i = 0; i < 3; i++) {
			int gain = (i == bidder ? 2 : 1) * points * ((i == bidder) == lordWins ? 1 : -1);
			table.seats[i].send("<*>score 本局结束\035" + (lordWins ? "地主" : "农民") + "胜利！\032你的得分："
					+ (gain > 0 ? "+" : "") + gain);
		}
		table.sendAll("<*>9" + (winner + 1) + hands[0] + "," + hands[1] + "," + hands[2] + "," + bid);
	}

	public void onLeave(Session s) {
		int seat = table.seatOf(s) + 1;
		if (state != IDLE)
			table.sendOthers(s, "<*>9" + seat);
		table.sendOthers(s, "<*>A" + seat + "0");
		state = IDLE;
	}
}
