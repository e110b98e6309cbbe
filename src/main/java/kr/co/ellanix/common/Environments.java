/*
 * Mirrors two boolean settings between SharedPreferences and static fields. load reads them in,
 * and save writes the current static values back with an asynchronous apply. Until load runs, the
 * fields keep their declared defaults.
 */
package kr.co.ellanix.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings kept in SharedPreferences.
 */
public class Environments {
	private static final String PREFERENCE_NAME = "environments";

	public static boolean PREFERENCE_EXIST = false;
	public static boolean ALLOW_PUSH = true;
	public static boolean SAVE_ACCOUNT_INFO = false;

	public static void load(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Whether settings were ever saved is judged by the ALLOW_PUSH key alone.
		PREFERENCE_EXIST = pref.contains("ALLOW_PUSH");
		ALLOW_PUSH = pref.getBoolean("ALLOW_PUSH", true);
		SAVE_ACCOUNT_INFO = pref.getBoolean("SAVE_ACCOUNT_INFO", false);
	}

	public static void save(Context context) {
		context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean("ALLOW_PUSH", ALLOW_PUSH)
				.putBoolean("SAVE_ACCOUNT_INFO", SAVE_ACCOUNT_INFO)
				.apply();
		PREFERENCE_EXIST = true;
	}
}
