/*
 * Stand-in for Google's expansion file downloader library (not served by any registry); the download
 * service is a server's and is not rebuilt. Its licence check always refuses, so no download starts.
 */
package com.google.android.vending.expansion.downloader;

import java.util.Locale;

public class Helpers {
	/** The progress as "done MB / total MB". */
	public static String a(long overallProgress, long overallTotal) {
		return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / 1048576f, overallTotal / 1048576f);
	}
}
