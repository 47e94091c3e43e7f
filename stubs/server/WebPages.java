/*
 * Stand-in server: the web ends that are not the hall protocol.
 */
package server;

import java.io.IOException;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpExchange;

final class WebPages {
	/** Paths of the HTTP end other than /hall. */
	static void serve(HttpExchange x, String path, byte[] body) throws IOException {
		if (path.equals("photo")) {
			photo(x, body);
			return;
		}
		HallServer.reply(x, 404, "text/plain", ("no page " + path).getBytes("UTF-8"));
	}

	/**
	 * The photo upload (the record "photo"): user 0x1D password 0x1A name 0x00, the PNG's length
	 * (two bytes, low first) and the PNG, all through the client's xorDecode. 200 when the account
	 * is known and the length field matches the bytes that came.
	 */
	static void photo(HttpExchange x, byte[] body) throws IOException {
		// undo xorDecode: each byte was XORed with the byte before it, the first with the length
		for (int i = body.length - 1; i > 0; i--)
			body[i] ^= body[i - 1];
		if (body.length > 0)
			body[0] ^= (byte) body.length;
		// the name ends at the first 0 after the 0x1A
		int name = -1, zero = -1;
		for (int i = 0; i < body.length && zero < 0; i++) {
			if (body[i] == 032)
				name = i + 1;
			else if (body[i] == 0 && name > 0)
				zero = i;
		}
		boolean ok = false;
		if (zero > 0 && zero + 3 <= body.length) {
			String head = new String(body, 0, zero, "UTF-8");
			int sep = head.indexOf('\035'), end = head.lastIndexOf('\032');
			int length = (body[zero + 1] & 0xFF) | (body[zero + 2] & 0xFF) << 8, came = body.length - zero - 3;
			if (sep > 0 && end > sep) {
				String user = head.substring(0, sep);
				synchronized (HallServer.LOCK) {
					String[] account = HallServer.accounts.get(user);
					ok = account != null && account[0].equals(head.substring(sep + 1, end)) && length == came;
				}
				HallServer.log("photo " + head.substring(end + 1) + " from " + user + ": " + length + " of " + came
						+ " bytes " + (ok ? "taken" : "refused"));
			}
		}
		HallServer.reply(x, ok ? 200 : 400, "text/plain", (ok ? "ok" : "bad photo").getBytes("UTF-8"));
	}

	/** The web portal's host, as the client's cover screen names it. */
	static final String PORTAL = "wap.portal.example";

	/** Whether host is the web portal, an outside site that the gateway stand-in answers itself. */
	static boolean portal(String host) {
		return host.equals(PORTAL) || host.startsWith(PORTAL + ":");
	}

	/**
	 * The portal's two pages: index.jsp for a guest, towap.jsp?username=U&password=P&... for an
	 * account (a stand-in: it greets the name it is given and signs nobody in).
	 */
	static void servePortal(HttpExchange x, String path) throws IOException {
		String page;
		if (path.equals("/index.jsp")) {
			page = "您好，游客。\n登录游戏账号后，这里显示您的账号。";
		} else if (path.startsWith("/towap.jsp?")) {
			String name = "";
			for (String pair : path.substring(path.indexOf('?') + 1).split("&"))
				if (pair.startsWith("username="))
					name = URLDecoder.decode(pair.substring(9), "UTF-8");
			page = "欢迎您，" + name + "。\n您已用游戏账号登录。";
		} else {
			HallServer.reply(x, 404, "text/plain", ("no page " + path).getBytes("UTF-8"));
			return;
		}
		StringBuilder html = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html>\n<head><title>幸运酒吧</title></head>\n<body>\n");
		for (String line : page.split("\n"))
			html.append("<p>").append(line).append("</p>\n");
		html.append("</body>\n</html>\n");
		HallServer.reply(x, 200, "application/xhtml+xml; charset=UTF-8", html.toString().getBytes("UTF-8"));
	}
}
