/*
 * Fetches a page on its own thread and turns it into a dialog line. The constructor starts run at
 * once; run loads urls[index] with load, strips the page to text with text, and queues it as a
 * "<pmg(i)>" page or as an error dialog. The network test calls load directly.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Loads a web page through the network mode given (0 through the operator gateway, 1 direct)
 * and shows the user what it says.
 */
public final class WebLoader implements Runnable {
	public Vector urls;
	public int mode;
	public int index;

	public WebLoader(Vector urls, Object listener, int mode, int index) {
		this.urls = urls;
		this.mode = mode;
		this.index = index;
		new Thread(this).start();
	}

	public final void run() {
		// state is 1 during the load and returns to 0 before the result is queued.
		GameCanvas.state = 1;
		String page;
		try {
			page = "<pmg(i)>" + text(new String(load((String) urls.elementAt(index), mode), "UTF-8"));
		} catch (Exception e) {
			page = "<pmg>访问失败";
		}
		GameCanvas.state = 0;
		GameCanvas.messages.addElement(page);
	}

	/**
	 * Gets url through network mode: 0 through the gateway (the record "gateway") with the real
	 * host in X-Online-Host, 1 direct. A reply other than 2xx throws.
	 */
	public static byte[] load(String url, int mode) throws IOException {
		int slash = url.indexOf("/", 8);
		String host = slash > 0 ? url.substring(7, slash) : url.substring(7);
		String path = slash > 0 ? url.substring(slash) : "/";
		HttpConnection http = (HttpConnection) Connector.open(mode == 0 ? "http://"
				+ GameCanvas.getRecord("gateway") + path : url, Connector.READ, true);
		try {
			if (mode == 0)
				http.setRequestProperty("X-Online-Host", host);
			int code = http.getResponseCode();
			if (code < 200 || code >= 300)
				throw new IOException("HTTP " + code);
			InputStream in = http.openInputStream();
			byte[] page = ConnectionThread.readAll(in);
			in.close();
			return page;
		} finally {
			http.close();
		}
	}

	// the page's text without its tags: the first line is the title, then one line a row
	private static String text(String page) {
		StringBuffer out = new StringBuffer();
		boolean tag = false;
		for (int i = 0; i < page.length(); i++) {
			char c = page.charAt(i);
			// Everything from a '<' to the next '>' is dropped, quotes and entities included.
			if (c == '<' || c == '>')
				tag = c == '<';
			else if (!tag)
				out.append(c);
		}
		StringBuffer lines = new StringBuffer();
		String all = out.toString();
		int start = 0, count = 0;
		for (int i = 0; i <= all.length(); i++) {
			if (i == all.length() || all.charAt(i) == '\n') {
				String line = all.substring(start, i).trim();
				if (line.length() > 0) {
					// The first non-empty line is the title, joined to the rest by \035; later
					// lines are joined by \032, a hard break for TextLine. "A\n\nB\nC" gives
					// A\035B\032C.
					if (count > 0)
						lines.append(count == 1 ? '\035' : '\032');
					lines.append(line);
					count++;
				}
				start = i + 1;
			}
		}
		return lines.toString();
	}
}
