/*
 * Browses a web radio directory whose endpoints return XML. requestQueue turns a listing into
 * station items and sub-containers, and refreshStation downloads one station's XML and rewrites
 * the item's meta data. Each object's id is the URL to fetch for it, so a container's id feeds the
 * next requestQueue call and a station's id feeds refreshStation. The streams found are stored as
 * sil:res nodes, whose presence the inherited refresh checks.
 */
package cx.hoohol.silanoid.server;

import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.silanoid.MediaType;
import cx.hoohol.upnputil.HttpUtil;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Log;
import cx.hoohol.util.Util;

import java.util.List;

import org.cybergarage.xml.Node;

public class BaseRokuRadioServer extends AbsRadioServer {
    private static final String TAG = "BaseRokuRadioServer";
    public static final String ROKURADIO_URI = "http://www.radioroku.com/services/browse.php?";
    public static final String ROKURADIO_BROWSE = "http://www.radioroku.com/services/browse_stations.php?";
    public static final String ROKURADIO_TUNEIN = "http://www.radioroku.com/services/get_station.php?Id=";


    /**
     * Tag names looked up in a listing: requestQueue never scans index 0, treats index 1 as
     * stations and turns the rest into containers.
     */
    static final String typeNames[] = {"item", "Station", "Genre", "Language", "Country"};
    static final String formatMime[] = {
            "WMA", "audio/x-ms-wma",
            "MP3", "audio/mpeg",
            "AAC", "audio/x-aac",
            "AAC+", "audio/mp4",
    };


    @Override
    public void browse(MediaObject mo, Boolean newLevel) {
        // no default impl
    }

    @Override
    public void syncUdnPrefs() { }

    @Override
    public String getUDN() { return null; }

    @Override
    public String getFriendlyName() { return null; }

    @Override
    public boolean refreshStation(MediaObject it) {
        // the station URL is the id of the item
        Node station;
        boolean ret = false;

        Log.v(TAG, "enter refresh '" + it.getId() + "'");
        try {
            // The item's id is the station URL; if the download yields nothing, the method returns
            // false and leaves the item untouched.
            station = HttpUtil.downloadXmlNode(it.getId());
            if (station == null) {
                Log.v(TAG, "refresh: no station info");
                return ret;
            }
            Log.v(TAG, "refresh " + station);
            it.setTitle(UpnpUtil.getFirstItem(station, "Name"));
            it.setArtist("");
            it.setAlbum("");
            String vals[];
            // Multi-valued fields are appended as one meta data entry per XML value.
            vals = UpnpUtil.getItemList(station, "Genre");
            for (String val: vals)
                it.addMetaData("upnp:genre", val);
            vals = UpnpUtil.getItemList(station, "Description");
            for (String val: vals)
                it.addMetaData("dc:description", val);
            vals = UpnpUtil.getItemList(station, "Country");
            for (String val: vals)
                it.addMetaData("upnp:region", val);
            vals = UpnpUtil.getItemList(station, "Language");
            for (String val: vals)
                it.addMetaData("dc:language", val);

            List<Node> items = UpnpUtil.getNodesByTagName(station, "item");

            // Old res and sil:res nodes are dropped before new sil:res nodes are built, so a
            // refresh replaces the stream list rather than adding to it.
            UpnpUtil.removeNodesByTagName(it.getMetaData(), "res");
            UpnpUtil.removeNodesByTagName(it.getMetaData(), "sil:res");

            for (Node item: items ) {
                String url = UpnpUtil.getFirstItem(item, "url");
                if (url.equals(""))
                    continue; // skip this item if it has no URL

                Node plNode = new Node("sil:res");
                plNode.setValue(url);

                String protocol = UpnpUtil.getFirstItem(item, "format");
                // An unknown format falls back to audio/mpeg; otherwise the second element of the
                // pair is mapped to a MIME type.
                String pair[] = MediaType.getExtProtocol(protocol);
                if (pair == null)
                    protocol = "audio/mpeg";
                else
                    protocol = MediaType.getMimeType(pair[1]);
                plNode.setAttribute("mimeType", protocol);

                String bitrate = UpnpUtil.getFirstItem(item, "bitrate");
                if (!bitrate.equals("")) {
                    // The listed bitrate is treated as kbit/s and turned into bytes per second, so
                    // 128 becomes 16000.
                    bitrate = String.valueOf(Util.toInt(bitrate) * 125);
                    plNode.setAttribute("bitrate", bitrate);
                }

                it.getMetaData().add(plNode);
            }
            // Success is judged from a non-empty sil:res value after the loop; an exception before
            // this line leaves ret false.
            ret = !it.getMetaData("sil:res").equals("");
        } catch (Exception e) {
            Log.v(TAG, "leave refresh: " + ret);
        }
        return ret;
    }


    @Override
    public MediaQueue requestQueue(MediaObject mo) {
        String uri = mo.getId();
        MediaQueue queue = new MediaQueue();

        Log.v(TAG, "download '" + uri + "'");
        try {

            Node dom = HttpUtil.downloadXmlNode(uri);
            if (dom == null) {
                return queue;
            }

            Log.v(TAG, dom.toString());

            // Starts at index 1. A Genre node named Jazz becomes a container whose id is the
            // browse URL followed by Genre=Jazz, URL-encoded; a Station node with id 42 gets the
            // tune-in URL followed by 42.
            for (int i = 1; i < typeNames.length; i++) {
                List<Node> list = UpnpUtil.getNodesByTagName(dom, typeNames[i]);
                for (Node node : list) {
                    MediaObject obj = new MediaObject();
                    obj.setTitle(UpnpUtil.getFirstItem(node, "name"));
                    obj.setId(UpnpUtil.getFirstItem(node, "id"));
                    if (i == 1) {
                        obj.addFlags(MediaObject.RADIO_FLAGS);
                        obj.setId(ROKURADIO_TUNEIN + obj.getId());
                        obj.setUpnpClass("object.item.audioItem.audioBroadcast");
                    } else {
                        obj.setId(ROKURADIO_BROWSE + typeNames[i] + "=" + UpnpUtil.urlencode(obj.getTitle()));
                        obj.setUpnpClass("object.container");
                    }
                    queue.add(obj);
                }
            }
        } catch (Throwable e) {
            // A failure part-way through the listing still returns the objects collected so far.
            Log.e(TAG, "exception ", e);
        }
        Log.v(TAG, "found " + queue.size() + " object(s)\n");
        return queue;
    }

}
