package com.calnedor.puzzlemagicfree;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.engine.ActivatableImageView;
import app.engine.LoopVisitor;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Horizontal carousel of image cells that wrap around while scrolling.
 */
class CarouselLayout extends FrameLayout implements LoopVisitor {
	private ActivatableImageView[] cells;
	public float scrollSpeed;
	private final int spacing = GameUtils.scaleByLongSideInt(50);
	private RingBuffer<ActivatableImageView> items;
	
	private AtomicBoolean scrolling = new AtomicBoolean(false);
	
	public CarouselLayout(Context context)
	{
		super(context);
	}
	
	/**
	 * Moves at most one cell per call from one end of the ring to the other. dx >= 0 means content
	 * moves left.
	 */
	private void wrapCells(float dx)
	{
		
		ActivatableImageView wrapped;
		float newX;
		//only scroll if needed
		if (dx >= 0)
		{
			//scrolling left
			ActivatableImageView head = items.peekHead();
			// The head wraps only once fully past the left edge plus spacing. With width 300 and
			// spacing 50 that is offsetX <= -350. It then lands right after the tail.
			if (head.offsetX + head.getLayoutParams().width + spacing > 0) return;
			ActivatableImageView tail = items.peekTail();
			newX = tail.offsetX + tail.getLayoutParams().width;
			wrapped = items.advance();
		}
		else
		{
			//scrolling right
			ActivatableImageView tail = items.peekTail();
			// The tail wraps once its left edge passes two widths plus spacing, 650 for width 300
			// and spacing 50. It then lands just before the head.
			if (tail.offsetX > 2*tail.getLayoutParams().width + spacing)
			{
				ActivatableImageView head = items.peekHead();
				newX = head.offsetX - tail.getLayoutParams().width;
				wrapped = items.retreat();
			}
			else return;
		}
		
		wrapped.offsetX = newX;
		// offsetY holds the previous position. Making it equal the target places the wrapped cell
		// directly instead of sliding it across.
		wrapped.offsetY = newX;
	}
	
	/**
	 * Interpolates each cell between its previous and its target position
	 */
	@Override
	public void onProgress(double elapsedFraction) {
		if (scrolling.get())
		{
			for (ActivatableImageView item : items.items)
			{
				// offsetY is the previous x and offsetX the target. With 100 and 80 at fraction
				// 0.5 the cell sits at 90.
				item.setX((int)(item.offsetX*elapsedFraction + item.offsetY*(1-elapsedFraction)));
			}
		}
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onTick(float dx) {
		
		if (scrolling.get())
		{
			dx *= scrollSpeed;
			for (ActivatableImageView item : items.items)
			{
				// Saves the current target as the interpolation start before moving it.
				item.offsetY = item.offsetX;
				item.offsetX -= dx;
			}
			wrapCells(dx);
		}
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onRelease() {
		// Stops onTick and onProgress from touching cells before their layers and backgrounds are
		// released.
		scrolling.set(false);
		items.releaseLayers();
	}

	@Override
	public void onAttach() {
		
	}

	@Override
	public void onPause() {
	}

	
	

	
	
	public float getCellX(int index)
	{
		return cells[index].getX();
	}
	public void setup(Context ctx, int[] drawableIds, float scrollSpeed)
	{
		setupWithOffset(ctx, drawableIds, scrollSpeed, 0);
	}
	
	public void setupWithOffset(Context ctx, int[] drawableIds, float scrollSpeed, float xOffset)
	{
		
		Resources res = ctx.getResources();
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Reads only the size of the first image, without decoding pixels. Every cell uses that
		// size, so drawableIds must not be empty.
		BitmapFactory.decodeResource(res, drawableIds[0], options);
		
		layoutCells(ctx, drawableIds, scrollSpeed, xOffset, GameUtils.scaleByLongSideInt(options.outWidth), GameUtils.scaleByShortSide(options.outHeight));
	}
	
	/**
	 * Lays out the cells side by side
	 * 
	 * @param scrollSpeed Multiplier applied to the per frame delta
	 * @param xOffset Initial x offset of the first cell
	 * @param width Width of each cell
	 * @param height Height of each cell
	 */
	public void layoutCells(Context ctx, int[] drawableIds, float scrollSpeed, float xOffset, int width, int height)
	{
		cells = new ActivatableImageView[drawableIds.length];
		this.scrollSpeed = scrollSpeed;
		
		Resources res = ctx.getResources();
		
		int i = 0;
		setLayoutParams(new FrameLayout.LayoutParams(width, height,Gravity.START|Gravity.TOP));
		for (int drawableId : drawableIds)
		{
			ActivatableImageView iv = new ActivatableImageView(ctx);
			LayoutParams param = new FrameLayout.LayoutParams(width, height,Gravity.START|Gravity.TOP);
			// Cells abut with no gap: width 300 and xOffset 10 give 10, 310, 610. i is incremented
			// here, hence i-1 below.
			float xPos = width*i++ + xOffset;
			iv.setX(xPos);
			iv.offsetX = xPos;
			iv.offsetY = xPos;
			iv.setLayoutParams(param);
			BitmapDrawable d = GameUtils.loadCachedDrawable(res, drawableId);
			cells[i-1] = iv;
			iv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			GameUtils.setBackgroundDrawable(iv,d);
			
			addView(iv);
			
		}
		items  = new RingBuffer<ActivatableImageView>(cells);
		updateCells();
	}
	
	public void updateCells()
	{
		// The sign of scrollSpeed picks the wrap direction.
		wrapCells(scrollSpeed);
		for (ActivatableImageView item : items.items)
		{
			item.setX(item.offsetX);
		}
	}
	
	public void setScrolling(boolean scrolling)
	{
		this.scrolling.set(scrolling);
	}
	/**
	 * Sets scroll amount per frame, this acts as a multiplier on per frame delta.
	 */
	public void setScrollSpeed(float scrollSpeed)
	{
		this.scrollSpeed = scrollSpeed;
	}
	
	/**
	 * Minimal ring over a fixed array, tracking its head and tail
	 */
	public static class RingBuffer<T>
	{
		public final T[] items;
		private int size;
		/**
		 * head is the leftmost cell and tail the rightmost; tail always sits one before head in
		 * ring order. An empty array makes advance throw on the modulo by zero.
		 */
		private int head;
		private int tail;
		
		public RingBuffer(T... items)
		{
			this.items = items;
			this.size = items.length;
			head = 0;
			tail = size-1;
		}
		
		public T peekTail()
		{
			return items[tail];
		}
		
		public T peekHead()
		{
			return items[head];
		}
		
		public T advance()
		{
			T obj = items[head];
			tail = head;
			// With size 3, head 0 and tail 2 become head 1 and tail 0.
			head = (head+1) % size;
			return obj;
		}
		
		public T retreat()
		{
			T obj = items[tail];
			head = tail;
			tail = tail-1 < 0 ? size-1 : tail-1;
			return obj;
			
		}
		/**
		 * Release layout layers for any Views stored as objects
		 */
		public void releaseLayers()
		{
			// Checks the runtime array type, so only arrays created with a View element type are
			// released.
			if (items != null && items instanceof View[])
			{
				View[] vs = (View[])items;
				for (View v : vs)
				{
					if (v != null)
					{
						v.setLayerType(View.LAYER_TYPE_NONE,  null);
						GameUtils.recycleBackground(v);
					}
				}
			}
		}
	}
}
