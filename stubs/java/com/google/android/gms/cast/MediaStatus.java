// Stand-in for Google Play services' Cast API (com.google.android.gms.cast, served by no registry here) and for
// the Cast device, written from its callers ChromeCastCtrl and ChromeCastRenderer: only the members they use.
package com.google.android.gms.cast;

/** The state of a Cast device's media session when it sent its status. */
public final class MediaStatus {
	public static final int PLAYER_STATE_UNKNOWN = 0;
	public static final int PLAYER_STATE_IDLE = 1;
	public static final int PLAYER_STATE_PLAYING = 2;
	public static final int PLAYER_STATE_PAUSED = 3;
	public static final int PLAYER_STATE_BUFFERING = 4;

	private final int mState;
	private final long mPosition;
	private final double mVolume;
	final MediaInfo mMedia;

	MediaStatus(int state, long position, double volume, MediaInfo media) {
		mState = state;
		mPosition = position;
		mVolume = volume;
		mMedia = media;
	}

	public int getPlayerState() {
		return mState;
	}

	/** The position in ms. */
	public long getStreamPosition() {
		return mPosition;
	}

	/** The volume, 0.0 to 1.0. */
	public double getStreamVolume() {
		return mVolume;
	}
}
