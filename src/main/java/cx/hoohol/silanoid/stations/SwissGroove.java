/*
 * Scrapes a now-playing fragment for the first image src and returns it as an absolute URL under
 * BASE_URL, with its size parameters rewritten. It returns null when neither the station id nor
 * the album starts with the marker, when the img markup is missing, or when the src contains
 * na.GIF.
 */
package cx.hoohol.silanoid.stations;

import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.upnputil.HttpUtil;
import cx.hoohol.util.Log;

public class SwissGroove
{
	private static final String BASE_URL =
		"http://www.swissgroove.ch";
	private static final String CUR_PLAYING =
		"php/getCurrentlyPlaying.php";

	private static final String START_PAT =
				"<img src=\"";
	private static final String END_PAT =
				"\"";
	private static final String HXW =
			"&h=500&w=500";

	public static String getAlbumArtLink(MediaObject mo, Boolean dummy)
	{
		String aa = null;
		Log.v("SwissGroove", "test");
		String stationId = mo.getStationID();
		if (!stationId.startsWith("SwissGroove")
			&& !mo.getAlbum().startsWith("SwissGroove"))
			return aa;
		int i, j;
		// Requests the fixed currently-playing script; an empty result makes the pattern search
		// fail and return null.
		byte[] buffer = HttpUtil.downloadData(
				BASE_URL + "/" + CUR_PLAYING);
		String s = new String(buffer);
		i = s.indexOf(START_PAT);
		if (i < 0)
			return aa;
		i += START_PAT.length();
		j = s.indexOf(END_PAT, i);
		if (j < 0)
			return aa;
		aa = s.substring(i, j);
		if (aa.contains("na.GIF"))
			return null;
		// FIXME deploy better percent encoding
		aa = aa.replace(" ", "%20");
		// cut &h=...
		j = aa.indexOf("&h=");
		// Everything from the first "&h=" is replaced, so "img.php?f=x&h=100&w=100" becomes
		// "img.php?f=x&h=500&w=500"; a src without "&h=" is kept whole.
		if (j >= 0)
			aa = aa.substring(0, j) + HXW;
		aa = BASE_URL + "/" + aa;
		return aa;
	}
}
