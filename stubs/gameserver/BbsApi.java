// Stand-in for the game server's boards (BBS): dpostbbs.php reads a page of a board or posts to it, dnotice.php takes a
// report on a post, dreset.php clears the player's group room. Boards are kept in memory, newest post first.
package gameserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BbsApi {
	// aid 0 is the avatar's default character, mid 1 its "walk in and speak".
	static class Post {
		int wid, filter, tn, bid, fid, aid, mid = 1;
		String time, name, def;
	}

	private final Map<Integer, List<Post>> boards = new HashMap<Integer, List<Post>>();
	private final List<Integer> notices = new ArrayList<Integer>();
	private final GameServer g;
	private int lastWid = 0;

	BbsApi(GameServer g) {
		this.g = g;
	}

	static void install(GameServer g) {
		BbsApi b = new BbsApi(g);
		g.endpoints.put("dpostbbs.php", b::dpostbbs);
		g.endpoints.put("dnotice.php", b::dnotice);
		g.endpoints.put("dreset.php", b::dreset);
	}

	private List<Post> board(int rd) {
		List<Post> b = boards.get(rd);
		if (b == null) boards.put(rd, b = new ArrayList<Post>());
		return b;
	}

	private void post(int rd, GameServer.Player p, String def, int filter, int tn, int bd, int fd) {
		Post t = new Post();
		t.wid = ++lastWid;
		t.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		t.name = p.name; t.def = def; t.filter = filter; t.tn = tn; t.bid = bd; t.fid = fd;
		board(rd).add(0, t);
	}

	// Posts when def= is given (wft: 3 all, 1 team 0, 2 team 1), then answers page pg of rn posts that the player may read.
	String dpostbbs(Map<String, String> q) {
		GameServer.Player p = g.player(q.get("ss"));
		int rd = GameServer.num(q, "rd", 0);
		// def comes form-encoded (URLEncoder: '+' is a space), so it is read from the raw request, the last one logged.
		String raw = g.requests.get(g.requests.size() - 1), def = "";
		for (String kv : raw.substring(raw.indexOf('?') + 1).split("&"))
			if (kv.startsWith("def=")) def = URLDecoder.decode(kv.substring(4), StandardCharsets.UTF_8).trim();
		if (def.length() > 0) post(rd, p, def, GameServer.num(q, "wft", 3), GameServer.num(q, "tn", -1), GameServer.num(q, "bd", 0), GameServer.num(q, "fd", 0));
		int rn = GameServer.num(q, "rn", 50), pg = GameServer.num(q, "pg", 0), rft = GameServer.num(q, "rft", 3);
		List<Post> visible = new ArrayList<Post>();
		for (Post t : board(rd))
			if ((t.filter & rft) > 0 && (t.filter == 3 || (t.filter & (1 << p.teamNumber)) > 0)) visible.add(t);
		StringBuilder sb = new StringBuilder("[");
		for (int i = pg * rn; i < visible.size() && i < (pg + 1) * rn; i++) {
			Post t = visible.get(i);
			sb.append(sb.length() > 1 ? "," : "").append(GameServer.json("wid", t.wid, "time", t.time, "filter", t.filter, "name", t.name,
					"titles", "", "def", t.def, "tn", t.tn, "bid", t.bid, "fid", t.fid, "aid", t.aid, "mid", t.mid));
		}
		GameServer.Room r = null;
		for (GameServer.Room x : g.rooms.values()) if (r == null && x.bid == rd) r = x;
		return "OK\n" + GameServer.HOST + "\n" + (r == null ? "Board " + rd : r.name) + "\n" + sb + "]\n"
				+ (visible.isEmpty() ? 0 : visible.get(0).wid) + "\n" + (r == null ? 0 : r.type) + "\n3\n";
	}

	// Takes a report on post wd.
	String dnotice(Map<String, String> q) {
		int wd = GameServer.num(q, "wd", -1);
		for (List<Post> b : boards.values())
			for (Post t : b)
				if (t.wid == wd) {
					notices.add(wd);
					return "OK\n";
				}
		return "NG\n";
	}

	// Takes the player out of the group room named by pgid.
	String dreset(Map<String, String> q) {
		g.player(q.get("ss")).pgrid = 0;
		return "OK\n";
	}
}
