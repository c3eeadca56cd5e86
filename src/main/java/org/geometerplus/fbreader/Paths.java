/*
 * Gives the app's storage locations: the Books folder on external storage, and an option for the
 * fonts folder that defaults to Books/Fonts.
 */
package org.geometerplus.fbreader;

import android.os.Environment;

import org.geometerplus.zlibrary.core.options.ZLStringOption;

public abstract class Paths {
	private static ZLStringOption ourFontsDirectoryOption;

	/**
	 * Holds server.xml (the store API address) and, by default, the fonts.
	 */
	public static String dataDirectory() {
		return Environment.getExternalStorageDirectory().getPath() + "/Books";
	}

	/**
	 * Synchronized so that concurrent first calls share one option object.
	 */
	public static synchronized ZLStringOption fontsDirectoryOption() {
		if (ourFontsDirectoryOption == null) {
			ourFontsDirectoryOption = new ZLStringOption("Files", "FontsDirectory", dataDirectory() + "/Fonts");
		}
		return ourFontsDirectoryOption;
	}
}
