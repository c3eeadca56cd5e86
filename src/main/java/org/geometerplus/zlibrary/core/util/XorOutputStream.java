package org.geometerplus.zlibrary.core.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes each byte XORed with the key, the key repeated from the start of the stream;
 * XorInputStream with the same key reads the original bytes back.
 */
public class XorOutputStream extends OutputStream {
	private final OutputStream myBase;
	private final byte[] myKey;
	private int myOffset;

	public XorOutputStream(OutputStream base, byte[] key) {
		myBase = base;
		myKey = key;
	}

	@Override
	public void write(int b) throws IOException {
		myBase.write(b ^ myKey[myOffset]);
		myOffset = (myOffset + 1) % myKey.length;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		final byte[] buffer = new byte[len];
		for (int i = 0; i < len; ++i) {
			buffer[i] = (byte)(b[off + i] ^ myKey[myOffset]);
			myOffset = (myOffset + 1) % myKey.length;
		}
		myBase.write(buffer);
	}

	@Override
	public void flush() throws IOException {
		myBase.flush();
	}

	@Override
	public void close() throws IOException {
		myBase.close();
	}
}
