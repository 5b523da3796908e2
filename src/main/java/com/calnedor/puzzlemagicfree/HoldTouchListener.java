/*
 * Turns raw touches on one view into press, click, long-press and cancel callbacks for a subclass,
 * tinting the view while it is held. It follows one pointer at a time in pointerId, where -1 means
 * none, together with a pressed flag. A down inside the hit area claims the pointer, calls onPress
 * and schedules onLongPress; moves check that the pointer stays inside; the matching up fires
 * onClick. The hit area is the view's visible rectangle, widened by a Rect stored under the view's
 * TOUCH_PADDING tag.
 */
package com.calnedor.puzzlemagicfree;

import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public abstract class HoldTouchListener implements android.view.View.OnTouchListener {

    /**
     * Handler() binds to the constructing thread's Looper, so the listener must be built on a
     * thread that has one, and the long-press callbacks run on that thread.
     */
    public HoldTouchListener(boolean clearOnRelease) {
        holdDelay = 500;
        pointerId = -1;
        normalColor = 0;
        pressedColor = 0x99000000;
        handler = new Handler();
        this.clearOnRelease = clearOnRelease;
        pressed = false;
        pointerId = -1;
    }

    /**
     * A SRC_ATOP color filter paints the color over the drawable's opaque pixels, and normalColor
     * 0 is fully transparent, which leaves the drawable looking as before. The background takes
     * priority over an ImageView's own drawable; a view with neither is only invalidated.
     */
    public static void tintView(View view, int color) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            Drawable drawable = view.getBackground();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } else if ((view instanceof ImageView) && ((ImageView) view).getDrawable() != null) {
            Drawable drawable = ((ImageView) view).getDrawable();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        view.invalidate();
    }

    /**
     * Applies the same filtering as tintView but has no null check, so view must be non-null.
     */
    public static void highlightView(View view, int color) {
        if (view.getBackground() != null) {
            Drawable drawable = view.getBackground();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } else if ((view instanceof ImageView) && ((ImageView) view).getDrawable() != null) {
            Drawable drawable = ((ImageView) view).getDrawable();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        view.invalidate();
    }

    public abstract void onCancel();

    public abstract void onClick();

    public abstract void onLongPress();

    public abstract void onPress();

    /**
     * The delay is read when a down is handled, so a new value takes effect from the next press.
     */
    public void setHoldDelay(int delay) {
        holdDelay = delay;
    }

    public boolean onTouch(final View view, MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        int evtPointerId = event.getPointerId(pointerIndex);
        switch (event.getActionMasked()) {
            default:
                return false;

            // Dropping all handler callbacks cancels any pending long press before onCancel runs.
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacksAndMessages(null);
                tintView(view, normalColor);
                pressed = false;
                pointerId = -1;
                onCancel();
                return true;

            case MotionEvent.ACTION_MOVE:
                if (pointerId == -1)
                {
                    return false;
                }
                Rect workingRect = new Rect();
                Point pt = new Point();
                // The visible rectangle comes back in screen coordinates, with pt as the view's
                // screen origin. Subtracting pt puts it into the view's own coordinates, which
                // event.getX and getY use. Padding moves that origin by its left and top.
                boolean onScreen = view.getGlobalVisibleRect(workingRect, pt);
                if (view.getTag(R.integer.TOUCH_PADDING) != null)
                {
                    Rect padding = (Rect)view.getTag(R.integer.TOUCH_PADDING);
                    GlobalTouchController.TouchPaddingHelper.applyPadding(workingRect, padding);
                    pt.x = pt.x - padding.left;
                    pt.y = pt.y - padding.top;
                }
                workingRect.offset(-pt.x, -pt.y);
                // When clipping makes the visible part start right of the view's left edge, the
                // rectangle is moved back to x 0 with its width kept; for example, left 20, right
                // 120 becomes left 0, right 100.
                if (onScreen && workingRect.left > 0)
                {
                    workingRect.right = workingRect.right - workingRect.left;
                    workingRect.left = 0;
                }
                // The tracked pointer may be absent from this event; in that case tracking is
                // dropped without calling onCancel or changing the tint.
                int trackedIndex = event.findPointerIndex(pointerId);
                if (trackedIndex >= 0)
                {
                    boolean withinPadding = workingRect.contains((int)event.getX(trackedIndex), (int)event.getY(trackedIndex));
                    if (!pressed && withinPadding)
                    {
                        pressed = true;
                        highlightView(view, pressedColor);
                    } else
                    if (pressed && !withinPadding)
                    {
                        // Sliding out of the area ends the press like a cancel: the pending long
                        // press is dropped and tracking is cleared, so later moves are ignored
                        // until a new down.
                        handler.removeCallbacksAndMessages(null);
                        tintView(view, normalColor);
                        pressed = false;
                        pointerId = -1;
                        onCancel();
                    }
                } else
                {
                    pressed = false;
                    pointerId = -1;
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Ups from other pointers are not consumed. A long press that already fired does
                // not stop onClick, because it leaves pressed set.
                if (evtPointerId == pointerId) {
                    handler.removeCallbacksAndMessages(null);
                    if (pressed) {
                        onClick();
                        // With clearOnRelease false the pressed tint stays after a click; with
                        // true, normalColor is restored.
                        if (!clearOnRelease) {
                            highlightView(view, pressedColor);
                        } else {
                            tintView(view, normalColor);
                        }
                    } else {
                        tintView(view, normalColor);
                    }
                    pressed = false;
                    pointerId = -1;
                    return true;
                }
                return false;

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                Rect rect = new Rect();
                Point globalOffset = new Point();
                if (pointerIndex >= 0) {
                    int evtX = (int) event.getX(pointerIndex);
                    int evtY = (int) event.getY(pointerIndex);
                    boolean visible = view.getGlobalVisibleRect(rect, globalOffset);
                    if (view.getTag(R.integer.TOUCH_PADDING) != null) {
                        Rect padding = (Rect) view.getTag(R.integer.TOUCH_PADDING);
                        GlobalTouchController.TouchPaddingHelper.applyPadding(rect, padding);
                        globalOffset.x = globalOffset.x - padding.left;
                        globalOffset.y = globalOffset.y - padding.top;
                    }
                    rect.offset(-globalOffset.x, -globalOffset.y);
                    if (visible && rect.left > 0) {
                        rect.right = rect.right - rect.left;
                        rect.left = 0;
                    }
                    // A down inside the area takes over tracking even if another pointer was being
                    // tracked, and clears that press's pending long press. A down outside returns
                    // false, so the event is not consumed.
                    if (rect.contains(evtX, evtY)) {
                        pressed = true;
                        pointerId = evtPointerId;
                        handler.removeCallbacksAndMessages(null);
                        if (preDelay > 0) {
                            handler.postDelayed(new Runnable() {

                                public void run() {
                                    highlightView(view, pressedColor);
                                }
                            }, 200L);
                        } else {
                            highlightView(view, pressedColor);
                        }
                        // Fires onLongPress holdDelay ms after the down unless an up, a cancel or
                        // a slide-out removes it first; with the default 500, holding for 600 ms
                        // triggers it.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                onLongPress();
                            }
                        }, holdDelay);
                        onPress();
                        return true;
                    }
                }
                return false;
        }
    }


    private int holdDelay;
    private Handler handler;
    private boolean clearOnRelease;
    private int normalColor;
    private int preDelay;
    private int pressedColor;
    private boolean pressed;
    private int pointerId;

}
