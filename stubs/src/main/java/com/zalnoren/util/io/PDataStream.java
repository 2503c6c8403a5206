// Stands in for the platform: primitives on plain streams, big-endian as DataInput/DataOutputStream.
package com.zalnoren.util.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class PDataStream {

	// Data streams over the caller's stream neither buffer nor read ahead.

	public static void writeInt(int v, OutputStream os) throws IOException {
		new DataOutputStream(os).writeInt(v);
	}

	public static int readInt(InputStream is) throws IOException {
		return new DataInputStream(is).readInt();
	}

	public static void writeLong(long v, OutputStream os) throws IOException {
		new DataOutputStream(os).writeLong(v);
	}

	public static long readLong(InputStream is) throws IOException {
		return new DataInputStream(is).readLong();
	}

	public static void writeBoolean(boolean v, OutputStream os) throws IOException {
		new DataOutputStream(os).writeBoolean(v);
	}

	public static boolean readBoolean(InputStream is) throws IOException {
		return new DataInputStream(is).readBoolean();
	}

	/** Modified UTF-8 with a 2-byte length, as DataOutputStream.writeUTF. */
	public static void writeUTF(String s, OutputStream os) throws IOException {
		new DataOutputStream(os).writeUTF(s);
	}

	public static String readUTF(InputStream is) throws IOException {
		return new DataInputStream(is).readUTF();
	}

	/** A 4-byte byte count (-1 for null) and the UTF-8 bytes. */
	public static void writeString(String s, OutputStream os) throws IOException {
		if (s == null) {
			writeInt(-1, os);
			return;
		}
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		writeInt(bytes.length, os);
		os.write(bytes);
	}

	public static String readString(InputStream is) throws IOException {
		int len = readInt(is);
		if (len < 0) {
			return null;
		}
		byte[] bytes = new byte[len];
		new DataInputStream(is).readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
