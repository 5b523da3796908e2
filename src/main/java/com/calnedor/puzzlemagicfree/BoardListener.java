/*
 * Chains property animations on piece views. drive moves every piece sideways; ready pulses each
 * one and, for passengers, sets up the step to the kerb; onPieceTranslated leads to fade,
 * onAlphaAnimationEnd to hop, and onPieceAnimationEnd marks the piece out. Piece.out is the only
 * state shared with GameActivity, and it gates taps.
 */
package com.calnedor.puzzlemagicfree;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;

/**
 * Runs the bus scene of GameActivity. Each chain starts an animator here; its end is posted to the
 * activity handler and comes back to one of the three on... methods below.
 */
class BoardListener {
    /**
     * Gives the chain access to touchController, exitButton and the pieces array.
     */
    final GameActivity gameActivity;

    BoardListener(GameActivity gameActivity) {
        this.gameActivity = gameActivity;
    }

    /**
     * The bus drives dx to its stop. At the end the piece gets its view and the activity hears
     * onBusStopReached.
     */
    void drive(Piece piece, GameImageViewInterpolated view, float dx) {
        // The target is relative to the current translation, so a view already offset keeps that
        // offset plus dx.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", view.getTranslationX() + dx);
        animator.setDuration(1500L);
        animator.addListener(new MoveAnimationListener(this, piece, view));
        animator.start();
    }

    /**
     * A short nod, then the view goes into the bus (kinds 0 and 1 behind the others). Passengers
     * then step down to the kerb and reach onPieceTranslated.
     */
    void ready(int kind, GameImageViewInterpolated view, Piece piece) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 1.1f, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 1.1f, 1f));
        animator.setDuration(300L);
        // Only indices 0 to 7 get a callback; for 8 and up the listener is handed null.
        TranslateReadyCallback callback = piece.index < GameActivity.PASSENGERS ? new TranslateReadyCallback(this, view, piece) : null;
        animator.addListener(new ReadyAnimationListener(this, kind, view, callback));
        animator.start();
    }

    void fade(GameImageViewInterpolated view, int index) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0.3f, 1f);
        animator.setDuration(500L);
        animator.addListener(new AlphaAnimationListener(this, view, index));
        animator.start();
    }

    void hop(GameImageViewInterpolated view, Piece piece) {
        // Cleared before the hop starts, so GameActivity.onPlacedTapped ignores taps until
        // onPieceAnimationEnd sets it again.
        piece.out = false;
        float y = view.getTranslationY();
        // Rises by 40 short-side units and ends at the starting y, so repeated hops don't drift.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", y, y - GameUtils.scaleByShortSide(40), y);
        animator.setDuration(400L);
        animator.addListener(new PostAnimationListener(this, view, piece));
        animator.start();
    }

    /** The passenger is on the kerb, drawn over the bus: it takes taps there too, and fades once. */
    void onPieceTranslated(GameImageViewInterpolated view, Piece piece) {
        // The anchor puts the passenger just below the exit button in hit order, so the button
        // wins where they overlap.
        gameActivity.touchController.register(view, gameActivity.exitButton, true);
        fade(view, piece.index);
    }

    /** After the fade the passenger hops. */
    void onAlphaAnimationEnd(GameImageViewInterpolated view, int index) {
        // A Piece's index equals its slot in pieces, so the index carried through the fade finds
        // the same piece.
        hop(view, gameActivity.pieces[index]);
    }

    void onPieceAnimationEnd(GameImageViewInterpolated view, Piece piece) {
        piece.out = true;
    }
}
