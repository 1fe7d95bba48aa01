/*
 * Wraps a UPnP media renderer in a controller that sends AVTransport, RenderingControl and
 * ConnectionManager actions and turns their replies and evented state changes into player
 * callbacks. A subscription sets up eventing and a timed check for the first TransportState.
 * Incoming values pass through changeState, which stores them in mState and forwards selected ones
 * to the attached PlayerIfc. setDataSource and setNextDataSource match a media object's resources
 * against the sink protocol list fetched once by getProtocolInfo and cached. Volume is mapped
 * between a 0–100 scale and the renderer's allowed range, which getRemoteVolume caches and
 * setRemoteVolume reuses.
 */
package cx.hoohol.silanoid.renderer;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;

import cx.hoohol.silanoid.AndrDeviceIfc;
import cx.hoohol.silanoid.AndrMediaObject;
import cx.hoohol.silanoid.CyberCtrlPoint;
import cx.hoohol.silanoid.CyberDevice;
import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.silanoid.MediaType;
import cx.hoohol.silanoid.PictureUtil;
import cx.hoohol.silanoid.Player;
import cx.hoohol.silanoid.PlayerIfc;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.silanoid.UniversalPreference;
import cx.hoohol.silanoid.server.LocalMediaServer;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Apply;
import cx.hoohol.util.Log;
import cx.hoohol.util.Util;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.StateVariable;
import org.cybergarage.upnp.UPnPStatus;
import org.cybergarage.xml.Node;

public class CyberRenderer extends CyberDevice implements RendererIfc, AndrDeviceIfc
{
	private static final String TAG = "CyberRenderer";

	/**
	 * The retry loops below make ACTION_RETRIES + 1 attempts: with 2, the post-decrement test
	 * passes for 2, 1 and 0, giving three tries.
	 */
	private static final int ACTION_RETRIES = 2;

	private static final String REL_TIME = "REL_TIME";
	/**
	 * Transport states that changeState withholds from the player, except when they are the first
	 * value ever recorded.
	 */
	private static final Set<String> stateFilter = new TreeSet<String>() {
		{
			add("TRANSITIONING");
			add("NO_MEDIA_PRESENT");
		}};

	private boolean mEventing;
	/**
	 * Lazy caches: -1 means not yet checked, 0 means unsupported, and a positive value means
	 * supported. A seekable value starts at 3, so seekTo can count failures down to 0.
	 */
	private int mRecordable;
	private int mSeekable;
	/**
	 * Resume position in milliseconds set by startPlaying; changeState applies it once PLAYING is
	 * reported, then clears it.
	 */
	private long mSeekTo;
	/**
	 * Sent as InstanceID with every action; it stays "0".
	 */
	private String mConnectionID;

	/**
	 * Parallel arrays filled by getProtocolInfo: mSinkSpecs holds the raw sink entries, and
	 * mSinkInfo holds regex forms at the same indices.
	 */
	private String[] mSinkInfo, mSinkSpecs;

	/**
	 * Allowed volume ranges; getRemoteVolume refreshes them from the device and setRemoteVolume
	 * uses them to scale. Until then they stay at 0..100.
	 */
	private int mVolMin, mVolMax;
	private int mVolDBMin, mVolDBMax;

	protected SilService mService;

	private static final String[] SUPPORTED_SERVICES = {
		"urn:schemas-upnp-org:service:ConnectionManager",
		"urn:schemas-upnp-org:service:RenderingControl",
		"urn:schemas-upnp-org:service:AVTransport",
		"urn:schemas-upnp-org:service:ContentDirectory",
	};
	private static final String[] SUBSCRIBER_SERVICES = {
		"urn:schemas-upnp-org:service:AVTransport",
		"urn:schemas-upnp-org:service:RenderingControl",
	};
	
	/**
	 * The per-device preferences file is named after the UDN, so renames and udn_* settings are
	 * kept separately for each renderer.
	 */
	public CyberRenderer(SilService service, Device device) {
		super(service, device, (CyberCtrlPoint)service.getUpnpCtrl());
		mConnectionID = "0";
		mEventing = true;
		mRecordable = -1;
		mSeekable = -1;
		mSeekTo = 0;
		mSinkInfo = null;
		mSinkSpecs = null;
		mVolMin = 0;
		mVolMax = 100;
		mVolDBMin = 0;
		mVolDBMax = 100;

		mService = service;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mService);
		Log.v(TAG, "UDN: " + getUDN());
		mUdnPrefs = mService.getSharedPreferences(getUDN(), Context.MODE_PRIVATE);
		mPlayer = null;
		mGetCurrentPosition = new Semaphore(1);
		pruneServices(SUPPORTED_SERVICES);
		mSeekable = -1;

		// Renderers from this manufacturer are flagged sequential.
		if (mDevice.getManufacturer().contains("Microsoft"))
			mSequential = true;

		// NEARGAPLESS, PAUSEABLE and PLAYCONTAINER in mProperties record SetNextAVTransportURI,
		// Pause and playcontainer support.
		mProperties |= getAction("SetNextAVTransportURI") != null ? NEARGAPLESS : 0L;
		mProperties |= getAction("Pause") != null ? PAUSEABLE : 0L;
		mProperties |= getDlnaCapabilities().contains("playcontainer") ? PLAYCONTAINER : 0L;

		// An empty string means no rename, which keeps the device's own friendly name.
		String rename = mUdnPrefs.getString("udn_device_rename", "");
		if (!rename.equals(""))
			setFriendlyName(rename);
	}

	/**
	 * Builds a browsable entry for the renderer, using its UDN as id and its icon as album art,
	 * for lists and the info dialog.
	 */
	public static MediaObject create(CyberRenderer device)
	{
		MediaObject mo = new MediaObject();
		mo.setDevice(device);
		mo.setTitle(device.getFriendlyName());
		mo.setId(device.getUDN());
		mo.setAlbumArt(device.getIconURL());
		mo.setUpnpClass("object.device.mediaRenderer");
		return mo;
	}

	/**
	 * Returns true only for the menu ids handled here, so the caller can fall back for the rest.
	 */
	public boolean contextItemSelected(int item, int position) {
		boolean handled = false;

		switch (item) {
		case Silanoid.CTXT_PRESENT:
			Apply.apply(mService.getActivity(), "view", new Object[] { getPresentationURL() });
			handled = true;
			break;
		case Silanoid.CTXT_INFO:
			MediaObject mo = create(this);
			setDeviceInfo(mo.getMetaData());
			mService.infoDialog(mo);
			handled = true;
			break;
		case Silanoid.CTXT_PUSH_PLS:
			Apply.background(this, "pushPlaylist");
			handled = true;
			break;
		case Silanoid.CTXT_PULL_PLS:
			Apply.background(this, "pullPlaylist");
			handled = true;
			break;
		case Silanoid.CTXT_PRESET:
			Apply.background(this, "selectPreset");
			handled = true;
			break;
		case Silanoid.CTXT_POWER:
			Apply.background(this, "powerCmd");
			handled = true;
			break;
		case Silanoid.CTXT_PASS:
			// Before control is handed over, tight control is turned off and the renderer is
			// detached from the service if it is the current one, so the local player stops
			// driving it.
			Apply.apply(getPlayer(), "setTightControl", false);
			if (mService.getRenderer() == this)
				mService.setRenderer(null, false, false);
			Apply.background(this, "passControl");
			handled = true;
			break;
		case Silanoid.CTXT_CTRL:
			Intent i = new Intent(mService, CyberRendererCtrl.class);
			i.putExtra("cx.hoohol.silanoid.EXTRA_RENDERER", getUDN());
			mService.getActivity().startActivity(i);
			handled = true;
			break;
		case Silanoid.CTXT_PREFS:
			Intent j = new Intent(mService, UniversalPreference.class);
			j.putExtra("cx.hoohol.silanoid.EXTRA_NAME", getUDN());
			j.putExtra("cx.hoohol.silanoid.EXTRA_RESOURCE", getPrefResource());
			mService.getActivity().startActivity(j);
			handled = true;
			break;
		}

		return handled;
	}

	/**
	 * The vector holds flat pairs of a menu id followed by its string resource; the overload below
	 * reads it two entries at a time. Push, pass and pull need an attached player; pass, pull and
	 * power also need the renderer's X_Cx actions.
	 */
	public Vector<Integer> createContextMenu() {
		Vector<Integer> menu = new Vector<Integer>();

		if (!getPresentationURL().equals("")) {
			menu.add(Silanoid.CTXT_PRESENT);
			menu.add(R.string.presentation);
		}
		menu.add(Silanoid.CTXT_PRESET);
		menu.add(R.string.preset);

		menu.add(Silanoid.CTXT_CTRL);
		menu.add(R.string.settings);

		menu.add(Silanoid.CTXT_PREFS);
		menu.add(R.string.preferences);

		if (getPlayer() != null && hasPlaylist()) {
			menu.add(Silanoid.CTXT_PUSH_PLS);
			menu.add(R.string.push_playlist);
		}

		if (getPlayer() != null && hasAction("X_Cx_SetAVPlaylist")) {
			menu.add(Silanoid.CTXT_PASS);
			menu.add(R.string.pass_ctrl);

			menu.add(Silanoid.CTXT_PULL_PLS);
			menu.add(R.string.pull_playlist);
		}

		if (hasAction("X_Cx_PowerOff")) {
			menu.add(Silanoid.CTXT_POWER);
			menu.add(R.string.power);
		}

		return menu;
	}

	public void createContextMenu(int position, ContextMenu menu)
	{
		Vector<Integer> tmp = createContextMenu();
		for (int i = 0; i < tmp.size(); i += 2)
		    menu.add(Menu.NONE, tmp.get(i), Menu.NONE, tmp.get(i + 1));
	}

	private PlayerIfc mPlayer;
	public void setPlayer(PlayerIfc player) { mPlayer = player; }
	PlayerIfc getPlayer() { return mPlayer; }

	public int deviceType() { return RENDERER; }
	/**
	 * Only udn_guess_track_end is recognised; any other property yields false.
	 */
	public boolean getProperty(String property)
	{
	    return property.equals("udn_guess_track_end") ?
		mUdnPrefs.getBoolean("udn_guess_track_end",
				     (Boolean) defaultPreferences.get("udn_guess_track_end")) :
		false;
	}

	public boolean getVisible() { return true; }

	/**
	 * Non-image objects pass this pattern to matchRes as the filter argument; image objects pass
	 * null.
	 */
	static String[] imageFilter = { ".*:image/.*" };

	/* prefs */
	protected Map<String, Object> defaultPreferences = new TreeMap<String, Object>()
	{{
		put("udn_default_type", Boolean.FALSE);
		put("udn_device_rename", "");
		put("udn_extended_tags", Boolean.TRUE);
		put("udn_gapless_relay", Boolean.FALSE);
		put("udn_guess_track_end", Boolean.FALSE);
		put("udn_mime_match", Boolean.TRUE);
		put("udn_radio_relay", Boolean.FALSE);
		put("udn_ssl_relay", Boolean.FALSE);
		put("udn_relay_all", Boolean.FALSE);
		put("udn_renderer_protocol", Boolean.TRUE);
		put("udn_stop", Boolean.TRUE);
	}};

	protected Map<String, Object> getDefaultPreferences() { return defaultPreferences; }

	public void release() { Log.v(TAG, "release"); unsubscribe(); }

	/**
	 * Reads the last evented or polled TransportState; null, meaning nothing received yet, counts
	 * as not playing.
	 */
	public boolean isPlaying() {
		String state = getStateValue("TransportState");
		return state == null ? false : state.equals("PLAYING");
	}

	public boolean isRecordable() {
		if (mRecordable < 0)
			mRecordable = mDevice.getAction("Record") != null ? 1 : 0;

		return mRecordable > 0;
	}

	/**
	 * The overrideseek preference forces seeking on. Otherwise seeking needs a SeekMode variable
	 * whose allowed list contains REL_TIME; any lookup exception counts as not seekable.
	 */
	public boolean isSeekable() {
		if (mSeekable >= 0)
			return mSeekable > 0;
		if (mPrefs.getBoolean("overrideseek", false)) {
			mSeekable = 3;
			return true;
		}
		try {
			StateVariable seekMode = mDevice.getStateVariable("A_ARG_TYPE_SeekMode");
			if (seekMode == null)
				mSeekable = 0;
			else
				mSeekable = seekMode.getAllowedValueList().isAllowed(REL_TIME) ? 3 : 0;
		} catch (Exception e) {
			mSeekable = 0;
		}
		return mSeekable > 0;
	}

	/**
	 * Values equal to the stored one are ignored. Volume events for a channel other than Master or
	 * blank are dropped before storing, so per-channel values never replace the master value.
	 */
	protected void changeState(String var, String val, Node sv)
	{
		String val0 = getStateValue(var);
		if (val.equals(val0))
			return;
		Log.v(TAG, "ev var " + var + ": '" + val0 + "'");
		Log.v(TAG, "ev =>  " + var + ": '" + val + "'");
		if (var.startsWith("Volume") && sv != null) {
			String channel = sv.getAttributeValue("channel");
			if (!channel.equals("Master") && !channel.equals(""))
				return;
		}

		synchronized (mState) {
			mState.put(var, val);
		}

		PlayerIfc player = getPlayer();
		if (player == null)
			return;
		// CurrentTrackURI is forwarded under the AVTransportURI name, and only when a previous
		// value exists and the new one is non-empty.
		if (var.equals("AVTransportURI") || var.equals("CurrentTrackURI")) {
			if (val0 != null && !val.equals(""))
				player.onRendererEvent(this, "AVTransportURI", val);
		} else if (var.equals("TransportState")) {
			if (val0 != null && stateFilter.contains(val))
				return;
			// A resume point recorded by startPlaying is applied here, because seeking is only
			// issued after playback has actually started.
			if (mSeekTo != 0 && val.equals("PLAYING")) {
				seekTo(mSeekTo);
				mSeekTo = 0;
			}
			player.onRendererEvent(this, var, val);
		} else if (var.equals("CurrentTrack") ||
			   var.equals("CurrentTrackDuration") ||
			   var.equals("CurrentTrackMetaData") ||
			   var.equals("NextAVTransportURI") ||
			   var.equals("RelativeTimePosition") ||
			   var.equals("Track") ||
			   var.equals("TransportStatus"))
			player.onRendererEvent(this, var, val);
	}
	
	/**
	 * Starts from a single wildcard sink so matching still works if GetProtocolInfo fails. Example
	 * conversion: "http-get:*:audio/x-flac:DLNA.ORG_PN=X" drops the fourth field to become
	 * "http-get:*:audio/x-flac:*". Escaping, lowercasing and turning * into .* give
	 * "http-get:.*:audio/x-flac:.*", and the /x- rewrite gives "http-get:.*:audio/flac:.*".
	 */
	protected void getProtocolInfo()
	{
		mSinkInfo = new String[1];
		mSinkInfo[0] = "http-get:.*:.*";
		mSinkSpecs = new String[1];
		mSinkSpecs[0] = "http-get:*:*";
		
		Action action = getAction("GetProtocolInfo");
		if (postControlAction(action) == false)
			return;
		mSinkSpecs = getArgumentValue(action, "Sink").split(",");
		mSinkInfo = new String[mSinkSpecs.length];
		
		for (int j = 0; j < mSinkInfo.length; j++) {
			mSinkInfo[j] = mSinkSpecs[j];
			int idx = mSinkInfo[j].lastIndexOf(':');
			if (idx >= 0)
				mSinkInfo[j] = mSinkInfo[j].substring(0, idx) + ":*";
			// A plus sign, as in xhtml+xml, must be escaped so it matches literally in the regex.
			mSinkInfo[j] = mSinkInfo[j].replace("+", "\\+");
			mSinkInfo[j] = mSinkInfo[j].toLowerCase().replace("*", ".*");
			mSinkInfo[j] = mSinkInfo[j].replace("/x-", "/");
		}
	}

	/**
	 * Fetches the protocol list on first use only; later calls return the cached array.
	 */
	public String[] getSinkInfo()
	{
		if (mSinkInfo == null)
			getProtocolInfo();
		return mSinkInfo;
	}

	public void nextCmd()
	{
		Action action = getAction("Next");
		setArgumentValue(action, "InstanceID", mConnectionID);
		postControlAction(action);
	}

	public void pauseCmd()
	{
		Action action = getAction("Pause");
		setArgumentValue(action, "InstanceID", mConnectionID);
		postControlAction(action);
	}

	public void previousCmd()
	{
		Action action = getAction("Previous");
		setArgumentValue(action, "InstanceID", mConnectionID);
		postControlAction(action);
	}

	/**
	 * Folds each boolean per-UDN preference into an AndrMediaObject bit. With the defaults, the
	 * mask is EXTENDED_TAGS | MIME_MATCH | RENDERER_PROTO. The mask is logged in binary.
	 */
	int getFlags()
	{
		int flags = 0;
		flags |= mUdnPrefs.getBoolean("udn_default_type", (Boolean) defaultPreferences.get("udn_default_type")) ? AndrMediaObject.DEFAULT_TYPE : 0;
		flags |= mUdnPrefs.getBoolean("udn_extended_tags", (Boolean) defaultPreferences.get("udn_extended_tags")) ? AndrMediaObject.EXTENDED_TAGS : 0;
		flags |= mUdnPrefs.getBoolean("udn_gapless_relay", (Boolean) defaultPreferences.get("udn_gapless_relay")) ? AndrMediaObject.GAPLESS_RELAY : 0;
		flags |= mUdnPrefs.getBoolean("udn_mime_match", (Boolean) defaultPreferences.get("udn_mime_match")) ? AndrMediaObject.MIME_MATCH : 0;
		flags |= mUdnPrefs.getBoolean("udn_radio_relay", (Boolean) defaultPreferences.get("udn_radio_relay")) ? AndrMediaObject.RADIO_RELAY : 0;
		flags |= mUdnPrefs.getBoolean("udn_ssl_relay", (Boolean) defaultPreferences.get("udn_ssl_relay")) ? AndrMediaObject.SSL_RELAY : 0;
		flags |= mUdnPrefs.getBoolean("udn_relay_all", (Boolean) defaultPreferences.get("udn_relay_all")) ? AndrMediaObject.RELAY : 0;
		flags |= mUdnPrefs.getBoolean("udn_renderer_protocol", (Boolean) defaultPreferences.get("udn_renderer_protocol")) ? AndrMediaObject.RENDERER_PROTO : 0;
		Log.v(TAG, "matching flags: " + Integer.toString(flags, 2));

		return flags;
	}

	/**
	 * Image objects are sorted with PictureUtil.sortLarge before matching. matchRes picks the URI,
	 * fills unsupported with formats it could not use, and returns an empty string when nothing
	 * fits. Every path returns true.
	 */
	public boolean setDataSource(MediaObject obj, boolean start)
	{
		if (mPrefs.getBoolean("xml2url", false))
			obj.xml2url();

		if (obj.isImage())
			PictureUtil.sortLarge(obj);

		int flags = getFlags();
		Set<String> unsupported = new TreeSet<String>();
		String URI = AndrMediaObject.matchRes(obj, getSinkInfo(), mSinkSpecs,
						      obj.isImage() ? null : imageFilter, unsupported, flags,
						      getInterfaceAddress());
		if (!URI.equals("")) /* OK */
		{
			Log.v(TAG, "setDataSource " + obj.getTitle());
			Log.v(TAG, "URI: " + URI);
			Log.v(TAG, "URImetaDataOrig: " + obj.getMetaData());
			String URImetaData = AndrMediaObject.getMetaDataString(obj, flags,
									       mDevice.getManufacturer(), mDevice.getModelName(), mDevice.getModelNumber());
			int retries = ACTION_RETRIES;
			// A 408 status repeats the same request. Any other failure that is not 402 ends the
			// call without retrying.
			while (retries-- >= 0) {
				Action action = getAction("SetAVTransportURI");
				setArgumentValue(action, "InstanceID", mConnectionID);
				setArgumentValue(action, "CurrentURI", URI);
				setArgumentValue(action, "CurrentURIMetaData", URImetaData);

				if (postControlAction(action)) {
					if (!start)
						return true;
					
					startPlaying(obj);

					PlayerIfc player = getPlayer();
					if (player == null)
						return true;
					// On success with start, the new URI is stored and sent to the player at once
					// instead of waiting for the renderer's event.
					mState.put("AVTransportURI", URI);
					player.onRendererEvent(this, "AVTransportURI", URI);

					return true;
				}

				int statusCode = getControlStatusCode(action);

				// On 402 the metadata is rebuilt with EXTENDED_TAGS (udn_extended_tags) cleared and
				// REDUCED_PINFO set, and the next pass sends the same URI with the trimmed metadata.
				if (statusCode == 402) {
					Log.v(TAG, "trim protocol info");
					flags &= ~AndrMediaObject.EXTENDED_TAGS;
					flags |= AndrMediaObject.REDUCED_PINFO;
					URImetaData = AndrMediaObject.getMetaDataString(
					    obj, flags, mDevice.getManufacturer(), mDevice.getModelName(), mDevice.getModelNumber());
					Log.v(TAG, "retry SetAVTransport " + retries);
				} else {
					if (getStatusCode(action) == 408)
						Log.v(TAG, "retry SetAVTransport " + retries);
					else
						return true;
				}
			}
		} else if (unsupported.size() != 0) { /* unsupported format */
			String msg = "";
			for (String f : unsupported)
				msg += " " + f;
			mService.error_toast(R.string.noformat_msg1, msg, true);
		} else {
			mService.error_toast(R.string.noresource_msg);
		}
		
		return true;

	}

	public void startPlaying(MediaObject obj)
	{
		// Playlists and play containers are stepped through by the renderer itself, so the player
		// stops controlling each track.
		if (obj.isPlaylist() || obj.isPlayContainer()) /* independently playing queue */
			getPlayer().setTightControl(false);

		// Only a positive resume position on a seekable renderer is kept; otherwise any earlier
		// pending seek is cleared.
		if (obj.hasLastPlaybackPosition() && isSeekable()) {
			long to = UpnpUtil.upnp2ms(obj.getLastPlaybackPosition());
			if (to > 0)
				mSeekTo = to;
			else
				mSeekTo = 0;
		}
		playCmd();
	}

	/**
	 * Clears a queued next track by sending an empty URI with empty DIDL-Lite metadata; this does
	 * nothing when the renderer lacks SetNextAVTransportURI.
	 */
	public void eraseNext()
	{
		Action action = getAction("SetNextAVTransportURI");
		if (action == null)
			return;
		setArgumentValue(action, "InstanceID", mConnectionID);
		setArgumentValue(action, "NextURI", "");
		setArgumentValue(action, "NextURIMetaData", "<DIDL-Lite></DIDL-Lite>");
		postControlAction(action);
	}

	/**
	 * Returns false for null or LOCKED objects, for a renderer without the next-URI action (unless
	 * gapless relay is on), when no resource matches, or after all retries fail.
	 */
	public boolean setNextDataSource(MediaObject obj)
	{
		if (obj == null || obj.isFlagged(MediaObject.LOCKED)) { /* not prefetchable */
			Log.v(TAG, "setNDS: null or not prefetchable");
			return false;
		}
		boolean gapless_relay = false;
		int flags = getFlags();
		if ((flags & AndrMediaObject.GAPLESS_RELAY) != 0) {
			// Gapless relay matching runs with the ssl, gapless, relay-all and radio relay bits
			// cleared.
			flags &= ~(AndrMediaObject.SSL_RELAY | AndrMediaObject.GAPLESS_RELAY | AndrMediaObject.RELAY
					| AndrMediaObject.RADIO_RELAY);
			gapless_relay = true;
		} else if (getAction("SetNextAVTransportURI") == null) {
			Log.v(TAG, "setNDS: action not defined");
			return false;
		}

		if (mPrefs.getBoolean("xml2url", false))
			obj.xml2url();

		if (obj.isImage())
			PictureUtil.sortLarge(obj);

		String title = obj.getTitle();
		String URImetaData = obj.getMetaDataString();
		String URI = AndrMediaObject.matchRes(obj, getSinkInfo(), mSinkSpecs, obj.isImage() ?
						      null : imageFilter, null, flags, getInterfaceAddress());
		if (!URI.equals("")) /* OK */
		{
			Log.v(TAG, "setNextDataSource " + title);
			Log.v(TAG, "URI: " + URI);
			Log.v(TAG, "URImetaData: " + URImetaData);

			// With gapless relay, the next track is handed to the local media server with the
			// object's own metadata string. If the server is missing or throws, the renderer's own
			// SetNextAVTransportURI is tried instead.
			if (gapless_relay) {
				LocalMediaServer localServer = mService.getLocalServer();
				if (localServer != null) {
					try {
						mService.getLocalServer().setNextAVTransportURI(this, URI, URImetaData);
						return true;
					} catch (Exception e) { }
				}
			}
			String nextURImetaData = AndrMediaObject.getMetaDataString(obj, flags,
						       mDevice.getManufacturer(), mDevice.getModelName(), mDevice.getModelNumber());

			int retries = ACTION_RETRIES;
			// Unlike setDataSource, every failed attempt loops again. A 402 status also rebuilds
			// the metadata with trimmed tags, and false is returned once the attempts run out.
			while (retries-- >=0) {

				Action action = getAction("SetNextAVTransportURI");
				setArgumentValue(action, "InstanceID", mConnectionID);
				setArgumentValue(action, "NextURI", URI);
				setArgumentValue(action, "NextURIMetaData", nextURImetaData);

				if (postControlAction(action))
					return true;

				int statusCode = getControlStatusCode(action);

				if (statusCode == 402) {
					Log.v(TAG, "trim protocol info");
					flags &= ~AndrMediaObject.EXTENDED_TAGS;
					flags |= AndrMediaObject.REDUCED_PINFO;
					nextURImetaData = AndrMediaObject.getMetaDataString(
					    obj, flags, mDevice.getManufacturer(), mDevice.getModelName(), mDevice.getModelNumber());
					Log.v(TAG, "retry SetAVTransport " + retries);
				} else {
					if (getStatusCode(action) == 408)
						Log.v(TAG, "retry SetAVTransport " + retries);
				}
			}
		} else {
			mService.error_toast(R.string.noformat1, obj.getTitle());
		}
		return false;
	}

	/**
	 * One permit: an overlapping poll fails tryAcquire and is skipped rather than queued behind
	 * the running one.
	 */
	private Semaphore mGetCurrentPosition;
	/**
	 * Polls on a new thread; with full, the transport state and status are read too. Results go
	 * through changeState, so only changed values reach the player.
	 */
	public void getCurrentPosition(final boolean full)
	{
		Log.v(TAG, "GetPositionInfo (trial)");
		new Thread(new Runnable() {
				public void run() {
					if (mGetCurrentPosition.tryAcquire()) {
						if (full) {
							Action actcp = getAction("GetTransportInfo");
							setArgumentValue(actcp, "InstanceID", mConnectionID);
							if (postControlAction(actcp)) {
								changeState("TransportState", getArgumentValue(actcp, "CurrentTransportState"), null);
								changeState("TransportStatus", getArgumentValue(actcp, "CurrentTransportStatus"), null);
							}
						}
						Action actpi = getAction("GetPositionInfo");
						setArgumentValue(actpi, "InstanceID", mConnectionID);
						if (postControlAction(actpi)) {
							changeState("RelativeTimePosition", getArgumentValue(actpi, "RelTime"), null);
							changeState("Track", getArgumentValue(actpi, "Track"), null);
							changeState("CurrentTrackURI", getArgumentValue(actpi, "TrackURI"), null);
						}

						mGetCurrentPosition.release();
					}
				}
			}).start();
	}

	/**
	 * Reads the Master channel directly; returns null when the action fails.
	 */
	String getVolume()
	{
		String volume = null;
		Action action = getAction("GetVolume");
		setArgumentValue(action, "InstanceID", mConnectionID);
		setArgumentValue(action, "Channel", "Master");
		if (postControlAction(action)) {
			volume = getArgumentValue(action, "CurrentVolume");
		}
		return volume;
	}

	/**
	 * Replaces the local playlist with the renderer's zipped X_Cx playlist after unzipping it;
	 * this is the reverse of passControl.
	 */
	public void pullPlaylist()
	{
		Action action = getAction("X_Cx_GetAVPlaylist");
		if (action == null)
			return;
			
		setArgumentValue(action, "InstanceID", mConnectionID);
		if (postControlAction(action)) {
			String pls = getArgumentValue(action, "Playlist");
			MediaQueue queue = new MediaQueue(Util.unzip(pls));
			mService.getPlaylist().replace(queue);
		}
	}

	/**
	 * Tests whether the renderer accepts any playlist format by matching the synthetic item from
	 * getPlaylistItem against the sink list.
	 */
	boolean hasPlaylist()
	{
		MediaObject item = getPlaylistItem();
		return !AndrMediaObject.matchRes(item, getSinkInfo(), mSinkSpecs,
						 null, null, getFlags(), null).equals("");
	}

	/**
	 * Builds a synthetic playlist item with one res per extension that MediaType knows, each with
	 * a placeholder file URI and that extension's protocol info.
	 */
	MediaObject getPlaylistItem()
	{
		MediaObject item = new MediaObject();
		item.setTitle("Playlist");
		item.setUpnpClass("object.item.playlistItem");
		Node metaData = item.getMetaData();

		for (String ext: new String[] { ".didl", ".didls", ".xspf", ".m3u" } ) {
			Log.v(TAG, "try ext: " + ext);
			String[] info = MediaType.getExtProtocol(ext.substring(1));
			if (info == null)
				Log.v(TAG, "nothing found");
			else {
				Node res = new Node("res");
				res.setValue("file:///dummy.pl" + ext);
				res.setAttribute("protocolInfo", info[1]);
				metaData.add(res);
			}
		}
		Log.v(TAG, "playlistItem: " + item);

		return item;
	}

	/**
	 * Needs both an attached player and the local server; the server's HTTP is set up before the
	 * synthetic playlist item is played at position -1.
	 */
	public void pushPlaylist()
	{
		PlayerIfc player = getPlayer();
		if (player == null)
			return;
 		MediaObject item = getPlaylistItem();
		LocalMediaServer localServer = mService.getLocalServer();
		if (localServer != null) {
			mService.getLocalServer().setupHttp();
			player.play(item, -1);
		}
	}

	/**
	 * Sends the filtered playlist, without DISABLED or TRANSIENT entries, zipped together with the
	 * current play mode, so the renderer can continue on its own.
	 */
	public void passControl()
	{
		Action action = getAction("X_Cx_SetAVPlaylist");
		if (action == null)
			return;

		setArgumentValue(action, "InstanceID", mConnectionID);
		setArgumentValue(action, "NewPlaylist", Util.zip(mService.getPlaylist().
							       getFiltered(~(MediaObject.DISABLED | MediaObject.TRANSIENT)).toString()));
		setArgumentValue(action, "NewPlayMode", Player.getPlayMode(mService.getPlayer().getPlayMode()));
		postControlAction(action);
	}

	public void playCmd()
	{
		Action action = getAction("Play");
		setArgumentValue(action, "InstanceID", mConnectionID);
		setArgumentValue(action, "Speed", "1");
		postControlAction(action);
	}

	public void recordCmd()
	{
		Action action = getAction("Record");
		setArgumentValue(action, "InstanceID", mConnectionID);
		postControlAction(action);
	}

	public void seekTo(Long pos)
	{
		Action action;
		action = getAction("Seek");
		setArgumentValue(action, "InstanceID", mConnectionID);
		setArgumentValue(action, "Unit", "REL_TIME");
		setArgumentValue(action, "Target", UpnpUtil.ms2upnp(pos));
		// Each failed seek lowers mSeekable; from 3, three failures bring it to 0 and isSeekable
		// then reports false.
		if (!postControlAction(action))
			--mSeekable;
	}
	public void powerCmd()
	{
		Action act = getAction("X_Cx_PowerOff");
		postControlAction(act);
	}
	/**
	 * Lists presets and opens a choice through mService.select, passing this object and the name
	 * selectPreset; the two-argument overload below takes an index and a preset name.
	 */
	public void selectPreset()
	{
		Action action = getAction("ListPresets");
		setArgumentValue(action, "InstanceID", mConnectionID);
		if (postControlAction(action)) {
			String[] presets = getArgumentValue(action, "CurrentPresetNameList").split(",");
			mService.select(null, presets, this, "selectPreset");
		}
	}

	public void selectPreset(Integer item, String preset)
	{
		Action action = getAction("SelectPreset");
		setArgumentValue(action, "InstanceID", mConnectionID);
		setArgumentValue(action, "PresetName", preset);
		postControlAction(action);
	}

	public void stopCmd()
	{
		Action action = getAction("Stop");
		setArgumentValue(action, "InstanceID", mConnectionID);
		postControlAction(action);
	}

	/**
	 * Does nothing in this class; subscribe calls powerOnCmd first and unsubscribe calls
	 * powerOffCmd when udn_stop is set.
	 */
	public void powerOffCmd()
	{
	}

	public void powerOnCmd()
	{
	}

	public void subscribe()
	{
		powerOnCmd();
		// Seeding OK means a later evented OK status is treated as unchanged and is not forwarded.
		mState.put("TransportStatus", "OK");
		subscribeServices(SUBSCRIBER_SERVICES);
		waitForInitialEvent();
	}

	/**
	 * Without a subscription, only the player link is dropped. Otherwise the player is asked to
	 * stop conditionally before super.unsubscribe, and mPlayer is cleared only at the end so that
	 * call still reaches it.
	 */
	public void unsubscribe() {
		Log.v(TAG, "unsubscribe: " + mSubscribed);
		if (!mSubscribed) {
			mPlayer = null;
			return;
		}
		boolean stop = mUdnPrefs.getBoolean("udn_stop", (Boolean) defaultPreferences.get("udn_stop"));

		Log.v(TAG, "conditionalStop " + stop);
		Apply.apply(mPlayer, "conditionalStop", stop);

		super.unsubscribe();

		Log.v(TAG, "unsubscribed");

		if (stop) {
			Log.v(TAG, "powerOffCmd");
			powerOffCmd();
		}

		Log.v(TAG, "poweredOff");

		mPlayer = null;
	}

	public void unpauseCmd()
	{
		playCmd();
	}

	/**
	 * Waits conn_timeout seconds (default "5"). If no TransportState has arrived, it reports a
	 * timeout, polls once with getCurrentPosition(true), gives that 500 ms, and reports a second
	 * error if the state is still unknown.
	 */
	protected void waitForInitialEvent() {
		new Thread(new Runnable() {
			public void run() {
				int timeout = Util.toInt(mPrefs.getString("conn_timeout", "5"));
				SystemClock.sleep(timeout * 1000);

				if (getStateValue("TransportState") == null) {
					error(new UPnPStatus(500, "Subscription Timeout"));
					getCurrentPosition(true);
					SystemClock.sleep(500);
					if (getStateValue("TransportState") == null)
						error(new UPnPStatus(500, "No Subscription"));
				}
			}
		}).start();
	}

    protected void error(UPnPStatus stat) {
	super.error(stat);
	mService.error_toast(R.string.status2,
			     stat.getCode(), stat.getDescription());
    }
    
    /**
     * The second line, with the error code and description, is appended only when the description
     * is non-empty.
     */
    protected void error(UPnPStatus stat, UPnPStatus err) {
	super.error(stat, err);
	String desc = err.getDescription();
	mService.error_toast(mService.getString(R.string.status2,	
						stat.getCode(), stat.getDescription()) +
			     (desc.equals("") ? "" :
			      "\n" + mService.getString(R.string.error2,
							err.getCode(), desc)));
    }
	
	/**
	 * Example with a range of 0..100: a reading of 40 gives (40-0)*100/100 = 40. A VolumeDB range
	 * of -60..0 with a reading of -30 gives (-30+60)*100/60 = 50. Any exception is logged and 0 is
	 * returned.
	 */
	public int getRemoteVolume() {
		int vol = 0;
		try {
			String volume;
			StateVariable var;
			if (mPrefs.getBoolean("volume_db", false)) {
				var = mDevice.getStateVariable("VolumeDB");
				mVolDBMin = Util.toInt(var.getAllowedValueRange().getMinimum(), 0);
				mVolDBMax = Util.toInt(var.getAllowedValueRange().getMaximum(), 100);
				volume = queryStateVariable("VolumeDB");
				vol = (Util.toInt(volume, (mVolDBMax - mVolDBMin)/2) - mVolDBMin) * 100
						/ (mVolDBMax - mVolDBMin);
			} else {
				var = mDevice.getStateVariable("Volume");
				mVolMin = Util.toInt(var.getAllowedValueRange().getMinimum(), 0);
				mVolMax = Util.toInt(var.getAllowedValueRange().getMaximum(), 100);
				volume = queryStateVariable("Volume");

				// Once the evented volume is found empty, mEventing stays false, so later calls
				// always poll GetVolume.
				if (!mEventing || volume == null || volume.equals("")) {
					volume = getVolume();
					mEventing = false;
				}
				vol = (Util.toInt(volume, (mVolMax - mVolMin)/2) - mVolMin) * 100
						/ (mVolMax - mVolMin);
			}
		} catch (Exception e) {
			Log.e(TAG, "volume problem: ", e);
		}
		return vol;
	}

	public void setFullScreen(boolean fs) {
		Action action = getAction("X_Cx_SetBooleanParameter");
		if (action == null)
			return;

		setArgumentValue(action, "InstanceID", mConnectionID);
		setArgumentValue(action, "ParameterName", "FullScreen");
		setArgumentValue(action, "ParameterValue", fs ? "1" : "0");
		postControlAction(action);
	}

	public void setVolume(Integer vol) {
		setRemoteVolume(vol);
	}

	/**
	 * Scales with the range last read by getRemoteVolume, or 0..100 before that. Example: 50 on
	 * -60..0 dB sends -60 + 60*50/100 = -30.
	 */
	public void setRemoteVolume(Integer volume) {
		int vol = volume;
		/* Volume = Min + (Max-Min)*vol/100 */
		Action action = getAction(mPrefs.getBoolean("volume_db", false) ? "SetVolumeDB" : "SetVolume");
		setArgumentValue(action, "InstanceID", mConnectionID);
		setArgumentValue(action, "Channel", "Master");
		if (mPrefs.getBoolean("volume_db", false))
			setArgumentValue(action, "DesiredVolume", "" + (mVolDBMin + (mVolDBMax - mVolDBMin)*vol/100));
		else
			setArgumentValue(action, "DesiredVolume", "" + (mVolMin + (mVolMax - mVolMin)*vol/100));
		postControlAction(action);
	}

	/**
	 * The preference screen opened by the preferences menu entry for this renderer.
	 */
	public int getPrefResource() { return R.xml.rendererprefs; }
}
