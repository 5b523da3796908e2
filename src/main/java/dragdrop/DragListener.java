package dragdrop;

/**
 * Hears a piece (DragItem) being handled by the DragController.
 */
public interface DragListener {

    /**
     * The piece has just been picked up (touch down on it).
     * Callers play the pickup sound and grow the view to item.getScaleX/Y().
     */
    void onPiecePickedUp(DragItem item);

    /** The picked-up piece moves for the first time. */
    void onPieceDragStart(DragItem item);
}
