// Stands in for the phone's media database, Android's MediaStore content provider (authority "media").
// It indexes the media files in a folder (the mounted external storage) into an in-memory SQLite
// database laid out like the MediaStore's tables and views, and answers queries on them with the
// caller's projection, selection, arguments and sort order. Audio titles, artists, albums, genres,
// composers, track numbers and years come from a WAV file's RIFF INFO chunk (INAM, IART, IPRD, IGNR,
// IMUS, ITRK, ICRD) and its duration from the header; other files give their name as title. A
// cover.jpg or cover.png beside the tracks is their album art, and each .m3u file is a playlist.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreStandIn extends ContentProvider {
	private static final String TYPES = " wav:audio/x-wav mp3:audio/mpeg ogg:audio/ogg flac:audio/flac "
			+ "jpg:image/jpeg png:image/png mp4:video/mp4 3gp:video/3gpp m3u:audio/x-mpegurl ";
	// an album's artist is that of its first track
	private static final String ALBUMS = "SELECT album_id AS _id, album, artist, album_art, MIN(track) "
			+ "FROM audio";
	private static final String[] INFO = { "INAM", "title", "IART", "artist", "IPRD", "album", "IGNR", "genre",
			"IMUS", "composer", "ITRK", "track", "ICRD", "year" };
	private final File mRoot;
	private final Map<String, Map<String, Integer>> mIds = new HashMap<>();
	private SQLiteDatabase mDb;

	public MediaStoreStandIn(File root) {
		mRoot = root;
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE audio(_id INTEGER PRIMARY KEY, _data, title, mime_type, album, album_id INTEGER, "
				+ "artist, artist_id INTEGER, composer, duration INTEGER, track INTEGER, year INTEGER, genre, "
				+ "genre_id INTEGER, album_art)");
		mDb.execSQL("CREATE TABLE images(_id INTEGER PRIMARY KEY, _data, title, mime_type, bucket_id INTEGER, "
				+ "bucket_display_name, description)");
		mDb.execSQL("CREATE TABLE video(_id INTEGER PRIMARY KEY, _data, title, mime_type, album, artist, "
				+ "duration INTEGER, resolution, description, category)");
		mDb.execSQL("CREATE TABLE playlists(_id INTEGER PRIMARY KEY, name, _data)");
		mDb.execSQL("CREATE TABLE playlist_members(playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
		// thumbnails are made by the phone on demand; none are made here
		mDb.execSQL("CREATE TABLE thumbnails(_id INTEGER PRIMARY KEY, _data, image_id INTEGER, kind INTEGER)");
		mDb.execSQL("CREATE TABLE videothumbnails(_id INTEGER PRIMARY KEY, _data, video_id INTEGER, kind INTEGER)");
		// The folder is indexed only once, here; files added, changed or removed later never reach
		// the tables, whereas the phone's media scanner keeps the MediaStore up to date as storage
		// changes.
		List<File> files = new ArrayList<>();
		collect(mRoot, files);
		List<File> lists = new ArrayList<>();
		for (File f : files) {
			String mime = mime(f);
			ContentValues v = new ContentValues();
			v.put("_data", f.getPath());
			v.put("mime_type", mime);
			v.put("title", f.getName().replaceFirst("\\.[^.]*$", ""));
			if (mime.startsWith("audio/x-mpegurl")) {
				lists.add(f);
			} else if (mime.startsWith("audio/")) {
				audio(f, v);
			} else if (mime.startsWith("image/")) {
				v.put("bucket_id", f.getParent().toLowerCase().hashCode());
				v.put("bucket_display_name", f.getParentFile().getName());
				mDb.insert("images", null, v);
			} else if (mime.startsWith("video/")) {
				v.put("album", f.getParentFile().getName());
				mDb.insert("video", null, v);
			}
		}
		for (File f : lists)
			playlist(f);
		return true;
	}

	private static void collect(File dir, List<File> files) {
		File[] list = dir.listFiles();
		if (list == null)
			return;
		Arrays.sort(list);
		for (File f : list)
			if (f.isDirectory())
				collect(f, files);
			else if (!mime(f).isEmpty())
				files.add(f);
	}

	private static String mime(File f) {
		String n = f.getName().toLowerCase();
		int i = TYPES.indexOf(" " + n.substring(n.lastIndexOf('.') + 1) + ":");
		return i < 0 ? "" : TYPES.substring(TYPES.indexOf(':', i) + 1, TYPES.indexOf(' ', i + 1));
	}

	/** The tags and duration (ms) of a WAV file; what cannot be read stays out. */
	public static ContentValues tags(File f) {
		ContentValues v = new ContentValues();
		try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			byte[] id = new byte[4];
			in.readFully(id);
			boolean riff = new String(id, StandardCharsets.US_ASCII).equals("RIFF");
			in.skipBytes(8);
			int byteRate = 0;
			while (riff && in.read(id) == 4) {
				String chunk = new String(id, StandardCharsets.US_ASCII);
				int size = Integer.reverseBytes(in.readInt());
				byte[] b = new byte[size + (size & 1)];
				in.readFully(b);
				ByteBuffer le = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
				if (chunk.equals("fmt "))
					byteRate = le.getInt(8);
				else if (chunk.equals("data") && byteRate > 0)
					v.put("duration", size * 1000L / byteRate);
				else if (chunk.equals("LIST"))
					for (int p = 4; p + 8 <= size; ) {
						String tag = new String(b, p, 4, StandardCharsets.US_ASCII);
						int n = le.getInt(p + 4);
						int k = Arrays.asList(INFO).indexOf(tag);
						if (k >= 0)
							v.put(INFO[k + 1], new String(b, p + 8, n, StandardCharsets.UTF_8).replace("\0", ""));
						p += 8 + n + (n & 1);
					}
			}
		} catch (IOException e) {
			// a file that ends early keeps what was read
		}
		return v;
	}

	private void audio(File f, ContentValues v) {
		// Only WAV files yield tags and duration here; MP3, Ogg and FLAC files keep their file
		// name as title, with no artist, album or duration, whereas the phone's scanner reads
		// those formats' own tags.
		v.putAll(tags(f));
		v.put("album_id", id("album", v.getAsString("album")));
		v.put("artist_id", id("artist", v.getAsString("artist")));
		if (v.getAsString("genre") != null)
			v.put("genre_id", id("genre", v.getAsString("genre")));
		for (String art : new String[] { "cover.jpg", "cover.png" })
			if (new File(f.getParentFile(), art).exists())
				v.put("album_art", new File(f.getParentFile(), art).getPath());
		mDb.insert("audio", null, v);
	}

	private int id(String kind, String name) {
		Map<String, Integer> ids = mIds.computeIfAbsent(kind, k -> new HashMap<>());
		return ids.computeIfAbsent(String.valueOf(name), n -> ids.size() + 1);
	}

	private void playlist(File f) {
		ContentValues v = new ContentValues();
		v.put("name", f.getName().replaceFirst("\\.[^.]*$", ""));
		v.put("_data", f.getPath());
		long pl = mDb.insert("playlists", null, v);
		try {
			int order = 0;
			for (String line : Files.readAllLines(f.toPath())) {
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String path = new File(f.getParentFile(), line).getCanonicalPath();
				try (Cursor c = mDb.query("audio", new String[] { "_id" }, "_data=?", new String[] { path },
						null, null, null)) {
					if (c.moveToFirst())
						mDb.execSQL("INSERT INTO playlist_members VALUES (?, ?, ?)",
								new Object[] { pl, c.getLong(0), ++order });
				}
			}
		} catch (IOException e) {
			// an unreadable playlist stays empty
		}
	}

	@Override
	public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
		// content://media/external/<audio|images|video>/<table>[/<id>/<members|albums>]
		List<String> p = uri.getPathSegments();
		String table = p.get(1) + "/" + p.get(2) + (p.size() > 4 ? "/" + p.get(4) : "");
		String from;
		switch (table) {
		case "audio/media": from = "audio"; break;
		case "audio/albums": from = "(" + ALBUMS + " GROUP BY album_id)"; break;
		case "audio/artists": from = "(SELECT artist_id AS _id, artist, COUNT(*) AS number_of_tracks "
				+ "FROM audio GROUP BY artist_id)"; break;
		case "audio/artists/albums": from = "(" + ALBUMS + " WHERE album_id IN "
				+ "(SELECT album_id FROM audio WHERE artist_id=?) GROUP BY album_id)"; break;
		case "audio/genres": from = "(SELECT genre_id AS _id, genre AS name FROM audio "
				+ "WHERE genre_id IS NOT NULL GROUP BY genre_id)"; break;
		case "audio/genres/members": from = "(SELECT *, _id AS audio_id FROM audio WHERE genre_id=?)"; break;
		case "audio/playlists": from = "playlists"; break;
		case "audio/playlists/members": from = "(SELECT audio.*, audio_id, play_order FROM playlist_members "
				+ "JOIN audio ON audio._id=audio_id WHERE playlist_id=?)";
			if (sort == null || sort.isEmpty())
				sort = "play_order";
			break;
		case "images/media": from = "images"; break;
		case "images/thumbnails": from = "thumbnails"; break;
		case "video/media": from = "video"; break;
		case "video/thumbnails": from = "videothumbnails"; break;
		default: return null;
		}
		if (p.size() > 4) {
			String[] all = new String[(args == null ? 0 : args.length) + 1];
			all[0] = p.get(3);
			if (args != null)
				System.arraycopy(args, 0, all, 1, args.length);
			args = all;
		}
		return mDb.query(from, proj, sel == null || sel.isEmpty() ? null : sel, args, null, null,
				sort == null || sort.isEmpty() ? null : sort);
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, whereas the MediaStore answers each of its URIs with a MIME
		// type.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Nothing is stored and null comes back, whereas the MediaStore adds the row and returns
		// its URI.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// No row is removed and 0 comes back, whereas the MediaStore deletes the matching rows and
		// returns their count.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// No row is changed and 0 comes back, whereas the MediaStore updates the matching rows and
		// returns their count.
		return 0;
	}
}
