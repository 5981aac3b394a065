/*
 * Stand-in for the payeco bank-card pay plug-in (not served by any registry). It takes no
 * payment: it reads the order in "upPay.Req" and answers unpaid, by sending the broadcast named in
 * "Broadcast" with "upPay.Rsp", a JSON text, then closes.
 */
package com.payeco.android.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public class PayecoPluginLoadingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JSONObject rsp = new JSONObject();
		try {
			JSONObject req = new JSONObject(getIntent().getStringExtra("upPay.Req"));
			rsp.put("MerchOrderId", req.optString("MerchOrderId"));
			rsp.put("Amount", req.optString("Amount"));
			rsp.put("respCode", "W101");
			rsp.put("respDesc", "用户取消支付");
		} catch (Exception e) {
			try {
				rsp.put("respCode", "E001").put("respDesc", "订单信息有误");
			} catch (Exception ignored) {
			}
		}
		Intent answer = new Intent(getIntent().getStringExtra("Broadcast"));
		answer.putExtra("upPay.Rsp", rsp.toString());
		sendBroadcast(answer);
		finish();
	}
}
