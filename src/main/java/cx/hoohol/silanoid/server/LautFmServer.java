/*
 * Presents the laut.fm station directory as a browsable media server. The root entry, whose id is
 * empty, lists two fixed containers. Every deeper entry's id is itself an API URL. Opening one
 * fetches that URL as JSON on a background thread. requestQueue chooses a mapping by URL: the
 * letters list becomes letter containers plus a "0-9" entry, the genres list becomes genre
 * containers, and any other reply is read as an array of stations that become playable radio
 * items. The context menu offers favourites for containers and the web pages for the device entry.
 */
package cx.hoohol.silanoid.server;

import android.net.Uri;
import android.view.ContextMenu;

import cx.hoohol.silanoid.AndrDeviceIfc;
import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.upnputil.HttpUtil;
import cx.hoohol.util.Log;

import java.io.UnsupportedEncodingException;

import org.cybergarage.xml.Node;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LautFmServer extends AbsRadioServer implements AndrDeviceIfc {
	private static final String TAG = "LautFmServer";

	public static final String UDN = "UDN_WEBRADIO7_SERVER";
	public static final String ENABLED = "lautfm_server_enabled";
	private SilService mService;
	private static final String PRESENT_URL = "http://www.laut.fm";
	private static final String BASE_URL = "http://api.laut.fm";
	private static final String GENRES_URL = BASE_URL + "/genres";
	private static final String GENRE_URL = BASE_URL + "/stations/genre/";
	private static final String LETTERS_URL = BASE_URL + "/letters";
	private static final String LETTER_URL = BASE_URL + "/stations/letter/";
	private static final String NUMBERS_URL = BASE_URL + "/stations/numbers";
	private static final String STATION_URL = BASE_URL + "/station/";
	private static final String TOS_URL = "http://laut.fm/pages/terms_and_conditions";

	private Node mAlbumArtBig;
	private Node mAlbumArtSmall;
	private Node mAlbumArtBigL;
	private Node mAlbumArtSmallL;

	LautFmServer(SilService service) {
		super();
		mService = service;
		mAlbumArtBig = new Node("upnp:albumArtURI");
		mAlbumArtBig.setValue("@+lautfm");
		mAlbumArtBig.setAttribute("profileID", "PNG_SM");
		mAlbumArtSmall = new Node("upnp:albumArtURI");
		mAlbumArtSmall.setValue("@+lautfm");
		mAlbumArtSmall.setAttribute("profileID", "PNG_LRG_ICO");
		mAlbumArtBigL = new Node("upnp:albumArtURI");
		mAlbumArtBigL.setValue("@+lautfm");
		mAlbumArtBigL.setAttribute("profileID", "PNG_SM");
		mAlbumArtSmallL = new Node("upnp:albumArtURI");
		mAlbumArtSmallL.setValue("@+lautfm");
		mAlbumArtSmallL.setAttribute("profileID", "PNG_LRG_ICO");
	}

	/**
	 * Builds the device entry; its empty id is what browse uses to serve the fixed top-level list
	 * instead of fetching a URL.
	 */
	public static MediaObject create(SilService app) {
		MediaObject mo = new MediaObject();
		LautFmServer server = new LautFmServer(app);
		mo.setDevice(server);
		mo.setTitle(server.getFriendlyName());
		mo.setUpnpClass("object.device.mediaServer");
		mo.setId("");
		mo.setAlbumArt("@" + R.drawable.lautfm);
		
		Log.v(TAG, "udn: " + server.getUDN());
		return mo;
	}

	@Override
	public void browse(MediaObject mo, Boolean level) {
		String id = mo.getId();
		Log.v(TAG, "browse " + id);
		// The root is built locally and synchronously; every other id goes to the network on a
		// separate thread through levelBrowse.
		if (id.equals("")) {	// fake entry
			mService.setServerList(mo, toplevelBrowse(), level);
		} else {
			levelBrowse(mo, level.booleanValue());
		}
	}

	/**
	 * The container ids are API URLs, so requestQueue can fetch them directly and match them
	 * against GENRES_URL and LETTERS_URL.
	 */
	MediaQueue toplevelBrowse() {
		MediaQueue queue = new MediaQueue();
		MediaObject mo;
		mo = new MediaObject();
		mo.setTitle("Genres");
		mo.setId(GENRES_URL);
		mo.setUpnpClass("object.container");
		queue.add(mo);
		mo = new MediaObject();
		mo.setTitle("Stations [ABC]");
		mo.setId(LETTERS_URL);
		mo.setUpnpClass("object.container");
		queue.add(mo);
		for (MediaObject o : queue) {
			o.setDevice(this);
			o.setAlbumArt("@" + R.drawable.lautfm);
		}
		return queue;
	}

	void levelBrowse(final MediaObject mo, final boolean level) {
		// Starts a new thread on each call, so the network request does not run on the caller's
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mService.showProgress("",
						mService.getString(R.string.loading1, mo.getTitle()));
				MediaQueue queue = requestQueue(mo);
				// An empty queue, including one from a failed download or parse, gives a toast and
				// leaves the server list unchanged.
				if (queue.size() != 0) {
					for (MediaObject o : queue) {
						o.setDevice(LautFmServer.this);
						if (!o.isItem())
							o.setAlbumArt("@" + R.drawable.lautfm);
					}
					MediaQueue.sort(queue);
					mService.setServerList(mo, queue, level);
				} else {
					mService.toast(R.string.nostation_msg);
				}
				// Runs on both branches, so the progress dialog shown above is always dismissed
				// once requestQueue returns.
				mService.dismissProgress();
			}
		}).start();
	}

	@Override
	public MediaQueue requestQueue(MediaObject mo) {
		MediaQueue queue = new MediaQueue();
		String id = mo.getId();
		// A null reply, meaning the body failed to parse as JSON, skips all mapping and returns an
		// empty queue.
		Object o = requestJson(id);
		if (o != null) {
			try {
				if (id.equals(LETTERS_URL)) {
					MediaObject ent;
					ent = new MediaObject();
					ent.setTitle("0-9");
					ent.setId(NUMBERS_URL);
					ent.setUpnpClass("object.container");
					// The "0-9" entry points at NUMBERS_URL and is added ahead of the letter
					// entries from the reply.
					queue.add(ent);
					JSONArray letters = (JSONArray) o;
					for (int i = 0; i < letters.length(); i++) {
						o = letters.get(i);
						Log.v(TAG, "class " + o.getClass());
						Log.v(TAG, "object " + o);
						ent = new MediaObject();
						ent.setTitle((String)o);
						// The letter is appended unencoded, so "a" gives BASE_URL +
						// "/stations/letter/a".
						ent.setId(LETTER_URL + o);
						ent.setUpnpClass("object.container");
						queue.add(ent);
					}
				} else if (id.equals(GENRES_URL)) {
					// The genres response is an array of objects; only "name" is used, both as
					// title and, encoded, as URL suffix.
					JSONArray genres = (JSONArray) o;
					for (int i = 0; i < genres.length(); i++) {
						o = genres.get(i);
						Log.v(TAG, "class " + o.getClass());
						Log.v(TAG, "object " + o);
						String genre = genres.optJSONObject(i).optString("name");
						MediaObject ent = new MediaObject();
						ent.setTitle(genre);
						// The genre name is encoded for the URL path, so "Hip Hop" gives GENRE_URL
						// + "Hip%20Hop".
						ent.setId(GENRE_URL + Uri.encode(genre));
						ent.setUpnpClass("object.container");
						queue.add(ent);
					}
				} else {
					// This branch handles the replies of the genre, letter and numbers URLs, all
					// read as arrays of station objects.
					JSONArray stations = (JSONArray) o;
					for (int i = 0; i < stations.length(); i++) {
						JSONObject jo = stations.optJSONObject(i);
						// optBoolean returns false when "active" is absent, so stations without
						// the flag are skipped as well as inactive ones.
						if (!jo.optBoolean("active")) continue;
						// unique name:
						String entId = jo.optString("name");
						MediaObject ent = new MediaObject();
						ent.setTitle(entId);
						ent.setId(STATION_URL + entId);
						// The stream URL becomes the playable resource, and its MIME type is
						// always set to audio/mpeg.
						ent.setMetaData("sil:res", jo.optString("stream_url"));
						ent.setMetaData("sil:res@mimeType", "audio/mpeg");
						ent.setUpnpClass("object.item.audioItem.audioBroadcast");
						JSONObject jot = jo.optJSONObject("images");
						// The icon falls back to the bundled drawable and is replaced by the
						// "station" image when that is non-empty. The 640x640 image is added as
						// PNG_SM only when present, because optString returns "" for missing keys.
						String profileId = "@" + R.drawable.lautfm;
						if (jot != null) {
							String art = jot.optString("station");
							if (!art.equals("")) profileId = art;
							art = jot.optString("station_640x640");
							if (!art.equals("")) {
								ent.addAlbumArtProfile("PNG_SM", art);
							}
						}
						ent.addAlbumArtProfile("PNG_LRG_ICO", profileId);
						String desc = jo.optString("description");
						if (!desc.equals("")) {
							ent.setMetaData("dc:description", desc);
						}
						ent.addFlags(MediaObject.RADIO_FLAGS);
						queue.add(ent);
					}
				}
				for (MediaObject o2 : queue) {
					o2.setDevice(this);
					if (!o2.isItem()) o2.setAlbumArt("@" + R.drawable.vtuner);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return queue;
	}

	@Override
	public boolean contextItemSelected(int id, int index) {
		boolean handled = true;
		switch (id) {
		case Silanoid.CTXT_PRESENT:
			mService.getActivity().view(PRESENT_URL);
			break;
		case Silanoid.CTXT_TOS:
			mService.getActivity().view(TOS_URL);
			break;
		default:
			// Returning false for other ids leaves them to be handled elsewhere.
			handled = false;
			break;
		}
		return handled;
	}

	@Override
	public void createContextMenu(int i, ContextMenu menu) {
		// "Add favourite" appears only for containers not already flagged as favourite. The
		// presentation and terms pages appear only on the device entry.
		MediaObject mo = mService.getBrowserItem(i);
		if (mo.isContainer()) {
			if (!mo.isFlagged(MediaObject.FAVOURITE)) {
				menu.add(0, Silanoid.CTXT_FAVOURITE, 0, R.string.add_favourite);
			}
		}
		if (mo.isDevice()) {
			menu.add(0, Silanoid.CTXT_PRESENT, 0, R.string.presentation);
			menu.add(0, Silanoid.CTXT_TOS, 0, "Terms of Service");
		}
	}

	@Override
	public String getFriendlyName() {
		return mService.getString(R.string.lautfm_server);
	}
	
	@Override
	public String getUDN() {
		return UDN;
	}

	/**
	 * Decodes the body as UTF-8 and returns whatever the first JSON value is (array, object or
	 * primitive). It returns null if parsing fails.
	 */
	public Object requestJson(String surl) {
		byte[] json = HttpUtil.downloadData(surl);
		Object o = null;
		try {
			o = new JSONTokener(new String(json, "UTF-8")).nextValue();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return o;
	}
}
