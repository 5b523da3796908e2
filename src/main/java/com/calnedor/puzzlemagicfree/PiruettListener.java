package com.calnedor.puzzlemagicfree;

import app.engine.LoopVisitor;

/**
 * Hides the piruett sprite when the vak overlay transition starts, and schedules its exit and
 * landing as the transition progresses.
 */
class PiruettListener extends TransitionListener.TransitionListenerAdapter {
    final PuzzleFragment3 fragment;
    boolean handled;

    PiruettListener(PuzzleFragment3 fragment) {
        this.handled = false;
        this.fragment = fragment;
    }

    @Override
    public void onTransitionCancel(LoopVisitor visitor) {

    }

    @Override
    public void onTransitionProgress(LoopVisitor visitor, int groupId, GameImageViewInterpolated.FrameInfo frameInfo) {
        super.onTransitionProgress(visitor, groupId, frameInfo);

        // The end of group 11 schedules the exit and the end of group 13 the landing. Both are
        // posted to uiHandler rather than run inside this callback.
        if (groupId == 11) {
            fragment.uiHandler.post(new OnEndAnimationRunnable(this));
        } else if (groupId == 13) {
            fragment.uiHandler.post(new OnLandingRunnable(this));
        }
    }

    @Override
    public void onTransitionStart(LoopVisitor visitor) {

        // Expects the visitor to be a VakOverlay. Any other visitor throws ClassCastException
        // here.
        final RotatingSprite sprite = ((PuzzleFragment3.VakOverlay)visitor).getCurrentModel();

        // Only a start of group 11 at frame index 2 hides the sprite, and only once. handled stays
        // true until OnLandingRunnable clears it.
        if (sprite != null && !handled && sprite.groupId == 11) {
            if (sprite.getFrameIndex() == 2) {
                handled = true;
                fragment.piruettSprite.getCurrentModel().setActive(false);
                GameUtils.setBackgroundDrawable(fragment.piruettSprite, null);
            }
        }
    }
}
