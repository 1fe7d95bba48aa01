/*
 * Acts as the long-lived Android service that owns the app's player, browser, local media server
 * and every discovered renderer and server, all keyed by UDN in one concurrent device map.
 * onCreate sets up caches and the core objects, then a background thread runs initDevices to add
 * the local renderer, the UPnP control point and the WAN servers and to build the foreground
 * notification. Adding or removing a device rebuilds the playlist's renderer list or the browser's
 * server list from that map. Work for the screen goes through runOnUiThread, which posts to the
 * attached activity under the one-permit guiSem, and setRenderer takes the same semaphore while
 * swapping players. Shutdown runs release, which saves playlist and browser state and stops the
 * caches, then releaseDevices on a background thread, which frees the devices and kills the
 * process.
 */
package cx.hoohol.silanoid;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import cx.hoohol.silanoid.compat.RemoteControlClient;
import cx.hoohol.silanoid.renderer.AndroidRenderer;
import cx.hoohol.silanoid.renderer.CyberRenderer;
import cx.hoohol.silanoid.renderer.MultiRenderer;
import cx.hoohol.silanoid.renderer.RendererIfc;
import cx.hoohol.silanoid.server.CoverSelectServer;
import cx.hoohol.silanoid.server.CyberCam;
import cx.hoohol.silanoid.server.CyberServer;
import cx.hoohol.silanoid.server.CyberWanServer;
import cx.hoohol.silanoid.server.DefaultRadioServer;
import cx.hoohol.silanoid.server.ExtraWanServer;
import cx.hoohol.silanoid.server.FavouritesServer;
import cx.hoohol.silanoid.server.LastFmStaticServer;
import cx.hoohol.silanoid.server.LocalMediaServer;
import cx.hoohol.silanoid.server.PlaylistServer;
import cx.hoohol.silanoid.server.ServerIfc;
import cx.hoohol.util.Apply;
import cx.hoohol.util.BitmapCache;
import cx.hoohol.util.Log;
import cx.hoohol.util.SdcardCache;
import cx.hoohol.util.Util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.cybergarage.net.HostInterface;
import org.cybergarage.xml.Node;

/**
 * Other code reaches the running instance through the static field service, which is set in
 * onCreate and cleared in releaseDevices, and through SilBinder.
 */
public class SilService extends Service implements ServiceIfc {
	private static final String TAG = "SilService";
	/**
	 * Each notification uses its own ID so that the player, UPnP announce and download
	 * notifications can be updated or cancelled independently of one another.
	 */
	private static final int NOTIFY_ID = 1;
	private static final int ANOTIFY_ID = 2;
	private static final int UPNP_ACTIVE_ID = 3;
	private static final int DOWNLOAD_ID = 4;
	/**
	 * broadcastMetadata sends this action with track, artist and album extras.
	 */
	private static final String METACHANGED = "com.android.music.metachanged";

	/**
	 * Milliseconds that initDevices sleeps before it creates the UPnP control point.
	 */
	public static int upnpSetupDelay = 500;
	public static int apiLevel = Build.VERSION.SDK_INT;
	/**
	 * Null until onCreate runs and again after releaseDevices, just before the process is killed.
	 */
	public static SilService service = null;
	public static String userAgent = "";
	private static Context mContext = null;
	/**
	 * Set true only in onCreate, when the active network at that moment is WiFi or Ethernet, and
	 * never reset here. The ChromeCast setup in onCreate depends on it.
	 */
	public static boolean sEthernetOn = false;
	public static boolean sIcySplitting = true;
	public static boolean sWebAlbumArt = false;
	public static File cacheDir = null;
	public static File mediaCacheDir = null;
	/**
	 * One permit, held by runOnUiThread while it posts to the activity and by setRenderer while it
	 * tears down or sets up a player's GUI, so that these steps do not interleave.
	 */
	static Semaphore guiSem = new Semaphore(1);
	static Object sEqualizer = null;

	private Silanoid mActivity;
	private SilBinder mBinder;
	private Player mPlayer;
	/**
	 * Holds one Player per renderer UDN once several players are in use (see setRenderer). It is
	 * set to null at the start of release.
	 */
	private Map<String, Player> mPlayerMap;
	private MediaBrowser mBrowser;
	private UpnpCtrlPointIfc mCtrlPoint;
	/**
	 * initDevices puts the local Android renderer's UDN on this list.
	 */
	private List<String> mUpnpBlacklist = new LinkedList<String>();
	/**
	 * Keyed by UDN and holding renderers and servers alike. The list builders and releaseDevices
	 * also synchronize on the map while they iterate over it.
	 */
	private Map<String, MediaObject> mDeviceMap =
			new ConcurrentHashMap<String, MediaObject>();
	private NotificationManager mNotificationManager;
	private RendererIfc mAndrRenderer = null;
	private boolean mAndrRendererEnabled = false;
	private LocalMediaServer mLocalServer = null;
	private ChromeCastCtrl mChromeCastCtrl = null;
	private Notification mNotification = null;
	private boolean mScrobbling = false;
	TitleLogger mTitleLogger = null;
	/**
	 * Keys are mime types (see getCachedMimeTypes). readViewerCache fills this map and
	 * mPersistentViewerCache from the same stored string, but saveViewerCache writes back only the
	 * persistent map.
	 */
	private Map<String, String[]> mViewerCache =
			new TreeMap<String, String[]>();
	private Map<String, String[]> mPersistentViewerCache =
			new TreeMap<String, String[]>();
	private WakeManager mWakeManager = null;
	private SharedPreferences mPrefs;
	/**
	 * Seek step in milliseconds, grown by each repeated fast-forward or rewind key-down and
	 * applied and reset to 0 on key-up.
	 */
	private long mPositionInc = 0;

	/**
	 * Order matters here: mPrefs must be read before getUserAgent, which uses it, and cacheDir
	 * must be chosen before SdcardCache starts. The slow device discovery runs on its own thread
	 * so that onCreate returns quickly.
	 */
	@Override
	public void onCreate() {
		Log.v(TAG, "start create");
		mNotificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		ConnectivityManager conMgr = (ConnectivityManager)
				getSystemService(CONNECTIVITY_SERVICE);
		// Connectivity is checked only once, at creation; a later network change does not update
		// sEthernetOn.
		NetworkInfo active = conMgr.getActiveNetworkInfo();
		if (active != null &&
				(active.getType() == ConnectivityManager.TYPE_WIFI ||
				active.getType() == ConnectivityManager.TYPE_ETHERNET))
			sEthernetOn = true;
		service = this;
		userAgent = getUserAgent();
		mContext = getApplicationContext();
		// External cache storage is used when it is mounted, otherwise the app's internal cache
		// directory.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			cacheDir = getExternalCacheDir();
		else
			cacheDir = getCacheDir();
		mediaCacheDir = new File(cacheDir, "MediaCache");
		mediaCacheDir.mkdirs();
		SdcardCache.start(this, cacheDir);
		Log.v(TAG,  "start BitmapCache");
		BitmapCache.start(this);
		Log.v(TAG,  "started BitmapCache");
		mTitleLogger = new TitleLogger(this);
		mWakeManager = new WakeManager(this);
		mPlayer = new Player(this);
		mPlayerMap = new ConcurrentHashMap<String, Player>();
		mBrowser = new MediaBrowser(this);
		mLocalServer = new LocalMediaServer(this);
		Log.v(TAG, "created essentials");
		// initDevices sleeps for upnpSetupDelay and later for two seconds, so running it here
		// keeps those waits off the main thread.
		Thread thr = new Thread(new Runnable() {
			public void run() {
				initDevices();
				Log.v(TAG, "created devices");
			}
		});
		thr.start();
		// ChromeCast control starts only on API 9 or later, on a WiFi or Ethernet network at
		// startup, and when the "chromecast" preference (default true) allows it. Any Throwable is
		// logged so that a failure does not abort service creation.
		if (apiLevel >= 9 && sEthernetOn && mPrefs.getBoolean("chromecast", true))
			try {
				mChromeCastCtrl = new ChromeCastCtrl(this);
				mChromeCastCtrl.init();
			} catch (Throwable e) {
				Log.e(TAG, e.getMessage(), e);
			}
	}

	/**
	 * Runs on the thread started in onCreate. The viewer cache is loaded first, and the local
	 * renderer is created before the control point exists, so its UDN is already on the UPnP
	 * blacklist when discovery starts.
	 */
	void initDevices() {
		readViewerCache();
		MediaObject mo = AndroidRenderer.create(this);
		mAndrRenderer = (RendererIfc) mo.getDevice();
		getUpnpBlacklist().add(mAndrRenderer.getUDN());
		addRenderer(mo);
		if (mPrefs.getBoolean("multi_renderer", false))
		{
			mo = MultiRenderer.create(this);
			addRenderer(mo);
		}
		if (mPrefs.getBoolean("upnp_server_enabled", true)) {
			boolean success = false;
			String upnplib = mPrefs.getString("upnplib", "Cyber");
			// Unless the "ipv6" preference is set, the UPnP library is told to use IPv4 addresses
			// only.
			if (!mPrefs.getBoolean("ipv6", false))
			{
				HostInterface.USE_ONLY_IPV4_ADDR = true;
			}
			SystemClock.sleep(upnpSetupDelay);
			int httpPort = 0;
			Log.i(TAG, "try with port " + httpPort);
			// Any exception from creating the control point leaves success false. The fatal dialog
			// is shown only if an activity is already attached; otherwise the failure passes
			// silently and mCtrlPoint stays null.
			try {
				mCtrlPoint = new CyberCtrlPoint(this, 0, httpPort);
				success = true;
				mCtrlPoint.searchCache();
			} catch (Exception e) {
			}
			if (!success && mActivity != null)
				runOnUiThread(new Runnable() {
					public void run() {
						mActivity.showDialog(Silanoid.FATAL_DIALOG);
					}
				});
		}
		// WAN servers are added even when UPnP setup failed. onPreferencesChanged runs after
		// mAndrRenderer exists because enableUpnpRenderer calls methods on it. The notification is
		// built two seconds later.
		addWanServers();
		onPreferencesChanged();
		SystemClock.sleep(2000);
		initNotify();
	}

	/**
	 * Does nothing without a control point. auth must not be null: an empty string sends no extra
	 * headers, while any other value becomes an "Authorization: Basic <auth>" header for the
	 * device request.
	 */
	public void addCyberDevice(String location, String udn, String auth) {
		if (mCtrlPoint != null)
		{
			Map<String, List<String>> props = null;
			if (!auth.equals(""))
			{
				props = new TreeMap<String, List<String>>();
				List<String> values = new LinkedList<String>();
				values.add("Basic " + auth);
				props.put("Authorization", values);
			}
			mCtrlPoint.addDevice(CyberDevice.ssdpSearchResponse(location, udn),
					props);
		}
	}

	/**
	 * Replaces any entry with the same UDN, then pushes a freshly built and sorted renderer list
	 * to the current playlist.
	 */
	public void addRenderer(MediaObject item) {
		mDeviceMap.put(item.getUDN(), item);
		Log.v(TAG, "renderer added: " + item.getUDN());
		getPlaylist().setRendererList(getRendererList());
		// Only remote renderers announce themselves, with a short toast, while the playlist screen
		// is not visible.
		if (item.getDevice().getClass() != AndroidRenderer.class &&
				item.getDevice().getClass() != MultiRenderer.class &&
				getActivity() != null && !getActivity().isVisible(Silanoid.PLAYLIST_SCREEN))
			short_info_toast(getString(R.string.detected,
					item.getDevice().getFriendlyName()));
	}

	public void addServer(MediaObject item) {
		addServer(item, true);
	}

	/**
	 * Passing update=false stores the server without rebuilding the browser's server list, so
	 * several servers can be added before a single refresh.
	 */
	public void addServer(MediaObject item, boolean update) {
		mDeviceMap.put(item.getUDN(), item);
		Log.v(TAG, "server added: " + item.getUDN());
		if (update)
			getBrowser().setServerList(getServerList(), true);
	}

	public void addToFavourites(MediaObject mo) {
		FavouritesServer fs = getFavouritesServer();
		if (fs != null)
		{
			fs.addToFavourites(mo);
		}
	}

	/**
	 * Synchronized so that concurrent discovery callbacks add devices one at a time. The device
	 * type is matched by prefix, so "urn:schemas-upnp-org:device:MediaRenderer:1" takes the
	 * renderer branch. Any other type returns false and is not stored. Each branch casts the
	 * device to the subclass that matches its type.
	 */
	public synchronized boolean addUpnpDevice(CyberDevice device) {
		boolean added = false;
		String deviceType = device.getDeviceType();
		Log.i(TAG, "adding device type: " + deviceType);
		if (deviceType.startsWith("urn:schemas-upnp-org:device:MediaServer:")) {
			MediaObject mo = CyberServer.create((CyberServer) device);
			device.setDeviceInfo(mo.getMetaData());
			addServer(mo);
			added = true;
		} else if (deviceType
				.startsWith("urn:schemas-upnp-org:device:DigitalSecurityCamera:")) {
			MediaObject mo = CyberCam.create((CyberCam) device);
			device.setDeviceInfo(mo.getMetaData());
			addServer(mo);
			added = true;
		} else if (deviceType
				.startsWith("urn:schemas-upnp-org:device:MediaRenderer:")) {
			MediaObject mo = CyberRenderer.create((CyberRenderer) device);
			device.setDeviceInfo(mo.getMetaData());
			addRenderer(mo);
			added = true;
		}
		return added;
	}

	/**
	 * Runs only when the "wan" preference is set. Each UDN split from the "wans" preference
	 * becomes a CyberWanServer, and then other installed packages are asked for extra WAN servers.
	 */
	protected void addWanServers()
	{
		if (mPrefs.getBoolean("wan", false))
		{
			Vector<String> udns =
					Util.splitString(mPrefs.getString("wans", ""));
			Log.v(TAG, "wan udns: " + mPrefs.getString("wans", ""));
			for (String udn : udns)
			{
				Log.v(TAG, "add wan: " + udn);
				addServer(CyberWanServer.create(this, udn));
			}
			addExtraWanServers();
		}
	}

	/**
	 * Finds every service that answers ACTION_MAIN with the WAN_SERVER_DATA category and starts
	 * each one explicitly by package and class name. When Log.level is 7 or higher, the
	 * debug-resolution flag is added to the query.
	 */
	private void addExtraWanServers()
	{
		PackageManager pm = getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (Log.level >= 7)
			intent.addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
		intent.addCategory("cx.hoohol.silanoid.WAN_SERVER_DATA");
		List<ResolveInfo> resolveInfos = pm.queryIntentServices(intent, 0);
		for (int i = 0; i < resolveInfos.size(); i++)
		{
			ServiceInfo srv = resolveInfos.get(i).serviceInfo;
			Intent startIntent = new Intent(Intent.ACTION_MAIN);
			startIntent.addCategory("cx.hoohol.silanoid.WAN_SERVER_DATA");
			startIntent.setClassName(srv.packageName, srv.name);
			startService(startIntent);
		}
	}

	/**
	 * The server is stored and shown in the browser before anything else. When getConnect is true,
	 * it is browsed at once from its root object.
	 */
	public void addExtraWanServer(Bundle bundle)
	{
		Log.v(TAG, "add extra test wan");
		MediaObject mo = ExtraWanServer.create(this, bundle);
		ExtraWanServer server = (ExtraWanServer) mo.getDevice();
		addServer(mo);
		if (server.getConnect())
			server.browse(mo, true);
	}

	public void deleteFavourite(int position) {
		FavouritesServer fs = getFavouritesServer();
		if (fs != null)
		{
			fs.deletePosition(position);
		}
	}

	public void dismissProgress() {
		if (mActivity != null)
			mActivity.dismissProgress();
	}

	/**
	 * The title logger's "scrobble" runs in the background, then scrobbleLastFm applies its own
	 * filter. A null object is ignored.
	 */
	public void scrobble(MediaObject obj)
	{
		if (obj != null)
		{
			Apply.background(mTitleLogger, "scrobble", obj);
			scrobbleLastFm(obj);
		}
	}

	void scrobbleLastFm(MediaObject obj)
	{
		// Only music tracks are sent, and only when the "scrobbling" preference is on.
		// getUpnpClass must not return null here.
		if (obj != null && mPrefs.getBoolean("scrobbling", false) &&
				obj.getUpnpClass().equals("object.item.audioItem.musicTrack"))
		{
			LastFmStaticServer.scrobble(this, obj); 
		}
	}

	void broadcastMetadata(MediaObject obj)
	{
		Intent intent = new Intent(METACHANGED);
		intent.putExtra("track", obj.getTitle());
		intent.putExtra("artist", obj.getPerformerArtists());
		intent.putExtra("album", obj.getAlbum());
		sendBroadcast(intent);
	}

	public void setPanning(int pan) {
		if (mActivity != null)
			mActivity.setPanning(pan);
	}

	public void edit(int titleLine1, int titleLine2, String val, Silanoid.EditCallback cb) {
		edit(getString(titleLine1), getString(titleLine2), val, cb);
	}

	/**
	 * The request is dropped when no activity is attached; otherwise the activity shows the edit
	 * dialog on the UI thread.
	 */
	public void edit(final String titleLine1, final String titleLine2,
			final String val, final Silanoid.EditCallback cb) {
		if (mActivity != null)
		{
			runOnUiThread(new Runnable() {
				public void run() {
					mActivity.edit(titleLine1, titleLine2, val, cb);
				}});
		}
	}

	/**
	 * Unlike edit, this goes through runOnUiThread with anyway=true, so without an activity the
	 * call runs on the caller's thread.
	 */
	public void applyOnUi(final Object obj, final String method,
			final Object... args)
	{
		runOnUiThread(new Runnable() {
			public void run()
			{
				Log.v(TAG, "started execution");
				Apply.apply(obj, method, args);
				Log.v(TAG, "finished execution");
			}});
	}

	public void select(String title, String[] titles, Object obj, String method) {
		if (mActivity != null)
			mActivity.select(title, titles, obj, method);
	}

	/**
	 * Acts only when the requested state differs from mAndrRendererEnabled, which starts false, so
	 * a first call with false does nothing. The "start_renderer" preference is written only when
	 * it differs, which avoids a commit when onPreferencesChanged passes in the stored value.
	 */
	public void enableUpnpRenderer(boolean enable) {
		if (enable != mAndrRendererEnabled) {
			if (enable)
				Apply.apply(getAndrRenderer(), "startUpnp");
			else
				Apply.apply(getAndrRenderer(), "stopUpnp");
			boolean enabled = mPrefs.getBoolean("start_renderer", false);
			if (enable != enabled)
			{
				SharedPreferences.Editor edit = mPrefs.edit();
				edit.putBoolean("start_renderer", enable);
				edit.commit();
			}
			mAndrRendererEnabled = enable;
		}
	}

	RendererIfc getAndrRenderer() {
		return mAndrRenderer;
	}

	public Silanoid getActivity() {
		return mActivity;
	}

	public static Context getAppContext() {
		return mContext;
	}

	public MediaBrowser getBrowser() {
		return mBrowser;
	}

	public MediaObject getBrowserItem(int position) {
		return getBrowser().get(position);
	}

	public Set<String> getCachedMimeTypes() {
		return mViewerCache.keySet();
	}

	/**
	 * "UDN_LOCAL_MEDIA_SERVER" resolves to mLocalServer, which is not in the map. An unknown UDN
	 * starting with "UDN_WEBRADIO" gets a new DefaultRadioServer on every call, and that server is
	 * not stored. Any other unknown UDN gives null. udn must not be null.
	 */
	public DeviceIfc getDevice(String udn) {
		DeviceIfc device = null;
		if (udn.equals("UDN_LOCAL_MEDIA_SERVER")) {
			device = mLocalServer;
		} else {
			MediaObject obj = mDeviceMap.get(udn);
			device = obj == null ?
					udn.startsWith("UDN_WEBRADIO") ?
							new DefaultRadioServer(this) : null : obj.getDevice();
		}
		return device;
	}

	public String getDefaultPlaylistName() {
		return mPrefs.getString("default_playlist", "");
	}

	/**
	 * The fixed UDN keys used by the built-in servers; each getter returns null until its server
	 * has been added to the map.
	 */
	FavouritesServer getFavouritesServer() {
		MediaObject obj = mDeviceMap.get("UDN_FAVOURITES_SERVER");
		return obj == null ? null : (FavouritesServer) obj.getDevice();
	}

	public LocalMediaServer getLocalServer() {
		return mLocalServer;
	}

	public CoverSelectServer getCoverSelectServer() {
		MediaObject obj = mDeviceMap.get("UDN_COVER_SELECT_SERVER");
		return obj == null ? null : (CoverSelectServer) obj.getDevice();
	}

	public Player getPlayer() {
		return mPlayer;
	}

	Map<String, Player> getPlayerMap() {
		return mPlayerMap;
	}

	public Playlist getPlaylist() {
		return getPlayer().getPlaylist();
	}

	public PlaylistServer getPlaylistServer() {
		MediaObject obj = mDeviceMap.get("UDN_PLAYLIST_SERVER");
		return obj == null ? null : (PlaylistServer) obj.getDevice();
	}

	/**
	 * Returns an empty queue when no device has the container's "udn". A device that is found is
	 * cast to CyberServer.
	 */
	public MediaQueue getPlayContainer(MediaType.PlayContainer playContainer) {
		MediaQueue mediaQueue = new MediaQueue();
		CyberServer server = (CyberServer) getDevice(playContainer.get("udn"));
		if (server != null)
			mediaQueue = server.getPlayContainer(playContainer);
		return mediaQueue;
	}

	public void adaptRemoteUri(Node res, int devId, InetAddress ia) {
		LocalMediaServer ls = getLocalServer();
		if (ls != null)
			ls.adaptRemoteUri(res, devId, ia);
	}

	public RendererIfc getRenderer() {
		return getPlayer().getRenderer();
	}

	/**
	 * Hidden devices are left out.
	 */
	public MediaQueue getRendererList() {
		MediaQueue list = new MediaQueue();
		synchronized (mDeviceMap) {
			for (Map.Entry<String, MediaObject> entry : mDeviceMap.entrySet()) {
				MediaObject obj = entry.getValue();
				if (obj.getDevice().deviceType() == DeviceIfc.RENDERER &&
						obj.getDevice().getVisible()) {
					list.add(entry.getValue());
				}
				MediaQueue.sort(list);
			}
			return list;
		}
	}

	/**
	 * When the item has no device yet, the server is found through the item's "sil:serverUDN"
	 * metadata and stored on the item, so later calls skip the lookup. Returns null when neither
	 * source yields a server.
	 */
	public ServerIfc getServer(MediaObject item) {
		ServerIfc server = (ServerIfc) item.getDevice();
		if (server == null)
		{
			DeviceIfc device = getDevice(
					item.getMetaData("sil:serverUDN"));
			if (device != null)
			{
				server = (ServerIfc) device;
				item.setDevice(server);
			}
		}
		return server;
	}

	public MediaQueue getServerList() {
		MediaQueue list = new MediaQueue();
		synchronized (mDeviceMap) {
			for (Map.Entry<String, MediaObject> entry : mDeviceMap.entrySet()) {
				MediaObject obj = entry.getValue();
				if (obj.getDevice().deviceType() == DeviceIfc.SERVER &&
						obj.getDevice().getVisible()) {
					list.add(entry.getValue());
				}
			}
		}
		MediaQueue.sort(list);
		return list;
	}

	public List<String> getUpnpBlacklist() {
		return mUpnpBlacklist;
	}

	public UpnpCtrlPointIfc getUpnpCtrl() {
		return mCtrlPoint;
	}

	public boolean isMobileNetwork() {
		ConnectivityManager conMgr = (ConnectivityManager)
				getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo active = conMgr.getActiveNetworkInfo();
		return active != null && active.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * Builds a string such as "<app name>/<version> (Android Player WIFI) (Linux; Android
	 * <release>; <maker> <model>)", with an extra marker when "foobarsearch" is set. The version
	 * is empty if the package lookup fails, and the network type is omitted when no network is
	 * active.
	 */
	public String getUserAgent() {
		PackageInfo pi = null;
		String version = "";
		try {
			pi = getPackageManager().getPackageInfo(
					"cx.hoohol.silanoid", PackageManager.GET_META_DATA);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		ConnectivityManager conMgr = (ConnectivityManager)
				getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo active = conMgr.getActiveNetworkInfo();
		return getString(R.string.upnplay) + "/" + version + " (" +
				mPrefs.getString("android_renderer_name", "Android Player") +
				 (active != null ? " " + active.getTypeName() : "") + ")" +
				(mPrefs.getBoolean("foobarsearch", false) ?
						" (like BubbleUPnP)" : "") +
				" (Linux; Android " + Build.VERSION.RELEASE + "; " +
				Build.MANUFACTURER + " " + Build.MODEL + ")";
	}

	Map<String, String[]> getViewerCache() {
		return mViewerCache;
	}

	Map<String, String[]> getPersistentViewerCache() {
		return mPersistentViewerCache;
	}

	WakeManager getWakeManager()
	{
		return mWakeManager;
	}

	/**
	 * The item is inserted into the current player's playlist and a toast names it.
	 */
	public void insertBrowserItem(MediaObject obj) {
		getPlaylist().insert(obj);
		info_toast(R.string.inserted_item1, obj.getTitle());
	}

	public boolean isCreatedDevice(String udn) {
		return mDeviceMap.containsKey(udn);
	}

	public boolean isDocked()
	{
		return mWakeManager.isDocked();
	}

	/**
	 * A null argument cancels the download notification. Any other string is shown as an ongoing
	 * notification that cannot be cleared, and it alerts only once when posted again.
	 */
	void notifyDownload(String string)
	{
		if (string == null)
		{
			NotificationManager mgr = (NotificationManager)
					getSystemService(Context.NOTIFICATION_SERVICE);
			mgr.cancel(DOWNLOAD_ID);
		} else {
			Notification notification = new Notification();
			notification.icon = android.R.drawable.stat_sys_download;
			notification.iconLevel = 0;
			notification.when = System.currentTimeMillis();
			Intent notificationIntent =
					new Intent(this, Silanoid.class);
			PendingIntent contentIntent =
					PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.tickerText = string;
			notification.setLatestEventInfo(this, "UPnPlay Downloading",
					"downloading " + string, contentIntent);
			notification.flags |=
					Notification.FLAG_NO_CLEAR|
					Notification.FLAG_ONGOING_EVENT|Notification.FLAG_ONLY_ALERT_ONCE;
			NotificationManager mgr = (NotificationManager)
					getSystemService(Context.NOTIFICATION_SERVICE);
			mgr.notify(DOWNLOAD_ID, notification);
		}
	}

	/**
	 * Builds the player notification once, guarded by the null check. Below API 9 it uses the
	 * plain title and text form. API 9 and later use custom views: API 11 to 15 use the action
	 * layout with the buttons on the same view. API 16 and later add a separate big view that
	 * receives the buttons. API 9 and 10 get no buttons.
	 */
	@SuppressLint("NewApi")
	void initNotify() {
		if (mNotification == null) {
			mNotification = new Notification();
			mNotification.icon = R.drawable.notify;
			mNotification.when = 0;
			mNotification.flags |= Notification.FLAG_ONGOING_EVENT|
					Notification.FLAG_FOREGROUND_SERVICE;
			Intent notificationIntent = new Intent(this, Silanoid.class);
			notificationIntent.addCategory("android.intent.category.LAUNCHER");
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			mNotification.tickerText = getString(R.string.upnplay);
			if (apiLevel >= 9) {
				mNotification.contentIntent = contentIntent;
				RemoteViews expContentView =
					new RemoteViews(getPackageName(),
							apiLevel >= 11 && apiLevel < 16 ?
							R.layout.action_notification : R.layout.notification);
				mNotification.contentView = expContentView;
				expContentView.setImageViewResource(R.id.cur_cover,
						R.drawable.notify);
				expContentView.setTextViewText(
						R.id.cur_title, getString(R.string.upnplay));
				expContentView.setTextViewText(
						R.id.cur_artist, getString(R.string.upnplayd));
				// the media buttons go to the big view where there is one
				RemoteViews bigContentView = expContentView;
				if (apiLevel >= 16) {
					bigContentView =
						new RemoteViews(getPackageName(), R.layout.big_notification);
					mNotification.bigContentView = bigContentView;
					bigContentView.setImageViewResource(R.id.cur_cover,
							R.drawable.notify);
					bigContentView.setTextViewText(
							R.id.cur_title, getString(R.string.upnplay));
					bigContentView.setTextViewText(
							R.id.cur_artist, getString(R.string.upnplayd));
				}
				// Each button sends MEDIA_BUTTON to MediaButtonReceiver with its own KeyEvent. The
				// request codes 10 to 50 differ because intents that differ only in their extras
				// would otherwise resolve to one shared PendingIntent. Previous and next use
				// ACTION_UP and the others ACTION_DOWN, matching which of onKeyUp and onKeyDown
				// here handles each key.
				if (apiLevel >= 11) {
					KeyEvent kevent = new KeyEvent(
							KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
					ComponentName component = new ComponentName(
							getPackageName(),
							MediaButtonReceiver.class.getName());
					Intent i = new Intent();
					i.setComponent(component);
					i.setAction("android.intent.action.MEDIA_BUTTON");
					i.putExtra("android.intent.extra.KEY_EVENT", kevent);
					contentIntent =
						PendingIntent.getBroadcast(this, 10, i, 0);
					bigContentView.setOnClickPendingIntent(
							R.id.action_prev, contentIntent);

					kevent = new KeyEvent(KeyEvent.ACTION_DOWN,
							KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
					i = new Intent();
					i.setComponent(component);
					i.setAction("android.intent.action.MEDIA_BUTTON");
					i.putExtra("android.intent.extra.KEY_EVENT", kevent);
					contentIntent =
							PendingIntent.getBroadcast(this, 20, i, 0);
					bigContentView.setOnClickPendingIntent(
							R.id.action_play, contentIntent);

					kevent = new KeyEvent(KeyEvent.ACTION_UP,
							KeyEvent.KEYCODE_MEDIA_NEXT);
					i = new Intent();
					i.setComponent(component);
					i.setAction("android.intent.action.MEDIA_BUTTON");
					i.putExtra("android.intent.extra.KEY_EVENT", kevent);
					contentIntent =
							PendingIntent.getBroadcast(this, 30, i, 0);
					bigContentView.setOnClickPendingIntent(
							R.id.action_next, contentIntent);

					if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN) {
						kevent = new KeyEvent(KeyEvent.ACTION_DOWN,
								KeyEvent.KEYCODE_POWER);
						i = new Intent();
						i.setComponent(component);
						i.setAction("android.intent.action.MEDIA_BUTTON");
						i.putExtra("android.intent.extra.KEY_EVENT", kevent);
						contentIntent =
								PendingIntent.getBroadcast(this, 40, i, 0);
						bigContentView.setOnClickPendingIntent(
								R.id.action_quit, contentIntent);

						kevent = new KeyEvent(KeyEvent.ACTION_DOWN,
								KeyEvent.KEYCODE_MENU);
						i = new Intent();
						i.setComponent(component);
						i.setAction("android.intent.action.MEDIA_BUTTON");
						i.putExtra("android.intent.extra.KEY_EVENT", kevent);
						contentIntent =
								PendingIntent.getBroadcast(this, 50, i, 0);
						bigContentView.setOnClickPendingIntent(
								R.id.action_menu, contentIntent);
					}
				}
				mNotificationManager.notify(NOTIFY_ID, mNotification);
			}
			else
				mNotification.setLatestEventInfo(this,
						getString(R.string.upnplay),
						getString(R.string.upnplayd), contentIntent);
			// If the reflective startForeground call fails, the notification is simply posted, so
			// it still appears, though the service is not in the foreground.
			try {
				// startForeground is looked up reflectively
				@SuppressWarnings("rawtypes")
				Method m = SilService.class.getMethod("startForeground",
						new Class[] { int.class, Notification.class});
				m.invoke(this, NOTIFY_ID, mNotification);
				Log.v(TAG, "startForeground succeeded");
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				mNotificationManager.notify(NOTIFY_ID, mNotification);
			}
		}
	}

	/**
	 * Fields default to "" and -1, so a null current item blanks the display. The cover image is
	 * hidden first and made visible only when a bitmap was scaled and set, with no_cover standing
	 * in for a missing cover. The collapsed view gets a 50x50 RGB_565 copy and the big view the
	 * full bitmap. Holding the manager lock through the 1.5 second sleep spaces out consecutive
	 * updates.
	 */
	@SuppressLint("NewApi")
	private void _notify(MediaObject cur, MediaObject next) {
		Log.v(TAG, "start _notify: ");
		boolean cover = mPrefs.getBoolean("aart", false);
		String cur_title = "";
		String cur_album = "";
		String cur_artist = "";
		String cur_track= "";
		long cur_duration = -1;
		long cur_tracknr = -1;
		Bitmap cur_bm = null;
		String next_track = "";
		if (cur != null) {
			cur_title = cur.getTitle();
			cur_album = cur.getAlbum();
			cur_artist = cur.getFirstPerformerArtist();
			cur_duration = cur.getDur();
			cur_track = cur.getNotifyInfo();
			cur_tracknr = cur.getTrackNumber();
			if (cover)
			{
				String coverUri = PictureUtil.getAlbumArtURI(cur, 2);
				cur_bm = BitmapCache.getBitmap(coverUri, 16896L,
						AndrMediaType.iconNames, 0);
			}
			// Playing an item also logs it to the title logger, in the background.
			Apply.background(mTitleLogger, "scrobble", cur);
		}
		if (next != null)
			next_track = next.getNotifyInfo();
		if (mPrefs.getBoolean("notification", true)) {
			synchronized (mNotificationManager) {
				mNotification.tickerText = cur_track;
				if (apiLevel < 9) {
					Intent nIntent = new Intent(this, Silanoid.class);
					PendingIntent intent = PendingIntent.getActivity(
							this, 0, nIntent, 0);
					mNotification.setLatestEventInfo(this, cur_track,
							next_track, intent);
				} else {
					RemoteViews bigContentView =
							apiLevel < 16 ? null : mNotification.bigContentView;
					RemoteViews expContentView =
							mNotification.contentView;
					expContentView.setTextViewText(R.id.cur_title, cur_title);
					expContentView.setTextViewText(R.id.cur_artist, cur_artist);
					expContentView.setTextViewText(R.id.next_track, next_track);
					expContentView.setInt(
							R.id.cur_cover, "setVisibility", View.GONE);
					if (bigContentView != null) {
						bigContentView.setTextViewText(R.id.cur_title, cur_title);
						bigContentView.setTextViewText(R.id.cur_artist, cur_artist);
						bigContentView.setTextViewText(R.id.next_track, next_track);
						bigContentView.setInt(
								R.id.cur_cover, "setVisibility", View.GONE);
					}
					if (cover) {
						try {
							if (cur_bm == null)
								cur_bm = BitmapFactory.decodeResource(
										getResources(), R.drawable.no_cover);
							Log.v(TAG, "notification img bitmap");
							Bitmap sc_bm = Bitmap.createScaledBitmap(cur_bm, 50, 50, true);
							sc_bm = sc_bm.copy(Bitmap.Config.RGB_565, false);
							expContentView.setImageViewBitmap(
									R.id.cur_cover, sc_bm);
							expContentView.setInt(
									R.id.cur_cover, "setVisibility", View.VISIBLE);
							if (bigContentView != null) {
								bigContentView.setImageViewBitmap(
										R.id.cur_cover, cur_bm);
								bigContentView.setInt(
										R.id.cur_cover, "setVisibility", View.VISIBLE);
							}
						} catch (Throwable t) {
						}
					}
				}
				mNotificationManager.notify(NOTIFY_ID, mNotification);
				SystemClock.sleep(1500);
			}
		}
		// On API 14 and later, the same metadata and an RGB_565 copy of the cover go to the remote
		// control client, if the wake manager has one.
		RemoteControlClient remoteCC = mWakeManager.getRemoteControlClient();
		if (apiLevel >= 14 && remoteCC != null) {
			RemoteControlClient.MetadataEditor editor =
					remoteCC.editMetadata(true);
			editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,
					cur_album)
				.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, cur_title)
				.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, cur_artist)
				.putLong(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER,
						cur_tracknr)
				.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION,
						cur_duration);
			Log.v(TAG, "RCC title " + cur_title + " dur " + cur_duration +
					" tracknr " + cur_tracknr);
			if (cur_bm != null) {
				try {
					Log.v(TAG, "remoteControl putBitmap");
					editor.putBitmap(RemoteControlClient.METADATA_KEY_ARTWORK,
							cur_bm.copy(Bitmap.Config.RGB_565, false));
				} catch (Throwable t) {
				}
			}
			editor.apply();
		}
	}

	/**
	 * Runs the update on a new thread after a one-second delay, with updates serialized on
	 * mNotification. If initNotify has not run yet, mNotification is null, and the catch drops
	 * that update along with any other error.
	 */
	public void notify(final MediaObject cur, final MediaObject next) {
		Thread thr = new Thread(new Runnable() {
			public void run() {
				try {
					SystemClock.sleep(1000);
					synchronized (mNotification) {
						_notify(cur, next);
					}
				} catch (Throwable t) {
				}
			}
		});
		thr.start();
	}

	public void infoDialog(MediaObject mo) {
		if (mActivity != null)
			mActivity.infoDialog(mo);
	}

	/**
	 * Shows or cancels the UPnP announce notification, which opens the activity with the ANNOUNCE
	 * action. The title is the local renderer's friendly name, or empty before that renderer
	 * exists.
	 */
	public void notifyUpnp(boolean on) {
		if (on)
		{
			Notification notification = new Notification(R.drawable.upnp_active,
					"", System.currentTimeMillis());
			Intent i = new Intent(this, Silanoid.class);
			i.setAction("cx.hoohol.silanoid.ANNOUNCE");
			PendingIntent pIntent = PendingIntent.getActivity(this, 0, i, 0);
			notification.setLatestEventInfo(this,
					getAndrRenderer() == null ? "" :
						getAndrRenderer().getFriendlyName(),
					getString(R.string.announce), pIntent);
			notification.when = 0;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			mNotificationManager.notify(UPNP_ACTIVE_ID, notification);
		} else
			mNotificationManager.cancel(UPNP_ACTIVE_ID);
	}

	public void queueBrowserItem(MediaObject obj) {
		getPlaylist().add(obj);
		info_toast(R.string.added_item1, obj.getTitle());
	}

	/**
	 * Nothing happens for a UDN with no player. Otherwise a copy of the object is queued, with the
	 * given flags and its last playback position removed, so the original browser item is left
	 * unchanged.
	 */
	public void queueItem(String udn, MediaObject obj) {
		Player player = mPlayerMap.get(udn);
		if (player != null) {
			MediaObject mo = new MediaObject(obj);
			mo.removeFlags(-520309);
			mo.removeLastPlaybackPosition();
			player.getPlaylist().add(mo);
			info_toast(R.string.added_item1, mo.getTitle());
		}
	}

	/**
	 * Adds every item of the browser's current playlist, or shows a "no items" toast when there
	 * are none.
	 */
	public void queueBrowserItems() {
		List<MediaObject> playlist = getBrowser().getPlaylist();
		if (playlist.size() == 0)
			toast(R.string.noitems);
		else {
			getPlaylist().add(playlist);
			info_toast(R.string.itemsadded);
		}
	}

	/**
	 * Playback stops first. With "powersleep" set, a root shell is asked to power the device off
	 * after five seconds, and an IOException is only printed. The activity's quit is used when one
	 * is attached; otherwise the service stops itself.
	 */
	public void quitSilent() {
		getPlayer().stop();
		if (mPrefs.getBoolean("powersleep", false))
		{
			// power the device off through a root shell
			try {
				Process process = Runtime.getRuntime().exec("su");
				Log.v(TAG, "su process");
				DataOutputStream os =
						new DataOutputStream(process.getOutputStream());
				os.writeBytes("sleep 5\n");
				os.writeBytes("/system/bin/reboot -p\n");
				os.writeBytes("exit\n");
				os.flush();
				Log.v(TAG, "su exec flushed");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (mActivity != null)
			mActivity.quit();
		else
			stopSelf();
	}

	/**
	 * Helpers are released and nulled, then the playlist and browser state are saved while their
	 * objects are still intact, before the caches stop. The device teardown is started last, in
	 * the background, because it ends by killing the process.
	 */
	public void release() {
		mPlayerMap = null;
		if (mChromeCastCtrl != null)
		{
			mChromeCastCtrl.release();
			mChromeCastCtrl = null;
		}
		if (mTitleLogger != null)
		{
			mTitleLogger.release();
			mTitleLogger = null;
		}
		if (mWakeManager != null)
		{
			mWakeManager.release();
			mWakeManager = null;
		}
        getPlaylist().save();
        getBrowser().saveParents();
		if (mScrobbling)
		{
			Intent i = new Intent("fm.last.android.playbackcomplete");
			sendBroadcast(i);
		}
		BitmapCache.stop();
		SdcardCache.stop();
		mNotificationManager.cancelAll();
		Apply.background(SilService.this, "releaseDevices");
	}

	/**
	 * Every device in the map is released under the map lock, then the player and the control
	 * point. killProcess ends the process, so nothing after this call runs.
	 */
	public void releaseDevices() {
		LocalMediaServer lms = getLocalServer();
		if (lms != null)
			lms.release();
		synchronized (mDeviceMap) {
			for (Map.Entry<String, MediaObject> entry : mDeviceMap.entrySet())
				entry.getValue().getDevice().release();
		}
		if (getPlayer() != null)
			getPlayer().release();
		if (mCtrlPoint != null) {
			mCtrlPoint.release();
			mCtrlPoint = null;
		}
		service = null;
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Forwards the event name and value to the device with the given UDN; events for unknown UDNs
	 * are ignored.
	 */
	public void onEventReceived(String uuid, String sid, long seq,
			String event, String value) {
		if (isCreatedDevice(uuid))
			mDeviceMap.get(uuid).getDevice()
				.eventReceived(event, value);
	}

	/**
	 * Headphone unplugging toggles play and pause only when "pause_unplugged" is set and the local
	 * renderer is playing.
	 */
	public void onHeadsetUnplugged() {
		if (mPrefs.getBoolean("pause_unplugged", false))
		{
			Player player = getPlayer();
			if (player != null && player.isLocalRenderer())
			{
				player.playPause();
			}
		}
	}

	/**
	 * Returns true only for keys it handles while "mediakeys" is on. Repeated fast-forward
	 * key-downs grow the step as 1.2·step+1000 ms: 0→1000→2200→3640. Rewind uses −1000 instead:
	 * 0→−1000→−2200→−3640. Each step is passed to seekInc with false, and onKeyUp applies the
	 * final step.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.v(TAG, "onKeyDown: " + keyCode);
		if (mPrefs.getBoolean("mediakeys", true))
		{
			switch (keyCode) {
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					getPlayer().guiPlayPause();
					break;
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					getPlayer().guiPlayPause();
					break;

				case KeyEvent.KEYCODE_MEDIA_STOP:
					getPlayer().stop();
					break;

				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					getPlayer().guiPause();
					break;
					
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
					mPositionInc = (int) (1.2 * mPositionInc + 1000);
					getPlayer().seekInc(mPositionInc, false);
					break;
					
				case KeyEvent.KEYCODE_MEDIA_REWIND:
					mPositionInc = (int) (1.2 * mPositionInc - 1000);
					getPlayer().seekInc(mPositionInc, false);
					break;
					
				case KeyEvent.KEYCODE_POWER:
					quitSilent();
					break;

				case KeyEvent.KEYCODE_MENU:
					if (mActivity != null)
						mActivity.openOptionsMenu();
					break;

				default:
					return false;
			}
			return true;
		}
		return false;
	}
	/**
	 * For previous, "title_announce" holds seconds. With "5", announceMs is 5000, so at position
	 * 7000 the title is spoken and at 3000 the previous track is chosen. "0" always goes to the
	 * previous track. Releasing fast-forward or rewind commits the step with true and resets it to
	 * 0.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.v(TAG, "onKeyUp: " + keyCode);
		if (mPrefs.getBoolean("mediakeys", true))
		{
			switch (keyCode) {
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					getPlayer().guiNext();
					break;

				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					long announceMs = Util.toInt(
							mPrefs.getString("title_announce", "0")) * 1000;
					Player player = getPlayer();
					if (announceMs > 0 && player.getCurrentPosition() > announceMs)
						player.speak();
					else
						player.guiPrevious();
					break;

				case KeyEvent.KEYCODE_MEDIA_REWIND:
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
					getPlayer().seekInc(mPositionInc, true);
					mPositionInc = 0;
					break;

				default:
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Applies the wake mode (default "2"), the renderer switch and the stream and art flags. While
	 * "remember_viewers" is false, the viewer caches are cleared and the flag is then set, so the
	 * clearing happens once per reset of that flag. Turning scrobbling off sends the
	 * playbackcomplete broadcast.
	 */
	public void onPreferencesChanged() {
		if (mWakeManager != null)
		{
			int wake = Util.toInt(mPrefs.getString("wakelock", "2"));
			mWakeManager.setWake(wake);
		}
		enableUpnpRenderer(mPrefs.getBoolean("start_renderer", false));
		sIcySplitting = mPrefs.getBoolean("icy_splitting", true);
		sWebAlbumArt = mPrefs.getBoolean("webaart", false);
		if (!mPrefs.getBoolean("remember_viewers", false)) {
			saveViewerCache(true);
			SharedPreferences.Editor edit = mPrefs.edit();
			edit.putBoolean("remember_viewers", true);
			edit.commit();
		}
		boolean scrobbling = mPrefs.getBoolean("scrobbling", false);
		if (mScrobbling && !scrobbling) {
			Intent i = new Intent("fm.last.android.playbackcomplete");
			sendBroadcast(i);
		}
		mScrobbling = scrobbling;
	}

	public void play(final int idx)
	{
		switchToPlayingScreen();
		getPlayer().play(idx);
	}

	/**
	 * The playlist is replaced by this single item, which then plays from index 0.
	 */
	public void play(final MediaObject obj)
	{
		getPlaylist().clear();
		getPlaylist().add(obj);
		switchToPlayingScreen();
		getPlayer().play(0);
	}

	public void switchToPlayingScreen()
	{
		if (mPrefs.getBoolean("switch2play", true))
			Apply.apply(getActivity(), "showScreen", Silanoid.PLAYER_SCREEN);
	}

	public void playContainer(MediaObject obj) {
		replacePlaylistItems(true, obj);
	}

	/**
	 * Wraps the server's play-container URI, starting at startIdx, in a synthetic
	 * "object.container" item with protocol "dlna-playcontainer:*:application/xml:*", and hands it
	 * to the player with index -1.
	 */
	public void dlnaPlayContainer(MediaObject obj, int startIdx) {
		ServerIfc server = obj.getServer();
		MediaType.PlayContainer playContainer =
				new MediaType.PlayContainer(server.getUDN(),
						obj.getMetaData("item@parentID"),
						obj.getId(), String.valueOf(startIdx), "", "");
		MediaObject cont = new MediaObject("container");
		cont.setTitle("PlayContainer");
		cont.setUpnpClass("object.container");
		cont.setRes(playContainer.get("URI"));
		cont.setMetaData("res@protocolInfo",
				"dlna-playcontainer:*:application/xml:*");
		Log.v(TAG, "playcontainer: " + cont);
		getPlayer().play(cont, -1);
	}

	/**
	 * Drops the bitmap and browser caches before requesting garbage collection.
	 */
	@Override
	public void onLowMemory() {
		BitmapCache.clear();
		getBrowser().clearCache();
		System.gc();
		super.onLowMemory();
	}

	/**
	 * A null item gives false. When deep is false and the item already has a device, this returns
	 * true without contacting the server. Otherwise the last playback position is saved and
	 * restored around the refresh, at depth 1 for deep and 0 otherwise, which runs under the
	 * item's lock with a progress dialog.
	 */
	public boolean refresh(MediaObject item, boolean deep) {
		if (item == null)
			return false;
		ServerIfc server = (ServerIfc) item.getDevice();
		if (!deep && server != null) {
			return true;
		} else {
			server = getServer(item);
			if (server == null) {
				Log.w(TAG, "cannot find server");
				return false;
			} else {
				boolean lastPlaySet = item.hasLastPlaybackPosition();
				String lastPlayPos = "";
				if (lastPlaySet)
					lastPlayPos = item.getLastPlaybackPosition();
				showProgress(getString(R.string.refreshing), item.getTitle());
				boolean result;
				synchronized(item)
				{
					result = server.refresh(item, deep ? 1 : 0);
				}
				if (lastPlaySet)
					item.setLastPlaybackPosition(lastPlayPos);
				dismissProgress();
				return result;
			}
		}
	}

	/**
	 * Returns false when no server can be found for the item.
	 */
	public boolean refresh(MediaObject item, int depth) {
		ServerIfc server = getServer(item);
		if (server == null) {
			Log.w(TAG, "cannot find server");
		} else {
			synchronized(item)
			{
				return server.refresh(item, depth);
			}
		}
		return false;
	}

	public void removeBrowserItem(int listPos) {
		getBrowser().remove(listPos);
	}

	/**
	 * Runs on the UI thread so the lists it rebuilds change there. A renderer's device is read
	 * before its map entry is removed. If that renderer was the current one, the player falls back
	 * to no renderer.
	 */
	public void removeDevice(final String uuid) {
		Log.i(TAG, "remove device: " + uuid);
		runOnUiThread(new Runnable() {
			public void run() {
				if (isCreatedDevice(uuid)) {
					switch (mDeviceMap.get(uuid).getDevice().deviceType()) {
					case DeviceIfc.RENDERER:
						mPlayerMap.remove(uuid);
						RendererIfc rendererDev = (RendererIfc) mDeviceMap.get(uuid)
							.getDevice();
						mDeviceMap.remove(uuid);
						getPlaylist().setRendererList(getRendererList());
						if (rendererDev == getRenderer())
							setRenderer(null, false, true);
						break;
					case DeviceIfc.SERVER:
						mDeviceMap.remove(uuid);
						getBrowser().setServerList(getServerList());
						break;
					default:
						mDeviceMap.remove(uuid);
					}
				}
			}
		});
	}

	public void removePlayerItem(int listPos) {
		getPlaylist().remove(listPos);
	}

	/**
	 * Clears the marked items, after a confirmation dialog when the playlist asks for one and an
	 * activity can show it.
	 */
	public void removePlayerItems() {
		Runnable run = new Runnable() {
			public void run() {
				getPlaylist().clearMarked();
			}
			};
		if (getPlaylist().isConfirmable() && getActivity() != null)
			getActivity().confirm(
					R.string.playlist_deleteq,
					run, "playlist_delete");
		else
			run.run();
	}

	public void replacePlaylistItems() {
		boolean start_play = mPrefs.getBoolean("replace_play", false);
		replacePlaylistItems(start_play);
	}

	public void replacePlaylistItems(boolean start_play) {
		replacePlaylistItems(start_play, null);
	}

	/**
	 * An empty browser playlist only shows a toast. Otherwise the replacement runs at once or
	 * after confirmation; a non-null obj becomes the player's bookmark, and start_play switches
	 * screens and starts playback.
	 */
	public void replacePlaylistItems(final boolean start_play, final MediaObject obj) {
		final List<MediaObject> playlist = getBrowser().getPlaylist();
		if (playlist.size() == 0)
			toast(R.string.noitems);
		else {
			Runnable run = new Runnable() {
				public void run() {
					getPlaylist().replace(playlist);
					if (obj != null)
						getPlayer().setBookmark(obj);
					info_toast(R.string.itemsreplaced);
					if (start_play) {
						switchToPlayingScreen();
						getPlayer().play();
					}
				}};
			if (getPlaylist().isConfirmable() && getActivity() != null)
				getActivity().confirm(R.string.playlist_deleteq,
						run, "playlist_delete");
			else
				run.run();
		}
	}

	/**
	 * The renderer is switched before the playlist is replaced. Any error is logged rather than
	 * thrown on the UI thread.
	 */
	public void replacePlaylist(final RendererIfc renderer,
			final List<MediaObject> playlist, String playmode) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					setRenderer(renderer, false, true);
					getPlaylist().replace(playlist, true);
				} catch (Throwable t) {
					Log.e(TAG, t.getMessage(), t);
				}
			}
		});
	}

	public void requestPlaylist(ServerIfc server) {
		getPlaylist().request(server);
	}

	/**
	 * With init true, both caches are emptied and an empty string is stored, which readViewerCache
	 * later turns back into empty maps.
	 */
	protected void saveViewerCache(boolean init) {
		SharedPreferences.Editor edit = mPrefs.edit();
		String serialized = "";
		if (init) {
			mPersistentViewerCache.clear();
			mViewerCache.clear();
		} else {
			Log.v(TAG, "serialize mViewerCache");
			serialized = Util.stringSerialize(mPersistentViewerCache);
		}
		edit.putString("viewer_cache", serialized);
		edit.commit();
	}

	@SuppressWarnings("unchecked")
	protected void readViewerCache() {
		String serialized = mPrefs.getString("viewer_cache", "");
		if (serialized.equals("")) {
			mPersistentViewerCache = new TreeMap<String, String[]>();
			mViewerCache = new TreeMap<String, String[]>();
		} else {
			Log.v(TAG, "deserialize mViewerCache");
			mPersistentViewerCache = (TreeMap<String, String[]>)
					Util.deserialize(serialized);
			mViewerCache = (TreeMap<String, String[]>)
					Util.deserialize(serialized);
		}
	}

	/**
	 * "PLAYING" and "RECORDING" map to playing, "PAUSED_PLAYBACK" to paused, and anything else to
	 * stopped. Errors, such as a null state or a released wake manager, are swallowed.
	 */
	public void updatePlayState(String transportState) {
		try {
			RemoteControlClient remoteCC = mWakeManager.getRemoteControlClient();
			if (apiLevel >= 14 && remoteCC != null) {
				if (transportState.equals("PLAYING") ||
						transportState.equals("RECORDING"))
					remoteCC.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
				else if (transportState.equals("PAUSED_PLAYBACK"))
					remoteCC.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
				else
					remoteCC.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
			}
		} catch (Exception e) {
		}
	}

	public void runOnUiThread(final Runnable run) {
		runOnUiThread(run, true);
	}

	public boolean runsOnUiThread() {
		return Looper.getMainLooper().getThread() ==
				Thread.currentThread();
	}

	/**
	 * On the main thread the runnable runs at once. Elsewhere the semaphore is held only while the
	 * runnable is posted to the activity, not while it runs. Without an activity and with anyway
	 * set, the permit is released before the runnable runs on the caller's thread, so a runnable
	 * that calls runOnUiThread itself cannot block on the single permit. With anyway false, the
	 * runnable is dropped. The released flag stops a second release.
	 */
	public void runOnUiThread(final Runnable run, boolean anyway) {
		Runnable safeRun = new Runnable() {
			public void run() {
				try {
					run.run();
				} catch (Throwable e) {
					Log.e(TAG, "runOnUiThr: " + e.getMessage(), e);
				}
			}
		};
		if (runsOnUiThread()) {
			safeRun.run();
		} else {
			boolean released = false;
			try {
				Log.v(TAG, "acquire Semaphore");
				guiSem.acquire();
				Log.v(TAG, "acquired Semaphore");
				if (mActivity != null)
					mActivity.runOnUiThread(safeRun);
				else if (anyway)
				{
					guiSem.release();
					Log.v(TAG, "released Semaphore");
					released = true;
					safeRun.run();
				}
			} catch (Throwable e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				if (!released) {
					guiSem.release();
				}
				Log.v(TAG, "released Semaphore");
			}
		}
	}

	public void setActivity(Silanoid app) {
		mActivity = app;
	}

	public void setDefaultPlaylistName(String name) {
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString("default_playlist", name);
		edit.commit();
	}

	/**
	 * The chosen renderer's UDN is saved as "lastrenderer". With a null renderer or an empty
	 * player map, the current player is switched in place, and with "multi_control" set it is
	 * registered under the renderer's UDN, which sends later calls to the multi-player branch.
	 * That branch tears down the old player's GUI, reuses or creates the renderer's player, then
	 * sets up its GUI, each step under guiSem.
	 */
	public void setRenderer(RendererIfc renderer, boolean play, boolean open) {
		if (renderer != null) {
			SharedPreferences.Editor edit = mPrefs.edit();
			edit.putString("lastrenderer", renderer.getUDN());
			edit.commit();
		}
		if (renderer == null || mPlayerMap.size() == 0) {
			if (open)
				getPlaylist().setRenderer(renderer);
			else
				getPlaylist().cd(-1);
			if (renderer != null && mPrefs.getBoolean("multi_control", false))
				mPlayerMap.put(renderer.getUDN(), getPlayer());
			getPlayer().setRenderer(renderer, play);
		} else {
			try
			{
				Log.v(TAG, "acquire Semaphore");
				guiSem.acquire();
				Log.v(TAG, "acquired Semaphore");
				getPlayer().tearDownGui();
			} catch (Exception e) {
			} finally {
				guiSem.release();
				Log.v(TAG, "released Semaphore");
			}
			if (mPlayerMap.containsKey(renderer.getUDN()))
				mPlayer = mPlayerMap.get(renderer.getUDN());
			else
			{
				mPlayer = new Player(this);
				getPlayer().setRenderer(renderer, play);
				mPlayerMap.put(renderer.getUDN(), mPlayer);
			}
			try
			{
				Log.v(TAG, "acquire Semaphore");
				guiSem.acquire();
				Log.v(TAG, "acquired Semaphore");

				// open makes the playlist follow the new renderer; otherwise the playlist goes
				// back to its top level with cd(-1).
				if (open)
					getPlaylist().setRenderer(renderer);
				else
					getPlaylist().cd(-1);

				getPlayer().setUpGui();
			} catch (Exception e) {
			} finally {
				guiSem.release();
				Log.v(TAG, "released Semaphore");
			}
		}
	}

	public void setServerList(MediaObject cd, MediaQueue items,
			boolean selectLastPlayed) {
		getBrowser().setMediaObjectQueue(cd, items, selectLastPlayed);
	}

	public void showProgress(String title, String msg) {
		if (mActivity != null)
			mActivity.showProgress(title, msg);
	}

	public void toggleDock()
	{
		if (mPrefs.getBoolean("dock_orientation", false) && mActivity != null)
			mActivity.toggleDock();
	}

	/**
	 * Error toasts are suppressed by "suppress_errors" unless Log.level is above 4.
	 */
	public void error_toast(int fmt, Object... params)
	{
		error_toast(String.format(getString(fmt), params));
	}

	public void error_toast(String string)
	{
		if (!mPrefs.getBoolean("suppress_errors", false) || Log.level > 4)
			toast(string, true);
	}

	public void info_toast(int fmt, Object... params)
	{
		info_toast(String.format(getString(fmt), params));
	}

	public void info_toast(String string)
	{
		if (!mPrefs.getBoolean("suppress_infos", false) || Log.level > 4)
			toast(string, true);
	}

	public void short_info_toast(String string)
	{
		if (!mPrefs.getBoolean("suppress_infos", false) || Log.level > 4)
			toast(string, false);
	}

	/**
	 * The resource string is formatted with args and shown as a long toast.
	 */
	public void toast(int msg, Object... args) {
		toast(getString(msg, args), true);
	}

	/**
	 * Passes anyway=false, so a toast requested off the main thread with no activity attached is
	 * not shown.
	 */
	public void toast(final String msg, final boolean lng) {
		Log.v(TAG, "toast: " + msg);
		runOnUiThread(new Runnable() {
			public void run() {
				int dur = lng ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(SilService.this, msg, dur);
				toast.show();
			}
		}, false);
	}

	public void warning(final String msg) {
		Log.w(TAG, msg);
		runOnUiThread(new Runnable() {
			public void run() {
				if (mActivity != null)
					mActivity.warning(msg);
			}
		}, false);
	}

	/**
	 * START_NOT_STICKY means the system does not recreate the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "onStartCommand");
		return START_NOT_STICKY;
	}

	/**
	 * Returns mBinder when it is set, otherwise a new SilBinder; either way getService yields this
	 * instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "onBind");
		return mBinder == null ? new SilBinder() : mBinder;
	}

	/**
	 * All cleanup goes through release, which ends by killing the process.
	 */
	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		release();
	}

	/**
	 * Lets bound clients reach the service object directly, which works only within the same
	 * process.
	 */
	public class SilBinder extends Binder
	{
		public SilService getService()
		{
			return SilService.this;
		}
	}
}
