/*
 * Gives Volley's ImageLoader an in-memory LRU store of bitmaps keyed by the string ImageLoader
 * passes, with sizes counted in kilobytes.
 */
package net.jaldalia.stampin.ui;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley image cache in memory, holding up to an eighth of the heap.
 */
public class LruCacheSample implements ImageLoader.ImageCache {
	private final LruCache<String, Bitmap> mMemoryCache;

	public LruCacheSample() {
		// Budget in KB: a 64 MB heap gives 67108864 / 1024 / 8 = 8192.
		mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
			@Override
			protected int sizeOf(String url, Bitmap bitmap) {
				// Adding 1 keeps every entry above zero: a 100x100 ARGB bitmap of 40000 bytes
				// counts 39 + 1 = 40.
				return bitmap.getByteCount() / 1024 + 1; // KB
			}
		};
	}

	@Override
	public Bitmap getBitmap(String url) {
		return mMemoryCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		mMemoryCache.put(url, bitmap);
	}
}
