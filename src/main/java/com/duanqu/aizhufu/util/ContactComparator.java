/*
 * Orders contacts by the first character of their pinyin name and puts names starting with '#'
 * after all others. Ties go to getFirstCharPy, where an empty key sorts first, then to the first
 * character of the raw name when both names are non-null, then to the full pinyin name. For
 * example "li" sorts before "wang", and "#abc" after both.
 */
package com.duanqu.aizhufu.util;

import com.duanqu.aizhufu.data.ContactInfo;

import java.util.Comparator;

public final class ContactComparator implements Comparator {
	
	@Override
	public final int compare(Object lhs, Object rhs) {
		ContactInfo o1 = (ContactInfo) lhs;
		ContactInfo o2 = (ContactInfo) rhs;
		// Both pinyin names must be non-empty, since charAt(0) throws on an empty string.
		char c1 = o1.getNamePy().charAt(0);
		char c2 = o2.getNamePy().charAt(0);
		int result = 0;
		if (c1 == '#' && c2 != '#') {
			result = 1;
		} else if (c1 != '#' && c2 == '#') {
			result = -1;
		} else if (c1 < c2) {
			result = -1;
		} else if (c1 > c2) {
			result = 1;
		} else {
			String key1 = o1.getFirstCharPy();
			String key2 = o2.getFirstCharPy();
			int key1len = key1.length();
			int key2len = key2.length();
			if (key1len == 0 && key2len != 0) {
				result = -1;
			} else if (key1len == 0 && key2len == 0) {
				result = 0;
			} else if (key1len != 0 && key2len == 0) {
				result = 1;
			} else {
				result = key1.compareTo(key2);
				if (result == 0) {
					if (o1.getName() != null && o2.getName() != null) {
						char cc1 = o1.getName().charAt(0);
						char cc2 = o2.getName().charAt(0);
						if (cc1 < cc2) {
							return -1;
						} 
						if (cc1 > cc2) {
							return 1;
						} 
					}
					result = o1.getNamePy().compareTo(o2.getNamePy());
				}
			}
		}
		return result;
	}
	
}
