// Stand-in for Google Play services' Cast API (com.google.android.gms.cast, served by no registry here) and for
// the Cast device, written from its callers ChromeCastCtrl and ChromeCastRenderer: only the members they use.
package com.google.android.gms.cast;

/** A receiver application that runs on a Cast device. */
public final class ApplicationMetadata {
	private final String mId;
	private final String mName;

	ApplicationMetadata(String id, String name) {
		mId = id;
		mName = name;
	}

	public String getApplicationId() {
		return mId;
	}

	public String getName() {
		return mName;
	}
}
