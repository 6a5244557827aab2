/*
 * Draws a bitmap owned by the shared ImageManager cache, so that drawables built from the same
 * source share one decoded bitmap. Each factory builds a cache key from the source kind and
 * identity, hands the manager a loader that can decode it, and wraps the returned
 * reference-counted entry. With useSelf, the drawable asks for the bitmap asynchronously and is
 * told through onBitmapLoaded when it arrives; otherwise getBitmap decodes on the calling thread.
 * Sizes are measured from the loaded bitmap and stay -1 until then. release must be called once to
 * drop the reference, and finalize does so if it was not.
 */
package kr.co.sysavan.halib;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kr.co.sysavan.halib.ImageManager.CacheEntry;
import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.Logger;

public class ImageDrawable extends Drawable {
	protected ImageManager manager;
	protected boolean autoSize = false;
	protected boolean useSelf = false;
	/**
	 * Used by every draw, so setAlpha and the other paint setters take effect on the next draw.
	 */
	protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	private int density = DisplayMetrics.DENSITY_DEFAULT;
	private Rect srcRect = null; // If null, draw whole bitmap
	private final Rect dstRect = new Rect();    	  // Filled from the bounds in draw

	private int bitmapWidth = -1; // Original width of the bitmap without scaling
	private int bitmapHeight = -1; // Original height of the bitmap without scaling

	private int scaledWidth = -1;
	private int scaledHeight = -1;

	
    private int   sourceWidth = -1;
    private int   sourceHeight = -1;
    Rect          scaledSrcRect = new Rect();
    Matrix        matrix = new Matrix();

	public CacheEntry entry;
	
	protected boolean released = false;
	
	/**
	 * Creates drawable from resource.
	 */
	public static ImageDrawable createFromResource(final ImageManager manager,  final Resources resources, final int resId, boolean useSelf, boolean autoSize) {
		// The key holds only the resource id, so every drawable for that id shares one entry and
		// one decoded bitmap.
		final CacheEntry entry = manager.acquireEntry("@res:"+resId, new ImageManager.BitmapLoader() {
			@Override
			public Bitmap load(CacheEntry entry, BackgroundTask<Long, Long, Long> task) {
				Logger.debug("SSImageDrawable", "LoadFromResource "+ resId);
				return BitmapFactory.decodeResource(resources, resId);
			}
		});
		
		ImageDrawable result = new ImageDrawable(manager, entry, useSelf, autoSize);
		// Both setDensity and measureBitmap need the bitmap. Without useSelf this decodes on the
		// calling thread; with useSelf it starts the background load and the sizes stay -1 until
		// it finishes.
		result.setDensity(resources.getDisplayMetrics().densityDpi);
		result.measureBitmap();
		return result;
	}

	public static ImageDrawable createFromResourceSampled(final ImageManager manager,  final Resources resources, final int resId, boolean useSelf, boolean autoSize, final int sampleSize, boolean lazyMeasure)  {
		// An empty suffix gives the same key as createFromResource, so the sampled and unsampled
		// forms of one resource share an entry, and whichever bitmap is already cached is reused.
		return createFromResourceKeyed(manager, resources, resId, useSelf, autoSize, sampleSize, lazyMeasure, "");
	}
	/**
	 * Creates drawable from resource; key is appended to the cache key.
	 */
	public static ImageDrawable createFromResourceKeyed(final ImageManager manager,  final Resources resources, final int resId, boolean useSelf, boolean autoSize, final int sampleSize, boolean lazyMeasure, String key) {
		final CacheEntry entry = manager.acquireEntry("@res:"+resId + key, new ImageManager.BitmapLoader() {
			@Override
			public Bitmap load(CacheEntry entry, BackgroundTask<Long, Long, Long> task) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inDither = true;
				opts.inTempStorage = new byte[16 * 1024];
				// A sample size of 4 decodes a 1000x800 image as 250x200, one sixteenth of the
				// pixels.
				opts.inSampleSize = sampleSize;
				return BitmapFactory.decodeResource(resources, resId, opts);
			}
		});
		ImageDrawable result = new ImageDrawable(manager, entry, useSelf, autoSize);
		if (!lazyMeasure)
			result.measureBitmap();
		else	{
			// Lazy creation skips decoding here; the sizes stay -1 until onBitmapLoaded or
			// measureBitmap measures them.
			result.bitmapWidth = -1;
			result.bitmapHeight =-1;

			result.scaledWidth = -1;
			result.scaledHeight = -1;
		}
		return result;
	}
	
	public static ImageDrawable createFromFile(final ImageManager manager, final String path, boolean useSelf, boolean autoSize, final int sampleSize, boolean lazyMeasure) {
		return createFromFileKeyed(manager, path, useSelf, autoSize, sampleSize, lazyMeasure, "");
	}
	
	public static ImageDrawable createFromFileKeyed(final ImageManager manager, final String path, boolean useSelf, boolean autoSize, final int sampleSize, boolean lazyMeasure, String key) {
		final CacheEntry entry = manager.acquireEntry("@file:"+path + key, new ImageManager.BitmapLoader() {
			@Override
			public Bitmap load(CacheEntry entry, BackgroundTask<Long, Long, Long> task) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inDither = true;
				opts.inTempStorage = new byte[16 * 1024];
				opts.inSampleSize = sampleSize;
				Bitmap bmp = BitmapFactory.decodeFile(path, opts);
                if (bmp == null) {
                	bmp = createPlaceholderBitmap();
                }
				return bmp;
			}
		});
		ImageDrawable result = new ImageDrawable(manager, entry, useSelf, autoSize);
		if (!lazyMeasure)
			result.measureBitmap();
		else	{
			result.bitmapWidth = -1;
			result.bitmapHeight =-1;

			result.scaledWidth = -1;
			result.scaledHeight = -1;
		}
		return result;
	}

	public static ImageDrawable createFromBytes(final ImageManager manager, final byte[] bytes, boolean useSelf, boolean autoSize) {
		// Fallback key from the array's hashCode, used only if MD5 is unavailable.
		String md5 = String.valueOf(bytes.hashCode());
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] digest = messageDigest.digest(bytes);
			BigInteger bi = new BigInteger(1, digest);
			// Zero-padded to 32 hex digits, so a digest with leading zero bytes still gives a
			// fixed-length key. Equal contents give equal keys and therefore share one entry.
			md5 = String.format("%032x", bi);
		} catch (NoSuchAlgorithmException e) {
			// Keep the hash code based key
		}

		final CacheEntry entry = manager.acquireEntry("@byte_array:" + md5, new ImageManager.BitmapLoader() {
			@Override
			public Bitmap load(CacheEntry entry, BackgroundTask<Long, Long, Long> task) {
				// The loader keeps the array itself, so it can decode again after the cached
				// bitmap has been recycled.
				Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				if (bmp == null) {
					bmp = createPlaceholderBitmap();
				}
				return bmp;
			}
		});
		ImageDrawable result = new ImageDrawable(manager, entry, useSelf, autoSize);
		result.measureBitmap();
		return result;
	}


	/**
	 * Returned when decoding fails, so the entry caches a blank 1x1 image rather than null and
	 * later requests find it instead of decoding again.
	 */
	private static Bitmap createPlaceholderBitmap() {
		Bitmap placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		placeholder.setPixel(0, 0, Color.TRANSPARENT);
		return placeholder;
	}

	public ImageDrawable(ImageManager manager, CacheEntry entry, boolean useSelf, boolean autoSize)	{
		super();
		this.manager = manager;
		this.entry = entry;
		this.useSelf = useSelf;
		this.autoSize = autoSize;
	}
	
	public final Bitmap  getBitmap()	{
		Bitmap result = null;
		if (released)
			return null;
		// With useSelf, the drawable registers for a callback and gets null until the background
		// load ends. Otherwise the bitmap is decoded synchronously if it is not already cached.
		if (useSelf) {
			result = manager.requestBitmap(entry, this);	
		}
		else	{
			result = manager.loadBitmap(entry, null);
		}
		return result;
	}
	
	public void setDensity(int densityVar)	{
		// The sizes are recomputed only when a bitmap can be had now.
		density = densityVar == 0 ? DisplayMetrics.DENSITY_DEFAULT : densityVar;
		if (getBitmap() != null) {
			measureBitmap();
		}
	}
	
	/**
	 * ImageManager calls this twice per load. The first call passes doNotInvalidate true right
	 * after decoding, to record the new sizes; the second passes false once the task has finished,
	 * to redraw. Measuring fetches the bitmap again through getBitmap.
	 */
	public void onBitmapLoaded(Bitmap bitmap, boolean doNotInvalidate)	{
		if (doNotInvalidate) {
			measureBitmap();
		}
		else	{
			Logger.debug("image", "invalidateSelf() "+entry.toString());
			invalidateSelf();
		}
	}
	
	public void	release()	{
		// A second release throws, since the reference count would otherwise be decremented twice.
		if (released)
			throw new IllegalStateException("Already released");
		released = true;
		setCallback(null);
		// autoSize decides whether the cached bitmap is freed as soon as this was its last
		// reference.
		manager.releaseRef(entry, autoSize);
	}

	public	void measureBitmap()	{
		Bitmap bitmap = getBitmap();
		if (bitmap == null)
		{
			bitmapWidth = -1;
			bitmapHeight = -1;
			
			scaledWidth = -1;
			scaledHeight = -1;
		}
		else	{
			bitmapWidth = bitmap.getWidth();
			bitmapHeight = bitmap.getHeight();
			
			// Scaled from the bitmap's own density to the target: a 200-pixel-wide bitmap at 320
			// dpi measures 100 at 160 dpi.
			scaledWidth = bitmap.getScaledWidth(density);
			scaledHeight = bitmap.getScaledHeight(density);
		}
	}

	// These are scaled to match the target density.
	    /**
	     * Return the intrinsic width of the underlying bitmap.
	     */
	    @Override
	    public int getIntrinsicWidth() {
	        // Returns -1 until measured, which Drawable treats as having no intrinsic size.
	        return scaledWidth;
	    }

	    /**
	     * Return the intrinsic height of the underlying bitmap.
	     */
	    @Override
	    public int getIntrinsicHeight() {
	        return scaledHeight;
	    }
	    
	    

	
	
	@Override
	public void draw(Canvas canvas) {
		// Draws nothing while no bitmap is available, for example before an asynchronous load
		// completes or after release.
		Bitmap bitmap = getBitmap();
		if (bitmap != null) {
			copyBounds(dstRect);
			if (sourceWidth != -1 && srcRect != null) {
                float rateW = (float)bitmapWidth / sourceWidth;
                float rateH = (float)bitmapHeight / sourceHeight;
                scaledSrcRect.set(
                		(int)(srcRect.left * rateW),
                		(int)(srcRect.top * rateH),
                		(int)(srcRect.right * rateW),
                		(int)(srcRect.bottom * rateH));
                canvas.drawBitmap(bitmap, scaledSrcRect, dstRect, paint);
			}
			else	{
				canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
			}
		}
	}
	
	@Override
	protected void finalize() throws Throwable	{
		if (!released)
			release();
		super.finalize();
	}

	@Override
	public int getChangingConfigurations() {
		return super.getChangingConfigurations();
	}

	

	@Override
	public int getOpacity() {
		// Always translucent, since loaded images may contain transparent pixels and the failure
		// bitmap is fully transparent.
		return android.graphics.PixelFormat.TRANSLUCENT;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public void setDither(boolean dither) {
		paint.setDither(dither);
	}

	@Override
	public void setFilterBitmap(boolean filter) {
		paint.setFilterBitmap(filter);
	}
	
	
}
