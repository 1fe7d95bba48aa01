/*
 * Maps media between DLNA protocolInfo strings, file extensions, storage directories and playlist
 * parser classes, all driven by the ordered protocols table. Each Protocol turns its protocolInfo
 * template into a regex. getProtocol matches incoming protocolInfo against those regexes, while
 * the extension lookups scan the same table and getExtProtocol rebuilds the template from the
 * regex. getMediaObject builds a MediaObject from a file path through the extension lookup.
 * PlayContainer builds or parses dlna-playcontainer URIs as a string map.
 */
package cx.hoohol.silanoid;

import android.os.Environment;

import cx.hoohol.silanoid.playlist.AsxPlaylist;
import cx.hoohol.silanoid.playlist.DidlPlaylist;
import cx.hoohol.silanoid.playlist.M3uPlaylist;
import cx.hoohol.silanoid.playlist.PlsPlaylist;
import cx.hoohol.silanoid.playlist.RadionomyPlaylist;
import cx.hoohol.silanoid.playlist.XspfPlaylist;
import cx.hoohol.upnputil.UpnpUtil;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaType {

	protected static final String VIDEO_DIR = Environment.DIRECTORY_MOVIES;
	protected static final String AUDIO_DIR = Environment.DIRECTORY_MUSIC;
	protected static final String IMAGE_DIR = Environment.DIRECTORY_PICTURES;
	protected static final String PRINT_DIR = "documents";
	public static final String PLAYLIST_DIR = "playlists";

	/**
	 * Template for a protocolInfo string; %s takes a MIME type.
	 */
	public static final String PROTOCOL_FORMAT = "http-get:*:%s:*";
	public static final String PLAYCONTAINER = "dlna-playcontainer";
	public static final String PLAYCONTAINER_PROTOCOL = PLAYCONTAINER + ":*:application/xml:*";

	public static final String SM_DLNA_IMG = "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM;DLNA.ORG_CI=1";
	public static final String LRG_DLNA_IMG = "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORG_CI=0";
	public static final String MPEG_PROTOCOL = "http-get:*:audio/mpeg:*";
	public static final String FLAC_PROTOCOL = "http-get:*:audio/flac:*";
	public static final String XFLAC_PROTOCOL = "http-get:*:audio/x-flac:*";

	public static final String DEFAULT_SORT_CRIT = "+dc:title";
	public static final String DEFAULT_MIME_TYPE = "audio/mpeg";
	public static final String DEFAULT_IMAGE_PROTOCOL = "http-get:*:image/jpeg:*";
	public static final String DEFAULT_AUDIO_PROTOCOL = "http-get:*:audio/mpeg:*";
	public static final String DEFAULT_VIDEO_PROTOCOL = "http-get:*:video/mp4:*";
	public static final String DEFAULT_PLST_PROTOCOL = "http-get:*:audio/mpegurl:*";
	public static final String DEFAULT_PROTOCOL = "http-get:*:audio/mpeg:*";

	/**
	 * Sort criteria keyed by UPnP class, read by getSortCrit; an empty value means no sorting, and
	 * a class absent here gives null from the lookup.
	 */
	private static final Map<String, String> SORT_CRIT = new TreeMap<String, String>() {
		{
			put("object.container.album.musicAlbum", "+upnp:originalTrackNumber");
			put("object.container.album.photoAlbum", "+upnp:originalTrackNumber,+dc:date");
			put("object.container.storageFolder", "+upnp:originalTrackNumber,+dc:title");
			put("object.container.playlistContainer", "");
		}};

	/**
	 * Order matters: getProtocol returns the first row whose pattern matches, and extension
	 * lookups take the first row with that extension, so mp4 resolves to video/mpeg4 rather than
	 * video/mp4, and audio/ogg resolves to ogg rather than opus. Only playlist rows carry a parser
	 * class.
	 */
	public static Protocol[] protocols = {
		new Protocol("http-get:*:audio/amr:*"	, "amr"	, AUDIO_DIR, null),
		new Protocol("http-get:*:audio/midi:*"	, "mid"	, AUDIO_DIR, null),
		new Protocol("http-get:*:audio/mpeg:*"	, "mp3"	, AUDIO_DIR, null),
		new Protocol("http-get:*:audio/ogg:*"	, "ogg"	, AUDIO_DIR, null),
		new Protocol("http-get:*:audio/ogg:*"	, "opus", AUDIO_DIR, null),
		new Protocol("http-get:*:audio/x-ogg:*"	, "ogg"	, AUDIO_DIR, null),
		new Protocol("http-get:*:application/ogg:*", "ogg", AUDIO_DIR, null),
		new Protocol("http-get:*:audio/mp4:*"	, "m4a"	, AUDIO_DIR, null),
		new Protocol("http-get:*:audio/x-aac:*"	, "m4a"	, AUDIO_DIR, null),
		new Protocol("http-get:*:audio/x-aac:*"	, "aac"	, AUDIO_DIR, null),
		new Protocol("http-get:*:audio/mp4:*"	, "aac+", AUDIO_DIR, null),
		new Protocol("http-get:*:audio/aacp:*"	, "aac+", AUDIO_DIR, null),
		new Protocol("http-get:*:audio/x-ms-wma:*", "wma" , AUDIO_DIR, null),
		new Protocol("http-get:*:audio/x-wav:*"	, "wav"	, AUDIO_DIR, null),
		new Protocol("http-get:*:audio/wav:*"	, "wav"	, AUDIO_DIR, null),
		new Protocol("http-get:*:audio/x-monkeys-audio:*", "ape", AUDIO_DIR, null),
		new Protocol("http-get:*:image/jpeg:*"	, "jpg"	, IMAGE_DIR, null),
		new Protocol("http-get:*:image/gif:*"	, "gif"	, IMAGE_DIR, null),
		new Protocol("http-get:*:image/png:*"	, "png"	, IMAGE_DIR, null),
		new Protocol("http-get:*:image/webp:*"	, "webp", IMAGE_DIR, null),
		new Protocol("http-get:*:video/x-ms-asf:*", "asf", VIDEO_DIR, null),
		new Protocol("http-get:*:video/3gpp:*"	, "3gp"	, VIDEO_DIR, null),
		new Protocol("http-get:*:video/x-m4v:*"	, "m4v"	, VIDEO_DIR, null),
		new Protocol("http-get:*:video/quicktime:*", "mov", VIDEO_DIR, null),
		new Protocol("http-get:*:video/mpeg4:*"	, "mp4"	, VIDEO_DIR, null),
		new Protocol("http-get:*:video/mp4:*"	, "mp4"	, VIDEO_DIR, null),
		new Protocol("http-get:*:video/mp4v-es:*", "mp4", VIDEO_DIR, null),
		new Protocol("http-get:*:video/x-ms-wmv:*", "wmv", VIDEO_DIR, null),
		new Protocol("http-get:*:video/mpeg:*"	, "mpg"	, VIDEO_DIR, null),
		new Protocol("http-get:*:video/mpeg:*"	, "mpeg", VIDEO_DIR, null),
		new Protocol("http-get:*:video/mpeg:*"	, "vob"	, VIDEO_DIR, null),
		new Protocol("http-get:*:video/mpeg:*"	, "ts"	, VIDEO_DIR, null),
		new Protocol("http-get:*:video/ogg:*"	, "ogv"	, VIDEO_DIR, null),
		new Protocol("http-get:*:video/x-flv:*"	, "flv"	, VIDEO_DIR, null),
		new Protocol("http-get:*:video/3gpp2:*"	, "3g2"	, VIDEO_DIR, null),
		new Protocol("http-get:*:audio/x-flac:*", "flac", AUDIO_DIR, null),
		new Protocol("http-get:*:audio/flac:*"	, "flac", AUDIO_DIR, null),
		new Protocol("http-get:*:audio/x-matroska:*", "mka", AUDIO_DIR, null),
		new Protocol("http-get:*:application/epub+zip:*", "epub", PRINT_DIR, null),
		new Protocol("http-get:*:application/pdf:*", "pdf", PRINT_DIR, null),
		new Protocol("http-get:*:video/x-msvideo:*", "avi", VIDEO_DIR, null),
		new Protocol("http-get:*:video/x-matroska:*", "mkv", VIDEO_DIR, null),
		new Protocol("http-get:*:video/x-matroska:*", "webm", VIDEO_DIR, null),

		new Protocol("http-get:*:text/xml:DLNA.ORG_PN=DIDL_V", "didl" , PLAYLIST_DIR, DidlPlaylist.class),
		new Protocol("http-get:*:text/xml:DLNA.ORG_PN=DIDL_S", "didls", PLAYLIST_DIR, DidlPlaylist.class),

		new Protocol("http-get:*:audio/mpegurl:*"	, "m3u" , PLAYLIST_DIR, M3uPlaylist.class),
		new Protocol("http-get:*:application/x-mpegURL:*", "m3u8", PLAYLIST_DIR, M3uPlaylist.class),
		new Protocol("http-get:*:audio/x-mpegurl:*"	, "m3u"	, PLAYLIST_DIR, M3uPlaylist.class),
		new Protocol("http-get:*:audio/x-scpls:*", "pls"     , PLAYLIST_DIR, PlsPlaylist.class),
		new Protocol("http-get:*:application/xspf+xml:*", "xspf", PLAYLIST_DIR, XspfPlaylist.class),
		new Protocol("http-get:*:audio/x-scpls:*", "asp"    , PLAYLIST_DIR, PlsPlaylist.class),
		new Protocol("http-get:*:audio/x-scpls:*", "wsx"    , PLAYLIST_DIR, PlsPlaylist.class),
		new Protocol("http-get:*:application/pls+xml:*", "pls", PLAYLIST_DIR, PlsPlaylist.class),
		new Protocol("http-get:*:audio/x-asxpls:*", "asx"   , PLAYLIST_DIR, AsxPlaylist.class),
		new Protocol("http-get:*:audio/x-asxpls:*", "aspx"  , PLAYLIST_DIR, AsxPlaylist.class),
		new Protocol("http-get:*:audio/x-asxpls:*", "wax"   , PLAYLIST_DIR, AsxPlaylist.class),
		new Protocol("http-get:*:audio/x-mpegurl:*", "wmx"  , PLAYLIST_DIR, M3uPlaylist.class),
		new Protocol("http-get:*:audio/radionomy:*", "zzzzzz", PLAYLIST_DIR, RadionomyPlaylist.class),
	};

	static String[] albumArtNames = { "cover", "album", "albumart", ".folder", "folder" };

	/**
	 * One table row: a protocolInfo regex, the file extension, the storage directory and, for
	 * playlists, the parser class.
	 */
	public static class Protocol {
		String pattern;
		String extension;
		public String directory;
		public Class<?> cls;

		Protocol(String pattern, String extension, String directory, Class<?> cls) {
			// Each * becomes .* and a trailing .* is appended, so http-get:*:audio/mpeg:* becomes
			// http-get:.*:audio/mpeg:.*.*; dots stay unescaped and match any character.
			this.pattern = pattern.replace("*", ".*") + ".*";
			// Escapes + so a type such as application/epub+zip matches literally under
			// String.matches.
			this.pattern = this.pattern.replace("+", "\\+");
			this.extension = extension;
			this.directory = directory;
			this.cls = cls;
		}
	}

	/**
	 * Returns the class's criteria, or an empty string when allowedSort is not * and does not
	 * contain some criterion's property (the text after its leading sign, checked as a substring).
	 * Example: a musicAlbum with allowedSort dc:title,upnp:originalTrackNumber gets
	 * +upnp:originalTrackNumber, but with dc:title alone gets an empty string. Any exception also
	 * yields an empty string.
	 */
	public static String getSortCrit(MediaObject mo, String allowedSort) {
		String ret = "";
		try {
			ret = SORT_CRIT.get(mo.getUpnpClass());
			if (ret != null && !ret.equals("") && !allowedSort.equals("*")) {
				String[] rets = ret.split(",");
				for (String r : rets)
					if (!allowedSort.contains(r.substring(1)))
						return "";
			}
			return ret;
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * Returns the parser class of the first row whose extension equals the lower-cased text after
	 * the last dot, so a URL ending in list.M3U gives M3uPlaylist. Returns null when there is no
	 * dot past index 0, no row matches, or the row has no parser class.
	 */
	public static Class<?> getUrlClass(String url) {
		int idx = url.lastIndexOf('.');
		if (idx < 1)
			return null;
		String ext = url.substring(idx + 1).toLowerCase();
		for (Protocol e : protocols)
			if (e.extension.equals(ext))
				return e.cls;
		return null;
	}

	/**
	 * Needs a full protocolInfo such as http-get:*:audio/flac:*, not a bare MIME type, because
	 * every pattern starts with http-get: and must match the whole string.
	 */
	public static Protocol getProtocol(String mime) {
		for (Protocol e : protocols)
			if (mime.matches(e.pattern))
				return e;
		return null;
	}

	public static Class<?> getProtocolClass(String mime) {
		Protocol e = getProtocol(mime);
		if (e == null)
			return null;
		else
			return e.cls;
	}

	public static String getProtocolDir(String mime) {
		Protocol e = getProtocol(mime);
		if (e == null)
			return "";
		else
			return e.directory;
	}

	public static String getDefaultProtocol(MediaObject mo) {
		return mo.isImage() ? DEFAULT_IMAGE_PROTOCOL :
			mo.isVideo() ? DEFAULT_VIDEO_PROTOCOL : DEFAULT_AUDIO_PROTOCOL;
	}

	/**
	 * Returns the UPnP class chosen by the row's directory, with document rows falling back to
	 * object.item, together with the row's protocolInfo; returns null for an unknown extension.
	 */
	public static String[] getExtProtocol(String ext) {
		ext = ext.toLowerCase();
		Protocol e = null;
		for (Protocol protocolEntry : protocols) {
			if (protocolEntry.extension.equals(ext)) {
				e = protocolEntry;
				break;
			}
		}
		if (e == null)
			return null;

		String[] ret = { "", "" };
		ret[0] = e.directory.equals(AUDIO_DIR) ?  "object.item.audioItem.musicTrack" :
			e.directory.equals(IMAGE_DIR) ?  "object.item.imageItem.photo" :
			e.directory.equals(VIDEO_DIR) ?  "object.item.videoItem.movie" :
			e.directory.equals(PLAYLIST_DIR) ?  "object.container.playlist.file" :
			"object.item";
		// Reverses the constructor: unescape +, turn each .* into *, then drop the extra trailing
		// star, so http-get:.*:audio/mpeg:.*.* becomes http-get:*:audio/mpeg:** and then
		// http-get:*:audio/mpeg:*.
		ret[1] = e.pattern;
		ret[1] = ret[1].replace("\\+", "+");
		ret[1] = ret[1].replace(".*", "*");
		ret[1] = ret[1].substring(0, ret[1].length() - 1);
		return ret;
	}

	/**
	 * Takes the third colon-separated field, e.g. audio/flac, or DEFAULT_MIME_TYPE when there are
	 * fewer than three fields.
	 */
	public static String getMimeType(String protoInfo) {
		String ret = DEFAULT_MIME_TYPE;
		String[] rets = protoInfo.split(":");
		if (rets.length > 2)
			ret = rets[2];
		return ret;
	}

	public static String[] getUrlProtocol(String url) {
		int idx = url.lastIndexOf('.');
		if (idx < 1)
			return null;
		String ext = url.substring(idx + 1);
		return getExtProtocol(ext);
	}

	public static MediaObject getMediaObject(String filePath) {
		return getMediaObject(filePath, "/");
	}

	/**
	 * Returns null unless the last path segment has a dot past index 0 and a known extension; the
	 * title starts out as the name without its extension.
	 */
	public static MediaObject getMediaObject(String filePath, String slash) {
		MediaObject mo = null;
		String[] pp = filePath.split("/");
		if (pp.length < 1)
			return mo;
		String fileName = pp[pp.length - 1];
		int idx = fileName.lastIndexOf('.');
		if (idx < 1)
			return mo;
		String ext = fileName.substring(idx + 1);
		fileName = fileName.substring(0, idx);
		String[] proto = MediaType.getExtProtocol(ext);
		if (proto == null)
			return mo;

		mo = new MediaObject();

		mo.setUpnpClass(proto[0]);
		mo.setMetaData("res@protocolInfo", proto[1]);
		mo.setTitle(fileName);
		
		// Example: /Music/Artist/Album/03 Singer - Song.mp3 gives album Album and artist Artist
		// from the path. The name then yields track 03, and Singer replaces Artist as the artist,
		// leaving title Song. The greedy first group splits at the last " - ".
		if (mo.isMusicTrack()) {
			if (pp.length > 2)
				mo.setAlbum(pp[pp.length - 2]);
			if (pp.length > 3)
				mo.setArtist(pp[pp.length - 3]);

			Pattern tnp = Pattern.compile("^(\\d+)\\s+(.*)$");
			Pattern atp = Pattern.compile("^(.*)\\s+-\\s+(.*)$");
			Matcher m = tnp.matcher(fileName);
			// Both patterns are anchored to the whole name, so each loop runs at most once.
			while (m.find()) {
				mo.setMetaData("upnp:originalTrackNumber", m.group(1));
				fileName = m.group(2);
			}
			m = atp.matcher(fileName);
			while (m.find()) {
				mo.setArtist(m.group(1));
				fileName = m.group(2);
			}
			mo.setTitle(fileName);
		}
		return mo;
	}

	/**
	 * Cuts the name at its first dot only when that dot is past index 1, then compares it
	 * lower-cased, so Cover.JPG and .folder match while .folder.jpg does not.
	 */
	public static boolean isAlbumArtName(String fileName) {
		int idx = fileName.indexOf('.');
		if (idx > 1)
			fileName = fileName.substring(0, idx);
		fileName = fileName.toLowerCase();
		for (String name : albumArtNames)
			if (fileName.equals(name))
				return true;
		return false;
	}

	public static class PlayContainer extends TreeMap<String, String> {

		public PlayContainer(String udn, String cid, String fid, String fii,
				String sc, String md) {
			put("sid", "urn:upnp-org:serviceId:ContentDirectory");
			put("udn", udn);
			put("cid", cid);
			put("fid", fid);
			put("fii", fii);
			put("sc"	, sc);
			put("md", md);
			put("URI", String.format("dlna-playcontainer://%s?sid=%s&cid=%s&fid=%s&fii=%s&sc=%s&md=%s",
					UpnpUtil.urlencode(udn), UpnpUtil.urlencode(get("sid")),
					UpnpUtil.urlencode(cid), UpnpUtil.urlencode(fid),
					UpnpUtil.urlencode(fii), UpnpUtil.urlencode(sc),
					UpnpUtil.urlencode(md)));
		}

		/**
		 * Skips a fixed length for the scheme plus :// without checking the prefix. The text
		 * before ? is decoded as udn, and each key=value pair is stored with a decoded value. A
		 * URI with no ? or with an empty udn stores only URI.
		 */
		public PlayContainer(String url) {
			put("URI", url);
			String s = url.substring(PLAYCONTAINER.length() + 3);
			int idx = s.indexOf("?");
			if (idx > 0) {
				put("udn", UpnpUtil.urldecode(s.substring(0, idx)));
				String v[] = s.substring(idx + 1).split("&");
				for (String p : v) {
					idx = p.indexOf("=");
					if (idx > 0)
						put(p.substring(0, idx), UpnpUtil.urldecode(p.substring(idx + 1)));
				}
			}
		}

		/**
		 * This overloads rather than overrides Map.get(Object), so the empty-string default
		 * applies only to calls bound to this String signature.
		 */
		public String get(String key) {
			String ret = super.get(key);
			if (ret == null)
				ret = "";
			return ret;
		}
	}

}
