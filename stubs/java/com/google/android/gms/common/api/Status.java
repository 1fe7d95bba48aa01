// Stand-in for Google Play services' client API (com.google.android.gms.common, served by no registry here),
// written from its callers ChromeCastCtrl and ChromeCastRenderer: only the members they use.
package com.google.android.gms.common.api;

/** The outcome of a call: code 0 is success. */
public final class Status {
	private final int mCode;
	private final String mMessage;

	public Status(int code, String message) {
		mCode = code;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mCode == 0;
	}

	public int getStatusCode() {
		return mCode;
	}

	public String getStatusMessage() {
		return mMessage;
	}
}
