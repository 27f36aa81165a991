/*
 * Stand-in for the client side of Google Cloud Messaging (Google's GCM client library is not served by
 * any registry; the push service is not rebuilt). Registering gives the device an id of its own making and
 * hands it to the app's push service, as the real service would once the server answered.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {
	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Checks that the device can receive pushes; the stand-in's can. */
	public static void a(Context context) {
	}

	/** Checks that the app declares a receiver for the registration broadcast. */
	public static void b(Context context) {
		// Only the registration action is checked; the library also checks the receive action and
		// permissions.
		Intent registration = new Intent(GCMBaseIntentService.ACTION_REGISTRATION).setPackage(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(registration, 0).isEmpty()) {
			throw new IllegalStateException("No receiver for " + GCMBaseIntentService.ACTION_REGISTRATION);
		}
	}

	public static String getRegistrationId(Context context) {
		// The library also drops a stored id after an app update.
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		Intent registration = new Intent(GCMBaseIntentService.ACTION_REGISTRATION).setPackage(context.getPackageName());
		registration.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, senderIds[0] + ":" + UUID.randomUUID());
		context.sendBroadcast(registration);
	}
}
