package org.geometerplus.zlibrary.core.xml;

import org.xml.sax.Attributes;

/**
 * The attributes of an element, as handed to XmlReaderAdapter.startElementHandler.
 */
public final class XmlAttributes {
	private final Attributes myAttributes;

	XmlAttributes(Attributes attributes) {
		myAttributes = attributes;
	}

	public String getValue(String name) {
		return myAttributes.getValue(name);
	}
}
