/*
 * Stand-in for Google's expansion file downloader library (not served by any registry); the download
 * service is a server's and is not rebuilt. Its licence check always refuses, so no download starts.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

public class DownloaderClientMarshaller {
	/** 1: the licence must be checked before anything is downloaded. */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class serviceClass)
			throws NameNotFoundException {
		context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		// Always 1; the library's answer depends on the download state it stored.
		return 1;
	}

	/** On connecting, the service checks the licence, which the stand-in always refuses. */
	public static IStub CreateStub(final IDownloaderClient client, Class serviceClass) {
		final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()));
		return new IStub() {
			@Override
			public Messenger getMessenger() {
				return messenger;
			}

			@Override
			public void a(Context context) {
				// The library binds serviceClass instead and relays the service's states.
				client.onServiceConnected(new Messenger(new Handler(Looper.getMainLooper())));
				client.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_UNLICENSED);
			}
		};
	}
}
