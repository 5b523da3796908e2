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
 * The skate puzzle (PUZZLE_6). The 23 skate pieces go onto their outlines one step at a time, as
 * in the bus puzzle; then the ice scene: a tap on the hen or the pirouette man makes it dive into
 * its hole in the ice (its VakOverlay), climb out and land back on the ice.
 */
public class PuzzleFragment3 extends ActivityFragment implements ResumeStateMachine.StateListener, DragListener, DropListener, LoopListener {
    /** The pieces that become the skaters: the hen (the bird sound) and the pirouette man (the skating sound). */
    static final int HEN = 22;
    static final int PIRUETT_MAN = 3;

    enum SkateState {
        NONE, HEN_INTO_VAK, HEN_UP_FROM_VAK, PIRUETT_MAN_INTO_VAK, PIRUETT_MAN_UP_FROM_VAK
    }

    /** The scene's one state: a skater diving keeps both from diving until it is up again. */
    static class SkateStateMachine {
        private SkateState state = SkateState.NONE;

        synchronized void setState(SkateState state) {
            this.state = state;
        }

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

    final Handler uiHandler = new Handler();
    SoundPlayerThread soundPlayer;
    final SkateStateMachine skateStateMachine = new SkateStateMachine();
    SkaterView henSprite;
    SkaterView piruettSprite;
    VakOverlay henVak;
    VakOverlay piruettVak;
    JakeDragLayer dragLayer;
    DragController dragController;
    List<DragItem> dragItems;
    private GameLoop viewScheduler;
    private ResumeStateMachine analytics;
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
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) MusicPlayer.release();
            }
        }, 520);
        analytics = new ResumeStateMachine(this);

        levelConfig = PuzzleType.PUZZLE_6.getSpriteSet();
        placedViews = new GameImageViewInterpolated[levelConfig.getFrames().length];
        soundIds = new SparseIntArray();
        soundPool = GameUtils.createSoundPool(6);
        soundIds.put(R.raw.buttonclick, soundPool.load(getContext(), R.raw.buttonclick, 1));
        soundIds.put(R.raw.pickup_1, soundPool.load(getContext(), R.raw.pickup_1, 1));

        touchController = new GlobalTouchController.TouchPaddingHelper();
        dragController = new DragController(getContext());
        dragLayer.setDragController(dragController);
        dragLayer.setNonDragController(touchController);
        viewScheduler = GameLoopFactory.create(this, getContext());

        addSlotView();
        addPieceViews();
        addDragItems();
        addExitButton();

        FrameLayout.LayoutParams slotParams = (FrameLayout.LayoutParams) slotView.getLayoutParams();
        dragController.setDropArea(new Rect(slotParams.leftMargin, slotParams.topMargin,
                slotParams.leftMargin + slotParams.width, slotParams.topMargin + slotParams.height));
        return view;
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
        View outline = pieceViews.get(dropInfo.index);
        outline.setAlpha(0);

        GameImageViewInterpolated placed = new GameImageViewInterpolated(getContext());
        GameUtils.setBackgroundDrawable(placed, GameUtils.getCachedDrawable(getResources(), levelConfig.getFrames()[dropInfo.index]));
        placed.setLayoutParams(new FrameLayout.LayoutParams(dropInfo.bounds.width(), dropInfo.bounds.height(), Gravity.START | Gravity.TOP));
        placed.setX(dropInfo.bounds.left);
        placed.setY(dropInfo.bounds.top);
        GameUtils.addViewAfter(placed, outline, dragLayer);
        placedViews[dropInfo.index] = placed;

        // A tap replays the piece's sound.
        placed.setOnTouchListener(new DragTouchListener() {
            @Override
            public void onTouched(View v, float x, float y) {
                if (getActivity() != null) {
                    soundPlayer.load(getContext(), sound);
                }
            }
        });
        if (!GameUtils.isAudioSupported()) {
            placed.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        touchController.register(placed, exitButton, true);
        soundPlayer.load(getContext(), sound);

        if (droppedCount == placedViews.length) {
            soundPlayer.load(getContext(), R.raw.sucess6);
            finishPuzzle();
        } else {
            showNextSlot();
        }
    }

    /** Posted so the drop finishes first: the tray and the outlines go, the skaters take the ice. */
    private void finishPuzzle() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                dragLayer.removeView(slotView);
                GameUtils.recycleBackground(slotView);
                for (View outline : pieceViews) {
                    dragLayer.removeView(outline);
                    GameUtils.recycleBackground(outline);
                }
                henVak = new VakOverlay(getContext());
                henVak.setTransitionListener(new HenListener(PuzzleFragment3.this));
                henSprite = addSkater(HEN, henVak, SkateState.HEN_INTO_VAK);
                piruettVak = new VakOverlay(getContext());
                piruettVak.setTransitionListener(new PiruettListener(PuzzleFragment3.this));
                piruettSprite = addSkater(PIRUETT_MAN, piruettVak, SkateState.PIRUETT_MAN_INTO_VAK);
            }
        });
    }

    /**
     * Puts a skater in place of placed piece index: its hole (vak, below it), the skater on its
     * skating loop, and its climbing-out copy (fadeView, above it, hidden). A tap dives.
     */
    private SkaterView addSkater(int index, final VakOverlay vak, final SkateState into) {
        final int sound = levelConfig.getSounds()[index];
        final GameImageViewInterpolated placed = placedViews[index];
        final SkaterView skater = new SkaterView(getContext());
        View[] views = { vak, skater, new ImageView(getContext()) };
        View after = placed;
        for (View view : views) {
            view.setLayoutParams(new FrameLayout.LayoutParams(placed.getLayoutParams()));
            view.setX(placed.getX());
            view.setY(placed.getY());
            GameUtils.addViewAfter(view, after, dragLayer);
            after = view;
        }
        touchController.unregister(placed);
        dragLayer.removeView(placed);

        vak.setModels(createVakModel(11, index), createVakModel(13, index));
        vak.prepareModels();
        skater.defaultModel = new RotatingSprite(0, false);
        skater.defaultModel.setBitmapIds(levelConfig.getFrames()[index]);
        skater.defaultModel.setFrameIds(0);
        skater.defaultModel.setFrameRate(3);
        skater.defaultModel.setActive(true);
        skater.setModels(skater.defaultModel);
        skater.prepareModels();
        skater.setTag(R.integer.TOUCH_PADDING, new Rect());
        skater.fadeView = views[2];
        GameUtils.setBackgroundDrawable(skater.fadeView, GameUtils.getCachedDrawable(getResources(), levelConfig.getFrames()[index]));
        skater.fadeView.setAlpha(0);

        skater.setOnTouchListener(new DragTouchListener() {
            @Override
            public void onTouched(View v, float x, float y) {
                if (getActivity() != null && !skateStateMachine.isDiving()) {
                    skateStateMachine.setState(into);
                    soundPlayer.load(getContext(), sound);
                    vak.setCurrentModelInUse(0);
                    vak.getCurrentModel().setActive(true);
                }
            }
        });
        touchController.register(skater, exitButton, true);
        viewScheduler.addVisitor(vak);
        viewScheduler.addVisitor(skater);
        return skater;
    }

    /** Six steps of the skater's outline, played once. */
    private RotatingSprite createVakModel(int groupId, int index) {
        RotatingSprite model = new RotatingSprite(groupId, false);
        model.setBitmapIds(levelConfig.getAltFrames()[index]);
        model.setFrameIds(0, 0, 0, 0, 0, 0);
        model.setFrameRate(3);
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
        skater.fadeView.animate().alpha(1f).setDuration(400).start();
        vak.setCurrentModelInUse(1);
        vak.getCurrentModel().setActive(true);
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
            uiHandler.removeCallbacksAndMessages(null);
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
