/*
 * AlipayFragment and ChargeActivity's back handler each call one of these before finishing.
 */
package com.game.sdk.domain;

/**
 * Set by the game in ChargeActivity.paymentListener; told how a payment ended.
 */
public interface OnChargerListener {

	void paymentSuccess(PaymentCallbackInfo info);

	void paymentError(PaymentErrorMsg msg);
}
