/*
 * Stand-in game server: one logged-in client, over a socket or over HTTP.
 */
package server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Session {
	public String user, password, name;
	/** the face code: two digits d0 d1, icon d0*9+d1 of ico3 */
	public String face;
	public int gender;
	public Table table;
	/** the HTTP session id (X-Session), null on a socket */
	public String id;
	public long lastSeen = System.currentTimeMillis();
	public boolean closed;

	private final DataOutputStream out;
	private final List<String> queue = new ArrayList<String>();

	public Session(DataOutputStream out) {
		this.out = out;
	}

	/** Sends a line to this client (queued until its next poll over HTTP). */
	public synchronized void send(String line) {
		if (closed)
			return;
		HallServer.log("-> " + name + ": " + line);
		if (out == null) {
			queue.add(line);
			return;
		}
		try {
			out.writeUTF(line);
			out.flush();
		} catch (IOException e) {
			closed = true;
		}
	}

	/** Ends this client's connection: the socket is closed, so the client sees its end. */
	public synchronized void close() {
		closed = true;
		try {
			if (out != null)
				out.close();
		} catch (IOException e) {
		}
	}

	/** The lines waiting for an HTTP poll. */
	public synchronized List<String> drain() {
		List<String> lines = new ArrayList<String>(queue);
		queue.clear();
		return lines;
	}

	public boolean guest() {
		return user.charAt(0) == '\037';
	}
}
