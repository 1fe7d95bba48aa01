/*
 * Finds stream URLs on a station web page. The page is downloaded and patched so the XML pull
 * parser can read it. Each JavaScript script element is then searched for a quoted http address
 * after '_defaultUrl'. Every address found becomes a resource built from the playlist node.
 */
package cx.hoohol.silanoid.playlist;

import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.upnputil.HttpUtil;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.parser.XmlPullParser;

public class RadionomyPlaylist extends AbsPlaylist {
	private static final String TAG = "RadionomyPlaylist";
	public static final String PROTOCOL = "http-get:*:audio/radionomy:*";

	/**
	 * Replaces two HTML entities that XML does not define and drops the valueless allowfullscreen
	 * attribute, so the page parses as XML.
	 */
	public static String fixHtml(String page) {
		return page
			.replace("&nbsp;", " ")
			.replace("&copy;", "(c)")
			.replace("allowfullscreen>", ">");  // <param name="allowfullscreen">
	}
	
	public static List<Node> createResources(final MediaObject item, Node plNode) {
		Log.v(TAG, "start createResources for "+plNode.getValue());
		List<Node> ret = new LinkedList<Node>();
		
		// Parse the webpage:  search for <script language="javascript"> and '_defaultUrl'
		Node dom = new Node();
		byte[] data = HttpUtil.downloadData(plNode.getValue());
		String webpage = new String(data);
		webpage = fixHtml(webpage);
		// If parsing throws, dom stays the empty node created above. No scripts are then found,
		// and the empty list is returned.
		try {
			Parser parser = new XmlPullParser();
			dom = parser.parse(webpage);
        } catch (Throwable t) {
        	Log.e(TAG, t.getMessage(), t);
        }
		List<Node> scriptList = UpnpUtil.getMatchedNodes(
				dom, "script", new String[] { "language", "javascript" });
		for (Node script : scriptList) {
			String val = script.getValue();
			
			// Do a dumber search:  Look for '_defaultUrl'
			// Within this section, the link is defined in quotes.
			int idx = val.indexOf("_defaultUrl");
			Log.v(TAG, "idx "+idx);
			if (idx < 0) continue;
			// Searches from _defaultUrl for the next quote followed by http. In "_defaultUrl =
			// 'http...'", ref is the text between that quote and the next one, starting at http. A
			// script missing any of the three markers is skipped.
			idx = val.indexOf("'http", idx);
			Log.v(TAG, "idx "+idx);
			if (idx < 0) continue;
			int idxe = val.indexOf("'", idx+1);
			Log.v(TAG, "idxe "+idxe);
			if (idxe < 0) continue;
			Log.v(TAG, "indices: "+(idx+1)+" - "+idxe);
			String ref = val.substring(idx+1, idxe);
			Log.v(TAG, "listen ref: "+ref);
			Node r = newResource(plNode, ref);
			ret.add(r);
		}
		
		return ret;
	}
}
