// Stands in for the platform: objects that write and read themselves on streams.
package com.zalnoren.util.io;

import java.io.InputStream;
import java.io.OutputStream;

public interface Externalizable {

	public void writeObject(OutputStream os) throws Exception;

	public void readObject(InputStream is) throws Exception;
}
