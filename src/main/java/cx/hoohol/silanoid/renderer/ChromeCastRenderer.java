/*
 * Wraps a Cast receiver found through MediaRouter as one of the app's media renderers. It
 * translates the app's playback commands into RemoteMediaPlayer calls and translates receiver
 * status back into UPnP-style events for the attached player. The constructor takes the CastDevice
 * from the route extras and builds parallel protocol-spec and regex arrays from the device's
 * capabilities. subscribe() builds and connects a GoogleApiClient. On success, onConnected()
 * launches the receiver application, routes its media namespace to mRemotePlayer, and reports
 * STOPPED. setDataSource() then picks a matching resource and loads it. A player must be set with
 * setPlayer() before connecting, because the connection and status callbacks call
 * getPlayer().onRendererEvent() on it.
 */
package cx.hoohol.silanoid.renderer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.media.MediaRouter;
import android.view.ContextMenu;
import android.view.Menu;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import cx.hoohol.silanoid.AndrDeviceIfc;
import cx.hoohol.silanoid.AndrMediaObject;
import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.PictureUtil;
import cx.hoohol.silanoid.PlayerIfc;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.silanoid.UniversalPreference;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class ChromeCastRenderer extends Cast.Listener implements
		RendererIfc, AndrDeviceIfc,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		RemoteMediaPlayer.OnStatusUpdatedListener,
		RemoteMediaPlayer.OnMetadataUpdatedListener {

	private static final String TAG = "ChromeCastRenderer";
	/**
	 * Comma-separated protocol:network:mime:extra entries. The constructor splits them on commas,
	 * so each entry becomes one sink spec and one regex.
	 */
	private static final String AUDIO_PROTOCOL_INFO = "dlna-playcontainer:*:application/xml:*,http-get:*:audio/mpeg:*,http-get:*:audio/x-mpeg:*,http-get:*:audio/mp1:*,http-get:*:audio/ogg:*,http-get:*:audio/x-ogg:*,http-get:*:application/ogg:*,http-get:*:audio/x-aac:*,http-get:*:audio/mp4:*,http-get:*:audio/aac:*,http-get:*:audio/m4a:*,http-get:*:application/m4a:*,http-get:*:audio/x-m4a:*,http-get:*:application/x-m4a:*,http-get:*:audio/aacp:*,http-get:*:audio/x-wav:*,http-get:*:audio/wave:*,http-get:*:audio/wav:*";
	/**
	 * Regex handed to matchRes as a filter only for non-image items. Its third field matches any
	 * image mime type.
	 */
	static String[] imageFilter = {".*:image/.*"};

	private CastDevice mCastDevice;
	private GoogleApiClient mApiClient;
	private String mUUID = null;
	private String mFriendlyName;
	private PlayerIfc mPlayer;
	private SharedPreferences mPrefs;
	private SharedPreferences mUdnPrefs;
	private RemoteMediaPlayer mRemotePlayer;
	/**
	 * Last stream position in milliseconds reported to the player. A RelativeTimePosition event is
	 * sent only when the position differs from this value.
	 */
	private long mPosition;
	/**
	 * Holds a MediaStatus player-state constant. onStatusUpdated compares against it, so a
	 * TransportState event fires only on a real change.
	 */
	private int mPlayStatus;
	/**
	 * mSinkSpecs and mSinkInfo always have the same length. mSinkInfo[i] is the regex form of
	 * mSinkSpecs[i], and matchRes receives both.
	 */
	private String[] mSinkSpecs;
	private String[] mSinkInfo;
	private String mSinkProtocolInfo;
	/**
	 * Stream volume as a fraction from 0.0 to 1.0, cached from the latest receiver status.
	 */
	private double mVolume;
	/**
	 * Counts consecutive connection failures for the retry limit in onConnectionFailed. It is
	 * reset to zero in release().
	 */
	private int mConnTrials;
	private SilService mService;
	/**
	 * Indexed by the MediaStatus player-state value (unknown 0 through buffering 4) and used only
	 * for logging.
	 */
	private static String[] remoteStates = {
		"Unkown", "Idle", "Playing", "Paused", "Buffering"};

	/**
	 * Fallback values for any key missing from the per-UDN preferences. They are also handed to
	 * syncPreferences.
	 */
	protected Map<String, Object> defaultPreferences = new TreeMap<String, Object> () {{
		put("udn_mime_match", true);
		put("udn_radio_relay", false);
		put("udn_relay_all", false);
		put("udn_gapless_relay", false);
		put("udn_stop", true);
	}};

	public static MediaObject create(SilService service) {
		return create(service, null);
	}

	/**
	 * Builds the device description from the renderer and attaches the renderer as its device. The
	 * service argument is not used.
	 */
	public static MediaObject create(SilService service, ChromeCastRenderer renderer) {
	    MediaObject mo = renderer.create();
		mo.setDevice(renderer);
		return mo;
	}

	MediaObject create() {
		MediaObject mo = new MediaObject();
		mo.setTitle(getFriendlyName());
		mo.setAlbumArt(getIconURL());
		mo.setMetaData("dvc:UDN", getUDN());
		mo.setUpnpClass("object.device.mediaRenderer");
		mo.setMetaData("dvc:name", getFriendlyName());
		mo.setMetaData("dvc:modelName", mCastDevice.getModelName());
		mo.setMetaData("dvc:modelNbr", mCastDevice.getDeviceVersion());
		mo.setMetaData("dvc:ip", mCastDevice.getIpAddress().toString());
		mo.setMetaData("dvc:urlBase", "http:/" + mCastDevice.getIpAddress()
				+ ":" + mCastDevice.getServicePort());
		return mo;
	}
	/**
	 * If the route extras carry no CastDevice, the constructor returns at once and leaves every
	 * other field unset.
	 */
	public ChromeCastRenderer(SilService service, MediaRouter.RouteInfo info) {
		// Starts with a comma so it can be appended directly to the audio list.
		final String psinkInfo = ",http-get:*:video/mp4:*"
			+ (",http-get:*:video/webm:*"
			+",http-get:*:image/bmp:*"
			+",http-get:*:image/gif:*"
			+",http-get:*:image/jpeg:*"
			+",http-get:*:image/png:*,http-get:*:image/webp:*");

		mCastDevice = CastDevice.getFromBundle(info.getExtras());
		if (mCastDevice == null) return;

		mPrefs = PreferenceManager.getDefaultSharedPreferences(service);
		// The route id becomes the UDN with '/' changed to '-', because the UDN also names a
		// SharedPreferences file and such names cannot contain path separators.
		mUUID = info.getId().replace('/', '-');
		mService = service;

		Log.v(TAG, "UDN: " + getUDN());
		mUdnPrefs = mService.getSharedPreferences(getUDN(), Context.MODE_PRIVATE);

		mPlayer = null;
		mConnTrials = 0;

		Log.v(TAG, "preferences: " +
				(mUdnPrefs.getBoolean("udn_mime_match", false) ? " mime_match" :  "") +
				(mUdnPrefs.getBoolean("udn_radio_relay", false) ? " radio_relay" :  "") +
				(mUdnPrefs.getBoolean("udn_relay_all", false) ? " relay_all" :  "") +
				(mUdnPrefs.getBoolean("udn_gapless_relay", false) ? " gapless_relay" :  "") +
				" " + mUUID);
		Log.v(TAG, "capabilities: " +
				(mCastDevice.hasCapability(CastDevice.CAPABILITY_AUDIO_IN) ? " audio_in" :  "") +
				(mCastDevice.hasCapability(CastDevice.CAPABILITY_AUDIO_OUT) ? " audio_out" :  "") +
				(mCastDevice.hasCapability(CastDevice.CAPABILITY_VIDEO_IN) ? " video_in" :  "") +
				(mCastDevice.hasCapability(CastDevice.CAPABILITY_VIDEO_OUT) ? " video_out" :  "")
				);

		mSinkProtocolInfo = AUDIO_PROTOCOL_INFO;
		// Video and image formats are advertised only when the device reports video output.
		if (mCastDevice.hasCapability(CastDevice.CAPABILITY_VIDEO_OUT))
			mSinkProtocolInfo += psinkInfo;
		mSinkSpecs = mSinkProtocolInfo.split(",");
		mSinkInfo = new String[mSinkSpecs.length];
		// convert mSinkSpecs to regex in mSinkInfo:
		// '*' => '.*'
		// '+' => '\+'
		// if no ':' in string, wrap in 'http-get:*:$string:*'

		for (int i = 0; i < mSinkSpecs.length; i++) {
			// For example, "http-get:*:audio/mpeg:*" already has colons and becomes the regex
			// "http-get:.*:audio/mpeg:.*". A bare "audio/aac" would first be wrapped as
			// "http-get:*:audio/aac:*".
			String tsink = mSinkSpecs[i].toLowerCase();

			if (!tsink.contains(":"))
				tsink = String.format("http-get:*:%s:*", tsink);

			// String.replace is literal, not regex-based. The "+" is escaped here so it matches
			// literally once the string is used as a regex, as in "audio/x+y".
			tsink = tsink.replace("+", "\\+").replace(":*$", "*:*");

			// regex
			mSinkInfo[i] = tsink.replace("*", ".*");
		}

		mFriendlyName = info.getName();
		mRemotePlayer = new RemoteMediaPlayer();
		// These registrations make the remote player deliver status and metadata changes to
		// onStatusUpdated and onMetadataUpdated.
		mRemotePlayer.setOnStatusUpdatedListener(this);
		mRemotePlayer.setOnMetadataUpdatedListener(this);
		mPlayStatus = MediaStatus.PLAYER_STATE_UNKNOWN;
		// Placeholder volume until the first receiver status overwrites it.
		mVolume = 0.5;
	}

	@Override
	public boolean contextItemSelected(int item, int position) {
			switch (item)
			{
			// CTXT_INFO shows device info; CTXT_PREFS matches the preferences entry added in
			// createContextMenu.
			case Silanoid.CTXT_INFO:
				MediaObject mo = create();
				mService.infoDialog(mo);
				break;
			case Silanoid.CTXT_PREFS:
				// The preference screen is keyed by the UDN, which also names the mUdnPrefs file
				// read by getFlags() and release().
				Intent intent = new Intent(mService, UniversalPreference.class);
				intent.putExtra("cx.hoohol.silanoid.EXTRA_NAME", getUDN());
				intent.putExtra("cx.hoohol.silanoid.EXTRA_RESOURCE", getPrefResource());
				mService.getActivity().startActivity(intent);
				break;
			default:
				return false;
			}
			return true;
	}

	public int deviceType() {
		return RENDERER;
	}

	public void eventReceived(String sid, String events) {
		// TODO: implement
	}

	public String getIconURL() {
		String url = "";
		// Requests a 40x40 icon. When the device offers none, the URL stays the empty string.
		WebImage img = mCastDevice.getIcon(40, 40);
		if (img != null) {
			url = img.getUrl().toString();
		}
		return url;
	}

	protected Map<String, Object> getDefaultPreferences() {
		return defaultPreferences;
	}

	/* Return matching flags, built from the udn preferences */
	int getFlags() {
		// Each flag is read from the per-UDN preferences, falling back to defaultPreferences. With
		// only the defaults, just MIME_MATCH is set, and the log prints it in binary.
		int flags =
				(mUdnPrefs.getBoolean("udn_gapless_relay", (Boolean)defaultPreferences.get("udn_gapless_relay")) ? AndrMediaObject.GAPLESS_RELAY : 0)
				|(mUdnPrefs.getBoolean("udn_mime_match",   (Boolean)defaultPreferences.get("udn_mime_match"))   ? AndrMediaObject.MIME_MATCH : 0)
				|(mUdnPrefs.getBoolean("udn_radio_relay",  (Boolean)defaultPreferences.get("udn_radio_relay"))  ? AndrMediaObject.RADIO_RELAY : 0)
				|(mUdnPrefs.getBoolean("udn_relay_all",    (Boolean)defaultPreferences.get("udn_relay_all"))    ? AndrMediaObject.RELAY : 0);
		Log.v(TAG, "matching flags: " + Integer.toString(flags,2));
		return flags;
	}

	@Override
	public String getFriendlyName() {
		return mFriendlyName;
	}

	@Override
	public long getProperties() {
		// Pausing is the only property this renderer advertises.
		return PAUSEABLE;
	}

	public String getUDN() {
		return mUUID;
	}

	public boolean getVisible() {
		return true;
	}

	public boolean hasAction(String action) {
		// TODO: implement
		return false;
	}

	/**
	 * Acts only while connected. The udn_stop preference (default true) chooses between stopping
	 * the receiver application and merely leaving it running. Clearing mConnTrials gives a later
	 * subscribe() the full retry budget.
	 */
	public void release() {
		Log.v(TAG, "release");
		if (mApiClient != null && mApiClient.isConnected()) {
			boolean stop = mUdnPrefs.getBoolean("udn_stop",
					(Boolean)defaultPreferences.get("udn_stop"));
			if (stop) {
				Log.v(TAG, "stop application");
				Cast.CastApi.stopApplication(mApiClient);
			} else {
				Log.v(TAG, "leave application");
				Cast.CastApi.leaveApplication(mApiClient);
			}
			mApiClient.disconnect();
			mApiClient = null;
			mConnTrials = 0;
		}
		return;
	}

	public void subscribe() {
		// Cast callbacks go to this object as Cast.Listener. Connection results go to onConnected
		// or onConnectionFailed.
		Cast.CastOptions.Builder apiOptionsBuilder =
				Cast.CastOptions.builder(mCastDevice, this);
		try {
			mApiClient = new GoogleApiClient.Builder(mService)
				.addApi(Cast.API, apiOptionsBuilder.build())
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();

			Log.v(TAG, "connect");
			mApiClient.connect();
		} catch (IllegalStateException e) {
			Log.w(TAG, "Exception while connecting CAST API client", e);
			// A build or connect failure resets the renderer through unsubscribe, which releases
			// only if a connected client exists.
			unsubscribe();
		}
	}

	/**
	 * After releasing the connection, this drops the player and resets the play status to unknown,
	 * so the next status must be reported afresh.
	 */
	public void unsubscribe() {
		release();
		mPlayStatus = MediaStatus.PLAYER_STATE_UNKNOWN;
		mPlayer = null;
	}

	/**
	 * Returns flat pairs of menu item id and title string resource. createContextMenu(int,
	 * ContextMenu) reads them two at a time.
	 */
	public Vector<Integer> createContextMenu() {
		Vector<Integer> menu = new Vector<Integer> ();
		menu.add(Silanoid.CTXT_PREFS);
		menu.add(R.string.preferences);
		return menu;
	}

	/**
	 * Returns nothing directly. The status request makes onStatusUpdated send a
	 * RelativeTimePosition event if the position changed. The full argument is not used.
	 */
	public void getCurrentPosition(boolean full) {
		if (mApiClient != null && mApiClient.isConnected()) {
			mRemotePlayer.requestStatus(mApiClient);
		}
	}

	PlayerIfc getPlayer() {
		return mPlayer;
	}

	public int getRemoteVolume() {
		// Scales the cached fraction to percent and truncates it, so 0.5 gives 50.
		return (int) (mVolume * 100);
	}

	public boolean isPlaying() {
		return mPlayStatus == MediaStatus.PLAYER_STATE_PLAYING;
	}

	public boolean isRecordable() {
		return false;
	}

	public boolean isSeekable() {
		return true;
	}

	public void pauseCmd() {
		mRemotePlayer.pause(mApiClient);
	}

	public void playCmd() {
		// Play is skipped while the receiver is already playing. unpauseCmd sends it
		// unconditionally.
		if (!isPlaying())
			mRemotePlayer.play(mApiClient);
	}

	public void seekTo(Long pos) {
		Log.v(TAG, "seekTo " + pos);
		mRemotePlayer.seek(mApiClient, pos);
	}

	public void unpauseCmd() {
		mRemotePlayer.play(mApiClient);
	}

	/**
	 * Returns true when no usable resource was found and the user was shown a toast. It returns
	 * false after a load attempt, including one that threw.
	 */
	public boolean setDataSource(MediaObject item, boolean play_now) {
		if (!(mApiClient.isConnected())) {
			Log.v(TAG, "reconnect");
			mApiClient.reconnect();
		}

		byte[] loopBytes = {127,0,0,1};
		// Images are reordered by PictureUtil.sortLarge before matching.
		if (item.isImage())
			PictureUtil.sortLarge(item);

		int flags = getFlags();
		Set<String> unsupported = new TreeSet<String> ();
		InetAddress loopAddr = null;
		try {
			loopAddr = InetAddress.getByAddress(loopBytes);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		// matchRes chooses a resource using the sink regexes, the flags from getFlags(), the image
		// filter for non-images, and the loopback address. It records formats it could not use in
		// unsupported.
		String res = AndrMediaObject.matchRes(item, mSinkInfo, mSinkSpecs,
				item.isImage() ? null : imageFilter, unsupported, flags, loopAddr);
		// An empty result shows one of two messages. If some formats were rejected, the toast
		// lists them space-separated, e.g. " audio/flac video/x-matroska". Otherwise a "no
		// resource" message is shown.
		if (res.equals("")) {
			if (unsupported.size() != 0) {
				String msg = "";
				for (String f: unsupported)
					msg += " " + f;
				mService.error_toast(R.string.noformat_msg1, msg, true);
				return true;
			} else {
				mService.error_toast(R.string.noresource_msg);
				return true;
			}
		}

		int mediaType;
		// The first matching test decides the type, so an item that reports both image and audio
		// is treated as a photo.
		if (item.isImage())
			mediaType = MediaMetadata.MEDIA_TYPE_PHOTO;
		else if (item.isAudio())
			mediaType = MediaMetadata.MEDIA_TYPE_MUSIC_TRACK;
		else if (item.isVideo())
			mediaType = MediaMetadata.MEDIA_TYPE_MOVIE;
		else
			mediaType = MediaMetadata.MEDIA_TYPE_GENERIC;
		MediaMetadata mediaMetadata = new MediaMetadata(mediaType);
		mediaMetadata.putString(MediaMetadata.KEY_TITLE, item.getTitle());
		String cover = PictureUtil.getAlbumArtURI(item, 2);
		// Cover art, album and artist are added only when non-empty. This keeps blank fields out
		// of the receiver's metadata.
		if (!cover.equals(""))
			mediaMetadata.addImage(new WebImage(Uri.parse(cover)));
		if (!item.getAlbum().equals(""))
			mediaMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, item.getAlbum());
		if (!item.getArtist().equals(""))
			mediaMetadata.putString(MediaMetadata.KEY_ARTIST, item.getArtist());

		Log.v(TAG, "setDataSource "+item.getTitle());
		Log.v(TAG, "URL: "+res);
		Log.v(TAG, "Mime: "+item.getMime());

		MediaInfo mediaInfo = new MediaInfo.Builder(item.getRes())
				.setContentType(item.getMime())
				.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
				.setMetadata(mediaMetadata)
				.build();
		try {
			// Loads with autoplay. The callback requests status whether or not the load succeeded,
			// so onStatusUpdated refreshes the transport state either way.
			mRemotePlayer.load(mApiClient, mediaInfo, true)
			.setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
				@Override
				public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {

					mRemotePlayer.requestStatus(mApiClient);
					if (mediaChannelResult.getStatus().isSuccess()) {
						Log.d(TAG, "Media loaded successfully");
					} else {
						Log.d(TAG, " Media loaded failed: "
								+mediaChannelResult.getStatus().getStatusMessage()+
								" (" +mediaChannelResult.getStatus().getStatusCode() + ")");
					}
				}
			});
		} catch (IllegalStateException e) {
			Log.e(TAG, "Problem occurred with media during loading", e);
		} catch (Exception e) {
			Log.e(TAG, "Problem opening media during loading", e);
		}

		return false;
	}

	public boolean setNextDataSource(MediaObject obj) {
		// Always returns false, so no follow-on item is queued for gapless playback.
		return false;
	}

	public void setPlayer(PlayerIfc player) {
		mPlayer = player;
	}

	public void setRemoteVolume(Integer vol) {
		// Percent becomes the fraction the receiver expects: 75 becomes 0.75.
		double volume = (double)vol / 100.0;
		Log.v(TAG, "setRemoteVolume: " + volume);
		mRemotePlayer.setStreamVolume(mApiClient, volume);
	}

	public void startPlaying(MediaObject obj) {
		//TODO: implement
	}

	public void stopCmd() {
		mRemotePlayer.stop(mApiClient);
	}

	public void eraseNext() {
		// no implementation
	}

	@Override
	public void createContextMenu(int position, ContextMenu menu) {
		Vector<Integer> tmp = createContextMenu();
		// Steps by two across the id/title pairs from createContextMenu().
		for (int i = 0; i < tmp.size(); i += 2)
			menu.add(Menu.NONE, tmp.get(i), Menu.NONE, tmp.get(i + 1));
	}

    //--------------------------------------------------------------------------
    //(callbacks from google play services)
    @Override
    public void onConnected(Bundle connectionHint) {
    	// Logs true when mApiClient is null.
    	Log.v(TAG, "on connected: mApiClient: " + (mApiClient == null));
        try {
            // On success, this registers the media namespace, requests status, marks the state
            // idle and reports STOPPED to the player. Failures are only logged.
            Cast.CastApi.launchApplication(mApiClient, "CC1AD845")
            .setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
            	@Override
            	public void onResult(Cast.ApplicationConnectionResult result) {
            		Status status = result.getStatus();
            			if (status.isSuccess()) {
            				ApplicationMetadata appMetadata = result.getApplicationMetadata();
            				String sessionId = result.getSessionId();
            				String applicationStatus = result.getApplicationStatus();
            				boolean wasLaunched = result.getWasLaunched();
            				Log.v(TAG, "sessionId: " + sessionId +
            				" status: " + applicationStatus +" launched: " + wasLaunched);
            				Log.v(TAG, "AppMeta name: " + appMetadata.getName() +
            				" id: " + appMetadata.getApplicationId());

            				Log.v(TAG, "Namespace: " + mRemotePlayer.getNamespace());
            				// Let the RemoteMediaPlayer receive the messages of its namespace
            				try {
    					        // Without this registration the remote player receives no
    					        // media-channel messages, so its status and metadata listeners
    					        // would not fire.
    					        Cast.CastApi.setMessageReceivedCallbacks(
	    					        mApiClient,
	    					        mRemotePlayer.getNamespace(),
	    					        mRemotePlayer);
            				} catch (IOException e) {
            					Log.e(TAG, "Exception while creating media channel", e);
            				}
            				mRemotePlayer.requestStatus(mApiClient)
            				    .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                                @Override
                                public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                                    if (!result.getStatus().isSuccess()) {
                                        Log.e(TAG, "Failed to request status.");
                                    }
                                }
                            });

                            // Setting IDLE before reporting STOPPED means a later idle status is
                            // not reported a second time.
                            mPlayStatus = MediaStatus.PLAYER_STATE_IDLE;
                            getPlayer().onRendererEvent(ChromeCastRenderer.this,
                                    "TransportState", "STOPPED");

            			}
            			else Log.v(TAG, "connection failed");
            		}
            	}
            );

        } catch (Exception e) {
            Log.e(TAG, "Failed to launch application", e);
        }
    }

    @Override
	public void onConnectionSuspended(int cause) {
    	Log.v(TAG, "onConnection suspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Failures 1 through 4 each block the calling thread for 200 ms and retry connect(). The
		// fifth failure stops retrying and shows an error toast.
		mConnTrials++;
		Log.v(TAG, "failed trial " + mConnTrials);
		if (mConnTrials < 5) {
			SystemClock.sleep(200);
			mApiClient.connect();
		}
		else {
			mService.error_toast("Error: Chromecast connection failed\n" + connectionResult.toString());
			Log.v(TAG, "onConnection failed: " + connectionResult.getErrorCode() + " " +
			connectionResult.toString());
		}
	}
    //--------------------------------------------------------------------------
    // (callbacks from mRemotePlayer)

    @Override
    public void onMetadataUpdated() {
    	Log.v(TAG, "onMetadataUpdated");
        // Metadata updates are only logged and do not change any renderer state.
        MediaInfo mediaInfo = mRemotePlayer.getMediaInfo();
        if (mediaInfo == null) {
            Log.v(TAG, "no media info");
            return;
        }

        MediaMetadata metadata = mediaInfo.getMetadata();
        Log.v(TAG, "Metadata: " + metadata );
    }

    @Override
    public void onStatusUpdated() {
    	Log.v(TAG, "onStatusUpdated");
    	try {
	        MediaStatus mediaStatus = mRemotePlayer.getMediaStatus();
	        if (mediaStatus == null)
	            return;
	        // Cached so getRemoteVolume reflects the receiver's volume without another request.
	        mVolume = mediaStatus.getStreamVolume();
	        long pos = mediaStatus.getStreamPosition();
	        if (pos != mPosition) {
	        	mPosition = pos;
	        	// UpnpUtil.ms2upnp converts the millisecond position into the UPnP time string
	        	// sent as RelativeTimePosition.
	        	getPlayer().onRendererEvent(this, "RelativeTimePosition", UpnpUtil.ms2upnp(pos));
	        }
	        int status = mediaStatus.getPlayerState();
	        Log.v(TAG, "player state: " + remoteStates[status]);
	        if (mPlayStatus != status) {
	            mPlayStatus = status;
	            String transportState;
	            // Maps receiver states onto UPnP transport states. Buffering is reported as
	            // TRANSITIONING, idle as STOPPED, and any other value as UNDEFINED.
	            switch (status) {
	                case MediaStatus.PLAYER_STATE_BUFFERING:
	                	transportState = "TRANSITIONING";
	                	break;
	                case MediaStatus.PLAYER_STATE_PAUSED:
	                	transportState = "PAUSED_PLAYBACK";
	                	break;
	                case MediaStatus.PLAYER_STATE_PLAYING:
	                	transportState = "PLAYING";
	                	break;
	                case MediaStatus.PLAYER_STATE_IDLE:
	                	transportState = "STOPPED";
	                	break;
	                default:
	                	transportState = "UNDEFINED";
	                	break;
	            }
	            Log.v(TAG, "status change to " + transportState);
	            getPlayer().onRendererEvent(this, "TransportState", transportState);
	        }
	    } catch (Exception e) {
	        // Any exception inside the status handling is logged here and not passed back to the
	        // remote player.
	        Log.e(TAG, e.getMessage());
	    }
    }


	@Override
	public boolean getProperty(String propertyName) {
		// Reports false for every property name.
		return false;
	}

	/**
	 * Copy preferences from UniversalPreference to SharedPreferences
	 */
	@Override
	public void syncUdnPrefs() {
		// Keys absent from the source are filled from getDefaultPreferences().
		UniversalPreference.syncPreferences(mPrefs, mUdnPrefs, getDefaultPreferences());
	}
	@Override
	public int getPrefResource() {
		// This XML resource is also passed as EXTRA_RESOURCE when the preferences item is chosen
		// in contextItemSelected.
		return R.xml.chromecastprefs;
	}
}
