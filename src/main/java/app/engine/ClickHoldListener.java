/*
 * A touch listener that turns a press and release of the same pointer into one onTapped call. It
 * can tint the view on press and clear the tint on release or cancel.
 */
package app.engine;

import android.view.MotionEvent;
import android.view.View;

import com.calnedor.puzzlemagicfree.TouchHighlighter;

public abstract class ClickHoldListener  implements View.OnTouchListener {

    private boolean tintOnRelease;
    private final boolean tintOnPress;
    private boolean pressed;
    private int activePointer;
    private int releaseTint, pressTint;

    public ClickHoldListener() {
        this(false, false);
    }

    public ClickHoldListener(boolean tintOnPress, boolean tintOnRelease) {
        this.tintOnRelease = tintOnRelease;
        this.tintOnPress = tintOnPress;
        this.pressed = false;
        // -1 means no pointer is being tracked.
        activePointer = -1;
        releaseTint = 0x00000000;
        pressTint = 0x99000000;
    }

    public abstract void onTapped(View v);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The id of the pointer this event is about, taken from the action index so that secondary
        // pointers can be told apart.
        final int pointer = event.getPointerId(event.getActionIndex());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
            pressed = true;
            // A later pointer going down replaces the tracked one, so only the most recent pointer
            // down can trigger a tap.
            activePointer = pointer;
            if (tintOnPress) {
                TouchHighlighter.tintView(v, pressTint);
            }
            return true;
            case  MotionEvent.ACTION_CANCEL:
                // The release tint is applied only when both tint flags are set.
                if (tintOnPress && tintOnRelease) {
                    TouchHighlighter.tintViewIfPresent(v, releaseTint);
                }
                pressed = false;
                activePointer = -1;
                return true;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // Lifting any other pointer is consumed, but it neither taps nor resets the state.
                if (pointer == activePointer) {
                    if (pressed) {
                        onTapped(v);
                    }
                    pressed = false;
                    activePointer = -1;

                    if (tintOnPress && tintOnRelease) {
                        TouchHighlighter.tintViewIfPresent(v, releaseTint);
                    }
                }
            // Returning true for handled actions keeps the later events of the gesture coming to
            // this listener; other actions, such as moves, return false.
            return true;
            default:
                return false;
        }
    }
}
