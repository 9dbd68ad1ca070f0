/*
 * Converts a name into a pair of strings: its pinyin and its pinyin initials. Surnames listed in
 * resource arrays get the readings given there. The constructor loads these readings from parallel
 * arrays, and toPinyin checks two-character compound surnames first, then one-character surnames,
 * and hands the rest of the name to PinyinUtil.
 */
package com.duanqu.aizhufu.helper;

import android.content.Context;

import com.duanqu.aizhufu.R;
import com.duanqu.aizhufu.util.PinyinUtil;

import java.util.HashMap;

public final class SurnamePinyin {
	private HashMap<String, String> surnameMap = null;
	private HashMap<String, String> compoundSurnameMap = null;
	private Context context;
	private String[] surnames;
	private String[] surnamePinyins;
	private String[] compoundSurnames;
	private String[] compoundSurnamePinyins;

	public SurnamePinyin(Context context) {
		this.context = context;
		surnameMap = new HashMap<String, String>();
		compoundSurnameMap = new HashMap<String, String>();
		// The two arrays are paired by index and must each hold at least 17 entries; only entries
		// 0 to 16 are mapped.
		surnames = this.context.getResources().getStringArray(R.array.surname_polyphone);
		surnamePinyins = this.context.getResources().getStringArray(R.array.surname_polyphone_pinyin);
		surnameMap.put(surnames[0], surnamePinyins[0]);
		surnameMap.put(surnames[1], surnamePinyins[1]);
		surnameMap.put(surnames[2], surnamePinyins[2]);
		surnameMap.put(surnames[3], surnamePinyins[3]);
		surnameMap.put(surnames[4], surnamePinyins[4]);
		surnameMap.put(surnames[5], surnamePinyins[5]);
		surnameMap.put(surnames[6], surnamePinyins[6]);
		surnameMap.put(surnames[7], surnamePinyins[7]);
		surnameMap.put(surnames[8], surnamePinyins[8]);
		surnameMap.put(surnames[9], surnamePinyins[9]);
		surnameMap.put(surnames[10], surnamePinyins[10]);
		surnameMap.put(surnames[11], surnamePinyins[11]);
		surnameMap.put(surnames[12], surnamePinyins[12]);
		surnameMap.put(surnames[13], surnamePinyins[13]);
		surnameMap.put(surnames[14], surnamePinyins[14]);
		surnameMap.put(surnames[15], surnamePinyins[15]);
		surnameMap.put(surnames[16], surnamePinyins[16]);
		compoundSurnames = this.context.getResources().getStringArray(R.array.compound_surname_polyphone);
		compoundSurnamePinyins = this.context.getResources().getStringArray(R.array.compound_surname_polyphone_pinyin);
		// Only the first two compound entries are used, and toPinyin relies on index 0 when
		// choosing initials.
		compoundSurnameMap.put(compoundSurnames[0], compoundSurnamePinyins[0]);
		compoundSurnameMap.put(compoundSurnames[1], compoundSurnamePinyins[1]);
	}

	public final String[] toPinyin(String name) {
		String[] py = new String[2];

		// A null or empty name yields {"#", ""}, the same result as any exception below.
		if (name == null || name.length() == 0) {
			py[0] = "#";
			py[1] = "";
		} else {
			try {
				String pinyinShort = "";
				String pinyinShortAlpha = "";
				// Compound surnames are tried first, so a two-character match beats a
				// one-character match on the first character.
				if (name.length() >= 2 && compoundSurnameMap.containsKey(name.substring(0, 2))) {
					String str = name.substring(0, 2);
					pinyinShort += compoundSurnameMap.get(name.substring(0, 2));
					// Compound initials are fixed strings, not taken from the mapped pinyin: index
					// 0 gets "mq" and the other entry gets "yc".
					if (compoundSurnames[0].equals(str)) {
						pinyinShortAlpha += "mq";
					} else {
						pinyinShortAlpha += "yc";
					}
					pinyinShortAlpha += PinyinUtil.toPinyinInitials(name.substring(2));
					pinyinShort += PinyinUtil.toPinyin(name.substring(2));
				} else if (surnameMap.containsKey(name.substring(0, 1))) {
					String str = surnameMap.get(name.substring(0, 1));
					pinyinShort += str;
					// A one-character surname's initial is the first letter of its mapped pinyin.
					pinyinShortAlpha += String.valueOf(str.charAt(0));
					pinyinShortAlpha += PinyinUtil.toPinyinInitials(name.substring(1));
					pinyinShort += PinyinUtil.toPinyin(name.substring(1));
				} else {
					pinyinShortAlpha += PinyinUtil.toPinyinInitials(name);
					pinyinShort += PinyinUtil.toPinyin(name);
				}
				py[0] = pinyinShort;
				if (pinyinShort != null && pinyinShort.length() > 0) {
					char c = pinyinShort.charAt(0);

					// Pinyin that does not start with a lowercase letter gets a '#' prefix, so
					// "1abc" becomes "#1abc". An empty result becomes just "#".
					if (c < 'a' || c > 'z') {
						py[0] = "#" + pinyinShort;
					}
				} else {
					py[0] = "#" + pinyinShort;
				}
				py[1] = pinyinShortAlpha;

				if (py[1] == null) {
					py[1] = "";
				}
			} catch (Exception e) {
				py[0] = "#";
				py[1] = "";

				e.printStackTrace();
			}
		}
		return py;
	}
}
