// Stands in for the platform: a parsed XML element.
package com.zalnoren.util.xml;

public interface Tag {

	public String getName();

	/** @return the trimmed text of the element, or null if it has none */
	public String getContent();

	/** @return the attribute value, or null if the attribute is absent */
	public String getAttribute(String name);

	/** @return the number of child elements */
	public int size();

	public Tag getTagAt(int index);
}
