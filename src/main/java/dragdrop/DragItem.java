/*
 * Holds one piece's drag data, shared between the code that builds it and the DragController,
 * which reads listener, index and draggable directly within the package.
 */
package dragdrop;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A draggable piece: its view (held weakly), the listener told about pickup and drag, and its
 * index, which names the DropInfo it belongs on. It starts draggable, at scale 1.
 */
public class DragItem {
    /**
     * Weak, so the item does not keep the view alive; each read can return null.
     */
    private final WeakReference<View> viewReference;
    final DragListener listener;
    final int index;
    /**
     * Volatile, so a write on one thread is seen on another; it starts true, so a piece meant for
     * later must be switched off by its creator.
     */
    private volatile boolean draggable = true;
    /**
     * Only stored here: the controller never applies it, and the listener reads it on pickup.
     */
    private float scaleX = 1;
    private float scaleY = 1;

    public DragItem(View view, DragListener listener, int index) {
        this.viewReference = new WeakReference<View>(view);
        this.listener = listener;
        this.index = index;
    }

    /** The piece's view; callers null-check get(). */
    public WeakReference<View> getViewReference() {
        return viewReference;
    }

    /** false: touches on the piece are ignored; true: it may be picked up. */
    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    boolean isDraggable() {
        return draggable;
    }

    /** The scale the piece takes while it is held (callers animate to it on pickup). */
    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }
}
