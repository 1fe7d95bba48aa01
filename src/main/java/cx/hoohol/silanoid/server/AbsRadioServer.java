/*
 * Supplies a base web-radio server whose ServerIfc methods are mostly fixed stubs, plus the
 * refresh path that fills in a station's stream resources. refresh uses metaFlags and the item's
 * current meta data to decide whether to re-read the station and whether to rebuild its streams.
 * refreshStreams asks AbsPlaylist to resolve stream resources, then probeStreams checks each one.
 * probeStreams removes all res nodes from the item, de-duplicates and validates their URLs,
 * annotates each kept node from the HTTP response headers, sorts the nodes by bitrate and
 * re-attaches them. Subclasses override refreshStation, browse and requestQueue to talk to a
 * concrete directory.
 */
package cx.hoohol.silanoid.server;

import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.silanoid.playlist.AbsPlaylist;
import cx.hoohol.upnputil.HttpUtil;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Log;
import cx.hoohol.util.Util;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.cybergarage.xml.Node;

public abstract class AbsRadioServer implements ServerIfc {

    private static final String TAG = "AbsRadioServer";
    public static final String UDN = "UDN_WEBRADIO0_SERVER";

    @Override public String getUDN() { return UDN; }
    @Override public String getFriendlyName() { return "Friendly Name"; }
    @Override public long getProperties() { return 0; }
    @Override public boolean getVisible() { return true; }
    @Override public int deviceType() { return SERVER; }

    @Override public void release() {  }
    @Override public boolean hasAction(String action) { return false; }
    @Override public void eventReceived(String varName, String value) {  }
    @Override public void subscribe() { }
    @Override public void unsubscribe() { }

    @Override public void syncUdnPrefs() {
    }

    @Override public boolean getCapability(int which) { return false; }
    @Override public long updateId() { return -1; }


    @Override
    public boolean setRating(MediaObject item, String rating) {
        return false;
    }


    @Override
    public boolean refresh(MediaObject it, int metaFlags) {
        // Station data is re-read when metaFlags is 2 or more, or when the item's sil:res value is
        // still empty; for example, metaFlags 1 with a sil:res present skips this step.
        if (metaFlags >= 2 || it.getMetaData("sil:res").equals(""))
            refreshStation(it);
        boolean result = true;
        // Streams are rebuilt under the same threshold or when the item has no res yet; if neither
        // applies, result stays true and refresh reports success without any network work.
        if (metaFlags >= 2 || it.zeroRes())
            result &= refreshStreams(it, metaFlags);
        return result;
    }

    /**
     * The base version only clears artist and album and returns false; refresh ignores this return
     * value, so the result of an override matters only to its own callers.
     */
    public boolean refreshStation(MediaObject it) {
        it.removeMetaData("upnp:artist");
        it.removeMetaData("upnp:album");
        return false;
    }

    /**
     * Returns true only if at least one resource is left after both playlist resolution and
     * probing; metaFlags is not used here.
     */
    public boolean refreshStreams(MediaObject it, int metaFlags) {
        Log.v(TAG, "enter refresh");
        Log.v(TAG, "fresh: " + it);

        Log.v(TAG, "call streamResources:   " + it);
        AbsPlaylist.refreshStreams(it);
        Log.v(TAG, "called streamResources: " + it);

        // Probing is skipped when resolution produced nothing, since probeStreams would find no
        // res nodes to test.
        if (!it.zeroRes())
            probeStreams(it);

        return !it.zeroRes();
    }

    /**
     * Rewrites the item's res list in place: nodes whose HTTP probe fails are dropped, mms: and
     * rtsp: nodes are kept untested, and title, album, genre and description may be filled from
     * the icy headers of any probed stream.
     */
    public void probeStreams(MediaObject item) {
        Log.v(TAG, "probeStreams of " + item.getTitle());
        // Note: bogus addresses may occur among the streaming URIs,
        //       test streaming accessibility
        List<Node> tmpList = UpnpUtil.getNodesByTagName(item.getMetaData(), "res");
        // Returning before the removal below leaves an item without res unchanged.
        if (tmpList.size() == 0)
            return;

        // remove all resources from meta data since we will add the new ones later
        Node metaData = item.getMetaData();
        // The removed nodes are still held in tmpList and the kept ones are re-added at the end,
        // so until then the item has no res at all.
        UpnpUtil.removeNodesByTagName(metaData, "res");
        List<Node> resList;
        // These current values decide below whether header values may replace them: genre and
        // description are set only while still empty, but title or album is replaced by any
        // non-empty icy-name.
        String genre = item.getMetaData("upnp:genre");
        String title = item.getTitle();
        String album = item.getAlbum();
        String desc = item.getMetaData("dc:description");
        TreeMap<String, String> headersIn = new TreeMap<String, String>();
        TreeMap<String, List<String>> headersOut;
        String v;

        // Asks the stream server to include icy-* headers such as name, genre and bitrate in its
        // response.
        headersIn.put("Icy-MetaData", "1");

        // Sorting by URL text puts duplicates next to each other and empty URLs first, which the
        // next two steps rely on.
        Collections.sort(tmpList, new Comparator<Node>() {
            // order nodes according to content
            @Override
            public int compare(Node object1, Node object2) {
                return object1.getValue().compareTo(object2.getValue());
            }
        });

        // remove empty URLs from list
        while (tmpList.size() > 0 && tmpList.get(0).getValue().equals(""))
            tmpList.remove(0);

        // generate Resources with proper URIs for enqueueing and streaming:
        resList = new LinkedList<Node>();

        // generate unique URL nodes
        if (tmpList.size() != 0) {
            Node tmpNode;
            tmpNode = tmpList.get(0);
            resList.add(tmpNode);
            // Keeps the first node of each run of equal URLs; because the list is sorted,
            // comparing with the last kept node is enough, so a, a, b becomes a, b.
            for (Node n : tmpList) {  // from lowest URL sorted
                if (!n.getValue().equals("") &&
                        !tmpNode.getValue().equals(n.getValue()))
                {
                    tmpNode = n;
                    resList.add(tmpNode);
                }
            }
            // The unique list becomes the input, and resList now collects only the validated
            // nodes.
            tmpList = resList;
            resList = new LinkedList<Node>();
            for (Node res : tmpList) {
                String url = res.getValue();
                // mms: and rtsp: URLs are not probed; they get a fixed protocolInfo and are kept
                // as they are.
                if (url.startsWith("mms:")) {
                    // don't snoop for ms streams

                    // set res attribs
                    res.setAttribute("protocolInfo",
                            String.format("http-get:*:%s:*", "audio/x-ms-wma"));
                    resList.add(res);
                    continue;
                }
                if (url.startsWith("rtsp:")) {
                    // don't snoop for rtsp streams

                    // set res attribs
                    res.setAttribute("protocolInfo",
                            "rtsp-rtp-udp:*:audio/x-ms-wma:*");
                    resList.add(res);
                    continue;
                }
                // http streams:
                headersOut = new TreeMap<String, List<String>>();
                int response = HttpUtil.snoop(url, true, headersIn, headersOut);
                Log.v(TAG, "snoop response: " + response);
                // Only a 2xx status keeps the node; any other code, such as 404, drops it from the
                // result.
                if (response < 200 || response >= 300) {
                    // invalid link. Remove it
                    // don't add it to validated list
                    continue;
                }
                // Every header is dumped only at verbose log level.
                if (Log.level >= Log.V) {
                    for (Map.Entry<String, List<String>> entry : headersOut.entrySet()) {
                        for (String value : entry.getValue()) {
                            Log.v(TAG, entry.getKey() + "=" + value);
                        }
                    }
                }
                // extract values from headersOut for res attributes:
                if (genre.equals("") && headersOut.containsKey("icy-genre")) {
                    genre = headersOut.get("icy-genre").get(0);
                    item.setMetaData("upnp:genre", genre);
                }
                if (headersOut.containsKey("icy-name")) {
                    // For a broadcast item icy-name becomes the title and station id, and for
                    // other items it becomes the album and station id; each later probed stream
                    // may overwrite what an earlier one set.
                    if (item.getUpnpClass().equals("object.item.audioItem.audioBroadcast")) {
                        title = headersOut.get("icy-name").get(0);
                        if (!title.equals("")) {
                            item.setTitle(title);
                            item.setStationID(title);
                        }
                    } else {
                        album = headersOut.get("icy-name").get(0);
                        if (!album.equals("")) {
                            item.setAlbum(album);
                            item.setStationID(album);
                        }
                    }
                }
                if (desc.equals("") && headersOut.containsKey("icy-description")) {
                    desc = headersOut.get("icy-description").get(0);
                    item.setMetaData("dc:description", desc);
                }
                if (headersOut.containsKey("icy-br")) {
                    v = headersOut.get("icy-br").get(0);
                    // icy-br is in kbit/s, and multiplying by 125 gives bytes per second, so 128
                    // becomes 16000.
                    v = String.valueOf(Util.toInt(v, 64) * 125);
                    res.setAttribute("bitrate", v);
                }
                if (headersOut.containsKey("content-type")) {
                    v = headersOut.get("content-type").get(0);
                    // video/x-ms-asf responses are advertised as audio/x-ms-wma, the same type the
                    // mms: case uses.
                    if (v.equals("video/x-ms-asf"))
                        v = "audio/x-ms-wma";

                    v = String.format("http-get:*:%s:*", v);

                    res.setAttribute("protocolInfo",  v);
                }
                if (headersOut.containsKey("content-length")) {
                    v = headersOut.get("content-length").get(0);
                    if (!v.equals(""))
                        res.setAttribute("size",  v);
                }
                if (headersOut.containsKey("ice-audio-info")) {
                    v = headersOut.get("ice-audio-info").get(0);
                    // ice-audio-info is a ;-separated key=value list: samplerate=44100;channels=2
                    // gives sampleFrequency 44100 and nrAudioChannels 2, and parts without = are
                    // skipped.
                    String ice[] = v.split(";");
                    for (String i : ice) {
                        int idx = i.indexOf("=");
                        if (idx < 0)
                            continue;
                        if (i.startsWith("samplerate"))
                            res.setAttribute("sampleFrequency", i.substring(idx + 1));
                        if (i.startsWith("channels"))
                            res.setAttribute("nrAudioChannels", i.substring(idx + 1));
                    }
                }
                resList.add(res);
            }
        }

        // sort list according to bitrate, highest first
        // put mpeg before others if bitrates are the same
        Collections.sort(resList, new Comparator<Node>() {
            @Override
            public int compare(Node object1, Node object2) {
                boolean mpeg1;
                boolean mpeg2;
                int i1 = Util.toInt(object1.getAttributeValue("bitrate"), 0);
                int i2 = Util.toInt(object2.getAttributeValue("bitrate"), 0);
                if (i1 == i2) {
                    mpeg1 = object1.getAttributeValue("protocolInfo").contains("mpeg");
                    mpeg2 = object2.getAttributeValue("protocolInfo").contains("mpeg");
                    // At equal bitrate, a node whose protocolInfo contains mpeg sorts first; two
                    // mpeg or two non-mpeg nodes compare equal.
                    return (mpeg2 ? 1 : 0) - (mpeg1 ? 1 : 0);
                }
                // Descending order: i2 - i1 is negative when object1 has the higher bitrate, so
                // 16000 sorts before 8000.
                return i2 - i1;
            }
        });

        // add list of resources to meta data Node
        for (Node n : resList) {
            // Re-attaches the validated, sorted nodes, so the item's first res is its
            // highest-bitrate stream.
            metaData.add(n);
        }
    }

    @Override
    public void browse(MediaObject mo, Boolean newLevel) {
    }

    @Override
    public MediaQueue requestPlaylist() {
        return null;
    }

    public MediaQueue requestQueue(MediaObject mo) {
        // Unlike requestPlaylist, this returns an empty queue rather than null; subclasses
        // override it to list a directory.
        return new MediaQueue();
    }

    @Override
    public void search(MediaObject mo) {
    }

    @Override
    public boolean contextItemSelected(int contextID, int mpidx) {
        return false;
    }

    @Override
    public boolean isSearchable(MediaObject mo) {
        return false;
    }
}
