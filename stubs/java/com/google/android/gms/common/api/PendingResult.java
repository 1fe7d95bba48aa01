// Stand-in for Google Play services' client API (com.google.android.gms.common, served by no registry here),
// written from its callers ChromeCastCtrl and ChromeCastRenderer: only the members they use.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** The result of a call, handed to its callback on the main looper. */
public class PendingResult<R> {
	private final R mResult;

	public PendingResult(R result) {
		mResult = result;
	}

	public void setResultCallback(final ResultCallback<R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onResult(mResult);
			}
		});
	}
}
