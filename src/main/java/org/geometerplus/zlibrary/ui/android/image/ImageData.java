package org.geometerplus.zlibrary.ui.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageData {
	private final byte[] myData;

	ImageData(byte[] data) {
		myData = data;
	}

	/**
	 * The image, shrunk by powers of two until it fits maxWidth x maxHeight; null if the bytes
	 * are not an image.
	 */
	public Bitmap getBitmap(int maxWidth, int maxHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(myData, 0, myData.length, options);
		options.inSampleSize = 1;
		while (maxWidth > 0 && maxHeight > 0
				&& (options.outWidth > maxWidth * options.inSampleSize || options.outHeight > maxHeight * options.inSampleSize)) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(myData, 0, myData.length, options);
	}
}
