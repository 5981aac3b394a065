/*
 * Starts a WeChat payment through the IpaynowPlugin and reports the outcome to the host's payment
 * listener. onCreate reads the order details from the activity intent, and onCreateView fills the
 * order summary. Tapping pay runs prePayMessage to fill the pre-sign fields, creates a merchant
 * order number, then goToPay builds the pre-sign string and asks the SDK server to sign it. A
 * successful reply is appended as the signature and passed to the plugin. When the fragment
 * resumes with ChargeActivity.isnowpay at "2", onResume maps ChargeActivity.nowpayCode to a
 * success or error callback and closes the activity.
 */
package com.game.sdk.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.ipaynow.plugin.api.IpaynowPlugin;
import com.ipaynow.plugin.utils.PreSignMessageUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * 
 * 描述：微信支付
 * 
 */
public class NowPayFragment extends BaseFragment implements View.OnClickListener {

	private TextView tv_desc;// 提示信息

	private int charge_money;// 充值金额 单位： 元
	private String roleid;
	private TextView tv_Name;// 产品
	private TextView tv_Price;// 价格
	private TextView tv_Account;// 账号
	private TextView tv_TTB;// 奇币
	private TextView tv_Pay_fun;// 支付方式
	// 充值信息
	private String productname, productdesc, attach;
	private String serverid, fcallbackurl, orderid;
	/**
	 * Static, so it is shared by all instances; goToPay writes it before the task starts and
	 * onPostExecute appends the signature to it.
	 */
	private static String preSignStr = null;
	private PreSignMessageUtil preSign = new PreSignMessageUtil();
	ProgressDialog progressDialog = null;

	/**
	 * Kept from onCreate for the connectivity lookup and for finish() in onResume.
	 */
	private Activity mcActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = getActivity().getApplicationContext();
		mcActivity = getActivity();
		Intent dataIntent = getActivity().getIntent();
		roleid = dataIntent.getStringExtra("roleid");
		serverid = dataIntent.getStringExtra("serverid");
		charge_money = dataIntent.getIntExtra("money", 0);
		productname = dataIntent.getStringExtra("productname");
		productdesc = dataIntent.getStringExtra("productdesc");
		fcallbackurl = dataIntent.getStringExtra("fcallbackurl");
		attach = dataIntent.getStringExtra("attach");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 加载XML文件
		contentView = inflater.inflate(
				MResource.getIdByName(getActivity(), "layout", "ttw_alipay_pay"),
				null);

		et_money = (EditText) contentView.findViewById(MResource.getIdByName(ctx,
				"id", "et_money"));
		tv_pay = (TextView) contentView.findViewById(MResource.getIdByName(ctx,
				"id", "tv_pay"));
		tv_desc = (TextView) contentView.findViewById(MResource.getIdByName(ctx,
				"id", "tv_desc"));
		tv_desc.setText("去微信支付");
		et_money.setText(charge_money + "");
		// 订单信息控件
		tv_Name = (TextView) contentView.findViewById(MResource.getIdByName(ctx,
				"id", "tv_name"));
		tv_Price = (TextView) contentView.findViewById(MResource.getIdByName(ctx,
				"id", "tv_price"));
		tv_Account = (TextView) contentView.findViewById(MResource.getIdByName(
				ctx, "id", "tv_account"));
		tv_TTB = (TextView) contentView.findViewById(MResource.getIdByName(ctx,
				"id", "tv_ttb"));
		tv_Pay_fun = (TextView) contentView.findViewById(MResource.getIdByName(
				ctx, "id", "tv_pay_fun"));

		// 订单信息赋值
		tv_Name.setText(productname + "");
		tv_Price.setText(charge_money + "元");
		tv_Account.setText(TTWAppService.userinfo.username + "");// 账号
		tv_TTB.setText(TTWAppService.ttb + "奇币");// 奇币
		tv_Pay_fun.setText("微信");

		et_money.setOnClickListener(this);
		tv_pay.setOnClickListener(this);
		return contentView;
	}

	@Override
	public void onClick(View v) {
		// Only the pay button starts a payment; taps on the amount field are registered but do
		// nothing.
		if (v.getId() != et_money.getId() && v.getId() == tv_pay.getId()) {
			Logger.msg("确定支付");
			pay();
		}
	}

	private void pay() {
		// Order matters: the fields must be filled and the order number set on preSign before
		// goToPay generates the message from them.
		prePayMessage();
		orderid = getOutTradeNo();
		preSign.mhtOrderNo = orderid;
		goToPay("13");
	}

	private void goToPay(String flag) {
		ConnectivityManager connectivity = (ConnectivityManager) mcActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// The dialog is shown before the network check and cannot be cancelled, so every path must
		// dismiss it or pass it on.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle("进度提示-商户提示框");
		progressDialog.setMessage("获取签名中...");
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		if (info != null && info.isConnected()) {
			preSign.payChannelType = flag;
			// Built on the UI thread before the task, so the server request and the final pay
			// string use exactly the same text.
			preSignStr = preSign.generatePreSignMessage();
			new AsyncTask<Void, Void, ResultCode>() {

				@Override
				protected ResultCode doInBackground(Void... params) {
					ResultCode result = null;
					try {

						result = GetDataImpl.getInstance(ctx).nowpayserver(
								"weixin", charge_money,
								TTWAppService.userinfo.username, roleid,
								serverid, TTWAppService.gameid, orderid,
								TTWAppService.dm.imeil, TTWAppService.appid,
								TTWAppService.agentid, productname,
								productdesc, fcallbackurl, attach, preSignStr);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return result;
				}

				@Override
				protected void onPostExecute(ResultCode result) {

					super.onPostExecute(result);
					if (result != null && result.code == 1) {
						// On success, result.msg holds the server's signature, which is appended
						// to the pre-sign string with the MD5 sign type.
						String signcStr = preSignStr + "&mhtSignature="
								+ result.msg + "&mhtSignType=MD5";
						try {
							// The progress dialog goes to the plugin here instead of being
							// dismissed on this path.
							IpaynowPlugin.setPayLoading(progressDialog);
							IpaynowPlugin.pay(getActivity(), signcStr);
							// Set to "1" after launch; onResume acts only when the flag reads "2".
							ChargeActivity.isnowpay = "1";
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// 不可取消的进度框需要手动关闭
						progressDialog.dismiss();
						String s = result == null ? "服务端异常请稍候重试！"
								: result.msg;
						Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show();
					}
				}

			}.execute();

		} else {
			// With no active connection, the dialog closes and no message is shown.
			progressDialog.dismiss();
		}
	}

	// 组装预签名参数
	private void prePayMessage() {
		preSign.appId = "YOUR_IPAYNOW_APP_ID";
		preSign.mhtCharset = "UTF-8";
		preSign.mhtCurrencyType = "156";
		// charge_money is in yuan, so the amount is sent in hundredths: 10 becomes "1000".
		preSign.mhtOrderAmt = Integer.toString(charge_money * 100);
		preSign.mhtOrderDetail = productdesc;
		preSign.mhtOrderName = productname;
		preSign.mhtOrderStartTime = new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.CHINA).format(new Date());
		preSign.mhtOrderTimeOut = "3600";
		preSign.mhtOrderType = "01";
		preSign.mhtReserved = attach;
		preSign.notifyUrl = "http://pay.example/sdk/nowpay/api/notify.php";
	}

	/** 得到商户订单号 **/
	private String getOutTradeNo() {
		Random ran = new Random();
		int suffix = ran.nextInt(9999);
		// nextInt(9999) gives 0–9998, mod 9000 gives 0–8999, plus 1000 gives a four-digit
		// 1000–9999; for example 9500 becomes 1500.
		suffix = ((suffix % 9000) + 1000);
		return System.currentTimeMillis() + "" + suffix;
	}

	@Override
	public void onResume() {
		// Codes "00", "02" and "01" become success, cancel (code 2) and unknown (code 3); any
		// other code sends no callback, but the flag still resets to "0" and the activity still
		// finishes.
		if (ChargeActivity.isnowpay.equals("2")) {
			String s = ChargeActivity.nowpayCode;
			if (s.equals("00")) {
				PaymentCallbackInfo pci = new PaymentCallbackInfo();
				pci.money = charge_money;
				pci.msg = "支付成功";
				ChargeActivity.paymentListener.paymentSuccess(pci);
			}
			if (s.equals("02")) {
				PaymentErrorMsg msg_e = new PaymentErrorMsg();
				msg_e.code = 2;
				msg_e.msg = "支付取消";
				msg_e.money = charge_money;
				ChargeActivity.paymentListener.paymentError(msg_e);
			}
			if (s.equals("01")) {
				PaymentErrorMsg msg_e = new PaymentErrorMsg();
				msg_e.code = 3;
				msg_e.msg = "无法判别充值是否成功！具体请查看后台数据";
				msg_e.money = charge_money;
				ChargeActivity.paymentListener.paymentError(msg_e);
			}
			ChargeActivity.isnowpay = "0";
			mcActivity.finish();
		}
		super.onResume();
	}
}
