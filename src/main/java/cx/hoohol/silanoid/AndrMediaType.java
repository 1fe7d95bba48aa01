/*
 * Maps a UPnP class string to a drawable resource for list icons: an exact entry in mIconsEq wins,
 * then the first matching regex in mIconsPat, then the folder icon. A second overload turns that
 * id into a Drawable and caches it in a static map keyed by resource id. iconNames separately maps
 * @+ names to station source icons. getAudioMimeTypes only writes diagnostics: it logs which
 * installed activities can view an audio stream over http.
 */
package cx.hoohol.silanoid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import cx.hoohol.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AndrMediaType {
	private static final String TAG = "AndrMediaType";

	/**
	 * Example: object.item.audioItem.podcast has no exact entry and first matches
	 * object.item.audioItem.*, which gives audio_emb. String.matches must cover the whole class
	 * string.
	 */
	public static int getDefaultIcon(MediaObject mo) {
		String type = mo.getUpnpClass();
		Integer resId = mIconsEq.get(type);
		if (resId == null) {
			for (int i = 0; i < mIconsPat.length; i++) {
				if (type.matches(mIconsPat[i].pattern))
					return mIconsPat[i].icon;
			}
			return R.drawable.folder;
		}
		return resId;
	}

	/**
	 * Process-wide cache keyed by resource id, so each icon is loaded from resources once and the
	 * same Drawable is returned afterwards.
	 */
	static final Map<Integer, Drawable> dCache =
		new HashMap<Integer, Drawable>();
	public static Drawable getDefaultIcon(MediaObject mo, SilService ctx) {
		int resId = getDefaultIcon(mo);
		Drawable img = dCache.get(resId);
		if (img == null) {
			img = ctx.getResources().getDrawable(resId);
			dCache.put(resId, img);
		}
		return img;
	}

	/**
	 * Exact class to icon, checked before any pattern; the empty class maps to unknown_object.
	 */
	private static final Map<String, Integer> mIconsEq =
		new TreeMap<String, Integer>() {{
			put("object.item.imageItem.photo", R.drawable.image_emb);
			put("object.item.audioItem.musicTrack", R.drawable.audio_emb);
			put("object.item.audioItem.audioBroadcast", R.drawable.broadcast);
			put("object.item.audioItem.audioBook", R.drawable.audio_emb);
			put("object.item.videoItem.movie", R.drawable.video_emb);
			put("object.item.videoItem.videoBroadcast", R.drawable.video_emb);
			put("object.item.videoItem.musicVideoClip", R.drawable.video_emb);
			put("object.item.playlistItem", R.drawable.folder);
			put("object.item.textItem", R.drawable.document);
			put("object.container.person.musicArtist", R.drawable.artist);
			put("object.container.playlistContainer", R.drawable.audio_folder);
			put("object.container.album.musicAlbum", R.drawable.no_cover);
			put("object.container.album.photoAlbum", R.drawable.image_emb);
			put("object.container.genre.musicGenre", R.drawable.folder);
			put("object.container.genre.movieGenre", R.drawable.folder);
			put("object.container.storageSystem", R.drawable.folder);
			put("object.container.storageVolume", R.drawable.folder);
			put("object.container.storageFolder", R.drawable.folder);
			put("object.container.channelGroup.AudioChannelGroup", R.drawable.folder);
			put("object.container.channelGroup.VideoChannelGroup", R.drawable.folder);
			put("object.container.epgContainer", R.drawable.folder);
			put("object.container.bookmarkFolder", R.drawable.folder);
			put("", R.drawable.unknown_object);
	}};

	private static class IconPat {
		String pattern;
		int icon;
		IconPat(String str, int icon) {
			pattern = str;
			this.icon = icon;
		}
	};

	/**
	 * Maps @+ names to drawable ids for radio source icons, each with a plain and a _big variant,
	 * plus _l variants for sampleradio.
	 */
	public static final Map<String, Integer> iconNames =
		new TreeMap<String, Integer>() {{
			put("@+icecastradio", R.drawable.icecastradio);
			put("@+icecastradio_big", R.drawable.icecastradio_big);
			put("@+radiotime", R.drawable.radiotime);
			put("@+radionomy", R.drawable.radionomy);
			put("@+radiotime_big", R.drawable.radiotime_big);
			put("@+rokuradio", R.drawable.rokuradio);
			put("@+rokuradio_big", R.drawable.rokuradio_big);
			put("@+sampleradio", R.drawable.sampleradio);
			put("@+sampleradio_big", R.drawable.sampleradio_big);
			put("@+sampleradio_l", R.drawable.sampleradio_l);
			put("@+sampleradio_l_big", R.drawable.sampleradio_l_big);
			put("@+shoutcast", R.drawable.shoutcast);
			put("@+shoutcast_big", R.drawable.shoutcast_big);
			put("@+vtuner", R.drawable.vtuner);
			put("@+vtuner_big", R.drawable.vtuner_big);
	}};

	/**
	 * Array order is the match order, so specific patterns must precede general ones such as
	 * object.item.* and object.*. The dots are regex wildcards that match any character.
	 */
	private static final IconPat[] mIconsPat = {
		new IconPat("object.item.imageItem.*", R.drawable.image_emb),
		new IconPat("object.item.audioItem.*", R.drawable.audio_emb),
		new IconPat("object.item.videoItem.*", R.drawable.video_emb),
		new IconPat("object.item.*", R.drawable.document),
		new IconPat("object.container.album.*", R.drawable.folder),
		new IconPat("object.container.genre.*", R.drawable.folder),
		new IconPat("object.container.person.*", R.drawable.artist),
		new IconPat("object.container.search.*", R.drawable.search_folder),
		new IconPat("object.container.playlist.*", R.drawable.audio_folder),
		new IconPat("object.container.*", R.drawable.folder),
		new IconPat("object.*", R.drawable.folder),
	};

	public static void getAudioMimeTypes() {
		Context ctxt = SilService.getAppContext();
		PackageManager pm = ctxt.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Asks the system to log how this intent gets resolved.
		intent.addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
		Uri uri = Uri.parse("http://127.0.0.1");
		intent.setDataAndType(uri, "audio/*");
		List<ResolveInfo> lst =
			pm.queryIntentActivities(intent,
									 PackageManager.GET_INTENT_FILTERS
									 | PackageManager.GET_RESOLVED_FILTER
									 | PackageManager.GET_META_DATA);
		Log.v(TAG, "****************************");
		for (ResolveInfo item: lst) {
			try {
				PackageInfo pi;
				pi = pm.getPackageInfo(item.activityInfo.applicationInfo.packageName,
									   PackageManager.GET_SIGNATURES);
				Signature[] sig = pi.signatures;
				Log.d(TAG, item.activityInfo.name + ":" + sig.toString());
			} catch (PackageManager.NameNotFoundException e) {
			}
			// Runs even when the package lookup above failed, because that exception only skips
			// the signature line.
			if (item.filter != null) {
				Log.v(TAG, item.activityInfo.name + ":" +
					  item.filter.toString());
				Iterator<String> iter = item.filter.typesIterator();
				if (iter != null) {
					while (iter.hasNext())
						Log.v(TAG, "type: " + iter.next());
				}
				iter = item.filter.schemesIterator();
				if (iter != null) {
					while (iter.hasNext())
						Log.v(TAG, "scheme: " + iter.next());
				}
			}
		}
		Log.v(TAG, "****************************");
	}
}
