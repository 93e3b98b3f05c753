// Stand-in for the game server's room entrance (dentrance.php): keeps each room's state (status, members, order, the
// settings of the make command, the times of ready and play, in the room's Game) from the commands it is sent, and
// answers the room and the user in the app's line format. The words of a room are judged by GameServer's get.php.
package gameserver;

import java.util.Map;

public class EntranceApi {
	/** Seconds a full room waits in ready before its game starts. */
	static final int READY_SECONDS = 10;

	final GameServer g;

	EntranceApi(GameServer g) {
		this.g = g;
	}

	static void install(GameServer g) {
		EntranceApi api = new EntranceApi(g);
		g.endpoints.put("dentrance.php", api::dentrance);
	}

	// phpDEntrance: com = addnew (a free room gets the user as its maker), make (the maker's settings; the room
	// waits in standby), regist (joins; a full room gets ready), start (the host starts now), exit (the host closes
	// the room, a member leaves), quit (the host ends the game).
	String dentrance(Map<String, String> q) throws Exception {
		GameServer.Player p = g.player(q.get("ss"));
		GameServer.Room r = g.rooms.get(GameServer.num(q, "rd", -999));
		if (r == null) return "NG\n";
		GameServer.Game s = r.game;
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
			s.counts.clear();
			for (String m : r.members) s.startScores.put(m, g.player(m).score);
		}
		if (r.status == 3 && now >= s.playingSince + r.timeLimit * 1000L) r.status = 5;
		if (r.status == 0) r.game = new GameServer.Game();
		return "OK\n" + GameServer.HOST + "\n" + g.roomJson(r, p) + "\n" + g.userJson(p) + "\n";
	}
}
