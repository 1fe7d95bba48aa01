// Stand-in for Google Play services' Cast API (com.google.android.gms.cast, served by no registry here) and for
// the Cast device, written from its callers ChromeCastCtrl and ChromeCastRenderer: only the members they use.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
	/** The route control category of devices that can run the receiver application applicationId. */
	public static String categoryForCast(String applicationId) {
		return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
	}
}
