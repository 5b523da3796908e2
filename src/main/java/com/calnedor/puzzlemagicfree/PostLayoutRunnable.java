/*
 * Runs after the container's first layout: stores its width and height in GameUtils, then shows
 * the splash screen with direction 2, which applies no slide animation.
 */
package com.calnedor.puzzlemagicfree;

import android.util.Log;

import app.engine.ScreenType;

class PostLayoutRunnable implements Runnable {
	final LayoutListener listener;

	PostLayoutRunnable(LayoutListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		GameUtils.initScreenSize(listener.activity, listener.layout.getWidth(), listener.layout.getHeight());
		Log.d("Log", "Height: " + listener.layout.getHeight() + ", width 2 " + listener.layout.getWidth());
		listener.activity.showScreen(ScreenType.SPLASH, 2);
	}
}
