/**
 * The records that the server hands out ("cache KEY" replies) are kept per user: the keys are
 * listed in the record "cached", so that a change of account can clear them.
 */
public final class UserCache {
	/**
	 * Stores the record, then adds key to the list in cached unless it is there already; wrapping
	 * both sides in commas stops "ab" from matching inside "xab".
	 */
	public static void put(String key, String value) {
		GameCanvas.putRecord(key, value);
		String keys = GameCanvas.getRecord("cached");
		if (keys == null)
			keys = "";
		if (("," + keys + ",").indexOf("," + key + ",") < 0)
			GameCanvas.putRecord("cached", keys.length() == 0 ? key : keys + "," + key);
	}

	/** Clears what is kept for the previous user. */
	public static void resetRecord(UserProfile user) {
		// Removes every key listed in cached, then cached itself, so the next put starts a fresh
		// list.
		String keys = GameCanvas.getRecord("cached");
		if (keys == null)
			return;
		GameCanvas.instance.initTokenizer(keys, 0, ",");
		String key;
		while ((key = GameCanvas.instance.nextToken()) != null)
			GameCanvas.removeRecord(key);
		GameCanvas.removeRecord("cached");
	}
}
