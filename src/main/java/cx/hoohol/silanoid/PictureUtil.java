/*
 * Picks the best picture URI for a media object from its DIDL metadata, and reorders its res nodes
 * by size. Each candidate node is scored by matching a size suffix in its profile string against
 * one of four preference tables, and the higher number wins. When the metadata holds no picture, a
 * web lookup can supply art for big music-track pictures.
 */
package cx.hoohol.silanoid;

import cx.hoohol.silanoid.server.LastFmStaticServer;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.cybergarage.xml.Node;

public class PictureUtil {
	private static final String TAG = "PictureUtil";
	/**
	 * ICON, SMALL and BIG are the type values getAlbumArtURI takes; any value other than ICON or
	 * BIG uses the small table.
	 */
	public  static final int ICON = 0, BIG = 2;
	protected static final int SMALL = 1;
	
	/**
	 * Suffixes are tried in this order. The first one that ends the profile string, or appears
	 * followed by a semicolon as inside protocolInfo, decides the score.
	 */
	private static String[] mSizePatterns = {
		"_SM_ICO",
		"_LRG_ICO",
		"_TN",
		"_SM",
		"_MED",
		"_LRG"
	};
	
	/**
	 * Favors the smallest picture: _SM_ICO scores 6 and _LRG scores 1.
	 */
	private static Map<String, Integer> iconPrefs = new TreeMap<String, Integer>() {
		{
		put ("_SM_ICO", 6);
		put ("_LRG_ICO", 5);
		put ("_TN", 4);
		put ("_SM", 3);
		put ("_MED", 2);
		put ("_LRG", 1);
	}};

	/**
	 * Favors _SM, then _MED, then _LRG, with icons and thumbnails last.
	 */
	private static Map<String, Integer> smallPrefs = new TreeMap<String, Integer>() {
		{
		put ("_SM_ICO", 1);
		put ("_LRG_ICO", 2);
		put ("_TN", 3);
		put ("_SM", 6);
		put ("_MED", 5);
		put ("_LRG", 4);
	}};

	/**
	 * Favors _MED, then _LRG, then the smaller sizes.
	 */
	private static Map<String, Integer> bigPrefs = new TreeMap<String, Integer>() {
		{
		put ("_SM_ICO", 1);
		put ("_LRG_ICO", 2);
		put ("_TN", 3);
		put ("_SM", 4);
		put ("_MED", 6);
		put ("_LRG", 5);
	}};

	/**
	 * Used only by sortLarge; ranks strictly by size, with _LRG first.
	 */
	private static Map<String, Integer> largePrefs = new TreeMap<String, Integer>() {
		{
		put ("_SM_ICO", 1);
		put ("_LRG_ICO", 2);
		put ("_TN", 3);
		put ("_SM", 4);
		put ("_MED", 5);
		put ("_LRG", 6);
	}};
	
	/**
	 * Returns 0 when no suffix matches, so such nodes sort after every matched one.
	 */
	private static int getPrio(Node node, String attr, Map<String, Integer> prefs) {
		int p = 0;
		String profileID = node.getAttributeValue(attr);
		for (String pat: mSizePatterns) {
			if (profileID.endsWith(pat)) {
				p = prefs.get(pat);
				break;
			}
			if (profileID.contains(pat + ";")) {
				p = prefs.get(pat);
				break;
			}
		}
		return p;
	}
	
	public static String getAlbumArtURI(MediaObject obj, int type) {
		String uri = "";
		
		List<Node> aArtList = UpnpUtil.getNodesByTagName(obj.getMetaData(), "upnp:albumArtURI");
		// For a big image, the object's own image res entries compete with its album art entries.
		if (aArtList.size() == 0 || (type == BIG && obj.isImage())) {
			List<Node> resList = UpnpUtil.getNodesByTagName(obj.getMetaData(), "res");
			for (Node res: resList) {
				if (res.getAttributeValue("protocolInfo").matches(".*:image/.*")) {
					aArtList.add(res);
				}
			}
			if (aArtList.size() == 0) {
				// ou pourrions-je chercher une icïne ?
				if (SilService.sWebAlbumArt && type == BIG && obj.isMusicTrack()) {
					uri = LastFmStaticServer.getAlbumArtLink(obj.getTitle(), obj.getArtist());
					if (uri != null && !uri.equals("")) {
						obj.setAlbumArt(uri);
						return uri;
					}
				}
				return "";
			}
		}
		
		// Scores are at least 1, so the first candidate always sets uri. A later one replaces it
		// only with a strictly higher score, so ties keep the earlier node. Example: type SMALL
		// with JPEG_TN (3) and JPEG_MED (5) yields the MED node.
		int pref = -1;
		Map<String, Integer> prefs;
		
		if (type == ICON) prefs = iconPrefs;
		else if (type == BIG) prefs = bigPrefs;
		else prefs = smallPrefs;
		for (Node aArt: aArtList) {
			int p = 0;
			String profileID = aArt.getAttributeValue("profileID");
			// Falls back from profileID to dlna:profileID, then to protocolInfo.
			if (profileID.equals("")) profileID = aArt.getAttributeValue("dlna:profileID");
			if (profileID.equals("")) profileID = aArt.getAttributeValue("protocolInfo");
			
			for (String pat: mSizePatterns) {
				if (profileID.endsWith(pat)) {
					p = prefs.get(pat);
					break;
				}
				if (profileID.contains(pat + ";")) {
					p = prefs.get(pat);
					break;
				}
			}
			// Unmatched res nodes count as _LRG and other nodes as _TN.
			if (p == 0) {
				Log.v(TAG, "node tag: " + aArt.getName());
				if (aArt.getName().equals("res")) p = prefs.get("_LRG");
				else p = prefs.get("_TN");
			}
			if (p > pref) {
				pref = p;
				uri = aArt.getValue();
			}
		}
		// Empty only when the chosen node has no text.
		if (uri.equals("")) uri = obj.getIcon();
		return uri;
	}
	
	/**
	 * Removes every res node and re-adds them in descending largePrefs score. The sort is stable,
	 * so nodes with equal scores keep their order.
	 */
	public static void sortLarge(MediaObject obj) {
		Node tree = obj.getMetaData();
		Log.v(TAG, "before: "+tree);
		List<Node> reslist = UpnpUtil.getNodesByTagName(tree, "res");
		UpnpUtil.removeNodesByTagName(tree, "res");
		Collections.sort(reslist, new Comparator<Node>() {
			public int compare(Node node1, Node node2) {
				return getPrio(node2, "protocolInfo", largePrefs) - getPrio(node1, "protocolInfo", largePrefs);
			}});
		for (Node n: reslist) tree.add(n);
		Log.v(TAG, "after: "+tree);
	}
}
