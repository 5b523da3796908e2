package com.calnedor.puzzlemagicfree;

import android.content.Context;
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

import app.engine.Callback;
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
 * The bus puzzle (PUZZLE_1), a fragment despite its name. The 14 bus pieces go onto their outlines
 * one step at a time; then the bus drives to its stop, its pieces go into busView, and the
 * passengers (pieces 0 to 7, in the windows) step down to the kerb, fade and hop. BoardListener
 * runs that scene.
 */
public class GameActivity extends ActivityFragment implements ResumeStateMachine.StateListener, DragListener, DropListener, LoopListener {
    static final int PASSENGERS = 8;

    /** How far the bus drives to its stop, in long-side units. */
    private static final int BUS_STOP_DISTANCE = 120;

    /** The bus the placed pieces move into; its container lies over the whole layer at 0,0. */
    static class BusView {
        final FrameLayout container;

        BusView(Context context) {
            container = new FrameLayout(context);
            container.setLayoutParams(new FrameLayout.LayoutParams(GameUtils.longSide, GameUtils.shortSide, Gravity.START | Gravity.TOP));
        }
    }

    final Handler handler = new Handler();
    JakeDragLayer dragLayer;
    BusView busView;
    Piece[] pieces;
    DragController dragController;
    List<DragItem> dragItems;
    private final BoardListener boardListener = new BoardListener(this);
    private GameLoop viewScheduler;
    private ResumeStateMachine analytics;
    private SoundPlayerThread soundPlayer;
    private SoundPool soundPool;
    private SparseIntArray soundIds;
    private GlobalTouchController.TouchPaddingHelper touchController;
    private PuzzleSpriteSet levelConfig;
    private ImageView slotView;
    private ImageView exitButton;
    private List<View> pieceViews;
    private GameImageViewInterpolated[] placedViews;
    private int dropIndex;
    private int droppedCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.puzzle_view, container, false);
        dragLayer = view.findViewById(R.id.puzzle_layer);
        soundPlayer = new SoundPlayerThread();
        soundPlayer.start();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) MusicPlayer.release();
            }
        }, 520);
        analytics = new ResumeStateMachine(this);

        levelConfig = PuzzleType.PUZZLE_1.getSpriteSet();
        int count = levelConfig.getFrames().length;
        pieces = new Piece[count];
        for (int i = 0; i < count; i++) {
            pieces[i] = new Piece(i);
        }
        placedViews = new GameImageViewInterpolated[count];
        loadSounds();

        touchController = new GlobalTouchController.TouchPaddingHelper();
        dragController = new DragController(getContext());
        dragLayer.setDragController(dragController);
        dragLayer.setNonDragController(touchController);
        viewScheduler = GameLoopFactory.create(this, getContext());

        // The bus lies below everything else, so the exit button stays on top of the scene.
        busView = new BusView(getContext());
        dragLayer.addView(busView.container);
        addSlotView();
        addPieceViews();
        addDragItems();
        addExitButton();

        FrameLayout.LayoutParams slotParams = (FrameLayout.LayoutParams) slotView.getLayoutParams();
        dragController.setDropArea(new Rect(slotParams.leftMargin, slotParams.topMargin,
                slotParams.leftMargin + slotParams.width, slotParams.topMargin + slotParams.height));
        return view;
    }

    private void loadSounds() {
        soundIds = new SparseIntArray();
        soundPool = GameUtils.createSoundPool(6);
        soundIds.put(R.raw.buttonclick, soundPool.load(getContext(), R.raw.buttonclick, 1));
        soundIds.put(R.raw.pickup_1, soundPool.load(getContext(), R.raw.pickup_1, 1));
    }

    /** The tray panel, pinned to the top-right corner. */
    private void addSlotView() {
        slotView = new ImageView(getContext());
        GameUtils.setBackgroundDrawable(slotView, GameUtils.getCachedDrawable(getResources(), R.drawable.puzzle_piece_background_1));
        int height = GameUtils.scaleByShortSide(222);
        int width = GameUtils.computeScaledWidth(height, 222f, 210f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP);
        params.setMargins(GameUtils.longSide - width, 0, 0, 0);
        slotView.setLayoutParams(params);
        dragLayer.addView(slotView);
    }

    /**
     * One outline (getAltFrames, sized by getCenters, at getPositions) per piece, and the drop
     * target with the same bounds. The outlines join the layer step by step in showNextSlot.
     */
    private void addPieceViews() {
        pieceViews = new ArrayList<>();
        int padding = (int) (GameUtils.shortSide * 0.18f);
        int[] outlines = levelConfig.getAltFrames();
        Point[] sizes = levelConfig.getCenters();
        Point[] positions = levelConfig.getPositions();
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
            outline.setAlpha(0);
            pieceViews.add(outline);
            dragController.addDropTarget(new DropInfo(this, i, new Rect(left, top, left + width, top + height), padding));
        }
    }

    /** The tray pieces (getSmallFrames, sized by getSizes, at getSmallOffsets), hidden until their step. */
    private void addDragItems() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        dragItems = new ArrayList<>();
        int[] frames = levelConfig.getSmallFrames();
        Point[] sizes = levelConfig.getSizes();
        Point[] offsets = levelConfig.getSmallOffsets();
        for (int i = 0; i < frames.length; i++) {
            GameImageViewInterpolated piece = new GameImageViewInterpolated(getContext());
            GameUtils.setBackgroundDrawable(piece, GameUtils.getCachedDrawable(getResources(), frames[i]));
            BitmapFactory.decodeResource(getResources(), frames[i], options);
            int height = GameUtils.scaleByShortSide(sizes[i].y);
            int width = GameUtils.computeScaledWidth(height, sizes[i].y, sizes[i].x);
            // centred in its long-side-scaled slot width
            int left = GameUtils.roundScaleLong(offsets[i].x) + (GameUtils.scaleByLongSideInt(sizes[i].x) - width) / 2;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP);
            params.setMargins(left, GameUtils.roundScaleShort(offsets[i].y), 0, 0);
            piece.setLayoutParams(params);
            dragLayer.addView(piece);
            piece.setAlpha(0);

            DragItem item = new DragItem(piece, this, i);
            item.setDraggable(false);
            // A picked-up piece grows to its natural size, never below the tray size.
            float scaleX = Math.max(1f, (float) GameUtils.scaleByLongSideInt(options.outWidth) / width);
            float scaleY = Math.max(1f, (float) GameUtils.scaleByShortSide(options.outHeight) / height);
            float scale = GameUtils.selectByWideScreen(scaleX, scaleY);
            item.setScale(scale, scale);
            dragController.addDragItem(item);
            dragItems.add(item);
        }
        showNextSlot();
    }

    private void addExitButton() {
        int top = GameUtils.roundScaleShort(-11);
        int left = GameUtils.computeScaledWidth(top, -11, -13);
        exitButton = new ImageView(getContext());
        GameUtils.setScaledBackground(getResources(), exitButton, levelConfig.getBackground());
        int height = GameUtils.scaleByShortSide(108);
        int width = GameUtils.computeScaledWidth(height, 108, 132);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP);
        params.setMargins(left, top, 0, 0);
        exitButton.setLayoutParams(params);
        exitButton.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
        exitButton.setOnTouchListener(new ClickHoldListener() {
            @Override
            public void onTapped(View v) {
                exitButton.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                GameUtils.playSound(soundPool, soundIds.get(R.raw.buttonclick));
                ParentActivity activity = getParentActivity();
                if (activity != null) {
                    activity.showScreen(ScreenType.MENU, 0);
                }
            }
        });
        exitButton.setTag(R.integer.TOUCH_PADDING, new Rect(0, 0, (int) (width * 1.15f) - width, (int) (height * 1.15f) - height));
        touchController.register(exitButton, true);
        dragLayer.addView(exitButton);
    }

    /** Shows the outlines of step dropIndex (getFrameGroups) below the tray and makes tray piece dropIndex draggable. */
    private void showNextSlot() {
        for (int index : levelConfig.getFrameGroups()[dropIndex]) {
            GameUtils.addViewBefore(pieceViews.get(index), slotView, dragLayer);
            pieceViews.get(index).setAlpha(1);
        }
        DragItem item = dragItems.get(dropIndex);
        View view = item.getViewReference().get();
        if (view != null) {
            view.setAlpha(1);
            view.bringToFront();
            dragLayer.invalidate();
            item.setDraggable(true);
        }
        dropIndex++;
    }

    @Override
    public void onPieceDropped(DragItem item, DropInfo dropInfo) {
        item.setDraggable(false);
        droppedCount++;
        final int sound = levelConfig.getSounds()[dropInfo.index];
        final Piece piece = pieces[dropInfo.index];
        View outline = pieceViews.get(dropInfo.index);
        outline.setAlpha(0);

        // The placed piece sits at the target bounds by x/y with no margins, as the bus scene needs.
        GameImageViewInterpolated placed = new GameImageViewInterpolated(getContext());
        GameUtils.setBackgroundDrawable(placed, GameUtils.getCachedDrawable(getResources(), levelConfig.getFrames()[dropInfo.index]));
        placed.setLayoutParams(new FrameLayout.LayoutParams(dropInfo.bounds.width(), dropInfo.bounds.height(), Gravity.START | Gravity.TOP));
        placed.setX(dropInfo.bounds.left);
        placed.setY(dropInfo.bounds.top);
        GameUtils.addViewAfter(placed, outline, dragLayer);
        placedViews[dropInfo.index] = placed;

        // A tap replays the piece's sound; a passenger standing on the kerb also hops.
        placed.setOnTouchListener(new DragTouchListener() {
            @Override
            public void onTouched(View v, float x, float y) {
                if (getActivity() != null) {
                    soundPlayer.load(getContext(), sound);
                    if (piece.out) {
                        boardListener.hop(piece.view, piece);
                    }
                }
            }
        });
        if (!GameUtils.isAudioSupported()) {
            placed.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        touchController.register(placed, exitButton, true);
        soundPlayer.load(getContext(), sound);

        if (droppedCount == pieces.length) {
            soundPlayer.load(getContext(), R.raw.sucess6);
            finishPuzzle();
        } else {
            showNextSlot();
        }
    }

    /** Posted so the drop finishes first: the tray goes, and every piece of the bus drives to the stop. */
    private void finishPuzzle() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dragLayer.removeView(slotView);
                GameUtils.recycleBackground(slotView);
                for (View outline : pieceViews) {
                    dragLayer.removeView(outline);
                    GameUtils.recycleBackground(outline);
                }
                for (Piece piece : pieces) {
                    boardListener.drive(piece, placedViews[piece.index], GameUtils.scaleByLongSideInt(BUS_STOP_DISTANCE));
                }
            }
        });
    }

    /**
     * Called as each piece arrives with its view. Once all have arrived the horn sounds and the
     * pieces go into the bus: the body (9) and the wheels (10 to 13) behind, the others on top.
     * They go in from the last piece to the first, so the body ends at the very back.
     */
    void onBusStopReached() {
        for (Piece piece : pieces) {
            if (piece.view == null) return;
        }
        soundPlayer.load(getContext(), R.raw.car_horn_2);
        for (int i = pieces.length - 1; i >= 0; i--) {
            boardListener.ready(i == 9 ? 0 : i >= 10 ? 1 : 2, pieces[i].view, pieces[i]);
        }
    }

    /**
     * Moves view from one group to the other at index (a negative index appends), shifted by
     * dx/dy, then calls cb.
     */
    void moveViewAnimated(ViewGroup from, ViewGroup to, View view, int index, Callback cb, float dx, float dy) {
        from.removeView(view);
        view.setX(view.getX() + dx);
        view.setY(view.getY() + dy);
        if (index >= 0) {
            to.addView(view, index);
        } else {
            to.addView(view);
        }
        if (cb != null) cb.onDone();
    }

    @Override
    public void onPieceReleased(DragItem item) {
        View view = item.getViewReference().get();
        if (view != null) {
            GameUtils.playSound(soundPool, soundIds.get(R.raw.pickup_1));
            view.animate().scaleX(item.getScaleX()).scaleY(item.getScaleY()).setDuration(200).start();
        }
    }

    @Override
    public void onPieceDragStart(DragItem item) {
    }

    @Override
    public void onPieceHover(DragItem item, DropInfo dropInfo) {
    }

    @Override
    public void onPieceDragOver(DragItem item, DropInfo dropInfo) {
    }

    @Override
    public View getContentView() {
        return dragLayer;
    }

    @Override
    public void onPause() {
        super.onPause();
        analytics.handleState(ResumeStateMachine.ResumeState.pause);
        if (isRemoving()) {
            handler.removeCallbacksAndMessages(null);
            viewScheduler.handleCommand(LoopCommand.STOP_AND_SOFT_RELEASE, analytics);
        } else {
            viewScheduler.handleCommand(LoopCommand.PAUSE, analytics);
        }
        soundPool.autoPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        analytics.handleState(ResumeStateMachine.ResumeState.onresume_running);
        soundPool.autoResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        viewScheduler.handleCommand(LoopCommand.STOP_AND_FULL_RELEASE, analytics);
        if (exitButton != null) {
            GameUtils.recycleBackground(exitButton);
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        soundPlayer.shutdown();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        analytics.handleState(hasFocus ? ResumeStateMachine.ResumeState.onWindowFocusChangedFocused
                : ResumeStateMachine.ResumeState.onWindowFocusChangedNotFocused);
    }

    @Override
    public void onStateRestored() {
        viewScheduler.handleCommand(LoopCommand.START, analytics);
    }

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
