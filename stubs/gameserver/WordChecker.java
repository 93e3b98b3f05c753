// Stand-in for the game server's word checker (wchecker.php) that turns speech candidates into a word: of the candidates
// sent (com=r, words=a;b;c) it lists those written in kana, in hiragana; NG for another command or no candidates.
package gameserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WordChecker {
	static void install(GameServer g) {
		g.endpoints.put("wchecker.php", q -> check(q));
	}

	static String check(Map<String, String> q) {
		String words = q.getOrDefault("words", "");
		if (!"r".equals(q.get("com")) || words.isEmpty()) return "NG\n";
		List<String> found = new ArrayList<String>();
		for (String w : words.split(";")) {
			if (w.isEmpty() || !GameServer.kana(w)) continue;
			StringBuilder h = new StringBuilder();
			for (char c : w.toCharArray()) h.append(c >= 'ァ' && c <= 'ヶ' ? (char) (c - 0x60) : c);
			found.add(h.toString());
		}
		return "OK\n" + found.size() + "\n" + (found.isEmpty() ? "" : String.join("\n", found) + "\n");
	}
}
