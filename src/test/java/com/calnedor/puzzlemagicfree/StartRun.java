/*
 * Each step's printout walks the screen's content view and the activity's progress view, depth
 * first, with deeper levels indented by two more spaces.
 */
package com.calnedor.puzzlemagicfree;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command of the README: launches ParentActivity as the launcher does, lets the main
 * looper run, then plays the input given in -Dinput (comma-separated steps, see Host.play) and
 * prints after each step which screen is shown and its visible views.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
	@Test
	public void run() {
		Host host = Host.launch();
		print(host, "start");
		String input = System.getProperty("input", "");
		// Blank steps are skipped, so an empty or missing input prints only the start state.
		for (String step : input.split(",")) {
			if (!step.trim().isEmpty()) {
				host.play(step.trim());
				print(host, step.trim());
			}
		}
	}

	private static void print(Host host, String step) {
		StringBuilder out = new StringBuilder();
		out.append("== after ").append(step).append(": screen ")
				.append(host.screen().getClass().getSimpleName()).append('\n');
		describe(host.screen().getContentView(), "  ", out);
		// The progress view is looked up on the activity, not in the screen's content view, so it
		// is described separately.
		describe(host.activity.findViewById(R.id.progress), "  ", out);
		System.out.print(out);
	}

	private static void describe(View view, String indent, StringBuilder out) {
		// A null or hidden view is skipped together with all its children.
		if (view == null || !view.isShown()) {
			return;
		}
		String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
		// Alpha and scroll are printed only when they differ from 1 and 0.
		out.append(indent).append(view.getClass().getSimpleName()).append(id)
				.append(String.format(" at %.0f,%.0f %dx%d", view.getX(), view.getY(), view.getWidth(), view.getHeight()))
				.append(view.getAlpha() < 1f ? String.format(" alpha %.2f", view.getAlpha()) : "")
				.append(view.getScrollX() != 0 ? " scrolled " + view.getScrollX() : "").append('\n');
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), indent + "  ", out);
			}
		}
	}
}
