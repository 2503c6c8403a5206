// Stands in for the platform: streams XML elements to a listener, parsed by the JDK SAX parser.
package com.zalnoren.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParser {

	/**
	 * Parses the stream and calls startTag/endTag for every element down to the given depth
	 * (1 = the root only; -1 = all). Exceptions thrown by the listener come out unchanged; XML that
	 * is not well-formed gives an IllegalArgumentException.
	 */
	public static void parseXML(InputStream in, final ExTagListener listener, final int level) throws IOException {
		parse(in, listener, null, level);
	}

	static void parse(InputStream in, final ExTagListener ex, final TagListener l, final int level) throws IOException {
		final ArrayList open = new ArrayList();
		DefaultHandler handler = new DefaultHandler() {
			public void startElement(String uri, String local, String qName, Attributes atts) {
				TagClass tag = new TagClass(qName, atts);
				if (!open.isEmpty()) {
					((TagClass) open.get(open.size() - 1)).add(tag);
				}
				open.add(tag);
				if (ex != null && (level < 0 || open.size() <= level)) {
					ex.startTag(tag);
				}
			}

			public void endElement(String uri, String local, String qName) {
				TagClass tag = (TagClass) open.remove(open.size() - 1);
				if (ex != null && (level < 0 || open.size() < level)) {
					ex.endTag(tag);
				}
				if (l != null) {
					l.useTag(tag);
				}
			}

			public void characters(char[] ch, int start, int length) {
				if (!open.isEmpty()) {
					((TagClass) open.get(open.size() - 1)).text(ch, start, length);
				}
			}
		};
		try {
			// Tariff files come over the network: no external entities are fetched.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.newSAXParser().parse(in, handler);
		} catch (SAXException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
}
