/*
 * Holds one bus piece's index, its view once given, and whether it stands on the kerb.
 */
package com.calnedor.puzzlemagicfree;

/**
 * One piece of the finished bus. The bus scene gives it its view when the bus reaches its stop.
 */
class Piece {
    /**
     * The piece's slot in GameActivity.pieces and placedViews.
     */
    final int index;

    GameImageViewInterpolated view;

    /** Set once a passenger stands on the kerb; a tap then makes it hop again. */
    boolean out;

    Piece(int index) {
        this.index = index;
    }

    void attachView(GameImageViewInterpolated view) {
        this.view = view;
    }
}
