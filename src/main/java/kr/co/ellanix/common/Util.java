/*
 * Static helpers for the screens: debug logging gated by Constants.debuggable, dialogs and toasts
 * in the app's style, device, network and storage checks, time formatting, MD5 hex digests, and
 * bitmap downscaling to at most MAX_IMAGE_SIZE pixels on the longer side. They hold no state
 * beyond two constants.
 */
package kr.co.ellanix.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.security.MessageDigest;

import kr.co.ellanix.R;

/**
 * Helpers shared by the screens: debug log, dialogs, toasts, device and network facts.
 */
public class Util {
	private static final String TAG = "ellanix";
	/**
	 * The longest side in pixels that both bitmap helpers allow.
	 */
	private static final int MAX_IMAGE_SIZE = 1024;

	public static void debug(String msg) {
		if (Constants.debuggable) {
			// String.valueOf makes a null message log as the text "null".
			Log.d(TAG, String.valueOf(msg));
		}
	}

	/** The installed versionName, a plain decimal such as "5.1". */
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Falls back to "0" when the package can't be found.
			return "0";
		}
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and a missing active network both count as not being on
		// Wi-Fi.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean canUseExternalMemory() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getDownloadPath(String name) {
		// Uses external storage when it is mounted, otherwise the app's internal files directory;
		// name is appended as is.
		return (canUseExternalMemory() ? Constants.rootDirectory : Constants.InternalrootDirectory) + name;
	}

	public static void ToastMessage(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void PopupMessage(Context context, String msg) {
		new AlertDialog.Builder(context, R.style.MyAlertDialogStyle).setTitle(R.string.app_name).setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** Seconds as "mm:ss", or "hh:mm:ss" from one hour on; what is not a number counts as 0. */
	public static String toDisplayTime(String seconds) {
		long s;
		try {
			// Parsing as a double accepts fractional text such as "75.9", which the cast truncates
			// to 75.
			s = (long) Double.parseDouble(seconds);
		} catch (Exception e) {
			s = 0;
		}
		// For example, 3725 gives 01:02:05, while 125 gives 02:05.
		if (s >= 3600) {
			return String.format("%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60);
		}
		return String.format("%02d:%02d", s / 60, s % 60);
	}

	/**
	 * The title is the app name, and the single button has no listener, so it only closes the
	 * dialog.
	 */
	public static void alertYes(Context context, int msgRes) {
		alert(context, context.getString(R.string.app_name), context.getString(msgRes), "예", null, null, null);
	}

	public static void alertOk(Context context, int msgRes) {
		alert(context, context.getString(R.string.app_name), context.getString(msgRes), "확인", null, null, null);
	}

	public static void alertYesNo(Context context, int titleRes, int msgRes, DialogInterface.OnClickListener yes,
			DialogInterface.OnClickListener no) {
		alert(context, context.getString(titleRes), context.getString(msgRes), "예", "아니오", yes, no);
	}

	/** A dialog with a positive button and, when negText is given, a negative one. */
	public static void alert(Context context, String title, String msg, String posText, String negText,
			DialogInterface.OnClickListener pos, DialogInterface.OnClickListener neg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
				.setTitle(title).setMessage(msg).setCancelable(false).setPositiveButton(posText, pos);
		if (negText != null) {
			builder.setNegativeButton(negText, neg);
		}
		builder.show();
	}

	public static void setStrictMode() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}

	public static String getDeviceID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			// Digests the UTF-8 bytes and writes each byte as two lower-case hex digits.
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			// Any failure gives an empty string.
			return "";
		}
	}

	/** Options decoded with inJustDecodeBounds, turned into options that decode at most MAX_IMAGE_SIZE wide. */
	public static BitmapFactory.Options getBitmapSize(BitmapFactory.Options options) {
		int sample = 1;
		// Doubles the sample until the longer side divided by it is at most MAX_IMAGE_SIZE. For
		// 3000x2000, 3000/1 and 3000/2 are too large, and 3000/4 = 750 fits, so inSampleSize is 4.
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_IMAGE_SIZE) {
			sample *= 2;
		}
		options.inSampleSize = sample;
		// Turned off so that the next decode with these options returns pixels, not just bounds.
		options.inJustDecodeBounds = false;
		return options;
	}

	public static Bitmap ResizeBitmap(Bitmap bitmap) {
		int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (max <= MAX_IMAGE_SIZE) {
			return bitmap;
		}
		// Scales both sides by MAX_IMAGE_SIZE/max, keeping the ratio, so 2048x1536 becomes
		// 1024x768. Multiplying before dividing keeps integer precision.
		return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * MAX_IMAGE_SIZE / max,
				bitmap.getHeight() * MAX_IMAGE_SIZE / max, true);
	}
}
