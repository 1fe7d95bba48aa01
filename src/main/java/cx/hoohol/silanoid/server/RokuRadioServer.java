/*
 * Presents Radio Roku stations as a browsable media server with four fixed root folders (top 100,
 * countries, genres, languages) whose ids are web service URLs. browse answers the empty root id
 * on the calling thread from toplevelBrowse and hands every other id to levelBrowse. levelBrowse
 * runs requestQueue on a background thread and tags the results with this device and with album
 * art.
 */
package cx.hoohol.silanoid.server;

import android.view.ContextMenu;
import android.view.Menu;

import cx.hoohol.silanoid.AndrDeviceIfc;
import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.util.Log;

import org.cybergarage.xml.Node;

public class RokuRadioServer extends BaseRokuRadioServer implements AndrDeviceIfc {

	public static final String UDN = "UDN_WEBRADIO2_SERVER";
	public static final String ENABLED = "rokuradio_server_enabled";
	private static final String TAG = "RokuRadioServer";
	/**
	 * Built once in the constructor and added to the metadata of every station item, giving a
	 * small and a large icon told apart by profileID.
	 */
	private Node mAlbumArtBig;
	private Node mAlbumArtSmall;
	private SilService mService;

	RokuRadioServer(SilService service) {
		mService = service;

		// Special albumArt for Roku radio.
		mAlbumArtBig = new Node("upnp:albumArtURI");
		mAlbumArtBig.setValue("@+rokuradio_big");
		mAlbumArtBig.setAttribute("profileID", "PNG_SM");

		mAlbumArtSmall = new Node("upnp:albumArtURI");
		mAlbumArtSmall.setValue("@+rokuradio");
		mAlbumArtSmall.setAttribute("profileID", "PNG_LRG_ICO");
	}

	public static MediaObject create(SilService app) {
		MediaObject mo = new MediaObject();
		RokuRadioServer server = new RokuRadioServer(app);
		mo.setDevice(server);
		mo.setTitle(server.getFriendlyName());
		mo.setUpnpClass("object.device.mediaServer");
		mo.setId(""); //Device is topleveldir
		mo.setAlbumArt("@" + R.drawable.rokuradio);
		Log.v(TAG, "udn: " + server.getUDN());
		return mo;
	}

	@Override
	public void browse(MediaObject mo, Boolean level) {
		String id = mo.getId();
		Log.v(TAG, "browse " + id);

		if(id.equals("")) {
			mService.setServerList(mo, toplevelBrowse(), level);
		}
		else {
			levelBrowse(mo, level);
		}
	}




	@Override
	public String getFriendlyName() {
		return "Radio Roku stations";
	}

	@Override
	public String getUDN() {
		return UDN;
	}

	/**
	 * Network work stays off the calling thread, and the progress dialog is dismissed whether or
	 * not stations were found.
	 */
	void levelBrowse(final MediaObject mo, final boolean level) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				mService.showProgress("", mService.getString(R.string.loading1, mo.getTitle()));
				MediaQueue queue = requestQueue(mo);
				if(queue.size() != 0) {
					for(MediaObject obj : queue) {
						obj.setDevice(RokuRadioServer.this);
						// Items get both albumArtURI nodes; folders get the single Roku icon
						// instead.
						if(obj.isItem()) {
							Node md = obj.getMetaData();
							md.add(mAlbumArtSmall);
							md.add(mAlbumArtBig);
						}
						else {
							obj.setAlbumArt("@" + R.drawable.rokuradio);
						}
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

	MediaQueue toplevelBrowse() {
		MediaQueue queue = new MediaQueue();

		MediaObject top = new MediaObject();
		// The 100 passed to the title matches Count=100 in the URL, and Start=0 asks for the first
		// block.
		top.setTitle(mService.getString(R.string.top1, 100));
		top.setId("http://www.radioroku.com/services/browse_stations.php?Top=true&Start=0&Count=100");
		queue.add(top);

		MediaObject countries = new MediaObject();
		countries.setTitle(mService.getString(R.string.countries));
		countries.setId("http://www.radioroku.com/services/browse.php?Type=3");
		queue.add(countries);

		MediaObject genres = new MediaObject();
		genres.setTitle(mService.getString(R.string.genres));
		genres.setId("http://www.radioroku.com/services/browse.php?Type=2");
		queue.add(genres);

		MediaObject languages = new MediaObject();
		languages.setTitle(mService.getString(R.string.languages));
		languages.setId("http://www.radioroku.com/services/browse.php?Type=1");
		queue.add(languages);

		// The root folders get this device so that browsing into them calls back into levelBrowse
		// here.
		for(MediaObject mo : queue) {
			mo.setDevice(this);
			mo.setAlbumArt("@" + R.drawable.rokuradio);
		}

		return queue;
	}

	@Override
	public void createContextMenu(int pos, ContextMenu menu) {
		MediaObject mo = mService.getBrowserItem(pos);
		// This follows the same menu rule as RadionomyServer: favourites for containers without
		// the FAVOURITE flag, and presentation for the device row.
		if(mo.isContainer() && !mo.isFlagged(MediaObject.FAVOURITE))
			menu.add(Menu.NONE, R.id.add_favourite, Menu.NONE, R.string.add_favourite);
		if(mo.isDevice())
			menu.add(Menu.NONE, R.id.radio_presentation, Menu.NONE, R.string.presentation);
	}

}
