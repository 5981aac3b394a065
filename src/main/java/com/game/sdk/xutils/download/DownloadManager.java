/*
 * Streams files over HTTP into local paths on one new thread per download. Progress is reported
 * through the RemoteViews of the notification that was in nm and notification when the download
 * was added. addNewDownload checks the address and folder on the caller's thread, then copies the
 * stream. show posts each change to the main looper, which updates the texts and progress bar and
 * re-issues the notification under that download's own id.
 */
package com.game.sdk.xutils.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.game.sdk.util.Logger;
import com.game.sdk.util.MResource;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads files on background threads and shows their progress in the notification that the
 * caller prepares in nm, notification and gamename before each addNewDownload.
 */
public class DownloadManager {

	public NotificationManager nm;
	public Notification notification;
	public String gamename;

	private final Context context;
	private final Handler ui = new Handler(Looper.getMainLooper());
	/**
	 * Each download takes the next value, so concurrent downloads show as separate notifications:
	 * the first uses id 1, the next id 2.
	 */
	private int nextId = 1;

	DownloadManager(Context context) {
		this.context = context;
	}

	/**
	 * Downloads url into target. The image argument is not fetched. callback, if not null, runs on
	 * the UI thread once the file is complete.
	 *
	 * @throws DbException when the download cannot be started: a bad address, or a target folder
	 *                     that cannot be made
	 */
	public void addNewDownload(String url, String name, String target, boolean autoResume,
			boolean autoRename, String image, String fileName, final Runnable callback)
			throws DbException {
		final URL source;
		try {
			source = new URL(url);
		} catch (Exception e) {
			throw new DbException("bad download address " + url, e);
		}
		final File file = new File(target);
		File folder = file.getParentFile();
		// Creates missing parent folders. A target with no parent folder, or a folder that cannot
		// be made, throws before any thread starts.
		if (folder == null || !(folder.isDirectory() || folder.mkdirs())) {
			throw new DbException("cannot write " + target, null);
		}
		// nm and notification are copied here, so the caller may prepare them differently for the
		// next download without touching this one.
		final NotificationManager manager = nm;
		final Notification shown = notification;
		final int id = nextId++;
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) source.openConnection();
					long length = conn.getContentLength();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buf = new byte[8192];
					long done = 0;
					int percent = -1;
					for (int n; (n = in.read(buf)) != -1; ) {
						out.write(buf, 0, n);
						done += n;
						// When the server sends no length (getContentLength gives -1), progress
						// stays at 0 until the end. With length 200000 and done 50000,
						// 50000*100/200000 = 25, and the long product avoids int overflow on large
						// files.
						int now = length > 0 ? (int) (done * 100 / length) : 0;
						// Only a change in whole percent posts an update, so a download posts
						// about 100 updates however many 8192-byte reads it takes.
						if (now != percent) {
							percent = now;
							show(manager, shown, id, percent, "正在下载中");
						}
					}
					out.close();
					in.close();
					show(manager, shown, id, 100, "下载完成");
					if (callback != null) {
						// callback runs on the main thread only after the streams are closed and
						// the completed notification is posted.
						ui.post(callback);
					}
				} catch (Exception e) {
					Logger.msg("download " + source + " failed: " + e);
					// Any failure, including a refused connection or a write error, shows 下载失败 at
					// 0% under the same id. The notification keeps its ongoing flag.
					show(manager, shown, id, 0, "下载失败");
				}
			}
		}.start();
	}

	private void show(final NotificationManager manager, final Notification shown, final int id,
			final int percent, final String text) {
		// Without a manager or a notification with contentView, progress is not shown, but the
		// download still runs.
		if (manager == null || shown == null || shown.contentView == null) {
			return;
		}
		ui.post(new Runnable() {
			@Override
			public void run() {
				shown.contentView.setTextViewText(MResource.getIdByName(context, "id", "down_tv"), text);
				shown.contentView.setTextViewText(MResource.getIdByName(context, "id", "tv_percent"), percent + "%");
				shown.contentView.setProgressBar(MResource.getIdByName(context, "id", "pb"), 100, percent, false);
				if (percent == 100) {
					// At 100% the ongoing flag is cleared, so the finished notification can be
					// dismissed.
					shown.flags &= ~Notification.FLAG_ONGOING_EVENT;
				}
				manager.notify(id, shown);
			}
		});
	}
}
