/*
 * Work is split between a render-thread tick and a UI-thread update, which share frame counters
 * and motion totals under one lock. The model array is replaced whole rather than edited, so
 * readers take a snapshot without locking. Setting or rewinding a model resets the counters and
 * the motion origin, and showFrame swaps the background only when the chosen bitmap changes.
 * Callers set models, load bitmaps with prepareModels, and add the view to the game loop so the
 * sequence advances.
 */
package com.calnedor.puzzlemagicfree;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.engine.LoopVisitor;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A sprite view driven by the game loop. Its current RotatingSprite model is shown as the view's
 * background. onTick (30 Hz, render thread) steps the model's frame sequence every frameRate
 * ticks after its start delay, and moves the view by the model's offsets while the model is
 * visible; onProgress (UI thread) shows the frame and places the view between two ticks.
 * The transition listener hears onTransitionStart and onTransitionCancel on every UI update, and
 * onTransitionProgress(groupId, ANIMATION) once per activation when the sequence has played
 * through; a looping model then starts over, any other stays on its last frame.
 */
public class GameImageViewInterpolated extends FrameLayout implements LoopVisitor {
	public enum FrameInfo {
		ANIMATION, FRAME
	}

	/** A state number owned by the caller; this view never changes it. */
	public final AtomicInteger state = new AtomicInteger(0);
	/** An origin remembered by the caller; this view never changes it. */
	public float startX;
	public float startY;

	/**
	 * Replaced as a whole array, never edited in place here, so another thread reading it sees one
	 * consistent set.
	 */
	private volatile RotatingSprite[] models = new RotatingSprite[0];
	/**
	 * May point past the array, for example 0 while it is empty; getCurrentModel then returns null
	 * and updates do nothing.
	 */
	private volatile int currentIndex;
	private TransitionListener transitionListener;

	/**
	 * Guards the counters and motion fields below, which onTick and onProgress both touch.
	 */
	private final Object lock = new Object();
	private int tickCount;
	/**
	 * -1 means the start delay has not been worked out for this activation; the first active tick
	 * computes it.
	 */
	private int delayTicks = -1;
	/**
	 * The model's active flag at the last tick; a change from false to true marks a new
	 * activation.
	 */
	private boolean wasActive;
	/**
	 * Set when the sequence passes its end, so the end is reported once per activation.
	 */
	private boolean finished;
	/**
	 * Motion summed over whole ticks since the origin was taken.
	 */
	private float travelX;
	private float travelY;
	/**
	 * False until an update records the view's position as the origin; clearing it makes the next
	 * visible update take it again.
	 */
	private boolean originSet;
	private float originX;
	private float originY;
	/**
	 * The drawable last set as background, kept so the same one isn't set on every update.
	 */
	private BitmapDrawable shownFrame;

	public GameImageViewInterpolated(Context context) {
		super(context);
	}

	public GameImageViewInterpolated(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setModels(RotatingSprite... models) {
		this.models = models;
		// Index 0 becomes current and is rewound, so the first model shows its first frame.
		setCurrentModelInUse(0);
	}

	public void addModel(RotatingSprite model) {
		// Builds a new array rather than growing the old one, so a concurrent reader never sees a
		// half-filled array; the added model becomes current.
		RotatingSprite[] old = models;
		RotatingSprite[] grown = new RotatingSprite[old.length + 1];
		System.arraycopy(old, 0, grown, 0, old.length);
		grown[old.length] = model;
		models = grown;
		setCurrentModelInUse(old.length);
	}

	public RotatingSprite[] getModels() {
		return models;
	}

	public RotatingSprite getCurrentModel() {
		RotatingSprite[] current = models;
		// Reads the array once, so the bounds check and the access use the same snapshot.
		return currentIndex < current.length ? current[currentIndex] : null;
	}

	public int getCurrentModelIndexInUse() {
		return currentIndex;
	}

	/**
	 * Makes models[index] current and rewinds it to its first frame.
	 */
	public void setCurrentModelInUse(int index) {
		synchronized (lock) {
			currentIndex = index;
			rewindLocked();
		}
		// The background is set outside the lock.
		showFrame();
	}

	public void setTransitionListener(TransitionListener listener) {
		this.transitionListener = listener;
	}

	/**
	 * Loads the bitmaps of every model and shows the current model's frame.
	 */
	public void prepareModels() {
		// Until the bitmaps are loaded, showFrame finds no drawable and returns early.
		for (RotatingSprite model : models) {
			model.loadBitmaps(getResources());
		}
		showFrame();
	}

	/** Rewinds the current model to the first entry of its sequence. */
	public void rewind() {
		synchronized (lock) {
			rewindLocked();
		}
		showFrame();
	}

	/**
	 * Rewinds and restarts the current model; the view's position at the next update becomes the
	 * origin of its motion.
	 */
	public void restart() {
		// The view's counters are rewound first, then the model's own restart.
		rewind();
		RotatingSprite model = getCurrentModel();
		if (model != null) {
			model.restart();
		}
	}

	/**
	 * Clears the motion only (the frames stay): the view's position at the next update becomes
	 * the origin of its motion, so a caller may move the view with setX/setY first.
	 */
	public void reset() {
		synchronized (lock) {
			originSet = false;
			travelX = 0;
			travelY = 0;
		}
	}

	/** Lets the current model's rotator take the view's rotation afresh at its next step. */
	public void resetTransform() {
		RotatingSprite model = getCurrentModel();
		if (model != null) {
			model.resetRotation();
		}
	}

	/** Stops the current model's frames where they are. */
	public void pauseAnimation() {
		RotatingSprite model = getCurrentModel();
		if (model != null) {
			model.setActive(false);
		}
	}

	/** Hook: the current model has played its sequence through. */
	protected void onModelFinished(RotatingSprite model, FrameInfo info) {
	}

	/**
	 * The caller must hold lock. Taking wasActive from the model means a model that is already
	 * running is not seen as newly activated on the next tick.
	 */
	private void rewindLocked() {
		RotatingSprite model = getCurrentModel();
		if (model != null) {
			model.setFrameIndex(0);
			wasActive = model.getActive();
		}
		tickCount = 0;
		delayTicks = -1;
		finished = false;
		originSet = false;
		travelX = 0;
		travelY = 0;
	}

	@Override
	public void onTick(float interval) {
		RotatingSprite model = getCurrentModel();
		if (model == null) {
			return;
		}
		boolean ended = false;
		synchronized (lock) {
			int[] frameIds = model.getFrameIds();
			boolean active = model.getActive();
			// On a new activation the end may be reported again and the start delay is recomputed.
			if (active && !wasActive) {
				finished = false;
				delayTicks = -1;
			}
			wasActive = active;
			if (active && frameIds != null && frameIds.length > 0) {
				if (delayTicks < 0) {
					// Ticks are about 33.3 ms apart, so a 500 ms start delay gives 15 ticks of
					// waiting.
					delayTicks = (int) (model.getStartDelay() / (1000.0 / 30));
				}
				if (delayTicks > 0) {
					delayTicks--;
				} else if (++tickCount >= Math.max(1, model.getFrameRate())) {
					tickCount = 0;
					int position = Math.max(0, model.getFrameIndex()) + 1;
					// With six frame ids at index 5, position 6 passes the end: the end is
					// reported once, and the model wraps to 0 if looping or stays on 5.
					if (position >= frameIds.length) {
						ended = !finished;
						finished = true;
						position = model.getLooping() ? 0 : frameIds.length - 1;
					}
					model.setFrameIndex(position);
				}
			}
			// Motion accrues only while the model is visible, scaled by the tick interval.
			if (model.getVisible()) {
				travelX += model.getOffsetX() * interval;
				travelY += model.getOffsetY() * interval;
			}
		}
		// The rotator runs outside the lock.
		if (model.isRotating()) {
			model.getRotator().advance(this, interval);
		}
		// The hook and listener run after the lock is released; groupId tells the listener which
		// model ended, such as group 11 or 13 in the skate scene.
		if (ended) {
			onModelFinished(model, FrameInfo.ANIMATION);
			// Read once into a local, so a listener replaced meanwhile cannot turn null between
			// the check and the call.
			TransitionListener listener = transitionListener;
			if (listener != null) {
				listener.onTransitionProgress(this, model.groupId, FrameInfo.ANIMATION);
			}
		}
	}

	@Override
	public void onProgress(double progress) {
		RotatingSprite model = getCurrentModel();
		if (model == null) {
			return;
		}
		showFrame();
		if (model.getVisible()) {
			float x;
			float y;
			synchronized (lock) {
				// The first visible update after a reset takes the view's current position as its
				// origin, so a caller's setX/setY before it is kept.
				if (!originSet) {
					originSet = true;
					originX = getX();
					originY = getY();
					travelX = 0;
					travelY = 0;
				}
				// Places the view partway to the next tick: origin 100, travel 40, offsetX 20 and
				// progress 0.5 give x = 150.
				x = originX + travelX + (float) (model.getOffsetX() * progress);
				y = originY + travelY + (float) (model.getOffsetY() * progress);
			}
			setX(x);
			setY(y);
		} else {
			synchronized (lock) {
				// While hidden, the origin is dropped, so the view resumes from wherever it stands
				// when shown again.
				originSet = false;
			}
		}
		if (model.getRotator() != null) {
			model.getRotator().applyRotation(this, progress);
		}
		TransitionListener listener = transitionListener;
		if (listener != null) {
			// Both calls are made on every update, not just at a transition.
			listener.onTransitionStart(this);
			listener.onTransitionCancel(this);
		}
	}

	private void showFrame() {
		RotatingSprite model = getCurrentModel();
		if (model == null) {
			return;
		}
		BitmapDrawable[] bitmaps = model.getBitmaps();
		int[] frameIds = model.getFrameIds();
		if (bitmaps == null || frameIds == null || frameIds.length == 0) {
			return;
		}
		// Clamps a stale or negative frame index into the sequence: -1 reads entry 0, and 9 of six
		// reads entry 5.
		int position = Math.min(Math.max(0, model.getFrameIndex()), frameIds.length - 1);
		int bitmap = frameIds[position];
		// An out-of-range or unloaded bitmap id leaves the background as it is.
		if (bitmap >= 0 && bitmap < bitmaps.length && bitmaps[bitmap] != null
				&& bitmaps[bitmap] != shownFrame) {
			shownFrame = bitmaps[bitmap];
			GameUtils.setBackgroundDrawable(this, shownFrame);
		}
	}

	@Override
	public void onPause() {
		TransitionListener listener = transitionListener;
		if (listener != null) {
			listener.onTransitionPause(this);
		}
	}

	@Override
	public void onResume() {
		TransitionListener listener = transitionListener;
		if (listener != null) {
			listener.onTransitionResume(this);
		}
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onAttach() {
	}

	/** Frees the models' bitmaps except the one shown. */
	@Override
	public void onRelease() {
		for (RotatingSprite model : models) {
			model.recycleBitmaps(this);
		}
	}
}
