package org.geometerplus.android.fbreader.covers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import org.geometerplus.fbreader.network.NetworkTreeItem;
import org.geometerplus.zlibrary.core.image.LoadableImage;
import org.geometerplus.zlibrary.ui.android.image.ImageData;
import org.geometerplus.zlibrary.ui.android.image.ImageManager;

/**
 * Puts tree covers of one size into image views; a cover not loaded yet is loaded in the
 * background and set when it arrives, if the view still shows the same tree.
 */
public class CoverManager {
	private final int myWidth;
	private final int myHeight;

	private CoverManager(int width, int height) {
		myWidth = width;
		myHeight = height;
	}

	public static CoverManager create(Activity activity, int width, int height) {
		return new CoverManager(width, height);
	}

	/**
	 * False when the tree has no cover.
	 */
	public boolean trySetCover(final ImageView view, NetworkTreeItem tree) {
		final LoadableImage cover = tree.getCover(myWidth, myHeight);
		if (cover == null) {
			return false;
		}
		view.setTag(cover.getUrl());
		cover.setLoadListener(() -> {
			final ImageData data = ImageManager.instance().getImageData(cover);
			final Bitmap bitmap = data != null ? data.getBitmap(myWidth, myHeight) : null;
			if (bitmap != null && cover.getUrl().equals(view.getTag())) {
				view.setImageBitmap(bitmap);
			}
		});
		return true;
	}
}
