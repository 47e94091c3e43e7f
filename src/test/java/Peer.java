/*
 * Opens a plain socket to port 18081 and exchanges writeUTF/readUTF lines, so a test can act as a
 * second player beside the emulated client. expect skips lines until a match, next waits with a
 * short timeout, and seat builds a Session that has no socket.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Test helper: a second player that speaks the stand-in server's socket protocol directly.
 */
public final class Peer {
	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;

	/** Logs in as a new guest and reads up to the hall grid. */
	public Peer() throws Exception {
		socket = new Socket("127.0.0.1", 18081);
		socket.setSoTimeout(10000);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
		send("new\n1.0\0350");
		expect("<jgg");
	}

	public void send(String line) throws Exception {
		out.writeUTF(line);
		out.flush();
	}

	/** Reads lines until one starts with prefix; returns it. */
	public String expect(String prefix) throws Exception {
		// Lines that do not match are dropped, and a read that passes the ten-second timeout
		// throws, which fails the test.
		while (true) {
			String line = in.readUTF();
			if (line.startsWith(prefix))
				return line;
		}
	}

	/** The next line within ms, or null. */
	public String next(int ms) throws Exception {
		socket.setSoTimeout(ms);
		try {
			return in.readUTF();
		} catch (SocketTimeoutException e) {
			return null;
		} finally {
			// Restores the ten-second timeout even after a timeout, so later expect calls keep
			// their limit.
			socket.setSoTimeout(10000);
		}
	}

	public void close() throws Exception {
		socket.close();
	}

	/** A player seated straight at seat of a stand-in table (none when table is null); its lines wait in drain(). */
	public static server.Session seat(server.Table table, int seat, String name, String face) {
		server.HallServer.verbose = false;
		server.Session s = new server.Session(null);
		s.name = name;
		s.face = face;
		if (table != null)
			table.seats[seat] = s;
		return s;
	}
}
