// Stands in for the platform: growable char buffer.
package com.zalnoren.util.string;

public class CharBuffer {

	private final StringBuilder sb;

	public CharBuffer(int capacity) {
		sb = new StringBuilder(capacity);
	}

	public CharBuffer append(String s) {
		sb.append(s);
		return this;
	}

	public String toString() {
		return sb.toString();
	}
}
