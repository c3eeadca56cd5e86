/*
 * Writes a server.xml into the data directory and checks that ServerConfigReader.read takes the
 * URL nested in soap_settings, with surrounding spaces trimmed, rather than the top-level url
 * element.
 */
package org.geometerplus.fbreader.network.request;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.geometerplus.fbreader.Paths;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigReaderTest {
	@Test
	public void urlIsReadFromServerXmlInTheDataDirectory() throws Exception {
		// mkdirs first, because FileWriter fails when the directory does not exist.
		new File(Paths.dataDirectory()).mkdirs();
		final FileWriter writer = new FileWriter(Paths.dataDirectory() + "/server.xml");
		writer.write("<config><url>http://wrong/</url><soap_settings>\n<url> http://127.0.0.1:8080/api </url></soap_settings></config>");
		writer.close();

		final ServerConfigReader reader = new ServerConfigReader();
		reader.read(ZLFile.createFileByPath(Paths.dataDirectory() + "/server.xml"));
		assertEquals("http://127.0.0.1:8080/api", reader.getUrl());
	}
}
