/*
 * Stand-in for Google's expansion file downloader library (not served by any registry); the download
 * service is a server's and is not rebuilt. Its licence check always refuses, so no download starts.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;

	/**
	 * The library's constructor also takes remaining time and speed.
	 */
	public DownloadProgressInfo(long overallTotal, long overallProgress) {
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
	}
}
