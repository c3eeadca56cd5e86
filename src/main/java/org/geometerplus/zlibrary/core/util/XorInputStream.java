/*
 * Undoes XorOutputStream by XORing each byte with the same key again, moving the key position on
 * every read and skip so it matches the stream offset.
 */
package org.geometerplus.zlibrary.core.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads back what XorOutputStream wrote with the same key.
 */
public class XorInputStream extends FilterInputStream {
	private final byte[] myKey;
	private int myOffset;

	public XorInputStream(InputStream base, byte[] key) {
		super(base);
		myKey = key;
	}

	@Override
	public int read() throws IOException {
		final int b = super.read();
		if (b == -1) {
			return -1;
		}
		// Masking to 0..255 keeps a decoded 0xFF from being returned as the int -1 that means end
		// of stream.
		final int result = (b ^ myKey[myOffset]) & 0xFF;
		myOffset = (myOffset + 1) % myKey.length;
		return result;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		final int count = super.read(b, off, len);
		for (int i = 0; i < count; ++i) {
			b[off + i] ^= myKey[myOffset];
			myOffset = (myOffset + 1) % myKey.length;
		}
		return count;
	}

	@Override
	public long skip(long n) throws IOException {
		final long skipped = super.skip(n);
		// Example: with a key of length 3 and offset 2, skipping 4 bytes gives (2+4) % 3 = 0.
		myOffset = (int)((myOffset + skipped) % myKey.length);
		return skipped;
	}

	@Override
	public boolean markSupported() {
		return false;
	}
}
