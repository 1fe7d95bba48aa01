/*
 * Static helpers that turn a MediaObject's DIDL metadata into what a renderer or the UI needs.
 * matchRes sorts the object's res nodes, by default with bestStream, and keeps the first one whose
 * protocolInfo matches a sink pattern. It removes every other res node from the metadata in place
 * and may rewrite the URIs through transRemote. getMetaDataString passes the object through
 * simplify, which builds a new object limited to simpleTags or simpleTagsX, then serializes it to
 * DIDL and runs it through UpnpDeviceSpecifics.transcode. toInfo builds HTML description lines
 * from the tag tables, taking the labels from string resources.
 */
package cx.hoohol.silanoid;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;

import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Apply;
import cx.hoohol.util.Log;
import cx.hoohol.util.Util;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.cybergarage.xml.Node;

public class AndrMediaObject {
	private static final String TAG = "AndrMediaObject";

	/**
	 * Bit flags combined with | into the flags arguments of matchRes, transRemote, simplify and
	 * getMetaDataString. Each constant is a distinct power of two, so each one can be tested on
	 * its own with &.
	 */
	public static final int MIME_MATCH = 1;
	public static final int RADIO_RELAY = 2;
	public static final int EXTENDED_TAGS = 4;
	public static final int RENDERER_PROTO = 8;
	public static final int DEFAULT_TYPE = 16;
	public static final int RELAY = 32;
	public static final int GAPLESS_RELAY = 64;
	public static final int REDUCED_PINFO = 128;
	public static final int SSL_RELAY = 256;

	/**
	 * Pairs a metadata tag path with the string resource id of its display label, and toInfo shows
	 * the entries in array order.
	 */
	private static class TagDescr {
		String tag;
		int descr;

		TagDescr(String t, int d) {
			tag = t;
			descr = d;
		}
	};

	/**
	 * Full table for toInfo: a tag of the form element@attribute names an attribute, and the dvc:
	 * entries label device properties.
	 */
	private static TagDescr[] metaTags = {
		new TagDescr("dc:title", R.string.dsc_title),
		new TagDescr("upnp:opus", R.string.dsc_opus),
		new TagDescr("upnp:artist", R.string.dsc_artist),
		new TagDescr("upnp:actor", R.string.dsc_actor),
		new TagDescr("upnp:author", R.string.dsc_author),	// artist
		new TagDescr("upnp:director", R.string.dsc_director),
		new TagDescr("upnp:album", R.string.dsc_album),
		new TagDescr("upnp:originalTrackNumber", R.string.dsc_track),
		new TagDescr("upnp:longDescription", R.string.dsc_ldescr),
		new TagDescr("dc:description", R.string.dsc_descr),
		new TagDescr("upnp:genre", R.string.dsc_genre),
		new TagDescr("dc:creator", R.string.dsc_creator),
		new TagDescr("dc:contributor", R.string.dsc_contributor),
		new TagDescr("dc:publisher", R.string.dsc_publisher),
		new TagDescr("res@duration", R.string.dsc_duration),
		new TagDescr("container@childCount", R.string.dsc_children),
		new TagDescr("dc:date", R.string.dsc_date),
		new TagDescr("upnp:lastPlaybackPosition", R.string.dsc_lastpos),
		new TagDescr("upnp:playbackCount", R.string.dsc_plays),
		new TagDescr("upnp:rating", R.string.dsc_rating),
		new TagDescr("res@protocolInfo", R.string.dsc_protocol),
		new TagDescr("microsoft:userRatingInStars", R.string.dsc_rating),
		// device client
		new TagDescr("dvc:modelName", R.string.dvc_modname),
		new TagDescr("dvc:modelDesc", R.string.dvc_moddesc),
		new TagDescr("dvc:modelNbr", R.string.dvc_modnbr),
		new TagDescr("dvc:modelUrl", R.string.dvc_modurl),
		new TagDescr("dvc:manu", R.string.dvc_manu),
		new TagDescr("dvc:manuUrl", R.string.dvc_manuurl),
		new TagDescr("dvc:UDN", R.string.dvc_udn),
		new TagDescr("dvc:serialNbr", R.string.dvc_sernbr),
		new TagDescr("dvc:type", R.string.dvc_type),
		new TagDescr("dvc:ip", R.string.dvc_ip),
		new TagDescr("dvc:urlBase", R.string.dvc_urlbase),
		new TagDescr("dvc:presUrl", R.string.dvc_presurl),
		new TagDescr("dvc:prodCode", R.string.dvc_prodcode),
		new TagDescr("dvc:interface", R.string.dvc_interface),
	};

	/**
	 * Reduced table used by toShortInfo: the leading media tags, without the creator, contributor,
	 * publisher, playback, rating, protocol and device entries.
	 */
	private static TagDescr[] shortMetaTags = {
		new TagDescr("dc:title", R.string.dsc_title),
		new TagDescr("upnp:opus", R.string.dsc_opus),
		new TagDescr("upnp:artist", R.string.dsc_artist),
		new TagDescr("upnp:actor", R.string.dsc_actor),
		new TagDescr("upnp:author", R.string.dsc_author),	// artist
		new TagDescr("upnp:director", R.string.dsc_director),
		new TagDescr("upnp:album", R.string.dsc_album),
		new TagDescr("upnp:originalTrackNumber", R.string.dsc_track),
		new TagDescr("upnp:longDescription", R.string.dsc_ldescr),
		new TagDescr("dc:description", R.string.dsc_descr),
		new TagDescr("upnp:genre", R.string.dsc_genre),
		new TagDescr("res@duration", R.string.dsc_duration),
		new TagDescr("container@childCount", R.string.dsc_children),
		new TagDescr("dc:date", R.string.dsc_date),
	};

	/**
	 * Tag set handed to the Node built in simplify when EXTENDED_TAGS is clear.
	 */
	public static final Set<String> simpleTags = new TreeSet<String>() {{
			add("dc:title");
			add("dc:date");
			add("upnp:album");
			add("upnp:artist");
			add("upnp:artist@role");
			add("upnp:class");
			add("upnp:genre");
			add("upnp:originalTrackNumber");
			add("res");
			add("res@protocolInfo");
			add("res@duration");
			add("res@bitrate");
			add("res@sampleFrequency");
			add("res@bitsPerSample");
			add("res@nrAudioChannels");
			add("res@resolution");
			add("res@size");
			add("item");
			add("item@id");
			add("item@refID");
			add("sec:CaptionInfoEx");
			add("sec:CaptionInfoEx@sec:type");
			add("item@restricted");
		}};

	/**
	 * Set chosen when EXTENDED_TAGS is set: every simpleTags entry plus the parent id, res
	 * protection, album art with its DLNA profile and the radio station id. The repeated
	 * item@parentID collapses, since this is a set.
	 */
	public static final Set<String> simpleTagsX = new TreeSet<String>() {{
			add("dc:title");
			add("dc:date");
			add("upnp:album");
			add("upnp:artist");
			add("upnp:artist@role");
			add("upnp:class");
			add("upnp:genre");
			add("upnp:originalTrackNumber");
			add("res");
			add("res@protocolInfo");
			add("res@duration");
			add("res@bitrate");
			add("res@sampleFrequency");
			add("res@bitsPerSample");
			add("res@nrAudioChannels");
			add("res@resolution");
			add("res@size");
			add("item");
			add("item@id");
			add("item@parentID");
			add("item@refID");
			add("sec:CaptionInfoEx");
			add("sec:CaptionInfoEx@sec:type");
			add("item@restricted");
			add("item@parentID");
			add("res@protection");
			add("upnp:albumArtURI");
			add("upnp:albumArtURI@dlna:profileID");
			add("upnp:radioStationID");
		}};

	/**
	 * Orders res nodes whose protocolInfo contains DLNA.ORG_CI=0 before those without it. Within
	 * the same group the higher bitrate comes first, with 0 as the fallback given to Util.toInt.
	 * Example: bitrates 128000 and 320000 give br2 - br1 = 192000 > 0, so the 320000 node sorts
	 * first.
	 */
	public static Comparator<Node> bestStream = new Comparator<Node>() {
			@Override
			public int compare(Node n1, Node n2) {
				boolean cnv1 = n1.getAttributeValue("protocolInfo").contains("DLNA.ORG_CI=0");
				boolean cnv2 = n2.getAttributeValue("protocolInfo").contains("DLNA.ORG_CI=0");
				int i;
				if (cnv1 == cnv2) {
					int br1 = Util.toInt(n1.getAttributeValue("bitrate"), 0);
					int br2 = Util.toInt(n2.getAttributeValue("bitrate"), 0);
					i = br2 - br1;
				} else {
					i = cnv1 ? -1 : 1;
				}
				return i;
			}

		};

	/*
	 * Build the simplified DIDL metadata string for a renderer.
	 */
	public static String getMetaDataString(MediaObject mor,
										   int flags,
										   String manu, String model,
										   String nr) {
		// simplify builds a new MediaObject from a new Node, and that object is what gets
		// serialized. The DIDL text is then adapted by UpnpDeviceSpecifics.transcode using manu,
		// model and nr.
		MediaObject mo = simplify(mor, flags);
		String item = mo.toDidl().toString(false);
		item = UpnpDeviceSpecifics.transcode(item, manu, model, nr);
		return item;
	}

	public static Uri getUri(Node res) {
		Uri uri = null;
		String sURI = res.getValue();
		if (sURI != null) {
			if (sURI.startsWith("file://"))
				uri = Uri.fromFile(new File(sURI.substring(7)));
			else
				uri = Uri.parse(sURI);
		}
		return uri;
	}

	/**
	 * Makes one Uri per sec:CaptionInfoEx node from its text, in the order getNodesByTagName
	 * returns them. The array is empty when there are no such nodes.
	 */
	public static Parcelable[] getSubTitleUris(MediaObject moor) {
		List<Node> caps = UpnpUtil.getNodesByTagName(moor.getMetaData(), "sec:CaptionInfoEx");
		Parcelable[] uris = new Parcelable[caps.size()];
		int i = 0;
		for (Node cap: caps) {
			uris[i++] = Uri.parse(cap.getValue());
		}
		return uris;			
	}

	public static String matchRes(MediaObject moor, String[] mediaPattern,
								  String[] specPattern,
								  String[] dontMatchPattern,
								  Set<String> omitted,
								  int flags, InetAddress localAddr) {
		// Delegates with bestStream, so res nodes with DLNA.ORG_CI=0 and higher bitrates are tried
		// first.
		return matchRes(moor, mediaPattern, specPattern, dontMatchPattern, omitted, flags, localAddr, bestStream);
	}
	/*
	 * Match the available resources of the media object against the
	 * supported patterns of the sink.
	 */
	public static String matchRes(MediaObject moor,
								  String[] mediaPattern,
								  String[] specPattern,
								  String[] dontMatchPattern,
								  Set<String> omitted,
								  int flags, InetAddress localAddr, Comparator<Node> cmp) {
		// A null exclusion list is treated as empty so the exclusion loop below needs no null
		// check.
		if (dontMatchPattern == null) dontMatchPattern = new String[] { };
		String uri = null;

		if (Log.level >= 6) {
			String s = "";
			for (int i = 0; i < mediaPattern.length; i++) {
				s += "," + mediaPattern[i];
			}
			Log.v(TAG, "sink patterns: " + s);
		}

		Node meta = moor.getMetaData();
		// With no metadata the result is an empty string, which is also what every no-match case
		// returns at the end.
		if (meta == null)
			return "";
		List<Node> lst = UpnpUtil.getNodesByTagName(moor.getMetaData(), "res");
		if (cmp != null) {
			// The winner depends on this order because only the first accepted res is kept.
			Collections.sort(lst, cmp);
		}
		Iterator<Node> nodes = lst.iterator();
		while (nodes.hasNext()) {
			boolean match = false;
			Node res = nodes.next();
			// Lower-casing and turning /x- into / lets one pattern cover both forms, e.g.
			// audio/x-flac becomes audio/flac.
			String proto = res.getAttributeValue("protocolInfo").toLowerCase();
			proto = proto.replace("/x-", "/");
			// The greedy regex collapses everything from the first ';' to the last ':', so
			// http-get:*:audio/l16;rate=44100:* becomes http-get:*:audio/l16:*.
			String proto2 = proto.replaceFirst(";.*:", ":");
			Log.v(TAG, "protocol: '" + proto + "' of '" + res.getValue() + "'");
			// Needs both DEFAULT_TYPE and RENDERER_PROTO. proto2 was already taken from the
			// advertised protocolInfo, so either form can still match.
			if ((flags & DEFAULT_TYPE) != 0 && (flags & RENDERER_PROTO) != 0) {
				if (moor.isFlagged(MediaObject.LOCAL)
					|| moor.isFlagged(MediaObject.MIME)) {
					Log.v(TAG, "dontMatch and local");
					// Locally served item: match against the default
					// protocol of the object instead of the advertised one.
					proto = MediaType.getDefaultProtocol(moor);
				}
			}
			for (int i = 0; i < mediaPattern.length; i++) {
				// Without MIME_MATCH every pattern matches
				boolean found = (flags & MIME_MATCH) == 0;
				if (!found) {
					// An invalid regular expression throws here, and the exception is swallowed,
					// so that pattern just counts as no match.
					try {
						if (proto.matches(mediaPattern[i])
							|| proto2.matches(mediaPattern[i]))
							found = true;
					} catch (Exception e) {}
				}
				if (found && uri == null) {
					Log.i(TAG, "match: '" + mediaPattern[i] + "' ~ '" +
						  proto + "'");

					// Only the first matching res (after sorting) is kept.
					match = true;
					if (uri == null)
						uri = res.getValue();
					// specPattern is indexed in parallel with mediaPattern, so it needs an entry
					// for every mediaPattern index that can match.
					if ((flags & RENDERER_PROTO) != 0 && specPattern != null
						&& (moor.isFlagged(MediaObject.LOCAL)
							|| moor.isFlagged(MediaObject.MIME)))
						// Use the renderer's protocol spec for the locally
						// served res.
						res.setAttribute("protocolInfo", specPattern[i]);
					break;
				}
			}
			// A matching exclusion pattern rejects this res and clears uri, so a later res in the
			// sorted list can still be chosen. The loop ends at the first rejection because match
			// turns false.
			for (int i = 0; match && i < dontMatchPattern.length; i++) {
				try {
					if (proto.matches(dontMatchPattern[i]))
						match = false;
					else
						match = true;
					if (!match)
						uri = null;
				} catch (Exception e) {}
			}
			// Every res not accepted, including all those after the chosen one, is removed in
			// place, so at most one res survives. omitted receives the third protocolInfo field:
			// for http-get:*:audio/mpeg:* that is audio/mpeg. The res is removed even when that
			// parse fails.
			if (!match) {
				// Log and get mode and format
				try {
					int idx0 = proto.indexOf(':', proto.indexOf(':') + 1);
					int idx1 = proto.indexOf(':', idx0 + 1);
					if (omitted != null)
						omitted.add(proto.substring(idx0 + 1, idx1));
				} catch (Exception e) {}
				meta.remove(res);
			}
		}
		// URIs are rewritten only when something matched and either a local address is given or a
		// relay flag is set. uri is read again afterwards because transRemote may change the res
		// value.
		if (uri != null
			&& (localAddr != null
				|| (flags & (RADIO_RELAY | RELAY | GAPLESS_RELAY)) != 0)) {
			transRemote(moor, flags, localAddr);
			uri = moor.getRes();
		}
		return uri != null? uri: "";
	}

	/**
	 * transRemote narrows its flags cumulatively, so res must stay before upnp:albumArtURI.
	 * Otherwise the relay bits cleared for album art would also be missing for res.
	 */
	static String[] transTags = {"res", "upnp:albumArtURI"};
	/*
	 * Translate the res and album art URIs of the media object for remote
	 * access.
	 */
	public static void transRemote(MediaObject moor, int flags,
								   InetAddress localAddr) {
		// Each node is handed to SilService.service.adaptRemoteUri, so that static service must be
		// set. The masks below only clear bits, so a bit cleared for one node stays cleared for
		// every later node.
		for (String tag: transTags) {
			List<Node> lst = UpnpUtil.getNodesByTagName(moor.getMetaData(),
														tag);
			Iterator<Node> nodes = lst.iterator();
			while (nodes.hasNext()) {
				Node n = nodes.next();
				// Relaying only applies to res URIs, not to album art.
				flags &= tag.equals("res")? ~0: ~(SSL_RELAY | GAPLESS_RELAY | RELAY | RADIO_RELAY);
				// Radio relaying only for relayed objects and broadcasts.
				flags &= (moor.isFlagged(MediaObject.RELAY)
						  || moor.isAudioBroadcast())? ~0: ~RADIO_RELAY;
				// Gapless relaying only for music tracks.
				flags &= moor.isMusicTrack()? ~0: ~GAPLESS_RELAY;
				// SSL relaying only for items flagged for it.
				flags &= moor.isFlagged(MediaObject.SSL)? ~0: ~SSL_RELAY;
				SilService.service.adaptRemoteUri(n, flags, localAddr);
			}
		}
	}

	/*
	 * Simplify the metadata, to reduce cluttering the renderer UI.
	 */
	public static MediaObject simplify(MediaObject mor, int flags) {
		// EXTENDED_TAGS selects simpleTagsX instead of simpleTags as the tag set for the new Node.
		Node meta = new Node(mor.getMetaData(),
							 (flags & EXTENDED_TAGS) != 0? simpleTagsX
							 : simpleTags);
		MediaObject moo = new MediaObject(meta);
		// Reduce protocol info
		if ((flags & REDUCED_PINFO) != 0) {
			// A protocolInfo with more than three colon-separated fields keeps the first three and
			// gets * as the fourth, so http-get:*:audio/mpeg:DLNA.ORG_PN=MP3 becomes
			// http-get:*:audio/mpeg:*. Three fields or fewer are left alone.
			String avp = moo.getMetaData("res@protocolInfo");
			String[] strs = avp.split(":");
			if (strs.length > 3) {
				String nprop = String.format("%s:%s:%s:*", strs[0], strs[1],
											 strs[2]);
				moo.setMetaData("res@protocolInfo", nprop);
			}
		}
		return moo;
	}

	public static String toInfo(MediaObject moor, Context ctx,
								TagDescr[] tagList) {
		String info = "";
		// Walks the table in order. A tag starting with get is taken as a method name and invoked
		// through Apply.apply, and any other tag is read with getMetaDataList. Each entry that is
		// shown adds, as HTML, an italic label from the string resources, a colon, the value and a
		// line break.
		for (TagDescr td: tagList) {
			String val;
			if (td.tag.startsWith("get")) {
				val = (String) Apply.apply(moor, td.tag);
			} else {
				val = moor.getMetaDataList(td.tag);
			}
			if (val != "") {
				String descr = "<i>" +
					ctx.getResources().getString(td.descr) + "</i>";
				info += descr + ": " + val + "<br/>";
			}
		}
		return info;
	}

	public static String toInfo(MediaObject moor, Context ctx) {
		return toInfo(moor, ctx, metaTags);
	}

	public static String toShortInfo(MediaObject moor, Context ctx) {
		return toInfo(moor, ctx, shortMetaTags);
	}

	public static String toRawInfo(MediaObject moor) {
		return moor.toString();
	}
}
