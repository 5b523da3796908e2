/*
 * Holds the state of an animated sprite: bitmap and frame resource ids, frame timing, offsets
 * derived from scale and angle, step progress, and many counters and flags. Bitmaps are loaded
 * through GameUtils under bitmapLock and recycled under the same lock. Once either recycle path
 * has run, later loads are blocked. setDuration and setAnchor derive totalSteps and stepSize,
 * advance counts steps, and isDone compares the two. A nested RotationAnimator shifts a pair of
 * angles by a signed step and blends them onto a View.
 */
package com.calnedor.puzzlemagicfree;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A sprite consisting of several sub sprites drawn one after another to give
 * the illusion of animation.
 */
class RotatingSprite {
	int groupId;
	
	int layer;

	/**
	 * The rotator handles animated rotation
	 */
	static class RotationAnimator {
		/**
		 * LEFT makes rotateLeft store the step negated and RIGHT stores it unchanged, so the sign
		 * of step alone carries the direction into advance.
		 */
		public enum Direction {
			LEFT, RIGHT;
		};

		/**
		 * The current target angle. advance moves the old target into endAngle and adds step here,
		 * and applyRotation blends from endAngle toward it.
		 */
		protected float startAngle;
		private float endAngle;
		private float step = 0.0f;
		private boolean running = false;
		private boolean needsCapture = true;
		private Direction direction = Direction.LEFT;
		/**
		 * Counts advance calls that applyRotation has not yet used. applyRotation does nothing
		 * while it is zero, and reset clears it.
		 */
		private AtomicInteger remainingSteps = new AtomicInteger(0);

		public RotationAnimator() {
		}

		/**
		 * Reads the view's rotation only on the first call after construction or reset. Later
		 * advances then build on the stored angles rather than on a rotation the view shows
		 * mid-animation.
		 */
		synchronized public void captureStart(View sprite) {
			if (needsCapture) {
				startAngle = sprite.getRotation();
				endAngle = startAngle;
				needsCapture = false;
			}
		}

		/**
		 * Not synchronized. A fraction of 1 yields startAngle, the new target, and 0 yields
		 * endAngle. Example: with endAngle 0, startAngle 90 and fraction 0.25, the result is 22.5.
		 * Each call uses up one pending step.
		 */
		public void applyRotation(View sprite, double fraction) {
			if (getRunning() && remainingSteps.get() > 0) {
				sprite.setRotation((float) (startAngle * fraction + endAngle
						* (1 - fraction)));
				remainingSteps.decrementAndGet();
			}
		}

		/**
		 * Leaves the angles and the step as they are, but makes the next advance read the view's
		 * rotation again.
		 */
		synchronized public void reset() {
			remainingSteps.set(0);
			this.needsCapture = true;
		}

		synchronized public void rotateLeft(float step) {
			direction = Direction.LEFT;
			this.step = -step;
		}

		synchronized public void rotateRight(float step) {
			direction = Direction.RIGHT;
			this.step = step;
		}

		public void rotate(Direction direction, float step) {
			if (direction == Direction.LEFT) {
				rotateLeft(step);
			} else {
				rotateRight(step);
			}
		}

		synchronized public void setRunning(boolean running) {
			this.running = running;
		}

		synchronized public boolean getRunning() {
			return running;
		}

		/**
		 * Example: the view is at 0 and rotateLeft(15) has set step to -15. The first call gives
		 * endAngle 0 and startAngle -15, and a second call gives endAngle -15 and startAngle -30.
		 */
		public synchronized void advance(View sprite, double fraction) {
			if (running) {
				captureStart(sprite);
				endAngle = startAngle;
				startAngle = endAngle + step;
				remainingSteps.incrementAndGet();
			}
		}
	}

	boolean isFirstFrame;

	double fraction;

	public int lastSprite;

	// float scale
	private float scale = 0f;

	// float position
	private float offsetX;
	private float offsetY;

	private double angle = 0;

	private boolean active = false;

	private boolean frozen = false;
	int totalFrames;
	private boolean visible = false;
	private boolean reflectHoriz = true;
	private boolean marked = false;
	private boolean enabled = true;

	private int repeatCount = 0;

	private int speed = 1;

	private boolean paused = false;

	private boolean looping = true;

	private boolean animating = true;

	public int doneCounter;

	boolean isDone;
	
	AtomicInteger frameCounter;

	public AtomicInteger cycleCounter;
	
	int actionStep;
	double actionTime;
	double reportedFraction;
	double sampledFraction;
	
	private float stepSize;

	private float anchorX;

	float velocity;

	boolean locked;

	private float anchorY;

	private RotationAnimator rotator;

	// float pivot point
	private float pivotX;
	// float pivot point
	private float pivotY;

	private int duration;

	int dragCounter;
	double elapsed;
	AtomicInteger sampleCounter;
	AtomicInteger syncCounter;
	public AtomicInteger handledCount;
	double positionX;
	double positionY;
	public int holdCount;
	public int dragCount;
	public int tapCount;
	public int missCount;
	long startTime;
	public int lastIndex;
	public int lastHit;
	private int lockedIndex;

	AtomicBoolean running;
	boolean ready;

	// int index
	private int index;

	private int frameIndex;

	// int index
	private int endIndex;

	// resource ids of the bitmaps
	private int[] bitmapResourceIds;

	// loaded bitmaps
	private BitmapDrawable[] bitmaps;

	// frame indexes
	private int[] spriteIndexes;

	/**
	 * The number of 1/30-second ticks per frame. setFrameRate and setFrameTime keep it in step
	 * with frameMs.
	 */
	private int frameRate;

	// milliseconds before the first frame step after each activation
	private int startDelay;

	private double frameMs = 30.0;

	private boolean loaded = false;

	private boolean bitmapsLoaded = false;

	/**
	 * Fixed at construction. It picks GameUtils.loadCachedDrawable or getCachedDrawable for each
	 * id.
	 */
	private final boolean useHighResBitmaps;

	/**
	 * Guards bitmap loading, recycling and activityPaused. It is separate from the object monitor
	 * that the synchronized getters and setters use.
	 */
	private final Object bitmapLock = new Object();

	/**
	 * Only the two recycle paths set it and nothing in this class clears it, so afterwards
	 * loadBitmaps does nothing on this instance.
	 */
	private boolean activityPaused = false;

	/**
	 * Requires both id arrays to be set, since both are cloned. The copy keeps group, bitmap mode,
	 * timing, layer, anchors, scale, angle, cycle counter and loaded flag. Its bitmaps, rotator
	 * and other counters start fresh, so loadBitmaps must still be called on it.
	 */
	@Override
	public RotatingSprite clone() {
		RotatingSprite result = new RotatingSprite(groupId, useHighResBitmaps);

		result.setBitmapIds(bitmapResourceIds.clone());

		result.setFrameIds(spriteIndexes.clone());
		result.setFrameRate(getFrameRate());
		result.setTotalFrames(getTotalFrames());
		result.setRepeatCount(getRepeatCount());
		result.setLayer(getLayer());

		result.setAnchor(getAnchorX(), getAnchorY());
		result.setScaleAndAngle(getScale(), getAngle());
		result.cycleCounter.set(cycleCounter.get());
		result.setLoaded(getLoaded());
		return result;
	}

	public RotatingSprite() {
		this(-1, false);
	}

	/**
	 * initFields must run before resetState, because resetState writes to sampleCounter and
	 * running, which initFields creates. cycleCounter starts at -1.
	 */
	public RotatingSprite(int groupId, boolean useHighResBitmaps) {
		this.groupId = groupId;
		this.useHighResBitmaps = useHighResBitmaps;
		initFields();
		resetState();
		cycleCounter = new AtomicInteger(-1);
	}

	/**
	 * The caller holds bitmapLock. This builds a new array with one slot per resource id, in the
	 * same order.
	 */
	private void loadBitmapsLocked(Resources res) {
		bitmaps = new BitmapDrawable[bitmapResourceIds.length];

		int count = 0;
		for (int id : bitmapResourceIds) {
			if (useHighResBitmaps) {
				bitmaps[count] = GameUtils.loadCachedDrawable(res, id);
			} else {
				bitmaps[count] = GameUtils.getCachedDrawable(res, id);
			}
			count++;
		}

		bitmapsLoaded = true;
	}

	private void ensureRotator() {
		if (rotator == null) {
			rotator = new RotationAnimator();
		}
	}

	/**
	 * Recycles every non-null bitmap and drops the array, so getBitmaps returns null afterwards
	 * while bitmapsLoaded stays true.
	 */
	private void recycleBitmaps() {
		if (bitmaps != null) {
			// for each bitmap reference, and if the reference is not null
			// destroy the reference
			int i = 0;
			for (BitmapDrawable drawable : bitmaps) {
				if (drawable != null) {
					GameUtils.recycleBitmap(drawable.getBitmap());
					bitmaps[i] = null;
				}
				i++;
			}
			bitmaps = null;
		}
	}

	/**
	 * Projects scale along angle, given in degrees. The cosine part goes through the long-side
	 * scaling, and the sine part goes through the short-side scaling and is negated. Example:
	 * angle 90 and scale 10 give scaleByLongSide of about 0 and -scaleByShortSideFloat(10).
	 */
	private void updateOffsets() {
		double angleAsRadians = Math.toRadians(angle);
		offsetX = GameUtils
				.scaleByLongSide((float) Math.cos(angleAsRadians)
						* scale);

		offsetY = -GameUtils
				.scaleByShortSideFloat((float) Math.sin(angleAsRadians)
						* scale);
	}

	/**
	 * Example: a duration of 100 ms gives 100/33 ≈ 3.03, so totalSteps is 4, and anchors 0 and 30
	 * give a stepSize of about 9.9. A duration of 0 gives totalSteps 0, so isDone holds at once.
	 */
	private void updateFrameCount() {
		// one step per 33 ms of duration
		float frameCount = getDuration() / 33.0F;
		totalSteps = (int) Math.ceil(frameCount);
		stepSize = (getAnchorY() - getAnchorX()) / frameCount;
	}

	/**
	 * Only updateFrameCount sets totalSteps. advance increments stepCount and reset clears it.
	 */
	private int totalSteps = 0;
	private int stepCount = 0;

	/**
	 * @return true if all the steps have been played
	 */
	public boolean isDone() {
		// Uses the step counters, not the field of the same name.
		return stepCount >= totalSteps;
	}

	public boolean getLooping() {
		return looping;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public boolean getMirrored() {
		return reflectHoriz;
	}

	public boolean getAnimating() {
		return animating;
	}

	public synchronized boolean getLoaded() {
		return loaded;
	}

	public boolean getBitmapsLoaded() {
		return bitmapsLoaded;
	}

	/**
	 * Tests bitmapsLoaded outside the lock, then loads under bitmapLock unless a recycle call has
	 * set activityPaused. Does nothing when no ids are set.
	 */
	public void loadBitmaps(Resources res) {
		if (!bitmapsLoaded && bitmapResourceIds != null) {
			synchronized (bitmapLock) {
				if (!activityPaused) {
					loadBitmapsLocked(res);
				}
			}
		}
	}

	/**
	 * Unlike the private overload, this keeps the array and any slot whose bitmap is the view's
	 * background. Every other non-null slot becomes null.
	 */
	public void recycleBitmaps(View v) {
		synchronized (bitmapLock) {
			// Set before recycling, so any later loadBitmaps call skips loading.
			activityPaused = true;

			if (bitmaps != null) {
				Bitmap bgBitmap = null;
				if (v != null && v.getBackground() != null) {
					// This assumes the background is a BitmapDrawable. Without a background,
					// bgBitmap stays null and every bitmap is recycled.
					bgBitmap = ((BitmapDrawable) v.getBackground()).getBitmap();
				}
				int i = 0;
				// recycle every bitmap except the one used as the view's background
				for (BitmapDrawable drawable : bitmaps) {
					if (drawable != null && drawable.getBitmap() != bgBitmap) {
						GameUtils.recycleBitmap(drawable.getBitmap());
						bitmaps[i] = null;
					}
					i++;
				}
			}
		}
	}

	/**
	 * Recycles every bitmap, including one a view may still show, and blocks later loads.
	 */
	public void snipMyBitmaps() {
		synchronized (bitmapLock) {
			activityPaused = true;
			recycleBitmaps();
		}
	}

	/**
	 * Clears playback progress, then recomputes totalSteps and stepSize from the current duration
	 * and anchors.
	 */
	public void reset() {
		totalFrames = 0;
		looping = true;
		stepCount = 0;
		isDone = false;
		frameCounter.set(0);
		velocity = 0;
		fraction = 0;
		updateFrameCount();
	}

	/**
	 * Relies on the atomics that initFields creates. The frame, end and locked indexes go back to
	 * -1.
	 */
	public void resetState() {
		frameIndex = -1;
		endIndex = -1;
		isFirstFrame = true;
		actionStep = 0;
		actionTime = 0;
		sampleCounter.set(0);
		lockedIndex = -1;
		locked = false;
		dragCounter = 0;
		ready = false;
		running.set(false);
		enabled = true;
	}

	public void resetRotation() {
		ensureRotator();
		rotator.reset();
	}

	/**
	 * Resets only syncCounter and the animating flag. Step progress is cleared by reset instead.
	 */
	public void restart() {
		syncCounter.set(0);
		setAnimating(true);
	}

	public void initFields() {
		elapsed = 0;
		startTime = 0;
		isFirstFrame = true;
		totalFrames = 0;
		isDone = false;
		frameCounter = new AtomicInteger(0);
		velocity = 0;
		dragCounter = 0;
		actionTime = 0;
		sampleCounter = new AtomicInteger(0);
		syncCounter = new AtomicInteger(0);
		handledCount = new AtomicInteger(0);
		lastSprite = 0;
		positionY = 0;
		positionX = 0;
		sampledFraction = 0;
		reportedFraction = 0;
		holdCount = 0;
		dragCount = 0;
		missCount = 0;
		tapCount = 0;
		lockedIndex = -1;
		locked = false;
		ready = false;
		running = new AtomicBoolean(false);
	}

	public void setDuration(int duration) {
		this.duration = duration;
		updateFrameCount();
	}

	/**
	 * The difference anchorY - anchorX is what stepSize divides up, so both are stored before the
	 * recount.
	 */
	public void setAnchor(float anchorX, float anchorY) {
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		updateFrameCount();
	}

	/**
	 * Recomputes offsets only when the value actually changes, as setScale and setScaleAndAngle
	 * also do.
	 */
	public void setAngle(double angle) {
		if (this.angle != angle) {
			this.angle = angle;
			updateOffsets();
		}
	}

	public void setFrameIds(int... spriteIndexes) {
		this.spriteIndexes = spriteIndexes;
	}

	public void setFrameIndex(int frameIndex) {
		this.frameIndex = frameIndex;
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setMirrored(boolean mirrored) {
		this.reflectHoriz = mirrored;
	}

	public void setAnimating(boolean animating) {
		this.animating = animating;
	}

	public void setBitmapIds(int... bitmapIds) {
		this.bitmapResourceIds = bitmapIds;
	}

	public float getAnchorX() {
		return anchorX;
	}

	synchronized public void setLockedIndex(int lockedIndex) {
		this.lockedIndex = lockedIndex;
	}

	/**
	 * Counts one step and returns the fixed increment. Calls past totalSteps still return
	 * stepSize.
	 */
	public float advance() {
		stepCount++;
		return stepSize;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getDuration() {
		return duration;
	}

	synchronized public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public float getAnchorY() {
		return anchorY;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	public double getAngle() {
		return angle;
	}

	/**
	 * Creates the rotator on first use and sets its direction and step. advance and applyRotation
	 * act only after setRotatorRunning(true).
	 */
	public void startRotation(RotationAnimator.Direction dir, float step) {
		ensureRotator();
		rotator.rotate(dir, step);
	}

	public int[] getFrameIds() {
		return spriteIndexes;
	}

	synchronized public void setActive(boolean active) {
		this.active = active;
	}

	public double getFrameTime() {
		return frameMs;
	}

	synchronized public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public void setFrozen(boolean frozen) {
		this.frozen = frozen;
	}

	public int[] getBitmapIds() {
		return bitmapResourceIds;
	}

	/**
	 * Copies the field to a local so the null check and the call see the same instance. Does
	 * nothing before the rotator exists.
	 */
	public void setRotatorRunning(boolean running) {
		RotationAnimator rotator = this.rotator;
		if (rotator != null) {
			rotator.setRunning(running);
		}
	}

	synchronized public int getLockedIndex() {
		return lockedIndex;
	}

	synchronized public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public BitmapDrawable[] getBitmaps() {
		return bitmaps;
	}

	public void setScale(float scale) {
		if (this.scale != scale) {
			this.scale = scale;
			updateOffsets();
		}
	}

	public int getIndex() {
		return index;
	}

	public void setScaleAndAngle(float scale, double angle) {
		if (this.scale != scale || this.angle != angle) {
			this.scale = scale;
			this.angle = angle;
			updateOffsets();
		}
	}

	public int getEndIndex() {
		return endIndex;
	}

	public void setTotalFrames(int totalFrames) {
		this.totalFrames = totalFrames;
	}

	public int getSpeed() {
		return speed;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	public RotationAnimator getRotator() {
		return rotator;
	}

	public void setLayer(int layer) {
		this.layer = layer;
	}

	public float getScale() {
		return scale;
	}

	/**
	 * Rounds to the nearest whole number of 1/30-second ticks: 50 ms / 33.33 = 1.5, plus 0.5 gives
	 * frameRate 2, while frameMs keeps 50.
	 */
	public void setFrameTime(int frameTimeMs) {
		frameMs = frameTimeMs;
		frameRate = (int) ((frameTimeMs / (1000.0 / 30)) + 0.5);
	}

	/**
	 * Refreshes totalSteps and stepSize as a side effect before returning the field.
	 */
	public int getTotalFrames() {
		updateFrameCount();
		return totalFrames;
	}

	/**
	 * The inverse of setFrameTime: a frameRate of 2 gives frameMs of about 66.7.
	 */
	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
		frameMs = frameRate * (1000.0 / 30);
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	synchronized public boolean getActive() {
		return active;
	}

	public void setStartDelay(int startDelayMs) {
		this.startDelay = startDelayMs;
	}

	public int getStartDelay() {
		return startDelay;
	}

	public int getFrameRate() {
		return frameRate;
	}

	synchronized public boolean getPaused() {
		return paused;
	}

	public float getOffsetX() {
		return offsetX;
	}

	/**
	 * False until startRotation or resetRotation has created the rotator.
	 */
	public boolean isRotating() {
		RotationAnimator rotator = this.rotator;
		return rotator != null ? rotator.getRunning() : false;
	}

	public float getPivotX() {
		return pivotX;
	}

	synchronized public boolean getMarked() {
		return marked;
	}

	public float getOffsetY() {
		return offsetY;
	}

	synchronized public boolean getVisible() {
		return visible;
	}

	public float getPivotY() {
		return pivotY;
	}

	public int getLayer() {
		return layer;
	}

}
