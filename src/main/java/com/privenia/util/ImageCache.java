package com.privenia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory cache of the images shown in the chat, by URL.
 */
public class ImageCache {
	private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(30);

	public ImageCache(Context context) {
	}

	public Bitmap getBitmap(String url) {
		return cache.get(url);
	}

	// A null bitmap is not cached.
	public void putBitmap(String url, Bitmap bitmap) {
		if (bitmap != null) {
			cache.put(url, bitmap);
		}
	}
}
