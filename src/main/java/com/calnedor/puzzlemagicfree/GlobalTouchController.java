/*
 * Touch handling is pulled out of normal view dispatch. The root layout turns each event into
 * window coordinates and hands it to a controller, which either sends it to every clickable view
 * (TouchController) or routes each pointer to one hit view (TouchPaddingHelper). Hit order follows
 * the registration list, not the view tree, and each event is shifted into its target's
 * coordinates before dispatch and shifted back after.
 */
package com.calnedor.puzzlemagicfree;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Root layout of the splash and menu screens. Once a TouchController is set, every touch that
 * reaches this layout is handed to it and consumed.
 */
public class GlobalTouchController extends FrameLayout {
	private TouchController touchController;

	public GlobalTouchController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTouchController(TouchController controller) {
		this.touchController = controller;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Without a controller the layout dispatches as a normal FrameLayout.
		if (touchController == null) {
			return super.dispatchTouchEvent(ev);
		}
		int[] location = new int[2];
		getLocationInWindow(location);
		// A copy is offset so the original event, which the framework still owns, is left
		// unchanged; the copy is recycled after use.
		MotionEvent windowEvent = MotionEvent.obtain(ev);
		windowEvent.offsetLocation(location[0], location[1]);
		touchController.dispatchTouch(windowEvent);
		windowEvent.recycle();
		// Consumed even when no view handled it, so parents never see these touches.
		return true;
	}

	/**
	 * Hands every event, in window coordinates, to each listed clickable view in that view's own
	 * coordinates. The array is kept by reference, so slots filled later take part; null slots
	 * are skipped.
	 */
	public static class TouchController {
		private View[] scrollableViews = new View[0];
		private boolean touchEnabled = true;

		public void setScrollableViews(View[] views) {
			this.scrollableViews = views;
		}

		public void setTouchEnabled(boolean enabled) {
			this.touchEnabled = enabled;
		}

		public boolean dispatchTouch(MotionEvent ev) {
			// When disabled, the event is refused before any view sees it.
			if (!touchEnabled) {
				return false;
			}
			boolean handled = false;
			for (View view : scrollableViews) {
				if (view != null && view.isClickable()) {
					int[] location = new int[2];
					view.getLocationInWindow(location);
					// Every clickable view gets the event; the result is true if any of them
					// handled it.
					handled |= sendTo(view, ev, location[0], location[1]);
				}
			}
			return handled;
		}

		static boolean sendTo(View view, MotionEvent ev, float originX, float originY) {
			// The event is shifted into the view's coordinates and shifted back afterwards, so the
			// same event can be reused for the next view.
			ev.offsetLocation(-originX, -originY);
			boolean handled = view.dispatchTouchEvent(ev);
			ev.offsetLocation(originX, originY);
			return handled;
		}
	}

	/**
	 * Routes each pointer to the topmost registered, enabled and shown view whose visible area,
	 * grown by its R.integer.TOUCH_PADDING Rect tag, holds the point where it went down. The view
	 * then gets that pointer's events relative to its padded top-left corner.
	 */
	public static class TouchPaddingHelper extends TouchController {
		/**
		 * Registration order is hit order: the last entry is tested first and so counts as
		 * topmost.
		 */
		private final List<View> views = new ArrayList<View>();
		/**
		 * Kept apart from views, so disabling a view keeps its place in the order.
		 */
		private final List<View> disabled = new ArrayList<View>();
		/**
		 * Maps each pointer id to the view it went down on, until that pointer lifts or the
		 * gesture is cancelled.
		 */
		private final SparseArray<View> pointerViews = new SparseArray<View>();

		/**
		 * Grows r in place by each side of pad: (100,100,200,200) with 10 on every side becomes
		 * (90,90,210,210).
		 */
		public static void applyPadding(Rect r, Rect pad) {
			r.left -= pad.left;
			r.top -= pad.top;
			r.right += pad.right;
			r.bottom += pad.bottom;
		}

		public void register(View v, boolean enabled) {
			// Removing first avoids duplicates and moves a view registered again to the top.
			views.remove(v);
			views.add(v);
			setTouchEnabled(v, enabled);
		}

		/**
		 * Puts the view just below the anchor, so the anchor keeps the touch where both overlap.
		 */
		public void register(View v, View anchor, boolean enabled) {
			views.remove(v);
			int index = views.indexOf(anchor);
			// Inserting at the anchor's index pushes the anchor up by one; a missing anchor
			// appends, which puts the view on top.
			views.add(index < 0 ? views.size() : index, v);
			setTouchEnabled(v, enabled);
		}

		public void unregister(View v) {
			views.remove(v);
			disabled.remove(v);
		}

		public void setTouchEnabled(View v, boolean enabled) {
			// Removing before adding keeps each view in the list at most once.
			disabled.remove(v);
			if (!enabled) {
				disabled.add(v);
			}
		}

		/**
		 * Unlike the base class, this does not check the touchEnabled flag; only each view's own
		 * enabled state counts.
		 */
		@Override
		public boolean dispatchTouch(MotionEvent ev) {
			int action = ev.getActionMasked();
			int pointerId = ev.getPointerId(ev.getActionIndex());
			if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
				View hit = findView(ev.getX(ev.getActionIndex()), ev.getY(ev.getActionIndex()));
				if (hit == null) {
					// A down that hits nothing is not tracked, so that pointer's later events go
					// to no view.
					return false;
				}
				pointerViews.put(pointerId, hit);
				return send(hit, ev);
			}
			if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL) {
				// Each view holding a pointer gets a move or cancel once, even if it holds two
				// pointers; the whole event is sent, other pointers included.
				List<View> targets = new ArrayList<View>();
				for (int i = 0; i < pointerViews.size(); i++) {
					if (!targets.contains(pointerViews.valueAt(i))) {
						targets.add(pointerViews.valueAt(i));
					}
				}
				if (action == MotionEvent.ACTION_CANCEL) {
					// A cancel ends every pointer's routing.
					pointerViews.clear();
				}
				boolean handled = false;
				for (View target : targets) {
					handled |= send(target, ev);
				}
				return handled;
			}
			// An up goes only to the view its pointer went down on, and that pointer's routing
			// ends.
			View target = pointerViews.get(pointerId);
			pointerViews.remove(pointerId);
			return target != null && send(target, ev);
		}

		private View findView(float x, float y) {
			for (int i = views.size() - 1; i >= 0; i--) {
				View v = views.get(i);
				// Disabled and hidden views are passed over, so a view below can take the touch.
				if (disabled.contains(v) || !v.isShown()) {
					continue;
				}
				Rect rect = new Rect();
				// getGlobalVisibleRect returns false for a view clipped out entirely, so it is
				// never hit.
				if (v.getGlobalVisibleRect(rect)) {
					Rect pad = (Rect) v.getTag(R.integer.TOUCH_PADDING);
					if (pad != null) {
						applyPadding(rect, pad);
					}
					// Coordinates are truncated to whole pixels before the test.
					if (rect.contains((int) x, (int) y)) {
						return v;
					}
				}
			}
			return null;
		}

		private static boolean send(View v, MotionEvent ev) {
			Rect rect = new Rect();
			android.graphics.Point offset = new android.graphics.Point();
			// offset receives where the view's own top-left lies in global coordinates.
			v.getGlobalVisibleRect(rect, offset);
			Rect pad = (Rect) v.getTag(R.integer.TOUCH_PADDING);
			if (pad != null) {
				// Moving the origin out by the padding keeps padded touches positive: with a left
				// pad of 10, a touch on the view's left edge arrives as x = 10.
				offset.x -= pad.left;
				offset.y -= pad.top;
			}
			return sendTo(v, ev, offset.x, offset.y);
		}
	}
}
