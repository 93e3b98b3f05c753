/*
 * Reads feature flags from a room type bit mask, with each check testing a single bit of the int.
 * isOrzable instead needs a non-null room whose key is blank, and whose type exactly equals one of
 * a fixed list of values.
 */
package com.velvito.Shiritori;

public class TypeCheck {
	public boolean isGyakuShiritori(int type) {
		return (type & 1) > 0 ? true : false;
	}

	public boolean isNakatori(int type) {
		return (type & 4) > 0 ? true : false;
	}

	public boolean isKanjiNakatori(int type) {
		return (type & 8) > 0 ? true : false;
	}

	public boolean isTablet(int type) {
		return (type & 16) > 0 ? true : false;
	}

	public boolean isBBS(int type) {
		return (type & 64) > 0 ? true : false;
	}

	public boolean isTaisenKana(int type) {
		return (type & 128) > 0 ? true : false;
	}

	public boolean isOnlyKana(int type) {
		return (type & 256) > 0 ? true : false;
	}

	public boolean isWriteProtected(int type) {
		return (type & 512) > 0 ? true : false;
	}

	public boolean isAiueoVisible(int type) {
		return isBBS(type) || isAiueoMovable(type);
	}

	public boolean isAiueoMovable(int type) {
		// This check is inverted: movable only while bit 16384 is clear. So type 16384 is neither
		// movable nor visible, while 16448 (with the 64 bit) is visible but not movable.
		return (type & 16384) <= 0 ? true : false;
	}

	public boolean isNoAds(int type) {
		return (type & 32768) > 0 ? true : false;
	}

	public boolean isOrzable(Room room) {
		boolean result = false;

		if (room != null) {
			// A null key or null room gives false. The type must match a case exactly, so any
			// extra bit set makes the result false.
			if (room.key != null && room.key.trim().length() == 0) {
				switch (room.type) {
				case 12:
				case 128:
				case 384:
				case 2176:
				case 2432:
				case 8192:
				case 8193:
				case 16396:
				case 16512:
				case 16768:
				case 18560:
				case 18816:
				case 24576:
				case 24577:
					result = true;
					break;
				}
			}
		}

		return result;
	}
}
