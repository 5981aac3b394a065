/*
 * Pays a purchase through the IpaynowPlugin card channel and reports the outcome to
 * ChargeActivity.paymentListener. onCreate copies the order details from the host activity's
 * intent, and onCreateView shows them. A tap on tv_pay runs pay, which fills preSign, gives it a
 * fresh order number and calls goToPay. goToPay asks the server, off the main thread, to sign the
 * message, then hands the signed string to the plugin and sets ChargeActivity.isnowpay to "1".
 * When the page resumes with isnowpay at "2", onResume maps ChargeActivity.nowpayCode to a success
 * or error callback, resets the flag and finishes the activity.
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

public class RechargePayFragment extends BaseFragment implements View.OnClickListener{
	
	private Activity mcActivity;
	private PreSignMessageUtil preSign = new PreSignMessageUtil();
	/**
	 * Built from preSign on the main thread in goToPay and read by the background task, so it must
	 * be set before execute; being static, it is shared by every instance of this fragment.
	 */
	private static String preSignStr = null;// 商户生成的订单信息 
	
	private String roleid;
	private String serverid;
	/**
	 * Whole amount from the intent's money extra, 0 when the extra is absent; it is scaled to
	 * cents in prePayMessage.
	 */
	private int charge_money;
	private String productname;
	private String productdesc;
	private String fcallbackurl;
	private String attach;
	private String orderid;
	
	
	ProgressDialog progressDialog;
	
	private TextView tv_Name;
	private TextView tv_Price;
	private TextView tv_Account;
	private TextView tv_TTB;
	private TextView tv_Pay_fun;
	private TextView tv_desc;
	
	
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
		contentView = inflater.inflate(MResource.getIdByName(getActivity(), "layout", "ttw_alipay_pay"), null);
		et_money = (EditText) contentView.findViewById(MResource.getIdByName(ctx, "id", "et_money"));
		tv_pay = (TextView) contentView.findViewById(MResource.getIdByName(ctx, "id", "tv_pay"));
		tv_desc = (TextView) contentView.findViewById(MResource.getIdByName(ctx, "id", "tv_desc"));
		tv_desc.setText("支持移动，电信，联通充值卡");
		
		// Concatenating with an empty string turns the int into text; setText(int) would instead
		// look the number up as a string resource id.
		et_money.setText(""+charge_money);
		tv_Name = (TextView) contentView.findViewById(MResource.getIdByName(ctx, "id", "tv_name"));
		tv_Price = (TextView) contentView.findViewById(MResource.getIdByName(ctx, "id", "tv_price"));
		tv_Account = (TextView) contentView.findViewById(MResource.getIdByName(ctx, "id", "tv_account"));
		tv_TTB = (TextView) contentView.findViewById(MResource.getIdByName(ctx, "id", "tv_ttb"));
		tv_Pay_fun = (TextView) contentView.findViewById(MResource.getIdByName(ctx, "id", "tv_pay_fun"));
		
		tv_Name.setText(productname+"");
		tv_Price.setText(charge_money +"元");
		tv_Account.setText(TTWAppService.userinfo.username+"");
		tv_TTB.setText(TTWAppService.ttb+"奇币");
		tv_Pay_fun.setText("充值卡");
		
		
		et_money.setOnClickListener(this);
		tv_pay.setOnClickListener(this);
		return contentView;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == et_money.getId()){
			
		}else if(v.getId() == tv_pay.getId()){
			Logger.msg("确定支付");
			pay();
		}
		
	}
	
	/**
	 * Order matters: prePayMessage fills the fixed fields first, then one order number goes both
	 * into preSign and into orderid, which the background request also sends, so the signed
	 * message and the server request name the same order.
	 */
	public void pay() {
		prePayMessage();
		orderid = getOutTradeNo();
		preSign.mhtOrderNo = orderid;
		goToPay("19");
	}

	/**
	 * The spinner is shown before the network check; with no active connection it is dismissed
	 * again and nothing else happens. On the success path the dialog is handed to the plugin
	 * instead of being dismissed here.
	 */
	private void goToPay(String flag) {
		ConnectivityManager connectivity = (ConnectivityManager) mcActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle("进度提示-商户提示框");
		progressDialog.setMessage("获取签名中...");
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		if (null != info && info.isConnected()) {
			preSign.payChannelType = flag;
			// The unsigned message must exist before the task starts because the signature
			// returned by the server is appended to this exact string below.
			preSignStr = preSign.generatePreSignMessage();
			//转圈效果
			new AsyncTask<Void, Void, ResultCode>(){



				@Override
				protected ResultCode doInBackground(Void... params) {
					ResultCode result = null;
					// Any exception leaves result null, which onPostExecute reports as a server
					// error.
					try {
						result = GetDataImpl.getInstance(ctx).nowpayserver("chongzhika", charge_money, TTWAppService.userinfo.username,
								roleid, serverid, TTWAppService.gameid, orderid, TTWAppService.dm.imeil,
								TTWAppService.appid, TTWAppService.agentid, productname, productdesc, fcallbackurl, attach,preSignStr);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					return result;
				}

				@Override
				protected void onPostExecute(ResultCode result) {
					
					super.onPostExecute(result);
					if(result != null && result.code == 1){
						
						  // On success result.msg is appended as the signature; e.g. message
						  // "a=1&b=2" with msg "xyz" gives
						  // "a=1&b=2&mhtSignature=xyz&mhtSignType=MD5".
						  String resultStr = preSignStr + "&mhtSignature=" + result.msg
				                    + "&mhtSignType=MD5";
				            try {
				                IpaynowPlugin.setPayLoading(progressDialog);
				                IpaynowPlugin.pay(mcActivity, resultStr);
				                // Marks a payment as handed to the plugin; onResume reports
				                // nothing until the flag reads "2".
				                ChargeActivity.isnowpay= "1";
				            } catch (Exception e) {
				                e.printStackTrace();
				            }
					}else{
						String msg = "服务端异常请稍候重试！";
						if(result == null){
							msg = "服务端异常请稍候重试！";
						}else{
							msg = result.msg;
						}
						progressDialog.dismiss();
						Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
					}
					 
				}
				
			}.execute();
		} else {
			progressDialog.dismiss();
		}
	}

	private void prePayMessage() {
		preSign.appId = "YOUR_IPAYNOW_APP_ID";
		preSign.mhtCharset = "UTF-8";
		preSign.mhtCurrencyType = "156";
		// For charge_money 6 this gives "600".
		preSign.mhtOrderAmt = Integer.toString(charge_money * 100);//乘以100单位为分
		preSign.mhtOrderDetail = productdesc;
		preSign.mhtOrderName = productname;
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.CHINA);
		preSign.mhtOrderStartTime = f.format(new Date());
		preSign.mhtOrderTimeOut = "3600";
		preSign.mhtOrderType = "01";
		preSign.mhtReserved = attach;
		preSign.notifyUrl = "http://pay.example/sdk/nowpay/api/notify.php";

	}
	

	/**
	 * Millisecond timestamp followed by a four-digit suffix: nextInt(9999) gives 0..9998, % 9000
	 * maps that to 0..8999 and + 1000 to 1000..9999 before the string concatenation; e.g. x = 9500
	 * gives 500 + 1000, so "1500" is appended.
	 */
	private String getOutTradeNo() {
		Random random = new Random();
		int x = random.nextInt(9999);
		String suffix = x % 9000 + 1000+"";
		return System.currentTimeMillis()+suffix;
	}

	/**  
	 * 返回本页时处理支付结果并回调
	 */
	@Override
	public void onResume() {
		// A nowpayCode other than "00", "02" or "01" fires no callback, but the flag is still
		// reset to "0" and the activity finished, so a result is handled at most once.
		if(ChargeActivity.isnowpay.equals("2")){
			
			String str = ChargeActivity.nowpayCode;
			

			if(str.equals("00")){
				//支付成功
				
				PaymentCallbackInfo pci = new PaymentCallbackInfo();
				pci.money = charge_money;
				pci.msg = "支付成功";
				ChargeActivity.paymentListener.paymentSuccess(pci);
				
			}
			if(str.equals("02")){
				//支付取消
				PaymentErrorMsg msg_e = new PaymentErrorMsg();
				msg_e.code = 2;
				msg_e.msg = "支付取消";
				msg_e.money = charge_money;
				ChargeActivity.paymentListener.paymentError(msg_e);
				
			}
			if(str.equals("01")){
				//无法判别充值是否成功！具体请查看后台数据
				PaymentErrorMsg msg_e = new PaymentErrorMsg();
				msg_e.code = 3;
				msg_e.msg = "无法判别充值是否成功！具体请查看后台数据";
				msg_e.money = charge_money;
				ChargeActivity.paymentListener.paymentError(msg_e);
			}
			
			ChargeActivity.isnowpay= "0";
			mcActivity.finish();
		}
		super.onResume();
	}
	
}
