package com.velvito.Shiritori;

/**
 * Progress on the 46 kana. The aicode has one digit for each kana of KANA, in that order:
 * '0' is a kana not collected yet, any other digit one already collected.
 */
public class Aiueo {
	private static final String KANA = "あいうえおかきくけこさしすせそたちつてとなにぬねの"
			+ "はひふへほまみむめもやゆよらりるれろわをん";
	// The table is shown in two lines; the second starts at は.
	private static final int LINE_BREAK = 25;
	private static final char MARK_COLLECTED = '・';

	private boolean[] collected = new boolean[KANA.length()];

	public Aiueo(String aicode) {
		decodeAicode(aicode);
	}

	/**
	 * Returns false, keeping the progress as it was, when the code is not one digit for each kana.
	 */
	public boolean decodeAicode(String aicode) {
		if (aicode == null || aicode.length() != KANA.length()) {
			return false;
		}
		for (int i = 0; i < aicode.length(); i++) {
			char c = aicode.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		for (int i = 0; i < collected.length; i++) {
			collected[i] = (aicode.charAt(i) != '0');
		}
		return true;
	}

	/**
	 * The whole table in two lines, each collected kana replaced by a mark.
	 */
	public String getAiueo() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < KANA.length(); i++) {
			if (i == LINE_BREAK) {
				sb.append('\n');
			}
			sb.append(collected[i] ? MARK_COLLECTED : KANA.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * The kana not collected yet.
	 */
	public String getAiueoTrimed() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < KANA.length(); i++) {
			if (!collected[i]) {
				sb.append(KANA.charAt(i));
			}
		}
		return sb.toString();
	}
}
