/*
 * Presents a web radio directory as a browsable media server. It downloads OPML-style XML over
 * HTTP and turns each outline element into a MediaObject for the browser list. browse replaces the
 * root object's empty id with the directory's browse endpoint. levelBrowse then either prompts for
 * a search term, or fetches the level through requestQueue on a background thread and hands the
 * result to the service. refreshStation later re-reads a station's title and rebuilds its stream
 * resources from the playlist behind its id.
 */
package cx.hoohol.silanoid.server;

import android.view.ContextMenu;

import cx.hoohol.silanoid.AndrDeviceIfc;
import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.silanoid.playlist.AbsPlaylist;
import cx.hoohol.upnputil.HttpUtil;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Log;
import cx.hoohol.util.Util;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.cybergarage.xml.Node;

public class TuneinRadioServer
	extends AbsRadioServer
	implements AndrDeviceIfc
{
	private SilService mService;
	private final static String BASE_URL =		"http://opml.radiotime.com";
	private final static String PRESENT_URL =	"http://www.tunein.com";
	private final static String TOS_URL =		"http://tunein.com/policies/";
    private final static String BROWSE_URL =	BASE_URL + "/Browse.ashx";
    private final static String SEARCH_URL =	BASE_URL + "/Search.ashx?query=%s";
    private Vector<String> httpHeaders = new Vector<String>();
    /**
     * Fallback icons, added as metadata nodes to audio entries whose outline has no image
     * attribute.
     */
    private Node mAlbumArtSmall;
    private Node mAlbumArtBig;

    public static final String ENABLED = "tunein_server_enabled";

    public static final String UDN =		"UDN_WEBRADIO3_SERVER";
    private static final String TAG =		"TuneinRadioServer";

	/**
	 * Builds the device's root entry; its empty id is what browse treats as the top level.
	 */
	public static MediaObject create(SilService app)
	{
    	MediaObject mo = new MediaObject();
		TuneinRadioServer adev = new TuneinRadioServer(app);
		mo.setDevice(adev);
		String name = adev.getFriendlyName();
		mo.setTitle(name);
		mo.setUpnpClass("object.device.mediaServer");
		mo.setId("");
		mo.setAlbumArt("@" + R.drawable.radiotime);
		Log.v(TAG, "udn: "+adev.getUDN());
		return mo;
	}

	TuneinRadioServer(SilService app)
	{
		mService = app;
		mAlbumArtBig = new Node("upnp:albumArtURI");
		mAlbumArtBig.setValue("@+radiotime_big");
		mAlbumArtBig.setAttribute("profileID", "PNG_SM");

		mAlbumArtSmall = new Node("upnp:albumArtURI");
		mAlbumArtSmall.setValue("@+radiotime");
		mAlbumArtSmall.setAttribute("profileID", "PNG_LRG_ICO");

		// httpHeaders is a flat list of pairs, with the header name followed by its value.
		httpHeaders.add("Accept-Language");
		httpHeaders.add("de-DE");
	}

	/**
	 * A separator row is ignored. The root entry is replaced by a container that points at the
	 * browse endpoint and is titled with the friendly name; requestQueue compares that title to
	 * decide when to append the search entry.
	 */
	@Override
	public void browse(MediaObject mo, Boolean level) {
		String objid = mo.getId();
		Log.v(TAG, "browse "+objid);
		if (mo.isSeparator())
			return;
		
		if (objid.equals("")) {
			MediaObject mo2 = new MediaObject();
			mo2.setTitle(getFriendlyName());
			mo2.setId(TuneinRadioServer.BROWSE_URL);
			mo2.setDevice(this);
			mo2.setUpnpClass("object.container");
			levelBrowse(mo2, level);
		} else {
			levelBrowse(mo, level);
		}
	}

	/**
	 * Re-reads a station's details and rebuilds its stream resources; returns true only when at
	 * least one playlist line was added as a sil:res node.
	 */
	public boolean refreshStation(MediaObject it) {
		boolean ret = false;
		String id = it.getId();
		// The id must contain a query part: an index of 0 or -1 skips the download, and the suffix
		// from the '?' onward, question mark included, is appended to the browse endpoint.
		int idx = id.indexOf('?');
		if (idx > 0) {
			try {
				Node root = HttpUtil.downloadXmlNode(BROWSE_URL+id.substring(idx));
				String title = UpnpUtil.getFirstItem(root, "title");			
				// Artist and album are cleared only when the download and title lookup ran without
				// an exception; an exception skips this block and moves on to the resource step.
				it.removeMetaData("upnp:artist");
				it.removeMetaData("upnp:album");
				if (!title.equals("")) {
					// For a broadcast the fetched text becomes the title; for any other class it
					// becomes the album.
					if (it.getUpnpClass().equals("object.item.audioItem.audioBroadcast")) {
						it.setTitle(title);
						it.addFlags(MediaObject.RADIO_FLAGS);
					} else {
						Log.v(TAG, "setAlbum: "+title);
						it.setAlbum(title);						
					}
				}
			} catch (Exception e) {
			}
		}

		Node metadata = it.getMetaData();
		// Each new resource node is built from the first existing sil:res node, or from a bare one
		// when there is none.
		Node plNode = UpnpUtil.getFirstNodeByTagName(metadata, "sil:res");
		if (plNode == null)
			plNode = new Node("sil:res");
		// All old resources are removed before the playlist lines are added, so calling this again
		// does not pile up duplicates.
		UpnpUtil.removeNodesByTagName(metadata, "sil:res");
		Vector<String> playlists = AbsPlaylist.readLines(id);
		for (String playlist: playlists) {
			Node node = new Node(plNode);
			node.setValue(playlist);
			metadata.add(node);
			ret = true;
		}
		return ret;
	}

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
					0, "Terms of Service");
		}
	}

	public String getFriendlyName() {
		 return mService.getString(R.string.tuneinradio_server);
	}

	public String getUDN() {
		return UDN;
	}

	void levelBrowse(cx.hoohol.silanoid.MediaObject mo, boolean level) {
		if (mo.getUpnpClass().equals("object.container.search")) {
			// A search container's id is a URL template: the entered text is URL-encoded,
			// formatted into its %s, and browsed again as a plain container, which then takes the
			// else branch.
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
		    // The download runs on a new thread. Progress is shown for its duration and dismissed
		    // whether the result is empty or not.
		    new Thread(new Runnable() {
		    		public void run() {
		    			mService.showProgress("", mService.getString(R.string.loading1,mo.getTitle()));
						MediaQueue queue = requestQueue(mo);
						if (queue.size() == 0) {
		    				mService.toast(R.string.nostation_msg);
						} else {
							mService.setServerList(mo, queue, level);
						}
		    			mService.dismissProgress();
		    		}
		    }).start();
		}
	}

	/**
	 * Fetches the XML at the object's id with the language header and converts each outline
	 * element. A null document or a bad status returns an empty queue with a toast. An exception
	 * is only logged and returns whatever entries were added before it.
	 */
	public MediaQueue requestQueue(cx.hoohol.silanoid.MediaObject mo)
	{
		MediaQueue queue = new MediaQueue();

		// Construct download url
		String url = mo.getId();

		// Get dom tree from network
		Log.v(TAG, "download '"+url+"'");
		try {
			org.cybergarage.xml.Node dom = HttpUtil.downloadXmlNode(url,httpHeaders);
			if (dom == null) {
				mService.dismissProgress();
				mService.toast(R.string.download_failed);
				return queue;
			}

			Log.v(TAG, dom.toString());
			String status = UpnpUtil.getFirstItem(dom, "status");
			String statusText = UpnpUtil.getFirstItem(dom, "");
			// An empty status counts as success, so documents without a status element are still
			// parsed.
			if (status.equals("200") || status.equals("")) {
				// parse dom tree and add results to queue
				List<Node> list =
					UpnpUtil.getNodesByTagName(dom, "outline");
				Iterator<Node> it = list.iterator();
				while (it.hasNext()) {
					MediaObject obj = new MediaObject();
					Node node = it.next();
					String stype = node.getAttributeValue("type");
					String stitle = node.getAttributeValue("text");
					String simage = node.getAttributeValue("image");
					String url2 = node.getAttributeValue("URL");
					obj.setTitle(stitle);
					obj.setDevice(this);
					obj.setId(url2);
					// Link entries become containers whose id is the next level's URL; an empty
					// image falls back to the bundled icon.
					if (stype.equals("link")) {
						obj.setUpnpClass("object.container");
						if (simage.equals(""))
							simage = "@" + R.drawable.radiotime;
						obj.setAlbumArt(simage);
					} else if (stype.equals("audio")) {
						// A stream_type of download is stored as a music track; any other value
						// becomes a live broadcast.
						if (node.getAttributeValue("stream_type").equals("download")) {
							obj.setUpnpClass("object.item.audioItem.musicTrack");
						} else {
							obj.setUpnpClass("object.item.audioItem.audioBroadcast");
							obj.addFlags(16432);
						}
						if (simage.equals("")) {
							Node metadata = obj.getMetaData();
							metadata.add(mAlbumArtSmall);
							metadata.add(mAlbumArtBig);
						} else {
							obj.setAlbumArt(simage);
						}

						// An empty sil:res entry is created here with bitrate and mimeType
						// attributes; refreshStation later rebuilds the real resources from the
						// station's playlist.
						obj.setMetaData("sil:res", "");
						String bitrate = node.getAttributeValue("bitrate"); // from kilobit/s
						if (!bitrate.equals("")) {
							// Kilobits per second times 1000/8 = 125 gives bytes per second: a 128
							// kbit/s stream is stored as 16000.
							bitrate = String.valueOf(Util.toInt(bitrate) * 125);// to  byte/s
							obj.setMetaData("sil:res@bitrate", bitrate);
						}
						obj.setMetaData("sil:res@mimeType","audio/mpeg");
					} else if (stype.equals("")) {
						obj.setUpnpClass("object.separator");
						obj.setDevice(null);
					} else {
						// Outlines of any other type are logged and dropped without reaching the
						// queue.
						Log.v(TAG, "unkown outline type: " + stype);
						continue;
					}
					queue.add(obj);
				}

				// Only the top level, whose title browse set to the friendly name, gets the search
				// entry appended.
				if (mo.getTitle().equals(getFriendlyName())) {
					MediaObject obj = new MediaObject();
					obj.setTitle(mService.getString(R.string.station_search));
					obj.setId(TuneinRadioServer.SEARCH_URL);
					obj.setUpnpClass("object.container.search");
					obj.setDevice(this);
					queue.add(obj);
				}
			} else {
				mService.dismissProgress();
				// A status that is not a number is reported as -1.
				mService.toast(R.string.error2,Util.toInt(status,-1),statusText);
			}
		} catch (Exception e) {
			Log.e(TAG, "exception ", e);
		}

		return queue;
	}

	public boolean isSearchable(cx.hoohol.silanoid.MediaObject mo) {
		return true;
	}

	/**
	 * Builds the same search entry the top level gets and passes it to levelBrowse, which opens
	 * the search prompt.
	 */
	public void search(MediaObject mo) {
		MediaObject obj0 = new MediaObject();
		obj0.setTitle(mService.getString(R.string.station_search));
		obj0.setId(TuneinRadioServer.SEARCH_URL);
		obj0.setUpnpClass("object.container.search");
		obj0.setDevice(this);
		levelBrowse(obj0, true);
	}
}
