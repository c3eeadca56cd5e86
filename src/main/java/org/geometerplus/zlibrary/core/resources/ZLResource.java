/*
 * Loads resources.xml once into a tree of named nodes and serves text lookups from it. resource()
 * goes one level below the root, and getResource descends one more level per call, e.g.
 * resource("networkError").getResource(code).getValue().
 */
package org.geometerplus.zlibrary.core.resources;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A node of the text tree read from resources.xml (beside this class): each
 * &lt;node name="..." value="..."&gt; is a key, nested nodes are its children.
 */
public final class ZLResource {
	private static ZLResource ourRoot;

	private final String myName;
	private String myValue;
	private final HashMap<String,ZLResource> myChildren = new HashMap<String,ZLResource>();

	private ZLResource(String name) {
		myName = name;
	}

	public static ZLResource resource(String key) {
		return root().getResource(key);
	}

	/**
	 * The root is stored only after a full parse, so a failed read throws RuntimeException and the
	 * next call tries to read the file again.
	 */
	private static synchronized ZLResource root() {
		if (ourRoot == null) {
			final ZLResource root = new ZLResource("");
			try {
				final InputStream stream = ZLResource.class.getResourceAsStream("resources.xml");
				try {
					SAXParserFactory.newInstance().newSAXParser().parse(stream, new TreeHandler(root));
				} finally {
					stream.close();
				}
			} catch (Exception e) {
				throw new RuntimeException("resources.xml cannot be read", e);
			}
			ourRoot = root;
		}
		return ourRoot;
	}

	/**
	 * A key the file does not hold gives an empty node whose value is the key itself.
	 */
	public ZLResource getResource(String key) {
		final ZLResource child = myChildren.get(key);
		// The fresh node is not added to myChildren, so each miss makes a new object and any
		// lookup below it misses too.
		return child != null ? child : new ZLResource(key);
	}

	public String getValue() {
		return myValue != null ? myValue : myName;
	}

	private static final class TreeHandler extends DefaultHandler {
		private final ArrayDeque<ZLResource> myStack = new ArrayDeque<ZLResource>();

		TreeHandler(ZLResource root) {
			myStack.push(root);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			if ("node".equals(qName)) {
				final ZLResource node = new ZLResource(attributes.getValue("name"));
				node.myValue = attributes.getValue("value");
				// A later sibling with the same name replaces the earlier one. Pushing the node
				// makes the nodes nested inside it its children until endElement pops it.
				myStack.peek().myChildren.put(node.myName, node);
				myStack.push(node);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if ("node".equals(qName)) {
				myStack.pop();
			}
		}
	}
}
