// Stands in for the platform: reads XML and hands every element to a TagListener.
package com.zalnoren.util.xml;

import java.io.IOException;
import java.io.InputStream;

public class XMLReader {

	/**
	 * Calls useTag for each element when it ends. Exceptions thrown by the listener come out
	 * unchanged; XML that is not well-formed gives an IllegalArgumentException.
	 */
	public static void read(InputStream in, TagListener listener) throws IOException {
		XMLParser.parse(in, null, listener, -1);
	}
}
