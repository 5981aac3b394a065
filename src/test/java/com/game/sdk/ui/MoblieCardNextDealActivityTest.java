/*
 * Tests MoblieCardNextDealActivity, the order page opened with an ORDER_ID and CHARGE_MONEY after
 * a mobile-card charge, which polls the order and reports the outcome. The order helper places a
 * real card order through GetDataImpl and returns its order id, and open builds the page for that
 * id and keeps the controller so the test can destroy it. The tests cover the page opened without
 * extras, an order that fails, leaving with back and then checking that no later report arrives,
 * and an order already marked paid.
 */
package com.game.sdk.ui;

import static com.game.sdk.Wait.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.game.sdk.TTWAppService;
import com.game.sdk.Wait;
import com.game.sdk.domain.PaymentCallbackInfo;
import com.game.sdk.domain.PaymentErrorMsg;
import com.game.sdk.util.GetDataImpl;
import com.game.sdk.util.MResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MoblieCardNextDealActivityTest {

	/**
	 * Replaced by the list Wait.recordPayments returns; entries are read as PaymentErrorMsg or
	 * PaymentCallbackInfo.
	 */
	private List<Object> reports = new ArrayList<Object>();

	@Test
	public void withoutExtrasInflatesTheOrderPageAndAsksToRetry() {
		// No intent extras: the order page is still inflated with its waiting tip, and a retry
		// toast is shown.
		MoblieCardNextDealActivity a = Robolectric.buildActivity(MoblieCardNextDealActivity.class).setup().get();
		TextView tip = (TextView) a.findViewById(MResource.getIdByName(a, "id", "tv_order_tip"));
		assertEquals("订单处理中，请稍候...", tip.getText().toString());
		assertEquals("充值失败！请重试！", ShadowToast.getTextOfLatestToast());
	}

	/** Places a card order as the mobile-card channel does and opens its order page. */
	private ActivityController<MoblieCardNextDealActivity> controller;

	private MoblieCardNextDealActivity open(String orderid) {
		// CHARGE_MONEY 30 matches the 30 passed to mobileCardCharge and the money expected in the
		// success report.
		Intent intent = new Intent().putExtra("ORDER_ID", orderid).putExtra("CHARGE_MONEY", 30);
		controller = Robolectric.buildActivity(MoblieCardNextDealActivity.class, intent).setup();
		return controller.get();
	}

	private String order(String player) {
		// Reads appid, gameid, agentid and dm.imeil from TTWAppService statics, so it must run
		// after Wait.logIn.
		return GetDataImpl.getInstance(RuntimeEnvironment.getApplication()).mobileCardCharge(
				TTWAppService.appid, TTWAppService.gameid, TTWAppService.agentid, "SZX",
				TTWAppService.dm.imeil, 30, "60元宝", "60元宝", "60元宝礼包", "12345678901234567", "50",
				"123456789012345678", "s1", "http://game.example/notify", "order-1", "r1", player).orderid;
	}

	@Test
	public void pollsUntilTheOrderFailsBackReportsUnpaidOrThePaidOrderSucceeds() throws Exception {
		StubServer server = Wait.server();
		String player = Wait.logIn();
		reports = Wait.recordPayments();

		// A new order the server has not marked paid must end in a report with code -2 and a
		// dialog naming the service phone.
		MoblieCardNextDealActivity page = open(order(player));
		Wait.until(() -> !reports.isEmpty());
		PaymentErrorMsg failed = (PaymentErrorMsg) reports.get(0);
		assertEquals(-2, failed.code);
		assertEquals("充值卡验证失败，订单处理失败！", failed.msg);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(Wait.text(dialog.getWindow().getDecorView(), "tv_tip_title").contains(TTWAppService.service_tel));
		// The page stays open until the dialog's sure button is pressed.
		assertFalse(page.isFinishing());
		find(dialog.getWindow().getDecorView(), "btn_sure").performClick();
		assertTrue(page.isFinishing());

		reports.clear();
		String left = order(player);
		page = open(left);
		// Back must report code 2 and finish the page at once.
		find(page.findViewById(android.R.id.content), "tv_back").performClick();
		PaymentErrorMsg back = (PaymentErrorMsg) reports.get(0);
		assertEquals(2, back.code);
		assertEquals("支付未成功", back.msg);
		assertTrue(page.isFinishing());
		// After destroy the order is marked paid and the test waits 4.5 s; if polling went on
		// after destroy it would see the paid order and add a second report.
		controller.pause().stop().destroy();
		server.markPaid(left);
		long polled = System.currentTimeMillis() + 4500;
		Wait.until(() -> System.currentTimeMillis() > polled);
		assertEquals(1, reports.size());

		reports.clear();
		String paidOrder = order(player);
		// Marked paid before the page opens, so polling must report success with money 30 and
		// finish the page.
		server.markPaid(paidOrder);
		page = open(paidOrder);
		Wait.until(() -> !reports.isEmpty());
		assertEquals(30, ((PaymentCallbackInfo) reports.get(0)).money);
		assertTrue(page.isFinishing());
	}
}
