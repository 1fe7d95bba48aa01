// Stand-in for Google Play services' client API (com.google.android.gms.common, served by no registry here),
// written from its callers ChromeCastCtrl and ChromeCastRenderer: only the members they use.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/** Connects to one Api; the outcome reaches the callbacks on the main looper. */
public class GoogleApiClient {
	private static final int NETWORK_ERROR = 7;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
	private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();
	private Api<Object> mApi;
	private Object mOptions;
	private volatile boolean mConnected;

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final GoogleApiClient mClient = new GoogleApiClient();

		public Builder(Context context) {
		}

		@SuppressWarnings("unchecked")
		public <O> Builder addApi(Api<O> api, O options) {
			// Only the last Api added is kept, since a second addApi overwrites this one; the
			// library's builder collects every Api added.
			mClient.mApi = (Api<Object>) api;
			mClient.mOptions = options;
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mClient.mCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mClient.mFailedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			// No check is made that an Api was added, unlike the library, whose build() throws
			// IllegalArgumentException when addApi was never called.
			return mClient;
		}
	}

	public void connect() {
		mHandler.post(new Runnable() {
			public void run() {
				if (mConnected)
					return;
				if (mApi.connect(GoogleApiClient.this, mOptions)) {
					mConnected = true;
					for (ConnectionCallbacks cb : mCallbacks)
						cb.onConnected(null);
				} else {
					for (OnConnectionFailedListener l : mFailedListeners)
						l.onConnectionFailed(new ConnectionResult(NETWORK_ERROR));
				}
			}
		});
	}

	public void reconnect() {
		disconnect();
		connect();
	}

	public void disconnect() {
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}
}
