/*
 * Keeps decoded asset images in one process-wide LRU cache sized by memory rather than by count. A
 * caller asks loadDrawable for a path. A hit returns at once; a miss starts a DecodeTask on the
 * thread pool that opens and decodes the asset in the background. Back on the main thread, the
 * task stores the result in the cache and passes it to the caller's ThumbnailLoader. Failed
 * decodes are only logged, are never cached and never reach the loader, so the next request tries
 * again.
 */
package com.obrator.supercarsoundboardfree;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * App-wide memory cache of images decoded from the assets, keyed by asset path. A miss is decoded
 * off the main thread and handed to the waiting ThumbnailLoader on the main thread.
 */
final class ImageCache {

    private static final String TAG = "ImageCache";

    private static ImageCache instance;

    private final AssetManager assets;
    private final Resources resources;
    private final LruCache<String, BitmapDrawable> cache;

    private ImageCache(Context context) {
        assets = context.getAssets();
        resources = context.getResources();
        // An eighth of the heap, counted in kilobytes.
        int maxKilobytes = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, BitmapDrawable>(maxKilobytes) {
            @Override
            protected int sizeOf(String key, BitmapDrawable drawable) {
                // Measured in kilobytes to match the budget; a bitmap under 1 KB counts as 0.
                return drawable.getBitmap().getByteCount() / 1024;
            }
        };
    }

    /**
     * Synchronized so that concurrent first calls cannot create two caches.
     */
    static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so that the long-lived singleton holds no activity.
            instance = new ImageCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the cached drawable for the asset path, or null after starting to decode it; the
     * decoded drawable is then cached and passed to loader.
     */
    BitmapDrawable loadDrawable(String path, ThumbnailLoader loader) {
        BitmapDrawable drawable = cache.get(path);
        if (drawable == null) {
            // THREAD_POOL_EXECUTOR lets several decodes run in parallel instead of queueing on
            // AsyncTask's default serial executor.
            new DecodeTask(path, loader).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return drawable;
    }

    private final class DecodeTask extends AsyncTask<Void, Void, BitmapDrawable> {

        private final String path;
        private final ThumbnailLoader loader;

        DecodeTask(String path, ThumbnailLoader loader) {
            this.path = path;
            this.loader = loader;
        }

        @Override
        protected BitmapDrawable doInBackground(Void... params) {
            InputStream in = null;
            try {
                in = assets.open(path);
                // decodeStream returns null for data it cannot decode, which is handled separately
                // from an open failure.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    Log.w(TAG, "Cannot decode " + path);
                    return null;
                }
                return new BitmapDrawable(resources, bitmap);
            } catch (IOException e) {
                Log.w(TAG, "Cannot open " + path, e);
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // Already read.
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(BitmapDrawable drawable) {
            if (drawable != null) {
                // Runs on the main thread, so the cache is filled there before the loader sees the
                // drawable.
                cache.put(path, drawable);
                loader.onImageLoaded(drawable);
            }
        }
    }
}
