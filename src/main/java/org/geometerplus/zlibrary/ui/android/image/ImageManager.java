/*
 * Turns an image's loaded bytes into ImageData for drawing.
 */
package org.geometerplus.zlibrary.ui.android.image;

import org.geometerplus.zlibrary.core.image.LoadableImage;
import org.geometerplus.zlibrary.core.image.ZLImage;

public class ImageManager {
	private static final ImageManager ourInstance = new ImageManager();

	public static ImageManager instance() {
		return ourInstance;
	}

	/**
	 * Null until the image's bytes are loaded.
	 */
	public ImageData getImageData(ZLImage image) {
		// Only a LoadableImage holds bytes; any other ZLImage, or one not yet fetched, gives null.
		final byte[] data = image instanceof LoadableImage ? ((LoadableImage)image).getData() : null;
		return data != null ? new ImageData(data) : null;
	}
}
