// Stands in for the platform: callback of XMLReader.read.
package com.zalnoren.util.xml;

public interface TagListener {

	/** Called for each element when it ends, with its text and all its children. */
	public void useTag(TagClass tag) throws IllegalArgumentException;
}
