package com.v1.v1golf2.library;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads list thumbnails off the UI thread, from a local file path or an http(s) address, and
 * keeps the decoded images in a memory cache. A recycled row's ImageView only gets the image it
 * asked for last; until then it shows the placeholder.
 */
public class DrawableBackgroundDownloader {

	private static final int MAX_SIDE = 256;

	/**
	 * Soft references let the system reclaim images under memory pressure; a reclaimed image is
	 * fetched again. All access holds the map's lock.
	 */
	private final Map<String, SoftReference<Drawable>> mCache = new HashMap<String, SoftReference<Drawable>>();
	/**
	 * Weak keys, so the views of a closed list are not kept alive. The value is the URL each view
	 * asked for last.
	 */
	private final Map<ImageView, String> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	// One pool for all loaders: the lists make a new loader for each adapter.
	private static final ExecutorService mThreadPool = Executors.newFixedThreadPool(3);
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public DrawableBackgroundDownloader() {
	}

	/** Forgets the cached images and the views waiting for one. */
	public void Reset() {
		synchronized (mCache) {
			mCache.clear();
		}
		mImageViews.clear();
	}

	public void loadDrawable(final String url, final ImageView imageView, final Drawable placeholder) {
		if (url == null || imageView == null) {
			return;
		}
		// Recorded before the cache check, so a slower load for the view's older URL cannot
		// overwrite this image.
		mImageViews.put(imageView, url);
		Drawable cached = getCached(url);
		if (cached != null) {
			imageView.setImageDrawable(cached);
			return;
		}
		imageView.setImageDrawable(placeholder);
		final Resources res = imageView.getResources();
		mThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				final Drawable drawable = fetchDrawable(url, res);
				// Failed loads are not cached, so the next request for that URL tries again.
				if (drawable != null) {
					synchronized (mCache) {
						mCache.put(url, new SoftReference<Drawable>(drawable));
					}
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The view may have been recycled for another row meanwhile.
						if (url.equals(mImageViews.get(imageView))) {
							// On failure the placeholder stays, or comes back.
							imageView.setImageDrawable(drawable != null ? drawable : placeholder);
						}
					}
				});
			}
		});
	}

	private Drawable getCached(String url) {
		synchronized (mCache) {
			SoftReference<Drawable> ref = mCache.get(url);
			return ref == null ? null : ref.get();
		}
	}

	private Drawable fetchDrawable(String url, Resources res) {
		try {
			Bitmap bitmap;
			if (url.startsWith("http://") || url.startsWith("https://")) {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				InputStream in = conn.getInputStream();
				try {
					// Network images are decoded at full size. Only local files are scaled down.
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
					conn.disconnect();
				}
			} else {
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				bounds.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(url, bounds);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 1;
				// Halves the size while both sides stay at least MAX_SIDE. A 3000x2000 file gets
				// inSampleSize 4 and decodes to 750x500.
				while (bounds.outWidth / (opts.inSampleSize * 2) >= MAX_SIDE
						&& bounds.outHeight / (opts.inSampleSize * 2) >= MAX_SIDE) {
					opts.inSampleSize *= 2;
				}
				bitmap = BitmapFactory.decodeFile(url, opts);
			}
			return bitmap == null ? null : new BitmapDrawable(res, bitmap);
		} catch (Exception e) {
			Log.d("V1", "thumbnail not loaded: " + url);
			return null;
		} catch (OutOfMemoryError e) {
			Log.d("V1", "out of memory - thumbnail " + url);
			return null;
		}
	}
}
