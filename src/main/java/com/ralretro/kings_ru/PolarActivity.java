/*
 * Adds one static hook to MainActivity. When the server lacks the push id and an activity exists,
 * registration starts on a new thread using the application context.
 */
package com.ralretro.kings_ru;

import android.content.Context;

import start.MainActivity;
import stuffs.gcmutils.GCMIntentService;

/**
 * The launcher activity, which the notifications and the expansion download open as well. It is
 * the game's MainActivity under the application's own package.
 */
public class PolarActivity extends MainActivity {

	/**
	 * The server reports whether it knows this device's push id. When it does not, the device
	 * registers for push, and the id goes to the server once registered.
	 */
	public static void setGcmIdMissing(boolean missing) {
		if (missing && instance != null) {
			// The application context is taken so the thread holds no reference to the activity
			// itself.
			final Context context = instance.getApplicationContext();
			// Registering waits for the push service and the connection, so it runs off the
			// caller's thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					GCMIntentService.register(context);
				}
			}).start();
		}
	}
}
