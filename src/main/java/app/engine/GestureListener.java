/*
 * Touch callbacks for press, release and per-pointer movement, where the move callback returns a
 * boolean.
 */
package app.engine;

import android.view.MotionEvent;

public interface GestureListener
{
    void onTouchDown(final MotionEvent event);

    void onTouchUp(final MotionEvent event);

    boolean onPointerMove(final MotionEvent event, final int pointerIndex);
}
