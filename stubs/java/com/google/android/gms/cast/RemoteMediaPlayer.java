// Stand-in for Google Play services' Cast API (com.google.android.gms.cast, served by no registry here) and for
// the Cast device, written from its callers ChromeCastCtrl and ChromeCastRenderer: only the members they use.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.function.Predicate;

/** Sends media commands to the connected device; its status comes back on the main looper. */
public class RemoteMediaPlayer {
	private static final String TAG = "CastDevice";
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnStatusUpdatedListener mStatusListener;
	private OnMetadataUpdatedListener mMetadataListener;
	private MediaStatus mStatus;

	public interface OnStatusUpdatedListener {
		void onStatusUpdated();
	}

	public interface OnMetadataUpdatedListener {
		void onMetadataUpdated();
	}

	public interface MediaChannelResult {
		Status getStatus();
	}

	public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
		mStatusListener = listener;
	}

	public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
		mMetadataListener = listener;
	}

	public String getNamespace() {
		return "urn:x-cast:com.google.cast.media";
	}

	public MediaStatus getMediaStatus() {
		return mStatus;
	}

	public MediaInfo getMediaInfo() {
		return mStatus == null ? null : mStatus.mMedia;
	}

	public PendingResult<MediaChannelResult> load(GoogleApiClient client, final MediaInfo info, final boolean autoplay) {
		return send(client, "load " + info, d -> d.load(info, autoplay));
	}

	public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
		return send(client, "play", d -> d.move(MediaStatus.PLAYER_STATE_PLAYING, -1));
	}

	public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
		return send(client, "pause", d -> d.move(MediaStatus.PLAYER_STATE_PAUSED, -1));
	}

	public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
		return send(client, "stop", d -> d.move(MediaStatus.PLAYER_STATE_IDLE, 0));
	}

	public PendingResult<MediaChannelResult> seek(GoogleApiClient client, final long position) {
		return send(client, "seek " + position, d -> d.move(d.mState, position));
	}

	public PendingResult<MediaChannelResult> setStreamVolume(GoogleApiClient client, final double volume) {
		return send(client, "volume " + volume, d -> {
			// Out-of-range volumes are clamped to 0.0–1.0 here, whereas the library's
			// setStreamVolume throws IllegalArgumentException for a volume outside that range.
			d.mVolume = Math.max(0.0, Math.min(1.0, volume));
			return true;
		});
	}

	public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
		return send(client, "status", d -> true);
	}

	/** Runs command on the device that client is connected to, which then reports its status. */
	private PendingResult<MediaChannelResult> send(GoogleApiClient client, String what,
			Predicate<CastDevice> command) {
		// The command runs at once on the calling thread, and its status is fixed before this
		// returns; the library instead sends a message to the receiver and completes the
		// PendingResult when the receiver answers.
		CastDevice d = Cast.device(client);
		final Status status;
		if (d == null)
			status = new Status(7, "not connected");
		else synchronized (d) {
			if (d.mSession == null)
				status = new Status(2001, "no receiver application running");
			else if (!command.test(d))
				status = new Status(2001, "no media session");
			else {
				status = new Status(0, null);
				d.report();
			}
		}
		Log.i(TAG, (d == null ? "" : d.mName + ": ") + what
				+ (status.isSuccess() ? "" : ": failed, " + status.getStatusMessage()));
		return new PendingResult<MediaChannelResult>(() -> status);
	}

	void statusReceived(final MediaStatus status) {
		mHandler.post(new Runnable() {
			public void run() {
				boolean newMedia = mStatus == null || mStatus.mMedia != status.mMedia;
				mStatus = status;
				if (newMedia && mMetadataListener != null)
					mMetadataListener.onMetadataUpdated();
				if (mStatusListener != null)
					mStatusListener.onStatusUpdated();
			}
		});
	}
}
