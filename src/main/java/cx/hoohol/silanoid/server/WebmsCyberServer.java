/*
 * Adapts CyberServer to a media server that searches through SQL over its crawler tables. It
 * reports itself as searchable with empty capabilities. Album and artist lookups become browse ids
 * that carry a double-encoded term. A free-text search becomes one SELECT with an AND group per
 * word. Playback counts go to the server only when the webms_playcount preference is on.
 */
package cx.hoohol.silanoid.server;

import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Log;
import cx.hoohol.util.Util;

import org.cybergarage.upnp.Device;

public class WebmsCyberServer
	extends CyberServer
{
	static CyberServer.SearchPattern[] SEARCH_CONTAINERS = {};

	public WebmsCyberServer(SilService service, Device dev)
	{
		super(service, dev);
		// Assigned after super() returns, so it replaces whatever the base constructor left in
		// mContainers; the shared array is empty.
		mContainers = SEARCH_CONTAINERS;
	}

	@Override
	public boolean getCapability(int cap)
	{
		// Codes 0 through 3 report true; every other code reports false.
		switch (cap)
		{
		case 0:
		case 1:
		case 2:
		case 3:
			return true;
		}
		return false;
	}

	private static final String TAG = "WebCyberServer";

	/**
	 * True only when nothing follows the final term prefix, meaning the id carries an empty search
	 * term.
	 */
	@Override
	protected boolean isMyTunesSearch(String id)
	{
		// id=type%3Dalbum%26object%3Alike%3Dia%25%26album%3Alike%3Dbat+of+lashes: false, its term is given
		return id.endsWith("%3Alike%3D");
	}

	public void increasePlaybackCount(MediaObject mo)
	{
		// Off unless the preference is set. The server is updated before the local object, so a
		// count of 4 sends "5" and only then stores 5 locally.
		if (mPrefs.getBoolean("webms_playcount", false))
		{
			int cnt = mo.getPlaybackCount() + 1;
			updateObject(mo, "upnp:playbackCount",
				String.valueOf(cnt));
			mo.setPlaybackCount(cnt);
		}
	}

	private static final String[] MY_TABLES = {"crawler_artist", "crawler_album",
		"crawler_title", "crawler_actor", "crawler_director", "crawler_writer"
		};

	private static final String MY_QUERY_HEAD =
		"SELECT DISTINCT id FROM crawler_title WHERE 0 == 0 ";
	private static final String MY_QUERY_TAIL =
		" ORDER BY value ASC;";

	@Override
	public void searchAlbum(String title)
	{
		MediaObject mo = new MediaObject();
		mo.setDevice(this);
		mo.setTitle(title);
		String id = "type%3Dalbum%26object%3Alike%3Dia%2525%26album%3Alike%3D";
		// Spaces become "%" before the double encoding, so "bat of lashes" turns into
		// "bat%of%lashes".
		String search = title.replace(" ", "%");
		// encoded twice
		search = UpnpUtil.urlencode(UpnpUtil.urlencode(search));
		mo.setUpnpClass("object.container");
		// The id is the fixed prefix, which ends at the term slot, plus the encoded term;
		// browse(mo, true) then runs the lookup as a container browse.
		mo.setId(id + search);
		browse(mo, true);
	}

	@Override
	public void searchArtist(String title)
	{
		MediaObject mo = new MediaObject();
		mo.setDevice(this);
		mo.setTitle(title);
		String id = "type%3Dartist%26object%3Alike%3Dia%2525%26artist%3Alike%3D";
		// Same construction as searchAlbum, with the artist prefix in place of the album one.
		String search = title.replace(" ", "%");
		// encoded twice
		search = UpnpUtil.urlencode(UpnpUtil.urlencode(search));
		mo.setUpnpClass("object.container");
		mo.setId(id + search);
		browse(mo, true);
	}

	@Override
	void getSearchCapabilities()
	{
		// A negative value means not yet determined; the first call settles it without contacting
		// the device, and later calls do nothing.
		if (mSearchable < 0)
		{
			mSearchCapabilities = "";
			mSearchable = 1;
		}
	}

	@Override
	protected String constructQuery(
		// s	search string to look for
		String s, String catid, String mclass)
	{
		Log.v(TAG, "constructQuery(" + s + ")");
		// Splits on single spaces only, so "a  b" yields an empty middle word that still gets its
		// own AND group.
		String[] searches = s.split(" ");
		String[] criteria = MY_TABLES;
		// WHERE 0 == 0 makes conditions easier
		String query = MY_QUERY_HEAD;

		// Each word adds "AND ( id IN (...) OR ... )" over all six tables, so a row matches when
		// every word is found in at least one table; "a b" gives two groups and twelve subqueries.
		for (String search: searches)
		{
			Log.v(TAG, "search: " + search);
			query += " AND (";
			boolean fc = true;
			for (String criterium: criteria)
			{
				Log.v(TAG, "criterium: " + criterium);
				query += (fc ? " " : " OR ") +" id IN (SELECT id FROM "
					+ criterium
					+ " WHERE value LIKE \""
					+ Util.sqlSearchTerm(search)
					+ "\")";
				fc = false;
			}
			query += " )";
		}
		// Results are sorted by the crawler_title value column.
		query += MY_QUERY_TAIL;
		Log.v(TAG, "search query: " + query);
		return query;
	}
}
