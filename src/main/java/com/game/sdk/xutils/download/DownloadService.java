/*
 * Service that owns the process-wide DownloadManager. getDownloadManager creates the manager on
 * first use and returns the same one afterwards, and binding returns no interface.
 */
package com.game.sdk.xutils.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the app's downloads alive; its DownloadManager does the work.
 */
public class DownloadService extends Service {

	private static DownloadManager downloadManager;

	public static synchronized DownloadManager getDownloadManager(Context context) {
		if (downloadManager == null) {
			// Built on the application context, so the manager does not keep whichever activity
			// asked first.
			downloadManager = new DownloadManager(context.getApplicationContext());
		}
		return downloadManager;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
