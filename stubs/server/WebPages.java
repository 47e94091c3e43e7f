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
		HallServer.reply(x, 404, "text/plain", ("no page " + path).getBytes("UTF-8"));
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
