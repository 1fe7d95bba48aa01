/*
 * Publishes the device's media store and file system as a browsable media server, and serves local
 * files, relayed streams, captured audio and generated playlists to renderers over an embedded
 * HTTP server. browse() dispatches on an entry's id and UPnP class. Menus, directories and
 * playlist files are built at once; media store listings fill a QueryArg that levelBrowse runs on
 * a worker thread through requestQueue, which maps cursor columns to metadata keys using the
 * paired column tables. adaptRemoteUri starts the HTTP servers on demand and rewrites file,
 * capture and flagged URIs into local http URLs, recording published names, short names and DLNA
 * headers in concurrent maps. httpRequestReceived reads those maps to decide what each request may
 * fetch and with which headers.
 */
package cx.hoohol.silanoid.server;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Artists;
import android.provider.MediaStore.Audio.Genres;
import android.provider.MediaStore.Audio.Playlists;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;
import android.view.ContextMenu;

import cx.hoohol.silanoid.AndrDeviceIfc;
import cx.hoohol.silanoid.AndrMediaObject;
import cx.hoohol.silanoid.IcySplitter;
import cx.hoohol.silanoid.MediaBrowser;
import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.silanoid.MediaType;
import cx.hoohol.silanoid.NaiveProxy;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.silanoid.playlist.DidlPlaylist;
import cx.hoohol.silanoid.playlist.M3uPlaylist;
import cx.hoohol.silanoid.playlist.PlsPlaylist;
import cx.hoohol.silanoid.playlist.XspfPlaylist;
import cx.hoohol.silanoid.renderer.RendererIfc;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.CursorJoiner;
import cx.hoohol.util.Log;
import cx.hoohol.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.cybergarage.http.HTTPRequest;
import org.cybergarage.http.HTTPResponse;
import org.cybergarage.http.HTTPServer;
import org.cybergarage.http.HTTPServerList;
import org.cybergarage.http.HTTPStatus;
import org.cybergarage.xml.Node;

/**
 * One instance is both the browsable device and the request listener of its own HTTP servers, so
 * the URIs it rewrites while browsing and the requests it later answers share the same maps.
 */
public class LocalMediaServer implements ServerIfc, AndrDeviceIfc, HTTPServer.RequestListener {
	public static final String SERVER_PORT = "8080";
	public static final String UDN = "UDN_LOCAL_MEDIA_SERVER";
	public static final String ENABLED = "local_server_enabled";
	/**
	 * Prefix both of a resource value that asks for the capture stream and of the request path
	 * that serves it; adaptRemoteUri turns the former into an http URL whose path is just this
	 * prefix, encoded.
	 */
	public static final String CAPTURE = "/capture#";

	/**
	 * Suffixes that adaptRemoteUri appends after the DLNA.ORG_PN entry of a protocolInfo:
	 * DLNA_PROPS first, then the image flags when the MIME field starts with "imag" and the
	 * audio/video flags otherwise.
	 */
	public static final String DLNA_FLAGS_I = ";DLNA.ORG_FLAGS=00D00000000000000000000000000000";
	public static final String DLNA_FLAGS_AV = ";DLNA.ORG_FLAGS=01500000000000000000000000000000";
	public static final String DLNA_PROPS = ";DLNA.ORG_OP=01;DLNA.ORG_CI=0";
	/**
	 * Response header names. contentFeatures carries the PN-plus-flags string built in
	 * adaptRemoteUri, transferMode is set to Streaming or Interactive per request, and
	 * realTimeInfo gets a fixed value.
	 */
	public static final String DLNA_CONTENT_FEATURES = "contentFeatures.dlna.org";
	public static final String DLNA_TRANSFER_MODE = "transferMode.dlna.org";
	public static final String DLNA_REALTIME_INFO = "realTimeInfo.dlna.org";

	private static final String TAG = "LocalMediaServer";
	/**
	 * Container ids of the menu levels. browse() matches most of them as ids; the "ABC" and
	 * "SEARCH" suffixed forms in audioLevelUri are stripped back to these before dispatch.
	 */
	private static final String O_C_AUDIO = "object.container.audio";
	private static final String O_C_IMAGE = "object.container.image";
	private static final String O_C_VIDEO = "object.container.video";
	private static final String O_C_AUDIO_ALBUM = "object.container.audio.album";
	private static final String O_C_IMAGE_ALBUM = "object.container.image.album";
	private static final String O_C_AUDIO_GENRE = "object.container.audio.genre";
	private static final String O_C_AUDIO_GENRE_ALBUM = "object.container.audio.genre.album";
	private static final String O_C_AUDIO_PERSON = "object.container.audio.person";
	private static final String O_C_AUDIO_COMPOSER = "object.container.audio.composer";
	/**
	 * Class given to each row of the album artist listing; browse() matches it as a class, with
	 * the artist name as the entry's id.
	 */
	private static final String O_C_PERSON_ALBUM = "object.container.person.album";
	/**
	 * Class given to each composer row, whose id is the composer name itself.
	 */
	private static final String O_C_PERSON_COMPOSER = "object.container.person.composer";
	private static final String O_C_AUDIO_ALBUM_PERSON = "object.container.audio.album.person";
	private static final String O_C_AUDIO_TRACK = "object.container.audio.track";
	private static final String O_C_AUDIO_MEDIA = "object.container.audio.media";
	private static final String O_C_AUDIO_PLAYLIST = "object.container.audio.playlist";
	private static final String O_C_IMAGE_IMAGES = "object.container.image.images";
	private static final String OC = "object.container";
	private static final String O_C_SEARCH = "object.container.search";

	/**
	 * Private metadata keys: SEARCH holds a typed search term or a "^X" letter prefix, SELECTION
	 * carries an extra SQL condition from a parent entry to its children, and ALBUM_ID keeps a
	 * track's album id so requestQueue can look up its art.
	 */
	private static final String SEARCH = "sil:search";
	private static final String SELECTION = "sil:selection";
	private static final String ALBUM_ID = "sil:albumId";

	/**
	 * 27 characters; constructAbc makes one entry per character, and searchConstraint treats the
	 * trailing "#" as everything not starting with one of the 26 letters before it.
	 */
	private static final String ABC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";

	/**
	 * Request path prefix for the current playlist, rendered in the format chosen by the path's
	 * extension; such requests skip the publication check.
	 */
	public static final String DUMMY_PL = "/dummy.pl";
	/**
	 * Resource of the getAgentFinder item; a request for it reports the requesting player's
	 * User-Agent.
	 */
	private static final String DUMMY_MP3 = "/dummy.mp3";
	/**
	 * Path prefixes inside local URLs: GAPLESS routes a request through the shared splitter, RELAY
	 * through a fresh splitter, and ID_SCHEME marks a short name that getLongFilename expands.
	 */
	private static final String GAPLESS = "/gapless#";
	private static final String RELAY = "/relay#";
	private static final String FILE_SCHEME = "file://";
	private static final String ID_SCHEME = "id://";

	/**
	 * Response header that carries the resource duration in milliseconds for DLNA resources.
	 */
	public static final String MEDIA_INFO_SEC = "MediaInfo.sec";

	/**
	 * Root menu. Both directory entries get their id replaced in topLevelBrowse: the external
	 * storage path, or "/" for root; the storage entry is left out when storage is not mounted.
	 */
	private static final UriT topLevelUri[] = {
		new UriT(R.string.audio, O_C_AUDIO),
		new UriT(R.string.image, O_C_IMAGE),
		new UriT(R.string.video, O_C_VIDEO),
		new UriT(R.string.external_storage, "object.container.directory"),
		new UriT(R.string.root, "object.container.directory"),
	};
	/**
	 * Audio menu: "ABC" entries go to constructAbc, "SEARCH" entries get the search class and open
	 * a prompt when browsed.
	 */
	private static final UriT audioLevelUri[] = {
		new UriT(R.string.albums, O_C_AUDIO_ALBUM),
		new UriT(R.string.aartists, O_C_AUDIO_ALBUM_PERSON),
		new UriT(R.string.artists, O_C_AUDIO_PERSON),
		new UriT(R.string.composers, O_C_AUDIO_COMPOSER),
		new UriT(R.string.genres, O_C_AUDIO_GENRE),
		new UriT(R.string.all_tracks, O_C_AUDIO_TRACK),
		new UriT(R.string.playlists, O_C_AUDIO_PLAYLIST),
		/** ABC list */
		new UriT(R.string.abc_albums, O_C_AUDIO_ALBUM + "ABC"),
		new UriT(R.string.abc_aartists, O_C_AUDIO_ALBUM_PERSON + "ABC"),
		new UriT(R.string.abc_artists, O_C_AUDIO_PERSON + "ABC"),
		new UriT(R.string.abc_composers, O_C_AUDIO_COMPOSER + "ABC"),
		/** Search top level */
		new UriT(R.string.albums_s, O_C_AUDIO_ALBUM + "SEARCH"),
		new UriT(R.string.artists_s, O_C_AUDIO_PERSON + "SEARCH"),
		new UriT(R.string.titles_s, O_C_AUDIO_MEDIA + "SEARCH"),
	};
	private static final UriT imageLevelUri[] = {
		new UriT(R.string.all_images, O_C_IMAGE_IMAGES),
		new UriT(R.string.image_cover, O_C_IMAGE_ALBUM),
	};
	/**
	 * Each table lists pairs of media store column and metadata key. browse() takes the even
	 * entries as the query projection, and requestQueue stores cursor column i/2 under key i+1, so
	 * reordering a pair on one side only would put values under the wrong keys. "item@id" becomes
	 * the object's id.
	 */
	static final String audioAlbumTable[] = {
		Audio.Albums.ALBUM, "dc:title",
		Audio.Albums._ID, "item@id",
		Audio.Albums.ARTIST, "upnp:artist",
		Audio.Albums.ALBUM_ART, "upnp:albumArtURI",
	};
	/**
	 * Used with TrackCursor for the albums of a composer; the id comes from each track's album id,
	 * so one album appears once per matching track until distinct drops adjacent repeats.
	 */
	static final String audioCAlbumTable[] = {
		Audio.Albums.ALBUM, "dc:title",
		Audio.Media.ALBUM_ID, "item@id",
		Audio.Albums.ARTIST, "upnp:artist",
		Audio.Albums.ALBUM_ART, "upnp:albumArtURI",
	};
	static final String audioGenreArtistTable[] = {
		Artists.ARTIST, "dc:title",
		Audio.Media.ARTIST_ID, "item@id",
	};
	/**
	 * Artist name doubles as the id, so distinct filtering works on repeated names and the child
	 * browse matches albums by that name.
	 */
	static final String audioAlbumArtistTable[] = {
		Audio.Albums.ARTIST, "dc:title",
		Audio.Albums.ARTIST, "item@id",
	};
	static final String audioArtistTable[] = {
		Artists.ARTIST, "dc:title",
		Artists._ID, "item@id",
	};
	/**
	 * Composer name doubles as the id, as in the album artist table; browse() excludes empty names
	 * and sorts by composer so repeats sit next to each other.
	 */
	static final String audioComposerTable[] = {
		Audio.Media.COMPOSER, "dc:title",
		Audio.Media.COMPOSER, "item@id",
	};
	static final String audioGenreTable[] = {
		Genres.NAME, "dc:title",
		Genres._ID, "item@id",
	};
	static final String playlistTable[] = {
		Playlists.NAME, "dc:title",
		Playlists._ID, "item@id",
	};
	/**
	 * The last pair keeps the album id under ALBUM_ID; requestQueue uses it to fetch album art
	 * when a row has none.
	 */
	static final String audioTable[] = {
		MediaColumns.TITLE, "dc:title",
		MediaColumns.MIME_TYPE, "res@protocolInfo",
		MediaColumns._ID, "item@id",
		MediaColumns.DATA, "res",
		Audio.Media.ALBUM, "upnp:album",
		Audio.Media.ARTIST, "upnp:artist",
		Audio.Media.COMPOSER, "upnp:author",
		Audio.Media.DURATION, "res@duration",
		Audio.Media.TRACK, "upnp:originalTrackNumber",
		Audio.Media.YEAR, "dc:date",
		Audio.Media.ALBUM_ID, ALBUM_ID,
	};
	/**
	 * Same columns as audioTable except the last, which takes album art directly; that column only
	 * exists in the TrackCursor join with the albums table.
	 */
	static final String audioTableX[] = {
		MediaColumns.TITLE, "dc:title",
		MediaColumns.MIME_TYPE, "res@protocolInfo",
		MediaColumns._ID, "item@id",
		MediaColumns.DATA, "res",
		Audio.Media.ALBUM, "upnp:album",
		Audio.Media.ARTIST, "upnp:artist",
		Audio.Media.COMPOSER, "upnp:author",
		Audio.Media.DURATION, "res@duration",
		Audio.Media.TRACK, "upnp:originalTrackNumber",
		Audio.Media.YEAR, "dc:date",
		Audio.Albums.ALBUM_ART, "upnp:albumArtURI",
	};
	/**
	 * Columns that each search word is matched against in constructQuery.
	 */
	static final String audioSearchCriteria[] = {
		Audio.Media.TITLE,
		Audio.Media.ARTIST,
		Audio.Media.ALBUM,
		Audio.Media.COMPOSER,
	};
	/**
	 * Image buckets: bucket name as title, bucket id as the id that the photo album browse selects
	 * by.
	 */
	static final String imageAlbumTable[] = {
		Images.Media.BUCKET_DISPLAY_NAME, "dc:title",
		Images.Media.BUCKET_ID, "item@id",
	};
	static final String imageTable[] = {
		Images.Media.TITLE, "dc:title",
		MediaColumns.MIME_TYPE, "res@protocolInfo",
		MediaColumns._ID, "item@id",
		MediaColumns.DATA, "res",
		Images.Media.BUCKET_DISPLAY_NAME, "upnp:album",
		Images.Media.DESCRIPTION, "dc:description",
	};
	static final String videoTable[] = {
		Images.Media.TITLE, "dc:title",
		MediaColumns.MIME_TYPE, "res@protocolInfo",
		MediaColumns._ID, "item@id",
		MediaColumns.DATA, "res",
		Video.Media.ALBUM, "upnp:album",
		Video.Media.ARTIST, "upnp:artist",
		Video.Media.DURATION, "res@duration",
		Video.Media.RESOLUTION, "res@resolution",
		Video.Media.DESCRIPTION, "dc:description",
		Video.Media.CATEGORY, "upnp:genre",
	};

	/**
	 * Projections of single-purpose lookups: album art by album id, and the thumbnail path of an
	 * image.
	 */
	static final String albumArtProj[] = { Audio.Albums.ALBUM_ART, Audio.Albums._ID };
	static final String thumbnailProj[] = { Images.Thumbnails.DATA };
	// filled at runtime with the thumbnail data column
	static final String videoThumbnailProj[] = { "" };

	private Map<String,String> mAlbumArtCache;
	private ContentResolver mCR;

	private String mName;
	private String mUDN;
	private SilService mService;
	/**
	 * Splitter of the latest gapless request; setNextAVTransportURI forwards to it, and each new
	 * gapless request replaces it.
	 */
	private IcySplitter mSplitter = null;
	/**
	 * Null until setupHttp opens the servers and after release closes them; httpInitialized tests
	 * exactly this.
	 */
	private HTTPServerList mHttpServerList = null;
	/**
	 * DLNA response headers keyed by the request path as adaptRemoteUri builds it, without the
	 * leading slash; filled while rewriting URIs and read by httpRequestReceived.
	 */
	private Map<String,Map<String,String>> mDlnaHeaders;
	/**
	 * Short name (decimal hash) to the full path or URL it stands for.
	 */
	private Map<String,String> mShortUrls;
	/**
	 * Every path or URL handed out as a local URL; published() answers any other request with 400.
	 */
	private Map<String,Boolean> mPublishedFiles;
	private SharedPreferences mPrefs;

	/**
	 * Sets up the maps only; the HTTP servers start on the first setupHttp, and the UDN and name
	 * are written later by create.
	 */
	public LocalMediaServer(SilService service) {
		mService = service;
		mCR = service.getContentResolver();
		mAlbumArtCache = new HashMap<String,String>();
		mHttpServerList = null;
		mDlnaHeaders = new ConcurrentHashMap<String,Map<String,String>>();
		mShortUrls = new ConcurrentHashMap<String,String>();
		mPublishedFiles = new ConcurrentHashMap<String,Boolean>();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mService);
	}

	/**
	 * Builds the root entry for this server. Its empty id makes browse() show topLevelUri, and the
	 * UDN and name are stored on the service's own instance from getLocalServer, not on a new one.
	 */
	public static MediaObject create(SilService app) {
		String title = app.getString(R.string.local_server);
		MediaObject mo = new MediaObject();
		LocalMediaServer server = app.getLocalServer();
		mo.setDevice(server);
		mo.setMetaData("dvc:modelDesc", "Media on your SD Card");
		mo.setTitle(title);
		mo.setId("");
		mo.setAlbumArt("@" + R.drawable.micro_sd);
		mo.setUpnpClass("object.device.mediaServer");
		server.mUDN = UDN;
		server.mName = title;
		Log.v(TAG, "udn: " + server.mUDN);
		return mo;
	}

	private boolean httpInitialized() {
		return mHttpServerList != null;
	}
	/**
	 * Opens and starts the HTTP servers only when none are open, so repeated calls from
	 * adaptRemoteUri cost nothing; the listener is added before start so the first request already
	 * reaches httpRequestReceived.
	 */
	public boolean setupHttp() {
		if (!httpInitialized()) {
			mHttpServerList = new HTTPServerList();
			mHttpServerList.open(0);
			if (mHttpServerList.size() == 0) {
				mService.error_toast(R.string.no_http_server);
				return false;
			}
			mHttpServerList.addRequestListener(this);
			mHttpServerList.start();
		}
		return true;
	}

	/**
	 * Turns a menu table into container entries whose id is the pattern; a null entry is skipped,
	 * and a pattern ending in "SEARCH" gets the search class so browse() prompts for a term.
	 */
	public MediaQueue topLevelBrowse(UriT table[]) {
		MediaQueue queue = new MediaQueue();

		for (UriT entry: table) {
			if (entry == null)
				continue;

			MediaObject obj = new MediaObject();
			obj.setTitle(mService.getString(entry.title));
			obj.setId(entry.pattern);
			if (entry.pattern.endsWith("SEARCH")) {
				obj.setUpnpClass(O_C_SEARCH);
			} else {
				obj.setUpnpClass(OC);
			}
			if (entry.pattern.equals("object.container.directory")) {
				switch (entry.title) {
				case R.string.external_storage:
					String state = Environment.getExternalStorageState();
					if (Environment.MEDIA_MOUNTED.equals(state)) {
						obj.setId(Environment.getExternalStorageDirectory().toString());
					} else {
						// Leaves the unmounted storage entry out of the menu entirely.
						continue;
					}
					break;
				case R.string.root: obj.setId("/"); break;
				}
				obj.setUpnpClass("object.container.directory");
			}
			obj.setDevice(this);
			queue.add(obj);
		}
		return queue;
	}

	/**
	 * Lists one directory page. Hidden directories and files whose name gives no media type are
	 * left out and not counted. Every visible entry is counted, only those with index in [start,
	 * start+req) are added, and when entries remain a "more" entry is put at both ends. Example:
	 * 250 entries, start 0, req 100 gives entries 0–99 and a "more" entry with starting index 100
	 * and childCount 150. An unreadable directory ends in the empty catch and yields an empty
	 * queue.
	 */
	public MediaQueue directoryBrowse(MediaObject mo) {
		MediaQueue queue = new MediaQueue();

		int cnt = 0;
		int start = mo.getStartingIndex();
		int req = Silanoid.requestedCount;

		Log.v(TAG, "browse dir: " + mo.getId());
		try {
			File dir = new File(mo.getId());

			File files[] = dir.listFiles();
			Arrays.sort(files);
			for (File file: files) {
				String name = file.getName();
				MediaObject obj;
				if (file.isDirectory()) {
					if (name.startsWith(".")) {
						continue;
					}
					obj = new MediaObject();
					obj.setId(file.toString());
					obj.setUpnpClass("object.container.directory");
					obj.setTitle(name);
				} else {
					String pair[] = MediaType.getUrlProtocol(name);
					if (pair == null)
						continue;
					obj = new MediaObject();
					// With "keep_extension" off, the title drops everything from the last dot on,
					// e.g. "song.mp3" becomes "song".
					if (!mPrefs.getBoolean("keep_extension", true)) {
						int idx = name.lastIndexOf('.');
						name = name.substring(0, idx);
					}
					obj.setTitle(name);
					obj.setId(file.toString());
					obj.setUpnpClass(pair[0]);		// class
					obj.setMetaData("res@protocolInfo", pair[1]);
					obj.setRes(FILE_SCHEME + file.toString());
				}

				if (obj != null) {
					if (cnt >= start && cnt < start + req) {
						obj.setDevice(this);
						queue.add(obj);
					}
					cnt++;
				}
			}
		} catch (Exception e) {
		}

		// The "more" title shows up to the first three characters of the last listed name, e.g.
		// "Zebra" gives "[Zeb...]", hinting where the next page starts.
		if (cnt > start + req) {
			MediaObject more = new MediaObject(mo);
			String title = queue.lastElement().getTitle();
			int l = title.length();
			if (l > 3)
				l = 3;
			title = mService.getString(R.string.more) + " [" + title.substring(0, l) + "...]";
			more.setTitle(title);
			more.setStartingIndex(start + req);
			more.setMetaData("container@childCount", String.valueOf(cnt - start - req));
			more.addFlags(MediaObject.SEQUENCED);

			queue.add(0, more);
			queue.add(more);
		}
		return queue;
	}

	/**
	 * Dispatches a browse. Root, audio menu, image menu, letter lists, directories and playlist
	 * files are answered at once; "SEARCH" ids open a prompt; everything else fills a QueryArg and
	 * runs asynchronously in levelBrowse. The id tests run before most class tests, so letter
	 * entries from constructAbc (id such as the album container, class OC, SEARCH "^A") reach the
	 * album, artist or composer branch with their letter constraint.
	 */
	@Override
	public void browse(MediaObject mo, Boolean level) {
		String id = mo.getId();
		String curClass = mo.getUpnpClass();
		MediaQueue queuePrefix = new MediaQueue();
		MediaQueue queue = new MediaQueue();

		Log.v(TAG, "id: " + id + " class: " + curClass);

		if (id.equals("")) {
			queue = topLevelBrowse(topLevelUri);
			mService.setServerList(mo, queue, level);
			return;
		} else if (id.equals(O_C_AUDIO) && curClass.equals(OC)) {
			queue = topLevelBrowse(audioLevelUri);
			mService.setServerList(mo, queue, level);
			return;
		} else if (id.equals(O_C_IMAGE) && curClass.equals(OC)) {
			queue = topLevelBrowse(imageLevelUri);
			mService.setServerList(mo, queue, level);
			return;
		} else if (id.endsWith("ABC")) {
			queue = constructAbc(id.substring(0, id.length() - "ABC".length()));
			mService.setServerList(mo, queue, level);
			return;
		} else if (curClass.equals("object.container.directory")) {
			queue = directoryBrowse(mo);
			mService.setServerList(mo, queue, level);
			return;
		} else if (curClass.equals("object.container.playlist.file")) {
			queue = importPlaylist(mo);
			mService.setServerList(mo, queue, level);
			return;
		}

		QueryArg arg = new QueryArg();
		arg.queuePrefix = queuePrefix;

		// The suffix is stripped and search() re-enters browse with that id and the search class,
		// so the id alone selects one of the branches below with SEARCH set.
		if (id.endsWith("SEARCH")) {
			search(mo, level, id.substring(0, id.length() - "SEARCH".length()));
			return;
		}

		// browse by artist
		if (id.equals(O_C_AUDIO_PERSON)) {
			arg.uri = Audio.Artists.getContentUri("external");
			arg.table = audioArtistTable;
			arg.newClass = "object.container.person.musicArtist";
			arg.sort = arg.table[0];

			String search = mo.getMetaData(SEARCH);
			// getMetaData is compared with "", so an entry without a term lists all artists.
			if (!search.equals("")) {
				arg.selection = searchConstraint(Audio.Artists.ARTIST, search);
			}
		} else
		// browse by genre
		if (id.equals(O_C_AUDIO_GENRE)) {
			arg.uri = Genres.getContentUri("external");
			arg.table = audioGenreTable;
			arg.newClass = "object.container.genre.musicGenre";
			arg.sort = arg.table[0];
		} else if (id.equals(O_C_AUDIO_GENRE_ALBUM)) {
			arg.uri = Genres.getContentUri("external");
				arg.table = audioGenreTable;
				arg.newClass = O_C_AUDIO_GENRE_ALBUM;
				arg.sort = arg.table[0];
		} else
		// browse all tracks
		if (id.equals(O_C_AUDIO_MEDIA)) {
			arg.uri = Audio.Media.getContentUri("external");
			arg.table = audioTable;
			arg.newClass = "object.item.audioItem.musicTrack";
			String search = mo.getMetaData(SEARCH);
			arg.sort = arg.table[0];
			if (!search.equals("")) {
				String query = constructQuery(search, audioSearchCriteria);
				Log.v(TAG, "query test:\n" + query);
				arg.selection = query;
			}
		} else
		// browse all composers
		if (id.equals(O_C_AUDIO_COMPOSER)) {
			arg.uri = Audio.Media.getContentUri("external");
			arg.table = audioComposerTable;
			arg.newClass = O_C_PERSON_COMPOSER;
			String search = mo.getMetaData(SEARCH);
			if (!search.equals("")) {
				arg.selection = searchConstraint(Audio.Media.COMPOSER, search);
			} else {
				// Without a term, tracks with an empty composer are left out so no blank composer
				// entry appears.
				arg.selection = Audio.Media.COMPOSER + " != \"\"";
			}
			arg.sort = Audio.Media.COMPOSER;
			// distinct compares each row only with the previous row, so the sort on composer is
			// what brings repeats together.
			arg.distinct = true;
		} else
		// browse albums
		if (id.equals(O_C_AUDIO_ALBUM)) {
			arg.uri = Audio.Albums.getContentUri("external");
			arg.table = audioAlbumTable;
			arg.newClass = "object.container.album.musicAlbum";
			String search = mo.getMetaData(SEARCH);
			arg.sort = arg.table[0];
			if (!search.equals("")) {
				arg.selection = searchConstraint(Audio.Albums.ALBUM, search);
			}
		} else
		// browse albums of artist
		if (curClass.equals(O_C_PERSON_ALBUM)) {
			arg.uri = Audio.Albums.getContentUri("external");
			arg.table = audioAlbumTable;
			arg.newClass = "object.container.album.musicAlbum";
			String search = mo.getMetaData(SEARCH);
			arg.sort = arg.table[0];
			arg.selection = Audio.Albums.ARTIST + " LIKE \"" + id + "\"";
		} else
		// browse tracks of composer
		if (curClass.equals(O_C_PERSON_COMPOSER)) {
			MediaObject obj;

			obj = new MediaObject();
			obj.setTitle(mService.getString(R.string.all_tracks));
			obj.setId(id);
			obj.setUpnpClass("object.container.playlist.composer");
			obj.setDevice(this);
			queuePrefix.add(obj);

			arg.uri = null;
			arg.joiner = TrackCursor.class;
			arg.table = audioCAlbumTable;
			arg.newClass = "object.container.album.musicAlbum";
			String search = mo.getMetaData(SEARCH);
			arg.selection = Audio.Media.COMPOSER + " LIKE \"" + id + "\"";
			// sorted > 0 makes requestQueue sort the page with MediaQueue.sort using this value as
			// the key.
			arg.sorted = 1;
			arg.distinct = true;
			arg.newSelection = arg.selection;
		} else
		// browse albums of artist in album artist
		if (id.equals(O_C_AUDIO_ALBUM_PERSON)) {
			arg.uri = Audio.Albums.getContentUri("external");
			arg.table = audioAlbumArtistTable;
			arg.newClass = O_C_PERSON_ALBUM;
			String search = mo.getMetaData(SEARCH);
			arg.sort = arg.table[0];
			arg.distinct = true;
			if (!search.equals("")) {
				arg.selection = searchConstraint(Audio.Albums.ARTIST, search);
			}
		} else
		// browse all tracks
		if (id.equals(O_C_AUDIO_TRACK)) {
			arg.uri = null;		// dummy
			arg.joiner = TrackCursor.class;
			arg.table = audioTableX;
			arg.newClass = "object.item.audioItem.musicTrack";
			arg.sorted = 1;
			// browse playlists
		} else if (id.equals(O_C_AUDIO_PLAYLIST)) {
			arg.uri = Playlists.getContentUri("external");
			arg.table = playlistTable;
			arg.newClass = "object.container.playlistContainer";
			arg.sort = arg.table[0];
			// browse videos
		} else if (id.equals(O_C_VIDEO)) {
			arg.uri = Video.Media.getContentUri("external");
			arg.table = videoTable;
			arg.newClass = "object.item.videoItem.movie";
			arg.sort = arg.table[0];
			// browse albums (images)
		} else if (id.equals(O_C_IMAGE_ALBUM)) {
			arg.uri = Images.Media.getContentUri("external");
			arg.table = imageAlbumTable;
			// leave out images stored in music and audio folders
			arg.selection = Images.Media.DATA + " NOT LIKE \"%/music/%\"" +
							" AND " +
							Images.Media.DATA + " NOT LIKE \"%/audio/%\"";
			arg.newClass = "object.container.album.photoAlbum";
			arg.sort = arg.table[0] + ",\"" + arg.table[2] + "\"";
			arg.distinct = true;
			// browse all images
		} else if (id.equals(O_C_IMAGE_IMAGES)) {
			arg.uri = Images.Media.getContentUri("external");
			arg.table = imageTable;
			arg.newClass = "object.item.imageItem.photo";
			arg.sort = arg.table[0];
			// browse album
		} else if (curClass.equals("object.container.album.musicAlbum")) {
			arg.uri = Audio.Media.getContentUri("external");
			arg.table = audioTable;
			arg.newClass = "object.item.audioItem.musicTrack";
			arg.selection = Audio.Media.ALBUM_ID + "=?";
			String selection = mo.getMetaData(SELECTION);
			if (selection != null && !selection.equals("")) {
				arg.selection += " AND " + selection;
			}
			arg.selectionArgs = new String[] { id };
			arg.sort = Audio.Media.TRACK;
			// browse playlist
		} else if (curClass.equals("object.container.playlistContainer")) {
			long playlistId = Util.toLong(id);
			arg.uri = Playlists.Members.getContentUri("external", playlistId);
			arg.table = audioTable;
			arg.newClass = "object.item.audioItem.musicTrack";
			// browse artist
		} else if (curClass.equals("object.container.person.musicArtist")) {
			MediaObject obj;

			obj = new MediaObject();
			obj.setTitle(mService.getString(R.string.all_tracks));
			obj.setId(id);
			obj.setUpnpClass("object.container.playlist.artist");
			obj.setDevice(this);
			queuePrefix.add(obj);

			long artistId = Util.toLong(id);
			arg.uri = Artists.Albums.getContentUri("external", artistId);
			arg.table = audioAlbumTable;
			arg.newClass = "object.container.album.musicAlbum";
			arg.newSelection = Audio.Artists.Albums.ARTIST + " LIKE \"" + mo.getTitle() + "\"";
			arg.sort = arg.table[0];
			// browse tracks of artist
		} else if (curClass.equals("object.container.playlist.artist")) {
			arg.uri = Audio.Media.getContentUri("external");
			arg.table = audioTable;
			arg.newClass = "object.item.audioItem.musicTrack";
			arg.selection = Audio.Media.ARTIST_ID + "=?";
			arg.selectionArgs = new String[] { id };
			arg.sort = arg.table[0];
			// browse composer
		} else if (curClass.equals("object.container.playlist.composer")) {
			arg.uri = Audio.Media.getContentUri("external");
			arg.table = audioTable;
			arg.newClass = "object.item.audioItem.musicTrack";
			arg.selection = Audio.Media.COMPOSER + "=?";
			arg.selectionArgs = new String[] { id };
			arg.sorted = 3;
			// import all tracks of genre
		} else if (curClass.equals("object.container.genre.musicGenre")) {
			MediaObject obj;

			obj = new MediaObject();
			obj.setTitle(mService.getString(R.string.all_tracks));
			obj.setId(id);
			obj.setUpnpClass("object.container.playlist.genre");
			obj.setDevice(this);
			queuePrefix.add(obj);

			obj = new MediaObject();
			obj.setTitle(mService.getString(R.string.rand_sel));
			obj.setId(id);
			obj.setUpnpClass("object.container.playlist.genre.rand");
			obj.setDevice(this);
			queuePrefix.add(obj);

			long genreId = Util.toLong(id);
			arg.uri = Genres.Members.getContentUri("external", genreId);
			arg.table = audioGenreArtistTable;
			arg.newClass = "object.container.person.musicArtist";
			arg.distinct = true;
			arg.sort = arg.table[0];
			// import all genre tracks
		} else if (curClass.equals("object.container.playlist.genre")) {
			long genreId = Util.toLong(id);
			arg.uri = Genres.Members.getContentUri("external", genreId);
			arg.table = audioTable;
			arg.newClass = "object.item.audioItem.musicTrack";
			arg.sort = arg.table[0];
			// import random selection of tracks with given genre
		} else if (curClass.equals("object.container.playlist.genre.rand")) {
			long genreId = Util.toLong(id);
			arg.uri = Genres.Members.getContentUri("external", genreId);
			arg.table = audioTable;
			arg.newClass = "object.item.audioItem.musicTrack";
			// Count from the "randlength" preference, default 30; requestQueue stops after that
			// many rows.
			arg.limit = Util.toInt(mPrefs.getString("randlength", "30"));
			// sqlite specific
			arg.sort = "random() ASC";
		} else if (curClass.equals("object.container.album.photoAlbum")) {
			arg.uri = Images.Media.getContentUri("external");
			arg.table = imageTable;
			arg.newClass = "object.item.imageItem.photo";
			arg.selection = Images.Media.BUCKET_ID + "=?";
			arg.selectionArgs = new String[] { id };
			// unknown class
		} else {
			Log.v(TAG, "no match!");
			return;
		}

		// projection: the even entries of the table
		arg.proj = new String[arg.table.length/2];
		for (int i = 0; i < arg.proj.length; i++) {
			arg.proj[i] = arg.table[i * 2];
		}
		levelBrowse(mo, arg, level);
	}

	public MediaObject getAgentFinder() {
		MediaObject item = new MediaObject();
		item.setId("dummy");
		item.setTitle("Agent Finder");
		item.setUpnpClass("object.item.audioItem.musicTrack");
		item.setMetaData("res@protocolInfo", "http-get:*:audio/mpeg:*");
		item.setRes("file://" + DUMMY_MP3);
		adaptRemoteUri(item.getResNode(null), 0, null);

		return item;
	}

	String getAlbumArt(String album_id, String filename) {
		if (mAlbumArtCache == null) {
			try {
				mAlbumArtCache = new HashMap<String,String>();
				Log.v(TAG, "fill album art cache");
				Uri uri = Audio.Albums.getContentUri("external");
				Cursor c = mCR.query(uri, albumArtProj, null, null, null);
				if (c.moveToFirst()) {
					do {
						String art = c.getString(0);
						String id = c.getString(1);
						if (art != null)
							art = FILE_SCHEME + art;
						mAlbumArtCache.put(id, art);
					} while (c.moveToNext());
				}
				c.close();
			} catch (Throwable t) {
			}
		}
		Log.v(TAG, "getAlbumArt of " + album_id);
		String albumArt = null;
		if (!mAlbumArtCache.containsKey(album_id)) {
			Log.v(TAG, "looking up album art");
			Uri uri = Audio.Albums.getContentUri("external");
			String selection = Audio.Albums._ID + "=" + album_id;
			Cursor c = mCR.query(uri, albumArtProj, selection, null, null);
			if (c.moveToFirst()) {
				albumArt = c.getString(0);
				if (albumArt == null)
					albumArt = null;
				else
					albumArt = FILE_SCHEME + albumArt;
			}
			c.close();
			mAlbumArtCache.put(album_id, albumArt);
		} else {
			Log.v(TAG, "found album art in cache");
			albumArt = mAlbumArtCache.get(album_id);
		}
		return albumArt;
	}

	/**
	 * Looks up the micro thumbnail of an image id; null when none exists.
	 */
	String getImageThumbnail(String imageId) {
		Uri uri = Images.Thumbnails.getContentUri("external");
		String selection = Images.Thumbnails.IMAGE_ID + "=" + imageId + " AND " +
			Images.Thumbnails.KIND + "=" + Images.Thumbnails.MICRO_KIND;
		Cursor c = mCR.query(uri, thumbnailProj, selection, null, null);
		String thumbnail = null;
		if (c.moveToFirst()) {
			thumbnail = c.getString(0);
			if (thumbnail != null) {
				Log.v(TAG, "Images Thumbnail: " + thumbnail);
				thumbnail = FILE_SCHEME + thumbnail;
			}
		}
		c.close();
		return thumbnail;
	}

	String getVideoThumbnail(String id) {
		String thumbnail = null;
		try {
			// video thumbnails are looked up by reflection
			Class<?> videoThumbnails = Class.forName("android.provider.MediaStore$Video$Thumbnails");
			Method getContent = videoThumbnails.getMethod("getContentUri", String.class);
			Field videoId = videoThumbnails.getField("VIDEO_ID");
			Field data = videoThumbnails.getField("DATA");
			Uri uri = (Uri) getContent.invoke(null, "external");
			String selection = (String) videoId.get(null) + "=" + id;
			videoThumbnailProj[0] = (String) data.get(null);
			Cursor c = mCR.query(uri, videoThumbnailProj, selection, null, null);
			if (c.moveToFirst()) {
				thumbnail = c.getString(0);
				if (thumbnail != null) {
					Log.v(TAG, "Video Thumbnail: " + thumbnail);
					thumbnail = FILE_SCHEME + thumbnail;
				}
			}
			c.close();
		} catch (Exception e) {}

		return thumbnail;
	}

	/**
	 * Runs the query on a new thread behind a progress dialog, then hands the page to the service.
	 * When more rows exist, a "more" entry is added at both ends. Example: 250 matches, start 100,
	 * 100 returned gives a "more" entry starting at 200 with childCount 50.
	 */
	void levelBrowse(final MediaObject mo, final QueryArg arg, final boolean level) {
		new Thread(new Runnable() { @Override public void run() {
			mService.showProgress("", mService.getString(R.string.loading1, mo.getTitle()));

			arg.startingIndex = mo.getStartingIndex();
			arg.requestedCount = Silanoid.requestedCount;
			MediaQueue queue = requestQueue(arg);
			if (arg.startingIndex + arg.numberReturned < arg.totalMatches) {
				String title;

				MediaObject more = new MediaObject(mo);
				title = mService.getString(R.string.more);

				// Reference comparison: true only where browse() assigned the table's own title
				// column string as the sort, so letter hints appear only on title-sorted lists.
				if (arg.table[0] == arg.sort) {
					title = queue.lastElement().getTitle();
					int l = title.length();
					if (l > 3)
						l = 3;
					title = mService.getString(R.string.more) + " [" + title.substring(0, l) + "...]";
				}

				more.setTitle(title);
				more.setStartingIndex(arg.startingIndex + arg.requestedCount);
				more.setMetaData("container@childCount", String.valueOf(arg.totalMatches - arg.startingIndex - arg.numberReturned));
				more.addFlags(MediaObject.SEQUENCED);

				queue.add(0, more);
				queue.add(more);
			}

			if (Log.level >= Log.V)
				Log.v(TAG, queue.toString());

			mService.setServerList(mo, queue, level);

			mService.dismissProgress();
		} }).start();
	}

	/**
	 * Runs one query and builds one page. With a uri the content resolver is queried; otherwise
	 * the joiner class is constructed reflectively. Rows become MediaObjects through the column
	 * table, then pass distinct filtering, the limit and the paging window, and get class-specific
	 * resources. totalMatches and numberReturned are written back into arg. Any error ends in the
	 * empty catch and returns whatever was built so far.
	 */
	MediaQueue requestQueue(QueryArg arg) {
		MediaQueue queue = new MediaQueue();

		if (arg.uri != null) {
			Log.v(TAG, "uri: " + arg.uri.toString());
		}
		if (arg.joiner != null) {
			Log.v(TAG, "joiner: " + arg.joiner.getName());
		}
		try {
			Cursor c;
			if (arg.uri != null) {
				if (Log.level >= Log.V) {
					for (String p: arg.proj)
						Log.v(TAG, "proj " + p);
					Log.v(TAG, "sel  " + arg.selection);
					Log.v(TAG, "sort " + arg.sort);
				}
				c = mCR.query(arg.uri, arg.proj,
						arg.selection, arg.selectionArgs, arg.sort);
			} else {
				Log.v(TAG, "search constructor");
				Constructor<?> cstr;
				// As an inner class, the joiner's constructor takes the outer LocalMediaServer
				// first, which is why it leads the parameter list and this is passed to
				// newInstance.
				cstr = arg.joiner.getDeclaredConstructor(new Class[] {
						LocalMediaServer.class,
						String[].class,
						String.class,
						String[].class,
						String.class
						});
				Log.v(TAG, "apply constructor");
				c = (Cursor)cstr.newInstance(this, arg.proj, arg.selection, arg.selectionArgs, arg.sort);
			}
			if (c == null)
				return queue;
			// An empty cursor leaves totalMatches and numberReturned at 0, so levelBrowse adds no
			// "more" entry.
			if (!c.moveToFirst()) {
				c.close();
				return queue;
			}
			int start = arg.startingIndex;
			int req = arg.requestedCount;
			int limit = arg.limit;
			int cnt = 0;
			queue.ensureCapacity(req + 2);
			do {
				MediaObject obj = new MediaObject();
				// Cursor column i/2 belongs to the pair starting at i; null values leave the key
				// unset.
				for (int i = 0; i < arg.table.length; i += 2) {
					String val = c.getString(i / 2);
					if (val != null) {
						obj.setMetaData(arg.table[i + 1], val);
					}
				}

				// Repeats are dropped before counting, so they take no paging slots.
				if (arg.distinct) {
					String cid = obj.getId();
					if (arg.prevId.equals(cid)) {
						continue;
					}
					arg.prevId = cid;
				}

				if (limit > 0 && cnt >= limit)
					break;
				// Rows outside the window are counted but not built further, so cnt ends as the
				// total; req 0 means no upper bound. Example start 100, req 100: rows 0–99 and 200
				// on are only counted, rows 100–199 are added.
				if (cnt < start ||
						(cnt >= start + req && req > 0)) {
					cnt++;
					continue;
				}
				cnt++;

				obj.setDevice(this);
				obj.setUpnpClass(arg.newClass);
				if (arg.newSelection != null) {
					obj.setMetaData(SELECTION, arg.newSelection);
				}

				// The album art column holds a bare path; an empty value means the column was
				// absent or null.
				String albumArt = obj.getAlbumArt();
				if (!albumArt.equals("")) {
					obj.setAlbumArt(FILE_SCHEME + albumArt);
				}

				obj.addFlags(20496);

				// Audio items lacking art take it from their album id; protocolInfo becomes a full
				// UPnP string, e.g. "audio/flac" gives "http-get:*:audio/flac:*", with
				// "audio/mpeg" when the MIME column was empty.
				if (arg.newClass.startsWith("object.item.audioItem")) {
					if (albumArt.equals("")) {
						// look up the album art by album id
						albumArt = obj.getMetaData(ALBUM_ID);
						if (!albumArt.equals("")) {
							albumArt = getAlbumArt(albumArt, null);
							if (albumArt != null) {
								obj.setAlbumArt(albumArt);
							}
						}
					}
					String protocolInfo = obj.getMetaData("res@protocolInfo");
					if (protocolInfo.equals("")) {
						protocolInfo = "audio/mpeg";
					}
					obj.setMetaData("res@protocolInfo",
							String.format("http-get:*:%s:*", protocolInfo).intern());
					completeResource(obj);
				} else if (arg.newClass.startsWith("object.item.videoItem")) {
					String protocolInfo = obj.getMetaData("res@protocolInfo");
					if (protocolInfo.equals("")) {
						protocolInfo = "video/mpeg";
					}
					obj.setMetaData("res@protocolInfo",
							String.format("http-get:*:%s:*", protocolInfo));
					completeResource(obj);
					// fill videoArt
					String videoArt = getVideoThumbnail(obj.getId());
					if (videoArt != null) {
						obj.setAlbumArt(videoArt);
					}
				} else if (arg.newClass.startsWith("object.item.imageItem")) {
					String protocolInfo = obj.getMetaData("res@protocolInfo");
					if (protocolInfo.equals("")) {
						protocolInfo = "image/jpeg";
					}
					obj.setMetaData("res@protocolInfo",
							String.format("http-get:*:%s:*", protocolInfo));
					completeResource(obj);

				}
				queue.add(obj);
			} while (c.moveToNext());
			c.close();

			arg.totalMatches = cnt;
			// E.g. 250 total, start 200, req 100 gives 50; with req 0 every row from start on is
			// returned.
			arg.numberReturned = req == 0 ? cnt - start : Math.min(cnt - start, req);
			Log.v(TAG, "total " + arg.totalMatches);
			Log.v(TAG, "return " + arg.numberReturned);

			// Sorting runs after paging, so it orders only the rows of this page.
			if (arg.sorted > 0)
				MediaQueue.sort(queue, arg.sorted);

			// Fixed entries such as "all tracks" go first; the prefix queue itself becomes the
			// result.
			if (!arg.queuePrefix.isEmpty()) {
				arg.queuePrefix.addAll(queue);
				queue = arg.queuePrefix;
			}

			Log.v(TAG, "created queue of length " + queue.size());
		} catch (Throwable t2) {
		}

		return queue;
	}

	/**
	 * The resource is still the bare DATA path here. Size comes from the file's length, and a
	 * positive millisecond duration is rewritten in UPnP form with a bitrate of size*1000/dur
	 * bytes per second, truncated to a multiple of 100; e.g. 4,000,000 bytes over 200,000 ms gives
	 * 20000.
	 */
	void completeResource(MediaObject obj) {
		String res = obj.getRes();
		if (!res.equals("")) {
			File resFile = new File(res);
			long size = resFile.length();
			obj.setMetaData("res@size", String.valueOf(size));
			long dur = Util.toLong(obj.getMetaData("res@duration"));
			if (dur > 0) {
				obj.setMetaData("res@duration", UpnpUtil.ms2upnp(dur));
				obj.setMetaData("res@bitrate", String.valueOf(10L * size / dur * 100L));
			}
			obj.setRes(FILE_SCHEME + res);
		}
	}
	/**
	 * Only types 2 and 3 are reported as supported.
	 */
	@Override
	public boolean getCapability(int type) {
		switch (type) {
		case 2:
		case 3:
			return true;
		default:
			return false;
		}
	}
	/**
	 * Words split on single spaces are ANDed, criteria ORed per word; e.g. "red car" gives "(
	 * (title LIKE …) OR … ) AND ( (title LIKE …) OR … )" with one LIKE per criterion.
	 */
	protected String constructQuery(String searchs, String criteria[]) {
		String searches[] = searchs.split(" ");
		String query = "";
		boolean start = true;
		for (String search: searches) {
			query += (start ? "(" : " AND (");
			start = false;
			boolean fc = true;
			for (String criterium: criteria) {
				query += (fc ? " " : " OR ") +
					"(" + criterium + " LIKE \"" + Util.sqlSearchTerm(search) + "\")";
				fc = false;
			}
			query += " )";
		}
		return query;
	}

	/**
	 * A single LIKE condition on the column, except for "^#", which becomes NOT of 26 LIKE
	 * conditions, one per letter prefix.
	 */
	String searchConstraint(String proj, String search) {
		// "^#": everything not starting with a letter
		if (search.equals("^#")) {
			String cstr = "NOT (";
			for (int i = 0; i < ABC.length() - 1; i++) {
				cstr += (i == 0 ? "" : " OR ");
				cstr += proj + " LIKE \"" + Util.sqlSearchTerm("^" + ABC.substring(i, i + 1)) + "\"";
			}
			return cstr + ")";
		}
		return
			proj + " LIKE \"" +
			Util.sqlSearchTerm(search) +
			"\"";
	}

	/**
	 * Builds 27 entries, one per character, each with the given container id, class OC and SEARCH
	 * "^<letter>", so browsing one lists that container limited to the letter.
	 */
	MediaQueue constructAbc(String type) {
		MediaQueue queue = new MediaQueue();

		for (int i = 0; i < ABC.length(); i++) {
			String title = ABC.substring(i, i+1);
			MediaObject mo = new MediaObject();
			mo.setTitle(title);
			mo.setId(type);
			mo.setUpnpClass(OC);
			mo.setDevice(this);
			mo.setMetaData(SEARCH, "^" + title);
			queue.add(mo);
		}
		return queue;
	}

	/**
	 * Chooses a playlist parser by protocolInfo, then calls its static read with the content and
	 * the resource's parent path as base. The "didl" test comes first, so a DIDL MIME that also
	 * contains "mpeg" still picks the DIDL parser. Files are read through a stream, http and https
	 * through a URL; other schemes give an empty queue, and a protocol matching none of them falls
	 * back to Object, which has no read, so the failure is logged and the queue stays empty.
	 */
	MediaQueue importPlaylist(MediaObject mo) {
		MediaQueue playlist = new MediaQueue();

		Class<? extends Object> c;
		String protocol = mo.getMetaData("res@protocolInfo");
		if (protocol.contains("didl") || protocol.contains("DIDL")) {
			c = DidlPlaylist.class;
		} else
		if (protocol.contains("mpeg")) {
			c = M3uPlaylist.class;
		} else if (protocol.contains("scpls")) {
			c = PlsPlaylist.class;
		} else if (protocol.contains("xspf")) {
			c = XspfPlaylist.class;
		} else {
			c = Object.class;
		}

		InputStream in = null;
		try {
			Uri uri = Uri.parse(mo.getRes());
			String parent = null;
			int idx = mo.getRes().lastIndexOf("/");
			if (idx > 1) {
				parent = mo.getRes().substring(0, idx);
			}

			String scheme = uri.getScheme();
			if (scheme.equals("file")) {
				File plf = new File(uri.getPath());

				in = new FileInputStream(plf);
				Method m = c.getMethod("read", InputStream.class, String.class);
				playlist = (MediaQueue) m.invoke(null, in, parent);
			} else if (scheme.equals("http") ||
					scheme.equals("https")) {
				URL url = new URL(uri.toString());
				Method m = c.getMethod("read", URL.class, String.class);
				playlist = (MediaQueue) m.invoke(null, url, parent);
			}

			if (in != null)
				in.close();

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		for (MediaObject obj: playlist) {
			obj.setDevice(this);
		}

		return playlist;
	}

	@Override
	public MediaQueue requestPlaylist() {
		return null;
	}


	@Override
	public int deviceType() {
			return SERVER;
	}
	@Override
	public boolean hasAction(String action) {
		return false;
	}
	@Override
	public boolean setRating(MediaObject mo, String rating) {
		return false;
	}
	@Override
	public boolean contextItemSelected(int item, int pos) {
		return false;
	}
	@Override
	public void createContextMenu(int position, ContextMenu menu) {
		// Only container entries not already marked favourite get the "add favourite" item.
		MediaObject mo = mService.getBrowserItem(position);
		if (mo.isContainer() && !mo.isFlagged(MediaObject.FAVOURITE)) {
				menu.add(0, Silanoid.CTXT_FAVOURITE, 0, R.string.add_favourite);
		}
	}
	@Override
	public void subscribe() {
	}
	@Override
	public void unsubscribe() {
	}
	@Override
	public long updateId() {
		return -1;
	}
	@Override
	public long getProperties() {
		return 32L;
	}
	@Override
	public void eventReceived(String name, String value) {
	}
	@Override
	public boolean refresh(MediaObject mo, int strength) {
		return false;
	}

	@Override
	public String getFriendlyName() {
		return mName;
	}

	@Override
	public String getUDN() {
		return mUDN;
	}

	@Override
	public boolean getVisible() {
		return true;
	}

	/**
	 * Stops, closes and drops the servers so the next setupHttp opens fresh ones.
	 */
	@Override
	public void release() {
		if (httpInitialized()) {
			mHttpServerList.stop();
			mHttpServerList.close();
			mHttpServerList.clear();
			mHttpServerList = null;
		}
	}

	@Override
	protected void finalize() {
		release();
	}

	@Override
	public void syncUdnPrefs() {
	}

	public void adaptRemoteUri(Node res, int flags, InetAddress localAddr_arg) {
		Log.v(TAG, "adapt localAddr: " + localAddr_arg + " flags: " + Integer.toBinaryString(flags));
		InetAddress localAddr = localAddr_arg;
		int localPort = 0;
		String uri = res.getValue();
		if (uri.startsWith(FILE_SCHEME) ||
				uri.startsWith(CAPTURE) ||
				(flags & 0x162) != 0) {
			if (!setupHttp())
				return;
			for (HTTPServer server: mHttpServerList) {
				Log.v(TAG, "test server: " + server.getBindInetAddress());
				if (localAddr != null &&
						!localAddr.isLoopbackAddress()) {
					if (localAddr.equals(server.getBindInetAddress())) {
						localPort = server.getBindPort();
						break;
					}
				} else if (server.getBindInetAddress() instanceof Inet4Address) {
					localAddr = server.getBindInetAddress();
					localPort = server.getBindPort();
					break;
				}
			}

			if (localPort != 0) {
				if (uri.startsWith(FILE_SCHEME)) {
					String filename = "";
					// A gapless file keeps GAPLESS in its path, so the request goes through the
					// shared splitter.
					if ((flags & AndrMediaObject.GAPLESS_RELAY) != 0) {
						filename += GAPLESS;
					}
					// Stored without the scheme, matching the decoded path the request handler
					// checks.
					mPublishedFiles.put(uri.substring(FILE_SCHEME.length()), Boolean.TRUE);
					if (mPrefs.getBoolean("shorturl", false)) {
						filename += ID_SCHEME;
						filename += getShortFilename(uri.substring(FILE_SCHEME.length()));
					} else {
						filename += uri.substring(FILE_SCHEME.length());
					}
					uri = "http://" + localAddr.getHostAddress() + ":" + localPort + "/" +
						UpnpUtil.urlencode(filename);

					// protocolInfo is split on ":" and needs a fourth field. If a DLNA.ORG_PN
					// entry is found, the fourth field is replaced by just that entry plus
					// DLNA_PROPS and the flag suffix, and the same string goes into the
					// contentFeatures header. Otherwise a MIME ending in "*" loses that character.
					if ((flags & AndrMediaObject.RENDERER_PROTO) != 0 &&
							res.getName().equals("res")) {
						String fields[] = res.getAttributeValue("protocolInfo").split(":");
						if (fields.length > 3) {
							boolean isDlna = false;
							String dlnaPn = "";
							for (String pfield: fields[3].split(";")) {
								String field3 = "";
								field3 += (field3.length() == 0 ? pfield : ";" + pfield);
								if (pfield.startsWith("DLNA.ORG_PN")) {
									Log.v(TAG, "dlna is true");
									isDlna = true;

									String dflags = DLNA_PROPS + (fields[2].startsWith("imag") ? DLNA_FLAGS_I : DLNA_FLAGS_AV);
									dlnaPn = pfield + dflags;
									field3 += dflags;
									fields[3] = field3;
									break;
								}
							}

							// Content-Type is the MIME field; the map is stored under the same
							// path string the request will carry.
							TreeMap<String,String> headers = new TreeMap<String,String>();
							headers.put("Content-Type", fields[2]);

							if (isDlna) {
								headers.put(DLNA_CONTENT_FEATURES, dlnaPn);

								// Duration in milliseconds from the UPnP form; only a positive
								// value adds the duration header.
								long duration = UpnpUtil.upnp2ms(res.getAttributeValue("duration"));
								if (duration > 0) {
									headers.put(MEDIA_INFO_SEC,
											"SEC_Duration=" + (duration) + ";");
								}
								res.setAttribute("protocolInfo", fields[0] + ":" + fields[1] + ":" + fields[2] + ":" + fields[3]);
							} else if (fields[2].endsWith("*")) {
								res.setAttribute("protocolInfo", fields[0] + ":" + fields[1] + ":" + fields[2].substring(0, fields[2].length() - 1) + ":" + fields[3]);
							}

							Log.v(TAG, "put filename headers" + filename);
							mDlnaHeaders.put(filename, headers);
						}
					}
				} else if (uri.startsWith(CAPTURE)) {
					uri = "http://" + localAddr.getHostAddress() + ":" + localPort + "/" + UpnpUtil.urlencode(CAPTURE);
				} else if ((flags & AndrMediaObject.GAPLESS_RELAY) != 0) {
					mPublishedFiles.put(uri, Boolean.TRUE);
					uri = "http://" + localAddr.getHostAddress() + ":" + localPort + "/" + UpnpUtil.urlencode(GAPLESS + uri);
				} else if ((flags & 0x122) != 0) {
					mPublishedFiles.put(uri, Boolean.TRUE);
					String filename = RELAY + uri;
					if (mPrefs.getBoolean("shorturl", false)) {
						filename = ID_SCHEME + getShortFilename(filename);
					}
					uri = "http://" + localAddr.getHostAddress() + ":" + localPort + "/" + UpnpUtil.urlencode(filename);
				}

				Log.v(TAG, "local uri: " + uri);
				res.setValue(uri);
			}
		}
	}

	/**
	 * Hands the next track to the latest gapless splitter; does nothing before the first gapless
	 * request.
	 */
	public void setNextAVTransportURI(RendererIfc renderer, String uri, String metaData) {
		if (mSplitter != null) {
			mSplitter.setNextAVTransportURI(renderer, uri, metaData);
		}
	}

	/**
	 * The key is the decimal String.hashCode, possibly negative, so publishing the same name again
	 * gives the same key and entry.
	 */
	String getShortFilename(String filename) {
		String shortName = String.valueOf(filename.hashCode());
		mShortUrls.put(shortName, filename);
		return shortName;
	}

	String getLongFilename(String filename) {
		if (filename.startsWith(ID_SCHEME)) {
			filename = filename.substring(ID_SCHEME.length());
			String longName = mShortUrls.get(filename);
			if (longName != null)
				filename = longName;
		}

		return filename;
	}

	/** Whether the app handed out this file or URL; a request for anything else is answered 400. */
	private boolean published(String name, HTTPRequest httpReq) {
		if (mPublishedFiles.containsKey(name))
			return true;
		Log.v(TAG, "not published: " + name);
		httpReq.returnBadRequest();
		return false;
	}

	/**
	 * Serves GET and HEAD only. The path is decoded and its leading slash dropped, DLNA headers
	 * are fetched with that key before short names are expanded, then the request goes to one of:
	 * the playlist dummy, a relay splitter, the gapless splitter, the capture stream, or a
	 * published file. The two dummies skip the publication check.
	 */
	@Override
	public void httpRequestReceived(HTTPRequest httpReq) {
		if (!(httpReq.isGetRequest() || httpReq.isHeadRequest())) {
			Log.v(TAG, "Bad Request Received");
			httpReq.returnBadRequest();
			return;
		}

		if (Log.level >= Log.V) {
			Log.v(TAG, "request status: \n" + httpReq.getHeader() + "\n");
		}

		String uri = httpReq.getURI();
		String filename = uri;
		String urlDecoded = UpnpUtil.urldecode(filename);
		filename = urlDecoded.substring(1);
		// dlna headers
		Map<String,String> headers = mDlnaHeaders.get(filename);
		Log.v(TAG, "filename: " + filename);
		filename = getLongFilename(filename);
		Log.v(TAG, "long filename: " + filename);
		Log.v(TAG, "get filename headers " + filename + " is empty " + (headers == null));
		InputStream fileStream = null;
		File file = new File(filename);

		boolean dummy = filename.equals(DUMMY_MP3);
		if (dummy) {
			String userAgent = httpReq.getHeaderValue("User-Agent");
			mService.warning("User Agent of built in player:\n" + userAgent);
		}

		int plType = -1;
		String contentString = null;
		// The extension picks the format value passed to the current playlist's toString: .m3u 1,
		// .xspf 3, .didl 4, .didls 5; any other keeps -1 and an empty content type.
		if (filename.startsWith(DUMMY_PL)) {
			String mime_type = "";
			dummy = true;
			if (filename.endsWith(".m3u")) {
				plType = 1;
				mime_type = "audio/mpegurl";
			} else if (filename.endsWith(".xspf")) {
				plType = 3;
				mime_type = "application/xspf+xml";
			} else if (filename.endsWith(".didl")) {
				plType = 4;
				mime_type = "text/xml";
			} else if (filename.endsWith(".didls")) {
				plType = 5;
				mime_type = "text/xml";
			}
			contentString = mService.getPlaylist().get().toString(plType);
			if (headers == null) {
				headers = new TreeMap<String,String>();
			}
			headers.put("Content-Type", mime_type);
		}
		// Each relay request gets its own splitter; https URLs use NaiveProxy instead of
		// IcySplitter.
		if (!dummy &&
				filename.startsWith(RELAY)) {
			String url = filename.substring(RELAY.length());
			if (!published(url, httpReq))
				return;
			IcySplitter splitter;
			if (url.startsWith("https:")) {
				splitter = new NaiveProxy(null);
			} else {
				splitter = new IcySplitter(null);
			}
			splitter.setURI(url);
			splitter.setOnMetaDataListener(mService.getPlayer());

			splitter.httpRequestReceived(httpReq);

		} else if (!dummy &&
				filename.startsWith(GAPLESS)) {
			// The part after GAPLESS may itself be a short name, which the earlier expansion of
			// the whole path did not cover.
			String url = getLongFilename(filename.substring(GAPLESS.length()));
			if (!published(url, httpReq))
				return;
			mSplitter = new IcySplitter(null);
			mSplitter.setURI(url);
			mSplitter.setOnMetaDataListener(mService.getPlayer());
			mSplitter.setHeaders(headers);
			mSplitter.httpRequestReceived(httpReq);
		} else {
			if (!dummy &&
					filename.startsWith(CAPTURE)) {
				Log.v(TAG, "capture detected");
				// Capture output comes as a stream with no file, so its length stays 0 unless a
				// range sets it.
				LocalCaptureServer capture = new LocalCaptureServer(httpReq);
				fileStream = capture.init();
				file = null;
			}
			try {
				if (fileStream == null &&
						!dummy) {
					if (!published(filename, httpReq))
						return;
					fileStream = new BufferedInputStream(new FileInputStream(file));
				}
				HTTPResponse httpRes = new HTTPResponse();
				httpRes.setStatusCode(HTTPStatus.OK);

				httpRes.removeHeader("Content-Type");
				httpRes.setHeader("Connection", "close");
				httpRes.setHeader("Accept-Ranges", "bytes");

				// The DLNA headers are added only when adaptRemoteUri stored a map for this path
				// or the playlist dummy built one; image content types switch the transfer mode to
				// Interactive.
				boolean transferMode = true;
				if (headers != null) {
					String contentType = headers.get("Content-Type");
					if (contentType != null) {
						httpRes.setHeader("Content-Type", contentType);
						// images are sent in interactive mode
						if (contentType.startsWith("image")) {
							transferMode = false;
						} else {
							transferMode = true;
						}
					}

					// Every stored header is copied, so contentFeatures and the duration header
					// reach the response too.
					for (Map.Entry<String, String> entry: headers.entrySet()) {
						String key = entry.getKey();
						String val = entry.getValue();
						httpRes.setHeader(key, val);
					}

					httpRes.setHeader(DLNA_TRANSFER_MODE,
							transferMode ? "Streaming" : "Interactive");
					httpRes.setHeader(DLNA_REALTIME_INFO,
							"DLNA.ORG_TLAG=*");
				}

				// File length for files, string length for a generated playlist, 0 for capture.
				long length = 0;
				if (fileStream != null && file != null)
					length = file.length();
				else if (contentString != null)
					length = contentString.length();

				// An end of 0 or past the data is clamped to the last byte; e.g. length 1000 and a
				// start of 200 with open end give range 200–999 and a content length of 800.
				if (httpReq.hasContentRange()) {
					long rangeV[] = httpReq.getContentRange();
					Log.v(TAG, "Range: " + rangeV[0] + "-" + rangeV[1] + "/" + rangeV[2]);
					// open or too large range end: up to the last byte
					if (rangeV[1] == 0 ||
							rangeV[1] >= length)
						rangeV[1] = length - 1;
					httpRes.setContentRange(rangeV[0], rangeV[1], length);
					Log.v(TAG, "ContentRange: " + rangeV[0] + "-" + rangeV[1] + "/" + length);
					length = rangeV[1] - rangeV[0] + 1;
				}

				if (fileStream != null) {
					httpRes.setContentLength(length);
					httpRes.setContentInputStream(fileStream);
				} else if (contentString != null) {
					httpRes.setContent(contentString);
				}

				if (Log.level >= Log.V)
					Log.v(TAG, "result status: \n" + httpRes.getHeader() + "\n");

				httpReq.post(httpRes);
			} catch (Exception e) {
				Log.e(TAG, "Exception: bad request");
				httpReq.returnBadRequest();
			}
		}
	}

	/**
	 * Builds an album container entry carrying the name as search term, so browse() takes the
	 * album branch with a LIKE on album names.
	 */
	public void searchAlbum(String name) {
		Log.v(TAG, "load album: " + name);

		MediaObject mo = new MediaObject();
		mo.setDevice(this);
		mo.setTitle(name);
		mo.setUpnpClass(O_C_AUDIO_ALBUM);
		mo.setId(O_C_AUDIO_ALBUM);
		mo.setMetaData(SEARCH, name);
		this.browse(mo, true);
	}

	/**
	 * Same as searchAlbum, but through the artist branch, matching artist names.
	 */
	public void searchArtist(String name) {
		Log.v(TAG, "load album: " + name);

		MediaObject mo = new MediaObject();
		mo.setDevice(this);
		mo.setTitle(name);
		mo.setUpnpClass(O_C_AUDIO_PERSON);
		mo.setId(O_C_AUDIO_PERSON);
		mo.setMetaData(SEARCH, name);
		this.browse(mo, true);
	}

	/**
	 * Goes through the all-tracks branch, so the term is split into words matched against title,
	 * artist, album and composer.
	 */
	public void searchOther(String term) {
		Log.v(TAG, "load tracks for: " + term);

		MediaObject mo = new MediaObject();
		mo.setDevice(this);
		mo.setTitle(term);
		mo.setUpnpClass(O_C_AUDIO_MEDIA);
		mo.setId(O_C_AUDIO_MEDIA);
		mo.setMetaData(SEARCH, term);
		this.browse(mo, true);
	}

	/**
	 * Prompts for a term prefilled with the last one and stores the new term globally. It browses
	 * a copy of the entry with that term, the given id and the search class; no class branch
	 * matches that class, so the id alone decides.
	 */
	void search(final MediaObject mo, final boolean level, final String id) {
		mService.edit(R.string.search, R.string.search_enter, MediaBrowser.searchTerm, new Silanoid.EditCallback() {
			@Override
			public void run() {
				MediaBrowser.searchTerm = mEditValue;
				MediaObject obj = new MediaObject(mo);
				obj.setMetaData(SEARCH, mEditValue);
				obj.setTitle(mService.getString(R.string.search));
				obj.setId(id);
				obj.setUpnpClass(O_C_SEARCH);
				Log.v(TAG, "Search " + mEditValue + " in " + obj.getId());
				browse(obj, level);
			}
		});
	}

	@Override
	public boolean isSearchable(MediaObject mo) {
		return true;
	}

	@Override
	public void search(MediaObject mo) {
		// A general search runs over track titles, artists, albums and composers.
		search(mo, true, O_C_AUDIO_MEDIA);
	}

	/**
	 * Menu entry: the string resource shown as title and the pattern that becomes the entry's id.
	 */
	private static class UriT {
		int title;
		String pattern;
		UriT(int t, String p) {
			title = t;
			pattern = p;
		}
	}

	/**
	 * Input and output of one media store query. A null uri makes requestQueue construct the
	 * joiner instead. limit 0 and requestedCount 0 mean no bound, and sorted > 0 requests a sort.
	 * prevId holds the last id for distinct filtering. numberReturned and totalMatches are written
	 * by requestQueue, so an instance serves one query.
	 */
	class QueryArg {
		String proj[];
		Uri uri = null;
		String table[];
		Class<TrackCursor> joiner = null;
		String selection = "";
		String newClass = "";
		String newSelection = null;
		String sort = "";
		String selectionArgs[];
		String prevId = "";
		boolean distinct = false;
		int sorted = -1;
		MediaQueue queuePrefix = new MediaQueue();

		int limit = 0;
		int startingIndex = 0;
		int requestedCount = 0;
		int numberReturned = 0;
		int totalMatches = 0;
	}

	/**
	 * Builds an in-memory cursor with the given columns from the rows whose join keys match in
	 * both cursors; rows present on one side only are dropped.
	 */
	class MediaCursorJoiner extends MatrixCursor {
		private String mJoinLeft[], mJoinRight[];
		private Cursor mCursorLeft, mCursorRight;

		public MediaCursorJoiner(String projection[],
				String selection,
				String selectionArgs[],
				String sortOrder,
				Cursor cursorLeft,
				Cursor cursorRight,
				String joinLeft[],
				String joinRight[]) {
			super(projection, 100);

			mJoinLeft = joinLeft;
			mJoinRight = joinRight;
			mCursorLeft = cursorLeft;
			mCursorRight = cursorRight;

			CursorJoiner joiner = new CursorJoiner(mCursorLeft, mJoinLeft, mCursorRight, mJoinRight);
			// saving position of left and right cursor
			int pos[] = new int[projection.length];
			boolean left[] = new boolean[projection.length];
			String row[] = new String[projection.length];

			// A column found in both cursors is read from the left one, because the left lookup
			// runs last and overwrites the right one.
			for (int i = 0; i < projection.length; i++) {
				String c = projection[i];
				int p;

				p = mCursorRight.getColumnIndex(c);
				if (p >= 0) {
					pos[i] = p;
					left[i] = false;
				}
				p = mCursorLeft.getColumnIndex(c);
				if (p >= 0) {
					pos[i] = p;
					left[i] = true;
				}
			}

			for (CursorJoiner.Result res : joiner) {
				switch (res) {
				case BOTH:
					// Handle union of cursorLeft and cursorRight
					for (int i = 0; i < projection.length; i++) {
						// Inside this case res is BOTH, so each value comes from whichever cursor
						// the column mapping chose.
						row[i] = (left[i] ? (res == CursorJoiner.Result.RIGHT ? null : mCursorLeft.getString(pos[i])) :
										(res == CursorJoiner.Result.BOTH ? mCursorRight.getString(pos[i]) : null));
					}
					this.addRow(row);
					break;
				// A track whose album id has no album row, or an album without matching tracks,
				// adds nothing.
				case LEFT:
					// handle case where a row in cursorLeft is unique
					break;
				case RIGHT:
					// handle case where a row in cursorRight is unique
					break;
				}
			}
		}
	}

	/**
	 * Joins tracks, filtered by the selection and sorted by album id, with all albums sorted by
	 * id, adding album art to track columns; requestQueue creates it reflectively when arg.uri is
	 * null. The sort order argument is not used in either query; sorting happens later through
	 * arg.sorted. A projection column that both queries return is read from the track side.
	 */
	class TrackCursor extends MediaCursorJoiner {
		public TrackCursor(String projection[],
				String selection,
				String selectionArgs[],
				String sortOrder) {
			super(projection,
				selection,
				selectionArgs,
				sortOrder,
				mCR.query(
						Audio.Media.getContentUri("external"),
						new String[] {
							Audio.Media.ALBUM_ID,
							Audio.Media.TITLE,
							Audio.Media.MIME_TYPE,
							Audio.Media._ID,
							Audio.Media.DATA,
							Audio.Media.ALBUM,
							Audio.Media.ARTIST,
							Audio.Media.COMPOSER,
							Audio.Media.DURATION,
							Audio.Media.TRACK,
							Audio.Media.YEAR,
						},
						selection,
						selectionArgs,
						Audio.Media.ALBUM_ID
						),
				mCR.query(
						Audio.Albums.getContentUri("external"),
						new String[] {
							Audio.Albums._ID,
							Audio.Albums.ARTIST,
							Audio.Albums.ALBUM_ART,
						},
						null,
						null,
						Audio.Albums._ID
						),
				new String[] { Audio.Media.ALBUM_ID },
				new String[] { Audio.Albums._ID });
		}
	}
}
