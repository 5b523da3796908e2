/*
 * Runs a puzzle screen and then a bird-tapping game on the same drag layer. onCreateView builds
 * the tray, invisible slots and hidden pieces, then reveals one slot group and one draggable piece
 * at a time; each drop in onPieceDropped places a full-size piece, may start a bird animation and
 * reveals the next group. When every slot is filled, finishPuzzle clears the puzzle and brings in
 * three FlyingBird views, which the player keeps airborne by tapping; two tickers driven by onStep
 * ask PendingGate to release more birds. The handler, the game loop (animator), the touch
 * controller and the sound thread are shared by all of these steps.
 */
package com.calnedor.puzzlemagicfree;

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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.draglogic.JakeDragLayer;

import dragdrop.DragController;
import dragdrop.DragItem;
import dragdrop.DragListener;
import dragdrop.DropInfo;
import dragdrop.DropListener;
import app.engine.ClickHoldListener;
import app.engine.GameLoop;
import app.engine.GameLoopFactory;
import app.engine.LoopCommand;
import app.engine.LoopListener;
import app.engine.LoopVisitor;
import app.engine.ScreenType;
import app.engine.SoundClip;
import app.engine.DragTouchListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fragment that owns every view on the drag layer and receives drag/drop, game loop, transition
 * and resume-state callbacks.
 */
public class BirdPuzzleFragment extends ActivityFragment implements ResumeStateMachine.StateListener, DragListener, DropListener, LoopListener, TransitionListener {

    private FlyingBird purpleBird;
    private FlyingBird blueBird;
    private FlyingBird redBird;
    /**
     * Bird most recently picked by pickNextBird; a newly picked bird is registered for touch ahead
     * of it.
     */
    private FlyingBird currentBird;

    /**
     * Routes touches from the three birds to handleTap, but only after finishPuzzle arms it.
     */
    private BirdTouchGuard birdTouchGuard;
    /**
     * Created only when GameUtils.isAudioSupported() returns false; onProgress invalidates it on
     * every loop update.
     */
    private View overlay;
    private ImageView backgroundImage;

    /**
     * Slot images from level.getAltFrames(), indexed by slot number like slotViews and the drop
     * targets.
     */
    private int[] drawableIds;
    /**
     * Entry i is the slot view for drop target i; setupSlots creates the views but revealNextSlot
     * is what adds them to the layer.
     */
    private ArrayList<View> slotViews;
    private ImageView menuButton;

    /**
     * Animation views started for slot 0 and slot 6, kept so finishPuzzle can remove them.
     */
    private GameImageViewInterpolated flyingBirdZero;
    private GameImageViewInterpolated flyingBirdSix;

    private JakeDragLayer dragLayer;

    /**
     * Passed to every animator command; onResume and focus changes are forwarded to it, and
     * onStateRestored starts the loop. Inside FlyingBird the name state refers to the view's own
     * inherited field instead, as this.state in handleTap shows.
     */
    private ResumeStateMachine state;
    /**
     * Per-slot sizes: y is scaled as the slot height and x feeds both the width calculation and
     * the long-side width used for centering.
     */
    private Point[] centers;

    // when true, the pieces are dropped into their slots automatically
    private boolean autoDrop = false;
    /**
     * Read only when autoDrop is true.
     */
    private int autoDropCount = 18;
    // true once the overlay view has been added
    private boolean hasOverlay;
    // horizontal inset of the piece tray image
    private int trayOffset;
    /**
     * Drag items in imageResIds order; revealNextSlot enables entry slotIndex, so pieces become
     * draggable strictly in list order.
     */
    private List<DragItem> pieces;

    /**
     * Index of the next slotOrder group and the next piece to reveal; revealNextSlot increments
     * it.
     */
    private int slotIndex;
    /**
     * Equals the number of small piece images; placedCount reaching it ends the puzzle.
     */
    private int totalSlots;
    private int placedCount;

    /**
     * Full-size piece dimensions, indexed like imageResIds.
     */
    private Point[] pieceSizes;
    private TextView scoreText;
    /**
     * Created on the first drop and filled in drop order; the bird animations and
     * removePlacedPieces index into it by position.
     */
    private List<GameImageViewInterpolated> placedPieces;
    private GlobalTouchController.TouchPaddingHelper touchController;
    private DragController dragController;
    private PuzzleSpriteSet level;
    private int[] imageResIds;
    private int[] pieceIds;
    private int[] slotSounds;
    private Point[] positions;
    /**
     * Both tickers are created in finishPuzzle, ticked from onStep and started only on the first
     * successful bird.
     */
    private Ticker shortTicker;
    private Ticker longTicker;
    /**
     * centeredX, originalX, referenceWidth and rightX are shared by all birds and set once by the
     * first call to initReference.
     */
    private float centeredX;
    private float originalX;
    /**
     * Sound thread started in onCreateView and shut down in onDestroyView; streamed effects such
     * as the fall and crash sounds go through it.
     */
    private SoundPlayerThread sounds;
    private GameLoop animator;

    /**
     * Serialises bird releases requested by the tickers and by finishExit.
     */
    private PendingGate pendingGate;
    private SoundPool soundPool;
    /**
     * Maps a raw resource id to the id returned by soundPool.load, so onPiecePickedUp can play a
     * clip by resource id.
     */
    private SparseIntArray soundIds;
    /**
     * Fixed order blue, red, purple; pickNextBird takes the first one not in play in this order.
     */
    private FlyingBird[] birds;
    /**
     * Starts at 1 and rises by 0.4 every ten points; slowSpeed() and fastSpeed() multiply by it.
     */
    private float speedMultiplier = 1.0f;
    private GameImageViewInterpolated flyingBirdFourteen;
    /**
     * Stays 0 until a bird first enters its flight model; initReference uses 0 as its "not set"
     * marker.
     */
    private int referenceWidth;
    private float rightX;
    /**
     * Each entry lists the slot indexes revealed together; entry k is shown with piece k.
     */
    private int[][] slotOrder;

    /**
     * Every delayed step posts here; onPause clears all of its callbacks when the fragment is
     * being removed.
     */
    private Handler handler = new Handler();
    private int score = 0;

    /**
     * Builds one invisible slot view and one drop target per entry of pieceIds, using the same
     * rectangle for both, and optionally schedules automatic drops.
     */
    private void setupSlots() {
        Point pieceCenter;

        slotViews = new ArrayList<View>();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // Drop radius for every target is 18% of the short screen side, e.g. 129 px on a 720 px
        // short side after the int cast.
        int radius = (int) (GameUtils.shortSide * 0.18f);

        Resources r = getResources();
        int numPieces = pieceIds.length;
        for (int i = 0; i < numPieces; i++) {
            ImageView slotView = new ImageView(getContext());
            GameUtils.setBackgroundDrawable(slotView, GameUtils.getCachedDrawable(r, drawableIds[i]));
            pieceCenter = centers[i];
            Point position = positions[i];

            // Height comes from the slot's y size, and the width is computed from that height and
            // both sizes.
            int h = GameUtils.scaleByShortSide(pieceCenter.y);

            int w = GameUtils.computeScaledWidth(h, pieceCenter.y, pieceCenter.x);

            int slotTop = GameUtils.roundScaleShort(position.y);

            int longSide = GameUtils.scaleByLongSideInt(pieceCenter.x);

            // Centres the computed width inside the long-side-scaled width: with a scaled long
            // side of 120 and w of 100 the slot moves right by (120 - 100) / 2 = 10.
            int slotLeft = GameUtils.roundScaleLong(position.x) + (longSide - w) / 2;

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h, Gravity.START | Gravity.TOP);
            lp.setMargins(slotLeft, slotTop, 0, 0);
            slotView.setLayoutParams(lp);

            slotViews.add(slotView);
            // Hidden until revealNextSlot sets alpha 1; onPieceDropped hides it again once filled.
            slotView.setAlpha(0);

            // The drop rectangle matches the view's margins and size, so onPieceDropped can place
            // the full piece exactly from info.bounds.
            Rect coords = new Rect(slotLeft, slotTop, slotLeft + w, slotTop + h);
            DropInfo slot = new DropInfo(this, i, coords, radius);
            // set up overlapping zone for dropping
            dragController.addDropTarget(slot);
        }
        if (autoDrop) {

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Piece i is paired with entry i of this list in the loop below.
                    final List slotInfos = dragController.getDropTargets();

                    // autoDropCount of -1 means every piece. Otherwise autoDropCount must not exceed
                    // pieces.size(). pieces is filled by setupPieces after this method returns,
                    // which is before the 500 ms delay ends.
                    int numToShow = autoDropCount != -1 ? autoDropCount : pieces.size();
                    int delay = 500;
                    for (int i = 0; i < numToShow; i++) {
                        final DragItem piece = pieces.get(i);
                        final int index = i;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onPieceDropped(
                                        piece,
                                        (DropInfo) slotInfos.get(index)
                                );
                            }
                        }, delay);
                        // Pieces drop 70 ms apart. With autoDropCount 18, the last one lands 500 + 500
                        // + 17 * 70 = 2190 ms after setup.
                        delay += 70;
                    }
                }
            }, 500);
        }
    }

    /**
     * Creates the piece tray image, pinned to the right edge of the screen, and computes
     * trayOffset from it.
     */
    private void setupBackground() {
        // background
        backgroundImage = new ImageView(getContext());

        GameUtils.setBackgroundDrawable(backgroundImage, GameUtils.getCachedDrawable(getResources(), (R.drawable.puzzle_piece_background_1)));

        int imageHeight = GameUtils.scaleByShortSide(222);
        int imageWidth = GameUtils.computeScaledWidth(imageHeight, 222, 210);
        // Half the difference between the computed width and the long-side-scaled width, e.g. (220
        // - 210) / 2 = 5; setupPieces subtracts it so pieces line up with the tray art.
        trayOffset = (imageWidth - GameUtils.scaleByLongSideInt(210)) / 2;

        FrameLayout.LayoutParams backgroundImgParams = new FrameLayout.LayoutParams(imageWidth, imageHeight, Gravity.START | Gravity.TOP);
        // A left margin of longSide minus the width right-aligns the tray; onCreateView later uses
        // these same margins as the drag controller's drop area.
        backgroundImgParams.setMargins(GameUtils.longSide - imageWidth, 0, 0, 0);
        backgroundImage.setLayoutParams(backgroundImgParams);
        dragLayer.addView(backgroundImage);
    }

    /**
     * Creates one drag item per small piece image, laid out at full size over its place in the
     * tray, hidden and not draggable, then reveals the first piece.
     */
    private void setupPieces() {
        int x;
        int y;

        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only bounds are decoded, so decodeResource below fills outWidth and outHeight without
        // loading the pixels.
        o.inJustDecodeBounds = true;

        pieces = new ArrayList<DragItem>();
        dragLayer.setDragController(dragController);

        Resources r = getResources();
        // load pieces
        Point[] smallOffsets = level.getSmallOffsets();
        int i = 0;
        for (int id : imageResIds) {
            View piece = new GameImageViewInterpolated(getContext());
            // The view shows the small tray image even though its layout box is full size.
            GameUtils.setBackgroundDrawable(piece, GameUtils.getCachedDrawable(r, (id)));

            // original size of small piece
            BitmapFactory.decodeResource(getResources(), id, o);
            int pieceHeight = GameUtils.scaleByShortSide(o.outHeight);
            int pieceWidth = GameUtils.scaleByLongSideInt(o.outWidth);

            // pieceSizes, smallOffsets and imageResIds must all have at least as many entries as
            // imageResIds.
            Point pieceSize = pieceSizes[i];
            // size of full-sized piece
            x = pieceSize.x;
            y = pieceSize.y;

            // resize to full-size
            int h = GameUtils.scaleByShortSide(y);
            int w = GameUtils.computeScaledWidth(h, y, x);

            int longSide = GameUtils.scaleByLongSideInt(x);

            // center piece over original small piece
            Point smallStart = smallOffsets[i];
            // Same centering as in setupSlots, shifted left by trayOffset so the piece sits over
            // its tray position.
            int startX = GameUtils.roundScaleLong(smallStart.x) + (longSide - w) / 2 - trayOffset;
            int startY = GameUtils.roundScaleShort(smallStart.y);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h, Gravity.START | Gravity.TOP);
            lp.setMargins(startX, startY, 0, 0);
            piece.setLayoutParams(lp);
            dragLayer.addView(piece);
            piece.setAlpha(0);

            DragItem item = new DragItem(piece, this, i);

            // Stays locked until revealNextSlot reaches this piece's index.
            item.setDraggable(false);
            // scale the piece to the right size to fit in the target slot
            final float pieceScaleX = (float) pieceWidth / w;
            final float pieceScaleY = pieceHeight / (float) h;
            // Each factor is clamped to at least 1, so the scale never shrinks the view: a small
            // width of 80 against a full width of 100 gives 0.8, which becomes 1. The same value
            // is used for x and y, and onPiecePickedUp animates the view to it.
            float scaleX = GameUtils.selectByWideScreen(pieceScaleX > 1 ? pieceScaleX : 1, pieceScaleY > 1 ? pieceScaleY : 1);
            item.setScale(scaleX, scaleX);
            dragController.addDragItem(item);

            pieces.add(item);
            i++;
        }

        // Needs slotViews, so setupSlots must already have run.
        revealNextSlot();
    }

    /**
     * Adds the score label at the top right; it is called only from finishPuzzle, after the puzzle
     * views are gone.
     */
    private void setupScore() {
        // Text size is 6% of the short side in pixels, e.g. 43.2 px on a 720 px short side.
        float smallTextSize = GameUtils.shortSide * 0.06f;

        scoreText = new TextView(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
        lp.rightMargin = (int) (GameUtils.longSide * 0.015f);
        lp.topMargin = (int) (GameUtils.longSide * 0.01f);
        // Shadow offsets are fixed pixel values while the blur radius scales with the screen.
        int shadowOffsetX = 2;
        int shadowOffsetY = 2;
        int shadowColor = 0xFF000000;
        float shadowRadius = GameUtils.shortSide * 0.006f;
        scoreText.setLayoutParams(lp);
        scoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
        scoreText.setTypeface(GameUtils.getTypeface());
        scoreText.setTextColor(0xffffffff);
        scoreText.setShadowLayer(shadowRadius, shadowOffsetX, shadowOffsetY, shadowColor);
        scoreText.setText(String.valueOf(score));
        dragLayer.addView(scoreText);
    }

    /**
     * Builds the top-left menu button with negative margins, a press tint and enlarged touch
     * padding.
     */
    private void setupMenuButton() {
        int cropOffset = -11;

        int y = GameUtils.roundScaleShort(cropOffset);
        // The x margin is derived from the scaled y margin, so both negative offsets keep the same
        // proportion on any screen.
        int x = GameUtils.computeScaledWidth(y, -11, -13);

        menuButton = new ImageView(getContext());
        GameUtils.setScaledBackground(getResources(), menuButton, level.getBackground());
        int h = GameUtils.scaleByShortSide(108);
        int w = GameUtils.computeScaledWidth(h, 108, 132);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h, Gravity.START | Gravity.TOP);
        lp.setMargins(x, y, 0, 0);
        menuButton.setLayoutParams(lp);

        // A fully transparent filter leaves the image unchanged; the tap handler swaps it for a
        // dark tint.
        menuButton.getBackground().setColorFilter(0x00000000, PorterDuff.Mode.SRC_ATOP);
        menuButton.setOnTouchListener(new ClickHoldListener() {
            @Override
            public void onTapped(View view) {
                menuButton.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                sounds.load(getContext(), R.raw.buttonclick);
                goToMenu();
            }
        });
        // expand the touch area by 15%
        menuButton.setTag(R.integer.TOUCH_PADDING, new Rect(0, 0, (int) (w * 1.15f) - w, (int) (h * 1.15f) - h));
        touchController.register(menuButton, true);
        dragLayer.addView(menuButton);
    }

    /**
     * Adds a full-screen transparent view only when GameUtils.isAudioSupported() is false;
     * hasOverlay records that it exists.
     */
    private void setupOverlay() {
        if (!GameUtils.isAudioSupported()) {
            overlay = new View(getContext());
            overlay.setLayoutParams(new FrameLayout.LayoutParams(GameUtils.longSide, GameUtils.shortSide));
            dragLayer.addView(overlay);
            // invisible initially
            overlay.setAlpha(0);
            hasOverlay = true;
        }
    }

    /**
     * Replaces two placed pieces with a three-image animation starting at the position of
     * placedPieces entry 10; both that piece and the one at slotNum are hidden.
     */
    private void startFlyingBirdFourteen(int slotNum) {
        RotatingSprite rs;

        // Indexes are drop positions, so at least slotNum + 1 pieces must have been placed.
        View piece11 = placedPieces.get(10);
        View piece = placedPieces.get(slotNum);

        // bird flight
        GameImageViewInterpolated flight = new GameImageViewInterpolated(getContext());
        GameUtils.recycleBackground(flight);

        flyingBirdFourteen = flight;

        rs = new RotatingSprite();
        rs.setBitmapIds(
                R.drawable.flyingbird14_1,
                R.drawable.flyingbird14_2,
                R.drawable.flyingbird14_3);
        rs.setFrameIds(0, 1, 2, 0);
        rs.setFrameTime(666);

        // Sizes the view from the first animation image instead of from a piece.
        GameUtils.setLayoutAndGetWidth(getResources(), flyingBirdFourteen, rs.getBitmapIds()[0]);

        flight.setX(piece11.getX());
        flight.setY(piece11.getY());
        flight.setModels(rs);
        flight.prepareModels();
        flight.setAlpha(1);
        // draw below current piece
        GameUtils.addViewBefore(flight, piece, dragLayer);
        piece11.setAlpha(0);
        piece.setAlpha(0);
        // The loop only animates views that have been added as visitors; finishPuzzle removes this
        // one again.
        animator.addVisitor(flyingBirdFourteen);

        flyingBirdFourteen.getCurrentModel().setActive(true);
    }

    /**
     * Swaps the piece just placed in slot 0 for a two-image animation of the same size and
     * position, hiding the piece itself.
     */
    private void startFlyingBirdZero(final int slotNum) {
        RotatingSprite rs;

        final View piece = placedPieces.get(slotNum);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) piece.getLayoutParams();
        // bird flight
        GameImageViewInterpolated flight = new GameImageViewInterpolated(getContext());
        GameUtils.recycleBackground(flight);

        flyingBirdZero = flight;

        rs = new RotatingSprite();
        rs.setBitmapIds(
                R.drawable.flyingbird0,
                R.drawable.flyingbird0_2);
        rs.setFrameIds(0, 1, 0, 1, 0);
        rs.setFrameTime(550);

        flight.setX(piece.getX());
        flight.setY(piece.getY());

        // Copies width, height and gravity from the placed piece so the animation covers exactly
        // the same box.
        FrameLayout.LayoutParams flyParams = new FrameLayout.LayoutParams(lp.width, lp.height, lp.gravity);
        flight.setLayoutParams(flyParams);

        flight.setModels(rs);
        flight.prepareModels();
        flight.setAlpha(1);
        // draw below current piece
        GameUtils.addViewBefore(flight, piece, dragLayer);
        piece.setAlpha(0);

        animator.addVisitor(flight);

        flyingBirdZero.getCurrentModel().setActive(true);
    }

    /**
     * Adds a hidden animation sized from its first image next to placedPieces entry 3, and starts
     * it 500 ms later.
     */
    private void startFlyingBirdSix() {
        RotatingSprite rs;

        View piece4 = placedPieces.get(3);

        // bird flight
        GameImageViewInterpolated flight = new GameImageViewInterpolated(getContext());
        GameUtils.recycleBackground(flight);

        flyingBirdSix = flight;

        rs = new RotatingSprite();
        rs.setBitmapIds(
                R.drawable.flyingbird6_2,
                R.drawable.flyingbird6_3,
                R.drawable.flyingbird6_4);
        rs.setFrameIds(0, 1, 2, 2);
        rs.setFrameTime(433);

        GameUtils.setLayoutAndGetWidth(getResources(), flyingBirdSix, rs.getBitmapIds()[0]);

        // Offsets scale with the animation's own size: a 200 by 100 view starts 2.8 px left of and
        // 42 px above the piece.
        flight.setX(piece4.getX() - flyingBirdSix.getLayoutParams().width * 0.014f);
        flight.setY(piece4.getY() - flyingBirdSix.getLayoutParams().height * 0.42f);
        flight.setModels(rs);
        flight.prepareModels();
        // Kept invisible until the delayed start below, so it does not appear on its first frame.
        flight.setAlpha(0);

        // draw below current piece
        GameUtils.addViewBefore(flight, piece4, dragLayer);
        animator.addVisitor(flyingBirdSix);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check stops the delayed call from touching views after the fragment has left
                // its activity.
                if (getActivity() != null) {
                    flyingBirdSix.getCurrentModel().setActive(true);
                    flyingBirdSix.setAlpha(1);
                }
            }
        }, 500);
    }

    /**
     * Ends the puzzle: tickers are created, the three birds are built and, 300 ms later, the
     * puzzle views are cleared and the bird game is shown.
     */
    private void finishPuzzle() {
        startTimers();

        // The posted runnable below runs only after this method returns, so createRedBird,
        // createPurpleBird and the birds array are ready when it adds red and purple to the layer.
        createBlueBird();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    // slotViews and placedPieces must exist here; removePlacedPieces keeps the
                    // pieces at drop positions 1, 3 and 6 on screen.
                    removeSlots();
                    removePlacedPieces();
                    removeBackground();
                    dragLayer.removeView(flyingBirdZero);
                    animator.removeVisitor(flyingBirdZero);
                    dragLayer.removeView(flyingBirdFourteen);
                    animator.removeVisitor(flyingBirdFourteen);

                    setupScore();
                    speedMultiplier = 1;
                    dragLayer.addView(blueBird);
                    // Red and purple are added transparent; pickNextBird makes each visible when
                    // it is released.
                    redBird.setAlpha(0);
                    purpleBird.setAlpha(0);
                    dragLayer.addView(redBird);
                    dragLayer.addView(purpleBird);

                    // Blue skips the intro and starts idle and in play, so the first tap calls
                    // resetBird on it.
                    blueBird.showIdle();

                    touchController.register(blueBird, true);
                    // Until this point BirdTouchGuard ignores every bird touch.
                    birdTouchGuard.setArmed(true);

                    setMenuButtonEnabled(true);
                }
            }
        }, 300);

        createRedBird();
        createPurpleBird();

        // Release order used by pickNextBird and the position search in freeBirdIndex.
        birds = new FlyingBird[] { blueBird, redBird, purpleBird };
    }

    // lets one bird be picked at a time; further requests are counted and served by complete()
    private class PendingGate {
        /**
         * ready is true only while no bird is in its intro hand-off. It goes false when a bird is
         * picked and returns to true in complete(), which resetBird calls.
         */
        private AtomicBoolean ready = new AtomicBoolean(true);
        /**
         * Number of requests received while ready was false; each complete() replays one of them.
         */
        private AtomicInteger pending = new AtomicInteger(0);

        /**
         * Picks a bird at once if the gate is open. Otherwise the request is counted, so bursts
         * from the two tickers and from finishExit are queued rather than dropped. With all three
         * birds in play nothing is picked, and the gate opens again.
         */
        synchronized void request() {
            if (ready.compareAndSet(true, false)) {
                if (!pickNextBird()) {
                    ready.set(true);
                }
            }
            else {
                pending.incrementAndGet();
            }
        }

        /**
         * Called from resetBird once a picked bird leaves its intro; reopens the gate and serves
         * at most one pending request. The nested request() call re-enters the same monitor, which
         * Java locks allow.
         */
        synchronized void complete() {
            ready.set(true);
            if (pending.get() > 0) {
                pending.decrementAndGet();
                request();
            }
        }
    }

    /**
     * Takes the first bird in the order of the birds array that is not in play. A newly picked
     * bird is registered ahead of the current in-play bird in the touch controller, so the newer
     * bird is checked first where they overlap. Returns whether a bird was picked.
     */
    private synchronized boolean pickNextBird() {
        // next non-inplay bird
        FlyingBird bird = null;
        for (FlyingBird b : birds) {
            if (!b.isInPlay()) {
                bird = b;
                break;
            }
        }
        if (bird != null) {
            // prepareIntro switches to the intro model, sets state 1 and moves the bird to the
            // top-left corner.
            bird.prepareIntro();
            bird.setInPlay(true);
            // Needed for red and purple, which finishPuzzle added with alpha 0.
            bird.setAlpha(1);
            if (currentBird != null && currentBird.isInPlay()) {
                touchController.register(bird, currentBird, false);
            } else {
                touchController.register(bird, false);
            }

            currentBird = bird;
        }
        return bird != null;
    }

    /**
     * A tappable bird whose animation state (the state field) drives movement. 0 is idle, 1 is the
     * intro, 2 is falling, 3 is waiting on the pond, 4 is rising, 5 is exit, and 11 is gliding to
     * a column.
     */
    private class FlyingBird extends GameImageViewInterpolated {

        /**
         * Taps since the bird was last placed; startHop uses it to strengthen low hops, and
         * placeBird resets it.
         */
        private int tapCount = 0;

        int[] introFrames;
        int[] flapFrames;
        int[] fallFrames;
        int[] exitFrames;
        int[] flightFrames;

        public int soundResId;

        /**
         * X position that ends the state 11 glide; onProgress snaps the bird to it.
         */
        private float targetX;

        /**
         * fastSpeed and slowSpeed are copied from the fragment in resetBird; currentSpeed is the
         * cap used by accelerate and drops to slowSpeed in the exit state.
         */
        float fastSpeed;
        float currentSpeed;
        float slowSpeed;

        // bottom edge at which a falling bird lands
        private int pondY;
        /**
         * Size of a hop's upward value; placeBird sets it to 13 before any hop can happen.
         */
        private float moveSpeed = 15;
        /**
         * Every model change divides the layout size by this, e.g. a 361 px wide image becomes 328
         * px.
         */
        private float shrinkFactor = 1.1f;

        /**
         * Posted by startWait for 8000 ms; if the bird is still waiting it is put back into the
         * air, and placeBird cancels it when the player acts first.
         */
        final Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    placeBird(false);
                }
            }
        };

        /**
         * Distance above the bottom edge at which an exit-state bird triggers the pond warning.
         */
        private int warnDistance = GameUtils.scaleByShortSide(20);
        /**
         * Screen position 0, 1 or 2 taken by the bird, or -1 when none; freeBirdIndex reads it
         * from every in-play bird.
         */
        public int birdIndex = -1;

        private boolean inPlay = false;

        /**
         * Stream ids from the sound thread, -1 until a clip is loaded; handleTap removes the fall
         * and crash streams when a falling bird is rescued.
         */
        private int fallStreamId = -1;
        private int crashStreamId = -1;
        private int ambientStreamId = -1;

        /**
         * Lets the near-pond warning fire only once per flight; finishExit resets it 1500 ms after
         * the bird leaves play.
         */
        private boolean pondWarningPending = true;

        private final SoundClip flightSound = new SoundClip(getContext(), R.raw.flyingbird2_wav, false);

        public FlyingBird(Context context) {
            super(context);
        }

        /**
         * Switches to the model whose group id equals modelState and starts it; does nothing while
         * the view has no current model.
         */
        private synchronized void activateModel(int modelState) {
            if (getCurrentModel() != null) {
                setCurrentModelInUse(modelState);
                prepareModels();
                getCurrentModel().setActive(true);
            }
        }

        /**
         * Returns true only when the bird has left play, so that onTick() skips its speed
         * handling for that frame.
         */
        private boolean handleStateEvent(int state, RotatingSprite rs) {
            if (state == 5) {

                float birdTop = getY();
                // With a 720 px short side and a 20 px warning distance, the warning fires once
                // the top passes 700 and the bird leaves play once the top reaches 720.
                if (pondWarningPending && birdTop >= GameUtils.shortSide - warnDistance) {
                    pondWarningPending = false;
                    sounds.load(getContext(), R.raw.bird_failure1_pond53_real);
                    // After the warning the bird can no longer be tapped, so it always goes on to
                    // fall out of play.
                    touchController.unregister(FlyingBird.this);
                    return false;
                } else if (birdTop >= GameUtils.shortSide) {
                    // bird has gone to pond
                    sounds.load(getContext(), R.raw.bird_failure1_pond53_real);
                } else {
                    return false;
                }
                finishExit(rs);
                return true;

            } else if (state == 4) {
                // True once the bird's bottom edge is above the top of the screen, a successful
                // escape.
                if (getY() + getHeight() < 0) {
                    sounds.fadeAndRemove(ambientStreamId, 500);
                    sounds.load(getContext(), soundResId);
                    // bird has gone offscreen successfully
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                // Runs before onSuccess increments the score, so the tickers start
                                // only on the first success.
                                if (score == 0) {
                                    shortTicker.start();
                                    longTicker.start();
                                }
                                onSuccess();
                            }
                        }
                    });
                    finishExit(rs);
                    return true;
                }

            }
            return false;
        }

        /**
         * Used on each tick of the state 11 glide; the scale value drops in steps that depend on
         * its size and never goes below 5, while the angle eases toward 0. From 25 it falls by 0.3
         * per tick to about 19.9, then by 0.1 to about 14.9, then by 0.04 below 15.
         */
        private void decelerate(RotatingSprite rs) {
            float scale = rs.getScale();
            float step = 0.3f;
            if (scale >= 20) {
                step = 0.3f;
            } else if (scale >= 15) {
                step = 0.1f;
            } else if (scale >= 10) {
                step = 0.04f;
            } else {
                step = 0.1f;
            }
            float newScale = Math.max(scale - step, 5);

            double angle = rs.getAngle();
            // slow turning
            angle = Math.max(angle - 0.5f, 0);
            rs.setScaleAndAngle(newScale, angle);
        }

        private synchronized void restartFlightSound() {
            flightSound.restart();
        }

        /**
         * Used in the rising and exit states.
         */
        private void accelerate(RotatingSprite rs) {
            float step = 0.3f;
            float scale = rs.getScale();
            // Adds 0.3 per step, capped at currentSpeed. A hop of -10.8 turns positive after 37
            // steps, and onProgress() then switches the bird to the exit state.
            float newScale = Math.min(scale + step, currentSpeed);

            rs.setScale(newScale);
        }

        /**
         * Only the first call sets the shared positions, using this bird's current x: with a 1280
         * px long side and a 300 px wide bird, centeredX is 490 and rightX is 980.
         */
        private void initReference(int width) {
            if (referenceWidth == 0) {
                referenceWidth = width;
                originalX = getX();
                centeredX = (GameUtils.longSide - referenceWidth) / 2f;
                rightX = GameUtils.longSide - referenceWidth;
            }
        }

        private boolean isPositive(float val) {
            return val > 0;
        }

        /**
         * True when the bird's centre is in the top 20% of the screen, e.g. above y 144 on a 720
         * px short side.
         */
        private boolean isHigh() {
            return getY() + getHeight() / 2f < GameUtils.shortSide * 0.2f;
        }

        /**
         * Sets an upward hop; a high bird gets the full -moveSpeed, a lower one a fraction that
         * grows with taps: with moveSpeed 13 and tapCount 1 the factor is 0.72, giving -9.36, and
         * from tapCount 5 the factor reaches 1.
         */
        private void startHop(RotatingSprite rs) {
            boolean isHigh = isHigh();
            float scale = isHigh ? -moveSpeed : -moveSpeed * Math.min(1f, 0.65f + tapCount * 0.07f);
            rs.setScaleAndAngle(scale, 270);
            rs.setVisible(true);
        }

        /**
         * Takes the bird out of play and frees its position; 1500 ms later it asks the gate for
         * the next bird, which may be this same bird since it is no longer in play.
         */
        private void finishExit(RotatingSprite rs) {

            rs.setVisible(false);
            rs.setActive(false);
            setBirdIndex(-1);
            setInPlay(false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        pondWarningPending = true;
                        pendingGate.request();
                    }
                }
            }, 1500);

        }

        /** placeBird back into nest or in a new position
         *
         */
        void placeBird(boolean fromNest) {
            // Called with fromNest true from resetBird, and false from the wait timeout or a tap
            // during a fall or wait.
            tapCount = 0;
            touchController.setTouchEnabled(this, false);
            handler.removeCallbacks(timeoutTask);
            // A waiting bird's wait animation is stopped before the flight model replaces it.
            if (state.get() == 3) {
                getCurrentModel().setActive(false);
            }
            // The bird is still in play, so its own position counts as taken: a bird rescued from
            // position 0 gets position 1 or 2 if free, and 0 only when both are taken.
            setBirdIndex(freeBirdIndex());
            startFlyIn();
            // Position 0 rises straight up from where it is, with touch enabled at once. Positions
            // 1 and 2 glide in state 11 and only get touch back when onProgress() sees them reach
            // targetX.
            if (birdIndex == 0) {
                RotatingSprite rs = getCurrentModel();
                targetX = originalX;
                moveSpeed = 13;
                rs.setScaleAndAngle(-10, 270);
                state.set(4);
                touchController.setTouchEnabled(this, true);

                bringToFront();
                dragLayer.invalidate();
            } else if (birdIndex == 2) {
                targetX = rightX;
                RotatingSprite rs = getCurrentModel();
                setRotation(35);

                // A bird re-placed at position 2 starts with scale 25 and angle 33, one coming
                // from the nest with 20 and 25.
                float scale = !fromNest ? 25 : 20;

                rs.setScaleAndAngle(scale, fromNest ? 25 : 33);
                moveSpeed = 13;
                state.set(11);
            } else if (birdIndex == 1) {
                targetX = centeredX;
                RotatingSprite rs = getCurrentModel();
                setRotation(35);

                moveSpeed = 13;
                rs.setScaleAndAngle(20, 30);
                state.set(11);
            }
            getCurrentModel().setVisible(true);
            restartFlightSound();
        }

        /**
         * Puts the bird in its intro model at the top-left corner with state 1; pickNextBird calls
         * it when releasing a bird.
         */
        synchronized void prepareIntro() {
            activateModel(1);

            GameUtils.setLayoutAndGetWidth(getResources(), this, getCurrentModel().getBitmapIds()[0]);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
            // make bird smaller than flying bird images
            lp.width = (int) (lp.width / shrinkFactor);
            lp.height = (int) (lp.height / shrinkFactor);
            setLayoutParams(lp);

            state.set(1);

            setX(0);
            setY(0);
        }

        public synchronized int getBirdIndex() {
            return birdIndex;
        }

        /**
         * Uses only the array's length, e.g. four frames give {0, 1, 2, 3}, so frames play in the
         * order given.
         */
        int[] identityOrder(int[] frames) {
            int count = frames.length;
            int[] inds = new int[count];
            for (int i = 0; i < count; i++)
                inds[i] = i;
            return inds;
        }

        /**
         * Creates one model per state with group ids 0 to 5 matching the state numbers, so
         * activateModel(n) and the groupId checks pick the right model. All frame arrays must be
         * set first.
         */
        public void buildModels() {
            RotatingSprite idleModel = new RotatingSprite(0, true);
            idleModel.setBitmapIds(flapFrames);
            idleModel.setFrameIds(identityOrder(flapFrames));
            // With 7 flap frames one idle loop takes about 2700 ms, 385 ms per frame.
            idleModel.setFrameTime((int) (2700.0f / flapFrames.length));

            RotatingSprite fallModel = new RotatingSprite(2, true);
            fallModel.setBitmapIds(fallFrames);
            fallModel.setFrameIds(identityOrder(fallFrames));
            // Uses flapFrames' length, not fallFrames'. With 7 flap frames this is 2700 / 7 = 385
            // ms per frame for both models.
            fallModel.setFrameTime((int) (2700.0f / flapFrames.length));
            fallModel.setLoaded(true);
            fallModel.setScaleAndAngle(10.6f, 270);

            RotatingSprite introModel = new RotatingSprite(1, true);
            introModel.setBitmapIds(introFrames);
            introModel.setFrameIds(identityOrder(introFrames));
            introModel.setFrameRate(7);

            RotatingSprite waitModel = new RotatingSprite(3, true);
            // Indexes fallFrames 2 to 4, so every bird needs at least five fall frames.
            waitModel.setBitmapIds(
                    fallFrames[2],
                    fallFrames[3],
                    fallFrames[4]
            );
            waitModel.setFrameIds(1, 2);
            waitModel.setIndex(0);
            waitModel.setFrameTime(500);
            waitModel.setLoaded(true);

            RotatingSprite flightModel = new RotatingSprite(4, true);
            flightModel.setBitmapIds(flightFrames);
            flightModel.setFrameIds(identityOrder(flightFrames));
            flightModel.setIndex(0);
            flightModel.setFrameRate(6);
            flightModel.setLoaded(true);

            RotatingSprite exitModel = new RotatingSprite(5, true);
            exitModel.setBitmapIds(exitFrames);
            exitModel.setFrameIds(identityOrder(exitFrames));
            exitModel.setIndex(0);
            exitModel.setFrameRate(7);
            exitModel.setLoaded(true);

            // setModels receives the models in the order idle, intro, fall, wait, flight, exit.
            setModels(idleModel, introModel, fallModel, waitModel, flightModel, exitModel);

            prepareModels();
        }

        public void setFallFrames(int... frames) {
            fallFrames = frames;
        }

        public void setFlightFrames(int... frames) {
            flightFrames = (frames);
        }

        public void setExitFrames(int... frames) {
            exitFrames = (frames);
        }

        public void setFlapFrames(int... frames) {
            flapFrames = frames;
        }

        public void setIntroFrames(int... frames) {
            introFrames = (frames);
        }

        public synchronized boolean isInPlay() {
            return inPlay;
        }

        /**
         * Reacts to a tap by state: an idle or intro bird is launched, a rising or exiting bird
         * hops again, a falling or waiting bird is put back into the air. Taps during the state 11
         * glide do nothing.
         */
        public void handleTap() {
            int state = this.state.get();
            Log.d("dd", "isClicked: state " + state);
            if (state == 0 || state == 1) {
                resetBird(this);
            } else if (state == 5 || state == 4) {
                long clickTime = System.currentTimeMillis();

                tapCount++;

                // startFlyIn switches back to the flight model and layout before the hop value is
                // set.
                startFlyIn();
                long clickTimeA = System.currentTimeMillis() - clickTime;

                clickTime = System.currentTimeMillis();
                RotatingSprite rs = getCurrentModel();
                startHop(rs);

                this.state.set(4);

                restartFlightSound();
                Log.d("dd", "isClicked: time 1 " + clickTimeA + ", time 2 " + (System.currentTimeMillis() - clickTime));
            } else if (state == 2 || state == 3) {
                sounds.removeLater(fallStreamId);
                sounds.removeLater(crashStreamId);
                placeBird(false);
            }

        }

        public synchronized void setInPlay(boolean inPlay) {
            this.inPlay = inPlay;
        }

        /**
         * Switches to the fall model, lifts the bird by 25 scaled units and sets the landing line
         * pondY; onProgress then tracks the fall.
         */
        public synchronized void startFall() {
            activateModel(2);
            GameUtils.setLayoutAndGetWidth(getResources(), this, getCurrentModel().getBitmapIds()[0]);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
            lp.width = (int) (lp.width / shrinkFactor);
            lp.height = (int) (lp.height / shrinkFactor);
            setLayoutParams(lp);

            setY(getY() - GameUtils.scaleByShortSide(25));

            state.set(2);

            pondY = (int) (GameUtils.shortSide +
                    lp.height * 0.03f);

            getCurrentModel().setVisible(true);

            fallStreamId = sounds.load(getContext(), R.raw.fallingbird4_real);
        }

        /**
         * Plays the wait model up to ten repeats in state 3 and arms the 8000 ms timeout that
         * re-places the bird.
         */
        public synchronized void startWait() {
            if (getCurrentModel() != null) {
                setCurrentModelInUse(3);
                prepareModels();
                getCurrentModel().setRepeatCount(10);
                getCurrentModel().setActive(true);
            }
            state.set(3);
            handler.postDelayed(timeoutTask, 8000);
        }

        /**
         * Starts the exit model with scale 0, so accelerate builds it up by 0.3 per tick from
         * zero.
         */
        synchronized void startExit() {
            activateModel(5);
            RotatingSprite rs = getCurrentModel();
            rs.setScaleAndAngle(0, 270);
            state.set(5);
        }

        public synchronized void setBirdIndex(int index) {
            birdIndex = index;
        }

        /**
         * Per-frame state changes for an in-play bird: landing after a fall, reaching the glide
         * target and switching from rising to exit.
         */
        @Override
        public void onProgress(double timeFrac) {
            super.onProgress(timeFrac);
            RotatingSprite rs = getCurrentModel();
            if (isInPlay() && rs != null) {

                int state = this.state.get();
                if (state == 2) {
                    float bottomEdge = getY() + getLayoutParams().height;

                    // getActive() is true only until the first check succeeds, so the crash frame
                    // and sound happen once; with pondY 726 that is at a bottom edge of 653.4.
                    if (rs.getActive() && (bottomEdge >= pondY * 0.90f)) {
                        rs.setActive(false);
                        // show the crash frame
                        GameUtils.setBackgroundDrawable(this, rs.getBitmaps()[2]);
                        crashStreamId = sounds.load(getContext(), R.raw.birdcrash_real);
                    } else if (bottomEdge >= pondY) {
                        getCurrentModel().setVisible(false);
                        setY(pondY - getLayoutParams().height);
                        // finished fall
                        startWait();
                    }
                } else if (state == 11) {
                    if (getX() >= targetX) {
                        rs.setVisible(false);
                        startExit();
                        setX(targetX);
                        setRotation(0);
                        getCurrentModel().setVisible(true);
                        // Touch was turned off in placeBird and comes back only here, when the
                        // glide ends.
                        touchController.setTouchEnabled(this, true);
                    }
                } else if (state == 4) {
                    // The hop value began negative; turning positive ends the rise and starts the
                    // exit model.
                    if (isPositive(rs.getScale())) {
                        startExit();
                        getCurrentModel().setVisible(true);
                    }
                }
            }
        }

        @Override
        public void onRelease() {
            super.onRelease();
            flightSound.release();
        }

        /**
         * When the intro animation ends the bird goes idle, and 1500 ms later resetBird launches
         * it unless a tap already has.
         */
        @Override
        public void onModelFinished(RotatingSprite rs, FrameInfo frame) {
            super.onModelFinished(rs, frame);
            final FlyingBird flyingBird = this;
            if (frame == FrameInfo.ANIMATION && rs.groupId == 1) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            startIdle();
                        }
                    }
                });
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            // outerFragment() is needed because this code runs inside an anonymous
                            // Runnable.
                            outerFragment().resetBird(flyingBird);
                        }
                    }
                }, 1500);
            }
        }

        public synchronized void startIdle() {
            activateModel(0);
            setInPlay(true);
            state.set(0);
        }

        /**
         * Like startIdle but also marks the model loaded; used for the blue bird, which is shown
         * idle without playing an intro.
         */
        public synchronized void showIdle() {
            activateModel(0);
            getCurrentModel().setLoaded(true);
            setInPlay(true);
            state.set(0);
        }

        final BirdPuzzleFragment outerFragment() {
            return BirdPuzzleFragment.this;
        }

        /**
         * Switches to the flight model in state 4 at the shrunk size, and records the shared
         * reference positions on the first call.
         */
        public synchronized void startFlyIn() {
            activateModel(4);
            GameUtils.setLayoutAndGetWidth(getResources(), this, getCurrentModel().getBitmapIds()[0]);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
            // make bird smaller than flying bird images
            lp.width = (int) (lp.width / shrinkFactor);
            lp.height = (int) (lp.height / shrinkFactor);
            setLayoutParams(lp);

            state.set(4);

            initReference(lp.width);
        }

        /**
         * Per-tick movement for an in-play bird; a bird that just left play returns early, so no
         * speed change runs after it leaves.
         */
        @Override
        public void onTick(float timeSpeed) {
            super.onTick(timeSpeed);

            RotatingSprite currentModel = getCurrentModel();

            if (isInPlay() && currentModel != null) {
                int currentState = state.get();
                if (handleStateEvent(currentState, currentModel)) {
                    return;
                }

                // Touch turns on when the intro reaches frame 1, so a bird cannot be tapped on its
                // first intro frame.
                if (currentModel.groupId == 1 && currentModel.getFrameIndex() == 1) {
                    touchController.setTouchEnabled(this, true);
                }

                if (currentState == 11) {
                    decelerate(currentModel);
                } else if (currentState == 5) {
                    // A fast exiting bird in the lower half is cut to slowSpeed, which also
                    // becomes its cap: with fastSpeed 8 and slowSpeed 3 it drops to 3 once scale
                    // reaches 8 and y + height / 1.5 reaches 360 on a 720 px screen. A bird that
                    // starts with currentSpeed at slowSpeed never reaches 8.
                    if (currentModel.getScale() >= fastSpeed &&
                            getY() +
                            getHeight() / 1.5f >= GameUtils.shortSide / 2.0f) {
                        currentModel.setScale(currentSpeed = slowSpeed);
                    }
                    accelerate(currentModel);
                } else if (currentState == 4) {
                    accelerate(currentModel);
                }

            }

        }
    }

    /**
     * 3 and 8 at multiplier 1; after ten points they become 4.2 and 11.2.
     */
    private float slowSpeed() {
        return 3 * speedMultiplier;
    }

    private float fastSpeed() {
        return 8 * speedMultiplier;
    }

    private void goToMenu() {
        ParentActivity a = getParentActivity();
        if (a != null) {
            a.showScreen(ScreenType.MENU, 0);
        }
    }

    /**
     * Counts one escaped bird and speeds up later launches at 10, 20, 30 and so on; birds already
     * launched keep the speeds copied in resetBird.
     */
    private synchronized void onSuccess() {
        score++;
        scoreText.setText(String.valueOf(score));
        if (score > 1 && score % 10 == 0) {
            speedMultiplier += 0.4f;
        }
    }

    /**
     * Creates two tickers that each post a gate request when they fire; they advance only through
     * onStep and are started by the first success.
     */
    private void startTimers() {
        shortTicker = new Ticker() {
            @Override
            public void onTick() {
                handler.post(new Runnable() {
                                   @Override
                                   public void run() {
                                       if (getActivity() != null) {
                                           // release a bird from the nest
                                           pendingGate.request();
                                       }
                                   }
                               }
                        );
            }
        };
        shortTicker.setInterval(6300);
        longTicker = new Ticker() {
            @Override
            public void onTick() {
                handler.post(new Runnable() {
                           @Override
                           public void run() {
                               if (getActivity() != null) {
                                   // release a bird from the nest
                                   pendingGate.request();
                               }
                           }
                       }
                );
            }
        };
        longTicker.setInterval(20300);
    }

    /**
     * Builds the blue bird's frame sets, models and touch routing and adds it to the game loop; it
     * is not added to the layer here.
     */
    private FlyingBird createBlueBird() {
        blueBird = new FlyingBird(getContext());
        blueBird.soundResId = R.raw.bird_success_1_real;

        blueBird.setIntroFrames(
                R.drawable.flyingbird_blue_1_1_361x345,
                R.drawable.flyingbird_blue_1_2_361x345,
                R.drawable.flyingbird_blue_1_3_361x345,
                R.drawable.flyingbird_blue_1_4_361x345,
                R.drawable.flyingbird_blue_1_5_361x345,
                R.drawable.flyingbird_blue_1_6_361x345,
                R.drawable.flyingbird_blue_1_7_361x345,
                R.drawable.flyingbird_blue_1_8_361x345,
                R.drawable.flyingbird_blue_1_9_361x345,
                R.drawable.flyingbird_blue_1_10_361x345,
                R.drawable.flyingbird_blue_1_11_361x345,
                R.drawable.flyingbird_blue_1_12_361x345);

        blueBird.setFlapFrames(
                R.drawable.flyingbird_blue_1_13_361x345,
                R.drawable.flyingbird_blue_1_14_361x345,
                R.drawable.flyingbird_blue_1_15_361x345,
                R.drawable.flyingbird_blue_1_16_361x345,
                R.drawable.flyingbird_blue_1_17_361x345,
                R.drawable.flyingbird_blue_1_18_361x345,
                R.drawable.flyingbird_blue_1_19_361x345
        );
        blueBird.setFallFrames(
                R.drawable.flyingbird_blue_2_1_375x287,
                R.drawable.flyingbird_blue_2_2_375x287,
                R.drawable.flyingbird_blue_2_3_375x287,
                R.drawable.flyingbird_blue_2_4_375x287,
                R.drawable.flyingbird_blue_2_5_375x287
        );

        blueBird.setExitFrames(
                R.drawable.flyingbird_blue_3_1_375x287,
                R.drawable.flyingbird_blue_3_2_375x287,
                R.drawable.flyingbird_blue_3_3_375x287,
                R.drawable.flyingbird_blue_3_4_375x287);
        blueBird.setFlightFrames(
                R.drawable.flyingbird_blue_3_5_375x287,
                R.drawable.flyingbird_blue_3_6_375x287,
                R.drawable.flyingbird_blue_3_15_375x287,
                R.drawable.flyingbird_blue_3_16_375x287,
                R.drawable.flyingbird_blue_3_17_375x287,
                R.drawable.flyingbird_blue_3_18_375x287
        );

        // Fits the view to the first intro frame's height before buildModels.
        GameUtils.setBackgroundFitHeight(getResources(), blueBird, blueBird.introFrames[0]);
        blueBird.buildModels();
        animator.addVisitor(blueBird);
        // Every touch goes through birdTouchGuard, so taps before finishPuzzle arms it are
        // ignored.
        blueBird.setOnTouchListener(new DragTouchListener() {
            @Override
            public void onTouched(View v, float x, float y) {
                birdTouchGuard.onBirdTouched(blueBird);
            }
        });

        if (!GameUtils.isAudioSupported()) {
            blueBird.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        return blueBird;
    }

    /**
     * Gate between raw bird touches and FlyingBird.handleTap, closed until armed.
     */
    private final class BirdTouchGuard {
        private final AtomicBoolean armed = new AtomicBoolean(false);

        BirdTouchGuard() {
        }

        public boolean isArmed()
        {
            return armed.get();
        }

        synchronized void setArmed(boolean armed)
        {
            this.armed.set(armed);
        }

        /**
         * True only when v is one of the three bird fields.
         */
        boolean isBird(View v)
        {
            FlyingBird purple;
            synchronized (this) {
                if (v == blueBird) return true;
                if (v == redBird) return true;
                purple = purpleBird;
            }
            return v == purple;
        }

        /**
         * Ignores touches while disarmed and any view that is not one of the three birds.
         */
        synchronized void onBirdTouched(View bird) {
            if (!isArmed()) return;
            FlyingBird v = null;
            if (bird == blueBird && isBird(bird)) v = blueBird;
            else if (bird == redBird && isBird(bird)) v = redBird;
            else if (bird == purpleBird && isBird(bird)) v = purpleBird;
            else return;
            v.handleTap();
        }

        public synchronized void release() {
        }
    }

    /**
     * Same setup as the blue bird with purple frames and sound.
     */
    private FlyingBird createPurpleBird() {
        purpleBird = new FlyingBird(getContext());
        purpleBird.soundResId = R.raw.bird_success_5_real;

        purpleBird.setIntroFrames(
                R.drawable.flyingbird_purple_1_1_361x345,
                R.drawable.flyingbird_purple_1_2_361x345,
                R.drawable.flyingbird_purple_1_3_361x345,
                R.drawable.flyingbird_purple_1_4_361x345,
                R.drawable.flyingbird_purple_1_5_361x345,
                R.drawable.flyingbird_purple_1_6_361x345,
                R.drawable.flyingbird_purple_1_7_361x345,
                R.drawable.flyingbird_purple_1_8_361x345,
                R.drawable.flyingbird_purple_1_9_361x345,
                R.drawable.flyingbird_purple_1_10_361x345,
                R.drawable.flyingbird_purple_1_11_361x345,
                R.drawable.flyingbird_purple_1_12_361x345);

        purpleBird.setFlapFrames(
                R.drawable.flyingbird_purple_1_13_361x345,
                R.drawable.flyingbird_purple_1_14_361x345,
                R.drawable.flyingbird_purple_1_15_361x345,
                R.drawable.flyingbird_purple_1_16_361x345,
                R.drawable.flyingbird_purple_1_17_361x345,
                R.drawable.flyingbird_purple_1_18_361x345,
                R.drawable.flyingbird_purple_1_19_361x345
        );
        purpleBird.setFallFrames(
                R.drawable.flyingbird_purple_2_1_375x287,
                R.drawable.flyingbird_purple_2_2_375x287,
                R.drawable.flyingbird_purple_2_3_375x287,
                R.drawable.flyingbird_purple_2_4_375x287,
                R.drawable.flyingbird_purple_2_5_375x287
        );

        purpleBird.setExitFrames(
                R.drawable.flyingbird_purple_3_1_375x287,
                R.drawable.flyingbird_purple_3_2_375x287,
                R.drawable.flyingbird_purple_3_3_375x287,
                R.drawable.flyingbird_purple_3_4_375x287);
        purpleBird.setFlightFrames(
                R.drawable.flyingbird_purple_3_5_375x287,
                R.drawable.flyingbird_purple_3_6_375x287,
                R.drawable.flyingbird_purple_3_15_375x287,
                R.drawable.flyingbird_purple_3_16_375x287,
                R.drawable.flyingbird_purple_3_17_375x287,
                R.drawable.flyingbird_purple_3_18_375x287
        );

        purpleBird.buildModels();

        GameUtils.setBackgroundFitHeight(getResources(), purpleBird, purpleBird.introFrames[0]);

        animator.addVisitor(purpleBird);

        purpleBird.setOnTouchListener(new DragTouchListener() {
            @Override
            public void onTouched(View v, float x, float y) {
                birdTouchGuard.onBirdTouched(purpleBird);
            }
        });

        if (!GameUtils.isAudioSupported()) {
            purpleBird.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        return purpleBird;
    }

    /**
     * Same setup as the blue bird with red frames, sound and a four-frame flight set.
     */
    private FlyingBird createRedBird() {
        redBird = new FlyingBird(getContext());
        redBird.soundResId = R.raw.bird_success_4_real;

        redBird.setIntroFrames(
                R.drawable.flyingbird_red_1_1_361x345,
                R.drawable.flyingbird_red_1_2_361x345,
                R.drawable.flyingbird_red_1_3_361x345,
                R.drawable.flyingbird_red_1_4_361x345,
                R.drawable.flyingbird_red_1_5_361x345,
                R.drawable.flyingbird_red_1_6_361x345,
                R.drawable.flyingbird_red_1_7_361x345,
                R.drawable.flyingbird_red_1_8_361x345,
                R.drawable.flyingbird_red_1_9_361x345,
                R.drawable.flyingbird_red_1_10_361x345,
                R.drawable.flyingbird_red_1_11_361x345,
                R.drawable.flyingbird_red_1_12_361x345);

        redBird.setFlapFrames(
                R.drawable.flyingbird_red_1_13_361x345,
                R.drawable.flyingbird_red_1_14_361x345,
                R.drawable.flyingbird_red_1_15_361x345,
                R.drawable.flyingbird_red_1_16_361x345,
                R.drawable.flyingbird_red_1_17_361x345,
                R.drawable.flyingbird_red_1_18_361x345,
                R.drawable.flyingbird_red_1_19_361x345
        );
        redBird.setFallFrames(
                R.drawable.flyingbird_red_2_1_375x287,
                R.drawable.flyingbird_red_2_2_375x287,
                R.drawable.flyingbird_red_2_3_375x287,
                R.drawable.flyingbird_red_2_4_375x287,
                R.drawable.flyingbird_red_2_5_375x287
        );

        redBird.setExitFrames(
                R.drawable.flyingbird_red_3_1_375x287,
                R.drawable.flyingbird_red_3_2_375x287,
                R.drawable.flyingbird_red_3_3_375x287,
                R.drawable.flyingbird_red_3_4_375x287);
        redBird.setFlightFrames(
                R.drawable.flyingbird_red_3_11_375x287,
                R.drawable.flyingbird_red_3_12_375x287,
                R.drawable.flyingbird_red_3_13_375x287,
                R.drawable.flyingbird_red_3_14_375x287
        );

        redBird.buildModels();
        GameUtils.setBackgroundFitHeight(getResources(), redBird, redBird.introFrames[0]);

        animator.addVisitor(redBird);

        redBird.setOnTouchListener(new DragTouchListener() {
            @Override
            public void onTouched(View v, float x, float y) {
                birdTouchGuard.onBirdTouched(redBird);
            }
        });

        if (!GameUtils.isAudioSupported()) {
            redBird.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        return redBird;
    }

    /**
     * Loads each listed clip once into a six-stream pool and records its pool id by resource id.
     */
    private void loadSounds() {
        int[] resIds = new int[] {
                R.raw.buttonclick,
                R.raw.pickup_1,
        };
        // The set drops duplicate ids so no clip is loaded twice.
        Set<Integer> unique = new HashSet<Integer>();
        int idCount = resIds.length;

        for (int i = 0; i < idCount; i++) {
            unique.add(resIds[i]);
        }
        soundIds = new SparseIntArray();
        soundPool = GameUtils.createSoundPool(6);
        for (int id : unique) {
            soundIds.put(id, soundPool.load(getContext(), id, 1));
        }
    }


    /**
     * Reads the level data, creates the shared controllers, sound thread and game loop, then
     * builds the views in dependency order.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.puzzle_view, container, false);

        dragLayer = (JakeDragLayer) v.findViewById(R.id.puzzle_layer);
        hasOverlay = false;

        sounds = new SoundPlayerThread();
        sounds.start();
        birdTouchGuard = new BirdTouchGuard();

        // MusicPlayer is released 520 ms after the view is created, provided the fragment is still
        // attached.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    MusicPlayer.release();
                }
            }
        }, 520);

        state = new ResumeStateMachine(this);
        slotIndex = 0;
        level = PuzzleType.PUZZLE_7.getSpriteSet();
        imageResIds = level.getSmallFrames();
        pieceIds = level.getFrames();
        centers = level.getCenters();
        drawableIds = level.getAltFrames();
        positions = level.getPositions();
        slotSounds = level.getSounds();
        // Pieces, slot groups and sizes must all cover this count, since revealNextSlot runs once
        // per piece.
        totalSlots = imageResIds.length;
        placedCount = 0;
        pieceSizes = level.getSizes();
        slotOrder = level.getFrameGroups();

        loadSounds();

        setBackgroundImage();

        touchController = new GlobalTouchController.TouchPaddingHelper();
        dragController = new DragController(getContext());
        dragLayer.setDragController(dragController);
        dragLayer.setNonDragController(touchController);
        dragLayer.setClipChildren(false);

        // The loop does not start here; onStateRestored sends START once the resume state machine
        // reports readiness.
        animator = GameLoopFactory.create(this, getContext());
        pendingGate = new PendingGate();

        setupOverlay();

        // The background must come first, because trayOffset and the drag start area come from it.
        // Slots must exist before pieces, because setupPieces reveals the first slot.
        setupBackground();
        setupSlots();
        setupPieces();

        setupMenuButton();

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) backgroundImage.getLayoutParams();
        // Drop area equals the tray bounds set in setupBackground.
        dragController.setDropArea(new Rect(lp.leftMargin, lp.topMargin, lp.leftMargin + lp.width, lp.topMargin + lp.height));

        return v;
    }

    /**
     * Stops the loop with a full release, recycles view backgrounds, clears the piece lists and
     * frees both sound systems.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        animator.handleCommand(LoopCommand.STOP_AND_FULL_RELEASE, state);
        if (dragLayer != null)
            GameUtils.recycleBackground(dragLayer);
        if (menuButton != null)
            GameUtils.recycleBackground(menuButton);

        if (placedPieces != null) {
            for (View v : placedPieces) {
                GameUtils.recycleBackground(v);
            }
            placedPieces.clear();
            placedPieces = null;
        }

        if (pieces != null) {
            for (DragItem d : pieces) {
                View p = d.getViewReference().get();
                if (p != null) {
                    GameUtils.recycleBackground(p);
                }
            }
            pieces.clear();
            pieces = null;
        }
        // Needs slotViews, which setupSlots always creates in onCreateView.
        removeSlots();
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        if (backgroundImage != null) {
            GameUtils.recycleBackground(backgroundImage);
        }
        birdTouchGuard.release();
        sounds.shutdown();
    }

    /**
     * Pauses the loop, or stops it and clears all posted work when the fragment is being removed,
     * and pauses pool sounds.
     */
    @Override
    public void onPause() {
        super.onPause();
        state.handleState(ResumeStateMachine.ResumeState.pause);
        if (isRemoving()) {
            dragLayer.setClipChildren(true);
            if (GameUtils.isVideoSupported()) {
                ViewCompat.setClipBounds(dragLayer, new Rect(0, 0, GameUtils.longSide, GameUtils.shortSide));
            }
            // Clears every posted runnable, including bird timers and autoDrop steps, so none runs
            // after removal.
            handler.removeCallbacksAndMessages(null);
            animator.handleCommand(LoopCommand.STOP_AND_SOFT_RELEASE, state);
        } else {
            animator.handleCommand(LoopCommand.PAUSE, state);
        }

        soundPool.autoPause();
    }

    @Override
    public View getContentView() {
        return dragLayer;
    }

    /**
     * The loop restarts through onStateRestored once the state machine is satisfied, not directly
     * here.
     */
    @Override
    public void onResume() {
        super.onResume();
        state.handleState(ResumeStateMachine.ResumeState.onresume_running);
    }

    @Override
    public void onSaveInstanceState(Bundle values) {
        super.onSaveInstanceState(values);
    }

    @Override
    public void onLoopStopped(GameLoop loop) {

    }

    @Override
    public void onResumeLoop(GameLoop loop) {

    }

    /**
     * Called on each loop update; only the overlay needs repainting here.
     */
    @Override
    public void onProgress(double timeFrac) {
        if (hasOverlay && !GameUtils.isAudioSupported()) {
            overlay.invalidate();
        }
    }

    /**
     * Places the full image for the slot that was hit, makes it tappable for its sound, then
     * either ends the puzzle or starts any slot animation and reveals the next piece.
     */
    @Override
    public void onPieceDropped(DragItem piece, DropInfo info) {
        piece.setDraggable(false);
        placedCount += 1;
        final int pieceSound = slotSounds[info.index];
        View slot = slotViews.get(info.index);
        slot.setAlpha(0);

        GameImageViewInterpolated placedPiece = new GameImageViewInterpolated(getContext());
        GameUtils.setBackgroundDrawable(placedPiece, GameUtils.getCachedDrawable(getResources(), pieceIds[info.index]));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(info.bounds.width(), info.bounds.height(), Gravity.START | Gravity.TOP);
        placedPiece.setX(info.bounds.left);
        placedPiece.setY(info.bounds.top);

        placedPiece.setLayoutParams(lp);
        // Inserted right after its slot view in the layer's child order.
        GameUtils.addViewAfter(placedPiece, slot, dragLayer);

        if (placedPieces == null) {

            placedPieces = new ArrayList<GameImageViewInterpolated>();
        }
        placedPieces.add(placedPiece);

        placedPiece.setOnTouchListener(new DragTouchListener() {
            @Override
            public void onTouched(View v, float x, float y) {
                if (getActivity() != null) {
                    sounds.load(getContext(), pieceSound);
                }
            }
        });

        if (!GameUtils.isAudioSupported()) {
            placedPiece.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }

        // Registered ahead of menuButton in the touch controller, as pickNextBird does for a newer
        // bird.
        touchController.register(placedPiece, menuButton, true);
        sounds.load(getContext(), pieceSound);

        // revealNextSlot is skipped after the last drop, so slotOrder and pieces are read only for
        // indexes below totalSlots.
        if (placedCount == totalSlots) {
            finishPuzzle();
        } else {
            startBirdForSlot(info.index);
            revealNextSlot();
        }
    }

    /**
     * Removes every slot view from the layer, whether revealed or not.
     */
    private synchronized void removeSlots() {
        for (View s : slotViews) {
            dragLayer.removeView(s);
            GameUtils.recycleBackground(s);
        }
    }

    private void removePlacedPieces() {
        // placedPieces is in drop order, not slot order. Because revealNextSlot enables one piece at
        // a time, drop order follows piece order.
        int count = placedPieces.size();
        for (int i = 0; i < count; i++) {
            GameImageViewInterpolated v = placedPieces.get(i);
            // pieces 1, 3 and 6 stay on screen
            if (i != 1 && i != 3 && i != 6) {
                dragLayer.removeView(v);
                GameUtils.recycleBackground(v);
            }
            touchController.unregister(v);

            if (autoDrop) {
                dragLayer.removeView(pieces.get(i).getViewReference().get());
                touchController.unregister(pieces.get(i).getViewReference().get());
            }
        }
    }


    private void removeBackground() {
        dragLayer.removeView(backgroundImage);
        GameUtils.recycleBackground(backgroundImage);
    }

    /**
     * Acts only while the bird is idle or in its intro (states 0 and 1). This lets the delayed
     * call from onModelFinished do nothing if a tap already launched the bird. Speeds are copied
     * here, so a later speedMultiplier change affects only birds reset afterwards.
     */
    private synchronized void resetBird(FlyingBird flyingBird) {
        // This is the bird's own state field, not the fragment's.
        int state = flyingBird.state.get();
        if (state == 0 || state == 1) {
            // The first launch always falls: blue starts with position -1, so position 0 is free.
            flyingBird.setBirdIndex(freeBirdIndex());
            flyingBird.slowSpeed = slowSpeed();
            flyingBird.fastSpeed = fastSpeed();

            if (flyingBird.getBirdIndex() == 0) {
                flyingBird.currentSpeed = flyingBird.slowSpeed;
                // dramatic fall
                flyingBird.startFall();
            } else {
                // Cleared first so the bird does not block its own position when placeBird
                // searches again.
                flyingBird.setBirdIndex(-1);
                flyingBird.currentSpeed = flyingBird.fastSpeed;
                flyingBird.placeBird(true);
            }
            // Reopens the gate so a counted request can release the next bird.
            pendingGate.complete();
        }
    }

    /**
     * Returns the lowest position from 0 to 2 held by no in-play bird, or 0 when all three are
     * held.
     */
    synchronized int freeBirdIndex() {
        // look for first position available
        for (int i = 0; i < 3; i++) {
            boolean assigned = false;
            for (FlyingBird it : birds) {
                if (it.isInPlay() &&
                        it.getBirdIndex() == i) {
                    assigned = true;
                    break;
                }
            }
            if (!assigned) {
                return i;
            }
        }
        return 0;
    }

    private void setBackgroundImage() {
        GameUtils.setScaledBackground(getResources(), dragLayer, (R.drawable.iphone_flyingbird_background_0_960x640_2));
    }

    private void setMenuButtonEnabled(boolean enable) {
        touchController.setTouchEnabled(menuButton, enable);
    }

    @Override
    public void onStateRestored() {
        animator.handleCommand(LoopCommand.START, state);
        soundPool.autoResume();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus)
            state.handleState(ResumeStateMachine.ResumeState.onWindowFocusChangedFocused);
        else
            state.handleState(ResumeStateMachine.ResumeState.onWindowFocusChangedNotFocused);
    }

    /**
     * Shows the next group of slots under the menu button and makes the matching piece visible and
     * draggable; slotIndex advances even when the piece view is gone.
     */
    private void revealNextSlot() {
        int[] slotInds = slotOrder[slotIndex];
        for (int ind : slotInds) {
            GameUtils.addViewBefore(slotViews.get(ind), menuButton, dragLayer);
            slotViews.get(ind).setAlpha(1);
        }

        DragItem piece = pieces.get(slotIndex);
        View pieceView = piece.getViewReference().get();
        if (pieceView != null) {
            pieceView.setAlpha(1);
            pieceView.bringToFront();
            dragLayer.invalidate();
            piece.setDraggable(true);
        }

        slotIndex++;

    }

    /**
     * Starts the slot-specific animation for slots 0, 6 and 14; returns true only for 0 and 6 when
     * autoDrop is off.
     */
    private boolean startBirdForSlot(int slotNum) {
        if (slotNum == 0) {
            startFlyingBirdZero(slotNum);
            if (!autoDrop) {
                return true;
            }
        } else if (slotNum == 6) {
            startFlyingBirdSix();
            if (!autoDrop) {
                return true;
            }
        } else if (slotNum == 14) {
            startFlyingBirdFourteen(slotNum);
        }
        return false;
    }

    @Override
    public void onTransitionStart(LoopVisitor visitor) {

    }

    @Override
    public void onTransitionResume(LoopVisitor visitor) {

    }

    @Override
    public void onTransitionPause(LoopVisitor visitor) {

    }

    @Override
    public void onTransitionEnd(LoopVisitor visitor) {

    }

    @Override
    public void onTransitionCancel(LoopVisitor visitor) {

    }

    @Override
    public void onTransitionReady(LoopVisitor visitor) {

    }

    @Override
    public void onTransitionProgress(LoopVisitor visitor, int groupId, GameImageViewInterpolated.FrameInfo frameInfo) {

    }

    @Override
    public void onPieceHover(DragItem drag, DropInfo drop) {

    }

    /**
     * Plays the pickup clip and animates the view to the item's stored scale over 200 ms.
     */
    @Override
    public void onPiecePickedUp(final DragItem drag) {
        View v = drag.getViewReference().get();
        if (v != null) {
            GameUtils.playSound(soundPool, soundIds.get(R.raw.pickup_1));

            v.animate().scaleX(drag.getScaleX()).scaleY(drag.getScaleY()).setDuration(200).start();
        }
    }

    @Override
    public void onPieceDragStart(final DragItem drag) {

    }

    @Override
    public void onPieceHoverEnd(final DragItem drag, DropInfo drop) {
    }

    /**
     * The null checks keep the tickers idle until finishPuzzle has created them.
     */
    @Override
    public void onStep() {
        if (shortTicker != null && longTicker != null) {
            shortTicker.tick();
            longTicker.tick();
        }
    }
}
