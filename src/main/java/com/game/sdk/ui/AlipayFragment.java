/*
 * Charges through the ipaynow plug-in. A tap on the pay button builds the pre-sign message from
 * the intent's order, has the SDK server sign it on a background task, and hands the signed string
 * to the plug-in. The answer returns through ChargeActivity's static isnowpay and nowpayCode,
 * which onResume reads to report to the game's listener and close the screen.
 */
package com.game.sdk.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.game.sdk.TTWAppService;
import com.game.sdk.domain.PaymentCallbackInfo;
import com.game.sdk.domain.PaymentErrorMsg;
import com.game.sdk.domain.ResultCode;
import com.game.sdk.util.GetDataImpl;
import com.game.sdk.util.Logger;
import com.game.sdk.util.MResource;
import com.game.sdk.util.NetworkImpl;
import com.ipaynow.plugin.api.IpaynowPlugin;
import com.ipaynow.plugin.utils.PreSignMessageUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * 支付宝支付(ipaynow payChannelType 12); UnionPayFragment uses it with its own channel.
 */
public class AlipayFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * These are set only through the constructors, so a subclass picks its channel in its super
	 * call.
	 */
	private final String payChannelType;// ipaynow 支付方式
	private final String serverType;// 服务端签名类型
	private final String payName;// 支付方式
	private final String desc;// 提示信息

	private int charge_money;
	private String roleid, serverid, productname, productdesc, fcallbackurl, attach, orderid;
	private PreSignMessageUtil preSign = new PreSignMessageUtil();
	private static String preSignStr = null;
	ProgressDialog progressDialog;
	private Activity mcActivity;

	public AlipayFragment() {
		this("12", "zhifubao", "支付宝", "去支付宝支付");
	}

	protected AlipayFragment(String payChannelType, String serverType, String payName, String desc) {
		this.payChannelType = payChannelType;
		this.serverType = serverType;
		this.payName = payName;
		this.desc = desc;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is used for resource lookups and toasts, which may outlive this
		// fragment; mcActivity is kept for the plug-in and for finish.
		ctx = getActivity().getApplicationContext();
		mcActivity = getActivity();
		Intent intent = getActivity().getIntent();
		roleid = intent.getStringExtra("roleid");
		serverid = intent.getStringExtra("serverid");
		// A missing "money" extra gives 0, which then shows as 0元 and is charged as "0".
		charge_money = intent.getIntExtra("money", 0);
		productname = intent.getStringExtra("productname");
		productdesc = intent.getStringExtra("productdesc");
		fcallbackurl = intent.getStringExtra("fcallbackurl");
		attach = intent.getStringExtra("attach");
	}

	private TextView text(String id, String value) {
		// MResource resolves the id by its name at run time; a null value leaves the view's text
		// as inflated.
		TextView tv = (TextView) contentView.findViewById(MResource.getIdByName(ctx, "id", id));
		if (value != null) {
			tv.setText(value);
		}
		return tv;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(MResource.getIdByName(getActivity(), "layout", "ttw_alipay_pay"), null);
		// The money box shows the intent's amount; pay() charges charge_money and does not read
		// the box back.
		et_money = (EditText) text("et_money", charge_money + "");
		tv_pay = text("tv_pay", null);
		text("tv_desc", desc);
		text("tv_name", productname + "");
		text("tv_price", charge_money + "元");
		text("tv_account", TTWAppService.userinfo.username + "");
		text("tv_ttb", TTWAppService.ttb + "奇币");
		text("tv_pay_fun", payName);
		et_money.setOnClickListener(this);
		tv_pay.setOnClickListener(this);
		return contentView;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == tv_pay.getId()) {
			Logger.msg("确定支付");
			pay();
		}
	}

	private void pay() {
		preSign.appId = "YOUR_IPAYNOW_APP_ID";
		preSign.mhtCharset = "UTF-8";
		preSign.mhtCurrencyType = "156";
		// The amount is sent in fen, so 6 yuan becomes "600".
		preSign.mhtOrderAmt = Integer.toString(charge_money * 100);// 单位为分
		preSign.mhtOrderDetail = productdesc;
		preSign.mhtOrderName = productname;
		preSign.mhtOrderStartTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
		preSign.mhtOrderTimeOut = "3600";
		preSign.mhtOrderType = "01";
		preSign.mhtReserved = attach;
		preSign.notifyUrl = "http://pay.example/sdk/nowpay/api/notify.php";
		// nextInt(9999) gives 0 to 9998, %9000 folds that into 0 to 8999, and +1000 makes a
		// four-digit suffix, e.g. 9500 → 500 → 1500, appended to the millisecond clock.
		orderid = System.currentTimeMillis() + "" + (new Random().nextInt(9999) % 9000 + 1000);
		preSign.mhtOrderNo = orderid;
		preSign.payChannelType = payChannelType;

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle("进度提示-商户提示框");
		progressDialog.setMessage("获取签名中...");
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		// The dialog is shown first and closed again when there is no network; no message and no
		// listener call follow.
		if (!NetworkImpl.isNetWorkConneted(mcActivity)) {
			progressDialog.dismiss();
			return;
		}
		preSignStr = preSign.generatePreSignMessage();
		new AsyncTask<Void, Void, ResultCode>() {

			@Override
			protected ResultCode doInBackground(Void... params) {
				// Runs off the UI thread because GetDataImpl blocks on HTTP. A null answer means
				// the server was unreachable or its answer unreadable.
				return GetDataImpl.getInstance(ctx).nowpayserver(serverType, charge_money,
						TTWAppService.userinfo.username, roleid, serverid, TTWAppService.gameid,
						orderid, TTWAppService.dm.imeil, TTWAppService.appid,
						TTWAppService.agentid, productname, productdesc, fcallbackurl, attach,
						preSignStr);
			}

			@Override
			protected void onPostExecute(ResultCode result) {
				// Code 1 carries the signature in msg. The progress dialog is handed to the
				// plug-in instead of being dismissed here.
				if (result != null && result.code == 1) {
					IpaynowPlugin.setPayLoading(progressDialog);
					IpaynowPlugin.pay(mcActivity, preSignStr + "&mhtSignature=" + result.msg
							+ "&mhtSignType=MD5");
					// "1" marks the plug-in as out; ChargeActivity.onActivityResult later sets "2"
					// along with its answer.
					ChargeActivity.isnowpay = "1";
				} else {
					progressDialog.dismiss();
					Toast.makeText(ctx, result == null ? "服务端异常请稍候重试！" : result.msg,
							Toast.LENGTH_SHORT).show();
				}
			}

		}.execute();
	}

	/** 返回本页时处理支付结果并回调 */
	@Override
	public void onResume() {
		// onActivityResult runs before the activity resumes, so the answer is already stored when
		// this fragment resumes. Code "00" reports success with charge_money, "02" reports code 2
		// (cancelled), and any other code reports code 3 (unknown).
		if (ChargeActivity.isnowpay.equals("2")) {
			String code = ChargeActivity.nowpayCode;
			if (code.equals("00")) {
				PaymentCallbackInfo pci = new PaymentCallbackInfo();
				pci.money = charge_money;
				pci.msg = "支付成功";
				ChargeActivity.paymentListener.paymentSuccess(pci);
			} else {
				PaymentErrorMsg pem = new PaymentErrorMsg();
				pem.code = code.equals("02") ? 2 : 3;
				pem.msg = code.equals("02") ? "支付取消" : "无法判别充值是否成功！具体请查看后台数据";
				pem.money = charge_money;
				ChargeActivity.paymentListener.paymentError(pem);
			}
			// Reset to "0" before finishing, so a later resume of a pay page does not report the
			// same answer twice.
			ChargeActivity.isnowpay = "0";
			mcActivity.finish();
		}
		super.onResume();
	}
}
