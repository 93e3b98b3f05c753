// Stand-in for the game server's room entrance (dentrance.php): keeps each room's state (status, members, order, the
// settings of the make command, the times of ready and play) from the commands it is sent, and answers the room and
// the user in the app's line format. The words of a room are judged by GameServer's get.php.
package gameserver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EntranceApi {
	/** Seconds a full room waits in ready before its game starts. */
	static final int READY_SECONDS = 10;

	/** What GameServer's Room does not keep: the settings of the make command, since when it is ready or playing, the scores at the start. */
	static class State {
		int maxscore = 99999999, timeout = 60, theme;
		long readySince, playingSince;
		final Map<String, Integer> startScores = new HashMap<String, Integer>();
	}

	final GameServer g;
	final Map<Integer, State> states = new HashMap<Integer, State>();

	EntranceApi(GameServer g) {
		this.g = g;
	}

	static void install(GameServer g) {
		EntranceApi api = new EntranceApi(g);
		g.endpoints.put("dentrance.php", api::dentrance);
		GameServer.Endpoint page = g.endpoints.get("main.php");
		g.endpoints.put("main.php", q -> api.page(page.answer(q), q));
	}

	// The room page of a game that has started tells in its title the seconds left of the play, below 0 once it is over.
	String page(String html, Map<String, String> q) {
		GameServer.Room r = g.rooms.get(GameServer.num(q, "rd", -999));
		State s = r == null ? null : states.get(r.rid);
		if (s == null || s.playingSince == 0) return html;
		long left = Math.floorDiv(s.playingSince + r.timeLimit * 1000L - System.currentTimeMillis(), 1000L);
		return html.replace("/tl:" + r.timeLimit + "/", "/tl:" + left + "/");
	}

	State state(GameServer.Room r) {
		State s = states.get(r.rid);
		if (s == null) {
			s = new State();
			states.put(r.rid, s);
		}
		return s;
	}

	// phpDEntrance: com = addnew (a free room gets the user as its maker), make (the maker's settings; the room
	// waits in standby), regist (joins; a full room gets ready), start (the host starts now), exit (the host closes
	// the room, a member leaves), quit (the host ends the game).
	String dentrance(Map<String, String> q) throws Exception {
		GameServer.Player p = g.player(q.get("ss"));
		GameServer.Room r = g.rooms.get(GameServer.num(q, "rd", -999));
		if (r == null) return "NG\n";
		State s = state(r);
		long now = System.currentTimeMillis();
		String com = q.getOrDefault("com", "");
		int order = r.members.indexOf(p.ss);
		if (com.equals("addnew") && r.status == 0 && r.members.isEmpty()) {
			r.members.add(p.ss);
			r.status = 2;
			p.pgrid = r.rid;
		} else if (com.equals("make") && r.status == 2 && order == 0) {
			r.type = GameServer.num(q, "rl", r.type);
			r.uidsmax = GameServer.num(q, "pn", r.uidsmax);
			r.timeLimit = GameServer.num(q, "tm", r.timeLimit);
			r.passcode = GameServer.num(q, "pc", 0);
			r.minscore = GameServer.num(q, "ls", 0);
			r.human = GameServer.num(q, "ch", 1);
			s.maxscore = GameServer.num(q, "ms", s.maxscore);
			s.timeout = GameServer.num(q, "to", s.timeout);
			s.theme = GameServer.num(q, "th", 0);
			r.status = 1;
		} else if (com.equals("regist") && r.status == 1 && order < 0 && r.members.size() < r.uidsmax) {
			r.members.add(p.ss);
			p.pgrid = r.rid;
			if (r.members.size() == r.uidsmax) r.status = 4;
		} else if (com.equals("start") && (r.status == 1 || r.status == 4) && order == 0) {
			r.status = 3;
		} else if (com.equals("exit") && order >= 0) {
			if (order == 0 && r.status <= 2) r.members.clear();
			else r.members.remove(p.ss);
			if (r.members.isEmpty()) r.status = 0;
			p.pgrid = 0;
		} else if (com.equals("quit") && r.status == 3 && order == 0) {
			r.members.clear();
			r.status = 0;
			p.pgrid = 0;
		}
		// The times: ready turns into playing, and playing ends in the results.
		if (r.status == 4 && s.readySince == 0) s.readySince = now;
		if (r.status == 4 && now >= s.readySince + READY_SECONDS * 1000L) r.status = 3;
		if (r.status == 3 && s.playingSince == 0) {
			s.playingSince = now;
			r.words.clear();
			for (String m : r.members) s.startScores.put(m, g.player(m).score);
		}
		if (r.status == 3 && now >= s.playingSince + r.timeLimit * 1000L) r.status = 5;
		if (r.status == 0) states.remove(r.rid);
		return "OK\n" + GameServer.HOST + "\n" + roomJson(r, p, s, now) + "\n" + g.userJson(p) + "\n";
	}

	// The room as GameServer writes it, with the time left of its status and this game's scores of its members.
	String roomJson(GameServer.Room r, GameServer.Player p, State s, long now) throws Exception {
		JSONObject o = new JSONObject(g.roomJson(r, p));
		long until = r.status == 4 ? s.readySince + READY_SECONDS * 1000L : r.status == 3 ? s.playingSince + r.timeLimit * 1000L : 0;
		if (until > 0) {
			o.put("tl", String.valueOf((until - now) / 1000));
			o.put("tstatmax", String.valueOf(r.status == 4 ? READY_SECONDS : r.timeLimit));
		}
		StringBuilder pscores = new StringBuilder(), bscores = new StringBuilder();
		int[] scores = new int[2];
		for (int i = 0; i < r.uidsmax; i++) {
			String m = i < r.members.size() ? r.members.get(i) : null;
			Integer start = m == null ? null : s.startScores.get(m);
			int ps = start == null ? 0 : g.player(m).score - start;
			scores[i % 2] += ps;
			pscores.append(i > 0 ? "," : "").append(ps);
			bscores.append(ps).append(",0,0;");
		}
		o.put("pscores", pscores.toString());
		o.put("bscores", bscores.toString());
		o.put("scores", scores[0] + "," + scores[1]);
		o.put("maxscore", String.valueOf(s.maxscore));
		o.put("timeout1", String.valueOf(s.timeout));
		o.put("theme", String.valueOf(s.theme));
		return o.toString();
	}
}
