package com.v1.v1golf2.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the camera's thumbnails over HTTP. Both calls block, so they are made off the UI
 * thread.
 */
public final class SonyTools {

	private static final int TIMEOUT = 10000;

	private SonyTools() {
	}

	/** The image at the URL, or null when it cannot be fetched or decoded. */
	public static Bitmap getBitmap(String url) {
		HttpURLConnection c = null;
		try {
			c = open(url);
			InputStream input = c.getInputStream();
			// decodeStream gives null for data it cannot decode, and that null is returned as it
			// is.
			Bitmap bitmap = BitmapFactory.decodeStream(input);
			input.close();
			return bitmap;
		} catch (IOException e) {
			Log.w("V1", "getBitmap: " + e.getMessage());
			return null;
		} finally {
			if (c != null) {
				// Releases the connection on success and on failure alike.
				c.disconnect();
			}
		}
	}

	/** The image at the URL as a drawable, or null when it cannot be decoded. */
	public static Drawable drawableFromUrl(String url) throws IOException {
		// Unlike getBitmap, network failures reach the caller as IOException.
		HttpURLConnection c = open(url);
		try {
			InputStream input = c.getInputStream();
			Drawable drawable = Drawable.createFromStream(input, url);
			input.close();
			return drawable;
		} finally {
			c.disconnect();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Ten seconds each for connect and read, so a stalled camera ends in an IOException
		// instead of blocking the thread.
		c.setConnectTimeout(TIMEOUT);
		c.setReadTimeout(TIMEOUT);
		return c;
	}
}
