package com.game.sdk.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.game.sdk.util.MResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoblieCardNextDealActivityTest {

	@Test
	public void withoutExtrasInflatesTheOrderPageAndAsksToRetry() {
		MoblieCardNextDealActivity a = Robolectric.buildActivity(MoblieCardNextDealActivity.class).setup().get();
		TextView tip = (TextView) a.findViewById(MResource.getIdByName(a, "id", "tv_order_tip"));
		assertEquals("订单处理中，请稍候...", tip.getText().toString());
		assertEquals("充值失败！请重试！", ShadowToast.getTextOfLatestToast());
	}
}
