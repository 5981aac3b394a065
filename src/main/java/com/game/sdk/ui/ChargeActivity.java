/*
 * Hosts ChargeView and keeps the payment state the pages share statically: the game's listener,
 * plus the ipaynow flag and answer code that onActivityResult stores and the fragment's onResume
 * consumes. Back, whether from the system or the view's back button, reports once and closes the
 * screen.
 */
package com.game.sdk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.game.sdk.domain.OnChargerListener;
import com.game.sdk.domain.PaymentCallbackInfo;
import com.game.sdk.domain.PaymentErrorMsg;
import com.game.sdk.view.ChargeView;

/**
 * The charge screen. The game sets paymentListener, then opens it with the extras roleid,
 * serverid, money, productname, productdesc, fcallbackurl and attach.
 */
public class ChargeActivity extends FragmentActivity {
	public static OnChargerListener paymentListener;
	/** "0"; "1" while the ipaynow plug-in is out; "2" when its answer is in nowpayCode. */
	public static String isnowpay = "0";
	/** The ipaynow plug-in's answer: "00" paid, "01" unknown, "02" cancelled. */
	public static String nowpayCode = "01";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset on every open, so back does not report a previous charge's success.
		ChargeView.ischarge = false;
		ChargeView chargeView = new ChargeView(this, paymentListener);
		setContentView(chargeView.getContentView());
		chargeView.setBackOnlist(back);
	}

	/** Reports as the order page's tv_back does, then closes. */
	private View.OnClickListener back = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// When ischarge is true, reports success with the intent's money; otherwise, a code 2
			// failure with money 0.
			if (ChargeView.ischarge) {
				PaymentCallbackInfo msg_s = new PaymentCallbackInfo();
				msg_s.money = getIntent().getIntExtra("money", 0);
				msg_s.msg = "充值成功，正在处理发放金币（1~10分钟）";
				paymentListener.paymentSuccess(msg_s);
			} else {
				PaymentErrorMsg msg_f = new PaymentErrorMsg();
				msg_f.code = 2;
				msg_f.msg = "支付未成功";
				msg_f.money = 0;
				paymentListener.paymentError(msg_f);
			}
			finish();
		}
	};

	@Override
	public void onBackPressed() {
		// Calls back instead of super; the finish call inside it closes the screen.
		back.onClick(null);
	}

	/** Takes the ipaynow plug-in's answer; the shown fragment's onResume reports it. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results carrying "respCode" are taken; others leave both flags as they were.
		if (data != null && data.hasExtra("respCode")) {
			nowpayCode = data.getStringExtra("respCode");
			isnowpay = "2";
		}
	}
}
