/*
 * Presents a remote music web service as a browsable media server. Logging in posts stored
 * credentials for a token (mAuth). An empty post to the listen page then captures an "xt" cookie
 * (mXt). Both are needed before restRequest sends service calls, and editLogin clears them so the
 * next request logs in again. Browsing the root lists containers whose ids are endpoint URLs.
 * Those are posted synchronously and their JSON "playlist" array is mapped through trackTable. Any
 * other id is downloaded as XML on a worker thread and mapped through the per-type tables, and
 * refresh swaps a track's "res" for a freshly resolved stream URL.
 */
package cx.hoohol.silanoid.server;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ContextMenu;

import cx.hoohol.silanoid.AndrDeviceIfc;
import cx.hoohol.silanoid.MediaBrowser;
import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.upnputil.HttpUtil;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.FormBuilder;
import cx.hoohol.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cybergarage.xml.Node;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts both as the server logic and as the device attached to every MediaObject it creates, so
 * browse and refresh calls come back to this instance.
 */
public class GoogleMusicServer implements ServerIfc, AndrDeviceIfc
{
	private static final String TAG = "GoogleMusicServer";
	
	public  static final String ENABLED		   = "googlemusic_server_enabled";
	public  static final String UDN = "UDN_GOOGLEMUSIC_MEDIA_SERVER";


	/**
	 * Base for the locker data and search URIs that googleMusic assigns to each new server.
	 */
	public static final String
		GOOGLEMUSIC_DATA_URL =  "http://ws.mp3tunes.com/api/v1/";
	/**
	 * ALBUM_ID and HAS_ART are metadata keys that the XML conversion reads back to build an album
	 * art URL when an item carries none.
	 */
	private static final String 
	  GOOGLEMUSIC_ART_URL =  "http://content.mp3tunes.com/storage/albumartget/",
	  GOOGLEMUSIC_STORAGE_URL =  "http://content.mp3tunes.com/storage/",
		GOOGLEMUSIC_TOKEN   =  "YOUR_PARTNER_TOKEN",
		ALBUM_ID = "sil:albumId",
		HAS_ART = "sil:hasArt";

	/**
	 * Selects the request kind in restRequest0: only HTTP_POST sends a body, and any other value
	 * is sent as a GET.
	 */
	private static final int HTTP_GET = 0, HTTP_POST = 1;
	/**
	 * restRequest fills this with mXt, which already holds "xt=value", so the appended text reads
	 * "?u=0&xt=value".
	 */
	private final String COOKIE_FORMAT = "?u=0&%1s";
	private final String GOOGLE_LOGIN_AUTH_KEY = "Authorization";
	/**
	 * Filled with mAuth and sent on every request once a token exists.
	 */
	private final String GOOGLE_LOGIN_AUTH_VALUE = "GoogleLogin auth=%1$s";
	private final String HOME_URL = "http://play.google.com/music/";
	/**
	 * LISTEN is posted only to obtain the cookie, and PLAY_SONGID is formatted with a song id in
	 * refresh. LOAD_ALL_TRACKS and LOAD_PLAYLIST also serve as container ids that browse compares
	 * against.
	 */
	private final static String 
		LISTEN = "https://play.google.com/music/listen?hl=en&u=0",
		PLAY_SONGID = "https://play.google.com/music/play?u=0&songid=%1s&pt=e",
		LOAD_ALL_TRACKS = "https://play.google.com/music/services/loadalltracks",
		LOAD_PLAYLIST = "https://play.google.com/music/services/loadplaylist",
		SEARCH = "https://play.google.com/music/services/search",
		GOOGLE_AUTH_URL = "https://www.google.com/accounts/ClientLogin",
		GOOGLEMUSIC_SERVICES = "https://play.google.com/music/services/";

	/**
	 * Holds the credentials under the keys mPrefix+"id" and mPrefix+"pw".
	 */
	private SharedPreferences mPrefs;
	/**
	 * mAuth stays null until handshake matches a token in the login reply, and editLogin resets
	 * it.
	 */
	private String mFriendlyName, mDataUri, mSearchUri, mUDN, mPrefix, mPartnerToken, mAuth;
	/**
	 * mXt holds the whole "xt=..." pair cut from a Set-Cookie header and is null until captured.
	 */
	private String mSid = null, mXt = null, mSj = null;
	private String mXmlOutput = "&output=xml";
	private String mSession;
	/**
	 * With this false only entries flagged basic are listed, and every entry in googleMusicUri is
	 * basic.
	 */
	private boolean mExtended = false;
	private SilService mService;
	/**
	 * The dot does not match line breaks, so the group takes the rest of the "Auth=" line only.
	 */
	private Pattern mAuthPattern;
	
	/**
	 * Tries to log in at once; a failure is not reported here, since browse, refresh and
	 * restRequest call handshake again while mAuth is null.
	 */
	GoogleMusicServer(SilService service)
	{
		mAuth = null;
		mService = service;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mService);
		mAuthPattern = Pattern.compile("Auth=(.*)");
		handshake();
	}
	
	public void eventReceived(String strUdn, String serviceId)
	{
	}
	public String getFriendlyName()
	{
		return mFriendlyName;
	}
	public String getUDN()
	{
		return UDN;
	}
	public boolean getVisible()
	{
		return true;
	}
	
	/**
	 * Only the device entry itself gets the edit and presentation items; tracks and containers get
	 * none.
	 */
	public void createContextMenu(int position, ContextMenu menu)
	{
		MediaObject mo = mService.getBrowserItem(position);
		if (mo.isDevice())
		{
			menu.add(0, Silanoid.CTXT_EDIT, 0, R.string.edit);
			menu.add(0, Silanoid.CTXT_PRESENT, 0, R.string.presentation);
		}
	}

	/**
	 * Returns false for any item id other than the two handled, so the caller knows it was not
	 * consumed.
	 */
	public boolean contextItemSelected(final int item, int position)
	{
		boolean ok = true;

		switch(item)
		{
		case Silanoid.CTXT_PRESENT:
			mService.getActivity().view(HOME_URL);
			break;
		case Silanoid.CTXT_EDIT:
			editLogin();
			break;
		default:
			ok = false;
		}
		return ok;
	}
	
	public void release() {}   
	
	public int deviceType()
	{
		return SERVER;
	}
	
	public void subscribe() {}
	public void unsubscribe() {}
	public boolean getCapability(int type)
	{
		return false;
	}

	public static MediaObject create(SilService app)
	{
		return googleMusic(app);
	}

	/**
	 * The root object has id "", which browse treats as the device root that requires login.
	 */
	public static MediaObject googleMusic(SilService app)
	{
		MediaObject mo = new MediaObject();
		GoogleMusicServer server = new GoogleMusicServer(app);
    
		// Both URIs end in "?" so the format patterns can append query parameters directly.
		server.mDataUri		= GOOGLEMUSIC_DATA_URL + "lockerData?";
		server.mSearchUri	= GOOGLEMUSIC_DATA_URL + "lockerSearch?";
		server.mFriendlyName= app.getString(R.string.googlemusic_server);
		server.mPartnerToken= "&partner_token=" + GOOGLEMUSIC_TOKEN;
		server.mPrefix		= "googlemusic_";
		mo.setDevice(server);
		mo.setTitle(server.mFriendlyName);
		mo.setId("");
		// The "@" prefix marks the art as a drawable resource id rather than a URL.
		mo.setAlbumArt("@" + R.drawable.googlemusic); 
		mo.setUpnpClass ("object.device.mediaServer");

		return mo;
	}
	
	public boolean setRating(MediaObject mo, String rating){
		return false;
	}
	
	/**
	 * Root containers. browse uses each pattern as the child id, so selecting one re-enters browse
	 * with an endpoint URL.
	 */
	private static final UriT 
	  googleMusicUri[]  = new UriT[] {
		new UriT(R.string.all_tracks, LOAD_ALL_TRACKS, true),
		new UriT(R.string.playlists, LOAD_PLAYLIST, true),
		new UriT(R.string.search,	SEARCH, true)
	};

	/**
	 * Each table is read two entries at a time and the loops stop at the first null key, so the
	 * closing null pair is required to keep the index inside the array.
	 */
	static final String // pairs of source key and metadata key, terminated by null
		artistTable[]	= new String[] {"artistName",    "dc:title", "artistId",  "item@id", null, null},
		albumTable[]	= new String[] {"albumTitle",    "dc:title", "albumId",   "item@id", "albumArtist", "upnp:artist", "albumArtURL", "upnp:albumArtURI", null, null}, 
		genreTable[]	= new String[] {"genreName",     "dc:title", "genreId",   "item@id", null, null}, 
		writerTable[]	= new String[] {"writerName",    "dc:title", "writerId",  "item@id", null, null},
		trackTable[]	= new String[] {
				"genre",     "upnp:genre",
				"album",     "upnp:album",
				"id",        "item@id",
				"composer",       "upnp:author",
				"title",     "dc:title",
				"year",      "dc:date",
				"artist",    "upnp:artist",
				"track",     "upnp:originalTrackNumber",
				"durationMillis", "res@duration",
				"albumArtUrl", "upnp:albumArtURI",
				"url",		 "res",
				"bitrate",	 "res@bitrate",
				"rating",	 "upnp:rating",
				"comment",   "dc:description",
				null, null,
				}, 
		playlistTable[] = new String[] {"playlistTitle", "dc:title", "playlistId","item@id", null, null}, 
		ratingTable[]	= new String[] {"tokenTitle",    "dc:title", "tokenId",   "item@id", null, null},
		tokenTable[]	= new String[] {"token",         "dc:title", "token",     "item@id", null, null};
	
	/**
	 * Dispatches on the id. "" lists the root, the two endpoint URLs are posted and parsed as JSON
	 * in the calling thread, ids equal to a title resource number are formatted, and anything else
	 * is downloaded by levelBrowse.
	 */
	public void browse(MediaObject mo, Boolean level)
	{
		String buf, id = mo.getId();
		String jsonString = null;
		MediaQueue queue = new MediaQueue();
		Log.v(TAG, "browse id: " + id);

		if (id.equals(""))
		{
			// Without a stored email the login dialog opens and the list is left unchanged.
			String email = mPrefs.getString(mPrefix+"id", "");
			if (email.equals(""))
			{
				editLogin();
				return;
			}			
			if (!handshake())
			{
				mService.toast(R.string.failed_login);
				return;
			}
			
			// Each container id is its endpoint URL, so selecting it lands in one of the next two
			// branches.
			for (UriT entry : googleMusicUri)
			{
				if (entry.basic || mExtended)
				{
					MediaObject obj = new MediaObject();
					obj.setUpnpClass("object.container");
					obj.setDevice(this);
					obj.setId(String.valueOf(entry.pattern));
					obj.setTitle(mService.getString(entry.title));
					queue.add(obj);
				}
			}
		}
		else if (id.equals(LOAD_ALL_TRACKS))
		{
			// An empty continuation token requests the first page; only that one request is made.
			String continuationToken = "";
			FormBuilder form = new FormBuilder();
			try
			{
				form.addField("json", "{\"continuationToken\":\"" + continuationToken + "\"}");
				form.close();
			} catch (IOException e) {e.printStackTrace();}
			jsonString = restRequest(id, HTTP_POST, form);
		}
		else if (id.equals(LOAD_PLAYLIST))
		{
			FormBuilder form = new FormBuilder();
			try {
				form.addField("json", "{}");
				form.close();
			} catch (IOException e) {e.printStackTrace();}
			jsonString = restRequest(id, HTTP_POST, form);
		}
		else
		{
			// Matches ids written as the decimal form of a title resource id.
			for (UriT entry : googleMusicUri)
			{
				if (id.equals(entry.title + ""))
				{
					Log.v(TAG, "title found: " + entry.title);
					buf = entry.pattern;
					
					// check for search pattern and do the search on the string
					if (buf.contains("&s=%s"))
					{
						// Copied to a final local so the anonymous callback can use it.
						final String format = buf;
						// The edit dialog returns at once. The callback runs later, stores the
						// term, sets the formatted search URI as the id and loads it in the
						// background.
						mService.edit("Search", id, MediaBrowser.searchTerm, new Silanoid.EditCallback()
						{
							public void run()
							{
								MediaBrowser.searchTerm = mEditValue;
								String searx = UpnpUtil.urlencode(mEditValue);
								// Arguments fill the pattern in order: search URI, session,
								// partner token, output option, encoded term.
								String uri = String.format(format, mSearchUri, mSession, mPartnerToken, mXmlOutput, searx);
								mo.setId(uri);
								levelBrowse(mo, uri, level);
							}
						});
						return;
					}
					else
					{
						// The formatted URI becomes the new id and browse runs again. It goes to
						// levelBrowse unless the result equals one of the endpoint URLs.
						buf = String.format(buf, mDataUri, mSession, mPartnerToken, mXmlOutput);
						Log.v(TAG, "formatted: " + buf);
						mo.setId(buf);
						browse(mo, level);
						return;
					}
				}
			}
			
			// some other id, free from anything
			levelBrowse(mo, id, level);
			return;
		}
		// restRequest returns null when login or the cookie fails, so the queue then stays empty.
		// On the root path no JSON is requested and the queue keeps the containers.
		if (jsonString != null)
		{
			queue = jsonQueue(jsonString);
		}
		Log.v(TAG, "found "+queue.size()+" object\n");
		mService.setServerList(mo, queue, level);
	}
	
	/**
	 * The constraint must start with "&" because it is appended directly after the output option.
	 */
	private void addMediaContainer(String title, String constraint, MediaQueue queue)
	{
		MediaObject obj = new MediaObject();
		queue.add(obj);
		obj.setDevice(this);
		obj.setId(mDataUri + "sid=" + mSession + mPartnerToken + mXmlOutput + constraint);
		obj.setTitle(title);
		obj.setUpnpClass("object.container");
	}
	
	/**
	 * Runs the download off the calling thread, shows progress before it and dismisses it after.
	 * setServerList is called from the worker thread.
	 */
	void levelBrowse(final MediaObject mo, final String uri, final boolean level)
	{
		new Thread (new Runnable()
	  {
			public void run ()
			{
				mService.showProgress("", mService.getString(R.string.loading1, mo.getTitle()));
				MediaQueue queue = requestQueue(uri);
				mService.setServerList(mo, queue, level);
				mService.dismissProgress();
			}
	  }).start();
	}
	
	/**
	 * Expects a top-level object with a "playlist" array. A JSONException, including the one an
	 * empty response causes, ends parsing and returns the tracks converted so far.
	 */
	private MediaQueue jsonQueue (String jsonString)
	{
		MediaQueue queue = new MediaQueue();
		try {
			JSONTokener jsonTokener = new JSONTokener(jsonString);
			JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
			JSONArray pls = jsonObject.getJSONArray("playlist");
			Log.v(TAG, "pls length: "+pls.length());
			Log.v(TAG, pls.toString());
			for (int i = 0; i < pls.length(); i++)
			{
				Object obj = pls.get(i);
				Log.v(TAG, "class "+obj.getClass());
				Log.v(TAG, "object "+obj);
				// optJSONObject yields null for an element that is not an object, and that null is
				// handed to jsonTrack.
				JSONObject pl = pls.optJSONObject(i);
				queue.add(jsonTrack(pl));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return queue;
	}
	
	/**
	 * Copies every trackTable field that is present and non-empty, converting three of them on the
	 * way.
	 */
	private MediaObject jsonTrack(JSONObject track)
	{
		MediaObject mo = new MediaObject();
		mo.setUpnpClass("object.item.audioItem.musicTrack");
		mo.setDevice(this);
		mo.addFlags(81952);
		for (int i=0; trackTable[i] != null; i+=2)
		{
			String key = trackTable[i];
			// optString gives "" for a missing key, so absent fields are skipped.
			String value = track.optString(key);
			if (value == null || value.equals(""))
			{
				continue;
			}
			
			if (key.equals("albumArtUrl"))
			{
				value = "https:"+value;
			}
			
			if (key.equals("durationMillis"))
			{
				// Read again as an int so ms2upnp receives a number rather than the string.
				int ms = track.optInt(key);
				value = UpnpUtil.ms2upnp(ms);
			}
			else if (key.equals("bitrate"))
			{
				// kilobits/s to bytes/s
				int bitrate = track.optInt(key);
				// One kilobit per second is 1000 bits, or 125 bytes, per second, so 320 becomes
				// "40000".
				value = Integer.toString(bitrate * 125);
			}
			
			mo.setMetaData(trackTable[i+1], value);
		}
		// The protocol is set to MPEG audio whatever the track fields contain.
		mo.setMetaData("res@protocolInfo", "http-get:*:audio/mpeg:*");
		Log.v(TAG, mo.toString());
		
		return mo;
	}

	/**
	 * Picks the table, child class and child id key from substrings of the URI. The token checks
	 * come first because "type=artist_token" also contains "type=artist". Any exception is
	 * swallowed and the items collected so far are returned.
	 */
	private MediaQueue requestQueue (String uri)
	{
		Node doc = null;

		Log.v(TAG, "lockerData_uri: " + uri );
		MediaQueue queue = new MediaQueue();
		try
		{
			doc = HttpUtil.downloadXmlNode (uri);
			if (doc != null)
			{
				if (uri.indexOf("type=aartist_token") >= 0)
				{
					requestQueue (doc, "type=aartist&token", "object.container", tokenTable, queue);
				}
				else if (uri.indexOf("type=artist_token") >= 0)
				{
					requestQueue (doc, "type=artist&token", "object.container", tokenTable, queue);
				}
				else if (uri.indexOf("type=album_token") >= 0)
				{
					requestQueue (doc, "type=album&token", "object.container", tokenTable, queue);
				}
				else if (uri.indexOf("type=rating_token") >= 0)
				{
					requestQueue (doc, "type=artist&rating_id", "object.container", ratingTable, queue);
				}
				else if (uri.indexOf("type=aartist") >= 0)
				{
					requestQueue (doc, "type=album&aartist_id", "object.container", artistTable, queue);
				}
				else if (uri.indexOf("type=artist") >= 0)
				{
					// For a rating-filtered artist list, an extra "All Tracks" container is added
					// and each artist leads to tracks filtered by both rating and artist.
					int pos = uri.indexOf("rating_id=");	
					if (pos >= 0)
					{
						// For example "...type=artist&rating_id=5" gives the constraint
						// "&rating_id=5", so the children use the key
						// "type=track&rating_id=5&artist_id".
						String constraint = "&" + uri.substring(pos);
						addMediaContainer("All Tracks", "&type=track"+constraint, queue);
						requestQueue (doc, "type=track"+constraint+"&artist_id", "object.container", artistTable, queue);
					}
					else
					{
						requestQueue (doc, "type=album&artist_id", "object.container", artistTable, queue);
					}
				}
				else if (uri.indexOf("type=genre") >= 0)
				{
					requestQueue (doc, "type=album&genre_id", "object.container", genreTable, queue);
				}
				else if (uri.indexOf("type=writer") >= 0)
				{
					requestQueue (doc, "type=album&writer_id", "object.container", writerTable, queue);
				}
				else if (uri.indexOf("type=album") >= 0)
				{
					String constraint = "type=track&album_id";	
					int pos = uri.indexOf("artist_id=");	
					if (pos >= 0)
					{
						// For example a URI ending in "artist_id=7" gives the key
						// "artist_id=7&type=track&album_id". The substring always runs to the end
						// of the URI.
						constraint = uri.substring(pos) + "&" + constraint;
            addMediaContainer("All Tracks", "&type=track&"+uri.substring(pos), queue);
					}
					requestQueue (doc, constraint, "object.container", albumTable, queue);
				}
				else if (uri.indexOf("type=playlist") >= 0)
				{
					requestQueue (doc, "type=track&playlist_id", "object.container", playlistTable, queue);
				}
				else if (uri.indexOf("type=track") >= 0)
				{
					requestQueue (doc, "", "object.item", trackTable, queue);
				}
			}
		}
		catch (Exception e)
		{
		}
		return queue;
	}

	/**
	 * Asks the service for a current stream URL for the item's id and stores it as "res". A login
	 * or cookie is fetched first if missing, and the call returns false when any step fails.
	 */
	public boolean refresh(MediaObject item, int strength)
	{
		boolean ok = false;
		Log.v(TAG, "refresh: " + item.getTitle());
		String songId = item.getId();
		if (mAuth == null)
		{
			if (!handshake()) 
			{
				mService.error_toast("Cannot log in");
				return ok;
			}
		}

		if (mXt == null)
		{
			if (!getXt())
			{
				mService.error_toast("Cannot get cookie");
				return ok;
			}
		}

		// For song id "abc" and mXt "xt=T" the request is ".../play?u=0&songid=abc&pt=e&xt=T".
		String reqUrl = String.format(PLAY_SONGID, songId) + "&" + mXt;
		String jsonString = restRequest0(reqUrl, HTTP_GET, null);
		
		String url = null;
		try
		{
			// Expects a JSON object with a "url" field; any parse failure leaves url null, so the
			// method returns false.
			JSONTokener jsonTokener = new JSONTokener(jsonString);
			JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
			url = jsonObject.getString("url");
		} catch (Exception e) {e.printStackTrace();}
		
		if (url != null && !url.equals(""))
		{
			Log.v(TAG, "refreshed: " + url);
			item.setMetaData("res", url);
			ok = true;
		}

		return ok;
	}
	
  /* converts the items of a downloaded xml document into
   * MediaObjects and adds them to a MediaQueue
   * @param doc is the downloaded xml
   * @param id_type is the key appended to the id of container objects
   * @param upnp_type is the upnp class that in general applies
   * @param table are the xml to local metadata pairs, terminated by null
   * @param queue is the MediaQueue to add the downloaded data to
   */
	private void requestQueue (Node doc, String id_type, String upnp_type, String table[],
			MediaQueue queue)
	{
		// Builds one object per "item" node and copies each child value named in the table,
		// skipping empty values.
		List<Node> itemList = UpnpUtil.getNodesByTagName (doc, "item");
		for (Node elem : itemList)
		{
			Log.v(TAG, "download item: " + elem.toString());
			MediaObject obj = new MediaObject();
			obj.setDevice(this);
			queue.add (obj);
			for (int j=0; table[j] != null; j+=2)
			{
				String value = UpnpUtil.getFirstItem(elem, table[j]);
				if (!value.equals(""))
				{
					obj.setMetaData(table[j+1], value);
				}
			}
			// Album art is built only when the table set none, an album id exists and hasArt is
			// neither "0" nor empty.
			if (obj.getAlbumArt().equals(""))
			{
				String albumId = obj.getMetaData(ALBUM_ID);
				String hasArt = obj.getMetaData(HAS_ART);
				if (!albumId.equals("") && 
						!hasArt.equals("0") && // 0=no art, 1=art
						!hasArt.equals(""))
				{
					obj.setAlbumArt(GOOGLEMUSIC_ART_URL+albumId+"?sid="+mSession+mPartnerToken);
				}
			}
			// A class set through the table is kept, and upnp_type is used only when none was set.
			if (obj.getUpnpClass().equals(""))
			{
				obj.setUpnpClass(upnp_type);
			}

			// A protocol info starting with "video" makes the item a movie and any other makes it
			// a music track. An empty value becomes audio/mpeg, wrapped as "http-get:*:mime:*",
			// and the millisecond duration is converted.
			if (upnp_type.startsWith("object.item"))
			{
				String protocolInfo = obj.getMetaData("res@protocolInfo");
				if (protocolInfo.startsWith("video"))
				{
					obj.setUpnpClass("object.item.videoItem.movie");
				}
				else
				{
					obj.setUpnpClass("object.item.audioItem.musicTrack");
				}
				obj.addFlags(160);
				if (protocolInfo.equals(""))
				{
					protocolInfo = "audio/mpeg";
				}
				obj.setMetaData("res@protocolInfo", "http-get:*:"+protocolInfo+":*");
				if (!obj.getMetaData("res@duration").equals(""))
				{
					obj.setMetaData("res@duration", 
							UpnpUtil.ms2upnp(obj.getMetaData("res@duration")));
				}
				obj.completeObjectInfo();
				Log.v(TAG, obj.toString());
			}
			else
			{
				// Containers get a browse URI. For id_type "type=album&genre_id" and id "12" the
				// result is "<dataUri>sid=S<token>&output=xml&type=album&genre_id=12".
				Log.v(TAG, "unencoded: " + obj.getId());
				String id = obj.getId();
				id = UpnpUtil.urlencode(id);
				id = String.format("%ssid=%s%s%s&%s=%s",
				     mDataUri,
				     mSession, mPartnerToken, mXmlOutput,
				     id_type, id);
				obj.setId(id);
				Log.v(TAG, "encoded:   " + obj.getId());
			}
		}
	}

  /**
   * Opens the login dialog prefilled from preferences. Saving stores both values and clears
   * session, token and cookie, so the next request logs in with the new account.
   */
  public void editLogin()
  {
  	mService.getActivity().authEdit(
  			R.string.login,
  			R.string.id,
  			mPrefs.getString(mPrefix+"id", ""),
  			R.string.pw,
  			mPrefs.getString(mPrefix+"pw", ""),
  			new Silanoid.AuthCallback()
  	{
  		public void run()
  		{
  			SharedPreferences.Editor editor = mPrefs.edit();
  			editor.putString(mPrefix+"id", mIdValue);
  			editor.putString(mPrefix+"pw", mPwValue);
  			editor.commit();
  			mSession = null;
  			mAuth = null;
  			mXt = null;
  		}
  	});
  }

  /**
   * Ensures a token and cookie, appends the cookie query and delegates. It returns null, unlike
   * restRequest0's "", when either step fails.
   */
  String restRequest(String reqUrl, int type, FormBuilder form,
			String... args) //key/value pairs
  {
  	String response = null;
  	if (mAuth == null)
		{
			if (!handshake())
			{
				mService.error_toast("Cannot log in");
				return response;
			}
		}
		
		if (mXt == null)
  	{
			if (! getXt())
			{
				mService.error_toast("Cannot get cookie");
				return response;
			}
		}
  	// The appended text begins with "?", so reqUrl must not already carry a query.
  	reqUrl += String.format(COOKIE_FORMAT, mXt);
  	return restRequest0(reqUrl, type, form, args);
  }
  
  /**
   * Performs one HTTP exchange and returns the body, or "" on any failure. Optional args are
   * key/value pairs, URL-encoded, sorted by key through the TreeMap and joined for the POST log
   * line.
   */
  String restRequest0(String reqUrl, int type, FormBuilder form,
	String... args) //key/value pairs
	{
		HttpURLConnection connection = null;
		String ret = "";
		URL url;
		
		int i;
		// ordered map of url-encoded key/value arguments
		TreeMap<String,String> argMap = new TreeMap<String,String>();
		// args must hold an even count; an odd count indexes past the end.
		for(i=0; i<args.length; i+=2)
		{
			String arg = UpnpUtil.urlencode(args[i+1]);
			argMap.put(args[i], arg);
		}

		String params = "";
		boolean qmark = true;
		for(Map.Entry<String,String> entry : argMap.entrySet())
		{
			params += ((qmark ? "" : "&") + entry.getKey()+
				"="+entry.getValue());
			qmark = false;
		}
		
		try
		{
			Log.v(TAG, "requestUrl: " + reqUrl + (type == HTTP_GET ? " - GET " : (" - POST " + params)));
			url = new URL(reqUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setUseCaches(false);
			connection.setDoInput (true);
			connection.setDoOutput (type == HTTP_POST);
			// The header is sent whenever a token exists, so the login request itself goes without
			// it.
			if (mAuth != null)
			{
				Log.v(TAG, "Authorization set");
				connection.setRequestProperty (GOOGLE_LOGIN_AUTH_KEY, 
						String.format(GOOGLE_LOGIN_AUTH_VALUE, mAuth));
			}
			else
			{
			  Log.v(TAG, "No Authorization");
			}

			if (type == HTTP_POST)
			{
	      // A null form becomes an empty body for the length count.
	      byte []contentBytes = form != null ? form.getBytes() : new byte[0];
	      Log.v(TAG, "content: " + contentBytes.length + " bytes");
	      
				/*
				 * submit POST parameters
				 */
				connection.setRequestMethod ("POST");
				connection.setRequestProperty ("Content-Type", form.getContentType());
      	connection.setRequestProperty ("Content-Length", "" + 
      			Integer.toString(contentBytes.length));
      	DataOutputStream wr = new DataOutputStream (connection.getOutputStream());
      	wr.write(contentBytes);
      	wr.flush();
      	wr.close();
			}
			else // HTTP_GET
			{
				connection.setRequestMethod ("GET");
			}
			/*
			 * read the response
			 */
			Log.v(TAG, "response: " + connection.getResponseCode () + ": " + connection.getResponseMessage ());
			ByteArrayOutputStream bos = new ByteArrayOutputStream ();
			InputStream is = connection.getInputStream();
			BufferedInputStream bis = new BufferedInputStream (is, 8192);
			byte []buf = new byte[1024];
			// Copies the body in chunks until read returns -1 at end of stream.
			while ((i = bis.read (buf)) != -1)
			{
				bos.write (buf, 0, i);
			}
			bis.close ();
			bos.close ();
	    
			// Bytes are decoded with the platform default charset.
			ret = new String (bos.toByteArray());
			bis.close ();
			// Every successful response is checked for the cookie, but extractXt keeps only the
			// first one captured.
			extractXt(connection);
		}
		catch (Throwable err)
		{
			Log.e(TAG, err.getMessage(), err);
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
		Log.v(TAG, "return value: " + ret.length() + " chars");
		return ret;
	}
  
  /**
   * Does nothing once a token exists, and fails without network access when either credential is
   * empty. Otherwise it posts the login form and takes the token from the "Auth=" line of the
   * reply.
   */
  private boolean handshake()
  {
  	if (mAuth == null)
  	{
			String email = mPrefs.getString(mPrefix+"id", "");
			String password = mPrefs.getString(mPrefix+"pw", "");
			if (email.equals("") || password.equals(""))
			{
				return false;
			}
			
	  	FormBuilder form = new FormBuilder();
	  	try
	  	{
				form.addField("accountType", "GOOGLE");
				form.addField("Email", email);
				form.addField("Passwd", password);
				form.addField("service", "sj");
				form.close();
			} catch (IOException e) {e.printStackTrace();}
			String res = restRequest0(GOOGLE_AUTH_URL, HTTP_POST, form);
  		Log.v(TAG, "res: " + res.length() + " chars");
  		Matcher m = mAuthPattern.matcher(res);
  		if (m.find())
  		{
  			Log.v(TAG, "Auth received");
  			mAuth = m.group(1);
  		}
  		else
  		{
  			return false;
  		}
  	}
  	return true;
  }
	
  /**
   * Posts an empty form to the listen page only so restRequest0's extractXt can capture the
   * cookie; success is judged by mXt afterwards.
   */
  private boolean getXt()
  {
  	if (mXt == null)
  	{
			FormBuilder form = null;
  	  try {form = FormBuilder.getEmpty();}
  		catch (IOException e) {e.printStackTrace();}
  		restRequest0(LISTEN, HTTP_POST, form);
  	}
  	
  	return (mXt != null);
  }

  /**
   * extract the xt cookie
   * "xt=...;Path=/music;Secure;HttpOnly"
   * 
   * @return success
   */
  private boolean extractXt(HttpURLConnection connection)
  {
  	// Keeps the text from "xt=" to the next ";", so "xt=ABC;Path=/music" becomes "xt=ABC". With no
  	// ";" the rest of the header is kept.
  	if (mXt == null)
  	{
  		String cookies = connection.getHeaderField("Set-Cookie");
			Log.v(TAG, "cookies: " + cookies);
			if (cookies == null || cookies.equals(""))
			{
				return false;
			}
			int start = cookies.indexOf("xt=");
			if (start < 0)
			{
				return false;
			}
			int end = cookies.indexOf(";", start);
			mXt = end < 0 ? cookies.substring(start) : cookies.substring(start, end);
  	}
  	return true;
  }
  
	public boolean hasAction(String action) {return false;}
	public long getProperties() {return 0;}
	public MediaQueue requestPlaylist() {return null;}
	public long updateId(){return -1;}

	public boolean isSearchable(MediaObject mo) {return false;}
	public void search(MediaObject mo) {}
	public void syncUdnPrefs() {}
	
	/**
	 * Root container entry: a title resource id, an endpoint used as the child id, and whether it
	 * shows without extended mode.
	 */
	private static class UriT
	{
		int title;
		String pattern;
		boolean basic;
		
		UriT (int t, String p, boolean b)
		{
			title = t;
			pattern = p;
			basic = b;
		}
	}
}
