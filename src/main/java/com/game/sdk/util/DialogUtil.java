/*
 * Keeps at most one progress dialog, in a static field.
 */
package com.game.sdk.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The one progress dialog the SDK shows while it waits for the server.
 */
public class DialogUtil {

	private static ProgressDialog dialog;

	public static void showDialog(Context context, String msg) {
		// Closing any earlier dialog first keeps a single one on screen and drops the old
		// reference.
		dismissDialog();
		dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		// Not cancelable, so only dismissDialog closes it.
		dialog.setCancelable(false);
		dialog.show();
	}

	public static boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	public static void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
