/*
 * Stand-in for a callback of Google Play's in-app billing helper (not served by any registry).
 */
package com.android.billing;

/**
 * Top-level here; Google's helper nests it in IabHelper.
 */
public interface OnIabSetupFinishedListener {
	void onIabSetupFinished(IabResult result);
}
