/*
 * Runs a drag-and-drop jigsaw and then a tap-driven bonus scene, all on one JakeDragLayer.
 * onCreateView reads every per-piece array from the PUZZLE_8 sprite set and builds the board, one
 * hidden drop target per placed image and one hidden draggable per small piece. placeNextStep then
 * reveals them one step at a time, and each onPieceDropped swaps a target for a placed image and
 * advances the step. When placedCount reaches totalPieces, finishPuzzle tears the puzzle down and
 * builds a wardrobe, a bonus ghost and a darkness overlay whose taps pass through
 * GameStateTracker. Chains of uiHandler posts and animator listeners drive every multi-stage
 * effect.
 */
package com.calnedor.puzzlemagicfree;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import com.draglogic.JakeDragLayer;

import dragdrop.DragController;
import dragdrop.DragItem;
import dragdrop.DragListener;
import dragdrop.DropInfo;
import dragdrop.DropListener;
import app.engine.ClickHoldListener;
import app.engine.DragTouchListener;
import app.engine.GameLoop;
import app.engine.GameLoopFactory;
import app.engine.LoopCommand;
import app.engine.LoopListener;
import app.engine.LoopVisitor;
import app.engine.ScreenType;
import app.engine.ShuffledIndexer;
import app.engine.SoundClip;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Besides hosting the views, the fragment is its own listener for drags and drops
 * (onPiecePickedUp, onPieceDropped), for game loop callbacks (onProgress) and transitions, and for
 * lifecycleTracker, which is built with this fragment as its listener. Most transition and hover
 * callbacks are empty; the real work happens in the drop, pickup and restore handlers.
 */
public class GhostPuzzleFragment extends ActivityFragment implements ResumeStateMachine.StateListener, DragListener, DropListener, LoopListener, TransitionListener {
    /**
     * Every view of both the puzzle and the bonus scene is a child of this layer, and
     * getContentView returns it. Its child order decides drawing order, which is why several steps
     * call bringToFront or insert a view relative to another child.
     */
    private JakeDragLayer dragLayer;
    /**
     * Views passed to addVisitor are driven by this loop. onPause, onStateRestored and onDestroy
     * send it PAUSE, START and release commands, each together with lifecycleTracker.
     */
    private GameLoop animationScheduler;
    /**
     * Receives the pause, resume and window-focus states. flyAwayAndHide also asks it whether the
     * fragment is paused before it leaves the door clip playing.
     */
    private ResumeStateMachine lifecycleTracker;
    private ImageView puzzleBoard;
    private View overlayView;
    /**
     * True only after createOverlay has attached overlayView, which happens only when
     * GameUtils.isAudioSupported() is false. onProgress checks it, so a null overlayView is not
     * invalidated.
     */
    private boolean overlayAdded;
    /**
     * Started in onCreateView and shut down in onDestroy. Its load and play calls return ids that
     * are kept (darknessSoundId, darknessLoopId, GhostView.soundId, scareSoundId), so the same
     * sound can later be removed, faded, paused or resumed.
     */
    private SoundPlayerThread soundManager;

    /**
     * Draggable i belongs with slot pieceSlots[i] and step stepPieces[i]: placeNextStep enables
     * draggables.get(stepIndex) after showing that step's drop targets. onDestroy sets the list to
     * null.
     */
    private ArrayList<DragItem> draggables;
    /**
     * When true, createPieceViews schedules automatic drops and removePlacedPieces also detaches
     * the draggables.
     */
    private boolean inIntro = false;
    /**
     * Number of draggables dropped automatically in intro mode; -1 means all of them.
     */
    private int introCount = 25;

    /**
     * Half the gap between the board's height-scaled width and its long-side-scaled width.
     * createBoardImage sets it and createDraggablePieces subtracts it from every draggable's x, so
     * createBoardImage has to run first.
     */
    private int pieceOffsetX;
    /**
     * dropSounds, placedImages, pieceImages, targetSizes and pieceTargets are indexed by drop
     * target (DropInfo.index), while pieces and pieceSlots are indexed by draggable. All of them
     * come straight from puzzleLayout in onCreateView.
     */
    private int dropSounds[];
    private int pieces[];
    private int pieceImages[];
    private int placedImages[];
    private Point targetSizes[];
    private Point pieceTargets[];
    private Point pieceSlots[];
    /**
     * stepPieces[k] lists the pieceViews indices that placeNextStep adds and shows for step k. Up
     * to totalPieces steps are reached, so it needs that many entries.
     */
    private int stepPieces[][];
    /**
     * Index of the next step to reveal. placeNextStep increments it, so after k calls it equals k,
     * which is also the number of draggables enabled so far.
     */
    private int stepIndex;
    private PuzzleSpriteSet puzzleLayout;
    private DragController activeDragController;
    private GlobalTouchController.TouchPaddingHelper touchController;
    private ArrayList<View> pieceViews;
    private ImageView exitButton;
    /**
     * placedCount counts drops. When it equals totalPieces (the number of small pieces),
     * onPieceDropped ends the puzzle instead of revealing another step.
     */
    private int totalPieces;
    private int placedCount;
    /**
     * Created lazily on the first drop. finishPuzzle's helpers read fixed positions in it, and
     * onDestroy recycles it and sets it to null.
     */
    private List<GameImageViewInterpolated> placedViews;
    private GameStateTracker stateTracker;

    /**
     * Overlays created by revealGhostA, B and C when drop targets 11, 18 and 25 are filled.
     * finishPuzzle removes them from both the loop and the layer.
     */
    private GameImageViewInterpolated ghostIntroA;
    private GameImageViewInterpolated ghostIntroB;
    private GameImageViewInterpolated ghostIntroC;
    private WardrobeView wardrobe;
    private SoundClip doorSound;
    /**
     * bonusGhost and darknessGhost exist only after finishPuzzle. A tap on the bonus ghost leads
     * to showDarkness, and a tap on the darkness leads back to hideDarkness.
     */
    private GameImageViewInterpolated bonusGhost;
    private GameImageViewInterpolated darknessGhost;
    /**
     * A static open-door image laid over the wardrobe. Its alpha is 1 while the wardrobe shows its
     * open model and 0 when it is closed again.
     */
    private View doorImage;
    /**
     * The ghost from the latest createRandomGhost call. onPause and onStateRestored pause and
     * resume only this ghost's sound.
     */
    private GhostView currentGhost;

    /**
     * Maps a raw resource id to the id soundPool.load returned for it. It is filled in loadSounds
     * and read in onPiecePickedUp.
     */
    private SparseIntArray soundIds;
    private SoundPool soundPool;

    /**
     * Both ids stay -1 until showDarkness stores the ids soundManager returned; hideDarkness hands
     * both to removeLater.
     */
    private int darknessSoundId = -1;
    private int darknessLoopId = -1;
    /**
     * Created on the first createRandomGhost call with 6, matching the six ghost kinds
     * createGhostOfType builds for indices 0 to 5.
     */
    private ShuffledIndexer ghostPicker;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
     * Every delayed step here is posted to it, and onPause clears all pending posts when the
     * fragment is being removed.
     */
    private Handler uiHandler = new Handler();

    /**
     * Undoes showDarkness once the darkness is tapped. The bonus ghost animates again, and the
     * darkness sprite stops and is hidden at alpha 0 while staying front-most. Both darkness
     * sounds go to removeLater, and the shaking-door clip restarts if it exists.
     */
    private void hideDarkness() {
        bonusGhost.getCurrentModel().setActive(true);
        darknessGhost.getCurrentModel().setActive(false);
        darknessGhost.bringToFront();
        dragLayer.invalidate();
        darknessGhost.setAlpha(0);

        soundManager.removeLater(darknessLoopId);
        soundManager.removeLater(darknessSoundId);

        if (doorSound != null) {
            doorSound.start();
        }
        // The active set was {NONE, DARKNESS_CAN_CLICK}. With only NONE left, the bonus ghost
        // matches allowedForBonus again, so another tap brings the darkness back.
        stateTracker.removeState(InteractionState.DARKNESS_CAN_CLICK);
        touchController.unregister(darknessGhost);
    }

    /**
     * Briefly shows a one-bitmap sprite in place of the view at position index of placedViews. It
     * copies that view's size, gravity and x/y, hides the view, and lets the game loop drive the
     * sprite. Each transition progress the sprite reports posts a swap back, so the placed view
     * reappears and the overlay turns invisible. The overlay stays in the layer until finishPuzzle
     * removes it.
     */
    private void revealGhostA(final int index) {
        final View toReveal = placedViews.get(index);
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) toReveal.getLayoutParams();
        GameUtils.recycleBackground(ghostIntroA = new GameImageViewInterpolated(getContext()));
        RotatingSprite toRotate = new RotatingSprite();
        // Both frame entries point at the single bitmap, with a frame time of 750.
        toRotate.setBitmapIds(R.drawable.ghost11_2);
        toRotate.setFrameIds(0, 0);
        toRotate.setFrameTime(750);
        ghostIntroA.setX(toReveal.getX());
        ghostIntroA.setY(toReveal.getY());
        ghostIntroA.setLayoutParams(new FrameLayout.LayoutParams(lp.width, lp.height, lp.gravity));
        ghostIntroA.setModels(toRotate);
        ghostIntroA.prepareModels();
        ghostIntroA.setAlpha(1);
        dragLayer.addView(ghostIntroA);
        toReveal.setAlpha(0);
        ghostIntroA.setTransitionListener(new TransitionListener.TransitionListenerAdapter() {
            @Override
            public void onTransitionStart(LoopVisitor visitor) {
            }

            @Override
            public void onTransitionCancel(LoopVisitor visitor) {
            }

            @Override
            public void onTransitionProgress(LoopVisitor visitor, int groupId, GameImageViewInterpolated.FrameInfo frame) {
                super.onTransitionProgress(visitor, groupId, frame);
                // The swap is posted to uiHandler, and the getActivity() check skips it once the
                // fragment is detached.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            toReveal.setAlpha(1);
                            ghostIntroA.setAlpha(0);
                        }
                    }
                });


            }
        });

        // Registering with the loop is what makes the sprite tick. finishPuzzle removes it again.
        animationScheduler.addVisitor(ghostIntroA);

        // Activation and the drum sound wait 400 ms, and the getActivity() check drops both if the
        // fragment has been detached by then.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    ghostIntroA.getCurrentModel().setActive(true);
                    soundManager.load(getContext(), R.raw.piece_drums_1);
                }
            }
        }, 400);
    }

    /**
     * Same sequence as revealGhostA with the ghost18_2 bitmap. The difference is that the overlay
     * is inserted relative to the placed view with GameUtils.addViewBefore instead of being
     * appended to the layer.
     */
    private void revealGhostB(final int index) {
        final View toReveal = placedViews.get(index);
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) toReveal.getLayoutParams();
        GameUtils.recycleBackground(ghostIntroB = new GameImageViewInterpolated(getContext()));
        RotatingSprite toRotate = new RotatingSprite();
        toRotate.setBitmapIds(R.drawable.ghost18_2);
        toRotate.setFrameIds(0, 0);
        toRotate.setFrameTime(750);
        ghostIntroB.setX(toReveal.getX());
        ghostIntroB.setY(toReveal.getY());
        ghostIntroB.setLayoutParams(new FrameLayout.LayoutParams(lp.width, lp.height, lp.gravity));
        ghostIntroB.setModels(toRotate);
        ghostIntroB.prepareModels();
        ghostIntroB.setAlpha(1);
        // The placed view is hidden right after the overlay is inserted, so only the overlay shows
        // until the first progress callback swaps them back.
        GameUtils.addViewBefore(ghostIntroB, toReveal, dragLayer);
        toReveal.setAlpha(0);
        ghostIntroB.setTransitionListener(new TransitionListener.TransitionListenerAdapter() {

            @Override
            public void onTransitionStart(LoopVisitor visitor) {
            }

            @Override
            public void onTransitionCancel(LoopVisitor visitor) {
            }

            @Override
            public void onTransitionProgress(LoopVisitor visitor, int groupId, GameImageViewInterpolated.FrameInfo frame) {
                super.onTransitionProgress(visitor, groupId, frame);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            toReveal.setAlpha(1);
                            ghostIntroB.setAlpha(0);
                        }
                    }
                });


            }
        });

        animationScheduler.addVisitor(ghostIntroB);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    ghostIntroB.getCurrentModel().setActive(true);
                    soundManager.load(getContext(), R.raw.piece_drums_1);
                }
            }
        }, 400);


    }

    /**
     * Same sequence as revealGhostB with the ghost25_2 bitmap, also inserted with addViewBefore.
     */
    private void revealGhostC(final int index) {
        final View toReveal = placedViews.get(index);
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) toReveal.getLayoutParams();
        GameUtils.recycleBackground(ghostIntroC = new GameImageViewInterpolated(getContext()));
        RotatingSprite toRotate = new RotatingSprite();
        toRotate.setBitmapIds(R.drawable.ghost25_2);
        toRotate.setFrameIds(0, 0);
        toRotate.setFrameTime(750);
        ghostIntroC.setX(toReveal.getX());
        ghostIntroC.setY(toReveal.getY());
        ghostIntroC.setLayoutParams(new FrameLayout.LayoutParams(lp.width, lp.height, lp.gravity));
        ghostIntroC.setModels(toRotate);
        ghostIntroC.prepareModels();
        ghostIntroC.setAlpha(1);
        GameUtils.addViewBefore(ghostIntroC, toReveal, dragLayer);
        toReveal.setAlpha(0);
        ghostIntroC.setTransitionListener(new TransitionListener.TransitionListenerAdapter() {

            @Override
            public void onTransitionStart(LoopVisitor visitor) {
            }

            @Override
            public void onTransitionCancel(LoopVisitor visitor) {
            }

            @Override
            public void onTransitionProgress(LoopVisitor visitor, int groupId, GameImageViewInterpolated.FrameInfo frame) {
                super.onTransitionProgress(visitor, groupId, frame);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            toReveal.setAlpha(1);
                            ghostIntroC.setAlpha(0);
                        }
                    }
                });


            }
        });

        animationScheduler.addVisitor(ghostIntroC);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    ghostIntroC.getCurrentModel().setActive(true);
                    soundManager.load(getContext(), R.raw.piece_drums_1);
                }
            }
        }, 400);


    }

    /**
     * Covers the scene with the darkness overlay in two phases. First DARKNESS is added, which no
     * allowed set contains: with {NONE, DARKNESS} active, matchesStates fails for the bonus ghost,
     * wardrobe, darkness and ghosts alike. After 1000 ms DARKNESS is swapped for
     * DARKNESS_CAN_CLICK. The resulting {NONE, DARKNESS_CAN_CLICK} fits only allowedForDarkness,
     * and the overlay is registered for touch.
     */
    private void showDarkness() {

        // Rewinding makes each showing start at the first frame. Bringing the overlay to the front
        // lets it cover the wardrobe, the door and any ghost.
        darknessGhost.rewind();
        stateTracker.addState(InteractionState.DARKNESS);
        darknessGhost.bringToFront();
        dragLayer.invalidate();
        darknessGhost.setAlpha(1);
        if (doorSound != null) {
            doorSound.stop();
        }
        // The ids are kept so hideDarkness can remove both the first clip and the one scheduled
        // 600 ms later.
        darknessSoundId = soundManager.load(getContext(), R.raw.lightsout);
        darknessLoopId = soundManager.loadDelayedWithCallback(getContext(), R.raw.dark2_opt, 600, null);

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    darknessGhost.getCurrentModel().setActive(true);
                    stateTracker.addState(InteractionState.DARKNESS_CAN_CLICK);
                    stateTracker.removeState(InteractionState.DARKNESS);
                    touchController.register(darknessGhost, true);
                }
            }
        }, 1000);


        // The bonus ghost stops and rewinds, so when hideDarkness reactivates it, it starts again
        // from its first frame.
        bonusGhost.getCurrentModel().setActive(false);
        bonusGhost.rewind();


    }

    /**
     * Replaces the finished puzzle with the bonus scene. The synchronous part swaps the
     * background, removes the drop targets and the board, builds the wardrobe, bonus ghost and
     * darkness overlay, and clears the three intro overlays. 1300 ms later the placed pieces are
     * detached. 1000 ms after that, 2300 ms after the last drop, the wardrobe starts shaking, its
     * door clip starts, taps are accepted and the exit is enabled.
     */
    private void finishPuzzle() {

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    removePlacedPieces();

                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                wardrobe.getCurrentModel().setActive(true);
                                doorSound = new SoundClip(getContext(), R.raw.door_shake_pond5_wav);
                                doorSound.start();
                                // Until this call GameStateTracker.handleClick returns at once for
                                // every view, because interactive starts false.
                                stateTracker.setInteractive(true);
                                setExitEnabled(true);
                            }

                        }
                    }, 1000);
                }

            }
        }, 1300);

        // The layer's puzzle background is recycled and replaced before the new scene views are
        // added.
        resetBackground();
        removePieceViews();
        removeBoardBackground();

        // createWardrobe and createBonusGhost read placedViews.get(1) and get(29), so at least 30
        // placed views are needed. These views are only detached from the layer 1300ms later.
        createWardrobe();
        createBonusGhost();

        createDarknessGhost();
        // Children are appended in this order, so darknessGhost draws above the bonus ghost,
        // wardrobe and door even before showDarkness brings it to the front. Its alpha is still 0
        // here.
        dragLayer.addView(bonusGhost);
        dragLayer.addView(wardrobe);
        dragLayer.addView(doorImage);
        dragLayer.addView(darknessGhost);

        // The intro overlays are ticked by the loop, so they are taken out of it before being
        // detached from the layer.
        animationScheduler.removeVisitor(ghostIntroA);
        dragLayer.removeView(ghostIntroA);

        animationScheduler.removeVisitor(ghostIntroB);
        dragLayer.removeView(ghostIntroB);

        animationScheduler.removeVisitor(ghostIntroC);
        dragLayer.removeView(ghostIntroC);

    }

    /**
     * Runs when the shaking wardrobe is tapped with only NONE active. Adding WARDROBE_CLICK makes
     * the set {NONE, WARDROBE_CLICK}: the wardrobe, bonus ghost and darkness no longer match, but
     * ghosts still do, so only the emerging ghost can be tapped. flyAwayAndHide removes the state
     * once that ghost is gone.
     */
    private void openWardrobe() {

        stateTracker.addState(InteractionState.WARDROBE_CLICK);

        // The shaking model stops before the wardrobe switches to its open model and the door
        // image shows. The door clip also stops while the window sound plays.
        wardrobe.getCurrentModel().setActive(false);
        wardrobe.showOpen();
        doorImage.setAlpha(1);

        if (doorSound != null) {
            doorSound.stop();
        }

        soundManager.load(getContext(), R.raw.window_open);
        // Constructing the ghost runs its setup, which already adds it hidden to the layer and the
        // loop; enter then animates it out.
        createRandomGhost().enter();

    }

    /**
     * Creates one ghost per call, picking its kind from ghostPicker, and replaces currentGhost
     * with it.
     */
    private GhostView createRandomGhost() {

        if (ghostPicker == null) {
            ghostPicker = new ShuffledIndexer(6);
        }

        currentGhost = createGhostOfType(ghostPicker.nextIndex());

        return currentGhost;

    }

    /**
     * getParentActivity can return null once the fragment is detached; the tap then ends after its
     * sound and tint.
     */
    private void openMenu() {
        ParentActivity parent = getParentActivity();
        if (parent != null) {
            parent.showScreen(ScreenType.MENU, 0);
        }
    }

    /**
     * Builds the full-screen overlay (longSide by shortSide, anchored top-left) with twelve frame
     * entries over three bitmaps at a frame time of 227. It joins the loop at once but stays
     * invisible and inactive until showDarkness. It is registered with touchController only there.
     */
    private void createDarknessGhost() {
        darknessGhost = new GameImageViewInterpolated(getContext());
        RotatingSprite darknessSprite = new RotatingSprite();
        darknessSprite.setBitmapIds(new int[]{R.drawable.iphone_ghost_dark_0, R.drawable.iphone_ghost_dark_1, R.drawable.iphone_ghost_dark_2});
        darknessSprite.setFrameIds(0, 0, 1, 1, 0, 0, 1, 1, 2, 1, 1, 1);
        darknessSprite.setLoaded(true);
        darknessSprite.setIndex(0);
        darknessSprite.setFrameTime(227);
        darknessGhost.setLayoutParams(new FrameLayout.LayoutParams(GameUtils.longSide, GameUtils.shortSide, Gravity.START | Gravity.TOP));
        darknessGhost.setModels(darknessSprite);
        darknessGhost.prepareModels();
        animationScheduler.addVisitor(darknessGhost);
        darknessGhost.setAlpha(0);
        // Taps are forwarded to the tracker, which acts on them only while DARKNESS_CAN_CLICK is
        // active and interaction is enabled.
        darknessGhost.setOnTouchListener(new DragTouchListener() {
            @Override
            public void onTouched(View v, float x, float y) {
                stateTracker.handleClick(darknessGhost);
            }
        });

    }

    /**
     * Maps indices 0 to 5 to the six ghost kinds; any other index also yields a FlyingGhostView.
     * Each constructor runs that kind's setup.
     */
    private GhostView createGhostOfType(int index) {
        if (index == 0) {
            return new FlyingGhostView(getContext());
        } else if (index == 1) {
            return new PacingGhostView(getContext());
        } else if (index == 2) {
            return new SpinningGhostView(getContext());
        } else if (index == 3) {
            return new HoppingGhostView(getContext());
        } else if (index == 4) {
            return new SwayingGhostView(getContext());
        } else if (index == 5) {
            return new MonsterGhostView(getContext());
        }


        return new FlyingGhostView(getContext());

    }

    /**
     * The bonus ghost stands in for placedViews index 29: it takes that view's position and hides
     * it. Its tap goes through stateTracker, which leads to showDarkness.
     */
    private void createBonusGhost() {

        bonusGhost = new GameImageViewInterpolated(getContext());
        RotatingSprite bonusSprite = new RotatingSprite();
        bonusSprite.setBitmapIds(new int[]{R.drawable.ghost29, R.drawable.ghost29_2, R.drawable.ghost29_3});
        // Eight entries alternating bitmaps 1 and 2, then fourteen of bitmap 0, for 22 entries per
        // pass at frame rate 18.
        bonusSprite.setFrameIds(1, 2, 1, 2, 1, 2, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        bonusSprite.setLoaded(true);
        bonusSprite.setIndex(0);
        bonusSprite.setFrameRate(18);
        bonusSprite.setActive(true);
        bonusSprite.setRepeatCount(10000);

        // The view's layout comes from the ghost29 bitmap, the first of the three the sprite
        // cycles through.
        GameUtils.setLayoutAndGetWidth(getResources(), bonusGhost, R.drawable.ghost29);
        bonusGhost.setModels(bonusSprite);
        bonusGhost.prepareModels();
        bonusGhost.setX(placedViews.get(29).getX());
        bonusGhost.setY(placedViews.get(29).getY());

        animationScheduler.addVisitor(bonusGhost);
        placedViews.get(29).setAlpha(0);

        bonusGhost.setOnTouchListener(new DragTouchListener() {
            @Override
            public void onTouched(View v, float x, float y) {
                stateTracker.handleClick(bonusGhost);

            }
        });

        touchController.register(bonusGhost, true);

        // The same USE_VIEWHELPER_COORDS tag is set on the wardrobe, the placed pieces and centred
        // ghosts whenever isAudioSupported() is false.
        if (!GameUtils.isAudioSupported()) {
            bonusGhost.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
    }

    /**
     * Loads each distinct pool sound once, because the HashSet drops duplicate resource ids before
     * loading. soundIds then maps each resource to its pool id, and onPiecePickedUp looks up
     * pickup_1 there.
     */
    private void loadSounds() {

        int soundResIds[] = new int[]{R.raw.buttonclick, R.raw.pickup_1};
        Set<Integer> sounds = new HashSet<Integer>();
        for (int i = 0; i < soundResIds.length; i++) {
            sounds.add(soundResIds[i]);
        }

        soundIds = new SparseIntArray();
        // SoundPool.load works asynchronously and returns a sound id. A pickup played before its
        // load completes produces no sound.
        soundPool = GameUtils.createSoundPool(6);
        for (int resId : sounds) {
            soundIds.put(resId, soundPool.load(getContext(), resId, 1));
        }

    }

    /**
     * Builds the wardrobe with two models. Model 0 is the shaking loop over frame ids 1 and 2, so
     * the first bitmap only sets the size. Model 1 is the single open image. showClosed and
     * showOpen switch between them. The door image is built hidden at the same spot.
     */
    private void createWardrobe() {
        wardrobe = new WardrobeView(getContext());
        RotatingSprite loopingSprite = new RotatingSprite(0, false);
        int loopingIds[] = new int[]{
                R.drawable.wardrobe_shake_0, R.drawable.wardrobe_shake_1, R.drawable.wardrobe_shake_2
        };
        loopingSprite.setBitmapIds(loopingIds);
        loopingSprite.setFrameIds(1, 2);
        loopingSprite.setLoaded(true);
        loopingSprite.setIndex(0);
        loopingSprite.setFrameTime(350);

        RotatingSprite oneShotSprite = new RotatingSprite(1, false);
        int oneShotId[] = new int[]{
                R.drawable.wardrobe_open_4
        };
        oneShotSprite.setBitmapIds(oneShotId);
        oneShotSprite.setFrameIds(0);
        oneShotSprite.setIndex(0);

        GameUtils.setLayoutAndGetWidth(getResources(), wardrobe, loopingIds[0]);
        // Captured before centerOn moves the view; only its width, height and gravity are reused
        // for doorImage.
        FrameLayout.LayoutParams loopingParams = (FrameLayout.LayoutParams) wardrobe.getLayoutParams();

        wardrobe.setModels(loopingSprite, oneShotSprite);
        wardrobe.prepareModels();

        // The wardrobe is centred on placedViews.get(1), and every ghost later centres on the
        // wardrobe.
        GameUtils.centerOn(wardrobe, placedViews.get(1));
        // The wardrobe ticks with the loop, but its shaking model is first activated in
        // finishPuzzle's delayed step.
        animationScheduler.addVisitor(wardrobe);

        doorImage = new ImageView(getContext());
        doorImage.setLayoutParams(new FrameLayout.LayoutParams(loopingParams.width, loopingParams.height, loopingParams.gravity));
        // doorImage copies the wardrobe's x and y after centring, so it lies exactly over it.
        doorImage.setX(wardrobe.getX());
        doorImage.setY(wardrobe.getY());
        GameUtils.setScaledBackground(getResources(), doorImage, R.drawable.wardrobe_open_door);
        doorImage.setAlpha(0);

        // Taps go through the tracker, which opens the wardrobe only when NONE is the sole active
        // state.
        wardrobe.setOnTouchListener(new DragTouchListener() {
            @Override
            public void onTouched(View v, float x, float y) {
                stateTracker.handleClick(wardrobe);
            }
        });

        touchController.register(wardrobe, true);

        if (!GameUtils.isAudioSupported()) {
            wardrobe.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
    }

    /**
     * Detaches and recycles every drop target. ViewGroup.removeView ignores a view that is not a
     * child, so the second call from onDestroy after finishPuzzle only repeats recycleBackground.
     */
    private synchronized void removePieceViews() {
        for (View next : pieceViews) {
            dragLayer.removeView(next);
            GameUtils.recycleBackground(next);
        }
    }

    /**
     * Every placed view is detached and unregistered from touch. Only in intro mode are the first
     * placedViews.size() draggables removed as well, so draggables must have at least that many
     * entries.
     */
    private void removePlacedPieces() {
        // The count is fixed before the loop; nothing inside it adds to placedViews.
        int count = placedViews.size();

        for (int i = 0; i < count; i++) {
            GameImageViewInterpolated next = placedViews.get(i);
            dragLayer.removeView(next);
            touchController.unregister(next);
            if (inIntro) {

                dragLayer.removeView(draggables.get(i).getViewReference().get());
                touchController.unregister(draggables.get(i).getViewReference().get());
            }
        }

    }

    /**
     * Removes the board image view itself; the layer's own background is handled by
     * resetBackground.
     */
    private void removeBoardBackground() {
        dragLayer.removeView(puzzleBoard);
        GameUtils.recycleBackground(puzzleBoard);
    }

    /**
     * Puzzle-phase background of the layer. resetBackground recycles it and installs the
     * bonus-scene background.
     */
    private void setBoardBackground() {
        GameUtils.setScaledBackground(getResources(), dragLayer, R.drawable.iphone5_ghost_background_0);
    }

    private void resetBackground() {
        GameUtils.recycleBackground(dragLayer);
        GameUtils.setScaledBackground(getResources(), dragLayer, R.drawable.iphone5_ghost_background_1);

    }

    /**
     * Called from finishPuzzle's delayed step; the button was registered with touchController in
     * createExitButton.
     */
    private void setExitEnabled(boolean enabled) {
        touchController.setTouchEnabled(exitButton, enabled);
    }

    /**
     * Reveals step stepIndex: its drop targets are inserted relative to the board and shown, then
     * the matching draggable is shown, brought to the front and made draggable. It runs once from
     * createDraggablePieces and once after every drop except the last. With N draggables,
     * stepIndex therefore runs from 0 to N-1.
     */
    private void placeNextStep() {
        int step[] = stepPieces[stepIndex];
        for (int index : step) {
            GameUtils.addViewBefore(pieceViews.get(index), puzzleBoard, dragLayer);
            pieceViews.get(index).setAlpha(1);
        }

        DragItem item = draggables.get(stepIndex);
        // The item holds its view through a reference that can return null. In that case the step
        // still advances, but no piece becomes draggable.
        View draggable = item.getViewReference().get();
        if (draggable != null) {
            draggable.setAlpha(1);
            draggable.bringToFront();
            dragLayer.invalidate();
            item.setDraggable(true);

        }

        stepIndex++;
    }

    /**
     * Starts an intro overlay when drop target 11, 18 or 25 is filled, passing the target index as
     * the placedViews position. Returns !inIntro for 11 and 18, and false for every other index,
     * including 25.
     */
    private boolean handlePieceIntro(int pieceIndex) {
        if (pieceIndex == 11) {
            revealGhostA(pieceIndex);
            return !inIntro;
        } else if (pieceIndex == 18) {
            revealGhostB(pieceIndex);
            return !inIntro;
        } else if (pieceIndex == 25) {
            revealGhostC(pieceIndex);
        }

        return false;
    }

    /**
     * Builds one hidden drop-target view per placed image and sizes and positions it from
     * targetSizes and pieceTargets. It registers DropInfo i with the drag controller using the
     * same bounds. The views are not attached here; placeNextStep adds them step by step.
     */
    private void createPieceViews() {
        pieceViews = new ArrayList<>();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Drop tolerance passed to each DropInfo: 18% of the short side, for example 129 for a
        // short side of 720.
        int padding = (int) (0.18f * GameUtils.shortSide);

        Resources res = getResources();
        int piecesLength = placedImages.length;
        // Target 1 is the reference. originalW is its width when scaled by height with its aspect
        // kept, and xsize is its width scaled along the long side. scaleFactor and diff measure
        // how far the two scalings disagree, and adjust is the extra shift that scaling target 1's
        // own x would add.
        int refWidth = targetSizes[1].x;
        int refHeight = targetSizes[1].y;
        int originalW = GameUtils.computeScaledWidth(GameUtils.scaleByShortSide(refHeight), refHeight, refWidth);
        final int xsize = GameUtils.scaleByLongSideInt(targetSizes[1].x);
        final int firstXPos = GameUtils.roundScaleLong(pieceTargets[1].x);
        float scaleFactor = (float) originalW / xsize;
        int diff = originalW - xsize;
        int adjust = (int) ((firstXPos * scaleFactor) - firstXPos + 0.5f);
        // The loop length comes from placedImages, so pieceImages, targetSizes and pieceTargets
        // need at least as many entries. View i becomes drop target i.
        for (int i = 0; i < piecesLength; i++) {
            View next = new ImageView(getContext());

            Drawable smallPiece = GameUtils.getCachedDrawable(res, pieceImages[i]);
            GameUtils.setBackgroundDrawable(next, smallPiece);

            int ysize = GameUtils.scaleByShortSide(targetSizes[i].y);
            int targetXsize = GameUtils.computeScaledWidth(ysize, targetSizes[i].y, targetSizes[i].x);
            int ypos = GameUtils.roundScaleShort(pieceTargets[i].y);

            int xpos = GameUtils.roundScaleLong(pieceTargets[i].x);

            // Targets 4, 6, 10 and 15 are widened to 98% of target 1's width, so 200 gives 196.
            // Target 1 is always in pieceViews before these indices are reached.
            if (i == 4 || i == 6 || i == 10 || i == 15) {
                targetXsize = (int) (0.98f * pieceViews.get(1).getLayoutParams().width);
            }
            // Targets 9, 13, 17 and 30, and any target whose x is 0 or less, keep their plain
            // long-side x.
            if (i != 13 && i != 9 && i != 17 && i != 30 && xpos > 0) {
                // Stretches x positions around target 1. With originalW 110, xsize 100 and
                // firstXPos 500, scaleFactor is 1.1, diff 10 and adjust 50. Target 1 lands at 550
                // - 10 - 50 + 0.5, truncated to 490, and a target at 600 lands at 660 - 60 + 0.5,
                // truncated to 600. Gaps grow by scaleFactor while target 1 moves left by diff.
                xpos = (int) ((xpos * scaleFactor) - diff - adjust + 0.5f);
            }


            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(targetXsize, ysize, Gravity.START | Gravity.TOP);
            params.setMargins(xpos, ypos, 0, 0);
            next.setLayoutParams(params);

            pieceViews.add(next);
            next.setAlpha(0);

            // These bounds match the margins and size set above; onPieceDropped places the placed
            // image exactly in them.
            Rect drawBounds = new Rect(xpos, ypos, xpos + targetXsize, ypos + ysize);

            // The DropInfo index is the loop index, and onPieceDropped uses it to look up
            // dropSounds, placedImages and pieceViews.
            DropInfo dropInfo = new DropInfo(this, i, drawBounds, padding);
            activeDragController.addDropTarget(dropInfo);
        }

        // intro mode: drops the first pieces automatically, one after another
        if (inIntro) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final List<DropInfo> dropInfos = activeDragController.getDropTargets();
                    // An introCount of -1 drops every draggable; otherwise only the first introCount
                    // are dropped. Draggable i is always paired with the i-th entry of
                    // getDropTargets().
                    int dragCount = introCount == -1 ? draggables.size() : introCount;
                    // The first automatic drop fires 500 ms after this runnable and each later one
                    // 70 ms after the previous. With introCount 25 the last fires at 500 + 24 × 70
                    // = 2180 ms. Each one runs the normal onPieceDropped path, including
                    // placeNextStep.
                    int delay = 500;
                    for (int i = 0; i < dragCount; i++) {
                        DragItem item = draggables.get(i);
                        final int index = i;
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onPieceDropped(item, dropInfos.get(index));
                            }
                        }, delay);
                        delay += 70;
                    }

                }
            }, 500);
        }
    }

    /**
     * The board source is 210 by 222. Its height is scaled by the short side and its width kept in
     * proportion, while 210 is also scaled along the long side, and pieceOffsetX is half the
     * difference. If the height becomes 444 and the proportional width 420, but the long-side
     * width is 400, pieceOffsetX is 10.
     */
    private void createBoardImage() {
        puzzleBoard = new ImageView(getContext());
        GameUtils.setBackgroundDrawable(puzzleBoard, GameUtils.getCachedDrawable(getResources(), R.drawable.puzzle_piece_background_1));
        int ysize = GameUtils.scaleByShortSide(222);
        float ysourceSize = 222;
        float xsourceSize = 210;

        int xsize = GameUtils.computeScaledWidth(ysize, ysourceSize, xsourceSize);
        int xscaledAdjustedSize = GameUtils.scaleByLongSideInt(210);

        pieceOffsetX = (xsize - xscaledAdjustedSize) / 2;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(xsize, ysize, Gravity.START | Gravity.TOP);
        // The board is right-aligned: its left margin is the long side minus the board width, and
        // its top is 0. onCreateView later turns these margins and this size into the drag
        // controller's drop area.
        params.setMargins(GameUtils.longSide - xsize, 0, 0, 0);
        puzzleBoard.setLayoutParams(params);
        dragLayer.addView(puzzleBoard);
    }

    /**
     * Creates a hidden, non-draggable view for every small piece, sized to its slot and placed at
     * its small offset. Each view is registered with the controller as DragItem index, with a
     * pickup scale computed per piece. Finally step 0 is revealed, so createBoardImage and
     * createPieceViews must already have run.
     */
    private void createDraggablePieces() {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        draggables = new ArrayList<>();
        dragLayer.setDragController(activeDragController);
        Resources res = getResources();
        Point smallCoords[] = puzzleLayout.getSmallOffsets();

        int index = 0;
        for (int next : pieces) {
            View piece = new GameImageViewInterpolated(getContext());
            Drawable pieceDrawable = GameUtils.getCachedDrawable(res, next);
            GameUtils.setBackgroundDrawable(piece, pieceDrawable);

            // With inJustDecodeBounds true, decodeResource allocates no bitmap and only fills
            // outWidth and outHeight; the reused Options are overwritten on each iteration.
            BitmapFactory.decodeResource(getResources(), next, options);
            int ysize = GameUtils.scaleByShortSide(options.outHeight);
            int xsize = GameUtils.scaleByLongSideInt(options.outWidth);

            // pieceSlots[index] gives the slot size: slotYsize is its height scaled by the short
            // side and slotXsize the proportional width. xsourceSize is then reused for the slot
            // width scaled along the long side.
            int ysourceSize = pieceSlots[index].y;
            int xsourceSize = pieceSlots[index].x;
            int slotYsize = GameUtils.scaleByShortSide(ysourceSize);
            int slotXsize = GameUtils.computeScaledWidth(slotYsize, ysourceSize, xsourceSize);
            xsourceSize = GameUtils.scaleByLongSideInt(xsourceSize);


            Point originalCoords = smallCoords[index];
            // Half the difference between those two widths centres the piece: a long-side width of
            // 110 against a proportional width of 100 moves it 5 right. pieceOffsetX is then
            // subtracted to stay in line with the board.
            int offsetX = (xsourceSize - slotXsize) / 2;
            int xpos = GameUtils.roundScaleLong(originalCoords.x) + offsetX - pieceOffsetX;
            int ypos = GameUtils.roundScaleShort(originalCoords.y);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(slotXsize, slotYsize, Gravity.START | Gravity.TOP);
            params.setMargins(xpos, ypos, 0, 0);
            piece.setLayoutParams(params);

            dragLayer.addView(piece);
            piece.setAlpha(0);
            DragItem item = new DragItem(piece, this, index);
            item.setDraggable(false);
            // Each axis is the decoded size over the slot size, raised to at least 1 before
            // selectByWideScreen. A decoded height of 150 against a slot of 100 gives 1.5; 80 against
            // 100 gives 1.
            float scaleX = (float) xsize / slotXsize;
            float scaleY = (float) ysize / slotYsize;
            scaleX = scaleX > 1 ? scaleX : 1;
            scaleY = scaleY > 1 ? scaleY : 1;

            float scale = GameUtils.selectByWideScreen(scaleX, scaleY);
            item.setScale(scale, scale);
            activeDragController.addDragItem(item);
            draggables.add(item);

            index++;


        }

        placeNextStep();
    }

    /**
     * Sizes the exit button from a 132 by 108 source and places it slightly off the top-left
     * corner. posY is -11 scaled by the short side. posX is derived from posY with the
     * proportional helper used for widths, in the ratio -13 to -11.
     */
    private void createExitButton() {
        int posY = -11;
        int posX = -13;
        posY = GameUtils.roundScaleShort(posY);
        posX = GameUtils.computeScaledWidth(posY, -11, -13);

        exitButton = new ImageView(getContext());

        GameUtils.setScaledBackground(getResources(), exitButton, puzzleLayout.getBackground());

        int ysourceSize = 108;
        int xsourceSize = 132;
        int ysize = GameUtils.scaleByShortSide(ysourceSize);
        int xsize = GameUtils.computeScaledWidth(ysize, ysourceSize, xsourceSize);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(xsize, ysize, Gravity.START | Gravity.TOP);
        params.setMargins(posX, posY, 0, 0);
        exitButton.setLayoutParams(params);


        // A fully transparent SRC_ATOP filter leaves the image as drawn. A tap replaces it with a
        // tinted filter before switching to the menu.
        exitButton.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
        exitButton.setOnTouchListener(new ClickHoldListener() {
            @Override
            public void onTapped(View v) {
                exitButton.getBackground().setColorFilter(-1728053248, PorterDuff.Mode.SRC_ATOP);
                soundManager.load(getContext(), R.raw.buttonclick);
                openMenu();

            }
        });

        // Touch padding enlarges the hit area by about 15% to the right and bottom only: a 200 by
        // 160 button gets 30 and 24 extra pixels.
        exitButton.setTag(R.integer.TOUCH_PADDING, new Rect(0, 0, (int) (xsize * 1.15f) - xsize, (int) (ysize * 1.15f) - ysize));
        touchController.register(exitButton, true);

        dragLayer.addView(exitButton);
    }

    private void createOverlay() {
        // the overlay is invalidated on every loop tick while isAudioSupported() is false
        if (!GameUtils.isAudioSupported()) {
            overlayView = new View(getContext());

            overlayView.setLayoutParams(new FrameLayout.LayoutParams(GameUtils.longSide, GameUtils.shortSide));
            dragLayer.addView(overlayView);
            // The overlay is transparent and spans the whole long-by-short screen.
            overlayView.setAlpha(0);

            overlayAdded = true;
        }
    }

    /**
     * Builds the whole puzzle in a fixed order. First come the sound thread, the state tracker,
     * the per-piece arrays from PUZZLE_8 and the pool sounds. Next the touch and drag controllers
     * are attached to the layer before the loop and any view exist. Then overlay, board, drop
     * targets, draggables and exit button are created, and the board's rectangle becomes the drop
     * area.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.puzzle_view, container, false);
        dragLayer = (JakeDragLayer) v.findViewById(R.id.puzzle_layer);

        overlayAdded = false;

        soundManager = new SoundPlayerThread();
        soundManager.start();

        stateTracker = new GameStateTracker();

        // MusicPlayer is released after 520 ms. If the fragment is removed first, onPause clears
        // this post along with every other pending one.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MusicPlayer.release();
            }
        }, 520);


        lifecycleTracker = new ResumeStateMachine(this);
        stepIndex = 0;
        puzzleLayout = PuzzleType.PUZZLE_8.getSpriteSet();

        pieces = puzzleLayout.getSmallFrames();
        placedImages = puzzleLayout.getFrames();
        targetSizes = puzzleLayout.getCenters();
        pieceImages = puzzleLayout.getAltFrames();
        pieceTargets = puzzleLayout.getPositions();
        dropSounds = puzzleLayout.getSounds();
        // Counting the small pieces makes the end condition "every draggable dropped".
        totalPieces = pieces.length;
        placedCount = 0;
        pieceSlots = puzzleLayout.getSizes();
        stepPieces = puzzleLayout.getFrameGroups();
        loadSounds();

        setBoardBackground();
        touchController = new GlobalTouchController.TouchPaddingHelper();
        activeDragController = new DragController(getContext());
        dragLayer.setDragController(activeDragController);
        dragLayer.setNonDragController(touchController);
        // With clipping off, children can draw outside their own bounds, as pieces scaled on
        // pickup and ghosts scaled to 2.2 do. onPause turns clipping back on when the fragment is
        // being removed.
        dragLayer.setClipChildren(false);


        // Created before any view registers itself as a visitor.
        animationScheduler = GameLoopFactory.create(this, getContext());

        createOverlay();
        createBoardImage();
        createPieceViews();
        createDraggablePieces();
        createExitButton();


        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) puzzleBoard.getLayoutParams();
        // The board's rectangle, taken from its margins and size, is handed to the drag controller
        // as the drop area.
        activeDragController.setDropArea(new Rect(params.leftMargin, params.topMargin, params.leftMargin + params.width, params.topMargin + params.height));

        return v;
    }

    /**
     * Tears down in this order: the loop is fully released first. Then the backgrounds of the
     * door, layer, exit, placed views, draggables, drop targets and board are recycled, and
     * placedViews and draggables are set to null. Last, the pool is released and the tracker and
     * sound thread are shut down.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        animationScheduler.handleCommand(LoopCommand.STOP_AND_FULL_RELEASE, lifecycleTracker);

        if (doorImage != null) {
            GameUtils.recycleBackground(doorImage);
        }

        if (dragLayer != null) {
            GameUtils.recycleBackground(dragLayer);
        }

        if (exitButton != null) {
            GameUtils.recycleBackground(exitButton);
        }

        if (placedViews != null) {
            for (View next : placedViews) {
                GameUtils.recycleBackground(next);
            }

            placedViews.clear();
            placedViews = null;
        }

        if (doorSound != null) {
            doorSound.release();
        }

        // Draggable views are reached through their references; one that returns null has nothing
        // to recycle.
        if (draggables != null) {
            for (DragItem next : draggables) {
                View toRecycle = next.getViewReference().get();
                if (toRecycle != null) {
                    GameUtils.recycleBackground(toRecycle);
                }
            }

            draggables.clear();
            draggables = null;
        }

        removePieceViews();

        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        if (puzzleBoard != null) {
            GameUtils.recycleBackground(puzzleBoard);
        }

        stateTracker.release();
        soundManager.shutdown();

    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleTracker.handleState(ResumeStateMachine.ResumeState.pause);

        // When isRemoving() is true, the layer is clipped to the screen and every pending uiHandler post
        // is dropped, so delayed steps queued by the animations never run. The loop is then
        // soft-released. Otherwise the loop only pauses.
        if (isRemoving()) {
            dragLayer.setClipChildren(true);
            if (GameUtils.isVideoSupported()) {
                ViewCompat.setClipBounds(dragLayer, new Rect(0, 0, GameUtils.longSide, GameUtils.shortSide));
            }
            uiHandler.removeCallbacksAndMessages(null);
            animationScheduler.handleCommand(LoopCommand.STOP_AND_SOFT_RELEASE, lifecycleTracker);
        } else {
            animationScheduler.handleCommand(LoopCommand.PAUSE, lifecycleTracker);
        }

        if (doorSound != null) {
            doorSound.pause();
        }

        // autoPause pauses every active pool stream, and onStateRestored calls autoResume to
        // continue them. The door clip and the pool are paused whether or not the fragment is
        // being removed.
        soundPool.autoPause();

        if (currentGhost != null) {
            currentGhost.pauseSound();
        }


    }

    @Override
    public View getContentView() {
        return dragLayer;
    }

    /**
     * Only feeds the state machine; the loop and sounds are restarted in onStateRestored.
     */
    @Override
    public void onResume() {
        super.onResume();

        lifecycleTracker.handleState(ResumeStateMachine.ResumeState.onresume_running);
    }


    /**
     * Nothing is saved, so a recreated fragment rebuilds the puzzle from step 0 in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

    /**
     * The overlayAdded check keeps this from touching overlayView on devices where it was never
     * created.
     */
    @Override
    public void onProgress(double t) {
        if (overlayAdded && !GameUtils.isAudioSupported()) {
            overlayView.invalidate();
        }
    }

    @Override
    public void onResumeLoop(GameLoop gameLoop) {

    }

    /**
     * Handles a finished drop from the drag controller or the intro runnables. The item is
     * disabled and the drop target hidden. A placed image is inserted after the target in child
     * order, using the target's bounds, with a tap handler that replays the sound. Then either the
     * puzzle ends or the next step is revealed. With 3 draggables, the first two drops reveal
     * steps 1 and 2, and the third makes placedCount 3 and calls finishPuzzle.
     */
    @Override
    public void onPieceDropped(DragItem item, DropInfo dropInfo) {
        item.setDraggable(false);
        placedCount++;
        // dropSounds holds puzzleLayout.getSounds() and is indexed by drop target. The same sound
        // plays again when the placed view is tapped.
        final int sound = dropSounds[dropInfo.index];
        // pieceViews and dropSounds share the target index, so a drop always hides and sounds the
        // target it landed on.
        final View pieceView = pieceViews.get(dropInfo.index);
        pieceView.setAlpha(0);

        Log.d("ghost", "onDrop: piece index " + dropInfo.index);

        GameImageViewInterpolated pieceMedium = new GameImageViewInterpolated(getContext());

        // The placed image is drawn from placedImages, which holds puzzleLayout.getFrames(). It
        // takes exactly the drop target bounds computed in createPieceViews.
        Drawable mediumPiece = GameUtils.getCachedDrawable(getResources(), placedImages[dropInfo.index]);
        GameUtils.setBackgroundDrawable(pieceMedium, mediumPiece);

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dropInfo.bounds.width(), dropInfo.bounds.height(), Gravity.START | Gravity.TOP);

        pieceMedium.setX(dropInfo.bounds.left);
        pieceMedium.setY(dropInfo.bounds.top);

        pieceMedium.setLayoutParams(params);
        // Inserting the placed image after the hidden target keeps it at the target's place in the
        // layer's child order.
        GameUtils.addViewAfter(pieceMedium, pieceView, dragLayer);
        if (placedViews == null) {
            placedViews = new ArrayList<>();
        }

        // placedViews grows in drop order, not target order. Fixed positions in it are read later:
        // 1 in createWardrobe and 29 in createBonusGhost.
        placedViews.add(pieceMedium);

        // Tapping a placed image only replays its sound, and the getActivity() check skips even
        // that after detachment.
        pieceMedium.setOnTouchListener(new DragTouchListener() {
            @Override
            public void onTouched(View v, float x, float y) {

                if (getActivity() != null) {
                    soundManager.load(getContext(), sound);
                }

            }
        });

        if (!GameUtils.isAudioSupported()) {
            pieceMedium.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }

        touchController.register(pieceMedium, exitButton, true);

        soundManager.load(getContext(), sound);
        // Only the drop that makes placedCount equal totalPieces skips placeNextStep, because
        // draggables has no entry at index totalPieces.
        if (placedCount == totalPieces) {

            soundManager.load(getContext(), R.raw.sucess6);
            finishPuzzle();

        } else {
            handlePieceIntro(dropInfo.index);
            placeNextStep();

        }

    }

    @Override
    public void onPieceHover(DragItem item, DropInfo dropInfo) {

    }

    @Override
    public void onPieceDragStart(DragItem item) {
    }

    @Override
    public void onTransitionStart(LoopVisitor visitor) {

    }

    @Override
    public void onTransitionEnd(LoopVisitor visitor) {

    }

    @Override
    public void onPieceHoverEnd(DragItem item, DropInfo dropInfo) {

    }

    /**
     * The pickup sound comes from the pool, and the view grows over 200 ms to the scale
     * createDraggablePieces computed for the item. A view whose reference returns null gets
     * neither.
     */
    @Override
    public void onPiecePickedUp(DragItem item) {
        View draggable = item.getViewReference().get();
        if (draggable != null) {

            GameUtils.playSound(soundPool, soundIds.get(R.raw.pickup_1));
            draggable.animate().scaleX(item.getScaleX()).scaleY(item.getScaleY()).setDuration(200).start();
        }

    }

    /**
     * Focus changes are forwarded as two distinct states alongside the pause and resume states.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            lifecycleTracker.handleState(ResumeStateMachine.ResumeState.onWindowFocusChangedFocused);
        } else {
            lifecycleTracker.handleState(ResumeStateMachine.ResumeState.onWindowFocusChangedNotFocused);
        }

    }

    @Override
    public void onStep() {

    }

    @Override
    public void onTransitionResume(LoopVisitor visitor) {

    }

    /**
     * This mirrors onPause: it restarts the loop and resumes the pool, the door clip and the current
     * ghost's sound.
     */
    @Override
    public void onStateRestored() {
        animationScheduler.handleCommand(LoopCommand.START, lifecycleTracker);

        soundPool.autoResume();
        if (doorSound != null) {
            doorSound.resume();
        }
        if (currentGhost != null) {
            currentGhost.resumeSound();
        }


    }

    @Override
    public void onTransitionCancel(LoopVisitor visitor) {

    }

    @Override
    public void onTransitionProgress(LoopVisitor visitor, int groupId, GameImageViewInterpolated.FrameInfo frame) {

    }

    @Override
    public void onTransitionPause(LoopVisitor visitor) {

    }

    @Override
    public void onLoopStopped(GameLoop gameLoop) {

    }

    @Override
    public void onTransitionReady(LoopVisitor visitor) {

    }

    /**
     * NONE is added in GameStateTracker's constructor and never removed, so it is always in the
     * active set. Every allowed set includes it; otherwise none could match.
     */
    private enum InteractionState {

        DARKNESS, DARKNESS_CAN_CLICK, WARDROBE_CLICK, GHOST_CLICKED, NONE
    }

    /**
     * Gates every bonus-scene tap: a tap is honoured only when interactive is true and the whole
     * active set is contained in the tapped view's allowed set. After openWardrobe the set is
     * {NONE, WARDROBE_CLICK}, so only ghosts match. Tapping the ghost adds GHOST_CLICKED, and then
     * nothing matches until flyAwayAndHide removes both states.
     */
    private class GameStateTracker {

        private final EnumSet<InteractionState> allowedForBonus;
        private final EnumSet<InteractionState> allowedForWardrobe;
        private final EnumSet<InteractionState> allowedForDarkness;
        private final EnumSet<InteractionState> allowedForGhost;
        /**
         * Starts false until finishPuzzle's delayed step sets it true.
         */
        private final AtomicBoolean interactive;

        private Set<InteractionState> activeStates;

        GameStateTracker() {
            allowedForBonus = EnumSet.of(InteractionState.NONE);
            allowedForWardrobe = EnumSet.of(InteractionState.NONE);
            allowedForDarkness = EnumSet.of(InteractionState.NONE, InteractionState.DARKNESS_CAN_CLICK);
            allowedForGhost = EnumSet.of(InteractionState.NONE, InteractionState.WARDROBE_CLICK);
            activeStates = new HashSet<InteractionState>();
            activeStates.add(InteractionState.NONE);
            interactive = new AtomicBoolean(false);

        }

        synchronized void addState(InteractionState state) {
            Log.d("ghost", "addState: " + state);
            activeStates.add(state);
        }

        //is current active states contained in the given enumset?
        synchronized boolean matchesStates(EnumSet<InteractionState> allowed) {
            // The whole active set must fit: {NONE} fits every allowed set, while {NONE, DARKNESS}
            // fits none.
            return allowed.containsAll(activeStates);
        }

        public synchronized boolean isInteractive() {
            return interactive.get();
        }

        /**
         * Identity checks come first; any other GhostView falls under allowedForGhost, and an
         * unrecognised view is refused.
         */
        synchronized boolean canTouch(View v) {

            if (v == bonusGhost) {
                return matchesStates(allowedForBonus);
            } else if (v == darknessGhost) {
                return matchesStates(allowedForDarkness);
            } else if (v == wardrobe) {
                return matchesStates(allowedForWardrobe);
            } else if (v instanceof GhostView) {
                return matchesStates(allowedForGhost);
            }

            return false;
        }

        /**
         * Dispatches a tap to the matching action; a refused tap does nothing. Java monitors are
         * reentrant, so the actions can call addState and removeState on this tracker while its
         * lock is held.
         */
        synchronized void handleClick(View v) {

            if (!isInteractive()) {
                return;
            }

            if (v == bonusGhost && canTouch(v)) {
                showDarkness();
            } else if (v == darknessGhost && canTouch(v)) {
                hideDarkness();
            } else if (v == wardrobe && canTouch(v)) {
                openWardrobe();
            } else if (v instanceof GhostView && canTouch(v)) {
                // GHOST_CLICKED is added before scare starts, so a second tap on the same ghost no
                // longer matches allowedForGhost.
                addState(InteractionState.GHOST_CLICKED);
                ((GhostView) v).scare();
            }
        }

        public synchronized void release() {

        }

        synchronized void removeState(InteractionState state) {
            Log.d("ghost", "removeState: " + state);
            activeStates.remove(state);
        }

        synchronized void setInteractive(boolean interactive) {
            this.interactive.set(interactive);
        }
    }

    /**
     * Shows either the shaking loop (model 0) or the open image (model 1), in the order
     * createWardrobe passed them to setModels.
     */
    private class WardrobeView extends GameImageViewInterpolated {
        public WardrobeView(Context context) {
            super(context);
        }

        void showOpen() {

            setCurrentModelInUse(1);
        }

        void showClosed() {

            setCurrentModelInUse(0);
        }
    }

    /**
     * Common behaviour of the ghosts that come out of the wardrobe. A subclass's setup chooses
     * frames, frame rates and sound, and places the view relative to the wardrobe. It attaches the
     * view hidden and registers it with register(..., false). Each subclass's enter ends in
     * moveToCenter, which enables touch. A tap leads through the tracker to scare and then
     * flyAwayAndHide, which removes the ghost and closes the wardrobe.
     */
    private abstract class GhostView extends GameImageViewInterpolated {
        int idleFrames[];
        int scareFrames[];
        int idleFps;
        int scareFps;
        /**
         * soundResId is chosen in setup and played when the entrance starts, and soundId is the id
         * that play returns, used to pause, resume and fade it. MonsterGhostView sets neither and
         * uses its own SoundClip.
         */
        int soundResId;
        int soundId;
        /**
         * Id of the scare sound loaded in scare; flyAwayAndHide fades it out over 400.
         */
        private int scareSoundId;

        /**
         * setup() runs inside this constructor, before a subclass's own field initializers. A
         * subclass field with an initializer would overwrite what setup() assigned. monsterSound
         * has no initializer, so its value from setup() survives, while lastAnimFrame and
         * soundStopped are set again afterwards. scareSoundId is assigned only after setup(), so
         * setup() must not read it.
         */
        public GhostView(Context context) {
            super(context);
            setup();
            scareSoundId = -1;
        }

        /**
         * Second half of the scare. The scare sound fades over 400 while the ghost slides right
         * and fades to alpha 0 in 500 ms. The ghost is then removed from the loop, the touch
         * controller and the layer, and the wardrobe closes. 800 ms later the wardrobe shakes
         * again, the door clip restarts, and GHOST_CLICKED and WARDROBE_CLICK are removed so the
         * wardrobe can be opened again.
         */
        private void flyAwayAndHide() {
            soundManager.fadeAndRemove(scareSoundId, 400);
            Animator ghostHideAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    this,
                    PropertyValuesHolder.ofFloat("translationX", getX() + GameUtils.scaleByLongSideInt(100))
                    , PropertyValuesHolder.ofFloat("alpha", 0));

            ghostHideAnimator.setDuration(500);
            ghostHideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (getActivity() != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    animationScheduler.removeVisitor(GhostView.this);
                                    touchController.unregister(GhostView.this);
                                    dragLayer.removeView(GhostView.this);
                                    wardrobe.showClosed();
                                    doorImage.setAlpha(0);

                                    uiHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getActivity() != null) {
                                                wardrobe.getCurrentModel().setActive(true);
                                                if (doorSound != null) {
                                                    doorSound.restart();
                                                    // restart starts the clip even while the fragment is
                                                    // paused, so it is paused again to match onPause.
                                                    if (lifecycleTracker.isPaused()) {
                                                        doorSound.pause();
                                                    }
                                                }
                                                stateTracker.removeState(InteractionState.GHOST_CLICKED);
                                                stateTracker.removeState(InteractionState.WARDROBE_CLICK);
                                            }
                                        }
                                    }, 800);

                                }
                            }
                        });
                    }
                }
            });

            ghostHideAnimator.start();


        }

        /**
         * Only the length of frames matters: the result is 0, 1, ..., length-1. Six scare bitmaps
         * give frame ids 0 to 5, and repeated resources in idleFrames play as listed.
         */
        int[] buildFrameOrder(int[] frames) {
            int length = frames.length;
            int frameOrder[] = new int[length];
            for (int i = 0; i < length; i++) {
                frameOrder[i] = i;
            }

            return frameOrder;
        }

        public abstract void enter();

        /**
         * First half of the scare, reached from handleClick. The idle sound fades over 700 and the
         * scare sound starts. Over 900 ms the ghost spins right, slides left by 55 scaled units
         * and returns to scale 1 while the wardrobe shows open. When that ends flyAwayAndHide is
         * posted, so the wardrobe is tappable again roughly 900 + 500 + 800 = 2200 ms after the
         * tap.
         */
        public void scare() {

            fadeOutSound();
            scareSoundId = soundManager.load(getContext(), R.raw.object_in_air);
            PropertyValuesHolder pathByX = PropertyValuesHolder.ofFloat("translationX", getX() - GameUtils.scaleByLongSideInt(55));
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1);

            getCurrentModel().startRotation(RotatingSprite.RotationAnimator.Direction.RIGHT, 15);

            wardrobe.showOpen();
            doorImage.setAlpha(1);

            Animator scareAnimator = ObjectAnimator.ofPropertyValuesHolder(this, pathByX, scaleX, scaleY);
            scareAnimator.setDuration(900);
            scareAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    if (getActivity() != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                flyAwayAndHide();
                            }
                        });
                    }


                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // The door image comes to the front 1000 ms after the start, just after the
                    // 900 ms slide has ended.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doorImage.bringToFront();

                            dragLayer.invalidate();
                        }
                    }, 1000);

                }
            });

            scareAnimator.start();

            getCurrentModel().setRotatorRunning(true);
        }

        /**
         * Adds a looping scare model over scareFrames at scareFps. In this file only
         * FlyingGhostView.flyOff uses it, and it then calls getCurrentModel().setActive(true).
         */
        public void switchToScareAnimation() {

            RotatingSprite scareSprite = new RotatingSprite(2, true);
            scareSprite.setBitmapIds(scareFrames);
            scareSprite.setIndex(0);
            scareSprite.setLoaded(true);
            scareSprite.setFrameIds(buildFrameOrder(scareFrames));
            scareSprite.setFrameRate(scareFps);
            addModel(scareSprite);

        }

        /**
         * Adds the idle model over idleFrames at idleFps. Every setup calls it after choosing
         * frames and rates, so the model exists before enter runs.
         */
        public void switchToIdleAnimation() {

            RotatingSprite idleSprite = new RotatingSprite(1, true);
            idleSprite.setBitmapIds(idleFrames);
            idleSprite.setIndex(0);
            idleSprite.setLoaded(true);
            idleSprite.setFrameIds(buildFrameOrder(idleFrames));
            idleSprite.setFrameRate(idleFps);
            addModel(idleSprite);

        }

        protected abstract void setup();

        /**
         * Targets translationX = longSide/2 - width/2 (540 for a long side of 1280 and a width of
         * 200) and the matching translationY, while scaling to scaleTo. The default pivot is the
         * view's centre, so the scale keeps that point fixed. 500 ms after the animation ends,
         * touch is enabled, with 200 units of padding on each side when isAudioSupported() is
         * false.
         */
        public void moveToCenter(float scaleTo, int duration) {

            PropertyValuesHolder centerX = PropertyValuesHolder.ofFloat("translationX", GameUtils.longSide / 2.0f - getWidth() / 2.0f);
            PropertyValuesHolder centerY = PropertyValuesHolder.ofFloat("translationY", GameUtils.shortSide / 2.0f - getHeight() / 2.0f);
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", scaleTo);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", scaleTo);
            Animator moveToCenter = ObjectAnimator.ofPropertyValuesHolder(this, centerX, centerY, scaleX, scaleY);
            moveToCenter.setDuration(duration);
            moveToCenter.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!GameUtils.isAudioSupported()) {
                                int paddingX = GameUtils.scaleByLongSideInt(200);
                                int paddingY = GameUtils.scaleByShortSide(200);
                                setTag(R.integer.TOUCH_PADDING, new Rect(paddingX, paddingY, paddingX, paddingY));
                                setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
                            }
                            touchController.setTouchEnabled(GhostView.this, true);
                        }
                    }, 500);

                }
            });

            moveToCenter.start();


        }

        /**
         * pauseSound, resumeSound and fadeOutSound act on soundId through soundManager;
         * MonsterGhostView overrides all three for its SoundClip.
         */
        synchronized void pauseSound() {

            soundManager.pause(soundId);
        }

        synchronized void resumeSound() {

            soundManager.resume(soundId);
        }

        synchronized void fadeOutSound() {
            soundManager.fadeAndRemove(soundId, 700);


        }

        void setScareFrames(int... scareFrames) {
            this.scareFrames = scareFrames;
        }

        void setIdleFrames(int... idleFrames) {
            this.idleFrames = idleFrames;
        }
    }

    /**
     * Drifts out of the wardrobe, flies off up and to the right, switches to its scare frames,
     * then grows to 2.2 in the centre.
     */
    private class FlyingGhostView extends GhostView {

        public FlyingGhostView(Context context) {
            super(context);
        }

        /**
         * Moves 200 scaled units right and 200 up over 600 ms, then posts the switch to the scare
         * model and moveToCenter(2.2, 800).
         */
        private void flyOff() {

            PropertyValuesHolder pathByX = PropertyValuesHolder.ofFloat("translationX", getX() + GameUtils.scaleByLongSideInt(200));
            PropertyValuesHolder pathByY = PropertyValuesHolder.ofFloat("translationY", getY() - GameUtils.scaleByShortSide(200));

            Animator flyAway = ObjectAnimator.ofPropertyValuesHolder(this, pathByX, pathByY);

            flyAway.setDuration(600);
            flyAway.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (getActivity() != null) {

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    switchToScareAnimation();
                                    getCurrentModel().setActive(true);
                                    moveToCenter(2.2f, 800);
                                }
                            }
                        });
                    }
                }
            });

            flyAway.start();
        }

        /**
         * After a 500 ms delay the ghost slides 28 left and 28 down while fading from 0 to 1 over
         * 300 ms, and its sound starts with the animation. At the end it is brought to the front,
         * the wardrobe shows closed and flyOff is posted.
         */
        @Override
        public void enter() {
            PropertyValuesHolder pathByX = PropertyValuesHolder.ofFloat("translationX", getX() - GameUtils.scaleByLongSideInt(28));
            PropertyValuesHolder pathByY = PropertyValuesHolder.ofFloat("translationY", getY() + GameUtils.scaleByShortSide(28));
            Animator pathAnimator = ObjectAnimator.ofPropertyValuesHolder(this, pathByX, pathByY, PropertyValuesHolder.ofFloat("alpha", 0, 1));
            pathAnimator.setDuration(300);
            pathAnimator.setStartDelay(500);
            pathAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    soundId = getOuter().soundManager.play(getContext(), soundResId);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    bringToFront();
                    dragLayer.invalidate();
                    wardrobe.showClosed();
                    doorImage.setAlpha(0);
                    if (getActivity() != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    flyOff();
                                }
                            }
                        });
                    }


                }
            });
            pathAnimator.start();

        }

        /**
         * Half the layout size of the ghost00_0 bitmap, centred on the wardrobe and shifted 40
         * scaled units left. It is inserted next to the wardrobe with addViewAfter, and enter
         * later brings it to the front.
         */
        @Override
        protected void setup() {
            setIdleFrames(R.drawable.ghost00_0, R.drawable.ghost00_1);

            GameUtils.setLayoutAndGetWidth(getResources(), this, idleFrames[0]);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();

            params.width = (int) (params.width / 2.0f);
            params.height = (int) (params.height / 2.0f);

            this.setLayoutParams(params);

            soundResId = R.raw.funnyghost2_audiosparx_real;

            GameUtils.centerOn(this, wardrobe);
            setX(getX() - GameUtils.scaleByLongSideInt(40));

            setScareFrames(R.drawable.ghost00_2, R.drawable.ghost00_3
                    , R.drawable.ghost00_4, R.drawable.ghost00_5
                    , R.drawable.ghost00_4, R.drawable.ghost00_5);

            idleFps = 16;
            scareFps = 16;
            switchToIdleAnimation();

            GameUtils.addViewAfter(this, wardrobe, dragLayer);

            getCurrentModel().setActive(true);
            animationScheduler.addVisitor(this);
            setAlpha(0);
            setOnTouchListener(new DragTouchListener() {


                @Override
                public void onTouched(View v, float x, float y) {
                    stateTracker.handleClick(FlyingGhostView.this);
                }
            });

            touchController.register(this, false);
        }

        /**
         * Gives the animator listeners an explicit path to the fragment's soundManager.
         */
        final GhostPuzzleFragment getOuter() {
            return GhostPuzzleFragment.this;
        }
    }

    /**
     * Slides 108 scaled units left while fading in, then goes straight to moveToCenter(2.2, 600).
     */
    private class PacingGhostView extends GhostView {

        public PacingGhostView(Context context) {
            super(context);
        }

        @Override
        public void enter() {


            PropertyValuesHolder pathByX = PropertyValuesHolder.ofFloat("translationX", getX() - GameUtils.scaleByLongSideInt(108));
            Animator pathAnimator = ObjectAnimator.ofPropertyValuesHolder(this, pathByX, PropertyValuesHolder.ofFloat("alpha", 0, 1));
            pathAnimator.setDuration(300);
            pathAnimator.setStartDelay(500);
            pathAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);

                    soundId = getOuter().soundManager.play(getContext(), soundResId);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    bringToFront();
                    dragLayer.invalidate();
                    wardrobe.showClosed();
                    doorImage.setAlpha(0);
                    if (getActivity() != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    moveToCenter(2.2f, 600);
                                }
                            }
                        });
                    }


                }
            });
            pathAnimator.start();

        }

        /**
         * Ten idle entries alternate ghost01_0 with ghost01_1 or ghost01_3. The view is half the
         * first bitmap's layout size and sits 40 scaled units right of the wardrobe centre.
         */
        @Override
        protected void setup() {

            setIdleFrames(R.drawable.ghost01_0, R.drawable.ghost01_1, R.drawable.ghost01_0, R.drawable.ghost01_3, R.drawable.ghost01_0, R.drawable.ghost01_3, R.drawable.ghost01_0, R.drawable.ghost01_3, R.drawable.ghost01_0, R.drawable.ghost01_3);
            GameUtils.setLayoutAndGetWidth(getResources(), this, idleFrames[0]);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();

            params.width = (int) (params.width / 2.0f);
            params.height = (int) (params.height / 2.0f);

            this.setLayoutParams(params);

            soundResId = R.raw.ghost1_pond5_real;

            GameUtils.centerOn(this, wardrobe);
            setX(getX() + GameUtils.scaleByLongSideInt(40));
            scareFps = 15;
            idleFps = 15;
            switchToIdleAnimation();

            GameUtils.addViewAfter(this, wardrobe, dragLayer);
            getCurrentModel().setActive(true);
            animationScheduler.addVisitor(this);
            setAlpha(0);
            setOnTouchListener(new DragTouchListener() {


                @Override
                public void onTouched(View v, float x, float y) {
                    stateTracker.handleClick(PacingGhostView.this);
                }
            });

            touchController.register(this, false);

        }

        final GhostPuzzleFragment getOuter() {
            return GhostPuzzleFragment.this;
        }
    }

    /**
     * Shows itself at once and shoots left, then turns 90 degrees. It crosses from the left at
     * double size, settles upright at normal size, and finally moves to the centre.
     */
    private class SpinningGhostView extends GhostView {

        public SpinningGhostView(Context context) {
            super(context);
        }

        /**
         * At scale 2, x is set to minus two widths, then translationX animates to two widths over
         * 2900 ms after a 500 ms delay. With a width of 100, x starts at -200 and translationX
         * ends at 200.
         */
        private void flyInFromLeft() {

            setX(getLayoutParams().width * -2);
            setScaleX(2.0f);
            setScaleY(2.0f);
            PropertyValuesHolder pathByX = PropertyValuesHolder.ofFloat("translationX", getLayoutParams().width * 2);

            Animator flyOver = ObjectAnimator.ofPropertyValuesHolder(this, pathByX);

            flyOver.setDuration(2900);
            flyOver.setStartDelay(500);

            flyOver.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    if (getActivity() != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    settleCenter();
                                }
                            }
                        });
                    }


                }
            });

            flyOver.start();
        }

        /**
         * Brings translationX to longSide/2 - width/2, rotation to 0 and scale back to 1 in 600
         * ms, then calls moveToCenter(2.2, 800).
         */
        private void settleCenter() {

            PropertyValuesHolder pathByX = PropertyValuesHolder.ofFloat("translationX", GameUtils.longSide / 2.0f - getLayoutParams().width / 2.0f);
            PropertyValuesHolder rotation = PropertyValuesHolder.ofFloat("rotation", 0.0f);
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1);
            Animator settleAnimator = ObjectAnimator.ofPropertyValuesHolder(this, pathByX, rotation, scaleX, scaleY);
            settleAnimator.setDuration(600);
            settleAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (getActivity() != null) {

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {

                                    moveToCenter(2.2f, 800);
                                }
                            }
                        });
                    }
                }
            });

            settleAnimator.start();
        }


        /**
         * Unlike the other ghosts it is visible from the start. The first move sets translationX
         * to minus three widths in 300 ms after a 500 ms delay, so -300 for a width of 100.
         */
        @Override
        public void enter() {
            setAlpha(1);
            PropertyValuesHolder pathByX = PropertyValuesHolder.ofFloat("translationX", getLayoutParams().width * -3);

            Animator pathAnimator = ObjectAnimator.ofPropertyValuesHolder(this, pathByX);

            pathAnimator.setDuration(300);
            pathAnimator.setStartDelay(500);

            pathAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    bringToFront();
                    dragLayer.invalidate();
                    wardrobe.showClosed();
                    doorImage.setAlpha(0);
                    setRotation(90.0f);
                    if (getActivity() != null) {
                        uiHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    flyInFromLeft();
                                }
                            }
                        });
                    }


                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    soundId = getOuter().soundManager.play(getContext(), soundResId);
                }
            });

            pathAnimator.start();

        }

        @Override
        protected void setup() {

            setIdleFrames(R.drawable.ghost02_0, R.drawable.ghost02_1, R.drawable.ghost02_2, R.drawable.ghost02_3, R.drawable.ghost02_4, R.drawable.ghost02_5);
            GameUtils.setLayoutAndGetWidth(getResources(), this, idleFrames[0]);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();

            params.width = (int) (params.width / 2.0f);
            params.height = (int) (params.height / 2.0f);

            this.setLayoutParams(params);

            soundResId = R.raw.ghost_laughter_pond5_real;

            GameUtils.centerOn(this, wardrobe);
            setX(getX() + GameUtils.scaleByLongSideInt(40));
            scareFps = 16;
            idleFps = 16;
            switchToIdleAnimation();

            GameUtils.addViewAfter(this, wardrobe, dragLayer);

            getCurrentModel().setActive(true);
            animationScheduler.addVisitor(this);
            setAlpha(0);
            setOnTouchListener(new DragTouchListener() {


                @Override
                public void onTouched(View v, float x, float y) {
                    stateTracker.handleClick(SpinningGhostView.this);
                }
            });

            touchController.register(this, false);
        }

        final GhostPuzzleFragment getOuter() {
            return GhostPuzzleFragment.this;
        }
    }

    /**
     * Spins while entering, jumps up and to the right, stops spinning and centres at scale 2.0.
     */
    private class HoppingGhostView extends GhostView {

        public HoppingGhostView(Context context) {
            super(context);
        }

        /**
         * Moves 300 right and 140 up in 500 ms. At the end it posts stopping the rotator,
         * resetting rotation and moveToCenter(2.0, 500).
         */
        private void flyUpRight() {

            PropertyValuesHolder pathByX = PropertyValuesHolder.ofFloat("translationX", getX() + GameUtils.scaleByLongSideInt(300));
            PropertyValuesHolder pathByY = PropertyValuesHolder.ofFloat("translationY", getY() - GameUtils.scaleByShortSide(140));
            Animator flyUpAnimator = ObjectAnimator.ofPropertyValuesHolder(this, pathByX, pathByY);

            flyUpAnimator.setDuration(500);
            flyUpAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (getActivity() != null) {

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    getCurrentModel().setRotatorRunning(false);
                                    setRotation(0);
                                    moveToCenter(2.0f, 500);
                                }
                            }
                        });
                    }
                }


            });

            flyUpAnimator.start();
        }


        /**
         * Rotation starts before the entrance. Alpha animates from its current 0 to 1 because only
         * the end value is given.
         */
        @Override
        public void enter() {

            getCurrentModel().startRotation(RotatingSprite.RotationAnimator.Direction.RIGHT, 15);
            getCurrentModel().setRotatorRunning(true);
            PropertyValuesHolder pathByX = PropertyValuesHolder.ofFloat("translationX", getX() - GameUtils.scaleByLongSideInt(140));
            PropertyValuesHolder pathByY = PropertyValuesHolder.ofFloat("translationY", getY() + GameUtils.scaleByShortSide(40));

            Animator pathAnimator = ObjectAnimator.ofPropertyValuesHolder(this, pathByX, pathByY, PropertyValuesHolder.ofFloat("alpha", 1));


            pathAnimator.setDuration(300);
            pathAnimator.setStartDelay(500);
            pathAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    bringToFront();
                    dragLayer.invalidate();
                    wardrobe.showClosed();
                    doorImage.setAlpha(0);

                    if (getActivity() != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    flyUpRight();
                                }
                            }
                        });
                    }

                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (getActivity() != null) {
                        soundId = getOuter().soundManager.play(getContext(), soundResId);
                    }
                }
            });
            pathAnimator.start();

        }

        @Override
        protected void setup() {

            setIdleFrames(R.drawable.ghost03_1, R.drawable.ghost03_2, R.drawable.ghost03_3);
            GameUtils.setLayoutAndGetWidth(getResources(), this, idleFrames[0]);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();

            params.width = (int) (params.width / 2.0f);
            params.height = (int) (params.height / 2.0f);

            this.setLayoutParams(params);

            soundResId = R.raw.baby_pond5;


            GameUtils.centerOn(this, wardrobe);
            setX(getX() + GameUtils.scaleByLongSideInt(40));
            scareFps = 16;
            idleFps = 16;
            switchToIdleAnimation();

            GameUtils.addViewAfter(this, wardrobe, dragLayer);

            getCurrentModel().setActive(true);
            animationScheduler.addVisitor(this);
            setAlpha(0);
            setOnTouchListener(new DragTouchListener() {


                @Override
                public void onTouched(View v, float x, float y) {
                    stateTracker.handleClick(HoppingGhostView.this);
                }
            });

            touchController.register(this, false);
        }


        final GhostPuzzleFragment getOuter() {
            return GhostPuzzleFragment.this;
        }
    }

    /**
     * Enters, then sways right, back up-left and forward before centring.
     */
    private class SwayingGhostView extends GhostView {

        public SwayingGhostView(Context context) {
            super(context);

        }

        /**
         * Each sway lasts 600 ms and posts the next when it ends. Counting the 500 ms delay and
         * the 300 ms entrance, moveToCenter(2.2, 300) finishes about 500 + 300 + 3 × 600 + 300 =
         * 2900 ms after enter, and touch is enabled 500 ms later.
         */
        private void swayRight() {


            PropertyValuesHolder pathByX = PropertyValuesHolder.ofFloat("translationX", getX() + GameUtils.scaleByLongSideInt(100));
            Animator swayRight = ObjectAnimator.ofPropertyValuesHolder(this, pathByX);

            swayRight.setDuration(600);

            swayRight.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (getActivity() != null) {

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    swayBack();
                                }
                            }
                        });
                    }
                }
            });

            swayRight.start();

        }


        private void swayBack() {

            PropertyValuesHolder pathByX = PropertyValuesHolder.ofFloat("translationX", getX() - GameUtils.scaleByLongSideInt(100));
            PropertyValuesHolder pathByY = PropertyValuesHolder.ofFloat("translationY", getY() - GameUtils.scaleByShortSide(100));
            Animator swayBackAnimator = ObjectAnimator.ofPropertyValuesHolder(this, pathByX, pathByY);

            swayBackAnimator.setDuration(600);
            swayBackAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (getActivity() != null) {

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    swayForward();
                                }
                            }
                        });
                    }
                }
            });

            swayBackAnimator.start();


        }


        private void swayForward() {

            PropertyValuesHolder pathByX = PropertyValuesHolder.ofFloat("translationX", getX() + GameUtils.scaleByLongSideInt(300));
            Animator swayForwardAnimator = ObjectAnimator.ofPropertyValuesHolder(this, pathByX);

            swayForwardAnimator.setDuration(600);
            swayForwardAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (getActivity() != null) {

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {

                                    moveToCenter(2.2f, 300);
                                }
                            }
                        });
                    }
                }
            });

            swayForwardAnimator.start();


        }


        @Override
        public void enter() {

            PropertyValuesHolder pathByX = PropertyValuesHolder.ofFloat("translationX", getX() - GameUtils.scaleByLongSideInt(100));
            PropertyValuesHolder pathByY = PropertyValuesHolder.ofFloat("translationY", getY() + GameUtils.scaleByShortSide(40));

            Animator pathAnimator = ObjectAnimator.ofPropertyValuesHolder(this, pathByX, pathByY, PropertyValuesHolder.ofFloat("alpha", 1));

            pathAnimator.setDuration(300);
            pathAnimator.setStartDelay(500);
            pathAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    bringToFront();
                    dragLayer.invalidate();
                    wardrobe.showClosed();
                    doorImage.setAlpha(0);

                    if (getActivity() != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    swayRight();
                                }
                            }
                        });
                    }

                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (getActivity() != null) {
                        soundId = getOuter().soundManager.play(getContext(), soundResId);
                    }

                }
            });
            pathAnimator.start();


        }

        @Override
        protected void setup() {
            setIdleFrames(R.drawable.ghost04_1, R.drawable.ghost04_2, R.drawable.ghost04_3);
            GameUtils.setLayoutAndGetWidth(getResources(), this, idleFrames[0]);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();

            params.width = (int) (params.width / 2.0f);
            params.height = (int) (params.height / 2.0f);

            this.setLayoutParams(params);

            soundResId = R.raw.funnyghost2_audiosparx_real;

            GameUtils.centerOn(this, wardrobe);
            setX(getX() + GameUtils.scaleByLongSideInt(40));

            scareFps = 16;
            idleFps = 16;
            switchToIdleAnimation();

            GameUtils.addViewAfter(this, wardrobe, dragLayer);

            getCurrentModel().setActive(true);
            animationScheduler.addVisitor(this);
            setAlpha(0);
            setOnTouchListener(new DragTouchListener() {


                @Override
                public void onTouched(View v, float x, float y) {
                    stateTracker.handleClick(SwayingGhostView.this);
                }
            });

            touchController.register(this, false);

        }

        final GhostPuzzleFragment getOuter() {
            return GhostPuzzleFragment.this;
        }

    }

    /**
     * Walks out slowly at frame rate 7 with a looping creature clip that restarts whenever its
     * idle cycle returns to frame 0. It plays sound through its own SoundClip instead of
     * soundManager.
     */
    private class MonsterGhostView extends GhostView {

        /**
         * -1 before the first tick, so the first frame 0 that is seen counts as a change.
         */
        private int lastAnimFrame = -1;
        /**
         * Set by fadeOutSound when the ghost is scared, which stops any further restarts.
         */
        private boolean soundStopped = false;
        private SoundClip monsterSound;

        public MonsterGhostView(Context context) {
            super(context);
        }

        /**
         * No sound starts here: the model is activated when the slide begins, and the clip is
         * started from onTick.
         */
        @Override
        public void enter() {


            PropertyValuesHolder pathByX = PropertyValuesHolder.ofFloat("translationX", getX() - GameUtils.scaleByLongSideInt(100));
            PropertyValuesHolder pathByY = PropertyValuesHolder.ofFloat("translationY", getY() + GameUtils.scaleByShortSide(15));
            Animator pathAnimator = ObjectAnimator.ofPropertyValuesHolder(this, pathByX, pathByY, PropertyValuesHolder.ofFloat("alpha", 1));
            pathAnimator.setDuration(300);
            pathAnimator.setStartDelay(500);
            pathAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    bringToFront();
                    dragLayer.invalidate();
                    wardrobe.showClosed();
                    doorImage.setAlpha(0);
                    if (getActivity() != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {

                                    moveToCenter(2.2f, 600);
                                }
                            }
                        });
                    }

                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (getActivity() != null) {
                        getCurrentModel().setActive(true);
                    }
                }
            });
            pathAnimator.start();

        }

        @Override
        protected void setup() {

            setIdleFrames(R.drawable.monster_0, R.drawable.monster_1, R.drawable.monster_1, R.drawable.monster_2, R.drawable.monster_3, R.drawable.monster_2, R.drawable.monster_3, R.drawable.monster_2, R.drawable.monster_3, R.drawable.monster_3, R.drawable.monster_3, R.drawable.monster_3);
            GameUtils.setLayoutAndGetWidth(getResources(), this, idleFrames[0]);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();

            // Divides the layout by 1.8 rather than 2, so 360 by 270 becomes 200 by 150.
            float scaleFactor = 1.8f;
            params.width = (int) (params.width / scaleFactor);
            params.height = (int) (params.height / scaleFactor);

            this.setLayoutParams(params);

            monsterSound = new SoundClip(getContext(), R.raw.monster_kind_longer_wav, false);

            GameUtils.centerOn(this, wardrobe);
            setX(getX() + GameUtils.scaleByLongSideInt(40));
            scareFps = 7;
            idleFps = 7;
            switchToIdleAnimation();

            GameUtils.addViewAfter(this, wardrobe, dragLayer);

            animationScheduler.addVisitor(this);
            setAlpha(0);
            setOnTouchListener(new DragTouchListener() {
                @Override
                public void onTouched(View v, float x, float y) {
                    stateTracker.handleClick(MonsterGhostView.this);
                }
            });

            touchController.register(this, false);
        }

        @Override
        synchronized void pauseSound() {
            if (monsterSound != null) {
                monsterSound.pause();
            }
        }

        @Override
        synchronized void resumeSound() {
            if (monsterSound != null) {
                monsterSound.resume();
            }
        }

        @Override
        synchronized void fadeOutSound() {
            // soundStopped is set first, so the next onTick cannot restart the clip.
            soundStopped = true;
            if (monsterSound != null) {
                monsterSound.setPan(700);
            }
        }

        /**
         * Stop, rewind and start make each call play the clip from its beginning.
         */
        synchronized void restartSoundUnlessStopped() {
            if (!soundStopped && monsterSound != null) {
                monsterSound.stop();
                monsterSound.rewindIfStopped();
                monsterSound.start();

            }
        }


        /**
         * lastAnimFrame makes the restart fire once per change of getFrameIndex() to 0, not on
         * every tick spent at 0.
         */
        @Override
        public void onTick(float progressRatio) {
            super.onTick(progressRatio);
            RotatingSprite sprite = getCurrentModel();
            if (sprite != null) {
                int animFrame = sprite.getFrameIndex();
                if (lastAnimFrame != animFrame) {
                    if (animFrame == 0) {
                        restartSoundUnlessStopped();
                    }

                    lastAnimFrame = animFrame;
                }
            }

        }

        /**
         * After the base release the ghost's own SoundClip is released as well.
         */
        @Override
        public void onRelease() {
            super.onRelease();
            if (monsterSound != null) {
                monsterSound.release();
            }
        }
    }
}
