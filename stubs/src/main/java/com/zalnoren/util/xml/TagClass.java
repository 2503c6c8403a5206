// Stands in for the platform: a parsed XML element with its attributes, text and children.
package com.zalnoren.util.xml;

import java.util.ArrayList;
import java.util.HashMap;

public class TagClass implements Tag {

	private final String name;
	private final HashMap attributes = new HashMap();
	private final ArrayList children = new ArrayList();
	private final StringBuilder text = new StringBuilder();

	TagClass(String name, org.xml.sax.Attributes atts) {
		this.name = name;
		for (int i = 0; i < atts.getLength(); i++) {
			attributes.put(atts.getQName(i), atts.getValue(i));
		}
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		String content = text.toString().trim();
		return content.length() == 0 ? null : content;
	}

	public String getAttribute(String attribute) {
		return (String) attributes.get(attribute);
	}

	public int size() {
		return children.size();
	}

	/** @throws IndexOutOfBoundsException if there is no child at index */
	public TagClass getTagAt(int index) {
		return (TagClass) children.get(index);
	}

	void add(TagClass child) {
		children.add(child);
	}

	void text(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}
}
