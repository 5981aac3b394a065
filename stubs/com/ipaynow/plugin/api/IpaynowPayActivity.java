/*
 * Stand-in for the ipaynow plug-in's pay screen (the plug-in and its pay service are not served).
 * It takes no payment: it answers respCode "02" (cancelled), unless a test's own call to
 * setNextAnswer chose another answer for the next payment.
 */
package com.ipaynow.plugin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class IpaynowPayActivity extends Activity {

	private static String nextAnswer = "02";

	/** Test call: the respCode of the next payment only ("00" paid, "01" unknown, "02" cancelled). */
	public static void setNextAnswer(String respCode) {
		nextAnswer = respCode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		result.putExtra("respCode", getIntent().hasExtra("orderInfo") ? nextAnswer : "01");
		nextAnswer = "02";
		setResult(RESULT_OK, result);
		finish();
	}
}
