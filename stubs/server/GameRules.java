/*
 * Stand-in game server: one game's order of lines. Each game has a class <Name>Rules in this
 * package (HallServer.GAMES names it); the server calls it under its lock.
 */
package server;

public abstract class GameRules {
	public Table table;

	public int seats() {
		return 2;
	}

	/** The start line for the player who takes seat: "<s>path args". */
	public abstract String startLine(Session s, int seat);

	/** s waits for the table to fill: a bare "<*>1" unless the game seats its players otherwise. */
	public void waiting(Session s) {
		s.send("<*>1");
	}

	/** Every seat is taken: the round begins. Until then each player waits (waiting). */
	public abstract void begin();

	/**
	 * A line from a seated player. False leaves it to the hall (exit2, end, the in-game menu's
	 * requests).
	 */
	public abstract boolean onLine(Session s, String line);

	/** s leaves the table; the others are told "<*>Q" by the hall. */
	public void onLeave(Session s) {
	}

	/** The text of 帮助说明 (K4). */
	public String help() {
		return "";
	}
}
