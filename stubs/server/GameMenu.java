/*
 * Stand-in server: the records the client asks for ("cache KEY") and the requests of the
 * in-game menu.
 */
package server;

final class GameMenu {
	/** Answers "cache KEY" with the line 0x1C KEY 0x1D VALUE, which the client keeps as record KEY. */
	static void cache(Session s, String key) {
		s.send("<pmg>没有找到" + key + "。");
	}

	/** A request that neither the hall nor the player's game takes. */
	static void request(Session s, String line) {
	}
}
