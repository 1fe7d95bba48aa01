/*
 * Main activity of the player: it starts and binds SilService, then builds three screens
 * (playlist, browser, player) in a view flipper around the player, browser and playlist objects
 * that the service holds. Binding is asynchronous, so GUI setup and intent handling wait for
 * onServiceConnected, which runs afterBind: setUpGui, showScreen, onPreferencesChanged and resume,
 * in that order. onStop tears the GUI down and drops the service again. resume reads incoming
 * intents (playlists, favourites, relayed URLs, search queries) and then clears them with
 * setIntent(null), so each one is handled once. Activity results that arrive before the service is
 * bound are kept in fields and replayed by resume; public static fields hold preference-derived
 * settings and screen sizes.
 */
package cx.hoohol.silanoid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cx.hoohol.silanoid.gui.GuiUtil;
import cx.hoohol.silanoid.gui.PanningControl;
import cx.hoohol.silanoid.gui.ProgressingDialog;
import cx.hoohol.silanoid.gui.VolumeControl;
import cx.hoohol.silanoid.renderer.AndroidRenderer;
import cx.hoohol.silanoid.renderer.RendererIfc;
import cx.hoohol.silanoid.server.CyberWanServer;
import cx.hoohol.silanoid.server.FavouritesServer;
import cx.hoohol.silanoid.server.PlaylistServer;
import cx.hoohol.util.Apply;
import cx.hoohol.util.BitmapCache;
import cx.hoohol.util.Log;
import cx.hoohol.util.SdcardCache;
import cx.hoohol.util.ShakeListener;
import cx.hoohol.util.Util;
import cx.hoohol.util.ViewFlipper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The activity is also the click and long-click listener for every toolbar button that setUpGui
 * finds in the current layout; onClick and onLongClick dispatch on the view id.
 */
public class Silanoid extends Activity implements View.OnClickListener, View.OnLongClickListener {

	private static final String TAG = "Silanoid";

	public static final boolean RELEASE_MODE = true;
	public static final boolean TEST_MODE = false;
	public static final boolean PRIVATE_MODE = false;
	public static final boolean RADIO_MODE = false;
	public static final boolean RADIO_TIME = false;
	public static final boolean SHOUT_CAST = false; 
	public static final String MY_ADDRESS = "feedback@mail.example";

	private static final int EXPIRATION_SPAN = 0;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog. ABOUT_DIALOG has the value 0,
	 * as EXPIRATION_SPAN does, but that constant is a month count used only by expirationDate and
	 * is never a dialog id.
	 */
	private static final int EXPIRED_DIALOG = 1;
	static final int FATAL_DIALOG = 2;
	private static final int QUIT_DIALOG = 3;
	private static final int SLEEPA_DIALOG = 4;
	private static final int SLEEPC_DIALOG = 5;
	private static final int WIFI_DIALOG = 6;
	private static final int MEMORY_DIALOG = 7;
	private static final int ABOUT_DIALOG = 0;

	/**
	 * Request codes for startActivityForResult, told apart again in onActivityResult.
	 */
	private static final int PREFERENCES_REQUEST = 101;
	private static final int VIEW_REQUEST = 102;
	private static final int SPEECH_SEARCH_REQUEST = 103;

	/**
	 * Screen ids are the child positions in the view flipper: isVisible and onPrepareOptionsMenu
	 * compare them with getDisplayedChild, and showScreen steps between them modulo 3. The
	 * layout's child order must therefore match these values.
	 */
	public static final int PLAYLIST_SCREEN = 0;
	public static final int BROWSER_SCREEN = 1;
	public static final int PLAYER_SCREEN = 2;

	/**
	 * Context menu item ids shared with the browser, the playlist and the devices, which receive
	 * them through their contextItemSelected methods; only CTXT_INFO and CTXT_WEBINFO are handled
	 * in this class.
	 */
	public static final int CTXT_INFO = 1;
	public static final int CTXT_DELETE = 2;
	public static final int CTXT_PLAY = 3;
	public static final int CTXT_QUEUE = 4;
	public static final int CTXT_DOWNLD = 5;
	public static final int CTXT_PRESENT = 6;
	public static final int CTXT_CLONE = 7;
	public static final int CTXT_EDIT = 8;
	public static final int CTXT_REFRESH = 9;
	public static final int CTXT_PLAY_ALL = 10;
	public static final int CTXT_QUEUE_ALL = 11;
	public static final int CTXT_TOS = 12;
	public static final int CTXT_UPNP_START = 13;
	public static final int CTXT_UPNP_STOP = 14;
	public static final int CTXT_EXPORT = 15;
	public static final int CTXT_IMPORT = 16;
	public static final int CTXT_WEBINFO = 17;
	public static final int CTXT_SALBUM = 18;
	public static final int CTXT_SARTIST = 19;
	public static final int CTXT_FAVOURITE = 20;
	public static final int CTXT_MAIL = 21;
	public static final int CTXT_MAILME = 22;
	public static final int CTXT_CLR_CACHE = 23;
	public static final int CTXT_OPEN = 24;
	public static final int CTXT_ADD_ITEM = 25;
	public static final int CTXT_POWER = 26;
	public static final int CTXT_INSERT = 27;
	public static final int CTXT_PASS = 28;
	public static final int CTXT_PULL_PLS = 29;
	public static final int CTXT_PUSH_PLS = 30;
	public static final int CTXT_CTRL = 31;
	public static final int CTXT_AGENT = 32;
	public static final int CTXT_COVER = 33;
	public static final int CTXT_PLAY_CONT = 34;
	public static final int CTXT_EQUALIZER = 35;
	public static final int CTXT_PRESET = 36;
	public static final int CTXT_PREFS = 37;
	public static final int CTXT_SIMILAR = 38;
	public static final int CTXT_RANDSEL = 39;
	public static final int CTXT_PANNING = 40;

	public static final String ACTION_PLAY_FROM_SEARCH = "android.media.action.MEDIA_PLAY_FROM_SEARCH";
	/**
	 * Action of an intent that onNewIntent and resume answer by starting UPnP on the Android
	 * renderer.
	 */
	static final String ANNOUNCE_ACTION = "cx.hoohol.silanoid.ANNOUNCE";

	/**
	 * Extra keys read by resume, readPlaylist, readFavourite and onStart; onNewIntent strips the
	 * favourite and playlist extras from intents relaunched from history.
	 */
	public static final String EXTRA_FAVOURITE = "cx.hoohol.silanoid.EXTRA_FAVOURITE";
	public static final String EXTRA_PLAYLIST = "cx.hoohol.silanoid.EXTRA_PLAYLIST";
	public static final String EXTRA_PLAYLIST_XML = "cx.hoohol.silanoid.EXTRA_PLAYLIST_XML";
	public static final String EXTRA_RENDERER = "cx.hoohol.silanoid.EXTRA_RENDERER";
	public static final String EXTRA_KEYARRAY = "cx.hoohol.silanoid.EXTRA_KEYARRAY";
	public static final String EXTRA_SETUP_DELAY = "cx.hoohol.silanoid.EXTRA_SETUP_DELAY";
	public static final String EXTRA_START_PLAYING = "cx.hoohol.silanoid.EXTRA_START_PLAYING";
	public static final String EXTRA_TRACK_NR = "cx.hoohol.silanoid.EXTRA_TRACK_NR";
	public static final String EXTRA_NAME = "cx.hoohol.silanoid.EXTRA_NAME";
	public static final String EXTRA_RESOURCE = "cx.hoohol.silanoid.EXTRA_RESOURCE";

	private String mVersionName;
	private int mVersionCode;

	private ViewFlipper mViewFlipper;
	private Animation mSlideLeftIn;
	private Animation mSlideLeftOut;
	private Animation mSlideRightIn;
	private Animation mSlideRightOut;
	private GestureDetector mGestureDetector;
	private ShakeListener mShaker;

	/**
	 * Deadline of the double-back quit: a second back press before this time, in
	 * currentTimeMillis, quits.
	 */
	private long mQuittingConfirmation = 0;
	private boolean m2Columns = false;
	private ImageButton mWestPlayer;
	private ImageButton mEastPlayer;
	private View mVolume;
	/**
	 * -1 means no screen was saved, and afterBind then picks a default. showScreen later stores
	 * its step count here, and onSaveInstanceState turns it back into a screen id before saving.
	 */
	private int mCurrentScreen = -1;
	private LinearLayout mLastFmLayout;
	private String mQuery = null;
	/**
	 * True when the activity is recreated or coming back from pause; resume then skips first-start
	 * work such as reading the remembered playlist.
	 */
	private boolean mResuming = false;
	/**
	 * Result of the last onActivityResult, kept so that resume can replay it once the service is
	 * bound; mRequest is -1 when nothing is pending.
	 */
	private int mRequest = -1;
	/**
	 * Time after which a viewer's return should advance the player; -1 when no viewer is pending.
	 */
	private long mRequestNext = -1;
	private int mResult = -1;
	private Intent mResultData = null;

	/**
	 * Fling limits in pixels and pixels per second, applied in MyGestureDetector.onFling.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Settings copied from preferences by onPreferencesChanged. onLowMemory also sets albumThumbs
	 * to false, and the next preference pass restores it and refreshes the lists.
	 */
	public static boolean albumThumbs = true;
	public static int albumQuality = 1;
	public static boolean thumbCache = false;
	public static boolean upnpCache = false;
	public static int requestedCount = 0;
	public static int incRequest = 0;
	public static int fontSize = 0;

	private ProgressingDialog mProgressingDialog;
	private PanningControl mPanningControl;
	private VolumeControl mVolumeControl;

	private MediaObjectInfo mMoi;
	private SharedPreferences mPrefs;
	private ServiceConnection mConn;
	private SilService mService;
	private int mOrientation;
	/**
	 * Width and height from onCreate, each pixel count divided by dpi and multiplied by density;
	 * isLargeScreen reads them.
	 */
	public static float screenWidth;
	public static float screenHeight;
	public static int screenPixWidth;
	public static int screenPixHeight;
	
	/**
	 * Turns horizontal flings on the activity into screen changes of the view flipper.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Returning true claims the down event, so onTouchEvent reports it as consumed and the
		 * detector sees the whole gesture.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			Log.v(TAG, "onDown");
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean ret = false;
			try {
				// A fling must stay within 250 px vertically and move more than 120 px
				// horizontally at over 200 px/s. Example: from (100,300) to (300,320) at 500 px/s
				// drifts 20 px and moves 200 px rightwards, so the previous screen slides in from
				// the left.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return ret;
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					mViewFlipper.setInAnimation(mSlideLeftIn);
					mViewFlipper.setOutAnimation(mSlideLeftOut);
					mViewFlipper.showNext();
					ret = true;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					mViewFlipper.setInAnimation(mSlideRightIn);
					mViewFlipper.setOutAnimation(mSlideRightOut);
					mViewFlipper.showPrevious();
					ret = true;
				}
			} catch (Exception e) {
				Log.e(TAG, "gesture detection ", e);
			}
			return ret;
		}
	}

	public static final String NONE = "None";

	/**
	 * Logs the activities that answer a VIEW intent for a test MIME type, with their filters'
	 * types and schemes; nothing is returned. Because setType clears the data set just before, the
	 * query matches on type alone.
	 */
	public void getSystemCapabilities() {
		int MIME_TEST = PackageManager.GET_META_DATA
				| PackageManager.GET_RESOLVED_FILTER
				| PackageManager.GET_INTENT_FILTERS;

		PackageManager pm = getPackageManager();

		// query for activities with intent-filters for media player
		Intent intent = new Intent(Intent.ACTION_VIEW, null);
		intent.addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		Uri uri = Uri.parse("http://media.example:8888/sdcard/test");
		intent.setDataAndType(uri, "application/mpeg");
		intent.setType("application/vnd.rn-realmedia");
		Log.v(TAG, "parts: " + uri.getScheme() + ":" + uri.getAuthority() + ":"
				+ uri.getPath());

		List<ResolveInfo> infos = pm.queryIntentActivities(intent, MIME_TEST);

		Log.v(TAG, "****************************");
		for (ResolveInfo ri : infos) {
			try {
				PackageInfo pi = pm.getPackageInfo(
						ri.activityInfo.applicationInfo.packageName,
						PackageManager.GET_SIGNATURES);
				Signature[] s = pi.signatures;
				Log.d(TAG, ri.activityInfo.name + ":" + s.toString());
			} catch (PackageManager.NameNotFoundException nnfe) {
			}

			// Activities resolved without a filter have nothing more to list.
			if (ri.filter == null)
				continue;
			Log.v(TAG, ri.activityInfo.name + ":" + ri.filter.toString());
			Iterator<String> these = ri.filter.typesIterator();
			if (these != null) {
				while (these.hasNext()) {
					String name = these.next();
					Log.v(TAG, "type: " + name);
				}
			}
			these = ri.filter.schemesIterator();
			if (these != null) {
				while (these.hasNext()) {
					String name = these.next();
					Log.v(TAG, "scheme: " + name);
				}
			}

		}

		Log.v(TAG, "****************************");
	}
	
	/**
	 * Returns the per-app heap limit in megabytes, as ActivityManager reports it; the methods are
	 * called by name through Apply. From API level 11 on, the large-heap class replaces the normal
	 * one.
	 */
	int getHeapSize() 
	{
		ActivityManager manager = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
		int hs = (Integer) Apply.apply(
				manager, "getMemoryClass");
		if (SilService.apiLevel >= 11) {
			hs = (Integer) Apply.apply(
					manager, "getLargeMemoryClass");
		}
		Log.v(TAG, "Heap size: "+hs);
		return hs;
	}

	/**
	 * Needs a bound service, unlike the getters that return null when unbound.
	 */
	PlaylistServer getPlaylistServer() {
		return mService.getPlaylistServer();
	}

	public RendererIfc getAndrRenderer() {
		return mService == null ? null : mService.getAndrRenderer();
	}

	public WakeManager getWakeManager() {
		return mService.getWakeManager();
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// A saved state means the activity is recreated; the screen shown before is restored,
		// falling back to the player.
		if (savedState != null) {
			mResuming = true;
			mCurrentScreen = savedState.getInt("current_screen", PLAYER_SCREEN);
		}

		mConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				Log.v(TAG, "onServiceConnected");
				// The binder from SilService hands out the service object itself. Registering this
				// activity comes before afterBind, which builds the GUI from the service's
				// objects.
				mService = ((SilService.SilBinder) service).getService();

				mService.setActivity(Silanoid.this);
				afterBind();
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				Log.v(TAG, "onServiceDisconnected");
				// The service can go away without onStop; the reference is cleared so that the
				// null-checking getters return null.
				if (mService != null) {
					mService.setActivity(null);
					mService = null;
				}
			}

		};

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Log level 5 or more also writes the log to the sd card; onPreferencesChanged repeats
		// this whenever settings change.
		Log.level = Util.toInt(mPrefs.getString("loglevel", "3"));
		if (Log.level >= 5) {
			Log.openSDLog("upnplay_log.txt");
		} else {
			Log.closeSDLog();
		}
		// At level 4 or more every preference is logged in key order, except keys ending in _code
		// or _access.
		if (Log.level >= 4) {
			Map<String, ?> prefs = mPrefs.getAll();

			if (prefs == null)
				return;
			List<String> keys = new ArrayList<String>(prefs.keySet());
			Collections.sort(keys);

			for (String s : keys) {
				if (s.endsWith("_code") || s.endsWith("_access"))
					continue;
				Log.v("PREFERENCE ", s + ":\t" + prefs.get(s));
			}
		}

		boolean upnp_enabled = mPrefs.getBoolean("upnp_server_enabled", true);
		ConnectivityManager connmanager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = connmanager.getActiveNetworkInfo();
		// Only on a fresh start with the UPnP server enabled and no WAN use does this check the
		// network; with no active network, or one that is neither Wi-Fi nor Ethernet, the Wi-Fi
		// dialog asks whether to go on.
		if (!mResuming && upnp_enabled && !mPrefs.getBoolean("wan", false)) {
			if ((ni == null)
					|| !((ni.getType() == ConnectivityManager.TYPE_WIFI) || (ni
							.getType() == ConnectivityManager.TYPE_ETHERNET))) {
				showDialog(WIFI_DIALOG);
			}
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenPixWidth = dm.widthPixels;
		screenPixHeight = dm.heightPixels;
		// Example: 480 px at 240 dpi with density 1.5 gives 1.5 × 480 / 240 = 3.0.
		screenWidth = dm.density * dm.widthPixels / dm.xdpi;
		screenHeight = dm.density * dm.heightPixels / dm.ydpi;

		// Must follow the screen size computation, because initialize calls isLargeScreen to set
		// the default of the two-column preference.
		initialize();

		mSlideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		mSlideLeftOut = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_out);
		mSlideRightIn = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_in);
		mSlideRightOut = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_out);
		mGestureDetector = new GestureDetector(new MyGestureDetector());

		// A shake announces itself and jumps to a random next track; onResume starts the listener
		// only when the shaking preference is on, and onPause stops it.
		mShaker = new ShakeListener(this);
		mShaker.setOnShakeListener(new ShakeListener.OnShakeListener() {
			@Override
			public void onShake() {
				mService.info_toast(R.string.shaken);
				getPlayer().randomNext();
			}
		});

		mProgressingDialog = new ProgressingDialog(this);
		mPanningControl = new PanningControl(this);
		mVolumeControl = new VolumeControl(this);
		mMoi = new MediaObjectInfo(this);
		
		Log.i(TAG, "silanoid is created");
	}

	/**
	 * Runs once the service is bound. The orientation is read first because setUpGui chooses the
	 * layout from it; with no saved screen, two-column layouts open on the browser and others on
	 * the player.
	 */
	void afterBind() {
		mOrientation = getResources().getConfiguration().orientation;
		setUpGui();
		showScreen(mCurrentScreen == -1 ? (m2Columns ? BROWSER_SCREEN
				: PLAYER_SCREEN) : mCurrentScreen, false);
		onPreferencesChanged(false);
		resume();
	}

	/**
	 * Acts on the current intent: loads a playlist or favourite, relays a viewed URL, takes a
	 * search query or starts UPnP, replays a pending activity result and may start playback. It
	 * ends by clearing the intent, so onResume calls it again only after onNewIntent sets a new
	 * one.
	 */
	void resume() {
		Intent i = getIntent();

		String action = i != null ? i.getAction() : null;
		if (action == null)
			action = "";

		// Extras default to no delay, no track (-1) and no autoplay when there is no intent.
		int setupDelay = i != null ? i.getIntExtra(EXTRA_SETUP_DELAY, 0) : 0;
		int trackNr = i != null ? i.getIntExtra(EXTRA_TRACK_NR, -1) : -1;
		boolean start_playing = i != null ? i.getBooleanExtra(
				EXTRA_START_PLAYING, false) : false;
		boolean bookmark = false;
		// The playlist is read on a fresh start, or whenever the intent carries a playlist name or
		// XML, even while resuming; the return value tells whether the intent brought one.
		if (!mResuming
				|| (i != null && (i.getStringExtra(EXTRA_PLAYLIST_XML) != null || i
						.getStringExtra(EXTRA_PLAYLIST) != null))) {
			Log.v(TAG, "read playlist");
			bookmark = readPlaylist(i);
		}
		getPlayer().mPausedActivity = false;

		// On a fresh start an empty playlist opens the browser, so there is something to pick
		// from.
		if (!mResuming) {
			if (getPlaylist().size() == 0) {
				showScreen(BROWSER_SCREEN, false);
			} else {
				getPlayer().show();
			}
		}

		// Favourites follow the same rule as playlists: read on a fresh start or when the intent
		// carries one.
		if (!mResuming
				|| (i != null && i.getStringExtra(EXTRA_FAVOURITE) != null)) {
			Log.v(TAG, "read favourite");
			readFavourite(i);
		}

		if (action.equals(Intent.ACTION_VIEW)) {
			readRelay(i);
			setIntent(null);
		}

		if (action.equals(ACTION_PLAY_FROM_SEARCH)) {
			readQuery(i);
			setIntent(null);
		}
		if (action.equals(ANNOUNCE_ACTION)) {
			Apply.apply(getAndrRenderer(), "startUpnp");
			setIntent(null);
		}

		// A result that came back while the service was unbound is handled now, through the same
		// method.
		if (mRequest >= 0) {
			onActivityResult(mRequest, mResult, mResultData);
		}

		if (!mResuming) {
			if (Log.level >= 5) {
				toast("Debug is ON");
			}
		}

		// Playback starts only for a MAIN launch. It needs a bookmark playlist, a setup delay or
		// the launchplay preference, and then either the start-playing extra or launchplay.
		// Example: a bookmark with start-playing set plays; a bookmark without it plays only when
		// launchplay is on.
		if (  (bookmark || setupDelay > 0 || 
				mPrefs.getBoolean("launchplay", false) ) &&
				action.equals(Intent.ACTION_MAIN)
				&& ( start_playing || mPrefs.getBoolean("launchplay", false))) {
			if (mPrefs.getBoolean("startupshuffle", false))
				shuffle();

			// With a renderer ready, a track number of 0 or more plays that track and -1 plays
			// from the current position.
			if (getPlayer().getRenderer() != null) {
				if (trackNr>=0) 
					getPlayer().play(trackNr);
				else
					getPlayer().play();
			}
			else {
				// With no renderer yet, playback is retried on a background thread after the setup
				// delay plus 3 s; a delay of 2000 waits 5000 ms. The player is taken now, as onStop
				// lets go of the service when the user leaves before then.
				final Player player = getPlayer();
				new Thread(new Runnable() {
					@Override
					public void run() {
						SystemClock.sleep(setupDelay+3000);
						if (trackNr>=0) 
							player.play(trackNr);
						else
							player.play();
					}
				}).start();
			}
		}

		// readQuery stored the query earlier in this pass; it is searched in the browser and
		// cleared, and an empty query is ignored.
		if (action.equals(ACTION_PLAY_FROM_SEARCH)) {
			if (mQuery != null && !mQuery.equals("")) {
				getBrowser().searchOther(mQuery);
				showScreen(BROWSER_SCREEN);
				mQuery = null;
			}
		}

		// drop the handled intent and its extras
		setIntent(null);

		// Later onResume calls, after a pause, count as resuming.
		mResuming = false;
	}

	/**
	 * Runs once per creation to bring stored preferences up to date. Changes are written in one
	 * commit, and only when something changed.
	 */
	void initialize() {
		boolean quit = false;
		SharedPreferences.Editor editor = mPrefs.edit();
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					"cx.hoohol.silanoid", PackageManager.GET_META_DATA);
			mVersionCode = pInfo.versionCode;
			mVersionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// A newer version code than the stored one is saved, and the quit dialog is switched back
		// on through the quitting preference.
		int oldCode = mPrefs.getInt("version", 0);
		if (oldCode < mVersionCode) {
			editor.putInt("version", mVersionCode);
			editor.putBoolean("quitting", true);
			quit = true;
		}

		// initialize the two column setting when it is not set yet
		if (mPrefs.getBoolean("2columns", true) != mPrefs.getBoolean(
				"2columns", false)) {
			editor.putBoolean("2columns", isLargeScreen());
			quit = true;
		}

		if (quit)
			editor.commit();
	}

	/**
	 * Offers the targets for a media object: each player's renderer when multi control is on and
	 * more than one player exists, then each saved playlist in name order, then a new playlist.
	 * Example: 2 players and 3 playlist files give 6 entries, where 0–1 queue to a player, 2–4
	 * append to a file and 5 creates a playlist.
	 */
	public void addItem(final MediaObject mo) {
		final PlaylistServer server = getPlaylistServer();
		if (server != null) {
			// relations holds the player UDNs followed by the playlist files, so entry i of the
			// dialog maps to relations.get(i) for all but the final entry.
			final Vector<String> relations = new Vector<String>();
			Vector<String> files = server.getPlaylistFiles();
			Collections.sort(files);
			int pls = 0;
			if (mPrefs.getBoolean("multi_control", false)
					&& mService.getPlayerMap().size() > 1)
				pls = mService.getPlayerMap().size();
			final int playerCount = pls;
			String[] items = new String[files.size() + pls + 1];
			int i = 0;
			if (pls > 0) {
				Map<String, Player> players = mService.getPlayerMap();
				for (String udn : players.keySet()) {
					relations.add(udn);
					items[i++] = players.get(udn).getRenderer()
							.getFriendlyName();
				}
			}
			relations.addAll(files);
			// Continues from the index after the players; the final slot is left for the new
			// playlist entry.
			for (; i < items.length - 1; i++)
				items[i] = PlaylistServer
						.getPlaylistName(relations.get(i));
			items[items.length - 1] = getString(R.string.new_playlist);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.select_playlist));
			builder.setCancelable(true);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// Entries below playerCount queue on that player, the others up to
					// relations.size() append to the saved file and rewrite it, and the final
					// entry saves a new one-item playlist.
					if (item < playerCount)
						mService.queueItem(relations.get(item),
								mo);
					else if (item < relations.size()) {
						MediaQueue pl = server.getPlaylist(relations.get(item));
						pl.add(mo);
						getPlaylist().save(pl, relations.get(item));
					} else {
						MediaQueue pl = new MediaQueue();
						pl.add(mo);
						getPlaylist().saveAs(pl);
					}
				}

			});
			builder.show();
		}
	}

	/**
	 * Shows the object's album art on both player buttons, with the media type's default icon as
	 * fallback; it does nothing before setUpGui has found the buttons or when the layout lacks
	 * one.
	 */
	public void changePlayerButtons(MediaObject mo) {
		if ((mo == null) || (mWestPlayer == null) || (mEastPlayer == null))
			return;

		BitmapCache.fillView(this, mWestPlayer,
				PictureUtil.getAlbumArtURI(mo, 2),
				getResources().getDrawable(AndrMediaType.getDefaultIcon(mo)),
				0x4200 | (mo.isImage() ? 32768 : 0),
				AndrMediaType.iconNames,
				Util.toInt(mPrefs.getString("aart_crop", "0"), 0));
		BitmapCache.fillView(this, mEastPlayer,
				PictureUtil.getAlbumArtURI(mo, 2),
				getResources().getDrawable(AndrMediaType.getDefaultIcon(mo)),
				0x4200 | (mo.isImage() ? 32768 : 0),
				AndrMediaType.iconNames,
				Util.toInt(mPrefs.getString("aart_crop", "0"), 0));
	}

	public void dismissProgress() {
		mProgressingDialog.dismiss();
	}

	/**
	 * An item without a resource URL is refreshed from its server before the download starts.
	 */
	public void download(MediaObject obj) {
		if (obj.emptyRes())
			mService.refresh(obj, true);
		new Download(this, obj).downloadUrl();
	}

	/**
	 * Posts the selection dialog to the UI thread, so it can be called from background work;
	 * GuiUtil.select gets the object and the name of the method to call.
	 */
	public void select(final String title, final String[] names,
			final Object obj, final String method) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GuiUtil.select(Silanoid.this, title, names, obj, method);
			}
		});
	}

	public void edit(int title, int text, String val, final EditCallback cb) {
		edit(getString(title), getString(text), val, cb);
	}

	public void edit(String title, String text, String val, final EditCallback cb) {
		edit(title, text, val, cb, null);
	}

	/**
	 * Opens a one-line edit dialog. OK or the keyboard's done action stores the text in
	 * cb.mEditValue and then runs cb; cancel calls the given listener, which may be null. val must
	 * not be null, because its length is used for the selection.
	 */
	public void edit(String title, String text, String val,
			final EditCallback cb, DialogInterface.OnClickListener cancel) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View editView = factory.inflate(R.layout.text_edit, null);

		TextView textEditTitle = (TextView) editView
				.findViewById(R.id.textEditTitle);
		final EditText textEditEdit = ((EditText) editView
				.findViewById(R.id.textEditEdit));

		textEditTitle.setText(text);
		textEditEdit.setText(val);
		// The whole value is selected, so typing replaces it.
		textEditEdit.setSelection(0, val.length());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setIcon(R.drawable.icon);

		builder.setView(editView);
		builder.setNegativeButton(android.R.string.cancel, cancel);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						cb.mEditValue = textEditEdit.getText().toString();
						cb.run();
					}
				});
		final AlertDialog alert = builder.create();
		// When the field gets focus the soft keyboard is forced visible in the dialog's window.
		textEditEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean focus) {
				if (focus) {
					alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		// The done action does what OK does and also closes the dialog itself, since no button
		// press will close it.
		textEditEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					handled = true;
					cb.mEditValue = textEditEdit.getText().toString();
					cb.run();
					alert.dismiss();
				}
				return handled;
			}
		});
		alert.show();
	}

	/**
	 * Subclasses override run and read mEditValue, which edit sets just before calling run.
	 */
	public static class EditCallback implements Runnable {
		protected String mEditValue;

		@Override
		public void run() {

		}
	}

	public void authEdit(int title, int idTitle, String idValue, int pwTitle,
			String pwValue, final AuthCallback cb) {
		authEdit(getString(title), getString(idTitle), idValue,
				getString(pwTitle), pwValue, cb);
	}

	/**
	 * Same flow as edit, with an id and a password field; both values are put into the callback
	 * before run.
	 */
	public void authEdit(String title, String idTitle, String idValue,
			String pwTitle, String pwValue, final AuthCallback cb) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View editView = factory.inflate(R.layout.auth_edit, null);

		TextView idEditTitle = (TextView) editView
				.findViewById(R.id.idEditTitle);
		final EditText idEditEdit = ((EditText) editView
				.findViewById(R.id.idEditEdit));

		TextView pwEditTitle = (TextView) editView
				.findViewById(R.id.pwEditTitle);
		final EditText pwEditEdit = ((EditText) editView
				.findViewById(R.id.pwEditEdit));

		idEditTitle.setText(idTitle);
		idEditEdit.setText(idValue);

		pwEditTitle.setText(pwTitle);
		pwEditEdit.setText(pwValue);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setIcon(R.drawable.icon);

		builder.setView(editView);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						cb.mIdValue = idEditEdit.getText().toString();
						cb.mPwValue = pwEditEdit.getText().toString();
						cb.run();
					}
				});
		builder.show();
	}

	/**
	 * Subclasses override run and read mIdValue and mPwValue, which authEdit sets just before
	 * calling run.
	 */
	public static class AuthCallback implements Runnable {
		protected String mIdValue;
		protected String mPwValue;

		@Override
		public void run() {

		}
	}

	/**
	 * Builds the activity's view tree and lets the player and browser attach to it. The semaphore
	 * in SilService is held the whole time and released in finally, so this never overlaps
	 * tearDownGui.
	 */
	protected void setUpGui() {
		Log.v(TAG, "setUpGui");
		try {
			Log.v(TAG, "acquire Semaphore");
			SilService.guiSem.acquire();
			Log.v(TAG, "acquired Semaphore");

			int imageButtons[] = { R.id.east_browser, R.id.east_playlist,
					R.id.east_player, R.id.west_playlist, R.id.west_browser,
					R.id.west_player, R.id.sub1, R.id.shuffle, R.id.shuffle2,
					R.id.add2, R.id.replace2, R.id.search, R.id.back,
					R.id.love, R.id.ban, R.id.menu, };

			int buttons[] = {};

			// Parse to find our main graphical container, and add our views to
			// it.
			if (((mOrientation & 1) == 0)
					&& (mPrefs.getBoolean("2columns", false))) {
				m2Columns = true;
				Log.v(TAG, "orientation landscape: " + mOrientation);
				setContentView(R.layout.main_2c);
				mViewFlipper = (ViewFlipper) findViewById(R.id.flipper_2c);
			} else {
				m2Columns = false;
				Log.v(TAG, "orientation other: " + mOrientation);
				setContentView(R.layout.main);
				mViewFlipper = (ViewFlipper) findViewById(R.id.fixed_flipper);
			}
			mVolume = findViewById(R.id.volume);

			// Listeners go only on buttons the chosen layout has; the ids missing from a layout
			// are skipped.
			for (int id : imageButtons) {
				View view = findViewById(id);
				if (view != null) {
					((ImageButton) view).setOnClickListener(this);
					((ImageButton) view).setOnLongClickListener(this);
				}
			}
			for (int id : buttons) {
				View view = findViewById(id);
				if (view != null) {
					((Button) view).setOnClickListener(this);
					((Button) view).setOnLongClickListener(this);
				}
			}

			mLastFmLayout = (LinearLayout) findViewById(R.id.lastfm_layout);
			mWestPlayer = (ImageButton) findViewById(R.id.west_player);
			mEastPlayer = (ImageButton) findViewById(R.id.east_player);

			// The player and browser build their views inside the layout just set, so this has to
			// come after setContentView.
			getPlayer().setUpGui();
			getBrowser().setUpGui();
		} catch (Exception e) {
		} finally {
			SilService.guiSem.release();
			Log.v(TAG, "released Semaphore");
		}
	}

	/**
	 * Lets the player and browser release their views under the same semaphore as setUpGui; the
	 * methods are called by name through Apply.
	 */
	public void tearDownGui() {
		Log.v(TAG, "tearDownGui");
		try {
			Log.v(TAG, "acquire Semaphore");
			SilService.guiSem.acquire();
			Log.v(TAG, "acquired Semaphore");

			Apply.apply(getPlayer(), "tearDownGui");
			Apply.apply(getBrowser(), "tearDownGui");
		} catch (Exception e) {
		} finally {
			SilService.guiSem.release();
			Log.v(TAG, "released Semaphore");
			// Garbage collection is requested once the old views are dropped.
			System.gc();
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onClick(View view) {
		Intent intent;

		switch (view.getId()) {
		case R.id.shuffle:
		case R.id.shuffle2:
			execute(Silanoid.this, "shuffle", true);
			break;
		case R.id.love:
			intent = new Intent("fm.last.android.LOVE");
			sendBroadcast(intent);
			break;
		case R.id.ban:
			intent = new Intent("fm.last.android.BAN");
			sendBroadcast(intent);
			break;
		case R.id.west_player:
		case R.id.east_player:
			showScreen(PLAYER_SCREEN);
			break;
		case R.id.west_browser:
		case R.id.east_browser:
			showScreen(BROWSER_SCREEN);
			break;
		case R.id.west_playlist:
		case R.id.east_playlist:
			showScreen(PLAYLIST_SCREEN);
			break;
		case R.id.add2:
			execute(mService, "queueBrowserItems", true);
			break;
		case R.id.replace2:
			execute(mService, "replacePlaylistItems", true);
			break;
		case R.id.sub1:
			execute(mService, "removePlayerItems", true);
			break;
		case R.id.back:
			onBackPressed();
			break;
		case R.id.search:
			getBrowser().search();
			break;
		case R.id.menu:
			openOptionsMenu();
			break;
		default:
			Log.w(TAG, "unknown click");
			break;
		}
	}

	@Override
	public boolean onLongClick(View view) {
		boolean ok = true;

		switch (view.getId()) {
		case R.id.shuffle:
		case R.id.shuffle2:
			sortPlaylist();
			break;
		case R.id.add2:
		case R.id.replace2:
			getBrowser().flipCheck();
			break;
		case R.id.sub1:
			getPlaylist().flipCheck();
			break;
		case R.id.back:
			if (isVisible(BROWSER_SCREEN)) {
				// Back to the first browser entry: with a history of 4 entries, max is -3 and
				// cd(-3) goes back three steps; a history of 0 or 1 gives no move.
				int max = 1 - getBrowser().getHistorySize();
				if (max < 0)
					getBrowser().cd(
							Integer.valueOf(1 - getBrowser().getHistorySize()));
			}
			break;
		case R.id.search:
			speechSearch();
			break;
		case R.id.east_browser:
		case R.id.east_player:
		case R.id.east_playlist:
		case R.id.west_browser:
		case R.id.west_player:
		case R.id.west_playlist:
			openOptionsMenu();
			break;
		default:
			Log.w(TAG, "unknown long click");
			ok = false;
			break;
		}
		return ok;
	}

	public void execute(final Object obj, final String method) {
		execute(obj, method, false);
	}

	/**
	 * Calls the named method on obj through Apply, on a new thread or on the UI thread, and then
	 * always holds the calling thread for 200 ms.
	 */
	public void execute(final Object obj, final String method, boolean ui) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "started execution");
				Apply.apply(obj, method);
				Log.v(TAG, "finished execution");
			}
		};
		if (!ui)
			new Thread(task).start();
		else
			runOnUiThread(task);
		SystemClock.sleep(200);

	}

	/**
	 * These getters return null while the service is not bound.
	 */
	public MediaBrowser getBrowser() {
		return mService == null ? null : mService.getBrowser();
	}

	public Player getPlayer() {
		return mService == null ? null : mService.getPlayer();
	}

	public Playlist getPlaylist() {
		return mService == null ? null : mService.getPlaylist();
	}

	public SilService getService() {
		return mService;
	}

	/**
	 * Shows the object's properties; log level 6 or more shows the raw data, otherwise formatted
	 * HTML.
	 */
	public void infoDialog(MediaObject obj) {
		if (obj != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater factory = LayoutInflater.from(this);
			final View infoView = factory.inflate(R.layout.info, null);
			TextView info_text = (TextView) infoView
					.findViewById(R.id.info_text);

			builder.setIcon(R.drawable.icon)
					.setTitle(R.string.properties)
					.setView(infoView)
					.setCancelable(false)
					.setNeutralButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									return;
								}
							});
			if (Log.level >= 6)
				info_text.setText(AndrMediaObject.toRawInfo(obj));
			else
				// html info
				info_text.setText(Html.fromHtml(
					AndrMediaObject.toInfo(obj, this)));
						
			builder.show();
		}
	}

	public boolean is2Columns() {
		return m2Columns;
	}

	/**
	 * True when the diagonal from screenWidth and screenHeight exceeds 6. Example: 3.5 and 5 give
	 * 12.25 + 25 = 37.25, which is above 36, so the screen is large.
	 */
	public static boolean isLargeScreen() {
		Log.v(TAG, "scrw: " + screenWidth + " scrh: " + screenHeight);
		return ((screenWidth * screenWidth + screenHeight * screenHeight) > 6.0 * 6.0);
	}

	/**
	 * In two columns the player screen counts as visible whatever child is shown.
	 */
	public boolean isVisible(int screen) {
		return mViewFlipper != null
				&& (mViewFlipper.getDisplayedChild() == screen || (screen == PLAYER_SCREEN && m2Columns));
	}

	@Override
	public void onBackPressed() {
		// Back first moves up one level in the visible playlist or browser; only when neither can
		// move does it lead toward quitting.
		if (!((isVisible(PLAYLIST_SCREEN) && (getPlaylist() != null) && getPlaylist()
				.cd(-1)) || (isVisible(BROWSER_SCREEN) && (getBrowser() != null) && getBrowser()
				.cd(Integer.valueOf(-1))))) {
			// With the quit dialog on, back asks; otherwise a toast asks for a second press within
			// 2000 ms. Example: a press at t sets the deadline t+2000, and a press at t+1500
			// quits.
			if (mPrefs.getBoolean("quitting", true)) {
				showDialog(QUIT_DIALOG);
			} else {
				if (System.currentTimeMillis() < mQuittingConfirmation) {
					quit();
				} else {
					// toast confirmation
					mQuittingConfirmation = System.currentTimeMillis() + 2000;
					if (mService != null)
						mService.toast(getString(R.string.press_quit), false);
				}
			}
		}
	}

	/**
	 * The detector sees only touches that no view consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches that no view takes: a fling switches screens.
		return mGestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// targetView was set to the list in onCreateContextMenu, which is how its adapter is
		// reached here.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		@SuppressWarnings("unchecked")
		ArrayAdapter<MediaObject> adapter = ((ArrayAdapter<MediaObject>) ((ListView) info.targetView)
				.getAdapter());
		MediaObject mo;
		boolean done = true;

		// When the item can no longer be fetched, for example after the list changed, the
		// selection is dropped and reported as handled.
		try {
			mo = adapter.getItem(info.position);
		} catch (Exception e) {
			return true;
		}

		switch (item.getItemId()) {
		case CTXT_INFO:
			infoDialog(mo);
			break;
		case CTXT_WEBINFO:
			webInfo(mo);
			break;
		default:
			// The list that owns the menu handles the item first; if it does not, the item's
			// device gets it, and objects without a device fall back to the default handling.
			switch (info.targetView.getId()) {
			case R.id.browserlist:
				if (getBrowser().contextItemSelected(item.getItemId(),
						info.position))
					return true;
				break;
			case R.id.playlist:
				if (getPlaylist().contextItemSelected(item.getItemId(),
						info.position))
					return true;
				break;
			}
			DeviceIfc device = mo.getDevice();
			if (device != null) {
				done = device.contextItemSelected(item.getItemId(),
						info.position);

			} else {
				done = super.onContextItemSelected(item);
			}
			break;
		}
		return done;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only adapter views give menu info; for them the view is stored for
		// onContextItemSelected, the owning list adds its entries, and a properties entry is
		// appended.
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		if (info != null) {
			info.targetView = v;
			switch (v.getId()) {
			case R.id.browserlist:
				getBrowser().createContextMenu(info.position, menu);
				break;
			case R.id.playlist:
				getPlaylist().createContextMenu(info.position, menu);
				break;
			}
			menu.add(Menu.NONE, CTXT_INFO, Menu.NONE, R.string.properties);
		}
	}

	/**
	 * Builds each dialog by id. The activity creates a dialog the first time its id is shown and
	 * then reuses it, so text built here, such as the heap size in the memory warning, is fixed
	 * from then on.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch (id) {
		case EXPIRED_DIALOG:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(
					getString(R.string.expired_msg) + "\n"
							+ SimpleDateFormat.getInstance().format(
									expirationDate())).setCancelable(false)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							quit();
							return true;
						}
					}).setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									quit();
								}
							});
			dialog = builder.create();

			break;
		case FATAL_DIALOG:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.fatal_msg).setCancelable(false)
					.setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									quit();
								}
							});
			dialog = builder.create();

			break;
		case QUIT_DIALOG:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.quit_msg).setCancelable(true)
					.setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									quit();
								}
							})
					.setPositiveButton(R.string.donate_quit, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									Intent myIntent = new Intent(
											Intent.ACTION_VIEW, Uri.parse(getString(R.string.donation)));
									startActivity(myIntent);
									quit();
								}
							}).setNegativeButton(android.R.string.cancel, null);
			dialog = builder.create();

			break;
		case ABOUT_DIALOG:
			builder = new AlertDialog.Builder(this);
			LayoutInflater factory = LayoutInflater.from(this);
			final View aboutView = factory.inflate(R.layout.about, null);
			TextView about_text = (TextView) aboutView
					.findViewById(R.id.about_text);

			// About text from resources, the user agent, the version name and the date from
			// builtDate.
			String atxt = getString(R.string.about_msg)
					+ getString(R.string.changelog)+ getString(R.string.acknowledgements)
					+ getString(R.string.cyber_license) +
					"\n\nUser Agent String:\n"+SilService.userAgent+
					"\n\nVersion " + mVersionName + " compiled at "
					+ SimpleDateFormat.getInstance().format(builtDate())+"\n";
			about_text.setText(atxt);
			builder.setIcon(R.drawable.icon)
					.setTitle(R.string.about)
					.setView(aboutView)
					.setCancelable(false)
					.setNeutralButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									return;
								}
							});
			dialog = builder.create();
			break;
		case SLEEPA_DIALOG:
			final String[] items = getResources().getStringArray(
					R.array.sleeptimes);
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.sleep_activate_msg)
					.setCancelable(true)
					.setNegativeButton(android.R.string.cancel, null)
					.setItems(items,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int item) {
									getWakeManager().activateSleep(item);
								}
							});
			dialog = builder.create();

			break;
		case SLEEPC_DIALOG:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.sleep_cancel_msg).setCancelable(true)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									getWakeManager().cancelSleep();
								}
							});
			dialog = builder.create();

			break;
		case WIFI_DIALOG:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.wifi_msg).setCancelable(true)
					.setNeutralButton(android.R.string.cancel, null)
					.setNegativeButton(R.string.dont_ask,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									SharedPreferences.Editor editor = mPrefs
											.edit();
									editor.putBoolean("wan", true);
									editor.commit();
								}
							})
					.setPositiveButton(R.string.quit, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									quit();
								}
							});
			dialog = builder.create();
			break;
		case MEMORY_DIALOG:
			builder = new AlertDialog.Builder(this);
			String warn = getResources().getString(R.string.low_memory_msg); 
			// The heap size from getHeapSize is appended in parentheses.
			warn = warn+"\n("+getHeapSize()+")";
			builder.setMessage(warn).setNegativeButton(android.R.string.cancel, null)
					.setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									quit();
								}
							});
			dialog = builder.create();
			break;
		}
		return dialog;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// Releases the media info helper before the sd card log closes.
		if (mMoi != null) {
			mMoi.release();
			mMoi = null;
		}
		Log.i(TAG, "silanoid is destroyed");
		Log.closeSDLog();
		super.onDestroy();
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.v(TAG, "onKeyDown: " + keyCode);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Volume keys open the remote volume control, unless it is already showing or the
			// renderer is the Android renderer. Those cases fall through to the default handling.
			if (mVolumeControl!=null && !mVolumeControl.isShowing()) {
				RendererIfc renderer = getPlayer().getRenderer();
				if ((renderer != null)
						&& ((renderer.getProperties() & RendererIfc.ANDROIDRENDERER) == 0)) {
					Apply.background(this, "setVolume");
					return true;
				}
			}
			break;
		case KeyEvent.KEYCODE_SEARCH:
			// With search mapped to next track, tracking the search key lets onKeyLongPress and
			// onKeyUp tell a long press from a short one; startTracking is called by name through
			// Apply.
			if (mPrefs.getBoolean("search_is_next", false)) {
				Apply.apply(event, "startTracking");
				return true;
			}
			break;
		case KeyEvent.KEYCODE_PAGE_UP:
			getPlayer().guiPrevious();
			return true;
		case KeyEvent.KEYCODE_PAGE_DOWN:
			getPlayer().guiNext();
			return true;
		case 1177:
			getPlayer().doRating();
			return true;
		default:
			if (mService != null && mService.onKeyDown(keyCode, event)) {
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads the remote volume on the calling thread and shows the control on the UI thread; a
	 * negative value, including when no player exists, shows nothing.
	 */
	public void setVolume() {
		final int vol = getPlayer() != null ? getPlayer().getRemoteVolume()
				: -1;
		if (vol >= 0)
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mVolumeControl.showVolume(vol);
				}
			});
	}

	/**
	 * Can be called from any thread; the panning control is shown on the UI thread.
	 */
	public void setPanning(final int pan) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPanningControl.showPanning(pan);
			}
		});
	}

	/**
	 * A held search key skips to the next track when that mapping is on; every long press is
	 * reported as handled.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH: {
			if (mPrefs.getBoolean("search_is_next", false)) {
				getPlayer().guiNext();
			}
			break;
		}
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean res = true;
		switch (keyCode) {
		// Volume key releases are always reported as handled.
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		default:
			// A release whose tracking or cancel state shows it was not a plain short press goes
			// to the default handling; if either state cannot be read, the checks below run.
			if (mPrefs.getBoolean("search_is_next", false)) {
				Object track = Apply.apply(event, "isTracking");
				Object cancel = Apply.apply(event, "isCanceled");
				if (track != null && cancel != null
						&& (!(Boolean) track || (Boolean) cancel)) {
					res = super.onKeyUp(keyCode, event);
					break;
				}
			}
			// A short search press speaks, while a long one went to the next track in
			// onKeyLongPress.
			if (keyCode == KeyEvent.KEYCODE_SEARCH
					&& mPrefs.getBoolean("search_is_next", false)) {
				getPlayer().speak();
				break;
			}
			if (mService == null || !mService.onKeyUp(keyCode, event))
				res = super.onKeyUp(keyCode, event);
			break;
		}
		return res;
	}

	@Override
	public void onLowMemory() {
		// The service is told first; album thumbnails stay off until the next preference pass, and
		// the warning is shown unless errors are suppressed.
		Apply.apply(mService, "onLowMemory");
		albumThumbs = false;
		if (!mPrefs.getBoolean("suppress_errors", false)) {
			showDialog(MEMORY_DIALOG);
		}
		super.onLowMemory();
	}

	/**
	 * Stores a new intent for onResume, which calls resume because the intent is not null; an
	 * announce intent also starts UPnP at once.
	 */
	@Override
	public void onNewIntent(Intent i) {
		Log.v(TAG, "onNewIntent");
		if (i != null) {
			// An intent relaunched from history keeps its action but loses its favourite and
			// playlist extras, so resume does not load them again.
			if ((i.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
				// relaunched from history: drop favourite and playlist extras
				i.removeExtra(EXTRA_FAVOURITE);
				i.removeExtra(EXTRA_PLAYLIST);
				i.removeExtra(EXTRA_PLAYLIST_XML);
			}
			try {
				String action = i.getAction();
				if ((action != null) && action.equals(ANNOUNCE_ACTION))
					Apply.apply(getAndrRenderer(), "startUpnp");
				setIntent(i);
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = true;
		// Settings come back through PREFERENCES_REQUEST; downloading and caching the playlist run
		// in the background because they do network work.
		switch (item.getItemId()) {
		case R.id.serverDownload:
			Apply.background(getBrowser(), "download");
			break;
		case R.id.search_devs:
			if (mService.getUpnpCtrl() != null) {
				mService.getUpnpCtrl().search();
			}
			break;
		case R.id.settings:
			startActivityForResult(new Intent(Silanoid.this, SharedPreference.class),
					PREFERENCES_REQUEST);
			break;
		case R.id.help:
			htmlView(getString(R.string.help_file));
			break;
		case R.id.edit_wan:
			CyberWanServer.create(Silanoid.this, null, new CyberWanServer.CreateCallback());
			break;
		case R.id.add_favourite:
			getBrowser().addToFavourites();
			break;
		case R.id.sort_browser:
			sortBrowser();
			break;
		case R.id.quit:
			quit();
			break;
		case R.id.sleep:
			// Sleep opens the cancel dialog while sleep is armed, and the timer list otherwise.
			if (getWakeManager().isGoingAsleep()) {
				Log.v(TAG, "cancel sleep");
				showDialog(SLEEPC_DIALOG);
			} else {
				Log.v(TAG, "activate sleep");
				showDialog(SLEEPA_DIALOG);
			}
			break;
		case R.id.about:
			showDialog(ABOUT_DIALOG);
			break;
		case R.id.showhist:
			showHistory();
			break;
		case R.id.playlistSaveAs:
			getPlaylist().saveAs();
			break;
		case R.id.renderer:
			rendererDialog(false);
			break;
		case R.id.add_item:
			editItem(null);
			break;
		case R.id.sort_playlist:
			sortPlaylist();
			break;
		case R.id.share_playlist:
			sharePlaylist();
			break;
		case R.id.cache_playlist:
			Apply.background(this, "cachePlaylist");
			break;
		default:
			done = super.onOptionsItemSelected(item);
		}

		return done;
	}

	@Override
	public void onPause() {
		super.onPause();
		mShaker.pause();
		// The player is told the activity is paused; mResuming makes the next resume skip
		// first-start work.
		if (mService != null)
			getPlayer().mPausedActivity = true;
		mResuming = true;
		Log.i(TAG, "silanoid is paused");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt every time from the displayed screen; in two columns the player
		// screen uses the two-column playlist menu.
		menu.clear();
		MenuInflater inflater = new MenuInflater(getApplication());
		int res = R.menu.player_option;
		int currentScreen = mViewFlipper != null ? mViewFlipper
				.getDisplayedChild() : 0;
		switch (currentScreen) {
		case PLAYLIST_SCREEN:
			res = m2Columns ? R.menu.playlist_option_2c : R.menu.playlist_option;
			break;
		case BROWSER_SCREEN:
			res = m2Columns ? R.menu.browser_option_2c : R.menu.browser_option;
			break;
		default:
			res = m2Columns ? R.menu.playlist_option_2c : R.menu.player_option;
			break;
		}
		inflater.inflate(res, menu);

		// Items are removed by setting: WAN editing needs the wan preference, history needs title
		// logging, and browser sorting is always removed.
		if (!mPrefs.getBoolean("wan", false)
				&& (menu.findItem(R.id.edit_wan) != null))
			menu.removeItem(R.id.edit_wan);
		if (menu.findItem(R.id.sort_browser) != null)
			menu.removeItem(R.id.sort_browser);
		if (!mPrefs.getBoolean("title_log", false)
				&& (menu.findItem(R.id.showhist) != null))
			menu.removeItem(R.id.showhist);
		return super.onPrepareOptionsMenu(menu);
	}

	protected void onPreferencesChanged() {
		onPreferencesChanged(true);
	}

	/**
	 * Pushes the preferences into static settings and the GUI. all also tells the service;
	 * afterBind passes false. Calls getBrowser, getPlayer and getPlaylist without checks, so the
	 * service must be bound.
	 */
	protected void onPreferencesChanged(boolean all) {
		if (all)
			mService.onPreferencesChanged();

		Log.level = Util.toInt(mPrefs.getString("loglevel", "3"));
		if (Log.level >= 5) {
			Log.openSDLog("upnplay_log.txt");
		} else {
			Log.closeSDLog();
		}

		// Timeouts are stored in seconds and set in milliseconds: the default 5 gives 5000 ms to
		// connect, and 60 gives 60000 ms to read.
		int timeout = Util.toInt(mPrefs.getString("conn_timeout", "5"));
		CyberCtrlPoint.setConnTimeout(1000 * timeout);
		timeout = Util.toInt(mPrefs.getString("read_timeout", "60"));
		CyberCtrlPoint.setReadTimeout(1000 * timeout);

		// Crossfading seconds become milliseconds, so 3 gives 3000.
		AndroidRenderer.crossfading = 1000 * Util.toInt(mPrefs.getString("crossfading",
				"0"));

		boolean scrobbling = mPrefs.getBoolean("scrobbling", false);
		if (mLastFmLayout != null)
			mLastFmLayout.setVisibility(scrobbling ? View.VISIBLE
					: View.GONE);

		// The sd card cache is cleared when the thumbnail cache goes from on to off.
		boolean tmp = mPrefs.getBoolean("thumb_cache", true)
				&& SdcardCache.getEnabled();

		if (thumbCache && !tmp)
			SdcardCache.clear();
		thumbCache = tmp;
		upnpCache = mPrefs.getBoolean("upnp_cache", false)
				&& SdcardCache.getEnabled();

		getBrowser().enableServer();
		// The cover cache threshold is the setting times 1600; the default 500 gives 800000.
		int covercache = Util.toInt(mPrefs.getString("covercache", "500"));
		BitmapCache.setSizeThreshold(covercache * 1600);

		int iTmp = Util.toInt(mPrefs.getString("fontsize", "0"), 0);
		// Layouts are refreshed only when the font size or the thumbnail setting really changed.
		if (iTmp != fontSize) {
			fontSize = iTmp;
			getPlayer().onLayoutChange();
			getBrowser().onLayoutChange();
			getPlaylist().onLayoutChange();
		}

		boolean bTmp = mPrefs.getBoolean("aarton", true);
		if (bTmp != albumThumbs) {
			albumThumbs = bTmp;
			getBrowser().onLayoutChange();
			getPlaylist().onLayoutChange();
		}

		iTmp = Util.toInt(mPrefs.getString("aart_qual", "-1"), -1);
		if (iTmp != albumQuality) {
			// A negative quality means automatic: the first size in BitmapCache.IMAGE_SIZE that is
			// at least the screen's pixel count, or the last size when none is. The result is
			// stored, so this choice is made only once.
			if (iTmp < 0) {
				// pick the smallest image size that covers the screen
				iTmp = BitmapCache.IMAGE_SIZE.length - 1;
				Log.v(TAG, "screenWidth: " + screenPixWidth + " screenHeight: "
						+ screenPixHeight);
				for (int i = 0; i < BitmapCache.IMAGE_SIZE.length; i++) {
					if ((screenPixWidth * screenPixHeight) <= BitmapCache.IMAGE_SIZE[i]) {
						iTmp = i;
						break;
					}
				}
				getHeapSize();
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString("aart_qual",String.valueOf(iTmp));
				editor.commit();				
			}
				
			albumQuality = iTmp;
			Log.v(TAG, "albumQuality: " + albumQuality);
			BitmapCache.MAX_IMAGE_SIZE = BitmapCache.IMAGE_SIZE[albumQuality];
			// Qualities above 1 decode with alpha at 32 bits per pixel, lower ones at 16 bits
			// without alpha.
			BitmapCache.IMAGE_CONFIG = (albumQuality > 1) ? Bitmap.Config.ARGB_8888
					: Bitmap.Config.RGB_565;
		}

		requestedCount = Util.toInt(mPrefs.getString("bwindow", "400"));
		incRequest = Util.toInt(mPrefs.getString("increq", "0"));

		// When docked with dock orientation on, the orientation is left free; otherwise the
		// orientation preference is applied. The value is read again afterwards for the next
		// setUpGui.
		if (mPrefs.getBoolean("dock_orientation", false) && mService.isDocked()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			String orientation = mPrefs.getString("screenorientation",
					"unspecified");
			if (orientation.equals("landscape")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (orientation.equals("portrait")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}

		mOrientation = getResources().getConfiguration().orientation;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The shake listener starts only when the preference is on, and a failure to start is
		// ignored.
		if (mPrefs.getBoolean("shaking", false)) {
			try {
				mShaker.resume();
			} catch (Exception e) {
			}
		}
		// On the first start the service is not bound yet, so resume comes later from afterBind;
		// after a pause it runs here only when a new intent is waiting.
		if (mService != null) {
			getPlayer().mPausedActivity = false;
			if (getIntent() != null)
				resume();
		}
		Log.i(TAG, "silanoid is resumed");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// In two columns the playlist shares its screen with the player, so it is saved as the
		// player; onCreate restores the id.
		if (mViewFlipper != null) {
			mCurrentScreen = mViewFlipper.getDisplayedChild();
			mCurrentScreen = m2Columns && (mCurrentScreen == PLAYLIST_SCREEN) ? PLAYER_SCREEN
					: mCurrentScreen;
		}
		outState.putInt("current_screen", mCurrentScreen);
	}

	/**
	 * Starts the service, so it outlives the activity, and binds to it through the application
	 * context; onServiceConnected continues the setup. A setup delay from the intent is handed to
	 * the service before it starts.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "silanoid is started");
		int setupDelay = 0;
		Intent i = getIntent();
		if (i != null)
			setupDelay = i.getIntExtra(EXTRA_SETUP_DELAY, 0);

		Intent si = new Intent(Intent.ACTION_MAIN);
		si.addCategory(Intent.CATEGORY_LAUNCHER);
		si.setClass(this, SilService.class);
		if (setupDelay > 0)
			SilService.upnpSetupDelay = setupDelay;
		startService(si);

		if (!getApplicationContext().bindService(
				new Intent(this, SilService.class), mConn,
				Context.BIND_AUTO_CREATE)) {
			Log.v(TAG, "binding failed");
		}
	}

	@Override
	public void onStop() {
		// Closes dialogs and views, unbinds and forgets the service; errors, such as unbinding
		// when not bound, are ignored.
		try {
			super.onStop();
			if (mProgressingDialog != null)
				mProgressingDialog.dismiss(true);
			tearDownGui();

			getApplicationContext().unbindService(mConn);
			if (mService != null)
			{
				mService.setActivity(null);
				mService = null;
			}
		} catch (Exception e) {
		}
	}

	public void shuffle() {
		getPlaylist().shuffle();
	}

	/**
	 * The index chosen from the sort_queue array is the sort criterion.
	 */
	public void sortPlaylist() {
		// sort criterion
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sort_along);
		builder.setItems(R.array.sort_queue,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						getPlaylist().sort(item);
					}
				});
		builder.show();
	}

	/**
	 * Same criteria as sortPlaylist, applied to the browser list.
	 */
	public void sortBrowser() {
		// sort criterion
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sort_along);
		builder.setItems(R.array.sort_queue,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						getBrowser().sortBrowser(item);
					}
				});
		builder.show();
	}

	/**
	 * Stops the started service, then finishes the activity.
	 */
	public void quit() {
		stopService();
		finish();
	}

	void stopService() {
		Log.v(TAG, "stopService");
		Intent si = new Intent(Intent.ACTION_MAIN);
		si.addCategory(Intent.CATEGORY_LAUNCHER);
		si.setClass(this, SilService.class);
		stopService(si);
	}

	/**
	 * With no favourite in the intent, the saved browser position is restored if that preference
	 * is on. A favourite string is turned into an object and opened in the browser, and launchplay
	 * also starts playing it.
	 */
	public void readFavourite(Intent i) {
		String fav = null;
		if (i != null)
			fav = i.getStringExtra(EXTRA_FAVOURITE);
		if (fav == null) {
			if (mPrefs.getBoolean("browser_statep", false))
				getBrowser().readParents();
		} else {
			setIntent(null);
			Log.v(TAG, "favourite string: " + fav);
			MediaObject obj = FavouritesServer.toObject(fav);
			if (obj != null) {
				showScreen(BROWSER_SCREEN, false);
				getBrowser()
						.cd(
								obj,
								mPrefs.getBoolean(
										"launchplay", false));
			}
		}
	}

	/**
	 * A named playlist in the intent wins over playlist XML, and both win over the remembered
	 * playlist; returns true when the intent carried either.
	 */
	public boolean readPlaylist(Intent i) {
		String pls = null;
		String xml = null;
		if (i != null) {
			pls = i.getStringExtra(EXTRA_PLAYLIST);
			xml = i.getStringExtra(EXTRA_PLAYLIST_XML);
		}
		boolean bookmark = pls != null || xml != null;
		if (pls != null) {
			setIntent(null);
			mService.setDefaultPlaylistName(pls);
			getPlaylist().read(pls);
		} else if (xml != null) {
			setIntent(null);
			MediaQueue mq = new MediaQueue(xml);
			getPlaylist().replace(mq);
		} else if (mPrefs.getBoolean("remember_playlist", true)) {
			getPlaylist().read();
		}
		return bookmark;
	}

	/**
	 * Takes the spoken or typed query; resume searches for it in the browser after the other
	 * intent handling.
	 */
	public void readQuery(Intent intent) {
		mQuery = intent.getStringExtra(android.app.SearchManager.QUERY);
	}

	/**
	 * Turns a viewed URL into a one-item playlist that replaces the current one. MIME parameters
	 * are dropped, so "audio/mpeg; rate=x" becomes "audio/mpeg" and the protocol
	 * "http-get:*:audio/mpeg:*"; URLs of playlist types become web radio entries, and others
	 * become local server items of a class from the type's major part.
	 */
	public void readRelay(Intent intent) {
		String scheme = intent.getScheme();
		String type = intent.getType();
		String url = intent.getDataString();

		Bundle bundle = intent.getExtras();

		Set<String> extras = new TreeSet<String>();
		type = type != null ? type : "";
		if (bundle != null) {
			extras = bundle.keySet();
		}
		Log.v(TAG, "readRelay intent contents start");
		Log.v(TAG, "scheme: " + scheme);
		Log.v(TAG, "type:   " + type);
		Log.v(TAG, "uri:    " + url);
		for (String extra : extras) {
			Log.v(TAG, "extra: " + extra);
		}
		Log.v(TAG, "readRelay intent contents end");

		MediaObject obj = new MediaObject();
		obj.addFlags(192);
		type = type.indexOf(";") > 0 ? type.substring(0, type.indexOf(";"))
				: type;
		String protocol = String.format("http-get:*:%s:*", type);
		String upnpclass = "object.item";
		if (type.startsWith("video"))
			upnpclass = "object.item.videoItem.videoBroadcast";
		else if (type.startsWith("audio"))
			upnpclass = "object.item.audioItem.audioBroadcast";
		else if (type.startsWith("image"))
			upnpclass = "object.item.imageItem.photo";
		obj.setId(url);
		obj.setTitle(url);
		if (MediaType.getProtocolDir(protocol).equals("playlists")) {
			obj.setUpnpClass("object.item.audioItem.audioBroadcast");
			obj.setMetaData("sil:res", url);
			obj.setMetaData("sil:res@protocolInfo", protocol);
			obj.setMetaData("sil:serverUDN", "UDN_WEBRADIO0_SERVER");
		} else {
			obj.setRes(url);
			obj.setMetaData("res@protocolInfo", protocol);
			obj.setUpnpClass(upnpclass);
			obj.setDevice(mService.getLocalServer());
		}
		MediaQueue mq = new MediaQueue();
		mq.add(obj);
		getPlaylist().replace(mq);
	}

	/**
	 * With play set and the reuse preference on, the renderer whose UDN was stored last is chosen
	 * without asking. A single renderer is also taken without a dialog, except in that same reuse
	 * case when the stored one is missing; otherwise the user picks from the list.
	 */
	public void rendererDialog() {
		rendererDialog(true);
	}

	public void rendererDialog(final boolean play) {
		final MediaQueue renderers = mService.getRendererList();
		if (play && mPrefs.getBoolean("lastrendererq", false)) {
			final String udn = mPrefs.getString("lastrenderer", "");
			for (MediaObject mo : renderers) {
				if (mo.getDevice().getUDN().equals(udn)) {
					mService.setRenderer((RendererIfc) mo.getDevice(), play, true);
					return;
				}
			}
		}
		if ((renderers.size() == 1)
				&& !(mPrefs.getBoolean("lastrendererq", false) && play)) {
			mService.setRenderer((RendererIfc) renderers.get(0).getDevice(),
					play, true);
			return;
		}
		String[] names = new String[renderers.size()];
		for (int i = 0; i < renderers.size(); i++) {
			names[i] = renderers.get(i).getTitle();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.select_renderer));
		builder.setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				mService.setRenderer((RendererIfc) renderers.get(item)
						.getDevice(), play, true);
			}
		});
		builder.show();
	}

	/**
	 * Copies each playable playlist item into the playlist cache and builds a queue that points at
	 * the local files. It runs in the background and blocks on each download. Items that have no
	 * resource after a refresh, or whose download fails, are left out of the new queue.
	 */
	public void cachePlaylist() {
		Download dwn = new Download(this);
		MediaQueue pl = getPlaylist().get();
		final MediaQueue nqueue = new MediaQueue();
		showProgress("", getString(R.string.playlist_cache));
		dwn.clearPlaylistCache();

		for (MediaObject mo : pl) {
			mo = new MediaObject(mo);
			// Items flagged HIDDEN, LOCKED or LOCAL are kept unchanged. Downloaded items get LOCAL,
			// so a rerun keeps them as they are.
			if (mo.isFlagged(MediaObject.HIDDEN)
					|| mo.isFlagged(MediaObject.LOCKED)
					|| mo.isFlagged(MediaObject.LOCAL)) {
				nqueue.add(mo);
				continue;
			}

			if (mo.emptyRes()) {
				mService.refresh(mo, true);
			}

			if (!mo.emptyRes()) {
				mo.addFlags(MediaObject.LOCAL);
				mo.setDevice(mService.getLocalServer());
				String source = mo.getRes();
				try {
					mService.notifyDownload(mo.getTitle());
					File file = Download.cacheMedia(source,
							dwn.getPlaylistCacheDir());
					String target = "file://" + file.getPath();
					Log.v(TAG, "downloaded '" + target + "'");
					mo.setRes(target);
					nqueue.add(mo);
				} catch (Exception ioe) {
					Log.e(TAG, ioe.getMessage(), ioe);
				}
			}
		}
		// The new queue is saved under a fixed name and replaces the playlist on the UI thread.
		getPlaylist().save(nqueue, "Cached Playlist.didl");
		dismissProgress();
		mService.notifyDownload(null);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getPlaylist().replace(nqueue);
			}
		});
	}

	public void sharePlaylist() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sort_along);
		builder.setItems(R.array.pls_types,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						sharePlaylist(item);
					}
				});
		builder.show();
	}

	/**
	 * The playlist is converted with the chosen format index from pls_types and offered to any app
	 * that takes plain text.
	 */
	public void sharePlaylist(int type) {
		try {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_TEXT, getPlaylist().toString(type));
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Playlist");
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (Exception ex) {
		}
	}

	/**
	 * Opens the title log in a text viewer; nothing happens when there is no log file or no app to
	 * open it.
	 */
	public void showHistory() {
		File file = mService.mTitleLogger.getLogFile();
		if (file != null) {
			try {
				Intent i = new Intent(android.content.Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(file), "text/plain");
				startActivity(Intent.createChooser(i, "Show History..."));
			} catch (Exception ex) {
			}
		}
	}

	public void showProgress(String title,String msg) {
		mProgressingDialog.show(title, msg);
	}

	public void showScreen(int screen) {
		showScreen(screen, mPrefs.getBoolean("animation", true));
	}

	/**
	 * Moves the flipper to a screen. In two columns the player request becomes the playlist
	 * screen, which shows the player beside it.
	 */
	public void showScreen(int screen, boolean animation) {
		Log.v(TAG, "showScreen: " + screen + " 2c: " + m2Columns);

		screen = m2Columns && (screen == PLAYER_SCREEN) ? PLAYLIST_SCREEN
				: screen;
		if (mViewFlipper != null) {
			int current = mViewFlipper.getDisplayedChild();
			Log.v(TAG, "showScreen: " + current + " -> " + screen);
			// (3 + current - screen) % 3 is the forward distance from the target to the current
			// child: 1 steps back and 2 steps forward. Example: current 0, target 1 gives 2, so
			// showNext; current 1, target 0 gives 1, so showPrevious; 0 means no move.
			mCurrentScreen = (3 + current - screen) % 3;
			switch (mCurrentScreen) {
			case BROWSER_SCREEN:
				if (animation) {
					mViewFlipper.setInAnimation(mSlideRightIn);
					mViewFlipper.setOutAnimation(mSlideRightOut);
				}
				mViewFlipper.showPrevious();
				break;
			case PLAYER_SCREEN:
				if (animation) {
					mViewFlipper.setInAnimation(mSlideLeftIn);
					mViewFlipper.setOutAnimation(mSlideLeftOut);
				}
				mViewFlipper.showNext();
				break;
			default:
				break;
			}
			mViewFlipper.getCurrentView().requestFocus();
			// The volume bar is hidden only on the single-column playlist screen.
			showVolume(m2Columns || (screen != Silanoid.PLAYLIST_SCREEN));
		}
	}

	public void showVolume(boolean visible) {
		if (mVolume != null)
			mVolume.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void speak(MediaObject obj) {
		Log.v(TAG, "speak");
		mMoi.speak(obj);
	}

	/**
	 * Asks for at most two spoken results; the answer comes back as SPEECH_SEARCH_REQUEST, and
	 * when no recognizer is installed nothing happens.
	 */
	public void speechSearch() {
		Intent intent = new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass()
				.getPackage().getName());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, R.string.search);

		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 2);
		try {
			startActivityForResult(intent, SPEECH_SEARCH_REQUEST);
		} catch (Throwable tr) {
		}
	}

	public void webInfo(MediaObject obj) {
		mMoi.webInfo(obj);
	}

	/**
	 * Edits an item's title, URL, UPnP class and protocol info. A null object creates a new
	 * editable item that is appended to the playlist on OK; an existing object is changed in
	 * place.
	 */
	public void editItem(final MediaObject obj) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View editView = factory.inflate(R.layout.item_edit, null);

		final EditText titleEdit = ((EditText) editView
				.findViewById(R.id.title));
		final EditText urlEdit = ((EditText) editView
				.findViewById(R.id.url));
		final Spinner upnpclassSpinner = ((Spinner) editView
				.findViewById(R.id.upnpclass));
		final Spinner mimeSpinner = ((Spinner) editView
				.findViewById(R.id.mime));
		final String[] upnpcls = getResources().getStringArray(
				R.array.upnpclassvalues);
		final String[] mimes = getResources().getStringArray(R.array.mimetypevalues);
		if (obj != null) {
			titleEdit.setText(obj.getTitle());
			urlEdit.setText(obj.getRes());
			String val = obj.getUpnpClass();
			// Each spinner starts on the value the item already has; values not in the arrays
			// leave the spinner's default.
			for (int i = 0; i < upnpcls.length; i++) {
				if (upnpcls[i].equals(val)) {
					upnpclassSpinner.setSelection(i);
					break;
				}
			}
			val = obj.getMetaData("res@protocolInfo");
			for (int i = 0; i < mimes.length; i++) {
				if (mimes[i].equals(val)) {
					mimeSpinner.setSelection(i);
					break;
				}
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);

		builder.setView(editView);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						MediaObject item = obj == null ? new MediaObject()
								: obj;
						String val;
						val = titleEdit.getText().toString();
						item.setTitle(val);
						val = urlEdit.getText().toString();
						item.setRes(val);
						// Spinner positions index the value arrays directly, so each spinner's
						// entries must be in the same order as its array.
						int item_idx = mimeSpinner.getSelectedItemPosition();
						val = mimes[item_idx];
						item.setMetaData("res@protocolInfo", val);
						item_idx = upnpclassSpinner.getSelectedItemPosition();
						val = upnpcls[item_idx];
						item.setUpnpClass(val);
						if (obj == null) {
							item.addFlags(MediaObject.EDITABLE);
							getPlaylist().add(item);
						}
					}
				});
		builder.show();
	}

	/**
	 * Toasts go through the service, so they need a bound service.
	 */
	public void toast(int fmt, Object... args) {
		mService.toast(getString(fmt, args), true);
	}

	public void toast(String txt) {
		mService.toast(txt, true);
	}

	/**
	 * Rebuilds the GUI after a dock change; the preferences may change the orientation, and
	 * setUpGui then chooses the layout again.
	 */
	public void toggleDock() {
		tearDownGui();
		onPreferencesChanged(true);
		setUpGui();
	}

	/**
	 * Opens a URL in any app; when none takes it, the error is shown in a warning.
	 */
	public void view(String url) {
		Log.v(TAG, "view " + url);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			startActivity(intent);
		} catch (Exception e) {
			warning(e.getMessage());
		}
	}

	/**
	 * Opens the URL in the app's own HTML view activity.
	 */
	public void htmlView(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(url));
		Log.v(TAG, "setClassName");
		intent.setClassName(this, "cx.hoohol.silanoid.HtmlView");
		Log.v(TAG, "startActivity");
		startActivity(intent);
	}

	/**
	 * Chooses an activity to show a media item. A single match is started at once; a choice cached
	 * for scheme plus MIME type, such as "http:video/mp4", is reused; otherwise a dialog lists the
	 * matches, can save the choice for the session or for good, and adds a cover viewer entry for
	 * images and a Browser entry for images that are not files.
	 */
	public void pickViewer(final String mimeType, final Uri uri,
			final MediaObject obj) {
		mRequestNext = -1;

		final Map<String, String[]> tmpViewerCache = mService.getViewerCache();
		final Map<String, String[]> prsViewerCache = mService
				.getPersistentViewerCache();

		// get all activities which match uri and mime-type
		try {

			String scheme = uri.getScheme();
			scheme = scheme != null ? scheme : "";
			boolean fileScheme = scheme.equals("file");
			boolean isImage = mimeType.contains("image/");

			final String cacheKey = scheme + ":" + mimeType;
			Log.v(TAG, "select view action for: " + mimeType);
			PackageManager pm = getPackageManager();
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			if (Log.level >= 7)
				intent.addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (mPrefs.getBoolean("skip_scheme", false)) {
				intent.setType(mimeType);
			} else {
				intent.setDataAndType(uri, mimeType);
			}
			final List<ResolveInfo> resInfos = pm.queryIntentActivities(intent,
					0);

			// leave this activity out of the candidates
			for (int i = 0; i < resInfos.size(); i++) {
				ActivityInfo actInfo = resInfos.get(i).activityInfo;
				if (actInfo.name.equals(this.getClass().getName())) {
					resInfos.remove(i);
				}
			}

			// Images go on without a match, because the cover viewer entry is always offered for
			// them.
			if (!isImage && ((resInfos == null) || (resInfos.size() == 0))) {
				mService.toast(R.string.noformat_msg1,
						mimeType);
				return;
			}

			Parcelable subUris[] = AndrMediaObject.getSubTitleUris(obj);
			if (subUris.length>0) {
				Log.v(TAG,"putExtra subtitleuris");
				intent.putExtra("subs",subUris);
			}
			intent.putExtra("title",obj.getTitle());

			// The next-track time is now plus the item's duration less 2000; if the viewer returns
			// after that time, onActivityResult asks the player for the next track.
			if (resInfos.size() == 1 && !isImage) { // just one in the list
				ActivityInfo actInfo = resInfos.get(0).activityInfo;

				Log.v(TAG, "selectView: " + actInfo.loadLabel(pm));
				intent.setClassName(actInfo.packageName, actInfo.name);
				intent.setDataAndType(uri, mimeType);
				// remember next track request
				mRequestNext = System.currentTimeMillis() + obj.getDur() - 2000;
				try {
					startActivityForResult(intent, VIEW_REQUEST);

				} catch (Exception ex) {
					warning(ex.getMessage() + "\n"
							+ getString(R.string.deleted_activity_msg));
				}
				return;
			} else if (tmpViewerCache.containsKey(cacheKey)) {
				String cachedViewer[] = tmpViewerCache.get(cacheKey);

				Log.v(TAG, "selectView: " + cachedViewer[0] + "." + cachedViewer[1]);
				// A cached NONE means the cover viewer was chosen: the player runs its dummy
				// playback instead of an external viewer. An empty package opens the URL without a
				// class or a type, as the Browser entry does.
				if (cachedViewer[0].equals(NONE)) {
					getPlayer().playDummy();
					return;
				}

				if (!cachedViewer[0].equals(""))
					intent.setClassName(cachedViewer[0], cachedViewer[1]);
				// The viewer gets the type too; the Browser gets the URL alone, as a web page.
				intent.setDataAndType(uri, cachedViewer[0].equals("") ? null : mimeType);
				// remember next track request
				mRequestNext = System.currentTimeMillis() + obj.getDur() - 2000;
				try {
					startActivityForResult(intent, VIEW_REQUEST);
				} catch (Exception ex) {
					warning(ex.getMessage() + "\n"
							+ getString(R.string.deleted_activity_msg));
				}
				return;
			}
			// Example: a remote image with 3 matching apps gives 5 entries, where 3 is the cover
			// viewer and 4 is Browser; a file image has no Browser entry.
			int extraItems = isImage ? (fileScheme ? 1 : 2) : 0;
			CharSequence[] items = new CharSequence[resInfos.size()
					+ extraItems];
			for (int i = 0; i < resInfos.size(); i++) {
				ActivityInfo actInfo = resInfos.get(i).activityInfo;

				items[i] = actInfo.loadLabel(pm);
			}
			if (isImage)
				items[resInfos.size()] = getString(R.string.cover_viewer);

			if (isImage && !fileScheme)
				items[resInfos.size() + 1] = "Browser";

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View checkView = inflater.inflate(R.layout.chk_boxes,
					null);
			final CheckBox tmpCheckBox = ((CheckBox) checkView
					.findViewById(R.id.tmp));
			final CheckBox prsCheckBox = ((CheckBox) checkView
					.findViewById(R.id.prs));
			tmpCheckBox.setText(getString(R.string.default_use1,mimeType));
			tmpCheckBox.setChecked(false);
			prsCheckBox.setChecked(false);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.select_viewer));
			builder.setCancelable(true);
			builder.setItems(items,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int it) {
							// The entry just after the apps is the cover viewer; an index past it
							// is the Browser, which gets neither a class nor a type.
							boolean sel_none = it == resInfos.size();
							ActivityInfo actInfo = null;
							if (it < resInfos.size()) {
								actInfo = resInfos.get(it).activityInfo;
								intent.setClassName(actInfo.packageName,
										actInfo.name);
							}
							intent.setDataAndType(uri, actInfo != null ? mimeType : null);
							// cache the choice for this scheme and mime type
							if (tmpCheckBox.isChecked()
									|| prsCheckBox.isChecked()) {
								// The cache stores package and class, empty strings for the
								// Browser and NONE for the cover viewer; the persistent cache also
								// saves itself through the service.
								String val[] = new String[2];
								val[0] = actInfo != null ? actInfo.packageName
										: "";
								val[1] = actInfo != null ? actInfo.name : "";
								val[0] = sel_none ? NONE : val[0];
								tmpViewerCache.put(cacheKey, val);
								if (prsCheckBox.isChecked()) {
								    prsViewerCache.put(cacheKey, val);
								    mService.saveViewerCache(false);
								}
							}
							try {
								if (!sel_none) {
									// remember next track request
									mRequestNext = System.currentTimeMillis()
											+ obj.getDur() - 2000;
									startActivityForResult(intent, VIEW_REQUEST);
								} else {
									getPlayer().playDummy();
								}
							} catch (Exception ex) {
								warning(ex.getMessage());
							}
						}
					});
			builder.setView(checkView);
			builder.show();
		} catch (Exception ex) {
			warning(ex.getMessage());
		}

	}

	/**
	 * Runs the task at once when the key is empty or its preference is false; otherwise it asks
	 * first, and "don't ask" sets the key to false so later calls run the task directly.
	 */
	public void confirm(int message, final Runnable task) {
		confirm(getString(message),task,"");
	}


	public void confirm(int message, final Runnable task,final String key) {
		confirm(getString(message),task,key);
	}

	public void confirm(String message, final Runnable task,final String key) {
		if (!key.equals("")&&(mPrefs.getBoolean(key, true))) {
			final CheckBox checkbox;
		 	checkbox = new CheckBox(this);
			checkbox.setText(R.string.dont_ask);			
			checkbox.setChecked(false);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message)
					.setCancelable(true)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									if (checkbox.isChecked()) {
										SharedPreferences.Editor editor = mPrefs.edit();
										editor.putBoolean(key, false);
										editor.commit();
									}
									task.run();
								}
							}).setNegativeButton(android.R.string.cancel, null);
			builder.setView(checkbox);
			builder.show();
		}
		else {
			task.run();
		}
	}

	/**
	 * Shows a modal message that only OK closes.
	 */
	public void warning(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setCancelable(false)
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								return;
							}
						});
		builder.show();
	}
	
	/**
	 * Takes the build date from the time stamp of classes.dex inside the installed package file,
	 * or the current time if that cannot be read.
	 */
	public Date builtDate() {
	    Date bDate;
		try {
			ApplicationInfo appInfo = this.getPackageManager()
				    .getApplicationInfo(getPackageName(), 0);
			ZipFile zf;
			zf = new ZipFile(appInfo.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			bDate = new Date(ze.getTime());
		} catch (Exception e) {
			bDate = new GregorianCalendar().getTime();
		}
		return bDate;
				   
	}

	/**
	 * Build date plus EXPIRATION_SPAN months; with the span at 0 this is the build date itself.
	 */
	public Date expirationDate() {
		GregorianCalendar expDate = new GregorianCalendar();
		expDate.setTime(builtDate());
		expDate.add(Calendar.MONTH,EXPIRATION_SPAN);
		return expDate.getTime();
	}

	/**
	 * Stores the result, then handles it if the service is bound. If it is not bound, onStart
	 * binds it and resume replays the stored result through this method; the fields are cleared
	 * only after handling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int result, Intent data) {
		Log.v(TAG, "onActivityResult: " + requestCode + " result: " + result
				+ " - " + data);
		mRequest = requestCode;
		mResult = result;
		mResultData = data;
		if (mService == null) {
			onStart();
		} else {
			switch (mRequest) {
			case PREFERENCES_REQUEST:
				onPreferencesChanged();
				try {
					// New settings are applied, and the shake listener is started or stopped to
					// match them.
					if (!mPrefs.getBoolean("shaking", false)) {
						mShaker.pause();
					} else {
						mShaker.resume();
					}
				} catch (Exception e) {
				}
				break;
			case VIEW_REQUEST:
				Log.v(TAG, "onActivityResult: VIEW_REQUEST: " + mResult + " - "
						+ mResultData);
				Log.v(TAG, "cmp: " + mRequestNext + " < "
						+ System.currentTimeMillis());
				// The player advances only when the viewer returns after the remembered time; the
				// time is then reset.
				if ((mRequestNext > 0)
						&& (mRequestNext < System.currentTimeMillis()))
					Apply.apply(getPlayer(), "requestNext");
				mRequestNext = -1;
				break;
			case SPEECH_SEARCH_REQUEST:
				// The first recognized phrase is searched in the browser; the others are only
				// logged.
				if (result == RESULT_OK) {
					ArrayList<String> thingsYouSaid = data
							.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					for (String s : thingsYouSaid) {
						Log.v(TAG, "search for: " + s);
					}
					if (thingsYouSaid.size() > 0)
						getBrowser().searchOther(thingsYouSaid.get(0));
				}
				break;
			}
			mRequest = -1;
			mResult = -1;
			mResultData = null;
		}
	}

}
