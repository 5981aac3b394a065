/*
 * Success report: money is the charged amount in yuan, msg a note.
 */
package com.game.sdk.domain;

public class PaymentCallbackInfo {
	public int money;
	public String msg;
}
