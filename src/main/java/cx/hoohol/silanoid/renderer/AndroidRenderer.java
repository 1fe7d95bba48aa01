/*
 * Plays audio through two alternating Android media players and exposes that playback both to the
 * local player, via PlayerIfc events, and to the network as a UPnP MediaRenderer. setDataSource
 * loads and asynchronously prepares the current player. setNextDataSourceI loads the other player,
 * but prepareNext holds back its preparation until the current one is fully buffered. onPrepared
 * starts the current player, or marks the next one as prepared and chains it, and onCompletion or
 * the crossfade path swaps the two through startNextPlayer. Every state change goes through
 * notifyEvent, which forwards a few variables to the player and writes UPnP state variables only
 * while UPnP runs. subscribe must run before any playback command because it creates both players,
 * and startUpnp loads the device and service descriptions from the assets on its first run.
 */
package cx.hoohol.silanoid.renderer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;

import cx.hoohol.silanoid.AndrDeviceIfc;
import cx.hoohol.silanoid.AndrMediaObject;
import cx.hoohol.silanoid.CyberDevice;
import cx.hoohol.silanoid.CyberLCDevice;
import cx.hoohol.silanoid.Download;
import cx.hoohol.silanoid.EqualizerActivity;
import cx.hoohol.silanoid.IcySplitter;
import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaObjectInfo;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.silanoid.MediaType;
import cx.hoohol.silanoid.PictureUtil;
import cx.hoohol.silanoid.Player;
import cx.hoohol.silanoid.PlayerIfc;
import cx.hoohol.silanoid.Playlist;
import cx.hoohol.silanoid.ProxyMediaPlayer;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.silanoid.UniversalPreference;
import cx.hoohol.silanoid.playlist.AbsPlaylist;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Apply;
import cx.hoohol.util.Log;
import cx.hoohol.util.Util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.ServiceList;
import org.cybergarage.upnp.StateVariable;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.event.SubscriptionRequest;
import org.cybergarage.xml.Node;

public class AndroidRenderer
	extends CyberLCDevice
	implements RendererIfc, AndrDeviceIfc,
			MediaPlayer.OnBufferingUpdateListener,
			MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener,
			MediaPlayer.OnInfoListener,
			MediaPlayer.OnPreparedListener,
			MediaRecorder.OnErrorListener,
			MediaRecorder.OnInfoListener,
			IcySplitter.OnMetaDataListener
{
	/**
	 * Crossfade length in milliseconds, shared by all instances; actionX_Cx_SetCrossfade stores
	 * seconds times 1000. A value of zero or less disables every fade path and is also a
	 * precondition of audioChaining.
	 */
	public static int crossfading = 0;
	private static final String TAG = "AndroidRenderer";
	/**
	 * Audio session shared by every player this class creates: the first player reports its
	 * session id, and later players are put into the same session. The panning and equalizer menu
	 * entries and the equalizer calls appear only once this is above zero.
	 */
	private static int sSessionId = 0;
	/**
	 * Set in the constructor when the API level is 9 or higher; it gates every EqualizerActivity
	 * call.
	 */
	private static boolean sEqualizer = false;
	
	/**
	 * Order matters: startUpnp loads the first entry as the device description and hands the rest,
	 * in turn, to the services in the order getAllServiceList returns them.
	 */
	private static final String[] DESCRIPTION = {"MediaRenderer1.xml", 
												 "ConnectionManager1.xml",
												 "RenderingControl1.xml",
												 "AVTransport1.xml"};

	/**
	 * hasAction answers true only for names in this list.
	 */
	private static final String[] ACTIONS = {"SetVolume"};
	
	/**
	 * Variables that notifyEvent also reports to the local player; all other names reach only the
	 * UPnP state.
	 */
	private static Set<String> playerVariables = new TreeSet<String>() {{
		add("TransportState");
		add("CurrentTrackDuration");
		add("CurrentTrackMetaData");
		add("AVTransportURI");
	}};
	
	/**
	 * Flat name/value pairs, with the name at each even index and its default at the next odd
	 * index; initUpnpState walks them two at a time.
	 */
	private static String[] rendererVariables = {
		"Volume", "80",
		"PresetNameList", "Default"
	};
	
	private static String[] connectionVariables = {
	   	"SourceProtocolInfo", "",
	   	"SinkProtocolInfo", "http-get:*:audio/mpeg:*",
	   	"CurrentConnectionIDs", "0"
	};
	
	/**
	 * Defaults that initUpnpState writes back on every startUpnp, so a restarted device begins as
	 * STOPPED with no track.
	 */
	private static String[] transportVariables = {
		"TransportState", "STOPPED",
		"TransportStatus", "OK",
		"PlaybackStorageMedium", "NETWORK",
		"RecordStorageMedium", "NOT_IMPLEMENTED",
		"PossiblePlaybackStorageMedia", "HDD,NETWORK",
		"PossibleRecordStorageMedia", "NOT_IMPLEMENTED",
		"CurrentPlayMode", "NORMAL",
		"TransportPlaySpeed", "1",
		"RecordMediumWriteStatus", "NOT_IMPLEMENTED",
		"CurrentRecordQualityMode", "NOT_IMPLEMENTED",
		"PossibleRecordQualityModes", "NOT_IMPLEMENTED",
		"NumberOfTracks", "0",
		"CurrentTrack", "0",
		"CurrentTrackDuration", "00:00:00",
		"CurrentMediaDuration", "00:00:00",
		"CurrentTrackMetaData", "<DIDL-Lite></DIDL-Lite>",
		"CurrentTrackURI", "unknown track uri",
		"AVTransportURI", "unknown transport uri",
		"AVTransportURIMetaData", "<DIDL-Lite></DIDL-Lite>",
		"NextAVTransportURI", "",
		"NextAVTransportURIMetaData", "unknown next transport uri",
		"RelativeTimePosition", "",
		"AbsoluteTimePosition", "",
		"RelativeCounterPosition", "9999999",
		"AbsoluteCounterPosition", "9999999",
		"LastChange", "",
};

	/**
	 * Name of the variable whose event flag deviceEventNewSubscriptionReceived toggles for each
	 * new subscriber.
	 */
	private static final String LAST_CHANGE = "LastChange";
	
	// fading time in steps of t/10
	private static final float[] FADE_IN = {0.02f, 0.04f, 0.07f, 0.1f, 0.15f, 0.2f, 0.3f, 0.45f, 0.7f, 0.9f};
	/**
	 * Ten steps in the reverse order of FADE_IN; startCrossfading reads both arrays with the same
	 * index, so they must stay the same length.
	 */
	private static final float[] FADE_OUT = {0.9f, 0.7f, 0.45f, 0.3f, 0.2f, 0.15f, 0.1f, 0.07f, 0.04f, 0.02f};
	
	/**
	 * Package name used as the target package when the equalizer activity is launched by class
	 * name.
	 */
	private static final String HOOHOL = "cx.hoohol.silanoid";
	private static final String ICON = "icon.png";
	/**
	 * Base sink list; the constructor appends FLAC entries when supported, plus any
	 * user-configured types, to form mSinkProtocolInfo.
	 */
	private static final String PROTOCOL_INFO =
			"dlna-playcontainer:*:application/xml:*," +
			"http-get:*:audio/amr:*," +
			"http-get:*:audio/midi:*," +
			"http-get:*:audio/mpeg:*," +
			"http-get:*:audio/x-mpeg:*," +
			"http-get:*:audio/mp1:*," +
			"http-get:*:audio/ogg:*," +
			"http-get:*:audio/x-ogg:*," +
			"http-get:*:application/ogg:*," +
			"http-get:*:audio/x-aac:*," +
			"http-get:*:audio/mp4:*," +
			"http-get:*:audio/aac:*," +
			"http-get:*:audio/m4a:*," +
			"http-get:*:application/m4a:*," +
			"http-get:*:audio/x-m4a:*," +
			"http-get:*:application/x-m4a:*," +
			"http-get:*:audio/aacp:*," +
			"http-get:*:audio/x-wav:*," +
			"http-get:*:audio/wave:*," +
			"http-get:*:audio/wav:*," +
			"http-get:*:application/xspf+xml:*," +
			"http-get:*:audio/x-mpegurl:*," +
			"http-get:*:text/xml:DLNA.ORG_PN=DIDL_V," +
			"http-get:*:text/xml:DLNA.ORG_PN=DIDL_S";
	
	private SilService mService;
	private SharedPreferences mPrefs;
	private SharedPreferences mUdnPrefs; /// udn preferences
	private String mUUID;
	private PlayerIfc mPlayer; // renderer reports events to player
	private MediaObject mCurrentItem;
	private String mCurrentMetaData;
	private String mCurrentURI;
	/**
	 * Player for the track being played. fadeOut and startNextPlayer swap it with mNextMP, so a
	 * given player object moves between the two roles.
	 */
	private ProxyMediaPlayer mCurrentMP;
	private MediaRecorder mCurrentMR;
	private MediaObject mNextItem;
	private String mNextMetaData;
	private String mNextURI;
	/**
	 * Player holding the following track, or the old player while it fades out or plays to its end
	 * after a crossfade.
	 */
	private ProxyMediaPlayer mNextMP;
	private ProxyMediaPlayer mPreparedMP; /** MP that's prepared, currently it should be nextMP */
	private boolean mValidMP; /** the currentMP is valid, e.g. after initialized or not reset */
	/**
	 * At most one detector is started: onPrepared creates one only while this is null, and the
	 * detector clears it before it starts a crossfade or when it is interrupted.
	 */
	private CFDetector mCFDetector = null;
	private MediaObject mDeviceObject;
	private String mSinkProtocolInfo;
	/**
	 * Regex forms of each sink protocol entry, built in the constructor and matched by prepareUrl
	 * against item resources.
	 */
	private String[] mSinkInfo;
	private boolean mUpnpInitialized;
	private boolean mUpnpRunning;
	private String mFriendlyName;
	/**
	 * Resume point in milliseconds, taken from the item in setDataSource; onPrepared seeks there
	 * when it is positive.
	 */
	private long mLastPlaybackPosition = 0;
	/** this renderer is controlled via UPnP */
	private boolean mUpnpControlled = false;
	private AudioManager mAudioManager;
	/// default preferences for update
	Map<String, Object> defaultPreferences = new TreeMap<String, Object>() {{
		// The same defaults serve the per-UDN lookups in getFlags and the synchronisation in
		// syncUdnPrefs.
		put("udn_default_type", false);
		put("udn_relay_mobile", false);
		put("udn_relay_wan", false);
	}};
	
	/**
	 * The renderer UUID is generated once and stored in the default preferences, so the UDN and
	 * the per-UDN preference file keep the same name across restarts.
	 */
	AndroidRenderer(SilService service) {
		super(AndroidRenderer.class);
		
		mService = service;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(service);
		mUUID = mPrefs.getString("android_renderer_uuid", "");
		if (mUUID.equals("")) {
			mUUID = UPnP.createUUID();
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString("android_renderer_uuid", mUUID);
			editor.commit();
		}
		// getUDN reads mUUID, so this must come after the UUID is loaded or created.
		mUdnPrefs = mService.getSharedPreferences(getUDN(), Context.MODE_PRIVATE);
		mPlayer = null;
		mPreparedMP = null;
		Download.clearMediaCache();
		sEqualizer = SilService.apiLevel >= 9;
		
		// sink protocol info
		
		String psink = mPrefs.getString("protocol_info", "");
		// User entries that contain no colon are treated as bare MIME types and widened. For
		// example, "audio/x-foo" becomes ",http-get:*:audio/x-foo:*". Each entry gets a leading
		// comma so the result can be appended straight to PROTOCOL_INFO.
		if (! psink.equals("")) {
			String[] tsinks = psink.split(",");
			psink = "";
			for (int i=0; i < tsinks.length; i++) {
				psink += "," + (tsinks[i].contains(":") ?
						tsinks[i] : String.format("http-get:*:%s:*", tsinks[i]));
			}
		}
		mSinkProtocolInfo = PROTOCOL_INFO +
				(hasFlacSupport() ? ",http-get:*:audio/flac:*,http-get:*:audio/x-flac:*" : "") +
				psink;

		// Each entry is lowercased, a plus sign is escaped so it matches literally, and every
		// asterisk becomes ".*". For example, "http-get:*:application/xspf+xml:*" becomes
		// "http-get:.*:application/xspf\+xml:.*".
		String[] psinks = mSinkProtocolInfo.split(",");
		mSinkInfo = new String[psinks.length];
		for (int i=0; i < psinks.length; i++) {
			String tsink = psinks[i].toLowerCase();
			if (! tsink.contains(":")) {
				tsink = String.format("http-get:*:%s:*", tsink);
			}
			// escape + for regex matching
			tsink = tsink.replace("+", "\\+");
			tsink = tsink.replace(":*$", "*:*");
			// convert wildcards to regex
			mSinkInfo[i] = tsink.replace("*", ".*");
		}
		mUpnpInitialized = false;
		mUpnpRunning = false;
		mUpnpControlled = false;
		mFriendlyName = mPrefs.getString("android_renderer_name", "Android Player");
		mAudioManager = (AudioManager)mService.getSystemService(Context.AUDIO_SERVICE);
	}
	
	/**
	 * setNextMediaPlayer needs API level 16. Chaining is used only when crossfading is off,
	 * because the crossfade path starts the next player itself.
	 */
	private boolean audioChaining() {
		return crossfading <= 0 &&
				SilService.apiLevel >= 16 && mPrefs.getBoolean("audiochaining", true);
	}
	
	/**
	 * Interrupting the detector makes its sleep throw, which ends that thread. Clearing mValidMP
	 * makes getCurrentPosition report 0 until the next onPrepared sets it again.
	 */
	private void currentReset() {
		if (mCFDetector != null) {
			mCFDetector.interrupt();
		}
		mValidMP = false;
		mCurrentMP.reset();
	}
	
	/**
	 * Builds a device entry backed by a newly constructed renderer.
	 */
	public static MediaObject create(SilService service) {
		return create(service, null);
	}
	
	/**
	 * When no renderer is passed, a new one is built and this MediaObject becomes its
	 * mDeviceObject, which edit and startUpnp later update. When a renderer is passed, a fresh
	 * entry is returned and the renderer's stored device object is left as it is.
	 */
	static MediaObject create(SilService service, AndroidRenderer renderer) {
		MediaObject mo = new MediaObject();
		if (renderer == null) {
			renderer = new AndroidRenderer(service);
			renderer.mDeviceObject = mo;
		}
		mo.setDevice(renderer);
		mo.setTitle(renderer.getFriendlyName());
		mo.setAlbumArt("@" + R.drawable.icon);
		mo.setMetaData("dvc:UDN", renderer.getUDN());
		mo.setUpnpClass("object.device.mediaRenderer");
		return mo;
	}

	/**
	 * Builds the resource-matching flags for prepareUrl. For example, with mimematch on,
	 * udn_default_type off and udn_relay_mobile on while on a mobile network, the result is
	 * MIME_MATCH|EXTENDED_TAGS|RELAY. RELAY is set if either relay condition holds.
	 */
	int getFlags(MediaObject item) {
		int flags = (mPrefs.getBoolean("mimematch", true) ? AndrMediaObject.MIME_MATCH : 0) |
				AndrMediaObject.EXTENDED_TAGS;
		flags |= mUdnPrefs.getBoolean("udn_default_type",
				(Boolean)defaultPreferences.get("udn_default_type")) ?
						AndrMediaObject.DEFAULT_TYPE : 0;
		// Per-UDN values fall back to defaultPreferences when this renderer's own preference file
		// has no entry.
		flags |= ((mUdnPrefs.getBoolean("udn_relay_mobile",
				(Boolean)defaultPreferences.get("udn_relay_mobile")) &&
				mService.isMobileNetwork()) ? AndrMediaObject.RELAY :0);
		flags |= ((mUdnPrefs.getBoolean("udn_relay_wan",
				(Boolean)defaultPreferences.get("udn_relay_wan")) &&
				item.isWanObject()) ? AndrMediaObject.RELAY :0);
		Log.v(TAG, "matching flags: " + Integer.toBinaryString(flags));
		return flags;
	}
	
	public String getFriendlyName() {
		return mFriendlyName;
	}
	
	public void setPlayer(PlayerIfc player) {
		mPlayer = player;
	}
	
	PlayerIfc getPlayer() {
		return mPlayer;
	}
	
	public String getUDN() {
		return "uuid:" + mUUID;
	}
	
	public boolean getVisible() {
		return true;
	}
	
	public boolean hasAction(String action) {
		for (int i=0; i < ACTIONS.length; i++) {
			if (ACTIONS[i].equals(action)) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean hasFlacSupport() {
		return SilService.apiLevel >= 12;
	}
	
	void edit() {
		mService.edit(R.string.friendly_name, R.string.friendly_name_enter, getFriendlyName(), new Silanoid.EditCallback() {
			public void run() {
				mFriendlyName = mEditValue;
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString("android_renderer_name", mEditValue);
				editor.commit();
				mDeviceObject.setTitle(mFriendlyName);
			}
		});		
	}
	
	/**
	 * Chooses the resource URL for an item by matching its resources against mSinkInfo, with
	 * imageFilter as the filter, and collects the formats that failed into unsupported. An empty
	 * string means nothing playable was found, and every caller treats "" that way.
	 */
	public String prepareUrl(MediaObject item) {
    	Set<String> unsupported = new TreeSet<String>();
		InetAddress addr = null;
    	String res = AndrMediaObject.matchRes(item, mSinkInfo, null, imageFilter, unsupported, getFlags(item), addr);
    	// The error toast is suppressed when x_audio is on, because in that mode setDataSource
    	// passes the item to an external viewer instead.
    	if (res.equals("") && ! mPrefs.getBoolean("x_audio", false)) {
    		if (unsupported.size() != 0) {
        		String msg = "";
        		for (String f : unsupported) {
        			msg += " " + f;
        		}
        		mService.error_toast(R.string.noformat_msg1, msg);
    		} else {
        		mService.error_toast(R.string.noresource_msg);
    		}
    	}
		return res;
	}
	
	public void syncUdnPrefs() {
		UniversalPreference.syncPreferences(mPrefs, mUdnPrefs, defaultPreferences);
	}

	/**
	 * Returns a flat vector of pairs: a context-menu id followed by its string resource. The
	 * ContextMenu overload reads it two entries at a time, so every add must come in pairs.
	 */
	public Vector<Integer> createContextMenu() {
		Vector<Integer> menu = new Vector<Integer>();

		if (mUpnpRunning) {
			menu.add(Silanoid.CTXT_UPNP_STOP);
			menu.add(R.string.stop_upnp);
			menu.add(Silanoid.CTXT_UPNP_START);
			menu.add(R.string.announce);
		} else if (! mUpnpRunning) {
			menu.add(Silanoid.CTXT_UPNP_START);
			menu.add(R.string.start_upnp);
		}

		menu.add(Silanoid.CTXT_EDIT);
		menu.add(R.string.edit);
		
		if (sSessionId > 0) {
			menu.add(Silanoid.CTXT_PANNING);
			menu.add(R.string.panning);
		}

		if (sEqualizer && sSessionId > 0) {
			menu.add(Silanoid.CTXT_EQUALIZER);
			menu.add(R.string.equalizer);
		}

		menu.add(Silanoid.CTXT_PREFS);
		menu.add(R.string.preferences);

		if (mCurrentMP != null) {
			menu.add(Silanoid.CTXT_AGENT);
			menu.add(R.string.agent);
		}
		return menu;
	}
	
	/**
	 * Copies each id/label pair from the flat vector into the platform menu, in order.
	 */
	public void createContextMenu(int position, ContextMenu menu) {
		Vector<Integer> tmp = createContextMenu();
		for (int i=0; i < tmp.size(); i += 2) {
			menu.add(Menu.NONE, tmp.get(i), Menu.NONE, tmp.get(i+1));
		}
	}
	
	/**
	 * Returns true when the entry was handled. Most branches turn an exception into false, but the
	 * equalizer branch logs the exception and still returns true.
	 */
	public boolean contextItemSelected(int item, int position) {
		switch (item) {
		case Silanoid.CTXT_EQUALIZER:
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Log.v(TAG, "setClassName");
				intent.setClassName(HOOHOL, EqualizerActivity.class.getName());
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("sessionId", sSessionId);
				Log.v(TAG, "start EqualizerActivity");
				mService.startActivity(intent);
			} catch (Exception e) {
				Log.e(TAG, "call equalizer", e);
			}
			return true;

		case Silanoid.CTXT_PANNING:
			try {
				mService.setPanning(getPanning());
			} catch (Exception e) {
				return false;
			}
			return true;

		// Builds a device entry and attaches this renderer's capabilities to its metadata before
		// showing the info dialog.
		case Silanoid.CTXT_INFO:
			try {
				MediaObject mo = AndroidRenderer.create(mService);
				// attach capabilities
				CyberDevice.setDeviceInfo(this, mo.getMetaData());
				mService.infoDialog(mo);
			} catch (Exception e) {
				return false;
			}
			return true;

		case Silanoid.CTXT_EDIT:
			try {
				edit();
			} catch (Exception e) {
				return false;
			}
			return true;

		case Silanoid.CTXT_UPNP_START:
			try {
				mService.enableUpnpRenderer(true);
			} catch (Exception e) {
				return false;
			}
			return true;

		case Silanoid.CTXT_UPNP_STOP:
			try {
				mService.enableUpnpRenderer(false);
			} catch (Exception e) {
				return false;
			}
			return true;

		case Silanoid.CTXT_AGENT:
			try {
				playAgentFinder();
			} catch (Exception e) {
				return false;
			}
			return true;

		// Opens the preference screen for this renderer's UDN file, using the main activity rather
		// than the service as the launching context.
		case Silanoid.CTXT_PREFS:
			try {
				Intent intent = new Intent(mService, UniversalPreference.class);
				intent.putExtra("cx.hoohol.silanoid.EXTRA_NAME", getUDN());
				intent.putExtra("cx.hoohol.silanoid.EXTRA_RESOURCE", getPrefResource());
				// launch as activity of main window
	    		mService.getActivity().startActivity(intent);
			} catch (Exception e) {
				return false;
			}
			return true;

		default:
			return false;
		}
	}
	
	public int deviceType() {
		return RENDERER;
	}
	
	/**
	 * Plays the local server's agent-finder item through the normal setDataSource path, starting
	 * at once.
	 */
	public void playAgentFinder() {
		MediaObject dummy = mService.getLocalServer().getAgentFinder();				
		setDataSource(dummy, true);
	}
	
	// Media Recorder

	public boolean record() {

		// Works in two calls. The first sets the capture gain through a su shell, then configures
		// and prepares a recorder and returns false. The next call starts it and returns true.
		// recordCmd reports RECORDING only on true, so the first call sends no event.
		if (mCurrentMR == null) {
			try {
				// If no su binary is available the IOException is only printed, and recorder setup
				// continues with the current gain.
				Process process = Runtime.getRuntime().exec("su");
				Log.v(TAG, "su process");
				DataOutputStream out = new DataOutputStream(process.getOutputStream());
				// micgain is read as a string and converted, with 32 as the default.
				out.writeBytes("alsa_amixer sset Capture " + Util.toInt(mPrefs.getString("micgain", "32")) + "\n");
				out.writeBytes("exit\n");
				out.flush();
				Log.v(TAG, "su exec flushed");
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				mCurrentMR = new MediaRecorder();
				mCurrentMR.setOnErrorListener(this);
				mCurrentMR.setOnInfoListener(this);
				mCurrentMR.setAudioSource(MediaRecorder.AudioSource.MIC);
				mCurrentMR.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mCurrentMR.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				
				File rdir = Download.getUpnplayDir("", "Recorded");
				// Recordings go to a Recorded folder, named with a date string and a .3gpp
				// extension.
				File recorded = new File(rdir, "rec" + Util.dateString() + ".3gpp");
				mCurrentMR.setOutputFile(recorded.getAbsolutePath());
				mCurrentMR.prepare();
			}  catch (Exception e) {
				e.printStackTrace();
				// a recorder that failed to prepare is dropped, so the next call prepares anew
				mCurrentMR = null;
			} 
			return false;
		} else {
			mCurrentMR.start();
			return true;
		}
		
	}

	/**
	 * Drops the item and metadata references, releases both players and any recorder, then stops
	 * UPnP on a background thread. Afterwards subscribe must run again before playback, because
	 * the player fields are null.
	 */
	public void release() {
		mCurrentItem = null;
		mCurrentMetaData = null;
		mDeviceObject = null;
		mNextItem = null;
		mNextMetaData = null;
		mPreparedMP = null;
		if (mCurrentMP != null) {
			mCurrentMP.release();
			mCurrentMP = null;
		}
		if (mNextMP != null) {
			mNextMP.release();
			mNextMP = null;
		}
		if (mCurrentMR != null) {
			mCurrentMR.release();
			mCurrentMR = null;
		}
		System.gc();
		// The method is looked up by name, so renaming stopUpnp would break this call.
		Apply.background(this, "stopUpnp");
		if (sEqualizer) {
			EqualizerActivity.release();
		}
	}
	
	/**
	 * Reports the play position to the player as a UPnP time string. It reports 0 while the
	 * current player has not been prepared, and any Throwable, such as a missing player, is
	 * swallowed.
	 */
	public void getCurrentPosition(boolean full) {
		try {
			int i = mValidMP ? mCurrentMP.getCurrentPosition() : 0;
			getPlayer().onRendererEvent(this, "RelativeTimePosition", UpnpUtil.ms2upnp(i));
		} catch (Throwable e) {
		}
	}

	public void eventReceived(String name, String value) {
		
	}
 
	public boolean isPlaying() {
		return mCurrentMP.isPlaying();
	}
	
	/**
	 * getProperties always includes RECORDABLE, so this returns true.
	 */
	public boolean isRecordable() {
		return (getProperties() & RECORDABLE) != 0;
	}

	public boolean isSeekable() {
		return true;
	}
	
	/**
	 * PAUSED_PLAYBACK is the value actionPlay checks before it resumes playback.
	 */
	public void pauseCmd() {
		Log.v(TAG, "pause");
		mCurrentMP.pause();
		notifyEvent("TransportState", "PAUSED_PLAYBACK");
		flushEvents();
	}
	
	public void playCmd() {
		Log.v(TAG, "play");
		mCurrentMP.start();		
		notifyEvent("TransportState", "PLAYING");
		flushEvents();
	}
	
	public void recordCmd() {
		Log.v(TAG, "record");
		if (record()) {
			notifyEvent("TransportState", "RECORDING");
			flushEvents();
		}
	}
	
	/**
	 * The millisecond position is narrowed to int for the platform player, and failures such as
	 * seeking in an unprepared player are ignored.
	 */
	public void seekTo(Long pos) {
		Log.v(TAG, "seekTo " + pos);
		try {
			mCurrentMP.seekTo(pos.intValue());
		} catch (Exception e) {
		}
	}
	
	/**
	 * Dispatches by item kind when start is true. Play containers and playlists go to the local
	 * player on the UI thread. Video, images and other non-audio items go to an external viewer
	 * and return true. Audio is prepared asynchronously, and onPrepared starts it. With start
	 * false nothing happens and false is returned. A caught loading failure falls through to
	 * return start, that is true.
	 */
	public boolean setDataSource(MediaObject item, boolean start) {
		try {
    		if (start) {
    			Log.v(TAG, "setDataSource " + item.getTitle());
    			String res = item.getRes();
    			// Play container details are parsed from the resource string itself.
    			if (item.isPlayContainer()) {
    				return setPlayContainer(new MediaType.PlayContainer(res), item);
    			} else if (item.isPlaylist()) {
    				return setPlaylist(item);
    			} else if (item.isVideo()) {
    				showItem(item, "video/*", imageFilter);
    				return true;
    			} else if (item.isImage()) {
    				PictureUtil.sortLarge(item);
    				showItem(item, "image/*", null);
    				return true;
    			} else if (! item.isAudio()) {
    				showItem(item, item.getMime(), imageFilter);
    				return true;
    			}
    			// In x_audio mode a copy is taken before prepareUrl runs, and that copy is what
    			// the external viewer receives.
    			MediaObject itemClone = null;
    			if (mPrefs.getBoolean("x_audio", false)) {
    				itemClone = new MediaObject(item);
    			}
    			res = prepareUrl(item);
    			// If no resource matched, or x_audio_only is set, the current player is left
    			// untouched, and the item goes to an external viewer only when x_audio is on.
    			if (res.equals("") || mPrefs.getBoolean("x_audio_only", false)) {
    				if (mPrefs.getBoolean("x_audio", false)) {
    					showItem(itemClone, "audio/*", imageFilter);
    				}
    				return true;
    			}
    			// Set before the player loads, so ICY metadata from the current player is merged
    			// into this item.
    			mCurrentItem = item;

    			// TRANSITIONING covers the gap until onPrepared reports PLAYING or a failure sends
    			// stop events.
    			notifyEvent("TransportState", "TRANSITIONING");
    			flushEvents();
				// Converts the UPnP time to milliseconds. For example, "00:01:30" gives 90000.
				mLastPlaybackPosition = UpnpUtil.upnp2ms(item.getLastPlaybackPosition());
				
	    		try {
    				// The platform player accepts a new data source only from its idle state, so
    				// the current player is reset first.
    				currentReset();
	    			Log.v(TAG, "setC: " + mCurrentMP);
					mCurrentMP.setDataSource(res, item, mPrefs.getBoolean("media_cache", false));
					mCurrentMP.prepareAsync();					
					// The metadata and URI are recorded only once prepareAsync has been accepted,
					// so a failure keeps the previous values.
					mCurrentMetaData = item.getMetaDataString();
					mCurrentURI = res;
					return true;
	    		} catch (IllegalStateException e) {
					Log.e(TAG, "IllegalStateC: " + e.getMessage(), e);
					mService.error_toast(R.string.illegal_state2, e.getMessage(), res);
					currentReset();
					sendStopEvents(true);
				} catch (IOException e) {
					Log.e(TAG, "IOExceptionC: '" + res + "'", e);
					mService.error_toast(R.string.ioexception_stream2, e.getMessage(), res);
					currentReset();
					sendStopEvents(true);
				} catch (Exception e) {
					Log.e(TAG, "ExceptionC: '" + res + "'", e);
					mService.error_toast(R.string.exception_stream2, e.getMessage(), res);
					sendStopEvents(true);
	    		}    			
    		}
		} catch (Throwable t) {
			Log.e(TAG, "ThrowableC: ", t);
		}
    	return start;
	}
	
	public void startPlaying(MediaObject obj) {}
	
	/**
	 * Clears the queued next track and, when chaining is active, unlinks the current player so it
	 * does not hand over to the reset player.
	 */
	public void eraseNext() {
		mNextItem = null;
		mPreparedMP = null;
		mNextMP.reset();
		if (audioChaining()) {
			Apply.applyTyped(mCurrentMP, "setNextMediaPlayer", MediaPlayer.class, null);
		}
	}
	
	/**
	 * Refused while a UPnP controller drives playback, so the local player cannot queue tracks.
	 * The controller's SetNextAVTransportURI calls setNextDataSourceI directly.
	 */
	public boolean setNextDataSource(MediaObject item) {
		return mUpnpControlled ? false : setNextDataSourceI(item);
	}
	
	/**
	 * Loads an audio item into the next player and returns true once it is queued. Locked items,
	 * non-audio items, x_audio mode, a null item and an unmatched resource all leave no next track
	 * and return false.
	 */
	boolean setNextDataSourceI(MediaObject item) {
		mNextItem = null;
		Log.v(TAG, "try setNextDataSource " + (item != null ? item.getTitle() : null));
		// A prepared player left over from a previous next track is forgotten, so onCompletion
		// does not switch to stale content.
		if (mPreparedMP != null) {
			Log.e(TAG, "still a prepared MP " + mPreparedMP);
			mPreparedMP = null;
		}
		if (item == null ||
				item.isFlagged(MediaObject.LOCKED) ||
				! item.isAudio() ||
				mPrefs.getBoolean("x_audio", false)) {
			Log.v(TAG, "can't setNextDataSource");
		} else {
			Log.v(TAG, "setNextDataSource " + item.getTitle());
			String res = prepareUrl(item);
			if (! res.equals("")) {
	    		try {
    				mNextMP.reset();
					System.gc();
					mNextMP.setDataSource(res, item, mPrefs.getBoolean("media_cache", false));
					mNextMetaData = item.getMetaDataString();
					mNextURI = res;
					mNextItem = item;
					prepareNext();
					return true;
	    		} catch (IllegalStateException e) {
					Log.e(TAG, "IllegalStateN: " + e.getMessage(), e);
					mService.error_toast(R.string.illegal_state2, e.getMessage(), res);
					Apply.apply(mNextMP, "reset");
				} catch (IOException e) {
					Log.e(TAG, "IOExceptionN: ", e);
					mService.error_toast(R.string.ioexception_stream2, e.getMessage(), res);
					Apply.apply(mNextMP, "reset");
				} catch (Exception e) {
					Log.e(TAG, "ExceptionN: '" + res + "'", e);
					mService.error_toast(R.string.exception_stream2, e.getMessage(), res);
	    		} catch (Throwable t) {
	    			Log.e(TAG, "ThrowableN: ", t);
	    		}
			}
		}
		return false;
	}
	
	/**
	 * The next player is prepared only once the current one reports full buffering. If it has not,
	 * onBufferingUpdate calls this again when the current player reaches 100 percent.
	 */
	void prepareNext() {
		if (mNextItem != null) {
			if (mCurrentMP.getBuffered() >= 100) {
				Log.v(TAG, "do actual next preparation");
				try {
					mNextMP.prepareAsync();						
				} catch(Exception e) {
					Log.e(TAG, "prepareNext ", e);
				}
			}				
		}						
	}
	
	/**
	 * Fetches the container's queue and starts the player at the entry whose id equals the
	 * container's fid, or at index 0 if none matches. Returns false for an empty queue without
	 * touching the playlist.
	 */
	boolean setPlayContainer(MediaType.PlayContainer playContainer, MediaObject item) {
		final MediaQueue queue = mService.getPlayContainer(playContainer);
		if (queue.size() == 0) {
			return false;
		}
		int n = 0;
		String fid = playContainer.get("fid");
		for (int i=0; i < queue.size(); i++) {
			if (queue.get(i).getId().equals(fid)) {
				n = i;
				break;
			}
		}
		final Playlist playlist = getPlayer().getPlaylist();
		final int i1 = n;
		// The playlist is replaced and playback started on the UI thread. UPnP control is then
		// dropped so the local player queues the following tracks itself.
		mService.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				playlist.replace(queue);
				getPlayer().play(i1);
				upnpControlled(false);
			}});
		return true;
	}

	/**
	 * Reads the playlist item's entries and, unless the list is empty, replaces the player's
	 * playlist and plays it from the start on the UI thread.
	 */
	boolean setPlaylist(MediaObject item) {
		final MediaQueue queue = AbsPlaylist.read(item);
		if (queue.size() == 0) {
			return false;
		}
		final Playlist playlist = getPlayer().getPlaylist();
		mService.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				playlist.replace(queue);
				getPlayer().play();
				upnpControlled(false);
			}});
		return true;
	}
	
	/**
	 * Stops any running recording first, then fades out or stops playback. Stop events go to the
	 * player as FORCED_STOP only under UPnP control. Every Throwable is swallowed, so a missing
	 * player ends the command quietly.
	 */
	public void stopCmd() {
		try {
			Log.v(TAG, "stop");
			if (mCurrentMR != null) {
				mCurrentMR.stop();
				mCurrentMR.release();
				mCurrentMR = null;
			}

			fadeOut();
			sendStopEvents(false);
			mCurrentMetaData = null;
			mPreparedMP = null;
		} catch (Throwable e) {
		}
	}

	/**
	 * With crossfading and the inoutfading preference on, the player starts silent and a thread
	 * raises its volume in ten steps spread over crossfading milliseconds. For example, 5000 ms
	 * gives 500 ms steps from 0.02 up to 0.9, and the finally block sets full volume if the player
	 * still plays.
	 */
	public void fadeIn(final MediaPlayer mp) {
		if (crossfading > 0 && mPrefs.getBoolean("inoutfading", false)) {
			mp.setVolume(0, 0);
			mp.start();
			new Thread(new Runnable() {
				public void run() {
					// The ramp stops early if playback stops, and the final full-volume step is
					// then skipped as well.
					int steps = FADE_IN.length;
					int interval = crossfading / steps;
					try {
						for (int i=0; i < steps; i++) {
							if (! mp.isPlaying()) {
								break;
							}
							float d = FADE_IN[i];
							mp.setVolume(d, d);
							Thread.sleep(interval);
						}
					} catch (Exception e) {
					} finally {
						if (mp.isPlaying()) {
							mp.setVolume(1f, 1f);
						}
					}
				}}).start();
		} else {
			mp.start();
		}
	}
	
	/**
	 * With fading on, the players are swapped first: the current slot gets the idle former next
	 * player, which is reset, and the old current player fades down on a thread before being
	 * stopped and reset. Without fading, the current player is stopped and reset at once.
	 */
	public void fadeOut() {
		if (crossfading > 0 && mPrefs.getBoolean("inoutfading", false)) {
			// swap pointers
			ProxyMediaPlayer mp = mNextMP;
			// After the swap the fading thread reaches the old player only through mNextMP.
			mNextMP = mCurrentMP;
			mCurrentMP = mp;
			currentReset();
			new Thread(new Runnable() {
				public void run() {
					int steps = FADE_OUT.length;
					int interval = crossfading / steps;
					try {
						for (int i=0; i < steps; i++) {
							if (! mNextMP.isPlaying()) {
								break;
							}
							float d = FADE_OUT[i];
							mNextMP.setVolume(d, d);
							Thread.sleep(interval);
						}
					} catch (Exception e) {
						Log.e(TAG, "fade out: " + e.getMessage(), e);
					} finally {
						if (mNextMP.isPlaying()) {
							mNextMP.stop();
						}
						mNextMP.reset();
					}
				}}).start();
		} else {
			mCurrentMP.stop();
			currentReset();
		}
	}
	
	/**
	 * Creates both players and reports STOPPED to the player directly, without going through UPnP.
	 * Every playback command dereferences mCurrentMP, so this must run first. The equalizer is
	 * initialised only when a session id was obtained.
	 */
	public void subscribe() {
		try {
			mCurrentItem = null;
			mPreparedMP = null;
			mCurrentMP = createMediaPlayer();
			currentReset();
			mNextItem = null;
			mNextMP = createMediaPlayer();
			getPlayer().onRendererEvent(this, "TransportState", "STOPPED");
			if (sEqualizer && sSessionId > 0) {
				EqualizerActivity.init(mService, sSessionId);
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * This renderer is registered as every listener of every player, so each callback tells the
	 * players apart by comparing identity with mCurrentMP and mNextMP. The stored pan levels are
	 * applied at creation.
	 */
	ProxyMediaPlayer createMediaPlayer() {
		ProxyMediaPlayer mp = new ProxyMediaPlayer();
		mp.setOnBufferingUpdateListener(this);
		mp.setOnCompletionListener(this);
		mp.setOnErrorListener(this);
		mp.setOnInfoListener(this);
		mp.setOnMetaDataListener(this);
		mp.setOnPreparedListener(this);
		mp.reset();
		mp.setVolume(mPrefs.getFloat("pan_left", 1), mPrefs.getFloat("pan_right", 1));
		// The first player created supplies the shared session id, and later players are put into
		// that session. Both calls go through reflection by method name.
		if (sSessionId <= 0) {
			try {
				sSessionId = (Integer)Apply.apply(mp, "getAudioSessionId");
			} catch (Exception e) {
			}
			Log.v(TAG, "sessionID: " + sSessionId);
		} else {
			Apply.apply(mp, "setAudioSessionId", sSessionId);
		}
		return mp;
	}
	
	/**
	 * Releases everything and detaches the player, so a later notifyEvent for a player variable
	 * needs a new setPlayer first.
	 */
	public void unsubscribe() {
		release();
		mPlayer = null;
	}

	public void unpauseCmd() {
		Log.v(TAG, "unpause");
		mCurrentMP.unpause();
		notifyEvent("TransportState", "PLAYING");
		flushEvents();
	}
	
	// OnBufferingUpdateListener
	
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Acts only on the first report of 100 percent for each player, which the stored buffered
		// value tracks. When that player is the current one, this triggers the deferred
		// preparation of the next track.
		Log.v(TAG, "buffering: " + mp + " " + percent );
		ProxyMediaPlayer pmp = (ProxyMediaPlayer)mp;
		if (percent == 100) {
			int old_percent = pmp.getBuffered();
			if (old_percent < 100) {
				pmp.setBuffered(100);
				if (mp == mCurrentMP) {
					prepareNext();
				}
			}
		}
	}
	
	// OnCompletionListener

	public void onCompletion(MediaPlayer mp) {
		// If a prepared next player exists and starts, or if the player that finished is no longer
		// the current one (for example, the old player after a crossfade), the now-current track's
		// duration, metadata and URI are published. Otherwise playback has ended and stop events
		// are sent.
		Log.v(TAG, "completed " + mp + " playing: " + mp.isPlaying());
		if ((mPreparedMP != null && startNextPlayer()) || mp != mCurrentMP) {
			notifyEvent("CurrentTrackDuration", UpnpUtil.ms2upnp(mCurrentMP.getDuration()));
			notifyEvent("CurrentTrackMetaData", mCurrentMetaData);
			notifyEvent("AVTransportURIMetaData", mCurrentMetaData);
			notifyPlayer("CurrentMetaData", mCurrentMetaData);
			notifyEvent("AVTransportURI", mCurrentURI);
			flushEvents();
		} else {
			sendStopEvents(false);
		}
	}
    
	/**
	 * Moves the next track's item, metadata and URI into the current fields and swaps the two
	 * players, so the finished player is reused for the next next-track. With chaining the
	 * platform has already started the chained player, so start is called only without chaining.
	 * Returns false if start throws.
	 */
	public boolean startNextPlayer() {
		Log.v(TAG, "startNextPlayer");
    	mCurrentItem = mNextItem;
    	mCurrentMetaData = mNextMetaData;
    	mCurrentURI = mNextURI;
    	ProxyMediaPlayer mp = mNextMP;
    	mNextItem = null;
    	// The old current player becomes the next slot; setNextDataSourceI resets it before
    	// loading new content.
    	mNextMP = mCurrentMP;
    	mCurrentMP = mp;
    	if (mCurrentMP != mPreparedMP) {
    		Log.e(TAG, "current and prepared differ " + mCurrentMP + " != " + mPreparedMP);
    	}
		mPreparedMP = null;
		try {
			// Crossfading forces audioChaining off, so the crossfade path always takes the
			// explicit start.
			if (! audioChaining()) {
				mp.start();
				Log.v(TAG, "explicitly started playing");
			} else {
				Log.v(TAG, "started playing");
			}
    		return true;
		} catch (Exception e) {
			mService.error_toast(R.string.exception1, e.getMessage());
		}
		return false;
	}
	
	// MediaPlayer.OnErrorListener

	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Errors from the next player are reported as handled, so playback continues. Errors from
		// the current player send a forced stop and return false, and the platform then calls
		// onCompletion, which may still switch to a prepared next player.
		boolean ret = true;
		Log.e(TAG, "error " + mp + " what: " + what + " - extra: " + extra);
		
		if (mp != mNextMP) {
			sendStopEvents(true);
			ret = false;
		}
		return ret;
	}

	// MediaPlayer.OnInfoListener

	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Info events are only logged; returning false leaves them unhandled.
		Log.e(TAG, "info " + mp + " what: " + what + " - extra: " + extra);
		return false;
	}
	
	// OnErrorListener
	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		// A failed recorder is released and forgotten, so the next record call prepares a new one.
		Log.e(TAG, "error " + mr + " what: " + what + " - extra: " + extra);
		mr.release();
		mCurrentMR = null;
		sendStopEvents(true);
	}

	// OnInfoListener

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		Log.e(TAG, "info " + mr + " what: " + what + " - extra: " + extra);
	}

	// IcySplitter.OnMetaDataListener
	@Override
	public void onMetaData(Object mp, String key, String value) {
		// Chooses the item by player identity: the current player's item, otherwise the next item.
		// A null key marks a new stream and republishes the item's metadata as the current track
		// metadata. Any other key is merged into a copy of the item so the player sees a changed
		// object.
		Log.i(TAG, "MetaData " + key + ": '" + value + "'");
		MediaObject item;
		if (mp == mCurrentMP) {
			item = mCurrentItem;
		} else {
			item = mNextItem;
		}
		if (item != null) {
			if (key == null) {
				// new stream
				mCurrentMetaData = item.getMetaDataString();
				notifyEvent("CurrentTrackMetaData", mCurrentMetaData);
				flushEvents();
			} else {
				item = MediaObjectInfo.mergeIcyMetaData(
						new MediaObject(item), key, value); // new to notify player
				if (mp == mCurrentMP) {
					mCurrentItem = item;
				} else {
					mNextItem = item;
				}
				// The icy-metadata key also triggers the null-key path, so the merged values are
				// published immediately.
				if (key.equals("icy-metadata")){
					onMetaData(mp, null, null);
				}
			}
		}
	}

	// OnPreparedListener
	public void onPrepared(MediaPlayer mp) {
		// mValidMP becomes true for either player. A prepared next player is recorded as ready,
		// starts the crossfade detector if none runs, and is chained after the current one. A
		// prepared current player starts, seeks to the resume point, and publishes its state.
		Log.v(TAG, "prepared " + mp);
		mValidMP = true;
		if (mp == mNextMP) {
			mPreparedMP = mNextMP;
			if (crossfading > 0 && mCFDetector == null) {
				mCFDetector = new CFDetector();
				mCFDetector.start();
			}
			// The prepared player's own successor is cleared first, so it cannot still point at
			// the current player from an earlier swap.
			if (audioChaining()) {
				Log.v(TAG, "setNextMediaPlayer " + mPreparedMP);
				// the prepared player has no successor yet
				Apply.applyTyped(mPreparedMP, "setNextMediaPlayer", MediaPlayer.class, null);
				// chain the prepared player after the current one
				Apply.applyTyped(mCurrentMP, "setNextMediaPlayer", MediaPlayer.class, mPreparedMP);
			}
		} else if (mp == mCurrentMP) {
			try {
				int duration = mp.getDuration();
				fadeIn(mp);
				Log.v(TAG, "seeking to " + mLastPlaybackPosition);
				// Only a positive resume position causes a seek, so a new track starts at 0.
				if (mLastPlaybackPosition > 0) {
					mp.seekTo((int)mLastPlaybackPosition);
				}
				notifyEvent("TransportState", "PLAYING");
				notifyEvent("CurrentTrackMetaData", mCurrentMetaData);
				notifyEvent("AVTransportURI", mCurrentURI);
				notifyEvent("CurrentTrackDuration", UpnpUtil.ms2upnp(duration));
				// Under UPnP control the controller supplies one URI at a time, so it always
				// reports one track. Otherwise it reports the local playlist size and a one-based
				// track index, for example index 4 becomes "5".
				if (mUpnpControlled) {
					notifyEvent("NumberOfTracks", "1");
					notifyEvent("CurrentTrack", "1");
				} else {
					notifyEvent("NumberOfTracks", String.valueOf(getPlayer().getPlaylist().size()));
					notifyEvent("CurrentTrack", String.valueOf(getPlayer().getCurrentTrack() + 1));
				}
				flushEvents();
				Log.v(TAG, "started playing");
			} catch (Exception e) {
				mService.error_toast(R.string.exception1, e.getMessage());
			}
		}
	}
	
	//player events
	
	void sendStopEvents(boolean full) {
		// FORCED_STOP goes to the player only when full is set or UPnP drives playback. The UPnP
		// variables are always reset to their stopped defaults, and the STOPPED state also reaches
		// the player through playerVariables.
		if (full || mUpnpControlled) {
			getPlayer().onRendererEvent(this, "TransportState", "FORCED_STOP");
		}
		notifyEvent("TransportState", "STOPPED");
		notifyEvent("CurrentTrackMetaData", "<DIDL-Lite></DIDL-Lite>");
		notifyEvent("AVTransportURI", "");
		notifyEvent("CurrentTrackDuration", "00:00:00");
		notifyEvent("NumberOfTracks", "0");
		notifyEvent("CurrentTrack", "0");
		flushEvents();
	}

	/**
	 * Regex over protocol info that selects image resources. It is passed as the filter to
	 * matchRes and getResNode.
	 */
	static String[] imageFilter = {".*:image/.*"};
	
	/**
	 * Picks the resource and its URI on the calling thread, then on the UI thread either shows an
	 * invalid-resource toast or asks the activity to pick a viewer. Nothing is shown when no
	 * activity exists.
	 */
	protected void showItem(final MediaObject item, String dfltMime, String[] filter) {
		final Node res = item.getResNode(filter);
		final Uri uri = res == null ? null : AndrMediaObject.getUri(res);
		// With viewer_filter on, the resource's own MIME type is used; otherwise, or when no
		// resource is found, the caller's default is used.
		final String mime = (mPrefs.getBoolean("viewer_filter", true) && res != null) ?
				MediaObject.getMime(res) : dfltMime;
		mService.runOnUiThread(new Runnable() { public void run() {
			if (uri == null) {
				mService.error_toast(R.string.invalid_resource1, item.getRes());
			} else {
				Log.v(TAG, "show item " + uri.toString());
				if (mService.getActivity() != null) {
					mService.getActivity().pickViewer(mime, uri, item);
				}
			}
		}});
	}
	
	/**
	 * Returns -1 for the remote volume.
	 */
	public int getRemoteVolume() {
		return -1;
	}
	
	/**
	 * The argument is ignored: the current system music volume is read and republished.
	 */
	public void setRemoteVolume(Integer vol) {
		notifyEvent("Volume", String.valueOf(getVolume()));
		flushEvents();
	}
	
	/**
	 * Pan runs from 0 to 100 with 50 as centre, and one channel is lowered linearly. For example,
	 * 25 gives left 1 and right 0.5, and 80 gives left 0.4 and right 1. The levels are stored so
	 * createMediaPlayer applies them to new players.
	 */
	public void setPanning(Integer pan) {
		float left = 1;
		float right = 1;
		if (pan < 50) {
			right = pan / 50f;
		}
		if (pan > 50) {
			left = (100-pan)/50f;
		}
		if (mCurrentMP!= null) {
			mCurrentMP.setVolume(left, right);
		}
		if (mNextMP!= null) {
			mNextMP.setVolume(left, right);
		}
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putFloat("pan_left", left);
		editor.putFloat("pan_right", right);
		editor.commit();
	}
	
	/**
	 * Inverts setPanning. For example, left 1 and right 0.5 gives round(0.5*50) = 25, and left 0.4
	 * and right 1 gives round(1.6*50) = 80.
	 */
	public int getPanning() {
		float left = mPrefs.getFloat("pan_left", 1);
		float right = mPrefs.getFloat("pan_right", 1);
		return Math.round((1 + right - left) * 50); 
	}
	
	// AudioManager volume
	public int getVolume() {
		// Scales the music stream's step index to a percentage with integer division. For example,
		// step 7 of 15 gives 46.
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		Log.v(TAG, "Audio max: " + max);
		int vol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		return vol * 100 / max;
	}
	
	public void setImmediateVolume(Integer vol) {
		setVolume(vol.intValue());
	}

	public void setVolume(Integer vol) {
		setVolume(vol.intValue());
	}

	/**
	 * Converts a percentage to a step index with truncation, so 50 percent of 15 steps becomes 7,
	 * which getVolume later reports as 46. Flag 0 changes the volume without showing the system
	 * volume panel.
	 */
	public void setVolume(int vol) {
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int i = vol * max / 100;
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
	}
	
	/**
	 * Releasing from the finalizer also schedules stopUpnp in the background.
	 */
	public void finalize() {
		release();
	}

	// CyberLinkC device actions
	
	public void startUpnp() {
		// If UPnP is already running, this only re-announces the device. The first start loads the
		// descriptions and icon from the assets, and any loading failure returns before
		// mUpnpInitialized is set, so the next call retries. Each start resets the state
		// variables, starts the device and makes this the active renderer.
		if (mUpnpRunning) {
			announce();
		} else {
			if (! mUpnpInitialized) {
				AssetManager ass = mService.getAssets();
				int i=0;
				try {
					// The same counter indexes DESCRIPTION for the device and then each service,
					// so a service list longer than the remaining entries throws and aborts the
					// start.
					loadDescription(ass.open(DESCRIPTION[i++]));
					Log.v(TAG, "loaded " + DESCRIPTION[0]);
					ServiceList services = getAllServiceList();
					for (Service service : services) {
						service.loadSCPD(ass.open(DESCRIPTION[i++]));
						Log.v(TAG, "loaded " + DESCRIPTION[i-1]);
					}
					// The icon is served from the device's own HTTP server at /icon.png.
					loadRawData("/" + ICON, ass.open(ICON)); 
				} catch (Exception e) {
					Log.e(TAG, "create device ", e);
					return;
				}

				setActionListener(this);
				setQueryListener(this);
				setUDN(getUDN());
				setFriendlyName(mFriendlyName);
				setHTTPPort(0);
				setNMPRMode(true);
				// The shortlease preference sets a 60 second lease.
				if (mPrefs.getBoolean("shortlease", false)) {
					setLeaseTime(60);
				}
				mUpnpInitialized = true;
			}
			// State is reinitialised on every start, so a restarted device does not carry over old
			// track values.
			initUpnpState();
			start();
			mUpnpRunning = true;
			mService.notifyUpnp(true);
			mService.setRenderer(this, false, false);
			CyberDevice.setDeviceInfo(this, mDeviceObject.getMetaData());
		}
	}
	
	/**
	 * Joins all location URLs, each followed by a space.
	 */
	public String getLocation() {
		String loc = "";
		String[] locs = getLocationURLs();
		for (String l : locs) {
			loc += l + " ";
		}
		return loc;
	}
	
	/**
	 * Leaving UPnP also drops UPnP control, which calls into the player, so a player must be set.
	 */
	public void stopUpnp() {
		if (mUpnpRunning) {
			stop();
			mUpnpRunning = false;
			upnpControlled(false);
			mService.notifyUpnp(false);
		}
	}
	
	/**
	 * Turns each cached MIME entry that starts with "http:" into an extra sink entry. For example,
	 * "http:audio/x-foo" becomes ",http-get:*:audio/x-foo*:*".
	 */
	String cachedSink() {
    	Set<String> sinks = mService.getCachedMimeTypes();
    	String cSink = "";
    	for (String sink : sinks) {
    		if (sink.startsWith("http:")) {
    			cSink += ",http-get:*:" + sink.substring(5) + "*:*";
    		}
    	}
    	return cSink;
	}
	
	/**
	 * Every name in the three tables must exist as a state variable in the loaded descriptions, or
	 * getStateVariable returns null and setValue fails. Volume and SinkProtocolInfo are then
	 * replaced with live values.
	 */
	void initUpnpState() {
		for (int i=0; i < rendererVariables.length; i += 2) {
			StateVariable var = getStateVariable(rendererVariables[i]);
			var.setValue(rendererVariables[i + 1]);
		}
		for (int i=0; i < connectionVariables.length; i += 2) {
			StateVariable var = getStateVariable(connectionVariables[i]);
			var.setValue(connectionVariables[i + 1]);
		}
		for (int i=0; i < transportVariables.length; i += 2) {
			StateVariable var = getStateVariable(transportVariables[i]);
			var.setValue(transportVariables[i + 1]);
		}
		StateVariable var = getStateVariable("Volume");
		var.setValue(String.valueOf(getVolume()));
		
		var = getStateVariable("SinkProtocolInfo");
		var.setValue(mSinkProtocolInfo + cachedSink());
	}
	
	/**
	 * Writes nothing while UPnP is stopped, so notifyEvent can be called at any time without
	 * touching the device's variables.
	 */
	public void setStateVariableValue(String name, String value) {
		if (mUpnpRunning) {
			super.setStateVariableValue(name, value);
		}
	}
	
	/**
	 * Player variables reach the player first, and getPlayer must be non-null for them. Callers
	 * batch several calls and then call flushEvents.
	 */
	public void notifyEvent(String name, String value) {
		if (playerVariables.contains(name)) {
			getPlayer().onRendererEvent(this, name, value);
		}

		setStateVariableValue(name, value);
	}
	
	public void notifyPlayer(String name, String value) {
		getPlayer().onRendererEvent(this, name, value);	
	}
	
	// CyberLinkC IfcImplC

	// ConnectionManager

	public boolean actionGetCurrentConnectionIDs(Action action) {
		// Reports the stored connection id list, which initUpnpState sets to "0".
		Argument argument = action.getArgument("ConnectionIDs");
		argument.setValue(getStateVariable("CurrentConnectionIDs").getValue());
		return true;
	}

	/**
	 * Answers with fixed values for the single output connection.
	 */
	public boolean actionGetCurrentConnectionInfo(Action action) {
		setArgumentValue(action, "RcsID", "0");
		setArgumentValue(action, "AVTransportID", "0");
		setArgumentValue(action, "ProtocolInfo", "");
		setArgumentValue(action, "PeerConnectionManager", "");
		setArgumentValue(action, "PeerConnectionID", "0");
		setArgumentValue(action, "Direction", "Output");
		setArgumentValue(action, "Status", "OK");
		return true;
	}

	public boolean actionGetCurrentTransportActions(Action action) {
		return false;
	}

	public boolean actionGetDeviceCapabilities(Action action) {
		getRelatedArgument(action, "PlayMedia", "PossiblePlaybackStorageMedia");
		getRelatedArgument(action, "RecMedia", "PossibleRecordStorageMedia");
		getRelatedArgument(action, "RecQualityModes", "PossibleRecordQualityModes");
		return true;
	}

	public boolean actionGetMediaInfo(Action action) {
		getRelatedArgument(action, "NrTracks", "NumberOfTracks");
		getRelatedArgument(action, "MediaDuration", "CurrentMediaDuration");
		getRelatedArgument(action, "CurrentURI", "AVTransportURI");
		getRelatedArgument(action, "CurrentURIMetaData", "AVTransportURIMetaData");
		getRelatedArgument(action, "NextURI", "NextAVTransportURI");
		getRelatedArgument(action, "NextURIMetaData", "NextAVTransportURIMetaData");
		getRelatedArgument(action, "PlayMedium", "PlaybackStorageMedium");
		getRelatedArgument(action, "RecordMedium", "RecordStorageMedium");
		getRelatedArgument(action, "WriteStatus", "RecordMediumWriteStatus");
		return true;
	}

	/**
	 * RelTime comes from the live player position, while the other fields come from state
	 * variables. Any Throwable, such as no player yet, fails the action.
	 */
	public boolean actionGetPositionInfo(Action action) {
		try {
			int pos = mCurrentMP.getCurrentPosition();
			setArgumentValue(action, "InstanceID", "0");
			getRelatedArgument(action, "Track", "CurrentTrack");
			getRelatedArgument(action, "TrackDuration", "CurrentTrackDuration");
			getRelatedArgument(action, "TrackMetaData", "CurrentTrackMetaData");
			getRelatedArgument(action, "TrackURI", "CurrentTrackURI");
			setArgumentValue(action, "RelTime", UpnpUtil.ms2upnp(pos));
			getRelatedArgument(action, "AbsTime", "AbsoluteTimePosition");
			getRelatedArgument(action, "RelCount", "RelativeCounterPosition");
			getRelatedArgument(action, "AbsCount", "AbsoluteCounterPosition");
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	public boolean actionGetProtocolInfo(Action action) {
		getRelatedArgument(action, "Source", "SourceProtocolInfo");
		getRelatedArgument(action, "Sink", "SinkProtocolInfo");
		return true;
	}

	public boolean actionGetTransportInfo(Action action) {
		getRelatedArgument(action, "CurrentTransportState", "TransportState");
		getRelatedArgument(action, "CurrentTransportStatus", "TransportStatus");
		getRelatedArgument(action, "CurrentSpeed", "TransportPlaySpeed");
		return true;
	}

	public boolean actionGetTransportSettings(Action action) {
		getRelatedArgument(action, "PlayMode", "CurrentPlayMode");
		getRelatedArgument(action, "RecQualityMode", "CurrentRecordQualityMode");
		return true;
	}

	// RenderingControl
	
	public boolean actionGetVolume(Action action) {
		Log.v(TAG, "get_volume a");
		getRelatedArgument(action, "CurrentVolume", "Volume");
		Log.v(TAG, "get_volume b");
		return true;
	}

	/**
	 * Returns the equalizer's preset names when the equalizer is available and lists some;
	 * otherwise it falls back to the stored "Default".
	 */
	public boolean actionListPresets(Action action) {
		if (sEqualizer) {
			String[] presets = EqualizerActivity.listPresets(mService, sSessionId);
			if (presets != null) {
				setArgumentValue(action, "CurrentPresetNameList", Util.joinStrings(presets));
				return true;
			}
		}
		getRelatedArgument(action, "CurrentPresetNameList", "PresetNameList");
		return true;
	}

	/**
	 * Without an equalizer the requested preset is ignored, but the action still succeeds.
	 */
	public boolean actionSelectPreset(Action action) {
		if (sEqualizer) {
			String preset = getArgumentValue(action, "PresetName");
			EqualizerActivity.selectPreset(mService, preset);			
		}
		return true;
	}
	
	// AVTransport
	
	public boolean actionNext(Action action) {
		getPlayer().next();
		return true;
	}

	/**
	 * Only resumes a paused track. SetAVTransportURI already starts playback through onPrepared,
	 * so Play in any other state does nothing.
	 */
	public boolean actionPlay(Action action) {
		if (getStateVariable("TransportState").getValue().equals("PAUSED_PLAYBACK")) {
			unpauseCmd();
		}
		return true;
	}

	public boolean actionPause(Action action) {
		pauseCmd();
		return true;
	}

	public boolean actionPrevious(Action action) {
		getPlayer().previous();
		return true;
	}

	public boolean actionRecord(Action action) {
		recordCmd();
		return true;
	}

	/**
	 * REL_TIME targets are converted to milliseconds, for example "00:00:45" becomes 45000.
	 * TRACK_NR plays that playlist index. Any other unit fails with status 402.
	 */
	public boolean actionSeek(Action action) {
		String unit = getArgumentValue(action, "Unit");
		String pos = getArgumentValue(action, "Target");
		if (unit.equals("REL_TIME")) {
			seekTo(UpnpUtil.upnp2ms(pos));
		} else if (unit.equals("TRACK_NR")) {
			getPlayer().play(Util.toInt(pos));
		} else {
			action.setStatus(402, "Argument Unit value '" + unit + "' not supported");
			return false;
		}
		return true;
	}

	/**
	 * Tight control is set on the player on every call, as the inverse of the flag. Only a change
	 * to controlled makes this the active renderer, on the UI thread.
	 */
	public void upnpControlled(boolean controlled) {
		getPlayer().setTightControl(! controlled);
		if (mUpnpControlled != controlled) {
			Log.v(TAG, "change mUpnpControlled to " + controlled);
			mUpnpControlled = controlled;
			if (controlled) {
				mService.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mService.setRenderer(AndroidRenderer.this, false, false);
					}
				});
			}
		}
	}
	
	/**
	 * Marks UPnP control first, so setNextDataSource refuses player-driven next tracks. It then
	 * builds an item from the DIDL metadata, completes its resource with the URI, and starts it
	 * immediately.
	 */
	public boolean actionSetAVTransportURI(Action action) {
		upnpControlled(true);
		Log.v(TAG, "SetAVTransportURI called");
		String metaData = getArgumentValue(action, "CurrentURIMetaData");
		Log.v(TAG, "metaData: " + metaData);
		String uri = getArgumentValue(action, "CurrentURI");
		Log.v(TAG, "uri: " + uri);
		
		MediaObject item = new MediaObject(metaData);
		item.completeRes(uri);
		
		Log.v(TAG, "item: " + item);

		if (setDataSource(item, true)) {
			notifyPlayer("CurrentMetaData", metaData);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses the internal loader directly, bypassing the UPnP-control check. It publishes the next
	 * URI and metadata and returns true even when loading failed.
	 */
	public boolean actionSetNextAVTransportURI(Action action) {
		Log.v(TAG, "SetNextAVTransportURI called");
		String metaData = getArgumentValue(action, "NextURIMetaData");
		Log.v(TAG, "metaData: " + metaData);
		String uri = getArgumentValue(action, "NextURI");
		Log.v(TAG, "metaData: " + metaData);
		
		MediaObject item = new MediaObject(metaData);
		item.completeRes(uri);
		
		// The result is not checked.
		setNextDataSourceI(item);
		notifyEvent("NextAVTransportURI", uri);
		notifyEvent("NextAVTransportURIMetaData", metaData);
		flushEvents();
		
		return true;
	}

	/**
	 * SHUFFLE shuffles the service playlist once instead of being set as the player's play mode.
	 */
	public boolean actionSetPlayMode(Action action) {
		Log.v(TAG, "SetPlayMode called");
		String playMode = getArgumentValue(action, "NewPlayMode");
		int mode = Player.getPlayMode(playMode);
		if (mode == Player.SHUFFLE) {
			mService.getPlaylist().shuffle();
		} else {
			getPlayer().setPlayMode(mode);
		}
		return true;
	}

	/**
	 * Calls Util.toInt with 50 as its second argument. The requested string, not the volume
	 * re-read after rounding, is what gets published.
	 */
	public boolean actionSetVolume(Action action) {
		String volume = getArgumentValue(action, "DesiredVolume");
		Log.v(TAG, "SetVolume to " + volume);
		setVolume(Util.toInt(volume, 50));
		notifyEvent("Volume", volume);
		flushEvents();
		return true;
	}

	/**
	 * Marks UPnP control before stopping, so stopCmd sends FORCED_STOP to the player.
	 */
	public boolean actionStop(Action action) {
		upnpControlled(true);
		stopCmd();
		Log.v(TAG, "Stop called");
		return true;
	}
	
	// rpl playlist extension

	public boolean actionGetPlaylistInfo(Action action) {
		// Only the Static playlist type is answered; any other type fails.
		Log.v(TAG, "GetPlaylistInfo called");
		String plType = getArgumentValue(action, "PlaylistType");
		if (plType.equals("Static")) {
			Node plInfo = new Node("playlistInfo");
			plInfo.setAttribute("xmlns", "urn:schemas-upnp-org:av:rpl");
			Node stPlInfo = new Node("staticPlaylistInfo");
			plInfo.add(stPlInfo);
			Node info = new Node("playlistState", "Idle");
			stPlInfo.add(info);
			// Both length limits are 2*1024*1024 = 2097152.
			Node info1 = new Node("playlistChunkLengthMax", String.valueOf(2*1024*1024));
			stPlInfo.add(info1);
			Node info2 = new Node("playlistTotalLengthMax", String.valueOf(2*1024*1024));
			stPlInfo.add(info2);
			Node info3 = new Node("playlistCurrentFormat");
			stPlInfo.add(info3);
			Node info4 = new Node("playlistAllowedFormats");
			stPlInfo.add(info4);
			Node format = new Node("contentType");
			format.setAttribute("MIMEType", "text/xml");
			format.setAttribute("extendedType", "DLNA.ORG_PN=DIDL_V");
			info4.add(format);
			setArgumentValue(action, "PlaylistInfo", plInfo.toDocument());
			return true;
		} else {
			return false;
		}
	}
    
    // CxPlaylist actions

	public boolean actionX_Cx_GetAVPlaylist(Action action) {
		// Passes a mask with every bit set except LOCAL and DISABLED, and zips the text of the
		// result. PlayMode is always returned empty.
		Log.v(TAG, "X_Cx_GetAVPlaylist called");
		String pls = Util.zip(mService.getPlaylist().getFiltered(~(MediaObject.LOCAL | MediaObject.DISABLED)).toString());
		String mode = "";
		setArgumentValue(action, "Playlist", pls);
		setArgumentValue(action, "PlayMode", mode);
		return true;
	}

    // CxParameters actions: only AndroidRenderer

	public boolean actionX_Cx_GetBooleanParameter(Action action) {
		// Unknown parameter names fail the action. The preference defaults here match the ones
		// read elsewhere in the file.
		Log.v(TAG, "X_Cx_GetBooleanParameter called");
		String name = getArgumentValue(action, "ParameterName");
		Log.v(TAG, "ParamgerName: " + name);
		String arg = null;
		if (name.equals("CacheMedia")) {
			arg = String.valueOf(mPrefs.getBoolean("media_cache", false));
		} else if (name.equals("FullScreen")) {
			arg = String.valueOf(getPlayer().getFullScreen());
		} else if (name.equals("Gapless")) {
			arg = String.valueOf(mPrefs.getBoolean("gapless", true));
		} else if (name.equals("MimeTypeMatch")) {
			arg = String.valueOf(mPrefs.getBoolean("mimematch", true));
		} else if (name.equals("StartUpShuffle")) {
			arg = String.valueOf(mPrefs.getBoolean("startupshuffle", false));
		} else if (name.equals("VisibleInfo")) {
			arg = String.valueOf(getPlayer().getVisibleInfo());
		} 
		if (arg != null) {
			setArgumentValue(action, "ParameterValue", arg);
			return true;
		} 
		return false;
	}

	/**
	 * "1" or "true", in any case, means true. The value is applied on the UI thread by calling
	 * "set" plus the name through reflection, for example FullScreen becomes setFullScreen. The
	 * action returns true without checking the call.
	 */
	public boolean actionX_Cx_SetBooleanParameter(Action action) {
		Log.v(TAG, "X_Cx_SetBooleanParameter called");
		final String name = getArgumentValue(action, "ParameterName");
		String arg = getArgumentValue(action, "ParameterValue").toLowerCase();
		final boolean val = arg.equals("1") || arg.equals("true");
		mService.runOnUiThread(new Runnable() { public void run() {
			Apply.apply(getPlayer(), "set" + name, val);
		}});
		return true;
	}

	/**
	 * Reports whole seconds with integer division, so 2500 ms becomes "2".
	 */
	public boolean actionX_Cx_GetCrossfade(Action action) {
		Log.v(TAG, "X_Cx_GetCrossfade called");
		String arg = String.valueOf(crossfading / 1000);
		setArgumentValue(action, "Crossfade", arg);
		return true;
	}

    // CxProtocolInfo action:
	
	public boolean actionX_Cx_GetProtocolInfo(Action action) {
		Log.v(TAG, "X_Cx_GetProtocolInfo called");
		String arg = mPrefs.getString("protocol_info", "");
		setArgumentValue(action, "ProtocolInfo", arg);
		return true;
	}
	
    // CxSetExtraParameter actions: only AndroidRenderer

	public boolean actionX_Cx_GetSlideshow(Action action) {
		Log.v(TAG, "X_Cx_GetSlideshow called");
		String arg = mPrefs.getString("slideshow", "0");
		setArgumentValue(action, "Slideshow", arg);
		return true;
	}

	/**
	 * The sleep runs on its own thread, so this method returns its result before the service
	 * quits.
	 */
	public boolean actionX_Cx_PowerOff(Action action) {
		Log.v(TAG, "X_Cx_PowerOff called");
		new Thread(new Runnable() { public void run() {
			// wait to reply to the request
			SystemClock.sleep(1000);
			mService.quitSilent();
		}}).start();
		return true;
	}

	/**
	 * Unzips the new playlist, replaces the service playlist, sets the play mode, and hands
	 * control back to the local player.
	 */
	public boolean actionX_Cx_SetAVPlaylist(Action action) {
		Log.v(TAG, "X_Cx_SetAVPlaylist called");
		String pls = getArgumentValue(action, "NewPlaylist");
		String mode = getArgumentValue(action, "NewPlayMode");
		MediaQueue queue = new MediaQueue(Util.unzip(pls));
		mService.replacePlaylist(this, queue, mode);
		getPlayer().setPlayMode(Player.getPlayMode(mode));
		upnpControlled(false);
		return true;
	}

	/**
	 * The preference keeps the seconds string, while the field holds milliseconds. For example,
	 * "3" becomes 3000.
	 */
	public boolean actionX_Cx_SetCrossfade(Action action) {
		Log.v(TAG, "X_Cx_SetCrossfade called");
		String arg = getArgumentValue(action, "Crossfade");
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("crossfading", arg);
		editor.commit();
		crossfading = Util.toInt(arg) * 1000;
		return true;
	}
	
	/**
	 * Only stored; the constructor reads it, so the sink list changes when the renderer is next
	 * constructed.
	 */
	public boolean actionX_Cx_SetProtocolInfo(Action action) {
		Log.v(TAG, "X_Cx_SetProtocolInfo called");
		String arg = getArgumentValue(action, "ProtocolInfo");
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("protocol_info", arg);
		editor.commit();
		return true;
	}
	
	public boolean actionX_Cx_SetSlideshow(Action action) {
		Log.v(TAG, "X_Cx_SetSlideshow called");
		String arg = getArgumentValue(action, "Slideshow");
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("slideshow", arg);
		editor.commit();
		return true;
	}

	// IfcImplC
	// event notification

	public void deviceEventNewSubscriptionReceived(Service service, SubscriptionRequest subReq) {
		// For services that have LastChange, its send-events flag is switched off and back on
		// before the superclass handles the subscription; other services go straight to the
		// superclass.
		StateVariable lastChange = service.getStateVariable(LAST_CHANGE);
		if (lastChange != null) {
			lastChange.setSendEvents(false);
			lastChange.setSendEvents(true);
		}
		super.deviceEventNewSubscriptionReceived(service, subReq);
	}

	@Override
	public String getEventDataXmlns(Service service) {
		// Maps the three AV service types to their event metadata namespaces, and defers any other
		// type to the superclass.
		String serviceType = service.getServiceType();
		if (serviceType.equals("urn:schemas-upnp-org:service:ConnectionManager:1")) {
			return "urn:schemas-upnp-org:metadata-1-0/CM/";
		} else if (serviceType.equals("urn:schemas-upnp-org:service:RenderingControl:1")) {
			return "urn:schemas-upnp-org:metadata-1-0/RCS/";
		} else if (serviceType.equals("urn:schemas-upnp-org:service:AVTransport:1")) {
			return "urn:schemas-upnp-org:metadata-1-0/AVT/";
		} else { 
			return super.getEventDataXmlns(service);
		}
	}

	// RendererIfc
	
	public void onRendererEvent(RendererIfc renderer, String var, String value) {		
	}

	// encapsulate actions
	
	public long getProperties() {
		// Fixed capability set; isRecordable reads the RECORDABLE bit from here.
		return RECORDABLE | PAUSEABLE | NEARGAPLESS | EXTENDEDTAGS | ANDROIDRENDERER;
	}
	
	/**
	 * Returns false for every property name.
	 */
	public boolean getProperty(String property) {
		return false;
	}

	// PrefsIfc
	
	public int getPrefResource() {
		return R.xml.localprefs;
	}
	
	// crossfade detection
	
	class CFDetector extends Thread {
		/**
		 * Polls once a second. When the current track has less than crossfading milliseconds left,
		 * it clears the detector reference so onPrepared can start a new one, then begins the
		 * crossfade and ends. For example, duration 200000, position 196500 and crossfading 5000
		 * give 3500 left, which triggers it. An interrupt from currentReset ends the loop through
		 * the catch.
		 */
		public void run() {
			try {
				while (true) {
					Thread.sleep(1000);
					if (mCurrentMP.isPlaying()) {
						int toend = mCurrentMP.getDuration() - mCurrentMP.getCurrentPosition();
						if (toend < crossfading) {
							mCFDetector = null;
							startCrossfading(toend);
							break;
						}
					}
				}
			} catch (Exception e) {
				mCFDetector = null;
			}
		}
	}
	
	/**
	 * Needs a prepared next player, so without one nothing happens. The next player is muted and
	 * swapped in, then over toend milliseconds the new current player ramps up through FADE_IN
	 * while the old one ramps down through FADE_OUT. For example, toend 3500 gives 350 ms steps.
	 * The old player is not stopped here: it plays to its end, and its onCompletion takes the
	 * branch for a non-current player.
	 */
	private void startCrossfading(final int toend) {
		Log.v(TAG, "startCrossfading");
		
		if (mPreparedMP != null) {
			Log.v(TAG, "nextMP " + mNextMP);
			mNextMP.setVolume(0, 0);
			if (startNextPlayer()) {
				new Thread(new Runnable() {
					public void run() {
						int steps = FADE_IN.length;
						int interval = toend / steps;
						try {
							for (int i=0; i < steps; i++) {
								float vIn = FADE_IN[i];
								float vOut = FADE_OUT[i];
								if (mCurrentMP.isPlaying()) {
									Log.v(TAG, "currentMP " + mCurrentMP);
									mCurrentMP.setVolume(vIn, vIn);
								}
								if (mNextMP.isPlaying()) {
									Log.v(TAG, "nextMP " + mNextMP);
									mNextMP.setVolume(vOut, vOut);
								}
								Thread.sleep(interval);
							} 
						} catch (Exception e) {
						} finally {
							if (mCurrentMP.isPlaying()) {
								mCurrentMP.setVolume(1f, 1f);						
							}
						}
					}}).start();			
			}
		}
	}
}
