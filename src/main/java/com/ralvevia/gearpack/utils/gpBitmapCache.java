package com.ralvevia.gearpack.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide memory cache of bitmaps keyed by string, bounded by the bitmaps' size in bytes;
 * the least recently used ones are dropped first.
 */
public class gpBitmapCache {
    /**
     * Created on the first getInstance call.
     */
    private static gpBitmapCache _instance = null;

    /**
     * Null until initialize runs: lookups miss and additions are not kept.
     */
    private LruCache<String, Bitmap> _memoryCache = null;

    public static gpBitmapCache getInstance() {
        if (_instance == null) {
            _instance = new gpBitmapCache();
        }
        return _instance;
    }

    /**
     * Starts a new, empty cache holding at most maxBytes bytes of bitmaps; it is called again
     * after onDestroy when the engine restarts.
     */
    public static void initialize(int maxBytes) {
        // A new LruCache replaces the old one, so all earlier entries are gone.
        getInstance()._memoryCache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Size is counted in bytes, so maxBytes is a byte budget. A 100x100 ARGB_8888
                // bitmap counts 40000.
                return bitmap.getByteCount();
            }
        };
    }

    public Bitmap getBitmapFromMemCache(String key) {
        if (_memoryCache == null) {
            return null;
        }
        return _memoryCache.get(key);
    }

    /**
     * A bitmap larger than the whole cache is dropped at once.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (_memoryCache != null) {
            // A second put with the same key replaces the earlier bitmap.
            _memoryCache.put(key, bitmap);
        }
    }

    public void onDestroy() {
        if (_memoryCache != null) {
            // evictAll empties the cache but keeps it, so later additions are still kept.
            _memoryCache.evictAll();
        }
    }
}
