package com.calnedor.puzzlemagicfree;

import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final FrameLayout layout;
	final ParentActivity activity;

	LayoutListener(ParentActivity activity, FrameLayout layout) {
		this.activity = activity;
		this.layout = layout;
	}

	// global layout is called every time view is updated and needs to redraw (resize).
	// if config change (like orienation), if a view desires
	// to resize (like when in keyboard is brought up)
	@Override
	public void onGlobalLayout() {
		Log.d("Log", "Height: " + layout.getHeight() + ", width " + layout.getWidth());
		// Posted so the size work runs after this layout pass. The listener is removed, so only
		// the first layout shows the splash.
		layout.post(new PostLayoutRunnable(this));
		if (layout.getViewTreeObserver().isAlive()) {
			layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);	
		}
	}
}
