package net.jaldalia.stampin.ui;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of bitmaps by URL, shared by the whole app, holding up to an eighth of the heap.
 * Putting a null bitmap drops what the URL held.
 */
public class BitmapCache {
	/**
	 * Sizes are in KB: a 64 MB heap gives 65536 KB / 8 = 8192 KB.
	 */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			// The +1 keeps a bitmap under 1 KB from counting as zero.
			return bitmap.getByteCount() / 1024 + 1; // KB
		}
	};

	public static Bitmap getBitmap(String url) {
		// LruCache throws on a null key, so a null URL is a miss here.
		if (url == null) {
			return null;
		}
		return cache.get(url);
	}

	public static void putBitmap(String url, Bitmap bitmap) {
		if (url == null) {
			return;
		}
		if (bitmap == null) {
			cache.remove(url);
		} else {
			cache.put(url, bitmap);
		}
	}

	public static void clear() {
		cache.evictAll();
	}
}
