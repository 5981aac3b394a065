/*
 * Drives ChargeActivity under Robolectric against a StubServer after a login, covering the channel
 * list, each channel's page, coin payment, the WeChat payment handed to IpaynowPayActivity, and
 * refused or offline orders. The @Before method logs in and collects payment reports, and open
 * must run before any other helper because root, page and report all use the activity and
 * controller it sets. page clicks a list row and waits for that row's pager fragment to have a
 * view. report blocks until a payment report arrives and returns the first one, so a test that
 * pays twice must clear reports in between.
 */
package com.game.sdk.ui;

import static com.game.sdk.Wait.find;
import static com.game.sdk.Wait.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.game.sdk.TTWAppService;
import com.game.sdk.Wait;
import com.game.sdk.domain.PaymentCallbackInfo;
import com.game.sdk.domain.PaymentErrorMsg;
import com.game.sdk.util.MResource;
import com.game.sdk.view.ChargeView;
import com.ipaynow.plugin.api.IpaynowPayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChargeActivityTest {

	/**
	 * Replaced in logIn by the list Wait.recordPayments returns; the tests expect each entry to be
	 * a PaymentCallbackInfo on success or a PaymentErrorMsg otherwise.
	 */
	private List<Object> reports = new ArrayList<Object>();
	private ActivityController<ChargeActivity> controller;
	private ChargeActivity activity;
	private StubServer server;
	private String player;

	@Before
	public void logIn() throws Exception {
		server = Wait.server();
		// The value Wait.logIn returns is kept so coin tests can ask server.coins for this
		// player's balance.
		player = Wait.logIn();
		reports = Wait.recordPayments();
	}

	/**
	 * money is put as an int extra; with money 10 the coin page is expected to prefill 10 *
	 * server.coinRate, and money 0 makes the server refuse the order.
	 */
	private void open(int money) {
		Intent intent = new Intent().putExtra("roleid", "r1").putExtra("serverid", "s1")
				.putExtra("money", money).putExtra("productname", "60元宝")
				.putExtra("productdesc", "60元宝礼包").putExtra("fcallbackurl", "http://game.example/notify")
				.putExtra("attach", "order-1");
		// setup() takes the activity through create, start and resume, so its views exist; the
		// controller is kept so payThroughIpaynow can pause and resume the same activity.
		controller = Robolectric.buildActivity(ChargeActivity.class, intent).setup();
		activity = controller.get();
	}

	private View root() {
		return activity.findViewById(android.R.id.content);
	}

	/** Clicks the channel row and returns its page. */
	private View page(int row) throws Exception {
		ListView lv = (ListView) find(root(), "lv_pay");
		// Without populateItems the ListView has no laid-out children in Robolectric, and
		// getChildAt(row) would give null.
		shadowOf(lv).populateItems();
		// The row index is passed as both position and id.
		lv.performItemClick(lv.getChildAt(row), row, row);
		// The page fragment and its view come later than the click, so this waits for both before
		// returning the view.
		Wait.until(() -> pageFragment(row) != null && pageFragment(row).getView() != null);
		return pageFragment(row).getView();
	}

	private Fragment pageFragment(int row) {
		// The tag follows FragmentPagerAdapter's naming, "android:switcher:" plus the pager's view
		// id and the item id, so this finds a page only while the pager's adapter names fragments
		// that way with item ids equal to positions.
		return activity.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + MResource.getIdByName(activity, "id", "dv_chargeContent") + ":" + row);
	}

	/** A fast upward swipe through the middle of the view. */
	private static void swipeUp(View v) {
		// All events share one down time t, as one gesture must.
		long t = android.os.SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		float h = v.getHeight();
		// For a view 1000 px high the pointer goes down at y 800, moves through 680, 560, 440, 320
		// and 200 at 10 ms steps, and lifts at 200 after 60 ms: a 600 px upward move in 60 ms.
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, h * 0.8f, 0));
		for (int i = 1; i <= 5; i++) {
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, x, h * (0.8f - 0.12f * i), 0));
		}
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, x, h * 0.2f, 0));
	}

	private Object report() throws Exception {
		// Only the first report is returned; later ones stay in the list unread.
		Wait.until(() -> !reports.isEmpty());
		return reports.get(0);
	}

	/** The live threads of ChargeView's anonymous classes: the notice tickers. */
	private static Set<Thread> tickers() {
		Set<Thread> threads = new HashSet<Thread>();
		// Every live thread whose class name starts with ChargeView's name plus "$" counts, so any
		// thread subclass nested in ChargeView is included.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith(ChargeView.class.getName() + "$")) {
				threads.add(t);
			}
		}
		return threads;
	}

	@Test
	public void channelListShowsEveryChannelsPageAndBackReportsUnpaid() throws Exception {
		// Tickers left from earlier tests are taken out by the set difference, so exactly one new
		// thread must start per open.
		Set<Thread> before = tickers();
		open(10);
		Set<Thread> ticker = tickers();
		ticker.removeAll(before);
		assertEquals(1, ticker.size());
		ListView lv = (ListView) find(root(), "lv_pay");
		shadowOf(lv).populateItems();
		// The list must show these six channels in this order, and each row's label must equal the
		// title on its own page.
		String[] names = { "支付宝", "奇币", "微信", "银联", "点卡", "充值卡" };
		assertEquals(names.length, lv.getCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], text(lv.getChildAt(i), "tv_paymethod"));
			assertEquals(names[i], text(page(i), "tv_pay_fun"));
		}
		com.game.sdk.pager.VerticalViewPager pager = (com.game.sdk.pager.VerticalViewPager) find(root(), "dv_chargeContent");
		// Jumping to page 0 without animation gives the swipe a known start; one upward swipe must
		// move the pager to page 1.
		pager.setCurrentItem(0, false);
		swipeUp(pager);
		assertEquals(1, pager.getCurrentItem());
		Wait.until(() -> (text(root(), "tv_add") + text(root(), "tv_add")).contains(server.notice));

		// Back must report code 2, finish the activity and stop the ticker thread counted at the
		// start.
		find(root(), "tv_back").performClick();
		PaymentErrorMsg msg = (PaymentErrorMsg) report();
		assertEquals(2, msg.code);
		assertEquals("支付未成功", msg.msg);
		assertTrue(activity.isFinishing());
		Wait.until(() -> !ticker.iterator().next().isAlive());
	}

	@Test
	public void coinPayTakesTheCoinsAndReportsSuccess() throws Exception {
		open(10);
		View coins = page(1);
		// The coin page shows the balance the server grants at login; the amount field holds money
		// times coinRate, e.g. 100 if coinRate were 10.
		assertEquals(String.valueOf(server.welcomeCoins), text(coins, "tv_ttb_rest"));
		assertEquals(String.valueOf(10 * server.coinRate), text(coins, "et_money"));
		find(coins, "tv_pay").performClick();
		PaymentCallbackInfo info = (PaymentCallbackInfo) report();
		assertEquals(10, info.money);
		// The server balance must drop by exactly the prefilled coin amount.
		assertEquals(server.welcomeCoins - 10 * server.coinRate, server.coins(player));
		// The success dialog's sure button is what finishes the activity.
		Dialog result = ShadowDialog.getLatestDialog();
		assertEquals("使用奇币充值成功！谢谢您的支持！", text(result.getWindow().getDecorView(), "tv_qq"));
		find(result.getWindow().getDecorView(), "btn_sure").performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void coinPageRefusesTooManyCoinsAndRefreshesTheBalanceOnceInThreeSeconds() throws Exception {
		open(10);
		View coins = page(1);
		((android.widget.EditText) find(coins, "et_money")).setText(String.valueOf(server.welcomeCoins + 1));
		find(coins, "tv_pay").performClick();
		assertEquals("貌似奇币不够！快去充值吧，骚年", ShadowToast.getTextOfLatestToast());
		((android.widget.EditText) find(coins, "et_money")).setText("");
		find(coins, "tv_pay").performClick();
		assertEquals("请输入正确的奇币数量", ShadowToast.getTextOfLatestToast());

		// The cached balance is zeroed so that the refresh visibly restores the server's value.
		TTWAppService.ttb = 0;
		find(coins, "tv_refresh").performClick();
		Wait.until(() -> "余额刷新成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(String.valueOf(server.welcomeCoins), text(coins, "tv_ttb_rest"));
		// A second refresh right after the first is refused by the throttle with its own toast.
		find(coins, "tv_refresh").performClick();
		assertEquals("您点击频率太快，请休息几秒钟", ShadowToast.getTextOfLatestToast());
		assertTrue(reports.isEmpty());
	}

	/** Pays on the WeChat page and hands the plug-in stand-in's answer back to the screen. */
	private Object payThroughIpaynow(String answer) throws Exception {
		open(10);
		// Row 2 is the WeChat channel; its pay button must start an activity for result.
		find(page(2), "tv_pay").performClick();
		ShadowActivity shadow = shadowOf(activity);
		Wait.until(() -> shadow.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		// The order handed to the plug-in must carry payChannelType=13 followed by the signature
		// field.
		assertTrue(request.intent.getStringExtra("orderInfo").contains("payChannelType=13&mhtSignature="));
		if (answer != null) {
			// With null the next answer stays as set before, which is "02" unless an earlier call
			// changed it.
			IpaynowPayActivity.setNextAnswer(answer);
		}
		// IpaynowPayActivity answers and finishes inside onCreate, so after setup its result code
		// and intent are already set.
		IpaynowPayActivity plugin = Robolectric.buildActivity(IpaynowPayActivity.class, request.intent).setup().get();
		assertTrue(plugin.isFinishing());
		// The plug-in's result is delivered to ChargeActivity as onActivityResult, then a pause
		// and resume follow as returning from the plug-in's screen would.
		shadow.receiveResult(request.intent, shadowOf(plugin).getResultCode(), shadowOf(plugin).getResultIntent());
		controller.pause().resume();
		assertTrue(activity.isFinishing());
		return report();
	}

	@Test
	public void ipaynowAnswersCancelledUnlessTheTestSaysPaid() throws Exception {
		PaymentErrorMsg cancelled = (PaymentErrorMsg) payThroughIpaynow(null);
		assertEquals(2, cancelled.code);
		assertEquals("支付取消", cancelled.msg);
		// Cleared so the second call's report() returns the new report rather than the cancelled
		// one.
		reports.clear();
		PaymentCallbackInfo paid = (PaymentCallbackInfo) payThroughIpaynow("00");
		assertEquals(10, paid.money);
	}

	@Test
	public void refusalAndNoNetworkCloseTheProgressDialog() throws Exception {
		// Money 0 makes the server refuse the order; the toast comes back and the progress dialog
		// must be closed.
		open(0);
		View recharge = page(5);
		find(recharge, "tv_pay").performClick();
		Wait.until(() -> "订单信息有误，请重新下单！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Reset so getLatestDialog can only return a dialog made by the next click.
		ShadowDialog.reset();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network: the click must still create a ProgressDialog but leave it closed, and
		// send no report.
		shadowOf(cm).setActiveNetworkInfo(null);
		find(recharge, "tv_pay").performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(reports.isEmpty());
	}
}
