/*
 * Looks up a cover image URL on the Last.fm web service and broadcasts now-playing metadata.
 * getAlbumArtLink first runs a track search and, only if no matched track yields a non-empty
 * image, an artist search. For each result it ranks the image nodes by their size attribute and
 * takes the largest. restCommand builds the request URL from alternating name/value arguments and
 * returns the parsed XML reply, and null is treated as failure. scrobble sends an intent carrying
 * the track's artist, album, title and duration.
 */
package cx.hoohol.silanoid.server;

import android.content.Context;
import android.content.Intent;

import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.upnputil.HttpUtil;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.cybergarage.rest.RESTRequest;
import org.cybergarage.xml.Node;

public class LastFmStaticServer {
	private static final String TAG = "LastFmStaticServer";
	private static final String LAST_FM_WS_URL = "http://ws.audioscrobbler.com/2.0/";
	private static Map<String, Integer> iconPrefs = new TreeMap<String, Integer>() {
		{
			put("small", 0);
			put("medium", 1);
			put("large", 2);
			put("extralarge", 3);
		}
	};
	/**
	 * Maps the size attribute to a rank from 0 (small) to 3 (extralarge); a missing or unknown
	 * size gets -1, so it ranks below every named size.
	 */
	private static int getPrio(Node n) {
		String s = n.getAttributeValue("size");
		return iconPrefs.containsKey(s)?
				iconPrefs.get(s).intValue() : -1;
	}
	public static String getAlbumArtLink(String title, String artist) {
		// search for a track
		Node p = restCommand("track.search", "track", title, "artist", artist);
		Log.v("DefaultStation", "result: " + p);

		// A null reply from the track search returns null straight away, and the artist search is
		// not tried.
		if (p != null) {
			List<Node> nl = UpnpUtil.getNodesByTagName(p, "track");
			for (Node n : nl) {
				List<Node> albums = UpnpUtil.getNodesByTagName(n, "image");
				if (albums.size() == 0)
					continue;
				
				// Sort ImageNodes by size
				Collections.sort(albums, new Comparator<Node>() {
					@Override
					public int compare(Node lhs, Node rhs) {
						// Sorts by descending rank: with lhs small (0) and rhs extralarge (3),
						// this returns 3, so extralarge comes first.
						return getPrio(rhs) - getPrio(lhs);
					}
				});
				
				// Only the top-ranked image of each result is checked; if its URL is empty, the
				// loop moves to the next result rather than to a smaller image.
				String link = albums.get(0).getValue();
				if (!link.equals("")) {
					return link;
				}
			}

			// Try an artist image
			p = restCommand("artist.search", "artist", artist);
			Log.v("DefaultStation", "result: " + p);

			if (p == null)
				return null;
			nl = UpnpUtil.getNodesByTagName(p, "artist");
			for (Node n : nl) {
				List<Node> albums = UpnpUtil.getNodesByTagName(n, "image");
				if (albums.size() == 0)
					continue;
				
				// Sort ImageNodes by size
				Collections.sort(albums, new Comparator<Node>() {
					@Override
					public int compare(Node lhs, Node rhs) {
						return getPrio(rhs) - getPrio(lhs);
					}
				});
				
				String link = albums.get(0).getValue();
				if (!link.equals("")) {
					return link;
				}
			}

		}
		return null;
	}
	
	/**
	 * params must be pairs of name then value; an odd count makes params[i + 1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Node restCommand(String method, String... params) {
		new RESTRequest();
		String restUrl = LAST_FM_WS_URL + "?method=" + method;
		for (int i = 0; i < params.length; i += 2) {
			// Only the values are URL-encoded, so a call with "artist", "X" appends "&artist="
			// plus the encoded X, and names are appended as given.
			restUrl += "&" + params[i] + "=" + UpnpUtil.urlencode(params[i + 1]);
		}
		// The URL is logged before the api_key parameter is appended, so the logged line does not
		// include the key.
		Log.v("LastFmStaticServer", "restURL: " + restUrl);
		restUrl += "&api_key=" + "YOUR_LASTFM_API_KEY";
		return HttpUtil.downloadXmlNode(restUrl, null);
	}
	public static void scrobble(Context app, MediaObject obj) {
		String title = obj.getTitle();
		String artist = obj.getPerformerArtists();
		String album = obj.getAlbum();
		long duration = obj.getDur();
		Log.v(TAG, "fm.last.android.metachanged");
		Log.v(TAG, "artist   " + artist);
		Log.v(TAG, "album    " + album);
		Log.v(TAG, "track    " + title);
		Log.v(TAG, "duration " + duration);
		Intent i = new Intent("fm.last.android.metachanged");
		i.putExtra("artist", artist);
		i.putExtra("album", album);
		i.putExtra("track", title);
		i.putExtra("duration", duration);
		app.sendBroadcast(i);
	}
}
