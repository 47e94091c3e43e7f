/*
 * Runs the network link for one worker thread: run picks a raw socket when settingLevel is 2, else
 * an HTTP polling loop that goes through the gateway when settingLevel is 0. Both loops drain
 * GameCanvas.pending with writeRequests and hand each received string to receive. Both stop once
 * GameCanvas.worker no longer points at this thread, which is how a connection is ended or
 * replaced. Any exception ends in fail, which clears the queue, the session and the worker and
 * queues an error dialog.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * Carries GameCanvas.pending to the server and the server's lines back into
 * GameCanvas.messages, until GameCanvas.worker is another thread. 高速 (settingLevel 2) keeps a
 * socket to servers[]; 网络B posts to hosts[] over HTTP; 网络A posts through the operator gateway
 * (the record "gateway") with the real host in X-Online-Host. Requests and lines travel as
 * length-prefixed UTF-8 (DataOutputStream.writeUTF), so a request may hold "\n". A line
 * 0x1C KEY 0x1D VALUE answers "cache KEY": the value is kept as record KEY and shown.
 */
public final class ConnectionThread extends Thread {
	// the HTTP session the server named in X-Session
	public static String session;

	public final void run() {
		try {
			if (GameCanvas.settingLevel == 2)
				runSocket();
			else
				runHttp(GameCanvas.settingLevel == 0);
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}
	}

	/**
	 * Chooses an entry from nextInt() taken through Math.abs and reduced modulo the list length; a
	 * one-entry list gives entry 0 every time.
	 */
	private static String pick(String[] list) {
		return list[Math.abs(GameCanvas.random.nextInt()) % list.length];
	}

	/**
	 * One socket serves the whole connection: a reader thread delivers lines while this thread
	 * writes queued requests until it is no longer the worker. Closing the streams then ends the
	 * reader's readUTF with an IOException, and its fail returns at once because worker has
	 * already changed.
	 */
	private void runSocket() throws IOException {
		StreamConnection con = (StreamConnection) Connector.open("socket://"
				+ pick(GameCanvas.servers), Connector.READ_WRITE, true);
		final DataInputStream in = con.openDataInputStream();
		DataOutputStream out = con.openDataOutputStream();
		// lines are read as they come, so that the end of the stream, a closed connection, is seen
		new Thread() {
			public void run() {
				try {
					while (true) {
						String line = in.readUTF();
						// A line that arrives after this thread stopped being the worker is
						// dropped, and the reader ends.
						if (GameCanvas.worker != ConnectionThread.this)
							return;
						receive(line);
					}
				} catch (IOException e) {
					fail();
				}
			}
		}.start();
		try {
			while (GameCanvas.worker == this) {
				if (GameCanvas.pending.size() > 0) {
					writeRequests(out);
					out.flush();
				}
				// The queue is polled rather than waited on, so a new request leaves within about
				// 40 ms.
				sleep(40);
			}
		} catch (InterruptedException e) {
		} finally {
			in.close();
			out.close();
			con.close();
		}
	}

	/**
	 * Each pass is one POST: the body carries every queued request, possibly none, and the reply
	 * carries lines. When nothing was sent the loop waits 400 ms, so with an empty queue the
	 * server is polled at most about 2.5 times a second.
	 */
	private void runHttp(boolean gateway) throws IOException, InterruptedException {
		String host = pick(GameCanvas.hosts);
		// The host is picked once, so every poll of this thread goes to the same host; through the
		// gateway the URL names the gateway and the host travels in X-Online-Host.
		String url = gateway ? "http://" + GameCanvas.getRecord("gateway") + "/hall"
				: "http://" + host + "/hall";
		while (GameCanvas.worker == this) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Read before writeRequests empties the queue; it decides whether the loop sleeps.
			boolean sent = GameCanvas.pending.size() > 0;
			writeRequests(new DataOutputStream(body));
			byte[] data = body.toByteArray();
			HttpConnection http = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
			try {
				http.setRequestMethod(HttpConnection.POST);
				if (gateway)
					http.setRequestProperty("X-Online-Host", host);
				if (session != null)
					http.setRequestProperty("X-Session", session);
				http.setRequestProperty("Content-Type", "application/octet-stream");
				http.setRequestProperty("Content-Length", String.valueOf(data.length));
				DataOutputStream out = http.openDataOutputStream();
				out.write(data);
				out.close();
				if (http.getResponseCode() != HttpConnection.HTTP_OK)
					throw new IOException("HTTP " + http.getResponseCode());
				// session is static, so it outlives this thread and is sent by the next one until
				// fail clears it.
				if (http.getHeaderField("X-Session") != null)
					session = http.getHeaderField("X-Session");
				InputStream raw = http.openInputStream();
				byte[] all = readAll(raw);
				raw.close();
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(all));
				// available() on a ByteArrayInputStream is the count of bytes left, so every
				// length-prefixed string in the reply is read.
				while (in.available() > 0)
					receive(in.readUTF());
			} finally {
				http.close();
			}
			if (!sent)
				sleep(400);
		}
	}

	/**
	 * Reads until read returns less than 1 and gives all the bytes read; WebLoader.load uses it
	 * too.
	 */
	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		int n;
		while ((n = in.read(buffer)) > 0)
			all.write(buffer, 0, n);
		return all.toByteArray();
	}

	/**
	 * Each request leaves as writeUTF output (a 2-byte length, then modified UTF-8) and is removed
	 * from the front, so requests go out in queue order.
	 */
	private static void writeRequests(DataOutputStream out) throws IOException {
		while (GameCanvas.pending.size() > 0) {
			out.writeUTF((String) GameCanvas.pending.elementAt(0));
			GameCanvas.pending.removeElementAt(0);
		}
	}

	// Records are saved with the first line a connection gets (the login's account is kept) and
	// with each record the server hands out.
	private boolean saved;

	/**
	 * A cache line such as \034nick\035Bob stores Bob as record nick through UserCache.put, and
	 * only Bob goes on as the displayed line. saved is reset so that the new record gets written
	 * out.
	 */
	private void receive(String line) {
		if (line.length() > 0 && line.charAt(0) == '\034') {
			int sep = line.indexOf('\035');
			UserCache.put(line.substring(1, sep), line.substring(sep + 1));
			line = line.substring(sep + 1);
			saved = false;
		}
		// saveRecords's result is kept: records are written for the first line and after each
		// cache line, and retried on each following line while the save reports false.
		if (!saved)
			saved = GameCanvas.saveRecords();
		GameCanvas.messages.addElement(line);
		GameCanvas.state = 0;
	}

	// The server cannot be reached: the user is told and may try again. In the hall, the level
	// whose menu closed itself for the request is shown again under the message.
	private void fail() {
		if (GameCanvas.worker != this)
			return;
		GameCanvas.pending.removeAllElements();
		session = null;
		GameCanvas.worker = null;
		// With no scene, no open overlay item and a non-empty stack, the top of GameCanvas.stack
		// is queued ahead of the error dialog, so that level's menu opens again beneath it.
		if (GameCanvas.scene == null && GameCanvas.overlay.items.size() == 0 && !GameCanvas.stack.empty())
			GameCanvas.messages.addElement(GameCanvas.stack.peek());
		GameCanvas.state = 0;
		GameCanvas.messages.addElement("<pmg> 无法建立网络连接");
	}
}
