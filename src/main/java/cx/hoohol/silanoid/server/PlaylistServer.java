/*
 * Presents playlists kept as files in the app's private storage as a media server. Each .didl file
 * name encodes a virtual folder path with "-" between levels, and browse() rebuilds the folder
 * tree from the file list for the id being viewed, while a playlist's tracks are read through
 * DidlPlaylist. Playlists can be copied to and from a UPnPlay/Playlists folder on external
 * storage, driven by the context menu. Many device interface methods are empty or return fixed
 * values.
 */
package cx.hoohol.silanoid.server;

import android.content.Context;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Menu;

import cx.hoohol.silanoid.AndrDeviceIfc;
import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.silanoid.playlist.DidlPlaylist;
import cx.hoohol.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class PlaylistServer implements ServerIfc, AndrDeviceIfc {
	
	public static final String UDN = "UDN_PLAYLIST_SERVER";
	private static final String TAG = "PlaylistServer";
	/**
	 * Subfolder under UPnPlay on external storage that export writes to and import reads from.
	 */
	private static final String PLAYLIST_DIR	= "Playlists";
	public static final String ENABLED = "playlist_server_enabled";
	

	public static final String EXT = ".didl";
	/**
	 * Separates virtual folder levels in file names, e.g. "rock-old-a.didl" is playlist a in
	 * folder old inside rock.
	 */
	public static final String DIR_SEP = "-"; // Playlist naming scheme
	
	private String mUDN;
	private SilService mService;
	
	PlaylistServer(SilService service) {
		mService = service;
	}
	
	/**
	 * Builds the root entry with an empty id; since every file name starts with the empty string,
	 * browsing it lists the top level.
	 */
	public static MediaObject create(SilService app) {
		MediaObject mo = new MediaObject();
		PlaylistServer server = new PlaylistServer(app);	
		mo.setDevice(server);
		mo.setTitle(app.getString(R.string.playlist_server));
		mo.setMetaData("dvc:modelDesc", "UPnPlay Playlists");
		mo.setId("");
		mo.setAlbumArt("@" + R.drawable.ic_albumart_sil);
		mo.setUpnpClass("object.device.mediaServer");
		server.mUDN = UDN;
		Log.v(TAG, "udn: " + server.mUDN);
		return mo;
	}
	
	@Override
	public long updateId() {
		return -1;
	}

	@Override
	public void subscribe() {
	}
	
	@Override
	public boolean refresh(MediaObject mo, int strength) {
		Log.w(TAG, "refreshing shouldn't occur");
		return true;
	}
	
	/**
	 * Runs on the calling thread. Folder ids end in DIR_SEP, while playlist ids are the file
	 * names. With files "rock-old-a.didl" and "b.didl", id "" gives "b.didl" and "rock-"; id
	 * "rock-" finds the separator searched from position 5 at index 8 and gives "rock-old-". The
	 * TreeSet drops duplicate folders.
	 */
	@Override
	public void browse(MediaObject mo, Boolean save) {
			MediaQueue queue = new MediaQueue();
			mService.showProgress("",
					mService.getString(R.string.loading1, mo.getTitle()));
			String id = mo.getId();
			/*
			 * Playlist naming scheme:
			 * /FriendlyName/dir1/dir2/playlist
			 * Filename is: dir1-dir2-playlist.didl
			 * Directory separator see above.
			 */
			if (isPlaylistFile(id)) { // Tracks listing
				mService.setDefaultPlaylistName(getPlaylistName(id));
				queue = readPlaylist(id);
			} else { // Browse sub dirs
				String[] filelist = mService.fileList();
				Set<String> containers = new TreeSet<String>();
				for (String file : filelist) { // All directories, branches
					// Do not show .nomedia
					if (isPlaylistFile(file) && file.startsWith(id)) {
						// The search starts after the id prefix, so only the separator of the next
						// level counts.
						int idx = file.indexOf(DIR_SEP, id.length());
						if (idx > 0) { // Directory entry
							containers.add(file.substring(0, idx + 1));
						} else { // Item entry
							containers.add(file);
						}
					}
				}
				for (String cont : containers) {
					MediaObject container = new MediaObject();
					container.setId(cont);
					container.setTitle(getTitle(cont));
					container.setUpnpClass(isPlaylistFile(cont) ?
							"object.container.playlistContainer" :
							"object.container");
					container.setDevice(this);
					queue.add(container);
				}
			}
			
			// An empty result leaves the current list unchanged, though progress is still
			// dismissed. Folder listings are sorted; a playlist keeps its stored track order.
			if (queue.size() > 0) {
				if (!isPlaylistFile(id)) {
					MediaQueue.sort(queue);
				}
				mService.setServerList(mo, queue, save);
			}
			mService.dismissProgress();
	}

	// Extract the title from the "parent" id string.
	// String ends with "todir-" = dir,
	// Or identifies a playlist file.
	static String getTitle(String cont) {
		// Examples: "rock-old-" becomes "rock-old" and then "old"; "rock-old-a.didl" becomes
		// "rock-old-a" and then "a"; a name without DIR_SEP is returned whole.
		String s = (cont.endsWith(DIR_SEP)) ?
				cont.substring(0, cont.length()-1) : getPlaylistName(cont);
		int idx = s.lastIndexOf(DIR_SEP);
		if (idx > 0) {
			return s.substring(idx + 1); // Strip directory
		}
		return s;
	}
	
    @Override
    public void search(final MediaObject mo) {
    }
    
    /**
     * The server is shown only while at least one playlist file exists; an exception from the file
     * listing hides it.
     */
    @Override
	public boolean getVisible() {
    	try {
    		String[] filelist = mService.fileList();
	    	for (String file : filelist) {
	        	if (isPlaylistFile(file)) // At least one playlist
	        		return true;
	        }
    	} catch (Exception e) {
    	}
		return false;
	}
	
	/**
	 * Unlike readPlaylist, this also swallows runtime exceptions, so callers get an empty queue
	 * when reading fails.
	 */
	public MediaQueue getPlaylist(String name) {
		MediaQueue queue = new MediaQueue();
		try {
			queue = readPlaylist(name);
		} catch (Exception e) {
		}
		return queue;
	}
	
    public static boolean isPlaylistFile(String name) {
    	// Dot-prefixed names are excluded even when they carry the extension.
    	return name.endsWith(EXT) && !name.startsWith(".");
    }
	
    /**
     * Strips the extension by length only, so the name must end with EXT; a name shorter than EXT
     * throws.
     */
    public static String getPlaylistName(String file) {
    	return file.substring(0, file.length() - EXT.length());
    }
    
	public Vector<String> getPlaylistFiles() {
		Vector<String> playlists = new Vector<String>();
       	String[] filelist = mService.fileList();
        for (String file : filelist) {
        	if (isPlaylistFile(file)) {
        		playlists.add(file);
        	}
        }
		return playlists;
	}
    
	/**
	 * Reads a private file by name; a missing file or an I/O error leaves an empty queue, and
	 * try-with-resources closes the stream.
	 */
	public MediaQueue readPlaylist(String name) {
		MediaQueue queue = new MediaQueue();
		try (FileInputStream fin = mService.openFileInput(name)) {
		    queue = DidlPlaylist.read(fin);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return queue;
	}
	
    @Override
    public MediaQueue requestPlaylist() {
    	return null;
    }
    
    /**
     * Copies one private playlist to UPnPlay/Playlists on external storage under the same name,
     * replacing an existing file. Nothing happens when storage isn't mounted, and errors are
     * ignored.
     */
    public void exportPlaylist(String name) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
	        try {
		        File root = Environment.getExternalStorageDirectory(); // Root
		        File dir = new File(root, "UPnPlay");	        
		        File playlistDir = new File(dir, PLAYLIST_DIR);
		        playlistDir.mkdirs();
		        File file = new File(playlistDir, name);
		        MediaQueue playlist = readPlaylist(name);
				FileOutputStream fos = new FileOutputStream(file);
				DidlPlaylist.write(playlist, fos);
		        fos.close();
	        } catch (Exception e) {
	        	
	        }        	
        }
    }
    
	/**
	 * Copies each .didl file from the external folder into private storage, replacing same-named
	 * playlists. An exception ends the loop, so files already copied stay and later ones are
	 * skipped.
	 */
	public void importPlaylists() {
		String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
	        try {
		        File root = Environment.getExternalStorageDirectory(); // Root
		        File dir = new File(root, "UPnPlay");	        
		        File playlistDir = new File(dir, PLAYLIST_DIR);
		        playlistDir.mkdirs();
		        for (String file : playlistDir.list()) {
		        	if (isPlaylistFile(file)) {
		        		FileInputStream fin = new FileInputStream(new File(playlistDir, file));
		        		MediaQueue playlist = DidlPlaylist.read(fin);
				        fin.close();		        		
				        FileOutputStream fos = mService.openFileOutput(file, Context.MODE_PRIVATE);
						DidlPlaylist.write(playlist, fos);
				        fos.close();
		        	}
		        }
	        } catch (Exception e) {
	        	
	        }
        }    
	}
	
    /**
     * Exports each private playlist file in turn through exportPlaylist().
     */
    public void exportPlaylists() {
       	String[] filelist = mService.fileList();
        for (String file : filelist) {
        	if (isPlaylistFile(file)) {
        		exportPlaylist(file);
        	}
        }
    }
	
	@Override
	public boolean setRating(final MediaObject mo, String rating) {
		return false;
	}
	
    @Override
    public void eventReceived(String name, String val) {
    }
    
    @Override
    public long getProperties() {
    	return 0;
    }

	@Override
	public void release() {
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
	public int deviceType() {
		return SERVER;
	}

	@Override
	public void syncUdnPrefs() {
	}

	@Override
	public void unsubscribe() {
	}
	
	@Override
	public boolean hasAction(String s) {
		return false;
	}
	
	@Override
	public boolean getCapability(int type) {
        return false;
	}
	
    @Override
    public boolean isSearchable(final MediaObject mo) {
        return false;
    }
	
	/**
	 * Playlist entries get delete and export, the server's root entry gets export-all and import,
	 * and other entries get no menu.
	 */
	@Override
	public void createContextMenu(int position, ContextMenu menu) {
		MediaObject mo = mService.getBrowserItem(position);
		if(mo.getUpnpClass().equals("object.container.playlistContainer")) {
			/*
			 * Playlist context menu
			 */
			menu.add(Menu.NONE, Silanoid.CTXT_DELETE,  Menu.NONE, R.string.delete);
			menu.add(Menu.NONE, Silanoid.CTXT_EXPORT,  Menu.NONE, R.string.exprt);
		} else if (mo.getUpnpClass().equals("object.device.mediaServer")) {
			/*
			 * Top level menu
			 */
			menu.add(Menu.NONE, Silanoid.CTXT_EXPORT,  Menu.NONE, R.string.exprt);
			menu.add(Menu.NONE, Silanoid.CTXT_IMPORT,  Menu.NONE, R.string.imprt);
		}
	}
	
	@Override
	public boolean contextItemSelected(int menuItem, int position) {
		switch (menuItem) {
		// The entry id is the private file name, so this deletes the playlist itself; the row is
		// then removed from the browser.
		case Silanoid.CTXT_DELETE: // Delete
			MediaObject mo = mService.getBrowserItem(position);
			String file = mo.getId();
			mService.deleteFile(file);
			mService.removeBrowserItem(position);
			return true;
		case Silanoid.CTXT_EXPORT: // Export
			mo = mService.getBrowserItem(position);
			// Export on the server root entry exports every playlist; on a playlist it exports
			// just that one.
			if (mo.getUpnpClass().equals("object.device.mediaServer")) {
				exportPlaylists();
			} else {
				file = mo.getId();
				exportPlaylist(file);		
			}
			return true;
		case Silanoid.CTXT_IMPORT: // Import

			importPlaylists();
			return true;
		}
		// Unknown menu items are reported as handled too.
		return true;
	}
}
