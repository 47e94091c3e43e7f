/*
 * Stand-in game server: two-player mahjong (二人麻将, MahjongScreen). It is the referee: it builds
 * the wall, deals, gives each draw and takes each discard, offers the claims a hand allows (碰 p,
 * 吃 c, 杠 g, 胡 h; the offer's first entry "m" is the draw the player may take instead), judges a
 * complete hand (four sets and a pair) and tells each screen what it shows; nothing is relayed
 * as it came. Tiles are one char: 'A'..'[' the three suits of nine, 'b'..'h' the seven honours.
 * The system property mj.deck (or the field deck) names tiles to deal first, for tries and tests:
 * the dealer's 13, the other hand's 13, then the draws; the rest of the wall is shuffled.
 */
package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class MahjongRules extends GameRules {
	public static String deck = System.getProperty("mj.deck");

	List<Character> wall;
	String[] hand = new String[2];
	char[] drawn = new char[2];
	/** per seat: 吃 tiles, 碰, 明杠, 暗杠 (the fields of the screen's "<*>x" and "<*>y" lines) */
	String[][] melds = new String[2][];
	int[] points = new int[2];
	/** who is ready for a hand: seated anew, or said 再来 ("con") */
	boolean[] again = new boolean[2];
	int turn, dealer;
	/** 0 no hand in play; 1 the player on turn holds a tile to discard; 2 he is offered a discard */
	int state;
	char discard, offered;

	/** "<s>mj2/mj2.g FACE SEAT NAME" */
	public String startLine(Session s, int seat) {
		again[seat] = true;
		return "<s>mj2/mj2.g " + s.face + " " + (seat + 1) + " " + s.name;
	}

	/** When both are ready each player meets the rival, both hands are dealt and the dealer draws. */
	public void begin() {
		if (!again[0] || !again[1])
			return;
		List<Character> rest = new ArrayList<Character>();
		for (int i = 0; i < 34 * 4; i++)
			rest.add((char) (i / 4 < 27 ? 'A' + i / 4 : 'b' + i / 4 - 27));
		String first = deck == null ? "" : deck;
		for (int i = 0; i < first.length(); i++)
			rest.remove((Character) first.charAt(i));
		Collections.shuffle(rest, HallServer.random);
		wall = new ArrayList<Character>();
		for (int i = 0; i < first.length(); i++)
			wall.add(first.charAt(i));
		wall.addAll(rest);
		for (int i = 0; i < 2; i++) {
			int p = i == 0 ? dealer : 1 - dealer;
			Session rival = table.seats[1 - p];
			table.seats[p].send("<*>lhiz2 " + points[1 - p] + " ");
			table.seats[p].send("<*>1 " + rival.face + " " + rival.name);
			table.seats[p].send("<*>x");
			table.seats[p].send("<*>y");
			hand[p] = "";
			for (int k = 0; k < 13; k++)
				hand[p] += wall.remove(0);
			hand[p] = sort(hand[p]);
			table.seats[p].send("<*>" + hand[p]);
			melds[p] = new String[] { "", "", "", "" };
		}
		again[0] = again[1] = false;
		draw(dealer);
	}

	public boolean onLine(Session s, String line) {
		int me = table.seatOf(s);
		if (line.equals("z")) {
			s.send("<*>lhiz1 " + points[me] + " ");
		} else if (line.equals("con")) {
			again[me] = true;
			if (table.full() && state == 0)
				begin();
		} else if (line.equals("exit")) {
			HallServer.leave(s);
		} else if (line.equals("exit2")) {
			// this screen closes on "<*>xx"; the hall then leaves the table
			s.send("<*>xx");
			return false;
		} else if (line.matches("(m\n)?(\\d+|g[A-\\[b-h]?|h|p|c2[A-\\[]{3})")) {
			if (state != 0 && me == turn)
				play(me, line);
		} else
			return false;
		return true;
	}

	private void play(int me, String line) {
		Session s = table.seats[me], rival = table.seats[1 - me];
		if (line.startsWith("m\n") && state == 2) {
			// the offered draw is taken
			drawn[me] = offered;
			state = 1;
			rival.send("<*>+");
			line = line.substring(2);
		}
		char c = line.charAt(0);
		if (state == 2) {
			if (c == 'h' && complete(hand[me] + discard)) {
				win(me, false);
			} else if (c == 'p' && count(hand[me], discard) >= 2) {
				hand[me] = remove(hand[me], "" + discard + discard);
				melds[me][1] += discard;
				claimed(me, false);
			} else if (c == 'g' && count(hand[me], discard) == 3) {
				hand[me] = remove(hand[me], "" + discard + discard + discard);
				melds[me][2] += discard;
				claimed(me, true);
			} else if (c == 'c' && chis(hand[me], discard).indexOf(line.substring(2)) % 3 == 0) {
				hand[me] = remove(hand[me] + discard, line.substring(2));
				melds[me][0] += line.substring(2);
				claimed(me, false);
			}
		} else if (c == 'h') {
			if (complete(hand[me] + drawn[me]))
				win(me, true);
		} else if (c == 'g') {
			String options = wall.isEmpty() ? "" : gangs(me, drawn[me]);
			if (line.length() == 1 && options.length() > 1) {
				s.send("<*>k" + options);
			} else if (options.length() > 0) {
				char g = line.length() == 1 ? options.charAt(0) : line.charAt(1);
				if (options.indexOf(g) < 0)
					return;
				String all = hand[me] + drawn[me];
				if (melds[me][1].indexOf(g) >= 0) {
					melds[me][1] = remove(melds[me][1], "" + g);
					melds[me][2] += g;
				} else
					melds[me][3] += g;
				hand[me] = remove(all, "" + g + g + g + g);
				s.send("<*>x" + melds(me));
				s.send("<*>" + hand[me]);
				rival.send("<*>y" + melds(me));
				draw(me);
			}
		} else if (Character.isDigit(c)) {
			int i = Integer.parseInt(line);
			if (i != 13 && i >= hand[me].length())
				return;
			char tile = i == 13 ? drawn[me] : hand[me].charAt(i);
			if (i != 13)
				hand[me] = sort(hand[me].substring(0, i) + hand[me].substring(i + 1) + drawn[me]);
			rival.send("<*>-" + tile);
			discard = tile;
			int r = 1 - me;
			String claims = "";
			if (!wall.isEmpty()) {
				int n = count(hand[r], tile);
				claims = (complete(hand[r] + tile) ? ";h" : "") + (n >= 2 ? ";p" : "") + (n == 3 ? ";g" : "");
				if (chis(hand[r], tile).length() > 0)
					claims += ";c" + chis(hand[r], tile);
			}
			if (claims.length() == 0) {
				draw(r);
			} else {
				// the claims, with the draw the rival may take instead
				turn = r;
				state = 2;
				offered = wall.remove(0);
				table.seats[r].send("<*>m" + offered + codes(r, offered) + claims);
			}
		}
	}

	// the player on turn draws; an empty wall ends the hand drawn
	private void draw(int p) {
		if (wall.isEmpty()) {
			state = 0;
			for (int i = 0; i < 2; i++) {
				table.seats[i].send("<*>score 双方不得分。总分 " + points[i] + ":" + points[1 - i]);
				table.seats[i].send("<*>t" + hand[1 - i]);
			}
			return;
		}
		turn = p;
		state = 1;
		drawn[p] = wall.remove(0);
		table.seats[p].send("<*>i" + drawn[p] + codes(p, drawn[p]));
		table.seats[1 - p].send("<*>+");
	}

	// the rival's discard taken into a meld: it leaves his river; after a gang a tile is drawn,
	// else the hand's last tile stands in the drawn tile's place for the discard
	private void claimed(int me, boolean gang) {
		Session s = table.seats[me], rival = table.seats[1 - me];
		wall.add(0, offered);
		s.send("<*>v");
		rival.send("<*>w");
		rival.send("<*>y" + melds(me));
		s.send("<*>x" + melds(me));
		state = 1;
		if (gang) {
			s.send("<*>" + hand[me]);
			draw(me);
		} else {
			drawn[me] = hand[me].charAt(hand[me].length() - 1);
			hand[me] = hand[me].substring(0, hand[me].length() - 1);
			s.send("<*>" + hand[me]);
			s.send("<*>i" + drawn[me]);
		}
	}

	// the tally "total,name,count,…" goes to both; each sees the other's hand
	private void win(int w, boolean self) {
		int l = 1 - w;
		boolean closed = (melds[w][0] + melds[w][1] + melds[w][2]).length() == 0;
		int total = 1 + (self ? 1 : 0) + (closed ? 1 : 0);
		String tally = total + ",胡牌,1" + (self ? ",自摸,1" : "") + (closed ? ",门清,1" : "");
		points[w] += total;
		points[l] -= total;
		state = 0;
		table.seats[w].send("<*>n" + hand[l] + "|" + tally);
		table.seats[l].send("<*>z" + (self ? drawn[w] : 'z') + hand[w] + "|" + tally);
		for (int i = 0; i < 2; i++)
			table.seats[i].send("<*>lhiz1 " + points[i] + " ");
		dealer = w;
	}

	// the codes offered with a drawn tile: h a complete hand, g a gang
	private String codes(int p, char tile) {
		return (complete(hand[p] + tile) ? "h" : "") + (!wall.isEmpty() && gangs(p, tile).length() > 0 ? "g" : "");
	}

	// tiles p may gang holding tile: four alike, or one that adds to a 碰
	private String gangs(int p, char tile) {
		String all = hand[p] + tile, g = "";
		for (int i = 0; i < all.length(); i++) {
			char c = all.charAt(i);
			if (g.indexOf(c) < 0 && (count(all, c) == 4 || melds[p][1].indexOf(c) >= 0))
				g += c;
		}
		return g;
	}

	// the runs of three in one suit that tile makes with two tiles of h, each sorted
	static String chis(String h, char tile) {
		String runs = "";
		for (char a = (char) (tile - 2); a <= tile && tile <= '['; a++) {
			if (a < 'A' || (a - 'A') / 9 != (tile - 'A') / 9 || (a + 2 - 'A') / 9 != (a - 'A') / 9)
				continue;
			String run = "" + a + (char) (a + 1) + (char) (a + 2);
			if (remove(h + tile, run).length() == h.length() - 2)
				runs += run;
		}
		return runs;
	}

	/** True when the tiles make sets of three (alike or a run in one suit) and one pair. */
	static boolean complete(String tiles) {
		int[] n = new int[40];
		for (int i = 0; i < tiles.length(); i++)
			n[tiles.charAt(i) - 'A']++;
		for (int i = 0; i < 40; i++) {
			if (n[i] >= 2) {
				n[i] -= 2;
				boolean sets = sets(n, 0);
				n[i] += 2;
				if (sets)
					return true;
			}
		}
		return false;
	}

	private static boolean sets(int[] n, int i) {
		while (i < 40 && n[i] == 0)
			i++;
		if (i == 40)
			return true;
		boolean ok = false;
		if (n[i] >= 3) {
			n[i] -= 3;
			ok = sets(n, i);
			n[i] += 3;
		}
		if (!ok && i < 27 && i % 9 < 7 && n[i + 1] > 0 && n[i + 2] > 0) {
			n[i]--;
			n[i + 1]--;
			n[i + 2]--;
			ok = sets(n, i);
			n[i]++;
			n[i + 1]++;
			n[i + 2]++;
		}
		return ok;
	}

	private String melds(int p) {
		return melds[p][0] + "|" + melds[p][1] + "|" + melds[p][2] + "|" + melds[p][3];
	}

	private static int count(String h, char c) {
		int n = 0;
		for (int i = 0; i < h.length(); i++)
			n += h.charAt(i) == c ? 1 : 0;
		return n;
	}

	// h without one of each tile of gone (where h holds it), sorted
	private static String remove(String h, String gone) {
		StringBuffer b = new StringBuffer(h);
		for (int i = 0; i < gone.length(); i++)
			if (b.indexOf("" + gone.charAt(i)) >= 0)
				b.deleteCharAt(b.indexOf("" + gone.charAt(i)));
		return sort(b.toString());
	}

	private static String sort(String h) {
		char[] c = h.toCharArray();
		Arrays.sort(c);
		return new String(c);
	}

	/**
	 * A hand in play ends for the one left (the rival conceded: a new one is dealt after his
	 * 再来); he waits for a new rival.
	 */
	public void onLeave(Session s) {
		Session rival = table.rival(s);
		if (rival != null) {
			if (state != 0) {
				rival.send("<*>u");
				again[table.seatOf(rival)] = false;
			}
			rival.send("<*>1");
		}
		state = 0;
		points[0] = points[1] = 0;
	}

	public String help() {
		return "轮到你时摸一张牌再打出一张(方向键选牌,确定键打出)。对方打出的牌可以碰(右键)、吃(左键)、杠(上键)或胡(下键),不要就按确定键摸牌。四组(三张相同或同花色顺子)加一对即可胡牌。牌摸完无人胡牌为流局。";
	}
}
