/*
 * Runs a two-stage screen on one drag layer: a drag-and-drop puzzle, then a spaceship scene.
 * onCreateView builds the star tiles, slot views, piece holders and close button, and reveals the
 * first holder. Each onPieceDropped replaces a slot with its finished piece and reveals the next
 * holder until placedCount reaches pieceTotal; startIntroSequence then builds the falling layers,
 * ship and touch areas and shows them 250 ms later. A game loop moves the sprites and calls
 * onStep, which drives the tutorial shake, while transition listeners wrap the star tiles and
 * recycle falling pieces. Pause and resume pass through ResumeStateMachine, and view changes from
 * loop callbacks are posted through mainHandler.
 */
package com.calnedor.puzzlemagicfree;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class SpaceshipPuzzleFragment extends ActivityFragment
		implements ResumeStateMachine.StateListener, DragListener, DropListener, LoopListener, TransitionListener {
	
	// ===== constants ===== 
	private final float defaultSpeed = 1.0f;
	private final float defaultVolume = 0.7f;
	/**
	 * shuffleBubbleXs adds 1 + 1 + 20 + 4 + 4 = 30 positions, so this count makes nextBubbleX
	 * cycle through the whole list.
	 */
	private final int bubbleXCount = 30;
	/**
	 * currentAngle returns this value while the ship sits at its starting rotation of -90.
	 */
	private final int baseAngle = 270;
	private final int rotationOffset = -90;
	private float lastRotation = 0;
	
	// ====== instance variables
	private View leftTouchArea;
	private View rightTouchArea;
	private ImageView pieceBackground;
	private int[] burstFrames1;
	private int[] burstFrames2;
	private int[] burstFrames3;
	private int[] burstFrames4;
	private JakeDragLayer dragLayer;
	/**
	 * Child index for the next placed piece in onPieceDropped; set to 6 in onCreateView and raised
	 * by one per drop, so each new piece is inserted after the one before it.
	 */
	private int nextViewIndex;
	private boolean overlayVisible;
	private BubbleFlicker bubbleFlicker;
	/**
	 * Slot images, one per drop target, drawn by addPieceViews.
	 */
	private int[] pieceDrawableIds;
	/**
	 * Holder images; their count becomes pieceTotal and their decoded bounds give each holder's
	 * natural size.
	 */
	private int[] pieceResourceIds;
	/**
	 * Finished piece images; the length sets how many slots and drop targets exist, and
	 * onPieceDropped draws the placed piece from the entry at the drop index.
	 */
	private int[] pieceFrames;
	/**
	 * Indexed by drop order in releaseMovedPieces: true keeps the placed piece as a falling
	 * sprite, false removes it.
	 */
	private boolean[] pieceEnabled;
	/**
	 * Design-unit size of each slot, x as width and y as height.
	 */
	private Point[] slotSizes;
	private Point[] pieceSizes;
	/**
	 * Design-unit top-left offset of each slot.
	 */
	private Point[] slotPositions;
	/**
	 * Sound per slot, played on the drop and on later taps of the placed piece; -1 means none.
	 */
	private int[] pieceSoundIds;
	private ImageView closeButton;
	/**
	 * Placed pieces in drop order, created on the first drop; releaseMovedPieces pairs each entry
	 * with pieceEnabled at the same position.
	 */
	private List<GameImageViewInterpolated> movedPieces;
	private View overlayView;

	private ButtonTouchController buttonController;
	/**
	 * Shuffled x positions at which falling pieces spawn; nextBubbleX reads them in a fixed cycle.
	 */
	private List<Integer> bubbleXs;
	private int bubbleIndex = 0;
	/**
	 * Drops so far; when it equals pieceTotal the puzzle ends and the intro starts.
	 */
	private int placedCount;
	private int pieceTotal;

	private String spaceshipName = "spaceship";

	// ===== private members =====
	private ResumeStateMachine lifecycleTracker;
	private GameLoop gameLoop;

	private BackgroundMusicPlayer backgroundMusic;

	private List<DragItem> pieceHolders;

	/**
	 * For each holder, the slot indices that revealNextPiece shows together with it.
	 */
	private int[][] pieceSlotGroups;

	/**
	 * Index of the next holder revealNextPiece shows.
	 */
	private int revealIndex;

	private SoundClip rocketSound;

	private SpaceshipView spaceship;

	private GameImageViewInterpolated backgroundLayerA;

	private GameImageViewInterpolated backgroundLayerB;

	private GameImageViewInterpolated backgroundLayerC;

	private GameImageViewInterpolated backgroundLayerD;

	private List<GameImageViewInterpolated> layer3Pieces;

	private List<GameImageViewInterpolated> layer4Pieces;

	private PuzzleSpriteSet puzzleData;

	private ImageView touchOverlay;

	private GlobalTouchController.TouchPaddingHelper touchHelper;

	private List<GameImageViewInterpolated> layer6Pieces;

	private GameImageViewInterpolated backgroundLayerE;

	private GameImageViewInterpolated backgroundLayerF;

	private GameImageViewInterpolated backgroundLayerG;

	private GameImageViewInterpolated backgroundLayerH;

	private ImageView happyButton;

	private SoundPlayerThread soundPlayer;

	/**
	 * Built without a Looper argument, so it posts to the thread that constructs the fragment;
	 * loop callbacks use it to change views.
	 */
	private Handler mainHandler = new Handler();

	private DragController dragController;

	/**
	 * Slot views in drop-target order, so DropInfo.index also indexes this list.
	 */
	private ArrayList<ImageView> pieceViews;

	public SpaceshipPuzzleFragment() {
		
	}

	/**
	 * Creates one slot view per puzzle frame. slotSizes give the slot size in design units
	 * and slotPositions its offset. The width follows from the scaled height to keep the aspect,
	 * then is centred in the box scaled on the long side: a 120 px box holding a 100 px wide image
	 * shifts it 10 px right.
	 */
	private void addPieceViews() {
		pieceViews = new ArrayList<ImageView>();
		BitmapFactory.Options pieceOpts = new BitmapFactory.Options();
		pieceOpts.inJustDecodeBounds = true;
		// Passed to each DropInfo along with the slot bounds; on a 1080 px short side it is 194
		// px.
		final int snapPadding = (int)(GameUtils.shortSide * 0.18f); 
		Resources res = getResources();
		// The other per-slot arrays are read at each index below, so they must hold at least this
		// many entries.
		int pieceCount = pieceFrames.length;
		for(int i=0;i<pieceCount;i++) {
			ImageView pieceView = new ImageView(getContext());
			GameUtils.setBackgroundDrawable(pieceView,GameUtils.getCachedDrawable(res, pieceDrawableIds[i]));
			
			Point slotSize = slotSizes[i];
			Point slotOffset = slotPositions[i];
			int height = GameUtils.scaleByShortSide(slotSize.y);
			int width =GameUtils.computeScaledWidth(height, slotSize.y, slotSize.x);
			int marginTop = GameUtils.roundScaleShort(slotOffset.y);
			int layoutSize = GameUtils.scaleByLongSideInt(slotSize.x);
			int marginLeft =GameUtils.roundScaleLong( slotOffset.x) + (layoutSize-width)/2;
			FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(width,height, Gravity.TOP | Gravity.START);
			
			lps.setMargins(marginLeft,marginTop,0,0);
			pieceView.setLayoutParams(lps);
			dragLayer.addView(pieceView);
			pieceViews.add(pieceView);

			// Slots start hidden; revealNextPiece shows the group belonging to each holder as that
			// holder appears.
			pieceView.setAlpha(0f);
			// Same rectangle as the view's layout, so onPieceDropped can size and place the
			// finished piece from dropInfo.bounds alone.
			Rect dropBounds = new Rect(marginLeft,marginTop,marginLeft+width,marginTop+height); 
			DropInfo dropTarget = new DropInfo(this,i,dropBounds,snapPadding);
			dragController.addDropTarget(dropTarget);
		}
	}


	/**
	 * Places the tray at the top-right, 210 by 222 design units. onCreateView uses its rectangle as
	 * the drag bounds, so it must be laid out before that.
	 */
	private void addPieceBackground() {
		pieceBackground = new ImageView(getContext());
		Resources res = getResources();
		GameUtils.setBackgroundDrawable(pieceBackground,GameUtils.getCachedDrawable(res, R.drawable.puzzle_piece_background_1));
		int pieceHeight =GameUtils.scaleByShortSide(222);
		int pieceWidth = GameUtils.computeScaledWidth(pieceHeight, 222f, 210f);
		FrameLayout.LayoutParams pieceLps = new FrameLayout.LayoutParams(pieceWidth, pieceHeight,Gravity.TOP | Gravity.START);
		// A left margin of longSide minus the width pins the tray's right edge to the screen's
		// right edge.
		pieceLps.setMargins(GameUtils.longSide - pieceWidth,0,0,0);
		pieceBackground.setLayoutParams(pieceLps);
	
		dragLayer.addView(pieceBackground);
	
	}

	/**
	 * Builds one hidden, non-draggable DragItem per holder image, sized and placed from pieceSizes
	 * and smallOffsets at the same index, and registers each with dragController before revealing
	 * the first.
	 */
	private void addPieceHolders() {
		BitmapFactory.Options pieceOpts = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeResource below only fills outWidth and outHeight,
		// giving the image's natural size without loading its pixels.
		pieceOpts.inJustDecodeBounds = true;
		pieceHolders = new ArrayList<DragItem>();
		dragLayer.setDragController(dragController);
		Resources res = getResources();
		Point[] smallOffsets = puzzleData.getSmallOffsets();
		int index = 0;
		for(int id : pieceResourceIds) {
			GameImageViewInterpolated pieceHolder = new GameImageViewInterpolated(getContext());
			GameUtils.setBackgroundDrawable(pieceHolder,GameUtils.getCachedDrawable(res, id));
			BitmapFactory.decodeResource(getResources(), id, pieceOpts);
			// Natural size scaled to the screen, compared with the smaller layout size further
			// down.
			int pieceHeight = GameUtils.scaleByShortSide(pieceOpts.outHeight);
			int pieceWidth = GameUtils.scaleByLongSideInt(pieceOpts.outWidth);
			
			Point holderSize = pieceSizes[index];
			int pieceX = holderSize.x;
			int pieceY = holderSize.y;
			
			int layoutHeight = GameUtils.scaleByShortSide(pieceY);
			int layoutWidth =GameUtils.computeScaledWidth(layoutHeight, pieceY, pieceX);
			int layoutSize = GameUtils.scaleByLongSideInt(pieceX);
			Point offset = smallOffsets[index];
			// Centres the laid-out width inside the box scaled on the long side, the same way
			// addPieceViews centres slots.
			int marginLeft = GameUtils.roundScaleLong(offset.x) + (layoutSize-layoutWidth)/2;
			int marginTop =GameUtils.roundScaleShort( offset.y);

			FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(layoutWidth, layoutHeight,Gravity.TOP | Gravity.START);
			lps.setMargins(marginLeft, marginTop, 0, 0);
			pieceHolder.setLayoutParams(lps);
			dragLayer.addView(pieceHolder);
			pieceHolder.setAlpha(0f);
			// The DragItem index is the holder index, the one revealNextPiece and pieceSlotGroups
			// use.
			DragItem holderItem = new DragItem(pieceHolder,this,index);
			holderItem.setDraggable(false);
			// Natural size over laid-out size gives the scale that onPiecePickedUp animates back
			// to. A 150 px image in a 100 px layout gives 1.5.
			float xScale = pieceWidth / (float)layoutWidth; 
			float yScale = pieceHeight / (float)layoutHeight;
			// scales never drop below 1
			if(!(xScale>1f)) {
				xScale = 1f;
			}
			if(!(yScale>1f)) {
				yScale = 1f;
			}
			// One of the two values is used for both axes, so the piece keeps its aspect when it
			// grows.
			float holderScale = GameUtils.selectByWideScreen(xScale, yScale);
			holderItem.setScale(holderScale,holderScale);
			dragController.addDragItem(holderItem);
			pieceHolders.add(holderItem);
			
			index++;
		}
		
		// Shows holder 0 and its slots; every later holder appears after a drop.
		revealNextPiece();
	}
	
	private void addCloseButton() {
	    Resources res = getResources();
	    // A negative design offset places the button partly past the top and left edges; the left
	    // offset is derived from the top one through computeScaledWidth with -11 and -13, as sizes
	    // elsewhere derive width from height.
	    int buttonTop = GameUtils.roundScaleShort(-11f);
	    int buttonLeft = GameUtils.computeScaledWidth(buttonTop, -11f, -13f);
		
	    closeButton = new ImageView(getContext());
	    GameUtils.setBackgroundDrawable(closeButton,GameUtils.getCachedDrawable(res, puzzleData.getBackground()));
	    
		int imageHeight = GameUtils.scaleByShortSide(108);
		int imageWidth =GameUtils.computeScaledWidth(imageHeight, 108f, 132f);
	
		
		FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(imageWidth,imageHeight,Gravity.TOP | Gravity.START);
		lps.setMargins(buttonLeft, buttonTop, 0, 0);
		closeButton.setLayoutParams(lps);
		// A fully transparent colour under SRC_ATOP leaves the image as drawn; the tap handler
		// swaps in semi-transparent black to darken it.
		closeButton.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
		
		// the invisible touch area is a bit larger than the button itself
		FrameLayout.LayoutParams overlayLps = new FrameLayout.LayoutParams(
				(int)(imageWidth * 1.15f),
				(int)(imageHeight * 1.15f),Gravity.TOP | Gravity.START);
		// The invisible overlay has no margins, so it sits at the layer's top-left corner over the
		// button and receives its taps.
		touchOverlay = new ImageView(getContext());
		touchOverlay.setAlpha(0f);
		touchOverlay.setLayoutParams(overlayLps);
		touchOverlay.setOnTouchListener(new ClickHoldListener() {
			@Override
			public void onTapped(View view) {
				closeButton.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
				soundPlayer.load(getContext(), R.raw.buttonclick);
				openMenu();
			}
		});
		
		touchHelper.register(touchOverlay, true);
		dragLayer.addView(closeButton);
		dragLayer.addView(touchOverlay);
	}
		
	/**
	 * Adds a full-screen transparent view only when GameUtils.isAudioSupported() is false;
	 * otherwise overlayView stays null, and onProgress only touches it under that same condition.
	 */
	private void addOverlay() {
		if(!GameUtils.isAudioSupported()) {
			overlayView = new View(getContext());
			overlayView.setLayoutParams(new FrameLayout.LayoutParams(GameUtils.longSide,GameUtils.shortSide));
			dragLayer.addView(overlayView);
			overlayView.setAlpha(0f);	
		}
	}
	
	/**
	 * The layers, ship and touch areas below are built right away but hidden. The posted runnable
	 * shows them 250 ms later and starts the sounds, the loop models and input; it does nothing if
	 * getActivity() returns null by then.
	 */
	private void startIntroSequence() {
		// Posted before the builders below, but it runs only after this method has returned and
		// 250 ms have passed, so every view it touches exists by then.
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(getActivity() != null) {
					spaceship.setAlpha(1f);
					// Placed pieces become falling sprites or are removed, as pieceEnabled decides
					// per drop position.
					releaseMovedPieces();
					removePieceBackground();
					addButtons();
					// The buttons were just added on top, so the close button is raised back above
					// them.
					closeButton.bringToFront();
					rocketSound = new SoundClip(getContext(), R.raw.space_rocket_1);
					rocketSound.applySpeed(defaultSpeed);
					rocketSound.setVolume(defaultVolume);
					rocketSound.start();
					backgroundMusic.play();
					// Starts the idle animation on model 0.
					spaceship.getCurrentModel().setActive(true);
					// Shows all eight star tiles and makes them loop visitors for the first time.
					enableModels();
					buttonController.setEnabled(true);
					// Turns back on the overlay touches that onPieceDropped switched off for the
					// last drop.
					setTouchEnabled(true);
					dragLayer.invalidate();
				}
			}
		},250L);
		

		// Order matters: the spawn positions must exist before any layer spawns, initBurstFrames
		// must run before addLayer6 hands its arrays to the bubbles, and add order sets drawing
		// order, so layers 3 and 4 lie beneath the ship and layer 6 above it and the touch areas.
		shuffleBubbleXs();
		addLayer3();
		addLayer4();
		createSpaceship();
		addTouchAreas();
		initBurstFrames();
		addLayer6();
	}
	
	/**
	 * Synchronized so concurrent callers each get their own index; with 30 entries the 31st call
	 * returns the same value as the first.
	 */
	private synchronized int nextBubbleX() {
		return bubbleXs.get(bubbleIndex++%bubbleXCount);
	}
	
	private int currentAngle() {
		// Maps the ship's view rotation onto sprite angles: at the centre rotation -90 the result
		// is 270 - 0 = 270, at -130 it is 270 - (-40) = 310, and at -50 it is 230.
		return (int)(baseAngle - (spaceship.getRotation() - rotationOffset));
	}

	private void openMenu() {
		ParentActivity activity = this.getParentActivity();
		if(activity!=null)
			activity.showScreen(ScreenType.MENU, 0);
	}

	private static boolean isBelowScreen(View view) {
		// True once the view's top edge has reached the bottom of the screen, so it is fully out
		// of sight below.
		return view.getY() >= GameUtils.shortSide;
	}

	private void initBurstFrames() {
    	// Each set holds three frames, which the burst sprite in popBubble shows at indices 0, 1
    	// and 2.
    	burstFrames1 = new int[]{R.drawable.spaceship_bubble_burst_1_0,R.drawable.spaceship_bubble_burst_1_1,
    			R.drawable.spaceship_bubble_burst_1_2};
    	burstFrames2 = new int[]{R.drawable.spaceship_bubble_burst_2_0,R.drawable.spaceship_bubble_burst_2_1,
    			R.drawable.spaceship_bubble_burst_2_2};
    	burstFrames3 = new int[]{R.drawable.spaceship_bubble_burst_3_0,R.drawable.spaceship_bubble_burst_3_1,
    			R.drawable.spaceship_bubble_burst_3_2};
    	burstFrames4 = new int[]{R.drawable.spaceship_bubble_burst_4_0,R.drawable.spaceship_bubble_burst_4_1,
    			R.drawable.spaceship_bubble_burst_4_2};
	}
	
	private void addButtons() {
		Resources res = getResources();
		
		ImageView busButton = new ImageView(getContext());
		GameUtils.setBackgroundFitWidth(res, busButton, R.drawable.bus_button_new);
		// setBackgroundFitWidth leaves FrameLayout params on the view, which are shrunk to 91%
		// here.
		FrameLayout.LayoutParams busLayoutParams = (FrameLayout.LayoutParams) busButton.getLayoutParams();
		busLayoutParams.height = (int)(busLayoutParams.height * 0.91f);
		busLayoutParams.width = (int)(busLayoutParams.width * 0.91f);
		busButton.setLayoutParams(busLayoutParams);
		// Places the button at the bottom-right corner with 7% of its width and height lying past
		// the right and bottom edges.
		busLayoutParams.leftMargin = (int)(GameUtils.longSide - busLayoutParams.width+busLayoutParams.width*0.07f);
		busLayoutParams.topMargin = (int)(GameUtils.shortSide - busLayoutParams.height+busLayoutParams.height*0.07f);
		dragLayer.addView(busButton);

		
		happyButton = new ImageView(getContext());
		GameUtils.setBackgroundFitWidth(res, happyButton, R.drawable.spaceship_button_happy_0);
		FrameLayout.LayoutParams happyLayoutParams = (FrameLayout.LayoutParams) happyButton.getLayoutParams();
		// The happy button is the bus size divided by 1.32, centred on the bus and shifted 2
		// design units down.
		happyLayoutParams.height = (int)(happyLayoutParams.height / 1.32f);
		happyLayoutParams.width = (int)(happyLayoutParams.width / 1.32f);
		happyLayoutParams.leftMargin = (int) (busLayoutParams.leftMargin + busLayoutParams.width/2f - happyLayoutParams.width / 2f);
		happyLayoutParams.topMargin = (int) (busLayoutParams.topMargin + busLayoutParams.height/2f - happyLayoutParams.height / 2f + GameUtils.scaleByShortSide(2));
		happyButton.setLayoutParams(happyLayoutParams);
		GameUtils.setScaledBackground(res, happyButton, R.drawable.spaceship_button_happy_0);		
		// Half of each size difference goes on each side: a 200 px bus around a 151 px button
		// gives 24 px of padding left and right.
		final int widthDifference = (busLayoutParams.width - happyLayoutParams.width);
		final int heightDifference = (busLayoutParams.height - happyLayoutParams.height);
		int horizontalPadding = widthDifference/2;
		int verticalPadding = heightDifference/2;

		// lets touches on the bus frame around the button count as button touches
		Rect touchPadding = new Rect(horizontalPadding,verticalPadding,horizontalPadding,verticalPadding);
		happyButton.setTag(R.integer.TOUCH_PADDING,touchPadding);
		// Releases go to buttonController, which ignores them until the intro runnable enables it.
		happyButton.setOnTouchListener(new TouchHighlighter(true) {
			@Override
			public void onReleased(View view) {
				
				buttonController.onTouch(happyButton);
			}
		});
		
		touchHelper.register(happyButton, touchOverlay, true);

		dragLayer.addView(happyButton);

	}
    
	/**
	 * Builds four tiles of a 2217.2 by 1280 design image in a 2 by 2 grid: A and B side by side
	 * meeting at the screen's centre line, C and D stacked directly above them. The model is
	 * cloned so each tile owns one. The tiles are not made loop visitors here; enableModels does
	 * that after the puzzle. The single listener set on A handles wrapping and angles for all
	 * four.
	 */
	private void addStarBackground() {
		final int backWidth =GameUtils.roundScaleLong(2217.2f);
		final int backHeight = GameUtils.computeScaledHeight(backWidth,2217.2f,1280f);
		RotatingSprite starModel = new RotatingSprite(0,true);
		starModel.setFrameIds(0);
		starModel.setBitmapIds(R.drawable.iphone_spaceship_background_stars_1);
		starModel.setScaleAndAngle(6.8f,baseAngle);
		
		backgroundLayerA = new GameImageViewInterpolated(getContext());
		backgroundLayerA.setLayoutParams(new FrameLayout.LayoutParams(backWidth,backHeight,Gravity.TOP | Gravity.START));
		backgroundLayerA.setModels(starModel);
		backgroundLayerA.prepareModels();

		backgroundLayerB = new GameImageViewInterpolated(getContext());
		backgroundLayerB.setLayoutParams(new FrameLayout.LayoutParams(backWidth,backHeight,Gravity.TOP | Gravity.START));
		backgroundLayerB.setModels(starModel.clone());
		backgroundLayerB.prepareModels();

		backgroundLayerC = new GameImageViewInterpolated(getContext());
		backgroundLayerC.setLayoutParams(new FrameLayout.LayoutParams(backWidth,backHeight,Gravity.TOP | Gravity.START));
		backgroundLayerC.setModels(starModel.clone());
		backgroundLayerC.prepareModels();

		backgroundLayerD = new GameImageViewInterpolated(getContext());
		backgroundLayerD.setLayoutParams(new FrameLayout.LayoutParams(backWidth,backHeight,Gravity.TOP | Gravity.START));
		backgroundLayerD.setModels(starModel.clone());
		backgroundLayerD.prepareModels();

		backgroundLayerA.setTransitionListener(new TransitionListenerAdapter() {
			
			int lastAngle = baseAngle;
			
	
			// moves a layer that left the screen back above its partner layer
			private void wrapLayer(GameImageViewInterpolated displayLayer,GameImageViewInterpolated positionLayer) {
				RotatingSprite displayModel = displayLayer.getCurrentModel();
				if(displayModel!=null) {
					displayModel.setVisible(false);
					displayLayer.setX(displayLayer.startX);
					// The model is hidden while the tile jumps to its new position and shown again
					// afterwards.
					displayLayer.setY(positionLayer.getY()-displayLayer.getHeight());
					displayLayer.reset();
					displayModel.setVisible(true);
				}
			}
			
			@Override
			public void onTransitionStart(LoopVisitor view) {
				
				// A tile whose top reached the bottom edge is moved directly above its partner in
				// the same column, A with C and B with D, so the pair keeps covering the column
				// without a gap.
				if(backgroundLayerA.getY()>=GameUtils.shortSide) {
					wrapLayer(backgroundLayerA,backgroundLayerC);
				}
				
				if(backgroundLayerC.getY()>=GameUtils.shortSide) {
					wrapLayer(backgroundLayerC,backgroundLayerA);
				}
				
				if(backgroundLayerB.getY()>=GameUtils.shortSide) {
					wrapLayer(backgroundLayerB,backgroundLayerD);
				}
				
				if(backgroundLayerD.getY()>=GameUtils.shortSide) {
					wrapLayer(backgroundLayerD,backgroundLayerB);
				}
				
			
				// Tile angles follow the ship only when the computed angle changed since the
				// previous call, so setAngle is not repeated every tick.
				int currentAngle = currentAngle();
				if(lastAngle!=currentAngle) {
					
					backgroundLayerA.getCurrentModel().setAngle(currentAngle);
					backgroundLayerB.getCurrentModel().setAngle(currentAngle);
					backgroundLayerC.getCurrentModel().setAngle(currentAngle);
					backgroundLayerD.getCurrentModel().setAngle(currentAngle);
					lastAngle = currentAngle;
				}
			
				
				
			}

			@Override
			public void onTransitionCancel(LoopVisitor view) {
			}
			
		});
		
		// Puts the tile's right edge on the screen's centre line; B starts at the centre, so the
		// pair covers both halves.
		backgroundLayerA.startX = GameUtils.longSide / 2 - backgroundLayerA.getLayoutParams().width; 
		backgroundLayerA.startY = 0f;
		
		backgroundLayerB.startX = GameUtils.longSide / 2;
		backgroundLayerB.startY = 0f;
		
		backgroundLayerC.startX = GameUtils.longSide / 2 - backgroundLayerC.getLayoutParams().width; 
		// C and D begin exactly one tile height above A and B.
		backgroundLayerC.startY = -backgroundLayerC.getLayoutParams().height;
		
		backgroundLayerD.startX = GameUtils.longSide / 2; 
		backgroundLayerD.startY = -backgroundLayerD.getLayoutParams().height;
		
		dragLayer.addView(backgroundLayerA);
		dragLayer.addView(backgroundLayerB);
		dragLayer.addView(backgroundLayerC );
		dragLayer.addView(backgroundLayerD);
		
		backgroundLayerA.setX(backgroundLayerA.startX);
		backgroundLayerA.setY(backgroundLayerA.startY);
		
		backgroundLayerB.setX(backgroundLayerB.startX);
		backgroundLayerB.setY(backgroundLayerB.startY);
		
		backgroundLayerC.setX(backgroundLayerC.startX);
		backgroundLayerC.setY(backgroundLayerC.startY);
		
		backgroundLayerD.setX(backgroundLayerD.startX);
		backgroundLayerD.setY(backgroundLayerD.startY);
	
	}

	/**
	 * Builds the 30 spawn x positions: the centre, 0, twenty even steps up to longSide, four left
	 * of the screen and four right of it. With longSide 2000 the steps run 100 to 2000, the left
	 * ones are -2000, -1000, -666 and -500, and the right ones 4000, 3000, 2666 and 2500. The list
	 * is shuffled once and then read in that fixed order.
	 */
	private void shuffleBubbleXs() {
		bubbleXs = new ArrayList<Integer>(bubbleXCount);
		bubbleXs.add(GameUtils.longSide / 2);
		bubbleXs.add(0);
		int segment = GameUtils.longSide / 20;
		for(int i=1;i<=20;i++) {
			bubbleXs.add(segment * i);
		}
		
		
		for(int i=1;i<5;i++) {
			// i stays within 1 to 4, so i%20 equals i and the divisor is never zero.
			int offset = -GameUtils.longSide / (i%20);
			bubbleXs.add(offset);
		}
		
		for(int i=1;i<5;i++) {
			int offset = GameUtils.longSide / (i%20) + GameUtils.longSide;
			bubbleXs.add(offset);
		}
		
		Collections.shuffle(bubbleXs);
	}

	/**
	 * Twelve views share six drawables, two per image, found by name from spaceshipName. Each
	 * starts just above the top edge in state 0 with a hidden model and joins the loop; the
	 * listener on the first view then spawns and retires the whole list.
	 */
	private void addLayer3() {
		layer3Pieces = new ArrayList<GameImageViewInterpolated>();
		for(int i=0;i<12;i++) {
			final int id = getResources().getIdentifier(spaceshipName+"_layer3_" + (i%6), "drawable", getContext().getApplicationContext().getPackageName());
			GameImageViewInterpolated pieceImage = new GameImageViewInterpolated(getContext());
			GameUtils.setBackgroundFitWidth(getResources(),pieceImage,id);
			dragLayer.addView(pieceImage);
			pieceImage.setY(-pieceImage.getLayoutParams().height);
			RotatingSprite model = new RotatingSprite(0,true);
			model.setScaleAndAngle(7.8f,baseAngle);
			model.setVisible(false);
			gameLoop.addVisitor(pieceImage);
			layer3Pieces.add(pieceImage);
			pieceImage.state.set(0);
			pieceImage.setModels(model);
		}
	    
		layer3Pieces.get(0).setTransitionListener(new ArrowAnimationListener(layer3Pieces));	
	}

	private void addLayer4() {
		layer4Pieces = new ArrayList<GameImageViewInterpolated>();
		for(int i=0;i<14;i++) {
			// Fourteen views over seven drawables, built the same way as layer 3 with a larger
			// model scale.
			final int id = getResources().getIdentifier(spaceshipName+"_layer4_" + (i%7), "drawable",getContext().getApplicationContext().getPackageName());
			GameImageViewInterpolated pieceImage = new GameImageViewInterpolated(getContext());
			GameUtils.setBackgroundFitWidth(getResources(),pieceImage,id);
			dragLayer.addView(pieceImage);
			pieceImage.setY(-pieceImage.getLayoutParams().height);
			RotatingSprite model = new RotatingSprite(0,true);
			model.setScaleAndAngle(9.2f,baseAngle);
			model.setVisible(false);
		
			gameLoop.addVisitor(pieceImage);
			layer4Pieces.add(pieceImage);
			pieceImage.state.set(0);
			pieceImage.setModels(model);
		}
	    
		layer4Pieces.get(0).setTransitionListener(new ArrowAnimationListener(layer4Pieces));
	}


	/**
	 * Ten views: the first nine are tappable BubbleViews whose model holds the whole and popped
	 * images, the tenth is a plain sprite. Like the other layers they wait above the screen in
	 * state 0 until the listener on the first view spawns them.
	 */
	private void addLayer6() {
		layer6Pieces = new ArrayList<GameImageViewInterpolated>();
		final float bubbleScale = 4.8f;
		for(int i=0;i<10;i++) {
			final int id = getResources().getIdentifier(spaceshipName+"_layer6_" + i, "drawable",getContext().getApplicationContext().getPackageName());
			RotatingSprite model = new RotatingSprite(0,true);
			model.setScaleAndAngle(bubbleScale,baseAngle);
			model.setVisible(false);
			model.setIndex(0);
			GameImageViewInterpolated gameImageView;
			if(i<9) {
				BubbleView newBubble = new BubbleView(getContext());
				gameImageView = newBubble;
				// Kept so BubbleView.reset can restore the scale that taps have grown.
				newBubble.scale = model.getScale();
				int poppedImageId = getResources().getIdentifier(spaceshipName+"_layer6_" + i+"_0", "drawable",getContext().getApplicationContext().getPackageName());
				gameImageView.setOnTouchListener(new DragTouchListener() {
					@Override
					public void onTouched(View view, float x, float y) {
						// A tap bursts the bubble and then spins and grows it; popBubble returns
						// at once on later taps of the same fall, while advance runs on every tap.
						newBubble.popBubble();
						newBubble.advance();
					}
				});
				touchHelper.register(gameImageView, touchOverlay, true);
				if(!GameUtils.isAudioSupported())
					gameImageView.setTag(R.integer.USE_VIEWHELPER_COORDS,new Object());
				model.setBitmapIds(id,poppedImageId);
				// Pairs each of the nine bubbles with one of the four burst sets from
				// initBurstFrames.
				switch(i) {
					case 0:
					case 2:
					case 3:
						
						newBubble.setPopFrames(burstFrames1);
						break;
					case 1:
					case 5:
					case 6:
						newBubble.setPopFrames(burstFrames3);
						break;
					case 4:
						newBubble.setPopFrames(burstFrames4);
						break;
					case 7:
					case 8:
						newBubble.setPopFrames(burstFrames2);
						break;
				}
				
			} else {
				gameImageView = new GameImageViewInterpolated(getContext());
				model.setBitmapIds(id);
				model.setFrameIds(0);
			}
			
			GameUtils.setLayoutAndGetHeight(getResources(), gameImageView, id);
			dragLayer.addView(gameImageView);
			gameImageView.setY(-gameImageView.getLayoutParams().height);
		
			gameLoop.addVisitor(gameImageView);
			layer6Pieces.add(gameImageView);
			gameImageView.state.set(0);
			gameImageView.setModels(model);
			gameImageView.prepareModels();
		}
	    
		layer6Pieces.get(0).setTransitionListener(new ArrowAnimationListener(layer6Pieces));
	}
	


	private void createSpaceship() {
		spaceship = new SpaceshipView(getContext());
	}

	/**
	 * The ship: model 0 is the idle animation, models 1 and 2 are two laughs. toggleLaugh
	 * alternates between the laughs, and onModelFinished returns to idle only when the laugh that
	 * ended is the one started last.
	 */
	private class SpaceshipView extends GameImageViewInterpolated {
		/**
		 * true means the next toggle plays laugh one.
		 */
		private AtomicBoolean laughToggle = new AtomicBoolean(true);
		/**
		 * Sound id of the laugh now playing, -1 before the first; each new laugh hands the
		 * previous id to removeLater.
		 */
		private int laughSoundId;
		
		public SpaceshipView(Context context) {
			super(context);
			initModels();
			laughSoundId = -1;
		}

		private synchronized void playLaughterOne() {
			if(SpaceshipPuzzleFragment.this.getActivity() != null) {
				int oldLaughId = laughSoundId;
				laughSoundId = soundPlayer.load(this.getContext(), R.raw.space_laughter_4_real);
				this.setCurrentModelInUse(1);
				this.getCurrentModel().setActive(true);
				if(oldLaughId!=-1)
					soundPlayer.removeLater(oldLaughId);
			}
		}
		
		private synchronized void playLaughterTwo() {
			if(SpaceshipPuzzleFragment.this.getActivity() != null) {
				int oldLaughId = laughSoundId;
				laughSoundId = soundPlayer.load(this.getContext(), R.raw.space_laughter_5_real);
				this.setCurrentModelInUse(2);
				this.getCurrentModel().setActive(true);
				if(oldLaughId!=-1)
					soundPlayer.removeLater(oldLaughId);
			}
		}

		private void initModels() {
			final float verticalShift = 0.065625f;
			GameUtils.setLayoutAndGetWidth(this.getResources(), SpaceshipView.this, R.drawable.spaceship_default_2);
			
			FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) SpaceshipView.this.getLayoutParams();
			
			
			lps.leftMargin = (int) (GameUtils.longSide / 2f - lps.width / 2.0f);
			// Centred, then lowered by 6.5625% of the short side: on 1080 px that adds about 70
			// px.
			lps.topMargin = (int) (GameUtils.shortSide / 2f - lps.height / 2f+ GameUtils.shortSide * verticalShift);
			this.setLayoutParams(lps);
			
			RotatingSprite defaultModel = new RotatingSprite(0,false);
			defaultModel.setBitmapIds(R.drawable.spaceship_default_0,R.drawable.spaceship_default_1,R.drawable.spaceship_default_2);
			defaultModel.setFrameIds(1,0,1,0,1,0,1,2);
			defaultModel.setIndex(1);
			defaultModel.setFrameRate(18);
			defaultModel.setLoaded(true);
			defaultModel.setActive(false);
			
			RotatingSprite laughModelA = new RotatingSprite(1,true);
			laughModelA.setBitmapIds(R.drawable.spaceship_laugh_0,R.drawable.spaceship_laugh_3,R.drawable.spaceship_default_1);
			laughModelA.setFrameIds(1,0,1,0,1,0,1,2);
			laughModelA.setIndex(0);
			laughModelA.setFrameRate(10);
			
			RotatingSprite laughModelB = new RotatingSprite(2,true);
			laughModelB.setBitmapIds(R.drawable.spaceship_laugh_0,R.drawable.spaceship_laugh_3,R.drawable.spaceship_default_1);
			laughModelB.setFrameIds(1,0,1,0,1,0,1,0,1,0,1,2);
			laughModelB.setIndex(0);
			laughModelB.setFrameRate(11);
			
			this.setModels(defaultModel,laughModelA,laughModelB);
			// -90 matches ButtonTouchController's centre angle, so currentAngle starts at
			// baseAngle.
			this.setRotation(-90.0f);
			this.prepareModels();
			
			// Hidden until the intro runnable sets alpha to 1.
			this.setAlpha(0f);
			gameLoop.addVisitor(this);
			dragLayer.addView(this);
		}

		private synchronized void resetToIdle() {
			if(SpaceshipPuzzleFragment.this.getActivity() != null) {
				this.setCurrentModelInUse(0);
				this.getCurrentModel().setActive(true);
			}
		}
		@Override
		public void onModelFinished(RotatingSprite model,GameImageViewInterpolated.FrameInfo frameInfo) {
			super.onModelFinished(model,frameInfo);
			// The switch back to idle is posted to mainHandler, like other view changes made from
			// loop callbacks, and is skipped once the fragment has no activity.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if(SpaceshipPuzzleFragment.this.getActivity() != null) {
						// Laugh one leaves laughToggle false and laugh two leaves it true, so
						// these pairs match only the latest laugh; an older laugh ending after a
						// new one started does not cut the new one short.
						if(model.groupId == 1 && !laughToggle.get() || 
								model.groupId == 2 && laughToggle.get()) {
							resetToIdle();
						}
					}
				}
			});
		}
        public synchronized void toggleLaugh() {
        	// getAndSet returns the old value and stores its opposite: true plays laugh one and
        	// leaves false, so taps alternate one, two, one.
        	if(laughToggle.getAndSet(!laughToggle.get())) {
        		playLaughterOne();
        	} else {
        		playLaughterTwo();
        	}
        }
	}

	/**
	 * Set on the first view of a layer list, this one listener spawns and retires every view of
	 * that list. State 0 means idle above the screen, 1 falling, and 2 a tapped bubble spinning.
	 */
	private class ArrowAnimationListener extends TransitionListenerAdapter {
		/**
		 * The most recently spawned view, used to space out the next spawn.
		 */
		private WeakReference<GameImageViewInterpolated> lastAdded;
		private int lastAngle = baseAngle;
	
		/**
		 * Held weakly so the listener does not keep the list alive.
		 */
		private final WeakReference<List<GameImageViewInterpolated>> pieces;
		private boolean active;
		/**
		 * Hands out the list's indices in shuffled order.
		 */
		private ShuffledIndexer indexer; 
		
		ArrowAnimationListener(List<GameImageViewInterpolated> pieces) {
			this.pieces = new WeakReference<List<GameImageViewInterpolated>>(pieces);
			active = true;
			indexer = new ShuffledIndexer(pieces.size());
		}
	
		// spawns the next piece once the previous one has moved far enough down
		private void spawnNext(
				List<GameImageViewInterpolated> pieces,
				int currentAngle) {
			if (lastAdded != null) {
				GameImageViewInterpolated lastView = lastAdded.get();
				// A new piece spawns only after the last one passes 30% of the screen height, 324
				// px on a 1080 px short side, which keeps the pieces apart.
				if (lastView == null || !(lastView.getY() > GameUtils.shortSide * 0.3f)) {
					return;
				}
			}
			GameImageViewInterpolated pieceImage = pieces.get(indexer.nextIndex());
			
			
			// A view still in flight is skipped and another index is drawn.
			if (pieceImage.state.get() != 0) {
				spawnNext(pieces, currentAngle);
				return;
			}
			RotatingSprite model = pieceImage.getCurrentModel();
			if (model != null) {
		
				// Each spawn resets the view, places it just above the top edge at the next spawn
				// x, and gives it the ship's current angle.
				pieceImage.reset();
				pieceImage.setY(-pieceImage.getHeight());
				pieceImage.setX(nextBubbleX());
				model.setAngle(currentAngle);
				model.setVisible(true);
			}
			lastAdded = new WeakReference<GameImageViewInterpolated>(pieceImage);
			pieceImage.state.set(1);
	
		}
	
		@Override
		public void onTransitionStart(LoopVisitor view) {

			List<GameImageViewInterpolated> pieces = this.pieces.get();
			if (active && pieces != null) {
	
				int currentAngle = currentAngle();
				spawnNext(pieces, currentAngle);
	
				for (GameImageViewInterpolated pieceImage : pieces) {
					int status = pieceImage.state.get();
					if (status == 1 || status == 2 ) {
						RotatingSprite model = pieceImage.getCurrentModel();
						if (model != null) {
							// A piece that dropped below the screen is hidden, stops spinning and
							// returns to state 0 so spawnNext can reuse it.
							if (isBelowScreen(pieceImage)) {
								model.setVisible(false);
							   	model.setRotatorRunning(false);
							    pieceImage.state.set(0);
							} else {
								// Only state 1 pieces follow ship turns; a tapped bubble keeps the
								// angle advance gave it.
								if (status == 1) {
									if (lastAngle != currentAngle) {
										model.setAngle(currentAngle);
									}
								}
							}
						}
					}
				}
				
				lastAngle = currentAngle;
			}
		}
		
		@Override
		public void onTransitionCancel(
				LoopVisitor view) {
		}
	
	}

	/**
	 * A falling bubble that bursts on its first tap and spins and grows on every tap, restored by
	 * reset when respawned.
	 */
	private class BubbleView extends GameImageViewInterpolated {
		/**
		 * Cleared when the popped frame is shown and set again by showWholeFrame.
		 */
		private boolean canPop = true;
		private int[] popFrames;
		private int tapCount = 0;
		/**
		 * Starting model scale given by addLayer6 and restored in reset.
		 */
		private float scale;
		/**
		 * Burst animation view, created on the first pop and reused afterwards.
		 */
		GameImageViewInterpolated popView;

		public BubbleView(Context context) {
			super(context);
		}

		private int sideAngle() {
			// A bubble whose centre is in the right half gets 220, otherwise 320.
			if(this.getX() + (this.getWidth()/2f) >= GameUtils.longSide/2f) {
				return 220;
			} else {
				return 320;
			}
		}
		
		private float pickAngle(RotatingSprite model) {
			// The first tap uses the side rule; later taps flip: an angle of 220 or less gives
			// 320, anything above gives 220.
			if(tapCount==0) {
				return sideAngle();
			} else {
				if(model.getAngle()<=220.0) {
					return 320f;
				} else {
					return 220f;
				}
			}
		}
		
		/**
		 * showPoppedFrame clears canPop, so a bubble bursts once per fall until reset() shows the
		 * whole frame again.
		 */
		private synchronized void popBubble() {
			if(!canPop)
				return;
			
			soundPlayer.load(getContext(),R.raw.space_bubble_pop_3);
			
			showPoppedFrame();
			
			// The first pop builds popView with a three-frame sprite at frame rate 4; its progress
			// callback posts its removal from the layer, and later pops show and restart the same
			// view.
			if(this.popView==null) {
				popView = new GameImageViewInterpolated(getContext());
				GameUtils.setLayoutAndGetHeight(getResources(), popView, popFrames[0]);
				RotatingSprite model = new RotatingSprite(0,true);
				model.setFrameRate(4);
				model.setBitmapIds(popFrames);
				model.setFrameIds(0,1,2);
				model.setIndex(0);
				gameLoop.addVisitor(popView);
				popView.setModels(model);
				popView.prepareModels();
				model.setActive(true);
				popView.setTransitionListener(new TransitionListenerAdapter() {
					
					@Override
					public void onTransitionStart(LoopVisitor visitor) {
					}

					@Override
					public void onTransitionCancel(LoopVisitor visitor) {
					}

					@Override
					public void onTransitionProgress(LoopVisitor visitor,
							int groupId,GameImageViewInterpolated.FrameInfo frameInfo) {
						super.onTransitionProgress(visitor, groupId,frameInfo);
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								if(SpaceshipPuzzleFragment.this.getActivity() != null) {
									popView.setAlpha(0f);
									dragLayer.removeView(popView);
								}
							}
						});
					}
				});
			} else {
				popView.setAlpha(1f);
				popView.restart();
				popView.getCurrentModel().setActive(true);
			}
			// The burst is centred on the bubble's current centre on every pop.
			FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) popView.getLayoutParams();
			lps.topMargin = (int) (this.getY() + this.getHeight()/2f - popView.getLayoutParams().height / 2f);
			lps.leftMargin = (int) (this.getX() + this.getWidth()/2f - popView.getLayoutParams().width / 2f);
			
			popView.setLayoutParams(lps);	
			dragLayer.addView(popView);
		}
		
		private void playTapSound() {
			// tapCount is read before advance increments it, so the first tap plays object_in_air
			// and the second space_spin_1.
			if(tapCount%2==0) {
				soundPlayer.loadWithCallbackVolume(getContext(),R.raw.object_in_air,null,100.0f);
			} else {
				soundPlayer.loadWithCallbackVolume(getContext(),R.raw.space_spin_1,null,100.0f);
			}
		}	
	
		
		/**
		 * The first tap puts the bubble in state 2 and starts it spinning. Every tap grows the
		 * scale by 6 and swings the angle, and the parity of tapCount alternates the sound.
		 */
		public void advance() {
			RotatingSprite model = getCurrentModel();
			if(model != null) {
				playTapSound();
				if(tapCount==0) {
					state.set(2);
					model.startRotation(RotatingSprite.RotationAnimator.Direction.RIGHT,25f);
					model.setRotatorRunning(true);
				}
				// pickAngle runs before tapCount++, so the first tap uses the side rule: on the
				// right half it gives 220 and grows the scale from 4.8 to 10.8.
				float nextAngle = pickAngle(model);
				tapCount++;
				model.setScaleAndAngle(model.getScale()+6f, nextAngle);
			}
		}
		
		public synchronized void showWholeFrame() {
			RotatingSprite model = getCurrentModel();
			if(model != null) {
				GameUtils.setBackgroundDrawable(this,model.getBitmaps()[0]);
				canPop = true;
			}
		}

		public void setPopFrames(int[] popFrames) {
			this.popFrames = popFrames;
		}

		public synchronized void showPoppedFrame() {
			RotatingSprite model = getCurrentModel();
			if(model != null) {
				GameUtils.setBackgroundDrawable(this,model.getBitmaps()[1]);
				canPop = false;
			}
		}
		
		@Override
		public void reset() {
			super.reset();
			showWholeFrame();
			getCurrentModel().setRotatorRunning(false);
			super.resetTransform();
			setRotation(0);
			tapCount = 0;
			getCurrentModel().setScale(scale);
		}
	}

	/**
	 * Goes through the placed pieces in drop order and removes their touch handling. Per
	 * pieceEnabled each piece is either taken off the layer, its background recycled and its entry
	 * nulled, or given a new model at scale 8 and angle -90 plus an OffscreenRemover and added to
	 * the loop. pieceEnabled has 14 entries, the first 10 true, so movedPieces must hold at most
	 * 14.
	 */
	private void releaseMovedPieces() {
		int size = movedPieces.size();
		for(int i=0;i<size;i++) {
			GameImageViewInterpolated movedPiece = movedPieces.get(i);
			touchHelper.unregister(movedPiece);
			if(!pieceEnabled[i]) {
				dragLayer.removeView(movedPiece);	
				GameUtils.recycleBackground(movedPiece);
				movedPieces.set(i, null);
			} else {
				RotatingSprite model = new RotatingSprite();
				model.setScaleAndAngle(8f, -90.0);
				model.setVisible(true);
				movedPiece.setTransitionListener(new OffscreenRemover(movedPiece,dragLayer,gameLoop));
				movedPiece.setModels(model);
				gameLoop.addVisitor(movedPiece);
			}
		}
	}

	/**
	 * Holds the view, layout and loop through weak references only; once a visible piece is fully
	 * below the screen it hides the model and removes the view from both the layout and the loop.
	 */
	private static class OffscreenRemover extends TransitionListenerAdapter {

		private final WeakReference<GameImageViewInterpolated> viewRef;
		private final WeakReference<FrameLayout> layoutRef;
		private final WeakReference<GameLoop> loopRef;

		OffscreenRemover(GameImageViewInterpolated view,FrameLayout layout,GameLoop loop) {
			viewRef = new WeakReference<GameImageViewInterpolated>(view);
			layoutRef = new WeakReference<FrameLayout>(layout);
			loopRef = new WeakReference<GameLoop>(loop);
		}
		
		private boolean isOffscreen(RotatingSprite model,View view) {
			// Requires the top to be at least one view height below the bottom edge: a 1080 px
			// short side and a 200 px view need y of 1280 or more.
			return model.getVisible() && view.getY() >= GameUtils.shortSide + view.getHeight();
		}
		
		@Override
		public void onTransitionStart(LoopVisitor visitor) {
		
				GameImageViewInterpolated view = viewRef.get();
				if(view!=null) {
					RotatingSprite model = view.getCurrentModel();
					if(model!=null && 
							isOffscreen(model,view)) {
					   	model.setVisible(false);
					   	
						ViewGroup layout = layoutRef.get();
						if(layout!=null)
							layout.removeView(view);
						
						GameLoop loop = loopRef.get();
						if(loop!=null)
							loop.removeVisitor(view);
					}
				}
			
		}

		@Override
		public void onTransitionCancel(LoopVisitor view) {
		
		}
	}

	private void removePieceBackground() {
		// Runs in the intro runnable, after the last piece is placed.
		dragLayer.removeView(pieceBackground);
		GameUtils.recycleBackground(pieceBackground);
	}

	private void showBackground() {
		GameUtils.setScaledBackground(getResources(), dragLayer, R.drawable.iphone_spaceship_background_3);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.puzzle_view, container, false);
		dragLayer = (JakeDragLayer) view.findViewById(R.id.puzzle_layer);
		// Children may draw outside their bounds, so tiles and pieces partly off screen still
		// show; onPause switches clipping back on when the fragment is being removed.
		dragLayer.setClipChildren(false);
		overlayVisible = false;
		soundPlayer = new SoundPlayerThread();
		soundPlayer.start();
		buttonController = new ButtonTouchController();
		
		// MusicPlayer.release runs 520 ms after view creation.
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				MusicPlayer.release();
			}
		}, 520L);
		
		lifecycleTracker = new ResumeStateMachine(this);

		revealIndex = 0;
		nextViewIndex = 6;
		
		// All piece data comes from the PUZZLE_2 sprite set, and the arrays read below must agree
		// in length with it.
		puzzleData =  PuzzleType.PUZZLE_2.getSpriteSet();
		pieceResourceIds = puzzleData.getSmallFrames();
		pieceFrames = puzzleData.getFrames();
		pieceEnabled = new boolean[] { true, true, true, true, true, true, true, true, true, true, 
				false,false,false,false};
		slotSizes = puzzleData.getCenters();
		pieceDrawableIds = puzzleData.getAltFrames();
		slotPositions = puzzleData.getPositions();
		pieceSoundIds = puzzleData.getSounds();
		// One holder per small frame, so this is the number of drops that ends the puzzle.
		pieceTotal = pieceResourceIds.length;
		placedCount = 0;
		pieceSizes = puzzleData.getSizes();
		pieceSlotGroups = puzzleData.getFrameGroups();
		showBackground();
		touchHelper = new GlobalTouchController.TouchPaddingHelper();

		// Must exist before addPieceViews and addPieceHolders register drop targets and drag items
		// with it.
		dragController =  new DragController(getContext());
		dragLayer.setDragController(dragController);
		dragLayer.setNonDragController(touchHelper);
		bubbleFlicker = new BubbleFlicker();
		
		
		// The loop reports back to this fragment through the LoopListener methods, onStep among
		// them.
		gameLoop = GameLoopFactory.create(this,getContext());
		addStarBackground2();
		addStarBackground();
		addOverlay();
		
		// Order sets both drawing and data flow: the tray lies beneath the pieces, slots come
		// before holders so holders draw on top, and addPieceHolders needs pieceViews because it
		// calls revealNextPiece.
		addPieceBackground();
		addPieceViews();
		addPieceHolders();
		addCloseButton();

		// The tray's rectangle becomes the drag controller's drop area.
		FrameLayout.LayoutParams trayParams = (FrameLayout.LayoutParams) pieceBackground.getLayoutParams();
		Rect dragBounds = new Rect(trayParams.leftMargin,trayParams.topMargin,
				trayParams.leftMargin+trayParams.width,trayParams.topMargin+trayParams.height);
		dragController.setDropArea(dragBounds);
		
		backgroundMusic = new BackgroundMusicPlayer(getContext(), R.raw.retrovideogamemushroomboogie,
				R.raw.retrovideogamemushroomboogie);
		// The music is created here but first plays from the intro runnable.
		backgroundMusic.setVolume(0.3f);
		return view;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Full release of the loop, where onPause issues only a soft release when the fragment is
		// being removed.
		gameLoop.handleCommand(LoopCommand.STOP_AND_FULL_RELEASE, lifecycleTracker);

		if(dragLayer!=null) {
			GameUtils.recycleBackground(dragLayer);
		}
		
		if(closeButton!=null) {
			GameUtils.recycleBackground(closeButton);
		}
		
		if(movedPieces!=null) {
			for(View pieceView : movedPieces) {
				GameUtils.recycleBackground(pieceView);
			}
			movedPieces.clear();
			movedPieces = null;
		}
		
		if(pieceHolders!=null) {
			for(DragItem item : pieceHolders) {
				View view = item.getViewReference().get();
				if(view!=null) {
					GameUtils.recycleBackground(view);
				}
			}
			pieceHolders.clear();
			pieceHolders = null;
		}
		
		if (backgroundMusic != null) {
			backgroundMusic.release();
			backgroundMusic = null;
		}

		if (rocketSound != null) {
			rocketSound.release();
			rocketSound = null;
		}
		
		if(pieceBackground!=null) {
			GameUtils.recycleBackground(pieceBackground);
		}
		
		if(happyButton!=null) {
			GameUtils.recycleBackground(happyButton);
		}
		
		// Neither is null-checked, so both rely on onCreateView having run.
		buttonController.release();
		soundPlayer.shutdown();
	}
	
	/**
	 * ResumeStateMachine gets the pause first. If isRemoving() is true, the layer clips to the screen,
	 * pending posts are dropped and the loop is soft-released; otherwise the loop only pauses.
	 */
	@Override
	public void onPause() {
		super.onPause();
		lifecycleTracker.handleState(ResumeStateMachine.ResumeState.pause);
		if(isRemoving()) {
			dragLayer.setClipChildren(true);
			// Clip bounds are applied only when GameUtils.isVideoSupported() is true.
			if(GameUtils.isVideoSupported()) {
				ViewCompat.setClipBounds(dragLayer, new Rect(0, 0, GameUtils.longSide, GameUtils.shortSide));
			}
			// Drops pending posts such as the intro runnable and the tutorial moves, so none of
			// them run after removal starts.
			mainHandler.removeCallbacksAndMessages(null);
			gameLoop.handleCommand(LoopCommand.STOP_AND_SOFT_RELEASE, lifecycleTracker);
		} else {
			gameLoop.handleCommand(LoopCommand.PAUSE, lifecycleTracker);
		}

		// rocketSound exists only after the intro, hence the check; backgroundMusic is created in
		// onCreateView.
		if (rocketSound != null) {
			rocketSound.pause();
		}
		
		backgroundMusic.pause();
	}


	@Override
	public View getContentView() {
		return dragLayer;
	}

	@Override
	public void onResume() {
	    super.onResume();
	    // The restart itself happens in onStateRestored, which this fragment receives as the
	    // ResumeStateMachine listener.
	    lifecycleTracker.handleState(ResumeStateMachine.ResumeState.onresume_running);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onTransitionStart(LoopVisitor visitor) {
		
	}

	@Override
	public void onTransitionReady(LoopVisitor visitor) {
		
	}

	@Override
	public void onTransitionCancel(LoopVisitor visitor) {
		
	}

	@Override
	public void onTransitionPause(LoopVisitor visitor) {
	
	}

	@Override
	public void onTransitionResume(LoopVisitor visitor) {
		
	}

	@Override
	public void onTransitionEnd(LoopVisitor visitor) {
		
	}

	@Override
	public void onTransitionProgress(LoopVisitor visitor,int groupId,GameImageViewInterpolated.FrameInfo frameInfo) {
	
	}

	@Override
	public void onProgress(double progress) {
		 // Only the overlay built by addOverlay is redrawn, under the same audio condition that
		 // created it.
		 if (overlayVisible && !GameUtils.isAudioSupported()) {
			 overlayView.invalidate();
		 }

	}

	@Override
	public void onLoopStopped(GameLoop gameLoop) {
	
	}

	@Override
	public void onResumeLoop(GameLoop gameLoop) {
	
	}

	/**
	 * Turns touches on the happy button and the two screen halves into actions. activeStates
	 * records what is in progress, and a view may fire only if every active state is in that
	 * view's allowed set. The ship turns between three angles by animating its rotation property.
	 */
	private class ButtonTouchController {
		private final int centerAngle = -90;
		/**
		 * Left and right sit 40 degrees either side of the centre, so the ship turns at most one
		 * step each way.
		 */
		private final int leftAngle = -130;
		private final int rightAngle = -50;

		/**
		 * Happy is refused only while LAUGH is active, left while a left turn is animating and
		 * right while a right turn is animating.
		 */
		private final EnumSet<MoveState> happyStates = EnumSet.of(
				MoveState.NONE,MoveState.RIGHT_MOVE,MoveState.LEFT_MOVE);
		
		private final EnumSet<MoveState> leftStates = EnumSet.of(
				MoveState.NONE,MoveState.RIGHT_MOVE,MoveState.LAUGH);
		
		private final EnumSet<MoveState> rightStates = EnumSet.of(
				MoveState.NONE,MoveState.LEFT_MOVE,MoveState.LAUGH);
		
		private final int animDuration = 600;
		/**
		 * NONE is added in the constructor and never removed.
		 */
		private Set<MoveState> activeStates = new HashSet<MoveState>();
		private Animator animator;
		
		private final AtomicBoolean enabled;
		private int currentAngle;
		
		ButtonTouchController() {
			activeStates.add(MoveState.NONE);
			enabled = new AtomicBoolean(false);
			currentAngle = centerAngle;
		}
		
		synchronized void addState(MoveState state) {
			activeStates.add(state);
		}
		
		synchronized boolean statesAllowed(EnumSet<MoveState> allowedStates) {
			// containsAll on the allowed set: with NONE and LEFT_MOVE active, a left tap is
			// refused and a right tap allowed.
			return allowedStates.containsAll(activeStates);
		}
		
		public boolean isEnabled() {
			return enabled.get();
		}
		
		synchronized boolean canTrigger(View view) {
			
			if(view == happyButton) {
				return statesAllowed(happyStates);
			} else if(view == leftTouchArea) {
				return statesAllowed(leftStates);
			} else if(view == rightTouchArea) {
				return statesAllowed(rightStates);
			}
			
			return false;
		}
		
		synchronized void removeState(MoveState state) {
			activeStates.remove(state);
		}
		

		
		public synchronized void onTouch(View view) {
			
			if(!isEnabled()) 
				return;
			
			if(!canTrigger(view))
				return;
			
			if(view == happyButton) {
				addState(MoveState.LAUGH);
				soundPlayer.load(getContext(),R.raw.button_click);
				spaceship.toggleLaugh();
				removeState(MoveState.LAUGH);
			} else if(view==leftTouchArea) {		
				// A left turn is refused while one is running, so a running animator here is a
				// right turn; Animator.cancel calls onAnimationEnd, which clears its RIGHT_MOVE.
				if(animator!=null && animator.isRunning()) {
					animator.cancel();
				}
				
				// From the centre a left tap targets -130 and from the right it targets the
				// centre; at -130 the target stays -130.
				if(currentAngle==centerAngle) {
					currentAngle = leftAngle;
				} else if(currentAngle==rightAngle) {
					currentAngle = centerAngle;
				} 
				addState(MoveState.LEFT_MOVE);
				// ofFloat with a single value animates from the current rotation, so a cancelled
				// turn continues from wherever it stopped.
				animator = ObjectAnimator.ofFloat(spaceship, "rotation",(float)currentAngle);
				// Every turn lasts 600 ms at linear speed, however far it has to go.
				animator.setDuration(animDuration);
				animator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						removeState(MoveState.LEFT_MOVE);
					}
				});
				animator.setInterpolator(new LinearInterpolator());
				animator.start();
				
			} else if(view==rightTouchArea) {
				if(animator!=null && animator.isRunning()) {
					animator.cancel();
				}
				
				
				// Mirror of the left case: centre goes to -50, left returns to centre, and -50
				// stays.
				if(currentAngle==centerAngle) {
					currentAngle = rightAngle;
				} else if(currentAngle==leftAngle) {
					currentAngle = centerAngle;
				} 
				
				addState(MoveState.RIGHT_MOVE);
				animator = ObjectAnimator.ofFloat(spaceship, "rotation",(float)currentAngle);
				animator.setDuration(animDuration);
				animator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						removeState(MoveState.RIGHT_MOVE);
					}
					
			    });
				animator.setInterpolator(new LinearInterpolator());
				animator.start();
				
			}
			
		}

		/**
		 * Stays false until the intro runnable enables it, so earlier touches are ignored.
		 */
		public synchronized void setEnabled(boolean enabled) {
			this.enabled.set(enabled);
		}
		
		public synchronized void release() {
			
		}
	}

	/**
	 * Splits the screen into left and right halves, each forwarding touches to buttonController as
	 * a turn request. They are added after the ship, so they lie above it and beneath layer 6.
	 */
	private void addTouchAreas() {
		leftTouchArea = new View(getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(GameUtils.longSide / 2, GameUtils.shortSide,Gravity.TOP | Gravity.START);
		params.leftMargin = 0;
	    params.topMargin = 0;
	    leftTouchArea.setLayoutParams(params);
	    leftTouchArea.setOnTouchListener(new DragTouchListener() {
			@Override
			public void onTouched(View view, float x,float y) {
				buttonController.onTouch(leftTouchArea);
			}
	    });
	    dragLayer.addView(leftTouchArea);
	    touchHelper.register(leftTouchArea, touchOverlay, true);
	    
	    rightTouchArea = new View(getContext());
	    FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(GameUtils.longSide / 2, GameUtils.shortSide,Gravity.TOP | Gravity.START);
		params2.leftMargin =GameUtils.longSide / 2;
	    params2.topMargin = 0;
	    rightTouchArea.setLayoutParams(params2);
	    rightTouchArea.setOnTouchListener(new DragTouchListener() {
			@Override
			public void onTouched(View view, float x,float y) {
				buttonController.onTouch(rightTouchArea);
			}
	    });
	    dragLayer.addView(rightTouchArea);
	    touchHelper.register(rightTouchArea, touchOverlay, true);
	}
	
	/**
	 * The same four-tile scroller with stars_0 and a smaller scale. onCreateView calls it before
	 * addStarBackground, so these tiles are drawn beneath A to D.
	 */
	private void addStarBackground2() {
		final int backWidth =GameUtils.roundScaleLong(2217.2f);
		final int backHeight = GameUtils.computeScaledHeight(backWidth,2217.2f,1280f);
		RotatingSprite starModel = new RotatingSprite(0,true);
		starModel.setFrameIds(0);
		starModel.setBitmapIds(R.drawable.iphone_spaceship_background_stars_0);
		starModel.setScaleAndAngle(4.0f,baseAngle);
		
		backgroundLayerE = new GameImageViewInterpolated(getContext());
		backgroundLayerE.setLayoutParams(new FrameLayout.LayoutParams(backWidth,backHeight,Gravity.TOP | Gravity.START));
		backgroundLayerE.setModels(starModel);
		backgroundLayerE.prepareModels();

		backgroundLayerF = new GameImageViewInterpolated(getContext());
		backgroundLayerF.setLayoutParams(new FrameLayout.LayoutParams(backWidth,backHeight,Gravity.TOP | Gravity.START));
		backgroundLayerF.setModels(starModel.clone());
		backgroundLayerF.prepareModels();

		backgroundLayerG = new GameImageViewInterpolated(getContext());
		backgroundLayerG.setLayoutParams(new FrameLayout.LayoutParams(backWidth,backHeight,Gravity.TOP | Gravity.START));
		backgroundLayerG.setModels(starModel.clone());
		backgroundLayerG.prepareModels();

		backgroundLayerH = new GameImageViewInterpolated(getContext());
		backgroundLayerH.setLayoutParams(new FrameLayout.LayoutParams(backWidth,backHeight,Gravity.TOP | Gravity.START));
		backgroundLayerH.setModels(starModel.clone());
		backgroundLayerH.prepareModels();


		backgroundLayerE.setTransitionListener(new TransitionListenerAdapter() {
			int lastAngle = baseAngle;

			// moves a layer that left the screen back above its partner layer
			private void wrapLayer(GameImageViewInterpolated displayLayer,GameImageViewInterpolated positionLayer) {
				RotatingSprite displayModel = displayLayer.getCurrentModel();
				if(displayModel!=null) {
					displayModel.setVisible(false);
					displayLayer.setX(displayLayer.startX);
					displayLayer.setY(positionLayer.getY()-displayLayer.getHeight());
					displayLayer.reset();
					displayModel.setVisible(true);
				}
			}
			
			
			@Override
			public void onTransitionStart(LoopVisitor view) {
				// Same wrap as in addStarBackground, with E paired with G and F with H.
				if(backgroundLayerE.getY()>=GameUtils.shortSide) {
					wrapLayer(backgroundLayerE,backgroundLayerG);
				}
				
				if(backgroundLayerG.getY()>=GameUtils.shortSide) {
					wrapLayer(backgroundLayerG,backgroundLayerE);
				}
				
				if(backgroundLayerF.getY()>=GameUtils.shortSide) {
					wrapLayer(backgroundLayerF,backgroundLayerH);
				}
				
				if(backgroundLayerH.getY()>=GameUtils.shortSide) {
					wrapLayer(backgroundLayerH,backgroundLayerF);
				}
				
				int currentAngle = currentAngle();
				if (lastAngle != currentAngle) {
					backgroundLayerE.getCurrentModel().setAngle(currentAngle);
					backgroundLayerF.getCurrentModel().setAngle(currentAngle);
					backgroundLayerG.getCurrentModel().setAngle(currentAngle);
					backgroundLayerH.getCurrentModel().setAngle(currentAngle);
					lastAngle = currentAngle;
				}
			}

			@Override
			public void onTransitionCancel(LoopVisitor view) {
			}

		});
		
		backgroundLayerE.startX = GameUtils.longSide / 2 - backgroundLayerE.getLayoutParams().width; 
		backgroundLayerE.startY = 0f;
		
		backgroundLayerF.startX = GameUtils.longSide / 2;
		backgroundLayerF.startY = 0f;
		
		backgroundLayerG.startX = GameUtils.longSide / 2 - backgroundLayerG.getLayoutParams().width; 
		backgroundLayerG.startY = -backgroundLayerG.getLayoutParams().height;
		
		backgroundLayerH.startX = GameUtils.longSide / 2; 
		backgroundLayerH.startY = -backgroundLayerH.getLayoutParams().height;
		
		dragLayer.addView(backgroundLayerE);
		dragLayer.addView(backgroundLayerF);
		dragLayer.addView(backgroundLayerG);
		dragLayer.addView(backgroundLayerH);
		
		backgroundLayerE.setX(backgroundLayerE.startX);
		backgroundLayerE.setY(backgroundLayerE.startY);
		
		backgroundLayerF.setX(backgroundLayerF.startX);
		backgroundLayerF.setY(backgroundLayerF.startY);
		
		backgroundLayerG.setX(backgroundLayerG.startX);
		backgroundLayerG.setY(backgroundLayerG.startY);
		
		backgroundLayerH.setX(backgroundLayerH.startX);
		backgroundLayerH.setY(backgroundLayerH.startY);
	}

	/**
	 * Tutorial hint run from onStep while tutorialEnabled holds: it repeatedly shakes the first
	 * holder and tints its slot. frameCounter on a fresh sprite serves as the phase: 3 waits, 1
	 * rests at the origin and 2 is shifted.
	 */
	private class BubbleFlicker {
		
		private final int flickColor = 0x55000000;
		private float originX = 0;
		private float originY = 0;
		/**
		 * The shift is 10 design units down and 10 to the left.
		 */
		private float flickY = GameUtils.scaleByShortSide(10);
		private float flickX = -GameUtils.scaleByLongSideInt(10);
		private boolean first = true;
		private int flickCount = 0;
		private int waitTicks = 0;
		private int frameTicks = 0;
		/**
		 * Read once from PurchaseSettings; dismiss clears it and the stored setting together.
		 */
		AtomicBoolean tutorialEnabled = new AtomicBoolean(PurchaseSettings.isTutorialEnabled(getContext()));
	
		private BubbleFlicker() {
			
		}
		
		
		synchronized void dismiss() {
			// getAndSet lets only the first pickup save the setting and clear the slot tint.
			if(tutorialEnabled.getAndSet(false)) {
				PurchaseSettings.setTutorial(getContext(), false);
				View holderView = pieceHolders.get(0).getViewReference().get();
				if(holderView!=null) {
					GameUtils.clearColorFilter(pieceViews.get(0));
				}
			}
		}
		
		// shakes the first piece and tints its slot until the player picks it up
		synchronized void step() {
			DragItem firstHolder = pieceHolders.get(0);
			View view = firstHolder.getViewReference().get();
			if(tutorialEnabled.get() && view!=null) {
				GameImageViewInterpolated gameView = (GameImageViewInterpolated) view;
	
				
				RotatingSprite sprite = gameView.getCurrentModel();
				// The first step replaces holder 0's model with a fresh sprite in the wait phase
				// and records the holder's resting position on the main thread.
				if(first) {
					first = false;
					sprite = new RotatingSprite();
					sprite.frameCounter.set(3);
					gameView.setModels(sprite);
					sprite.setVisible(false);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if(getActivity() != null) {
								originY  = gameView.getY();
								originX = gameView.getX();
							}
						}
					});
				} else if(flickCount == 8) {
					waitTicks = 0;
					flickCount = 0;
					sprite.frameCounter.set(3);
				} else if(sprite.frameCounter.get() == 3) {
					// After 91 waiting steps, waitTicks 0 to 90, the shake phase begins.
					if(waitTicks == 90) {
						sprite.frameCounter.set(1);
						frameTicks = 0;
						flickCount = 0;
					}
					waitTicks++;
				} else {
					
					// A toggle happens on every 12th step, at frameTicks 0, 12 and so on up to 84,
					// giving 8 toggles before the count check resets to waiting.
					if(frameTicks%12 == 0) {
						if(sprite.frameCounter.get() == 1) {
							sprite.frameCounter.set(2);
							// View changes are posted to mainHandler and skipped once the fragment
							// has no activity.
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									if(getActivity() != null) {
										GameUtils.tintView(pieceViews.get(0), flickColor);
										gameView.setX(originX+flickX);
										gameView.setY(originY+flickY);
									}
								}
							});
						
						} else {
							sprite.frameCounter.set(1);
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									if(getActivity() != null) {
										GameUtils.clearColorFilter(pieceViews.get(0));
										gameView.setX(originX);
										gameView.setY(originY);
									}
								}
							});
						}
						flickCount++;
						frameTicks++;
					} else {
						frameTicks++;
					}
				}
			}
		}
	}

	@Override
	public void onStep() {
		if(spaceship!=null) {
			float currentRotation = spaceship.getRotation();
			if(lastRotation!=currentRotation) {
				lastRotation = currentRotation;
			}
		}
		
		// Ticks the tutorial on every loop step; step does nothing once the tutorial is dismissed
		// or the first holder's view is gone.
		bubbleFlicker.step();
	}

	@Override
	public void onPieceDragStart(DragItem dragItem) {
		
	}

	@Override
	public void onPieceHover(DragItem dragItem, DropInfo dropInfo) {
		
	}

	@Override
	public void onPieceHoverEnd(DragItem dragItem, DropInfo dropInfo) {
		
	}
	
	@Override
	public void onPiecePickedUp(DragItem dragItem) {
		View view = dragItem.getViewReference().get();
		if(view!=null) {
			// The first pickup ends the tutorial for good.
			bubbleFlicker.dismiss();
			soundPlayer.load(getContext(),R.raw.pickup_1);
			float scaleX = dragItem.getScaleX();
			float scaleY = dragItem.getScaleY();
			// Grows the piece to the scale stored in addPieceHolders over 200 ms.
			view.animate().scaleX(scaleX).scaleY(scaleY).setDuration(200).start();
		}
	}

	@Override
	public void onPieceDropped(DragItem dragItem, DropInfo dropInfo) {
		// The holder cannot be dragged again, so each holder counts once toward placedCount.
		dragItem.setDraggable(false);
		placedCount++;
		final int soundId = pieceSoundIds[dropInfo.index];
		ImageView slotView = pieceViews.get(dropInfo.index);
		// The slot image is hidden and a piece view with the finished frame takes its place at
		// exactly the drop bounds.
		slotView.setAlpha(0f);
		GameImageViewInterpolated newPiece = new GameImageViewInterpolated(getContext());
		GameUtils.setBackgroundDrawable(newPiece,GameUtils.getCachedDrawable(getResources(), pieceFrames[dropInfo.index]));

		FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(dropInfo.bounds.width(),dropInfo.bounds.height(), Gravity.TOP | Gravity.START);
		
		newPiece.setX(dropInfo.bounds.left);
		newPiece.setY(dropInfo.bounds.top);

		newPiece.setLayoutParams(lps);
		dragLayer.addView(newPiece, nextViewIndex++);
		if(movedPieces == null) {
			movedPieces = new ArrayList<GameImageViewInterpolated>();
		}
		movedPieces.add(newPiece);
	    // Tapping a placed piece replays its slot sound unless that id is -1 or the fragment has
	    // lost its activity.
	    newPiece.setOnTouchListener(new DragTouchListener() {
			@Override
			public void onTouched(View view, float x,float y) {
				if(getActivity() != null && soundId!=-1) 
					soundPlayer.load(getContext(),soundId);
			}
	    });
	    
	    if(!GameUtils.isAudioSupported()) {
			newPiece.setTag(R.integer.USE_VIEWHELPER_COORDS,new Object());
		}
			
	    touchHelper.register(newPiece, touchOverlay, true);

	    if(soundId != -1)
	    	soundPlayer.load(getContext(), soundId);
		// On the last drop touches go off until the intro runnable turns them back on. With 4
		// holders, revealNextPiece runs at the start and after drops 1 to 3, and drop 4 starts the
		// intro, so revealIndex never passes the last holder.
		if(placedCount==pieceTotal) {
			setTouchEnabled(false);
			soundPlayer.load(getContext(), R.raw.piece_jihaa_2);
			startIntroSequence();
		} else {
			revealNextPiece();
		}
	}
	
	private void setTouchEnabled(boolean enabled) {
		touchHelper.setTouchEnabled(touchOverlay, enabled);
	}
	/**
	 * Shows the holder at revealIndex and makes it draggable, shows every slot in its group, then
	 * advances revealIndex.
	 */
	private void revealNextPiece() {
		DragItem item = pieceHolders.get(revealIndex);
		View pieceHolder = item.getViewReference().get();
		if(pieceHolder!=null) {
			pieceHolder.setAlpha(1f);
			item.setDraggable(true);
		}
		int[] slotIds = pieceSlotGroups[revealIndex];
		for(int slotId : slotIds) {
			ImageView slotView = pieceViews.get(slotId);
			slotView.setAlpha(1f);
		}
	
		revealIndex++;
	}
	/**
	 * Called from the intro runnable: makes all eight tile models visible and adds the tiles to
	 * the loop, which they were not part of before.
	 */
	private void enableModels() {
		backgroundLayerE.getCurrentModel().setVisible(true);
		backgroundLayerF.getCurrentModel().setVisible(true);
		backgroundLayerG.getCurrentModel().setVisible(true);
		backgroundLayerH.getCurrentModel().setVisible(true);
		
		backgroundLayerA.getCurrentModel().setVisible(true);
		backgroundLayerB.getCurrentModel().setVisible(true);
		backgroundLayerC.getCurrentModel().setVisible(true);
		backgroundLayerD.getCurrentModel().setVisible(true);
		
		gameLoop.addVisitor(backgroundLayerA);
		gameLoop.addVisitor(backgroundLayerB);
		gameLoop.addVisitor(backgroundLayerC);
		gameLoop.addVisitor(backgroundLayerD);
		
		gameLoop.addVisitor(backgroundLayerE);
		gameLoop.addVisitor(backgroundLayerF);
		gameLoop.addVisitor(backgroundLayerG);
		gameLoop.addVisitor(backgroundLayerH);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Focus changes go to the tracker just like the lifecycle calls.
		lifecycleTracker.handleState(hasWindowFocus? ResumeStateMachine.ResumeState.onWindowFocusChangedFocused : ResumeStateMachine.ResumeState.onWindowFocusChangedNotFocused);
	}

	@Override
	public void onStateRestored() {
		// Restarts the loop and the sounds that onPause paused.
		gameLoop.handleCommand(LoopCommand.START, lifecycleTracker);
		backgroundMusic.resume();
		if(rocketSound!=null) {
			rocketSound.resume();
		}
	}

	/**
	 * NONE stays in activeStates permanently; the others mark a laugh or a turn in progress.
	 */
	private enum MoveState {
		NONE,LAUGH,LEFT_MOVE,RIGHT_MOVE
	}

}
