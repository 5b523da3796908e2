/*
 * Animates a looping strip of tiles in two phases driven by LoopVisitor. onTick computes each
 * active tile's next x and recycles tiles that have left the screen; onProgress draws each frame
 * by interpolating between a tile's previous and next x, refreshing recycled tiles on the way.
 * Both do nothing unless running is true, so init or setup must build the tiles before
 * setRunning(true). An ImageSlot owns the images, their scaled sizes and the random spacing
 * between tiles, and its RandomPicker chooses which image a new tile shows.
 */
package com.calnedor.puzzlemagicfree;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.engine.ActivatableImageView;
import app.engine.LoopVisitor;
import app.engine.TileListener;

import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Horizontal strip of three tiles that scroll left, driven by the LoopVisitor callbacks. Each tick
 * moves the active tiles left by speed. A tile that has fully left the screen is deactivated,
 * given a new image and placed behind the rightmost tile, so the strip never runs out.
 */
class ScrollingImageView extends FrameLayout implements LoopVisitor {
    private AtomicBoolean running;
    private ActivatableImageView[] tiles;
    /**
     * Held weakly so the view does not keep the listener alive; once it has been collected, tiles
     * draw their mask by default.
     */
    private final WeakReference<TileListener> listener;
    private float baseSpeed;
    /**
     * Pixels a tile moves per tick.
     */
    public float speed;
    private ImageSlot imageSlots[];
    /**
     * Index into imageSlots used by currentSlot; the constructor sets it to 0.
     */
    private int activeSlot;
    /**
     * Index of the most recently placed tile, behind which the next recycled tile is lined up.
     */
    private int currentIndex;

    public ScrollingImageView(Context context, TileListener listener) {
        super(context);
        this.running = new AtomicBoolean(false);
        this.tiles = new ActivatableImageView[3];
        this.listener = new WeakReference<>(listener);
        this.activeSlot = 0;
    }

    /**
     * Fills each slot's drawables and sizes at the same indices as resIds, so one index from the
     * picker selects an image and its size together. Width is scaled from the bitmap's own width,
     * and height follows from the original aspect ratio.
     */
    private void prepareImages(ImageSlot[] slots) {
        Resources res = getResources();

        for (ImageSlot slot : slots) {
            int[] resIds = slot.resIds;
            slot.drawables = new BitmapDrawable[resIds.length];
            slot.sizes = new Point[resIds.length];

            int i = 0;
            for (int resId : resIds) {
                BitmapFactory.Options options =
                        GameUtils.readBitmapOptions(res, resId);
                int width = GameUtils.scaleByLongSideInt(options.outWidth);
                int height = GameUtils.computeScaledHeight(width,
                        options.outWidth, options.outHeight);

                slot.sizes[i] = new Point(width, height);
                slot.drawables[i] = GameUtils.getCachedDrawable(res, resId);

                i++;
            }
        }
    }

    private synchronized ImageSlot currentSlot() {
        return imageSlots[activeSlot];
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onProgress(double progress) {
        if (running.get()) {
            int index = 0;

            for (ActivatableImageView tile : tiles) {
                if (tile.active) {
                    // offsetY holds the x from before the last tick and offsetX the x after it, so
                    // progress 0 draws the old position and 1 the new one; offsetY 100, offsetX 90
                    // and progress 0.5 give x 95.
                    tile.setX((float)(tile.offsetX * progress
                            + tile.offsetY * (1.0 - progress)));
                }
                else {
                    // A recycled tile gets the slot's current selection and its new x here, which
                    // also makes it active again.
                    updateTile(index, tile.offsetX, currentSlot());
                }

                index++;
            }
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onTick(float interval) {
        if (running.get()) {
            for (ActivatableImageView tile : this.tiles) {
                if (tile.active) {
                    // Saves the current x as the starting point for interpolation before moving
                    // left by speed.
                    tile.offsetY = tile.offsetX;
                    tile.offsetX = tile.offsetY - this.speed;

                    // A tile is off screen once its right edge reaches 0 or less: with offsetX
                    // -85, width 100 and speed 20, the new offsetX -105 gives -5, so the tile goes
                    // inactive.
                    boolean isOffTheScreen = tile.offsetX + tile.getWidth()
                            <= 0.0F;
                    if (isOffTheScreen) {
                        tile.active = false;
                    }
                }
            }

            // The picker advances once per inactive tile; updateTile later reads only the slot's
            // final selection.
            for (int i = 0; i < tiles.length; i++) {
                if (!tiles[i].active) {
                    currentSlot().selectNext();
                }
            }

            ImageSlot slot = currentSlot();

            // Place every inactive tile right behind the last placed one
            for (int i = 0; i < tiles.length; i++) {
                if (!tiles[i].active) {
                    // Chaining through currentIndex lines up several tiles that go inactive in the
                    // same tick one after another. Both offsets get the same value so the tile
                    // does not slide while it is placed, and it stays inactive until onProgress
                    // calls updateTile.
                    ActivatableImageView previous = tiles[currentIndex];
                    int spacing = slot.spacing();
                    float offset = previous.offsetX + previous.getWidth()
                            + spacing;
                    tiles[i].offsetY = offset;
                    tiles[i].offsetX = offset;

                    currentIndex = i;
                }
            }
        } // check running
    }

    /**
     * Stops both callbacks first, then calls deactivate on each tile.
     */
    @Override
    public void onRelease() {
        this.running.set(false);
        if (this.tiles != null) {
            ActivatableImageView[] views = this.tiles;
            int i = 0;

            for(int count = views.length; i < count; ++i) {
                ActivatableImageView tile = views[i];
                tile.deactivate();
            }
        }
    }

    @Override
    public void onAttach() {
    }

    /**
     * The first tile starts at x = GameUtils.longSide.
     */
    public void init(ImageSlot[] slots, float speed) {
        this.setup(slots, speed, GameUtils.longSide);
    }

    /**
     * Builds the three tiles left to right from start. Each tile's x is the previous tile's x plus
     * its width plus a random spacing; with start 960, width 300 and spacing 40, the second tile
     * starts at 1300.
     */
    public void setup(ImageSlot[] slots, float speed, int start) {
        this.imageSlots = slots;
        this.speed = speed;
        this.baseSpeed = speed;
        this.prepareImages(slots);

        ImageSlot slot = currentSlot();

        for (int i = 0; i < this.tiles.length; ++i) {
            ActivatableImageView tile = new ActivatableImageView(this.getContext());

            // The picker's first call always returns 0, so the first tile shows the slot's first
            // image.
            int selected = slot.picker.nextValue();

            BitmapDrawable drawable = slot.drawables[selected];
            Point size = slot.sizes[selected];
            LayoutParams param = new LayoutParams(size.x, size.y,
                    Gravity.BOTTOM | Gravity.START);
            tile.setLayoutParams(param);
            tile.setBitmapBackground(drawable);

            boolean drawMask = true;
            TileListener listener = this.listener.get();
            if (listener != null) {
                drawMask = listener.shouldDrawMask();
            }

            tile.setBackground(drawMask);
            this.tiles[i] = tile;

            int space = slot.spacing();

            float offsetStart = (float) start;
            tile.setX(offsetStart);
            tile.offsetY = tile.offsetX = offsetStart;
            start += size.x + space;

            tile.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            this.addView(tile);

            tile.setActive(true);
        } // for

        // Marks the last tile as the one behind which recycled tiles are lined up.
        this.currentIndex = this.tiles.length - 1;
    }

    public void setRunning(boolean isRunning) {
        this.running.set(isRunning);
    }

    /**
     * Applies the slot's current selection and its scaled size to an existing tile, moves the tile
     * to offset and reactivates it.
     */
    public void updateTile(int index, float offset, ImageSlot slot) {
        ActivatableImageView tile = this.tiles[index];
        int selected = slot.getSelected();
        BitmapDrawable drawable = slot.drawables[selected];
        tile.setBitmapBackground(drawable);

        LayoutParams param = (LayoutParams) tile.getLayoutParams();
        Point size = slot.sizes[selected];

        param.width = size.x;
        param.height = size.y;
        tile.setLayoutParams(param);

        tile.setX(offset);

        boolean drawMask = true;
        TileListener listener = this.listener.get();
        if (listener != null) {
            drawMask = listener.shouldDrawMask();
        }

        tile.setBackground(drawMask);
        tile.setActive(true);
    }

    /**
     * Picks values in [0, bound). The same value is returned at most maxRepeats times in a row,
     * unless bound is 1 and there is no other value. bound must be positive for nextInt.
     */
    private static class RandomPicker {
        private final int bound;
        private final int maxRepeats;
        private Random random = new Random();
        private boolean firstCall = true;
        private int lastValue = 0;
        private int repeatCount = 0;

        public RandomPicker(int bound, int maxRepeats) {
            this.random = new Random();
            this.bound = bound;
            this.maxRepeats = maxRepeats;
        }

        /**
         * The first call returns 0 without drawing. After that, with the maxRepeats of 1 that
         * ImageSlot uses and a bound of 3, a draw equal to the last value is rejected because that
         * value has already been returned once, so consecutive values always differ; with bound 1
         * the loop cannot retry and 0 repeats forever.
         */
        public int nextValue() {
            if (firstCall) {
                firstCall = false;
                lastValue = 0;
            } else {
                int newValue;
                boolean retry = false;

                // Draw again while the same value has already been repeated maxRepeats times
                do {
                    newValue = random.nextInt(bound);
                    if (newValue != lastValue) {
                        repeatCount = 0;
                    } else if (repeatCount == maxRepeats && bound > 1) {
                        retry = true;
                        // continue in a do-while jumps to the while test, which sees retry is true
                        // and draws again.
                        continue;
                    }

                    retry = false;

                } while (retry);

                lastValue = newValue;
            }

            // Counts the returned value, including the first; repeatCount is reset to 0 above
            // whenever the value changes, so it then ends at 1.
            ++repeatCount;
            return lastValue;
        }

        /**
         * Shares the picker's Random; n must be positive.
         */
        public int randomBelow(int n) {
            return random.nextInt(n);
        }
    }

    /**
     * One image set for the strip: resIds is given, drawables and sizes are filled by
     * prepareImages, and selected stays 0 until selectNext runs.
     */
    public static class ImageSlot {
        public int[] resIds;
        public BitmapDrawable[] drawables;
        public Point[] sizes;
        private RandomPicker picker;
        private int baseSpacing;
        private int spacingJitter;
        private int selected;

        public ImageSlot(int[] resIds, int spacing, int spacingJitter) {
            this.resIds        = resIds;
            this.baseSpacing   = spacing;
            this.spacingJitter = spacingJitter;
            this.picker        = new RandomPicker(resIds.length, 1);
        }

        /**
         * Returns baseSpacing plus a random amount in [0, spacingJitter), so spacingJitter must be
         * positive; with spacing 40 and jitter 20 the result is 40 to 59.
         */
        private int spacing() {
            return this.baseSpacing + picker.randomBelow(this.spacingJitter);
        }

        public void selectNext() {
            setSelected(picker.nextValue());
        }

        public int getSelected() {
            return selected;
        }

        public void setSelected(int selected) {
            this.selected = selected;
        }
    }
}
