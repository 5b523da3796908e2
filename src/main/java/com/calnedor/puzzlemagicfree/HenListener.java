package com.calnedor.puzzlemagicfree;

import app.engine.LoopVisitor;

/**
 * Hides the hen sprite when the vak overlay transition starts, and schedules its exit and landing
 * as the transition progresses.
 */
class HenListener extends TransitionListener.TransitionListenerAdapter {
    final PuzzleFragment3 fragment;
    boolean handled;

    HenListener(PuzzleFragment3 fragment) {
        handled = false;
        this.fragment = fragment;
    }

    @Override
    public void onTransitionCancel(LoopVisitor visitor) {

    }

    @Override
    public void onTransitionProgress(LoopVisitor visitor, int groupId, GameImageViewInterpolated.FrameInfo frameInfo) {
        super.onTransitionProgress(visitor, groupId, frameInfo);

        // The end of group 11 schedules the exit and the end of group 13 the landing. Both are
        // posted to uiHandler.
        if (groupId == 11) {
            fragment.uiHandler.post(new HenEndRunnable(this));
        } else if (groupId == 13) {
            fragment.uiHandler.post(new HenLandingRunnable(this));
        }
    }

    @Override
    public void onTransitionStart(LoopVisitor visitor) {

            // Expects the visitor to be a VakOverlay, otherwise it throws ClassCastException.
            final RotatingSprite sprite = ((PuzzleFragment3.VakOverlay)visitor).getCurrentModel();

            // Only a start of group 11 at frame index 2 clears the background, and only once.
            // HenLandingRunnable resets handled.
            if (sprite != null && !handled && sprite.groupId == 11) {
                if (sprite.getFrameIndex() == 2) {
                    handled = true;
                    GameUtils.setBackgroundDrawable(fragment.henSprite, null);
                }
            }
    }
}
