/*
 * Builds a piece-by-piece placing screen on a JakeDragLayer and hands over to a subclass when
 * every piece is in. onCreateView creates the sounds, the drag controller and the game loop, adds
 * the views in a fixed stacking order and opens the first step. From then on the DragController
 * drives the screen through onPiecePickedUp and onPieceDropped. Each drop swaps the tray piece for
 * a full-size placed view and then either opens the next step or, after the last drop, removes the
 * tray and outlines and calls onPuzzleFinished. dropIndex and droppedCount carry the progress
 * between these calls. Pause, resume and window focus all go through the ResumeStateMachine, whose
 * onStateRestored callback is what starts the game loop.
 */
package com.calnedor.puzzlemagicfree;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.engine.ClickHoldListener;
import app.engine.DragTouchListener;
import app.engine.GameLoop;
import app.engine.GameLoopFactory;
import app.engine.LoopCommand;
import app.engine.LoopListener;
import app.engine.ScreenType;

import dragdrop.DragController;
import dragdrop.DragItem;
import dragdrop.DragListener;
import dragdrop.DropInfo;
import dragdrop.DropListener;

import com.draglogic.JakeDragLayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The puzzle half the bus puzzle (GameActivity) and the skate puzzle (PuzzleFragment3) share: the
 * tray, its pieces and their outlines go onto the layer; the pieces are dropped onto their
 * outlines one step at a time; then the tray and the outlines go and onPuzzleFinished starts the
 * puzzle's own scene. Also the exit button, the sounds, the game loop and pause and resume.
 */
abstract class TrayPuzzleFragment extends ActivityFragment implements ResumeStateMachine.StateListener, DragListener, DropListener, LoopListener {
    /**
     * Bound to the looper of the thread that builds the fragment; it carries the delayed music
     * release and the finish step, and onPause drops every pending post when the fragment is being
     * removed.
     */
    final Handler handler = new Handler();
    JakeDragLayer dragLayer;
    /**
     * Plays each piece's own sound through load(context, resId); started in onCreateView and shut
     * down in onDestroy.
     */
    SoundPlayerThread soundPlayer;
    DragController dragController;
    List<DragItem> dragItems;
    /**
     * Only onStateRestored starts the loop; onPause pauses or stops it, and onDestroy releases it
     * fully.
     */
    GameLoop viewScheduler;
    private ResumeStateMachine resumeStateMachine;
    private SoundPool soundPool;
    /**
     * Maps a raw resource id to the sample id the pool returned, so a sound is played by its
     * resource name.
     */
    private SparseIntArray soundIds;
    GlobalTouchController.TouchPaddingHelper touchController;
    PuzzleSpriteSet levelConfig;
    private ImageView slotView;
    ImageView exitButton;
    /**
     * Indexed like the drop targets: outline i belongs to target i.
     */
    private List<View> outlineViews;
    /**
     * Sized by getFrames(); slot i is filled when piece i is dropped, and its length is the number
     * of drops that ends the puzzle.
     */
    GameImageViewInterpolated[] placedViews;
    /**
     * The next step showNextSlot opens; after step k has opened it holds k + 1, so piece k is the
     * one in play.
     */
    private int dropIndex;
    /**
     * Counts successful drops; the puzzle finishes when it reaches placedViews.length.
     */
    private int droppedCount;

    /** The puzzle whose sprite set gives the pieces, their outlines and their sounds. */
    abstract PuzzleType getPuzzleType();

    /** Adds what lies below the tray and the pieces; the layer and the drag controller are there. */
    void addScene() {
    }

    /** A placed piece was tapped, after its sound. */
    void onPlacedTapped(int index) {
    }

    /** The last piece is placed, the tray and the outlines are gone: the puzzle's own scene starts. */
    abstract void onPuzzleFinished();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.puzzle_view, container, false);
        dragLayer = view.findViewById(R.id.puzzle_layer);
        soundPlayer = new SoundPlayerThread();
        soundPlayer.start();
        // Releases the music 520 ms after the view is made, and only while the fragment is still
        // attached; a removal before then drops the post through onPause.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) MusicPlayer.release();
            }
        }, 520);
        resumeStateMachine = new ResumeStateMachine(this);

        // Every later step sizes, places or plays things from the sprite set, so it must be read
        // first.
        levelConfig = getPuzzleType().getSpriteSet();
        placedViews = new GameImageViewInterpolated[levelConfig.getFrames().length];
        loadSounds();

        touchController = new GlobalTouchController.TouchPaddingHelper();
        // The controller must exist before addOutlineViews and addDragItems, which register
        // targets and items with it.
        dragController = new DragController(getContext());
        dragLayer.setDragController(dragController);
        dragLayer.setNonDragController(touchController);
        viewScheduler = GameLoopFactory.create(this, getContext());

        // The order sets the stacking: the scene at the bottom, then the tray, then the pieces,
        // with the exit button added last on top. The outlines are only created here; showNextSlot
        // later inserts them under the tray.
        addScene();
        addSlotView();
        addOutlineViews();
        addDragItems();
        addExitButton();

        // The layout has not run yet, so the tray's rectangle comes from its margins. For example,
        // a 200 px wide tray on a 1280 px long side gives (1080, 0, 1280, height), and pickups are
        // allowed only inside it.
        FrameLayout.LayoutParams slotParams = (FrameLayout.LayoutParams) slotView.getLayoutParams();
        dragController.setDropArea(new Rect(slotParams.leftMargin, slotParams.topMargin,
                slotParams.leftMargin + slotParams.width, slotParams.topMargin + slotParams.height));
        return view;
    }

    private void loadSounds() {
        soundIds = new SparseIntArray();
        soundPool = GameUtils.createSoundPool(6);
        // Only the click and pickup effects use the pool; piece sounds go through soundPlayer.
        soundIds.put(R.raw.buttonclick, soundPool.load(getContext(), R.raw.buttonclick, 1));
        soundIds.put(R.raw.pickup_1, soundPool.load(getContext(), R.raw.pickup_1, 1));
    }

    /** The tray panel, pinned to the top-right corner. */
    private void addSlotView() {
        slotView = new ImageView(getContext());
        GameUtils.setBackgroundDrawable(slotView, GameUtils.getCachedDrawable(getResources(), R.drawable.puzzle_piece_background_1));
        // The height scales with the short side from 222, and the width is derived from that
        // height with the design pair 222 and 210.
        int height = GameUtils.scaleByShortSide(222);
        int width = GameUtils.computeScaledWidth(height, 222f, 210f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP);
        // A left margin of longSide minus width puts the tray's right edge on the long side, at
        // the top.
        params.setMargins(GameUtils.longSide - width, 0, 0, 0);
        slotView.setLayoutParams(params);
        dragLayer.addView(slotView);
    }

    /**
     * One outline (getAltFrames, sized by getCenters, at getPositions) per piece, and the drop
     * target with the same bounds. The outlines join the layer step by step in showNextSlot.
     */
    private void addOutlineViews() {
        outlineViews = new ArrayList<>();
        // This is the snap tolerance for every target: 18% of the short side, truncated. For
        // example, a 360 px short side gives 64 (from 64.8).
        int padding = (int) (GameUtils.shortSide * 0.18f);
        int[] outlines = levelConfig.getAltFrames();
        Point[] sizes = levelConfig.getCenters();
        Point[] positions = levelConfig.getPositions();
        // The loop runs over getAltFrames, so getCenters and getPositions need at least as many
        // entries. Index i ties target i to DragItem i inside the DragController.
        for (int i = 0; i < outlines.length; i++) {
            ImageView outline = new ImageView(getContext());
            GameUtils.setBackgroundDrawable(outline, GameUtils.getCachedDrawable(getResources(), outlines[i]));
            int height = GameUtils.scaleByShortSide(sizes[i].y);
            int width = GameUtils.computeScaledWidth(height, sizes[i].y, sizes[i].x);
            int left = GameUtils.roundScaleLong(positions[i].x);
            int top = GameUtils.roundScaleShort(positions[i].y);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP);
            params.setMargins(left, top, 0, 0);
            outline.setLayoutParams(params);
            // The outline starts invisible and off the layer; showNextSlot adds it and shows it at
            // its step.
            outline.setAlpha(0);
            outlineViews.add(outline);
            // The target bounds equal the outline's margins and size, so a dropped piece lands
            // exactly over its outline.
            dragController.addDropTarget(new DropInfo(this, i, new Rect(left, top, left + width, top + height), padding));
        }
    }

    /** The tray pieces (getSmallFrames, sized by getSizes, at getSmallOffsets), hidden until their step. */
    private void addDragItems() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeResource only fills outWidth and outHeight with the
        // image size and creates no bitmap; those sizes feed the pickup scale.
        options.inJustDecodeBounds = true;
        dragItems = new ArrayList<>();
        int[] frames = levelConfig.getSmallFrames();
        Point[] sizes = levelConfig.getSizes();
        Point[] offsets = levelConfig.getSmallOffsets();
        for (int i = 0; i < frames.length; i++) {
            GameImageViewInterpolated piece = new GameImageViewInterpolated(getContext());
            GameUtils.setBackgroundDrawable(piece, GameUtils.getCachedDrawable(getResources(), frames[i]));
            BitmapFactory.decodeResource(getResources(), frames[i], options);
            // The left margin below adds half the gap between the long-side-scaled slot width and
            // this width, for example (120 − 100) / 2 = 10 px.
            int height = GameUtils.scaleByShortSide(sizes[i].y);
            int width = GameUtils.computeScaledWidth(height, sizes[i].y, sizes[i].x);
            // centred in its long-side-scaled slot width
            int left = GameUtils.roundScaleLong(offsets[i].x) + (GameUtils.scaleByLongSideInt(sizes[i].x) - width) / 2;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP);
            params.setMargins(left, GameUtils.roundScaleShort(offsets[i].y), 0, 0);
            piece.setLayoutParams(params);
            dragLayer.addView(piece);
            // The piece stays hidden until showNextSlot reaches its index.
            piece.setAlpha(0);

            DragItem item = new DragItem(piece, this, i);
            // DragItem starts draggable, so every piece is switched off here until its own step.
            item.setDraggable(false);
            // A picked-up piece grows to its natural size, never below the tray size.
            float scaleX = Math.max(1f, (float) GameUtils.scaleByLongSideInt(options.outWidth) / width);
            float scaleY = Math.max(1f, (float) GameUtils.scaleByShortSide(options.outHeight) / height);
            // Example: a natural width of 300 scaled to 150, against a tray width of 100, gives
            // 1.5, and a smaller image gives 1 through the max. One of the two ratios is used for
            // both axes, so the piece keeps its shape.
            float scale = GameUtils.selectByWideScreen(scaleX, scaleY);
            item.setScale(scale, scale);
            dragController.addDragItem(item);
            dragItems.add(item);
        }
        // Opens step 0, once dragItems is complete, because showNextSlot reads from it.
        showNextSlot();
    }

    private void addExitButton() {
        // Negative margins put the button partly past the top-left corner; left is derived from
        // the scaled top with the design pair -11 and -13.
        int top = GameUtils.roundScaleShort(-11);
        int left = GameUtils.computeScaledWidth(top, -11, -13);
        exitButton = new ImageView(getContext());
        GameUtils.setScaledBackground(getResources(), exitButton, levelConfig.getBackground());
        int height = GameUtils.scaleByShortSide(108);
        int width = GameUtils.computeScaledWidth(height, 108, 132);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP);
        params.setMargins(left, top, 0, 0);
        exitButton.setLayoutParams(params);
        // Colour 0 leaves the image untinted; a tap then tints it with semi-transparent black.
        exitButton.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
        exitButton.setOnTouchListener(new ClickHoldListener() {
            @Override
            public void onTapped(View v) {
                exitButton.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                GameUtils.playSound(soundPool, soundIds.get(R.raw.buttonclick));
                ParentActivity activity = getParentActivity();
                // getParentActivity can return null once the fragment is detached; the menu is
                // requested only when an activity is there.
                if (activity != null) {
                    activity.showScreen(ScreenType.MENU, 0);
                }
            }
        });
        // The touch padding tag grows the hit area by 15% of each side. For example, a 132 × 108
        // button gets (int)151.8 − 132 = 19 and (int)124.2 − 108 = 16 extra pixels.
        exitButton.setTag(R.integer.TOUCH_PADDING, new Rect(0, 0, (int) (width * 1.15f) - width, (int) (height * 1.15f) - height));
        touchController.register(exitButton, true);
        dragLayer.addView(exitButton);
    }

    /** Shows the outlines of step dropIndex (getFrameGroups) below the tray and makes tray piece dropIndex draggable. */
    private void showNextSlot() {
        // A step may show several outlines, listed in getFrameGroups()[dropIndex]; each is
        // inserted before the tray, so the tray and its pieces stay above them. Callers must not
        // open more steps than there are groups.
        for (int index : levelConfig.getFrameGroups()[dropIndex]) {
            GameUtils.addViewBefore(outlineViews.get(index), slotView, dragLayer);
            outlineViews.get(index).setAlpha(1);
        }
        DragItem item = dragItems.get(dropIndex);
        // The reference can be empty. The step still advances, but no piece becomes draggable.
        View view = item.getViewReference().get();
        if (view != null) {
            view.setAlpha(1);
            // bringToFront lifts the piece above every child, including the outlines just
            // inserted; invalidate redraws the layer in the new order.
            view.bringToFront();
            dragLayer.invalidate();
            item.setDraggable(true);
        }
        dropIndex++;
    }

    @Override
    public void onPieceDropped(DragItem item, DropInfo dropInfo) {
        // The controller has already taken the view off the layer. Switching the item off is a
        // second guard beside pickUp's parent check.
        item.setDraggable(false);
        droppedCount++;
        final int sound = levelConfig.getSounds()[dropInfo.index];
        View outline = outlineViews.get(dropInfo.index);
        // The outline is only hidden and stays in the layer until finishPuzzle; the placed piece
        // goes in just after it.
        outline.setAlpha(0);

        // The placed piece sits at the target bounds by x/y with no margins, as the scenes need.
        GameImageViewInterpolated placed = new GameImageViewInterpolated(getContext());
        GameUtils.setBackgroundDrawable(placed, GameUtils.getCachedDrawable(getResources(), levelConfig.getFrames()[dropInfo.index]));
        placed.setLayoutParams(new FrameLayout.LayoutParams(dropInfo.bounds.width(), dropInfo.bounds.height(), Gravity.START | Gravity.TOP));
        placed.setX(dropInfo.bounds.left);
        placed.setY(dropInfo.bounds.top);
        GameUtils.addViewAfter(placed, outline, dragLayer);
        // Kept by target index so the puzzle's own scene can reach every placed piece.
        placedViews[dropInfo.index] = placed;

        // A tap replays the piece's sound, then onPlacedTapped.
        final int index = dropInfo.index;
        placed.setOnTouchListener(new DragTouchListener() {
            @Override
            public void onTouched(View v, float x, float y) {
                // Taps after detach are ignored, since getContext would then be null.
                if (getActivity() != null) {
                    soundPlayer.load(getContext(), sound);
                    onPlacedTapped(index);
                }
            }
        });
        if (!GameUtils.isAudioSupported()) {
            placed.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        touchController.register(placed, exitButton, true);
        // The piece's sound also plays once on the drop itself.
        soundPlayer.load(getContext(), sound);

        // With 5 frames, the fifth drop makes droppedCount 5 and finishes; each earlier drop k
        // opens step k.
        if (droppedCount == placedViews.length) {
            soundPlayer.load(getContext(), R.raw.sucess6);
            finishPuzzle();
        } else {
            showNextSlot();
        }
    }

    /** Posted so the drop finishes first: the tray and the outlines go, then the puzzle's scene starts. */
    private void finishPuzzle() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The tray and every outline are removed and their backgrounds recycled, so
                // nothing may show them again.
                dragLayer.removeView(slotView);
                GameUtils.recycleBackground(slotView);
                for (View outline : outlineViews) {
                    dragLayer.removeView(outline);
                    GameUtils.recycleBackground(outline);
                }
                onPuzzleFinished();
            }
        });
    }

    @Override
    public void onPiecePickedUp(DragItem item) {
        // Plays the pickup click and grows the view to the item's scale over 200 ms; a missed drop
        // shrinks it back to 1 in goBack.
        View view = item.getViewReference().get();
        if (view != null) {
            GameUtils.playSound(soundPool, soundIds.get(R.raw.pickup_1));
            view.animate().scaleX(item.getScaleX()).scaleY(item.getScaleY()).setDuration(200).start();
        }
    }

    /**
     * Drag start and hovering need no reaction on this screen.
     */
    @Override
    public void onPieceDragStart(DragItem item) {
    }

    @Override
    public void onPieceHover(DragItem item, DropInfo dropInfo) {
    }

    @Override
    public void onPieceHoverEnd(DragItem item, DropInfo dropInfo) {
    }

    @Override
    public View getContentView() {
        return dragLayer;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The state machine hears of the pause first and is passed along with each loop command.
        resumeStateMachine.handleState(ResumeStateMachine.ResumeState.pause);
        // When the fragment is leaving for good, pending posts such as the music release or the
        // finish step are dropped and the loop is stopped with a soft release; an ordinary pause
        // only pauses the loop.
        if (isRemoving()) {
            handler.removeCallbacksAndMessages(null);
            viewScheduler.handleCommand(LoopCommand.STOP_AND_SOFT_RELEASE, resumeStateMachine);
        } else {
            viewScheduler.handleCommand(LoopCommand.PAUSE, resumeStateMachine);
        }
        // autoPause pauses every stream of the pool; onResume's autoResume continues them.
        soundPool.autoPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming alone does not start the loop; that happens when the state machine calls
        // onStateRestored.
        resumeStateMachine.handleState(ResumeStateMachine.ResumeState.onresume_running);
        soundPool.autoResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the loop fully; exitButton is null-checked in case the view was never built.
        viewScheduler.handleCommand(LoopCommand.STOP_AND_FULL_RELEASE, resumeStateMachine);
        if (exitButton != null) {
            GameUtils.recycleBackground(exitButton);
        }
        if (soundPool != null) {
            // The pool is cleared after release so it is released only once.
            soundPool.release();
            soundPool = null;
        }
        soundPlayer.shutdown();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus changes feed the same state machine as pause and resume.
        resumeStateMachine.handleState(hasFocus ? ResumeStateMachine.ResumeState.onWindowFocusChangedFocused
                : ResumeStateMachine.ResumeState.onWindowFocusChangedNotFocused);
    }

    @Override
    public void onStateRestored() {
        // The only place the game loop is started.
        viewScheduler.handleCommand(LoopCommand.START, resumeStateMachine);
    }

    /**
     * The loop's ticks need no work in this class.
     */
    @Override
    public void onProgress(double interval) {
    }

    @Override
    public void onResumeLoop(GameLoop gameLoop) {
    }

    @Override
    public void onStep() {
    }

    @Override
    public void onLoopStopped(GameLoop gameLoop) {
    }
}
