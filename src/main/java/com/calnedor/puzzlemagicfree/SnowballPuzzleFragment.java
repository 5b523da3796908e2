/*
 * Runs a two-stage screen: a drag-and-drop puzzle built from the PUZZLE_4 sprite set, then a
 * snowball game that starts once every piece is placed. In the puzzle stage, setupPieces creates
 * hidden outline targets and their drop areas, and addPieceViews creates one drag item per small
 * frame. After each drop handled in onPieceDropped, showNextSlot reveals the next group of
 * outlines and its matching drag item. When droppedCount reaches totalPieces, startIntro removes
 * the puzzle views, builds the kid, snow hill, target, five pooled throw views and the snowman,
 * and only then marks StateTracker ready. Touches reach ThrowController through StateTracker, a
 * throw that connects drives KidView's action counters and reactions, and animation callbacks are
 * posted to the shared handler, each guarded by getActivity().
 */
package com.calnedor.puzzlemagicfree;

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

import app.engine.Callback;
import app.engine.ClickHoldListener;
import app.engine.DragTouchListener;
import app.engine.GameLoop;
import app.engine.GameLoopFactory;
import app.engine.LoopCommand;
import app.engine.LoopListener;
import app.engine.LoopVisitor;
import app.engine.RepeatLimitedRandom;
import app.engine.ScreenType;

import dragdrop.DragController;
import dragdrop.DragItem;
import dragdrop.DragListener;
import dragdrop.DropInfo;
import dragdrop.DropListener;

import com.draglogic.JakeDragLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class SnowballPuzzleFragment extends ActivityFragment implements ResumeStateMachine.StateListener, DragListener, DropListener, LoopListener, TransitionListener
{
    private static final String TAG = "snowball";

    private static final int AUDIO_BUTTON_CLICK = R.raw.buttonclick;

    /**
     * Game loop created in onCreateView with this fragment as its listener. The kid, hit, throw
     * and snowman views are added to it as visitors, and the lifecycle methods send it START,
     * PAUSE and STOP commands through resumeStateMachine.
     */
    private GameLoop viewScheduler;
    private JakeDragLayer dragLayer;
    private ImageView slotView;
    private View overlayView;
    /**
     * Set to false in onCreateView and read only in onProgress, where it decides whether the
     * full-screen overlay is invalidated on each loop step.
     */
    private boolean animating;
    private Handler handler;
    final private int pieceLimit = 5;
    private List<DragItem> dragItems;
    private GlobalTouchController.TouchPaddingHelper touchController;
    private PuzzleSpriteSet levelConfig;

    /**
     * Design sizes of the drag items (x is width, y is height), indexed the same way as
     * pieceResIds; addPieceViews scales them to size each drag view.
     */
    private Point[] pieceSizes;
    /**
     * Full images indexed by drop target. onPieceDropped shows pieceImages[dropInfo.index] in
     * place of the outline, and the length of this array sets how many targets setupPieces
     * creates.
     */
    private int[] pieceImages;
    /**
     * Design width (x) and height (y) of each drop target. Entry 4 is also the reference for the
     * left-margin rescaling in setupPieces, so this array needs at least five entries.
     */
    private Point[] targetPoints;
    /**
     * Small frame resources, one drag item each; their count becomes totalPieces.
     */
    private int[] pieceResIds;
    /**
     * Position in slotPieces and in dragItems of the next step to reveal; showNextSlot reads it
     * and then moves it on by one.
     */
    private int dropIndex;
    /**
     * Groups of target indices. Group i is revealed together with drag item i, so there must be at
     * least as many groups as drag items.
     */
    private int[][] slotPieces;
    /**
     * Outline views indexed by target index, created hidden in setupPieces, shown in groups by
     * showNextSlot and hidden again when their piece is dropped.
     */
    private ArrayList<View> pieceViews;
    private Point[] pieceOffsets;
    /**
     * Count of completed drops; reaching totalPieces ends the puzzle stage.
     */
    private int droppedCount;
    private int totalPieces;
    /**
     * Sound resource for each target index, played on drop and again whenever the dropped image is
     * touched.
     */
    private int[] soundKeys;

    /**
     * Outline drawables indexed by target, used as the background of each pieceViews entry.
     */
    private int[] pieceDrawables;
    private DragController dragController;
    private SoundPool soundPool;
    private SparseIntArray soundIds;
    private SoundPlayerThread soundPlayer;
    private ImageView buttonView;
    private ImageView touchOverlay;
    private StateTracker stateTracker;
    private ResumeStateMachine resumeStateMachine;
    private ImageView snowballTarget;
    private KidView kidView;
    private View bottomTouchView;

    private ThrowSnowballView[] throwSnowballs;
    private ThrowController throwController;

    private SnowmanView snowmanView;
    private SnowmanSnowView snowmanSnowView;
    private GameImageViewInterpolated snowHill;
    /**
     * Created lazily on the first drop and filled in drop order, so position i is the i-th piece
     * placed, not target i.
     */
    private List<GameImageViewInterpolated> droppedViews;
    /**
     * When true, setupPieces schedules a drop of every drag item onto the target at the same
     * position, and removeDroppedViews also removes the drag item views.
     */
    private boolean autoDrop = false;
    /**
     * Builds the whole puzzle stage. The order matters: the sprite arrays are read before anything
     * uses them, dragController exists before setupPieces adds drop targets and addPieceViews adds
     * drag items, and setupPieces must run before addPieceViews because showNextSlot reads
     * pieceViews. The drop area is taken from the slot's layout params only after addSlotView has
     * set them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.puzzle_view, container, false);
        dragLayer = view.findViewById(R.id.puzzle_layer);
        animating = false;
        soundPlayer = new SoundPlayerThread();
        soundPlayer.start();

        stateTracker = new StateTracker();
        handler = new Handler();

        // 520 ms after creation, background music is released, but only if the fragment is still
        // attached to an activity.
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                if (getActivity() != null) MusicPlayer.release();
            }
        }, 520);
        resumeStateMachine = new ResumeStateMachine(this);

        dropIndex = 0;
        PuzzleType puzzleType = PuzzleType.PUZZLE_4;
        levelConfig = puzzleType.getSpriteSet();
        pieceResIds = levelConfig.getSmallFrames();
        pieceImages = levelConfig.getFrames();
        targetPoints = levelConfig.getCenters();
        pieceDrawables = levelConfig.getAltFrames();
        pieceOffsets = levelConfig.getPositions();
        soundKeys = levelConfig.getSounds();
        // Uses the number of drag items, so the puzzle ends when every drag item has been dropped,
        // whatever the number of targets.
        totalPieces = pieceResIds.length;
        droppedCount = 0;
        pieceSizes = levelConfig.getSizes();
        slotPieces = levelConfig.getFrameGroups();

        loadSounds();

        addBackground();
        touchController = new GlobalTouchController.TouchPaddingHelper();

        dragController = new DragController(getContext());
        dragLayer.setDragController(dragController);
        dragLayer.setNonDragController(touchController);

        // Created before addOverlay and the later stage views, which add visitors to it.
        viewScheduler = GameLoopFactory.create(this, getContext());

        addOverlay();

        // addSlotView must precede addPieceViews, whose first showNextSlot inserts outlines before
        // slotView in the layer.
        addSlotView();
        setupPieces();
        addPieceViews();
        addButton();

        // Relies on addSlotView having set FrameLayout params with explicit width and height; the
        // Rect copies the slot's on-screen box from its margins.
        FrameLayout.LayoutParams slotParams = (FrameLayout.LayoutParams)slotView.getLayoutParams();
        dragController.setDropArea(new Rect(slotParams.leftMargin, slotParams.topMargin,
                slotParams.leftMargin + slotParams.width, slotParams.topMargin + slotParams.height));

        return view;
    }

    /**
     * Places the slot panel at the top of the screen with its right edge on the long side: the
     * left margin is longSide minus the width.
     */
    private void addSlotView()
    {
        Resources res = getResources();
        slotView = new ImageView(getContext());
        GameUtils.setBackgroundDrawable(slotView, GameUtils.getCachedDrawable(res, R.drawable.puzzle_piece_background_1));
        // Height comes from 222 design units scaled by the short side; the width is derived from
        // that height with the 222 and 210 design pair.
        int height = GameUtils.scaleByShortSide(222);
        int width = GameUtils.computeScaledWidth(height, 222f, 210f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP);
        params.setMargins(GameUtils.longSide - width, 0, 0, 0);
        slotView.setLayoutParams(params);
        dragLayer.addView(slotView);
    }

    /**
     * Creates one hidden, non-draggable drag item per small frame, places it from getSmallOffsets,
     * and sets the scale it grows to when picked up. The loop position is passed as the drag item
     * index, and the method ends by revealing the first slot group.
     */
    private void addPieceViews()
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeResource returns no bitmap and only fills outWidth
        // and outHeight, so each frame's raw size is read without allocating pixels.
        options.inJustDecodeBounds = true;
        dragItems = new ArrayList<>();
        int count = 0;
        dragLayer.setDragController(dragController);
        Resources res = getResources();
        Point[] offsets = levelConfig.getSmallOffsets();
        for (int id : pieceResIds)
        {
            GameImageViewInterpolated imageView = new GameImageViewInterpolated(getContext());
            GameUtils.setBackgroundDrawable(imageView, GameUtils.getCachedDrawable(res, id));

            BitmapFactory.decodeResource(getResources(), id, options);
            // These width and height values come from the decoded bitmap size and are used only to
            // compute the pickup scale below.
            int height = GameUtils.scaleByShortSide(options.outHeight);
            int width = GameUtils.scaleByLongSideInt(options.outWidth);
            Point size = pieceSizes[count];

            int realHeight = size.y;
            int realWidth = size.x;

            float scaledHeight = GameUtils.scaleByShortSide(realHeight);
            int scaledWidth = GameUtils.computeScaledWidth(scaledHeight, realHeight, realWidth);

            // centre the piece horizontally inside its unscaled slot width
            int dx = (GameUtils.scaleByLongSideInt(realWidth) - scaledWidth) / 2;

            Point position = offsets[count];

            // The left margin adds dx, so a piece that shrank under the short-side scaling is
            // moved right by half the lost width.
            int left = GameUtils.roundScaleLong(position.x) + dx;
            int top = GameUtils.roundScaleShort(position.y);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scaledWidth, (int) scaledHeight, Gravity.START | Gravity.TOP);
            params.setMargins(left, top, 0, 0);
            imageView.setLayoutParams(params);

            dragLayer.addView(imageView);

            imageView.setAlpha(0);

            // The index given here is the position in pieceResIds; the same index later picks the
            // slot group in showNextSlot.
            DragItem dragItem = new DragItem(imageView, this, count);

            dragItem.setDraggable(false);
            // Pickup scale is the ratio of the decoded-bitmap size to the view size. For example,
            // width 300 against scaledWidth 200 gives 1.5, while height 160 against 200 gives 0.8,
            // which the clamp below lifts to 1.
            float scaleX = (float) width / scaledWidth;
            float scaleY = height / scaledHeight;

            // Written as not-greater-than so that NaN from a zero size also falls back to 1; the
            // item never shrinks when picked up.
            if (!(scaleX > 1)) scaleX = 1;
            if (!(scaleY > 1)) scaleY = 1;

            // The final scale comes from one axis, chosen by selectByWideScreen, and is applied to
            // both axes so the piece keeps its proportions.
            float scale = GameUtils.selectByWideScreen(scaleX, scaleY);
            dragItem.setScale(scale, scale);

            dragController.addDragItem(dragItem);
            dragItems.add(dragItem);
            count++;
        }

        // Reveals slot group 0 and enables drag item 0, which moves dropIndex to 1.
        showNextSlot();
    }

    /**
     * Adds the menu button in the top-left corner plus a larger invisible touch overlay that
     * handles the tap. The tap darkens the button, plays the click sound and opens the menu.
     */
    private void addButton()
    {
        Resources res = getResources();
        float topOffset = -11f;
        float leftOffset = -13f;
        int topMargin = GameUtils.roundScaleShort(topOffset);
        // The left margin is derived from the scaled top margin and the -11 and -13 design
        // offsets, so both offsets scale together and the button sits slightly beyond the top-left
        // corner.
        int leftMargin = GameUtils.computeScaledWidth(topMargin, topOffset, leftOffset);
        buttonView = new ImageView(getContext());
        GameUtils.setBackgroundDrawable(buttonView, GameUtils.getCachedDrawable(res, levelConfig.getBackground()));

        int height = GameUtils.scaleByShortSide(108);
        int width = GameUtils.computeScaledWidth(height, 108f, 132f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP);

        params.setMargins(leftMargin, topMargin, 0, 0);
        buttonView.setLayoutParams(params);

        Drawable topDrawable = buttonView.getBackground();
        // A fully transparent colour under SRC_ATOP leaves the image unchanged; it sets the
        // starting filter that the tap handler later replaces.
        topDrawable.setColorFilter(0x0, PorterDuff.Mode.SRC_ATOP);

        // The overlay is 15% larger than the button on each axis and has no margins, so it covers
        // the button's visible part plus extra area to the right and below.
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams((int) (width * 1.15f), (int) (height * 1.15f), Gravity.START | Gravity.TOP);

        touchOverlay = new ImageView(getContext());
        touchOverlay.setAlpha(0);
        touchOverlay.setLayoutParams(overlayParams);

        touchOverlay.setOnTouchListener(new ClickHoldListener()
        {
            @Override
            public void onTapped(View view)
            {
                // A translucent black filter marks the button as pressed; nothing in the shown
                // code removes it again.
                buttonView.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                // Looks up the pool sample id that loadSounds stored under the click resource.
                GameUtils.playSound(soundPool, soundIds.get(AUDIO_BUTTON_CLICK));
                openMenu();
            }
        });

        // setTouchOverlayEnabled toggles touches on this overlay: it is turned off on the last
        // drop and on again at the end of startIntro.
        touchController.register(touchOverlay, true);
        dragLayer.addView(buttonView);
        dragLayer.addView(touchOverlay);
    }

    /**
     * Only when audio is unsupported, adds a full-screen transparent view that onProgress
     * invalidates while animating is true.
     */
    private void addOverlay()
    {
        if (!GameUtils.isAudioSupported())
        {
            overlayView = new View(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(GameUtils.longSide, GameUtils.shortSide);
            overlayView.setLayoutParams(params);
            dragLayer.addView(overlayView);
            overlayView.setAlpha(0);
        }
    }

    /**
     * Swaps the puzzle stage for the snowball stage. The build order matters: the hill is inserted
     * before the target, the kid before the hill, and setupKid copies the kid's layout for the
     * snowman. The new views are created hidden and are shown 600 ms later.
     */
    private void startIntro()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Removes the outline views; the dropped images and the slot stay on screen until
                // the delayed step below.
                clearPieceViews();
                addSnowballTarget();
                addSnowHill();
                addBottomTouchArea();
                addKid();
                addThrowSnowballs();

                // Created after the throw views exist, because findFreeSnowball iterates
                // throwSnowballs.
                throwController = new ThrowController();

                // After 600 ms the new scene becomes visible and the puzzle remains are removed in
                // one step, provided the fragment is still attached.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() != null)
                        {
                            kidView.setAlpha(1);
                            snowballTarget.setAlpha(1);
                            snowHill.setAlpha(1);
                            removeDroppedViews();
                            removeSlotView();
                            // The kid joins the game loop only now, so its standby animation does
                            // not advance while it is hidden.
                            viewScheduler.addVisitor(kidView);
                            // Until this point StateTracker.onViewTouched ignores all touches, so
                            // no throw can start during the build.
                            stateTracker.setReady(true);
                            // Posted one more time so the button is raised above all the views
                            // added in this method before the overlay, disabled on the last drop,
                            // is enabled again.
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    buttonView.bringToFront();
                                    dragLayer.invalidate();
                                    setTouchOverlayEnabled(true);
                                }
                            });
                        }
                    }
                }, 600);
            }
        });
    }

    /**
     * Does nothing if the fragment has no parent activity.
     */
    private void openMenu()
    {
        ParentActivity hostActivity = getParentActivity();
        if (hostActivity != null)
        {
            hostActivity.showScreen(ScreenType.MENU, 0);
        }
    }


    /**
     * Adds an invisible touch area 45% of the long side wide and 90% of the short side tall,
     * centred horizontally and resting on the bottom edge. With a 1920 by 1080 screen it is 864 by
     * 972, at left 528 and top 108.
     */
    private void addBottomTouchArea()
    {
        bottomTouchView = new View(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)(GameUtils.longSide * .45f), (int)(GameUtils.shortSide * .90f), Gravity.START | Gravity.TOP);
        layoutParams.leftMargin = (int)((GameUtils.longSide / 2.0f) - (float)layoutParams.width / 2);
        layoutParams.topMargin = GameUtils.shortSide - layoutParams.height;

        bottomTouchView.setLayoutParams(layoutParams);
        dragLayer.addView(bottomTouchView);
        touchController.register(bottomTouchView, true);

        bottomTouchView.setOnTouchListener(new DragTouchListener()
        {
            @Override
            public void onTouched(View view, float clientX, float clientY)
            {
                // Reported as a touch on snowballTarget, because StateTracker only acts on that
                // view.
                stateTracker.onViewTouched(snowballTarget);
            }

        });
    }

    /**
     * Centres the kid on screen and starts it in standby while hidden. For example, a 400 by 300
     * kid on a 1920 by 1080 screen gets top 390 and left 760.
     */
    private void addKid()
    {
        kidView = new KidView(getContext());
        GameUtils.setBackgroundWithSize(getResources(), kidView, R.drawable.snowball_3);

        // Relies on setBackgroundWithSize having given the view FrameLayout params sized to the
        // drawable; the margins are then overwritten.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)kidView.getLayoutParams();
        params.topMargin = (int)(GameUtils.shortSide / 2.0f - (float)params.height / 2);
        params.leftMargin = (int)(GameUtils.longSide / 2.0f - (float)params.width / 2);
        kidView.setLayoutParams(params);
        kidView.setupKid();
        kidView.setAlpha(0);
        kidView.doStandby();
    }

    /**
     * Adds the snowball pile along the bottom edge as the main throw trigger; it is hidden until
     * startIntro shows it.
     */
    private void addSnowballTarget()
    {
        snowballTarget = new ImageView(getContext());
        GameUtils.setBackgroundWithSize(getResources(), snowballTarget, R.drawable.iphone_snowballs);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)snowballTarget.getLayoutParams();
        // Bottom-aligned: the top margin is the screen's short side minus the view's height.
        params.topMargin = GameUtils.shortSide - params.height;
        snowballTarget.setLayoutParams(params);
        snowballTarget.setAlpha(0);

        dragLayer.addView(snowballTarget);

        snowballTarget.setOnTouchListener(new DragTouchListener()
        {
            @Override
            public void onTouched(View view, float clientX, float clientY)
            {
                stateTracker.onViewTouched(snowballTarget);
            }
        });

        // Without audio support, the view gets a marker tag under USE_VIEWHELPER_COORDS; the same
        // marker is set on dropped piece images.
        if (!GameUtils.isAudioSupported())
        {
            snowballTarget.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }

        touchController.register(snowballTarget, true);
    }

    /**
     * Builds a fixed pool of five full-screen throw views, which limits how many snowballs can be
     * in the air at once. Each one has a flight model (group 0) and an impact model (group 1), and
     * each one joins the game loop before it is added to the layer.
     */
    private void addThrowSnowballs()
    {
        throwSnowballs = new ThrowSnowballView[5];
        for (int i = 0; i < 5; i++)
        {
            ThrowSnowballView throwView = new ThrowSnowballView(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(GameUtils.longSide, GameUtils.shortSide, Gravity.START | Gravity.TOP);
            throwView.setLayoutParams(params);
            RotatingSprite flightSprite = new RotatingSprite(0, true);
            flightSprite.setBitmapIds(
                    R.drawable.player_snowball_0,
                    R.drawable.player_snowball_1,
                    R.drawable.player_snowball_2,
                    R.drawable.player_snowball_3,
                    R.drawable.player_snowball_4,
                    R.drawable.player_snowball_5,
                    R.drawable.player_snowball_6
            );
            // Eight frame ids over seven bitmaps, so the last bitmap is held for two frames at the
            // end of the flight.
            flightSprite.setFrameIds(0,1,2,3,4,5,6,6);
            flightSprite.setFrameRate(5);

            RotatingSprite hitSprite = new RotatingSprite(1, true);
            hitSprite.setBitmapIds(R.drawable.kid_hit_snow_0,R.drawable.kid_hit_snow_1);
            hitSprite.setFrameIds(0,1,1);
            hitSprite.setFrameRate(6);
            //hit
            throwView.state.set(-1);
            throwView.startX = 0;
            throwView.startY = 0;
            throwView.setModels(flightSprite, hitSprite);
            throwView.prepareModels();

            throwSnowballs[i] = throwView;
            viewScheduler.addVisitor(throwView);
            throwView.setAlpha(0);
            dragLayer.addView(throwView);
        }
    }

    /**
     * Adds the snow hill at the bottom-right corner, sized from 889 by 150 design units, as a
     * hidden view that also forwards touches as target touches.
     */
    private void addSnowHill()
    {
        snowHill = new GameImageViewInterpolated(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(GameUtils.scaleByLongSideInt(889), GameUtils.scaleByShortSide(150), Gravity.START | Gravity.TOP);
        params.topMargin = GameUtils.shortSide - params.height;
        params.leftMargin = GameUtils.longSide - params.width;
        snowHill.setLayoutParams(params);
        RotatingSprite idleSprite = new RotatingSprite();
        idleSprite.setBitmapIds(R.drawable.iphone_snowhill, R.drawable.iphone_snowhill_gloves);
        // Only frame id 0 is listed, so just the first bitmap is shown; the second bitmap is
        // loaded but not referenced.
        idleSprite.setFrameIds(0);
        idleSprite.setIndex(0);

        snowHill.setOnTouchListener(new DragTouchListener()
        {
            @Override
            public void onTouched(View view, float clientX, float clientY)
            {
                stateTracker.onViewTouched(snowballTarget);
            }

        });

        touchController.register(snowHill, true);

        snowHill.setModels(idleSprite);
        snowHill.prepareModels();

        snowHill.setAlpha(0);

        // Inserted before the target in the layer's child order; setupKid later puts the kid
        // before the hill.
        GameUtils.addViewBefore(snowHill, snowballTarget, dragLayer);
    }

    /**
     * Called from setupKid after the kid's layout params are set, because setupSnowman copies
     * them.
     */
    private void addSnowmanView()
    {
        snowmanView = new SnowmanView(getContext());
        snowmanView.setupSnowman();
    }

    /**
     * Must run after addSnowmanView, since setupSnowmanSnow inserts its view after snowmanView.
     */
    private void addSnowmanSnowView()
    {
        snowmanSnowView = new SnowmanSnowView(getContext());
        snowmanSnowView.setupSnowmanSnow();
    }

    /**
     * Loads each distinct sound into a new pool and records the pool's sample id under the raw
     * resource id in soundIds. The set removes duplicate keys so that no resource is loaded twice.
     */
    private void loadSounds()
    {
        int[] keys = new int[] {AUDIO_BUTTON_CLICK, R.raw.pickup_1};
        Set<Integer> set = new HashSet<>();

        for (int k = 0; k < keys.length; k++)
        {
            set.add(keys[k]);
        }

        soundIds = new SparseIntArray();
        soundPool = GameUtils.createSoundPool(6);

        for (Integer id : set)
        {
            // SoundPool.load returns a sample id that may not be playable yet; a lookup of a key
            // that was never loaded returns 0 from SparseIntArray.
            soundIds.put(id, soundPool.load(getContext(), id, 1));
        }
    }

    /**
     * Unregisters every dropped image from touch handling and removes all but the one at drop
     * position 1. The spare array covers ten positions, so at most ten drops can be handled here.
     */
    private void removeDroppedViews()
    {
        int count = droppedViews.size();
        // Only position 1 is true, so the second piece placed stays on the layer after the puzzle
        // is cleared.
        boolean[] spare = new boolean[]{false, true, false, false, false, false, false, false, false, false};

        for (int i = 0; i < count; i++)
        {
            GameImageViewInterpolated puzzleView = droppedViews.get(i);
            touchController.unregister(puzzleView);
            if (!spare[i])
            {
                dragLayer.removeView(puzzleView);
                GameUtils.recycleBackground(puzzleView);
            }
            // In auto-drop mode the drag item at the same position is also taken off the layer and
            // unregistered.
            if (autoDrop)
            {
                dragLayer.removeView((View)dragItems.get(i).getViewReference().get());
                touchController.unregister((View)dragItems.get(i).getViewReference().get());
            }
        }
    }

    /**
     * Moves a view to another index, possibly within the same parent, and shifts its x and y by dx
     * and dy.
     */
    public void reparentView(ViewGroup fromParent, ViewGroup toParent, View view, int index,
                             Callback callback, float dx, float dy)
    {
        doReparentView(fromParent, toParent, view, index, callback, dx, dy);
    }

    private void doReparentView(ViewGroup fromParent, ViewGroup toParent, View view, int index,
                                Callback callback, float dx, float dy)
    {
        // The view is removed before it is added. When the index was read before the removal and
        // the view sat above that index, as a throw view brought to the front does, the index
        // stays valid and the view lands directly below the indexed child.
        fromParent.removeView(view);
        view.setX(view.getX() + dx);
        view.setY(view.getY() + dy);
        // A negative index appends the view on top of the parent's children.
        if (index >= 0)
        {
            toParent.addView(view, index);
        } else
        {
            toParent.addView(view);
        }
        // The callback runs synchronously after the move; a null callback is skipped.
        if (callback != null) callback.onDone();
    }

    /**
     * Removes every outline view and recycles its background. It runs from startIntro and again
     * from onDestroy.
     */
    private synchronized void clearPieceViews()
    {
        for (View puzzlePiece : pieceViews)
        {
            dragLayer.removeView(puzzlePiece);
            GameUtils.recycleBackground(puzzlePiece);
        }
    }

    /**
     * Removes the slot panel during the intro and recycles its background; onDestroy recycles it
     * again if it is not null.
     */
    private void removeSlotView()
    {
        dragLayer.removeView(slotView);
        GameUtils.recycleBackground(slotView);
    }
    private void addBackground()
    {
        Resources res = getResources();
        GameUtils.setScaledBackground(res, dragLayer, R.drawable.iphone_snowball_background_2);
    }

    /**
     * Reveals slot group dropIndex and enables drag item dropIndex, then moves to the next step.
     * For example, with dropIndex 2 the outlines listed in slotPieces[2] appear below the slot,
     * drag item 2 becomes visible and draggable, and dropIndex becomes 3.
     */
    private void showNextSlot()
    {
        int[] sliceIndices = slotPieces[dropIndex];
        for (int index : sliceIndices)
        {
            View pieceView = pieceViews.get(index);
            // Each outline is inserted before slotView in the layer's child order and then made
            // visible.
            GameUtils.addViewBefore(pieceView, slotView, dragLayer);
            pieceView.setAlpha(1);
        }

        DragItem moveItem = dragItems.get(dropIndex);
        // The drag item holds its view through a reference that can return null; in that case the
        // item is left hidden and not draggable, but the step still advances.
        View animView = (View)moveItem.getViewReference().get();
        if (animView != null)
        {
            animView.setAlpha(1);
            // Raised to the top so the newly enabled piece draws above the slot and the outlines.
            animView.bringToFront();
            dragLayer.invalidate();
            moveItem.setDraggable(true);
        }
        dropIndex++;
    }

    /**
     * Creates one hidden outline view and one drop target per full image, with margins taken from
     * pieceOffsets and sizes from targetPoints. Left margins are rescaled by how far target 4's
     * derived width differs from its long-side-scaled width, so targets to the right follow the
     * slot panel's narrower or wider width.
     */
    private void setupPieces()
    {
        pieceViews = new ArrayList<View>();
        // Snap radius of each drop target: 18% of the short side, for example (int)(1080 * 0.18) =
        // 194 px.
        int dropRadius = (int)(GameUtils.shortSide * 0.18f);
        Resources res = getResources();
        int pieceCount = pieceImages.length;

        // Target 4's width scaled by the long side, compared below with the width derived from its
        // short-side-scaled height.
        int w = GameUtils.scaleByLongSideInt(targetPoints[4].x);

        float slotScaledHeight = GameUtils.scaleByShortSide(targetPoints[4].y);
        float slotScaledWidth =  GameUtils.computeScaledWidth(slotScaledHeight, targetPoints[4].y, targetPoints[4].x);

        int slotScaledWidthInt = (int)slotScaledWidth;
        // Example: w = 200 and a derived width of 180 give scale 0.9 and dw = -20.
        float scale = slotScaledWidth / w;
        int dw = slotScaledWidthInt - w;
        int referenceLeft =  GameUtils.roundScaleLong(pieceOffsets[4].x);
        // Shift of the reference offset under that scale. With referenceLeft = 1000 and scale 0.9
        // this is (int)(900 - 1000 + 0.5) = (int)(-99.5) = -99. The cast truncates toward zero, so
        // the +0.5 rounds only non-negative values.
        int slotDx = (int)(referenceLeft * scale - referenceLeft + 0.5f);

        // pieces whose left margin is not rescaled to the slot width
        List<Integer> unscaledPieces = new ArrayList<Integer>(Arrays.asList(1, 6, 9));

        for (int index = 0; index < pieceCount; index++)
        {
            ImageView pieceView = new ImageView(getContext());
            Drawable drawable = GameUtils.getCachedDrawable(res, pieceDrawables[index]);
            GameUtils.setBackgroundDrawable(pieceView, drawable);
            Point point = targetPoints[index];

            Point pieceOffset = pieceOffsets[index];

            int scaledHeight = GameUtils.scaleByShortSide(point.y);

            int width = (GameUtils.computeScaledWidth(scaledHeight, point.y, point.x));
            int height = scaledHeight;

            int top = GameUtils.roundScaleShort(pieceOffset.y);
            int left = GameUtils.roundScaleLong(pieceOffset.x);

            // Skipped for the listed indices and for margins of 0 or less. With scale 0.9, dw -20
            // and slotDx -99, a margin of 500 becomes (int)(450 + 20 + 99 + 0.5) = 569.
            if (!unscaledPieces.contains(index) && left > 0)
            {
                left = (int)(left * scale - dw - slotDx + 0.5f);
            }
            ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP);
            params.setMargins(left, top, 0, 0);

            pieceView.setLayoutParams(params);
            pieceViews.add(pieceView);
            pieceView.setAlpha(0);

            // The drop bounds match the outline's final rectangle, and onPieceDropped later uses
            // them to place the full image.
            Rect dropBounds = new Rect(left, top, left + width, top + height);

            // The drop target index is the outline index, which selects the image, sound and
            // outline in onPieceDropped.
            DropInfo dropInfo = new DropInfo(this, index, dropBounds, dropRadius);
            dragController.addDropTarget(dropInfo);
        }
        // Auto-drop waits 500 ms and then drops every drag item 70 ms apart, starting 500 ms
        // later: item 0 at 500 ms, item 1 at 570 ms and so on. Item i goes to the i-th entry of
        // getDropTargets.
        if (autoDrop)
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // The list is fetched once when the outer runnable runs, after addPieceViews
                    // has filled dragItems.
                    final List<DropInfo> dropInfos = dragController.getDropTargets();
                    int currentDelay = 500;
                    for (int index = 0; index < dragItems.size(); index++)
                    {
                        final DragItem item = dragItems.get(index);
                        final int dropIndex = index;
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                onPieceDropped(item, dropInfos.get(dropIndex));
                            }
                        }, currentDelay);
                        currentDelay += 70;
                    }
                }
            }, 500);
        }
    }

    @Override
    public View getContentView()
    {
        return dragLayer;
    }

    /**
     * A pause while the fragment is being removed clips the layer to the screen, cancels every
     * pending runnable on the shared handler, and stops the loop with a soft release. Any other
     * pause only pauses the loop. In both cases active sound streams are paused.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        resumeStateMachine.handleState(ResumeStateMachine.ResumeState.pause);

        if (isRemoving())
        {
            dragLayer.setClipChildren(true);
            if (GameUtils.isVideoSupported())
            {
                ViewCompat.setClipBounds(
                        dragLayer,
                        new Rect(0, 0, GameUtils.longSide, GameUtils.shortSide));
            }
            // Passing null removes all callbacks and messages, so no posted animation or delayed
            // intro step runs after removal.
            handler.removeCallbacksAndMessages(null);
            viewScheduler.handleCommand(LoopCommand.STOP_AND_SOFT_RELEASE, resumeStateMachine);
        } else
        {
            viewScheduler.handleCommand(LoopCommand.PAUSE, resumeStateMachine);
        }
        // autoPause pauses every active stream of the pool; onResume calls autoResume to restart
        // them.
        soundPool.autoPause();
    }

    /**
     * Stops the loop with a full release, then recycles the backgrounds of every view this
     * fragment created and releases the sound pool and the player thread. The lists are cleared
     * and set to null, so later drops or removals would find them empty.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        viewScheduler.handleCommand(LoopCommand.STOP_AND_FULL_RELEASE, resumeStateMachine);
        if (dragLayer != null)
        {
            GameUtils.recycleBackground(dragLayer);
        }
        if (buttonView != null)
        {
            GameUtils.recycleBackground(buttonView);
        }
        if (droppedViews != null)
        {
            for (View droppedView : droppedViews)
            {
                GameUtils.recycleBackground(droppedView);
            }
            droppedViews.clear();
            droppedViews = null;
        }
        if (dragItems != null)
        {
            for (DragItem item : dragItems)
            {
                View itemView = (View)item.getViewReference().get();
                if (itemView != null)
                {
                    GameUtils.recycleBackground(itemView);
                }
            }
            dragItems.clear();
            dragItems = null;
        }
        // pieceViews is created in onCreateView, so it exists here; views already removed in
        // startIntro are recycled again.
        clearPieceViews();
        if (soundPool != null)
        {
            soundPool.release();
            soundPool = null;
        }
        if (slotView != null)
        {
            GameUtils.recycleBackground(slotView);
        }
        stateTracker.release();
        soundPlayer.shutdown();
    }

    /**
     * Tells resumeStateMachine the fragment is running and resumes the streams paused in onPause.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        resumeStateMachine.handleState(ResumeStateMachine.ResumeState.onresume_running);

        soundPool.autoResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
    }

    /**
     * Forwards focus changes to resumeStateMachine, which decides when onStateRestored fires.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if (hasFocus)
        {
            resumeStateMachine.handleState(ResumeStateMachine.ResumeState.onWindowFocusChangedFocused);
        } else
        {
            resumeStateMachine.handleState(ResumeStateMachine.ResumeState.onWindowFocusChangedNotFocused);
        }
    }


    /**
     * Loop callback; its only effect is redrawing the overlay view while animating is true and
     * audio is unsupported.
     */
    @Override
    public void onProgress(double elapsedSeconds)
    {
        if (animating)
        {
            if (!GameUtils.isAudioSupported())
            {
                overlayView.invalidate();
            }
        }
    }

    @Override
    public void onLoopStopped(GameLoop loop)
    {
    }

    @Override
    public void onResumeLoop(GameLoop loop)
    {
    }

    @Override
    public void onStep()
    {

    }

    /**
     * Called by resumeStateMachine once its resume conditions are met; this is the only place the
     * game loop is started.
     */
    @Override
    public void onStateRestored()
    {
        viewScheduler.handleCommand(LoopCommand.START, resumeStateMachine);
    }

    /**
     * Handles a drop: it disables the item, hides the target's outline and places the target's
     * full image at the drop bounds. The image replays the target's sound on touch. After the last
     * drop the puzzle stage ends, otherwise the next slot is revealed. With five drag items, drops
     * one to four reveal groups one to four and the fifth starts startIntro.
     */
    @Override
    public void onPieceDropped(DragItem dragItem, final DropInfo dropInfo)
    {
        // The item can no longer be dragged, so each drag item counts toward droppedCount at most
        // once.
        dragItem.setDraggable(false);
        droppedCount++;
        final int soundKey = soundKeys[dropInfo.index];
        final View dropView = pieceViews.get(dropInfo.index);

        dropView.setAlpha(0);

        Log.d(TAG, "onDrop: pieceindex " + dropInfo.index);

        GameImageViewInterpolated imageView = new GameImageViewInterpolated(getContext());
        GameUtils.setBackgroundDrawable(imageView,  GameUtils.getCachedDrawable(getResources(), pieceImages[dropInfo.index]));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dropInfo.bounds.width(), dropInfo.bounds.height(), Gravity.START | Gravity.TOP);


        // The image is placed by x and y with zero margins, at the same spot as the outline it
        // replaces.
        imageView.setX(dropInfo.bounds.left);
        imageView.setY(dropInfo.bounds.top);
        imageView.setLayoutParams(params);

        // Inserted after the hidden outline in the layer's child order.
        GameUtils.addViewAfter(imageView, dropView, dragLayer);

        if (droppedViews == null)
        {
            droppedViews = new ArrayList<GameImageViewInterpolated>();

        }
        droppedViews.add(imageView);

        // Touching a placed piece plays its sound again, but only while the fragment is attached.
        imageView.setOnTouchListener(new DragTouchListener()
        {
            @Override
            public void onTouched(View view, float clientX, float clientY)
            {
                if (getActivity() != null)
                {
                    soundPlayer.load(getContext(), soundKey);
                }
            }
        });

        if (!GameUtils.isAudioSupported())
        {
            imageView.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }

        // Registered together with touchOverlay, unlike the other views, which are registered with
        // a boolean only.
        touchController.register(imageView, touchOverlay, true);
        soundPlayer.load(getContext(), soundKey);

        // The last drop disables the menu overlay during the intro; startIntro enables it again
        // after the stage is built.
        if (droppedCount == totalPieces)
        {
            setTouchOverlayEnabled(false);
            soundPlayer.load(getContext(), R.raw.piece_dring_2);
            startIntro();
        } else
        {
            showNextSlot();
        }
    }

    /**
     * Turns touch handling for the menu overlay on or off through touchController.
     */
    private void setTouchOverlayEnabled(boolean enabled)
    {
        touchController.setTouchEnabled(touchOverlay, enabled);
    }

    @Override
    public void onPieceDragStart(DragItem dragItem)
    {

    }

    @Override
    public void onPieceHoverEnd(DragItem dragItem, DropInfo dropInfo)
    {

    }

    @Override
    public void onPieceHover(DragItem dragItem, DropInfo dropInfo)
    {

    }

    /**
     * Plays the pickup sound and starts growing the dragged view to the scale set in
     * addPieceViews.
     */
    @Override
    public void onPiecePickedUp(DragItem dragItem)
    {
        final View dragView = (View)dragItem.getViewReference().get();
        if (dragView != null)
        {
            GameUtils.playSound(soundPool, soundIds.get(R.raw.pickup_1));
            // Fired at pickup: the view grows to its item's scale over 200 ms.
            dragView.animate().scaleX(dragItem.getScaleX()).scaleY(dragItem.getScaleY()).setDuration(200).start();
        }
    }

    @Override
    public void onTransitionStart(LoopVisitor loopVisitor)
    {

    }

    @Override
    public void onTransitionProgress(LoopVisitor loopVisitor, int groupId, GameImageViewInterpolated.FrameInfo frameInfo)
    {

    }

    @Override
    public void onTransitionReady(LoopVisitor loopVisitor)
    {

    }

    @Override
    public void onTransitionEnd(LoopVisitor loopVisitor)
    {

    }

    @Override
    public void onTransitionPause(LoopVisitor loopVisitor)
    {

    }

    @Override
    public void onTransitionResume(LoopVisitor loopVisitor)
    {

    }

    @Override
    public void onTransitionCancel(LoopVisitor loopVisitor)
    {

    }



    /**
     * StateTracker uses these values: it starts with NONE, HIT_PLAYER blocks throws while present,
     * and PLAYER_THROW_SNOWBALL is the action checked by canPerform.
     */
    private static enum SnowballState
    {
        NONE, FLASHING_LIGHTS, DRIVE_OUT_CAR, FIRE, CAT, HIT_PLAYER, PLAYER_THROW_SNOWBALL, REMOVING_CATS,
    }

    /**
     * Throttles throws: a touch starts a throw only if a pooled snowball is free and no throw
     * began in the last 50 ms.
     */
    private class ThrowController
    {
        /**
         * True when a new throw may start; compareAndSet makes only one of several close touches
         * win the gate.
         */
        private AtomicBoolean canThrow = new AtomicBoolean(true);

        /**
         * Reopens the gate; if the fragment has lost its activity it stays closed.
         */
        private final Runnable resetCallback = new Runnable()
        {
            @Override
            public void run()
            {
                if (getActivity() != null)
                {
                    canThrow.set(true);
                }
            }
        };

        /**
         * When no snowball is free, nothing happens and the gate is left untouched. When the gate
         * is closed, the touch is dropped, not queued.
         */
        void throwFromPool()
        {
            ThrowSnowballView v = findFreeSnowball();

            if (v != null)
            {
                if (canThrow.compareAndSet(true, false))
                {
                    v.throwSnowball();
                    handler.postDelayed(resetCallback, 50);
                }
            }
        }

        /**
         * Returns the first pooled view whose state is -1, or null when all five are in flight.
         */
        private ThrowSnowballView findFreeSnowball()
        {
            for (ThrowSnowballView v : throwSnowballs)
            {
                if (v.state.get() == -1)
                {
                    return v;
                }
            }
            return null;
        }
    }


    /**
     * Full-screen burst of snow played over the snowman when a snowman model ends; it hides itself
     * when the burst finishes.
     */
    private class SnowmanSnowView extends GameImageViewInterpolated
    {
        public SnowmanSnowView(Context context)
        {
            super(context);
        }

        /**
         * Restarts the burst from its first frame and makes it visible; nothing happens if no
         * model is set.
         */
        void resetAnimation()
        {
            RotatingSprite rs = getCurrentModel();
            if (rs != null)
            {

                rewind();
                setAlpha(1);
                rs.setActive(true);
            }
        }

        /**
         * Covers the whole screen, uses one burst model at frame rate 7, joins the game loop and
         * sits just after snowmanView in the layer.
         */
        void setupSnowmanSnow()
        {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(GameUtils.longSide, GameUtils.shortSide, Gravity.START | Gravity.TOP);
            setLayoutParams(params);

            RotatingSprite burstSprite = new RotatingSprite(0, true);
            burstSprite.setBitmapIds(R.drawable.snowman_snow_6, R.drawable.snowman_snow_7,
                    R.drawable.snowman_snow_8,
                    R.drawable.snowman_snow_9,
                    R.drawable.snowman_snow_10);
            // The last bitmap is listed twice, so it is held one extra frame before the model
            // finishes.
            burstSprite.setFrameIds(0,1,2,3,4,4);
            burstSprite.setIndex(0);
            burstSprite.setFrameRate(7);

            setModels(burstSprite);
            prepareModels();
            viewScheduler.addVisitor(this);

            setAlpha(0);
            GameUtils.addViewAfter(this, snowmanView, dragLayer);
        }

        /**
         * Hides the burst on the view's own handler after the model ends, but only while the
         * fragment is attached.
         */
        @Override
        public void onModelFinished(RotatingSprite model, FrameInfo currentFrameInfo)
        {
            super.onModelFinished(model, currentFrameInfo);


            getHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getActivity() != null)
                    {
                        setAlpha(0);
                    }

                }
            });
        }

    }

    /**
     * Snowman drawn at the kid's position. It builds up one step per advanceFrame call through
     * models 0 to 3, wobbles after step 3, and melts back from whatever step ended. Each model's
     * group id equals its position in setModels.
     */
    private class SnowmanView extends GameImageViewInterpolated
    {
        /**
         * True until the first advanceFrame of a build; advanceFrame uses it to start at step 0,
         * and it is set true again when a melt ends.
         */
        private boolean firstFrame = true;

        public SnowmanView(Context context)
        {
            super(context);
        }

        /**
         * Copies the kid's size, gravity and margins so both views occupy the same rectangle, then
         * starts hidden and just after the kid in the layer.
         */
        void setupSnowman()
        {
            FrameLayout.LayoutParams oldParams = (FrameLayout.LayoutParams) kidView.getLayoutParams();
            FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(oldParams.width, oldParams.height, oldParams.gravity);
            newParams.leftMargin = oldParams.leftMargin;
            newParams.topMargin = oldParams.topMargin;

            setLayoutParams(newParams);
            setModels(createSnowmanIdleModel(),
                    createSnowmanStep1Model(),
                    createSnowmanStep2Model(),
                    createSnowmanStep3Model(),
                    createSnowmanMeltModel(),
                    createSnowmanMelt1Model(),
                    createSnowmanMelt2Model(),
                    createSnowmanMelt3Model(),
                    createSnowmanMelt4Model());
            prepareModels();

            setAlpha(0);
            GameUtils.addViewAfter(this, kidView, dragLayer);
            viewScheduler.addVisitor(this);
        }

        /**
         * The first call shows the snowman at model 0; each later call moves one model forward. At
         * model 3 or above it returns without change, so further hits do not go past step 3.
         */
        public void advanceFrame()
        {
            if (getCurrentModel() != null)
            {
                int index;
                if (firstFrame)
                {
                    index = 0;
                    firstFrame = false;
                    setAlpha(1);
                } else
                {
                    int current = getCurrentModelIndexInUse();
                    if (current >= 3) return;
                    index = current + 1;
                }
                setCurrentModelInUse(index);
                getCurrentModel().setActive(true);
            }
        }

        /**
         * Chooses the melt that unwinds from the current step: group 0 plays melt 4, 1 plays melt
         * 3, 2 plays melt 2, and any other group, including wobble 4, plays melt 1, which runs
         * from snowman_snow_4 back to snowman_snow_0.
         */
        private void playNextAnimation()
        {
            RotatingSprite currentModel = getCurrentModel();
            if (currentModel != null)
            {
                int groupId = currentModel.groupId;
                if (groupId == 0)
                {
                    doSnowmanMelt4();
                } else if (groupId == 1)
                {
                    doSnowmanMelt3();
                } else if (groupId == 2)
                {
                    doSnowmanMelt2();
                } else
                {
                    doSnowmanMelt1();
                }
            }
        }

       /**
        * Wobble model, group 4: alternates snowman_snow_5 and snowman_snow_4 and ends on
        * snowman_snow_4.
        */
       private RotatingSprite createSnowmanMeltModel()
        {
            RotatingSprite meltModel = new RotatingSprite(4, true);
            meltModel.setBitmapIds(
                    R.drawable.snowman_snow_5,
                    R.drawable.snowman_snow_4
            );
            // Thirteen frames at rate 15, mostly snowman_snow_5 with a snowman_snow_4 frame every
            // fourth step.
            meltModel.setFrameIds(0,0,0,1,0,0,0,1,0,0,0,1,1);
            meltModel.setIndex(0);
            meltModel.setFrameRate(15);

            return meltModel;
        }

        /**
         * Build step 0: a single bitmap shown for six frames.
         */
        private RotatingSprite createSnowmanIdleModel()
        {
            RotatingSprite idleModel = new RotatingSprite(0, true);
            idleModel.setBitmapIds(
                    R.drawable.snowman_snow_0

            );
            idleModel.setFrameIds(0,0,0,0,0,0);
            idleModel.setIndex(0);
            idleModel.setFrameRate(15);

            return idleModel;
        }

        private RotatingSprite createSnowmanStep1Model()
        {
            RotatingSprite step1Model = new RotatingSprite(1, true);
            step1Model.setBitmapIds(
                    R.drawable.snowman_snow_1

            );
            step1Model.setFrameIds(0,0,0,0,0,0);
            step1Model.setIndex(0);
            step1Model.setFrameRate(15);

            return step1Model;
        }

        private RotatingSprite createSnowmanStep2Model()
        {
            RotatingSprite step2Model = new RotatingSprite(2, true);
            step2Model.setBitmapIds(
                    R.drawable.snowman_snow_2

            );
            step2Model.setFrameIds(0,0,0,0,0,0);
            step2Model.setIndex(0);
            step2Model.setFrameRate(15);

            return step2Model;
        }

        /**
         * Step 3 shows snowman_snow_4 for two frames; when it ends, onModelFinished starts the
         * wobble.
         */
        private RotatingSprite createSnowmanStep3Model()
        {
            RotatingSprite step3Model = new RotatingSprite(3, true);
            step3Model.setBitmapIds(
                    R.drawable.snowman_snow_4


            );
            step3Model.setFrameIds(0,0);
            step3Model.setIndex(0);
            step3Model.setFrameRate(15);

            return step3Model;
        }

        /**
         * Melt 1 steps down through every built stage, ending on the smallest stage.
         */
        private RotatingSprite createSnowmanMelt1Model()
        {
            RotatingSprite meltModel = new RotatingSprite(5, true);
            meltModel.setBitmapIds(
                    R.drawable.snowman_snow_4,
                    R.drawable.snowman_snow_2,
                    R.drawable.snowman_snow_1,
                    R.drawable.snowman_snow_0

            );
            meltModel.setFrameIds(0,1,2,3);
            meltModel.setIndex(0);
            meltModel.setFrameRate(10);

            return meltModel;
        }

        private RotatingSprite createSnowmanMelt2Model()
        {
            RotatingSprite meltModel = new RotatingSprite(6, true);
            meltModel.setBitmapIds(
                    R.drawable.snowman_snow_2,
                    R.drawable.snowman_snow_1,
                    R.drawable.snowman_snow_0

            );
            meltModel.setFrameIds(0,1,2,2);
            meltModel.setIndex(0);
            meltModel.setFrameRate(10);

            return meltModel;
        }

        private RotatingSprite createSnowmanMelt3Model()
        {
            RotatingSprite meltModel = new RotatingSprite(7, true);
            meltModel.setBitmapIds(
                    R.drawable.snowman_snow_1,
                    R.drawable.snowman_snow_0

            );
            meltModel.setFrameIds(0,1,1);
            meltModel.setIndex(0);
            meltModel.setFrameRate(10);

            return meltModel;
        }

        private RotatingSprite createSnowmanMelt4Model()
        {
            RotatingSprite meltModel = new RotatingSprite(8, true);
            meltModel.setBitmapIds(
                    R.drawable.snowman_snow_0

            );
            meltModel.setFrameIds(0,0);
            meltModel.setIndex(0);
            meltModel.setFrameRate(10);

            return meltModel;
        }
        /**
         * Each doSnowmanMelt method selects model 5 to 8 by position and activates it;
         * onModelFinished hides the snowman when any of these ends.
         */
        void doSnowmanMelt1()
        {
            setCurrentModelInUse(5);
            getCurrentModel().setActive(true);
        }

        void doSnowmanMelt2()
        {
            setCurrentModelInUse(6);
            getCurrentModel().setActive(true);
        }

        void doSnowmanMelt3()
        {
            setCurrentModelInUse(7);
            getCurrentModel().setActive(true);
        }

        void doSnowmanMelt4()
        {
            setCurrentModelInUse(8);
            getCurrentModel().setActive(true);

        }
        /**
         * Chains the snowman sequence. When a melt (groups 5 to 8) ends, the snowman hides and the
         * next build starts fresh. When step 3 ends, it wobbles. When any other model ends, the
         * snow bursts, the kid plays its shake, and the matching melt starts. All three paths post
         * to the handler and check that the fragment is attached.
         */
        @Override
        public void onModelFinished(RotatingSprite model, FrameInfo currentFrameInfo)
        {
            super.onModelFinished(model, currentFrameInfo);

            int groupId = model.groupId;
            if ((groupId == 5) || (groupId == 6) || (groupId == 7) || (groupId == 8))
            {
                   handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (getActivity() != null)
                            {
                                setAlpha(0);
                                firstFrame = true;
                            }
                        }
                    });
            } else if (groupId == 3)
            {

                // Step 3 is followed by the wobble model (4), whose end then goes through the last
                // branch to melt 1.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() != null)
                        {
                            doSnowmanWobble();
                        }
                    }
                });

            } else
            {
                // A finished step 0, 1 or 2, or the wobble, leads here; the kid's shake (model 7)
                // then ends the snowman-throw phase in KidView's group-7 callback.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() != null)
                        {
                            firstFrame = true;
                            snowmanSnowView.resetAnimation();
                            kidView.doSnowmanShake();
                            playNextAnimation();
                        }
                    }
                });
            }
        }

        /**
         * Wobble: model 4, started only after step 3 ends.
         */
        private void doSnowmanWobble()
        {
            setCurrentModelInUse(4);
            getCurrentModel().setActive(true);
        }
    }

    /**
     * The kid. Hits that reach it are counted by onActionEndedCheck, which plays hit models and,
     * at thresholds, a fall or the snowman throw. Its transition listener chains each finished
     * animation into the next by group id. The inherited state is 0 normally and 55 during a
     * snowman throw.
     */
    private class KidView extends GameImageViewInterpolated
    {
        /**
         * Hits needed before the first funny action; nextActionLimit then doubles it to six for
         * each later one.
         */
        final int kidLimit = 3;
        /**
         * Number of funny actions played in list order before pickFunnyAction switches to random
         * picks; it also configures funnyRandom.
         */
        private final int spareCount = 2;

        private int[] idleActions;
        private int[] funnyActions;

        /**
         * Its parity picks which of the two mock sounds doMock plays, alternating on each call.
         */
        private int mockCount = 0;

        /**
         * Value of actionCount at which onActionEndedCheck plays a funny action: 3 for the first,
         * 6 from then on.
         */
        private int nextActionLimit = kidLimit;

        /**
         * pickIdleAction indexes idleActions with its result, so next() must stay within 0 to 4.
         */
        private RepeatLimitedRandom idleRandom = new RepeatLimitedRandom(5, 2);
        /**
         * pickFunnyAction indexes funnyActions with its result, so next() must be 0 or 1.
         */
        private final RepeatLimitedRandom funnyRandom = new RepeatLimitedRandom(2, spareCount);

        /**
         * Counts funny actions picked; below spareCount it indexes funnyActions directly.
         */
        private int funnyIndex = 0;
        /**
         * Sample id of the shake sound from doSnowmanShake, handed to removeLater in doJihaa.
         */
        private int shakeSoundId;
        public int repeatLimit;
        public int actionCount;

        /**
         * Separate overlay for the player-hit animation, shown by resetHitView and hidden again by
         * its own listener.
         */
        GameImageViewInterpolated hitView;

        public KidView(Context context)
        {
            super(context);
            initArrays();
            funnyIndex = 0;

        }

        /**
         * Fills the lookup arrays. idleActions holds model choices for onActionEnded (0, 4 and 5),
         * with 0 and 4 appearing twice.
         */
        private void initArrays()
        {
            idleActions = new int[]{0,4,0,4,5};
            // 8 starts the kid fall. 55 starts a snowman throw and is also the marker stored in
            // state.
            funnyActions = new int[]{8,55};

        }

        /**
         * Builds the hidden player-hit overlay, adds it to the layer and the game loop, and
         * attaches a listener that hides it again when it reports progress.
         */
        private void initHitView()
        {
            hitView = new GameImageViewInterpolated(getContext());
            RotatingSprite sprite = new RotatingSprite();
            sprite.setBitmapIds(
                    R.drawable.iphone_player_hit_0,
                    R.drawable.iphone_player_hit_1,
                    R.drawable.iphone_player_hit_2,
                    R.drawable.iphone_player_hit_3,
                    R.drawable.iphone_player_hit_4,
                    R.drawable.iphone_player_hit_5,
                    R.drawable.iphone_player_hit_6
            );
            sprite.setFrameIds(0,1,2,3,4,5,6,6);
            sprite.setIndex(0);
            sprite.setFrameRate(7);
            hitView.setModels(sprite);
            hitView.prepareModels();
            hitView.setAlpha(0);

            dragLayer.addView(hitView);
            viewScheduler.addVisitor(hitView);

            // Apart from onTransitionProgress, the adapter's defaults are kept or overridden
            // empty; only progress reports hide the overlay.
            hitView.setTransitionListener(new TransitionListener.TransitionListenerAdapter()
            {

                @Override
                public void onTransitionStart(LoopVisitor loopVisitor)
                {

                }

                @Override
                public void onTransitionProgress(LoopVisitor loopVisitor, int groupId, GameImageViewInterpolated.FrameInfo frameInfo)
                {
                    super.onTransitionProgress(loopVisitor, groupId, frameInfo);


                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (getActivity() != null)
                                {
                                    hitView.setAlpha(0);

                                }
                            }
                        });
                }

                @Override
                public void onTransitionCancel(LoopVisitor loopVisitor)
                {

                }

            });
        }

        /**
         * Plays model 7, the snowman look, whose group-7 callback resets the throw phase and calls
         * doJihaa; the shake sound's id is kept so doJihaa can remove it.
         */
        private void doSnowmanShake()
        {
            setCurrentModelInUse(7);
            getCurrentModel().setActive(true);
            shakeSoundId = soundPlayer.load(getContext(), R.raw.snow_shake_2);
        }

        /**
         * Plays model 5, the hide animation, during which isOutOfReach makes most throws miss,
         * with one of two mock sounds at 0.6 volume.
         */
        void doMock()
        {
            setCurrentModelInUse(5);
            getCurrentModel().setActive(true);

            if (mockCount % 2 == 0)
            {
                soundPlayer.loadWithVolume(getContext(), R.raw.snow_mock_real, 0.6f);
            } else
            {
                soundPlayer.loadWithVolume(getContext(), R.raw.snow_mock_2_real, 0.6f);
            }
            mockCount++;
        }

        /**
         * Plays the fall, model 8. While it runs, isOutOfReach is true and onActionEndedCheck
         * returns early, so throws neither hit nor count.
         */
        void doKidFall()
        {
            Log.d(SnowballPuzzleFragment.TAG, "doKidFall: do fall kidfall 8");
            setCurrentModelInUse(8);
            getCurrentModel().setActive(true);
            soundPlayer.load(getContext(), R.raw.snow_bighit_fall);
            soundPlayer.load(getContext(), R.raw.snow_bighit_punch);
            soundPlayer.load(getContext(), R.raw.snow_bighit_funny);

        }

        /**
         * Plays model 0; its callback calls onActionEnded to choose the next idle action.
         */
        public void doIdle()
        {
            setCurrentModelInUse(0);
            getCurrentModel().setActive(true);
            Log.d(SnowballPuzzleFragment.TAG, "doIdle: ");
        }

        /**
         * Plays model 1 with laughter; its callback clears HIT_PLAYER, which allows throws again.
         */
        public void doLaugh()
        {
            setCurrentModelInUse(1);
            getCurrentModel().setActive(true);
            soundPlayer.load(getContext(), R.raw.snow_laughter);

        }

        /**
         * Plays model 10 with its sound and removes the shake sound started by doSnowmanShake.
         */
        public void doJihaa()
        {
            setCurrentModelInUse(10);
            getCurrentModel().setActive(true);
            soundPlayer.load(getContext(), R.raw.snow_jihaa);
            soundPlayer.removeLater(shakeSoundId);
        }

        /**
         * Plays model 6; its group-6 callback calls onActionEnded, which keeps the idle loop
         * going.
         */
        public void doShortIdle()
        {
            setCurrentModelInUse(6);
            getCurrentModel().setActive(true);
            Log.d(SnowballPuzzleFragment.TAG, "doShortIdle: do short idle");
        }

        /**
         * Restarts the player-hit overlay from its first frame and shows it.
         */
        void resetHitView()
        {
            hitView.rewind();
            hitView.getCurrentModel().setActive(true);

            hitView.setAlpha(1);
        }

        /**
         * Plays model 9, which is marked loaded before activation. Group 9 has no branch in the
         * transition listener, so the kid holds this model until the next hit.
         */
        public void doSnowmanShortIdle()
        {
            setCurrentModelInUse(9);
            getCurrentModel().setLoaded(true);
            getCurrentModel().setActive(true);
            Log.d(SnowballPuzzleFragment.TAG, "doShortIdle: do short snowman idle");
        }

        /**
         * Maps a random idle pick to an animation: 5 plays the mock, 4 the standby spin, and 0 the
         * idle model.
         */
        private void onActionEnded()
        {
            int newAction = pickIdleAction();
            if (newAction == 5)
            {
                doMock();
            } else if (newAction == 4)
            {
                doStandby();
            } else if (newAction == 0)
            {
                doIdle();
            }
        }

        /**
         * Model 4; when it reports, the listener adds HIT_PLAYER, plays the big hit, and shows the
         * laugh and the hit overlay.
         */
        public void doStandby()
        {
            setCurrentModelInUse(4);
            getCurrentModel().setActive(true);
        }

        int pickIdleAction()
        {
            return idleActions[idleRandom.next()];
        }

        /**
         * The first two picks follow funnyActions in order, a fall (8) and then a snowman throw
         * (55); later picks come from funnyRandom.
         */
        int pickFunnyAction()
        {
            final int value;
            // the first funny actions are played in order, later ones at random
            if (funnyIndex < spareCount)
            {
                Log.d(SnowballPuzzleFragment.TAG, "getNextPossibleActionsFunnyEnding: standa");
                value = funnyActions[funnyIndex];
            } else
            {
                value = funnyActions[funnyRandom.next()];
            }
            funnyIndex++;
            return value;
        }

        private RotatingSprite createSnowballFlyModel()
        {
            RotatingSprite snowBallIn = new RotatingSprite(0, true);
            snowBallIn.setBitmapIds(R.drawable.snowball_0, R.drawable.snowball_10);
            snowBallIn.setFrameIds(0,0,0,0,1,0,0,0,0,1,0,0);
            snowBallIn.setIndex(0);
            snowBallIn.setFrameRate(15);

            return snowBallIn;
        }

        /**
         * Group 7, played by doSnowmanShake: two bitmaps alternating at frame rate 4.
         */
        private RotatingSprite createSnowmanKidLookModel()
        {
            RotatingSprite snowMan = new RotatingSprite(7, true);
            snowMan.setBitmapIds(R.drawable.snowman_kid_1, R.drawable.snowman_kid_2);
            snowMan.setFrameIds(0,1,0,1,0,1,1);
            snowMan.setIndex(0);
            snowMan.setFrameRate(4);
            return snowMan;
        }

        private RotatingSprite createKidHitOneModel()
        {
            RotatingSprite hitOne = new RotatingSprite(2, true);
            hitOne.setBitmapIds(R.drawable.kid_hit_1);
            hitOne.setFrameIds(0,0, 0);
            hitOne.setIndex(0);
            hitOne.setFrameRate(7);
            return hitOne;
        }

      private RotatingSprite createKidHitZeroModel()
        {
            RotatingSprite hitZero = new RotatingSprite(3, true);
            hitZero.setBitmapIds(R.drawable.kid_hit_0);
            hitZero.setFrameIds(0,0,0);
            hitZero.setIndex(0);
            hitZero.setFrameRate(7);

            return hitZero;
        }

        private RotatingSprite createSnowballSpinModel()
        {
            RotatingSprite ballSpin = new RotatingSprite(4, true);
            ballSpin.setBitmapIds(R.drawable.snowball_3,
                    R.drawable.snowball_4,
                    R.drawable.snowball_5,
                    R.drawable.snowball_6,
                    R.drawable.snowball_7,
                    R.drawable.snowball_8,
                    R.drawable.snowball_9);
            ballSpin.setFrameIds(0,1,2,3,4,5,6);
            ballSpin.setIndex(0);
            ballSpin.setFrameRate(15);
            return ballSpin;
        }

        /**
         * Group 5, used by doMock. isOutOfReach checks its frame positions: the kid counts as
         * reachable only on the positions showing snowball_0.
         */
        private RotatingSprite createKidHidesModel()
        {
            RotatingSprite kidTopHides = new RotatingSprite(5, true);
            kidTopHides.setBitmapIds(R.drawable.snowball_0,
                    R.drawable.snowball_kid_hides_0,
                    R.drawable.snowball_kid_hides_1,
                    R.drawable.snowball_kid_hides_2);
            kidTopHides.setFrameIds(1,2,3,1,2,3,0,0,1,2,3,1,2,3,0,0,1,2,3);
            kidTopHides.setIndex(0);
            kidTopHides.setFrameRate(15);

            return kidTopHides;
        }

        private RotatingSprite createKidLaughsModel()
        {
            RotatingSprite kidLaughs = new RotatingSprite(1, true);
            kidLaughs.setBitmapIds(R.drawable.snowball_kid_laughs_0, R.drawable.snowball_kid_laughs_1, R.drawable.snowball_0);
            kidLaughs.setFrameIds(0,1,0,1,0,1,0,1, 2);
            kidLaughs.setIndex(0);
            kidLaughs.setFrameRate(9);
            return kidLaughs;
        }

       private RotatingSprite createSnowballLobModel()
       {
           RotatingSprite throwAnim = new RotatingSprite(6, true);
           throwAnim.setBitmapIds(R.drawable.snowball_0, R.drawable.snowball_10);
           throwAnim.setFrameIds(0,0,1,0,0);
           throwAnim.setIndex(0);
           throwAnim.setFrameRate(15);

           return throwAnim;
       }

      /**
       * Same frames as the lob model but with group 9 and marked loaded at creation;
       * doSnowmanShortIdle also marks it loaded.
       */
      private RotatingSprite createSnowballLobSlowModel()
        {
            RotatingSprite throwAnim = new RotatingSprite(9, true);
            throwAnim.setBitmapIds(R.drawable.snowball_0, R.drawable.snowball_10);
            throwAnim.setFrameIds(0,0,1,0,0);
            throwAnim.setIndex(0);
            throwAnim.setFrameRate(15);
            throwAnim.setLoaded(true);

            return throwAnim;
        }

        /**
         * Group 8, the fall: four bitmaps with the last two alternating, ending on the final
         * bitmap.
         */
        private RotatingSprite createKidFallModel()
        {
            RotatingSprite fallKid = new RotatingSprite(8, true);
            fallKid.setBitmapIds(R.drawable.kid_falls_over_0,
                    R.drawable.kid_falls_over_1,
                    R.drawable.kid_falls_over_2,
                    R.drawable.kid_falls_over_3
            );
            fallKid.setFrameIds(0,1,2,3,2,3,2,3,2,3,2,3,3);
            fallKid.setIndex(0);
            fallKid.setFrameRate(8);

            return fallKid;
        }

        private RotatingSprite createSnowmanKidModel()
        {
            RotatingSprite snowMan = new RotatingSprite(10, true);
            snowMan.setBitmapIds(R.drawable.snowman_kid_3, R.drawable.snowman_kid_4, R.drawable.snowball_0);
            snowMan.setFrameIds(0,1,1,1,2,2);
            snowMan.setIndex(0);
            snowMan.setFrameRate(10);

            return snowMan;
        }

       /**
        * Installs eleven models whose group ids equal their positions, 0 to 10, so the numbers
        * passed to setCurrentModelInUse in KidView match the group ids tested in the transition
        * listener. It then inserts the kid before the hill, resets the counters and creates the
        * snowman, snow burst and hit overlay.
        */
       public void setupKid()
       {
           setModels(createSnowballFlyModel(), createKidLaughsModel(), createKidHitOneModel(), createKidHitZeroModel(), createSnowballSpinModel(), createKidHidesModel(), createSnowballLobModel(), createSnowmanKidLookModel(), createKidFallModel(), createSnowballLobSlowModel(), createSnowmanKidModel());

           prepareModels();

           // Needs snowHill already in the layer, which is why startIntro calls addSnowHill before
           // addKid.
           GameUtils.addViewBefore(kidView, snowHill, dragLayer);
           // State 0 marks normal play; onActionEndedCheck and the group 2 and 3 callbacks compare
           // it with 55.
           state.set(0);
           actionCount = 0;
           repeatLimit = kidLimit;
           // Each reported group starts its follow-up on the handler, guarded by getActivity().
           // Standby (4) leads to a laugh and the hit overlay, laugh (1) to short idle, and short
           // idle (6) and idle (0) to a new idle pick. Hide (5), fall (8) and jihaa (10) go to
           // short idle, the snowman look (7) to jihaa, and the hit models (2, 3) to short idle or
           // snowman short idle.
           setTransitionListener(new TransitionListener.TransitionListenerAdapter()
           {


               @Override
               public void onTransitionStart(LoopVisitor loopVisitor)
               {

               }

               @Override
               public void onTransitionCancel(LoopVisitor loopVisitor)
               {

               }

               @Override
               public void onTransitionProgress(LoopVisitor loopVisitor, int groupId, GameImageViewInterpolated.FrameInfo frameInfo)
               {
                   super.onTransitionProgress(loopVisitor, groupId, frameInfo);
                   if (groupId == 6)
                   {
                       handler.post(new Runnable()
                       {
                           @Override
                           public void run()
                           {

                               if (getActivity() != null)
                               {
                                   onActionEnded();
                                   Log.d(SnowballPuzzleFragment.TAG, "run: donext move va");

                               }

                           }
                       });
                   } else
                   {
                           if (groupId == 4)
                           {

                               // HIT_PLAYER is added directly, not posted, so throws are blocked
                               // at once. The group-1 branch removes it again.
                               stateTracker.addState(SnowballState.HIT_PLAYER);

                               // The hit sound plays straight away, while the laugh and the
                               // overlay wait for the posted runnable.
                               soundPlayer.load(getContext(), R.raw.snow_bighit_hit);
                               handler.post(new Runnable()
                               {
                                   @Override
                                   public void run()
                                   {

                                       if (getActivity() != null)
                                       {
                                           doLaugh();
                                           resetHitView();
                                       }

                                   }
                               });
                           } else if (groupId == 1)
                           {
                               // The laugh ending clears HIT_PLAYER, so StateTracker.canPerform
                               // and canTouch become true again.
                               handler.post(new Runnable()
                               {
                                   @Override
                                   public void run()
                                   {
                                       if (getActivity() != null)
                                       {
                                           stateTracker.removeState(SnowballState.HIT_PLAYER);
                                           doShortIdle();
                                       }
                                   }
                               });
                           } else if (groupId == 0)
                           {
                               // When model 0 reports, the next idle action is chosen, the same as
                               // for group 6.
                               handler.post(new Runnable()
                               {
                                   @Override
                                   public void run()
                                   {
                                       if (getActivity() != null)
                                       {
                                           onActionEnded();
                                       }
                                   }
                               });
                           } else if (groupId == 5)
                           {
                               // The hide model ends in short idle, which in turn leads back to an
                               // idle pick.
                               handler.post(new Runnable()
                               {
                                   @Override
                                   public void run()
                                   {
                                       if (getActivity() != null)
                                       {
                                           doShortIdle();
                                       }
                                   }
                               });
                           } else if (groupId == 3 && kidView.getCurrentModel().groupId == 3)
                           {
                               // Reacts only if model 3 is still current, so a report from a hit
                               // model that has already been replaced does nothing. During a
                               // snowman throw the kid goes to the snowman short idle instead of
                               // the looping short idle.
                               handler.post(new Runnable()
                               {
                                   @Override
                                   public void run()
                                   {
                                       if (getActivity() != null)
                                       {
                                           if (state.get() == 55)
                                           {
                                               doSnowmanShortIdle();
                                           } else
                                           {
                                               doShortIdle();
                                           }

                                       }
                                   }
                               });
                           }  else if (groupId == 2 && kidView.getCurrentModel().groupId == 2)
                           {
                               handler.post(new Runnable()
                               {
                                   @Override
                                   public void run()
                                   {
                                       if (getActivity() != null)
                                       {
                                           if (state.get() == 55)
                                           {
                                               doSnowmanShortIdle();
                                           } else
                                           {
                                               doShortIdle();
                                           }

                                       }
                                   }
                               });
                           } else if (groupId == 8)
                           {
                               // After the fall the kid returns to the short-idle loop, and hits
                               // count again.
                               handler.post(new Runnable()
                               {
                                   @Override
                                   public void run()
                                   {
                                       if (getActivity() != null)
                                       {
                                           doShortIdle();
                                       }
                                   }
                               });
                           } else if (groupId == 7)
                           {
                               handler.post(new Runnable()
                               {
                                   @Override
                                   public void run()
                                   {
                                       if (getActivity() != null)
                                       {
                                           // Resetting here closes the snowman-throw phase that
                                           // onActionEndedCheck keeps open while state is
                                           // 55.
                                           state.set(0);
                                           actionCount = 0;
                                           doJihaa();
                                       }
                                   }
                               });
                           } else if (groupId == 10)
                           {
                               // Jihaa ends in short idle, which returns the kid to the idle loop.
                               handler.post(new Runnable()
                               {
                                   @Override
                                   public void run()
                                   {
                                       if (getActivity() != null)
                                       {
                                           doShortIdle();
                                       }
                                   }
                               });
                           }else
                           {
                               // Group 9, the snowman short idle, lands here, so nothing follows
                               // it.
                               Log.d(SnowballPuzzleFragment.TAG, "onEnd: nothing");
                           }

                   }

               }
           });

           // Must come after the kid's layout is set and before initHitView; the snowman copies
           // the kid's layout and is placed after the kid.
           addSnowmanView();
           addSnowmanSnowView();
           initHitView();
       }

        /**
         * Decides whether a throw at its hit frame misses and passes behind the kid. During the
         * fall it always misses; during the hide model it misses except at the listed positions;
         * otherwise it hits. With no model it returns false.
         */
        public boolean isOutOfReach()
        {

            RotatingSprite activeModel = getCurrentModel();

            if ((activeModel == null)) return false;

            int groupId = activeModel.groupId;

            boolean result;

            if (groupId == 5)
            {
                // 6, 7, 14 and 15 are the positions in the createKidHidesModel frame list that
                // hold frame 0 (snowball_0). All other positions of model 5 count as out of reach.
                int index = activeModel.getFrameIndex();
                // frames where the kid is hidden behind the snow wall
                switch (index)
                {
                    case 6:
                    case 7:
                    case 14:
                    case 15:
                        result = false;
                        break;
                    default:
                        result = true;
                        break;
                }

            } else if (groupId == 8)
            {
                result = true;
            } else
            {
                result = false;
            }

            return result;
        }

        /**
         * Counts a hit and picks the kid's reaction. During a snowman throw it only advances the
         * snowman, and during the fall it does nothing more. When the count reaches the limit, a
         * funny action plays: the fall replaces the hit, while a snowman throw starts and the hit
         * still plays. Otherwise the kid plays a hit model.
         */
        public void onActionEndedCheck()
        {
            RotatingSprite activeModel = getCurrentModel();
            if (activeModel == null) return;
            actionCount++;
            // While a snowman throw is running (55), kid reactions stop. Only the first event
            // after entry advances the snowman again, and not while model 7 is playing. The
            // group-7 callback later resets state and actionCount to 0.
            if (state.get() == 55)
            {
                if (actionCount == 1)
                {
                    if (activeModel.groupId != 7)
                    {
                        startSnowmanThrow();
                        actionCount = 0;
                    }
                }
                return;
            } else if (activeModel.groupId == 8) //hit, fall
            {
                return;
            }

            // Trace: hits 1 and 2 play hit models, and hit 3 triggers the fall. After six more
            // counted hits, the snowman throw starts and the hit model still plays, because only
            // the fall returns early.
            if (actionCount == nextActionLimit)
            {
                    //do some other action
                    nextActionLimit = kidLimit * 2;
                    int nextAction = pickFunnyAction();
                    actionCount = 0;
                    if (nextAction == 8)
                    {
                        doKidFall();
                        return;
                    }
                    // Sets state 55 and builds the snowman's first step; the code then goes on to
                    // play a hit model.
                    startSnowmanThrow();
            }

            int nextModel;
            // A hit during the standby spin (group 4) plays model 3; any other current model leads
            // to model 2.
            if (activeModel.groupId == 4)
            {
                Log.d(SnowballPuzzleFragment.TAG, "loadKidHit: throw snowbal stuff");
                nextModel = 3;
            } else
            {
                nextModel = 2;
            }
            setCurrentModelInUse(nextModel);
            getCurrentModel().setActive(true);
        }

        /**
         * Marks the snowman-throw phase and shows or advances the snowman by one step.
         */
        private void startSnowmanThrow()
        {
            state.set(55);
            snowmanView.advanceFrame();
        }
    }


    /**
     * A pooled snowball throw. It flies once, gets one hit test at frame index 3 of its flight
     * model, and returns to the pool when any of its models finishes or when throws are blocked at
     * the test.
     */
    private class ThrowSnowballView extends GameImageViewInterpolated
    {
        /**
         * Frame index last seen at 1; rewind resets it to -1 together with hasHit.
         */
        int lastFrameIndex = -1;
        private boolean hasHit = false;

        public ThrowSnowballView(Context context)
        {
            super(context);
        }

        private boolean canHit(RotatingSprite rs)
        {
            // A throw gets one hit test: flight model (group 0), still active, at frame index 3,
            // and not yet tested since the last rewind.
            return rs != null && (rs.groupId == 0) && (hasHit == false) && (rs.getActive()) && (rs.getFrameIndex() == 3);
        }

        /**
         * Starts the flight model from its first frame, marks the view busy with state 1, raises
         * it above the other children and plays the throw sound.
         */
        synchronized void throwSnowball()
        {
            setCurrentModelInUse(0);
            RotatingSprite rs = getCurrentModel();
            if (rs != null)
            {
                state.set(1);
                // Raising the view above the kid also keeps reparentView's insertion index valid
                // when the snowball later moves behind the kid.
                bringToFront();
                dragLayer.invalidate();
                rewind();
                rs.setActive(true);
                setAlpha(1);
                soundPlayer.load(getContext(), R.raw.snow_throw1);
            }
        }

        /**
         * Hides the view, stops its model and marks it free for findFreeSnowball; nothing happens
         * if no model is set.
         */
        synchronized void resetThrow()
        {
            RotatingSprite rs = getCurrentModel();
            if (rs != null)
            {
                setAlpha(0);
                rs.setActive(false);
                state.set(-1);
            }
        }

        /**
         * Each loop step, after the base update, runs the one-time hit test at flight frame 3. A
         * reachable kid is hit, a hidden or falling kid lets the snowball pass behind it, and a
         * blocked throw is cleared at once.
         */
        @Override
        public void onProgress(double elapsedSeconds)
        {
            super.onProgress(elapsedSeconds);

            RotatingSprite rs = getCurrentModel();

            // A tick that first reaches frame index 1 only records it and skips the hit test.
            if (lastFrameIndex != rs.getFrameIndex() && rs.getFrameIndex() == 1)
            {
                lastFrameIndex = rs.getFrameIndex();
            } else if (canHit(rs))
            {
                // False while HIT_PLAYER is set, which covers the time from the standby report
                // until the laugh ends.
                if (stateTracker.canPerform(SnowballState.PLAYER_THROW_SNOWBALL))
                {
                    if (kidView.isOutOfReach())
                    {
                        // move the snowball behind the kid
                        int kidIndex = dragLayer.indexOfChild(kidView);
                        reparentView(dragLayer, dragLayer, this, kidIndex, null, 0, 0);

                    } else
                    {
                        // Here isOutOfReach is false: the hit sound plays, the kid's counters
                        // advance, and the snowball switches to its impact model (index 1).
                        soundPlayer.load(getContext(), R.raw.snow_hit_1);
                        kidView.onActionEndedCheck();
                        setCurrentModelInUse(1);
                        getCurrentModel().setActive(true);
                    }
                    hasHit = true;
                } else
                {
                    // resetThrow deactivates the model, so canHit fails on later steps even though
                    // hasHit stays false.
                    resetThrow();
                }
            }
        }

        @Override
        public void onTick(float nanosecondsPerCycle)
        {
            super.onTick(nanosecondsPerCycle);
        }

        /**
         * Called when either the flight or the impact model ends; the view is returned to the pool
         * on the handler thread while the fragment is attached.
         */
        @Override
        public void onModelFinished(RotatingSprite model, FrameInfo currentFrameInfo)
        {
            super.onModelFinished(model, currentFrameInfo);
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getActivity() != null)
                    {
                        resetThrow();
                    }
                }
            });
        }

        /**
         * Clears the per-throw flags whenever the model restarts, so every throw from
         * throwSnowball gets its own hit test.
         */
        @Override
        public void rewind()
        {
            super.rewind();
            hasHit = false;
            lastFrameIndex = -1;
        }
    }

    /**
     * Gate for touches and throws: touches count only after setReady(true), and throws are allowed
     * only while every current state is NONE or PLAYER_THROW_SNOWBALL. Its mutating and checking
     * methods share the tracker's lock.
     */
    private class StateTracker
    {
        /**
         * States that may be present without blocking a throw.
         */
        private final EnumSet<SnowballState> allowedStates;
        /**
         * Starts as the single entry NONE; HIT_PLAYER is added and removed by the kid's transition
         * listener.
         */
        private Set<SnowballState> currentStates;
        /**
         * Atomic so isReady can be read without taking the tracker's lock.
         */
        private final AtomicBoolean ready;

        StateTracker()
        {
            SnowballState state = SnowballState.NONE;
            allowedStates = EnumSet.of(state, SnowballState.PLAYER_THROW_SNOWBALL);
            currentStates = new HashSet<>();
            currentStates.add(state);
            ready = new AtomicBoolean(false);
        }

        synchronized void addState(SnowballState state)
        {
            Log.d(TAG, "addState: " + state);
            currentStates.add(state);
        }

        /**
         * Only PLAYER_THROW_SNOWBALL can be allowed; any other state gives false.
         */
        synchronized boolean canPerform(SnowballState state)
        {
            boolean hasAll;
            switch (state)
            {

                case PLAYER_THROW_SNOWBALL:
                    hasAll = containsAllStates(allowedStates);
                    break;
                default:
                    hasAll = false;
                    break;
            }
            return hasAll;
        }

        /**
         * True when every state in currentStates also appears in testingStates; an extra state
         * such as HIT_PLAYER makes it false.
         */
        synchronized boolean containsAllStates(EnumSet<SnowballState> testingStates)
        {
            return testingStates.containsAll(currentStates);
        }

        public boolean isReady()
        {
            return ready.get();
        }

        /**
         * Only the snowball target can be touched, and only under the same condition as
         * canPerform.
         */
        synchronized boolean canTouch(View view)
        {
            boolean canTouch;
            if (view == snowballTarget)
            {
                canTouch = containsAllStates(allowedStates);
            } else
            {
                canTouch = false;
            }
            return canTouch;
        }

        /**
         * Every touch listener in the snowball stage passes snowballTarget, so one gate covers all
         * of them. Before ready is set, or while a blocking state is present, the touch is
         * ignored.
         */
        synchronized void onViewTouched(View view)
        {
            if (!isReady()) return;
            if (view == snowballTarget)
            {
                if (canTouch(view))
                {
                    throwController.throwFromPool();
                }
            }
        }

        public synchronized void release()
        {

        }

        /**
         * Removing a state that is not present leaves the set unchanged.
         */
        synchronized void removeState(SnowballState snowballState)
        {
            Log.d(TAG, "removeState: " + snowballState);
            currentStates.remove(snowballState);

        }

        /**
         * Set to true by the delayed step in startIntro once the snowball stage is visible.
         */
        synchronized void setReady(boolean ready)
        {
            this.ready.set(ready);
        }
    }
}
