/*
 * Writes 10000 patterned bytes through XorOutputStream with the key for base 4711 and reads them
 * back through XorInputStream. Both sides mix single-byte and array calls, so any difference in
 * how the call paths encode or decode would show in the data. A base of -1 must give no key.
 */
package org.geometerplus.zlibrary.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.junit.Test;

public class XorStreamTest {
	@Test
	public void fileWrittenWithAKeyIsReadBackWithTheSameKey() throws Exception {
		final byte[] data = new byte[10000];
		for (int i = 0; i < data.length; ++i) {
			data[i] = (byte)(i * 31);
		}
		final File file = File.createTempFile("xor", ".epub");
		file.deleteOnExit();
		final byte[] key = ZLFile.makeXorKey(4711);
		final OutputStream out = new XorOutputStream(new FileOutputStream(file), key);
		out.write(data, 0, 3);
		out.write(data[3]);
		out.write(data, 4, data.length - 4);
		out.close();
		// The stored bytes differ from the input, so writing did change them.
		assertFalse(Arrays.equals(data, Files.readAllBytes(file.toPath())));

		final InputStream in = new XorInputStream(new FileInputStream(file), key);
		final byte[] back = new byte[data.length];
		back[0] = (byte)in.read();
		int offset = 1;
		// Reads chunks of at most 777 bytes until the buffer is full or read returns zero or less.
		for (int n; offset < back.length && (n = in.read(back, offset, Math.min(777, back.length - offset))) > 0; offset += n);
		in.close();
		assertArrayEquals(data, back);
	}

	@Test
	public void noKeyForMinusOne() {
		assertNull(ZLFile.makeXorKey(-1));
	}
}
