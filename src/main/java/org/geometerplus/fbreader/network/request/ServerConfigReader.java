/*
 * Pulls the text of a url element out of XML nested as config, then soap_settings, then url. A
 * ParseState moves one level deeper on each matching start tag and back one level on the matching
 * end tag. Character data is kept only while in ReadUrl, and getUrl returns it once parsing is
 * done.
 */
package org.geometerplus.fbreader.network.request;

import org.geometerplus.zlibrary.core.xml.XmlAttributes;
import org.geometerplus.zlibrary.core.xml.XmlReaderAdapter;

class ServerConfigReader extends XmlReaderAdapter {
	private ParseState state = ParseState.ReadNoting;
	private StringBuilder urlBuffer = new StringBuilder();

	public String getUrl() {
		// Null when no url text was seen; otherwise the collected text trimmed, so whitespace
		// around it in the XML is dropped.
		if (urlBuffer.length() == 0)
			return null;
		return urlBuffer.toString().trim();
	}

	@Override
	public boolean skipAttributeCaching() {
		return true;
	}

	@Override
	public boolean startElementHandler(String tagName, XmlAttributes attributes) {
		// A tag that is not the expected next level, such as url directly under config, leaves the
		// state unchanged.
		if ("config".equals(tagName) && state == ParseState.ReadNoting)
			state = ParseState.ReadConfig;
		else if ("soap_settings".equals(tagName) && state == ParseState.ReadConfig)
			state = ParseState.ReadSoapSettings;
		else if ("url".equals(tagName) && state == ParseState.ReadSoapSettings)
			state = ParseState.ReadUrl;
		return false;
	}

	@Override
	public boolean endElementHandler(String tag) {
		if ("config".equals(tag) && state == ParseState.ReadConfig)
			state = ParseState.ReadNoting;
		else if ("soap_settings".equals(tag) && state == ParseState.ReadSoapSettings)
			state = ParseState.ReadConfig;
		else if ("url".equals(tag) && state == ParseState.ReadUrl)
			state = ParseState.ReadSoapSettings;
		return false;
	}

	@Override
	public void characterDataHandler(char[] ch,int start,int length) {
		// Text from every url element under soap_settings goes into one buffer, so two such
		// elements yield their texts joined.
		if (state == ParseState.ReadUrl)
			urlBuffer.append(ch, start, length);
	}
}
