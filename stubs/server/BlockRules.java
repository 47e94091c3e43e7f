/*
 * Stand-in game server: the falling-block battle (els, BlockBattleScreen). Each player plays
 * a well of its own; the server seats two, relays what one player's clears do to the other
 * and tells each the result when a well tops out.
 */
package server;

public final class BlockRules extends GameRules {
	/** the score that fills a score bar */
	static final int SCALE = 200;

	/** each seat's last score ("s N") */
	private final int[] scores = new int[2];
	/** the seats that asked for another round (再来) */
	private final boolean[] again = new boolean[2];
	private boolean playing;

	public String startLine(Session s, int seat) {
		return "<s>els/els.g " + s.face + " " + s.name + " " + SCALE;
	}

	/** Each player gets the rival's face, name, the scale and both bars: the round starts. */
	public void begin() {
		playing = true;
		for (int i = 0; i < 2; i++) {
			Session rival = table.seats[1 - i];
			scores[i] = 0;
			again[i] = false;
			table.seats[i].send("<*>1 " + rival.face + " " + rival.name + " " + SCALE + " 0 0");
		}
	}

	public boolean onLine(Session s, String line) {
		int seat = table.seatOf(s);
		Session rival = table.rival(s);
		if (line.equals("z") || line.startsWith("<*> map:")) {
			// the screen is up; the height of the player's own stack: nothing for the rival
		} else if (line.startsWith("s ")) {
			scores[seat] = Integer.parseInt(line.substring(2));
			if (playing)
				rival.send("<*>" + line);
		} else if (line.startsWith("<*>t ") || line.startsWith("<*> add:")) {
			if (playing)
				rival.send(line);
		} else if (line.equals("<*>lose")) {
			// a stack reached the top; a second one in the same moment comes too late
			if (playing) {
				playing = false;
				s.send("<*>score 你输了。得分 " + scores[seat] + " 比 " + scores[1 - seat] + "。再玩一局?");
				rival.send("<*>score 你赢了！得分 " + scores[1 - seat] + " 比 " + scores[seat] + "。再玩一局?");
				s.send("<*>lose");
				rival.send("<*>win");
			} else if (rival == null)
				s.send("<*>lose");
		} else if (line.equals("con")) {
			again[seat] = true;
			if (table.full() && again[0] && again[1])
				begin();
		} else
			return false;
		return true;
	}

	public void onLeave(Session s) {
		playing = false;
		again[table.seatOf(s)] = false;
	}

	public String help() {
		return "2 旋转，4 左移，6 右移，8 加速，5 直落。一次消去两行以上，对手的井底就升起几行；消去特殊方块，对手受它的效果。先堆到顶的一方输。";
	}
}
