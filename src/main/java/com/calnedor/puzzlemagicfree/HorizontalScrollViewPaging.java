/*
 * Turns a horizontal scroll view into a pager. Drag moves scroll the view by the largest
 * per-pointer x change. On release the gesture counts as a tap or the view snaps to a page
 * boundary in a 150 ms animation. totalScroll collects the drag between a down and the snap that
 * clears it, and setPaging supplies the page geometry. While the snap runs, touchEnabled stays
 * false until the animator's end listener restores it. Results go to the GestureListener from
 * setTapListener, which must be set before touches arrive.
 */
package com.calnedor.puzzlemagicfree;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;

import app.engine.GestureListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class HorizontalScrollViewPaging extends HorizontalScrollView {
	/**
	 * Index of the page the view rests on; snapToPage animates to currentPage * pageWidth.
	 */
	private int currentPage;
	private int pageWidth;
	private int pageCount;
	/**
	 * Pixels scrolled by move steps since the last ACTION_DOWN or snap; a positive sum means the
	 * view moved toward higher pages.
	 */
	private int totalScroll;
	/**
	 * Minimum drag in pixels that changes page without a fling; set by setPaging.
	 */
	private int swipeThreshold;
	/**
	 * Cap on the speed passed to fling: 35% of the system maximum fling velocity.
	 */
	private int maxFlingScroll;
	private VelocityTracker velocityTracker;
	private int maxFlingVelocity;
	/**
	 * Six times the system minimum fling velocity, in pixels per second; faster releases count as
	 * a fling.
	 */
	private int flingVelocityThreshold;
	
	private GestureListener tapListener;
	
	/**
	 * Scroll position at the last down; handleTap measures how far the view moved since then.
	 */
	private int downScrollX;
	
	/**
	 * Pointer and time of the pending tap; -1 means there is none.
	 */
	private int tapPointerId = -1;
	private long tapTimeMs = -1;

	/**
	 * Last x per pointer id; set to -1 once that pointer is lifted.
	 */
	private SparseIntArray lastXByPointer;

	private int doubleTapSlop;
	private AtomicBoolean touchEnabled;
	private AnimatorListenerAdapter animationEndListener;
	public int scrollSlop, tapCancelSlop;

	/**
	 * Time of the previous event; move steps more than 3000 ms after it are not applied.
	 */
	private long lastEventTime = 1001;

	public HorizontalScrollViewPaging(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Drops the velocity sample, the pending tap and all pointer positions; the next event obtains
	 * a fresh tracker.
	 */
	private void cancelGesture() {
		velocityTracker.recycle();
		velocityTracker = null;
		resetTapState();
		lastXByPointer.clear();
	}

	private void resetTapState() {
		tapTimeMs = -1;
		tapPointerId = -1;
	}

	/**
	 * Every down, including a second finger, makes this pointer the tap candidate and replaces any
	 * earlier one.
	 */
	private void handleDown(MotionEvent event, int actionIndex, int pointerId) {
		resetTapState();
		setTapState(pointerId, event.getEventTime());

		lastEventTime = event.getEventTime(); // used for filtering bad model event timestamps

		lastXByPointer.put(pointerId, (int) event.getX(actionIndex));
		tapListener.onPointerMove(event, actionIndex);
	}

	/**
	 * A recognised tap skips the snap; any other release snaps to a page.
	 */
	private void handleUp(MotionEvent event, int actionIndex, int pointerId) {
		if(!handleTap(pointerId, actionIndex, event)) {
			snapToPage(pointerId, event);
		}
		lastXByPointer.put(pointerId, -1);
	}

	/**
	 * The threshold is inclusive: with swipeThreshold 100, a totalScroll of -100 turns the page.
	 */
	private boolean isSwipeBeyondThreshold() {
		return Math.abs(totalScroll) >= swipeThreshold;
	}

	private void init(Context context) {
		currentPage = 0;
		pageCount = 0;
		pageWidth = 0;
		computeMaxFling();
		totalScroll = 0;

		downScrollX = 0;
		lastXByPointer = new SparseIntArray();

		final ViewConfiguration configuration = ViewConfiguration.get(context);
		flingVelocityThreshold = configuration.getScaledMinimumFlingVelocity() * 6;
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		// With a touch slop of 24 px, scrollSlop rounds to 0, so any nonzero delta scrolls.
		// tapCancelSlop becomes (int)(6 + 0.5) = 6.
		scrollSlop = (int) ((configuration.getScaledTouchSlop() * 0.01f) + 0.5f);
		tapCancelSlop = (int) ((configuration.getScaledTouchSlop() * 0.25f) + 0.5f);
		doubleTapSlop = (int) ((configuration.getScaledDoubleTapSlop() * 0.25f) + 0.5f);
		touchEnabled = new AtomicBoolean(true);
		// Ends the touch lock that snapToPage sets when the animation starts.
		animationEndListener = new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				touchEnabled.set(true);
			}
		};
	}

	private void setTapState(int pointerId, long tapTimeMs) {
		this.tapPointerId = pointerId;
		this.tapTimeMs = tapTimeMs;
	}

	/**
	 * Velocity is measured in pixels per second (units 1000) and capped at maxFlingVelocity. The
	 * tracker is recycled, so each release ends the sample.
	 */
	private boolean isFlingVelocity(int pointerId) {
		final VelocityTracker vt = velocityTracker;
		vt.computeCurrentVelocity(1000, maxFlingVelocity);
		final float xVelocity = vt.getXVelocity(pointerId);

		final boolean isFlingVelocity = Math.abs(xVelocity) > flingVelocityThreshold;

		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
		return isFlingVelocity;
	}

	/**
	 * Input is disabled first so that events during the animation are ignored. At most one page is
	 * turned per release, clamped to 0 … pageCount - 1. For example, with pageCount 3 and
	 * currentPage 2, a long right swipe stays on page 2 and animates back to 2 * pageWidth.
	 */
	private void snapToPage(int pointerId, MotionEvent event) {
		touchEnabled.set(false);
		if(isFlingVelocity(pointerId) || isSwipeBeyondThreshold()) {
			// we need to move to new page 
			if(totalScroll > 0) {
				// going right one page
				if(currentPage < pageCount - 1) {
					currentPage++;
				}
			} else {
				// going left one page
				if(currentPage > 0) {
					currentPage--;
				}
			}
		}

		// Drives setScrollX through the "scrollX" property. Before setPaging, pageWidth is 0, so
		// the target is 0.
		ObjectAnimator animator = ObjectAnimator.ofInt(this, "scrollX", currentPage * pageWidth);
		animator.addListener(animationEndListener);
		animator.setDuration(150);
		animator.setInterpolator(new LinearInterpolator());
		animator.start();

		tapListener.onTouchDown(event);
		// Cleared so the next drag starts counting from zero.
		totalScroll = 0;
	}

	/**
	 * A tap is the release of the pointer that last went down while the view moved less than
	 * doubleTapSlop from downScrollX. For example, with slop 25 a shift of 10 px is a tap. The tap
	 * state is cleared so a later release cannot reuse it.
	 */
	private boolean handleTap(int pointerId, int actionIndex, MotionEvent event) {
		boolean handled = false;

		final int scrollXnow = getScrollX(); 
		final int dx = Math.abs(scrollXnow - downScrollX);

		boolean barelyScrolled = dx < doubleTapSlop;
		boolean isTap = pointerId == tapPointerId && barelyScrolled;

		if(this.tapListener != null && isTap) {
			tapPointerId = -1;
			tapTimeMs = -1;
			handled = tapListener.onPointerMove(event, actionIndex);
		} else {
			tapListener.onTouchDown(event);
		}
		return handled;
	}

	private void computeMaxFling() {
		ViewConfiguration vc = ViewConfiguration.get(getContext());
		int max = vc.getScaledMaximumFlingVelocity();
		maxFlingScroll = (int) (max * 0.35f); 
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every event goes to this view's own handler and never to its children; it is reported
		// as consumed when the handler takes it, so the parent keeps sending the gesture here.
		return onTouchEvent(event);
	}

	@Override
	public void fling(int velocityX) {
		/*
		 * Reverses the fling direction and caps its speed at maxFlingScroll,
		 * so the scroll cannot gain too much inertia.
		 */
		int velocity = -velocityX;
		if (velocity > maxFlingScroll) {
			velocity = maxFlingScroll;
		} else if (velocity < -maxFlingScroll) {
			velocity = -maxFlingScroll;
		}

		super.fling(velocity);
	}

	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * Jumps without animation, unlike snapToPage; it relies on pageWidth, so call it after
	 * setPaging.
	 */
	public void setCurrentPage(int page) {
		currentPage = page;
		scrollTo(currentPage * pageWidth, 0);
	}

	/**
	 * All three values are in the same units as scrollX; pageWidth times a page index gives that
	 * page's scroll position.
	 */
	public void setPaging(int pageCount, int pageWidth, int swipeThreshold) {
		this.pageCount = pageCount;
		this.pageWidth = pageWidth;
		this.swipeThreshold = swipeThreshold;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// During a snap, events are refused and not added to the velocity sample.
		if(!touchEnabled.get()) return false;

		if(velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		final int action = event.getActionMasked();
		final int actionIndex = event.getActionIndex();
		final int pointerId = event.getPointerId(actionIndex);

		switch(action) {

		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN: {
			// A second finger also resets downScrollX, so a tap by it is measured from its own
			// down.
			downScrollX = getScrollX();
			// A new gesture's drag distance starts from zero, also after one taken as a tap.
			if (action == MotionEvent.ACTION_DOWN) totalScroll = 0;
			handleDown(event, actionIndex, pointerId);
		} return true;
		
		case MotionEvent.ACTION_MOVE: {
			final int pointerCount = event.getPointerCount();

			int largestDx = 0;

			// Keeps the signed delta of largest magnitude across pointers. For example, deltas -5
			// and 12 give 12, which moves the view toward higher pages.
			for(int p = 0; p < pointerCount; ++p) {
				final int pid = event.getPointerId(p);
				int lastX = lastXByPointer.get(pid);
				int x = (int) event.getX(p);

				int dx = lastX - x;
				
				if (Math.abs(dx) > Math.abs(largestDx)) {
					largestDx = dx;
				}

				lastXByPointer.put(pid, x);
			}
			
			// check for invalid or wrong timestamps
			if(event.getEventTime() - lastEventTime < 3000) {
				// Deltas above scrollSlop scroll the view and onTouchDown is reported past
				// tapCancelSlop; smaller deltas report onTouchUp instead.
				if (Math.abs(largestDx) > scrollSlop) {
					// The finger delta is amplified by 10%, e.g. largestDx 20 scrolls 22 px.
					int scrollX = (int) (largestDx * 1.1f);
					smoothScrollBy(scrollX, 0);
					totalScroll += scrollX;
					if (Math.abs(largestDx) > tapCancelSlop) {
						tapListener.onTouchDown(event);
					}
				} else{
					tapListener.onTouchUp(event);
				}
			}
			// Updated even when a step is skipped, so one out-of-range timestamp drops only that
			// step.
			lastEventTime = event.getEventTime();
		} return true;

		case MotionEvent.ACTION_UP: {
			handleUp(event, actionIndex, pointerId);
		} return true;

		case MotionEvent.ACTION_POINTER_UP: {
			handleUp(event, actionIndex, pointerId);
		} return true;

		case MotionEvent.ACTION_CANCEL: {
			cancelGesture();
		} return true;
		// Unhandled actions return false so they are not marked consumed.
		default:
			return false;
		}
	}

	public void setTapListener(GestureListener l) {
		this.tapListener = l;
	}
}
