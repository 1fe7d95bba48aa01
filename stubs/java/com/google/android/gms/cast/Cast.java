// Stand-in for Google Play services' Cast API (com.google.android.gms.cast, served by no registry here) and for
// the Cast device, written from its callers ChromeCastCtrl and ChromeCastRenderer: only the members they use.
package com.google.android.gms.cast;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public final class Cast {
	// The device each client connected to.
	private static final Map<GoogleApiClient, CastDevice> sDevices =
			Collections.synchronizedMap(new WeakHashMap<GoogleApiClient, CastDevice>());

	public static final Api<CastOptions> API = new Api<CastOptions>() {
		@Override
		protected boolean connect(GoogleApiClient client, CastOptions options) {
			if (!options.mDevice.present())
				return false;
			sDevices.put(client, options.mDevice);
			return true;
		}
	};

	public static final CastApi CastApi = new CastApi();

	/** The device that client is connected to, while it is connected and the device is on the network. */
	static CastDevice device(GoogleApiClient client) {
		CastDevice d = client.isConnected() ? sDevices.get(client) : null;
		return d != null && d.present() ? d : null;
	}

	/** Told about the device's events; the caller overrides none. */
	public abstract static class Listener {
	}

	public static final class CastOptions {
		final CastDevice mDevice;

		private CastOptions(CastDevice device) {
			mDevice = device;
		}

		public static Builder builder(CastDevice device, Listener listener) {
			return new Builder(new CastOptions(device));
		}

		public static final class Builder {
			private final CastOptions mOptions;

			private Builder(CastOptions options) {
				mOptions = options;
			}

			public CastOptions build() {
				return mOptions;
			}
		}
	}

	public static final class ApplicationConnectionResult {
		private final Status mStatus;
		private final ApplicationMetadata mMetadata;
		private final String mSessionId;
		private final boolean mLaunched;

		ApplicationConnectionResult(Status status, ApplicationMetadata metadata, String sessionId, boolean launched) {
			mStatus = status;
			mMetadata = metadata;
			mSessionId = sessionId;
			mLaunched = launched;
		}

		public Status getStatus() {
			return mStatus;
		}

		public ApplicationMetadata getApplicationMetadata() {
			return mMetadata;
		}

		public String getSessionId() {
			return mSessionId;
		}

		public String getApplicationStatus() {
			return mMetadata == null ? null : "Ready to cast";
		}

		public boolean getWasLaunched() {
			return mLaunched;
		}
	}

	public static final class CastApi {
		/** Starts the receiver application, or joins it when it already runs. */
		public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
				String applicationId) {
			CastDevice d = device(client);
			ApplicationConnectionResult result;
			if (d == null)
				result = new ApplicationConnectionResult(new Status(7, "not connected"), null, null, false);
			else if (!CastDevice.RECEIVER_ID.equals(applicationId))
				result = new ApplicationConnectionResult(new Status(2004, "no application " + applicationId),
						null, null, false);
			else synchronized (d) {
				boolean launched = d.mSession == null;
				if (launched)
					d.mSession = UUID.randomUUID().toString();
				result = new ApplicationConnectionResult(new Status(0, null),
						new ApplicationMetadata(applicationId, CastDevice.RECEIVER_NAME), d.mSession, launched);
			}
			Log.i("CastDevice", (d == null ? "" : d.mName + ": ") + "launch " + applicationId + ": "
					+ (result.getStatus().isSuccess() ? "session " + result.getSessionId()
					: "failed, " + result.getStatus().getStatusMessage()));
			return new PendingResult<ApplicationConnectionResult>(result);
		}

		/** Ends the receiver application and its media session. */
		public void stopApplication(GoogleApiClient client) {
			CastDevice d = device(client);
			if (d != null)
				synchronized (d) {
					d.mSession = null;
					d.mMedia = null;
					d.mState = MediaStatus.PLAYER_STATE_IDLE;
					d.mPlayers.clear();
				}
		}

		/** Leaves the receiver application running. */
		public void leaveApplication(GoogleApiClient client) {
		}

		/** Lets player receive the device's messages of namespace, i.e. its media status. */
		public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, RemoteMediaPlayer player)
				throws IOException {
			CastDevice d = device(client);
			if (d == null)
				throw new IOException("not connected");
			synchronized (d) {
				if (!d.mPlayers.contains(player))
					d.mPlayers.add(player);
			}
		}
	}
}
