package com.game.sdk.util;

import android.content.Context;

/**
 * Looks resources up by name in the running app's package.
 */
public class MResource {

	public static int getIdByName(Context context, String type, String name) {
		// getIdentifier returns 0 when the package has no resource of that type and name, so
		// callers get 0 instead of an exception.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
