// Stands in for the platform: a Dictionary of String keys and values that can be stored.
package com.zalnoren.util.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class ExternalizableDictionary extends Hashtable implements Externalizable {

	public ExternalizableDictionary(int capacity) {
		super(capacity);
	}

	public synchronized void writeObject(OutputStream os) throws Exception {
		PDataStream.writeInt(size(), os);
		for (Enumeration e = keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			PDataStream.writeString(key, os);
			PDataStream.writeString((String) get(key), os);
		}
	}

	/** Replaces the content with what the stream holds. */
	public synchronized void readObject(InputStream is) throws Exception {
		clear();
		for (int n = PDataStream.readInt(is); n > 0; n--) {
			String key = PDataStream.readString(is);
			put(key, PDataStream.readString(is));
		}
	}
}
