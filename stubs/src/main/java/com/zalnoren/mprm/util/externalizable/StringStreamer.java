// Stands in for the platform: strings in backend message payloads.
package com.zalnoren.mprm.util.externalizable;

import com.zalnoren.util.io.PDataStream;

import java.io.DataInputStream;
import java.io.IOException;

public class StringStreamer {

	/** A 4-byte byte count (-1 for null) and the UTF-8 bytes. */
	public static String readString(DataInputStream in) throws IOException {
		return PDataStream.readString(in);
	}

	/** A 4-byte element count (-1 for null) and the strings. */
	public static String[] readStringArray(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		String[] strings = new String[n];
		for (int i = 0; i < n; i++) {
			strings[i] = readString(in);
		}
		return strings;
	}
}
