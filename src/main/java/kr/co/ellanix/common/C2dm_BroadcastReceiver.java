/*
 * Registered as a broadcast receiver, but onReceive ignores every intent it is given.
 */
package kr.co.ellanix.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2dm_BroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// 수신한 인텐트는 처리하지 않는다
	}
}
