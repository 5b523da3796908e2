/*
 * Turns a pointer going down on a view into one onTouched call at that pointer's own position,
 * ignoring moves and ups but still claiming them.
 */
package app.engine;

import android.view.MotionEvent;
import android.view.View;

/**
 * A tap that acts at once: onTouched fires when a pointer goes down on the view (ACTION_DOWN or
 * ACTION_POINTER_DOWN), with that pointer's position. Every event is consumed.
 */
public abstract class DragTouchListener implements View.OnTouchListener {

    /** Called on touch down with the pointer's position in the view's coordinates. */
    public abstract void onTouched(View v, float x, float y);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            // The action index names the pointer that just went down, so a second finger reports
            // its own position, not the first finger's.
            int index = event.getActionIndex();
            onTouched(v, event.getX(index), event.getY(index));
        }
        // Returning true from the down keeps the rest of the gesture with this view.
        return true;
    }
}
