/*
 * Fragment base that exposes a content view, handles window focus, and keeps its parent activity
 * weakly.
 */
package com.calnedor.puzzlemagicfree;

import android.view.View;

import androidx.fragment.app.Fragment;

import app.engine.WindowFocusListener;

import java.lang.ref.WeakReference;

public abstract class ActivityFragment extends Fragment implements WindowFocusListener {
	private WeakReference<ParentActivity> activityRef;
	protected ParentActivity getParentActivity()
	{
		// Null before setParentActivity runs or once the activity has been collected.
		return activityRef != null ? activityRef.get() : null;
	}
	public abstract View getContentView();
	
	public void setParentActivity(ParentActivity activity)
	{
		this.activityRef = new WeakReference<ParentActivity>(activity);
	}
}
