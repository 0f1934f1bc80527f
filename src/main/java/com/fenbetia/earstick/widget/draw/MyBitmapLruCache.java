package com.fenbetia.earstick.widget.draw;

import android.graphics.Bitmap;
import android.util.Log;

import androidx.collection.LruCache;

import com.fenbetia.earstick.util.LogUtils;

public class MyBitmapLruCache {

    private static final MyBitmapLruCache ourInstance = new MyBitmapLruCache();

    public static MyBitmapLruCache getInstance() {
        return ourInstance;
    }

    private LruCache<String, Bitmap> lruCache;
    private final static String TAG = "lrucache";
    final int maxCount = 5*5;

    int count = 1;

    private MyBitmapLruCache() {
        // The budget is one eighth of the maximum heap, counted in bitmap bytes by sizeOf. For
        // example, a 256 MB heap allows 32 MB of bitmaps.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        lruCache = new LruCache<String, Bitmap>(cacheSize) {
            // 必须重写此方法，来测量Bitmap的大小
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                // A bitmap is recycled whenever the cache drops it, whether by eviction, remove()
                // or replacement. Callers must not draw it after that.
                oldValue.recycle();
                LogUtils.e("移除了一个bitmap");
            }
        };
    }

    /**
     * 向缓存中添加Bitmap
     *
     * @param key
     * @param bitmap
     */
    public void addBitmapToMemory(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            lruCache.put(key, bitmap);
        }
    }

    /**
     * Reads the next key in the rotation. On a miss, count is stepped back so the same key is
     * tried next time: count 3 gives key "3" and moves to 4, and a miss returns it to 3. A miss
     * on key "25", after which count wrapped to 1, returns it to 25.
     */
    public Bitmap getBitmapFromMemCache() {
        Log.i(TAG, lruCache.putCount() + "lrucache size: " + lruCache.size());
        Bitmap bitmap = lruCache.get(getKey());
        if (bitmap == null && --count < 1) {
            count = maxCount;
        }
        return bitmap;

    }

    public void addBitmapToMemory( Bitmap bitmap) {
        String key = getKey();
        // The put is skipped if the key already holds a bitmap, but the key has been used up
        // either way.
        if (getBitmapFromMemCache(key) == null) {
            lruCache.put(key, bitmap);
        }
    }

    /**
     * 根据key来获取内存中的图片
     *
     * @param key
     * @return
     */
    public Bitmap getBitmapFromMemCache(String key) {
        Log.i(TAG, lruCache.createCount() + "lrucache size: " + lruCache.size());
        return lruCache.get(key);
    }

    /**
     * 根据key来移除内存中的图片
     *
     * @param key
     */
    public void removeBitmapFromMemory(String key) {
        lruCache.remove(key);
    }

    /**
     * Keys cycle through "1" to "25" (maxCount 5*5). After "25" the counter returns to 1, so the
     * 26th key overwrites slot "1".
     */
    private String getKey() {
        String key = String.valueOf(count++);
        if (count > maxCount) {
            count = 1;
        }
        return key;
    }
}
