/*
 * Runnable that asks ImageManager for the image's data, turns it into a bitmap bounded by width
 * and height, and only when one comes back puts it into the view and lays out the root again; it
 * touches views, so it must run on the UI thread.
 */
package org.geometerplus.android.fbreader.network;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import org.geometerplus.zlibrary.core.image.LoadableImage;
import org.geometerplus.zlibrary.ui.android.image.ImageData;
import org.geometerplus.zlibrary.ui.android.image.ImageManager;

/**
 * Shows the leaf screen's cover, once loaded, at most width by height; a failed load leaves it hidden.
 */
class CoverLoadCallback implements Runnable {
	final NetworkLeafActivity activity;
	final LoadableImage image;
	final ImageManager imageManager;
	final int width;
	final int height;
	final ImageView view;
	final View root;

	CoverLoadCallback(NetworkLeafActivity activity, LoadableImage image, ImageManager imageManager, int width, int height, ImageView view, View root) {
		this.activity = activity;
		this.image = image;
		this.imageManager = imageManager;
		this.width = width;
		this.height = height;
		this.view = view;
		this.root = root;
	}

	public void run() {
		final ImageData data = imageManager.getImageData(image);
		// Missing image data and a null bitmap are handled alike: the run ends without changing
		// the view.
		final Bitmap bitmap = data != null ? data.getBitmap(width, height) : null;
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			view.setVisibility(View.VISIBLE);
			// Making the view visible changes its size, so the root is redrawn and remeasured to
			// make room for the cover.
			root.invalidate();
			root.requestLayout();
		}
	}
}
