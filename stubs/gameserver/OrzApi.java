// Stand-in for the game server's ORZ hints (dorz.php): for a room, the unused words that begin with the last kana of the
// room's last word, taken from the words played in every room and a small word list; each hint costs the player one orz.
package gameserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OrzApi {
	static final String[] WORDS = {"りんご", "ごりら", "らっぱ", "ぱんだ", "だるま", "まくら", "らくだ", "めだか", "かめ", "めろん", "りす", "すいか",
			"かもめ", "つみき", "きつね", "ねこ", "こあら", "いす", "うし", "えき", "おに", "くつ", "けむし", "さかな", "しか", "せみ", "そら",
			"たこ", "ちず", "てがみ", "とけい", "なす", "にわとり", "ぬりえ", "のり", "はさみ", "ひつじ", "ふね", "へび", "ほし", "みかん",
			"むし", "もも", "やま", "ゆき", "よる", "るす", "れもん", "ろうそく", "わに"};

	static void install(GameServer g) {
		g.endpoints.put("dorz.php", q -> dorz(g, q));
	}

	// OK + JSON {rid, orz, orzA, pvw, nws}; NG for an unknown room, CLOSED when the room's game is over, NORZ with no orz left.
	static String dorz(GameServer g, Map<String, String> q) {
		GameServer.Player p = g.player(q.get("ss"));
		GameServer.Room r = g.rooms.get(GameServer.num(q, "rid", -999));
		if (r == null) return "NG\n";
		if (r.status >= 5) return "CLOSED\n";
		if (p.orz <= 0) return "NORZ\n";
		String prev = r.words.isEmpty() ? "" : r.words.get(r.words.size() - 1);
		Set<String> known = new LinkedHashSet<String>();
		for (GameServer.Room o : g.rooms.values()) known.addAll(o.words);
		for (String w : WORDS) known.add(w);
		List<String> nws = new ArrayList<String>();
		for (String w : known)
			if (nws.size() < 3 && !r.words.contains(w) && GameServer.lastKana(w) != 'ん'
					&& (prev.isEmpty() || GameServer.normalize(w.charAt(0)) == GameServer.lastKana(prev)))
				nws.add(GameServer.str(w));
		if (nws.isEmpty()) nws.add("\"\"");
		p.orz--;
		return "OK\n{\"rid\":" + r.rid + ",\"orz\":" + p.orz + ",\"orzA\":0,\"pvw\":" + GameServer.str(prev) + ",\"nws\":[" + String.join(",", nws) + "]}\n";
	}
}
