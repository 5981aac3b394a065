/*
 * Pays for the purchase from the user's coin balance cached in TTWAppService.ttb and lets the user
 * refresh that balance. onCreate reads the order from the host activity's intent and onCreateView
 * shows it, pricing it as charge_money times TTWAppService.ttbrate. A tap on tv_pay checks the
 * entered amount against the cached balance, runs changeTTB in the background, reports the result
 * to ChargeActivity.paymentListener and shows a dialog whose button finishes the activity. A tap
 * on tv_refresh runs refreshTTB, which allows one request per three seconds and rewrites the
 * cached balance.
 */
package com.game.sdk.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.game.sdk.util.MResource;
import com.game.sdk.view.ChargeView;

import org.json.JSONException;
import org.json.JSONObject;

public class TTBFragment extends BaseFragment implements View.OnClickListener{
	private TextView tv_refresh;
	private TextView tv_ttb_rest;
	private TextView tv_ttb_tip;
	
	private TextView tv_Name;
	private TextView tv_Price;
	private TextView tv_Account;
	private TextView tv_TTB;
	private TextView tv_Pay_fun;
	
	private Dialog dialog;
	/**
	 * Time of the last completed balance refresh; it starts at 0, so the first refresh is never
	 * held back.
	 */
	private long lasttime;
	

	private String roleid;
	private String serverid;
	private int charge_money;
	private String productname;
	private String productdesc;
	private String fcallbackurl;
	private String attach;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = getActivity().getApplicationContext();
		Intent intent = getActivity().getIntent();
		roleid = intent.getStringExtra("roleid");
		serverid = intent.getStringExtra("serverid");
		charge_money = intent.getIntExtra("money", 0);
		productname = intent.getStringExtra("productname");
		productdesc = intent.getStringExtra("productdesc");
		fcallbackurl = intent.getStringExtra("fcallbackurl");
		attach = intent.getStringExtra("attach");
	}
	
	private View.OnFocusChangeListener fc_et_money = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
		}
	};
	
	private TextWatcher tw_et_money = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(MResource.getIdByName(getActivity(), "layout", "ttw_ttb_pay"), null);
		et_money = (EditText) contentView.findViewById(MResource.getIdByName(ctx, "id", "et_money"));
		tv_pay = (TextView) contentView.findViewById(MResource.getIdByName(ctx, "id", "tv_pay"));
		tv_refresh = (TextView) contentView.findViewById(MResource.getIdByName(ctx, "id", "tv_refresh"));
		tv_ttb_rest = (TextView) contentView.findViewById(MResource.getIdByName(ctx, "id", "tv_ttb_rest"));
		tv_ttb_tip = (TextView) contentView.findViewById(MResource.getIdByName(ctx, "id", "tv_ttb_tip"));
		tv_ttb_rest.setText(String.valueOf(TTWAppService.ttb));
		// Coin price prefilled into the input, e.g. 6 at a rate of 10 shows 60.
		et_money.setText(charge_money*TTWAppService.ttbrate + "");
		tv_ttb_tip.setText("(1人民币="+TTWAppService.ttbrate+"奇币)");
		
		tv_Name = (TextView) contentView.findViewById(MResource.getIdByName(ctx, "id", "tv_name"));
		tv_Price = (TextView) contentView.findViewById(MResource.getIdByName(ctx, "id", "tv_price"));
		tv_Account = (TextView) contentView.findViewById(MResource.getIdByName(ctx, "id", "tv_account"));
		tv_TTB = (TextView) contentView.findViewById(MResource.getIdByName(ctx, "id", "tv_ttb"));
		tv_Pay_fun = (TextView) contentView.findViewById(MResource.getIdByName(ctx, "id", "tv_pay_fun"));
		
		tv_Name.setText(productname+"");
		tv_Price.setText(charge_money*TTWAppService.ttbrate +"奇币");
		tv_Account.setText(TTWAppService.userinfo.username+"");
		tv_TTB.setText(TTWAppService.ttb+"奇币");
		tv_Pay_fun.setText("奇币");
		
		
		et_money.setOnFocusChangeListener(fc_et_money);
		et_money.addTextChangedListener(tw_et_money);
		et_money.setOnClickListener(this);
		tv_pay.setOnClickListener(this);
		tv_refresh.setOnClickListener(this);
		return contentView;
	}

	@Override
	public void onClick(View v) {
		// Views are matched by id, so tv_pay and tv_refresh must carry distinct ids in the layout.
		if(null != tv_pay && v.getId() == tv_pay.getId()){
			int coins;
			try {
				// Empty or non-numeric input, or a value beyond int range, throws and stops here
				// with a toast.
				coins = Integer.parseInt(et_money.getText().toString());
			} catch (NumberFormatException e) {
				Toast.makeText(ctx, "请输入正确的奇币数量", Toast.LENGTH_SHORT).show();
				return;
			}
			// The parsed amount only gates this check against the cached balance; the request
			// below sends charge_money.
			if(coins>TTWAppService.ttb){
				Toast.makeText(ctx, "貌似奇币不够！快去充值吧，骚年", Toast.LENGTH_SHORT).show();
			}else{
				DialogUtil.showDialog(getActivity(), "正在充值中...");
				new AsyncTask<Void, Void, ResultCode>(){

					@Override
					protected ResultCode doInBackground(Void... params) {
						// Runs off the main thread; its ResultCode, which may be null, decides the
						// branch taken in onPostExecute.
						return GetDataImpl.getInstance(getActivity()).changeTTB("ptb", 
								charge_money, TTWAppService.dm.imeil, TTWAppService.appid, 
								TTWAppService.agentid, TTWAppService.userinfo.username, 
								roleid, serverid, TTWAppService.gameid, productname, 
								productdesc, attach, fcallbackurl);
					}

					@Override
					protected void onPostExecute(ResultCode result) {
						try {
							// A failure while dismissing is only printed, so the result is still
							// reported below.
							DialogUtil.dismissDialog();
						} catch (Exception e) {
							e.printStackTrace();
						}
						ChargeView.ischarge = true;

						// Default text kept for every non-success result, including null; it lists
						// TTWAppService.service_qq and service_tel.
						String msg = "充值可能失败！请联系客服\n"+" QQ:"+TTWAppService.service_qq+" \n Tel:"+TTWAppService.service_tel;
						if(result != null && result.code == 1){
							PaymentCallbackInfo pci = new PaymentCallbackInfo();
							pci.money = charge_money;
							pci.msg = "奇币充值成功";
							
							ChargeActivity.paymentListener.paymentSuccess(pci);
							msg = "使用奇币充值成功！谢谢您的支持！";
						}else{
							PaymentErrorMsg msg_e = new PaymentErrorMsg();
							msg_e.code = 3;
							msg_e.msg = "无法判别充值是否成功！具体请查看后台数据";
							msg_e.money = charge_money;
							ChargeActivity.paymentListener.paymentError(msg_e);
						}
						TTBFragment.this.showDialog(msg);
						
						super.onPostExecute(result);
						
						// Restarts TTWAppService with the login_success extra after every charge
						// attempt, successful or not.
						Intent app_intent = new Intent(ctx,TTWAppService.class);
						app_intent.putExtra("login_success", "login_success");
						ctx.startService(app_intent);
					}
					
				}.execute();
			}
			
		}else if(null != tv_refresh && v.getId() == tv_refresh.getId()){
			refreshTTB();
		}
	}
	
	/**
	 * Reuses the ttw_tell_service layout: its other rows are hidden and msg goes into tv_qq. Back
	 * and outside touches cannot cancel the dialog, so btn_sure is the only way out, and it also
	 * finishes the host activity.
	 */
	private void showDialog(String msg){
		dialog = new Dialog(getActivity(), MResource.getIdByName(getActivity(), "style", "customDialog"));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		View view = LayoutInflater.from(getActivity()).inflate(MResource.getIdByName(getActivity(), "layout", "ttw_tell_service"), null);
		view.findViewById(MResource.getIdByName(getActivity(), "id", "tv_tip")).setVisibility(View.GONE);
		TextView tv_qq = ((TextView)view.findViewById(MResource.getIdByName(getActivity(), "id", "tv_qq")));
		tv_qq.setText(msg);
		view.findViewById(MResource.getIdByName(getActivity(), "id", "tv_tel")).setVisibility(View.GONE);
		view.findViewById(MResource.getIdByName(getActivity(), "id", "tv_orderid_title")).setVisibility(View.GONE);
		view.findViewById(MResource.getIdByName(getActivity(), "id", "tv_orderid_title1")).setVisibility(View.GONE);
		view.findViewById(MResource.getIdByName(getActivity(), "id", "btn_sure")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				dialog = null;
				getActivity().finish();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}
	
	/**
	 * Counts clicks inside the three-second window so the warning toast appears only for the first
	 * one; reset to 1 when a refresh completes.
	 */
	private int count = 1;
	private void refreshTTB(){
		// Measured from the last completed refresh; e.g. lasttime 10000 and a click at 12500 gives
		// 2500, which is within 3000, so no request is sent. A null result leaves lasttime and
		// count unchanged.
		if(System.currentTimeMillis() - lasttime <= 3000){
			if(count == 1){
				Toast.makeText(ctx, "您点击频率太快，请休息几秒钟", Toast.LENGTH_SHORT).show();
			}
			
			count ++;
		}else{
			new AsyncTask<Void, Void, ResultCode>(){

			@Override
			protected ResultCode doInBackground(Void... params) {
				JSONObject json = new JSONObject();
				try {
					// Keys a and b carry appid and username; getTTBTwo receives the object as a
					// JSON string.
					json.put("a", TTWAppService.appid);
					json.put("b", TTWAppService.userinfo.username);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return GetDataImpl.getInstance(ctx).getTTBTwo(json.toString());
			}

			@Override
			protected void onPostExecute(ResultCode result) {
				if(result != null){
					String msg= "";
					if(result.code == 1){
						//刷新显示
						try {
							// result.data must be an integer string; if parsing fails the balance
							// keeps its old value and the success text is not set.
							TTWAppService.ttb = Integer.parseInt(result.data);
							msg = "余额刷新成功！";
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}else if(result.code== -2){
						TTWAppService.ttb = 0;
						msg = "余额刷新成功！";
					}else {
						msg = "余额刷新失败！";
					}
					Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
					tv_ttb_rest.setText(String.valueOf(TTWAppService.ttb));
					lasttime = System.currentTimeMillis();
					count = 1;
				}
			}
			
		}.execute();
		}
		
	}
}
