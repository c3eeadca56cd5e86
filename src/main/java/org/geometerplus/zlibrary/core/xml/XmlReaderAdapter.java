/*
 * Feeds a file through a SAX parser to overridable handlers. Subclasses override only the
 * callbacks they need, and the defaults ignore everything.
 */
package org.geometerplus.zlibrary.core.xml;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;

/**
 * Reads an XML file through the handlers below; a handler that returns true stops the reading.
 * When skipAttributeCaching() is true, startElementHandler gets null attributes.
 */
public abstract class XmlReaderAdapter {
	/**
	 * Thrown from inside the SAX callbacks to end parsing early; as a SAXException it passes
	 * through the parser and is caught below.
	 */
	private static final class Stop extends SAXException {
	}

	public boolean read(ZLFile file) {
		try {
			final InputStream stream = file.getInputStream();
			try {
				SAXParserFactory.newInstance().newSAXParser().parse(stream, new DefaultHandler() {
					@Override
					public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
						if (startElementHandler(qName, skipAttributeCaching() ? null : new XmlAttributes(attributes))) {
							throw new Stop();
						}
					}

					@Override
					public void endElement(String uri, String localName, String qName) throws SAXException {
						if (endElementHandler(qName)) {
							throw new Stop();
						}
					}

					@Override
					public void characters(char[] ch, int start, int length) {
						// SAX may split one text run over several calls, so a handler should
						// append rather than replace.
						characterDataHandler(ch, start, length);
					}
				});
			} finally {
				stream.close();
			}
			return true;
		} catch (Stop stop) {
			// An early stop counts as success, the same as reading to the end; a missing file, an
			// unreadable stream or malformed XML returns false.
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean skipAttributeCaching() {
		return false;
	}

	public boolean startElementHandler(String tag, XmlAttributes attributes) {
		return false;
	}

	public boolean endElementHandler(String tag) {
		return false;
	}

	public void characterDataHandler(char[] ch, int start, int length) {
	}
}
