/*
 * Validates the card number, then the password length, against per-operator constants, and toasts
 * the first mismatch.
 */
package com.game.sdk.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Checks a phone recharge card's number and password lengths for its operator, and names the
 * mismatch in a toast.
 */
public class CheckCardUtil {

	public static boolean checkYidong(Context ctx, String cardNo, String cardPwd) {
		return check(ctx, "神州行", cardNo, 17, cardPwd, 18);
	}

	public static boolean checkLianTong(Context ctx, String cardNo, String cardPwd) {
		return check(ctx, "联通", cardNo, 15, cardPwd, 19);
	}

	public static boolean checkDianXing(Context ctx, String cardNo, String cardPwd) {
		return check(ctx, "电信", cardNo, 19, cardPwd, 18);
	}

	private static boolean check(Context ctx, String operator, String cardNo, int noLength,
			String cardPwd, int pwdLength) {
		String error = null;
		// The number is checked first. checkLianTong with a 14-digit number toasts the number rule
		// and returns false without looking at the password.
		if (cardNo.length() != noLength) {
			error = operator + "卡号应为" + noLength + "位";
		} else if (cardPwd.length() != pwdLength) {
			error = operator + "卡密码应为" + pwdLength + "位";
		}
		if (error != null) {
			Toast.makeText(ctx, error, Toast.LENGTH_SHORT).show();
		}
		// True exactly when both lengths match, which is also when no toast was shown.
		return error == null;
	}
}
