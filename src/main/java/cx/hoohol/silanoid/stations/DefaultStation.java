/*
 * Splits a stream's title into an artist and a song, then asks LastFmStaticServer for album art.
 * Each answer, null included, is stored in a NaiveCache under the original artist and title joined
 * by ";". A dash separator is tried first, then double quotes, then single quotes. Titles that
 * equal the station id, or that contain a BLACKLIST fragment, are stored as null without a query.
 */
package cx.hoohol.silanoid.stations;

import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.server.LastFmStaticServer;
import cx.hoohol.util.Log;
import cx.hoohol.util.NaiveCache;

public class DefaultStation
{
	private static final String TAG = "DefaultStation";

	private static NaiveCache<String, String> cache = new NaiveCache<String, String>(20);

	/**
	 * Lowercase fragments; any dash-split title containing one is treated as not a song.
	 */
	private static final String[] BLACKLIST = {
		".com",
		".net",
		".org",
		"hotline",
		"tel.",
		"e-mail",
		"www.",
		"livestream",
		};

	/**
	 * With any true, parsing is skipped and the object's own artist and title are queried. The key
	 * is built before those values are rewritten.
	 */
	public static String getAlbumArtLink(MediaObject mo, Boolean any)
	{
		String artist = mo.getArtist();
		String title = mo.getTitle();
		String key = artist + ";" + title;
		String aa = cache.get(key);
		if (aa != null)
			return aa;

		boolean complete = any;
		if (!any)
		{
			// d is the separator length to skip. For "Artist - Song", sep 6 and d 3 give "Artist"
			// and "Song"; for "A-B", sep 1 and d 1. A dash at index 0 does not split.
			int d = 3;
			int sep = title.indexOf(" - ");
			if (sep < 0)
			{
				sep = title.indexOf("-");
				d = 1;
			}
			if (sep > 0)
			{
				// title is just the station id
				if (title.equals(mo.getStationID()))
					return cache.put(key, aa);
				// The blacklist is checked against the lowercased whole title, before the split.
				String st = title.toLowerCase();
				for (String search: BLACKLIST)
					if (st.indexOf(search) >= 0)
						return cache.put(key, aa);
				complete = true;
				artist = title.substring(0, sep);
				title = title.substring(sep + d);
			}

			if (!complete)
			{
				// Quote fallback: `"Alpha" "Beta"` splits into "", "Alpha", " ", "Beta" because
				// split drops the trailing empty string, so artist is Alpha and title is Beta.
				String[] parts = title.split("\"");
				Log.v(TAG, "parts " + parts.length);
				if (parts.length >= 4)
				{
					complete = true;
					artist = parts[1];
					title = parts[3];
				}
			}

			if (!complete)
			{
				// Same rule with single quotes, tried only when the double-quote pass found fewer
				// than four parts.
				String[] parts = title.split("'");
				Log.v(TAG, "parts " + parts.length);
				if (parts.length >= 4)
				{
					complete = true;
					artist = parts[1];
					title = parts[3];
				}
			}
		}

		// do not query
		if (!complete)
			return cache.put(key, aa);

		return cache.put(key,
			LastFmStaticServer.getAlbumArtLink(title, artist));
	}

	public static boolean isStation(MediaObject mo)
	{
		Log.v(TAG, "test");
		mo.getStationID();
		return true;
	}
}
