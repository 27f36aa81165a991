/*
 * Stand-in for the outcome object of Google Play's in-app billing helper (not served by any registry).
 * It carries the billing response code (0 = success) and a message.
 */
package com.android.billing;

public class IabResult {
	final int response;
	final String message;

	/**
	 * Message kept as given; Google's helper appends a description.
	 */
	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
