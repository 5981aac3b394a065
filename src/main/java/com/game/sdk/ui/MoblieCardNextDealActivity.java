/*
 * Shows a spinner while it polls the server for the state of one mobile card payment and reports
 * the outcome to ChargeActivity's payment listener. onCreate reads the order id and amount from
 * the intent and starts a pool task that queries the order every two seconds while isNextSerch
 * stays true. Each answer, or null on failure, is posted to handler_order on the main thread,
 * which either keeps polling, reports success and closes, or shows a failure dialog and reports
 * the error. The back button, back key and dialog button also report to the listener, and the
 * static ChargeView.ischarge flag shared with ChargeView decides whether they report success or
 * failure.
 */
package com.game.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.game.sdk.TTWAppService;
import com.game.sdk.domain.PaymentCallbackInfo;
import com.game.sdk.domain.PaymentErrorMsg;
import com.game.sdk.domain.ResultCode;
import com.game.sdk.util.GetDataImpl;
import com.game.sdk.util.Logger;
import com.game.sdk.util.MResource;
import com.game.sdk.util.ThreadPoolManager;
import com.game.sdk.view.ChargeView;

import org.json.JSONObject;

/**
 * 手机卡支付过程查询结果
 */
public class MoblieCardNextDealActivity extends Activity implements View.OnClickListener{
	protected static final String TAG = "MoblieCardNextDealActivity";
	/**
	 * what value marking poll results, so the handler ignores any other message.
	 */
	private static final int SERCH_ORDER_MARK = 10;
	private TextView tv_order_tip;
	private TextView tv_back;
	private Button btn_search;//重新查询按钮
    private ImageView iv_help;//旋转动画图
	private Activity mcActivity;
    private String orderid;//订单号
    private Dialog dialog;

    /**
     * Counts failed queries; it starts at 1 and the handler gives up when a failure arrives with
     * it already at 3.
     */
    private int count=1;
	private int charge_money;

	/**
     * 定时查询服务端该订单号，支付接口的处理状况
     */
    private boolean isNextSerch=true;//开启订单查询
    /**
     * Runs on the main thread, so it can touch views; it also drops results that arrive after
     * isNextSerch was cleared by an earlier message or onDestroy.
     */
    private Handler handler_order=new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		if(msg.what==SERCH_ORDER_MARK && isNextSerch){
    			ResultCode result=(ResultCode)msg.obj;
    			// Example: the first null raises count to 2, the second to 3, and the third shows
    			// the service error toast, stops polling and closes.
    			if(result==null){//查询请求异常
    				isNextSerch=true;
    				if(count==3){
    					Toast.makeText(getApplication(), "服务端异常！请联系客服",Toast.LENGTH_SHORT).show();
    					isNextSerch=false;
    					finish();
    					return;
    				}
    				count++;
    				return;
    			}
    			switch (result.code) {
				// Clearing isNextSerch here ends the worker loop after its current sleep and makes
				// the handler skip any later result.
				case 1://订单已处理
					PaymentCallbackInfo msg_s = new PaymentCallbackInfo();//回调信息
					msg_s.money = charge_money;
					msg_s.msg = "充值成功，正在处理发放金币（1~10分钟）";
					ChargeActivity.paymentListener.paymentSuccess(msg_s);
					
					ChargeView.ischarge = true;//充值成功
					iv_help.clearAnimation();
					isNextSerch=false;
					mcActivity.finish();
					break;
				// Leaves the flag true so the worker sends another query after two seconds.
				case -1://暂未返回该订单
					isNextSerch=true;//继续查询该订单
					ChargeView.ischarge = false;
					break;
				case -2://订单处理失败
					tv_order_tip.setText("订单处理失败！");
					if(btn_search!=null){
						btn_search.setClickable(true);
					}
					iv_help.clearAnimation();
					isNextSerch=false;

					// The dialog is skipped once the activity is finishing; its btn_sure closes the
					// page, so finish runs here only when no dialog is shown.
					if(!mcActivity.isFinishing()){
						showFailDialog();//显示错误信息的对话框
					}

					ChargeView.ischarge = false;//充值失败
					PaymentErrorMsg msg_e = new PaymentErrorMsg();
					msg_e.money = charge_money;
					msg_e.msg = result == null ? "未知错误！" : result.msg;
					msg_e.code = result == null ? 0 : result.code;
					ChargeActivity.paymentListener.paymentError(msg_e);

					if(dialog==null){
						mcActivity.finish();
					}
					break;
				}
    		}
    	};
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplication(),"layout","ttw_order_dealing"));
		mcActivity=this;

		final Intent intent = getIntent();
		orderid=intent.getStringExtra("ORDER_ID");//订单号
		charge_money=intent.getIntExtra("CHARGE_MONEY", 0);//订单金额
		// An amount of 0, including a missing extra, only shows a toast; views are not wired and
		// no polling starts.
		if(charge_money==0){
			Toast.makeText(getApplication(), "充值失败！请重试！", Toast.LENGTH_SHORT).show();
		}else{
			tv_back=(TextView)findViewById(MResource.getIdByName(getApplication(),"id","tv_back"));
			tv_back.setOnClickListener(this);
			tv_order_tip=(TextView)findViewById(MResource.getIdByName(getApplication(),"id","tv_order_tip"));
			TextView tv_orderid = (TextView) findViewById(MResource.getIdByName(getApplication(), "id", "tv_orderid"));
			iv_help = (ImageView) findViewById(MResource.getIdByName(getApplication(), "id", "help"));
			iv_help.startAnimation(rotaAnimation());

			if(TextUtils.isEmpty(orderid)){//订单号为空
				Toast.makeText(getApplication(), "生成订单号失败，请重试！", Toast.LENGTH_SHORT).show();
				finish();
			}else{
			    tv_orderid.setText(orderid);

			    // The loop runs off the main thread and reads isNextSerch before every query, so
			    // it ends once the handler or onDestroy clears the flag.
			    ThreadPoolManager.getInstance().addTask(new Runnable() {
					@Override
					public void run() {
						// A request that throws or an answer that fails to parse sends null, which
						// the handler counts as a failed query.
						ResultCode rc = null;
						while (isNextSerch) {
								String result = null;

								try {
									result = GetDataImpl.getInstance(getApplication()).searchOrderid(orderid, TTWAppService.appid);
									Logger.msg("服务端返回的data："+result);
									rc = new ResultCode();
									JSONObject json=new JSONObject(result);
									rc.parseOrderidJson(json);
								} catch (Exception e) {
									e.printStackTrace();
									rc = null;
								}

								// A new ResultCode is created before parsing, so a result is never
								// reused from an earlier loop.
								Message msg = Message.obtain();
								msg.what = SERCH_ORDER_MARK;
								msg.obj = rc;
								handler_order.sendMessage(msg);

							try {
								// Two seconds between queries, so three failed queries in a row
								// give up after about four to six seconds.
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					};
				});
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Reports success only if ChargeView.ischarge is set, otherwise an error with code 2 and
		// amount 0, then closes the page.
		if(view.getId()==tv_back.getId()){
			if(ChargeView.ischarge){
				PaymentCallbackInfo msg_s = new PaymentCallbackInfo();//回调信息
				msg_s.money = charge_money;
				msg_s.msg = "充值成功，正在处理发放金币（1~10分钟）";
				ChargeActivity.paymentListener.paymentSuccess(msg_s);
			}else{
				PaymentErrorMsg msg_f = new PaymentErrorMsg();//回调信息
				msg_f.code = 2;
				msg_f.msg = "支付未成功";
				msg_f.money = 0;
				ChargeActivity.paymentListener.paymentError(msg_f);	
			}
			finish();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Sends the same report as the back button, then lets the default handling run.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (ChargeView.ischarge) {
				PaymentCallbackInfo msg_s = new PaymentCallbackInfo();//回调信息
				msg_s.money = charge_money;
				msg_s.msg = "充值成功，正在处理发放金币（1~10分钟）";
				ChargeActivity.paymentListener.paymentSuccess(msg_s);
			} else {
				PaymentErrorMsg msg_f = new PaymentErrorMsg();//回调信息
				msg_f.code = 2;
				msg_f.msg = "支付未成功";
				msg_f.money = 0;
				ChargeActivity.paymentListener.paymentError(msg_f);
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	//显示充值失败界面
		private void showFailDialog(){
			 // Not cancelable, so btn_sure is the only way to close the dialog and the page.
			 dialog = new Dialog(this, MResource.getIdByName(getApplication(),"style", "customDialog"));
			 dialog.setCancelable(false);
			 View view=getLayoutInflater().inflate(MResource.getIdByName(getApplication(), "layout", "ttw_order_fail"), null);
			 TextView tv_tip_title=(TextView)view.findViewById(MResource.getIdByName(getApplication(),"id","tv_tip_title"));
			 tv_tip_title.setText(TextUtils.concat("如有疑问，\n请拨打客服热线：",Html.fromHtml("<font color=\"#0202ef\">"+TTWAppService.service_tel+"</font>"),"\n或联系客服QQ：",Html.fromHtml("<font color=\"#0202ef\">"+TTWAppService.service_qq+"</font>")));

			 view.findViewById(MResource.getIdByName(getApplication(),"id","btn_sure")).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Clearing the field before finish lets the handler's dialog check see that no
					// dialog is open any more.
					dialog = null;

					PaymentErrorMsg msg_f = new PaymentErrorMsg();//回调信息
					msg_f.code = 2;
					msg_f.msg = "支付未成功";
					msg_f.money = 0;
					ChargeActivity.paymentListener.paymentError(msg_f);

					finish();
				}
			});
			 dialog.setContentView(view);
			 dialog.show();
		}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

    /**
     * 无限循环的旋转动画
     */
    public Animation rotaAnimation(){
    	// One full turn around the image's centre every 1000 ms, restarting forever until
    	// clearAnimation is called on success or failure.
    	RotateAnimation ra=new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    	ra.setDuration(1000);
    	ra.setRepeatCount(Animation.INFINITE);
    	ra.setRepeatMode(Animation.RESTART);
    	return ra;
    }

    @Override
    protected void onDestroy() {
    	// Stops the polling loop and makes the handler ignore results that come in after the
    	// activity is destroyed.
    	isNextSerch=false;
    	finish();
     	super.onDestroy();
    }
}
