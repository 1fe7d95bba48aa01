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

import java.util.List;

import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.parser.XmlPullParser;

/**
 * Media server browsing the Icecast radio directory
 */

public class IceCastServer extends AbsRadioServer implements AndrDeviceIfc {
	/** Device UDN */
	public static final String UDN = "UDN_WEBRADIO4_SERVER";

	/**
	 * Preference key telling if the server is enabled
	 */
	public  static final String ENABLED =
		"icecastradio_server_enabled";

	private static final String TAG = "IceCastServer";

	private static final String BROWSE_URL = "http://dir.xiph.org";
	private static final String SEARCH_URL = BROWSE_URL + "/search?search=%s";
	private static final String GENRE_URL = BROWSE_URL + "/by_genre/%s?search=%s";
	private static final String BASE_URL = "http://dir.xiph.org";
	private static final String PRESENT_URL = "http://dir.xiph.org";
	private SilService mService;
	private Node mAlbumArtBig;
	private Node mAlbumArtSmall;

	IceCastServer(SilService service) {
		mService = service;

		// Album art in big size (jpeg)
		mAlbumArtBig = new Node("upnp:albumArtURI");
		mAlbumArtBig.setValue("@+icecastradio_big");
		mAlbumArtBig.setAttribute("profileID", "JPEG_SM");

		// Album art in small size (png)
		mAlbumArtSmall = new Node("upnp:albumArtURI");
		mAlbumArtSmall.setValue("@+icecastradio");
		mAlbumArtSmall.setAttribute("profileID", "PNG_LRG_ICO");
	}

    public static MediaObject create(SilService app) {
    	MediaObject mo = new MediaObject();
    	IceCastServer server = new IceCastServer(app);
    	mo.setDevice(server);
    	mo.setTitle(server.getFriendlyName());
    	mo.setUpnpClass("object.device.mediaServer");
    	// The empty id makes browse() list the top level.
    	mo.setId("");
    	mo.setAlbumArt("@+icecastradio");
		Log.v(TAG, "udn: " + server.getUDN());
		return mo;
    }

    /**
     * @param page XHTML page as read from the web
     * @return XML document parsable string
     */
    public static String fixHtml(String page) {
		// XHTML pages use &nbsp;, which XML does not define, so the XML parser would reject the
		// page unless it is replaced by a plain space.
		return page.replace("&nbsp;", " ");
	}

	/**
     * Downloads all pages of the station list at the object's url and parses the stations
	 * @param mo Object whose id is the url of the list
     * @return List of streams
	 */
    @Override
	public MediaQueue requestQueue(MediaObject mo) {
    	MediaQueue queue = new MediaQueue();
    	String id = mo.getId();
		String url = id;
		int pageCnt = 0;
		// Page 0 is always fetched; pageCnt is only raised while reading page 0, so the loop bound
		// is fixed after the first pass.
		for (int i = 0; i <= pageCnt; ++i) {
			Node dom = new Node();
			// The first page uses the url as it is. Later pages append a page parameter, with "&"
			// after a query already in the id and with "?" to an id without one.
			String nextpage = (i == 0) ? "" : (url.contains("?") ? "&" : "?") + "page=" + i;
			byte[] data = HttpUtil.downloadData(url + nextpage);
			String webpage = fixHtml(new String(data));
			try {
				Parser parser = new XmlPullParser();
				dom = parser.parse(webpage);
			} catch (Throwable e) {
				// If parsing fails, dom stays an empty Node. The page then yields no stations, and
				// if it was page 0 no further pages are read.
				Log.e(TAG, e.getMessage(), e);
			}
			if (i == 0) {
				List<Node> pageclass = UpnpUtil.getMatchedNodes(dom, "ul", "class", "pager");
				if (pageclass.size() > 0) {
					// The pager's list item count minus two gives the last page index. For
					// example, 7 items give pageCnt 5, so pages 0 to 5 are read: six downloads in
					// all.
					pageCnt = UpnpUtil.getMatchedNodes(pageclass.get(0), "li").size() - 2;
				}
			}
			List<Node> tuneInList =
					UpnpUtil.getMatchedNodes(dom, "td", "class", "tune-in");
			Log.v(TAG, "tuneInList length " + tuneInList.size());
			for (Node tuneIn: tuneInList) {
				List<Node> hrefList = UpnpUtil.getMatchedNodes(tuneIn, "a");
				for (Node href: hrefList) {
					// Only links whose text is exactly "M3U" become stations. Other links in the
					// tune-in cell are skipped.
					if (!href.getValue().equals("M3U")) {
						continue;
					}
					MediaObject obj = new MediaObject();
					String stationUrl = href.getAttributeValue("href");
					String title = href.getAttributeValue("title");

					// Keep only the quoted part of the title
					int quoteStart = title.indexOf("'");
					// The text after the first single quote is kept and the last character is
					// dropped as the closing quote. For example, "Listen to 'Radio X'" becomes
					// "Radio X".
					if (quoteStart >= 0) {
						title = title.substring(quoteStart + 1, title.length() - 1);
					}
					obj.setId(stationUrl);
					obj.setTitle(title);
					// The href is relative. The id keeps it as is, and the playable resource gets
					// the site prefix.
					obj.setMetaData("sil:res",
							BASE_URL + stationUrl);
					obj.setUpnpClass("object.item.audioItem.audioBroadcast");
					obj.addFlags(MediaObject.RADIO_FLAGS);
					queue.add(obj);
				}
			}
		}
		return queue;
    }

	/**
     * Browse into an object, the top level if its id is empty
	 * @param mo MediaObject to browse
	 */
	@Override
	public void browse(MediaObject mo, Boolean push) {
		String id = mo.getId();
		Log.v(TAG, "browse " + id);
		// An empty id marks the device-level object built by create().
		if (id.equals("")) {
			mService.setServerList(mo, toplevelBrowse(), push);
		} else {
			levelBrowse(mo, push);
		}
	}

	/**
	 * Get device friendly name
	 * @return device name
	 */
	@Override
	public String getFriendlyName() {
		return mService.getString(R.string.icecastradio_server);
	}

	/**
	 * Get device udn
	 * @return udn
	 */
	@Override
	public String getUDN() {
		return UDN;
	}

	/**
	 * Browse levels below device level
	 * @param mo Object to browse
	 * @param push Passed on to the server list
	 */
	void levelBrowse(MediaObject mo, boolean push) {
		if (mo.getUpnpClass().equals("object.container.search")) {
			mService.edit(R.string.search, R.string.search_enter, "", new Silanoid.EditCallback() {
				public void run() {
					String search = UpnpUtil.urlencode(mEditValue);
					MediaObject obj = new MediaObject(mo);
					// Search ids are format strings. The encoded text fills both %s slots of the
					// genre url, and String.format ignores the extra argument for the one-slot
					// search url.
					obj.setId(String.format(mo.getId(), search, search));
					// The plain container class makes the recursive call download the results
					// instead of prompting again.
					obj.setUpnpClass("object.container");
					levelBrowse(obj, push);
				}
			});
			return;
		}
		// requestQueue blocks on HTTP, so it runs off the caller's thread. The progress is
		// dismissed whether or not stations were found.
		new Thread(new Runnable() {
		    public void run() {
		    	mService.showProgress("", mService.getString(R.string.loading1, mo.getTitle()));
		    	MediaQueue queue = requestQueue(mo);
		        if (queue.size() != 0) {
		    		for (MediaObject obj : queue) {
		    			obj.setDevice(IceCastServer.this);
		    			if (obj.isItem()) {
		    				Node md = obj.getMetaData();
		    				// Playable items get both art sizes. Containers get a single album art
		    				// reference instead.
		    				md.add(mAlbumArtSmall);
		    				md.add(mAlbumArtBig);
		    			} else {
		    				obj.setAlbumArt("@" + R.drawable.icecastradio);
		    			}
		    		}
		    		mService.setServerList(mo, queue, push);
		        } else {
		        	mService.toast(R.string.nostation_msg);
		        }
		        mService.dismissProgress();
		    }
		}).start();
	}

	/**
	 * Browse toplevel, device level items
	 */
	MediaQueue toplevelBrowse() {
		MediaQueue queue = new MediaQueue();
		MediaObject obj;
		obj = new MediaObject();
		// The top level lists the full directory, then station search, then genre search, then one
		// container per genre.
		obj.setTitle(mService.getString(R.string.random));
		obj.setId("http://dir.xiph.org");
		obj.setUpnpClass("object.container");
		obj.setAlbumArt("@" + R.drawable.icecastradio);
		queue.add(obj);
		obj = new MediaObject();
		obj.setTitle(mService.getString(R.string.station_search));
		obj.setId(SEARCH_URL);
		obj.setUpnpClass("object.container.search");
		queue.add(obj);
		obj = new MediaObject();
		obj.setTitle(mService.getString(R.string.genre_search));
		obj.setId(GENRE_URL);
		obj.setUpnpClass("object.container.search");
		queue.add(obj);
		for (String genre: genres) {
			obj = new MediaObject();
			obj.setTitle(genre);
			genre = UpnpUtil.urlencode(genre);
			// The title is set before encoding, so "Rock'n'roll" shows as written, while the id
			// carries the encoded form.
			obj.setId(String.format(GENRE_URL, genre, genre));
			obj.setUpnpClass("object.container");
			obj.setAlbumArt("@" + R.drawable.icecastradio);
			queue.add(obj);
		}
		for (MediaObject mo: queue) {
			mo.setDevice(this);
		}
		return queue;
	}

	static final String[] genres = {
	    "Acid",
	    "Adult",
	    "African",
	    "Afro",
	    "Alternative",
	    "Ambient",
	    "Anime",
	    "Ballad",
	    "Baroque",
	    "Beat",
	    "Bluegrass",
	    "Blues",
	    "Bollywood",
	    "Boogie",
	    "Bossa",
	    "Brazil",
	    "Breakbeat",
	    "Caribbean",
	    "Chillout",
	    "Classical",
	    "Contemporary",
	    "Country",
	    "Cumbia",
	    "Dance",
	    "Disco",
	    "Downbeat",
	    "Downtempo",
	    "Drumnbass",
	    "Easylistening",
	    "Electronic",
	    "Eurodance",
	    "Folk",
	    "Funk",
	    "Fusion",
	    "Gospel",
	    "Groove",
	    "Grunge",
	    "Hiphop",
	    "House",
	    "Independent",
	    "International",
	    "Jazz",
	    "Jhiphop",
	    "Jpop",
	    "Jrap",
	    "Jrock",
	    "Latin",
	    "Lounge",
	    "Merengue",
	    "Metal",
	    "Newage",
	    "Operetta",
	    "Piano",
	    "Pop",
	    "Progressive",
	    "Psychedelic",
	    "Punk",
	    "Rap",
	    "Reggae",
	    "Rock",
	    "Rock'n'roll",
	    "Salsa",
	    "Smoothjazz",
	    "Soul",
	    "Swing",
	    "Talk",
	    "Techno",
	    "Top40",
	    "Triphop",
	    "World",
	    "Zen",
	    "00s",
	    "10s",
	    "40s",
	    "50s",
	    "60s",
	    "70s",
	    "80s",
	    "90s",
	};

	@Override
	public boolean isSearchable(MediaObject mo) {
		return true;
	}

	@Override
	public void search(MediaObject mo) {
		MediaObject obj = new MediaObject();
		obj.setTitle(mService.getString(R.string.station_search));
		obj.setId(SEARCH_URL);
		obj.setUpnpClass("object.container.search");
		obj.setDevice(this);
		// Going straight to a search container makes levelBrowse open the text prompt.
		levelBrowse(obj, true);
	}

	/**
	 * @param menu Context menu to fill
	 * @param pos Position of the browser item
	 */
	@Override
	public void createContextMenu(int pos, android.view.ContextMenu menu) {
		MediaObject mo = mService.getBrowserItem(pos);
		// The favourite entry is offered only for containers without the FAVOURITE flag.
		if (mo.isContainer() && !mo.isFlagged(MediaObject.FAVOURITE))
			menu.add(0, Silanoid.CTXT_FAVOURITE, 0, R.string.add_favourite);
		if (mo.isDevice())
			menu.add(0, Silanoid.CTXT_PRESENT, 0, R.string.presentation);
	}

	/**
	 * @param id Menu id
	 * @param pos Item position
	 * @return Menu item handled
	 */
	@Override
	public boolean contextItemSelected(int id, int pos) {
		boolean handled = false;
		switch (id) {
		case Silanoid.CTXT_PRESENT:
			// View presentation
			handled = true;
			mService.getActivity().view(PRESENT_URL);
			break;
		// Other ids, including CTXT_FAVOURITE, return false and are left to the caller.
		default:
			break;
		}
		return handled;
	}

}
