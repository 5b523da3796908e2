/*
 * Keeps a list of views registered by callers; recycle walks it and frees each view's background
 * and, for image views, its image too, through GameUtils.
 */
package com.calnedor.puzzlemagicfree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * A FrameLayout that remembers the views whose images it shows, so that their bitmaps can be freed
 * together when the layout is dropped.
 */
public class FrameLayoutWithRecycleMethod extends FrameLayout {
	/**
	 * Only grows; recycle leaves the entries in place.
	 */
	private final List<View> recyclableViews = new ArrayList<View>();

	public FrameLayoutWithRecycleMethod(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addRecyclableView(View view) {
		recyclableViews.add(view);
	}

	public View[] getViewsWithImagesToRecycle() {
		// Returns a new array, so callers can't change the list through it.
		return recyclableViews.toArray(new View[0]);
	}

	public void recycle() {
		for (View view : recyclableViews) {
			// Only image views have an image to free; every view gets its background freed.
			if (view instanceof ImageView) {
				GameUtils.recycleImage((ImageView) view);
			}
			GameUtils.recycleBackground(view);
		}
	}
}
