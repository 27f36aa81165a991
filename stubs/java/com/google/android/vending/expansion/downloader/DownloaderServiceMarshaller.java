/*
 * Stand-in for Google's expansion file downloader library (not served by any registry); the download
 * service is a server's and is not rebuilt. Its licence check always refuses, so no download starts.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public class DownloaderServiceMarshaller {
	public static IDownloaderService CreateProxy(Messenger serviceMessenger) {
		return new IDownloaderService() {
			@Override
			public void onClientUpdated(Messenger clientMessenger) {
			}
		};
	}
}
