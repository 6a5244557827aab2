/*
 * Keeps a process-wide, reference-counted cache of decoded bitmaps keyed by strings, where each
 * entry holds the loader that can decode it again. acquireEntry adds a reference and releaseRef
 * removes one. requestBitmap and loadBitmap fill an entry, either asynchronously on the shared
 * executor or on the caller's thread. Memory is tracked as a pixel count against a fixed limit.
 * When a synchronous load finds the limit reached, it evicts in widening steps: least recently
 * used entries, then unreferenced ones, then everything. Evicted entries that still have
 * references stay in the map and are decoded again on the next request.
 */
package kr.co.sysavan.halib;

import android.graphics.Bitmap;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.TaskExecutor;

public class ImageManager {
	private static final long loadTime = System.currentTimeMillis();

	public static class CacheEntry {
		public String key;
		public Bitmap bitmap = null;
		/**
		 * Starts at 1 for the caller of acquireEntry. At 0, loadBitmap refuses to decode and
		 * eviction may drop the entry.
		 */
		public int refCount;
		public BackgroundTask<Long, Long, Long> loadTask = null;
		/** Milliseconds since the class was loaded, so that recycleOldest can take a share of it. */
		public long lastAccess = 0;
		/**
		 * Drawables waiting for the bitmap. Weak keys let an unused drawable be collected without
		 * unregistering.
		 */
		public WeakHashMap<ImageDrawable, Object> listeners = new WeakHashMap<ImageDrawable, Object>();
		public BitmapLoader loader = null;
		public Object lock = null;
		public CacheEntry(String key, BitmapLoader loader)	{
			super();
			this.key = key;
			this.refCount = 1;
			this.lastAccess = System.currentTimeMillis() - loadTime;
			this.loader = loader;
		}

		public void touch()	{
			lastAccess = System.currentTimeMillis() - loadTime;
		}
		
		public void clear()	{
			synchronized(this) {
				if (loadTask != null && loadTask.getStatus() != BackgroundTask.Status.FINISHED) {
					Logger.debug("SSImageManager", "Task Canceled! " + key + " " + loadTask.getStatus());
					loadTask.cancel(true);
				}
				loadTask = null;
				if (bitmap != null && !bitmap.isRecycled())
					bitmap.recycle();
				bitmap = null;
			}
		}
		
		@Override
		protected void finalize() throws Throwable {
			synchronized(this) {
				clear();
			}
			super.finalize();
		}

		@Override
		public String toString() {
			return String.format(Locale.US, "[%s] ref:%d", key, refCount);
		}
		
	}

	public static interface BitmapLoader	{
		public Bitmap	load(CacheEntry entry, BackgroundTask<Long, Long, Long> task);
	}

	private static ImageManager instance = null;

	public static final TaskExecutor  executor = new TaskExecutor("SSImageManager");

	static {
		executor.setPoolSize(3);
	}

	
	public static ImageManager getInstance()	{
		if (instance == null)
			instance = new ImageManager();
		return instance;
	}
	
	public ImageManager() {
		super();
		// A Handler built with no arguments binds to the creating thread's Looper, so the manager
		// must be created on a thread that has one.
		handler = new Handler();
	}
	

	HashMap<String, CacheEntry> entries = new HashMap<String, CacheEntry>();
	/**
	 * Counted in pixels, not bytes: 5 * 1024 * 1024 = 5,242,880 pixels, or twenty 1024x256
	 * bitmaps.
	 */
	int memoryLimit = 5 * 1024 * 1024;
	AtomicInteger usedPixels = new AtomicInteger(0);

	public Bitmap requestBitmap(final CacheEntry entry, ImageDrawable drawable)	{
		Bitmap result = null;
		synchronized(entry)	{
			result = entry.bitmap;
			if (result != null && !result.isRecycled())
			{
				entry.touch();
				return result;
			}
			result = null;
			if (drawable != null)
			{
				synchronized (entry.listeners) {
					entry.listeners.put(drawable, null);
				}
 			}
			// Only one load task runs per entry at a time; later requesters just join the
			// listeners and are called back by that task.
			if (entry.loadTask == null)	{
				entry.loadTask = new BackgroundTask<Long, Long, Long>() {
					@Override
					protected Long doInBackground(Long... params) {
						Logger.debug("SSImageManager", "loadBitmap key=" + entry.key + " is loading on thread");
						// Decodes through loadBitmap, so the same memory checks and retry apply as
						// on the synchronous path.
						Bitmap bmp = loadBitmap(entry, this);
						Set<ImageDrawable> listeners = null;
						synchronized (entry.listeners) {
							// Listeners are copied under their lock and called outside it, so
							// callbacks run without holding that lock.
							listeners = new HashSet<ImageDrawable>(entry.listeners.keySet());
						}
						for (ImageDrawable listener : listeners) { 
							listener.onBitmapLoaded(bmp, true);
						}
						listeners.clear();
						
						
						return null;
					}
					@Override
					protected void onPostExecute(Long result) {
						super.onPostExecute(result);
						synchronized(entry)	{
							// Clearing loadTask lets a later request start a new load, for example
							// after the bitmap has been recycled.
							entry.loadTask = null;
							Set<ImageDrawable> listeners = null;
							synchronized (entry.listeners) {
								listeners = new HashSet<ImageDrawable>(entry.listeners.keySet());
							}
							for (ImageDrawable listener : listeners) { 
								Logger.debug("SSImageManager", "onloadedBitmap " + entry.key);
								listener.onBitmapLoaded(entry.bitmap, false);
							}
							listeners.clear();
						}
					}
				};
				entry.loadTask.executeOnExecutor(executor, new Long[]{});
			}
		}
		return result;
	}
	
	public Bitmap loadBitmap(final CacheEntry entry, BackgroundTask<Long, Long, Long> task) {
		// Eviction runs before decoding. Each step is tried only if the previous one freed nothing
		// or left usage at the limit.
		if (usedPixels.get() >= memoryLimit) {
			synchronized (this) {
				int recycledCount = recycleOldest();
				if (recycledCount == 0 || usedPixels.get() >= memoryLimit)	{	
					recycledCount = recycleUnreferenced();
					if (recycledCount == 0 || usedPixels.get() >= memoryLimit)	{	
						recycleAll();
					}
				}
			}
		}
			
		Bitmap result = null;
		for (int retry = 0; retry < 2; retry++)	{
			synchronized(entry) {
				result = entry.bitmap;
				entry.touch();
				if (result != null && !result.isRecycled())
					return result;
				if (entry.refCount == 0)
					return null;
			}
			result = null;
			boolean complete = false;
			try {
				// Decoding happens outside the entry lock, so other threads can still read or
				// release the entry meanwhile.
				result = entry.loader.load(entry, task);
				complete = true;
			} catch (OutOfMemoryError e) {
				Logger.error("SSImageManager", "OutofMemory", e);
			} catch (Exception e) {
				Logger.error("SSImageManager", "Unknown error", e);
			}
			synchronized(entry) {
				entry.bitmap = result;
				if (entry.bitmap != null)
					usedPixels.addAndGet(entry.bitmap.getWidth() * entry.bitmap.getHeight());
				// If every reference was dropped during the decode, the new bitmap is freed at
				// once.
				if (entry.refCount == 0 && result != null) {
					releaseEntry(entry);
					return result;
				}
			}
			// A finished load ends the loop even if the loader returned null. Only a thrown
			// exception or OutOfMemoryError leads to freeing memory and one more attempt.
			if (complete)
				break;
			synchronized (this) { 
				if (recycleOldest() <= 0)	{
					if (recycleUnreferenced() <= 0) {
						recycleAll();
					}
				}
			}

		}
		return result;
	}


	// Explicitly call release.
	// reference is increased.
	public CacheEntry acquireEntry(String key, BitmapLoader loader)	{
		synchronized(this) {
			CacheEntry entry = entries.get(key);
			if (entry != null)	{
				synchronized (entry) {
					// An existing entry gains a reference and takes the newest loader, but keeps
					// any bitmap it already holds.
					entry.refCount++;
					entry.touch();
					entry.loader = loader;
				}
			}
			else	{
				Logger.debug("SSBitmapCacheManager", "Alloc :" + key);
				entry = new CacheEntry(key, loader);
				entries.put(key, entry);
			}
			return entry;
		}
	}
		
	protected void releaseEntry(CacheEntry entry)	{
		synchronized (entry) {
			if (entry.bitmap != null && !entry.bitmap.isRecycled())	{
				// Pixels are subtracted before recycling, while the bitmap's size can still be
				// read; clear then cancels any pending load.
				usedPixels.addAndGet(-entry.bitmap.getWidth() * entry.bitmap.getHeight());
				entry.bitmap.recycle();
			}
			entry.clear();
		}
	}
	
	public void releaseRef(CacheEntry entry, boolean tryRelease) {
		synchronized (entry) {
			entry.refCount--;
			// Without tryRelease, the bitmap stays cached at zero references until an eviction
			// removes it.
			if (tryRelease && entry.refCount == 0)	{
				releaseEntry(entry);
			}
		}
	}
	
	public int recycleAll() {
		int recycledCnt = 0;
		ArrayList<String> keysToRemove = new ArrayList<String>();
		synchronized(this) {
			for (Map.Entry<String, CacheEntry> kvpair: entries.entrySet()) {
				String key = kvpair.getKey();
				CacheEntry entry = kvpair.getValue();
				synchronized (entry) {
					if (entry.bitmap != null && !entry.bitmap.isRecycled())
					{
						releaseEntry(entry);
						recycledCnt++;
					}
					// Entries that still have references stay mapped, emptied, and reload on
					// demand; unreferenced ones are dropped.
					if (entry.refCount == 0)
						keysToRemove.add(key);
				}					
			}
			for (String key : keysToRemove) {
				entries.remove(key);
			}
		}
		Logger.debug("SSImageManager", "recycleAll() - recycled cnt =" + recycledCnt + " usedPixel=" + usedPixels);
		return recycledCnt;
	}

	
	public int recycleUnreferenced() {
		int recycledCnt = 0;
		ArrayList<String> toRemove = new ArrayList<String>();
		synchronized(this) {
			for (Map.Entry<String, CacheEntry> kvpair: entries.entrySet()) {
				String key = kvpair.getKey();
				CacheEntry entry = kvpair.getValue();
				synchronized (entry) {
					// Only unreferenced entries that still hold a bitmap are removed; an
					// unreferenced entry whose bitmap was already cleared stays in the map.
					if (entry.bitmap != null && entry.refCount == 0)	
					{
						if (!entry.bitmap.isRecycled()) {
							releaseEntry(entry);
							recycledCnt++;
						}
						toRemove.add(key);
					}
				}
				
			}
			for (String key : toRemove) {
				entries.remove(key);
			}
		}
		Logger.debug("SSImageManager", "recycleNonRef() - recycled cnt =" + recycledCnt + " usedPixel=" + usedPixels);
		return recycledCnt;
	}

	public int recycleOldest() {
		int recycledCnt = 0;
		ArrayList<String> toRemove = new ArrayList<String>();
		synchronized(this) {
			// Calc average
			long averageAge = 0;
			long refSum = 0;
			for (Map.Entry<String, CacheEntry> kvpair: entries.entrySet()) {
				CacheEntry entry = kvpair.getValue();
				synchronized (entry) {
					if (entry.bitmap != null && entry.refCount > 0 && !entry.bitmap.isRecycled()) {
						refSum += entry.refCount;
						// Weighted by reference count. For example, ref 1 last used at 1000 ms and
						// ref 3 at 5000 ms average to 16000/4 = 4000.
						averageAge += entry.refCount * entry.lastAccess;
						
					}
				}
			}
			if (refSum > 0) {
				// The cut-off is 80% of that average, 3200 in the example, so only the entry last
				// used at 1000 ms is released.
				averageAge = (averageAge / refSum) * 8 / 10;
			
				for (Map.Entry<String, CacheEntry> kvpair: entries.entrySet()) {
					CacheEntry entry = kvpair.getValue();
					synchronized (entry) {
						// Entries below the cut-off are released whatever their reference count
						// but stay in the map, and each one counts toward the result.
						if (entry.lastAccess < averageAge)	{
							releaseEntry(entry);
							recycledCnt ++;
						}
					}
					
				}
			}
		}
		Logger.debug("SSImageManager", "recycleOlds() - recycled cnt =" + recycledCnt + " usedPixel=" + usedPixels);
		return recycledCnt;
	}

	@Override
	protected void finalize() throws Throwable {
		recycleAll();
		super.finalize();
	}

	Handler handler = null;
	
	
}
