// Stand-in replacing the outside image-loader library (org.mom.imageloader): only the members the app
// calls; views are filled by Glide.
package org.mom.imageloader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import org.mom.imageloader.core.listener.OnLoadingListener;
import org.mom.imageloader.core.model.UriInfo;
import org.mom.imageloader.util.HandlerUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by UriInfo. Bitmaps made by loadImage are kept in memory under their key, and
 * displayImage shows a kept bitmap before asking Glide to load the address.
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";
    private static volatile ImageLoader instance;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final LruCache<String, Bitmap> mCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    public boolean isCached(String key) {
        return key != null && mCache.get(key) != null;
    }

    /**
     * Shows the bitmap kept under the key, or else the image (or video frame) at the address.
     */
    public void displayImage(ImageView view, UriInfo uriInfo) {
        Bitmap cached = uriInfo.getKey() == null ? null : mCache.get(uriInfo.getKey());
        if (cached != null) {
            Glide.with(view).clear(view);
            view.setImageBitmap(cached);
        } else {
            Glide.with(view).load(uriInfo.getUrl()).into(view);
        }
    }

    /**
     * Decodes the JPEG bytes (or the image at the address) off the main thread, keeps the bitmap
     * under the key and reports on the main thread.
     */
    public void loadImage(final UriInfo uriInfo, final OnLoadingListener listener) {
        listener.onLoadingStarted(uriInfo, null);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                String error = "cannot decode image";
                byte[] jpeg = uriInfo.getJpeg();
                if (jpeg != null) {
                    bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                } else if (uriInfo.getUrl() != null) {
                    try (InputStream in = new URL(uriInfo.getUrl()).openStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } catch (Exception e) {
                        error = e.toString();
                    }
                } else {
                    error = "no image data";
                }
                final Bitmap result = bitmap;
                final String message = error;
                if (result != null && uriInfo.getKey() != null) {
                    mCache.put(uriInfo.getKey(), result);
                }
                Log.d(TAG, "loadImage " + uriInfo.getKey() + ": " + (result != null ? "ok" : message));
                HandlerUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            listener.onLoadingComplete(uriInfo, null, result);
                        } else {
                            listener.onLoadingFailed(uriInfo, null, message);
                        }
                    }
                });
            }
        });
    }
}
