/*
 * Card payment screen that collects a prepaid phone-card type, amount, card number and password,
 * then submits them to create an order. The host activity's intent supplies the order details
 * (role, server, amount, product, callback, attach) in onCreate, and onCreateView wires every
 * control to the one onClick handler. onClick routes by view id: it opens the amount popup, opens
 * the card-type dialog that sets pd_FrpId, or validates the input and calls moblieCharge.
 * moblieCharge runs the request off the UI thread and, on success, hands the returned order id and
 * amount to MoblieCardNextDealActivity.
 */
package com.game.sdk.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.game.sdk.TTWAppService;
import com.game.sdk.domain.ResultCode;
import com.game.sdk.util.CheckCardUtil;
import com.game.sdk.util.DialogUtil;
import com.game.sdk.util.DimensionUtil;
import com.game.sdk.util.GetDataImpl;
import com.game.sdk.util.Logger;
import com.game.sdk.util.MResource;

import java.util.ArrayList;
import java.util.List;

public class MoblieCardpayFragment extends BaseFragment implements View.OnClickListener {

	
	private static final String TAG = "MoblieCardActivity";
	
	/**
	 * Set in onCreateView and read only by moneyselect to choose the popup width formula.
	 */
	private boolean isPortrait;   //是否竖屏；
	
	private EditText et_mobliecard_type;//充值卡类型
	private ImageView iv_mobliecard_type;
	private PopupWindow pw_select_user;
	private ChargeMoneySelectAdapter adapter;
	private RelativeLayout rl_select_type;
	private EditText et_mobliecard_no;//卡号
	private EditText et_mobliecard_pwd;//密码
	/**
	 * Channel code written by the type dialog ("SZX", "UNICOM" or "TELECOM"); while it is still
	 * null the pay button only shows a toast.
	 */
	private String pd_FrpId;//充值卡类型
	/**
	 * Amount choices as strings, filled in onCreate and shared by the popup's item click and
	 * ChargeMoneySelectAdapter, so a list position is an index into this list.
	 */
	private List<String> charge_moneys=new ArrayList<String>();
	private ImageView iv_mobliecard_money;
	private EditText et_money;
	private LayoutInflater inflaters;
	private TextView tv_pay;
	private String[] card_types={"神州行","联通卡","电信卡"};
	/**
	 * The initial 10 never reaches the screen, because onCreate overwrites it with the "money"
	 * extra (0 when absent).
	 */
	public int charge_money=10; 
	private String roleid;
	private String serverid;
	private String productname;
	private String productdesc;
	private String fcallbackurl, attach;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = getActivity().getApplicationContext();
		Intent dataIntent = getActivity().getIntent();
		roleid = dataIntent.getStringExtra("roleid");
		serverid = dataIntent.getStringExtra("serverid");
		charge_money = dataIntent.getIntExtra("money", 0);
		productname = dataIntent.getStringExtra("productname");
		productdesc = dataIntent.getStringExtra("productdesc");
		fcallbackurl = dataIntent.getStringExtra("fcallbackurl");
		attach = dataIntent.getStringExtra("attach");
		
		charge_moneys.add("10");
		charge_moneys.add("20");
		charge_moneys.add("30");
		charge_moneys.add("50");
		charge_moneys.add("100");
		charge_moneys.add("200");
		charge_moneys.add("300");
		charge_moneys.add("500");
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		inflaters=(LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		isPortrait = ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		contentView = inflater.inflate(MResource.getIdByName(ctx, "layout", "ttw_mobliecard_pay"), null);
		rl_select_type = (RelativeLayout) contentView.findViewById(MResource.getIdByName(ctx, "id", "rl_select_type"));
		et_money=(EditText) contentView.findViewById(MResource.getIdByName(ctx, "id", "et_money"));
		iv_mobliecard_money=(ImageView) contentView.findViewById(MResource.getIdByName(ctx, "id", "iv_mobliecard_money"));
		et_mobliecard_type = (EditText) contentView.findViewById(MResource.getIdByName(ctx, "id", "et_mobliecard_type"));
		iv_mobliecard_type=(ImageView) contentView.findViewById(MResource.getIdByName(ctx, "id", "iv_mobliecard_type"));
		// With no key listener the field cannot be typed into, so its text only comes from the
		// type dialog.
		et_mobliecard_type.setKeyListener(null);
		et_mobliecard_no =(EditText) contentView.findViewById(MResource.getIdByName(ctx, "id", "et_mobliecard_no"));
		et_mobliecard_pwd =(EditText) contentView.findViewById(MResource.getIdByName(ctx, "id", "et_mobliecard_pwd"));
		
		et_money.setText(charge_money+"");
		// Also read-only; the amount changes only through the popup list, which keeps charge_money
		// and this text in step.
		et_money.setKeyListener(null);
		et_money.setOnClickListener(this);
		rl_select_type.setOnClickListener(this);
		et_mobliecard_type.setOnClickListener(this);
		iv_mobliecard_type.setOnClickListener(this);
		iv_mobliecard_money.setOnClickListener(this);
		tv_pay=(TextView) contentView.findViewById(MResource.getIdByName(ctx, "id", "tv_pay"));
		tv_pay.setOnClickListener(this);
		return contentView;
	}



	@Override
	public void onClick(View v) {
		// Tapping either the amount field or its arrow toggles the same popup, anchored on the
		// arrow.
		if (v.getId()==iv_mobliecard_money.getId()||v.getId()==et_money.getId()) {
			moneyselect(iv_mobliecard_money);
		}
		else if (et_mobliecard_type.getId()==v.getId()||iv_mobliecard_type.getId()==v.getId()) {
			//设置充值卡类型
			AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
			builder.setTitle("请选择充值卡类型");
			builder.setItems(card_types, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The text is cleared first; an index outside 0–2 would leave it blank while
					// pd_FrpId keeps its earlier value.
					et_mobliecard_type.setText("");
					switch (which) {
					case 0:
						et_mobliecard_type.setText("神州行");
						pd_FrpId = "SZX";
						break;
					case 1:
						et_mobliecard_type.setText("联通卡");
						pd_FrpId = "UNICOM";
						break;
					case 2:
						et_mobliecard_type.setText("电信卡");
						pd_FrpId = "TELECOM";
						break;
					default:
						break;
					}
				}
			});
			builder.create().show();
		}
		else if (v.getId()==tv_pay.getId()) {
			Logger.msg("点击了充值按钮：");
			// Checks run in order: card type chosen, then number and password non-empty after
			// trimming, then the format check for that card type.
			if (TextUtils.isEmpty(pd_FrpId)) {
				Toast.makeText(ctx, "请选择充值卡类型",Toast.LENGTH_SHORT).show();
			}else {
				String card_no = et_mobliecard_no.getText().toString().trim();//卡号
				String card_pwd = et_mobliecard_pwd.getText().toString().trim();//密码
				if (isUPNull(card_no, card_pwd)) {
					Toast.makeText(ctx, "充值卡卡号与密码不能为空",Toast.LENGTH_SHORT).show();
				}else {
					Logger.msg("——————"+pd_FrpId);
					//校验卡
					boolean card_checkSuc = true;
					// At most one of these three checks can apply, since pd_FrpId holds one code;
					// if it fails, this method neither shows a message nor submits.
					if(pd_FrpId.equals("SZX") && !CheckCardUtil.checkYidong(ctx, card_no, card_pwd)){
						card_checkSuc = false;
					}
					if(pd_FrpId.equals("UNICOM") && !CheckCardUtil.checkLianTong(ctx, card_no, card_pwd)){
						card_checkSuc = false;
					}
					if(pd_FrpId.equals("TELECOM") && !CheckCardUtil.checkDianXing(ctx, card_no, card_pwd)){
						card_checkSuc = false;
					}
					
					if(card_checkSuc){
						//开始执行充值
						moblieCharge(card_no,card_pwd);
					}
					
				}
			}
		}
	}
	
	private void moblieCharge(final String card_no,final String card_pwd){
		// The progress dialog must be showing before the task starts, because onPostExecute only
		// handles the result while it is still up.
		DialogUtil.showDialog(getActivity(), "正在生成订单号...");
		new AsyncTask<Void, Void, ResultCode>(){
			

			@Override
			protected ResultCode doInBackground(Void... params) {
				ResultCode result_code=null;
				try {
					// Any exception is printed and swallowed, so the task returns null and
					// onPostExecute reports a server error.
					result_code = GetDataImpl.getInstance(ctx).mobileCardCharge(TTWAppService.appid, TTWAppService.gameid,
							TTWAppService.agentid, pd_FrpId,
							TTWAppService.dm.imeil, charge_money, productname, productname,
							productdesc, card_no,"50", card_pwd, 
							serverid, fcallbackurl, attach, roleid, TTWAppService.userinfo.username);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result_code;
			}

			@Override
			protected void onPostExecute(ResultCode result) {
				// If the dialog was already dismissed elsewhere, the result is dropped: no
				// navigation and no toast.
				if (DialogUtil.isShowing()) {
					try {
						DialogUtil.dismissDialog();
					} catch (Exception e) {
						e.printStackTrace();
					}
					super.onPostExecute(result);
					// Code 1 means the order was created; the order id and amount move to the next
					// activity and this screen's activity closes.
					if(result!=null && result.code==1){
						Intent deal_intent = new Intent(getActivity(),MoblieCardNextDealActivity.class);
						deal_intent.putExtra("ORDER_ID", result.orderid);
						deal_intent.putExtra("CHARGE_MONEY", charge_money);
						startActivity(deal_intent);
						getActivity().finish();
					}else {
						// Falls back to the generic server-error text when there is no result or
						// the result has no message.
						String s=result==null?"服务器异常，请联系客服":(result.msg==null?"服务器异常，请联系客服":result.msg);
						Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show();
					}
				}
			}
			
		}.execute();
	}


	/**
	 * 初始化按钮的颜色
	 */
	private void init_btn_charge_color(String money) {
		//目前不需要判断  输入框必定是数字
		if(TextUtils.isEmpty(money)){
			// An empty amount, or one that parses to 0, turns the button gray; any other number
			// turns it green.
			tv_pay.setBackgroundColor(ctx.getResources().getColor(
					MResource.getIdByName(ctx, "color", "btn_charge_gray")));
		}else{
			// Throws NumberFormatException on non-numeric text, so callers must pass digits only.
			int m=Integer.parseInt(money);
			tv_pay.setBackgroundColor(ctx.getResources().getColor(
					MResource.getIdByName(ctx, "color", m==0 ? "btn_charge_gray" : "btn_charge_green")));
		}
	}
	
	/**
	 * 判断输入的卡是否为空
	 */
	public boolean isUPNull(String num,String num_pwd) {
		// Callers trim first, so a number or password of only spaces also counts as empty here.
		if (TextUtils.isEmpty(num)||TextUtils.isEmpty(num_pwd)) {
			return true;
		}
		return false;
	}
	
	//金额选择列表
	private void moneyselect(View at) {
		// Acts as a toggle: a second tap while the popup is open only closes it.
		if (pw_select_user!=null&&pw_select_user.isShowing()) {
			pw_select_user.dismiss();
		}else {
			if (adapter==null) {
				adapter=new ChargeMoneySelectAdapter();
			}
			// Portrait uses screen width minus 85dp; other orientations use screen height with the
			// dp offset shown.
			int pwidth=isPortrait?DimensionUtil.getWidth(ctx)-DimensionUtil.dip2px(ctx, 85):DimensionUtil.getHeight(ctx)-DimensionUtil.dip2px(ctx, -75);
			if (pw_select_user==null) {
				// The popup and its list are built on first use only; later calls reuse them and
				// just refresh the adapter.
				View contentView=inflaters.inflate(MResource.getIdByName(ctx, "layout", "ttw_money_list"), null);
				ListView lv_pw=(ListView) contentView.findViewById(MResource.getIdByName(ctx, "id", "lv_money"));
				lv_pw.setCacheColorHint(Color.TRANSPARENT);
				lv_pw.setAdapter(adapter);
				lv_pw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapterview, View view,
							int position, long row) {
						String money=charge_moneys.get(position);
						pw_select_user.dismiss();
						et_money.setText(money);
						// Updates both the shown text and the amount sent by moblieCharge; for
						// "50", charge_money becomes 50.
						charge_money = Integer.parseInt(money);
					}
				});
				// Height is a fixed 170 px; focusable plus a non-null background lets a touch
				// outside close the popup.
				pw_select_user = new PopupWindow(contentView,pwidth,170,true);
				pw_select_user.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				pw_select_user.setContentView(contentView);
			}else {
				adapter.notifyDataSetChanged();
			}
			// The negative x offset shifts the popup left by its width less 34dp, so it extends
			// leftward from the anchor.
			pw_select_user.showAsDropDown(at, -pwidth+DimensionUtil.dip2px(ctx, 34), 0);
		}
	}


	/**
	 * Shows charge_moneys one row per entry, each amount string set into the row's text view.
	 */
	private class ChargeMoneySelectAdapter extends BaseAdapter {
		
		public int getCount()  {
			return charge_moneys.size();
		}
		
		
		public Object getItem(int position) {
			return charge_moneys.get(position);
		}
		

		public long getItemId(int position) {
			return position;
		}
		

		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when no recycled view is offered; recycled rows are just
			// re-labelled.
			if (convertView == null) {
				convertView=inflaters.inflate(
						MResource.getIdByName(ctx, "layout", "ttw_money_list_item"), null);
			}
			TextView tv = (TextView) convertView
					.findViewById(MResource.getIdByName(ctx, "id", "tv_username"));
			String money=charge_moneys.get(position);
			
			tv.setText(money);
			return convertView;
		}
		
	}


}
