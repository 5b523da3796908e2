/*
 * When the scene is added, this builds one Piece per level frame and a full-layer bus container,
 * and it keeps the pieces array that BoardListener reads back by index. The bus starts driving in
 * onPuzzleFinished. onBusStopReached waits until every piece has its view before the horn and the
 * ready animations start, and taps on placed pieces make only pieces marked out hop.
 */
package com.calnedor.puzzlemagicfree;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.engine.Callback;

/**
 * The bus puzzle (PUZZLE_1), a fragment despite its name. The 14 bus pieces go onto their outlines
 * one step at a time (TrayPuzzleFragment); then the bus drives to its stop, its pieces go into
 * busView, and the passengers (pieces 0 to 7, in the windows) step down to the kerb, fade and hop.
 * BoardListener runs that scene.
 */
public class GameActivity extends TrayPuzzleFragment {
    /**
     * Pieces with an index below this get the step to the kerb in BoardListener.ready.
     */
    static final int PASSENGERS = 8;

    /** How far the bus drives to its stop, in long-side units. */
    private static final int BUS_STOP_DISTANCE = 120;

    /** The bus the placed pieces move into; its container lies over the whole layer at 0,0. */
    static class BusView {
        final FrameLayout container;

        BusView(Context context) {
            container = new FrameLayout(context);
            // Sized to the whole screen from its top-left corner, so positions inside it match the
            // layer's.
            container.setLayoutParams(new FrameLayout.LayoutParams(GameUtils.longSide, GameUtils.shortSide, Gravity.START | Gravity.TOP));
        }
    }

    BusView busView;
    Piece[] pieces;
    private final BoardListener boardListener = new BoardListener(this);

    @Override
    PuzzleType getPuzzleType() {
        return PuzzleType.PUZZLE_1;
    }

    @Override
    void addScene() {
        // One piece per level frame; each Piece's index is its slot, which BoardListener relies
        // on.
        pieces = new Piece[levelConfig.getFrames().length];
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = new Piece(i);
        }
        // The bus lies below everything else, so the exit button stays on top of the scene.
        busView = new BusView(getContext());
        dragLayer.addView(busView.container);
    }

    /** A passenger standing on the kerb hops. */
    @Override
    void onPlacedTapped(int index) {
        Piece piece = pieces[index];
        // The flag is false while a hop runs, so repeated taps don't start overlapping hops.
        if (piece.out) {
            boardListener.hop(piece.view, piece);
        }
    }

    /** The bus pieces drive to the stop. */
    @Override
    void onPuzzleFinished() {
        for (Piece piece : pieces) {
            // Every piece drives the same scaled distance, so the bus moves as one.
            boardListener.drive(piece, placedViews[piece.index], GameUtils.scaleByLongSideInt(BUS_STOP_DISTANCE));
        }
    }

    /**
     * Called as each piece arrives with its view. Once all have arrived the horn sounds and the
     * pieces go into the bus: the body (9) and the wheels (10 to 13) behind, the others on top.
     * They go in from the last piece to the first, so the body ends at the very back.
     */
    void onBusStopReached() {
        for (Piece piece : pieces) {
            // An early return until the last piece arrives, so the horn and ready animations start
            // once all views are set.
            if (piece.view == null) return;
        }
        soundPlayer.load(getContext(), R.raw.car_horn_2);
        for (int i = pieces.length - 1; i >= 0; i--) {
            // Kind by index: 9 gives 0, 10 to 13 give 1, and any other, such as 4, gives 2.
            boardListener.ready(i == 9 ? 0 : i >= 10 ? 1 : 2, pieces[i].view, pieces[i]);
        }
    }

    /**
     * Moves view from one group to the other at index (a negative index appends), shifted by
     * dx/dy, then calls cb.
     */
    void moveViewAnimated(ViewGroup from, ViewGroup to, View view, int index, Callback cb, float dx, float dy) {
        // Removing first matters: Android refuses to add a view that still has a parent.
        from.removeView(view);
        // dx and dy let the caller correct for the two groups having different origins.
        view.setX(view.getX() + dx);
        view.setY(view.getY() + dy);
        if (index >= 0) {
            to.addView(view, index);
        } else {
            to.addView(view);
        }
        // The callback runs synchronously, after the view is in its new parent.
        if (cb != null) cb.onDone();
    }
}
