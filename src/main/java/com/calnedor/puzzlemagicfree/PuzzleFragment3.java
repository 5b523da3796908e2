/*
 * Replaces two placed pieces with skaters when the puzzle finishes. Each skater gets a hole below
 * it and a hidden copy above it, all taking the placed view's place in the layer. A tap starts the
 * hole's dive model and the shared state blocks further dives; the transition listeners, hearing
 * the dive end, call the schedule methods, which fade in the copy and run the climb-out model.
 */
package com.calnedor.puzzlemagicfree;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.engine.DragTouchListener;

/**
 * The skate puzzle (PUZZLE_6). The 23 skate pieces go onto their outlines one step at a time, as
 * in the bus puzzle; then the ice scene: a tap on the hen or the pirouette man makes it dive into
 * its hole in the ice (its VakOverlay), climb out and land back on the ice.
 */
public class PuzzleFragment3 extends TrayPuzzleFragment {
    /** The pieces that become the skaters: the hen (the bird sound) and the pirouette man (the skating sound). */
    static final int HEN = 22;
    static final int PIRUETT_MAN = 3;

    enum SkateState {
        NONE, HEN_INTO_VAK, HEN_UP_FROM_VAK, PIRUETT_MAN_INTO_VAK, PIRUETT_MAN_UP_FROM_VAK
    }

    /** The scene's one state: a skater diving keeps both from diving until it is up again. */
    static class SkateStateMachine {
        /**
         * One state for both skaters, so a dive by either blocks taps on both.
         */
        private SkateState state = SkateState.NONE;

        synchronized void setState(SkateState state) {
            this.state = state;
        }

        /**
         * Only the two diving states block; the climbing-out states already let a new tap dive.
         */
        synchronized boolean isDiving() {
            return state == SkateState.HEN_INTO_VAK || state == SkateState.PIRUETT_MAN_INTO_VAK;
        }
    }

    /** A skater: its skating loop (defaultModel) and its copy seen climbing out of the hole (fadeView). */
    static class SkaterView extends GameImageViewInterpolated {
        View fadeView;
        RotatingSprite defaultModel;

        SkaterView(Context context) {
            super(context);
        }

        /** Makes the model the current one and shows its first frame again, running. */
        void setModel(RotatingSprite model) {
            setModels(model);
            model.setActive(true);
            // The model's bitmaps must already be loaded, since the frame is read straight from
            // getBitmaps().
            GameUtils.setBackgroundDrawable(this, model.getBitmaps()[model.getFrameIds()[0]]);
        }
    }

    /**
     * The hole in the ice below a skater, the skater's outline. Model 0 is the dive (group 11: at
     * frame 2 the skater is gone), model 1 the climb out (group 13: at its end the skater lands).
     */
    static class VakOverlay extends GameImageViewInterpolated {
        VakOverlay(Context context) {
            super(context);
        }
    }

    /** The skate helpers' name for the handler. */
    final Handler uiHandler = handler;
    final SkateStateMachine skateStateMachine = new SkateStateMachine();
    SkaterView henSprite;
    SkaterView piruettSprite;
    VakOverlay henVak;
    VakOverlay piruettVak;

    @Override
    PuzzleType getPuzzleType() {
        return PuzzleType.PUZZLE_6;
    }

    /** The skaters take the ice. */
    @Override
    void onPuzzleFinished() {
        henVak = new VakOverlay(getContext());
        // Each listener is set before its skater is added, so no transition is missed.
        henVak.setTransitionListener(new HenListener(this));
        henSprite = addSkater(HEN, henVak, SkateState.HEN_INTO_VAK);
        piruettVak = new VakOverlay(getContext());
        piruettVak.setTransitionListener(new PiruettListener(this));
        piruettSprite = addSkater(PIRUETT_MAN, piruettVak, SkateState.PIRUETT_MAN_INTO_VAK);
    }

    /**
     * Puts a skater in place of placed piece index: its hole (vak, below it), the skater on its
     * skating loop, and its climbing-out copy (fadeView, above it, hidden). A tap dives.
     */
    private SkaterView addSkater(int index, final VakOverlay vak, final SkateState into) {
        final int sound = levelConfig.getSounds()[index];
        final GameImageViewInterpolated placed = placedViews[index];
        final SkaterView skater = new SkaterView(getContext());
        // The three views are added in a chain, each after the previous one starting from placed:
        // hole, skater, then the copy on top.
        View[] views = { vak, skater, new ImageView(getContext()) };
        View after = placed;
        for (View view : views) {
            // Each view gets its own copy of the placed view's layout params and its position, so
            // all three line up with it.
            view.setLayoutParams(new FrameLayout.LayoutParams(placed.getLayoutParams()));
            view.setX(placed.getX());
            view.setY(placed.getY());
            GameUtils.addViewAfter(view, after, dragLayer);
            after = view;
        }
        // The placed view leaves both touch routing and the layer; the skater takes its place.
        touchController.unregister(placed);
        dragLayer.removeView(placed);

        vak.setModels(createVakModel(11, index), createVakModel(13, index));
        vak.prepareModels();
        skater.defaultModel = new RotatingSprite(0, false);
        skater.defaultModel.setBitmapIds(levelConfig.getFrames()[index]);
        // A single entry showing bitmap 0, repeated.
        skater.defaultModel.setFrameIds(0);
        skater.defaultModel.setFrameRate(3);
        skater.defaultModel.setActive(true);
        skater.setModels(skater.defaultModel);
        skater.prepareModels();
        // An empty padding Rect, so the skater is hit only inside its own visible area.
        skater.setTag(R.integer.TOUCH_PADDING, new Rect());
        skater.fadeView = views[2];
        GameUtils.setBackgroundDrawable(skater.fadeView, GameUtils.getCachedDrawable(getResources(), levelConfig.getFrames()[index]));
        // Starts invisible; climbOut fades it in.
        skater.fadeView.setAlpha(0);

        skater.setOnTouchListener(new DragTouchListener() {
            @Override
            public void onTouched(View v, float x, float y) {
                // getActivity() is null once the fragment is detached, so taps then do nothing; a
                // tap during any dive is ignored too.
                if (getActivity() != null && !skateStateMachine.isDiving()) {
                    skateStateMachine.setState(into);
                    soundPlayer.load(getContext(), sound);
                    // Rewinding clears the hole view's finished flag, so the dive's end is
                    // reported again even if model 0 stayed active after an earlier dive.
                    vak.setCurrentModelInUse(0);
                    vak.getCurrentModel().setActive(true);
                }
            }
        });
        // Registered just below the exit button, so the button wins where they overlap.
        touchController.register(skater, exitButton, true);
        // Both views are added to the scheduler so their sequences advance.
        viewScheduler.addVisitor(vak);
        viewScheduler.addVisitor(skater);
        return skater;
    }

    /** Six steps of the skater's outline, played once. */
    private RotatingSprite createVakModel(int groupId, int index) {
        RotatingSprite model = new RotatingSprite(groupId, false);
        model.setBitmapIds(levelConfig.getAltFrames()[index]);
        // Six entries of bitmap 0: at frame rate 3, the index reaches 5 after 15 ticks and the end
        // is reported at tick 18, about 0.6 s at 30 Hz, plus any start delay.
        model.setFrameIds(0, 0, 0, 0, 0, 0);
        model.setFrameRate(3);
        // Not looping, so the hole stays on its last entry after the end.
        model.setLooping(false);
        return model;
    }

    /** At the end of the hen's dive: it is seen climbing out of the hole. */
    void scheduleHenExit() {
        climbOut(henSprite, henVak);
    }

    void schedulePiruettExit() {
        climbOut(piruettSprite, piruettVak);
    }

    private void climbOut(SkaterView skater, VakOverlay vak) {
        // The copy fades in over 400 ms while the hole plays its climb-out.
        skater.fadeView.animate().alpha(1f).setDuration(400).start();
        // Switching to model 1 rewinds it; activating it then counts as a new activation, so its
        // end is reported once.
        vak.setCurrentModelInUse(1);
        vak.getCurrentModel().setActive(true);
    }
}
