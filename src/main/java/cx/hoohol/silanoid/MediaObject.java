/*
 * Wraps one DIDL-Lite item or container element as a Node tree and reads and writes its UPnP
 * metadata through tag strings: "tag@attr" addresses an attribute, and a plain tag addresses
 * element text. The static getMetaData, setMetaData, addMetaData, removeMetaData and
 * getMetaDataList helpers do most tree access, and the instance getters and setters mostly just
 * pass mMetaData and a tag constant to them. Beside the tree it keeps an int of flag bits and a
 * transient device reference, so after deserialisation the device is null and getUDN falls back to
 * the stored sil:serverUDN text. toDidl wraps the node in a DIDL-Lite root with the namespace
 * declarations it needs, and finalize deletes a local file for objects flagged TEMPORARY.
 */
package cx.hoohol.silanoid;

import android.graphics.Point;

import cx.hoohol.silanoid.server.ServerIfc;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Log;
import cx.hoohol.util.Util;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.cybergarage.xml.Node;

public class MediaObject implements Serializable {
	@SuppressWarnings("unused")
	private static final String TAG = "MediaObject";
	private static final long serialVersionUID = 1L;
	// other general stuff
	public static final int CACHE = 2048;
	public static final String BITRATE = "bitrate";
	public static final String CHANNEL_NR = "nrAudioChannels";
	public static final String BPS = "bitsPerSample";
	/**
	 * This tag has no '@', so it is stored as element text, and toDidl declares the sil namespace
	 * only when this element is present.
	 */
	public static final String DEVICE_UDN = "sil:serverUDN";
	public static final int DISABLED = 512;
	public static final String DURATION = "duration";
	public static final int EDITABLE = 64;
	public static final int FAVOURITE = 1024;
	public static final int FINISHED = 8;
	public static final int HIDDEN = 16;
	public static final int LOCAL = 4096;
	public static final int LOCKED = 32;
	public static final int MARK = 1;
	public static final int MIME = 16384;
	public static final int NOAA = 8192;
	/**
	 * This is SEQUENCED|HIDDEN|LOCKED|EDITABLE|
	 * LOCAL|NOAA|MIME|RELAY|TRANS_RSC|SSL|TRANS_LNK:
	 * 4+16+32+64+4096+8192+16384+32768+65536+131072+262144 = 520308. MARK, PLAYING, FINISHED,
	 * TRANSIENT, TEMPORARY, DISABLED, FAVOURITE and CACHE are outside this mask.
	 */
	public static final int PERSISTENT_FLAGS = 520308;
	public static final int PLAYING = 2;
	public static final String PROTECTION = "protection";
	public static final String PROTOCOL = "protocolInfo";
	/**
	 * A multi-bit mask, so isFlagged(RADIO_FLAGS) is true only when every one of its bits is set.
	 */
	public static final int RADIO_FLAGS = 49200;
	public static final int RELAY = 32768;
	public static final String RESOLUTION = "resolution";
	public static final String RESOURCE = "res";
	public static final String SAMPLEFREQ = "sampleFrequency";
	public static final int SEQUENCED = 4;
	/**
	 * The sil: tags with '@' address attributes of a sil:res element; setLinkList creates one
	 * sil:res element per link.
	 */
	public static final String SIL_BITRATE = "sil:res@bitrate";
	public static final String SIL_PROTOCOL = "sil:res@protocolInfo";
	public static final String SIL_MIME_TYPE = "sil:res@mimeType";
	public static final String SIL_POSITION_X = "sil:positionX";
	public static final String SIL_POSITION_Y = "sil:positionY";
	public static final String SIL_RESOURCE = "sil:res";
	public static final String SIL_TIME = "sil:timestamp";
	public static final String SIZE = "size";
	public static final int SSL = 131072;
	public static final String START_IDX = "sil:startIndex";
	public static final int TEMPORARY = 256;
	public static final int TRANS_LNK = 262144;
	public static final int TRANS_RSC = 65536;
	public static final int TRANSIENT = 128;
	public static final String UPDATE_ID = "sil:updateID";

	// fixed DIDL
	public static final String ACTOR = "upnp:actor";
	public static final String ALBUM = "upnp:album";
	public static final String ALBUM_ART = "upnp:albumArtURI";
	public static final String ALBUM_ART_PROF = "upnp:albumArtURI@dlna:profileID";
	public static final String ALBUM_ART_ID = "upnp:albumArtURI@sil:contentID";
	public static final String ARTIST = "upnp:artist";
	public static final String ARTIST_ROLE = "upnp:artist@role";
	public static final String AUTHOR = "upnp:author";
	public static final String CAPTION_INFO = "sec:CaptionInfoEx";
	public static final String CAPTION_TYPE = "sec:CaptionInfoEx@sec:type";
	public static final String CONTRIBUTOR = "dc:contributor";
	public static final String CREATOR = "dc:creator";
	public static final String DATE = "dc:date";
	public static final String DESCRIPTION = "dc:description";
	public static final String DIRECTOR = "upnp:director";
	public static final String GENRE = "upnp:genre";
	/**
	 * setMetaData writes "item@..." and "container@..." tags onto the object node itself;
	 * getMetaData retries any attribute lookup with "container" when the first read gives "", so
	 * the same constant also serves container objects.
	 */
	public static final String ITEM_ID = "item@id";
	public static final String LONG_DESCR = "upnp:longDescription";
	public static final String OPUS = "upnp:opus";
	public static final String PARENT_ID = "item@parentID";
	public static final String PUBLISHER = "dc:publisher";
	public static final String RATING = "upnp:rating";
	public static final String REF_ID = "item@refID";
	public static final String REGION = "upnp:region";
	public static final String RESTRICTED = "item@restricted";
	// resource items
	public static final String RES_BITRATE = "res@bitrate";
	public static final String RES_BPS = "res@bitsPerSample";
	public static final String RES_CHANNEL_NR = "res@nrAudioChannels";
	public static final String RES_DURATION = "res@duration";
	public static final String RES_PROTECTION = "res@protection";
	public static final String RES_PROTOCOL = "res@protocolInfo";
	public static final String RES_RESOLUTION = "res@resolution";
	public static final String RES_SAMPLEFREQ = "res@sampleFrequency";
	public static final String RES_SIZE = "res@size";
	public static final String SEARCH_CRITS = "sil:searchCrteria";
	public static final String SEARCH_ID = "sil:searchID";
	public static final String TITLE = "dc:title";
	public static final String TRACK_NR = "upnp:originalTrackNumber";
	public static final String LANGUAGE = "dc:language";
	public static final String WRITER = "upnp:writer";
	// optional and only used locally
	public static final String PLAYBACK_CNT = "upnp:playbackCount";
	public static final String PLAYBACK_POS = "upnp:lastPlaybackPosition";
	public static final String CHILD_COUNT = "container@childCount";
	public static final String SEARCHABLE = "container@searchable";
	public static final String CACHING = "container@caching";
	public static final String STATION_ID = "upnp:radioStationID";
	// upnp class
	public static final String CLASS = "upnp:class";
	// fixed DIDL object values
	public static final String CONTAINER = "object.container";
	public static final String DIRECTORY = "object.container.directory";
	public static final String SEARCH_CONTAINER = "object.container.search";
	public static final String SERVER = "object.device.mediaServer";
	public static final String RENDERER = "object.device.mediaRenderer";
	public static final String ITEM = "object.item";
	public static final String AUDIO_BC = "object.item.audioItem.audioBroadcast";
	public static final String MUSIC = "object.item.audioItem.musicTrack";
	public static final String VIDEO_BC = "object.item.videoItem.videoBroadcast";
	public static final String MOVIE = "object.item.videoItem.movie";
	public static final String PHOTO = "object.item.imageItem.photo";
	public static final String PLAYLIST = "object.container.playlistContainer";
	public static final String PLAYLIST_FILE = "object.container.playlist.file";
	public static final String PLAYLIST_ITEM = "object.item.playlistItem";
	public static final String SEPARATOR = "object.separator";

	public static final String[] DC_META_DATA = {
		CONTRIBUTOR,
		CREATOR,
		DATE,
		LANGUAGE,
		DESCRIPTION,
		PUBLISHER,
	};

	public static final String[] OBJ_META_DATA = {
		"@childCount",
		"@refId",
	};

	public static final String[] RES_META_DATA = {
		RESOURCE,
		RES_BITRATE,
		RES_CHANNEL_NR,
		RES_DURATION,
		RES_PROTECTION,
		RES_RESOLUTION,
		RES_SAMPLEFREQ,
		RES_SIZE,
	};

	public static final String[] UPNP_META_DATA = {
		ACTOR,
		ALBUM,
		ALBUM_ART,
		ALBUM_ART_PROF,
		ARTIST,
		AUTHOR,
		DIRECTOR,
		GENRE,
		TRACK_NR,
		WRITER,
	};

	public static final String[] EX_META_DATA = {
		CAPTION_INFO,
	};

	// key: prefix, value: name-space
	public static final Map<String, String> nameSpace = new TreeMap<String, String>() {
		{
			// Filled by an instance initializer of an anonymous TreeMap subclass; each key is the
			// full attribute name that toDidl passes to setAttribute on the DIDL-Lite root.
			put("xmlns", "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/");
			put("xmlns:dc", "http://purl.org/dc/elements/1.1/");
			put("xmlns:upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");
			put("xmlns:dlna", "urn:schemas-dlna-org:metadata-1-0/");
			put("xmlns:sec", "http://www.sec.co.kr/");
			put("xmlns:sil", "http://upnplay.example/silanoid/");
		}
	};

	/**
	 * Read in pairs by replace: each even index holds an XML special character and the next index
	 * holds its percent-encoded form.
	 */
	private static final String[] XML2URL = {
		"&",	"%26",
		"<",	"%3C",
		">",	"%3E",
		"\"",	"%22",
		"'",	"%27",
	};

	/**
	 * Applies the pairs in array order, each to the result of the previous one. For example,
	 * "a&b<c" with XML2URL becomes "a%26b%3Cc". An array with an odd length throws
	 * ArrayIndexOutOfBoundsException on its last entry.
	 */
	public static String replace(String s, String[] from2to) {
		for (int i = 0; i < from2to.length; i += 2)
			s = s.replace(from2to[i], from2to[i + 1]);
		return s;
	}

	// object meta data
	private Node mMetaData = null;
	// device this object belongs to
	private transient DeviceIfc mDevice;
	// object flags
	private int mFlags;

	// default constructor
	public MediaObject() {
		// Starts as an empty item element with no device and zero flags, so isEmpty is true until
		// metadata is added.
		mDevice = null;
		mFlags = 0;
		mMetaData = new Node("item");
	}

	// copy constructor
	public MediaObject(MediaObject object) {
		// A null source gives an empty item. Otherwise tree, device and flags are read while
		// holding the source's monitor, the same lock that setLastPlaybackPosition,
		// removeLastPlaybackPosition and setRating take, so a copy does not interleave with those
		// writes.
		if (object == null)
			mMetaData = new Node("item");
		else synchronized (object) {
			mMetaData = new Node(object.mMetaData);
			mDevice = object.mDevice;
			mFlags = object.mFlags;
		}
	}

	// DIDL string constructor
	public MediaObject(String DIDL) {
		mDevice = null;
		mFlags = 0;
		mMetaData = null;

		try {
			// The literal "container" is a shortcut for an empty container element and is not
			// parsed as XML.
			if	(DIDL.equals("container")) {
				mMetaData = new Node("container");
			}
			else {
				// DIDL-Lite serialisation
				Node ner = UpnpUtil.string2Node(DIDL);
				// get first item node, else first container node
				mMetaData = UpnpUtil.getFirstNodeByTagName(ner, "item");
				// When a document holds both kinds, the first item wins; a container is taken only
				// when no item exists.
				if (mMetaData == null)
					mMetaData = UpnpUtil.getFirstNodeByTagName(ner, "container");
			}
		}
		catch (Throwable t) {
			// Any failure is logged and falls through to the empty-item default below. This
			// includes a null DIDL, which throws at DIDL.equals inside the try.
			Log.e(TAG, "parser exception: ", t);
		}

		// After this step mMetaData is non-null whatever the input was.
		if (mMetaData == null)
			mMetaData = new Node("item");
	}

	// DIDL node constructor
	public MediaObject(Node node) {
		mDevice = null;
		mFlags = 0;
		// Keeps the caller's node itself, so later edits through this object change that node. A
		// null node is kept as is, and the static helpers then do nothing on it.
		mMetaData = node;
	}

	// combine this object with another object
	public void add(MediaObject object) {
		// Appends a new element for each direct child of the other tree, copying only its name and
		// text; attributes of those children are not carried over. Existing elements with the same
		// tag stay, so a tag present in both objects ends up twice.
		Node node = object.getMetaData();
		List<Node> metaData = node.getChildren();
		for (Node data : metaData)
			addMetaData(mMetaData, data.getName(), data.getValue());
	}

	// get ITEM node
	public Node getMetaData()
	{
		return mMetaData;
	}

	public String getMetaDataString()
	{
		// Goes through toDidl, so the text is a whole DIDL-Lite document with namespace
		// declarations rather than the bare item that toString gives.
		Node didlNode = toDidl();
		return didlNode.toString(false);
	}

	// convert object to DIDL serialization
	public Node toDidl() {
		Node ner = new Node("DIDL-Lite");
		ner.setAttribute("xmlns", nameSpace.get("xmlns"));
		ner.setAttribute("xmlns:dc", nameSpace.get("xmlns:dc"));
		ner.setAttribute("xmlns:upnp", nameSpace.get("xmlns:upnp"));
		// Optional namespaces are declared by probing mMetaData.get for one marker element per
		// prefix: albumArtURI for dlna, CaptionInfoEx for sec and serverUDN for sil.
		if (mMetaData.get(ALBUM_ART) != null)
			ner.setAttribute("xmlns:dlna", nameSpace.get("xmlns:dlna"));
		if (mMetaData.get(CAPTION_INFO) != null)
			ner.setAttribute("xmlns:sec", nameSpace.get("xmlns:sec"));
		if (mMetaData.get(DEVICE_UDN) != null)
			ner.setAttribute("xmlns:sil", nameSpace.get("xmlns:sil"));
		ner.add(mMetaData);
		return ner;
	}

	public boolean isEmpty() {
		return mMetaData.size() == 0;
	}

	public String getAlbum() {
		return getMetaData(mMetaData, ALBUM);
	}

	public void setAlbum(String album) {
		setMetaData(mMetaData, ALBUM, album);
	}

	public String getAlbumArt() {
		return getMetaData(mMetaData, ALBUM_ART);
	}

	public void setAlbumArt(String url) {
		setMetaData(mMetaData, ALBUM_ART, url);
	}

	/**
	 * Always appends another albumArtURI element instead of replacing one, so an object can carry
	 * one art URL per DLNA profile; getAlbumArt still reads only the first.
	 */
	public void addAlbumArtProfile(String prof, String url) {
		Node node = new Node(ALBUM_ART);
		node.setAttribute("dlna:profileID", prof);
		node.setValue(url);
		mMetaData.add(node);
	}

	public String getArtist() {
		return getMetaData(mMetaData, ARTIST);
	}

	public void setArtist(String artist) {
		setMetaData(mMetaData, ARTIST, artist);
	}

	public String getAuthor() {
		return getMetaData(mMetaData, AUTHOR);
	}

	public void setAuthor(String author) {
		setMetaData(mMetaData, AUTHOR, author);
	}

	// returns number of children if >=0
	// returns -1 if unknown
	public int getChildCount() {
		// takes container@childCount if present 
		String n = getMetaData(mMetaData, CHILD_COUNT);
		// -1 is the fallback handed to Util.toInt for a missing or unparsable attribute.
		return Util.toInt(n, -1);
	}

	public DeviceIfc getDevice() {
		return mDevice;
	}

	public ServerIfc getServer() {
		// Casts without a check, so a device that is not a ServerIfc throws ClassCastException;
		// with no device set it returns null.
		return (ServerIfc)mDevice;
	}

	public void setDevice(DeviceIfc device) {
		mDevice = device;
	}

	public String getGenre() {
		return getMetaData(mMetaData, GENRE);
	}

	public String getId() {
		return getMetaData(mMetaData, ITEM_ID);
	}

	public void setId(String id) {
		setMetaData(mMetaData, ITEM_ID, id);
	}

	// set comma-separated list of resources
	public void setLinkList(String smru) {
		// Replaces every sil:res element with one element per comma-separated entry, with leading
		// spaces stripped. So "a, b" gives "a" and "b", the form getLinkList joins back with ", ".
		// Trailing spaces are kept. An empty string still adds one empty sil:res, because split
		// returns a single empty element.
		removeMetaData(mMetaData, SIL_RESOURCE);
		String mrui[] = smru.split(",");
		for (String mru: mrui) {
			while (mru.startsWith(" "))
				mru = mru.substring(1);
			addMetaData(mMetaData, SIL_RESOURCE, mru);
		}
	}

	// return string list of resources
	public String getLinkList() {
		return getMetaDataList(mMetaData, SIL_RESOURCE);
	}

	public String getOpus() {
		return getMetaData(mMetaData, OPUS);
	}

	public void setOpus(String opus) {
		setMetaData(mMetaData, OPUS, opus);
	}

	public String getRating() {
		return getMetaData(mMetaData, RATING);
	}

	public String getRes() {
		return getMetaData(mMetaData, RESOURCE);
	}

	public void setRes(String res) {
		setMetaData(mMetaData, RESOURCE, res);
	}

	public static String getMime(Node resNode) {
		// Takes the third colon-separated field. For "http-get:*:audio/mpeg:*" the second colon is
		// idx0 = 10 and the third is idx1 = 21, so the result is "audio/mpeg". With fewer than
		// three colons idx1 is -1, substring throws, and the catch leaves "".
		String info = resNode.getAttributeValue("protocolInfo");
		String s = "";
		try {
			int idx0 = info.indexOf(':', info.indexOf(':') + 1);
			int idx1 = info.indexOf(':', idx0 + 1);
			s = info.substring(idx0 + 1, idx1);
		}
		catch (Exception e) {
		}
		return s;
	}

	public String getStationID() {
		return getMetaData(mMetaData, STATION_ID);
	}

	public void setStationID(String ID) {
		setMetaData(mMetaData, STATION_ID, ID);
	}

	public String getUDN() {
		// Prefers the UDN of the attached device and reads the stored sil:serverUDN element only
		// when no device is set.
		return (mDevice != null) ? mDevice.getUDN() : getMetaData(mMetaData, DEVICE_UDN);
	}

	// return first resource node whose protocolInfo matches none of negPat
	public Node getResNode(String[] negPat) {
		// A null array excludes nothing, so the first res node is returned; the method returns
		// null only when there is no res node or every one is rejected.
		if (negPat == null)
			negPat = new String[0];
		List<Node> resList = UpnpUtil.getNodesByTagName(mMetaData, RESOURCE);
		Log.v(TAG,  "getResNodeList of size: " + resList.size());
		for (Node res : resList) {
			String protocol = res.getAttributeValue("protocolInfo");
			protocol = protocol.toLowerCase();
			// exclude unwanted MIME types
			// regex pattern matching on lower case protocol info
			boolean match = false;
			for (int i=0; i < negPat.length; i++) {
				Log.v(TAG, "getResNode " + protocol + " ~ " + negPat[i]);
				try {
					// String.matches must match the whole lowercased protocolInfo, so a pattern
					// such as ".*:audio/x-ms-wma:.*" is needed to reject one MIME type. An invalid
					// regex throws PatternSyntaxException, which is swallowed and counts as no
					// match.
					if (protocol.matches(negPat[i])) {
						Log.v(TAG, "matches");
						match = true;
						break;
					}
				} catch (Exception e) {}
			}
			if (!match)
				return res;
		}
		return null;
	}

	// return duration in milliseconds
	public long getDur() {
		String s = getMetaData(mMetaData, RES_DURATION);
		return UpnpUtil.upnp2ms(s);
	}

	// on default return 0
	public int getPlaybackCount() {
		// getIntMetaData falls back to 0, so a missing playbackCount reads as zero plays.
		return getIntMetaData(PLAYBACK_CNT);
	}

	public void setPlaybackCount(int playbackCount) {
		setMetaData(PLAYBACK_CNT, playbackCount);
	}

	public String getDuration() {
		// HH:MM:SS.FFF ==> HH:MM:SS
		String duration = getMetaData(mMetaData, RES_DURATION);
		// Strips a trailing fraction, then drops leading '0' and ':' characters while more than 4
		// characters remain. So "00:03:25.000" becomes "00:03:25" and then "3:25", "00:00:05"
		// becomes "0:05", and "01:02:03" becomes "1:02:03".
		duration = duration.replaceAll("\\.\\d+$", "");
		// HH:MM:SS -> MM:SS
		while ((duration.startsWith("0") || duration.startsWith(":")) && duration.length() > 4)
			duration = duration.substring(1);
		return duration;
	}

	public long getSize() {
		String size = getMetaData(RES_SIZE);
		// empty unknown size is -1
		return Util.toLong(size, -1);
	}

	public String getTitle() {
		return getMetaData(mMetaData, TITLE);
	}

	public void setTitle(String title) {
		setMetaData(mMetaData, TITLE, title);
	}

	// with leading zero
	public String getTrackNr() {
		// Prefixing "0" and then trimming leading zeros down to two characters pads single digits:
		// "7" becomes "07", "12" stays "12", "005" becomes "05", "123" stays "123" and "0" becomes
		// "00". An empty number stays empty.
		String tracknr = getMetaData(mMetaData, TRACK_NR);
		if (!tracknr.equals("")) {
			// leading 0
			tracknr = "0" + tracknr;
			while (tracknr.startsWith("0") && tracknr.length() > 2)
				tracknr = tracknr.substring(1);
		}
		return tracknr;
	}

	public long getTrackNumber() {
		// Parses the padded form, so "07" gives 7, and an empty track number gives -1.
		return Util.toLong(getTrackNr(), -1);
	}

	public String getUpnpClass() {
		return getMetaData(mMetaData, CLASS);
	}

	public void setUpnpClass(String upnpClass) {
		setMetaData(mMetaData, CLASS, upnpClass);
	}

	public String getIcon() {
		return getMetaData(mMetaData, "upnp:icon");
	}

	// HH:MM:SS.FFF
	public String getLastPlaybackPosition() {
		return getMetaData(mMetaData, PLAYBACK_POS);
	}

	public boolean hasLastPlaybackPosition() {
		// Checks for the element's presence rather than its text, so an element with an empty
		// value still counts as a position.
		List<Node> posList = UpnpUtil.getNodesByTagName(mMetaData, PLAYBACK_POS);
		return posList.size() > 0;
	}

	// set playback position
	public void setLastPlaybackPosition(String upnpTime) {
		// Takes the same monitor the copy constructor holds on its source, so a copy sees the tree
		// either before or after this write.
		synchronized(this) {
			setMetaData(mMetaData, PLAYBACK_POS, upnpTime);
		}
	}

	// set playback position
	public void setLastPlaybackPosition(int msec) {
		setLastPlaybackPosition(UpnpUtil.ms2upnp(msec));
	}

	// remove playback position
	public void removeLastPlaybackPosition() {
		synchronized(this) {
			// Removes only the first such element, so if a position tag was duplicated (for
			// example by add), hasLastPlaybackPosition can still be true afterwards.
			UpnpUtil.removeFirstNodeByTagName(mMetaData, PLAYBACK_POS);
		}
	}

	// set x/y position
	public void setPosition(Point pos) {
		// Stores x and y as decimal text in two separate elements. getPosition reads each one back
		// with a fallback of 0, so an unset position comes back as (0, 0).
		setMetaData(SIL_POSITION_X, pos.x);
		setMetaData(SIL_POSITION_Y, pos.y);
	}

	// get x/y position
	public Point getPosition() {
		int x = getIntMetaData(SIL_POSITION_X);
		int y = getIntMetaData(SIL_POSITION_Y);
		return new Point(x, y);
	}

	// set rating
	public void setRating(String rating) {
		synchronized(this) {
			setMetaData(mMetaData, RATING, rating);
		}
	}

	// get artist, title, or album
	public String getNotifyInfo() {
		// Builds "artist - title" and falls back to whichever of the two is set, then to the
		// album. Title "Song" with artist "Band" gives "Band - Song", no title gives "Band", and
		// neither gives the album text.
		String info = getTitle();
		String artist = getArtist();
		if (info.equals(""))
			info = artist;
		else if (!artist.equals(""))
			info = artist + " - " + info;
		if (info.equals(""))
			info = getAlbum();
		return info;
	}

	public int getStartingIndex() {
		return Util.toInt(getMetaData(mMetaData, START_IDX));
	}

	// sil:startIndex is not allowed to occur twice
	public void setStartingIndex(int idx) {
		UpnpUtil.removeFirstNodeByTagName(mMetaData, START_IDX);
		setMetaData(mMetaData, START_IDX, String.valueOf(idx));
	}

	// get meta data of this object
	public String getMetaData(String tag) {
		return getMetaData(mMetaData, tag);
	}

	// update ID to check if server containers have changed
	public long getUpdateId() {
		// -1 marks a missing or unparsable sil:updateID.
		return Util.toLong(getMetaData(mMetaData, UPDATE_ID), -1);
	}

	// utility to get meta data text of first node matching tag
	// use tag "tag@name" to get first attribute value
	public static String getMetaData(Node node, String tag) {
		// Splits at the first '@' only when it comes after position 0, so "@childCount" is read as
		// element text. For "res@size" the size attribute of res is read; if that is "", the same
		// attribute is read again with "container" in place of the tag. A null node yields "".
		String val = "";
		if (node != null) {
			int pos = tag.indexOf('@');
			if (pos > 0) {
				String tag0 = tag.substring(0, pos);
				String attr = tag.substring(pos + 1);
				val = UpnpUtil.getFirstItemAttr(node, tag0, attr);
				if (val.equals(""))
					val = UpnpUtil.getFirstItemAttr(node, "container", attr);
			} else {
				val = UpnpUtil.getFirstItem(node, tag);
			}
		}
		return val;
	}

	// utility to get list of meta data text
	// or get attribute value of first node matching tag
	public String getMetaDataList(String tag) {
		return getMetaDataList(mMetaData, tag);
	}

	// utility to get list of meta data text
	// or get attribute value of first node matching tag
	public static String getMetaDataList(Node node, String tag) {
		String metaDataList;
		int pos = tag.indexOf('@');
		// Attribute tags give a single value, as in getMetaData. Plain tags join all the values
		// UpnpUtil.getItemList returns with ", ", so two artists "A" and "B" give "A, B".
		if (pos > 0) {
			metaDataList = getMetaData(node, tag);
		} else {
			String[] values = UpnpUtil.getItemList(node, tag);
			metaDataList = Util.join(", ", values);
		}
		return metaDataList;
	}

	// node meta data
	// use tag "tag@name" to set attribute value
	// add tag node if missing
	public static void setMetaData(Node node, String tag, String val) {
		// Attribute tags on item or container go onto the node itself. Other attribute tags go
		// onto the child that node.get returns for the element name, and that child is created
		// when missing. Plain tags go through Node.setNode. A null node is ignored.
		if (node != null) {
			int pos = tag.indexOf('@');
			if (pos > 0) {
				String tag0 = tag.substring(0, pos);
				String attr = tag.substring(pos + 1);
				Node sub = node;
				if (!tag0.equals("item") && !tag0.equals("container")) {
					sub = node.get(tag0);
					if (sub == null) {
						sub = new Node(tag0);
						node.add(sub);
					}
				}
				sub.setAttribute(attr, val);
			} else {
				node.setNode(tag, val);
			}
		}
	}

	// remove all nodes matching tag
	// attributes cannot be removed
	public static void removeMetaData(Node node, String tag) {
		// A tag with '@' after position 0 only logs an error and leaves the tree unchanged.
		if (node != null) {
			int pos = tag.indexOf('@');
			if (pos > 0) {
				Log.e(TAG, "cant remove attributes: " + tag);
			} else {
				UpnpUtil.removeNodesByTagName(node, tag);
			}
		}
	}

	// add a new meta data node
	// return newly added node or null for attribute tags
	public static Node addMetaData(Node node, String tag, String val) {
		// Unlike setMetaData, each call appends another element and never replaces one;
		// multi-valued tags such as sil:res are built this way. Attribute tags add nothing and
		// return null.
		Node tagNode = null;
		if (node != null) {
			int pos = tag.indexOf('@');
			if (pos <= 0) {
				tagNode = new Node(tag);
				tagNode.setValue(val);
				node.add(tagNode);
			}
		}
		return tagNode;
	}

	// true if no resource node exists
	public boolean zeroRes() {
		// Counts res elements rather than reading text, so it differs from emptyRes, which is true
		// when the first res text is "".
		List<Node> resList = UpnpUtil.getNodesByTagName(mMetaData, RESOURCE);
		Log.v(TAG, "resList size: " + resList.size());
		return resList.size() == 0;
	}

	// true if first resource is empty
	public boolean emptyRes() {
		String res = getRes();
		return (res != null) && res.equals("");
	}

	public boolean isAudio() {
		String upnpClass = getUpnpClass();
		// The class tests compare prefixes of upnp:class, so subclasses match too: a musicTrack
		// also passes isAudio and isItem.
		return upnpClass.startsWith("object.item.audioItem");
	}

	public boolean isAudioBroadcast() {
		String upnpClass = getUpnpClass();
		return upnpClass.startsWith("object.item.audioItem.audioBroadcast");
	}

	public boolean isContainer() {
		String upnpClass = getUpnpClass();
		return upnpClass.startsWith("object.container");
	}

	public boolean isDevice() {
		String upnpClass = getUpnpClass();
		return upnpClass.startsWith("object.device");
	}

	public boolean isImage() {
		String upnpClass = getUpnpClass();
		return upnpClass.startsWith("object.item.imageItem");
	}

	public boolean isItem() {
		String upnpClass = getUpnpClass();
		return upnpClass.startsWith("object.item");
	}

	public boolean isMusicTrack() {
		String upnpClass = getUpnpClass();
		return upnpClass.startsWith("object.item.audioItem.musicTrack");
	}

	public boolean isPlayContainer() {
		String res = getRes();
		// True when the first res text begins with "dlna-playcontainer", whatever the upnp:class
		// is.
		return res.startsWith("dlna-playcontainer");
	}

	public boolean isPlaylist() {
		String upnpClass = getUpnpClass();
		// Tests for the playlistItem class, not for PLAYLIST or PLAYLIST_FILE containers.
		return upnpClass.startsWith("object.item.playlistItem");
	}

	public boolean isSeparator() {
		String upnpClass = getUpnpClass();
		return upnpClass.startsWith(SEPARATOR);
	}

	public boolean isVideo() {
		String upnpClass = getUpnpClass();
		return upnpClass.startsWith("object.item.videoItem");
	}

	public boolean isVideoBroadcast() {
		String upnpClass = getUpnpClass();
		return upnpClass.startsWith("object.item.videoItem.videoBroadcast");
	}

	public boolean isWanObject() {
		// True only when a device is attached and its property bits include 0x0040.
		return (mDevice != null) && ((mDevice.getProperties() & 0x0040) != 0);
	}

	public String getCh() {
		// A missing value and a zero both parse to 0 and give "" rather than "0ch"; getBitrate,
		// getBps and getKhz follow the same rule.
		int ch = Util.toInt(getMetaData(mMetaData, RES_CHANNEL_NR), 0);
		return (ch == 0) ? "" : String.format("%dch", ch);
	}

	public String getBitrate() {
		int br = Util.toInt(getMetaData(mMetaData, RES_BITRATE), 0);
		// Dividing by 125 turns bytes per second into kilobits per second: 40000 gives "320kps".
		// Integer division truncates, so 100 gives "0kps".
		return (br == 0) ? "" : String.format("%dkps", br / 125);
	}

	public String getBps() {
		int bps = Util.toInt(getMetaData(mMetaData, RES_BPS), 0);
		return (bps == 0) ? "" : String.format("%dbit", bps);
	}

	public String getKhz() {
		int fr = Util.toInt(getMetaData(mMetaData, RES_SAMPLEFREQ), 0);
		// For example, 44100 gives "44.1kHz" and 48000 gives "48.0kHz". The decimal separator
		// follows the default locale.
		return (fr == 0) ? "" : String.format("%.1fkHz", fr / 1000f);
	}

	// get the full mimetype from protocolInfo
	public String getMime() {
		// Same parsing as the static getMime, applied to the protocolInfo attribute of the first
		// res.
		String info = getMetaData(mMetaData, RES_PROTOCOL);
		String s = "";
		try {
			int idx0 = info.indexOf(':', info.indexOf(':') + 1);
			int idx1 = info.indexOf(':', idx0 + 1);
			s = info.substring(idx0 + 1, idx1);
		}
		catch (Exception e) {
		}
		return s;
	}

	// get the short mimetype (sub mime type) in upper case
	public String getShortMime() {
		String info = getMetaData(mMetaData, RES_PROTOCOL);
		String s = "";
		try {
			// After the second colon it jumps past the next '/', so "http-get:*:audio/mpeg:*"
			// gives "MPEG". A parse failure leaves "".
			int idx0 = info.indexOf(':', info.indexOf(':') + 1);
			idx0 = info.indexOf('/', idx0 + 1);
			int idx1 = info.indexOf(':', idx0 + 1);
			s = info.substring(idx0 + 1, idx1).toUpperCase();
		}
		catch (Exception e) {
		}
		return s;
	}

	public void completeRes(String uri) {
		// Acts only when the first res text is "", and leaves an existing URI and its protocolInfo
		// alone. The default protocolInfo follows the class: audio gets audio/mpeg, image gets
		// image/jpeg, video gets video/mp4, and any other class gets none.
		String preset = getRes();
		if (preset.equals("")) {
			setRes(uri);
			if (isAudio())
				setMetaData(mMetaData, RES_PROTOCOL, "http-get:*:audio/mpeg:*");
			else if (isImage())
				setMetaData(mMetaData, RES_PROTOCOL, "http-get:*:image/jpeg:*");
			else if (isVideo())
				setMetaData(mMetaData, RES_PROTOCOL, "http-get:*:video/mp4:*");
		}
	}

	public void completeObjectInfo() {
		// Fills placeholders only where a value reads as "". The protocolInfo default here is
		// audio/mpeg for every class, and when no res exists, writing res@protocolInfo creates an
		// empty res element to hold it.
		if ("".equals(getTitle()))
			setTitle("Unknown Title");
		if ("".equals(getMetaData(RES_PROTOCOL)))
			setMetaData(RES_PROTOCOL, "http-get:*:audio/mpeg:*");
		if ("".equals(getArtist()))
			setArtist("Unknown Artist");
	}

	public void addMetaData(String path, String val) {
		addMetaData(mMetaData, path, val);
	}

	public void setMetaData(String tag, String val) {
		setMetaData(mMetaData, tag, val);
	}

	public void setMetaData(String tag, int val) {
		setMetaData(mMetaData, tag, String.valueOf(val));
	}

	public void setMetaData(String tag, long val) {
		setMetaData(mMetaData, tag, String.valueOf(val));
	}

	public int getIntMetaData(String tag) {
		return Util.toInt(getMetaData(mMetaData, tag), 0);
	}

	public long getLongMetaData(String tag) {
		return Util.toLong(getMetaData(mMetaData, tag), 0);
	}

	public void removeMetaData(String tag) {
		removeMetaData(mMetaData, tag);
	}

	public void setMetaData(Node node) {
		// Swaps in the given node without copying; the caller and this object then share the tree.
		mMetaData = node;
	}

	public int getFlags() {
		return mFlags;
	}

	public void setFlags(int flags) {
		mFlags = flags;
	}

	public void addFlags(int flags) {
		mFlags |= flags;
	}

	// remove flags
	public void removeFlags(int flags) {
		mFlags &= ~flags;
	}

	// return true if object has all flags
	public boolean isFlagged(int flags) {
		// Requires every requested bit. With mFlags = 16 (HIDDEN), isFlagged(HIDDEN | LOCKED)
		// tests 16 & 48 = 16, which is not 48, so it is false. isFlagged(0) is always true.
		return (mFlags & flags) == flags;
	}

	// hidden or broadcast not downloadable
	public boolean isDownloadable() {
		// endsWith("Broadcast") covers both audioBroadcast and videoBroadcast classes.
		return !isFlagged(HIDDEN) && !getUpnpClass().endsWith("Broadcast");
	}

	// flag object as mark
	public void setMark(boolean state) {
		// Sets or clears only the MARK bit and keeps all other bits.
		mFlags = state ? mFlags | MARK : mFlags & ~MARK;
	}

	// flag object as cached object unless container caching is "no"
	public void setCache(boolean state) {
		String cached = getMetaData(mMetaData, CACHING);
		// A container with caching="no" always clears CACHE, even when state is true.
		if (cached.equals("no")) {
			state = false;
		}
		mFlags = state ? mFlags | CACHE : mFlags & ~CACHE;
	}

	// get artist roles:
	// "Performer" is the real artist and "AlbumArtist" is the bunch
	// of artists of an album
	public List<String> getPreferredArtistRole(String primaryRole, String secondaryRole) {
		// Sorts upnp:artist elements by their role attribute into four buckets and returns one
		// whole bucket, checked in the order primary, no role, other roles, secondary. Example
		// with primary "Performer": artist A has role AlbumArtist and B has no role. No Performer
		// exists, so [B] is returned and A is dropped. With no artists at all, the empty secondary
		// list is returned, not null.
		List<String> artists = new LinkedList<String>();
		List<String> primaryArtists = new LinkedList<String>();
		List<String> secondaryArtists = new LinkedList<String>();
		List<String> otherArtists = new LinkedList<String>();
		List<String> undefinedArtists = new LinkedList<String>();

		List<Node> artistList = UpnpUtil.getNodesByTagName(mMetaData, ARTIST);
		for (Node artistNode : artistList) {
			String artistName = artistNode.getValue();
			String artistRole = artistNode.getAttributeValue("role");
			if (artistRole.equals(primaryRole))
				primaryArtists.add(artistName);
			else if (artistRole.equals(secondaryRole))
				secondaryArtists.add(artistName);
			else if (artistRole.equals(""))
				undefinedArtists.add(artistName);
			else
				otherArtists.add(artistName);
		}

		if (primaryArtists.size() > 0)
			artists = primaryArtists;
		else if (undefinedArtists.size() > 0)
			artists = undefinedArtists;
		else if (otherArtists.size() > 0)
			artists = otherArtists;
		else
			artists = secondaryArtists;

		return artists;
	}

	public String getFirstPerformerArtist() {
		List<String> artists = getPreferredArtistRole("Performer",
				"AlbumArtist");
		// An empty list gives "" instead of throwing on get(0).
		return artists.isEmpty() ? "" : artists.get(0);
	}

	public String getPerformerArtists() {
		List<String> artists = getPreferredArtistRole("Performer",
				"AlbumArtist");
		return Util.join(", ", artists);
	}

	public String getAlbumArtists() {
		List<String> artists = getPreferredArtistRole("AlbumArtist",
				"Performer");
		// Swapping the two roles puts AlbumArtist first, while Performer names are used only when
		// no other artist exists.
		return Util.join(", ", artists);
	}

	// url-encode xml special characters in resource urls
	public void xml2url() {
		// Rewrites the text of every res element, so "a&b" becomes "a%26b". Percent signs already
		// present are left alone. A second run changes nothing, since the output no longer
		// contains any of the five characters.
		List<Node> resNodeList = UpnpUtil.getNodesByTagName(mMetaData, RESOURCE);
		for (Node res : resNodeList) {
			String url = res.getValue();
			url = replace(url, XML2URL);
			res.setValue(url);
		}
	}

	@Override
	public String toString() {
		// Prints the bare item or container node without the DIDL-Lite wrapper that
		// getMetaDataString adds.
		return mMetaData.toString();
	}

	@Override
	public void finalize() {
		// delete temporary local file
		String res = getRes();
		if (isFlagged(TEMPORARY) && res.startsWith("file://")) {
			Log.v(TAG, "delete file " + res);
			File file = new File(res.substring(7));
			try {
				// File.delete reports most failures by returning false rather than by throwing.
				file.delete();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

}
