package com.calnedor.puzzlemagicfree;

import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Use this to highlight a view when the user touches it.
 * 
 * For correct usage, the implementer must override the onReleased method
 */

public abstract class TouchHighlighter implements View.OnTouchListener {
	
	//private variables
	private boolean clearOnRelease; //set true if you want views to return to original color when released
	private boolean pressed;
	private int trackedPointerId;
	private int highlightColor;
	private int normalColor;
	private Handler handler;
	private int delayMs;
	
	
	public TouchHighlighter()
	{
		this(false);
	}
	/**
	 * Constructor
	 * 
	 * @param clearOnRelease if true the view's original color will be restored on release
	 */
	public TouchHighlighter(boolean clearOnRelease)
	{
		this.clearOnRelease = clearOnRelease;
		pressed = false;
		trackedPointerId = -1;
		// SRC_ATOP gives src*dstAlpha + dst*(1-srcAlpha). A fully transparent 0 therefore leaves
		// the drawable unchanged.
		normalColor = 0; //zero means no color multiplication
		//default to a partly transparent background overlay
		highlightColor = 0x99000000;
		// Bound to the looper of the constructing thread, so instances must be created on a looper
		// thread, normally the UI thread. Delayed tints and onReleased run on that thread.
		handler = new Handler();
	}
	
	
	/**
	 * Convenience method to set the color filter for a view at this point in time, if it exists
	 */
	public static void tintViewIfPresent(View view, int colorFilter)
	{
		if (view != null)
		{
			Drawable d = null;
			if (view.getBackground() != null)
			{
				d = view.getBackground();
				d.setColorFilter(colorFilter, PorterDuff.Mode.SRC_ATOP);
			}
			else if (view instanceof ImageView)
			{
				ImageView iv = (ImageView)view;
				if (iv.getDrawable() != null)
				{
					d = iv.getDrawable();
					d.setColorFilter(colorFilter, PorterDuff.Mode.SRC_ATOP);
				}
			}
			view.invalidate();
		}
	}
	
	/**
	 * Convenience method to set the color filter for a view at this point in time
	 */
	public static void tintView(View view, int colorFilter)
	{
		// Unlike tintViewIfPresent there is no null check, so view must be non-null. An
		// ImageView's image is tinted only when the view has no background.
		Drawable d = null;
		if (view.getBackground() != null)
		{
			d = view.getBackground();
			d.setColorFilter(colorFilter, PorterDuff.Mode.SRC_ATOP);
		}
		else if (view instanceof ImageView)
		{
			ImageView iv = (ImageView)view;
			if (iv.getDrawable() != null)
			{
				d = iv.getDrawable();
				d.setColorFilter(colorFilter, PorterDuff.Mode.SRC_ATOP);
			}
		}
		view.invalidate();
	}
	
	
	/**
	 * Set the color that should be applied to highlight a view
	 * 
	 * @param color use ARGB format eg 0xAARRGGBB
	 */
	public void setHighlightColor(int color)
	{
		// Alpha sets the strength. The default alpha 0x99 is 153/255, so the drawable is blended
		// about 60% toward black and keeps its own transparency.
		highlightColor = color;
	}
	
	/**
	 * Set the color that should be applied when not pressed
	 * @param color use ARGB format eg 0xAARRGGBB, 0 for no color tinting
	 */
	public void setNormalColor(int color)
	{
		normalColor = color;
	}
	
	/**
	 * Sets whether the highlight should be applied after a short delay
	 */
	public void setDelayEnabled(boolean delayEnabled)
	{
		// Only 200 or 0. Any positive value makes DOWN post the tint instead of applying it at
		// once.
		delayMs = delayEnabled ? 200 : 0;
	}
	
	/**
	 * Subclasses must override this to get the Action Up event, which corresponds to the item being clicked
	 * 
	 * @param v the view that was previously pressed
	 */
	public abstract void onReleased(View v); 
	
	
	@Override
	public boolean onTouch(final View v, MotionEvent event) {
		// Returning false from DOWN tells Android the gesture was not taken, so its later events
		// are not delivered here.
		boolean returnValue = false;
		int action = event.getActionMasked();
		// For DOWN, POINTER_DOWN, UP and POINTER_UP this is the pointer that changed. For MOVE it
		// is 0 and the value is not used.
		int pointerIndex = event.getActionIndex(); 
		int pointerId = event.getPointerId(pointerIndex);
		
		
		switch(action){
					
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					Rect viewRect = new Rect();
					Point globalOffset = new Point();
					
					if (pointerIndex >= 0)
					{
						int x = (int)event.getX(pointerIndex);
						int y = (int)event.getY(pointerIndex);
						
						boolean visible = v.getGlobalVisibleRect(viewRect, globalOffset);
						if (v.getTag(R.integer.TOUCH_PADDING) != null)
						{
							Rect padding = (Rect)v.getTag(R.integer.TOUCH_PADDING);
							GlobalTouchController.TouchPaddingHelper.applyPadding(viewRect, padding);
							globalOffset.x -= padding.left;
							globalOffset.y -= padding.top;
						}
						// Converts the screen rectangle to view-local coordinates to match
						// event.getX/getY. Padding grows the rectangle and shifts the origin by
						// its left and top, so the offset stays aligned.
						viewRect.offset(-globalOffset.x, -globalOffset.y);
						// A local rectangle starting right of 0 is moved to start at 0, keeping
						// its width.
						if (visible && viewRect.left > 0)
						{
							viewRect.right -= viewRect.left;
							viewRect.left = 0;
						}
						
						// Only touches inside the padded rectangle start tracking. Any other touch
						// returns false.
						if (viewRect.contains(x, y))
						{
							pressed = true;
							trackedPointerId = pointerId;
							
							// Clears an earlier pending tint or release callback before scheduling
							// the new one.
							if (delayMs > 0)
							{
								//delay the highlight slightly
								handler.removeCallbacksAndMessages(null);
								handler.postDelayed(new Runnable(){

									@Override
									public void run() {
										tintView(v, highlightColor);
									}
									
								}, 200);
						
							}
							else
							{
								tintView(v, highlightColor);
							}
							
							returnValue = true;
						}
					}
					
					break;
					
				case MotionEvent.ACTION_MOVE:
					// Only a pointer accepted on DOWN is followed; otherwise MOVE is not consumed.
					if (trackedPointerId != -1)
					{
						//the event is consumed whether or not the pointer is still inside the view
						viewRect = new Rect();
						globalOffset = new Point();
						boolean visible = v.getGlobalVisibleRect(viewRect, globalOffset);
						if (v.getTag(R.integer.TOUCH_PADDING) != null)
						{
							Rect padding = (Rect)v.getTag(R.integer.TOUCH_PADDING);
							GlobalTouchController.TouchPaddingHelper.applyPadding(viewRect, padding);
							globalOffset.x -= padding.left;
							globalOffset.y -= padding.top;
						}
						viewRect.offset(-globalOffset.x, -globalOffset.y);
						if (visible && viewRect.left > 0)
						{
							viewRect.right -= viewRect.left;
							viewRect.left = 0;
						}
				
						// If the tracked pointer is absent from this event, control falls through
						// to the reset below.
						int trackedPointerIndex = event.findPointerIndex(trackedPointerId);
						if (trackedPointerIndex >= 0)
						{
							boolean inBounds = viewRect.contains((int)event.getX(trackedPointerIndex), (int)event.getY(trackedPointerIndex));
							if (!pressed && inBounds)
							{
								//re-entered rectangle bounds
								pressed = true;
								
								tintView(v, highlightColor);
								returnValue = true;
								break;
							}
							else if (pressed && !inBounds)
							{
								//exited rectangle bounds
								handler.removeCallbacksAndMessages(null);
								tintViewIfPresent(v, normalColor);
							}
							else
							{
								returnValue = true;
								break;
							}
						}
						
						
						// Reached after leaving the bounds or losing the pointer. Tracking stops,
						// so a later UP for that pointer never calls onReleased.
						pressed = false;
						trackedPointerId = -1;
						returnValue = true;
						
					}
					break;
					
				case MotionEvent.ACTION_CANCEL:
					handler.removeCallbacksAndMessages(null);
					tintViewIfPresent(v, normalColor);
					pressed = false;
					trackedPointerId = -1;
					returnValue = true;
					break;
					
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					
					// Only lifting the tracked pointer counts; other fingers going up are ignored.
					if (pointerId == trackedPointerId)
					{
						
						// Cancels a still-pending delayed highlight so it cannot tint after
						// release.
						handler.removeCallbacksAndMessages(null);
						
						// onReleased is posted, not called directly, so it runs after this event
						// is handled and the release tint is set.
						if (pressed)
						{
							if (clearOnRelease)
							{
								tintViewIfPresent(v, normalColor);
							}
							else
							{
								tintView(v, highlightColor);
							}
							
							//wait one millisecond before notifying
							handler.postDelayed(new Runnable(){

								@Override
								public void run() {
									onReleased(v);
								}
								
							}, 1);
						}
						else
						{
							tintViewIfPresent(v, normalColor);
						}
						trackedPointerId = -1;
						pressed = false;
						returnValue = true;
					}
		}
		return returnValue;
	}
}
