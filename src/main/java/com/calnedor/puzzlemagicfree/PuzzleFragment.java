/*
 * Runs a two-stage screen: the player drags pieces one at a time from a tray into hidden drop
 * targets, and once every piece is placed the picture turns into a small driving game with a
 * scrolling road, a car, and jump, horn and gas buttons. onCreateView builds the road, a static
 * background that covers it, the tray, the targets and the draggable slots, and loadNextPiece
 * reveals one slot plus its group of targets after each drop. onPieceDropped swaps each target for
 * its full image and calls startGame on the last drop; startGame adds the jump car and the player
 * car, then after a delay shows the road, removes the pieces and fades in the buttons. During
 * play, GameStateTracker's set of CarState flags decides which taps act, and CarView reacts each
 * frame to where carousel cells 5 and 6 sit. pressGas, onStep and resetGame share the speedLevel,
 * speedLevelAlt and speedB fields and the scaled speeds derived from them.
 */
package com.calnedor.puzzlemagicfree;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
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
import app.engine.GameLoopFactory;
import app.engine.GameLoop;
import app.engine.LoopCommand;
import app.engine.LoopListener;
import app.engine.LoopVisitor;
import app.engine.ScreenType;
import app.engine.SoundClip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The fragment is its own listener for drags and drops, game-loop steps, sprite transitions and
 * resume-state changes, so all of those callbacks read and write the fields declared here.
 */
public class PuzzleFragment extends ActivityFragment implements ResumeStateMachine.StateListener,
        DragListener, DropListener, LoopListener, TransitionListener
{

    /**
     * Scaled starting value of currentSpeed. resetGame and pressGas give the road the negated
     * speed, and addRoad lays out the cells with -CAR_START_SPEED.
     */
    private static final float CAR_START_SPEED = GameUtils.scaleByLongSide(8f);
    /**
     * Scaled starting value of currentSpeedAlt. pressGas stops raising speeds once currentSpeedAlt
     * reaches the scaled 44.
     */
    private static final float CAR_START_SPEED_ALT = GameUtils.scaleByLongSide(7.8f);
    private final float baseScale = 1f;
    /**
     * Screen y that the car's centre must rise above in jump state 10 before the fall (state 11)
     * begins: half the short side less a scaled 20.
     */
    private final int jumpPeakY = GameUtils.shortSide / 2 - GameUtils.scaleByShortSide(20);
    private final float halfScale = 0.5f;
    /**
     * Rotation the gas pointer starts from and returns to in resetGasPointer. rotateGasPointer
     * adds 20 per press while the rotation is at most 500, so from 220 the pointer stops at 520
     * after 15 presses.
     */
    private final int gasAngle = 220;
    private final int minStep = 1;
    /**
     * CarView.initView adds a scaled 96 to this to get the car's starting x.
     */
    private final float carStartX = GameUtils.scaleByLongSideInt(88);
    /**
     * Every delayed task in the class goes through this handler. When the fragment is being
     * removed, onPause drops all of those tasks with removeCallbacksAndMessages.
     */
    private Handler handler = new Handler();

    /**
     * Scaled width of one road tile, set in addRoad. isCell5Away adds it to cell 5's x to find
     * that cell's right edge.
     */
    private int backgroundWidth;
    private GameLoop animationHub;
    private JakeDragLayer dragLayer;

    /**
     * The animated-piece and bee fields are filled by attachPieceSprite when the matching piece
     * lands, and stay null until then. onDestroy removes each non-null one from the game loop.
     */
    private GameImageViewInterpolated animatedPiece5;
    private GameImageViewInterpolated beeSprite1;
    private GameImageViewInterpolated beeSprite2;
    private GameImageViewInterpolated animatedPiece8;
    private GameImageViewInterpolated placedPiece4;
    private GameImageViewInterpolated animatedPiece14;
    private JumpCarView jumpCar;

    /**
     * When true, addPieces drops every slot onto its target by timer, and removePieceSprites also
     * removes each slot's view.
     */
    private boolean animatePieces = false;

    /**
     * Full-image views made in onPieceDropped. addExtraView creates the list on first use, and
     * removePieceSprites and onDestroy walk it.
     */
    private List<GameImageViewInterpolated> extraViews;
    /**
     * Small tray images, one per draggable slot. Their count sets pieceCount.
     */
    private int[] pieceResIds;
    /**
     * Indexed by pieceIndex. Each row lists the drop-target indices that loadNextPiece reveals
     * together with that slot.
     */
    private int[][] pieceGroups;
    /**
     * Road speeds in scaled pixels. pressGas and onStep recompute them from speedLevel and
     * speedLevelAlt through GameUtils.scaleByLongSide.
     */
    private float currentSpeed;
    private float currentSpeedAlt;
    /**
     * Holds the touch registrations for every non-drag tappable view: the menu overlay, bees,
     * buttons, car and placed pieces.
     */
    private GlobalTouchController.TouchPaddingHelper touchController;
    /**
     * Half the difference between the tray's aspect-kept width and its long-side-scaled width.
     * addPuzzleFrame sets it, and every slot's x is reduced by it.
     */
    private int xOffset;
    /**
     * Number of slots. onPieceDropped starts the game when placedCount reaches it.
     */
    private int pieceCount;
    /**
     * onStep picks its branch from these two flags: boosting raises speeds toward fixed targets,
     * and autoMode lowers them back to the reset values. resetGame and onCreateView clear both.
     */
    private boolean boosting;
    private boolean autoMode;
    private float speedLevelAlt;
    /**
     * Changed alongside speedLevel: it gains 3 per accepted gas press and resets to 6.8.
     */
    private float speedB;
    private int placedCount;
    private float speedLevel;
    private ImageView menuButton;
    private ImageView puzzleFrame;
    /**
     * Drag items in pieceResIds order. Slot i is the one loadNextPiece reveals when pieceIndex is
     * i.
     */
    private List<DragItem> pieceSlots;
    /**
     * One view per drop target, with the index matching the DropInfo index. They are created
     * hidden and enter the layer only when loadNextPiece reveals their group.
     */
    private ArrayList<View> pieceViews;
    /**
     * Set in onCreateView when audio is not supported. The fragment's onProgress then invalidates
     * overlayView each frame.
     */
    private boolean needsInvalidate;
    private int[] pieceDrawables;
    private int pieceIndex;
    /**
     * Sound resource per drop index, played when a piece lands and again each time the placed
     * piece is touched.
     */
    private int[] pieceSoundIds;
    private DragController dragController;
    private SoundPool soundPool;
    private ImageView obstacleButton;
    private ImageView hornButton;
    /**
     * Picks which of the two horn sounds plays next. It starts true, so the first press plays
     * car_horn_1_real.
     */
    private boolean hornToggle;
    /**
     * Gas repeat task built in onCreateView. pressGas posts it, and setGasHeld(false) removes it.
     */
    private Runnable delayedCheck;
    private ImageView gasButton;
    private ImageView gasPointer;
    private CarouselLayout road;
    private CarView carView;
    private PuzzleSpriteSet levelData;
    private Point[] pieceGridPoints;
    private ResumeStateMachine lifecycleHelper;
    private SoundClip engineSound;
    private SoundClip underWaterSound;
    private int[] pieceImages;
    private Point[] pieceSizes;
    private Point[] pieceTargets;
    /**
     * Maps a raw resource id to the sample id that SoundPool returned for it in loadSounds.
     */
    private SparseIntArray soundIdMap;
    /**
     * Started in onCreateView and shut down at the end of onDestroy. Most game sounds are played
     * through its load calls.
     */
    private SoundPlayerThread soundPlayer;
    private View overlayView;
    private View[] busButtons;
    private ImageView backgroundView;
    private ImageView menuOverlay;
    /**
     * Created in onCreateView. Every button handler and CarView's per-frame checks read it.
     */
    private GameStateTracker gameState;

    /**
     * Copies currentSpeed onto the road from both onStep branches. It is skipped while the road is
     * null.
     */
    private void applySpeed()
    {
        if(road != null)
        {
            road.scrollSpeed = currentSpeed;
        }
    }

    private void resetGasPointer()
    {
        if(gasPointer != null)
        {
            gasPointer.setRotation(gasAngle);
        }
    }

    /**
     * Restores the baseline speeds used across the class (speedLevel 8, speedLevelAlt 7.8, speedB
     * 6.8 and their scaled forms), and resets the engine, the car and the gas pointer. The null
     * checks let it run from startGame before the car view and engine sound exist, and again from
     * CarView.splash.
     */
    private void resetGame()
    {
        autoMode = false;
        currentSpeed = CAR_START_SPEED;
        boosting = false;
        speedLevel = 8;
        currentSpeedAlt = CAR_START_SPEED_ALT;
        speedLevelAlt = 7.8f;
        speedB = 6.8f;
        if(road != null)
        {
            // The road gets the negated speed, the same sign that pressGas uses.
            road.scrollSpeed = -currentSpeed;
        }
        if(engineSound != null)
        {
            engineSound.setSpeed(1f);
        }
        if(carView != null)
        {
            carView.resetFlags();
        }
        if(jumpCar != null)
        {
            // The jump car's sprite scale tracks speedLevel, here and in pressGas.
            jumpCar.getCurrentModel().setScale(speedLevel);
        }
        resetGasPointer();
    }

    /**
     * Adds a full-screen static image. addRoad runs first in onCreateView, so this image covers
     * the road until startGame removes it.
     */
    private void addBackground()
    {
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(GameUtils.longSide, GameUtils.shortSide, Gravity.TOP | Gravity.START);
        backgroundView = new ImageView(getContext());
        backgroundView.setLayoutParams(layoutParams);
        GameUtils.setScaledBackground(getResources(), backgroundView, R.drawable.iphone_car_background_0_960x640);
        dragLayer.addView(backgroundView);
    }

    /**
     * menuOverlay is the transparent hit area over menuButton, so toggling it turns the menu
     * button on or off.
     */
    private void setMenuEnabled(boolean enable)
    {
        touchController.setTouchEnabled(menuOverlay, enable);
    }

    /**
     * The view the car jumps over. It carries the launch angle and slope, the per-tick shrink used
     * while falling, and a flag that limits the jump wind sound to once per jump; CarView reads
     * all of these.
     */
    private static class JumpCarView extends GameImageViewInterpolated
    {
        public final float launchDegrees = 11.0f;
        /**
         * 11 degrees in radians. launchSlope is its tangent, about 0.194, which onTick multiplies
         * by speedLevel (8 gives about 1.56).
         */
        public final double launchAngle = Math.toRadians(launchDegrees);
        public double launchSlope;
        /**
         * Static phase value. jump sets the jump car's state to it, and CarView.onProgress starts
         * a jump only while the jump car still holds it and the car is in state 0.
         */
        static int jumpPhase = 1;
        public float shrinkStep;
        /**
         * Set to 1 once the wind sound has started in the current jump, and cleared at the jump
         * peak.
         */
        int soundFlag;
        public JumpCarView(Context context)
        {
            super(context);
            launchSlope = Math.tan(launchAngle);
        }
    }

    /**
     * The player's car. It draws through a child view, models, that holds nine sprite groups
     * indexed 0 to 8. It records the running animation or phase in its inherited state value: 0
     * while driving, 6 to 8 in the water branches, 10 and 11 during a jump, and 12 to 15 while
     * one-off animations play.
     */
    private class CarView extends GameImageViewInterpolated
    {
        /**
         * leftBoundary and maxX bound cell 6's x for isNearWaterEdge. All these bounds are in
         * scaled long-side pixels and are compared with carousel cell positions, not with the car.
         */
        final int leftBoundary = GameUtils.scaleByLongSideInt(900);
        /**
         * Group 0's normal frame rate. resetFlags restores it, and trimRotation acts only below
         * it.
         */
        private final int initialFrameRate = 14;

        private final int[] frameBitmapIds = new int[]{
                R.drawable.car_0, R.drawable.car_1, R.drawable.car_2, R.drawable.car_3
        };

        /**
         * Group numbers. setModels receives the sprites in this same order, so
         * models.getModels()[n] is group n.
         */
        private final int modelZeroIndex = 0;
        private final int modelOneIndex = 1;
        private final int modelTwoIndex = 2;
        private final int modelThreeIndex = 3;
        private final int modelFiveIndex = 5;
        private final int modelSixIndex = 6;
        private final int modelSevenIndex = 7;
        private final int modelEightIndex = 8;

        private final int maxX = GameUtils.scaleByLongSideInt(1000);
        /**
         * waterMinX and shallowStartX bound the water zone, and shallowEndX ends the shallow zone.
         * isDeepWater moves each bound inward by a scaled 150.
         */
        private final int waterMinX = GameUtils.scaleByLongSideInt(1100);
        private final int shallowStartX = GameUtils.scaleByLongSideInt(1100);
        private final int shallowEndX = GameUtils.scaleByLongSideInt(1200);
        private int modelFourIndex = 4;

        /**
         * addCarView points this at the same PointF as position.
         */
        public PointF startPoint;
        /**
         * Rotation angles for the two jump phases. onProgress resets them when a jump begins, and
         * onTick changes them each tick.
         */
        private float fallAngle;
        private PointF position;
        private float riseAngle;
        /**
         * Sound id of the jump wind, removed on landing.
         */
        private int jumpSoundId = -1;
        /**
         * Flipped on every trimRotationAlt call. When it is set at the call, group 0 slows by one
         * frame-rate step, so only every other gas press slows it.
         */
        private boolean descending = false;
        /**
         * isDescending reports this flag. trimRotation acts only while it is set and clears it
         * after slowing group 0.
         */
        private boolean flipping = false;
        /**
         * -1 means no water sound is held. playWaterSound loads one only then, and stopWaterSound
         * fades it out and puts -1 back.
         */
        private int waterSoundId = -1;
        GameImageViewInterpolated models;
        /**
         * Resting y from initView. Landing puts the car back here.
         */
        float baseY;

        public CarView(Context context)
        {
            super(context);
        }

        /**
         * Builds the nine sprite groups, wraps them in a child view the size of this car, and
         * reacts to group animation events through a transition listener. It reads this view's
         * layout params, so initView must set them first.
         */
        private void buildModels()
        {
            RotatingSprite spriteZero = new RotatingSprite(modelZeroIndex, false);
            spriteZero.setBitmapIds(frameBitmapIds);
            spriteZero.setFrameIds(0, 1, 2, 3);
            spriteZero.setIndex(0);
            spriteZero.setFrameRate(initialFrameRate);
            spriteZero.setActive(false);
            spriteZero.setLoaded(true);
            // isOnGround treats counter values 0 and 4 as grounded, and those are the seeds given
            // to groups 0 and 1 here.
            spriteZero.frameCounter.set(0);

            RotatingSprite modelOne = new RotatingSprite(modelOneIndex, false);
            // The frame ids repeat the last bitmap, so group 1, which a gas press shows, holds on
            // its third image.
            modelOne.setFrameIds(0, 1, 2, 2);
            modelOne.setIndex(0);
            modelOne.setBitmapIds(R.drawable.car_34,
                    R.drawable.car_31,
                    R.drawable.car_32);
            modelOne.setFrameRate(initialFrameRate);
            modelOne.setActive(false);
            modelOne.frameCounter.set(4);
            modelOne.setFrozen(true);

            RotatingSprite modelTwo = new RotatingSprite(modelTwoIndex, false);
            // Group 2 is the dive. The listener below watches for its frame index 1.
            modelTwo.setFrameIds(0, 1, 1);
            modelTwo.setIndex(0);
            modelTwo.setFrameRate(12);
            modelTwo.setBitmapIds(
                    R.drawable.car_4,
                    R.drawable.car_5);
            modelTwo.setActive(false);
            modelTwo.frameCounter.set(5);

            RotatingSprite modelThree = new RotatingSprite(modelThreeIndex, false);
            modelThree.setFrameIds(0, 1, 1);
            modelThree.setIndex(0);
            modelThree.setBitmapIds(R.drawable.car_19,
                    R.drawable.car_20);
            modelThree.setActive(false);
            modelThree.frameCounter.set(6);

            RotatingSprite modelFour = new RotatingSprite(modelFourIndex, false);
            modelFour.setFrameIds(0, 1);
            modelFour.setIndex(0);
            modelFour.setBitmapIds(R.drawable.car_6, R.drawable.car_7);
            // Group 4 is the only group built active. playSinkAnimation shows it.
            modelFour.setActive(true);
            modelFour.setLoaded(true);
            modelFour.setFrameRate(initialFrameRate);
            modelFour.frameCounter.set(8);


            RotatingSprite modelFive = new RotatingSprite(modelFiveIndex, false);
            modelFive.setFrameIds(0);
            modelFive.setIndex(0);
            modelFive.setBitmapIds(R.drawable.car_22);
            modelFive.setActive(false);
            modelFive.frameCounter.set(7);

            RotatingSprite modelSix = new RotatingSprite(modelSixIndex, true);
            modelSix.setFrameIds(0, 1, 2, 3, 4, 5, 5);
            modelSix.setIndex(0);
            modelSix.setFrameRate(12);
            modelSix.setBitmapIds(
                    R.drawable.car_5,
                    R.drawable.car_8,
                    R.drawable.car_9,
                    R.drawable.car_10,
                    R.drawable.car_11_1,
                    R.drawable.car_12_1
            );
            modelSix.setActive(false);
            modelSix.frameCounter.set(6);

            RotatingSprite modelSeven = new RotatingSprite(modelSevenIndex, true);
            modelSeven.setFrameIds(0, 1);
            modelSeven.setIndex(0);
            modelSeven.setFrameRate(12);
            modelSeven.setLoaded(true);
            modelSeven.setBitmapIds(R.drawable.car_13_1, R.drawable.car_12_1);
            modelSeven.setActive(false);
            modelSeven.frameCounter.set(7);


            RotatingSprite modelEight = new RotatingSprite(modelEightIndex, true);
            modelEight.setFrameIds(0, 1, 2, 3, 3);
            modelEight.setIndex(0);
            modelEight.setFrameRate(12);
            modelEight.setBitmapIds(
                    R.drawable.car_15_1,
                    R.drawable.car_16_1,
                    R.drawable.car_17_1,
                    R.drawable.car_18_1);
            modelEight.setActive(false);

            modelEight.frameCounter.set(8);
            // Copies this view's size so the child covers the car exactly.
            FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(this.getLayoutParams().width, this.getLayoutParams().height,
                            Gravity.TOP | Gravity.START);
            models = new GameImageViewInterpolated(getContext());
            models.setLayoutParams(layoutParams);
            models.setModels(
                    spriteZero, modelOne, modelTwo, modelThree, modelFour, modelFive, modelSix,
                    modelSeven, modelEight);

            models.setTransitionListener(new TransitionListener.TransitionListenerAdapter()
            {
                @Override
                public void onTransitionStart(LoopVisitor transition)
                {
                    final RotatingSprite sprite = models.getCurrentModel();
                    if(sprite != null)
                    {

                        // go deep at the end of the bounce animation
                        if(sprite.groupId == modelTwoIndex &&
                                sprite.getFrameIndex() == 1 &&
                                !gameState.hasState(CarState.DESCEND_IN_WATER))
                        {


                            // Runs at the end of a bounce (group 2 at frame index 1) unless a
                            // descent is already under way. If the car is in deep water it sinks,
                            // and the bounce and water flags are cleared.
                            int cell6X = ((int) road.getCellX(modelSixIndex));
                            int cell5X = ((int) road.getCellX(modelFiveIndex));
                            if(isDeepWater(cell6X, cell5X))
                            {
                                splash();
                                gameState.removeState(CarState.BOUNCE_CAR);
                                gameState.removeState(CarState.WATER);
                            }

                        }

                    }

                }

                @Override
                public void onTransitionCancel(LoopVisitor transition)
                {
                }

                @Override
                public void onTransitionProgress(final LoopVisitor transition, final int groupId,
                                                 final FrameInfo frameInfo)
                {
                    super.onTransitionProgress(transition, groupId, frameInfo);
                    // Posted to the handler so the state and view changes run outside the
                    // animation callback. Work is skipped once getActivity() is null or the frame is not an
                    // ANIMATION frame.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(getActivity() == null || frameInfo != FrameInfo.ANIMATION)
                            {
                                return;
                            }
                            // On an ANIMATION frame: group 1 returns to driving; group 2 sinks the
                            // car in deep water or drives on; group 6 plays the splash group and
                            // starts the under-water loop; group 8 shows the sink group and
                            // restarts the road, the engine and the water sound.
                            switch(groupId)
                            {
                                case 1:
                                    setModelZero();
                                    break;
                                case 2:

                                    final int cell6X = ((int) road.getCellX(modelSixIndex));
                                    final int cell5X = ((int) road.getCellX(modelFiveIndex));

                                    if(isDeepWater(cell6X, cell5X))
                                    {
                                        splash();
                                    }
                                    else
                                    {
                                        setModelZero();
                                        stopWaterSound();
                                    }
                                    // Both flags are cleared on either outcome, which lets
                                    // canBounce and canDrive accept input again.
                                    gameState.removeState(CarState.BOUNCE_CAR);
                                    gameState.removeState(CarState.WATER);
                                    break;
                                case 6:
                                    playSplashAnimation();

                                    // Created the first time group 6 reports and reused after
                                    // that. onPause, onStateRestored and onDestroy handle it once
                                    // it exists.
                                    if(underWaterSound == null)
                                    {
                                        underWaterSound = new SoundClip(getContext(),
                                                R.raw.car_under_water_1);
                                        underWaterSound.applySpeed(1f);
                                    }
                                    underWaterSound.start();

                                    // WATER_TOGGLE keeps canDrive false until group 8 reports, so
                                    // the water checks in onProgress are paused meanwhile, while
                                    // car taps are still allowed.
                                    gameState.addState(CarState.WATER_TOGGLE);
                                    gameState.removeState(CarState.DESCEND_IN_WATER);
                                    break;
                                case 8:
                                    playSinkAnimation();

                                    if(underWaterSound != null)
                                    {
                                        underWaterSound.stop();
                                    }
                                    gameState.removeState(CarState.WATER_TOGGLE);
                                    gameState.removeState(CarState.BRING_CAR_BACK_UP);

                                    // splash stopped the scrolling, and it resumes here.
                                    road.setScrolling(true);

                                    engineSound.start();
                                    playWaterSound();

                                    break;

                            }
                        }
                    });
                }
            });
            addView(models);
            models.getCurrentModel().setActive(true);
        }

        /**
         * Stops firing once playSinkAnimation has set state 8.
         */
        private boolean canSplash(int cell6X, int cell5X)
        {
            return gameState.canDrive() &&
                    state.get() != 8 && isInWaterZone(cell6X, cell5X);
        }

        /**
         * Adds DESCEND_IN_WATER first, which makes canDrive false and keeps the water checks and
         * the dive-end check from firing again. It then stops the road, plays the roll group
         * (state 12), loads two splash sounds, stops the engine and water sounds and resets the
         * speeds. resetGame changes the road speed but leaves scrolling off.
         */
        private void splash()
        {
            gameState.addState(CarState.DESCEND_IN_WATER);
            road.setScrolling(false);
            playRollAnimation();
            soundPlayer.load(this.getContext(), R.raw.fish_splash);
            soundPlayer.load(this.getContext(), R.raw.car_splash_1_real);
            engineSound.stop();
            stopWaterSound();
            resetGame();
        }

        /**
         * Fires once per approach, because the branch that follows sets state 6, which this check
         * excludes.
         */
        private boolean isNearWaterEdge(int cell6X)
        {
            return gameState.canDrive() &&
                    state.get() != 6 && cell6X > leftBoundary && cell6X < maxX;
        }

        /**
         * State 7, set by its own branch, keeps this to one firing.
         */
        private boolean isInShallowZone(int cell5X)
        {
            return gameState.canDrive() &&
                    state.get() != 7 && cell5X > shallowStartX && cell5X < shallowEndX;
        }

        /**
         * Exits the water once, because setModelZero sets state 0, which this check excludes.
         */
        private boolean isFarRight(int cell5X)
        {
            return gameState.canDrive() && state.get() != 0 && cell5X > shallowEndX;
        }

        /**
         * Shows group 8 as state 15. A car tap during state 14 leads here through playSplashSound.
         */
        private void playBounceAnimation()
        {
            final RotatingSprite model = models.getCurrentModel();
            if(model != null)
            {
                models.setCurrentModelInUse(modelEightIndex);
                models.getCurrentModel().setActive(true);
                state.set(15);
            }
        }

        /**
         * Called on each autoMode step. It slows group 0 by one step only when flipping is set and
         * the rate is below 14, then clears flipping.
         */
        public void trimRotation()
        {
            if(flipping)
            {
                RotatingSprite spriteZero = models.getModels()[modelZeroIndex];
                if(spriteZero != null)
                {
                    final int frameRate = spriteZero.getFrameRate();
                    if(frameRate < 14)
                    {
                        spriteZero.setFrameRate(frameRate - 1);
                        flipping = !flipping;
                    }

                }
            }

        }

        /**
         * Called on every gas press. Group 0 slows by one when descending was set, down to a floor
         * of 5. Example: from 14 with descending false, the first press only flips the flag and
         * the second drops the rate to 13.
         */
        public void trimRotationAlt()
        {
            if(descending)
            {
                final RotatingSprite sprite = models.getModels()[modelZeroIndex];
                if(sprite != null)
                {
                    int spriteZeroRate = sprite.getFrameRate();
                    if(spriteZeroRate > 5)
                    {
                        spriteZeroRate--;
                        sprite.setFrameRate(spriteZeroRate);
                    }
                }
            }
            descending = !descending;
        }

        /**
         * Sizes the car to a scaled 847 by 400, places it on the bottom edge, gives it a
         * placeholder sprite and then builds the groups; buildModels depends on the size set here.
         * The child models view is added to the game loop so that it animates.
         */
        public void initView()
        {

            Resources resources = this.getResources();
            GameUtils.setLayoutAndGetWidth(resources, this, R.drawable.car_0);

            int carWidth = GameUtils.roundScaleLong(847f);
            int carHeight = GameUtils.roundScaleShort(400f);
            FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(carWidth, carHeight, Gravity.TOP | Gravity.START);
            this.setLayoutParams(layoutParams);

            float carX = GameUtils.roundScaleLong(96f) + carStartX;
            // y is the short side less the car height, so the car's bottom sits on the screen's
            // bottom edge.
            position = new PointF(carX, GameUtils.shortSide - this.getLayoutParams().height);

            setX(position.x);
            setY(position.y);
            baseY = position.y;
            // This placeholder is what getCurrentModel() returns on the car itself. The jump code
            // scales, hides and shows it separately from the groups in models.
            setModels(new RotatingSprite());
            buildModels();
            layoutModels();
            animationHub.addVisitor(models);

        }

        /**
         * onStep reads this while autoMode is set, to slow the engine sound.
         */
        public boolean isDescending()
        {
            return flipping;
        }

        /**
         * pressGas ignores presses unless this is true.
         */
        public boolean isOnGround()
        {
            final RotatingSprite model = models.getCurrentModel();

            return model != null &&
                    (model.frameCounter.get() == 0 || model.frameCounter.get() == 4);
        }

        public void layoutModels()
        {
            models.prepareModels();
        }

        /**
         * Fades out the held water sound over 200 and forgets it. If waterSoundId is already -1,
         * it does nothing.
         */
        void stopWaterSound()
        {
            if(waterSoundId != -1)
            {
                soundPlayer.fadeAndRemove(waterSoundId, 200);
                waterSoundId = -1;
            }
        }

        /**
         * Shows the dive group at a rate from getFrameCountForSpeed and sets state 13. Example:
         * speedLevel 8 gives a rate of 15.
         */
        public void playDiveAnimation()
        {
            models.setCurrentModelInUse(modelTwoIndex);
            models.getCurrentModel().setFrameRate(getFrameCountForSpeed());
            models.getCurrentModel().setActive(true);
            state.set(13);
        }

        /**
         * Roll group 6 as state 12. The group 6 handler in buildModels follows it with the splash.
         */
        private void playRollAnimation()
        {
            final RotatingSprite model = models.getCurrentModel();
            if(model != null)
            {
                models.setCurrentModelInUse(modelSixIndex);
                models.getCurrentModel().setActive(true);
                state.set(12);
            }
        }

        /**
         * Splash group 7 as state 14. onViewTapped checks for 14 to choose the bounce group
         * instead of the dive.
         */
        private void playSplashAnimation()
        {
            final RotatingSprite model = models.getCurrentModel();
            if(model != null)
            {
                models.setCurrentModelInUse(modelSevenIndex);
                models.getCurrentModel().setActive(true);
                state.set(14);
            }
        }

        /**
         * Clearing descending makes the next trimRotationAlt skip its decrement. spriteZero goes
         * back to initialFrameRate (14).
         */
        public void resetFlags()
        {
            descending = false;

            final RotatingSprite zeroSprite = models.getModels()[modelZeroIndex];
            if(zeroSprite != null)
            {
                zeroSprite.setFrameRate(initialFrameRate);

            }
        }

        /**
         * Deep water needs both cells a scaled 150 past the water-zone bounds. Example, if scaling
         * leaves values unchanged: cell 6 must be beyond 1250 and cell 5 before 950.
         */
        private boolean isDeepWater(int cell6X, int cell5X)
        {
            return cell6X > waterMinX + GameUtils.scaleByLongSideInt(150) &&
                    cell5X < shallowStartX - GameUtils.scaleByLongSideInt(150);
        }

        /**
         * A looser test than isDeepWater: cell 6 is past waterMinX and cell 5 is before
         * shallowStartX.
         */
        private boolean isInWaterZone(int cell6X, int cell5X)
        {
            return cell6X > waterMinX && cell5X < shallowStartX;
        }

        /**
         * Gives group 1 the current group's frame rate so the gas animation keeps the same pace.
         * It is skipped when group 1 already shows, so repeated presses do not restart it.
         */
        public void switchToModelOne()
        {
            final RotatingSprite model = models.getCurrentModel();
            if(model != null && model.groupId != modelOneIndex)
            {
                final int frameRate = model.getFrameRate();
                models.getModels()[modelOneIndex].setFrameRate(frameRate);
                models.setCurrentModelInUse(modelOneIndex);
                models.getCurrentModel().setActive(true);
            }
        }

        /**
         * Returns to the driving group with state 0, which the jump trigger in onProgress
         * requires.
         */
        public void setModelZero()
        {
            if(models.getCurrentModel() != null)
            {
                models.setCurrentModelInUse(modelZeroIndex);
                models.getCurrentModel().setActive(true);
                state.set(0);
            }
        }

        public void setModelInUse(boolean using)
        {
            final RotatingSprite model = models.getCurrentModel();
            if(model != null)
            {
                model.setActive(using);
            }
        }

        /**
         * Sets alpha on the fragment's carView field, which addCarView has already pointed at this
         * instance before calling it.
         */
        void setCarVisible(boolean visible)
        {
            float alpha = 1f;
            if(visible)
            {
                alpha = 1f;
            }
            else
            {
                alpha = 0f;
            }
            carView.setAlpha(alpha);
        }

        /**
         * Per-frame water and jump logic. cell6X and cell5X are the x positions of carousel
         * cells 6 and 5, not of the car, so the water zones scroll with the background. Only the
         * first matching branch of the four-way chain runs in a frame.
         */
        @Override public void onProgress(final double animationDelta)
        {
            super.onProgress(animationDelta);
            RotatingSprite model = models.getCurrentModel();
            if(model == null)
            {
                return;
            }
            final int cell6X = ((int) road.getCellX(modelSixIndex));
            final int cell5X = ((int) road.getCellX(modelFiveIndex));
            // state at the start of this frame; changes below take effect next frame
            int currentState = state.get();
            if(isNearWaterEdge(cell6X))
            {
                // about to enter the water
                gameState.addState(CarState.WATER);
                // The id goes straight into waterSoundId, so the playWaterSound call at the end of
                // this branch finds it set and loads nothing more.
                waterSoundId =
                        soundPlayer.load(getContext(), R.raw.water_splash_real);
                final int frameRate = model.getFrameRate();
                // Sets state 6, which isNearWaterEdge excludes. Group 3 takes over at the current
                // frame rate.
                state.set(modelSixIndex);
                models.getModels()[modelThreeIndex].setFrameRate(frameRate);
                models.setCurrentModelInUse(modelThreeIndex);
                models.getCurrentModel().setActive(true);
                playWaterSound();
            }
            else if(canSplash(cell6X, cell5X))
            {
                // sink the car
                playSinkAnimation();
                playWaterSound();
            }
            else if(isInShallowZone(cell5X))
            {
                gameState.addState(CarState.WATER);
                // State 7 blocks this branch on the next frame. Group 5 is made current without a
                // setActive call.
                state.set(modelSevenIndex);
                models.setCurrentModelInUse(modelFiveIndex);
                playWaterSound();
            }
            else if(isFarRight(cell5X))
            {
                // exit the water
                setModelZero();
                gameState.removeState(CarState.WATER);
                stopWaterSound();
            }
            // The jump starts when the car's x falls more than 30% of the jump car's width inside
            // the jump car's right edge. Example: jump car at x 100 and 200 wide gives jumpCarRight 300
            // and a threshold of 240.
            int jumpCarRight = (int) (jumpCar.getX() + jumpCar.getWidth());
            // A jump starts only from the driving state, while the jump car is still in jumpPhase,
            // which jump() sets.
            if(currentState == 0 && (JumpCarView.jumpPhase == jumpCar.state.get()))
            {
                if(getX() < jumpCarRight - (jumpCar.getWidth() * 0.3f))
                {
                    // fallAngle starts at launchDegrees (11) and riseAngle at 0. Both states go to 10,
                    // the rising phase, together.
                    fallAngle = jumpCar.launchDegrees;
                    riseAngle = 0;
                    jumpCar.state.set(10);
                    state.set(10);
                }

            }
            // Uses the state from the start of the frame, so a jump started above begins tilting
            // on the next frame.
            if(currentState == 10)
            {
                setRotation(riseAngle);
                final float currentY = getY() + (getHeight() / 2f);
                // The wind sound starts once per jump. soundFlag blocks repeats until the car
                // passes jumpPeakY and the flag is cleared.
                if(currentY + (getHeight() / 8) < jumpCar.getY())
                {
                    if(jumpCar.soundFlag != 1)
                    {
                        jumpSoundId =
                                soundPlayer.load(getContext(), R.raw.car_jump_wind_real);
                        jumpCar.soundFlag = 1;
                    }
                }
                // Once the car's centre rises above jumpPeakY, the rising phase ends. shrinkStep is the
                // per-tick scale drop used in state 11.
                if(currentY < jumpPeakY)
                {
                    state.set(11);
                    jumpCar.soundFlag = 0;
                    // shrinkStep tiers follow speedLevel: 8 at reset gives 0.04, and one gas press (11)
                    // gives 0.07.
                    if(speedLevel > 30)
                    {
                        jumpCar.shrinkStep = 0.30f;
                    }
                    else if(speedLevel > 14)
                    {
                        jumpCar.shrinkStep = 0.13f;
                    }
                    else if(speedLevel > 8)
                    {
                        jumpCar.shrinkStep = 0.07f;
                    }
                    else
                    {
                        jumpCar.shrinkStep = 0.04f;
                    }

                }
            }
            // Example: a car 400 tall on a 640 short side rests at y 240, and the landing test
            // passes once y reaches 140, since 140 + 500 = 640.
            if(currentState == 11)
            {
                setRotation(fallAngle);
                float yLoc = getY() + (getHeight() * 1.25f);
                if(yLoc >= GameUtils.shortSide)
                {
                    // Hides the placeholder sprite that onTick made visible at the top of the
                    // rise.
                    getCurrentModel().setVisible(false);

                    setRotation(0);
                    setY(baseY);
                    soundPlayer.removeLater(jumpSoundId);

                    // Landing in deep water sinks the car at once. Otherwise the car returns to
                    // driving and the impact sound plays.
                    if(isDeepWater(cell6X, cell5X))
                    {
                        splash();
                    }
                    else
                    {
                        state.set(0);
                        soundPlayer.load(getContext(), R.raw.car_ground_impact_real);
                    }

                    // Clearing JUMP lets noneStates pass again, so the obstacle button works.
                    gameState.removeState(CarState.JUMP);
                }
            }

        }

        /**
         * Timing for the two jump phases. State 10 tilts the car up until riseAngle reaches
         * launchDegrees, and state 11 tilts it down and shrinks the sprite.
         */
        @Override public void onTick(float delta)
        {

            super.onTick(delta);
            final int currentState = state.get();
            if(currentState == 10)
            {
                if(riseAngle < jumpCar.launchDegrees)
                {
                    // Each tick adds launchDegrees * currentSpeed / (0.32 * scaled 847). riseAngle
                    // therefore reaches 11 after about 0.32 * scaled 847 / currentSpeed ticks.
                    // Example: 847 and speed 8 give about 0.325 per tick and about 34 ticks.
                    final float diff = jumpCar.launchDegrees / (GameUtils.scaleByLongSideInt(847) *
                            0.32f / currentSpeed);
                    riseAngle += diff;
                }
                else
                {
                    final RotatingSprite sprite = getCurrentModel();
                    // At full tilt, the placeholder sprite is scaled by speedLevel times tan(11°)
                    // at angle 90 and shown. Example: speedLevel 8 gives about 1.56.
                    sprite.setScaleAndAngle(
                            (float) (speedLevel * jumpCar.launchSlope), 90d);
                    getCurrentModel().setVisible(true);

                }

            }
            else if(currentState == 11)
            {

                final RotatingSprite sprite1 = getCurrentModel();
                // Shrinks by shrinkStep every tick with no floor, so a faster car shrinks faster.
                sprite1.setScale(sprite1.getScale() - jumpCar.shrinkStep);
                // fallAngle drops 0.4 per tick while it is above -40. From 11 that takes 128 ticks
                // and ends near -40.2.
                if(fallAngle > -40)
                {
                    fallAngle -= 0.4f;
                }

            }

        }

        @Override public void onRelease()
        {
            super.onRelease();
        }

        /**
         * Shows group 4 as state 8, which canSplash excludes, and adds WATER.
         */
        private void playSinkAnimation()
        {
            state.set(modelEightIndex);
            gameState.addState(CarState.WATER);
            models.setCurrentModelInUse(modelFourIndex);
            models.getCurrentModel().setActive(true);
        }

        /**
         * Loads the water sound only when none is held, so repeated calls do not stack sounds.
         */
        private synchronized void playWaterSound()
        {
            if(waterSoundId == -1)
            {
                waterSoundId =
                        soundPlayer.load(getContext(), R.raw.water_splash_real);
            }
        }

    }

    /**
     * Frame-rate tiers for the dive group. Example: speedLevel 8 gives 15, one gas press (11)
     * gives 13, three presses (17) give 11, and eight presses (32) give 8.
     */
    private int getFrameCountForSpeed()
    {
        if(speedLevel > 30)
        {
            return 8;
        }
        else if(speedLevel > 14)
        {
            return 11;
        }
        else if(speedLevel > 9)
        {
            return 13;
        }
        else
        {
            return 15;
        }
    }

    /**
     * Starts a jump-car pass only when cell 5 is out of the way. Otherwise it clears the JUMP
     * state that onViewTapped added, so the obstacle button stays usable.
     */
    private void jump()
    {
        if(isCell5Away())
        {
            carView.setModelZero();
            // An x of minus its width places it fully off the left edge. Its listener hides it
            // again once x passes the long side.
            jumpCar.setX(-jumpCar.getWidth());
            jumpCar.setAlpha(1f);
            jumpCar.restart();
            jumpCar.getCurrentModel().setVisible(true);

            // jumpPhase is the state that CarView.onProgress waits for before starting the car's
            // jump.
            jumpCar.state.set(JumpCarView.jumpPhase);
            carView.restart();
        }
        else
        {
            gameState.removeState(CarState.JUMP);
        }
    }

    /**
     * True when cell 5's right edge (x plus tile width) is left of 0, or when its x is past a
     * scaled 500. Example with tile width 1000: x -1200 gives -200 and true; x 300 gives false.
     */
    private boolean isCell5Away()
    {
        return road.getCellX(5) + backgroundWidth < 0
                || road.getCellX(5) > GameUtils.scaleByLongSideInt(500);
    }

    /**
     * Used for a car tap during the splash (state 14): it plays bounce group 8 and the splash
     * sound.
     */
    private void playSplashSound()
    {
        carView.playBounceAnimation();
        soundPlayer.load(getContext(), R.raw.car_splash_1_real);
    }

    /**
     * Used for other car taps: it plays the dive group and the jump sound, and stops the water
     * loop.
     */
    private void playJumpSound()
    {
        carView.playDiveAnimation();
        soundPlayer.load(getContext(), R.raw.car_jump_real);
        carView.stopWaterSound();
    }

    /**
     * While a bounce is active, another is allowed only once the dive sprite (group 2) has reached
     * frame index 1 or later. Otherwise, taps during the start of a bounce would restart it.
     */
    private boolean canBounce()
    {
        RotatingSprite sprite = carView.models.getCurrentModel();
        boolean canBounce = true;
        if(gameState.hasState(CarState.BOUNCE_CAR))
        {
            canBounce = sprite != null &&
                    sprite.groupId == 2 &&
                    sprite.getFrameIndex() >= 1;
        }
        return canBounce;
    }

    /**
     * Holds the set of active CarState flags and whether input is on. Each control is allowed only
     * while every active flag lies inside that control's allowed set, so one extra flag is enough
     * to block it.
     */
    private class GameStateTracker
    {

        /**
         * NONE is in the set from construction, so every allowed set lists it. Example: with NONE
         * and WATER active, horn, car tap and driving pass, but the obstacle and gas buttons do
         * not.
         */
        private final EnumSet<CarState> noneStates = EnumSet.of(CarState.NONE);
        private final EnumSet<CarState> carTapStates =
                EnumSet.of(CarState.NONE, CarState.WATER, CarState.WATER_TOGGLE, CarState.BOUNCE_CAR);
        private final EnumSet<CarState> driveStates = EnumSet.of(CarState.NONE, CarState.WATER);
        private final EnumSet<CarState> hornStates =
                EnumSet.of(CarState.NONE, CarState.JUMP, CarState.WATER, CarState.BOUNCE_CAR);
        private final EnumSet<CarState> gasStates =
                EnumSet.of(CarState.NONE);
        /**
         * Set by a long press on gas and cleared on click or cancel. delayedCheck keeps pressing
         * gas while it is set.
         */
        private boolean gasHeld;

        private Set<CarState> activeStates = new HashSet<PuzzleFragment.CarState>();
        /**
         * Off until the bus buttons finish fading in. onViewTapped, the gas listener and
         * delayedCheck do nothing while it is off.
         */
        private final AtomicBoolean enabled = new AtomicBoolean();

        GameStateTracker()
        {
            activeStates.add(CarState.NONE);
            enabled.set(false);
            gasHeld = false;
        }

        /**
         * Subset test: true when the given set contains every active flag.
         */
        synchronized boolean activeStatesWithin(EnumSet<CarState> states)
        {
            return states.containsAll(activeStates);
        }

        synchronized boolean canDrive()
        {
            return activeStatesWithin(driveStates);
        }

        public boolean isEnabled()
        {
            return enabled.get();
        }

        /**
         * Returns false for any view other than the four controls.
         */
        synchronized boolean canTriggerFor(View view)
        {
            if(view == obstacleButton)
            {
                return activeStatesWithin(noneStates);
            }
            if(view == hornButton)
            {
                return activeStatesWithin(hornStates);
            }
            if(view == gasButton)
            {
                return activeStatesWithin(gasStates);
            }
            if(view == carView)
            {
                return activeStatesWithin(carTapStates);
            }
            return false;
        }

        /**
         * Handles obstacle, horn and car taps. The gas button goes through its hold listener and
         * delayedCheck instead.
         */
        public synchronized void onViewTapped(View view)
        {
            if(!enabled.get())
            {
                return;
            }
            if(view == obstacleButton)
            {
                if(!canTriggerFor(view))
                {
                    return;
                }
                // JUMP is added before jump() is called, because jump removes it again when cell 5
                // is in the way.
                addState(CarState.JUMP);
                soundPlayer.load(getContext(), R.raw.button_click);
                jump();
            }
            else if(view == hornButton)
            {
                if(!canTriggerFor(view))
                {
                    return;
                }
                playHorn();

            }
            else if(view == carView)
            {
                if(!canTriggerFor(view))
                {
                    return;
                }
                if(!canBounce())
                {
                    return;
                }
                // State 14 means the splash group is showing. A tap then adds BRING_CAR_BACK_UP
                // and plays the bounce group; any other allowed tap adds BOUNCE_CAR and dives.
                if(carView.state.get() == 14)
                {
                    addState(CarState.BRING_CAR_BACK_UP);
                    playSplashSound();
                }
                else
                {
                    addState(CarState.BOUNCE_CAR);
                    playJumpSound();

                }

            }

        }

        boolean hasState(CarState state)
        {
            return activeStates.contains(state);
        }

        synchronized void removeState(CarState state)
        {
            Log.d("ContentValues", "removeState: " + state);
            activeStates.remove(state);
        }

        public synchronized void setEnabled(boolean value)
        {
            enabled.set(value);
        }

        public synchronized void clear()
        {

        }

        /**
         * Releasing the gas removes any pending delayedCheck, so the repeat stops. Holding only
         * sets the flag, and the next delayedCheck run acts on it.
         */
        void setGasHeld(boolean held)
        {
            gasHeld = held;
            if(!held)
            {
                handler.removeCallbacks(delayedCheck);
            }
        }

        synchronized void addState(CarState state)
        {
            Log.d("ContentValues", "addState: " + state);
            activeStates.add(state);
        }
    }

    private enum CarState
    {
        NONE, HORN, JUMP, BOUNCE_CAR, DESCEND_IN_WATER, WATER_TOGGLE, BRING_CAR_BACK_UP, WATER

    }

    /**
     * Lowers speed by v²/(2(230 − min(v², 170))), with both constants scaled, and never below
     * rate. Speeds under rate come back unchanged. Example, if scaling leaves the constants at 230
     * and 170: 20 falls to about 16.67, and 8.5 falls to about 8.27.
     */
    private float decelerate(float speed, float rate)
    {
        float updateSpeed = speed;
        if(updateSpeed < rate)
        {
            return updateSpeed;
        }
        updateSpeed -= (Math.pow(updateSpeed, 2) / (2 * (GameUtils
                .roundScaleLong(230f) - Math.min(Math.pow(updateSpeed, 2),
                GameUtils.roundScaleLong(170f)))));
        updateSpeed = Math.max(updateSpeed, rate);
        return updateSpeed;
    }

    /**
     * Adds accelRate once per call while the speed is below restRate, so the result can pass
     * restRate by up to accelRate. Example: 6.9 with rest 7 and step 0.2 gives 7.1.
     */
    private float accelerate(float mSpeed, float restRate, float accelRate)
    {
        float speed = mSpeed;
        if(speed < restRate)
        {
            speed += accelRate;
        }
        return speed;
    }

    /**
     * Turns the placed piece at target 14 into a looping three-image sprite driven by the game
     * loop. The layout params read after setLayoutAndGetWidth are set again after prepareModels.
     */
    private void setupAnimatedPiece14(GameImageViewInterpolated view)
    {

        animatedPiece14 = view;
        GameUtils.recycleBackground(animatedPiece14);
        GameUtils.setLayoutAndGetWidth(getResources(), animatedPiece14, R.drawable.car14_2);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) animatedPiece14.getLayoutParams();
        RotatingSprite boundSprite = new RotatingSprite(0, true);
        boundSprite.setBitmapIds(R.drawable.car14_2, R.drawable.car14_4, R.drawable.car14);
        boundSprite.setIndex(0);
        boundSprite.setActive(true);
        boundSprite.setFrameTime(540);
        // Eleven steps: image 0 three times, image 2 twice, image 0 three times, image 2 twice,
        // then image 1.
        boundSprite.setFrameIds(0, 0, 0, 2, 2, 0, 0, 0, 2, 2, 1);

        animatedPiece14.setModels(boundSprite);
        animatedPiece14.prepareModels();
        animatedPiece14.setLayoutParams(layoutParams);
        animationHub.addVisitor(animatedPiece14);
    }

    /**
     * Turns the piece at target 8 into a two-image loop, positioned from piece 4's x.
     */
    private void setupAnimatedPiece8(GameImageViewInterpolated view)
    {
        animatedPiece8 = view;
        GameUtils.recycleBackground(view);
        GameUtils.setLayoutAndGetWidth(getResources(), animatedPiece8, R.drawable.car8_2);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) animatedPiece8.getLayoutParams();

        // Puts animatedPiece8 just left of piece 4 (2% of its width) and hides piece 4, so only the
        // animated version shows.
        animatedPiece8.setX(placedPiece4.getX() - (layoutParams.width * 0.02f));
        RotatingSprite boundSprite = new RotatingSprite(0, true);
        boundSprite.setBitmapIds(R.drawable.car8_2, R.drawable.car8_3);
        boundSprite.setIndex(0);
        boundSprite.setActive(true);
        boundSprite.setFrameTime(550);
        boundSprite.setFrameIds(0, 1, 0, 1, 0);

        animatedPiece8.setModels(boundSprite);
        animatedPiece8.prepareModels();
        animatedPiece8.setLayoutParams(layoutParams);
        animationHub.addVisitor(animatedPiece8);
        // Piece 4 is hidden so that only the animated view shows in its place.
        placedPiece4.setAlpha(0f);
    }

    /**
     * Turns target 5 into a two-image loop. Its listener methods are empty.
     */
    private void setupAnimatedPiece5(GameImageViewInterpolated view)
    {
        animatedPiece5 = view;
        GameUtils.recycleBackground(animatedPiece5);
        GameUtils.setLayoutAndGetWidth(getResources(), animatedPiece5, R.drawable.car5_2);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) animatedPiece5.getLayoutParams();
        RotatingSprite boundSprite = new RotatingSprite(0, true);
        boundSprite.setBitmapIds(R.drawable.car5_2, R.drawable.car5);
        boundSprite.setIndex(0);
        boundSprite.setActive(true);
        boundSprite.setFrameTime(275);
        boundSprite.setFrameIds(0, 0, 0, 1, 0, 0, 0, 1);
        animatedPiece5.setTransitionListener(new TransitionListener.TransitionListenerAdapter()
        {

            @Override public void onTransitionStart(LoopVisitor transition)
            {
            }

            @Override public void onTransitionCancel(LoopVisitor transition)
            {
            }
        });
        animatedPiece5.setModels(boundSprite);
        animatedPiece5.prepareModels();
        animatedPiece5.setLayoutParams(layoutParams);
        animationHub.addVisitor(animatedPiece5);
    }

    /**
     * Extra behaviour keyed by drop target index: 16 and 5 get bees, 5, 8 and 14 get looping
     * sprites, and 4 is remembered as placedPiece4.
     */
    private void attachPieceSprite(int targetIndex, GameImageViewInterpolated piece)
    {
        if(targetIndex == 16)
        {
            addBeeSprite2(piece);
        }
        else if(targetIndex == 5)
        {
            setupAnimatedPiece5(piece);
            addBeeSprite1(piece);
        }
        else if(targetIndex == 4)
        {
            placedPiece4 = piece;
        }
        else if(targetIndex == 8)
        {
            setupAnimatedPiece8(piece);
        }
        else if(targetIndex == 14)
        {
            setupAnimatedPiece14(piece);
        }
    }

    /**
     * Adds a bee sprite over the piece at target 5. The bee's sound id is kept so the sound can be
     * removed when the bee leaves the screen. After enough cancel callbacks the bee grows, and its
     * first touch starts a left rotation.
     */
    private void addBeeSprite1(final View piece)
    {
        final int beeSoundId = soundPlayer.load(getContext(), R.raw.piece_bee_2);
        beeSprite1 = new GameImageViewInterpolated(getContext());
        GameUtils.setLayoutAndGetWidth(getResources(), beeSprite1, R.drawable.bee1_0);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) beeSprite1.getLayoutParams();

        // Centred on the piece, then moved down by half its own height and left by half its own
        // width.
        GameUtils.centerOn(beeSprite1, piece);

        beeSprite1.setY(
                beeSprite1.getY() +
                        (layoutParams.height / 2f));

        beeSprite1.setX(
                beeSprite1.getX() -
                        (layoutParams.width / 2f));
        final RotatingSprite model = new RotatingSprite(0, true);
        model.setBitmapIds(R.drawable.bee1_0,
                R.drawable.bee1_1);
        model.setIndex(0);

        model.setScaleAndAngle(2f, 70d);
        model.setActive(true);
        model.setFrameTime(350);
        model.setFrameIds(0, 1);

        model.setLoaded(true);

        beeSprite1.setTransitionListener(new TransitionListener.TransitionListenerAdapter()
        {

            @Override public void onTransitionCancel(LoopVisitor transition)
            {

                // lastHit counts calls up to 60 while the frame counter is not 1. After that, each
                // call shows the bee and adds 0.02 to its scale.
                if(model.lastHit < 60 && model.frameCounter.get() != 1)
                {
                    model.lastHit++;
                }
                else
                {
                    model.setVisible(true);
                    model.setScale(model.getScale() + 0.02f);
                }
            }

            @Override public void onTransitionStart(LoopVisitor transition)
            {

                // Once the bee is wholly off the top or the left edge, its view, loop visitor,
                // touch registration and sound are all removed.
                if(beeSprite1.getY() + beeSprite1.getLayoutParams().height <
                        0 || beeSprite1.getX() + beeSprite1.getLayoutParams().width < 0)
                {
                    animationHub.removeVisitor(beeSprite1);
                    touchController.unregister(beeSprite1);
                    dragLayer.removeView(beeSprite1);
                    soundPlayer.removeLater(beeSoundId);
                }

            }
        });

        beeSprite1.setModels(model);
        beeSprite1.prepareModels();
        beeSprite1.setLayoutParams(layoutParams);
        animationHub.addVisitor(beeSprite1);
        beeSprite1.setOnTouchListener(new DragTouchListener()
        {

            boolean started = false;

            @Override public void onTouched(View view, float translateX, float translateY)
            {
                final RotatingSprite model = beeSprite1.getCurrentModel();
                if(model != null)
                {
                    // started belongs to this listener, so only the first touch starts the
                    // rotation and sets scale 14 at angle 200. Every touch replays the two sounds.
                    if(!started)
                    {
                        model.startRotation(RotatingSprite.RotationAnimator.Direction.LEFT, 25f);
                        model.setScaleAndAngle(14f, 200d);
                        model.setRotatorRunning(true);
                        model.setVisible(true);
                        started = true;
                    }
                    soundPlayer.loadWithCallbackVolume(getContext(), R.raw.fishbounce1, null,
                            100f);
                    soundPlayer.loadWithCallbackVolume(getContext(), R.raw.object_in_air, null,
                            100f);

                }

            }
        });

        if(!GameUtils.isAudioSupported())
        {
            // The same tag that the other touchable views get when GameUtils.isAudioSupported() is
            // false.
            beeSprite1.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }

        dragLayer.addView(beeSprite1);
        touchController.register(beeSprite1, true);
    }

    /**
     * Same pattern as addBeeSprite1, but for target 16: the bee stays centred on the piece, starts
     * visible, and its growth step does not call setVisible.
     */
    private void addBeeSprite2(final View piece)
    {
        final int beeSoundId = soundPlayer.load(getContext(), R.raw.piece_bee_2);
        beeSprite2 = new GameImageViewInterpolated(getContext());
        GameUtils.setLayoutAndGetWidth(getResources(), beeSprite2, R.drawable.bee2_0);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) beeSprite2.getLayoutParams();

        GameUtils.centerOn(beeSprite2, piece);

        final RotatingSprite model = new RotatingSprite(0, true);
        model.setBitmapIds(
                R.drawable.bee2_0,
                R.drawable.bee2_1);
        model.setIndex(0);

        model.setScaleAndAngle(2f, 120d);
        model.setVisible(true);
        model.setActive(true);
        model.setFrameTime(350);
        model.setFrameIds(0, 1);
        model.setLoaded(true);

        beeSprite2.setTransitionListener(new TransitionListener.TransitionListenerAdapter()
        {

            @Override
            public void onTransitionCancel(LoopVisitor transition)
            {
                if(model.lastHit < 60 && model.frameCounter.get() != 1)
                {
                    model.lastHit++;
                }
                else
                {
                    model.setScale(model.getScale() + 0.02f);
                }
            }

            @Override
            public void onTransitionStart(LoopVisitor transition)
            {
                if(beeSprite2.getY() + beeSprite2.getLayoutParams().height < 0
                        || beeSprite2.getX() + beeSprite2.getLayoutParams().width < 0)
                {
                    animationHub.removeVisitor(beeSprite2);
                    touchController.unregister(beeSprite2);
                    dragLayer.removeView(beeSprite2);
                    soundPlayer.removeLater(beeSoundId);
                }

            }
        });

        beeSprite2.setModels(model);
        beeSprite2.prepareModels();
        beeSprite2.setLayoutParams(layoutParams);
        animationHub.addVisitor(beeSprite2);
        beeSprite2.setOnTouchListener(new DragTouchListener()
        {

            boolean started = false;

            @Override public void onTouched(View view, float matX, float matY)
            {
                final RotatingSprite model = beeSprite2.getCurrentModel();
                if(model != null)
                {
                    if(!started)
                    {
                        model.startRotation(RotatingSprite.RotationAnimator.Direction.LEFT, 25f);
                        model.setScaleAndAngle(14f, 200d);
                        model.setRotatorRunning(true);
                        started = true;
                    }
                    soundPlayer.loadWithCallbackVolume(getContext(), R.raw.fishbounce1, null,
                            100f);
                    soundPlayer.loadWithCallbackVolume(getContext(), R.raw.object_in_air, null,
                            100f);

                }

            }
        });
        touchController.register(beeSprite2, true);

        if(!GameUtils.isAudioSupported())
        {
            beeSprite2.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }

        dragLayer.addView(beeSprite2);

    }

    /**
     * Alternates between the two horn sounds on each allowed tap.
     */
    private void playHorn()
    {
        if(hornToggle)
        {
            soundPlayer.load(getContext(), R.raw.car_horn_1_real);
        }
        else
        {
            soundPlayer.load(getContext(), R.raw.car_horn_2);
        }
        hornToggle = !hornToggle;
    }

    /**
     * Creates the car and routes its taps to gameState. The car starts at alpha 0 until
     * startGame's delayed task shows it. It must come after addJumpCar, since CarView.onProgress
     * reads jumpCar every frame.
     */
    private void addCarView()
    {
        carView = new CarView(getContext());

        carView.initView();

        carView.setOnTouchListener(new DragTouchListener()
        {
            @Override public void onTouched(View view, float translateX, float translateY)
            {
                if(getActivity() == null)
                {
                    return;
                }
                gameState.onViewTapped(carView);
            }

        });

        if(!GameUtils.isAudioSupported())
        {
            carView.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        touchController.register(carView, true);

        // startPoint and position are the same PointF object.
        carView.startPoint = carView.position;

        animationHub.addVisitor(carView);
        carView.setCarVisible(false);

        dragLayer.addView(carView);
    }

    /**
     * Lays out rowCount square buttons from left, each placed width plus spaceBetween after the
     * previous one. Example: left 390, width 180 and spacing 10 put them at 390, 580 and 770.
     */
    private View[] createBusButtons(int rowCount, int width, int top, int left, int spaceBetween)
    {
        ImageView[] buttons = new ImageView[rowCount];
        FrameLayout.LayoutParams layoutParams;
        int xIndex = left;
        for(int i = 0; i < rowCount; i++)
        {
            ImageView imageView = new ImageView(getContext());
            layoutParams = new FrameLayout.LayoutParams(width, width, Gravity.TOP | Gravity.START);
            layoutParams.leftMargin = xIndex;
            layoutParams.topMargin = top;
            imageView.setLayoutParams(layoutParams);
            xIndex += width + spaceBetween;
            GameUtils.setBackgroundUncached(getResources(), imageView, R.drawable.bus_button_new);
            dragLayer.addView(imageView);
            buttons[i] = imageView;
        }
        return buttons;
    }

    /**
     * Spaces five button widths with six equal gaps across the long side but creates only the last
     * three. Example with longSide 960 and width 180: spacing 10, leftOffset 390, buttons at 390,
     * 580 and 770.
     */
    private void addBusButtons()
    {
        int buttonLength = GameUtils.roundScaleLong(180f);
        int buttonCount = 5;
        int targetLeftSideButtonCount = 2;
        int buttonSpacing = (int) ((GameUtils.longSide - (buttonCount * buttonLength)) /
                (float) (buttonCount + 1));

        int leftOffset =
                buttonLength + buttonLength + ((targetLeftSideButtonCount + 1) * buttonSpacing);
        // The negative top pushes the buttons partly above the screen.
        int buttonTop = -GameUtils.scaleByShortSide(24);
        final View[] buttons =
                createBusButtons(targetLeftSideButtonCount + 1, buttonLength, buttonTop, leftOffset, buttonSpacing);
        busButtons = buttons;
        // Slots 0, 1 and 2 hold the obstacle, horn and gas icons. addGasPointer must come after
        // addGasButton because it reads the gas button's size and position.
        addHornButton(buttons[1]);
        addObstacleButton(buttons[0]);
        addGasButton(buttons[2]);
        addGasPointer();

        // The icons are added after the bus buttons so they draw on top. Their alpha is set to 1
        // here, and animateBusButtonsIn then fades them in from 0.
        dragLayer.addView(gasButton);
        dragLayer.addView(gasPointer);
        dragLayer.addView(obstacleButton);
        dragLayer.addView(hornButton);
        gasButton.setAlpha(1f);
        gasPointer.setAlpha(1f);
        obstacleButton.setAlpha(1f);
        hornButton.setAlpha(1f);
    }

    /**
     * Only when audio is not supported: adds an invisible full-screen view that the fragment's
     * onProgress invalidates each frame.
     */
    private void addOverlay()
    {
        if(!GameUtils.isAudioSupported())
        {

            overlayView = new View(getContext());
            overlayView.setLayoutParams(
                    new FrameLayout.LayoutParams(GameUtils.longSide, GameUtils.shortSide));
            dragLayer.addView(overlayView);
            overlayView.setAlpha(0);
        }
    }

    /**
     * Shrinks the gas icon by 1.22, centres it on its bus button 2 scaled pixels lower, and pads
     * its touch area out to the bus button's edges. Example: a 180 bus button and a 147 icon give
     * 16 of padding on each side.
     */
    private void addGasButton(View busButton)
    {
        FrameLayout.LayoutParams busButtonParams = (FrameLayout.LayoutParams) busButton.getLayoutParams();
        gasButton = new ImageView(getContext());
        GameUtils.setBackgroundFitWidth(getResources(), gasButton, R.drawable.bus_button_gas_0);
        FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams) gasButton.getLayoutParams();
        buttonParams.height = (int) (buttonParams.height / 1.22f);
        buttonParams.width = (int) (buttonParams.width / 1.22f);
        gasButton.setLayoutParams(buttonParams);
        gasButton.setX(busButtonParams.leftMargin + (busButtonParams.width / 2f)
                - (buttonParams.width / 2f));
        gasButton.setY(busButtonParams.topMargin + (busButtonParams.height / 2f)
                - (buttonParams.height / 2f) + GameUtils.scaleByShortSide(2));

        gasButton.setAlpha(0f);
        GameUtils.setScaledBackground(getResources(), gasButton, R.drawable.bus_button_gas_0);

        final int padHorizontal = (busButtonParams.width - buttonParams.width) / 2;
        final int padVertical = (busButtonParams.height - buttonParams.height) / 2;
        gasButton.setTag(R.integer.TOUCH_PADDING, new Rect(padHorizontal, padVertical, padHorizontal, padVertical));

        // A press runs pressGas once. A long press, with a hold delay of 250, sets gasHeld so
        // delayedCheck repeats the press. Click and cancel clear gasHeld. Presses need input on
        // and only NONE active.
        HoldTouchListener holdListener = new HoldTouchListener(true)
        {
            @Override public void onClick()
            {
                gameState.setGasHeld(false);
            }

            @Override public void onLongPress()
            {
                if(gameState.isEnabled() && gameState.canTriggerFor(gasButton))
                {
                    gameState.setGasHeld(true);
                }
            }

            @Override public void onPress()
            {
                if(gameState.isEnabled() && gameState.canTriggerFor(gasButton))
                {
                    pressGas();
                }
            }

            @Override public void onCancel()
            {
                gameState.setGasHeld(false);
            }
        };
        holdListener.setHoldDelay(250);
        gasButton.setOnTouchListener(holdListener);

        if(!GameUtils.isAudioSupported())
        {
            gasButton.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        touchController.register(gasButton, true);
    }

    /**
     * Turns the pointer 20 further while its rotation is at most 500. resetGasPointer puts it back
     * to gasAngle.
     */
    private boolean rotateGasPointer()
    {
        float rotation = gasPointer.getRotation();
        if(rotation <= 500)
        {
            gasPointer.setRotation(rotation + 20);
            return true;
        }
        return false;
    }

    private void pressGas()
    {
        // Presses count only while the current group's frame counter shows 0 or 4.
        if(!carView.isOnGround())
        {
            return;
        }
        // The engine sound's rate rises 0.05 per press while under 1.5; from 1 that takes about
        // ten presses.
        if(engineSound.speed < 1.5f)
        {
            engineSound.applySpeed(engineSound.speed + 0.05f);
        }

        rotateGasPointer();

        // Shows the gas group, keeping the current frame rate.
        carView.switchToModelOne();

        // The cap compares the scaled speedLevelAlt from the previous press. The last accepted press can
        // therefore lift speedLevelAlt past 44: from 7.8, the 13th press takes it from 43.8 to 46.8 when
        // scaling keeps order.
        if(currentSpeedAlt < GameUtils.scaleByLongSide(44f))
        {
            speedLevel += 3f;
            speedB += 3f;
            speedLevelAlt += 3f;

            currentSpeed = GameUtils.scaleByLongSide(speedLevel);
            currentSpeedAlt = GameUtils.scaleByLongSide(speedLevelAlt);
            road.setScrollSpeed(-currentSpeed);
            jumpCar.getCurrentModel().setScale(speedLevel);
        }
        carView.trimRotationAlt();
        // Re-checks 360 after each press. While the long-press flag is set, delayedCheck calls
        // pressGas again, which posts it again, so holding the button repeats presses until
        // setGasHeld(false) removes the pending callback.
        handler.postDelayed(delayedCheck, 360);
        soundPlayer.load(getContext(), R.raw.gas2);
    }

    /**
     * Same size as the gas icon and centred on it, rotated to gasAngle. It stays at alpha 0 until
     * the fade-in.
     */
    private void addGasPointer()
    {

        gasPointer = new ImageView(getContext());
        int gasWidth = gasButton.getLayoutParams().width;
        int gasHeight = gasButton.getLayoutParams().height;
        FrameLayout.LayoutParams pointerParams =
                new FrameLayout.LayoutParams(gasWidth, gasHeight, Gravity.TOP | Gravity.START);

        gasPointer.setLayoutParams(pointerParams);

        float xPos = gasButton.getX() + (gasButton.getLayoutParams().width / 2f) -
                (pointerParams.width / 2f);
        float yPos = gasButton.getY() + (gasButton.getLayoutParams().height / 2f) -
                (pointerParams.height / 2f);

        gasPointer.setX(xPos);
        gasPointer.setY(yPos);
        gasPointer.setAlpha(0f);

        gasPointer.setRotation(gasAngle);

        GameUtils.setScaledBackground(getResources(), gasPointer, R.drawable.bus_button_gas_1);
    }

    /**
     * Shrinks the obstacle icon by 1.42, centres it on its bus button 2 scaled pixels lower, pads
     * its touch area out to the bus button, and sends releases to onViewTapped.
     */
    private void addObstacleButton(View view)
    {
        obstacleButton = new ImageView(getContext());
        GameUtils.setBackgroundFitWidth(getResources(), obstacleButton, R.drawable.car_button_obsticle);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) obstacleButton.getLayoutParams();
        layoutParams.height = (int) (layoutParams.height / 1.42f);
        layoutParams.width = (int) (layoutParams.width / 1.42f);
        obstacleButton.setLayoutParams(layoutParams);
        FrameLayout.LayoutParams newButtonLayout = (FrameLayout.LayoutParams) view.getLayoutParams();

        obstacleButton.setX(newButtonLayout.leftMargin + (newButtonLayout.width / 2f)
                - (layoutParams.width / 2f));
        obstacleButton.setY(newButtonLayout.topMargin + (newButtonLayout.height / 2f)
                - (layoutParams.height / 2f) + GameUtils.scaleByShortSide(2));
        obstacleButton.setAlpha(0f);

        final int padHorizontal = (newButtonLayout.width - layoutParams.width) / 2;
        final int padVertical = (newButtonLayout.height - layoutParams.height) / 2;
        obstacleButton.setTag(R.integer.TOUCH_PADDING, new Rect(padHorizontal, padVertical, padHorizontal, padVertical));

        obstacleButton.setOnTouchListener(new TouchHighlighter(true)
        {
            @Override
            public void onReleased(View view)
            {
                gameState.onViewTapped(obstacleButton);
            }

        });
        if(!GameUtils.isAudioSupported())
        {
            obstacleButton.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        touchController.register(obstacleButton, true);
    }

    /**
     * Works like the obstacle button, but the icon is shrunk by 1.32 and shifted right by 5% of
     * its own width.
     */
    private void addHornButton(View view)
    {
        hornButton = new ImageView(getContext());
        GameUtils.setBackgroundFitWidth(getResources(), hornButton, R.drawable.bus_button_horn);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) hornButton.getLayoutParams();
        layoutParams.height = (int) (layoutParams.height / 1.32f);
        layoutParams.width = (int) (layoutParams.width / 1.32f);
        hornButton.setLayoutParams(layoutParams);
        FrameLayout.LayoutParams newButtonLayout = (FrameLayout.LayoutParams) view.getLayoutParams();

        hornButton.setX(newButtonLayout.leftMargin + (newButtonLayout.width / 2f)
                - (layoutParams.width / 2f) + (layoutParams.width * .05f));
        hornButton.setY(newButtonLayout.topMargin + (newButtonLayout.height / 2f)
                - (layoutParams.height / 2f) + GameUtils.scaleByShortSide(2));
        hornButton.setAlpha(0f);
        GameUtils.setScaledBackground(getResources(), hornButton, R.drawable.bus_button_horn);

        final int padHorizontal = (newButtonLayout.width - layoutParams.width) / 2;
        final int padVertical = (newButtonLayout.height - layoutParams.height) / 2;
        hornButton.setTag(R.integer.TOUCH_PADDING, new Rect(padHorizontal, padVertical, padHorizontal, padVertical));

        hornButton.setOnTouchListener(new TouchHighlighter(true)
        {
            @Override
            public void onReleased(View view)
            {
                gameState.onViewTapped(hornButton);
            }

        });

        if(!GameUtils.isAudioSupported())
        {
            hornButton.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }

        touchController.register(hornButton, true);
    }

    /**
     * Tile order is the carousel's cell order. Cells 5 and 6 set the water zones and
     * isCell5Away, so reordering the tiles moves those.
     */
    private void addRoad()
    {

        int[] roadTileIds = new int[8];
        roadTileIds[0] = R.drawable.iphone_car_background_0_9000x640_2_0_7;
        roadTileIds[1] = R.drawable.iphone_car_background_0_9000x640_2_0_0;
        roadTileIds[2] = R.drawable.iphone_car_background_0_9000x640_2_0_1;
        roadTileIds[3] = R.drawable.iphone_car_background_0_9000x640_2_0_2;
        roadTileIds[4] = R.drawable.iphone_car_background_0_9000x640_2_0_3;
        roadTileIds[5] = R.drawable.iphone_car_background_0_9000x640_2_0_4;
        roadTileIds[6] = R.drawable.iphone_car_background_0_9000x640_2_0_5;
        roadTileIds[7] = R.drawable.iphone_car_background_0_9000x640_2_0_6;

        Resources resources = getResources();

        BitmapFactory.Options dimensions =
                GameUtils.readBitmapOptions(
                        resources,
                        roadTileIds[0]);
        // Height is scaled by the short side and width keeps the tile's aspect. That width is what
        // isCell5Away uses as backgroundWidth.
        int h = GameUtils.scaleByShortSide(dimensions.outHeight);
        int w = GameUtils.computeScaledWidth(
                h,
                dimensions.outHeight,
                dimensions.outWidth);

        BitmapFactory.Options bgDimensions =
                GameUtils.readBitmapOptions(resources, roadTileIds[0]);
        int backgroundWidth = GameUtils.scaleByLongSideInt(bgDimensions.outWidth);
        this.backgroundWidth = w;
        road = new CarouselLayout(getContext());
        road.setY(0);
        int x = GameUtils.scaleByLongSideInt(0);

        // Starts at -CAR_START_SPEED and stays invisible until startGame shows it.
        road.layoutCells(
                getContext(),
                roadTileIds,
                -CAR_START_SPEED,
                x,
                w,
                h);
        animationHub.addVisitor(road);
        road.setAlpha(0);
        dragLayer.addView(road);

    }


    /**
     * Places the jump car on the bottom edge, 16 scaled pixels lower than flush, with a sprite
     * scaled by speedLevel. It stays at alpha 0 until jump() shows it, and its listener hides it
     * again once x passes the long side.
     */
    private void addJumpCar()
    {
        jumpCar = new JumpCarView(getContext());
        GameUtils.setBackgroundAndLayout(getResources(), jumpCar, R.drawable.car_jump_3);
        jumpCar
                .setY(GameUtils.shortSide - jumpCar.getLayoutParams().height + GameUtils.scaleByShortSide(16));

        RotatingSprite zeroSprite = new RotatingSprite();
        zeroSprite.setScaleAndAngle(speedLevel, 360d);
        jumpCar.setModels(zeroSprite);

        jumpCar.setTransitionListener(new TransitionListener.TransitionListenerAdapter()
        {
            @Override
            public void onTransitionStart(LoopVisitor transition)
            {
                if(jumpCar.getCurrentModel().getVisible() && jumpCar.getX() > GameUtils.longSide)
                {
                    jumpCar.getCurrentModel().setVisible(false);
                    jumpCar.setAlpha(0f);
                }
            }

            @Override
            public void onTransitionCancel(LoopVisitor transition)
            {
            }
        });
        animationHub.addVisitor(jumpCar);
        jumpCar.setAlpha(0);
        dragLayer.addView(jumpCar);
    }

    /**
     * Loads the tray sounds into a SoundPool once, through a set that drops duplicate ids, and
     * records each sample id in soundIdMap for GameUtils.playSound.
     */
    private void loadSounds()
    {
        int[] ids = new int[]{
                R.raw.buttonclick, R.raw.pickup_1
        };
        Set<Integer> soundIds = new HashSet<Integer>();
        for(int id : ids)
        {
            soundIds.add(id);
        }
        soundIdMap = new SparseIntArray();

        soundPool = GameUtils.createSoundPool(6);

        for(int id : soundIds)
        {
            soundIdMap.put(id, soundPool.load(getContext(), id, 1));
        }
    }

    /**
     * Skips the call when there is no parent activity.
     */
    private void openMenu()
    {
        ParentActivity activity = getParentActivity();
        if(activity != null)
        {
            activity.showScreen(ScreenType.MENU, 0);
        }
    }

    /**
     * Adds the menu button plus a transparent overlay 15% larger that takes its taps. A colour
     * filter of 0 leaves the image unchanged; a tap darkens it with 0x99000000 before opening the
     * menu.
     */
    private void addMenuButton()
    {
        Resources resources = getResources();
        int margin = GameUtils.roundScaleShort(-11f);
        int marginLeft = GameUtils.computeScaledWidth(margin, -11f, -13f);
        menuButton = new ImageView(getContext());
        GameUtils.setBackgroundDrawable(menuButton, GameUtils.getCachedDrawable(resources, levelData.getBackground()));
        int h = GameUtils.scaleByShortSide(108);
        int w = GameUtils.computeScaledWidth(h, 108f, 132f);
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(w, h, Gravity.TOP | Gravity.START);

        layoutParams.setMargins(marginLeft, margin, 0, 0);
        menuButton.setLayoutParams(layoutParams);

        menuButton.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);

        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                (int) (w * 1.15f), (int) (h * 1.15f), Gravity.TOP | Gravity.START);
        menuOverlay = new ImageView(getContext());
        menuOverlay.setAlpha(0);
        menuOverlay.setLayoutParams(overlayParams);
        menuOverlay.setOnTouchListener(new ClickHoldListener(){
            @Override public void onTapped(View view)
            {
                menuButton.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                GameUtils.playSound(soundPool, soundIdMap.get(R.raw.buttonclick));
                openMenu();
            }
        });
        touchController.register(menuOverlay, true);
        dragLayer.addView(menuButton);
        dragLayer.addView(menuOverlay);
    }

    /**
     * Removes the hidden target views, then fades the four icons from 0 to 1 over 400 ms. Input is
     * turned on when the fade ends, unless the fragment has left its activity by then.
     */
    private void animateBusButtonsIn()
    {
        for(View piece: pieceViews)
        {
            dragLayer.removeView(piece);
            GameUtils.recycleBackground(piece);
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(
                ObjectAnimator.ofFloat(gasButton, "alpha", 0f, 1f))
                .with(ObjectAnimator.ofFloat(gasPointer, "alpha", 0f, 1f))
                .with(ObjectAnimator.ofFloat(obstacleButton, "alpha", 0f, 1f))
                .with(ObjectAnimator.ofFloat(hornButton, "alpha", 0f, 1f));
        animatorSet.setDuration(400);
        animatorSet.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if(getActivity() == null)
                {
                    return;
                }
                super.onAnimationEnd(animation);
                enableTouch();
            }
        });
        // Brought to the front so they draw above the road and the car.
        gasButton.bringToFront();
        gasPointer.bringToFront();
        obstacleButton.bringToFront();
        hornButton.bringToFront();
        dragLayer.invalidate();

        animatorSet.start();
    }

    private void enableTouch()
    {
        gameState.setEnabled(true);
    }

    /**
     * Adds the jump car, queues the reveal for 300 ms later, resets the speeds and adds the car.
     * The reveal shows the car and road, removes the placed pieces and the static background, and
     * starts scrolling and the engine sound. Two more posted tasks then add the buttons and
     * re-enable the menu.
     */
    private void startGame()
    {
        addJumpCar();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if(getActivity() == null)
                {
                    return;
                }

                carView.setCarVisible(true);

                removePieceSprites();

                road.setAlpha(1f);

                dragLayer.removeView(backgroundView);
                GameUtils.recycleBackground(backgroundView);

                if(road != null)
                {
                    road.setScrolling(true);
                }

                carView.setModelInUse(true);

                engineSound = new SoundClip(getContext(), R.raw.engine_alt1_real1);
                engineSound.applySpeed(1f);
                engineSound.setVolume(0.5f);
                engineSound.start();

                // Queued behind the current message, so the bus buttons are built after the car
                // and carousel are shown. The menu is re-enabled last; onPieceDropped disabled it
                // when the final piece landed.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(getActivity() == null)
                        {
                            return;
                        }

                        addBusButtons();
                        animateBusButtonsIn();

                        removePuzzleFrame();
                        menuButton.bringToFront();

                        dragLayer.invalidate();
                    }
                });

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(getActivity() == null)
                        {
                            return;
                        }
                        setMenuEnabled(true);
                    }
                });

            }
        }, 300);

        // Runs before addCarView and before the engine sound exists, so its null checks skip those
        // parts on the first game.
        resetGame();

        addCarView();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Resets the speeds, starts the sound player and state tracker, and loads the level data. It
     * then adds views in draw order: road, static background, overlay, tray, targets, slots, menu.
     * addPieceSlots needs xOffset from addPuzzleFrame and the target views from addPieces, because
     * it ends by calling loadNextPiece.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.puzzle_view, container, false);
        dragLayer = (JakeDragLayer) view.findViewById(R.id.puzzle_layer);
        // onPause turns clipping back on when the fragment is being removed.
        dragLayer.setClipChildren(false);

        currentSpeed = CAR_START_SPEED;
        speedLevel = 8f;

        currentSpeedAlt = CAR_START_SPEED_ALT;
        speedLevelAlt = 7.8f;
        boosting = false;
        autoMode = false;
        needsInvalidate = false;
        soundPlayer = new SoundPlayerThread();
        soundPlayer.start();
        gameState = new GameStateTracker();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                MusicPlayer.release();
            }
        }, 520);
        lifecycleHelper = new ResumeStateMachine(this);

        pieceIndex = 0;
        hornToggle = true;

        levelData = PuzzleType.PUZZLE_3.getSpriteSet();
        pieceResIds = levelData.getSmallFrames();
        pieceImages = levelData.getFrames();
        pieceGridPoints = levelData.getCenters();
        pieceDrawables = levelData.getAltFrames();
        pieceTargets = levelData.getPositions();
        pieceSoundIds = levelData.getSounds();
        pieceCount = pieceResIds.length;
        placedCount = 0;

        pieceSizes = levelData.getSizes();
        pieceGroups = levelData.getFrameGroups();

        loadSounds();

        touchController = new GlobalTouchController.TouchPaddingHelper();

        // DragDrop
        dragController = new DragController(getContext());
        dragLayer.setDragController(dragController);

        dragLayer.setNonDragController(touchController);

        animationHub = GameLoopFactory.create(this, getContext());

        addRoad();
        addBackground();
        addOverlay();
        addPuzzleFrame();
        addPieces();
        addPieceSlots();
        addMenuButton();

        FrameLayout.LayoutParams frameParams =
                (FrameLayout.LayoutParams) puzzleFrame.getLayoutParams();

        // Drags start only inside the puzzle frame's rectangle (the tray).
        dragController.setDropArea(new Rect(frameParams.leftMargin, frameParams.topMargin,
                frameParams.leftMargin + frameParams.width, frameParams.topMargin + frameParams.height));

        // Checks gasHeld and the gas rules again on every run, so releasing the button or a new
        // state flag ends the repeat.
        delayedCheck = new Runnable()
        {
            @Override
            public void run()
            {
                if(getActivity() == null)
                {
                    return;
                }
                if(gameState.gasHeld && gameState.isEnabled() && gameState.canTriggerFor(gasButton))
                {
                    pressGas();
                }
            }
        };

        if(!GameUtils.isAudioSupported())
        {
            needsInvalidate = true;
        }

        return view;
    }

    /**
     * Reveals the next slot: first its group of targets, inserted just under the tray and made
     * visible, then the slot view, which becomes draggable. pieceIndex must stay below the slot
     * count; onPieceDropped calls this only while pieces remain.
     */
    private void loadNextPiece()
    {
        int[] pieceGroup = pieceGroups[pieceIndex];
        for(int group : pieceGroup)
        {
            GameUtils.addViewBefore(pieceViews.get(group), puzzleFrame, dragLayer);
            pieceViews.get(group).setAlpha(1f);
        }
        View newView;
        DragItem newItem =
                pieceSlots.get(pieceIndex);
        newView = newItem.getViewReference().get();
        if(newView != null)
        {
            // The weak reference may be empty. The index still advances either way.
            newView.setAlpha(1f);
            newView.bringToFront();
            dragLayer.invalidate();
            newItem.setDraggable(true);
        }
        pieceIndex++;
    }

    /**
     * Takes each placed-piece view off the screen, out of the touch controller and out of the game
     * loop. Drops fill extraViews, so it is non-null by the time startGame runs. With
     * animatePieces, slot i's view is removed together with placed view i.
     */
    private void removePieceSprites()
    {
        int size = extraViews.size();

        for(int i = 0; i < size; i++)
        {
            final GameImageViewInterpolated view = extraViews.get(i);
            touchController.unregister(view);

            if(animatePieces)
            {
                dragLayer.removeView(pieceSlots.get(i).getViewReference().get());
                touchController.unregister(pieceSlots.get(i).getViewReference().get());
            }

            dragLayer.removeView(view);
            GameUtils.recycleBackground(view);
            animationHub.removeVisitor(view);
        }
    }

    private void removePuzzleFrame()
    {
        dragLayer.removeView(puzzleFrame);
        GameUtils.recycleBackground(puzzleFrame);
    }

    private void addExtraView(GameImageViewInterpolated view)
    {
        if(extraViews == null)
        {
            extraViews = new ArrayList<GameImageViewInterpolated>();
        }
        extraViews.add(view);
    }

    /**
     * Stops the game loop with a full release first, then recycles backgrounds, removes the
     * animated visitors, releases the sound pools and finally shuts down the sound player.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        animationHub.handleCommand(LoopCommand.STOP_AND_FULL_RELEASE, lifecycleHelper);
        if(dragLayer != null)
        {
            GameUtils.recycleBackground(dragLayer);
        }

        if(menuButton != null)
        {
            GameUtils.recycleBackground(menuButton);
        }

        if(animatedPiece14 != null)
        {
            animationHub.removeVisitor(animatedPiece14);
        }
        if(animatedPiece8 != null)
        {
            animationHub.removeVisitor(animatedPiece8);
        }
        if(animatedPiece5 != null)
        {
            animationHub.removeVisitor(animatedPiece5);
        }
        if(beeSprite1 != null)
        {
            animationHub.removeVisitor(beeSprite1);
        }
        if(beeSprite2 != null)
        {
            animationHub.removeVisitor(beeSprite2);
        }

        if(extraViews != null)
        {
            for(View view : extraViews)
            {
                GameUtils.recycleBackground(view);
            }
            extraViews.clear();
            extraViews = null;
        }

        if(pieceSlots != null)
        {
            View slotView;
            for(DragItem dragItem : pieceSlots)
            {
                slotView = dragItem.getViewReference().get();
                if(slotView != null)
                {
                    GameUtils.recycleBackground(slotView);
                }
            }
            pieceSlots.clear();
            pieceSlots = null;
        }

        if(engineSound != null)
        {
            engineSound.release();
            engineSound = null;
        }

        if(soundPool != null)
        {
            soundPool.release();
            soundPool = null;
        }

        if(underWaterSound != null)
        {
            underWaterSound.release();
        }

        if(puzzleFrame != null)
        {
            GameUtils.recycleBackground(puzzleFrame);
        }

        if(obstacleButton != null)
        {
            GameUtils.recycleBackground(obstacleButton);
        }

        if(hornButton != null)
        {
            GameUtils.recycleBackground(hornButton);
        }

        if(gasButton != null)
        {
            GameUtils.recycleBackground(gasButton);
        }
        if(gasPointer != null)
        {
            GameUtils.recycleBackground(gasPointer);
        }

        if(busButtons != null)
        {
            for(View button : busButtons)
            {
                GameUtils.recycleBackground(button);
            }
        }
        gameState.clear();
        soundPlayer.shutdown();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        lifecycleHelper.handleState(ResumeStateMachine.ResumeState.pause);

        // When isRemoving() is true, the layer clips, all pending handler work is dropped and the loop
        // stops with a soft release. Otherwise the loop only pauses.
        if(isRemoving())
        {
            dragLayer.setClipChildren(true);

            // Clip bounds are limited to the screen rectangle when GameUtils.isVideoSupported() is
            // true.
            if(GameUtils.isVideoSupported())
            {
                ViewCompat.setClipBounds(dragLayer, new Rect(0, 0, GameUtils.longSide, GameUtils.shortSide));
            }

            handler.removeCallbacksAndMessages(null);
            animationHub.handleCommand(LoopCommand.STOP_AND_SOFT_RELEASE, lifecycleHelper);
        }
        else
        {
            animationHub.handleCommand(LoopCommand.PAUSE, lifecycleHelper);
        }
        // The engine and under-water sounds pause whether or not the fragment is leaving.
        // soundPool.autoPause pauses all of its active streams.
        if(engineSound != null)
        {
            engineSound.pause();
        }
        if(underWaterSound != null)
        {
            underWaterSound.pause();
        }
        soundPool.autoPause();
    }

    @Override
    public View getContentView()
    {
        return dragLayer;
    }

    @Override
    public void onResumeLoop(GameLoop animationHub)
    {

    }

    /**
     * Resumes the pool and the engine sound. The game loop and the under-water sound restart in
     * onStateRestored.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        lifecycleHelper.handleState(ResumeStateMachine.ResumeState.onresume_running);
        soundPool.autoResume();
        if(engineSound != null)
        {
            engineSound.resume();
        }
    }

    /**
     * Restarts the game loop, and the under-water loop if one was created.
     */
    @Override
    public void onStateRestored()
    {
        animationHub.handleCommand(LoopCommand.START, lifecycleHelper);
        if(underWaterSound != null)
        {
            underWaterSound.resume();
        }
    }

    /**
     * Builds one hidden, non-draggable drag item per tray image, sized from pieceSizes with the
     * aspect kept from the short side and shifted left by xOffset. Its drag scale is the full
     * image's size over the slot size, at least 1 on each axis, picked per screen shape. Example:
     * a full width of 200 over a slot width of 100 gives 2; 80 over 100 gives 1.
     */
    private void addPieceSlots()
    {
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;
        pieceSlots = new ArrayList<DragItem>();
        int gridX, gridY;
        dragLayer.setDragController(dragController);
        Resources resources = getResources();
        Point[] slotOffsets = levelData.getSmallOffsets();
        Drawable pieceImage = null;
        GameImageViewInterpolated pieceView;

        FrameLayout.LayoutParams viewParams;
        int index = 0;
        for(int pieceResId : pieceResIds)
        {
            pieceView = new GameImageViewInterpolated(getContext());
            pieceImage = GameUtils.getCachedDrawable(resources, pieceResId);
            GameUtils.setBackgroundDrawable(pieceView, pieceImage);

            // inJustDecodeBounds reads only the image size, so no bitmap is kept.
            BitmapFactory.decodeResource(getResources(), pieceResId, decodeOptions);
            int realHeight = GameUtils.scaleByShortSide(decodeOptions.outHeight);
            int realWidth = GameUtils.scaleByLongSideInt(decodeOptions.outWidth);

            Point baseSize = pieceSizes[index];
            int baseWidth = baseSize.x;
            int baseHeight = baseSize.y;
            gridY = GameUtils.scaleByShortSide(baseHeight);
            gridX = GameUtils.computeScaledWidth(gridY, baseHeight, baseWidth);

            int alignX = GameUtils.scaleByLongSideInt(baseWidth);

            Point basePoint = slotOffsets[index];
            int offsetY = GameUtils.roundScaleShort(basePoint.y);
            int offsetX = GameUtils.roundScaleLong(basePoint.x);
            // Centres the slot inside the long-side-scaled width.
            offsetX += (alignX - gridX) / 2;

            offsetX -= xOffset;
            viewParams = new FrameLayout.LayoutParams(gridX, gridY, Gravity.TOP | Gravity.START);

            viewParams.setMargins(offsetX, offsetY, 0, 0);
            pieceView.setLayoutParams(viewParams);
            dragLayer.addView(pieceView);
            pieceView.setAlpha(0f);
            DragItem newItem = new DragItem(pieceView, this, index);
            newItem.setDraggable(false);

            float scaleX = (float) realWidth / (float) gridX;
            if(!(scaleX > 1))
            {
                scaleX = 1;
            }

            float scaleY = realHeight / (float) gridY;
            if(!(scaleY > 1))
            {
                scaleY = 1;
            }

            float scale = GameUtils.selectByWideScreen(scaleX, scaleY);
            newItem.setScale(scale, scale);

            dragController.addDragItem(newItem);
            pieceSlots.add(newItem);
            index++;
        }
        loadNextPiece();
    }

    /**
     * Builds one hidden target view and drop rectangle per full image, with a snap threshold of
     * 18% of the short side (115 on a 640 short side). x positions are corrected using piece 10 as
     * the reference, except for the listed pieces and any x of 0 or less.
     */
    private void addPieces()
    {
        pieceViews = new ArrayList<View>();
        int pieceThreshold = (int) (GameUtils.shortSide * 0.18f);

        Resources resources = getResources();
        int numPieces = pieceImages.length;

        FrameLayout.LayoutParams layoutParams;
        Drawable pieceImage = null;
        View view;
        int gridX;
        int gridY;

        Point gridPoint = pieceGridPoints[10];
        gridY = GameUtils.scaleByShortSide(gridPoint.y);
        gridX = GameUtils.computeScaledWidth(gridY, gridPoint.y, gridPoint.x);

        int longSideWidth = GameUtils.scaleByLongSideInt(gridPoint.x);
        int originalX = GameUtils.roundScaleLong(pieceTargets[10].x);

        float ratio = gridX / (float) longSideWidth;
        int diff = gridX - longSideWidth;
        // Example: gridX 110 and longSideWidth 100 give ratio 1.1 and diff 10. An originalX of 500 gives
        // offset 50.
        int offset = (int) ((originalX * ratio) - originalX + 0.5f);
        // pieces that keep their unscaled x position
        ArrayList<Integer> exceptions =
                new ArrayList<Integer>(Arrays.asList(
                        0, 3, 5, 6, 9, 11, 14, 16, 21
                ));

        int x, y;
        for(int i = 0; i < numPieces; i++)
        {
            view = new ImageView(getContext());

            pieceImage = GameUtils.getCachedDrawable(resources, pieceDrawables[i]);
            GameUtils.setBackgroundDrawable(view, pieceImage);
            gridPoint = pieceGridPoints[i];
            Point offsetPoint = pieceTargets[i];
            gridY = GameUtils.scaleByShortSide(gridPoint.y);
            gridX = GameUtils.computeScaledWidth(gridY, gridPoint.y, gridPoint.x);

            y = GameUtils.roundScaleShort(offsetPoint.y);
            x = GameUtils.roundScaleLong(offsetPoint.x);

            // Example with ratio 1.1, diff 10 and offset 50: x 600 gives 660 − 10 − 50 = 600, and
            // x 500 gives 490.
            if(!exceptions.contains(i) && x > 0)
            {
                x = (int) ((x * ratio) - diff - offset + 0.5f);
            }

            layoutParams = new FrameLayout.LayoutParams(gridX, gridY, Gravity.TOP | Gravity.START);

            layoutParams.setMargins(x, y, 0, 0);
            view.setLayoutParams(layoutParams);
            pieceViews.add(view);

            view.setAlpha(0);
            Rect dropZone = new Rect(x, y, x + gridX, y + gridY);
            DropInfo dropInfo = new DropInfo(this, i, dropZone, pieceThreshold);
            dragController.addDropTarget(dropInfo);
        }

        final int delay = 500;

        // Auto-drop path: after 500 ms, slot i is dropped on target i at 500 ms plus 70 ms per
        // slot.
        if(animatePieces)
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    final List<DropInfo> dropCache = dragController.getDropTargets();

                    int startDelay = delay;
                    for(int i = 0; i < pieceSlots.size(); i++)
                    {
                        final DragItem pieceView = pieceSlots.get(i);
                        final int index = i;
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                final DropInfo info = dropCache.get(index);
                                onPieceDropped(pieceView, info);
                            }
                        }, startDelay);

                        startDelay += 70;
                    }
                }
            }, delay);
        }

    }

    /**
     * Places the tray in the top-right corner, 222 tall with a 210:222 aspect. Example: an aspect
     * width of 220 against a long-side width of 210 gives xOffset 5.
     */
    private void addPuzzleFrame()
    {
        puzzleFrame = new ImageView(getContext());
        GameUtils.setBackgroundDrawable(
                puzzleFrame, GameUtils.getCachedDrawable(getResources(), R.drawable.puzzle_piece_background_1));
        int gridY = GameUtils.scaleByShortSide(222);
        int gridX = GameUtils.computeScaledWidth(gridY, 222f, 210f);
        xOffset = gridX - GameUtils.scaleByLongSideInt(210);
        xOffset /= 2;
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(gridX, gridY, Gravity.TOP | Gravity.START);
        layoutParams.setMargins(GameUtils.longSide - gridX, 0, 0, 0);
        puzzleFrame.setLayoutParams(layoutParams);
        dragLayer.addView(puzzleFrame);
    }

    /**
     * Keeps the overlay redrawing every loop frame on devices without audio support.
     */
    @Override
    public void onProgress(double animationDelta)
    {
        if(needsInvalidate)
        {
            if(!GameUtils.isAudioSupported())
            {
                overlayView.invalidate();
            }
        }
    }

    /**
     * Plays the pickup click and grows the piece to its drag scale over 200 ms.
     */
    @Override
    public void onPiecePickedUp(DragItem pieceView)
    {
        final View view = pieceView.getViewReference().get();
        if(view != null)
        {
            GameUtils.playSound(soundPool, soundIdMap.get(R.raw.pickup_1));

            view.animate().scaleX(pieceView.getScaleX()).scaleY(pieceView.getScaleY())
                    .setDuration(200).start();
        }
    }

    /**
     * Locks the slot, counts the drop, and replaces the hidden target with a new full-image view
     * at the drop rectangle, placed just after the target in the layer. Each landed piece replays
     * its sound when touched. The last drop disables the menu, plays the success sound and starts
     * the game; any other drop reveals the next slot.
     */
    @Override
    public void onPieceDropped(final DragItem pieceView, final DropInfo info)
    {
        pieceView.setDraggable(false);
        placedCount++;
        final int soundId = pieceSoundIds[info.index];
        final View targetView = pieceViews.get(info.index);
        targetView.setAlpha(0f);
        GameImageViewInterpolated newView = new GameImageViewInterpolated(getContext());
        newView.setId(info.index);

        GameUtils.setBackgroundUncached(getResources(), newView, pieceImages[info.index]);
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(info.bounds.width(), info.bounds.height(), Gravity.TOP | Gravity.START);
        newView.setX(info.bounds.left);
        newView.setY(info.bounds.top);
        newView.setLayoutParams(layoutParams);

        GameUtils.addViewAfter(newView, targetView, dragLayer);

        addExtraView(newView);

        // Some drop indices get extra animation. Index 4 must land before index 8, because
        // setupAnimatedPiece8 reads placedPiece4's x.
        attachPieceSprite(info.index, newView);
        newView.setOnTouchListener(new DragTouchListener()
        {
            @Override
            public void onTouched(View view, float matX, float matY)
            {
                if(getActivity() == null)
                {
                    return;
                }
                soundPlayer.load(getContext(), soundId);
            }
        });
        if(!GameUtils.isAudioSupported())
        {
            newView.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }

        touchController.register(newView, menuOverlay, true);
        soundPlayer.load(getContext(), soundId);

        if(placedCount == pieceCount)
        {
            setMenuEnabled(false);
            soundPlayer.loadWithVolume(getContext(), R.raw.sucess6, 0.75f);
            startGame();
        }
        else
        {
            loadNextPiece();
        }
    }

    @Override
    public void onPieceDragStart(DragItem pieceView)
    {

    }

    @Override
    public void onPieceHoverEnd(DragItem pieceView, DropInfo info)
    {

    }

    @Override
    public void onPieceHover(DragItem pieceView, DropInfo info)
    {

    }

    @Override
    public void onTransitionPause(LoopVisitor transition)
    {

    }

    @Override
    public void onTransitionResume(LoopVisitor transition)
    {

    }

    @Override
    public void onTransitionReady(LoopVisitor transition)
    {

    }

    @Override
    public void onTransitionProgress(LoopVisitor transition, int groupId,
                                     GameImageViewInterpolated.FrameInfo frameInfo)
    {

    }

    @Override
    public void onTransitionStart(LoopVisitor transition)
    {

    }

    @Override
    public void onTransitionEnd(LoopVisitor transition)
    {

    }

    @Override
    public void onTransitionCancel(LoopVisitor transition)
    {

    }

    @Override
    public void onLoopStopped(GameLoop animationHub)
    {
    }

    /**
     * Forwards focus changes to the resume state machine.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        lifecycleHelper.handleState(hasFocus
                ? ResumeStateMachine.ResumeState.onWindowFocusChangedFocused
                : ResumeStateMachine.ResumeState.onWindowFocusChangedNotFocused);
    }

    /**
     * Runs once per loop step. While autoMode is set, speeds drift back to their reset values (8,
     * 6.8 and 7.8), and currentSpeed and currentSpeedAlt are derived again from the scaled
     * speedLevel and speedLevelAlt.
     */
    @Override
    public void onStep()
    {
        // Raises each value by 0.2 per step while it is below 7, 9 and 13 respectively.
        if(boosting)
        {
            speedLevel = accelerate(speedLevel, 7f, 0.2f);
            speedB = accelerate(speedB, 9f, 0.2f);
            speedLevelAlt = accelerate(speedLevelAlt, 13f, 0.2f);

            currentSpeed = GameUtils.scaleByLongSide(speedLevel);
            currentSpeedAlt = GameUtils.scaleByLongSide(speedLevelAlt);
            applySpeed();
        }
        else if(autoMode)
        {
            speedLevel = decelerate(speedLevel, 8f);
            speedB = decelerate(speedB, 6.8f);
            speedLevelAlt = decelerate(speedLevelAlt, 7.8f);

            currentSpeed = GameUtils.scaleByLongSide(speedLevel);
            currentSpeedAlt = GameUtils.scaleByLongSide(speedLevelAlt);
            applySpeed();
            // While isDescending is true, the engine sound slows by 0.1 per step until it is at or
            // below 1.
            if(carView.isDescending())
            {
                if(engineSound.speed > 1)
                {
                    engineSound.applySpeed(engineSound.speed - 0.1f);
                }
            }
            carView.trimRotation();
        }
    }
}
