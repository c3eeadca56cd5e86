package org.geometerplus.zlibrary.core.image;

/**
 * An image the UI can draw through ImageManager (zlibrary.ui.android.image).
 */
public interface ZLImage {
}
