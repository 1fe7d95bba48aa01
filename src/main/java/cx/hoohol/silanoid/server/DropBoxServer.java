/*
 * Presents a Dropbox account as a media server. create builds the root device entry with an empty
 * id. browse on that root either starts OAuth sign-in, when no authorization code is stored, or
 * requests a token and lists the folder on a background thread. requestQueue turns a list_folder
 * response into containers and playable items whose download URLs carry the current bearer token,
 * and refresh rebuilds those URLs once they are older than mLinkLifeTime.
 */
package cx.hoohol.silanoid.server;

import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.silanoid.MediaType;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Log;
import cx.hoohol.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class DropBoxServer extends AbsCloudServer {
	public static final String UDN = "UDN_DROPBOX_MEDIA_SERVER";
	private static final String TOKEN_ROOT = "https://www.dropbox.com/1/oauth2/token";
	private static final String HOME_ROOT = "https://api.dropboxapi.com/2/";
	private static final String CONTENT_ROOT = "https://content.dropboxapi.com/2/";
	private static final String LOGIN_ROOT = "https://www.dropbox.com/1/oauth2/authorize";

	// App (client) registration.
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String SECRET = "YOUR_CLIENT_SECRET";
	private static final String REDIRECT_URI = "https://login.dropbox.com/oauth20_desktop.srf";
	private static final String TOS_URL = "https://www.dropbox.com/privacy";

	public static final String ENABLED = "dropbox_server_enabled";

	/**
	 * 30 * 60 * 1000 = 1,800,000 ms. refresh reuses a download URL younger than this without
	 * contacting Dropbox.
	 */
	private static final long LINK_LIFE_TIME = 30 * 60 * 1000;

	private static final String TAG = "DropBoxServer";

	DropBoxServer(SilService service) {
		super(service);
		// The prefix is assigned before initialize(), so anything initialize derives from
		// mPrefPrefix sees the Dropbox value.
		mPrefPrefix = "dropbox_";
		initialize();

		mTokenRoot = TOKEN_ROOT;
		mHomeRoot = HOME_ROOT;
		mClientId = CLIENT_ID;
		mClientSecret = SECRET;
		mRedirectUri = REDIRECT_URI;
		mTosUrl = TOS_URL;
		mLinkLifeTime = LINK_LIFE_TIME;
	}

	/**
	 * The empty id marks this entry as the account root, which is the case browse checks for.
	 */
	public static MediaObject create(SilService app) {
		MediaObject mo = new MediaObject();
		DropBoxServer server = new DropBoxServer(app);
		server.mUDN = UDN;
		server.mFriendlyName = app.getString(R.string.dropbox_server);
		mo.setDevice(server);
		mo.setTitle(server.mFriendlyName);
		mo.setId("");
		mo.setAlbumArt("@" + R.drawable.dropbox);
		mo.setUpnpClass("object.device.mediaServer");
		return mo;
	}

	@Override
	public void browse(final MediaObject mo, Boolean level) {
		final String uri = mo.getId();
		Log.v(TAG, "browse id: " + uri);
		if (uri.equals("")) {
			String code = mPrefs.getString(mCodePref, "");
			if (code.equals("")) {
				signIn();
			} else {
				// The token is requested before the root is browsed.
				requestToken();
				levelBrowse(mo, uri, level);
			}
		} else {
			levelBrowse(mo, uri, level);
		}
	}

	/**
	 * Runs the network listing off the caller's thread. The progress dialog is shown before the
	 * request and dismissed after setServerList, and level is passed through unchanged.
	 */
	private void levelBrowse(final MediaObject mo, final String uri,
			final boolean level) {
		new Thread(new Runnable() {
			public void run() {
				mService.showProgress("", mService
						.getString(R.string.loading1, mo.getTitle()));
				MediaQueue childList = requestQueue(uri);
				mService.setServerList(mo, childList, level);
				mService.dismissProgress();
			}
		}).start();
	}

	/**
	 * Posts the id as the list_folder path, with the empty root id sent as "". A null response
	 * gives an empty queue, and any exception ends the loop but keeps the entries already added.
	 */
	private MediaQueue requestQueue(String id) {
		Log.v(TAG, "dropbox_id: " + id);
		JSONObject jo;
		MediaQueue mq = new MediaQueue();
		String albumArt = null;
		String albumArtId = null;
		try {
			JSONObject jpost = new JSONObject();
			jpost.putOpt("path", id);
			jpost.putOpt("recursive", false);
			jpost.putOpt("include_media_info", true);
			jpost.putOpt("include_deleted", false);
			jo = (JSONObject) requestJsonPost(mHomeRoot + "files/list_folder",
					jpost.toString());
			if (jo == null)
				return mq;
			JSONArray ja = jo.optJSONArray("entries");
			for (int i = 0; i < ja.length(); i++) {
				MediaObject next = new MediaObject();
				JSONObject jc = ja.optJSONObject(i);
				Log.v(TAG, "child: " + jc);
				String path_lower = jc.optString("path_lower");
				next.setId(path_lower);
				next.setDevice(this);
				// The timestamp is when this entry's download URL was made, and refresh compares
				// it with mLinkLifeTime.
				next.setMetaData("sil:timestamp", System.currentTimeMillis());
				String entType = jc.optString(".tag");
				String name = jc.optString("name");
				if (entType.equals("folder")) {
					next.setUpnpClass("object.container");
					next.setTitle(name);
				} else if (entType.equals("file")) {
					// The path is lowercased, so its last segment is swapped for the name as
					// returned. For example, "/music/song.mp3" with name "Song.MP3" is looked up
					// with "Song.MP3" as its last segment.
					String a[] = path_lower.split("/");
					a[a.length - 1] = name;
					path_lower = Util.join("/", a);
					// Get the media type to see if it's supported.
					MediaObject meta = MediaType.getMediaObject(path_lower);
					// Files that MediaType does not recognise are dropped from the listing.
					if (meta == null)
						continue;
					String protocolInfo = meta.getMetaData("res@protocolInfo");
					next.add(meta);
					// Items switch from the path to the Dropbox file id, which both the download
					// URL and a later refresh use.
					String pcsId = jc.optString("id");
					next.setId(pcsId);
					next.setRes(getDownloadUri(pcsId));
					next.setMetaData("res@protocolInfo", protocolInfo);
					next.addFlags(401440);
					// A cover image is not listed as an item. Its URL and id are kept for the
					// whole folder, and if several match, the last one wins.
					if (next.isImage() && MediaType.isAlbumArtName(name)) {
						albumArt = next.getRes();
						albumArtId = next.getId();
						continue;
					}
				}
				mq.add(next);
			}
		} catch (Exception e) {
		}
		// The cover is applied to every entry in the queue, folders included.
		if (albumArt != null) {
			for (MediaObject next : mq) {
				next.setAlbumArt(albumArt);
				next.setMetaData("upnp:albumArtURI@sil:contentID", albumArtId);
			}
		}
		return mq;
	}

	@Override
	public boolean refresh(MediaObject mo, int retry) {
		Log.v(TAG, "refresh: " + mo.getTitle());
		if (!mo.isItem())
			return false;
		// With retry below 2 and a URL younger than the life time, the link is kept. For example,
		// an entry stamped at t=0 and refreshed at t=20 min returns true at once, while at t=31
		// min or with retry 2 a new token is requested and the URL rebuilt.
		if ((retry < 2)
				&& (System.currentTimeMillis() < mo
						.getLongMetaData("sil:timestamp") + mLinkLifeTime)) {
			Log.v(TAG, "sil time: " + mo.getLongMetaData("sil:timestamp"));
			return true;
		}
		try {
			requestToken();
			mo.setRes(getDownloadUri(mo.getId()));
			mo.setMetaData("sil:timestamp", System.currentTimeMillis());
			String albumArtId = mo
					.getMetaData("upnp:albumArtURI@sil:contentID");
			// An empty id means the listing found no cover for this item, so there is no album-art
			// URL to rebuild.
			if (!albumArtId.equals(""))
				mo.setAlbumArt(getDownloadUri(albumArtId));
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	
	@Override
	public MediaQueue requestPlaylist() {
		return null;
	}

	@Override
	void signIn() {
		String url = LOGIN_ROOT + "?client_id=" + mClientId
		// @formatter:off
				+ "&response_type=code"
				+ "&state=somebullshit"
				+ "&require_role=personal"
				+ "&disable_signup=" + "false"
				+ "&redirect_uri=" + mRedirectUri;
				// @formatter:on
		signIn(url);
	}

	@Override
	void signOut() {
		signIn();
	}

	/**
	 * Token and path go into URL-encoded query parameters, so the result is a single GET URL.
	 * Because it embeds mAccessToken, refresh requests a token before rebuilding it.
	 */
	private String getDownloadUri(String id) {
		return CONTENT_ROOT + "files/download" + "?authorization="
				+ UpnpUtil.urlencode("Bearer " + mAccessToken)
				+ "&arg=" + UpnpUtil.urlencode("{\"path\":\"" + id + "\"}");
	}
}
