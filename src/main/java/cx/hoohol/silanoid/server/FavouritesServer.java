/*
 * Keeps the user's favourites as a local media server. The list is loaded from the app-private
 * file ".favourites.didl" at construction and held in mFavourites. addToFavourites lets the user
 * retitle a new object built from the chosen one, flags it, sorts the list and writes the whole
 * list back. Browsing the root shows that in-memory list, and static helpers convert a single
 * entry to and from DIDL-Lite text.
 */
package cx.hoohol.silanoid.server;

import android.content.Context;
import android.view.ContextMenu;

import cx.hoohol.silanoid.AndrDeviceIfc;
import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.silanoid.playlist.DidlPlaylist;
import cx.hoohol.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FavouritesServer implements ServerIfc, AndrDeviceIfc {
	public static final String UDN = "UDN_FAVOURITES_SERVER";
	public static final String ENABLED = "favourites_server_enabled";
	public static final String FAVOURITES = ".favourites";
	public static final String EXT = ".didl";
	private static final String TAG = "FavouritesServer";

	private String mUDN;
	private SilService mService;
	/**
	 * This list is the one the root browse shows, getVisible counts and saveFavourites writes.
	 */
	private MediaQueue mFavourites;

	/**
	 * Runs synchronously on the caller's thread. Only the root lists anything, and it sorts
	 * mFavourites itself in place, since queue aliases it. Other ids just set the default playlist
	 * name, and an empty queue never reaches setServerList.
	 */
	@Override
	public void browse(final MediaObject mo, Boolean level) {
		MediaQueue queue = new MediaQueue();
		mService.showProgress("", mService.getString(R.string.loading1,
				mo.getTitle()));
		String id = mo.getId();
		if (id.equals("")) {
			queue = mFavourites;
		} else {
			mService.setDefaultPlaylistName(mo.getTitle());
		}
		if (queue.size() > 0) {
			if (id.equals(""))
				MediaQueue.sort(queue);
			mService.setServerList(mo, queue, level);
		}
		mService.dismissProgress();
	}

	public static MediaObject create(SilService app) {
		MediaObject mo = new MediaObject();
		// The constructor already reads the favourites file, and mUDN is assigned afterwards.
		FavouritesServer server = new FavouritesServer(app);
		mo.setDevice(server);
		mo.setTitle(app.getString(R.string.favourites_server));
		mo.setId("");
		mo.setAlbumArt("@" + R.drawable.fav_folder);
		mo.setUpnpClass("object.device.mediaServer");
		server.mUDN = UDN;
		Log.v(TAG, "udn: " + server.mUDN);
		return mo;
	}

	FavouritesServer(SilService app) {
		mService = app;
		mFavourites = readFavourites();
	}

	public void addToFavourites(MediaObject mo) {
		// Objects from this server are not added again.
		if (mo.getDevice() == this)
			return;
		final MediaObject obj = new MediaObject(mo);
		// The callback runs with the title the user entered. The file is rewritten after every
		// addition.
		mService.edit(R.string.title, R.string.title_enter, mo.getTitle(),
				new Silanoid.EditCallback() {
					@Override
					public void run() {
						obj.setTitle(mEditValue);
						obj.addFlags(MediaObject.FAVOURITE);
						mFavourites.add(obj);
						MediaQueue.sort(mFavourites);
						saveFavourites();
					}
				});
	}

	@Override
	public boolean contextItemSelected(int item, int pos) {
		switch (item) {
		case Silanoid.CTXT_DELETE:
			Log.v(TAG, "delete at position: " + pos);
			break;
		}
		return true;
	}

	@Override
	public void createContextMenu(int pos, ContextMenu menu) {
		MediaObject mo = mService.getBrowserItem(pos);
		// Delete is offered only on playlist containers.
		if (mo.getUpnpClass().equals("object.container.playlistContainer")) {
			menu.add(0, Silanoid.CTXT_DELETE, 0, R.string.delete);
		}
	}

	/**
	 * The browser row is removed first, and the file is then rewritten from mFavourites.
	 */
	public void deletePosition(int pos) {
		mService.removeBrowserItem(pos);
		saveFavourites();
	}

	@Override
	public int deviceType() {
		return SERVER;
	}

	@Override
	public void eventReceived(String sid, String var) {
	}

	@Override
	public String getFriendlyName() {
		return mService.getString(R.string.playlist_server);
	}

	@Override
	public String getUDN() {
		return mUDN;
	}

	@Override
	public boolean getVisible() {
		// The server is shown only while at least one favourite exists.
		return mFavourites.size() > 0;
	}

	@Override
	public boolean refresh(MediaObject mo, int flag) {
		Log.w(TAG, "refreshing shouldn't occur");
		return true;
	}

	@Override
	public boolean getCapability(int flag) {
		return false;
	}

	/**
	 * A missing or unreadable file yields an empty list, not null. Every loaded entry gets the
	 * FAVOURITE flag, as newly added ones do.
	 */
	public MediaQueue readFavourites() {
		Log.v(TAG, "read favs");
		String filename = FAVOURITES + EXT;
		MediaQueue list = new MediaQueue();
		try {
			FileInputStream fis = mService.openFileInput(filename);
			list = DidlPlaylist.read(fis);
			fis.close();

			Log.v(TAG, "read: " + list.toString());
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		for (MediaObject next : list) {
			next.addFlags(MediaObject.FAVOURITE);
		}
		return list;
	}

	public void saveFavourites() {
		Log.v(TAG, "save favs");
		String filename = FAVOURITES + EXT;
		try {
			// MODE_PRIVATE replaces the whole file. An I/O error leaves the file unchanged and the
			// in-memory list as it is.
			FileOutputStream fos = mService.openFileOutput(filename,
					Context.MODE_PRIVATE);
			DidlPlaylist.write(mFavourites, fos);
			fos.close();

			Log.v(TAG, "saved: " + mFavourites.toString());
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Returns the first entry of the parsed DIDL text, or null when parsing fails or the document
	 * has no entries.
	 */
	static public MediaObject toObject(String entry) {
		MediaObject item = null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(
					entry.getBytes());
			MediaQueue list = DidlPlaylist.read(bis);
			item = list.get(0);
		} catch (Exception e) {
		}
		return item;
	}

	/**
	 * Wraps the object's string form in a DIDL-Lite root that declares the dc, upnp, dlna, sec and
	 * sil prefixes, the shape toObject parses.
	 */
	static public String toXmlString(MediaObject favourite) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<DIDL-Lite"
				+ " xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
				+ " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
				+ " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\""
				+ " xmlns:sec=\"http://www.sec.co.kr/\""
				+ " xmlns:sil=\"http://media-app.example/ns/\" "
				+ ">\n"
				+ favourite.toString()
				+ "</DIDL-Lite>\n";
	}

	@Override
	public void release() {
	}

	@Override
	public boolean setRating(MediaObject mo, String rating) {
		return false;
	}

	@Override
	public void subscribe() {
	}

	@Override
	public void unsubscribe() {
	}

	@Override
	public long getProperties() {
		return 0;
	}

	@Override
	public boolean hasAction(String action) {
		return false;
	}

	@Override
	public MediaQueue requestPlaylist() {
		return null;
	}

	@Override
	public boolean isSearchable(MediaObject mo) {
		return false;
	}

	@Override
	public void search(MediaObject mo) {
	}

	@Override
	public long updateId() {
		// -1 is the fixed update id this server reports.
		return -1;
	}

	@Override
	public void syncUdnPrefs() {
	}
}
