package org.geometerplus.zlibrary.core.filesystem;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ZLFile {
	private final String myPath;

	private ZLFile(String path) {
		myPath = path;
	}

	public static ZLFile createFileByPath(String path) {
		return new ZLFile(path);
	}

	/**
	 * The key for XorOutputStream/XorInputStream made from a user's base number; -1 means the
	 * file is stored as it is (null key).
	 */
	public static byte[] makeXorKey(int base) {
		return base == -1 ? null : String.valueOf(base).getBytes();
	}

	public String getPath() {
		return myPath;
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(myPath);
	}
}
