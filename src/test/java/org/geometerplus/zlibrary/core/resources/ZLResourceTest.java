/*
 * Reads a nested key from the shipped resource file through chained getResource calls, and checks
 * that a missing key gives its own name as its value.
 */
package org.geometerplus.zlibrary.core.resources;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ZLResourceTest {
	@Test
	public void nestedKeyIsReadFromTheShippedFile() {
		assertEquals("Try again", ZLResource.resource("dialog").getResource("button").getResource("tryAgain").getValue());
	}

	@Test
	public void missingKeyGivesItsOwnName() {
		assertEquals("invalidFile:a.epub", ZLResource.resource("networkError").getResource("invalidFile:a.epub").getValue());
	}
}
