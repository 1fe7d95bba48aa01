/*
 * Exposes a cloud drive's music as a browsable media server. browse() is the entry point. The root
 * entry made by create() has an empty id, which triggers sign-in or a token request followed by a
 * listing of the special music folder. Any other id lists that item's children. Listings run on a
 * worker thread, turn the JSON items into MediaObjects and hand them to the service through
 * setServerList(). Download links are stamped with their fetch time so refresh() can request them
 * again once they may have expired.
 */
package cx.hoohol.silanoid.server;

import android.content.Intent;
import android.net.Uri;

import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.silanoid.MediaType;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneDriveServer extends AbsCloudServer {
	
	public static final String UDN = "UDN_ONEDRIVE_MEDIA_SERVER";
	private static final String TAG = "OneDriveServer";
	
	private static final String LOGIN_ROOT = "https://login.live.com/oauth20_authorize.srf";
	private static final String TOKEN_ROOT = "https://login.live.com/oauth20_token.srf";
	private static final String LOGOUT_ROOT = "https://login.live.com/oauth20_logout.srf";
    private static final String HOME_ROOT = "https://api.onedrive.com/v1.0/";
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String SECRET = "YOUR_CLIENT_SECRET";
	private static final String REDIRECT_URI = "https://login.live.com/oauth20_desktop.srf";
	private static final String SCOPE = "wl.offline_access onedrive.readonly";
	private static final String TOS_URL = "http://windows.microsoft.com/en-us/windows-live/microsoft-services-agreement";
    /**
     * Age after which refresh() treats a stored download link as stale and fetches a new one, here
     * 1,800,000 ms.
     */
    private static final long LINK_LIFE_TIME = 30*60*1000; // ms (30min)
	public static final String ENABLED = "onedrive_server_enabled";

	
	/**
	 * Builds the root entry for the device list; its empty id is what browse() takes as the signal
	 * to sign in or list the top level.
	 */
	public static MediaObject create(SilService app) {
		MediaObject mo = new MediaObject();
		OneDriveServer server = new OneDriveServer(app);	
		server.mUDN = UDN;
		server.mFriendlyName = app.getString(R.string.onedrive_server);
		mo.setDevice(server);
		mo.setTitle(server.mFriendlyName);
		mo.setId("");
		mo.setAlbumArt("@" + R.drawable.ic_albumart_onedrive);
		mo.setUpnpClass("object.device.mediaServer");
		return mo;
	}
	
	/**
	 * The preference prefix is assigned before initialize() runs, and the endpoints, credentials
	 * and link lifetime are copied into the base-class fields afterwards.
	 */
	OneDriveServer(SilService service) {
		super(service);
		mPrefPrefix = "onedrive_";
		initialize();

		mTokenRoot = TOKEN_ROOT;
		mHomeRoot = HOME_ROOT;
		mClientId = CLIENT_ID;
		mClientSecret = SECRET;
		mRedirectUri = REDIRECT_URI;
		mTosUrl = TOS_URL;
		mLinkLifeTime = LINK_LIFE_TIME;
	}
	
	@Override
	public void browse(MediaObject mo, final Boolean save) {
		String uri = mo.getId();
		Log.v (TAG, "browse id: " + uri);
		// An empty id marks the root entry. With no stored authorization code the user is sent to
		// sign in and nothing is listed; otherwise the token is requested on this thread before
		// the listing thread starts.
		if (uri.equals("")) {
			String code = mPrefs.getString(mCodePref, "");
			if (code.equals("")) {
				signIn();
			} else {
				requestToken();
				topLevelBrowse(mo, save);
			}
		} else { // not login or populate or search
			levelBrowse(mo, uri, save);
		}
	}

	/**
	 * Returns a queue with one container for the drive's special music folder, taking its name and
	 * id from the response; on any failure it logs and returns an empty queue, so the caller shows
	 * an empty list.
	 */
	private MediaQueue topLevelBrowse() {	
		MediaQueue queue = new MediaQueue();
		try {		
			MediaObject obj = new MediaObject();
			String url = mHomeRoot + "drive/special/music" + "?";
			Object data = requestJsonGet(url);
			JSONObject jo = (JSONObject) data;
			obj.setTitle(jo.optString("name"));
			obj.setId(jo.optString("id"));
			obj.setUpnpClass("object.container");
			obj.setDevice(this);
			queue.add(obj);
		} catch (Exception e) {
			Log.e(TAG, "getting toplevel failed");
		}
		
		return queue;
	}
	
	/**
	 * Runs the top-level request off the calling thread, showing a progress dialog before and
	 * dismissing it after the result is handed to the service.
	 */
	private void topLevelBrowse(final MediaObject mo, final boolean addHistory) {
		new Thread(new Runnable() {
			public void run() {
				mService.showProgress("", mService.getString(R.string.loading1, mo.getTitle()));
				MediaQueue queue = topLevelBrowse();
				mService.setServerList(mo, queue, addHistory);
				mService.dismissProgress();
			}
		}).start();
	}
	
	/**
	 * Same worker-thread pattern as topLevelBrowse, but lists the children of the item whose id is
	 * uri.
	 */
	private void levelBrowse(final MediaObject mo, final String uri, final boolean addHistory) {
		new Thread(new Runnable() {
			public void run() {
				mService.showProgress("", mService.getString(R.string.loading1, mo.getTitle()));
				MediaQueue queue = requestQueue(uri);
				mService.setServerList(mo, queue, addHistory);
				mService.dismissProgress();
			}
		}).start();
	}
	
	/**
	 * Lists the children of one drive item. Folders become containers, entries with an audio facet
	 * become tracks with tag metadata, and other files are kept only when MediaType recognizes
	 * their path and name. An image whose name counts as album art is not listed but remembered;
	 * any other entry is skipped.
	 */
	private MediaQueue requestQueue(String id) {
		Log.v(TAG, "onedrive_id: " + id);
		MediaQueue queue = new MediaQueue();
		String cover = null;
		String cover_id = null;
		
		try {					
			String url = mHomeRoot + "drive/items/" + id + "/children" + "?" ;
		
			Object data = requestJsonGet(url);
			// A null response yields an empty queue, and no cover is applied since the loop never
			// ran.
			if (data == null)
				return queue;
			JSONObject jo = (JSONObject) data;
			JSONArray array = jo.optJSONArray("value");
			
			String res, title, mime_type;

			for (int i = 0; i < array.length(); i++) {
				MediaObject mo = new MediaObject();
				jo = array.optJSONObject(i);

				
				mo.setId(jo.optString("id"));
				mo.setDevice(this);
				// Stamps the fetch time on each entry; refresh() compares it with mLinkLifeTime to
				// decide whether the download URL is still usable.
				mo.setMetaData("sil:timestamp", System.currentTimeMillis());
				
				title = jo.optString("name");
				if (jo.has("folder")) {
					mo.setUpnpClass("object.container");
					mo.setTitle(title);
				} else if (jo.has("audio")) {
					// jo now points to the audio facet, so fields of the item itself, such as the
					// download URL and the file facet, are read again from array.optJSONObject(i).
					jo = jo.optJSONObject("audio");	
					mo.setUpnpClass("object.item.audioItem.musicTrack");
					mo.setRes(array.optJSONObject(i).optString("@content.downloadUrl"));
					mo.setTitle(jo.optString("title"));
					mo.setAlbum(jo.optString("album"));
					mo.setArtist(jo.optString("artist"));
					mo.setMetaData("upnp:genre", jo.optString("genre"));
					mo.setMetaData("upnp:originalTrackNumber", jo.optString("track"));
					mo.setMetaData("dc:date", jo.optString("year"));								
					
					mime_type = array.optJSONObject(i).optJSONObject("file").optString("mimeType");
					// Drops parameters after the first semicolon, e.g. "audio/mpeg; x=y" becomes
					// "audio/mpeg"; semi > 0 leaves a string that starts with a semicolon
					// unchanged.
					int semi = mime_type.indexOf(";");
					if (semi > 0)
						mime_type = mime_type.substring(0, semi);
					mo.setMetaData("res@protocolInfo", "http-get:*:" + mime_type + ":*");
					int duration = jo.optInt("duration");
					mo.setMetaData("res@duration", UpnpUtil.ms2upnp(duration));
					// Multiplies by 125, e.g. 320 becomes 40000, which is kilobits per second
					// expressed as bytes per second.
					mo.setMetaData("res@bitrate", String.valueOf(jo.optInt("bitrate") * 125) );	
					
					mo.addFlags(401440);
	            } else if (jo.has("image") && MediaType.isAlbumArtName(title)){
					cover = jo.optString("@content.downloadUrl");
					cover_id = jo.optString("id");
					continue;
				} else if (jo.has("file"))  {
					JSONObject parent = jo.optJSONObject("parentReference");
	            	// The decoded parent path plus the name lets MediaType classify the file; a
	            	// null result drops the entry.
	            	String path = UpnpUtil.urldecode(parent.optString("path"));
	            	MediaObject media_obj = MediaType.getMediaObject(path + "/" + title);
	            	if (media_obj == null) {
	            		continue;
	            	}				
					String protocol = media_obj.getMetaData("res@protocolInfo");

					mo.add(media_obj);

					res = jo.optString("@content.downloadUrl");
					mo.setRes(res);
					mo.setMetaData("res@protocolInfo", protocol);
					mo.addFlags(401440);
	            } else
	            	continue;
				queue.add(mo);
			}
		} catch (Exception e) {
			// An exception mid-loop keeps the entries already added, and a cover seen before it is
			// still applied below.
			Log.e(TAG, "reading folder failed", e);
		}	
		// Applied after the loop so the cover reaches every entry, including folders and entries
		// listed before the image; the cover id is stored so refresh() can fetch a fresh link for
		// it.
		if (cover != null) {
			for (MediaObject mo : queue) {
				mo.setAlbumArt(cover);
				mo.setMetaData("upnp:albumArtURI@sil:contentID", cover_id);	
			}
		}
		
		return queue;
	}
	
	/**
	 * Reuses an item's stored link when tries is below 2 and the link is younger than
	 * mLinkLifeTime, e.g. fetched 10 minutes earlier on a first try returns true at once.
	 * Otherwise it re-reads the item for a new download URL and timestamp, plus a new cover link
	 * when a cover id was stored. Containers, null responses and any exception return false.
	 */
	@Override
	public boolean refresh(final MediaObject mo, final int tries) {
        boolean ret = false;
		Log.v(TAG, "refresh: " + mo.getTitle());
		if (mo.isItem()) {
            if ( (tries < 2) 
            		&& (System.currentTimeMillis() < 
            				mo.getLongMetaData("sil:timestamp") + mLinkLifeTime)) {
			    Log.v(TAG, "sil time: " + mo.getLongMetaData("sil:timestamp"));
				return true;
			}
			
			try {
				Log.v(TAG, "refresh " + mo.getTitle());
				String url = mHomeRoot + "drive/items/" + mo.getId() + "?" ;
			
				Object data = requestJsonGet(url);
				if (data != null) {
					JSONObject jo = (JSONObject) data;
					mo.setRes(jo.optString("@content.downloadUrl"));
					mo.setMetaData("sil:timestamp", System.currentTimeMillis());

					String cover_id = mo.getMetaData("upnp:albumArtURI@sil:contentID");
					// An empty cover id means no album art image was found when the folder was
					// listed.
					if (!cover_id.equals("")) {
						url = mHomeRoot + "drive/items/" + cover_id + "?" ;
					
						data = requestJsonGet(url);
						if (data != null) {
							jo = (JSONObject) data;
							mo.setAlbumArt(jo.optString("@content.downloadUrl"));
						}
					}
					
					ret = true;
				}
			} catch (Exception e) {

			}
		}
		return ret;
	}
	
	/**
	 * Builds an authorization request that asks for a code (response_type=code) with the scopes in
	 * SCOPE, then passes it to the base class's signIn(String).
	 */
	@Override
	void signIn() {
		String loginRoot = LOGIN_ROOT
				+ "?client_id=" + mClientId
				+ "&scope=" + SCOPE
				+ "&response_type=code"
				+ "&redirect_uri=" + mRedirectUri;
		signIn(loginRoot);
	}

	/**
	 * Stored tokens are cleared first; then the logout page opens in the Auth20Login activity,
	 * which receives the redirect URI and the name of the code preference as extras.
	 */
	@Override
	void signOut() {
		clearTokens();
		String logoutRoot = LOGOUT_ROOT + "?client_id=" + mClientId
				+ "&redirect_uri=" + mRedirectUri;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(logoutRoot));
		intent.setClassName(mService,
				"cx.hoohol.silanoid.server.Auth20Login");
		intent.putExtra("cx.hoohol.silanoid.EXTRA_REDIRECT_URI", mRedirectUri);
		intent.putExtra("cx.hoohol.silanoid.EXTRA_EXTRA_CODE_PREF", mCodePref);
		mService.getActivity().startActivity(intent);

	}
	
	/**
	 * This server offers no playlist and returns null.
	 */
	@Override
	public MediaQueue requestPlaylist() {
		return null;
	}
	
}
