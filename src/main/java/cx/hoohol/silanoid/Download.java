/*
 * Downloads a media object's resource over HTTP into external storage and hands the new file to
 * the Android media scanner. downloadUrl drives the work: matchRes picks a resource URL, a target
 * directory and an extension from the object's protocolInfo entries. fileName then builds the
 * target path from a user pattern, and an optional save-as dialog on the UI thread can change or
 * cancel that path while the calling thread waits. guiDownload copies the bytes behind a progress
 * display and asks the scanner to index the result. The fields mRes, mDir, mExt and mFile are
 * filled by earlier steps and read by later ones, so these calls depend on their order. Static
 * helpers resolve and clear cache directories and copy any URL to a file.
 */
package cx.hoohol.silanoid;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Apply;
import cx.hoohol.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.cybergarage.xml.Node;

/**
 * Acts as its own scanner client: mConnected turns true once the scanner connects, and the
 * connection is dropped after the first completed scan.
 */
public class Download implements MediaScannerConnection.MediaScannerConnectionClient {

	private static final String TAG = "Download";
	
	public static final String UPNPLAY_DIR = "UPnPlay";
	public static final String IMAGE_CACHE_DIR = "ImageCache";
	static final String MEDIA_CACHE_DIR = "MediaCache";
	static final String PLAYLIST_CACHE_DIR = "PlaylistCache";

	private Silanoid mApp;
	private SharedPreferences mPrefs;
	private MediaScannerConnection mMSC;
	private MediaObject mObj;
	/**
	 * Null means no resource chosen yet; matchRes fills it, and a preset value makes matchRes skip
	 * its lookup.
	 */
	private String mRes = null;
	private String mExt = "";
	private String mDir = "Download";
	private File mFile = null;
	/**
	 * When false, an existing target file is left alone and nothing is downloaded.
	 */
	private boolean mReplace = true;
	private Runnable mRunnable = null;
	/**
	 * When true, fileName makes a uniquely named temporary file under UPnPlay/MediaCache instead
	 * of using the name pattern.
	 */
	private boolean mTemporary = false;
	private boolean mConnected = false;

	/**
	 * Creates an instance with no media object and no scanner connection, for the directory and
	 * cache helpers.
	 */
	public Download(Silanoid app) {
		mApp = app;
		mObj = null;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		mMSC = null;
	}

	/**
	 * Starts connecting to the media scanner at once; guiDownload scans only if this connection is
	 * up by the time the copy ends.
	 */
	public Download(Silanoid app, MediaObject obj) {
		mApp = app;
		mObj = obj;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		mMSC = new MediaScannerConnection(mApp, this);
		mMSC.connect();
	}

	/**
	 * Get the download directory for the given media type.
	 * Below API 19 the dwn_subdir preference is used if set, otherwise the
	 * application specific external files directory (if preferred) or a
	 * subdirectory of the external storage.
	 * The file may be null if not accessible.
	 * 
	 * @param type file type
	 * @return the download directory for the given type
	 */
	public File getMediaDir(String type) {
		File dir = null;
		try {
			String sdir = mPrefs.getString("dwn_subdir", "");
			if (SilService.apiLevel < 19 && !sdir.equals("")) {
				File f;
				if (sdir.startsWith("/"))
					f = new File(sdir);
				else {
					dir = Environment.getExternalStorageDirectory();
					f = new File(dir, sdir);
				}
				try {
					dir = new File(f, type);
				} catch (Exception e) {
					return f;
				}
				// The result of mkdirs is not checked; the isDirectory test decides whether the
				// custom directory is usable.
				dir.mkdirs();
				if (dir != null && dir.isDirectory())
					return dir;
				// An unusable custom directory falls through to the external-files and
				// storage-root choices below.
				dir = null;
			}
			if (mPrefs.getBoolean("prefer_external", false))
				dir = getExternalMediaDir(type);
			if (dir == null) {
				dir = Environment.getExternalStorageDirectory();
				dir = new File(dir, type);
			}
			if (dir != null)
				dir.mkdirs();
			return dir != null && dir.isDirectory() ? dir : null;
		} catch (Exception e) {
			// On any exception returns whatever dir held at that point, which may not exist yet.
			return dir;
		}
	}
	
	/**
	 * Tries dwn_subdir below API 19 (for example "/mnt/x" gives /mnt/x/UPnPlay/PlaylistCache),
	 * then the app's external cache if prefer_external is set, then the context's external cache.
	 * Returns null when the result is not a directory.
	 */
	public File getPlaylistCacheDir() {
		File dir = null;
		try {
			String sdir = mPrefs.getString("dwn_subdir", "");
			if (SilService.apiLevel < 19 && !sdir.equals("")) {
				dir = new File(sdir);
				dir = new File(dir, UPNPLAY_DIR);
				dir = new File(dir, PLAYLIST_CACHE_DIR);
				dir.mkdirs();
				if (dir != null && dir.isDirectory())
					return dir;
				dir = null;
			}
			if (mPrefs.getBoolean("prefer_external", false))
				dir = getExternalCacheDir();
			if (dir == null)
				dir = mApp.getExternalCacheDir();
			if (dir != null) {
				dir = new File(dir, PLAYLIST_CACHE_DIR);
				dir.mkdirs();
			}
			return dir != null && dir.isDirectory() ? dir : null;
		} catch (Exception e) {
		}
		return dir;
	}
	
	public String getMediaCacheDir() {
		// Returns the raw preference, "" when unset; getUpnplayDir treats "" as the external
		// storage root.
		return mPrefs.getString("dwn_subdir", "");
	}

	/**
	 * Get the external cache directory of the current application (API 19 and above).
	 * The file may be null if not accessible.
	 * 
	 * @return the external cache directory of the current application
	 */
	public File getExternalCacheDir() {
		Log.v(TAG, "getExternalCacheDir");
		File dir = null;
		if (SilService.apiLevel >= 19)
			try {
				// The helper is loaded by name only after the API check, so its class is never
				// resolved on older levels; any failure is logged and yields null.
				Class<?> clazz = Download.class.getClassLoader().loadClass("cx.hoohol.util.DirsHelper");
				Object helper = clazz.getConstructor().newInstance();
				dir = (File) Apply.applyTyped(helper, "getExternalCacheDir", Context.class, mApp);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		return dir;
	}

	/**
	 * Get the external files directory of the current application for the given type
	 * (API 19 and above).
	 * The file may be null if not accessible.
	 * 
	 * @param type file type
	 * @return the external files directory of the current application
	 */
	public File getExternalMediaDir(String type) {
		Log.v(TAG, "getExternalMediaDir");
		File dir = null;
		if (SilService.apiLevel >= 19)
			try {
				Class<?> clazz = Download.class.getClassLoader().loadClass("cx.hoohol.util.DirsHelper");
				Object helper = clazz.getConstructor().newInstance();
				// Passes the media type string on to the helper, next to the context.
				dir = (File) Apply.applyTyped(helper, "getExternalFilesDir", Context.class, mApp, type);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		return dir;
	}
	
	public void setFile(File file) {
		mFile = file;
	}

	public void setRes(String res) {
		mRes = res;
	}
	
	public void setReplace(boolean replace) {
		mReplace = replace;
	}

	/**
	 * An empty subdir means the external storage root, which must be mounted or IOException is
	 * thrown; an empty path returns UPnPlay itself.
	 */
	public static File getUpnplayDir(String subdir, String path) throws IOException {
		File f = null;
		if (subdir.equals("")) {
			String state = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(state))
				throw new IOException();
			f = Environment.getExternalStorageDirectory();
		} else
			f = new File(subdir);
		f = new File(f, UPNPLAY_DIR);
		if (!path.equals(""))
			f = new File(f, path);
		f.mkdirs();
		return f;
	}

	public static File cacheMedia(String res, File dir) throws IOException {
		return cacheMedia(res, dir, null);
	}

	public static File cacheMedia(String res, File dir, String file) throws IOException {
		File f = null;
		// Without a name, a unique temporary file with prefix "upnp" is created in dir.
		if (file == null)
			f = File.createTempFile("upnp", "", dir);
		else
			f =	new File(dir, file);
		if (!download(res, f))
			throw new IOException("download failed");
		return f;
	}

	/**
	 * Never throws: if creating the temporary file fails, dir itself is returned.
	 */
	public static File cacheMediaFile(File dir, String file) {
		File f = dir;
		try {
			if (file == null)
				f = File.createTempFile("upnp", "", dir);
			else
				f = new File(dir, file);
		} catch (Exception e) {
		}
		return f;
	}

	public static void clearMediaCache() {
		clearDirectory(SilService.mediaCacheDir);
	}

	public void clearPlaylistCache() {
		clearDirectory(getPlaylistCacheDir());
	}

	public static void clearDirectory(File dir) {
		try {
			// A null or unreadable dir leads to an exception that is swallowed; only direct
			// entries are deleted, and non-empty subdirectories remain.
			File[] files = dir.listFiles();
			for (File f: files)
				f.delete();
		} catch (Exception e) {
		}
	}

	public void downloadUrl() {
		 matchRes();
		 // False here means external storage is not mounted or no temporary file could be made.
		 if (!fileName())
			 mApp.toast(R.string.noxstorage_msg);
		 else if (mReplace || !mFile.exists()) {
			 // The dialog may replace mFile with an edited path or set it to null on cancel.
			 if (mPrefs.getBoolean("download_dialog", true)) {
				 mRunnable = new Runnable() {
					 @Override public void run() {
						 mApp.edit(
								 mApp.getString(R.string.download),
								 mApp.getString(R.string.save_as),
								 mFile.getAbsolutePath(),
								 new Silanoid.EditCallback() {
									 @Override public void run() {
										 mFile = new File(mEditValue);
										 // notify needs the monitor of mRunnable, which the
										 // waiting thread holds below.
										 synchronized (mRunnable) {
											 mRunnable.notify();
										 }
									 }
								 },
								 new DialogInterface.OnClickListener() {
									 @Override public void onClick(DialogInterface dialog, int whichButton) {
										 mFile = null;
										 synchronized (mRunnable) {
											 mRunnable.notify();
										 }
									 }
								 });
					 }
				 };
				 // The lock is taken before posting, so the UI thread cannot notify until wait has
				 // released it, and the wake-up is never missed.
				 synchronized (mRunnable) {
					 mApp.runOnUiThread(mRunnable);
					 try {
						 Log.v(TAG, "before wait");
						 mRunnable.wait();
						 Log.v(TAG, "after wait");
					 } catch (InterruptedException e) {
					 }
				 }
			 }
			 // A cancelled dialog clears the object's resource; otherwise it points to the local
			 // file before the copy starts.
			 if (mFile == null)
				 mObj.setRes("");
			 else {
				 mObj.setRes("file://" + mFile.getAbsolutePath());
				 guiDownload(mRes, mFile.getAbsolutePath());
			 }
		 }
	}

	/**
	 * Returns true if a resource was preset or some res node matched; the first res node whose
	 * lowercased protocolInfo matches any pattern, in table order, wins and sets directory and
	 * extension. Otherwise it falls back to the object's default resource with no extension and a
	 * directory chosen by media type.
	 */
	boolean matchRes() {
		if (mRes == null) {
			@SuppressWarnings("unchecked")
			List<Node> resList = UpnpUtil.getNodesByTagName(mObj.getMetaData(), "res");
			for (Node res: resList) {
				String protocolInfo = res.getAttributeValue("protocolInfo").toLowerCase();
				for (int i = 0; i < MediaType.protocols.length; i++) {
					MediaType.Protocol p = MediaType.protocols[i];
					if (protocolInfo.matches(p.pattern)) {
						mRes = res.getValue();
						mDir = p.directory;
						mExt = p.extension;
						return true;
					}
				}
			}
			mRes = mObj.getRes();
			if (mObj.isAudio())
				mDir = MediaType.AUDIO_DIR;
			else if (mObj.isImage())
				mDir = MediaType.IMAGE_DIR;
			else if (mObj.isVideo())
				mDir = MediaType.VIDEO_DIR;
			return false;
		} else
			return true;
	}

	/**
	 * Pairs of character and replacement for names that FAT storage rejects, for example "AC/DC:
	 * Live?" becomes "AC_DC_ Live_".
	 */
	private static final String[] txt_dos = new String[] {
		"\"", "-", "*", "+", "/", "_", ":", "_", "<", "[", ">", "]",
		"?", "_", "\\", "_", "|", "_"
	};
	static String fatFileName(String s) {
		for (int i = 0; i < txt_dos.length; i+=2)
			s = s.replace(txt_dos[i], txt_dos[i+1]);
		return s;
	}

	private static String pathSegment(String s) {
		// Turns "." into "_" and ".." into "__", so no segment refers to the current or parent
		// directory.
		if (s.equals(".") || s.equals(".."))
			return s.replace('.', '_');
		return s;
	}

	boolean fileName() {
		// A preset file, as for album art, skips all naming.
		if (mFile != null)
			return true;
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
			return false;
		mFile = Environment.getExternalStorageDirectory();
		if (mTemporary)
			try {
				mFile = new File(mFile, UPNPLAY_DIR);
				mFile = new File(mFile, MEDIA_CACHE_DIR);
				mFile.mkdirs();
				mFile = File.createTempFile("upnplay", "." + mExt, mFile);
			} catch (Exception e) {
				return false;
			}
		else {
			mFile = getMediaDir(mDir);
			// Keywords become positional format specifiers by plain substring replacement, for
			// example "artist/album/tracknr title" becomes "%3$s/%1$s/%4$s %2$s", then "Foo/Bar/01
			// Baz".
			String pattern = mPrefs.getString("filenamepattern", mApp.getString(R.string.filenamepatterndefault)).
					replace("album", "%1$s").
					replace("title", "%2$s").
					replace("artist", "%3$s").
					replace("tracknr", "%4$s").
					replace("genre", "%5$s");
			Log.v(TAG, "pattern: " + pattern);
			String album = fatFileName(mObj.getAlbum());
			String title = fatFileName(mObj.getTitle());
			String artist = fatFileName(mObj.getArtist());
			String tracknr = fatFileName(mObj.getTrackNr());
			String genre = fatFileName(mObj.getGenre());
			pattern = String.format(pattern, album, title, artist, tracknr, genre);
			// Empty fields leave doubled slashes; three passes shrink runs of up to eight slashes
			// to one.
			pattern = pattern.replace("//", "/").replace("//", "/").replace("//", "/");
			Log.v(TAG, "pattern: " + pattern);
			// Each text before a slash becomes one more directory level; the loop stops when no
			// slash is left or the pattern starts with one, and the rest becomes the file name.
			for (;;) {
				int i = pattern.indexOf('/');
				if (i <= 0)
					break;
				mFile = new File(mFile, pathSegment(pattern.substring(0, i)));
				pattern = pattern.substring(i + 1); 
			}
			// Album art goes to cover.jpg in the album's directory through a nested Download with
			// preset resource and file, which never overwrites and runs before the main download.
			if (!album.equals("")) {
				File f = new File(mFile, "cover.jpg");
				if (mPrefs.getBoolean("aartdl", false)) {
					String ar = PictureUtil.getAlbumArtURI(mObj, PictureUtil.BIG);
					if (!ar.equals("")) {
						MediaObject mo = new MediaObject(mObj);
						mo.setTitle("Album Art");
						Download dl = new Download(mApp, mo);
						dl.setReplace(false); // don't overwrite
						dl.setRes(ar);
						dl.setFile(f);
						dl.downloadUrl();
					}
				}
			}
			// The extension is added only when matchRes found one.
			mFile = new File(mFile, pathSegment(pattern) + (mExt.equals("") ? "" : "." + mExt));
			Log.v(TAG, "download file: " + mFile.getAbsolutePath());
		}
		return true;
	}

	/**
	 * Creates parent directories and copies the stream byte by byte through 8 KiB buffers; any
	 * exception is logged and yields false.
	 */
	static boolean download(String sURL, File f) {
		boolean ok = false;
		try {
			Log.v(TAG, "download '" + sURL + "' => " + f.getPath());
			f.getParentFile().mkdirs();
			URL aURL = new URL(sURL);
			URLConnection conn = aURL.openConnection();
			conn.setRequestProperty("User-Agent", SilService.userAgent);
			conn.connect();			
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is, 8192);
			FileOutputStream fos = new FileOutputStream(f);
			BufferedOutputStream bos = new BufferedOutputStream(fos, 8192);
			int datum = 0;
			while ((datum = bis.read()) != -1)
				bos.write(datum);
			bos.flush();
			bis.close();
			is.close();
			bos.close();
			fos.close();
			ok = true;
		} catch (IOException e) {
			Log.e(TAG, "io exception: ", e);
		} catch (Exception e) {
			Log.e(TAG, "exception: ", e);
		}
		Log.v(TAG, "download " + (ok ? "" : "un") + "successfull");
		return ok;
	}

	/**
	 * Re-checks the file so a non-replacing download skips an existing file; failures of the copy
	 * show a toast, and other exceptions are swallowed.
	 */
	void guiDownload(String sURL, String fn) {
		String title = "";
		try {
			if (!mReplace && new File(fn).exists())
				return;
			title = mObj.getTitle();
			mApp.showProgress("", mApp.getString(R.string.downloading1, title));
			boolean ok = download(sURL, new File(fn));
			// Keeps the progress display up for half a second after the copy before dismissing it.
			SystemClock.sleep(500L);
			mApp.dismissProgress();
			if (!ok)
				mApp.toast(R.string.dnldfailed_msg1, title);
			else if (mConnected)
				mMSC.scanFile(fn, null);
			else
				Log.w(TAG, "MediaScannerConnection not connected");
		} catch (Exception e) {
		}
	}

	@Override
	public void onMediaScannerConnected() {
		mConnected = true;
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		// Disconnects after the first completed scan, so each instance scans at most one file.
		mMSC.disconnect();
	}
}
