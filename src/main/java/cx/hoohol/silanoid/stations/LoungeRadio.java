/*
 * Scrapes a now-playing page for the current cover image and returns its absolute URL. It returns
 * null when neither the station id nor the album starts with the station marker, when the cover
 * markup is missing, or when the src contains na.png.
 */
package cx.hoohol.silanoid.stations;

import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.upnputil.HttpUtil;
import cx.hoohol.util.Log;

public class LoungeRadio
{
	private static final String BASE_URL =
		"http://www.lounge-radio.com";
	private static final String CUR_PLAYING =
		"http://www.lounge-radio.com/code/pushed_files/";
	private static final String NOW =
		"now.html";

	private static final String START_PAT =
				"\"covercontainer\"><img src=\"";
	private static final String END_PAT =
				"\"";

	public static String getAlbumArtLink(MediaObject mo, Boolean dummy)
	{
		String aa = null;
		Log.v("LoungeRadio", "test");
		String stationId = mo.getStationID();
		// No request is made unless one of the two fields begins with the marker.
		if (!stationId.startsWith("LOUNGE-RADIO.COM")
			&& !mo.getAlbum().startsWith("LOUNGE-RADIO.COM"))
			return aa;
		int i, j;
		byte[] buffer = HttpUtil.downloadData(
				CUR_PLAYING + NOW);
		// downloadData yields an empty array on failure, so the pattern search fails and null is
		// returned.
		String s = new String(buffer);
		i = s.indexOf(START_PAT);
		if (i < 0)
			return aa;
		i += START_PAT.length();
		j = s.indexOf(END_PAT, i);
		if (j < 0)
			return aa;
		// The src runs from the marker to the next quote and is taken as relative to CUR_PLAYING;
		// "img/a b.jpg" becomes CUR_PLAYING + "img/a%20b.jpg".
		aa = s.substring(i, j);
		if (aa.contains("na.png"))
			return null;
		// FIXME deploy better percent encoding
		aa = aa.replace(" ", "%20");
		aa = CUR_PLAYING + aa;
		return aa;
	}
}
