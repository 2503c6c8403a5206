// Stands in for the platform: callback of XMLParser.parseXML.
package com.zalnoren.util.xml;

public interface ExTagListener {

	/** An element starts; its attributes are known, its text and children not yet. */
	public void startTag(Tag tag) throws IllegalArgumentException;

	/** An element ends, with its text and all its children. */
	public void endTag(Tag tag) throws IllegalArgumentException;
}
