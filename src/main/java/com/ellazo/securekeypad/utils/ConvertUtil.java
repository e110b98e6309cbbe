package com.ellazo.securekeypad.utils;

import android.content.Context;

public class ConvertUtil {

	/**
	 * The host app's string resource of that name, or null when it has none.
	 */
	public static String getStringResourceByName(Context context, String name) {
		// getIdentifier returns 0 when the app package has no string of that name.
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id == 0 ? null : context.getString(id);
	}
}
