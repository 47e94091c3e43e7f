/*
 * Stand-in game server for running and testing the client on this machine only. It is not the
 * real game server: it keeps accounts in memory, shows a hall, seats waiting clients together and
 * hands each game's lines to that game's rules. It listens on loopback at the ports the client's
 * "list" resource names: the socket end (高速), the HTTP end (网络B) and the operator gateway
 * stand-in (网络A), which passes a request on to the host in X-Online-Host.
 *
 * Client and server exchange length-prefixed UTF-8 strings (DataOutputStream.writeUTF): over
 * the socket one after another, over HTTP as the body of a POST to /hall (the session in the
 * header X-Session, which the server names at login).
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class HallServer {
	public static final Object LOCK = new Object();
	public static boolean verbose = true;

	/** The games of the hall: key, name, rules class in this package. */
	static final String[][] GAMES = { { "els", "俄罗斯方块", "BlockRules" }, { "pp", "泡泡龙", "BubbleRules" },
			{ "ddz", "斗地主", "DoudizhuRules" }, { "hb", "黑白棋", "ReversiRules" }, { "wzq", "五子棋", "GomokuRules" },
			{ "llk", "连连看", "LlkRules" }, { "mj", "二人麻将", "MahjongRules" }, { "sl", "扫雷对战", "MineRules" },
			{ "xxl", "消消乐", "PuzzleRules" } };

	static final Map<String, String[]> accounts = new HashMap<String, String[]>();
	static final Map<String, Session> sessions = new HashMap<String, Session>();
	static final List<Table> tables = new ArrayList<Table>();
	static final Random random = new Random();
	static int guests;

	private final List<Object> listeners = new ArrayList<Object>();

	public static void log(String s) {
		if (verbose)
			System.out.println(s.replace('\033', '^').replace('\034', '^').replace('\035', '|').replace('\037', '^')
					.replace('\036', '^').replace('\032', '/'));
	}

	/** Ports: socket, HTTP, gateway (the client's "list" resource names 18081, 18080, 18082). */
	public static void main(String[] args) throws IOException {
		int socket = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
		int http = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
		int gateway = args.length > 2 ? Integer.parseInt(args[2]) : 18082;
		new HallServer().start(socket, http, gateway);
		System.out.println("stand-in server: socket " + socket + ", http " + http + ", gateway " + gateway);
	}

	public void start(int socketPort, int httpPort, int gatewayPort) throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		final ServerSocket server = new ServerSocket(socketPort, 50, loopback);
		listeners.add(server);
		Thread accept = new Thread() {
			public void run() {
				while (!server.isClosed()) {
					try {
						serveSocket(server.accept());
					} catch (IOException e) {
					}
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
		listen(loopback, httpPort, new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				serveHttp(x);
			}
		});
		listen(loopback, gatewayPort, new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				serveGateway(x);
			}
		});
		Thread reaper = new Thread() {
			public void run() {
				while (true) {
					try {
						sleep(2000);
					} catch (InterruptedException e) {
						return;
					}
					reapHttpSessions();
				}
			}
		};
		reaper.setDaemon(true);
		reaper.start();
	}

	private void listen(InetAddress address, int port, HttpHandler handler) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(address, port), 50);
		http.createContext("/", handler);
		http.start();
		listeners.add(http);
	}

	public void stop() throws IOException {
		for (Object l : listeners) {
			if (l instanceof ServerSocket)
				((ServerSocket) l).close();
			else
				((HttpServer) l).stop(0);
		}
		synchronized (LOCK) {
			for (Session s : new ArrayList<Session>(sessions.values()))
				disconnect(s);
		}
	}

	// ---- transports

	private void serveSocket(final Socket socket) throws IOException {
		final DataInputStream in = new DataInputStream(socket.getInputStream());
		final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		Thread reader = new Thread() {
			public void run() {
				Session s = null;
				try {
					while (true) {
						String line = in.readUTF();
						synchronized (LOCK) {
							if (s == null || s.closed) {
								Session fresh = new Session(out);
								if (line.indexOf('\n') > 0 && login(fresh, line))
									s = fresh;
								else if (line.indexOf('\n') < 0)
									handleAnonymous(fresh, line);
							} else
								handle(s, line);
						}
					}
				} catch (IOException e) {
				} finally {
					synchronized (LOCK) {
						if (s != null)
							disconnect(s);
					}
					try {
						socket.close();
					} catch (IOException e) {
					}
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	private void serveHttp(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		while (path.startsWith("/"))
			path = path.substring(1);
		byte[] body = readAll(x.getRequestBody());
		if (path.startsWith("hall")) {
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(reply);
			String id = x.getRequestHeaders().getFirst("X-Session");
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
			synchronized (LOCK) {
				Session s = id == null ? null : sessions.get(id);
				Session anonymous = new Session(null);
				while (in.available() > 0) {
					String line = in.readUTF();
					if (line.indexOf('\n') > 0) {
						Session fresh = new Session(null);
						fresh.id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
						if (login(fresh, line)) {
							if (s != null)
								disconnect(s);
							s = fresh;
							sessions.put(s.id, s);
						} else
							s = fresh;
					} else if (s == null || s.closed)
						handleAnonymous(anonymous, line);
					else
						handle(s, line);
				}
				List<String> lines = new ArrayList<String>(anonymous.drain());
				if (s != null) {
					s.lastSeen = System.currentTimeMillis();
					lines.addAll(s.drain());
					if (s.id != null && sessions.get(s.id) == s)
						x.getResponseHeaders().set("X-Session", s.id);
				}
				for (String line : lines)
					out.writeUTF(line);
			}
			reply(x, 200, "application/octet-stream", reply.toByteArray());
		} else {
			WebPages.serve(x, path, body);
		}
	}

	/**
	 * The operator gateway stand-in: passes the request on to the host in X-Online-Host, which
	 * must be on this machine; the web portal, an outside site, is answered here.
	 */
	private void serveGateway(HttpExchange x) throws IOException {
		String host = x.getRequestHeaders().getFirst("X-Online-Host");
		byte[] body = readAll(x.getRequestBody());
		String path = x.getRequestURI().getRawPath();
		while (path.startsWith("//"))
			path = path.substring(1);
		if (x.getRequestURI().getRawQuery() != null)
			path += "?" + x.getRequestURI().getRawQuery();
		if (host == null) {
			reply(x, 400, "text/plain", "no X-Online-Host".getBytes("UTF-8"));
			return;
		}
		log("gateway: " + host + " " + path);
		if (WebPages.portal(host)) {
			WebPages.servePortal(x, path);
			return;
		}
		String name = host.indexOf(':') > 0 ? host.substring(0, host.indexOf(':')) : host;
		if (!InetAddress.getByName(name).isLoopbackAddress()) {
			reply(x, 502, "text/plain", "gateway: only this machine".getBytes("UTF-8"));
			return;
		}
		HttpURLConnection con = (HttpURLConnection) new URL("http://" + host + path).openConnection();
		con.setRequestMethod(x.getRequestMethod());
		for (String h : new String[] { "X-Session", "Content-Type" })
			if (x.getRequestHeaders().getFirst(h) != null)
				con.setRequestProperty(h, x.getRequestHeaders().getFirst(h));
		if (body.length > 0 || "POST".equals(x.getRequestMethod())) {
			con.setDoOutput(true);
			OutputStream o = con.getOutputStream();
			o.write(body);
			o.close();
		}
		int code = con.getResponseCode();
		InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
		byte[] data = in == null ? new byte[0] : readAll(in);
		if (con.getHeaderField("X-Session") != null)
			x.getResponseHeaders().set("X-Session", con.getHeaderField("X-Session"));
		reply(x, code, con.getContentType() == null ? "text/plain" : con.getContentType(), data);
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0)
			all.write(buffer, 0, n);
		in.close();
		return all.toByteArray();
	}

	static void reply(HttpExchange x, int code, String type, byte[] data) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream o = x.getResponseBody();
		o.write(data);
		o.close();
	}

	private void reapHttpSessions() {
		synchronized (LOCK) {
			long now = System.currentTimeMillis();
			for (Session s : new ArrayList<Session>(sessions.values()))
				if (s.id != null && now - s.lastSeen > 15000)
					disconnect(s);
		}
	}

	// ---- login and the hall

	/** A login line: "new" or user 0x1F password 0x1E "qp", then "\n" and the client's info. */
	static boolean login(Session s, String line) {
		String req = line.substring(0, line.indexOf('\n'));
		if (req.equals("new")) {
			// a guest that kept his id over a restart of this server may hold the next number
			do
				guests++;
			while (accounts.containsKey("\037g" + guests));
			s.user = "\037g" + guests;
			s.password = "\037" + (1000 + random.nextInt(9000));
			s.send("\034usr\035" + s.user);
			s.send("\034pwd\035" + s.password);
		} else {
			// a guest's id starts with 0x1F too: the separator is the next one
			int sep = req.indexOf('\037', 1), end = req.indexOf('\036');
			if (sep < 0 || end < sep) {
				s.send("<pmg>登录信息有误");
				return false;
			}
			s.user = req.substring(0, sep);
			s.password = req.substring(sep + 1, end);
		}
		String[] account = accounts.get(s.user);
		if (account != null && !account[0].equals(s.password)) {
			s.send("<pmg>密码错误，请重新登录。");
			return false;
		}
		if (account == null) {
			int n = accounts.size() + 1;
			account = new String[] { s.password, s.guest() ? "游客" + s.user.substring(2) : s.user,
					"" + random.nextInt(10) + random.nextInt(9), "" + (n % 2) };
			accounts.put(s.user, account);
		}
		s.name = account[1];
		s.face = account[2];
		s.gender = Integer.parseInt(account[3]);
		for (Session old : new ArrayList<Session>(sessions.values()))
			if (old.user.equals(s.user) && old != s)
				disconnect(old);
		if (s.id == null)
			sessions.put("socket:" + s.user, s);
		log("login " + s.name);
		hall(s);
		return true;
	}

	/** The hall grid: the root level (g:a), which "<jgg>" brings back. */
	static void hall(Session s) {
		StringBuffer m = new StringBuffer("<jgg(g:a)>幸运酒吧大厅");
		for (int i = 0; i < GAMES.length; i++)
			m.append("|[~play ").append(GAMES[i][0]).append("]{@1").append(i).append("}").append(GAMES[i][1]);
		m.append("|[~me]{@").append(s.face).append("}个人设置");
		s.send(m.toString());
	}

	/**
	 * Lines that come before login: "cache KEY" is answered; any other request (a client whose
	 * connection was lost and made anew) takes the client back to the cover to log in again.
	 */
	static void handleAnonymous(Session s, String line) {
		if (line.startsWith("cache "))
			GameMenu.cache(s, line.substring(6));
		else
			s.send("<rule1");
	}

	static void handle(Session s, String line) {
		log("<- " + s.name + ": " + line);
		Table t = s.table;
		if (t != null && t.rules.onLine(s, line))
			return;
		if (line.startsWith("cache ")) {
			GameMenu.cache(s, line.substring(6));
		} else if (line.startsWith("play ")) {
			sit(s, line.substring(5));
		} else if (line.equals("exit2") || line.equals("end")) {
			if (t != null)
				leave(s);
			else
				hall(s);
		} else if (line.equals("?")) {
			if (t == null)
				hall(s);
		} else if (line.equals("me")) {
			// 个人设置, a level under the hall; 更换头像 opens a sub-menu of the two sets of faces
			s.send("<menu(g:b)>个人设置|[~face]{@" + s.face + "}更换头像\03001|[~profile]我的资料|[~photo]{@20}拍照上传\035[1]帅哥头像|[0]美女头像");
		} else if (line.equals("profile")) {
			s.send("<pmg(i)(g:c)(c:[\033]返回|)>我的资料\035昵称：" + s.name + "\032头像：{@" + s.face + "}\032性别："
					+ (s.gender == 1 ? "男" : "女"));
		} else if (line.equals("face1") || line.equals("face0")) {
			// the hall stays under the picker, which answers "face " + gender + index, or "face -1"
			hall(s);
			s.send("<face(x:~face )>" + line.charAt(4));
		} else if (line.startsWith("face ")) {
			face(s, line.substring(5));
		} else if (line.equals("photo")) {
			// the hall stays under the camera form; the client says how the upload went
			hall(s);
			s.send("<photo>");
		} else {
			GameMenu.request(s, line);
		}
	}

	/** The avatar chosen in the picker: gender and index, the face code; "-1" when none. */
	static void face(Session s, String code) {
		if (code.equals("-1")) {
			s.send("<pmg>您没有选择头像。");
		} else if (code.length() == 2 && code.charAt(0) >= '0' && code.charAt(0) <= '1' && code.charAt(1) >= '0'
				&& code.charAt(1) <= '8') {
			s.face = code;
			accounts.get(s.user)[2] = code;
			s.send("<pmg>您的新头像：{@" + code + "}");
		} else
			s.send("<pmg>头像有误。");
	}

	/** Seats s at a table of game that waits for players, or at a new one. */
	static void sit(Session s, String game) {
		if (s.table != null)
			leave(s);
		String[] g = null;
		for (int i = 0; i < GAMES.length; i++)
			if (GAMES[i][0].equals(game))
				g = GAMES[i];
		GameRules rules;
		try {
			rules = (GameRules) Class.forName("server." + g[2]).newInstance();
		} catch (Exception e) {
			hall(s);
			s.send("<pmg>该游戏暂未开放。");
			return;
		}
		Table table = null;
		for (Table t : tables)
			if (t.game.equals(game) && !t.started && !t.full())
				table = t;
		if (table == null) {
			table = new Table(game, rules);
			tables.add(table);
		}
		int seat = table.seatOf(null);
		table.seats[seat] = s;
		s.table = table;
		s.send(table.rules.startLine(s, seat));
		if (table.full()) {
			table.started = true;
			table.rules.begin();
		} else
			table.rules.waiting(s);
	}

	/** s leaves its table: "<*>x" and the hall for s, "<*>Q" for whoever stays. */
	static void leave(Session s) {
		Table t = s.table;
		if (t == null)
			return;
		t.rules.onLeave(s);
		t.seats[t.seatOf(s)] = null;
		s.table = null;
		s.send("<*>x");
		hall(s);
		t.sendAll("<*>Q");
		// the seat may be taken again
		t.started = false;
		boolean empty = true;
		for (int i = 0; i < t.seats.length; i++)
			empty &= t.seats[i] == null;
		if (empty)
			tables.remove(t);
	}

	static void disconnect(Session s) {
		if (s.table != null)
			leave(s);
		s.close();
		sessions.values().remove(s);
	}
}
