/*
 * Pays for a point card through the Ipaynow plugin and reports the outcome to
 * ChargeActivity.paymentListener. onCreate copies the order details from the host activity's
 * intent extras. pay() fills a PreSignMessageUtil and gives it a fresh order number. goToPay then
 * asks the server to sign the pre-sign string and hands the signed string to IpaynowPlugin.pay.
 * The result comes back through the shared ChargeActivity.isnowpay and nowpayCode fields, which
 * onResume reads; it reports once, resets the flag and closes the activity.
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
 * 点卡Fragment,用来进行点卡充值的界面及逻辑控制
 * 
 */
public class CardPayFragment extends BaseFragment implements View.OnClickListener {
	private String roleid;
	private String serverid;
	private int charge_money;
	private String productname;
	private String productdesc;
	private String fcallbackurl;
	private String attach;
	private String orderid;

	private TextView tv_desc;
	private TextView tv_Name;
	private TextView tv_Price;
	private TextView tv_Account;
	private TextView tv_TTB;
	private TextView tv_Pay_fun;

	ProgressDialog progressDialog;
	private PreSignMessageUtil preSign = new PreSignMessageUtil();
	/**
	 * Static, so it is shared by all instances; goToPay sets it before the background task and
	 * onPostExecute read it.
	 */
	private static String preSignStr = null;
	/**
	 * Kept because IpaynowPlugin.pay and the finish() in onResume are given the hosting activity,
	 * not the application context in ctx.
	 */
	private Activity mcActivity = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = getActivity().getApplicationContext();
		mcActivity = getActivity();
		Intent intent = getActivity().getIntent();
		roleid = intent.getStringExtra("roleid");
		serverid = intent.getStringExtra("serverid");
		charge_money = intent.getIntExtra("money", 0);
		productname = intent.getStringExtra("productname");
		productdesc = intent.getStringExtra("productdesc");
		fcallbackurl = intent.getStringExtra("fcallbackurl");
		attach = intent.getStringExtra("attach");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(MResource.getIdByName(getActivity(),
				"layout", "ttw_alipay_pay"), null);
		et_money = (EditText) contentView.findViewById(MResource.getIdByName(
				ctx, "id", "et_money"));
		tv_pay = (TextView) contentView.findViewById(MResource.getIdByName(ctx,
				"id", "tv_pay"));
		tv_desc = (TextView) contentView.findViewById(MResource.getIdByName(
				ctx, "id", "tv_desc"));
		tv_desc.setText("支持网易，搜狐，完美，盛大，骏网等各大点卡");
		et_money.setText("" + charge_money);

		tv_Name = (TextView) contentView.findViewById(MResource.getIdByName(
				ctx, "id", "tv_name"));
		tv_Price = (TextView) contentView.findViewById(MResource.getIdByName(
				ctx, "id", "tv_price"));
		tv_Account = (TextView) contentView.findViewById(MResource
				.getIdByName(ctx, "id", "tv_account"));
		tv_TTB = (TextView) contentView.findViewById(MResource.getIdByName(ctx,
				"id", "tv_ttb"));
		tv_Pay_fun = (TextView) contentView.findViewById(MResource
				.getIdByName(ctx, "id", "tv_pay_fun"));

		// inits 控件
		tv_Name.setText(String.valueOf(productname));
		tv_Price.setText(charge_money + "元");
		tv_Account.setText("" + TTWAppService.userinfo.username);
		tv_TTB.setText(TTWAppService.ttb + "奇币");
		tv_Pay_fun.setText("点卡");

		et_money.setOnClickListener(this);
		tv_pay.setOnClickListener(this);
		return contentView;
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == et_money.getId()) {
			// 点击edittext
		} else if (v.getId() == tv_pay.getId()) {
			Logger.msg("确定支付");
			pay();
		}

	}

	/**
	 * 点卡充值
	 */
	public void pay() {
		// 准备支付信息
		prePayMessage();
		// prePayMessage fills the fixed fields first, then a fresh order number is set, then
		// goToPay adds the channel type and builds the pre-sign string.
		orderid = getOutTradeNo();// 获得唯一订单号
		preSign.mhtOrderNo = orderid;
		// 组装支付信息
		goToPay("16");

	}

	/**
	 * 组装支付信息(根据指定的支付方式)
	 * 
	 * @param flag
	 *            支付方式标识
	 */
	private void goToPay(String flag) {
		ConnectivityManager connectivity = (ConnectivityManager) mcActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();

		// The user can't cancel this dialog, so every path below must either dismiss it or pass it
		// to the plugin.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle("进度提示-商户提示框");
		progressDialog.setMessage("获取签名中...");
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();

		// Without an active connection the dialog is just closed; no toast or payment callback
		// follows.
		if (info != null && info.isConnected()) {
			// The channel type must be set before generatePreSignMessage runs below, so it is part
			// of the string.
			preSign.payChannelType = flag;

			// 生成预签名信息
			preSignStr = preSign.generatePreSignMessage();

			new AsyncTask<Void, Void, ResultCode>() {

				@Override
				protected ResultCode doInBackground(Void... params) {
					ResultCode result = null;
					try {
						// The server gets the same pre-sign string and order id and, on code 1,
						// returns the signature in result.msg; any exception leaves result null.
						result = GetDataImpl.getInstance(ctx).nowpayserver(
								"dianka", charge_money,
								TTWAppService.userinfo.username, roleid,
								serverid, TTWAppService.gameid,
								orderid, TTWAppService.dm.imeil,
								TTWAppService.appid,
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
						String mysign = result.msg;
						// The plugin receives the pre-sign string with the signature and sign type
						// appended, e.g. "...&mhtSignature=<sign>&mhtSignType=MD5".
						String mhtOrderInfo = preSignStr + "&mhtSignature="
								+ mysign + "&mhtSignType=MD5";

						try {
							IpaynowPlugin.setPayLoading(progressDialog);
							IpaynowPlugin.pay(mcActivity, mhtOrderInfo);
							// Marks that the plugin was launched from here; onResume ignores this
							// value and acts only on "2".
							ChargeActivity.isnowpay = "1";
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// 失败时关闭不可取消的进度框
						progressDialog.dismiss();
						String str = result == null ? "服务端异常请稍候重试！"
								: result.msg;
						Toast.makeText(ctx, str, Toast.LENGTH_SHORT).show();
					}
				}

			}.execute();
		} else {
			progressDialog.dismiss();
		}
	}

	/**
	 * 组装预处理需要的信息
	 */
	private void prePayMessage() {
		preSign.appId = "YOUR_IPAYNOW_APP_ID";
		preSign.mhtCharset = "UTF-8";
		preSign.mhtCurrencyType = "156";
		// The amount is sent in hundredths, e.g. 6 becomes "600".
		preSign.mhtOrderAmt = Integer.toString(charge_money * 100);// 乘以100
		preSign.mhtOrderDetail = productdesc;
		preSign.mhtOrderName = productname;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.CHINA);
		preSign.mhtOrderStartTime = formatter.format(new Date());
		preSign.mhtOrderTimeOut = "3600";
		preSign.mhtOrderType = "01";
		preSign.mhtReserved = attach;
		preSign.notifyUrl = "http://pay.example/sdk/nowpay/api/notify.php";
	}

	/**
	 * 生成唯一订单号
	 */
	private String getOutTradeNo() {
		Random rand = new Random();
		int number = rand.nextInt(9999);
		// nextInt(9999) gives 0 to 9998. Modulo 9000 plus 1000 always yields four digits, e.g.
		// 9500 gives 500 + 1000 = 1500. The order id is therefore the current milliseconds
		// followed by a 4-digit suffix.
		int suffix = number % 9000 + 1000;
		return "" + System.currentTimeMillis() + suffix;
	}

	@Override
	public void onResume() {
		// Acts only when the shared flag reads "2". nowpayCode then picks the report: "00" is
		// success, "02" is a cancel with code 2, "01" is undetermined with code 3, and any other
		// value reports nothing.
		if (ChargeActivity.isnowpay.equals("2")) {
			String rsp = ChargeActivity.nowpayCode;
			if (rsp.equals("00")) {
				PaymentCallbackInfo pci = new PaymentCallbackInfo();
				pci.money = charge_money;
				pci.msg = "支付成功";
				ChargeActivity.paymentListener.paymentSuccess(pci);

			}
			if (rsp.equals("02")) {
				PaymentErrorMsg pem = new PaymentErrorMsg();
				pem.code = 2;
				pem.msg = "支付取消";
				pem.money = charge_money;
				ChargeActivity.paymentListener.paymentError(pem);
			}
			if (rsp.equals("01")) {
				PaymentErrorMsg pem = new PaymentErrorMsg();
				pem.code = 3;
				pem.msg = "无法判别充值是否成功！具体请查看后台数据";
				pem.money = charge_money;
				ChargeActivity.paymentListener.paymentError(pem);
			}

			// 处理是否关闭
			ChargeActivity.isnowpay = "0";

			// The flag is reset to "0" before this, so a later resume won't report the same result
			// twice. The host activity closes whether or not a callback was sent.
			mcActivity.finish();
		}

		super.onResume();
	}

}
