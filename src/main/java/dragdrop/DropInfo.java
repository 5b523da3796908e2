/*
 * Holds one target's fixed data and the padded hit test that the DragController uses for both
 * hovering and dropping.
 */
package dragdrop;

import android.graphics.Rect;

/**
 * A drop target: the slot of piece number index. bounds is the slot rectangle in the drag
 * layer's pixels; padding is the snap tolerance added on every side.
 */
public class DropInfo {
    public final DropListener listener;
    public final int index;
    public final Rect bounds;
    public final int padding;

    public DropInfo(DropListener listener, int index, Rect bounds, int padding) {
        this.listener = listener;
        this.index = index;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The rule for a hit: the point lies in bounds grown by padding on every side. */
    boolean contains(float x, float y) {
        // The ranges are half-open. Bounds (100, 50, 200, 150) with padding 20 take x from 80 up
        // to but not including 220, and y from 30 up to but not including 170.
        return x >= bounds.left - padding && x < bounds.right + padding
                && y >= bounds.top - padding && y < bounds.bottom + padding;
    }
}
