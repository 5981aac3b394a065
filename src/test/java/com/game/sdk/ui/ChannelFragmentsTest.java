/*
 * Robolectric tests of the bank-card (Payeco) and mobile-card payment fragments. Each test logs in
 * through Wait.logIn, and host places a fragment in a ChargeActivity built with a 10-unit order.
 * The tests click through the fragment, wait for the activity to finish, and inspect the activity
 * it started and the payment reports that reach the game. listening checks the broadcast receiver
 * that the bank-card path registers.
 */
package com.game.sdk.ui;

import static com.game.sdk.Wait.find;
import static com.game.sdk.Wait.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.game.sdk.Wait;
import com.game.sdk.domain.PaymentCallbackInfo;
import com.game.sdk.domain.PaymentErrorMsg;
import com.game.sdk.util.CheckCardUtil;
import com.payeco.android.plugin.PayecoPluginLoadingActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The bank-card and mobile-card channels, hosted in the charge screen like the other channels. */
@RunWith(RobolectricTestRunner.class)
public class ChannelFragmentsTest {

	private List<Object> reports = new ArrayList<Object>();
	private ChargeActivity activity;
	private ActivityController<ChargeActivity> controller;

	@Before
	public void logIn() throws Exception {
		// Runs before each test, so every test has a fresh user and its own report list.
		Wait.logIn();
		reports = Wait.recordPayments();
	}

	private View host(Fragment channel) {
		Intent intent = new Intent().putExtra("roleid", "r1").putExtra("serverid", "s1")
				.putExtra("money", 10).putExtra("productname", "60元宝").putExtra("productdesc", "60元宝礼包")
				.putExtra("fcallbackurl", "http://game.example/notify").putExtra("attach", "order-1");
		controller = Robolectric.buildActivity(ChargeActivity.class, intent).setup();
		activity = controller.get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, channel).commit();
		// Runs the commit now, so channel.getView() is not null when host returns it.
		activity.getSupportFragmentManager().executePendingTransactions();
		return channel.getView();
	}

	@Test
	public void bankCardReachesPayecoAndItsUnpaidAnswerReachesTheGame() throws Exception {
		View page = host(new BankEcopayFragment());
		find(page, "tv_pay").performClick();
		Wait.until(() -> activity.isFinishing());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PayecoPluginLoadingActivity.class.getName(), started.getComponent().getClassName());
		// The order's money 10 reaches Payeco with two decimals, as 10.00.
		assertEquals("10.00", new JSONObject(started.getStringExtra("upPay.Req")).getString("Amount"));

		// Running the plugin activity in the test produces an unpaid answer. That answer reaches
		// the game as a PaymentErrorMsg that keeps the order's money of 10.
		Robolectric.buildActivity(PayecoPluginLoadingActivity.class, started).setup();
		Wait.until(() -> !reports.isEmpty());
		PaymentErrorMsg msg = (PaymentErrorMsg) reports.get(0);
		assertEquals(10, msg.money);
		assertEquals("支付未成功：用户取消支付", msg.msg);
	}

	private static boolean listening() {
		// True when any registered receiver's filter handles com.merchant.broadcast.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (w.getIntentFilter().hasAction("com.merchant.broadcast")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void bankCardNotifyFailureReachesTheGameAndLeavingUnpaidStopsListening() throws Exception {
		View page = host(new BankEcopayFragment());
		find(page, "tv_pay").performClick();
		Wait.until(() -> activity.isFinishing());
		Intent started = shadowOf(activity).getNextStartedActivity();
		// With the stub server stopped, the notify request fails. The finally block restarts the
		// server, because later tests share it.
		Wait.server().stop();
		try {
			Robolectric.buildActivity(PayecoPluginLoadingActivity.class, started).setup();
			Wait.until(() -> !reports.isEmpty());
		} finally {
			Wait.server().start();
		}
		assertEquals("通知失败！", ((PaymentErrorMsg) reports.get(0)).msg);
		// After reporting the failed notify, the receiver is unregistered.
		assertFalse(listening());

		page = host(new BankEcopayFragment());
		((EditText) find(page, "et_money")).setText("12345678901");
		// A freshly hosted fragment listens again, and destroying its activity without paying
		// removes the receiver.
		assertTrue(listening());
		controller.pause().stop().destroy();
		assertFalse(listening());
	}

	@Test
	public void mobileCardChecksTheCardThenOpensTheOrderPage() throws Exception {
		View page = host(new MoblieCardpayFragment());
		find(page, "iv_mobliecard_money").performClick();
		ListView money = (ListView) find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "lv_money");
		shadowOf(money).populateItems();
		// Item 3 of the amount list is 50, and clicking it fills et_money.
		money.performItemClick(money.getChildAt(3), 3, 3);
		assertEquals("50", text(page, "et_money"));

		find(page, "tv_pay").performClick();
		// Checks run in order: card type first, then empty number or password, then the lengths
		// for the chosen operator.
		assertEquals("请选择充值卡类型", ShadowToast.getTextOfLatestToast());
		find(page, "et_mobliecard_type").performClick();
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(types).clickOnItem(0);
		assertEquals("神州行", text(page, "et_mobliecard_type"));

		find(page, "tv_pay").performClick();
		assertEquals("充值卡卡号与密码不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) find(page, "et_mobliecard_no")).setText("1234567890123456");
		((EditText) find(page, "et_mobliecard_pwd")).setText("123456789012345678");
		find(page, "tv_pay").performClick();
		// 神州行 numbers need 17 digits, so the 16-digit number is refused and the 17-digit one
		// passes.
		assertEquals("神州行卡号应为17位", ShadowToast.getTextOfLatestToast());

		((EditText) find(page, "et_mobliecard_no")).setText("12345678901234567");
		find(page, "tv_pay").performClick();
		Wait.until(() -> activity.isFinishing());
		Intent order = shadowOf(activity).getNextStartedActivity();
		assertEquals(MoblieCardNextDealActivity.class.getName(), order.getComponent().getClassName());
		// The order id starts with M, the amount is the chosen 50, and nothing is reported to the
		// game yet.
		assertTrue(order.getStringExtra("ORDER_ID").startsWith("M"));
		assertEquals(50, order.getIntExtra("CHARGE_MONEY", 0));
		assertTrue(reports.isEmpty());
	}

	@Test
	public void cardLengthsFollowTheOperator() {
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		// Expected number and password lengths: Yidong 17 and 18, LianTong 15 and 19, DianXing 19
		// and 18.
		assertTrue(CheckCardUtil.checkYidong(ctx, "12345678901234567", "123456789012345678"));
		assertTrue(CheckCardUtil.checkLianTong(ctx, "123456789012345", "1234567890123456789"));
		assertTrue(CheckCardUtil.checkDianXing(ctx, "1234567890123456789", "123456789012345678"));
		// A wrong length returns false and toasts which field is wrong.
		assertTrue(!CheckCardUtil.checkLianTong(ctx, "123456789012345", "123456789012345678"));
		assertEquals("联通卡密码应为19位", ShadowToast.getTextOfLatestToast());
		assertTrue(!CheckCardUtil.checkDianXing(ctx, "12345678901234567", "123456789012345678"));
		assertEquals("电信卡号应为19位", ShadowToast.getTextOfLatestToast());
	}
}
