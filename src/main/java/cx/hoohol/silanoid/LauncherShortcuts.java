/*
 * Answers the launcher's create-shortcut request with a dialog listing saved playlists and
 * favourites. shortcutDialog collects sorted playlist names from the app's private files and
 * favourite titles from the favourites file. A click builds a shortcut intent that starts Silanoid
 * with the chosen playlist name or the favourite's XML and gives it an album-art or default icon.
 * It then sets that intent as the result and finishes. Any key press on the dialog finishes
 * without setting a result.
 */
package cx.hoohol.silanoid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;

import cx.hoohol.silanoid.playlist.DidlPlaylist;
import cx.hoohol.silanoid.server.FavouritesServer;
import cx.hoohol.silanoid.server.PlaylistServer;
import cx.hoohol.util.BitmapCache;
import cx.hoohol.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Vector;

/**
 * Major procedure:
 * - Get shortcut list: playlists and favourites
 * - User selects one
 * - Prepare intent that will start Silanoid
 */
public class LauncherShortcuts
extends Activity {
	private static final String TAG = "LauncherShortcuts";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Intent intent = getIntent();
		String action = intent.getAction();
		// Other launch actions show nothing.
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			shortcutDialog();
		}
	}
	
	private void shortcutDialog() {
    	String[] files;
    	final Vector<String> playlists = new Vector<String>();
		files = fileList();
		for (String fn : files) {
			// Stored names lose the playlist extension; getPlaylistIcon adds it back when opening
			// the file.
			if (PlaylistServer.isPlaylistFile(fn)) {
				playlists.add(fn.substring(0, fn.length() - PlaylistServer.EXT.length()));
			}
		}
		Collections.sort(playlists);
		
		// Read favourites
		MediaQueue favs = new MediaQueue();
		// A missing or unreadable favourites file leaves an empty queue, so only playlists are
		// listed.
		try (FileInputStream fis = openFileInput(FavouritesServer.FAVOURITES + FavouritesServer.EXT)) {
			favs = DidlPlaylist.read(fis);
			Log.v(TAG, "read: " + favs.toString());
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		final MediaQueue favourites = favs;
		
    	// Items hold playlists first, then favourites; onClick relies on this order to map an
    	// index back to its source.
    	final String[] items = new String[playlists.size() + favourites.size()];
    	int i = 0;
		for (String fn : playlists) {
			items[i++] = fn;
		}
		for (MediaObject f : favourites) {
			items[i++] = f.getTitle();
		}
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(getString(R.string.select_playlist));
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int item) {
	    		// For example, with 3 playlists, item 4 is favourites.get(1).
	    		if (item < playlists.size()) {
		    		setupPlaylistShortcut(playlists.get(item));
	    		} else {
	    			setupFavouriteShortcut(favourites.get(item - playlists.size()));
	    		}
	    		LauncherShortcuts.this.finish();
	    	}
	    }).setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
	    		// Every key event, such as back, closes the activity without setResult, so the
	    		// launcher gets the default cancelled result; returning true consumes the event.
	    		LauncherShortcuts.this.finish();
				return true;
			}
		});
	    builder.show();
	    return;
	}
	
	private Bitmap getFavouriteIcon(MediaObject favourite) {
		String uri = PictureUtil.getAlbumArtURI(favourite, PictureUtil.SMALL);
		Log.v(TAG, "AlbumArtURI: " + uri);
		// Falls back to the media type's default icon resource when no album-art bitmap loads.
		Bitmap icon = BitmapCache.loadBitmap(
				PictureUtil.getAlbumArtURI(favourite, PictureUtil.SMALL),
				0, 0);
		if (icon == null) {
			icon = BitmapFactory.decodeResource(
					getResources(),
					AndrMediaType.getDefaultIcon(favourite));
		}
		return icon;
	}
	
	/**
	 * Given an UPnP favourite, set up the icon and intent
	 * for launching the favourite
	 * @param favourite the favourite to launch
	 */
	private void setupFavouriteShortcut(MediaObject favourite) {
	    // Create the intent
		Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.setClassName(this, Silanoid.class.getName());
	    // The favourite travels as an XML string built by FavouritesServer.toXmlString.
	    intent.putExtra("cx.hoohol.silanoid.EXTRA_FAVOURITE",
	    		FavouritesServer.toXmlString(favourite));
	    
	    Intent shortcutIntent = new Intent();
	    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
	    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
	    		favourite.getTitle());
	    Bitmap icon = getFavouriteIcon(favourite);
		// If no bitmap is available, the shortcut references the default icon as a resource
		// instead.
		if (icon != null) {
		    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
		} else {
			Parcelable iconResource =
				Intent.ShortcutIconResource.fromContext(
					this,  AndrMediaType.getDefaultIcon(favourite));
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					iconResource);
		}
	    
	    setResult(RESULT_OK, shortcutIntent);
	}

	private void setupPlaylistShortcut(String title) {
	    // Create the intent
		Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.setClassName(this, Silanoid.class.getName());
	    // Only the playlist name is passed, without the file extension.
	    intent.putExtra("cx.hoohol.silanoid.EXTRA_PLAYLIST", title);
	    
	    // Create the destination
	    Intent shortcutIntent = new Intent();
	    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
	    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
	    
	    Bitmap icon = getPlaylistIcon(title);
		if (icon != null) {
		    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
		} else {
			Parcelable iconResource =
				Intent.ShortcutIconResource.fromContext(this,
						R.drawable.no_cover);
		    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
		    		iconResource);
		}
	    setResult(RESULT_OK, shortcutIntent);
	}
	
	private Bitmap getPlaylistIcon(String fn) {
	    MediaQueue queue = new MediaQueue();
	    // Any read failure leaves the queue empty and the icon null, so setupPlaylistShortcut uses
	    // the no_cover drawable.
	    try (FileInputStream fis = openFileInput(fn + PlaylistServer.EXT)) {
			queue = DidlPlaylist.read(fis);
	    } catch (Exception e) {
	    }
	    Bitmap icon = null;
	    // The icon is the small album art of the playlist's first entry.
	    if (queue.size() > 0) {
	    	MediaObject first = queue.get(0);
			String uri = PictureUtil.getAlbumArtURI(first, PictureUtil.SMALL);
			Log.v(TAG, "AlbumArtURI: " + uri);
			icon = BitmapCache.loadBitmap(
					PictureUtil.getAlbumArtURI(first, PictureUtil.SMALL),
					0, 0);
	    }
	    
	    return icon;
	}
}
