/*
 * Failure report: code 2 means cancelled or unpaid, code 3 an unknown outcome.
 */
package com.game.sdk.domain;

public class PaymentErrorMsg {
	public int code;
	public String msg;
	public int money;
}
