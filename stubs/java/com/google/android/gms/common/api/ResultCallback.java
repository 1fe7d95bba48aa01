// Stand-in for Google Play services' client API (com.google.android.gms.common, served by no registry here),
// written from its callers ChromeCastCtrl and ChromeCastRenderer: only the members they use.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
	void onResult(R result);
}
