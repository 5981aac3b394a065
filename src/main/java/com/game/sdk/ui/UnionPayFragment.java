/*
 * The same ipaynow flow as AlipayFragment, with channel "11" and union-pay labels.
 */
package com.game.sdk.ui;

/**
 * 银联支付(ipaynow payChannelType 11).
 */
public class UnionPayFragment extends AlipayFragment {

	public UnionPayFragment() {
		super("11", "yinlian", "银联", "去银联支付");
	}
}
