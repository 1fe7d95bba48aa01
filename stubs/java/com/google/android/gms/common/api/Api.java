// Stand-in for Google Play services' client API (com.google.android.gms.common, served by no registry here),
// written from its callers ChromeCastCtrl and ChromeCastRenderer: only the members they use.
package com.google.android.gms.common.api;

/** A service a GoogleApiClient connects to, with options of type O. */
public abstract class Api<O> {
	/** Opens the service for client; false when it cannot be reached. */
	protected abstract boolean connect(GoogleApiClient client, O options);
}
