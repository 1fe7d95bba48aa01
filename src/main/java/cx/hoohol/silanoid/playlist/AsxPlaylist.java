/*
 * Handles ASX playlists for AbsPlaylist.refreshStreams. It downloads the playlist XML leniently,
 * trying UTF-8 and then ISO-8859-1, and makes one res node per ref href through newResource. If
 * the playlist has a banner, its href replaces the item's album art.
 */
package cx.hoohol.silanoid.playlist;

import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.upnputil.HttpUtil;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.cybergarage.xml.Node;

public class AsxPlaylist extends AbsPlaylist {

    public static final int TYPE = 6;
    public static final String EXT = ".asx";

    private static final String TAG = "AsxPlaylist";

    public static List<Node> createResources(MediaObject item, Node plNode) {
        List<Node> resList = new LinkedList<Node>();
        Vector<String> charsets = new Vector<String>();
        charsets.add("UTF-8");
        charsets.add("ISO-8859-1");
        Node playlist;
        try {
            playlist = HttpUtil.downloadXmlNodePermissive(plNode.getValue(), charsets, true);
        } catch (Throwable e) {
            Log.e(TAG, "cannot parse " + plNode.getValue());
            return resList;
        }
        List<Node> refList = UpnpUtil.getNodesByTagName(playlist, "ref");
        for (Node node : refList) {
            Node res = newResource(plNode, node.getAttributeValue("href"));
            resList.add(res);
        }
        String albumArt = MediaObject.getMetaData(playlist, "banner@href");
        // The item's existing album art is removed before the banner URL is set; with no banner,
        // the item's art is left unchanged.
        if (!albumArt.equals("")) {
            item.removeMetaData("upnp:albumArtURI");
            item.setMetaData("upnp:albumArtURI", albumArt);
        }
        return resList;
    }

}
