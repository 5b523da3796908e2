/*
 * Holds the game's shared static state and helpers for screen scaling, bitmap loading and caching,
 * view layout, audio and process restarts. initScreenSize should run first: it sets the long-side
 * and short-side scale factors, then calls computeScaleFromMemory to set bitmapScale and
 * useScaling. The layout helpers read those factors to size views from a drawable resource's pixel
 * bounds. The bitmap helpers decode with those scaling settings. Reference-counted bitmaps are
 * shared between views through imageCache and bitmapToResId, which are guarded by locking
 * imageCache. The audio helpers fade volume on daemon Timer threads, so the fade callbacks run off
 * the UI thread.
 */
package com.calnedor.puzzlemagicfree;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class GameUtils {
	/**
	 * Maps a resource id to its single decoded drawable and reference count; only
	 * loadCachedDrawable adds entries and only recycleBitmap removes them.
	 */
	public static final Map<Integer,CachedBitmap> imageCache = new HashMap<Integer,CachedBitmap>();
	/**
	 * Reverse lookup from a cached bitmap to its resource id, so recycleBitmap can tell cached
	 * bitmaps from ones it may recycle at once.
	 */
	public static final Map<Bitmap, Integer> bitmapToResId = new HashMap<Bitmap,Integer>();
	public static boolean longMenuMusicDelay = true;
	/**
	 * Fraction of full size that drawables are decoded at when useScaling is true;
	 * computeScaleFromMemory sets both.
	 */
	public static double bitmapScale = 1.0;
	public static boolean useScaling = false;
	public static boolean isLowMemory = false;
	/**
	 * A shared drawable and the number of callers holding it; the count starts at 0 and
	 * loadCachedDrawable acquires once for each caller, including the first.
	 */
	private static class CachedBitmap {
		private BitmapDrawable drawable;
		private int refCount;
		public CachedBitmap(BitmapDrawable drawable)
		{
			this.drawable = drawable;
			this.refCount = 0;
		}
		public void release() {
			refCount--;
		}
		public void acquire() {
			refCount++;			
		}
	}
	private static Typeface typeface;
	private static boolean isWideScreen = false;
	private static String resourcePrefix= "";
	public static int longSide = 0;
	public static int shortSide = 0;
	public static boolean initialized = false;
	private static Random random;
public static float longSideScale = 1.0f; // used for horizontal dimensions
public static float shortSideScale = 1.0f; // used for vertical dimensions


public static int menuPage = 0;
public static int requestedOrientation = 0;
private static int counter = 0;

	/**
	 * Scales are measured against a 1136 by 640 reference, whatever the orientation. For example,
	 * 1920x1080 gives longSideScale 1920/1136 ≈ 1.690 and shortSideScale 1080/640 = 1.6875.
	 * 2160x1080 has an aspect ratio of 2.0, which is above 16/9 ≈ 1.778, so it counts as wide
	 * screen.
	 */
	static void initScreenSize(Context ctx,int width,int height)
	{
		Log.d("wdith", "screen width " + width + ", height " + height + ", iphone5 height 640");
		int _longSide = Math.max(width, height);
		int _shortSide = Math.min(width, height);
		GameUtils.longSide = _longSide;
		
		GameUtils.longSideScale = (float) _longSide/1136.0f;
		
		GameUtils.shortSide = _shortSide;
		GameUtils.shortSideScale = (float)_shortSide/640.0f;
		
		computeScaleFromMemory(ctx);
		
		initialized = true;
		
		double aspectRatio =  (double)longSide / (double)shortSide;
        
        GameUtils.isWideScreen = (aspectRatio > 16.0/9.0);

		
	}

	/**
	 * Picks the decode scale from the per-app heap limit in megabytes divided by 105. For example,
	 * a 64 MB heap gives a ratio of about 0.61, so scale 0.6 with scaling on. A 128 MB heap gives
	 * about 1.22, which reaches the last branch and, since isLargeHeap returns true, keeps scale
	 * 1.0 with no scaling.
	 */
	public static void computeScaleFromMemory(Context ctx) {
		 ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		 int heapSize = activityManager.getMemoryClass();
		 double ratio = (double)heapSize/105.0;
		 if (ratio <= 0.34) {
			 bitmapScale = 0.35;
			 useScaling = true;
			 isLowMemory = false;
		 }
		 else if (ratio <= 0.75) {
			 bitmapScale = 0.6f;
			 useScaling = true;
			 isLowMemory = false;
		 } else if (ratio <= 1.0) {
			 bitmapScale = 0.75;
			 useScaling = true;
			 isLowMemory = true;
		 } else {
             bitmapScale = 1.0;
             useScaling = false;
             isLowMemory = true;
			 if (!GameUtils.isLargeHeap())
			 {
	             bitmapScale = 0.75;
	             useScaling = true;            
			 }
		 }
		 Log.v("memory","heapsize: " +  Integer.toString(heapSize) + " scale down factor " + bitmapScale + ", memory ratio " + ratio);
	}
	public static int scaleByShortSide(int hres)
	{
		return roundScaleShort(hres);
	}
	
	public static int scaleByLongSideInt(int wres)
	{
		return roundScaleLong(wres);
	}
	
	public static float scaleByLongSide(float wres)
	{
		return wres*GameUtils.longSideScale;
	}
	public static float scaleByShortSideFloat(float hres)
	{
		return hres*GameUtils.shortSideScale;
	}
	
	/**
	 * Adding 0.5 before the int cast rounds non-negative results half up: 100 × 1.6875 = 168.75
	 * becomes 169. Negative inputs round toward zero instead.
	 */
	public static int roundScaleLong(float f)
	{
		return (int)(0.5f+f*GameUtils.longSideScale);
	}
	public static int roundScaleShort(float f)
	{
		return (int)(0.5f+f*GameUtils.shortSideScale);
	}


	public static boolean isAudioSupported()
	{			
        return true;
	}
	
	
	public static boolean isVideoSupported()
	{			
        return true;
	}
	
	private static boolean isKindleFire()
	{
		String model = android.os.Build.MODEL;
		String brand = android.os.Build.MANUFACTURER;
		
		String[] kindles = new String [] { "KFOT", "Kindle Fire"} ; 
		if (brand.equals("Amazon")) {
			for (String kindle: kindles) {
				if (model.equals(kindle))
					return false;
			}
			return true;
		}
		return false;
	}
	public static boolean isLargeHeap()
	{
		return true;
	}
	public static boolean matchesDeviceType(int type) {
		if (isKindleFire()) {			
			return (type == 1 ? true : false);
		}
		else 
			return (type == 3 ? true : false);
	}	
	
	public static void killProcess() {
		Log.d("tusan","killing process " + android.os.Process.myPid());
	    android.os.Process.killProcess(android.os.Process.myPid());
	}


	public static void restartApp(Context ctx) {		
	        Log.d("tusan","restart app process " + android.os.Process.myPid());

		    Intent intent = new Intent(ctx.getApplicationContext(), com.calnedor.puzzlemagicfree.ParentActivity.class);
		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    ctx.startActivity(intent);	
		    
		    try {
		    	Thread.sleep(300);
		    }
		    catch (InterruptedException e) {
		    	e.printStackTrace();
		    }
        
		    killProcess();
	}
	
	/**
	 * True for the two rotations that turn the device upside down.
	 */
	public static boolean isReverseRotation(int rotation) {
		return rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
	}

	/**
	 * On wide screens the smaller factor is chosen so content fits; otherwise the larger one is
	 * chosen so it fills.
	 */
	public static float selectByWideScreen(float scaleX,float scaleY) {
		if (isWideScreen) return Math.min(scaleX, scaleY);
		else return Math.max(scaleX,scaleY);
	}

    public static void setBackgroundDrawable(View ele,Drawable d) {
            ele.setBackground(d);
    }
	
	/**
	 * Uses layout-param sizes, not measured sizes, so both views need explicit pixel widths and
	 * heights; MATCH_PARENT or WRAP_CONTENT would give negative values here.
	 */
	public static void centerOn(View ele,View reference)  {
		float y = reference.getY() + reference.getLayoutParams().height/2.0f - ele.getLayoutParams().height/2.0f ;
		float x = reference.getX() + reference.getLayoutParams().width/2.0f - ele.getLayoutParams().width/2.0f ;
		ele.setY(y);
		ele.setX(x);
	}

	// Moves the view's scale and translation into its layout params and resets the transform.
	public static void applyTransformToLayout(View view) {
		// The cast requires the view to sit in a FrameLayout, or a ClassCastException is thrown.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		float scaleX = view.getScaleX();
		float scaleY = view.getScaleY();
		float scaledWidth = view.getWidth() * scaleX;
		float scaledHeight = view.getHeight() * scaleY;
		float halfWidth = view.getWidth() / 2.0f;
		float halfHeight = view.getHeight() / 2.0f;
		float left = params.leftMargin + view.getTranslationX();
		float top = params.topMargin + view.getTranslationY();
		params.width = (int) (scaledWidth + 0.5f);
		params.height = (int) (scaledHeight + 0.5f);
		// Keeps the visual centre fixed, as scaling about the view's centre does. For example,
		// width 100, scale 2 and margin 100 give width 200 and margin 100 + (50 − 100) = 50.
		params.leftMargin = (int) (left + (halfWidth - scaledWidth / 2.0f) + 0.5f);
		params.topMargin = (int) (top + (halfHeight - scaledHeight / 2.0f) + 0.5f);
		view.setLayoutParams(params);
		// The transform is reset only after the params are set, so the view is not scaled twice.
		view.setTranslationX(0.0f);
		view.setTranslationY(0.0f);
		view.setScaleX(1.0f);
		view.setScaleY(1.0f);
	}
	
	/**
	 * Width and height are scaled separately by the long and short factors, so the aspect ratio
	 * can change when the two factors differ.
	 */
	public static void setBackgroundWithSize(Resources res, View targetView, int resID) {
		Drawable bg = getCachedDrawable(res, resID);

		setBackgroundDrawable(targetView, bg);

		BitmapFactory.Options opts = readBitmapOptions(res,resID);
		
		int _w = scaleByLongSideInt(opts.outWidth);
		int _h = scaleByShortSide(opts.outHeight);
		int gravity = Gravity.TOP | Gravity.START;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(_w,_h,gravity);
		targetView.setLayoutParams(params);
	}
	
	/**
	 * The layout keeps the image's aspect ratio from the scaled height. The returned width is
	 * instead scaled by the long-side factor, so it can differ from the width just applied.
	 */
	public static int setLayoutAndGetWidth(Resources res, View targetView, int resID) {

		BitmapFactory.Options opts = readBitmapOptions(res,resID);
		
		int _h = scaleByShortSide(opts.outHeight);
		int _w = computeScaledWidth(_h,opts.outHeight,opts.outWidth);
		int gravity = Gravity.TOP | Gravity.START;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(_w,_h,gravity);
		targetView.setLayoutParams(params);
		
		return scaleByLongSideInt(opts.outWidth);
	}
	
	
	public static int setLayoutAndGetHeight(Resources res, View targetView, int resID) {

		BitmapFactory.Options opts = readBitmapOptions(res,resID);
		
		int _w = scaleByLongSideInt(opts.outWidth);
		int _h = computeScaledHeight(_w,opts.outWidth,opts.outHeight);
		int gravity = Gravity.TOP | Gravity.START;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(_w,_h,gravity);
		targetView.setLayoutParams(params);
		
		return scaleByShortSide(opts.outHeight);
	}
	
	/**
	 * Uses raw decoded bounds with no screen scaling. The division is in float, so a zero original
	 * height gives Infinity, and the cast turns that into Integer.MAX_VALUE.
	 */
	public static int calcWidthFromHeight(Resources res, int height, int resID) {

		BitmapFactory.Options opts = new BitmapFactory.Options();
		
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resID,opts);

		int orig_height =  opts.outHeight;
		int orig_width = opts.outWidth;
		
		Log.d("calc","calcWidthFromGivenHeight: height " + orig_height +", width " + orig_width);
		
		return (int)((float)height*orig_width/orig_height);
	}
	
	/**
	 * Goes through loadCachedDrawable, so the bitmap is shared and counted and must be returned
	 * with recycleBitmap or recycleBackground.
	 */
	public static void setBackgroundUncached(Resources res, View targetView, int resID) {
		Drawable bg = loadCachedDrawable(res, resID);
		setBackgroundDrawable(targetView, bg);
	}
	
	/**
	 * With scaleHigh, the image is decoded at density-scaled size and shrunk to scale × its
	 * bounds. Without it, inScaled = false decodes the raw pixels with no density scaling at all.
	 */
	private static BitmapDrawable decodeScaledBitmap(Resources res, int resID,double scale,boolean scaleHigh) {
		
		BitmapDrawable bm = null;
		if (scaleHigh) {
			
			BitmapFactory.Options opts = readBitmapOptions(res,resID);
			bm = decodeScaledDrawable(res,(int)(opts.outHeight*scale+0.5),(int)(opts.outWidth*scale+0.5),resID);
		} else {
		    BitmapFactory.Options opts = new BitmapFactory.Options();
		    opts.inScaled = false;
			Bitmap bitmap = BitmapFactory.decodeResource(res, resID,opts);
    		bm = new BitmapDrawable(res,bitmap);
		}
		
		return bm;
		
	}
	
	
	/**
	 * Shrinks only when the bitmap exceeds the target in both dimensions, so an image larger in
	 * just one dimension is kept as decoded.
	 */
	public static BitmapDrawable decodeScaledDrawable(Resources res,int target_height,int target_width,int resID)
	{
		long start, end,start1,end1,start2,end2;
		start = System.currentTimeMillis();
		Bitmap bitmap =  BitmapFactory.decodeResource(res, resID);
		end = System.currentTimeMillis();
		
		if (isLargerThan(target_height, target_width, bitmap))
		{
			start1 = System.currentTimeMillis();
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap,target_width, target_height, true);
			end1 = System.currentTimeMillis();
			
			start2 = System.currentTimeMillis();
			// createScaledBitmap can return the same bitmap when sizes match; recycling it then
			// would destroy the result.
			if (scaled != bitmap)
				bitmap.recycle();
			end2 = System.currentTimeMillis();
			
			bitmap = scaled;
		}
		
    	BitmapDrawable bm = new BitmapDrawable(res,bitmap);
    	
    	return bm;
	}

	private static boolean isLargerThan(int target_height, int target_width,
			Bitmap bitmap) {
		return bitmap.getHeight() > target_height && bitmap.getWidth() > target_width;
	}
		/**
		 * Bitmaps not found in bitmapToResId are recycled at once. Cached ones lose one reference
		 * and are recycled and removed from both maps only when the count drops to 0. Every
		 * loadCachedDrawable call therefore needs exactly one matching call here.
		 */
		public static void recycleBitmap(Bitmap bitmap) {
		
		synchronized (imageCache) {
			if (bitmap!= null) {
				
					Integer resId = bitmapToResId.get(bitmap);
					if (resId == null) {
						if(!bitmap.isRecycled()) bitmap.recycle();
						return;
					}
					CachedBitmap cached = imageCache.get(resId);
					
					cached.release();
					
					if (cached.refCount <= 0) {
						
						if(!bitmap.isRecycled()) {
							bitmapToResId.remove(bitmap);
							bitmap.recycle();		
							imageCache.remove(resId);
							Log.d("image", "recycleBitmap cached image: "
									+ bitmap + ", bitmapToResId.size " + bitmapToResId.size() + ", imageCache.size " + imageCache.size());
						}
						
					}
				
			}
		}
	}
	
	/**
	 * Clears the background before recycling, so the view never draws a recycled bitmap.
	 */
	public static synchronized void recycleBackground(View imageView) {
		
		
		if (imageView != null && imageView.getBackground() != null && imageView.getBackground() instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable)imageView.getBackground()).getBitmap();
			if (bitmap != null && !bitmap.isRecycled()) {
				setBackgroundDrawable(imageView, null);
				GameUtils.recycleBitmap(bitmap);				
			}
		}
	}

	public static synchronized void recycleImage(ImageView imageView) {
		
		
		if (imageView != null && imageView.getDrawable() != null && imageView.getDrawable() instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
			if (bitmap != null && !bitmap.isRecycled()) {
				imageView.setImageDrawable(null);
				GameUtils.recycleBitmap(bitmap);				
			}
		}
	}

	/**
	 * Returns width × sh / sw, rounded: width 300 with source 600x400 gives 200.
	 */
	public static int computeScaledHeight(float width,float sw,float sh) {
		return (int)(0.5f+((width)*sh/sw));
	}
	
	public static int computeScaledWidth(float height,float sh,float sw ) {
		return  (int)(0.5f+((height)*sw/sh));
	}
	
	/**
	 * inJustDecodeBounds fills only outWidth and outHeight, in density-scaled pixels, without
	 * allocating pixel memory.
	 */
	public static BitmapFactory.Options readBitmapOptions(Resources res, int resID) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resID,opts);
		return opts;
	}
	
	public static void setLayoutSizeFromResource(Resources res,View targetView, int resID) {
		BitmapFactory.Options opts = readBitmapOptions(res,resID);
		
		
		
		int _h = scaleByShortSide(opts.outHeight);
		int _w = scaleByLongSideInt(opts.outWidth);
		int gravity = Gravity.TOP | Gravity.START;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(_w,_h,gravity);
		targetView.setLayoutParams(params);
	}
	
	public static void setScaledBackground(Resources res, View targetView, int resID) {
				
		BitmapDrawable bm = getCachedDrawable(res, resID);
		setBackgroundDrawable(targetView,bm);
				
	}

	/**
	 * Already-cached ids go through the ref-counted path. Others are decoded fresh and not cached,
	 * so recycleBitmap later recycles them directly.
	 */
	public static BitmapDrawable getCachedDrawable(Resources res, int resID) {
		BitmapDrawable bm = null;
		if (imageCache.containsKey(resID)) 
			bm = loadCachedDrawable(res, resID);
		else bm = decodeScaledBitmap(res, resID,bitmapScale,useScaling);		
		return bm;
	}

	public static void setBackgroundAndLayout(Resources res, View targetView, int resID) {
		setLayoutSizeFromResource(res, targetView, resID);
		setScaledBackground(res, targetView, resID);
		
	}
	
	
	public static void setTypeface(Typeface typeface) {
		GameUtils.typeface = typeface;
		
		
	}
	
	public static Typeface getTypeface()
	{
		return typeface;
	}
	
	public static void initResourcePrefix(Context c)
	{
		GameUtils.resourcePrefix = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + c.getPackageName() +"/";
	}
	
	


	/**
	 * Sizes from the long-side scaled width, with height following the image's aspect ratio.
	 */
	public static void setBackgroundFitWidth(Resources res, View view, int resID) {
		Drawable bg = getCachedDrawable(res, resID);

		setBackgroundDrawable(view, bg);

		BitmapFactory.Options opts = readBitmapOptions(res,resID);
		
		int _w = scaleByLongSideInt(opts.outWidth);
		int _h = computeScaledHeight(_w,opts.outWidth,opts.outHeight);
		int gravity = Gravity.TOP | Gravity.START;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(_w,_h,gravity);
		view.setLayoutParams(params);		
	}
	
	public static void setBackgroundFitHeight(Resources res, View view, int resID) {
		Drawable bg = getCachedDrawable(res, resID);

		setBackgroundDrawable(view, bg);

		BitmapFactory.Options opts = readBitmapOptions(res,resID);
		
		int _h = scaleByShortSide(opts.outHeight); 
		int _w = computeScaledWidth(_h,opts.outHeight,opts.outWidth);
		
		int gravity = Gravity.TOP | Gravity.START;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(_w,_h,gravity);
		view.setLayoutParams(params);		
	}
	
	/**
	 * Decodes and registers the drawable on first use. Every call, including the first, adds one
	 * reference, and all callers get the same BitmapDrawable instance.
	 */
	public static BitmapDrawable loadCachedDrawable(Resources res, int resurceID) {
		
		
		synchronized (imageCache) {
			CachedBitmap cached = imageCache.get(resurceID);
			if (cached == null) {
				BitmapDrawable drawable = decodeScaledBitmap(res,resurceID,bitmapScale,useScaling);
				cached = new CachedBitmap(drawable);
				imageCache.put(resurceID, cached);
				
				bitmapToResId.put(cached.drawable.getBitmap(), resurceID);
				
			} else
				Log.d("image", "using cached image: resID " + resurceID);			
			cached.acquire();
			
			return cached.drawable;
		}
		
		
	}

	/**
	 * Tints the background if present, otherwise the foreground drawable. A cached drawable is
	 * shared, so its filter affects every view showing it.
	 */
	public static void tintView(ImageView tile, int color) {
		if (tile.getBackground() != null) {
			Drawable d = tile.getBackground();
			d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);   
		} else if (tile.getDrawable() != null) {
			Drawable d = tile.getDrawable();
			d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);   		
		}
		tile.invalidate();
		
	}
	
	public static void clearColorFilter(ImageView tile) {
		if (tile.getBackground() != null) {
			Drawable d = tile.getBackground();
			// A transparent colour drawn with SRC_ATOP leaves every pixel unchanged, which undoes
			// the tint.
			d.setColorFilter(0,PorterDuff.Mode.SRC_ATOP);   
		} else if (tile.getDrawable() != null) {
			Drawable d = tile.getDrawable();
			d.setColorFilter(0, PorterDuff.Mode.SRC_ATOP);   		
		}
		tile.invalidate();
		
	}
	
	
	
	/**
	 * When afterThis is not a child, indexOfChild returns −1 and the view is appended at the end.
	 */
	public static void addViewAfter(View toAdd,View afterThis,ViewGroup to) {
		int index = to.indexOfChild(afterThis);
		
		
		if (index >= 0) {
			index++;
			to.addView(toAdd,index);
		}
		else to.addView(toAdd);
		
	}
	
	public static void addViewBefore(View toAdd,View beforeThis,ViewGroup to) {
		int index = to.indexOfChild(beforeThis);
		
		
		if (index >= 0) {
			to.addView(toAdd,index);
		}
		else to.addView(toAdd);
		
	}
	
	@TargetApi(19)
	public static void setImmersiveMode(final Window current) {
		// Sticky immersive mode hides the status and navigation bars, which reappear briefly on a
		// swipe; the layout flags let content lay out as if the bars were absent.
		current.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		
	}
	
	public static int playSound(SoundPool pool,int id) {
		return playSoundWithVolume(pool, id, 1.0f);
	}
	
	/**
	 * Returns the SoundPool stream id, or 0 when id is 0, the pool is null or play throws.
	 * Priority is 1, no loop, normal rate.
	 */
	public static int playSoundWithVolume(SoundPool pool,int id,float volume) {
		if (id!= 0 && pool!= null) {
			try {
			return pool.play(id, volume, volume, 1, 0, 1f);
			}
			catch (Exception e) {
				Log.e("playsound","soundpool probably null",e);
			}
		}
		return 0;
		
	}
	
	
	
	/**
	 * AudioTrack.setVolume exists from API 21; older devices use setStereoVolume with the same
	 * value on both channels.
	 */
	public static void setTrackVolume(AudioTrack t,float volume)
	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	GameUtils.setTrackVolumeApi21(t,volume);
        } else {
        	t.setStereoVolume(volume, volume);
        }
		
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void setTrackVolumeApi21(AudioTrack t,float volume)
	{
		t.setVolume(volume);		
	}
	
	
	static public SoundPool createSoundPool(int streams) {
        if (Build.VERSION.SDK_INT >= 21) {
        	return createSoundPoolApi21(streams);
        } else {
        	return createLegacySoundPool(streams);
        }
		
	}
	
	/**
	 * Pre-21 constructor: music stream with a sample-rate quality argument of 100.
	 */
	static private SoundPool createLegacySoundPool(int streams) {
		return new SoundPool(streams, AudioManager.STREAM_MUSIC, 100);	
	}
	
	@TargetApi(21)
	static private SoundPool createSoundPoolApi21(int streams)
	{
		AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build();
		return new SoundPool.Builder().setAudioAttributes(attrs).setMaxStreams(streams).build();
	}
	
	 
	/**
	 * Only fades downward: it returns early if the start volume is at most 0, the end volume is
	 * above 1, or start is not above end. Each 30 ms tick lowers the volume by totalDiff × 30 /
	 * duration. For example, 300 ms from 1.0 to 0.0 steps 0.1 per tick, and the timer cancels
	 * itself on the tenth tick.
	 */
	public static void fadeTrackVolume(final AudioTrack t, int duration,float startvolume,float endvolume) {
		final int _duration = (duration < 30) ? 30 : duration;
		final int interval = 30;
		if (startvolume > 1.0f)
			startvolume = 1.0f;
		else if (startvolume <= 0.0f)
			return;
		if (endvolume < 0.0f)
			endvolume = 0.0f;
		else if (endvolume > 1.0f)
			return;
		final float startVolume = startvolume;
		final float endVolume = endvolume;
		final float totalDiff = startVolume-endVolume;
		
		if (totalDiff <= 0)
			return;

		final float deltaTimerVolume = totalDiff* ((float)interval/(float)_duration);
		
		try {
			
			// A daemon timer does not keep the process alive if it exits mid-fade.
			final Timer timer = new Timer(true);
			final TimerTask task =  new TimerTask() {
				
				float volume = startVolume;
								
				@Override
				public void run() {
					volume -= deltaTimerVolume;
					volume = Math.max(volume, endVolume);
					GameUtils.setTrackVolume(t, volume);
					
					if (volume <= endVolume)
					{
						timer.cancel();
						timer.purge();	
					}
					
				}
			};
			timer.schedule(task, interval,interval);	
		
		} catch(Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Clamps the step to 0..fadeout_steps and maps it on a log curve, capped at fadeout_steps/100.
	 * With 10 steps: step 9 gives 1.0, capped to 0.1; step 1 gives 1 − ln 9/ln 10 ≈ 0.046; step 0
	 * gives 0.
	 */
	private static int fadeStep(int currentstep, int step, final MediaPlayer player, final int fadeout_steps, final float fadeout_step_volume) {
		if (player != null) {
		currentstep += step;
		if (currentstep < 0) currentstep = 0;
		else if (currentstep > fadeout_steps) {
			currentstep = fadeout_steps;
		}
		
		float volume = 1f-(float) Math.log(fadeout_steps-currentstep)/(float) Math.log(fadeout_steps);
		
		if (volume < 0f)
			volume = 0.0f;
		else if (volume > fadeout_step_volume)
			volume = fadeout_step_volume;
		
		
		try {
			
		if (player.isPlaying())
			player.setVolume(volume,volume);
		} catch (IllegalStateException e)
		{
			Log.e("funka","udpatev",e);
		}
		}
		
		return currentstep;
	}
	
	/**
	 * Releases resources automatically.
	 */
	public static void fadeOutAndRelease(int time, final MediaPlayer player, final int fadeout_steps)
	{
		scheduleVolumeFade(time, player, fadeout_steps,true,false);
	}
	
	private static void scheduleVolumeFade(int time, final MediaPlayer player, final int fadeout_steps,final boolean stop_and_release, final boolean pause)
	{
		// The cap grows with the step count, so 10 steps never exceed volume 0.1.
		final float fadeout_step_volume = fadeout_steps/100f;
		try {
		
			final Timer timer = new Timer(true);
			timer.schedule(new TimerTask() {
						
				int currentstep = fadeout_steps;			
				@Override
				public void run() {
				
					currentstep = fadeStep(currentstep,-1,player,fadeout_steps,fadeout_step_volume);
					
					boolean isplaying = false;
					try {
						isplaying = player.isPlaying();
					} catch (IllegalStateException e) {}
					
					// Stops when the volume reaches 0 or the player has stopped or is in a bad
					// state; isPlaying throwing counts as not playing.
					if (currentstep  == 0 || !isplaying) {
						try {
							if (stop_and_release) {
								player.stop();
								player.release();
							} else if (pause) {
								player.pause();
							}
						} catch (Exception e) {}
						timer.cancel();
						timer.purge();	
					
					} 
				}
			}, (time/fadeout_steps == 0 ? 1 : time/fadeout_steps ), (time/fadeout_steps == 0 ? 1 : time/fadeout_steps ));
		
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void fadeOutAndPause(int time, final MediaPlayer player, final int fadeout_steps)
	{
		scheduleVolumeFade(time, player, fadeout_steps,false,true);
	}
	
	/**
	 * Creates the generator lazily; nextInt throws IllegalArgumentException unless max is
	 * positive.
	 */
	public static int randomInt(int max) {
		if (random == null) random = new Random();
		
		return random.nextInt(max);
	}
}
