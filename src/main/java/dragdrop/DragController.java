/*
 * Runs a single-piece drag state on raw MotionEvents: pickUp sets the held fields, drag updates
 * them, and drop or cancel clears them. Every listener callback comes from these steps, on the
 * thread that dispatches the touch. Items and targets are plain lists matched by equal index, and
 * findTarget scans them in order, so the first target added with an index is the one used.
 */
package dragdrop;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Drags the pieces of a puzzle screen. It gets the drag layer's touches (in the layer's
 * coordinates, from JakeDragLayer) before anything else:
 * <ul>
 * <li>touch down on the view of a draggable item (inside the drop area, if one is set) picks it
 * up and calls its listener's onPiecePickedUp; only one piece is held at a time;</li>
 * <li>moves shift the view with the finger (translation; the scale is left to the callers) and
 * call onPieceDragStart at the first move, onPieceHover/onPieceHoverEnd as its centre enters or
 * leaves its own target;</li>
 * <li>on release, if the view's centre lies in the bounds, grown by the padding, of the target
 * whose index equals the item's, the view is removed from its parent and the target's
 * onPieceDropped is called; otherwise the view goes back to its place at scale 1.</li>
 * </ul>
 * The pieces' views must be children of the drag layer.
 */
public class DragController {
    /** Time the piece takes to go back to the tray after a miss. */
    static final int RETURN_DURATION_MS = 200;

    private final List<DragItem> dragItems = new ArrayList<DragItem>();
    private final List<DropInfo> dropTargets = new ArrayList<DropInfo>();
    /**
     * Null means a pickup may start anywhere.
     */
    private Rect dropArea;

    /**
     * Null when nothing is held; this one field gates all move, up and cancel handling.
     */
    private DragItem heldItem;
    /**
     * A pointer id, not an index, because indices shift as other fingers go down or up.
     */
    private int heldPointerId;
    /**
     * The finger position at pickup; the drag offset is measured from it.
     */
    private float downX;
    private float downY;
    /**
     * The view's translation at pickup; the offset is added to it, and a miss returns the view to
     * it.
     */
    private float startTranslationX;
    private float startTranslationY;
    /**
     * Makes onPieceDragStart fire only on the first drag step after a pickup.
     */
    private boolean moved;
    /**
     * The last hover state, so that hover callbacks fire only when it changes.
     */
    private boolean overTarget;

    public DragController(Context context) {
    }

    /** Registers a draggable piece; the caller adds its view to the drag layer. */
    public void addDragItem(DragItem item) {
        dragItems.add(item);
    }

    /** Registers a target slot. */
    public void addDropTarget(DropInfo dropInfo) {
        dropTargets.add(dropInfo);
    }

    /** The targets in the order they were added. */
    public List<DropInfo> getDropTargets() {
        return dropTargets;
    }

    /** The tray rectangle (layer pixels) where pieces rest: a drag starts only inside it. */
    public void setDropArea(Rect area) {
        this.dropArea = area;
    }

    /**
     * Handles a touch in the drag layer's coordinates. Returns true when the event was taken for
     * a drag (a pickup, or a move or release of the held piece's pointer).
     */
    public boolean dispatchTouch(MotionEvent ev) {
        int action = ev.getActionMasked();
        int actionIndex = ev.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger going down while a piece is held is not taken, and a down that
                // picks nothing is passed on.
                return heldItem == null && pickUp(ev.getPointerId(actionIndex), ev.getX(actionIndex), ev.getY(actionIndex));
            case MotionEvent.ACTION_MOVE: {
                // findPointerIndex returns -1 when the held pointer is not in this event; such a
                // move is passed on.
                int index = heldItem == null ? -1 : ev.findPointerIndex(heldPointerId);
                if (index < 0) {
                    return false;
                }
                drag(ev.getX(index), ev.getY(index));
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (heldItem == null || ev.getPointerId(actionIndex) != heldPointerId) {
                    return false;
                }
                // The final position is applied before drop, so the drop test uses the point where
                // the finger lifted.
                drag(ev.getX(actionIndex), ev.getY(actionIndex));
                drop();
                return true;
            // A cancel sends the piece back without any listener call and returns false, so the
            // layer passes the cancel on too.
            case MotionEvent.ACTION_CANCEL:
                if (heldItem != null) {
                    View view = heldItem.getViewReference().get();
                    heldItem = null;
                    if (view != null) {
                        goBack(view);
                    }
                }
                return false;
            default:
                return false;
        }
    }

    private boolean pickUp(int pointerId, float x, float y) {
        // The down point itself must lie in the drop area, not just the piece; coordinates are
        // truncated to ints.
        if (dropArea != null && !dropArea.contains((int) x, (int) y)) {
            return false;
        }
        Rect hit = new Rect();
        // Items are tested in registration order; the first draggable, attached view whose hit
        // rect (parent-relative, with translation and scale) contains the point is taken.
        for (DragItem item : dragItems) {
            View view = item.getViewReference().get();
            // A dropped view has been removed from its parent, so this check keeps it from being
            // picked up again.
            if (!item.isDraggable() || view == null || view.getParent() == null) {
                continue;
            }
            view.getHitRect(hit);
            if (hit.contains((int) x, (int) y)) {
                heldItem = item;
                heldPointerId = pointerId;
                downX = x;
                downY = y;
                startTranslationX = view.getTranslationX();
                startTranslationY = view.getTranslationY();
                moved = false;
                overTarget = false;
                item.listener.onPiecePickedUp(item);
                return true;
            }
        }
        return false;
    }

    private void drag(float x, float y) {
        DragItem item = heldItem;
        View view = item.getViewReference().get();
        if (view == null) {
            return;
        }
        // The translation follows the finger from the pickup values. A down at (100, 50) with
        // translation 0, then a move to (130, 40), gives (30, −10).
        view.setTranslationX(startTranslationX + x - downX);
        view.setTranslationY(startTranslationY + y - downY);
        if (!moved) {
            moved = true;
            item.listener.onPieceDragStart(item);
        }
        DropInfo target = findTarget(item);
        if (target != null) {
            // Only the item's own target is tested; other targets never report hovers.
            boolean over = target.contains(centreX(view), centreY(view));
            if (over != overTarget) {
                overTarget = over;
                if (over) {
                    target.listener.onPieceHover(item, target);
                } else {
                    target.listener.onPieceHoverEnd(item, target);
                }
            }
        }
    }

    private void drop() {
        DragItem item = heldItem;
        // heldItem is cleared first, so the next down can pick up even if the view is gone or the
        // listener returns early.
        heldItem = null;
        View view = item.getViewReference().get();
        if (view == null) {
            return;
        }
        DropInfo target = findTarget(item);
        if (target != null && target.contains(centreX(view), centreY(view))) {
            // The view leaves its parent before the listener runs, which lets the listener put a
            // new view in its place.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            target.listener.onPieceDropped(item, target);
        } else {
            goBack(view);
        }
    }

    private void goBack(View view) {
        // Returns the view to its pickup translation and to scale 1 over RETURN_DURATION_MS, which
        // undoes the growth the listener applied on pickup.
        view.animate().translationX(startTranslationX).translationY(startTranslationY)
                .scaleX(1).scaleY(1).setDuration(RETURN_DURATION_MS).start();
    }

    /** The target of the same index as the item, or null. */
    private DropInfo findTarget(DragItem item) {
        for (DropInfo target : dropTargets) {
            if (target.index == item.index) {
                return target;
            }
        }
        return null;
    }

    private static float centreX(View view) {
        // getX includes the translation, and the width is the unscaled width; with the default
        // centre pivot, the centre is the same at any scale.
        return view.getX() + view.getWidth() / 2f;
    }

    private static float centreY(View view) {
        return view.getY() + view.getHeight() / 2f;
    }
}
