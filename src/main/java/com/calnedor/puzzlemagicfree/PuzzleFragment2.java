/*
 * Builds a two-stage puzzle screen on one drag layer and moves it from one stage to the next
 * through handler posts. onCreateView reads the PUZZLE_5 sprite set into parallel arrays. It then
 * builds the backdrop, the slot tiles with their drop targets, the drag pieces and the menu, in
 * that order. Each drop reaches onPieceDropped, which fixes a full image over the slot and reveals
 * the next piece from revealOrder; the last drop swaps the puzzle for scenery layers and six bees.
 * Each bee round runs startGameRound, the countdown transition, choosePhaseAndHideBees, taps gated
 * by BeeStateManager, onBeeFound, collectBee, celebrateRound and finishBeeRound, whose simulated
 * tap starts the next round. Lifecycle callbacks reach the game loop through eventTracker.
 */
package com.calnedor.puzzlemagicfree;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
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

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import dragdrop.DragController;
import dragdrop.DragItem;
import dragdrop.DragListener;
import dragdrop.DropInfo;
import dragdrop.DropListener;
import app.engine.Callback;
import app.engine.ClickHoldListener;
import app.engine.DragTouchListener;
import app.engine.GameLoop;
import app.engine.GameLoopFactory;
import app.engine.LoopCommand;
import app.engine.LoopListener;
import app.engine.LoopVisitor;
import app.engine.ScreenType;
import app.engine.ShuffledBag;

/**
 * Puzzle screen in two stages. First the player drags pieces into slots one at a time. Once every
 * piece is placed, the scene becomes a game where six bees hide behind scenery layers and are
 * tapped to be found. Delayed work runs on handler, and each posted task does nothing when getActivity()
 * returns null.
 */
public class PuzzleFragment2 extends ActivityFragment implements ResumeStateMachine.StateListener,
        DragListener, DropListener, LoopListener, TransitionListener {

    /**
     * Tag for the Log.d calls in BeeStateManager, written when a state is added or removed and
     * when a bee is tapped.
     */
    private final String logTag = "bee";

    /**
     * Container from the inflated layout that receives every view built here. The order of its
     * children decides which view draws over which, so several methods bring views to the front or
     * insert one before another.
     */
    private JakeDragLayer dragLayer;
    private ImageView menuBackground;
    private ImageView menuButton;

    /**
     * Child index at which onPieceDropped inserts the next placed piece view. It starts at 6 in
     * onCreateView and rises by one per drop, so each placed piece lands right after the one
     * placed before it in drawing order.
     */
    private int nextChildIndex;
    /**
     * When true, addPieceTiles schedules every piece to drop into the slot with the same index
     * without input, and removePieceViews also removes the drag piece views.
     */
    private boolean animateReveal = false;
    /**
     * Set only in onAllPiecesPlaced, and only when GameUtils.isAudioSupported() is false, the same
     * condition under which addGreyOverlay creates greyOverlay. onProgress checks both before
     * invalidating the overlay.
     */
    private boolean ready;

    /**
     * Drag items in pieceResIds order. Position i is both the DragItem index and the reveal step,
     * so revealNextPiece makes pieces draggable in list order.
     */
    private List<DragItem> pieces;
    /**
     * Views that show filled slots, in drop order. The first onPieceDropped call creates the list,
     * so it is null until a piece has been placed.
     */
    private List<GameImageViewInterpolated> pieceViews;

    /**
     * The six bees exist only from onAllPiecesPlaced on. blueBee is built at once and the other
     * five on the next handler message, each inserted relative to blueBee in dragLayer.
     */
    private BeeImageView blueBee;
    private BeeImageView blackBee;
    private BeeImageView redBee;
    private BeeImageView orangeBee;
    private BeeImageView purpleBee;
    private BeeImageView greenBee;

    /**
     * Scaled height of the first blue bee bitmap. Every hidden bee is centered vertically against
     * this height, scaled down by that bee's own shrink factor in layoutBeeForPhase.
     */
    private int blueBeeSlotHeight;

    /**
     * Animated countdown built once by prepareCountdown. Each round start shows and rewinds it,
     * and its transition listener hides it again and hides the bees.
     */
    private GameImageViewInterpolated countdownView;

    /**
     * Owns drag items and drop targets. It reports picks and drops back through the DragListener
     * and DropListener methods of this class.
     */
    private DragController dragController;
    /**
     * Slot tiles indexed by drop-target index, filled by addPieceTiles. revealOrder rows,
     * onPieceDropped and bringRevealedToFront all address tiles by that index.
     */
    private ArrayList<View> pieceTiles;

    /**
     * Created in onCreateView on the calling thread, which runs every delayed step of both stages.
     * Posted tasks check getActivity() first, and onPause clears the queue when the fragment is
     * being removed.
     */
    private Handler handler;

    private ImageView fenceView;
    private ImageView flowers0View;
    private ImageView flowers1View;
    private ImageView flowers2View;
    private ImageView backdropView;
    /**
     * Short UI sounds: the button click and the piece pickup. The bee and piece sounds go through
     * soundPlayer instead.
     */
    private SoundPool soundPool;
    /**
     * Maps a raw resource id to the SoundPool sample id returned by load, so callers play sounds
     * by resource id.
     */
    private SparseIntArray soundIds;

    /**
     * Per flower layer: the scaled bitmap height minus the layout height after
     * setBackgroundFitWidth. layoutBeeForPhase adds the offset of the covering layer to a hidden
     * bee's y.
     */
    private float flowers0Offset, flowers1Offset, flowers2Offset;

    /**
     * Bees found in the current round, in the order found. The position in the list decides the
     * bee's place in the top-right row and in the celebration grid. Reaching six ends the round.
     */
    private ArrayList<BeeImageView> foundBees;

    /**
     * Sound thread started in onCreateView and shut down in onDestroy. BeeImageView keeps the
     * stream ids it returns so it can pause, resume or remove them.
     */
    private SoundPlayerThread soundPlayer;

    /**
     * Handles taps on non-drag views: bees, flowers2View, placed pieces and the menu button. Views
     * are registered with it and switched on or off per view.
     */
    private GlobalTouchController.TouchPaddingHelper touchController;
    /**
     * Holds the bee-game phase, the round count and the set of active GameStates that decides
     * which taps are accepted.
     */
    private BeeStateManager stateManager;

    /**
     * Created in onCreateView with this class as its LoopListener. The bees and the countdown are
     * added as visitors, and lifecycle events send it START, PAUSE and release commands.
     */
    private GameLoop gameLoop;
    /**
     * Full-screen view at alpha 0, present only when GameUtils.isAudioSupported() is false.
     * onProgress invalidates it once ready is set.
     */
    private View greyOverlay;

    /**
     * Receives pause, resume and focus events. This class is its StateListener, and
     * onStateRestored restarts the loop and the sounds.
     */
    private ResumeStateMachine eventTracker;
    /**
     * One row per reveal step, listing the tile indexes shown with that step's drag piece.
     */
    private int[][] revealOrder;
    /**
     * Next row of revealOrder and next piece of pieces to reveal. It starts at 0 and is raised
     * once per revealNextPiece call.
     */
    private int nextRevealIndex;
    /**
     * Shuffled spot numbers for the current phase. It is kept across rounds while the phase stays
     * the same and rebuilt when the phase changes.
     */
    private PhaseSlots<Integer> phaseSlots;
    /**
     * Design size of each slot, indexed like pieceTiles. x is the width and y the height.
     */
    private Point[] slotSizes;

    /**
     * Drawables of the drag pieces. Their count sets pieceCount.
     */
    private int[] pieceResIds;
    /**
     * Drawables of the empty slot tiles, indexed by slot.
     */
    private int[] tileResIds;

    /**
     * Sprite set of the level, read only in onCreateView to fill the arrays below.
     */
    private PuzzleSpriteSet levelData;
    /**
     * Number of drops needed. When placedCount reaches it, the bee stage starts.
     */
    private int pieceCount;
    /**
     * Drops so far, raised once per onPieceDropped call.
     */
    private int placedCount;

    /**
     * Full image drawn over a filled slot, indexed by drop-target index.
     */
    private int[] pieceImageIds;
    /**
     * Design position of each slot, indexed like slotSizes.
     */
    private Point[] slotPositions;
    /**
     * Sound of each slot, played on drop and again whenever its placed piece is tapped.
     */
    private int[] slotSounds;
    /**
     * Design size of each drag piece, indexed like pieceResIds.
     */
    private Point[] pieceSizes;

    /**
     * Creates the slot tiles of the board and registers a drop target for each of them.
     */
    private void addPieceTiles() {
        pieceTiles = new ArrayList<View>();
        ImageView pieceTile;
        Point slotSize, slotPos;
        int w, h, x, y, touchPad;
        Rect touchRect;
        BitmapFactory.Options opts = new BitmapFactory.Options();

        // tell bitmap to only return metadata
        opts.inJustDecodeBounds = true;

        // Extra touch padding passed to every drop target. For a short side of 720 px it is (int)
        // 129.6 = 129 px.
        touchPad = (int) (0.18f * GameUtils.shortSide);

        Resources res = getResources();
        // One tile and one drop target per slot. Slot i gets drop index i, which onPieceDropped
        // uses to index pieceTiles, slotSounds and pieceImageIds.
        for (int i = 0; i < pieceImageIds.length; i++) {
            pieceTile = new ImageView(getContext());

            GameUtils.setBackgroundDrawable(pieceTile, GameUtils.getCachedDrawable(res, tileResIds[i]));

            slotSize = slotSizes[i];
            slotPos = slotPositions[i];

            // The tile's height is the slot's design height run through scaleByShortSide, and
            // computeScaledWidth derives a width from that height and the slot's design height and
            // width.
            h = GameUtils.scaleByShortSide(slotSize.y);
            w = GameUtils.computeScaledWidth(h, slotSize.y, slotSize.x);

            // No vertical centering is needed because h is the slot's own scaled height. Only the
            // width can differ from the scaled slot width.
            y = GameUtils.roundScaleShort(slotPos.y);
            x = GameUtils.scaleByLongSideInt(slotSize.x);
            // If the scaled slot width is 300 and w is 260, x becomes (300 - 260) / 2 = 20 before
            // the slot offset is added.
            x -= w;
            x /= 2;

            // center the tile inside its slot, then move it to the slot position
            int xOffset = GameUtils.roundScaleLong(slotPos.x);

            x += xOffset;

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, Gravity.TOP | Gravity.START);
            params.setMargins(x, y, 0, 0);
            pieceTile.setLayoutParams(params);
            dragLayer.addView(pieceTile);
            pieceTiles.add(pieceTile);
            // Tiles start invisible. revealNextPiece shows the tiles listed for each step, and
            // onPieceDropped hides a tile again once its slot is filled.
            pieceTile.setAlpha(0f);

            // The drop rectangle equals the tile's bounds. onPieceDropped sizes and places the
            // filled image from these bounds, so it covers the tile exactly.
            touchRect = new Rect(x, y, x + w, y + h);
            DropInfo dropInfo = new DropInfo(this, i, touchRect, touchPad);
            dragController.addDropTarget(dropInfo);
        }
        // Each piece i is handed to onPieceDropped with target i. The first call comes 500 ms
        // after the outer post, at 1000 ms in total, and each next one 70 ms later: 1000, 1070,
        // 1140 and so on.
        if (animateReveal) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    // This and the inner tasks still read pieces, which onDestroy sets to null.
                    // The inner tasks run only through handler, which onPause clears when the
                    // fragment is removed.
                    if (getActivity() != null) {
                        final List<DropInfo> infos = dragController.getDropTargets();
                        int delay = 500;
                        for (int i = 0; i < pieces.size(); i++) {
                            final DragItem item = pieces.get(i);
                            final int slot = i;
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    onPieceDropped(item, infos.get(slot));
                                }
                            }, delay);
                            delay += 70;
                        }
                    }
                }
            }, 500);
        }
    }

    /**
     * Creates the backdrop image before pieces are revealed.
     */
    private void addBackdrop() {
        backdropView = new ImageView(getContext());

        GameUtils.setBackgroundDrawable(backdropView,
                GameUtils.getCachedDrawable(getResources(), R.drawable.puzzle_piece_background_1));

        // Same height-first sizing as the tiles, with 222 as the height argument and 210 as the
        // width argument of computeScaledWidth.
        int h = GameUtils.scaleByShortSide(222);
        int w = GameUtils.computeScaledWidth(h, 222f, 210f);
        FrameLayout.LayoutParams backdropParams = new FrameLayout.LayoutParams(w, h,
                Gravity.TOP | Gravity.START);

        // A left margin of longSide - w puts the right edge of the backdrop on the screen's right
        // edge. onCreateView later uses these bounds as the drag controller's drop area.
        backdropParams.setMargins(GameUtils.longSide - w, 0, 0, 0);
        backdropView.setLayoutParams(backdropParams);
        dragLayer.addView(backdropView);
    }

    /**
     * Creates the draggable puzzle pieces and shows the first one.
     */
    private void addPieces() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        View view;
        int resId;
        int sourceWidth;
        int sourceHeight;
        int y, w, h;
        int x;

        Point point;

        // tell bitmap to only return metadata
        opts.inJustDecodeBounds = true;

        pieces = new ArrayList<DragItem>();

        // onCreateView also sets this controller on the layer before calling this method.
        dragLayer.setDragController(dragController);
        // Screen offsets of the pieces, indexed like pieceResIds.
        Point[] pieceOffsets = levelData.getSmallOffsets();
        DragItem dragItem;
        float extentX;
        float extentY;
        Resources res = getResources();
        for (int i = 0; i < pieceResIds.length; i++) {
            resId = pieceResIds[i];

            view = new GameImageViewInterpolated(getContext());

            GameUtils.setBackgroundDrawable(view, GameUtils.getCachedDrawable(res, resId));

            // With inJustDecodeBounds set, decodeResource only fills opts.outWidth and
            // opts.outHeight. No pixels are loaded.
            BitmapFactory.decodeResource(getResources(), resId, opts);

            // The bitmap's own size, run through the same scaling helpers as the displayed size,
            // is the reference for the drag scale below.
            sourceHeight = GameUtils.scaleByShortSide(opts.outHeight);
            sourceWidth = GameUtils.scaleByLongSideInt(opts.outWidth);

            point = pieceSizes[i];

            x = point.x;
            h = point.y;

            // The displayed size comes from the design size in pieceSizes, and the x centering
            // works as in addPieceTiles.
            h = GameUtils.scaleByShortSide(h);
            w = GameUtils.computeScaledWidth(h, point.y, x);

            x = GameUtils.scaleByLongSideInt(x);
            x -= w;
            x /= 2;

            point = pieceOffsets[i];
            x += GameUtils.roundScaleLong(point.x);
            y = GameUtils.roundScaleShort(point.y);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, Gravity.TOP | Gravity.START);
            params.setMargins(x, y, 0, 0);
            view.setLayoutParams(params);
            dragLayer.addView(view);
            // Every piece starts at alpha 0. revealNextPiece raises one at a time to alpha 1 and
            // makes it draggable.
            view.setAlpha(0f);

            dragItem = new DragItem(view, this, i);
            // Locked until revealNextPiece unlocks it. onPieceDropped locks it again after the
            // drop.
            dragItem.setDraggable(false);

            // The drag scale per axis is bitmap size over displayed size, never below 1, so a
            // piece drawn smaller than its image grows back while held. A 200 px bitmap shown at
            // 150 px gives 1.33. selectByWideScreen turns the two axes into one value.
            float scaleX = (float) sourceWidth / w;
            float scaleY = sourceHeight / (float) h;

            // Clamping at 1 means a piece already shown at or above its bitmap size keeps its size
            // when picked up.
            if (scaleX > 1f) extentX = scaleX; else extentX = 1f;
            if (scaleY > 1f) extentY = scaleY; else extentY = 1f;

            float scale = GameUtils.selectByWideScreen(extentX, extentY);
            dragItem.setScale(scale, scale);

            dragController.addDragItem(dragItem);
            pieces.add(dragItem);
        }
        // Shows piece 0 and the tiles of revealOrder row 0. pieceTiles must already exist, which
        // is why onCreateView calls addPieceTiles first.
        revealNextPiece();
    }

    /**
     * Creates the menu button and background.
     */
    private void addMenuButton() {
        // The negative design offset of -11 moves the button background partly past the top edge.
        // The left margin is derived from it with the -11 to -13 ratio through computeScaledWidth.
        int topMargin = GameUtils.roundScaleShort(-11f);
        int leftMarginButton = GameUtils.computeScaledWidth(topMargin, -11f, -13f);
        Resources res = getResources();

        menuBackground = new ImageView(getContext());

        GameUtils.setBackgroundDrawable(menuBackground,
                GameUtils.getCachedDrawable(res, levelData.getBackground()));

        // Height from design 108, width from the 108 to 132 ratio, as for the tiles.
        int h = GameUtils.scaleByShortSide(108);
        int w = GameUtils.computeScaledWidth(h, 108f, 132f);
        FrameLayout.LayoutParams backgroundParams = new FrameLayout.LayoutParams(w, h,
                Gravity.TOP | Gravity.START);

        backgroundParams.setMargins(leftMarginButton, topMargin, 0, 0);
        menuBackground.setLayoutParams(backgroundParams);

        // A filter colour of 0 is fully transparent, so SRC_ATOP leaves the drawable unchanged.
        // The tap handler swaps in a dark tint.
        menuBackground.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
        // The touch target is 15% larger than the background and stays at alpha 0. It is added
        // after the background, so it lies on top and takes the touches.
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
                (int) (w * 1.15f), (int) (h * 1.15f), Gravity.TOP | Gravity.START);

        menuButton = new ImageView(getContext());
        menuButton.setAlpha(0f);
        menuButton.setLayoutParams(buttonParams);
        menuButton.setOnTouchListener(new ClickHoldListener() {
            @Override
            public void onTapped(View view) {
                // darken the button while it is pressed
                menuBackground.getBackground()
                        .setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                GameUtils.playSound(soundPool, soundIds.get(R.raw.buttonclick));
                goToMenu();
            }
        });
        // Touch on this button is switched by setMenuEnabled: off after the last drop and on again
        // when the bee stage is set up.
        touchController.register(menuButton, true);
        dragLayer.addView(menuBackground);
        dragLayer.addView(menuButton);
    }

    /**
     * Adds a transparent full-screen overlay that is invalidated on each loop step.
     */
    private void addGreyOverlay() {
        // The overlay exists only in this case. onProgress and ready use the same check.
        if (!GameUtils.isAudioSupported()) {
            greyOverlay = new View(getContext());
            greyOverlay.setLayoutParams(new FrameLayout.LayoutParams(
                    GameUtils.longSide,
                    GameUtils.shortSide
            ));
            dragLayer.addView(greyOverlay);
            greyOverlay.setAlpha(0f);
        }
    }

    /**
     * Handles bee tap animation and queues collection of the found bee.
     */
    private void onBeeFound(final BeeImageView viewTouched) {
        // The bee is hidden while it is resized and moved to the center, so the jump from its
        // hiding spot is not shown.
        viewTouched.setAlpha(0f);
        soundPlayer.load(getContext(), R.raw.bees_foundbee_pling);
        viewTouched.startBuzz(1f);
        // The found sound starts with a delay argument of 100, after the buzz at full volume.
        viewTouched.playFound(100);
        // Rewinding before setActive(true) restarts the sprite from its first frame.
        viewTouched.rewind();
        viewTouched.getCurrentModel().setActive(true);
        FrameLayout.LayoutParams viewParams = (FrameLayout.LayoutParams) viewTouched.getLayoutParams();
        // Restores the full size recorded when the bee was created. layoutBeeForPhase had shrunk
        // it behind the scenery.
        viewParams.width = viewTouched.savedWidth;
        viewParams.height = viewTouched.savedHeight;

        viewTouched.setLayoutParams(viewParams);
        // Centers the bee on the screen. With a long side of 1280 and a width of 200, x is 640 -
        // 100 = 540.
        viewTouched.setX(GameUtils.longSide / 2f - viewParams.width / 2f);
        viewTouched.setY(GameUtils.shortSide / 2f - viewParams.height / 2f);
        viewTouched.bringToFront();
        dragLayer.invalidate();
        viewTouched.setAlpha(1f);
        // Turning off touch on this bee stops a second tap from finding it again while it waits to
        // be collected.
        touchController.setTouchEnabled(viewTouched, false);
        // After 2 s the bee moves into the row of found bees. collectBee counts it and ends the
        // round at six.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (getActivity() != null) {
                    collectBee(viewTouched);
                }
            }
        }, 2000);
    }

    /**
     * Prepares the countdown sequence and schedules the first round start.
     */
    private void prepareCountdown() {
        // Starts a new bee game at phase 1. celebrateRound raises roundIndex, and
        // choosePhaseAndHideBees turns it into the phase.
        stateManager.phase = 1;
        stateManager.roundIndex = 0;

        // All five non-blue bees slide in from off screen to positions around blueBee.
        animateBeesIn();

        // A fresh list starts the count of found bees for the first round.
        foundBees = new ArrayList<BeeImageView>();

        // The countdown is built only here, so prepareCountdown must run once, before the first
        // startGameRound.
        addCountdownView();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (getActivity() != null) {
                    startGameRound();
                }
            }
        }, 2000);
    }

    /**
     * Starts the countdown before the bees hide for a new round.
     */
    private void startGameRound() {
        // With GAME_STATE_RUNNING active, bee taps match allowedWhenRunning and flowers2View taps
        // fail allowedWhenPaused, so the scenery tap cannot start a second round.
        stateManager.addState(GameState.GAME_STATE_RUNNING);

        soundPlayer.loadWithVolume(getContext(), R.raw.peekabee_countdown_3, 0.3f);
        // Brought to the front so the countdown draws over the scenery and the bees.
        countdownView.bringToFront();
        dragLayer.invalidate();
        countdownView.setAlpha(1f);

        RotatingSprite model = countdownView.getCurrentModel();
        // The model is set in addCountdownView. Activating it drives the transition whose progress
        // callback hides the bees.
        if (model != null) {
            countdownView.rewind();
            model.setActive(true);
        }
    }

    /**
     * Plays the round-complete sequence and then prepares the next finding phase.
     */
    private void celebrateRound() {
        int h, w;
        float x, y, xOffset, yOffset;
        FrameLayout.LayoutParams beeParms;
        // Scaled gaps that push the outer columns outward and the two rows toward the center of
        // the screen.
        xOffset = GameUtils.roundScaleLong(70f);
        yOffset = GameUtils.roundScaleShort(15f);

        // One cheer for the whole round, then each found bee starts its own loop at volume 0.3.
        soundPlayer.load(getContext(), R.raw.peekaboo_hurrey_1);
        int i = 0;
        // The bees are laid out in two rows of three. Indexes 0 to 2 go in the top row at a
        // quarter of the short side plus yOffset, and 3 to 5 in the bottom row at three quarters
        // minus yOffset. The columns sit at a quarter of the long side minus xOffset, at the
        // center, and at three quarters plus xOffset.
        for (BeeImageView view : foundBees) {
            view.startLoop();
            view.getCurrentModel().setActive(true);

            // Each bee is shown at its saved size divided by 1.8. A saved width of 180 becomes
            // 100.
            w = (int) (view.savedWidth / 1.8f);
            h = (int) (view.savedHeight / 1.8f);

            beeParms = (FrameLayout.LayoutParams) view.getLayoutParams();
            beeParms.width = w;
            beeParms.height = h;
            view.setLayoutParams(beeParms);

            float roundedW = beeParms.width;
            float roundedH = beeParms.height;

            switch (i) {
                case 0: {
                    // With a long side of 1280 and an xOffset of 70, the column centers are 250,
                    // 640 and 1030. Each bee is centered on its point by subtracting half its
                    // size.
                    x = GameUtils.longSide / 4f - xOffset;
                    view.setX(x - (roundedW / 2f));
                    y = GameUtils.shortSide / 4f + yOffset;
                    view.setY(y - (roundedH / 2f));
                    break;
                }
                case 1: {
                    x = GameUtils.longSide / 2f;
                    view.setX(x - (roundedW / 2f));
                    y = GameUtils.shortSide / 4f + yOffset;
                    view.setY(y - (roundedH / 2f));
                    break;
                }
                case 2: {
                    x = GameUtils.longSide / 4f * 3f + xOffset;
                    view.setX(x - (roundedW / 2f));
                    y = GameUtils.shortSide / 4f + yOffset;
                    view.setY(y - (roundedH / 2f));
                    break;
                }
                case 3: {
                    x = GameUtils.longSide / 4f - xOffset;
                    view.setX(x - (roundedW / 2f));
                    y = GameUtils.shortSide / 4f * 3f - yOffset;
                    view.setY(y - (roundedH / 2f));
                    break;
                }
                case 4: {
                    x = GameUtils.longSide / 2f;
                    view.setX(x - (roundedW / 2f));
                    y = GameUtils.shortSide / 4f * 3f - yOffset;
                    view.setY(y - (roundedH / 2f));
                    break;
                }
                case 5: {
                    x = GameUtils.longSide / 4f * 3f + xOffset;
                    view.setX(x - (roundedW / 2f));
                    y = GameUtils.shortSide / 4f * 3f - yOffset;
                    view.setY(y - (roundedH / 2f));
                    break;
                }
            }
            i++;
        }
        // The pause before finishBeeRound lets the celebration play for 1.5 s before the found
        // list is cleared.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (getActivity() != null) {
                    finishBeeRound();
                }
            }
        }, 1500);
        // Raised after the finish is posted. The next choosePhaseAndHideBees reads it to choose the
        // phase.
        stateManager.roundIndex++;
    }

    /**
     * Reveals scenery and performs the transition into the interactive bee phase.
     */
    private void onAllPiecesPlaced() {
        // Views added later draw over earlier ones. flowers2View is added first and lies under
        // flowers1View, flowers0View, the fence and blueBee.
        addFlowers2();
        addFlowers1();
        addFlowers0();
        addFence();
        addBlueBee();
        // The puzzle views are removed only after the scenery is in place, so the layer is never
        // left without a background image.
        removePieceTiles();
        removePieceViews();
        removeBackdrop();
        // The layers appear in steps. flowers0View and the fence are visible from the start,
        // flowers1View at 500 ms and flowers2View at 1000 ms.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (getActivity() != null) {
                    flowers1View.setAlpha(1f);
                }
            }
        }, 500);

        handler.postDelayed(new Runnable() {
            public void run() {
                if (getActivity() != null) {
                    flowers2View.setAlpha(1f);
                    // Runs after the undelayed post below, so the five bees that prepareCountdown
                    // animates already exist.
                    prepareCountdown();
                }
            }
        }, 1000);

        // The other five bees are created on the next message, after blueBee, because each is
        // inserted relative to it in the layer.
        handler.post(new Runnable() {
            public void run() {
                if (getActivity() != null) {
                    addGreenBee();
                    addBlackBee();
                    addPurpleBee();
                    addOrangeBee();
                    addRedBee();
                    // Bee and flowers taps are ignored until this point, whatever the active
                    // states are.
                    stateManager.setInputEnabled(true);
                    setMenuEnabled(true);
                    // The menu is raised again because the scenery and bees were added above it.
                    menuBackground.bringToFront();
                    dragLayer.invalidate();
                    if (!GameUtils.isAudioSupported()) {
                        ready = true;
                    }
                }
            }
        });
        // Blue starts buzzing at half volume at once, while the other bees are still being
        // created.
        blueBee.startBuzz(0.5f);
    }

    private void setBeesEnabled(final boolean enabled) {
        // choosePhaseAndHideBees turns this on 300 ms after the bees reach their spots. onBeeFound
        // turns it off per bee once that bee is found.
        touchController.setTouchEnabled(redBee, enabled);
        touchController.setTouchEnabled(purpleBee, enabled);
        touchController.setTouchEnabled(orangeBee, enabled);
        touchController.setTouchEnabled(greenBee, enabled);
        touchController.setTouchEnabled(blackBee, enabled);
        touchController.setTouchEnabled(blueBee, enabled);
    }

    private void goToMenu() {
        ParentActivity activity = getParentActivity();
        // getParentActivity() can be null once the fragment is detached, and then the tap does
        // nothing.
        if (activity != null) {
            activity.showScreen(ScreenType.MENU, 0);
        }
    }

    /**
     * Picks the difficulty from the rounds played and hides the bees in new spots.
     */
    private void choosePhaseAndHideBees() {
        // roundIndex maps to the phase as follows: 0 gives phase 1, 1 and 2 give phase 2, and 3 or
        // more give phase 3. After the third celebration roundIndex is 3, so that round and all
        // later ones use phase 3.
        int phase = stateManager.roundIndex;
        switch (phase) {
            case 0: {
                phase = 1;
                break;
            }
            default: {
                if ((phase >= 1) && (phase <= 2)) {
                    phase = 2;
                } else {
                    phase = 3;
                }
            }
        }
        stateManager.phase = phase;

        // Must run before the next() calls below so the bag holds the spots of the phase just
        // chosen.
        updatePhaseSlots(stateManager.phase);

        soundPlayer.load(getContext(), R.raw.bees_disappear);

        // Six draws from a bag of 8, 10 or 11 spots, one per bee. Every spot in the phase 1 bag
        // has kind 1, every spot in the phase 2 bag kind 2 and every spot in the phase 3 bag kind
        // 3.
        layoutBeeForPhase(blueBee, phaseSlots.next());
        layoutBeeForPhase(orangeBee, phaseSlots.next());
        layoutBeeForPhase(blackBee, phaseSlots.next());
        layoutBeeForPhase(redBee, phaseSlots.next());
        layoutBeeForPhase(purpleBee, phaseSlots.next());
        layoutBeeForPhase(greenBee, phaseSlots.next());

        // The bees were set to alpha 0 in layoutBeeForPhase. They are shown on the next message,
        // after their new layout is in place.
        handler.post(new Runnable() {
            public void run() {
                if (getActivity() != null) {
                    blueBee.setAlpha(1f);
                    orangeBee.setAlpha(1f);
                    blackBee.setAlpha(1f);
                    redBee.setAlpha(1f);
                    purpleBee.setAlpha(1f);
                    greenBee.setAlpha(1f);
                }
            }
        });
        // Touch is enabled 300 ms after the bees are hidden, so no tap lands while they are still
        // being moved.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (getActivity() != null) {
                    setBeesEnabled(true);
                }
            }
        }, 300);
    }

    /**
     * Builds the animated countdown view shown between bee-search rounds.
     */
    private void addCountdownView() {
        FrameLayout.LayoutParams countdownParams;
        RotatingSprite model;
        countdownView = new GameImageViewInterpolated(getContext());

        // setBackgroundFitWidth also gives the view its layout params, which are read back as
        // FrameLayout params on the next line.
        GameUtils.setBackgroundFitWidth(getResources(), countdownView, R.drawable.peekabee_countdown_0);

        countdownParams = (FrameLayout.LayoutParams) countdownView.getLayoutParams();

        // center
        countdownParams.gravity = Gravity.CENTER;

        countdownView.setLayoutParams(countdownParams);

        model = new RotatingSprite();
        // Three bitmaps played as frames 0, 1, 2, 2 at a frame rate of 26.
        model.setBitmapIds(
                R.drawable.peekabee_countdown_0,
                R.drawable.peekabee_countdown_1,
                R.drawable.peekabee_countdown_2
        );
        model.setFrameIds(0, 1, 2, 2);
        model.setFrameRate(26);

        countdownView.setModels(model);
        countdownView.prepareModels();
        // As a visitor of the game loop, the countdown advances its frames on the loop's steps.
        gameLoop.addVisitor(countdownView);
        countdownView.setAlpha(0f);
        dragLayer.addView(countdownView);

        // Only progress is acted on. Start and cancel are empty overrides.
        countdownView.setTransitionListener(new TransitionListener.TransitionListenerAdapter() {
            @Override
            public void onTransitionStart(LoopVisitor visitor) {
            }

            @Override
            public void onTransitionCancel(LoopVisitor visitor) {
            }

            @Override
            public void onTransitionProgress(LoopVisitor visitor, int groupId, GameImageViewInterpolated.FrameInfo info) {
                super.onTransitionProgress(visitor, groupId, info);
                // Each progress callback posts a task that, after 300 ms, hides the countdown and
                // hides the bees for the new round.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (getActivity() != null) {
                            countdownView.setAlpha(0f);
                            choosePhaseAndHideBees();
                        }
                    }
                }, 300);
            }
        });
    }

    /**
     * Creates the black bee sprite and touch handling.
     */
    private void addBlackBee() {
        RotatingSprite model;

        blackBee = new BeeImageView(getContext());

        GameUtils.setBackgroundFitWidth(getResources(), blackBee, R.drawable.beeblack_0);

        model = new RotatingSprite();
        model.setBitmapIds(
                R.drawable.beeblack_0,
                R.drawable.beeblack_1
        );
        // Two bitmaps played as frames 0, 1, 1.
        model.setFrameIds(0, 1, 1);
        model.setFrameRate(15);

        // Every bee model is marked loaded when created, and none is active until animateBeesIn,
        // except blue's, which addBlueBee activates.
        model.setLoaded(true);

        // 0 until layoutBeeForPhase first hides the bee, and 1 from then on.
        blackBee.state.set(0);
        blackBee.loopSoundRes = R.raw.bees_pond5_1;
        blackBee.foundSoundRes = R.raw.bees_foundbee_success_4;

        blackBee.setModels(model);

        blackBee.prepareModels();
        gameLoop.addVisitor(blackBee);

        // Starts one width past the left edge, vertically centered. animateBeesIn slides it in
        // through translationX.
        blackBee.setX(-blackBee.getLayoutParams().width);
        blackBee.setY((GameUtils.shortSide / 2f) - (blackBee.getLayoutParams().height / 2f));

        // The full size before any shrinking. onBeeFound restores it, layoutBeeForPhase and
        // celebrateRound derive their sizes from it.
        blackBee.savedWidth = blackBee.getLayoutParams().width;
        blackBee.savedHeight = blackBee.getLayoutParams().height;

        // Placed relative to blueBee in the child order of dragLayer.
        GameUtils.addViewBefore(blackBee, blueBee, dragLayer);

        blackBee.setOnTouchListener(new DragTouchListener() {
            @Override
            public void onTouched(View view, float x, float y) {
                // Taps only reach the state manager, which decides from the active states whether
                // the bee counts as found.
                stateManager.onTap(blackBee);
            }
        });
        touchController.register(blackBee, false);
        // Each tappable view gets this tag under the same audio check.
        if (!GameUtils.isAudioSupported()) {
            blackBee.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
    }

    /**
     * Creates the blue bee and places it in the scene.
     */
    private void addBlueBee() {
        RotatingSprite model;
        int h, x, y;
        Point scene;

        blueBee = new BeeImageView(getContext());

        GameUtils.setBackgroundFitWidth(getResources(), blueBee, R.drawable.beeblue_0);

        model = new RotatingSprite();
        model.setBitmapIds(
                R.drawable.beeblue_0,
                R.drawable.beeblue_1,
                R.drawable.beeblue_2,
                R.drawable.beeblue_3
        );
        // Four bitmaps played as the nine-frame sequence 0, 1, 0, 2, 0, 1, 0, 3, 3.
        model.setFrameIds(0, 1, 0, 2, 0, 1, 0, 3, 3);
        model.setFrameRate(15);

        model.setLoaded(true);

        blueBee.state.set(0);
        blueBee.loopSoundRes = R.raw.bees_pond5_1;
        blueBee.foundSoundRes = R.raw.bees_foundbee_success;

        blueBee.setModels(model);

        blueBee.prepareModels();
        gameLoop.addVisitor(blueBee);

        // Only the bitmap bounds are read here, to get the bitmap's own height.
        BitmapFactory.Options opts = GameUtils.readBitmapOptions(getResources(), R.drawable.beeblue_0);

        h = blueBee.getLayoutParams().height;

        blueBeeSlotHeight = GameUtils.scaleByShortSide(opts.outHeight);

        // Blue's place in design units, converted with roundScaleLong and roundScaleShort. The
        // other bees fly in around its center.
        scene = new Point(124, 77);

        // Centers the bee vertically in the bitmap-height slot. A slot of 120 and a layout height
        // of 100 add 10 to the scaled y.
        y = GameUtils.roundScaleShort(scene.y) + ((blueBeeSlotHeight - h) / 2);

        x = GameUtils.roundScaleLong(scene.x);
        blueBee.setX(x);
        blueBee.setY(y);

        blueBee.savedWidth = blueBee.getLayoutParams().width;
        blueBee.savedHeight = blueBee.getLayoutParams().height;

        dragLayer.addView(blueBee);
        // Blue is the only bee animated from creation. animateBeesIn activates the other five
        // later.
        model.setActive(true);

        blueBee.setOnTouchListener(new DragTouchListener() {
            @Override
            public void onTouched(View view, float x, float y) {
                stateManager.onTap(blueBee);
            }
        });
        touchController.register(blueBee, false);
        if (!GameUtils.isAudioSupported()) {
            blueBee.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
    }

    /**
     * Adds the fence overlay.
     */
    private void addFence() {

        fenceView = new ImageView(getContext());

        GameUtils.setBackgroundFitWidth(getResources(), fenceView, R.drawable.iphone5_fence);

        FrameLayout.LayoutParams parms = (FrameLayout.LayoutParams) fenceView.getLayoutParams();
        // Bottom-aligned. With a short side of 720 and a height of 200, the top margin is 520.
        parms.topMargin = GameUtils.shortSide - parms.height;

        fenceView.setLayoutParams(parms);
        dragLayer.addView(fenceView);
    }

    /**
     * Adds the front flowers layer and enables its touch target.
     */
    private void addFlowers2() {
        int topMargin;
        float offset;

        flowers2View = new ImageView(getContext());

        GameUtils.setBackgroundFitWidth(getResources(), flowers2View, R.drawable.iphone5_flowers2);

        // align to the bottom of the screen
        FrameLayout.LayoutParams parms;
        parms = (FrameLayout.LayoutParams) flowers2View.getLayoutParams();
        // This margin bottom-aligns the layer while it is added. It is replaced by the bitmap
        // offset further down.
        parms.topMargin = GameUtils.shortSide - parms.height;

        flowers2View.setLayoutParams(parms);

        dragLayer.addView(flowers2View);
        BitmapFactory.Options opts = GameUtils.readBitmapOptions(getResources(), R.drawable.iphone5_flowers2);

        int h = flowers2View.getLayoutParams().height;
        int bitmapHeight = GameUtils.scaleByShortSide(opts.outHeight);

        // Scaled bitmap height minus layout height. The same value becomes the top margin and is
        // stored for bees hidden behind this layer.
        offset = bitmapHeight - h;
        flowers2Offset = offset;

        topMargin = (int) offset;

        parms = (FrameLayout.LayoutParams) flowers2View.getLayoutParams();
        parms.topMargin = topMargin;
        flowers2View.setLayoutParams(flowers2View.getLayoutParams());

        // Handled only through stateManager. flowers2View is registered with touchController in
        // collectBee after all six bees are found and unregistered on the accepted tap.
        flowers2View.setOnTouchListener(new DragTouchListener() {
            @Override
            public void onTouched(View view, float x, float y) {
                stateManager.onTap(flowers2View);
            }
        });
        if (!GameUtils.isAudioSupported()) {
            flowers2View.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }

        // Kept hidden until 1000 ms after onAllPiecesPlaced starts.
        flowers2View.setAlpha(0f);
    }

    /**
     * Adds the back flowers layer.
     */
    private void addFlowers0() {
        int topMargin;
        float offset;

        flowers0View = new ImageView(getContext());

        GameUtils.setBackgroundFitWidth(getResources(), flowers0View, R.drawable.iphone5_flowers0);

        // align to the bottom of the screen
        FrameLayout.LayoutParams parms;
        parms = (FrameLayout.LayoutParams) flowers0View.getLayoutParams();
        // Bottom-aligned while added, then moved to the bitmap offset, as in addFlowers2.
        parms.topMargin = GameUtils.shortSide - parms.height;

        flowers0View.setLayoutParams(parms);

        dragLayer.addView(flowers0View);
        BitmapFactory.Options opts = GameUtils.readBitmapOptions(getResources(), R.drawable.iphone5_flowers0);

        int h = flowers0View.getLayoutParams().height;
        int bitmapHeight = GameUtils.scaleByShortSide(opts.outHeight);

        // Stored as flowers0Offset. Bees hidden behind flowers0View and behind the fence both use
        // this offset.
        offset = bitmapHeight - h;
        flowers0Offset = offset;

        topMargin = (int) offset;

        parms = (FrameLayout.LayoutParams) flowers0View.getLayoutParams();
        parms.topMargin = topMargin;
        flowers0View.setLayoutParams(flowers0View.getLayoutParams());
    }

    /**
     * Adds the middle flowers layer, hidden at first.
     */
    private void addFlowers1() {
        int topMargin;
        float offset;

        flowers1View = new ImageView(getContext());

        GameUtils.setBackgroundFitWidth(getResources(), flowers1View, R.drawable.iphone5_flowers1);

        // align to the bottom of the screen
        FrameLayout.LayoutParams parms;
        parms = (FrameLayout.LayoutParams) flowers1View.getLayoutParams();
        // Bottom-aligned while added, then moved to the bitmap offset, as in addFlowers2.
        parms.topMargin = GameUtils.shortSide - parms.height;

        flowers1View.setLayoutParams(parms);

        dragLayer.addView(flowers1View);
        BitmapFactory.Options opts = GameUtils.readBitmapOptions(getResources(), R.drawable.iphone5_flowers1);

        int h = flowers1View.getLayoutParams().height;
        int bitmapHeight = GameUtils.scaleByShortSide(opts.outHeight);

        // Stored as flowers1Offset for bees hidden behind flowers1View.
        offset = bitmapHeight - h;
        flowers1Offset = offset;

        topMargin = (int) offset;

        parms = (FrameLayout.LayoutParams) flowers1View.getLayoutParams();
        parms.topMargin = topMargin;
        flowers1View.setLayoutParams(flowers1View.getLayoutParams());

        // Kept hidden until 500 ms after onAllPiecesPlaced starts.
        flowers1View.setAlpha(0f);
    }

    /**
     * Creates the green bee sprite and touch handling.
     */
    private void addGreenBee() {
        RotatingSprite model;

        greenBee = new BeeImageView(getContext());

        GameUtils.setBackgroundFitWidth(getResources(), greenBee, R.drawable.beegreen_0);

        model = new RotatingSprite();
        model.setBitmapIds(
                R.drawable.beegreen_0,
                R.drawable.beegreen_1
        );
        // Two bitmaps played as frames 0, 1, 1, like the black and purple bees.
        model.setFrameIds(0, 1, 1);
        model.setFrameRate(15);

        model.setLoaded(true);

        greenBee.state.set(0);
        greenBee.loopSoundRes = R.raw.bee;
        greenBee.foundSoundRes = R.raw.bees_foundbee_success_3;

        greenBee.setModels(model);

        greenBee.prepareModels();
        gameLoop.addVisitor(greenBee);

        // Starts one width past the left edge, 20 scaled units above the vertical center.
        greenBee.setX(-greenBee.getLayoutParams().width);
        greenBee.setY((GameUtils.shortSide / 2f) - (greenBee.getLayoutParams().height / 2f)
                - GameUtils.scaleByShortSide(20));

        // Recorded before anything resizes the bee. Every later size is derived from these values.
        greenBee.savedWidth = greenBee.getLayoutParams().width;
        greenBee.savedHeight = greenBee.getLayoutParams().height;

        // Placed relative to blueBee in the child order of dragLayer.
        GameUtils.addViewBefore(greenBee, blueBee, dragLayer);

        greenBee.setOnTouchListener(new DragTouchListener() {
            @Override
            public void onTouched(View view, float x, float y) {
                stateManager.onTap(greenBee);
            }
        });
        touchController.register(greenBee, false);
        if (!GameUtils.isAudioSupported()) {
            greenBee.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
    }

    /**
     * Creates the orange bee sprite and touch handling.
     */
    private void addOrangeBee() {
        RotatingSprite model;

        orangeBee = new BeeImageView(getContext());

        GameUtils.setBackgroundFitWidth(getResources(), orangeBee, R.drawable.beeorange_0);

        model = new RotatingSprite();
        model.setBitmapIds(
                R.drawable.beeorange_0,
                R.drawable.beeorange_1,
                R.drawable.beeorange_2,
                R.drawable.beeorange_3
        );
        // Four bitmaps played as frames 0, 1, 2, 3, 3.
        model.setFrameIds(0, 1, 2, 3, 3);
        model.setFrameRate(15);

        model.setLoaded(true);

        orangeBee.state.set(0);
        orangeBee.loopSoundRes = R.raw.bees_pond5_2;
        orangeBee.foundSoundRes = R.raw.bees_foundbee_success_2;

        orangeBee.setModels(model);

        orangeBee.prepareModels();
        gameLoop.addVisitor(orangeBee);

        // Recorded before anything resizes the bee, so it keeps the full fitted size.
        orangeBee.savedWidth = orangeBee.getLayoutParams().width;
        orangeBee.savedHeight = orangeBee.getLayoutParams().height;

        // Starts at the right edge, outside the screen, 40 scaled units above the vertical center.
        orangeBee.setX(GameUtils.longSide);
        orangeBee.setY((GameUtils.shortSide / 2f) - orangeBee.getLayoutParams().height / 2f
                - GameUtils.scaleByShortSide(40));

        GameUtils.addViewBefore(orangeBee, blueBee, dragLayer);

        orangeBee.setOnTouchListener(new DragTouchListener() {
            @Override
            public void onTouched(View view, float x, float y) {
                stateManager.onTap(orangeBee);
            }
        });
        touchController.register(orangeBee, false);
        if (!GameUtils.isAudioSupported()) {
            orangeBee.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
    }

    /**
     * Creates the purple bee sprite and touch handling.
     */
    private void addPurpleBee() {
        RotatingSprite model;

        purpleBee = new BeeImageView(getContext());

        GameUtils.setBackgroundFitWidth(getResources(), purpleBee, R.drawable.beepurple_0);

        model = new RotatingSprite();
        model.setBitmapIds(
                R.drawable.beepurple_0,
                R.drawable.beepurple_1
        );
        // Two bitmaps played as frames 0, 1, 1.
        model.setFrameIds(0, 1, 1);
        model.setFrameRate(15);

        model.setLoaded(true);

        purpleBee.state.set(0);
        purpleBee.loopSoundRes = R.raw.bees_pond5_5;
        purpleBee.foundSoundRes = R.raw.bees_foundbee_success;

        purpleBee.setModels(model);

        purpleBee.prepareModels();
        gameLoop.addVisitor(purpleBee);

        purpleBee.savedWidth = purpleBee.getLayoutParams().width;
        purpleBee.savedHeight = purpleBee.getLayoutParams().height;

        // Starts at the right edge, outside the screen, 40 scaled units below the vertical center.
        purpleBee.setX(GameUtils.longSide);
        purpleBee.setY((GameUtils.shortSide / 2f) - purpleBee.getLayoutParams().height / 2f
                + GameUtils.scaleByShortSide(40));

        GameUtils.addViewBefore(purpleBee, blueBee, dragLayer);

        purpleBee.setOnTouchListener(new DragTouchListener() {
            @Override
            public void onTouched(View view, float x, float y) {
                stateManager.onTap(purpleBee);
            }
        });
        touchController.register(purpleBee, false);
        if (!GameUtils.isAudioSupported()) {
            purpleBee.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }

    }

    /**
     * Creates the red bee sprite and touch handling.
     */
    private void addRedBee() {
        RotatingSprite model;

        redBee = new BeeImageView(getContext());

        GameUtils.setBackgroundFitWidth(getResources(), redBee, R.drawable.beered_0);

        model = new RotatingSprite();
        model.setBitmapIds(
                R.drawable.beered_0,
                R.drawable.beered_1,
                R.drawable.beered_2,
                R.drawable.beered_3
        );
        // Four bitmaps played as frames 0, 1, 2, 3, 3.
        model.setFrameIds(0, 1, 2, 3, 3);
        model.setFrameRate(15);

        model.setLoaded(true);

        redBee.state.set(0);
        redBee.loopSoundRes = R.raw.bees_pond5_1;

        // The second assignment replaces the first, so red's buzz and loop use R.raw.bee, the same
        // sound as green.
        redBee.loopSoundRes = R.raw.bee;
        redBee.foundSoundRes = R.raw.bees_foundbee_success_3;

        redBee.setModels(model);

        redBee.prepareModels();
        gameLoop.addVisitor(redBee);

        // Starts at the right edge, outside the screen, vertically centered.
        redBee.setX(GameUtils.longSide);
        redBee.setY((GameUtils.shortSide / 2f) - redBee.getLayoutParams().height / 2f);

        redBee.savedWidth = redBee.getLayoutParams().width;
        redBee.savedHeight = redBee.getLayoutParams().height;

        GameUtils.addViewBefore(redBee, blueBee, dragLayer);

        redBee.setOnTouchListener(new DragTouchListener() {
            @Override
            public void onTouched(View view, float x, float y) {
                stateManager.onTap(redBee);
            }
        });
        touchController.register(redBee, false);
        if (!GameUtils.isAudioSupported()) {
            redBee.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
    }

    /**
     * Loads level UI sounds used by the puzzle fragment.
     */
    private void loadSounds() {
        int[] arr = new int[]{R.raw.buttonclick, R.raw.pickup_1};
        // The set removes duplicate ids before loading, so each resource is loaded into the pool
        // only once.
        Set<Integer> set = new HashSet<Integer>();

        for (int i = 0; i < 2; i++) {
            set.add(arr[i]);
        }

        soundIds = new SparseIntArray();
        // The pool is created with 6 as the argument of GameUtils.createSoundPool.
        soundPool = GameUtils.createSoundPool(6);

        for (Integer integer : set) {
            int id = integer;
            // Loads are asynchronous in SoundPool. A play requested before a sample has finished
            // loading may not sound.
            soundIds.put(id, soundPool.load(getContext(), id, 1));
        }
    }

    /**
     * Pauses the looping sound of every bee.
     */
    private void pauseBeeSounds() {
        // The bees are created together in onAllPiecesPlaced, and before that point blueBee is
        // null and nothing is paused.
        if (blueBee != null) {
            blueBee.pauseLoop();
            blackBee.pauseLoop();
            redBee.pauseLoop();
            orangeBee.pauseLoop();
            purpleBee.pauseLoop();
            greenBee.pauseLoop();
        }
    }

    /**
     * Raises masked or hidden views into their newly visible ordering.
     */
    private void bringRevealedToFront(int pieceIndex) {
        // Drop indexes 21 and 22 change the drawing order. Every other index leaves it as it is.
        // This runs after revealNextPiece, so it overrides the alpha that the reveal has just set
        // on tile 23.
        if (pieceIndex == 21) {
            pieceTiles.get(23).setAlpha(0f);
        } else if (pieceIndex == 22) {
            // pieceViews is in drop order, so these positions name the 18th, 19th, 20th and 22nd
            // pieces placed, raised before tile 23 and drag piece 23 are raised above them.
            pieceViews.get(17).bringToFront();
            pieceViews.get(18).bringToFront();
            pieceViews.get(19).bringToFront();
            pieceViews.get(21).bringToFront();
            pieceTiles.get(23).bringToFront();
            pieceTiles.get(23).setAlpha(1f);
            View v = pieces.get(23).getViewReference().get();
            if (v != null) {
                v.bringToFront();
                dragLayer.invalidate();
            }
            dragLayer.invalidate();
        }
    }

    private void moveViewNow(ViewGroup parent, ViewGroup dest,
                             View view, View under, Callback cb,
                             float xOffset, float yOffset) {
        // Removing the view first lets it be inserted at a new child position. The position is
        // shifted by the offsets before it is re-added.
        parent.removeView(view);

        view.setX(view.getX() + xOffset);
        view.setY(view.getY() + yOffset);

        // Inserted relative to the view under in dest, then cb, if given, is told the move is
        // done.
        GameUtils.addViewBefore(view, under, dest);
        if (cb != null) {
            cb.onDone();
        }
    }

    /**
     * Same as moveViewNow, but the view is added back on the next message. Position and
     * translation captured before removal are reapplied with the offsets. If getActivity() is null by then,
     * the view stays detached and cb is not called.
     */
    private void moveViewPosted(final ViewGroup parent, final ViewGroup dest, final View view,
                                final View under, final Callback cb, final float xOffset,
                                final float yOffset) {
        // Read before removal so the values are kept while the view is detached.
        final float oldX = view.getX();
        final float oldY = view.getY();
        final float oldTX = view.getTranslationX();
        final float oldTY = view.getTranslationY();

        parent.removeView(view);

        handler.post(new Runnable() {
            public void run() {
                if (getActivity() != null) {
                    view.setX(oldX + xOffset);
                    view.setY(oldY + yOffset);

                    view.setTranslationX(oldTX + xOffset);
                    view.setTranslationY(oldTY + yOffset);

                    GameUtils.addViewBefore(view, under, dest);
                    if (cb != null) {
                        cb.onDone();
                    }
                }
            }
        });
    }

    /**
     * Removes puzzle tile guides and recycles their drawables.
     */
    private synchronized void removePieceTiles() {
        // Also called from onDestroy, so pieceTiles must already exist there.
        for (View view : pieceTiles) {
            // removeView is a no-op for a view that is no longer a child, so a second call from
            // onDestroy after the bee stage only recycles again.
            dragLayer.removeView(view);

            GameUtils.recycleBackground(view);
        }
    }

    /**
     * Removes revealed puzzle piece views and recycles their backgrounds.
     */
    private void removePieceViews() {
        GameImageViewInterpolated view;
        // pieceViews is in drop order and pieces in reveal order. With animateReveal they are
        // paired by position.
        int total = pieceViews.size();

        for (int i = 0; i < total; i++) {
            view = pieceViews.get(i);
            // Unregistered so the touch helper no longer routes taps to the removed view.
            touchController.unregister(view);
            dragLayer.removeView(view);
            GameUtils.recycleBackground(view);
            if (animateReveal) {
                dragLayer.removeView(pieces.get(i).getViewReference().get());
                touchController.unregister(pieces.get(i).getViewReference().get());
            }
        }
    }

    /**
     * Removes the backdrop image from the layout.
     */
    private void removeBackdrop() {
        // Removed after onCreateView has already used its bounds for the drop area.
        dragLayer.removeView(backdropView);
        GameUtils.recycleBackground(backdropView);
    }

    /**
     * Resumes the looping sound of every bee.
     */
    private void resumeBeeSounds() {
        // Mirrors pauseBeeSounds. It does nothing before the bee stage.
        if (blueBee != null) {
            blueBee.resumeLoop();
            blackBee.resumeLoop();
            redBee.resumeLoop();
            orangeBee.resumeLoop();
            purpleBee.resumeLoop();
            greenBee.resumeLoop();
        }
    }

    /**
     * Applies the scaled background for the puzzle scene.
     */
    private void applyBackground() {
        final int resId = R.drawable.iphone5_peekabee_background_0;
        // Sets the bee-stage background on the drag layer at creation, so it is present under the
        // puzzle as well.
        GameUtils.setScaledBackground(getResources(), dragLayer, resId);
    }

    /**
     * Clears the found bees and starts the next round after a delay.
     */
    private void finishBeeRound() {
        // Emptied so the next round counts from zero and collectBee rebuilds the row from the
        // right edge.
        foundBees.clear();

        // Active states return to NONE alone, so a flowers2View tap now matches allowedWhenPaused
        // and can start the next round.
        stateManager.removeState(GameState.FOUND_ALL_BEES);

        handler.postDelayed(new Runnable() {
            public void run() {
                if (getActivity() != null) {
                    // Starts the next round by itself after 5 s. If the player has already tapped
                    // flowers2View, GAME_STATE_RUNNING is active and canTap rejects this call
                    // while it stays active.
                    stateManager.onTap(flowers2View);
                }
            }
        }, 5000);
    }

    /**
     * Places a bee at the given hiding spot behind its scenery layer.
     */
    private void layoutBeeForPhase(BeeImageView beeImageView, int spotIndex) {
        int h, slotHeight;
        float beeWidth, beeHeight;
        float scaleW;
        PieceLayout pl;

        // The target width is the blue bee's saved width, except for the black bee, which keeps
        // its own.
        beeWidth = blueBee.savedWidth;
        if (beeImageView == blackBee) beeWidth = beeImageView.savedWidth;

        // The height follows the same ratio as the width, so the aspect is kept. A red bee of 160
        // by 120 against a blue width of 200 gives a scaleW of 1.25 and a beeHeight of 150.
        scaleW = beeWidth / beeImageView.savedWidth;
        beeHeight = beeImageView.savedHeight * scaleW;
        if (beeImageView == blackBee) beeHeight = beeImageView.savedHeight;

        // Hidden while it is resized and moved; choosePhaseAndHideBees shows it again.
        beeImageView.setAlpha(0f);

        // Each bee has its own PieceLayout, which is overwritten on every hide.
        pl = beeImageView.pieceLayout;
        // Kept on the bee for the tap log in BeeStateManager.
        beeImageView.beeIndex = spotIndex;
        // Spots 0 to 28 each set a scaled position and a size of beeWidth and beeHeight divided by
        // a per-spot factor, with separate values for the black bee. Spots 0 to 14 and 26 hide
        // behind flowers0View, 15 to 20 behind the fence, and 21 to 25, 27 and 28 behind
        // flowers1View. Only spot numbers from PhaseSlots reach this switch, and all of them are
        // in 0 to 28.
        switch (spotIndex) {

            case 0: {
                pl.x = GameUtils.roundScaleLong(112.5f);
                pl.y = GameUtils.roundScaleShort(27.25f);
                // For a beeWidth of 200 the divisor 2 gives a width of 100, and divisor 4.3 at
                // other spots gives (int) 46.5 = 46.
                pl.width = (int) (beeWidth / 2f);
                pl.height = (int) (beeHeight / 2f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(177.36f);
                    pl.y = GameUtils.roundScaleShort(6.4f);
                    pl.width = (int) (beeWidth / 2.2f);
                    pl.height = (int) (beeHeight / 2.2f);
                }
                pl.kind = 1;
                pl.setView(flowers0View);
                break;
            }
            case 1: {
                pl.x = GameUtils.roundScaleLong(124.3f);
                pl.y = GameUtils.roundScaleShort(99.82f);
                pl.width = (int) (beeWidth / 2.3f);
                pl.height = (int) (beeHeight / 2.3f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(198.59799f);
                    pl.y = GameUtils.roundScaleShort(96.4f);
                    pl.width = (int) (beeWidth / 2.5f);
                    pl.height = (int) (beeHeight / 2.5f);
                }
                pl.kind = 2;
                pl.setView(flowers0View);
                break;
            }
            case 2: {
                pl.x = GameUtils.roundScaleLong(133.25f);
                pl.y = GameUtils.roundScaleShort(85.875f);
                pl.width = (int) (beeWidth / 2.4f);
                pl.height = (int) (beeHeight / 2.4f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(150.7f);
                    pl.y = GameUtils.roundScaleShort(120.0f);
                    pl.width = (int) (beeWidth / 2.7f);
                    pl.height = (int) (beeHeight / 2.7f);
                }
                pl.kind = 3;
                pl.setView(flowers0View);
                break;
            }
            case 3: {
                pl.x = GameUtils.roundScaleLong(668.9f);
                pl.y = GameUtils.roundScaleShort(99.4f);
                pl.width = (int) (beeWidth / 2.2f);
                pl.height = (int) (beeHeight / 2.2f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(713.36f);
                    pl.y = GameUtils.roundScaleShort(54.4f);
                    pl.width = (int) (beeWidth / 2.2f);
                    pl.height = (int) (beeHeight / 2.2f);
                }
                pl.kind = 1;
                pl.setView(flowers0View);
                break;
            }
            case 4: {
                pl.x = GameUtils.roundScaleLong(675.25f);
                pl.y = GameUtils.roundScaleShort(105.88f);
                pl.width = (int) (beeWidth / 2.4f);
                pl.height = (int) (beeHeight / 2.4f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(717.16f);
                    pl.y = GameUtils.roundScaleShort(84.12f);
                    pl.width = (int) (beeWidth / 2.4f);
                    pl.height = (int) (beeHeight / 2.4f);
                }
                pl.kind = 2;
                pl.setView(flowers0View);
                break;
            }
            case 5: {
                pl.x = GameUtils.roundScaleLong(695.88f);
                pl.y = GameUtils.roundScaleShort(126.22f);
                pl.width = (int) (beeWidth / 2.7f);
                pl.height = (int) (beeHeight / 2.7f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(719.16f);
                    pl.y = GameUtils.roundScaleShort(98.12f);
                    pl.width = (int) (beeWidth / 2.4f);
                    pl.height = (int) (beeHeight / 2.4f);
                }
                pl.kind = 3;
                pl.setView(flowers0View);
                break;
            }
            case 6: {
                pl.x = GameUtils.roundScaleLong(345.9f);
                pl.y = GameUtils.roundScaleShort(224.22f);
                pl.width = (int) (beeWidth / 2.7f);
                pl.height = (int) (beeHeight / 2.7f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(404.7f);
                    pl.y = GameUtils.roundScaleShort(200.0f);
                    pl.width = (int) (beeWidth / 2.7f);
                    pl.height = (int) (beeHeight / 2.7f);
                }
                pl.kind = 1;
                pl.setView(flowers0View);
                break;
            }

            case 7: {
                pl.x = GameUtils.roundScaleLong(387.16f);
                pl.y = GameUtils.roundScaleShort(248.18f);
                pl.width = (int) (beeWidth / 3.8f);
                pl.height = (int) (beeHeight / 3.8f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(419.5f);
                    pl.y = GameUtils.roundScaleShort(216.86f);
                    pl.width = (int) (beeWidth / 4f);
                    pl.height = (int) (beeHeight / 4f);
                }
                pl.kind = 2;
                pl.setView(flowers0View);
                break;
            }

            case 8: {
                pl.x = GameUtils.roundScaleLong(394.0f);
                pl.y = GameUtils.roundScaleShort(246.18f);
                pl.width = (int) (beeWidth / 3.8f);
                pl.height = (int) (beeHeight / 3.8f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(430.0f);
                    pl.y = GameUtils.roundScaleShort(244.874f);
                    pl.width = (int) (beeWidth / 4f);
                    pl.height = (int) (beeHeight / 4f);
                }
                pl.kind = 3;
                pl.setView(flowers0View);
                break;
            }

            case 9: {
                pl.x = GameUtils.roundScaleLong(608.7f);
                pl.y = GameUtils.roundScaleShort(269.26f);
                pl.width = (int) (beeWidth / 3.4f);
                pl.height = (int) (beeHeight / 3.4f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(644.412f);
                    pl.y = GameUtils.roundScaleShort(301.54f);
                    pl.width = (int) (beeWidth / 3.4f);
                    pl.height = (int) (beeHeight / 3.4f);
                }
                pl.kind = 1;
                pl.setView(flowers0View);
                break;
            }
            case 10: {
                pl.x = GameUtils.roundScaleLong(627.16f);
                pl.y = GameUtils.roundScaleShort(278.18f);
                pl.width = (int) (beeWidth / 3.8f);
                pl.height = (int) (beeHeight / 3.8f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(635.5f);
                    pl.y = GameUtils.roundScaleShort(310.86f);
                    pl.width = (int) (beeWidth / 4f);
                    pl.height = (int) (beeHeight / 4f);
                }
                pl.kind = 2;
                pl.setView(flowers0View);
                break;
            }
            case 11: {
                pl.x = GameUtils.roundScaleLong(627.16f);
                pl.y = GameUtils.roundScaleShort(288.18f);
                pl.width = (int) (beeWidth / 3.8f);
                pl.height = (int) (beeHeight / 3.8f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(645.5f);
                    pl.y = GameUtils.roundScaleShort(252.874f);
                    pl.width = (int) (beeWidth / 4f);
                    pl.height = (int) (beeHeight / 4f);
                }
                pl.kind = 3;
                pl.setView(flowers0View);
                break;
            }

            case 12: {
                pl.x = GameUtils.roundScaleLong(805.25f);
                pl.y = GameUtils.roundScaleShort(151.86f);
                pl.width = (int) (beeWidth / 2.4f);
                pl.height = (int) (beeHeight / 2.4f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(889.36f);
                    pl.y = GameUtils.roundScaleShort(152.4f);
                    pl.width = (int) (beeWidth / 2.2f);
                    pl.height = (int) (beeHeight / 2.2f);
                }
                pl.kind = 1;
                pl.setView(flowers0View);
                break;
            }
            case 13: {
                pl.x = GameUtils.roundScaleLong(824.0f);
                pl.y = GameUtils.roundScaleShort(191.04f);
                pl.width = (int) (beeWidth / 2.6f);
                pl.height = (int) (beeHeight / 2.6f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(868.6f);
                    pl.y = GameUtils.roundScaleShort(162.38f);
                    pl.width = (int) (beeWidth / 2.5f);
                    pl.height = (int) (beeHeight / 2.5f);
                }
                pl.kind = 2;
                pl.setView(flowers0View);
                break;
            }
            case 14: {
                pl.x = GameUtils.roundScaleLong(811.9f);
                pl.y = GameUtils.roundScaleShort(158.0f);
                pl.width = (int) (beeWidth / 2.7f);
                pl.height = (int) (beeHeight / 2.7f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(876.7f);
                    pl.y = GameUtils.roundScaleShort(180.0f);
                    pl.width = (int) (beeWidth / 2.7f);
                    pl.height = (int) (beeHeight / 2.7f);
                }
                pl.kind = 3;
                pl.setView(flowers0View);
                break;
            }
            case 15: {
                pl.x = GameUtils.roundScaleLong(66.7f);
                pl.y = GameUtils.roundScaleShort(497.26f);
                pl.width = (int) (beeWidth / 3.4f);
                pl.height = (int) (beeHeight / 3.4f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(206.412f);
                    pl.y = GameUtils.roundScaleShort(499.56f);
                    pl.width = (int) (beeWidth / 3.4f);
                    pl.height = (int) (beeHeight / 3.4f);
                }
                pl.kind = 2;
                pl.setView(fenceView);
                break;
            }
            case 16: {
                pl.x = GameUtils.roundScaleLong(211.51999f);
                pl.y = GameUtils.roundScaleShort(511.02f);
                pl.width = (int) (beeWidth / 4.3f);
                pl.height = (int) (beeHeight / 4.3f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(84.134f);
                    pl.y = GameUtils.roundScaleShort(546.6f);
                    pl.width = (int) (beeWidth / 5.3f);
                    pl.height = (int) (beeHeight / 5.3f);
                }
                pl.kind = 3;
                pl.setView(fenceView);
                break;
            }
            case 17: {
                pl.x = GameUtils.roundScaleLong(556.7f);
                pl.y = GameUtils.roundScaleShort(495.26f);
                pl.width = (int) (beeWidth / 3.4f);
                pl.height = (int) (beeHeight / 3.4f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(574.41003f);
                    pl.y = GameUtils.roundScaleShort(495.54f);
                    pl.width = (int) (beeWidth / 3.4f);
                    pl.height = (int) (beeHeight / 3.4f);
                }
                pl.kind = 2;
                pl.setView(fenceView);
                break;
            }
            case 18: {
                pl.x = GameUtils.roundScaleLong(565.52f);
                pl.y = GameUtils.roundScaleShort(521.02f);
                pl.width = (int) (beeWidth / 4.3f);
                pl.height = (int) (beeHeight / 4.3f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(488.0f);
                    pl.y = GameUtils.roundScaleShort(452.6f);
                    pl.width = (int) (beeWidth / 5.3f);
                    pl.height = (int) (beeHeight / 5.3f);
                }
                pl.kind = 3;
                pl.setView(fenceView);
                break;
            }
            case 19: {
                pl.x = GameUtils.roundScaleLong(873.52f);
                pl.y = GameUtils.roundScaleShort(493.02f);
                pl.width = (int) (beeWidth / 4.3f);
                pl.height = (int) (beeHeight / 4.3f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(978.18f);
                    pl.y = GameUtils.roundScaleShort(466.7f);
                    pl.width = (int) (beeWidth / 4.4f);
                    pl.height = (int) (beeHeight / 4.4f);
                }
                pl.kind = 2;
                pl.setView(fenceView);
                break;
            }
            case 20: {
                pl.x = GameUtils.roundScaleLong(939.52f);
                pl.y = GameUtils.roundScaleShort(493.02f);
                pl.width = (int) (beeWidth / 4.3f);
                pl.height = (int) (beeHeight / 4.3f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(864.0f);
                    pl.y = GameUtils.roundScaleShort(484.6f);
                    pl.width = (int) (beeWidth / 5.3f);
                    pl.height = (int) (beeHeight / 5.3f);
                }
                pl.kind = 3;
                pl.setView(fenceView);
                break;
            }
            case 21: {
                pl.x = GameUtils.roundScaleLong(53.16f);
                pl.y = GameUtils.roundScaleShort(324.18f);
                pl.width = (int) (beeWidth / 3.8f);
                pl.height = (int) (beeHeight / 3.8f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(73.1f);
                    pl.y = GameUtils.roundScaleShort(307.34f);
                    pl.width = (int) (beeWidth / 4.3f);
                    pl.height = (int) (beeHeight / 4.3f);
                }
                pl.kind = 1;
                pl.setView(flowers1View);
                break;
            }
            case 22: {
                pl.x = GameUtils.roundScaleLong(57.512f);
                pl.y = GameUtils.roundScaleShort(337.022f);
                pl.width = (int) (beeWidth / 4.3f);
                pl.height = (int) (beeHeight / 4.3f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(106.08f);
                    pl.y = GameUtils.roundScaleShort(339.56f);
                    pl.width = (int) (beeWidth / 4.8f);
                    pl.height = (int) (beeHeight / 4.8f);
                }
                pl.kind = 3;
                pl.setView(flowers1View);
                break;
            }
            case 23: {
                pl.x = GameUtils.roundScaleLong(483.51f);
                pl.y = GameUtils.roundScaleShort(349.02f);
                pl.width = (int) (beeWidth / 4.3f);
                pl.height = (int) (beeHeight / 4.3f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(495.32f);
                    pl.y = GameUtils.roundScaleShort(343.66f);
                    pl.width = (int) (beeWidth / 3.7f);
                    pl.height = (int) (beeHeight / 3.7f);
                }
                pl.kind = 1;
                pl.setView(flowers1View);
                break;
            }
            case 24: {
                pl.x = GameUtils.roundScaleLong(919.52f);
                pl.y = GameUtils.roundScaleShort(339.02f);
                pl.width = (int) (beeWidth / 4.3f);
                pl.height = (int) (beeHeight / 4.3f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(961.092f);
                    pl.y = GameUtils.roundScaleShort(329.34f);
                    pl.width = (int) (beeWidth / 4.3f);
                    pl.height = (int) (beeHeight / 4.3f);
                }
                pl.kind = 1;
                pl.setView(flowers1View);
                break;
            }
            case 25: {
                pl.x = GameUtils.roundScaleLong(905.52f);
                pl.y = GameUtils.roundScaleShort(341.02f);
                pl.width = (int) (beeWidth / 4.3f);
                pl.height = (int) (beeHeight / 4.3f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(947.1f);
                    pl.y = GameUtils.roundScaleShort(323.34f);
                    pl.width = (int) (beeWidth / 4.3f);
                    pl.height = (int) (beeHeight / 4.3f);
                }
                pl.kind = 2;
                pl.setView(flowers1View);
                break;
            }

            case 26: {
                pl.x = GameUtils.roundScaleLong(254.4f);
                pl.y = GameUtils.roundScaleShort(362.3f);
                pl.width = (int) (beeWidth / 5f);
                pl.height = (int) (beeHeight / 5f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(166.3f);
                    pl.y = GameUtils.roundScaleShort(360.28f);
                    pl.width = (int) (beeWidth / 6.3f);
                    pl.height = (int) (beeHeight / 6.3f);
                }
                pl.kind = 3;
                pl.setView(flowers0View);
                break;
            }
            case 27: {
                pl.x = GameUtils.roundScaleLong(383.36f);
                pl.y = GameUtils.roundScaleShort(384.36f);
                pl.width = (int) (beeWidth / 5.5f);
                pl.height = (int) (beeHeight / 5.5f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(379.78f);
                    pl.y = GameUtils.roundScaleShort(377.7f);
                    pl.width = (int) (beeWidth / 5f);
                    pl.height = (int) (beeHeight / 5f);
                }
                pl.kind = 2;
                pl.setView(flowers1View);
                break;
            }
            case 28: {
                pl.x = GameUtils.roundScaleLong(376.96f);
                pl.y = GameUtils.roundScaleShort(384.94f);
                pl.width = (int) (beeWidth / 6.2f);
                pl.height = (int) (beeHeight / 6.2f);

                if (beeImageView == blackBee) {
                    pl.x = GameUtils.roundScaleLong(391.78f);
                    pl.y = GameUtils.roundScaleShort(385.7f);
                    pl.width = (int) (beeWidth / 5f);
                    pl.height = (int) (beeHeight / 5f);
                }
                pl.kind = 3;
                pl.setView(flowers1View);
                break;
            }
        }

        h = pl.height;
        // Scales the blue bee's slot height by the same factor that shrank this bee, then centers
        // the bee in that height. Example: slot height 100, beeHeight 96 and h 40 give slotHeight
        // 41 and top = pl.y + 0.5, truncated.
        slotHeight = (int) (blueBeeSlotHeight / (beeHeight / h));

        int top;
        top = (int) (pl.y + (slotHeight - h) / 2f);

        // The animation stays off while the bee is hidden. onBeeFound reactivates it once the bee
        // is tapped.
        beeImageView.getCurrentModel().setActive(false);

        // The layout params object is changed in place and handed back through setLayoutParams so
        // the new size is applied.
        beeImageView.getLayoutParams().height = pl.height;
        beeImageView.getLayoutParams().width = pl.width;
        beeImageView.setLayoutParams(beeImageView.getLayoutParams());

        // getView reads a weak reference. If it returns null, the bee keeps its old position and
        // child order.
        View underView = pl.getView();
        if (underView != null) {
            float offset;
            // The fence has no offset of its own, so spots behind the fence fall through to
            // flowers0Offset.
            if (underView == flowers2View) offset = flowers2Offset;
            else if (underView == flowers1View) offset = flowers1Offset;
            else offset = flowers0Offset;

            beeImageView.setX(pl.x);
            beeImageView.setY(top + offset);
            // Re-inserts the bee relative to the covering layer. moveView decides whether that
            // happens at once or on the next message.
            moveView(dragLayer, dragLayer, beeImageView, pl.getView(), null, 0f, 0f);
        }
        // Rewound so the sprite starts from its first frame when it is reactivated.
        beeImageView.rewind();

        // state is 0 from creation and 1 once the bee has been hidden.
        beeImageView.state.set(1);
    }

    private void updatePhaseSlots(int phase) {
        // Two rounds with the same phase, such as rounds 1 and 2 in phase 2, reuse the bag and
        // reset it instead of building a new one.
        if ((phaseSlots != null) && (phaseSlots.phase == phase)) {
            phaseSlots.reset();
        } else {
            phaseSlots = PhaseSlots.forPhase(phase);
        }
    }

    private void setMenuEnabled(boolean enabled) {
        // Used to turn the menu off on the last drop and on again once the bee stage is set up.
        touchController.setTouchEnabled(menuButton, enabled);
    }

    /**
     * Shows the next draggable piece and the slot tiles that belong to it.
     */
    private void revealNextPiece() {

        // nextRevealIndex selects both the drag piece and the revealOrder row. This runs once from
        // addPieces and once per placement except the last, so pieceCount times in all, and
        // revealOrder needs at least pieceCount rows.
        int orderIndex = nextRevealIndex;

        DragItem item = pieces.get(orderIndex);
        // A cleared weak reference skips showing the piece, but that step's tiles are still shown
        // and the index still moves on.
        View view = item.getViewReference().get();

        if (view != null) {
            view.setAlpha(1f);
            item.setDraggable(true);
        }

        // Throws if revealOrder has fewer rows than the current index.
        int[] order = revealOrder[orderIndex];
        int tileIndex;
        for (int i = 0; i < order.length; i++) {
            tileIndex = order[i];
            pieceTiles.get(tileIndex).setAlpha(1f);
        }
        nextRevealIndex++;
    }

    /**
     * Plays the multi-bee reveal animation before gameplay begins.
     */
    private void animateBeesIn() {
        float blueCenterX;

        // Blue's position and width set the anchor. The other bees' targets are offsets from
        // blue's center.
        float blueX = blueBee.getX();
        float blueW = blueBee.getLayoutParams().width;
        int redWidth;
        blueCenterX = blueX + blueW / 2f;

        // Sprites start animating as the bees begin to fly in.
        redBee.getCurrentModel().setActive(true);
        blackBee.getCurrentModel().setActive(true);
        orangeBee.getCurrentModel().setActive(true);
        greenBee.getCurrentModel().setActive(true);
        purpleBee.getCurrentModel().setActive(true);

        float redX;

        redBee.startBuzz(0.5f);

        AnimatorSet flyIn = new AnimatorSet();

        redWidth = redBee.getLayoutParams().width;
        // Red's center ends redWidth / 4.7 past blue's right edge; for redWidth 94 that is 20 px.
        redX = blueX + blueW + redWidth / 4.7f - redWidth / 2f;

        // Animating translationX replaces the translation that setX gave in the add methods, so
        // each bee moves from its off-screen start to this target.
        Animator redFlyIn = ObjectAnimator
                .ofFloat(redBee, "translationX",
                        redX);
        redFlyIn.setDuration(400);
        float blackX;

        blackBee.startBuzz(0.5f);
        // The black bee's center ends 200 scaled units right of blue's center. With a blue center
        // of 300, a scaled 200 and a width of 100, its x is 300 + 200 - 50 = 450.
        blackX = GameUtils.scaleByLongSideInt(200) + blueCenterX;
        blackX -= blackBee.getLayoutParams().width / 2f;
        Animator blackFlyIn = ObjectAnimator
                .ofFloat(blackBee, "translationX",
                        blackX);
        blackFlyIn.setDuration(600);

        orangeBee.startBuzz(0.5f);
        // Orange, green and purple end 140, 190 and 260 scaled units right of blue's center, each
        // over 1000 ms.
        Animator orangeFlyIn = ObjectAnimator
                .ofFloat(orangeBee, "translationX",
                        GameUtils.scaleByLongSideInt(140) + blueCenterX - (orangeBee.getLayoutParams().width / 2f));
        orangeFlyIn.setDuration(1000);

        greenBee.startBuzz(0.5f);
        Animator greenFlyIn = ObjectAnimator
                .ofFloat(greenBee, "translationX",
                        GameUtils.scaleByLongSideInt(190) + blueCenterX - (greenBee.getLayoutParams().width / 2f));
        greenFlyIn.setDuration(1000);

        purpleBee.startBuzz(0.5f);
        Animator purpleFlyIn = ObjectAnimator.ofFloat(
                purpleBee,
                "translationX",
                blueCenterX + GameUtils.scaleByLongSideInt(260) - (purpleBee.getLayoutParams().width / 2f));
        purpleFlyIn.setDuration(1000);

        // All five animators start together. Red arrives first, after 400 ms, then black after 600
        // ms and the others after 1000 ms.
        flyIn.playTogether(redFlyIn, blackFlyIn, orangeFlyIn, greenFlyIn, purpleFlyIn);
        flyIn.start();
    }

    /**
     * Shrinks a found bee into the row at the top right and finishes the round once all six are found.
     */
    private synchronized void collectBee(BeeImageView bee) {
        // Any buzz, found or loop streams of this bee are handed to the sound thread for removal.
        bee.releaseSounds();
        bee.getCurrentModel().setActive(false);
        bee.rewind();
        FrameLayout.LayoutParams beeParms = (FrameLayout.LayoutParams) bee.getLayoutParams();
        // The bee's current size is the full size that onBeeFound restored, so a width of 210
        // becomes 30.
        beeParms.width /= 7;
        beeParms.height /= 7;
        bee.setLayoutParams(beeParms);
        // The bee is placed left of every bee already found. With a long side of 1280 and three
        // found bees of width 30, x is 1280 - 30 - 90 = 1160.
        int x = GameUtils.longSide - beeParms.width;
        for (BeeImageView found : foundBees) {
            x -= found.getLayoutParams().width;
        }
        bee.setX(x);
        bee.setY(GameUtils.roundScaleShort(6f));
        foundBees.add(bee);
        // The sixth bee ends the round 1 s later. FOUND_ALL_BEES blocks the flowers2View tap until
        // finishBeeRound removes it, and removing GAME_STATE_RUNNING leaves that tap unblocked
        // afterward.
        if (foundBees.size() == 6) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (getActivity() != null) {
                        stateManager.addState(GameState.FOUND_ALL_BEES);
                        touchController.register(flowers2View, true);
                        stateManager.removeState(GameState.GAME_STATE_RUNNING);
                        celebrateRound();
                    }
                }
            }, 1000);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflated without attaching. The fragment framework adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.puzzle_view,
                container,
                false /* don't attach to container */);

        dragLayer = (JakeDragLayer) view
                .findViewById(R.id.puzzle_layer);

        ready = false;

        // Created without a Looper argument, so it posts to the thread that calls onCreateView.
        handler = new Handler();
        soundPlayer = new SoundPlayerThread();
        soundPlayer.start();

        stateManager = new BeeStateManager();

        // Released 520 ms after creation; the call is skipped when getActivity() returns null by then.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (getActivity() != null) {
                    MusicPlayer.release();
                }
            }
        }, 520);
        // Lifecycle events pass through this machine, which calls onStateRestored on this class.
        eventTracker = new ResumeStateMachine(this);

        // Reveal and insertion counters are reset so a recreated view starts the puzzle from its
        // first piece.
        nextRevealIndex = 0;

        nextChildIndex = 6;

        // The level is fixed. Every array below comes from the PUZZLE_5 sprite set.
        levelData = PuzzleType.PUZZLE_5.getSpriteSet();

        pieceResIds = levelData.getSmallFrames();
        pieceImageIds = levelData.getFrames();
        // addPieceTiles uses slotSizes as each slot's design size and slotPositions as its
        // design position.
        slotSizes = levelData.getCenters();
        tileResIds = levelData.getAltFrames();
        slotPositions = levelData.getPositions();
        slotSounds = levelData.getSounds();
        // One drop per drag piece completes the puzzle.
        pieceCount = pieceResIds.length;
        placedCount = 0;

        // Design sizes of the drag pieces, read by addPieces.
        pieceSizes = levelData.getSizes();
        revealOrder = levelData.getFrameGroups();

        // Sounds are loaded before addMenuButton, whose tap handler reads soundIds.
        loadSounds();

        applyBackground();

        // Created before the add methods, which register views with it.
        touchController = new GlobalTouchController.TouchPaddingHelper();

        dragController = new DragController(getContext());

        dragLayer.setDragController(dragController);
        dragLayer.setNonDragController(touchController);
        // Created before the add methods, because the countdown and the bees are added to it as
        // visitors.
        gameLoop = GameLoopFactory.create(this, getContext());

        // Children are stacked in call order: the overlay at the bottom, then the backdrop, tiles,
        // pieces and the menu on top. addPieceTiles must come before addPieces, because addPieces
        // reveals the first piece's tiles.
        addGreyOverlay();
        addBackdrop();
        addPieceTiles();
        addPieces();
        addMenuButton();

        // Drops are limited to the backdrop's rectangle, built from the margins and size that
        // addBackdrop set.
        FrameLayout.LayoutParams backdropParams = (FrameLayout.LayoutParams) backdropView.getLayoutParams();
        dragController.setDropArea(new Rect(
                backdropParams.leftMargin,
                backdropParams.topMargin,
                backdropParams.width + backdropParams.leftMargin,
                backdropParams.height + backdropParams.topMargin
        ));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The game loop is fully released before the views it animates lose their backgrounds.
        gameLoop.handleCommand(LoopCommand.STOP_AND_FULL_RELEASE, eventTracker);
        if (dragLayer != null) {
            GameUtils.recycleBackground(dragLayer);
        }

        if (menuBackground != null) {
            GameUtils.recycleBackground(menuBackground);
        }

        // The placed pieces may already be removed from the layer. Here their backgrounds are
        // recycled and the list dropped.
        if (pieceViews != null) {
            for (View child : pieceViews) {
                GameUtils.recycleBackground(child);
            }
            pieceViews.clear();
            pieceViews = null;
        }

        // Only drag piece views still reachable through their weak reference are recycled.
        if (pieces != null) {
            View child;
            for (DragItem piece : pieces) {
                child = piece.getViewReference().get();
                if (child != null) {
                    GameUtils.recycleBackground(child);
                }
            }
            pieces.clear();
            pieces = null;
        }

        // Needs pieceTiles, which onCreateView always fills through addPieceTiles.
        removePieceTiles();

        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        if (backdropView != null)
            GameUtils.recycleBackground(backdropView);

        stateManager.reset();

        // Stops the sound thread started in onCreateView.
        soundPlayer.shutdown();
    }

    @Override
    public void onPause() {
        super.onPause();
        eventTracker.handleState(ResumeStateMachine.ResumeState.pause);

        // When the fragment is leaving, the layer is clipped to the screen and every posted step
        // is cancelled, so no delayed task runs after the screen is gone.
        if (isRemoving()) {
            dragLayer.setClipChildren(true);

            if (GameUtils.isVideoSupported()) {
                ViewCompat.setClipBounds(
                        dragLayer,
                        new Rect(
                                0,
                                0,
                                GameUtils.longSide,
                                GameUtils.shortSide
                        )
                );
            }
            handler.removeCallbacksAndMessages(null);
            // A soft release while leaving. A plain pause otherwise, for resume to start again.
            gameLoop.handleCommand(LoopCommand.STOP_AND_SOFT_RELEASE, eventTracker);
        } else {
            gameLoop.handleCommand(LoopCommand.PAUSE, eventTracker);
        }
        // UI sounds and the bee loop streams are paused here. onStateRestored resumes both.
        soundPool.autoPause();
        pauseBeeSounds();
    }

    @Override
    public View getContentView() {
        return dragLayer;
    }

    @Override
    public void onResume() {
        super.onResume();
        eventTracker.handleState(ResumeStateMachine.ResumeState.onresume_running);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onProgress(double progress) {
        // Called by the game loop with its progress. Only the overlay variant redraws on it.
        if (ready && !GameUtils.isAudioSupported()) {
            greyOverlay.invalidate();
        }
    }

    @Override
    public void onResumeLoop(GameLoop custodian) {
    }

    @Override
    public void onPieceHover(DragItem dragged, DropInfo info) {
    }

    public void moveView(ViewGroup parent, ViewGroup dest, View view, View under,
                         Callback cb, float xOffset, float yOffset) {
        // The same check that created the overlay chooses between moving the view at once and
        // moving it on the next message.
        if (GameUtils.isAudioSupported()) {
            moveViewNow(parent, dest, view, under, cb, xOffset, yOffset);
        } else {
            moveViewPosted(parent, dest, view, under, cb, xOffset, yOffset);
        }
    }

    @Override
    public void onTransitionStart(LoopVisitor visitor) {
    }

    @Override
    public void onTransitionEnd(LoopVisitor visitor) {
    }

    @Override
    public void onPieceDropped(DragItem dragged, DropInfo info) {
        // The dropped item can no longer be dragged, and the count moves toward pieceCount.
        dragged.setDraggable(false);
        placedCount++;
        // Sound, tile and image are chosen by the target's index, not by the dragged item.
        final int soundResId = slotSounds[info.index];
        // The empty tile is hidden and replaced by a full image with the target's exact bounds.
        pieceTiles.get(info.index).setAlpha(0f);

        GameImageViewInterpolated view = new GameImageViewInterpolated(getContext());

        GameUtils.setBackgroundDrawable(view, GameUtils.getCachedDrawable(getResources(), pieceImageIds[info.index]));

        FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(info.bounds.width(),
                info.bounds.height(), Gravity.TOP | Gravity.START);
        view.setX(info.bounds.left);
        view.setY(info.bounds.top);
        view.setLayoutParams(parms);

        // Inserted at the running child index, not at the top, so later children such as the drag
        // pieces still draw over it.
        dragLayer.addView(view, nextChildIndex++);

        if (pieceViews == null) {
            pieceViews = new ArrayList<GameImageViewInterpolated>();
        }

        pieceViews.add(view);

        // Tapping a placed piece plays its slot sound again.
        view.setOnTouchListener(new DragTouchListener() {
            @Override
            public void onTouched(View v, float x, float y) {
                if (getActivity() != null) {
                    soundPlayer.load(getContext(), soundResId);
                }
            }
        });
        if (!GameUtils.isAudioSupported()) {
            view.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }

        // Registered with menuButton as an extra argument. removePieceViews unregisters it when
        // the bee stage begins.
        touchController.register(view, menuButton, true);

        soundPlayer.load(getContext(), soundResId);

        // On the last drop the menu is switched off until onAllPiecesPlaced's posted step turns it
        // on again. Any other drop reveals the next piece and then adjusts drawing order for drops
        // 21 and 22.
        if (placedCount == pieceCount) {
            setMenuEnabled(false);
            soundPlayer.load(getContext(), R.raw.piece_dring_2);
            onAllPiecesPlaced();
        } else {
            revealNextPiece();
            bringRevealedToFront(info.index);
        }
    }

    @Override
    public void onPieceDragStart(DragItem item) {
    }

    @Override
    public void onTransitionCancel(LoopVisitor visitor) {
    }

    @Override
    public void onTransitionPause(LoopVisitor visitor) {
    }

    @Override
    public void onPieceHoverEnd(DragItem item, DropInfo dropPos) {
    }

    /**
     * Grows the held piece to its drag scale from addPieces over 200 ms, with the pickup sound.
     */
    @Override
    public void onPiecePickedUp(DragItem item) {
        View view;

        // The item holds its view weakly. A cleared reference skips both the sound and the
        // animation.
        view = item.getViewReference().get();
        if (view != null) {

            GameUtils.playSound(soundPool, soundIds.get(R.raw.pickup_1));

            // Animates to the scale stored on the item in addPieces, for example 1.33 for a 200 px
            // bitmap shown at 150 px.
            view.animate()
                    .scaleX(item.getScaleX())
                    .scaleY(item.getScaleY())
                    .setDuration(200)
                    .start();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus changes go to the same machine as pause and resume, which decides when
        // onStateRestored is called.
        if (hasFocus)
            eventTracker.handleState(ResumeStateMachine.ResumeState.onWindowFocusChangedFocused);
        else
            eventTracker.handleState(ResumeStateMachine.ResumeState.onWindowFocusChangedNotFocused);
    }

    @Override
    public void onStep() {
    }

    @Override
    public void onTransitionResume(LoopVisitor visitor) {
    }

    @Override
    public void onStateRestored() {
        // Restarts the loop, then resumes the UI sounds and the bee loops paused in onPause.
        gameLoop.handleCommand(LoopCommand.START, eventTracker);
        soundPool.autoResume();
        resumeBeeSounds();
    }

    @Override
    public void onTransitionProgress(LoopVisitor visitor, int groupId, GameImageViewInterpolated.FrameInfo info) {
    }

    @Override
    public void onLoopStopped(GameLoop custodian) {
    }

    @Override
    public void onTransitionReady(LoopVisitor visitor) {
    }

    private static class PhaseSlots<T> extends ShuffledBag<T> {
        /**
         * The phase this bag was built for. updatePhaseSlots compares it to decide between reuse
         * and rebuild.
         */
        final int phase;

        PhaseSlots(T[] slots, int phase) {
            super(slots);
            this.phase = phase;
        }

        static PhaseSlots<Integer> forPhase(int phase) {
            // Phase 1 holds 8 spots, phase 2 holds 10, and any other phase value gets the 11 spots
            // of phase 3. Together the three lists cover 0 to 28 with no spot in two lists.
            if (phase == 1) {
                return new PhaseSlots<Integer>(new Integer[]{0, 3, 6, 9, 12, 21, 23, 24}, phase);
            }
            if (phase == 2) {
                return new PhaseSlots<Integer>(new Integer[]{1, 4, 7, 10, 13, 15, 17, 19, 25, 27}, phase);
            }
            return new PhaseSlots<Integer>(new Integer[]{2, 5, 8, 11, 14, 16, 18, 20, 22, 26, 28}, phase);
        }
    }

    private class BeeStateManager {
        /**
         * Written by prepareCountdown and choosePhaseAndHideBees, and read directly by the outer
         * class.
         */
        int phase;
        int roundIndex;
        /**
         * Stays false until onAllPiecesPlaced's posted step. Until then onTap ignores every tap.
         */
        private final AtomicBoolean inputEnabled;
        private Set<GameState> activeStates;

        /**
         * Bees may be tapped only while the active states are NONE alone or NONE with
         * GAME_STATE_RUNNING. flowers2View only while the active states are NONE alone.
         */
        private final EnumSet<GameState> allowedWhenRunning;
        private final EnumSet<GameState> allowedWhenPaused;

        BeeStateManager() {
            this.allowedWhenRunning = EnumSet.of(GameState.NONE, GameState.GAME_STATE_RUNNING);
            this.allowedWhenPaused = EnumSet.of(GameState.NONE);
            this.activeStates = new HashSet<GameState>();
            this.activeStates.add(GameState.NONE);
            this.inputEnabled = new AtomicBoolean(false);
        }

        synchronized void addState(GameState state) {
            Log.d(logTag, "addState: " + state);
            this.activeStates.add(state);
        }

        /**
         * True only when every active state is in the allowed set. NONE is added in the
         * constructor and nothing removes it, so a set must contain NONE to match at all.
         * Any extra active state such as BEE or FOUND_ALL_BEES fails every set that lacks it.
         */
        synchronized boolean matchesStates(EnumSet<GameState> allowedStates) {
            return allowedStates.containsAll(this.activeStates);
        }

        public boolean isInputEnabled() {
            return inputEnabled.get();
        }

        synchronized boolean canTap(View view) {
            // Any BEE or FOUND_ALL_BEES state fails both sets, so bees are blocked for 200 ms
            // after each find and after all six are found.
            if (view instanceof BeeImageView) {
                return matchesStates(allowedWhenRunning);
            }
            if (view == flowers2View) {
                return matchesStates(allowedWhenPaused);
            }
            return false;
        }

        synchronized void onTap(View viewTouched) {
            if (!isInputEnabled()) {
                return;
            }
            // With active states NONE, GAME_STATE_RUNNING and BEE, a second bee tap fails canTap
            // until BEE is removed 200 ms after the first.
            if (viewTouched instanceof BeeImageView && canTap(viewTouched)) {

                this.addState(GameState.BEE);

                BeeImageView view;
                view = (BeeImageView) viewTouched;
                onBeeFound(view);
                Log.d(logTag,
                        "click: beeindex " + view.beeIndex);
                // block further bee taps for a short moment
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (getActivity() != null) {
                            removeState(GameState.BEE);
                        }
                    }
                }, 200);
            } else if ((viewTouched == flowers2View) && canTap(viewTouched)) {

                // The accepted scenery tap is the start signal for a new round. The layer stops
                // taking taps, the streams of the last round are released, and the countdown
                // begins.
                touchController.unregister(flowers2View);
                blueBee.releaseSounds();
                blackBee.releaseSounds();
                redBee.releaseSounds();
                orangeBee.releaseSounds();
                purpleBee.releaseSounds();
                greenBee.releaseSounds();
                startGameRound();
            }
        }

        /**
         * Has no body, so the reset call in onDestroy leaves phase, round and states unchanged.
         */
        public synchronized void reset() {
        }

        synchronized void removeState(GameState state) {
            Log.d(logTag, "removeState: " + state);
            this.activeStates.remove(state);
        }

        synchronized void setInputEnabled(boolean enabled) {
            this.inputEnabled.set(enabled);
        }
    }

    private class BeeImageView extends GameImageViewInterpolated {

        /**
         * Played as a one-shot by startBuzz and as a loop by startLoop.
         */
        int loopSoundRes;
        int savedWidth;
        int savedHeight;
        int foundSoundRes;
        public int beeIndex;
        /**
         * -1 until the matching sound is first started. After that each field holds the id that
         * soundPlayer returned.
         */
        private int buzzStreamId = -1;
        private int foundStreamId = -1;
        private int loopStreamId = -1;
        /**
         * Reused on every hide, so it always holds the bee's most recent spot.
         */
        final PieceLayout pieceLayout = new PieceLayout();

        public BeeImageView(Context context) {
            super(context);
        }

        public void pauseLoop() {
            // Only the loop stream is paused. The buzz and found sounds are left to finish.
            soundPlayer.pause(loopStreamId);
        }

        synchronized void startBuzz(float volume) {
            // Plays loopSoundRes once at the given volume: 0.5 when flying in, 1 when found.
            buzzStreamId = soundPlayer.loadWithVolume(getContext(),
                    loopSoundRes, volume);
        }

        public void startLoop() {
            // The loop volume is fixed at 0.3, and the loop is started by celebrateRound.
            loopStreamId = soundPlayer.loopWithVolume(
                    getContext(), loopSoundRes, 0.3f);
        }

        public void playFound(int frameDelay) {
            foundStreamId = soundPlayer.loadDelayedWithCallback(getContext(),
                    foundSoundRes, frameDelay, null);
        }

        public void resumeLoop() {
            soundPlayer.resume(loopStreamId);
        }

        synchronized void releaseSounds() {
            // All three streams are handed to soundPlayer for later removal.
            soundPlayer.removeLater(buzzStreamId);
            soundPlayer.removeLater(foundStreamId);
            soundPlayer.removeLater(loopStreamId);
        }
    }

    private static class PieceLayout {
        /**
         * Set to 1, 2 or 3 by the spot, equal to the phase whose bag contains that spot.
         */
        int kind;
        float x;
        float y;
        int width;
        int height;
        /**
         * Weakly held, so getView can return null and layoutBeeForPhase then leaves the bee where
         * it is.
         */
        WeakReference<View> viewRef;

        void setView(View v) {
            this.viewRef = new WeakReference<>(v);
        }

        View getView() {
            // Null both when setView was never called and when the referenced view has been
            // collected.
            Reference ref = viewRef;
            if (ref != null) {
                return (View) ref.get();
            }
            return null;
        }
    }

    private enum GameState {
        /**
         * NONE is added at construction and never removed. GAME_STATE_RUNNING lasts from a round
         * start until all six bees are collected, BEE lasts 200 ms after each find, and
         * FOUND_ALL_BEES lasts from the sixth collection until finishBeeRound.
         */
        NONE, FOUND_ALL_BEES, GAME_STATE_RUNNING, BEE
    }

}
