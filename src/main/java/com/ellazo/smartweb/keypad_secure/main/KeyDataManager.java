package com.ellazo.smartweb.keypad_secure.main;

import android.content.Context;

/**
 * The smartweb name of the secure keypad's key data store: the same per-process object as
 * com.ellazo.securekeypad.main.KeyDataManager.
 */
public class KeyDataManager extends com.ellazo.securekeypad.main.KeyDataManager {

	public static KeyDataManager getInstance(Context context) {
		// The cast holds only when the shared instance was created as this subclass; otherwise it
		// throws ClassCastException.
		return (KeyDataManager) com.ellazo.securekeypad.main.KeyDataManager.getInstance(context);
	}
}
