/*
 * Lets the player pay a charge through the payeco bank-card plugin and reports the outcome to
 * ChargeActivity.paymentListener. onCreate copies the order details from the host activity's
 * intent extras and registers a broadcast receiver on the application context before any view
 * exists. Tapping pay asks the server for an order through GetDataImpl, then starts
 * PayecoPluginLoadingActivity and finishes the host. The plugin answers on the BROADCAST_PAY_END
 * action. The receiver forwards that answer to the server's notify call, turns the reply into
 * paymentSuccess or paymentError, then unregisters itself.
 */
package com.game.sdk.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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
import com.game.sdk.util.DialogUtil;
import com.game.sdk.util.GetDataImpl;
import com.game.sdk.util.Logger;
import com.game.sdk.util.MResource;
import com.game.sdk.util.NetworkImpl;
import com.game.sdk.view.ChargeView;
import com.payeco.android.plugin.PayecoPluginLoadingActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "支持工、招、建、中、农等主流信用卡和储蓄卡"的Fragment
 *
 */
public class BankEcopayFragment extends BaseFragment implements
		View.OnClickListener {
	private String roleid;
	private String serverid;
	/**
	 * Starts as the intent's "money" extra (0 if absent) and is overwritten whenever the amount
	 * field holds valid digits, so the amount sent and reported is the last valid entry.
	 */
	private int charge_money;
	private String productname;
	private String productdesc;
	private String fcallbackurl;
	private String attach;
	private TextView tv_desc;
	/**
	 * The receiver's filter and the plugin launch intent must carry this same action string, or
	 * the plugin's answer is never received.
	 */
	private static final String BROADCAST_PAY_END = "com.merchant.broadcast";
	private BroadcastReceiver payecoPayBroadcastReceiver;
	/** Set once payeco is started: its answer comes after this screen is gone. */
	private boolean payecoStarted;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver is registered on this application context, so it stays valid after the host
		// activity finishes.
		ctx = getActivity().getApplicationContext();
		Intent intent = getActivity().getIntent();
		roleid = intent.getStringExtra("roleid");
		serverid = intent.getStringExtra("serverid");
		charge_money = intent.getIntExtra("money", 0);
		productname = intent.getStringExtra("productname");
		productdesc = intent.getStringExtra("productdesc");
		fcallbackurl = intent.getStringExtra("fcallbackurl");
		attach = intent.getStringExtra("attach");
		
		// The receiver object must exist before it is registered; doing both here, ahead of any
		// payment, means the plugin's broadcast can't arrive unheard.
		initPayecoPayBroadcastReceiver();
		registerPayecoPayBroadcastReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(MResource.getIdByName(getActivity(),
				"layout", "ttw_bankeco_pay"), null);
		et_money = (EditText) contentView.findViewById(MResource.getIdByName(
				ctx, "id", "et_money"));
		tv_pay = (TextView) contentView.findViewById(MResource.getIdByName(ctx,
				"id", "tv_pay"));
		tv_desc = (TextView) contentView.findViewById(MResource.getIdByName(
				ctx, "id", "tv_desc"));

		tv_desc.setText("支持工、招、建、中、农等主流信用卡和储蓄卡");
		// Pre-fills the requested amount; init_btn_charge_color later parses this same text back
		// into charge_money.
		et_money.setText("" + charge_money);

		et_money.setOnFocusChangeListener(fc_et_money);
		et_money.addTextChangedListener(tw_et_money);

		// Needed because the text watcher is added after setText and never fired for the
		// pre-filled amount.
		init_btn_charge_color(et_money.getText().toString().trim());
		// 控件添加监听器
		tv_pay.setOnClickListener(this);
		return contentView;
	}

	private View.OnFocusChangeListener fc_et_money = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
		}
	};

	private TextWatcher tw_et_money = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			init_btn_charge_color(s.toString());
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == tv_pay.getId()) {
			Logger.msg("确定支付");
			// Without a connection no request is made and no payment callback is sent; the user
			// only sees a toast.
			if (!NetworkImpl.isNetWorkConneted(getActivity())) {
				Toast.makeText(getActivity(), "网络连接错误，请检查当前网络状态！",
						Toast.LENGTH_SHORT).show();
			} else {
				bankEcoPay();
			}
		}

	}

	private void bankEcoPay() {
		DialogUtil.showDialog(getActivity(), "正在努力的加载...");

		new AsyncTask<Void, Void, ResultCode>() {

			@Override
			protected ResultCode doInBackground(Void... params) {
				return GetDataImpl.getInstance(ctx).onEcoCharge(
						TTWAppService.userinfo.username, TTWAppService.appid,
						TTWAppService.gameid, TTWAppService.userinfo.agent,
						charge_money, productname,
						TTWAppService.userinfo.imeil, serverid, fcallbackurl,
						attach, roleid, TTWAppService.dm.userua,productdesc);
			}

			@Override
			protected void onPostExecute(ResultCode result) {
				// If the loading dialog is no longer showing, the result is dropped silently and
				// nothing is reported.
				if (DialogUtil.isShowing()) {
					super.onPostExecute(result);
					try {
						DialogUtil.dismissDialog();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Code 1 means the server created the order; result.data becomes the plugin's
					// request.
					if (result != null && result.code == 1) {
						Intent intent = new Intent(getActivity(),
								PayecoPluginLoadingActivity.class);
						intent.putExtra("upPay.Req", result.data);
						intent.putExtra("Broadcast", BROADCAST_PAY_END);
						intent.putExtra("Environment", "01");
						// Must be set before finish(), because finishing leads to onDestroy, which
						// checks it.
						payecoStarted = true;
						startActivity(intent);
						getActivity().finish();
					} else {
						// A null result gets a generic retry message; otherwise the server's own
						// msg is shown.
						String str = result == null ? "服务端异常请稍候重试！"
								: result.msg;
						Toast.makeText(ctx, str, Toast.LENGTH_SHORT).show();
					}
				}
			}

		}.execute();
	}

	@SuppressWarnings("deprecation")
	private void init_btn_charge_color(String text) {
		// 根据充值面额做相应的交互
		if (TextUtils.isEmpty(text) || !text.matches("[0-9]{1,9}")) {
			tv_pay.setBackgroundColor(ctx.getResources()
					.getColor(MResource.getIdByName(ctx,
							"color", "btn_charge_gray")));
		} else {
			// "0" parses but keeps the button grey; "50" sets charge_money to 50 and turns it
			// green. The color only signals: onClick does not check it.
			charge_money = Integer.parseInt(text);
			tv_pay.setBackgroundColor(ctx.getResources()
					.getColor(MResource.getIdByName(ctx,
							"color", charge_money == 0 ? "btn_charge_gray"
									: "btn_charge_green")));
		}

	}

	@Override
	public void onDestroy() {
		// Once the plugin was launched, the receiver stays registered and removes itself after
		// handling the answer.
		if (!payecoStarted) {
			unRegisterPayecoPayBroadcastReceiver();
		}
		super.onDestroy();
	}

	/**
	 * 注册广播接收者
	 */
	private void registerPayecoPayBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BROADCAST_PAY_END);
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		ctx.registerReceiver(payecoPayBroadcastReceiver, intentFilter);

	}

	/**
	 * 注销广播接收者
	 */
	private void unRegisterPayecoPayBroadcastReceiver() {
		// Nulling the field makes any later call do nothing instead of unregistering twice.
		if (payecoPayBroadcastReceiver != null) {
			ctx.unregisterReceiver(payecoPayBroadcastReceiver);
			payecoPayBroadcastReceiver = null;
		}
	}

	/** Reports a notify that got no readable answer as unpaid, and stops listening. */
	private void notifyFailed(String msg) {
		ChargeView.ischarge = false;
		PaymentErrorMsg pem = new PaymentErrorMsg();
		pem.msg = msg;
		pem.money = charge_money;
		ChargeActivity.paymentListener.paymentError(pem);
		unRegisterPayecoPayBroadcastReceiver();
	}

	/**
	 * 初始化支付广播接收者
	 */
	private void initPayecoPayBroadcastReceiver() {
		payecoPayBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (BROADCAST_PAY_END.equals(action)) {
					// The plugin's answer is a JSON string under "upPay.Rsp". It is passed to the
					// server's notify call off the main thread.
					String upPayRsp = intent.getExtras().getString("upPay.Rsp");
					Log.i("test", "接收到广播内容：" + upPayRsp);
					new AsyncTask<Void, Void, String>(){

						@Override
						protected String doInBackground(Void... params) {
							// Stays null if the answer isn't valid JSON or the notify call throws;
							// onPostExecute treats null as a failed notify.
							String respString = null;
							try {
								JSONObject reqJsonParams = new JSONObject(upPayRsp);
								respString = GetDataImpl.getInstance(ctx).onEcoNotify(reqJsonParams);
							} catch (JSONException e) {
								Log.e("test", "解析处理失败！",e);
								e.printStackTrace();
							}catch (Exception e1) {
								Log.e("test", "通知失败，通讯发生异常",e1);
								e1.printStackTrace();
							}
							return respString;
						}
						
						@Override
						protected void onPostExecute(String result) {
							super.onPostExecute(result);
							if(null == result){
								Log.e("test", "通知失败！");
								notifyFailed("通知失败！");
							}else{
								try {
									JSONObject jobj = new JSONObject(result);
									// A missing "a" becomes "" and so takes the error branch; a
									// missing "b" gives the fallback message. Only "02" counts as
									// success, e.g. {"a":"02","b":"ok"} calls paymentSuccess with
									// msg "ok".
									String a = jobj.isNull("a") ? "" : jobj.getString("a");
									String b = jobj.isNull("b") ? "返回数据有误" : jobj.getString("b");
									if ("02".equals(a)) {
										ChargeView.ischarge = true;
										PaymentCallbackInfo pci = new PaymentCallbackInfo(); 
										pci.money = charge_money;
										pci.msg = b;
										ChargeActivity.paymentListener.paymentSuccess(pci);
									} else {
										ChargeView.ischarge = false;
										PaymentErrorMsg pem = new PaymentErrorMsg();
										pem.msg = b;
										pem.money = charge_money;
										ChargeActivity.paymentListener.paymentError(pem);
									}
									// Runs after either outcome, since each payment gets one
									// answer.
									unRegisterPayecoPayBroadcastReceiver();
								} catch (JSONException e) {
									Log.e("test", "解析处理失败！",e);
									e.printStackTrace();
									// An unparseable reply is also reported as a failure, and that
									// path unregisters the receiver too.
									notifyFailed("返回数据有误");
								}
							}
						}
						
					}.execute();
				}else{
					Log.e("test", "接收到广播，但与注册的名称不一致["+action+"]");
				}
			}
		};
	}
}
