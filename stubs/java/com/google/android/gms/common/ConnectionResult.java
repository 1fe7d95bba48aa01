// Stand-in for Google Play services' client API (com.google.android.gms.common, served by no registry here),
// written from its callers ChromeCastCtrl and ChromeCastRenderer: only the members they use.
package com.google.android.gms.common;

/** Why a GoogleApiClient could not connect. */
public final class ConnectionResult {
	private final int mErrorCode;

	public ConnectionResult(int errorCode) {
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	@Override
	public String toString() {
		return "ConnectionResult{errorCode=" + mErrorCode + "}";
	}
}
