/*
 * Stand-in for Google's expansion file downloader library (not served by any registry); the download
 * service is a server's and is not rebuilt. Its licence check always refuses, so no download starts.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * Lacks the library's disconnect call.
 */
public interface IStub {
	Messenger getMessenger();

	/** Connects the client to the download service. */
	void a(Context context);
}
