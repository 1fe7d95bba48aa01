/*
 * Presents Radionomy web radio as a browsable media server: a fixed table of slash-separated genre
 * paths supplies the folder tree, and only leaf genres cause an HTTP download of a station listing
 * page. browse sends the empty root id to toplevelBrowse and every other id to levelBrowse, which
 * works on a background thread. Both end in requestQueue, which either groups genre paths into the
 * next folder level or parses the downloaded HTML as XML into station items. Results are tagged
 * with this server as their device so later browse calls come back here.
 */
package cx.hoohol.silanoid.server;

import android.view.ContextMenu;
import android.view.Menu;

import cx.hoohol.silanoid.AndrDeviceIfc;
import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.upnputil.HttpUtil;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Log;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.cybergarage.util.XmlUtil;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;
import org.cybergarage.xml.parser.XmlPullParser;

public class RadionomyServer extends AbsRadioServer implements AndrDeviceIfc{

	public static final String UDN = "UDN_WEBRADIO5_SERVER";
	public static final String ENABLED = "radionomy_server_enabled";
	private static final String TAG = "RadionomyServer";

	private SilService mService;
	private static final String PRESENT_URL = "http://www.radionomy.com";

	private static final String BASE_URL = "http://www.radionomy.com";

	/**
	 * The %s takes a genre path with spaces turned into '+', so "/Hits/Hits 60's" becomes
	 * /en/radio-style/Hits/Hits+60's.
	 */
	private static final String GENRE_URL = BASE_URL + "/en/radio-style%s";

	public RadionomyServer(SilService service) {
		mService = service;
	}

	/**
	 * The empty id marks the device entry as the root, which is what makes browse route it to
	 * toplevelBrowse.
	 */
	public static MediaObject create(SilService app) {
		MediaObject mo = new MediaObject();
		RadionomyServer server = new RadionomyServer(app);
		mo.setDevice(server);
		mo.setTitle(server.getFriendlyName());
		mo.setUpnpClass("object.device.mediaServer");
		mo.setId(""); //Device is topleveldir
		mo.setAlbumArt("@+radionomy");
		Log.v(TAG, "udn: " + server.getUDN());
		return mo;
	}

	/**
	 * &nbsp; and &copy; are HTML entities that XML does not predefine, and a bare allowfullscreen
	 * attribute has no value, so either would make the XML parser in requestQueue fail; they are
	 * rewritten before parsing.
	 */
	public static String fixHtml(String page) {
		String p = page;
		p = p.replace("&nbsp;", " ");
		p = p.replace("&copy;", "(c)");
		p = p.replace("allowfullscreen>", ">");
		return p;
	}

	@Override
	public MediaQueue requestQueue(MediaObject mo) {
		MediaQueue queue = new MediaQueue();
		// Here "mo" should be present object (station or genre).
		String url = mo.getId();

		// Check if genre belongs to some subgenre.
		// We are in a subgenre, force a radio selection
		String gPrefix = url + "/";
		int sz = url.length();
		// The TreeSet sorts folder names and drops duplicates: every /Hits/... entry maps to the
		// same /Hits prefix, and /Country, which appears in two separate runs of the table, still
		// yields one folder.
		Set<String> prefixSet = new TreeSet<String>();
		for (String genre : genres) {
			if (!genre.startsWith(gPrefix)) {
				continue;
			}

			// Example at the root, id "": gPrefix is "/", sz is 0, and for "/Hits/Hits" the next
			// '/' is at 5, giving "/Hits". With id "/Hits" there is no '/' after index 6, so the
			// whole path "/Hits/Hits 60's" is kept as a leaf.
			int idx = genre.indexOf("/", sz + 1);
			if (idx < 0) {
				prefixSet.add(genre);
			}
			else {
				prefixSet.add(genre.substring(0, idx));
			}
		}

		// An empty set means the id is a leaf: no entry starts with, for example, "/Hits/Oldies/",
		// so the code falls through to the download.
		if (prefixSet.size() > 0) {
			// We have subgenres. Create MediaObjects and return a queue.
			for (String prefix : prefixSet) {
				MediaObject obj = new MediaObject();
				int idx = prefix.lastIndexOf("/");
				obj.setTitle(prefix.substring(idx + 1));
				obj.setId(prefix);
				obj.setUpnpClass("object.container");
				queue.add(obj);
			}
			return queue;
		}

		// Ok, we're in the lowest genre level. We actually want a list of
		// radios.
		int maxPage = 0;

		int page;

		url = url.replace(" ", "+");
		url = String.format(GENRE_URL, url);

		// With maxPage at 0 only page 0 is fetched, so the "&page=" suffix is not appended.
		for (page = 0; page <= maxPage; ++page) {
			Node dom = new Node();
			byte[] data = HttpUtil.downloadData(url
					+ (page == 0 ? "" : "&page=" + page));
			String webpage = fixHtml(new String(data));

			Parser parser = new XmlPullParser();
			// A ParserException gets one retry after stray '&' characters are escaped; any other
			// failure is only logged, leaving dom as the empty Node made above, so the searches
			// below find nothing.
			try {
				dom = parser.parse(webpage);
			} catch (ParserException e) {
				try {
					webpage = XmlUtil.escapeNonEntityAmpersands(webpage);
					dom = parser.parse(webpage);
				} catch (Throwable t) {
					Log.e(TAG, t.getMessage(), t);
				}
			} catch (Throwable t) {
				Log.e(TAG, t.getMessage(), t);
			}

			if(dom == null)
				break;

			// Each station sits in a div with class "article radio-item"; inside it only links
			// with rel="launch-radio" become stations.
			List<Node> tuneInList = UpnpUtil
					.getMatchedNodes(dom, "div",
							new String[] { "class", "article radio-item" });

			Log.v(TAG, "tuneInList length " + tuneInList.size());
			for (Node tuneIn : tuneInList) {
				for (Node ref : UpnpUtil.getMatchedNodes(tuneIn, "a", new String[0])) {
					if (!ref.getAttributeValue("rel").equals("launch-radio")) {
						continue;
					}
					MediaObject obj = new MediaObject();
					String id = ref.getAttributeValue("href");
					String title = ref.getAttributeValue("title");
					if (title.startsWith("Listen to the online radio ")) {
						// 27 is the length of "Listen to the online radio " with its trailing
						// space, so only the station name remains.
						title = title.substring(27);
					}
					obj.setId(id);
					obj.setTitle(title);
					// The href is site-relative: the id keeps that form, while BASE_URL is
					// prefixed to build the playable resource URL.
					obj.setMetaData("sil:res", BASE_URL + id);
					obj.setMetaData("sil:res@protocolInfo",
							"http-get:*:audio/radionomy:*");
					obj.setUpnpClass("object.item.audioItem.audioBroadcast");
					// Resource handling flags for the station stream
					obj.addFlags(MediaObject.RADIO_FLAGS);

					Node img = UpnpUtil.getFirstNodeByTagName(ref, "img");
					if (img != null) {
						obj.setAlbumArt(img.getAttributeValue("src"));
					}
					queue.add(obj);
				}
			}
		}
		return queue;
	}

	@Override
	public void browse(MediaObject mo, Boolean level) {
		String id = mo.getId();
		Log.v(TAG, "browse " + id);

		// The root can be listed on the calling thread because requestQueue with an empty id only
		// walks the genre table and downloads nothing.
		if(id.equals("")) {
			mService.setServerList(mo, toplevelBrowse(), level);
		}
		else {
			levelBrowse(mo, level);
		}
	}


	@Override
	public String getFriendlyName() {
		return "Radionomy Radio Stations";
	}

	@Override
	public String getUDN() {
		return UDN;
	}

	/**
	 * Search containers first ask the user for text; the callback puts the encoded text into both
	 * %s slots of the container id, changes the class to a plain container and calls again, so the
	 * second pass takes the download branch.
	 */
	void levelBrowse(final MediaObject mo, final boolean level) {
		if( mo.getUpnpClass().equals("object.container.search") ) {
			mService.edit(R.string.search, R.string.search_enter, "",
					new Silanoid.EditCallback() {
				public void run() {
					String search = UpnpUtil.urlencode(mEditValue);
					MediaObject obj = new MediaObject(mo);
					obj.setId(String.format(mo.getId(), search, search));
					obj.setUpnpClass("object.container");
					levelBrowse(obj, level);
				}
			});
		}
		else {
			// The progress dialog is shown before requestQueue and dismissed after either the list
			// or the empty-result toast.
			new Thread(new Runnable() {
				@Override
				public void run() {
					mService.showProgress("", mService.getString(R.string.loading1, mo.getTitle()));
					MediaQueue queue = requestQueue(mo);
					if(queue.size() != 0) {
						for(MediaObject obj : queue) {
							obj.setDevice(RadionomyServer.this);
							if(!obj.isItem()) obj.setAlbumArt("@+radionomy");
						}
						mService.setServerList(mo, queue, level);
					}
					else {
						mService.toast(R.string.nostation_msg);
					}
					mService.dismissProgress();
				}
			}).start();
		}
	}

	MediaQueue toplevelBrowse() {
		MediaQueue queue = new MediaQueue();

		// An empty id makes requestQueue return the top-level category folders, such as /Hits and
		// /Jazz, sorted by name.
		MediaObject dummy = new MediaObject();
		dummy.setId("");

		MediaQueue gQueue = requestQueue(dummy);
		queue.addAll(gQueue);
		for (MediaObject mo : queue) {
			mo.setDevice(this);
			mo.setAlbumArt("@+radionomy");
		}

		return queue;
	}

	@Override
	public boolean contextItemSelected(int item, int position) {
		// Returns true only for the presentation entry, which opens the Radionomy home page; false
		// tells the caller the id was not handled here.
		boolean ret = true;
		switch(item) {
		case R.id.radio_presentation:
			mService.getActivity().view(PRESENT_URL);
			break;
		default:
			ret = false;
		}
		return ret;
	}

	@Override
	public void createContextMenu(int pos, ContextMenu menu) {
		MediaObject mo = mService.getBrowserItem(pos);
		// Favourites are offered only for containers without the FAVOURITE flag. The device row
		// also gets the presentation entry that contextItemSelected handles.
		if(mo.isContainer() && !mo.isFlagged(MediaObject.FAVOURITE))
			menu.add(Menu.NONE, R.id.add_favourite, Menu.NONE, R.string.add_favourite);
		if(mo.isDevice())
			menu.add(Menu.NONE, R.id.radio_presentation, Menu.NONE, R.string.presentation);
	}

	/**
	 * Each entry is /Category/Genre; requestQueue derives both folder levels from these strings,
	 * so adding a path adds its folder and leaf.
	 */
	static final String[] genres = {
		"/Hits/Hits",
		"/Hits/Hits 60's",
		"/Hits/Hits 70's",
		"/Hits/Hits 80's",
		"/Hits/Hits 90's",
		"/Hits/Hits FR",
		"/Hits/Hits UK",
		"/Hits/Hits USA",
		"/Hits/Oldies",
		"/Hits/Top Charts",
		"/Pop-Rock/Britpop",
		"/Pop-Rock/Celtic Rock",
		"/Pop-Rock/Christian Rock",
		"/Pop-Rock/Classic Rock",
		"/Pop-Rock/Coldwave",
		"/Pop-Rock/Dance Rock",
		"/Pop-Rock/Emo",
		"/Pop-Rock/Experimental Rock",
		"/Pop-Rock/Folk",
		"/Pop-Rock/Folktronica",
		"/Pop-Rock/Garage Rock",
		"/Pop-Rock/Glam Rock",
		"/Pop-Rock/Gothic Rock",
		"/Pop-Rock/Grunge",
		"/Pop-Rock/Hard Rock",
		"/Pop-Rock/Indie",
		"/Pop-Rock/Industrial Rock",
		"/Pop-Rock/Instrumental Rock",
		"/Pop-Rock/Kraut-Rock",
		"/Pop-Rock/New Wave",
		"/Pop-Rock/Noisy",
		"/Pop-Rock/Pop",
		"/Pop-Rock/Pop Rock",
		"/Pop-Rock/Post-Rock",
		"/Pop-Rock/Power Pop",
		"/Pop-Rock/Progressive Rock",
		"/Pop-Rock/Psychedelic",
		"/Pop-Rock/Psychobilly",
		"/Pop-Rock/Punk",
		"/Pop-Rock/Rock",
		"/Pop-Rock/Rock'n'Roll",
		"/Pop-Rock/Shoegazing",
		"/Pop-Rock/Ska",
		"/Pop-Rock/Southern Rock",
		"/Electronic/2-Step",
		"/Electronic/Breakbeat",
		"/Electronic/Breakcore",
		"/Electronic/Chiptune",
		"/Electronic/Dance-clubbing",
		"/Electronic/Drone music",
		"/Electronic/Dubstep",
		"/Electronic/Electro",
		"/Electronic/Electronic",
		"/Electronic/Electronica",
		"/Electronic/Goa Trance",
		"/Electronic/Hardcore-Harddance",
		"/Electronic/House",
		"/Electronic/Industrial",
		"/Electronic/Jungle-Drum'n'Bass",
		"/Electronic/Minimal",
		"/Electronic/Nu Rave",
		"/Electronic/Techno",
		"/Electronic/Trance",
		"/Electronic/UK Garage(UKG)",
		"/Urban/Dirty south",
		"/Urban/Disco",
		"/Urban/Dub",
		"/Urban/Freestyle",
		"/Urban/Funk",
		"/Urban/Gangsta Rap",
		"/Urban/Gospel",
		"/Urban/Hip-Hop",
		"/Urban/Motown",
		"/Urban/New Soul",
		"/Urban/R'n'B",
		"/Urban/Rap",
		"/Urban/Rythm'n'Blues",
		"/Urban/Soul",
		"/Urban/Urban",
		"/Latin/Flamenco",
		"/Latin/Habanera",
		"/Latin/Kumbia",
		"/Latin/Latin",
		"/Latin/Latin Dance",
		"/Latin/Latin Jazz",
		"/Latin/Latin pop",
		"/Latin/Latin Rock",
		"/Latin/Mariachi",
		"/Latin/Merenge",
		"/Latin/Reggaeton",
		"/Latin/Salsa",
		"/Latin/Samba",
		"/Latin/Tango",
		"/World/African",
		"/World/Arabic",
		"/World/Asian",
		"/World/Bossa Nova",
		"/World/Brazilian",
		"/World/Cajun",
		"/World/Celtic",
		"/World/Creole",
		"/World/Ethnic Fusion",
		"/World/Fado",
		"/World/Hawaiian-Pacific",
		"/World/Japanese",
		"/World/Jewish",
		"/World/Middle Eastern",
		"/World/Morna",
		"/World/Polka",
		"/World/Tribal",
		"/World/World",
		"/World/Worldbeat",
		"/World/Zouk",
		"/Miscellaneous/Children's-Family",
		"/Miscellaneous/Christian",
		"/Miscellaneous/Christmas",
		"/Miscellaneous/Comedy",
		"/Miscellaneous/Educational",
		"/Miscellaneous/Experimental",
		"/Miscellaneous/Folkloric",
		"/Miscellaneous/Medieval",
		"/Miscellaneous/Miscellaneous",
		"/Miscellaneous/Religious",
		"/Miscellaneous/Romantic",
		"/Miscellaneous/Soundtracks",
		"/Miscellaneous/Spiritual",
		"/Classic/Baroque",
		"/Classic/Chamber",
		"/Classic/Classic",
		"/Classic/Opera",
		"/Classic/Symphony",
		"/Country/Acoustic Blues",
		"/Country/Blues",
		"/Country/Boogie-Woogie",
		"/Country/Classic Blues",
		"/Country/Country Blues",
		"/Country/Delta Blues",
		"/Country/Electric Blues",
		"/Chill-Out/Ambient",
		"/Chill-Out/Chill-Out",
		"/Chill-Out/Downtempo",
		"/Chill-Out/Easy Listening",
		"/Chill-Out/Lounge",
		"/Chill-Out/New Age",
		"/Chill-Out/Nu Jazz",
		"/Chill-Out/Trip-Hop",
		"/Jazz/Acid Jazz",
		"/Jazz/Bebop",
		"/Jazz/Classic Jazz",
		"/Jazz/Free Jazz",
		"/Jazz/Jazz",
		"/Jazz/Jazz Rock",
		"/Jazz/Swing",
		"/Country/Bluegrass",
		"/Country/Country",
		"/Country/Country Pop",
		"/Country/Country Rock",
		"/Country/Honky Tonk",
		"/Country/Outlaw Country",
		"/Country/Rockabilly"
	};
}
