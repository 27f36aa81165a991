/*
 * Stand-in for the GCM client library's broadcast receiver (not served by any registry): hands each GCM
 * broadcast (a registration or a push message) to the app's service that declares that action.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The library starts <package>.GCMIntentService by name, under a wake lock.
		context.startService(new Intent(intent).setComponent(null).setPackage(context.getPackageName()));
	}
}
