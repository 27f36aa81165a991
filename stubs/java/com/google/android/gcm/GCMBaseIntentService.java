/*
 * Stand-in for the GCM client library's base push service (not served by any registry). It runs the
 * app's callbacks for the broadcasts that GCMBroadcastReceiver hands it: b = error, c = registered,
 * d = unregistered, onMessage and onDeletedMessages.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	protected GCMBaseIntentService(String... senderIds) {
		// Sender ids are ignored; the library keeps them.
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void b(Context context, String errorId);

	protected abstract void c(Context context, String registrationId);

	protected abstract void d(Context context, String registrationId);

	protected void onDeletedMessages(Context context, int total) {
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			String id = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			// An error goes straight to b; the library first retries SERVICE_NOT_AVAILABLE with
			// backoff.
			if (intent.hasExtra("error")) {
				b(context, intent.getStringExtra("error"));
			} else if (intent.hasExtra("unregistered")) {
				context.getSharedPreferences(GCMRegistrar.PREFERENCES, MODE_PRIVATE).edit().remove(GCMRegistrar.PROPERTY_REG_ID).commit();
				d(context, intent.getStringExtra("unregistered"));
			} else {
				context.getSharedPreferences(GCMRegistrar.PREFERENCES, MODE_PRIVATE).edit().putString(GCMRegistrar.PROPERTY_REG_ID, id).commit();
				c(context, id);
			}
		} else if (ACTION_RECEIVE.equals(intent.getAction())) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				onDeletedMessages(context, Integer.parseInt(intent.getStringExtra("total_deleted")));
			} else {
				onMessage(context, intent);
			}
		}
	}
}
