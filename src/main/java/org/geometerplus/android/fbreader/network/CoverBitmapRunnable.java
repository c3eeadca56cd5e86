package org.geometerplus.android.fbreader.network;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import org.geometerplus.zlibrary.core.image.LoadableImage;
import org.geometerplus.zlibrary.ui.android.image.ImageData;
import org.geometerplus.zlibrary.ui.android.image.ImageManager;

/**
 * Loads a cover image and shows it in the given view at width by height.
 */
class CoverBitmapRunnable implements Runnable {
    final NetworkCatalogActivity activity;
    final LoadableImage image;
    final ImageManager imageManager;
    final int width;
    final int height;
    final ImageView view;

    CoverBitmapRunnable(NetworkCatalogActivity activity, LoadableImage image, ImageManager imageManager, int width, int height, ImageView view) {
        this.activity = activity;
        this.image = image;
        this.imageManager = imageManager;
        this.width = width;
        this.height = height;
        this.view = view;
    }

    public void run() {
        // The image is loaded on whatever thread calls run. The view changes only when both image
        // data and a bitmap exist, so a failed load leaves it as it was.
        this.image.load();
        ImageData data = this.imageManager.getImageData(this.image);
        if (data != null) {
            Bitmap bitmap = data.getBitmap(this.width, this.height);
            if (bitmap != null) {
                this.view.setImageBitmap(bitmap);
                this.view.setVisibility(View.VISIBLE);
                this.activity.getListView().invalidateViews();
            }
        }
    }
}
