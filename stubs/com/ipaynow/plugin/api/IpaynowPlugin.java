/*
 * Stand-in for the ipaynow pay plug-in's entry point (the plug-in is not served by any registry).
 * pay() hands the order to IpaynowPayActivity, which answers the calling activity's
 * onActivityResult with the extra "respCode".
 */
package com.ipaynow.plugin.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

public class IpaynowPlugin {

	public static final int REQUEST_CODE = 0x1a2b;
	private static ProgressDialog payLoading;

	public static void setPayLoading(ProgressDialog dialog) {
		payLoading = dialog;
	}

	public static void pay(Activity activity, String orderInfo) {
		if (payLoading != null) {
			payLoading.dismiss();
			payLoading = null;
		}
		Intent intent = new Intent(activity, IpaynowPayActivity.class);
		intent.putExtra("orderInfo", orderInfo);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
