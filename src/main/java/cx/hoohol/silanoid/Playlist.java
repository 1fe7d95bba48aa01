/*
 * Keeps the user's playlist and the list of known renderers in two adapters, and mShowPlaylist
 * decides which one the GUI works on. Each added or inserted item is a copy of the source object,
 * marked according to the check mode. Its saved playback position goes to the player as a
 * bookmark, and edits then call onPlaylistChanged on the player. The playlist is stored as a DIDL
 * file in app-private storage. When the item ids have changed since the last backup, save() first
 * renames the previous file to a backup. mGui is created in setUpGui only when an activity exists
 * and is dropped by tearDownGui.
 */
package cx.hoohol.silanoid;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;

import cx.hoohol.silanoid.gui.PlaylistAdapter;
import cx.hoohol.silanoid.gui.PlaylistGui;
import cx.hoohol.silanoid.playlist.DidlPlaylist;
import cx.hoohol.silanoid.renderer.RendererIfc;
import cx.hoohol.silanoid.server.ServerIfc;
import cx.hoohol.util.Apply;
import cx.hoohol.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class Playlist {
	private static final String TAG = "Playlist";
	private static final String PLAYLIST = ".playlist";
	private static final String BACKUP = "Backup";
	public static final String EXT = ".didl";
	private SilService mService;
	private Player mPlayer;
	private PlaylistGui mGui;
	private SharedPreferences mPrefs;
	private PlaylistAdapter mPlaylistAdapter;
	private PlaylistAdapter mRendererAdapter;
	/**
	 * Check mode, cycled through 0, 1 and 2 by flipCheck and kept in preferences. Items are marked
	 * in every mode except 1, and only mode 0 makes the playlist confirmable.
	 */
	private int mCheck = 0;
	/**
	 * True while a renderer is set; menus and the GUI then work on the playlist, otherwise on the
	 * renderer list.
	 */
	private boolean mShowPlaylist;
	
	Playlist(SilService service, Player player) {
		mService = service;
		mPlayer = player;
		mGui = null;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mService);
		mCheck = mPrefs.getInt("playlist_check", 0);
		mPlaylistAdapter = new PlaylistAdapter(mService, R.id.pl_title);
		mPlaylistAdapter.setCheck(mCheck);
		mRendererAdapter = new PlaylistAdapter(mService, R.id.pl_title);
		mShowPlaylist = false;
	}
	
	protected void setUpGui() {
		if (mService.getActivity() != null) {
			// Reuses an existing GUI, so repeated set-up does not replace it.
			if (mGui == null) mGui = new PlaylistGui(mService.getActivity(), this);
			mGui.setUpGui();
			mGui.setEdit(mShowPlaylist);
		}
    }
	
	public void tearDownGui() {
		Apply.apply(mGui, "tearDownGui");
		mGui = null;
	}

	public void setRendererList(final MediaQueue list) {
		// The copy runs later on the UI thread, so it reads list as it is at that time, not at the
		// call.
		mService.runOnUiThread(new Runnable() {
			public void run() {
				mRendererAdapter.clear();
				for (int i = 0; i < list.size(); i++) {
					mRendererAdapter.add(list.get(i));
				}
			}
		});
	}
	
	/**
	 * Stores the hash before renaming, so a failed rename still counts as backed up. save() calls
	 * this before writing, so the backup holds the previous save. Reordering items does not change
	 * the hash, so a reorder alone triggers no backup.
	 */
	protected void backup() {
		int hash0 = mPrefs.getInt("playlist_hash", 0);
		int hash = hashCode();
		if (hash != hash0) {
			SharedPreferences.Editor editor = mPrefs.edit();
	        editor.putInt("playlist_hash", hash);
			editor.commit();
			
			File dir = mService.getFilesDir();
			File old = new File(dir, PLAYLIST + EXT);
			File back = new File(dir, BACKUP + EXT);
			try {
				old.renameTo(back);
			} catch (Exception e) {
				// Oh well. No backup.
			}
		}
	}
	
	/**
	 * Moves PLAYING, the flag getPlayingIdx looks for, from o to n, skipping out-of-range indices.
	 * Returns -1 for an out-of-range n, but returns n unchanged when o == n.
	 */
	protected int changeCurrent(int o, int n, boolean scroll) {
		if (o != n) {
			int length = mPlaylistAdapter.getCount();
			if (o >= 0 && o < length) {
				mPlaylistAdapter.getItem(o).removeFlags(MediaObject.PLAYING);
				updatePlayingView(o);
			}
			if (n >= 0 && n < length) {
				mPlaylistAdapter.getItem(n).addFlags(MediaObject.PLAYING);
				updatePlayingView(n);
				if (scroll) scrollTo(n);
			}

			// At this point o has already lost PLAYING, so -1 means no item now carries the flag.
			if (n < 0 || n >= length) return -1;
		}
		return n;
	}
	
	/**
	 * Only acts when item k is SEQUENCED. Walks back from k setting DISABLED on items of the same
	 * server, compared by identity. It stops at the first one already set, so repeated calls only
	 * reach the previous boundary.
	 */
	void disableItems(int k) {
		if (k >= 0) {
			MediaObject mok = mPlaylistAdapter.getItem(k);
			if (mok.isFlagged(MediaObject.SEQUENCED)) {
				ServerIfc s = mok.getServer();
				MediaObject mo; 
				// Starts at k itself, so item k is disabled too.
				for (int i = k; i >= 0; i--) {
					mo = mPlaylistAdapter.getItem(i);
					if (mo.getServer() == s) {
						if (mo.isFlagged(MediaObject.DISABLED)) break;
						mo.addFlags(MediaObject.DISABLED);
						updateView(i);
					}
				}
			}
		}
	}
	
	Player getPlayer() {
		return mPlayer;
	}

	public RendererIfc getRenderer() {
		return getPlayer().getRenderer();
	}
	
	public PlaylistAdapter getCurrentAdapter() {
		return mShowPlaylist? mPlaylistAdapter : mRendererAdapter;
	}

	
	public void add(List<MediaObject> list) {
		add(list, false);
	}
	
	/**
	 * Items are copied. When playing is true, only the first item with a saved position gets
	 * PLAYING. On OutOfMemoryError the items added so far stay, and listeners are still notified.
	 */
	public void add(List<MediaObject> list, boolean playing) {
		Log.v(TAG, "add");
		try {
			for (MediaObject item: list) {
				MediaObject obj = new MediaObject(item);
				obj.setMark(mCheck != 1);
				if (item.hasLastPlaybackPosition()) {
					// The original item is passed to the player, not the copy.
					setBookmark(item);
					if (playing) {
						obj.addFlags(MediaObject.PLAYING);
						playing = false;
					}
				}
				mPlaylistAdapter.add(obj);
			}
		} catch (OutOfMemoryError e) {
			mService.onLowMemory();
		}
		// Listeners are told once, after the whole list.
		getPlayer().onPlaylistChanged();
	}

	/**
	 * A negative idx leaves the playlist view for the renderer list, and returns false if that
	 * list is already shown. Otherwise idx picks a renderer from the renderer list. Any failure
	 * there is ignored, and true is still returned.
	 */
	public boolean cd(int idx) {
    	if (idx < 0) {
    		if (!mShowPlaylist) return false;
    		mShowPlaylist = false;
    		Apply.apply(mGui, "setEdit", mShowPlaylist);
    		Apply.apply(mGui, "updateAdapter");
    	} else {
    		// Might be destroyed, etc.
    		try {
    			MediaObject mo = mRendererAdapter.getItem(idx);
    			mService.setRenderer((RendererIfc) mo.getDevice(), false, true);
    		} catch (Exception e) {}
    	}
		return true;
    }
	
	public void onLayoutChange() {
		Apply.apply(mGui, "onLayoutChange");
	}

	public void setRenderer(final RendererIfc renderer) {
		// A null renderer switches back to the renderer list.
		mShowPlaylist = (renderer != null);
		Apply.apply(mGui, "setEdit", mShowPlaylist);
		if (mGui != null) {
			mService.runOnUiThread(new Runnable() {
				public void run() {
					mGui.updateRenderer(renderer);
				}
			});
		}
    }
	
	public void createContextMenu(final int position, ContextMenu menu) {
    	MediaObject item;
    	Log.v(TAG, "position: " + position + " mShowPlaylist: "+mShowPlaylist);
    	// The item comes from whichever list is shown, matching the position the GUI reported.
    	if (mShowPlaylist) item = mPlaylistAdapter.getItem(position);
    	else item = mRendererAdapter.getItem(position);
    	AndrDeviceIfc device = (AndrDeviceIfc) item.getDevice();
		
		if (item.isItem()) {
			menu.add(Menu.NONE, Silanoid.CTXT_PLAY, Menu.NONE, R.string.play);
			if (item.isFlagged(MediaObject.TRANSIENT)) {
				menu.add(Menu.NONE, Silanoid.CTXT_ADD_ITEM, Menu.NONE, R.string.add_item_to);
			}
			if (item.isDownloadable()) {
				menu.add(Menu.NONE, Silanoid.CTXT_DOWNLD, Menu.NONE, R.string.download);
			}
			if (item.isFlagged(MediaObject.EDITABLE)) {
				menu.add(Menu.NONE, Silanoid.CTXT_EDIT, Menu.NONE, R.string.edit);
			}
			menu.add(Menu.NONE, Silanoid.CTXT_REFRESH, Menu.NONE, R.string.refresh);
			menu.add(Menu.NONE, Silanoid.CTXT_WEBINFO, Menu.NONE, R.string.webinfo);
		}
		// Delete is offered for items and for objects with an empty UPnP class.
		if (item.isItem() || item.getUpnpClass().equals("")) {
			menu.add(Menu.NONE, Silanoid.CTXT_DELETE, Menu.NONE, R.string.delete);
		}

		// Device entries are added only in the renderer list view.
		if (!mShowPlaylist && device != null) device.createContextMenu(position, menu);
	}

	public boolean contextItemSelected(int item, final int position) {
		// Only the playlist view is handled here. False, also returned for an unknown menu id,
		// leaves the selection to other handlers.
		if (mShowPlaylist) {
			MediaObject mo;
			
			if (mShowPlaylist) mo = mPlaylistAdapter.getItem(position);
			else mo = mRendererAdapter.getItem(position);

			switch (item) {
			case Silanoid.CTXT_PLAY:
				mService.play(position);
				break;
			case Silanoid.CTXT_DELETE:
				remove(position);
				break;
			case Silanoid.CTXT_DOWNLD:
				Apply.background(mService.getActivity(), "download", mPlaylistAdapter.getItem(position));
				break;
			case Silanoid.CTXT_EDIT:
				mService.getActivity().editItem(mPlaylistAdapter.getItem(position));
				break;
			case Silanoid.CTXT_REFRESH:
				// Refresh runs off the UI thread; on any error the progress is dismissed and the
				// error is shown as a toast.
				new Thread(new Runnable() {
					public void run() {
						try {
							MediaObject item = mPlaylistAdapter.getItem(position);
							mService.showProgress(mService.getString(R.string.refreshing), item.getTitle());
							mService.refresh(item, 2);
							mService.dismissProgress();
							updateView(position);
						} catch (Throwable e) {
							mService.dismissProgress();
							mService.error_toast(mService.getString(R.string.refresh) + ": " + e);
						}
					}}).start();
				break;
			case Silanoid.CTXT_ADD_ITEM:
				mService.getActivity().addItem(mo);
				break;
			default:
				return false;
			}
			return true;
		}
		return false;
	}

	public void clear() {
		mPlaylistAdapter.clear();
		getPlayer().onPlaylistChanged();
	}

	public void clearMarked() {
		for (int i = 0; i < mPlaylistAdapter.getCount(); i++) {
			if (mPlaylistAdapter.getItem(i).isFlagged(MediaObject.MARK)) {
				mPlaylistAdapter.remove(mPlaylistAdapter.getItem(i));
				// Steps back so the item that moved into slot i is checked too.
				i--;
			}
		}
		getPlayer().onPlaylistChanged();
	}
	
	public void shuffle() {
		// get returns the live items; clearing and re-adding puts fresh copies of them in the
		// adapter in the new order.
		MediaQueue list = get();
		// The preference "shuffle_restp" selects shuffleRest over shuffle.
		if (mPrefs.getBoolean("shuffle_restp", false))
			MediaQueue.shuffleRest(list);
		else
			MediaQueue.shuffle(list);
		mPlaylistAdapter.clear();
		add(list);
	}

	public void sort(int type) {
		MediaQueue list = get();
		MediaQueue.sort(list, type);
		mPlaylistAdapter.clear();
		add(list);
	}

	public void add(MediaObject item) {
		Log.v(TAG, "add");
		MediaObject obj = new MediaObject(item);
		obj.setMark(mCheck != 1);
		mPlaylistAdapter.add(obj);
		if (item.hasLastPlaybackPosition()) {
			setBookmark(item);
		}
		getPlayer().onPlaylistChanged(false);
	}

	/**
	 * The returned queue holds the adapter's own objects, so changing them changes the playlist.
	 */
	public MediaQueue get() {
		MediaQueue list = new MediaQueue();
		MediaObject obj;
		for (int i = 0; i < mPlaylistAdapter.getCount(); i++) {
			obj = mPlaylistAdapter.getItem(i);
			list.add(obj);
		}
		return list;
	}
	
	public MediaObject get(int idx) {
		if (idx >= 0 && idx < mPlaylistAdapter.getCount()) return mPlaylistAdapter.getItem(idx);
		else return null;
	}
	
	public MediaObject get(String id) {
		return get(indexOf(id));
	}
	
	/**
	 * Keeps items whose flags all lie inside filter. Example: with filter PLAYING|MARK, an item
	 * with only MARK is kept, one with MARK|DISABLED is dropped, and one with no flags is kept.
	 */
	public MediaQueue getFiltered(int filter) {
		MediaQueue list = new MediaQueue();
		MediaObject item;
		for (int i = 0; i < mPlaylistAdapter.getCount(); i++) {
			item = mPlaylistAdapter.getItem(i);
			int flags = item.getFlags();
			if ((flags & filter) == flags) list.add(item);
		}
		return list;
	}
	
	public void insert(MediaObject item) {
		// With nothing playing, getPlayingIdx gives -1, so the item goes to the front.
		insert(item, getPlayingIdx() + 1);
	}
	
	public void insert(MediaObject item, int pos) {
		Log.v(TAG, "insert into" + pos);
		MediaObject obj = new MediaObject(item);
		obj.setMark(mCheck != 1);
		mPlaylistAdapter.insert(obj, pos);
		if (item.hasLastPlaybackPosition()) {
			setBookmark(item);
		}
		getPlayer().onPlaylistChanged(false);
	}

	public int size() {
		return mPlaylistAdapter.getCount();
	}

	public void remove(int idx) {
		mPlaylistAdapter.remove(mPlaylistAdapter.getItem(idx));
		getPlayer().onPlaylistChanged(false);
	}

	/**
	 * to is applied after the removal, so it indexes the list without the moved item.
	 */
	public void move(int from, int to) {
		if (from != to) {
			MediaObject obj = mPlaylistAdapter.getItem(from);
			mPlaylistAdapter.remove(obj);
			mPlaylistAdapter.insert(obj, to);
			getPlayer().onPlaylistChanged(false);
		}
	}

	public void replace(List<MediaObject> list) {
		replace(list, false);
	}
	
	public void replace(List<MediaObject> list, boolean playing) {
		Log.v(TAG, "setPlaylist");
		clear();
		add(list, playing);
	}

	public void read() {
		read(PLAYLIST);
	}
	
	/**
	 * A missing file leaves the playlist unchanged.
	 */
	public void read(String playlist) {
		try {
			FileInputStream fin = mService.openFileInput(playlist + EXT);
			MediaQueue list = DidlPlaylist.read(fin);
			replace(list);
			fin.close();
		} catch (FileNotFoundException e) {
			// You don't need to be scared of this
		} catch (IOException e) {
		}
	}

	public void saveAs(MediaQueue queue) {
		saveAs(queue, "");
	}
	
	/**
	 * The entered name gets EXT appended and becomes the default name for the next save dialog.
	 */
	public void saveAs(final MediaQueue queue, String name) {
		Log.v(TAG, "save as");
		mService.edit(mService.getString(R.string.save_playlist),
				mService.getString(R.string.save_as), name, new Silanoid.EditCallback() {
			public void run() {
				mService.setDefaultPlaylistName(mEditValue);
				save(queue, mEditValue + EXT);
			}
		});
	}
	
	/**
	 * Saves the current playlist rather than a given queue, starting the dialog with the default
	 * name.
	 */
	public void saveAs() {
		Log.v(TAG, "save as");
		mService.edit(mService.getString(R.string.save_playlist),
				mService.getString(R.string.save_as), mService.getDefaultPlaylistName(), new Silanoid.EditCallback() {
			public void run() {
				mService.setDefaultPlaylistName(mEditValue);
				save(mEditValue + EXT);
			}
		});
	}
	
	public void save(MediaQueue playlist, String playlistName) {
		// MODE_PRIVATE overwrites any existing file; a failed write still closes it.
		try (FileOutputStream fos = mService.openFileOutput(playlistName, Context.MODE_PRIVATE)) {
			DidlPlaylist.write(playlist, fos);
		} catch (FileNotFoundException e) {
		} catch (Throwable e) {
		}
	}
	
	/**
	 * XOR of the ids of non-transient items, so order does not matter and two equal ids cancel
	 * out; backup uses it to detect changes.
	 */
	@Override
	public int hashCode() {
		int hash = 0;
		for (int i = 0; i < mPlaylistAdapter.getCount(); i++) {
			MediaObject obj = mPlaylistAdapter.getItem(i);
			if (!obj.isFlagged(MediaObject.TRANSIENT)) {
				hash = hash ^ obj.getId().hashCode();
			}
		}
		return hash;
	}
	
	/**
	 * Mutates live items: res is cleared for TRANS_RSC and saved positions are stripped. The
	 * bookmark is created after stripping and cleared after writing.
	 */
	public void save(String playlistName) {
		MediaQueue playlist = new MediaQueue();
		for (int i = 0; i < mPlaylistAdapter.getCount(); i++) {
			MediaObject obj = mPlaylistAdapter.getItem(i);
			if (obj.isFlagged(MediaObject.TRANS_RSC)) {
				obj.setMetaData(MediaObject.RESOURCE, "");
			}
			
			obj.removeLastPlaybackPosition();
			playlist.add(obj);
		}
		createBookmark();
		save(playlist, playlistName);
		setBookmark(null);
	}
	
	void createBookmark() {
		getPlayer().createBookmark();
	}
	
	void setBookmark(MediaObject item) {
		getPlayer().setBookmark(item);
	}
	
	/**
	 * backup must run first so the old file is renamed before it is overwritten.
	 */
	public void save() {
		backup();
		save(PLAYLIST + EXT);
	}

	public boolean isConfirmable() {
		return (mCheck==0);
	}

	/**
	 * Example: mode 2 becomes 0. Every item is then re-marked for the new mode and the adapter is
	 * redrawn.
	 */
	public void flipCheck() {
		mCheck = (mCheck + 1) % 3;
		SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("playlist_check", mCheck);
		editor.commit();
		for (int i = 0; i < mPlaylistAdapter.getCount(); i++) {
			mPlaylistAdapter.getItem(i).setMark(mCheck != 1);
		}
		mPlaylistAdapter.setCheck(mCheck);
		mPlaylistAdapter.notifyDataSetChanged();
	}

	/**
	 * After a fixed 10-second wait on a background thread, asks the server for its playlist and
	 * appends a non-empty result on the UI thread. An interrupt during the wait drops the request.
	 */
	public void request(final ServerIfc server) {
		if (server != null) {
			new Thread(new Runnable() {
				public void run() {
					 // quick and stupid thing: wait a while to be sure
					 // not to request any playlist before it can be provided
					try {
						Thread.sleep(10000);
					} catch (Exception e) {
						// We were got at during our sleep, it appears...
						return;
					}
					
					final MediaQueue queue = server.requestPlaylist();
					if (queue != null && queue.size() > 0) {
						mService.runOnUiThread(new Runnable() {
							public void run() {
								add(queue);
							}
						});
					}
				}}).start();
		}
	}
	
	/**
	 * Returns the index of the first item whose res equals uri, or -1.
	 */
	public int indexOfUri(String uri) {
		for (int i = 0; i < mPlaylistAdapter.getCount(); i++) {
			if (uri.equals(mPlaylistAdapter.getItem(i).getRes()))
				return i;
		}
		return -1;
	}
	
	public int indexOf(String id) {
		for (int i = 0; i < mPlaylistAdapter.getCount(); i++) {
			if (id.equals(mPlaylistAdapter.getItem(i).getId()))
				return i;
		}
		return -1;
	}
	
	/**
	 * Returns the index of the first item flagged PLAYING, or -1.
	 */
	public int getPlayingIdx() {
		for (int i = 0; i < mPlaylistAdapter.getCount(); i++) {
			if (mPlaylistAdapter.getItem(i).isFlagged(MediaObject.PLAYING)) return i;
		}
		return -1;
	}
	
	/**
	 * Prefers the PLAYING item, then the first item with a saved playback position, else -1.
	 */
	public int getPlayingPlaybackIdx() {
		for (int i = 0; i < mPlaylistAdapter.getCount(); i++) {
			if (mPlaylistAdapter.getItem(i).isFlagged(MediaObject.PLAYING)) return i;
		}
		for (int i = 0; i < mPlaylistAdapter.getCount(); i++) {
			if (mPlaylistAdapter.getItem(i).hasLastPlaybackPosition()) return i;
		}
		return -1;
	}

	public void scrollTo(int position) {
		Apply.apply(mGui, "scrollTo", position);
	}

	public boolean showsPlaylist() {
		return mShowPlaylist;
	}

	public String toString(int type) {
		return get().toString(type);
	}
	
	private void updatePlayingView(int pos) {
		Apply.apply(mGui, "updatePlayingView", pos);
	}

	private void updateView(int pos) {
		Apply.apply(mGui, "updateView", pos);
	}
}
