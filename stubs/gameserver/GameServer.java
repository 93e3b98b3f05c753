// Stand-in for the game server: a small in-memory HTTP server on this machine (R.string.urlShiritori points at it).
// It answers the app's requests from what it is sent (names, words, posts), in the line formats the app reads.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class GameServer {
	public static final int PORT = 18080;
	public static final String HOST = "127.0.0.1";
	public static final String KANA = "あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわをん";

	public interface Endpoint {
		String answer(Map<String, String> q) throws Exception;
	}

	public static class Player {
		public String ss, name;
		public int score, cts, teamNumber, todayScore, pgrid, prid, lb = 3, orz = 2, sexy = 3;
		public StringBuilder aicode = new StringBuilder("0".repeat(46));
	}

	public static class Room {
		public int rid, type, lb, status = 1, fid, bid, minscore, passcode, manual = -1, uidsmax = 2, timeLimit = 180, wid, cid, human = 1;
		public int bonusTime, feverTime;
		public String name, key = "", season = "";
		public final List<String> words = new ArrayList<String>();
		public final List<String> members = new ArrayList<String>();
		public Game game = new Game();
	}

	/** A room's game: the maker's settings, since when it is ready or playing, the members' scores at its start and their words in it. */
	public static class Game {
		public int maxscore = 99999999, timeout = 60, theme;
		public long readySince, playingSince;
		public final Map<String, Integer> startScores = new HashMap<String, Integer>(), counts = new HashMap<String, Integer>();
	}

	public static class Message {
		public int mid, level;
		public String fname, msg;
		public Message(int mid, String fname, String msg, int level) { this.mid = mid; this.fname = fname; this.msg = msg; this.level = level; }
	}

	public final Map<String, Player> players = new HashMap<String, Player>();
	public final Map<Integer, Room> rooms = new LinkedHashMap<Integer, Room>();
	public final List<Message> messages = new ArrayList<Message>();
	public final List<String[]> tutorials = new ArrayList<String[]>();
	public final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	public final List<String> requests = new ArrayList<String>();
	public int teamScore0 = 0, teamScore1 = 0;
	private final HttpServer http;
	private static GameServer running;

	public static synchronized GameServer start() throws IOException {
		if (running != null) running.stop();
		running = new GameServer();
		return running;
	}

	public synchronized void stop() {
		http.stop(0);
		if (running == this) running = null;
	}

	private GameServer() throws IOException {
		messages.add(new Message(1, "admin", "Welcome to Shiritori! Check your <a href='PERSONAL_SCORE'>score</a>.", 1));
		tutorials.add(new String[] {"Chapter 1: First word", "1", "Post one word", "Start with any word."});
		tutorials.add(new String[] {"Chapter 2: Chain", "2", "Chain two words", "Begin with the last kana."});
		tutorials.add(new String[] {"Chapter 3: Avoid ん", "3", "Do not end in ん", "A word ending in ん loses."});
		int[][] teamRooms = {{1, 128, 0, 1}, {2, 384, -1, 2}, {3, 12, -2, 3}, {4, 32768, -3, 4}, {80, 128, 0, 80}};
		for (int[] t : teamRooms) {
			Room r = newRoom(t[0], "Room " + t[0], t[1], t[2], t[3]);
			r.words.add("しりとり");
			if (t[0] == 80) r.season = "a";
		}
		int[][] groupRooms = {{101, 2, 0}, {102, 3, 1234}};
		for (int[] g : groupRooms) {
			Room r = newRoom(g[0], "Group " + g[0], 128, g[1], 10 + g[0] % 10);
			r.passcode = g[2];
			r.status = 0;
		}
		endpoints.put("dtop.php", this::dtop);
		endpoints.put("dsingle.php", this::dsingle);
		endpoints.put("drooms.php", this::drooms);
		endpoints.put("main.php", this::page);
		endpoints.put("get.php", this::get);
		for (String p : new String[] {"score.php", "team.php", "ranking.php", "generalrule.php", "localrule.php", "gameover.php", "rooms.php"})
			endpoints.put(p, this::page);
		OrzApi.install(this);
		WordChecker.install(this);
		EntranceApi.install(this);
		BbsApi.install(this);
		Sns.install(this);
		http = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::handle);
		http.start();
	}

	public Room newRoom(int rid, String name, int type, int lb, int fid) {
		Room r = new Room();
		r.rid = rid; r.name = name; r.type = type; r.lb = lb; r.fid = fid; r.bid = rid;
		rooms.put(rid, r);
		return r;
	}

	public synchronized Player player(String ss) {
		if (ss == null) ss = "";
		Player p = players.get(ss);
		if (p == null) {
			p = new Player();
			p.ss = ss;
			p.name = "Player" + (ss.length() >= 4 ? ss.substring(0, 4) : ss);
			players.put(ss, p);
		}
		return p;
	}

	private void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		String file = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> q = query(x.getRequestURI().getRawQuery());
		String body;
		int code = 200;
		synchronized (this) {
			requests.add(file + "?" + x.getRequestURI().getRawQuery());
			Endpoint e = endpoints.get(file);
			try {
				body = e == null ? null : e.answer(q);
			} catch (Exception ex) {
				body = "NG\n" + ex;
			}
		}
		if (body == null) {
			code = 404;
			body = "<html><body>Not found</body></html>";
		}
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
		if (x.getRequestMethod().equals("HEAD")) {
			x.sendResponseHeaders(code, -1);
		} else {
			x.sendResponseHeaders(code, b.length);
			try (OutputStream o = x.getResponseBody()) { o.write(b); }
		}
		x.close();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null) return q;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			String v = i < 0 ? "" : kv.substring(i + 1);
			try {
				v = URLDecoder.decode(v.replace("+", "%2B"), "UTF-8");
			} catch (Exception e) {
				// keep the raw value
			}
			q.put(k, v);
		}
		return q;
	}

	public static int num(Map<String, String> q, String k, int def) {
		try {
			return Integer.parseInt(q.get(k).trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static String json(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			if (i > 0) sb.append(',');
			sb.append(str(kv[i])).append(':').append(kv[i + 1] instanceof Boolean ? kv[i + 1].toString() : str(kv[i + 1]));
		}
		return sb.append('}').toString();
	}

	public static String str(Object o) {
		String s = String.valueOf(o);
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c == '\n') sb.append("\\n");
			else if (c < ' ') sb.append(' ');
			else sb.append(c);
		}
		return sb.append('"').toString();
	}

	public String userJson(Player p) {
		return json("topmsg", 0, "name", p.name, "score", p.score, "tsc", p.todayScore, "istsc", true, "i1", p.score, "i2", 0,
				"usrclass", 0, "ver", 1, "aiueo", p.aicode, "aiueoct", 0, "aiueoc", p.aicode.toString().replace("0", "").length(),
				"prid", p.prid, "pgrid", p.pgrid, "tn", p.teamNumber, "bids", "1,2", "gwins", 0, "gloses", 0, "cts", p.cts, "lb", p.lb,
				"adratios", "1,1,1,1");
	}

	public String roomJson(Room r, Player viewer) {
		int order = r.members.indexOf(viewer.ss);
		StringBuilder names = new StringBuilder(), bscores = new StringBuilder();
		for (String m : r.members) names.append(String.format("%-16s", player(m).name).substring(0, 16));
		String[] game = game(r);
		for (String ps : game[2].split(",")) bscores.append(ps).append(",0,0;");
		// The time left of its status: ready counts down to the game, playing to its end.
		int max = r.status == 4 && r.game.readySince != 0 ? EntranceApi.READY_SECONDS : r.timeLimit;
		long since = r.status == 4 ? r.game.readySince : r.status == 3 ? r.game.playingSince : 0;
		long tl = since == 0 ? r.timeLimit : (since + max * 1000L - System.currentTimeMillis()) / 1000;
		StringBuilder wids = new StringBuilder();
		for (int i = 0; i < r.words.size(); i++) wids.append(i + 1).append(',').append(i % 2).append(';');
		return json("rid", r.rid, "memo", "", "wid", r.wid, "cid", r.cid, "lang", "ja", "key", r.key, "timeout0", 60, "timeout1", r.game.timeout,
				"minscore", r.minscore, "post", "", "type", r.type, "name", r.name, "chat", "", "speed", 0, "sexual", 0,
				"uid", viewer.teamNumber, "maxscore", r.game.maxscore, "trim", "", "bonus", 0, "ord", 0, "subkey", ";0", "maxr", 0, "lb", r.lb,
				"status", r.status, "teams", 2, "uids", order, "wids", wids, "uidsmax", r.uidsmax, "unames", names,
				"tlimit", "2030-01-01 12:00:00.0", "tmax", r.timeLimit, "pcounts", game[0], "rate", 1, "deposit", 0,
				"scores", game[1], "ver", 1, "pscores", game[2], "bscores", bscores, "pid", 0, "preview", 0, "hintid", 0,
				"visible", viewer.score >= r.minscore ? 1 : 0, "btype", 0, "fid", r.fid, "manual", r.manual, "bid", r.bid,
				"tl", tl, "tstatmax", max, "passcode", r.passcode, "gid", -1, "rlv", 0, "theme", r.game.theme, "out", 0,
				"namelen", 16, "lid", 0, "useitem", 0, "usebbs", 1, "human", r.human);
	}

	/** The room's game as the replies list it: the words and the points of each seat, and of each team (seats alternate). */
	String[] game(Room r) {
		StringBuilder pcounts = new StringBuilder(), pscores = new StringBuilder();
		int[] scores = new int[2];
		for (int i = 0; i < Math.max(r.uidsmax, r.members.size()); i++) {
			String m = i < r.members.size() ? r.members.get(i) : null;
			Integer start = m == null ? null : r.game.startScores.get(m);
			int ps = start == null ? 0 : player(m).score - start;
			scores[i % 2] += ps;
			pcounts.append(i > 0 ? "," : "").append(m == null ? 0 : r.game.counts.getOrDefault(m, 0));
			pscores.append(i > 0 ? "," : "").append(ps);
		}
		return new String[] {pcounts.toString(), scores[0] + "," + scores[1], pscores.toString()};
	}

	/** The seconds left of the room's play, below 0 once it is over; its whole time before it starts. */
	static long timeLeft(Room r) {
		if (r.game.playingSince == 0) return r.timeLimit;
		return Math.floorDiv(r.game.playingSince + r.timeLimit * 1000L - System.currentTimeMillis(), 1000L);
	}

	// phpDtop: status, messages, user, tutorials. "&nn=" renames the user.
	String dtop(Map<String, String> q) {
		Player p = player(q.get("ss"));
		String nn = q.get("nn");
		if (nn != null && nn.trim().length() > 0) p.name = nn.trim();
		StringBuilder msgs = new StringBuilder("[");
		for (Message m : messages)
			msgs.append(msgs.length() > 1 ? "," : "").append(json("mid", m.mid, "fname", m.fname, "msg", m.msg, "level", m.level));
		StringBuilder tuts = new StringBuilder("[");
		for (String[] t : tutorials)
			tuts.append(tuts.length() > 1 ? "," : "").append(json("title", t[0], "tno", t[1], "goal", t[2], "memo", t[3]));
		return "OK\n" + msgs + "]\n" + userJson(p) + "\n" + tuts + "]\n";
	}

	// phpDsingle: opens the tutorial room of chapter ct for this user (NOROOMS for no such chapter, NG while the chapter before is not cleared).
	String dsingle(Map<String, String> q) {
		Player p = player(q.get("ss"));
		int ct = num(q, "ct", 0);
		if (ct < 0 || ct > tutorials.size()) return "NOROOMS\n";
		if (ct > 1 && (p.cts & (1 << (ct - 2))) == 0) return "NG\n";
		int rid = 1000 + ct;
		Room r = rooms.get(rid);
		if (r == null) {
			// The player's seat and the computer's, under the standard rule.
			r = newRoom(rid, ct == 0 ? "Single" : tutorials.get(ct - 1)[0], 0, ct == 0 ? 1 : 5, 5);
			r.human = 0;
		}
		if (!r.members.contains(p.ss)) r.members.add(p.ss);
		p.pgrid = 0;
		return "OK\n" + roomJson(r, p) + "\n" + HOST + "\n" + HOST + "\n";
	}

	// phpDRooms: the 35-element array with the rooms of the requested lbs.
	String drooms(Map<String, String> q) {
		Player p = player(q.get("ss"));
		StringBuilder groups = new StringBuilder("{");
		int count = 0;
		for (String lb : q.getOrDefault("lbs", "").split(",")) {
			StringBuilder list = new StringBuilder();
			for (Room r : rooms.values()) {
				if (lb.trim().equals(String.valueOf(r.lb))) {
					list.append(list.length() > 0 ? "," : "").append(roomJson(r, p));
					count++;
				}
			}
			if (list.length() > 0) groups.append(groups.length() > 1 ? "," : "").append(str(lb.trim() + ".0")).append(":[").append(list).append(']');
		}
		groups.append('}');
		String aicode = p.aicode.toString();
		String[] t = Sns.titles(p.score, p.score);
		Object[] a = {"OK", "", "", "", "", groups, "[\"0\",\"1\",\"2\",\"1\",\"0\",\"3\",\"1\",\"5\",\"3\",\"4\"]", HOST, "",
				p.score, p.score, 0, "", "", aicode, HOST, "", t[1], t[2], t[3], "Member", "Leader", 500,
				p.teamNumber, teamScore0 + "," + teamScore1, p.todayScore, 43200, p.prid, 0, aicode.replace("0", "").length(),
				p.pgrid, "", count, 0, p.orz};
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < a.length; i++) {
			if (i > 0) sb.append(',');
			sb.append(i == 5 || i == 6 ? a[i].toString() : str(a[i]));
		}
		return sb.append("]\n").toString();
	}

	// The pages (room page, score pages, rules): plain HTML made from the request; a room page carries its state in <title>.
	String page(Map<String, String> q) {
		Player p = player(q.get("ss"));
		Room r = rooms.get(num(q, "rd", -999));
		StringBuilder sb = new StringBuilder("<html><head><title>");
		if (r != null) {
			String[] game = game(r);
			sb.append("Shiritoringo:0/rid:").append(r.rid).append("/bid:").append(r.bid).append("/cid:").append(r.cid)
					.append("/wid:").append(r.wid).append("/lid:0/pscores:").append(game[2])
					.append("/scores:").append(game[1]).append("/pcounts:").append(game[0])
					.append("/tl:").append(timeLeft(r)).append("/status:").append(r.status).append("/type:").append(r.type)
					.append("/aau:0/bt:").append(r.bonusTime).append("/ft:").append(r.feverTime).append("/orz:").append(p.orz)
					.append("/orza:0/season:").append(r.season.length() > 0 ? r.season : "-");
			sb.append("</title></head><body><h1>").append(r.name).append("</h1><ol>");
			for (String w : r.words) sb.append("<li>").append(w).append("</li>");
			sb.append("</ol>");
		} else {
			sb.append("Shiritoringo:1</title></head><body><h1>").append(p.name).append("</h1><p>score ").append(p.score)
					.append("</p><p>team ").append(teamScore0).append(" - ").append(teamScore1).append("</p>");
		}
		return sb.append("</body></html>").toString();
	}

	static char normalize(char c) {
		if (c >= 'ァ' && c <= 'ヶ') c = (char) (c - 0x60);
		int i = "ぁぃぅぇぉっゃゅょゎ".indexOf(c);
		return i < 0 ? c : "あいうえおつやゆよわ".charAt(i);
	}

	static boolean kana(String w) {
		for (char c : w.toCharArray())
			if (KANA.indexOf(normalize(c)) < 0 && c != 'ー' && "゛゜がぎぐげござじずぜぞだぢづでどばびぶべぼぱぴぷぺぽ".indexOf(normalize(c)) < 0)
				return false;
		return true;
	}

	static char lastKana(String w) {
		int i = w.length() - 1;
		while (i > 0 && w.charAt(i) == 'ー') i--;
		return normalize(w.charAt(i));
	}

	// phpGet: com=word judges the word by the shiritori rule against the room's last word; com=sexy spends one of the player's
	// three a day in a room; other commands answer OK.
	String get(Map<String, String> q) {
		Player p = player(q.get("ss"));
		Room r = rooms.get(num(q, "rd", -999));
		String com = q.getOrDefault("com", "");
		String msg = "OK";
		int add = 0;
		if (com.equals("word")) {
			String w = q.getOrDefault("wd", "").trim();
			if (r == null) return error("LOCK", "No such room.", r);
			if (w.length() == 0) return error("NOWORD", "No word.", r);
			if (!kana(w)) return error("KANA", "Write the word in kana.", r);
			if (r.words.contains(w)) return error("SAME", w + " has been used.", r);
			if (!r.words.isEmpty()) {
				String prev = r.words.get(r.words.size() - 1);
				if (normalize(w.charAt(0)) != lastKana(prev))
					return error("RULE", w + " does not begin with " + lastKana(prev) + ".", r);
			}
			r.words.add(w);
			r.game.counts.merge(p.ss, 1, Integer::sum);
			r.wid++;
			if (lastKana(w) == 'ん') {
				r.status = 7;
				return error("GOVER", w + " ends in ん. Game over.", r);
			}
			add = 10 * w.length();
			p.score += add;
			p.todayScore += add;
			if (p.teamNumber == 0) teamScore0 += add; else teamScore1 += add;
			int k = KANA.indexOf(normalize(w.charAt(0)));
			if (k >= 0) p.aicode.setCharAt(k, '1');
			msg = w + " +" + add;
		} else if (com.equals("crystal")) {
			msg = "Crystal " + num(q, "snsg", 0);
		} else if (com.equals("share")) {
			msg = "Thank you for sharing.";
		} else if (com.equals("sexy")) {
			if (r == null) return error("LOCK", "No such room.", r);
			if (p.sexy <= 0) return error("NOSEXY", "None left today.", r);
			p.sexy--;
			msg = p.sexy + " left today.";
		} else if (com.equals("abosense")) {
			msg = "Left for another site.";
		}
		return ok(p, r, msg, add, num(q, "wi", -1), num(q, "ci", -1));
	}

	String ok(Player p, Room r, String msg, int add, int wiSent, int ciSent) {
		int wid = r == null ? wiSent : r.wid, cid = r == null ? ciSent : r.cid;
		StringBuilder sb = new StringBuilder();
		sb.append("OK\n").append(p.score).append('\n').append(r == null ? 0 : r.type).append("\n\n").append(cid).append('\n')
				.append(wid).append('\n').append(msg).append('\n');
		if (cid != ciSent) sb.append('\n');
		if (wid != wiSent) sb.append(r == null ? "" : String.join(";", r.words)).append('\n');
		sb.append("\n\n\n").append(p.aicode).append("\n;0\n0,0,3;1,0,1;\n").append(String.join("\n", Sns.titles(p.score - add, p.score)))
				.append("\nMember\nMember\nLeader\n500\n")
				.append(p.teamNumber).append('\n').append(teamScore0).append(',').append(teamScore1).append("\n0\n0\n0\n")
				.append(add).append("\n0\n").append(add).append("\n43200\n").append(p.todayScore).append('\n');
		tail(sb, r);
		return sb.append("0\n0\n0\n0\n0\n0\n0\n0\n0\n").append(p.orz).append("\n0\n").toString();
	}

	String error(String status, String msg, Room r) {
		StringBuilder sb = new StringBuilder(status).append('\n').append(msg).append('\n');
		tail(sb, r);
		return sb.toString();
	}

	void tail(StringBuilder sb, Room r) {
		String[] game = r == null ? new String[] {"0,0", "0,0", "0,0"} : game(r);
		sb.append(r == null ? 0 : timeLeft(r)).append('\n').append(String.join("\n", game)).append('\n').append(r == null ? -1 : r.wid).append('\n')
				.append(r == null ? -1 : r.cid).append('\n').append(r == null ? 0 : r.status).append('\n');
	}
}
