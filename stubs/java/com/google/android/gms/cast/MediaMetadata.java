// Stand-in for Google Play services' Cast API (com.google.android.gms.cast, served by no registry here) and for
// the Cast device, written from its callers ChromeCastCtrl and ChromeCastRenderer: only the members they use.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** What a media item is: its type, texts and images. */
public class MediaMetadata {
	public static final int MEDIA_TYPE_GENERIC = 0;
	public static final int MEDIA_TYPE_MOVIE = 1;
	public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
	public static final int MEDIA_TYPE_PHOTO = 4;
	public static final String KEY_TITLE = "title";
	public static final String KEY_ALBUM_TITLE = "albumTitle";
	public static final String KEY_ARTIST = "artist";

	private final int mType;
	private final Map<String, String> mStrings = new TreeMap<>();
	private final List<String> mImages = new ArrayList<>();

	public MediaMetadata(int mediaType) {
		mType = mediaType;
	}

	public void putString(String key, String value) {
		mStrings.put(key, value);
	}

	public void addImage(WebImage image) {
		mImages.add(image.getUrl().toString());
	}

	@Override
	public String toString() {
		return "type " + mType + " " + mStrings + " images " + mImages;
	}
}
