// Stand-in for Google Play services' Cast API (com.google.android.gms.cast, served by no registry here) and for
// the Cast device, written from its callers ChromeCastCtrl and ChromeCastRenderer: only the members they use.
// A stand-in device lives in this process and plays nothing: it keeps what the calls tell it (receiver
// application, loaded media, player state, position that advances while playing, volume) and reports its
// media status to the RemoteMediaPlayers registered with it. It is on the network while the MediaRouter
// stand-in offers its route. It runs one receiver application, the default media receiver.
package com.google.android.gms.cast;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.common.images.WebImage;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class CastDevice implements Serializable {
	public static final int CAPABILITY_VIDEO_OUT = 1;
	public static final int CAPABILITY_VIDEO_IN = 2;
	public static final int CAPABILITY_AUDIO_OUT = 4;
	public static final int CAPABILITY_AUDIO_IN = 8;
	static final String RECEIVER_ID = "CC1AD845";
	static final String RECEIVER_NAME = "Default Media Receiver";
	private static final String EXTRA = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

	final String mName;
	// The device's state, guarded by this.
	transient String mSession;
	transient MediaInfo mMedia;
	transient int mState = MediaStatus.PLAYER_STATE_IDLE;
	transient long mPosition;
	transient long mSince;
	transient double mVolume = 1.0;
	transient List<RemoteMediaPlayer> mPlayers = new ArrayList<>();

	/** A stand-in device with this friendly name; the MediaRouter stand-in makes it. */
	public CastDevice(String name) {
		mName = name;
	}

	public static CastDevice getFromBundle(Bundle extras) {
		return extras == null ? null : (CastDevice) extras.getSerializable(EXTRA);
	}

	public void putInBundle(Bundle extras) {
		extras.putSerializable(EXTRA, this);
	}

	public String getModelName() {
		return "Cast stand-in";
	}

	public String getDeviceVersion() {
		return "1";
	}

	public InetAddress getIpAddress() {
		try {
			return InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getServicePort() {
		return 8009;
	}

	public boolean hasCapability(int capability) {
		return (capability & (CAPABILITY_AUDIO_OUT | CAPABILITY_VIDEO_OUT)) == capability;
	}

	/** The device offers no icon. */
	public WebImage getIcon(int width, int height) {
		return null;
	}

	boolean present() {
		for (MediaRouter.RouteInfo route : MediaRouter.getInstance(null).getRoutes())
			if (getFromBundle(route.getExtras()) == this)
				return true;
		return false;
	}

	long position() {
		return mState == MediaStatus.PLAYER_STATE_PLAYING
				? mPosition + SystemClock.elapsedRealtime() - mSince : mPosition;
	}

	/** Loads media and starts it paused or playing. */
	boolean load(MediaInfo media, boolean autoplay) {
		mMedia = media;
		mState = MediaStatus.PLAYER_STATE_PAUSED;
		return move(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, 0);
	}

	/** Puts the media session into state at position (-1: where it is); false when there is none. */
	boolean move(int state, long position) {
		if (mMedia == null || mState == MediaStatus.PLAYER_STATE_IDLE)
			return false;
		mPosition = position < 0 ? position() : position;
		mSince = SystemClock.elapsedRealtime();
		mState = state;
		return true;
	}

	/** Sends the media status to the registered players; without media there is no status. */
	void report() {
		if (mMedia == null)
			return;
		MediaStatus status = new MediaStatus(mState, position(), mVolume, mMedia);
		for (RemoteMediaPlayer player : mPlayers)
			player.statusReceived(status);
	}
}
