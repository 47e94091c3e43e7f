/*
 * Stand-in server: the records the client asks for ("cache KEY") and the requests of the
 * in-game menu (the record gameS1): 常用短语 (K0) and 边打边聊 (K1) send "say TEXT", which reaches
 * the others at the table as a ticker line; 使用道具 (K9), 对手资料 (K2), 帮助说明 (K4).
 */
package server;

final class GameMenu {
	static final String PHRASES = "<menu(s)(x:say )>|[你好！]你好！|[快点吧，我等得花儿都谢了。]快点吧|[再来一局吧！]再来一局|[不好意思，刚才掉线了。]刚才掉线了|[再见！]再见";
	static final String CHAT = "<input(x:say )(30)>边打边聊：请输入要说的话";

	/** Answers "cache KEY" with the line 0x1C KEY 0x1D VALUE, which the client keeps as record KEY. */
	static void cache(Session s, String key) {
		String value = key.equals("K0") ? PHRASES : key.equals("K1") ? CHAT : null;
		if (value == null)
			s.send("<pmg>没有找到" + key + "。");
		else
			s.send("\034" + key + "\035" + value);
	}

	/** A request that neither the hall nor the player's game takes. */
	static void request(Session s, String line) {
		Table t = s.table;
		if (line.startsWith("say ")) {
			if (t != null && line.length() > 4)
				t.sendOthers(s, "<*> tip:" + s.name + "：" + line.substring(4));
		} else if (line.equals("K2")) {
			Session rival = t == null ? null : t.rival(s);
			if (t != null && t.seats.length > 2) {
				StringBuffer m = new StringBuffer("<pmg>对手资料\035");
				for (int i = 0; i < t.seats.length; i++)
					if (t.seats[i] != null && t.seats[i] != s)
						m.append(profile(t.seats[i])).append('\032');
				s.send(m.toString());
			} else
				s.send(rival == null ? "<pmg>对手还没有入座。" : "<pmg>对手资料\035" + profile(rival));
		} else if (line.equals("K4")) {
			s.send("<pmg(i)>帮助说明\035" + (t == null ? "请先选择游戏。" : t.rules.help()));
		} else if (line.equals("K9")) {
			s.send("<pmg>使用道具\035你现在没有可以使用的道具。");
		}
	}

	private static String profile(Session p) {
		return "昵称：" + p.name + "\032头像：{@" + p.face + "}" + "\032性别：" + (p.gender == 1 ? "男" : "女");
	}
}
