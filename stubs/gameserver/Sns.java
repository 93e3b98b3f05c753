// Stand-in for the game server's SNS rewards on get.php: com=crystal draws the crystal lottery (three draws a player,
// T-points by the draw and the page's snsg), com=share gives the share points. It fills in the reward lines of the
// reply that GameServer.get makes for these commands (rd=24, wi=ci=-1, so the line order is fixed). wallpaper.bmp is
// a picture for the pages' image links.
package gameserver;

import java.util.HashMap;
import java.util.Map;

public class Sns {
	public static final int CRYSTALS = 3;
	public static final int[] PRIZES = {50, 100, 1000};
	public static final int SHARE_POINTS = 30;
	public static final String[] TITLES = {"Beginner", "Novice", "Expert", "Master"};
	public static final int[] TITLE_SCORES = {0, 100, 500, 2000};

	/** Draws made and T-points held, by user hash. */
	public final Map<String, Integer> draws = new HashMap<String, Integer>();
	public final Map<String, Integer> tpoints = new HashMap<String, Integer>();

	static void install(GameServer g) {
		Sns shares = new Sns();
		GameServer.Endpoint get = g.endpoints.get("get.php");
		g.endpoints.put("get.php", q -> {
			String com = q.getOrDefault("com", "");
			if (com.equals("crystal")) return shares.crystal(g, q, get);
			if (com.equals("share")) return shares.share(g, q, get);
			return get.answer(q);
		});
		g.endpoints.put("wallpaper.bmp", q -> bitmap(4, 4, 0x10, 0x40, 0x7F));
	}

	/**
	 * A solid w x h picture as a 24-bit BMP, for the pages' image links. Its bytes are all below 0x80, so it goes through
	 * the server's text replies unchanged (w, h small, colour parts below 0x80).
	 */
	static String bitmap(int w, int h, int r, int gr, int b) {
		int row = (w * 3 + 3) / 4 * 4, size = 54 + row * h;
		StringBuilder sb = new StringBuilder("BM");
		int[] header = {size, 0, 54, 40, w, h, 1 | 24 << 16, 0, row * h, 0, 0, 0, 0};
		for (int v : header) for (int i = 0; i < 4; i++) sb.append((char) (v >> (8 * i) & 0xFF));
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) sb.append((char) b).append((char) gr).append((char) r);
			for (int x = w * 3; x < row; x++) sb.append((char) 0);
		}
		return sb.toString();
	}

	String crystal(GameServer g, Map<String, String> q, GameServer.Endpoint get) throws Exception {
		String ss = q.getOrDefault("ss", "");
		int n = draws.getOrDefault(ss, 0);
		if (n >= CRYSTALS) {
			String[] l = get.answer(q).split("\n", -1);
			l[0] = "ZERO";
			l[6] = "No crystals left.";
			return String.join("\n", l);
		}
		draws.put(ss, n + 1);
		int prize = PRIZES[n] * (GameServer.num(q, "snsg", 0) + 1);
		tpoints.put(ss, tpoints.getOrDefault(ss, 0) + prize);
		String[] l = get.answer(q).split("\n", -1);
		l[24] = String.valueOf(0x800);
		l[38] = String.valueOf(tpoints.get(ss));
		l[39] = String.valueOf(prize);
		l[45] = String.valueOf(CRYSTALS - n - 1);
		return String.join("\n", l);
	}

	String share(GameServer g, Map<String, String> q, GameServer.Endpoint get) throws Exception {
		GameServer.Player p = g.player(q.get("ss"));
		int before = p.score;
		p.score += SHARE_POINTS;
		p.todayScore += SHARE_POINTS;
		String[] l = get.answer(q).split("\n", -1);
		System.arraycopy(titles(before, p.score), 0, l, 13, 4);
		l[26] = String.valueOf(SHARE_POINTS);
		l[30] = String.valueOf(p.todayScore);
		return String.join("\n", l);
	}

	/** A reply's title lines: the title at the score before and now, the next title and the points to it (0 at the top). */
	static String[] titles(int before, int now) {
		int t0 = title(before), t1 = title(now);
		boolean top = t1 + 1 >= TITLES.length;
		return new String[] {TITLES[t0], TITLES[t1], TITLES[top ? t1 : t1 + 1], String.valueOf(top ? 0 : TITLE_SCORES[t1 + 1] - now)};
	}

	static int title(int score) {
		int t = 0;
		while (t + 1 < TITLE_SCORES.length && score >= TITLE_SCORES[t + 1]) t++;
		return t;
	}
}
