/*
 * Acts as a UPnP ContentDirectory client for one discovered media server. It builds Browse,
 * Search, UpdateObject and capability actions, posts them, and parses the DIDL results into
 * MediaQueues that are handed to the SilService for display. browse(obj, level) picks the path:
 * list the search entries, prompt for a search term, or go straight to a plain browse. Each path
 * ends in a background call to the paging browse(obj, leading, level). Sort and search
 * capabilities are fetched lazily once and cached in fields, and the search-entry code reads those
 * cached values. For WAN devices, private-network URLs in results are rewritten to the device's
 * own host and port.
 */
package cx.hoohol.silanoid.server;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ContextMenu;

import cx.hoohol.silanoid.AndrDeviceIfc;
import cx.hoohol.silanoid.CyberCtrlPoint;
import cx.hoohol.silanoid.CyberDevice;
import cx.hoohol.silanoid.MediaBrowser;
import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.silanoid.MediaType;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.silanoid.UniversalPreference;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Apply;
import cx.hoohol.util.Log;
import cx.hoohol.util.SdcardCache;
import cx.hoohol.util.Util;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.UPnPStatus;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.ParserException;

/**
 * Server-side device wrapper. The fields below cache connection data and server capabilities
 * across calls from the UI and background threads.
 */
public class CyberServer extends CyberDevice implements ServerIfc, AndrDeviceIfc {
	private static final String TAG = "CyberServer";

	/**
	 * Used for preferences, progress and error toasts, edit dialogs and publishing result lists.
	 */
	protected SilService mService;

	/**
	 * Host and port of the device as discovered; replaceLocalIp substitutes them into WAN result
	 * URLs.
	 */
	private String mHost = "";
	private int mPort = 0;
	/**
	 * Replaced in the constructor by the comma-joined list of all MediaObject metadata field
	 * names, so every Browse and Search asks only for those properties.
	 */
	protected String mFilter = "*";
	/**
	 * Null until getSearchCapabilities runs, then the server's SearchCaps string, or "" if the
	 * request failed.
	 */
	protected String mSearchCapabilities = null;
	/**
	 * Tri-state fetch flag: -1 not yet asked, 0 no search capabilities, 1 some capabilities
	 * reported.
	 */
	protected int mSearchable = -1;
	/**
	 * Null until getSortCapabilities runs; a failed request stores "" so the request is not
	 * repeated.
	 */
	private String mSortCapabilities = null;
	private boolean mWan = false;
	/**
	 * Last GetSystemUpdateID value and when it was fetched; updateId reuses it for 60 seconds.
	 */
	private long mUpdateId = 0;
	private long mUpdateTimeStamp = 0;

	/**
	 * Marker class for synthetic search entries. Their id holds a search template or a finished
	 * search expression instead of a real object id.
	 */
	static final String SEARCH_CONTAINER = "object.container.search";

	/**
	 * Pattern table in use, picked once in the constructor. searchAlbum reads index 0,
	 * searchArtist index 1, and searchOther and search the last entry.
	 */
	protected SearchPattern[] mContainers;

	/**
	 * Each pattern's %s is replaced by the expression constructQuery builds from the user's words.
	 * criteria lists the properties that word matching runs against, and that the server must
	 * support for the entry to be offered.
	 */
	static SearchPattern[] SEARCH_CONTAINERS = {
		new SearchPattern("dc:title",    "(upnp:class derivedfrom \"object.container.album.musicAlbum\") and %s", R.string.albums_s),
		new SearchPattern("dc:title",    "(upnp:class derivedfrom \"object.container.person.musicArtist\") and %s", R.string.artists_s),
		new SearchPattern("dc:title",    "(upnp:class derivedfrom \"object.item.audioItem\") and %s", R.string.songs_s),
		new SearchPattern("dc:title",    "(upnp:class derivedfrom \"object.item.videoItem\") and %s", R.string.videos_s),
		new SearchPattern("dc:title",    "(upnp:class derivedfrom \"object.container.genre.musicGenre\") and %s", R.string.genres_s),
		new SearchPattern("dc:title,upnp:artist,upnp:album,upnp:author", "%s", R.string.anything_s),
	};

	/**
	 * In this table %s sits inside quotes, because constructQuery's foobar branch substitutes the
	 * raw user text. Index 1 searches albums by artist, so searchArtist returns album containers
	 * here.
	 */
	static SearchPattern[] FOO_SEARCH_CONTAINERS = {
		new SearchPattern("dc:title",    "(upnp:class = \"object.container.album.musicAlbum\" and dc:title contains \"%s\")", R.string.albums_s),
		new SearchPattern("dc:title",    "(upnp:class = \"object.container.album.musicAlbum\" and upnp:artist contains \"%s\")", R.string.aartists_s),
		new SearchPattern("dc:title",    "(upnp:class derivedfrom \"object.item.videoItem\" and dc:title contains \"%s\")", R.string.videos_s),
		new SearchPattern("dc:title",    "(upnp:class derivedfrom \"object.item.audioItem\" and dc:title contains \"%s\")", R.string.songs_s),
	};

	/**
	 * Per-device defaults, exposed through getDefaultPreferences; the key matches the rename read
	 * in the constructor.
	 */
	protected Map<String, Object> defaultPreferences =
		new TreeMap<String, Object>() {{
			put("udn_device_rename", "");
		}};


	/**
	 * One search menu entry: the properties searched, the query template with one %s, and the
	 * string resource used as its title.
	 */
	static class SearchPattern {
		String criteria;
		String pattern;
		int title;

		SearchPattern(String criteria, String pattern, int title) {
			this.criteria = criteria;
			this.pattern = pattern;
			this.title = title;
		}
	}


	/**
	 * Builds the root entry for this server, using id "0" and the device's name and icon.
	 */
	public static MediaObject create(CyberServer device) {
		MediaObject mo = new MediaObject();
		mo.setDevice(device);
		mo.setTitle(device.getFriendlyName());
		mo.setId("0");
		mo.setAlbumArt(device.getIconURL());
		mo.setUpnpClass("object.device.mediaServer");
		return mo;
	}

	/**
	 * Wires the device into the control point and fixes the filter, WAN handling, preference
	 * stores and search pattern table. Later calls depend on all of these.
	 */
	public CyberServer(SilService service, Device device) {
		super(service, device, (CyberCtrlPoint)service.getUpnpCtrl());
		mService = service;
		// A device is treated as WAN when its EXT header value is exactly "wan".
		mWan = device.getEXT().equals("wan");
		mHost = device.getHost().getHostAddress();
		mPort = device.getPort();
		mProperties = 48L;
		mFilter = Util.joinStrings(MediaObject.OBJ_META_DATA) + "," +
			Util.joinStrings(MediaObject.RES_META_DATA) + "," +
			Util.joinStrings(MediaObject.DC_META_DATA) + "," +
			Util.joinStrings(MediaObject.UPNP_META_DATA) + "," +
			Util.joinStrings(MediaObject.EX_META_DATA);
		if (mWan) {
			// Sets the URL base to the discovered host and port so that relative service URLs
			// resolve against the remote address.
			device.setNMPRMode(true);
			device.setURLBase("http://" + mHost + ":" + mPort);
			Log.v(TAG, "baseURL: " + device.getURLBase());
			mProperties |= 0x40L;
		}
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mService);
		// Per-device preferences live in a store named after the device UDN.
		mUdnPrefs = mService.getSharedPreferences(getUDN(), Context.MODE_PRIVATE);

		// Must come after mPrefs is assigned, because foobar_search reads the foobarsearch
		// preference.
		mContainers = (foobar_search() ? FOO_SEARCH_CONTAINERS : SEARCH_CONTAINERS);

		String rename = mUdnPrefs.getString("udn_device_rename", "");
		// A non-empty user rename overrides the device's friendly name.
		if (!rename.equals("")) setFriendlyName(rename);
	}

	@Override
	public void release() {
	}

	@Override
	public int deviceType() {
		return SERVER;
	}

	@Override
	public boolean getVisible() {
		return true;
	}

	@Override
	protected Map<String, Object> getDefaultPreferences() {
		return defaultPreferences;
	}

	boolean minidlna_search() {
		return mDevice.getModelDescription().startsWith("MiniDLNA");
	}

	boolean foobar_search() {
		// The foobar patterns need both the user preference and a device whose model description
		// starts with "foobar2000".
		return mPrefs.getBoolean("foobarsearch", false) && mDevice.getModelDescription().startsWith("foobar2000");
	}

	/**
	 * Fetches all direct children of the container in playContainer's "cid", sorted by its "sc".
	 * RequestedCount 0 asks for every child. Only items are kept. A failed post or parse returns
	 * an empty or partial queue without reporting an error.
	 */
	public MediaQueue getPlayContainer(MediaType.PlayContainer playContainer) {
		MediaQueue mq = new MediaQueue();
		Log.v(TAG, "getPlayContainer " + playContainer.get("cid"));
		Action act = getAction("Browse");
		setArgumentValue(act, "ObjectID", playContainer.get("cid"));
		setArgumentValue(act, "BrowseFlag", "BrowseDirectChildren"); // BrowseFlag: BrowseMetadata, BrowseDirectChildren
		setArgumentValue(act, "Filter", mFilter);
		setArgumentValue(act, "StartingIndex", "0");
		setArgumentValue(act, "RequestedCount", "0");
		setArgumentValue(act, "SortCriteria", playContainer.get("sc"));
		boolean res = postControlAction(act);
		try {
			if (res) {
				String result = getArgumentValue(act, "Result");
				MediaQueue tmq = new MediaQueue();
				tmq.addDidl(result, this);
				for (MediaObject mo : tmq) if (mo.isItem()) mq.add(mo);
			}
		}
		catch (Throwable e) {
		}
		return mq;
	}

	@Override
	public boolean refresh(MediaObject obj, int strength) {
		// Search entries are synthetic and have no server object behind them, so there is nothing
		// to refresh.
		if (obj.getUpnpClass().equals(SEARCH_CONTAINER)) return false;
		Log.v(TAG, "refresh " + obj.getTitle());
		boolean result = false;
		Action act = getAction("Browse");
		setArgumentValue(act, "ObjectID", obj.getId());
		setArgumentValue(act, "BrowseFlag", "BrowseMetadata"); // BrowseFlag: BrowseMetadata, BrowseDirectChildren
		setArgumentValue(act, "Filter", mFilter);
		setArgumentValue(act, "StartingIndex", "0");
		setArgumentValue(act, "RequestedCount", "1");
		setArgumentValue(act, "SortCriteria", "");
		if (postControlAction(act)) {
			try {
				String result2 = getArgumentValue(act, "Result");
				String updateId = getArgumentValue(act, "UpdateID");
				MediaQueue tmq = new MediaQueue(1);
				tmq.addDidl(result2, this);
				// Containers only get their UpdateID recorded. Items also need a parsed result,
				// whose metadata replaces obj's after any WAN URL rewrite.
				if (! obj.isItem() || tmq.size() > 0) {
					if (obj.isItem()) {
						MediaObject mo = tmq.get(0);
						if (mWan) replaceLocalIps(mo);
						obj.setMetaData(mo.getMetaData());
					}
					obj.setMetaData("sil:updateID", updateId);
					result = true;
				}
			}
			catch (Throwable e) {
			}
		}
		return result;
	}

	/**
	 * Hook for the template-prompt path in browse; here no id takes it.
	 */
	protected boolean isMyTunesSearch(String id) {
		return false;
	}

	public boolean isSearchableContainer(MediaObject obj) {
		boolean result = true;
		// The root object carries no searchable attribute, so a copy is refreshed from the server
		// and the caller's object is left untouched.
		if (obj.getId().equals("0")) {
			obj = new MediaObject(obj);
			refresh(obj, 1);
		}
		String searchable = obj.getMetaData("container@searchable");
		Log.v(TAG, "searchable: " + searchable);
		// Accepts either "yes" or "1" as the attribute value.
		if (searchable.equals("yes") || searchable.equals("1")) result = true;
		else result = false;
		return result;
	}

	@Override
	public void browse(final MediaObject obj, final Boolean level)
	{
		final String id = obj.getId();
		Log.v(TAG, "browse " + id);
		final MediaQueue mq = new MediaQueue();

		if (id.equals("0")) {
			// Opening the Search entry itself lists one entry per usable pattern, using the cached
			// capabilities that addSearch fetched.
			if (obj.getUpnpClass().equals(SEARCH_CONTAINER)) {
				Log.v(TAG, "add search containers");
				MediaQueue sq = searchContainers("0");
				mService.setServerList(obj, sq, level);
				return;
			}
			else {
				// Adds the Search entry to mq, which the background browse then merges into the
				// result list.
				addSearch(mq, id);
			}
		}

		if (isMyTunesSearch(id)) {
			Log.v(TAG, "search");
			mService.edit(
					"Search",
					"Enter Search Template",
					MediaBrowser.searchTerm,
					new Silanoid.EditCallback() {
						@Override
						public void run() {
							MediaBrowser.searchTerm = mEditValue;
							String pattern = mEditValue;
							// The search text is turned into an SQL-style term and URL-encoded
							// twice before being appended to the id.
							pattern = UpnpUtil.urlencode(UpnpUtil.urlencode(Util.sqlSearchTerm(pattern)));
							MediaObject mo = new MediaObject(obj);
							mo.setId(id + pattern);
							mo.setUpnpClass("object.container");
							Apply.background(CyberServer.this, "browse", mo, mq, level);
						}
					});
		} else
		if (obj.getUpnpClass().equals(SEARCH_CONTAINER) && obj.getId().contains("%s")) {
			mService.edit(
				R.string.search,
				R.string.search_enter,
				MediaBrowser.searchTerm,
				new Silanoid.EditCallback() {
					@Override
					public void run() {
						MediaBrowser.searchTerm = mEditValue;
						MediaObject mo = new MediaObject(obj);
						String expression = constructQuery(mEditValue, obj.getId(), obj.getMetaData("sil:searchCrteria"));
						mo.setId(expression);
						Apply.background(CyberServer.this, "browse", mo, mq, level);
					}
				});
		}
		else
			Apply.background(this, "browse", obj, mq, level);
	}

	/**
	 * Collects up to randlength random children, default 30. Picks are independent, so duplicates
	 * can occur. The loop stops early when getRandomItem returns null, for example when the
	 * container has no children or a request fails.
	 */
	public void browseRandom(final MediaObject obj) {
		mService.showProgress("", mService.getString(R.string.loading1, obj.getTitle()));
		int randLength = Util.toInt(mPrefs.getString("randlength", "30"));
		MediaQueue mq = new MediaQueue();
		for (int i = 0; i < randLength; i++) {
			MediaObject mo = getRandomItem(obj);
			if (mo == null) break;
			mq.add(mo);
		}
		mService.setServerList(obj, mq, true);
		mService.dismissProgress();
	}

	/**
	 * Picks an index in [0, childCount) and browses exactly one child at that index. Returns null
	 * when the child count is 0 or nothing could be parsed; failures are also reported through
	 * error().
	 */
	public MediaObject getRandomItem(MediaObject container) {
		MediaObject mo = null;
		int childCount = container.getChildCount();
		if (childCount > 0) {
			Random r = new Random();
			int idx = r.nextInt(childCount);
			Action act = getAction("Browse");
			setArgumentValue(act, "ObjectID", container.getId());
			setArgumentValue(act, "BrowseFlag", "BrowseDirectChildren"); // BrowseFlag: BrowseMetadata, BrowseDirectChildren
			setArgumentValue(act, "Filter", mFilter);
			setArgumentValue(act, "StartingIndex", String.valueOf(idx));
			setArgumentValue(act, "RequestedCount", String.valueOf(1));
			setArgumentValue(act, "SortCriteria", "");
			try {
				if (postControlAction(act)) {
					String result = getArgumentValue(act, "Result");
					MediaQueue tmq = new MediaQueue();
					tmq.addDidl(result, this);
					if (tmq.size() > 0) {
						mo = tmq.get(0);
						if (mWan) replaceLocalIps(mo);
					}
				}
			}
			catch (ParserException e) {
				Log.e(TAG, e.getMessage(), e);
				error(new UPnPStatus(421, "Invalide Response XML"));
			}
			catch (OutOfMemoryError e) {
				Log.e(TAG, e.getMessage(), e);
				error(new UPnPStatus(420, "Not enough memory was available to complete the operation."));
			}
			catch (Throwable e) {
				Log.e(TAG, e.getMessage(), e);
				error(new UPnPStatus(-1, "Unknown Error"));
			}
		}
		return mo;
	}

	public void browse(final MediaObject obj, MediaQueue leading, final Boolean level)
	{
		final MediaQueue mq = new MediaQueue();
		mService.showProgress("", mService.getString(R.string.loading1, obj.getTitle()));
		Action act;
		if (obj.getUpnpClass().equals(SEARCH_CONTAINER)) {
			// For search entries, the id is the finished search expression and sil:searchID names
			// the container to search in.
			act = getAction("Search");
			setArgumentValue(act, "ContainerID", obj.getMetaData("sil:searchID"));
			setArgumentValue(act, "SearchCriteria", obj.getId());
			Log.v(TAG, "search for: '" + obj.getId() + "'");
		}
		else {
			act = getAction("Browse");
			setArgumentValue(act, "ObjectID", obj.getId());
			setArgumentValue(act, "BrowseFlag", "BrowseDirectChildren"); // BrowseFlag: BrowseMetadata, BrowseDirectChildren
		}

		setArgumentValue(act, "Filter", mFilter);
		String sortCrit;
		// server_sort_order forces the server's own order. Otherwise the type-specific criterion
		// is used, and a null criterion falls back to title order or none, depending on
		// alpha_sort_order.
		if (mPrefs.getBoolean("server_sort_order", false))
			sortCrit = "";
		else
			sortCrit = MediaType.getSortCrit(obj, mSortCapabilities);
		if (sortCrit == null) {
			if (mPrefs.getBoolean("alpha_sort_order", false))
				sortCrit = "+dc:title";
			else
				sortCrit = "";
		}
		Log.v(TAG, "SortCriteria for " + obj.getUpnpClass() + ": " + sortCrit);
		setArgumentValue(act, "SortCriteria", sortCrit);

		try {
			int startingIndex = obj.getStartingIndex();
			int requestedCount = Silanoid.requestedCount;
			int incRequest = Silanoid.incRequest;
			int totalMatches = 0;
			int numberReturned = 0;
			int start, rCnt;
			MediaObject more = null;
			start = startingIndex;
			rCnt = requestedCount;
			do {
				Log.v(TAG, "browsing from "+ start + " orig " + startingIndex);
				setArgumentValue(act, "StartingIndex", String.valueOf(start));
				int r;
				// Chunk size: with incRequest 0 the whole remaining count is asked in one request.
				// Otherwise at most incRequest is asked per request, and the remainder once it
				// fits. For example, requestedCount 100 with incRequest 30 asks 30, 30, 30, then
				// 10.
				if (incRequest == 0 || (rCnt <= incRequest && rCnt != 0))
					r = rCnt;
				else
					r = incRequest;
				setArgumentValue(act, "RequestedCount", String.valueOf(r));
				if (postControlAction(act)) {
					String result = getArgumentValue(act, "Result");
					int nRet = Util.toInt(getArgumentValue(act, "NumberReturned"));
					totalMatches = Util.toInt(getArgumentValue(act, "TotalMatches"));
					String updateId = getArgumentValue(act, "UpdateID");
					numberReturned += nRet;
					obj.setMetaData("sil:updateID", updateId);
					mq.ensureCapacity(numberReturned + 2);
					// The "more" placeholder is created at most once, on the first chunk, when the
					// requested window ends before TotalMatches. The same object is added here
					// before the results and again at the end.
					if (start == startingIndex && numberReturned > 0 &&
						requestedCount > 0 && startingIndex + requestedCount < totalMatches) {
							more = new MediaObject(obj);
							more.addFlags(MediaObject.SEQUENCED);
							mq.add(more);
					}
					mq.addDidl(result, this);
					start += nRet;
					// A requested count of 0 means unlimited and stays 0; otherwise it counts down
					// what is still owed.
					if (rCnt == 0) rCnt = 0;
					else rCnt -= nRet;
					// Continues only while the last chunk returned something, quota remains or is
					// unlimited, and the total has not been reached. Example: start 0, requested
					// 100, incRequest 30, total 45. The first chunk returns 30, so the loop
					// continues; the next returns 15, the total of 45 is reached, and the loop
					// stops, with no "more" entry since 100 is not less than 45.
					if (! (nRet > 0 &&
						(rCnt > 0 || requestedCount == 0) &&
							startingIndex + numberReturned < totalMatches)) break;
				} else break ;
			} while (true);
			if (mWan)
				for (MediaObject mo : mq)
					replaceLocalIps(mo);
			mq.addAll(leading);
			if (more != null) {
				// The placeholder resumes where this page stopped and reports the rest as its
				// child count. For start 0, 100 returned and total 200, that is start 100 with 100
				// children.
				more.setStartingIndex(startingIndex + numberReturned);
				more.setMetaData("container@childCount", String.valueOf(totalMatches - startingIndex - numberReturned));
				// The title takes up to three characters of the last entry's title, so "Abbey
				// Road" gives "Abb...".
				String title = mq.lastElement().getTitle();
				int l = title.length();
				if (l > 3) l = 3;
				title = mService.getString(R.string.more) + " [" + title.substring(0, l) + "...]";
				more.setTitle(title);
				mq.add(more);
			}
			System.gc();
			mService.setServerList(obj, mq, level);
		}
		catch (ParserException e) {
			Log.e(TAG, e.getMessage(), e);
			error(new UPnPStatus(421, "Invalide Response XML"));
		}
		catch (OutOfMemoryError e) {
			Log.e(TAG, e.getMessage(), e);
			error(new UPnPStatus(420, "Not enough memory was available to complete the operation."));
		}
		catch (Throwable e) {
			Log.e(TAG, e.getMessage(), e);
			error(new UPnPStatus(-1, "Unknown Error"));
		}
		// Reached on every path, since all throwables are caught above.
		mService.dismissProgress();
	}

	@Override
	public boolean contextItemSelected(int item, int position) {
		boolean handled = true;
		switch (item)
		{
		case Silanoid.CTXT_PRESENT:
			mService.getActivity().view(getPresentationURL());
			break ;
		case Silanoid.CTXT_CLONE:
			// Creates a WAN copy of this server; the menu offers this only for non-WAN servers.
			CyberWanServer.create(mService.getActivity(), this, new CyberWanServer.CreateCallback());
			break ;
		case Silanoid.CTXT_REFRESH:
			mService.getBrowser().cd(position, true);
			break ;
		case Silanoid.CTXT_CLR_CACHE:
			// Cached entries for this server are keyed with the UDN followed by a colon.
			SdcardCache.clearGlob(getUDN() + ":*");
			break ;
		case Silanoid.CTXT_PREFS: {
			Intent serv = new Intent(mService, UniversalPreference.class);
			serv.putExtra("cx.hoohol.silanoid.EXTRA_NAME", getUDN());
			serv.putExtra("cx.hoohol.silanoid.EXTRA_RESOURCE", R.xml.serverprefs);
			mService.getActivity().startActivity(serv);
			break ;
		}
		case Silanoid.CTXT_RANDSEL:
			// The random browse runs in the background because it issues one request per item.
			Apply.background(this, "browseRandom", mService.getBrowser().get(position));
			break ;
		// Unknown menu IDs, including CTXT_FAVOURITE, return false.
		default:
			handled = false;
			break ;
		}
		return handled;
	}

	@Override
	public void createContextMenu(int position, ContextMenu menu) {
		MediaObject mo = mService.getBrowserItem(position);
		if (mo.isDevice()) {
			if (! getPresentationURL().equals(""))
				menu.add(0, Silanoid.CTXT_PRESENT, 0, R.string.presentation);
			if (! mWan && mPrefs.getBoolean("wan", false)) {
				menu.add(0, Silanoid.CTXT_CLONE, 0, R.string.clone);
			}
			if (SdcardCache.getEnabled())
			  menu.add(0, Silanoid.CTXT_CLR_CACHE, 0, "Clear Cache");
			menu.add(0, Silanoid.CTXT_PREFS, 0, R.string.preferences);
		}
		else if (mo.isContainer()) {
			// Random selection is offered only when the container has more children than the
			// number of random items to pick.
			if (mo.getChildCount() > Util.toInt(mPrefs.getString("randlength", "30")))
				menu.add(0, Silanoid.CTXT_RANDSEL, 0, R.string.rand_sel);
			if (SdcardCache.getEnabled())
				menu.add(0, Silanoid.CTXT_REFRESH, 0, R.string.refresh);
			if (! mo.isFlagged(MediaObject.FAVOURITE))
				menu.add(0, Silanoid.CTXT_FAVOURITE, 0, R.string.add_favourite);
		}
	}


	/**
	 * Fetches sort capabilities once. A failure stores "", so the request is never retried for
	 * this object.
	 */
	void getSortCapabilities() {
		if (mSortCapabilities == null) {
			Action act = getAction("GetSortCapabilities");
			if (postControlAction(act)) {
				mSortCapabilities = getArgumentValue(act, "SortCaps");
				Log.v(TAG, "SortCapabilities: '" + mSortCapabilities + "'");
			}
			else
				mSortCapabilities = "";
		}
	}

	/**
	 * Fetches search capabilities once. Both failure and an empty answer leave mSearchable at 0
	 * and mSearchCapabilities at "".
	 */
	void getSearchCapabilities() {
		if (mSearchable < 0) {
			Action act = getAction("GetSearchCapabilities");
			if (postControlAction(act)) {
				mSearchCapabilities = getArgumentValue(act, "SearchCaps");
				Log.v(TAG, "SearchCapabilities: '" + mSearchCapabilities + "'");
				mSearchable = mSearchCapabilities.equals("") ? 0 : 1;
			}
			else {
				mSearchCapabilities = "";
				mSearchable = 0;
			}
		}
	}

	/**
	 * Adds a Search entry with id "0" when the server reported search capabilities and a pattern
	 * table exists. Calling it also fills the capability caches that searchContainers and
	 * constructQuery read.
	 */
	public void addSearch(MediaQueue mq, String searchContainerId) {
		getSortCapabilities();
		getSearchCapabilities();
		if (!mSearchCapabilities.equals("") && mContainers.length > 0) {
			MediaObject mo = new MediaObject();
			mo.setId("0");
			mo.setUpnpClass(SEARCH_CONTAINER);
			mo.setTitle(mService.getString(R.string.search));
			mo.setDevice(this);
			mo.setMetaData("sil:searchID", searchContainerId);
			mq.add(mo);
		}
	}

	@Override
	public boolean getCapability(int type) {
		boolean result = false;
		switch (type) {
		case 2:
			getSearchCapabilities();
			if (mSearchCapabilities.equals("*") ||
				(intersect("upnp:class", mSearchCapabilities) &&
				 intersect("upnp:album", mSearchCapabilities)))
				result = true;
			break;
		case 3:
			getSearchCapabilities();
			if (mSearchCapabilities.equals("*") ||
				(intersect("upnp:class", mSearchCapabilities) &&
				 intersect("upnp:artist", mSearchCapabilities)))
				result = true;
			break;
		}
		return result;
	}


	/**
	 * Rewrites private-network URLs in resource, album art and caption nodes of the object's
	 * metadata, in place.
	 */
	protected void replaceLocalIps(MediaObject mo) {
		List<Node> resList = UpnpUtil.getNodesByTagName(mo.getMetaData(), "res");
		for (Node res : resList) {
			res.setValue(replaceLocalIp(res.getValue()));
		}
		List<Node> aauList = UpnpUtil.getNodesByTagName(mo.getMetaData(), "upnp:albumArtURI");
		for (Node aau : aauList) {
			aau.setValue(replaceLocalIp(aau.getValue()));
		}
		List<Node> ciList = UpnpUtil.getNodesByTagName(mo.getMetaData(), "sec:CaptionInfoEx");
		for (Node ci : ciList) {
			ci.setValue(replaceLocalIp(ci.getValue()));
		}
	}

	/**
	 * Check if any of the comma separated criteria is contained in the capabilities.
	 * It is enough if one is contained.
	 * @param criteria comma separated criteria
	 * @param capabilities the search capabilities
	 * @return true if at least one criterium is contained
	 */

	static boolean intersect(String criteria, String capabilities) {
		boolean result = false;
		// Matching is substring containment rather than whole tokens. For example, criterion
		// "upnp:album" is found in capabilities listing only "upnp:albumArtURI".
		String[] crits = criteria.split(",");
		for (String criterium : crits) {
			if (capabilities.contains(criterium)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Builds one search entry per pattern whose criteria the server can search.
	 * mSearchCapabilities must already be fetched, as addSearch ensures for the root listing.
	 */
	MediaQueue searchContainers(String searchContainerId) {
		MediaQueue mq = new MediaQueue();

		boolean upnpclass;
		if (mSearchCapabilities.equals("*") ||
				intersect("upnp:class", mSearchCapabilities))
			upnpclass = true;
		else
			upnpclass = false;
		for (int i = 0; i < mContainers.length; i++) {
			SearchPattern p = mContainers[i];
			Log.v(TAG, "adding search: " + p.criteria);
			if (mSearchCapabilities.equals("*") ||
					intersect(p.criteria, mSearchCapabilities)) {
				Log.v(TAG, "added");
				// Without upnp:class support, patterns that search only dc:title depend on the
				// class filter and are dropped. The remaining ones get the bare template "%s". For
				// example, caps "dc:title,upnp:artist" keep only the "anything" entry.
				if (upnpclass || ! p.criteria.equals("dc:title")) {
					MediaObject mo = new MediaObject();
					mo.setTitle(mService.getString(p.title));
					mo.setUpnpClass(SEARCH_CONTAINER);
					mo.setId(upnpclass ? p.pattern : "%s");
					mo.setDevice(this);
					mo.setMetaData("sil:searchID", searchContainerId);
					mo.setMetaData("sil:searchCrteria", p.criteria);
					mq.add(mo);
				}
			}
		}
		return mq;
	}

	String cmpTerm(String t) {
		// A leading "^" selects class matching: "^object.item" becomes a derivedfrom test on
		// "object.item", and "beatles" becomes a contains test on "beatles".
		return t.startsWith("^") ? (" derivedfrom \"" + t.substring(1) + "\"") : (" contains \"" + t + "\"");
	}

	/**
	 * Turns typed words into a search expression and substitutes it for %s in constr. Words are
	 * split on single spaces and AND-ed, and within a word the supported criteria are OR-ed.
	 * Criteria the server does not list are dropped, so with none left each word contributes "()".
	 */
	protected String constructQuery(String searchs, String constr, String crits) {
		Log.v(TAG, "constructQuery(" + searchs + "," + constr + "," + crits + ")");
		String query = "";
		if (! foobar_search()) {
			boolean start = true;
			String[] searches = searchs.split(" ");
			String[] criteriat = crits.split(",");
			Vector<String> criteria = new Vector<String>();
			for (int i = 0; i < searches.length; i++) {
				searches[i] = UpnpUtil.searchString(searches[i]);
			}
			for (String criterium : criteriat) {
				Log.v(TAG, "criterium: " + criterium);
				if (mSearchCapabilities.equals("*") ||
						mSearchCapabilities.contains(criterium))
					criteria.add(criterium);
			}
			// Foobar-style syntax without a foobar device: no per-term parentheses, and
			// parentheses only when more than one criterion applies.
			if (mPrefs.getBoolean("foobarsearch", false)) {
				for (String search : searches) {
					Log.v(TAG, "search: " + search);
					query += (start ? "" : " and ");
					start = false;
					boolean fc = true;
					if (criteria.size() > 1)
						query += "(";
					for (String criterium : criteria) {
						query += (fc ? "" : " or ") + criterium + cmpTerm(search);
						fc = false;
					}
					if (criteria.size() > 1)
						query += ")";
				}
			}
			else {
				for (String search : searches) {
					Log.v(TAG, "search: " + search);
					query += (start ? "(" : " and (");
					start = false;
					boolean fc = true;
					for (String criterium : criteria) {
						// Example with words w1 and w2 (after UpnpUtil.searchString) and criteria
						// dc:title and upnp:artist: ((dc:title contains "w1") or (upnp:artist
						// contains "w1")) and (...w2...).
						query += (fc ? "" : " or ") + "(" + criterium + cmpTerm(search) + ")";
						fc = false;
					}
					query += ")";
				}
			}
			query = String.format(constr, query);
			Log.v(TAG, "search query: " + query);
		}
		else {
			// Foobar devices get the raw typed text placed into the quoted template.
			query = String.format(constr, searchs);
			Log.v(TAG, "search query: " + searchs);
		}
		return query;
	}

	/**
	 * Replaces a private-network host with the device host. The port is replaced only when the URL
	 * has an explicit port and the host is private. A malformed URL is logged and returned
	 * unchanged.
	 */
	protected String replaceLocalIp(String strurl) {
		try {
			URL url = new URL(strurl);
			String host = url.getHost();
			if (isLocalIp(host)) host = mHost;
			int port = url.getPort();
			if (port >= 0 && isLocalIp(url.getHost())) port = mPort;
			URL replaced = new URL(url.getProtocol(), host, port, url.getFile());
			Log.v(TAG, "replaced url: " + replaced.toString());
			strurl = replaced.toString();
		} catch (Exception e) {
			Log.e(TAG, "ip replacement failed");
		}
		return strurl;
	}

	// private addresses according to RFC 1918
	// 10.0.0.0 - 10.255.255.255
	// 172.16.0.0 - 172.31.255.255
	// 192.168.0.0 - 192.168.255.255
	public boolean isLocalIp(String ip) {
		try {
			if (ip.startsWith("10.") ||
				ip.startsWith("192.168."))
				return true;
			// Requires a dot at index 6, so only 172 addresses with a two-digit second part are
			// tested against the range 16 to 31. Short strings throw inside the try and end up as
			// false.
			if (ip.startsWith("172.") && ip.substring(6,7).equals(".")) {
				int tmp = Util.toInt(ip.substring(4,6));
				if (tmp >= 16 && tmp <= 31)
					return true;
				else
					return false;
			}
		} catch (Exception e) {;}
		return false;
	}

	@Override
	public boolean setRating(MediaObject obj, String rating) {
		return updateObject(obj, "upnp:rating", rating);
	}

	/**
	 * Sends UpdateObject with the current and new values wrapped in the property's element, such
	 * as upnp:rating. The current value comes from obj's cached metadata, so it must match the
	 * server's value for the update to be accepted.
	 */
	protected boolean updateObject(MediaObject obj, String prop, String newVal) {
		boolean result = false;

		String curVal = obj.getMetaData(prop);
		String curTags = "<" + prop + ">" + curVal + "</" + prop + ">";
		String newTags = "<" + prop + ">" + newVal + "</" + prop + ">";
		Action act = getAction("UpdateObject");
		setArgumentValue(act, "ObjectID", obj.getId());
		setArgumentValue(act, "CurrentTagValue", curTags);
		setArgumentValue(act, "NewTagValue", newTags);
		setArgumentValue(act, "SortCriteria", "");
		result = postControlAction(act);
		return result;
	}

	@Override
	protected void error(UPnPStatus stat) {
		// Adds a user toast with code and description after the base handling.
		super.error(stat);
		mService.error_toast(R.string.status2, stat.getCode(), stat.getDescription());
	}

	@Override
	protected void error(UPnPStatus stat, UPnPStatus err) {
		super.error(stat, err);
		String desc = err.getDescription();
		// The error line is appended only when the detail status has a non-empty description.
		mService.error_toast(
				mService.getString(R.string.status2, stat.getCode(), stat.getDescription()) +
				(desc.equals("") ? "" :
					"\n" + mService.getString(R.string.error2, err.getCode(), desc))
			);
	}
	@Override
	public MediaQueue requestPlaylist() {
		return null;
	}

	/**
	 * Uses the first pattern, which searches albums in either table, and browses the result at
	 * once instead of prompting.
	 */
	public void searchAlbum(final String name) {
		MediaObject mo = new MediaObject();
		mo.setDevice(this);
		mo.setTitle(name);
		SearchPattern p = mContainers[0];
		String expression = constructQuery(name, p.pattern, p.criteria);
		mo.setId(expression);
		mo.setUpnpClass(SEARCH_CONTAINER);
		mo.setMetaData("sil:searchID", "0");
		browse(mo, true);
	}

	public void searchArtist(final String name) {
		MediaObject mo = new MediaObject();
		mo.setDevice(this);
		mo.setTitle(name);
		// Index 1 searches artist containers in the default table, and albums by artist in the
		// foobar table.
		SearchPattern p = mContainers[1];
		String expression = constructQuery(name, p.pattern, p.criteria);
		mo.setId(expression);
		mo.setUpnpClass(SEARCH_CONTAINER);
		mo.setMetaData("sil:searchID", "0");
		browse(mo, true);
	}

	public void searchOther(final String term) {
		MediaObject mo = new MediaObject();
		mo.setDevice(this);
		mo.setTitle(term);
		SearchPattern p;
		// The last pattern is the broadest one; an empty table falls back to the default table's
		// last entry.
		if (mContainers.length > 0)
			p = mContainers[mContainers.length - 1];
		else
			p = SEARCH_CONTAINERS[SEARCH_CONTAINERS.length - 1];
		String expression = constructQuery(term, p.pattern, p.criteria);
		mo.setId(expression);
		mo.setUpnpClass(SEARCH_CONTAINER);
		mo.setMetaData("sil:searchID", "0");
		browse(mo, true);
	}

	@Override
	public boolean isSearchable(MediaObject mo) {
		// May trigger the one-time capability request.
		getSearchCapabilities();
		return mSearchable > 0;
	}

	@Override
	public void search(MediaObject mo) {
		MediaQueue mq = new MediaQueue();
		String pattern = "";
		String criteria = "";
		// With no pattern table, the template and criteria stay empty.
		if (mContainers.length > 0) {
			SearchPattern p = mContainers[mContainers.length - 1];
			pattern = p.pattern;
			criteria = p.criteria;
		}
		search(mo, mq, true, "0", pattern, criteria);
	}

	public void search(final MediaObject obj, final MediaQueue queue, final boolean level, final String containerId, final String searchPat, final String searchCrits) {
		// Prompts for a term, then builds the expression into a copied object marked as a search
		// entry and browses it in the background, with queue as the extra entries.
		mService.edit(
			R.string.search,
			R.string.search_enter,
			MediaBrowser.searchTerm,
			new Silanoid.EditCallback() {
				@Override
				public void run() {
					MediaBrowser.searchTerm = mEditValue;
					MediaObject mo = new MediaObject(obj);
					String expression = constructQuery(mEditValue, searchPat, searchCrits);
					mo.setId(expression);
					mo.setMetaData("sil:searchID", containerId);
					mo.setUpnpClass(SEARCH_CONTAINER);
					Apply.background(CyberServer.this, "browse", mo, queue, level);
				}
			});
	}

	@Override
	public long updateId() {
		// Asks the server at most once per 60 seconds. A failed request keeps the old value and
		// timestamp, so the next call asks again.
		if (System.currentTimeMillis() > mUpdateTimeStamp + 60 * 1000) {
			Action act = getAction("GetSystemUpdateID");
			if (postControlAction(act)) {
				String updateId = getArgumentValue(act, "Id");
				mUpdateId = Util.toLong(updateId);
				mUpdateTimeStamp = System.currentTimeMillis();
			}
		}
		return mUpdateId;
	}
}
