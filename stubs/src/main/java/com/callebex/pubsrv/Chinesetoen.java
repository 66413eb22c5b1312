package com.callebex.pubsrv;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * Stand-in for the maker's shared services (pubsrv): the initials of a Chinese text (pinyin4j).
 */
public class Chinesetoen {
	/** The first letter of each character's pinyin, upper case; other characters as they are. */
	public String getAllFirstLetter(String text) {
		StringBuilder letters = new StringBuilder();
		for (char c : (text == null ? "" : text).toCharArray()) {
			String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
			letters.append(pinyin == null || pinyin.length == 0 ? c : pinyin[0].charAt(0));
		}
		return letters.toString().toUpperCase();
	}
}
