/*
 * ImageView that keeps an optional placeholder view in step with its image: setting a bitmap hides
 * the placeholder, setting a drawable shows it. setCoverParams stores the last width, height and
 * key, and tells callers whether they changed.
 */
package org.geometerplus.android.fbreader.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ParkCoverView extends ImageView {
	private int coverWidth, coverHeight;
	private String coverKey;
	/**
	 * Null means no placeholder is managed.
	 */
	private View placeholderView = null;

	public ParkCoverView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		System.err.println("ParkCoverView 2");
	}

	public ParkCoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		System.err.println("ParkCoverView 1");
	}

	public ParkCoverView(Context context) {
		super(context);
		System.err.println("ParkCoverView 0");
	}

	public void setPlaceholder (View placeholderView) {
		this.placeholderView = placeholderView;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		if (placeholderView != null) {
			placeholderView.setVisibility(GONE);
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (placeholderView != null) {
			if(placeholderView.getVisibility() != VISIBLE) {
				placeholderView.setVisibility(VISIBLE);
			}
		}
	}

	/**
	 * Returns true and stores the new values when the width, height or key differs, or no key is
	 * stored yet. False means these parameters are already set.
	 */
	public boolean setCoverParams(int width, int height, String key) {
		// A null stored key always counts as a change. Example: with 100 by 150 and key "a"
		// stored, (100, 150, "a") returns false and (100, 150, "b") returns true.
		if ((coverWidth != width) || (coverHeight != height) ||
				(coverKey == null) || !coverKey.equals(key)) {
			coverWidth = width;
			coverHeight = height;
			coverKey = key;
			return true;
		} else {
			return false;
		}
	}
}
