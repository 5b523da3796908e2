package dragdrop;

/**
 * Hears a drop target (DropInfo) being reached by the piece of the same index.
 */
public interface DropListener {

    /**
     * The piece was released with its centre inside the target's padded bounds; the dragged view
     * has already been removed from its parent.
     */
    void onPieceDropped(DragItem item, DropInfo dropInfo);

    /** The dragged piece's centre has entered the target's padded bounds. */
    void onPieceHover(DragItem item, DropInfo dropInfo);

    /** The dragged piece's centre has left the target's padded bounds again. */
    void onPieceHoverEnd(DragItem item, DropInfo dropInfo);
}
