/*
 * Presents a web radio directory as a media server by scraping its HTML pages with regular
 * expressions. browse serves a fixed top level from toplevelBrowse without network access and
 * sends any other object to levelBrowse. levelBrowse either prompts for search terms or runs
 * requestQueue on a background thread. requestQueue follows the directory's paging, collecting
 * folder links from the first page and station links from every page. levelBrowse then attaches
 * the device, icons and sort order before handing the list to the service.
 */
package cx.hoohol.silanoid.server;

import android.view.ContextMenu;

import cx.hoohol.silanoid.AndrDeviceIfc;
import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.upnputil.HttpUtil;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Log;
import cx.hoohol.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cybergarage.xml.Node;

public class VTunerServer
	extends AbsRadioServer
	implements AndrDeviceIfc
{
	public final static String ENABLED = "vtuner_server_enabled";

	private final static String BASE_URL =		"http://vtuner.com/setupapp/guide/asp";
	private final static String START_URL =		BASE_URL + "/BrowseStations/StartPage.asp?";
	private final static String PRESENT_URL =	BASE_URL + "/BrowseStations/startpage.asp";
	private final static String SEARCH_URL =	BASE_URL + "/BrowseStations/Searchform.asp?sSearchInput=%s";
	private final static String TOS_URL =		"http://vtuner.com/termsofuse.asp";
	
    public static final String UDN =		"UDN_WEBRADIO6_SERVER";
    private static final String TAG =		"VTunerServer";

	/**
	 * Flat name/value pairs sent with each page download; the constructor adds a desktop browser
	 * User-Agent.
	 */
	private Vector<String> httpHeaders = new Vector<String>();
    private Node mAlbumArtSmall;
    private Node mAlbumArtBig;
    /**
     * For folder and station links, group 1 captures the relative path after ".." and group 2 the
     * visible title; the page pattern captures a page number.
     */
    private Pattern mFolderPattern;
    private Pattern mStationPattern;
    private Pattern mPagePattern;
    private SilService mService;

    /**
     * Replaces two HTML entities with plain text and removes the allowfullscreen token where it
     * closes a tag, returning the rewritten page.
     */
    public static String fixHtml(String html) {
    	// Fix specific vtuner html
    	html = html.replace("&nbsp;", " ");
    	html = html.replace("&copy;", "(c)");
    	html = html.replace("allowfullscreen>", ">");
    	return html;
    }

	/**
	 * Downloads one page per iteration. maxPage starts at 1 and grows from the paging links found,
	 * so the loop bound changes while the loop runs.
	 */
	@Override
	public cx.hoohol.silanoid.MediaQueue requestQueue(MediaObject mo) {
		MediaQueue queue = new MediaQueue();
		String url = mo.getId();
		int maxPage = 1;
		for (int page = 1; page <= maxPage; page++) {
			String purl = url;
			// Later pages reuse the id with a page parameter appended, so the id must already
			// carry a query string, as START_URL and search ids do.
			if (page > 1) {
				purl += "&iCurrPage="+page;
			}
			Log.v(TAG, "load page: "+purl);
			byte[] data = HttpUtil.downloadData(purl,httpHeaders);
			String webpage = "";
			try {
				// If the ISO-8859-1 charset is refused, the page stays empty and yields no
				// entries.
				webpage = new String(data,"ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				Log.w(TAG,"cannot create ISO-8859-1 string");
			}
			Log.v(TAG, "webpage size: "+webpage.length());
			// Folder links are read only from the first page; later pages contribute stations
			// only.
			if (page == 1) {
				Matcher folderMatcher = mFolderPattern.matcher(webpage);
				while (folderMatcher.find()) {
					Log.v(TAG, "q2: "+folderMatcher.group(2));
					cx.hoohol.silanoid.MediaObject mo2 = new cx.hoohol.silanoid.MediaObject();
					mo2.setTitle(folderMatcher.group(2));
					mo2.setUpnpClass("object.container");
					// Spaces in the captured path become '+' before the path is appended to
					// BASE_URL to form an absolute URL.
					String surl = folderMatcher.group(1).replace(" ", "+");
					mo2.setId(VTunerServer.BASE_URL+surl);
					queue.add(mo2);
				}
			}
			Matcher stationMatcher = mStationPattern.matcher(webpage);
			while (stationMatcher.find()) {
				Log.v(TAG, "q2: "+stationMatcher.group(2));
				String surl = stationMatcher.group(1).replace(" ", "+");
				cx.hoohol.silanoid.MediaObject mo2 = new cx.hoohol.silanoid.MediaObject();
				mo2.setTitle(stationMatcher.group(2));
				mo2.setId(VTunerServer.BASE_URL+surl);
				// The station's id doubles as its stream resource, declared as an M3U playlist
				// through the audio/mpegurl protocol info.
				mo2.setMetaData("sil:res", VTunerServer.BASE_URL+surl);
				mo2.setMetaData("sil:res@protocolInfo","http-get:*:audio/mpegurl:*");
				mo2.setUpnpClass("object.item.audioItem.audioBroadcast");
				mo2.addFlags(MediaObject.RADIO_FLAGS);
				queue.add(mo2);
			}
			// Get number of pages from the first page and every 20th page after it
			if ((page%20) == 1) {
				// Example: if page 1 links up to page 25, pages 2 to 25 are fetched and page 21 is
				// scanned again, which may raise maxPage further. A capture that is not a number
				// counts as 0 and cannot lower maxPage.
				Matcher pageMatcher = mPagePattern.matcher(webpage);
				while (pageMatcher.find()) {
					int npage = Util.toInt(pageMatcher.group(1),0);
					maxPage = Math.max(npage, maxPage);
				}
			}
		}
		return queue;
	}

	/**
	 * An empty id marks the root entry from create and is answered at once with the fixed list;
	 * anything else goes through levelBrowse.
	 */
	@Override
	public void browse(MediaObject mo, Boolean level) {
		String objid = mo.getId();
		Log.v(TAG, "browse "+objid);
		if (objid.equals("")) {
			mService.setServerList(mo,toplevelBrowse(),level);
		} else {
			levelBrowse(mo, level);
		}
	}

	public String getFriendlyName() { 
		return mService.getString(R.string.vtuner_server);
	}

	public String getUDN() {
		return UDN;
	}

	/**
	 * Builds the device's root entry; its empty id is what browse treats as the top level.
	 */
	public static MediaObject create(SilService app)
	{
    	MediaObject mo = new MediaObject();
		VTunerServer adev = new VTunerServer(app);
		mo.setDevice(adev);
		String name = adev.getFriendlyName();
		mo.setTitle(name);
		mo.setUpnpClass("object.device.mediaServer");
		mo.setId("");
		mo.setAlbumArt("@" + R.drawable.vtuner);
		Log.v(TAG, "udn: "+adev.getUDN());
		return mo;
	}

	public VTunerServer(SilService app)
	{
		mService = app;
		httpHeaders.add("User-Agent");
		httpHeaders.add("Mozilla/5.0 (X11; Ubuntu; Linux i686; rv:16.0) Gecko/20100101 Firefox/16.0");

		mAlbumArtBig = new Node("upnp:albumArtURI");
		mAlbumArtBig.setValue("@+vtuner_big");
		mAlbumArtBig.setAttribute("profileID", "JPEG_SM");

		mAlbumArtSmall = new Node("upnp:albumArtURI");
		mAlbumArtSmall.setValue("@+vtuner");
		mAlbumArtSmall.setAttribute("profileID", "PNG_LRG_ICO");

		mFolderPattern = Pattern.compile("<TD.*class=\"links\"><A href='\\.\\.(/BrowseStations.*)'>(.*)</A></TD>");
		mStationPattern = Pattern.compile("<td.*class=links><A Href=\"\\.\\.(/func/dynampls\\.asp.*)\">(.*)</a></td>");
		mPagePattern = Pattern.compile("iCurrPage=(.*)\" class=\"paging\"");
	}

	/**
	 * A search container's id is a template: the URL-encoded input replaces its %s, and the result
	 * is browsed as a plain container.
	 */
	void levelBrowse(final cx.hoohol.silanoid.MediaObject mo, final boolean level) {
		if (mo.getUpnpClass().equals("object.container.search")) {
			mService.edit(R.string.search, R.string.search_enter, "",
				new Silanoid.EditCallback() {
					public void run() {
						String search = UpnpUtil.urlencode(mEditValue);
						MediaObject obj = new MediaObject(mo);
						obj.setId(String.format(mo.getId(),search,search));
						obj.setUpnpClass("object.container");
						levelBrowse(obj, level);
					}
			    });
		} else {
			// requestQueue leaves device and icons unset, so they are filled in here before the
			// list is sorted and handed to the service.
			new Thread(new Runnable() {
		    		public void run() {
		    			mService.showProgress("", mService.getString(R.string.loading1,mo.getTitle()));
						MediaQueue queue = requestQueue(mo);
						if (queue.size() == 0) {
		    				mService.toast(R.string.nostation_msg);
						} else {
							for (cx.hoohol.silanoid.MediaObject obj: queue) {
								obj.setDevice(VTunerServer.this);
								// Every item gets the same two icon nodes, and every container
								// gets the bundled icon instead.
								if (obj.isItem()) { // Set station icons
									Node metadata = obj.getMetaData();
									metadata.add(mAlbumArtSmall);
									metadata.add(mAlbumArtBig);
								}
								if (!obj.isItem()) { // Set folder icon
									obj.setAlbumArt("@" + R.drawable.vtuner);
								}
							}
							MediaQueue.sort(queue);
							mService.setServerList(mo, queue, level);
						}
		    			mService.dismissProgress();
		    		}
		    }).start();
		}
	}

	/**
	 * Three fixed browse categories followed by a search entry. The loop that sets device and icon
	 * runs before the search entry is added, so that entry gets no album art.
	 */
	MediaQueue toplevelBrowse()
	{
		MediaQueue queue = new MediaQueue();
		MediaObject obj0 = new MediaObject();
		obj0.setTitle("Genre");
		obj0.setId(START_URL+"sBrowseType=Format");
		obj0.setUpnpClass("object.container");
		queue.add(obj0);

		MediaObject obj1 = new MediaObject();
		obj1.setTitle("Location");
		obj1.setId(START_URL+"sBrowseType=Location");
		obj1.setUpnpClass("object.container");
		queue.add(obj1);

		MediaObject obj2 = new MediaObject();
		obj2.setTitle("Language");
		obj2.setId(START_URL+"sBrowseType=Language");
		obj2.setUpnpClass("object.container");
		queue.add(obj2);

		for (cx.hoohol.silanoid.MediaObject obj: queue) {
			obj.setDevice(this);
			obj.setAlbumArt("@" + R.drawable.vtuner);
		}

		MediaObject obj3 = new MediaObject();
		obj3.setTitle(mService.getString(R.string.station_search));
		obj3.setId(SEARCH_URL);
		obj3.setUpnpClass("object.container.search");
		obj3.setDevice(this);
		queue.add(obj3);

		return queue;
	}

	/**
	 * Returns true for the presentation and terms items that createContextMenu adds, and false for
	 * anything else.
	 */
	public boolean contextItemSelected(int item, int id)
	{
		switch (item) {
		case Silanoid.CTXT_PRESENT:
			mService.getActivity().view(PRESENT_URL);
			break;
						
		case Silanoid.CTXT_TOS:
			mService.getActivity().view(TOS_URL);
			break;

		default:
			return false;
		}
		return true;
	}

	/**
	 * Favourite is offered only for containers not already flagged; the device row also gets
	 * presentation and terms entries.
	 */
	public void createContextMenu(int pos, ContextMenu menu) {
		MediaObject mo = mService.getBrowserItem(pos);

		if (mo.isContainer() && !mo.isFlagged(MediaObject.FAVOURITE)) {
			menu.add(0, Silanoid.CTXT_FAVOURITE,
					0, R.string.add_favourite);
		}
		if (mo.isDevice()) {
			menu.add(0, Silanoid.CTXT_PRESENT,
					0, R.string.presentation);
			menu.add(0, Silanoid.CTXT_TOS,
					0, R.string.tos);
		}
	}
}
