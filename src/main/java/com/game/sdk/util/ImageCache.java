/*
 * Loads images from URLs and keeps each decoded bitmap in a static map shared by every caller for
 * the life of the process. A caller gets a bitmap at once only when it is already in the map.
 * Otherwise the caller gets null, and the bitmap arrives later through ImageCallBack after a pool
 * thread has downloaded and decoded it.
 */
package com.game.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps by URL, kept in memory once loaded.
 */
public class ImageCache {

	public interface ImageCallBack {
		void LoadImageFromIntenet(Bitmap bm);
	}

	/**
	 * Written from AsyncTask pool threads and read from the caller's thread, so every access
	 * synchronizes on the map itself. Entries are never removed.
	 */
	private static final Map<String, Bitmap> CACHE = new HashMap<String, Bitmap>();

	/**
	 * Returns the bitmap at once when it is in memory. Otherwise returns null, loads it on a
	 * background thread and hands it (null when it could not be loaded) to the callback on the UI
	 * thread.
	 */
	public static Bitmap getBitmap(final String url, Context ctx, final ImageCallBack callback) {
		if (url == null) {
			return null;
		}
		synchronized (CACHE) {
			Bitmap bm = CACHE.get(url);
			if (bm != null) {
				return bm;
			}
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					InputStream in = new URL(url).openStream();
					try {
						Bitmap bm = BitmapFactory.decodeStream(in);
						// Only bitmaps that decoded are stored, so an address that failed is
						// fetched again on the next call instead of staying null.
						if (bm != null) {
							synchronized (CACHE) {
								CACHE.put(url, bm);
							}
						}
						return bm;
					} finally {
						in.close();
					}
				} catch (Exception e) {
					Logger.msg("image " + url + " failed: " + e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bm) {
				callback.LoadImageFromIntenet(bm);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return null;
	}
}
