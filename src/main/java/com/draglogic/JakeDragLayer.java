/*
 * Sends every touch of a puzzle screen first to a DragController and the rest to a touch helper,
 * in place of the FrameLayout's own dispatch whenever the helper is set. Either controller can be
 * set or replaced at any time through its setter.
 */
package com.draglogic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.calnedor.puzzlemagicfree.GlobalTouchController;

import dragdrop.DragController;

/**
 * Root of the puzzle screens (layout puzzle_view, id puzzle_layer). Every touch goes first to the
 * DragController (in this layer's coordinates); what it does not take goes to the non-drag
 * controller, the TouchPaddingHelper (in window coordinates). With neither set, touches go to the
 * children as usual.
 */
public class JakeDragLayer extends FrameLayout {
    private DragController dragController;
    private GlobalTouchController.TouchPaddingHelper nonDragController;

    public JakeDragLayer(Context context) {
        super(context);
    }

    public JakeDragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the controller that drags the pieces; setting it again replaces it. */
    public void setDragController(DragController controller) {
        this.dragController = controller;
    }

    /** Sets the helper that gets the touches the drag controller does not take. */
    public void setNonDragController(GlobalTouchController.TouchPaddingHelper controller) {
        this.nonDragController = controller;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A controller that takes the event ends dispatch, so the moves of a held piece never
        // reach the children or the helper.
        if (dragController != null && dragController.dispatchTouch(ev)) {
            return true;
        }
        if (nonDragController == null) {
            return super.dispatchTouchEvent(ev);
        }
        // The helper works in window coordinates. A copy of the event is shifted by the layer's
        // window position, so a touch at (10, 20) in a layer at (0, 48) becomes (10, 68). The copy
        // is recycled after use, and the original is left unchanged.
        int[] location = new int[2];
        getLocationInWindow(location);
        MotionEvent windowEvent = MotionEvent.obtain(ev);
        windowEvent.offsetLocation(location[0], location[1]);
        nonDragController.dispatchTouch(windowEvent);
        windowEvent.recycle();
        // Returns true even when the helper ignores the event, so with a helper set the children
        // never get touches through the normal dispatch.
        return true;
    }
}
