/*
 * Reads the screen size in pixels and converts dp to pixels.
 */
package com.game.sdk.util;

import android.content.Context;

public class DimensionUtil {

	public static int getWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int dip2px(Context context, float dip) {
		// Adding 0.5 before truncating rounds to the nearest pixel: density 2.75 and 10 dp give
		// 27.5 + 0.5, which becomes 28.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
