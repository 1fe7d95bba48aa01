// Stand-in for Google Play services' client API (com.google.android.gms.common, served by no registry here),
// written from its callers ChromeCastCtrl and ChromeCastRenderer: only the members they use.
package com.google.android.gms.common.images;

import android.net.Uri;

/** An image given by its URL. */
public final class WebImage {
	private final Uri mUrl;

	public WebImage(Uri url) {
		mUrl = url;
	}

	public Uri getUrl() {
		return mUrl;
	}
}
