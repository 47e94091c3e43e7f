/*
 * Stand-in game server: the players seated together at one game, and that game's rules.
 */
package server;

public final class Table {
	public final String game;
	public final Session[] seats;
	public final GameRules rules;
	public boolean started;

	public Table(String game, GameRules rules) {
		this.game = game;
		this.rules = rules;
		this.seats = new Session[rules.seats()];
		rules.table = this;
	}

	public int seatOf(Session s) {
		for (int i = 0; i < seats.length; i++)
			if (seats[i] == s)
				return i;
		return -1;
	}

	public boolean full() {
		for (int i = 0; i < seats.length; i++)
			if (seats[i] == null)
				return false;
		return true;
	}

	/** The other player at a two-seat table (null while waiting). */
	public Session rival(Session s) {
		return seats[seatOf(s) == 0 ? 1 : 0];
	}

	public void sendAll(String line) {
		for (int i = 0; i < seats.length; i++)
			if (seats[i] != null)
				seats[i].send(line);
	}

	public void sendOthers(Session s, String line) {
		for (int i = 0; i < seats.length; i++)
			if (seats[i] != null && seats[i] != s)
				seats[i].send(line);
	}
}
