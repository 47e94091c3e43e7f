/*
 * Stand-in server: the web ends that are not the hall protocol.
 */
package server;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;

final class WebPages {
	/** Paths of the HTTP end other than /hall. */
	static void serve(HttpExchange x, String path, byte[] body) throws IOException {
		HallServer.reply(x, 404, "text/plain", ("no page " + path).getBytes("UTF-8"));
	}

	/** Whether host is the web portal, an outside site that the gateway stand-in answers itself. */
	static boolean portal(String host) {
		return false;
	}

	static void servePortal(HttpExchange x, String path) throws IOException {
		HallServer.reply(x, 404, "text/plain", ("no page " + path).getBytes("UTF-8"));
	}
}
