// Stands in for the platform: XML text helpers.
package com.zalnoren.util.xml;

import com.zalnoren.util.string.CharBuffer;

public class XMLUtil {

	/** Characters that XML text must not hold as such, and their entities. */
	public static String[] decoded = {"&", "<", ">", "\"", "'"};
	public static String[] coded = {"&amp;", "&lt;", "&gt;", "&quot;", "&apos;"};

	/**
	 * Replaces, in one pass from left to right, each occurrence of from[i] by to[i]; the first
	 * entry that matches at a position wins. The int argument is not needed here: every pair of
	 * the tables is applied.
	 */
	public static String replaceChars(String s, String[] from, String[] to, int n) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length();) {
			int k = 0;
			while (k < from.length && !s.startsWith(from[k], i)) {
				k++;
			}
			if (k < from.length) {
				sb.append(to[k]);
				i += from[k].length();
			} else {
				sb.append(s.charAt(i++));
			}
		}
		return sb.toString();
	}

	/** Appends s to out with every occurrence of what replaced by with. */
	public static void replace(String s, String what, String with, CharBuffer out) {
		int from = 0;
		for (int i; (i = s.indexOf(what, from)) >= 0; from = i + what.length()) {
			out.append(s.substring(from, i)).append(with);
		}
		out.append(s.substring(from));
	}

	/**
	 * @return the content of the child at index, which must be named name
	 * @throws IllegalArgumentException if that child has another name
	 */
	public static String getContent(TagClass parent, int index, String name) {
		TagClass child = parent.getTagAt(index);
		if (!child.getName().equals(name)) {
			throw new IllegalArgumentException("Missing subtag " + name + " in " + parent.getName());
		}
		return child.getContent();
	}
}
