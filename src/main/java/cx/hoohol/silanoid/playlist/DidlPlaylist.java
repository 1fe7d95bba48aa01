/*
 * Reads DIDL-Lite XML into a MediaQueue and writes a queue back as DIDL-Lite. Both readers add
 * every item and then every container, restore each object's flags from sil:flags and give items
 * without a server UDN a default through completeItem. readStream is the entry point that
 * AbsPlaylist.read finds by name. write stores each item's server UDN and persistent flags in its
 * metadata before serialising it, so a later read can restore them.
 */
package cx.hoohol.silanoid.playlist;

import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Log;
import cx.hoohol.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;

import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.parser.XmlPullParser;

public class DidlPlaylist extends AbsPlaylist {

    public static final int TYPE = 4;
    public static final String EXT = ".didl";
    public static final String POSTFIX = "</DIDL-Lite>\n";
    /**
     * Declares the dc, upnp, dlna, sec and sil prefixes, so that the prefixed tags in serialised
     * metadata are bound; POSTFIX closes the root element.
     */
    public static final String PREFIX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<DIDL-Lite"
            + " xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
            + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
            + " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\""
            + " xmlns:sec=\"http://www.sec.co.kr/\""
            + " xmlns:sil=\"http://playlist.example/ns/\""
            + " >\n";

    public static final String MIME_TYPE = "text/xml";
    public static final String PROTOCOL = "http-get:*:text/xml:DLNA.ORG_PN=DIDL_V";

    private static final String TAG = "DidlPlaylist";

    /**
     * Metadata key holding the persisted flag bits as a decimal string. write sets it, and the
     * readers parse it with 0 as the fallback.
     */
    private static final String FLAGS = "sil:flags";

    /**
     * Returns an empty queue for a malformed URL or a parse failure. An exception during
     * conversion keeps the objects already added. Items come before containers whatever their
     * order in the document, and capacity gets ten spare slots.
     */
    static MediaQueue read(String filename) {
        MediaQueue queue = new MediaQueue();
        Parser parser = new XmlPullParser();
        Node playlist;
        Log.d(TAG, "trying to parse " + filename);
        URL url;
        try {
            url = new URL(filename);
        } catch (Exception e) {
            Log.e(TAG, "malformed url: " + filename);
            return queue;
        }
        try {
            playlist = parser.parse(url);
        } catch (Throwable e) {
            Log.e(TAG, "cannot parse " + filename);
            return queue;
        }
        try {
            List<Node> nodeList;
            nodeList = UpnpUtil.getNodesByTagName(playlist, "item");
            queue.ensureCapacity(nodeList.size() + 10);
            for (Node node : nodeList) {
                MediaObject obj = new MediaObject(node);
                obj.setFlags(Util.toInt(obj.getMetaData(FLAGS), 0));
                // Only items, not containers, get the default server UDN.
                completeItem(obj);
                queue.add(obj);
            }
            nodeList = UpnpUtil.getNodesByTagName(playlist, "container");
            queue.ensureCapacity(queue.size() + nodeList.size() + 10);
            for (Node node : nodeList) {
                MediaObject obj = new MediaObject(node);
                obj.setFlags(Util.toInt(obj.getMetaData(FLAGS), 0));
                queue.add(obj);
            }
        } catch (Exception e) {
            Log.e(TAG, "some exception");
        }
        Log.d(TAG, "media queue of size: " + queue.size());
        return queue;
    }

    /**
     * Looked up by name via reflection from AbsPlaylist.read.
     */
    public static MediaQueue readStream(InputStream in) {
        return read(in, null);
    }

    public static MediaQueue read(InputStream in) {
        return read(in, null);
    }

    public static MediaQueue read(InputStream in, String url) {
        MediaQueue queue = new MediaQueue();
        XmlPullParser parser = new XmlPullParser();
        Node playlist;
        Log.d(TAG, "trying to parse xml playlist");
        try {
            // Relaxed parsing, with a separate check because a null result is possible without any
            // exception being thrown.
            playlist = parser.parseRelaxed(in);
        } catch (Throwable e) {
            Log.e(TAG, "cannot parse xml playlist: ", e);
            return queue;
        }
        if (playlist == null) {
            Log.w(TAG, "playlist is null");
            return queue;
        }
        Log.d(TAG, "parsed playlist");
        try {
            List<Node> nodeList;
            nodeList = UpnpUtil.getNodesByTagName(playlist, "item");
            for (Node node : nodeList) {
                MediaObject obj = new MediaObject(node);
                obj.setFlags(Util.toInt(obj.getMetaData(FLAGS), 0));
                completeItem(obj);
                queue.add(obj);
            }
            nodeList = UpnpUtil.getNodesByTagName(playlist, "container");
            for (Node node : nodeList) {
                MediaObject obj = new MediaObject(node);
                obj.setFlags(Util.toInt(obj.getMetaData(FLAGS), 0));
                queue.add(obj);
            }
        } catch (Exception e) {
            Log.e(TAG, "some exception");
        }
        Log.d(TAG, "media queue of size: " + queue.size());
        return queue;
    }

    /**
     * Changes the in-memory items too: each one keeps the sil:serverUDN and sil:flags values set
     * here. Items without a device keep whatever sil:serverUDN they already had. Closing the
     * writer also closes out; after an IOException, the error is only logged.
     */
    public static void write(MediaQueue playlist, OutputStream out) {
        OutputStreamWriter outw = new OutputStreamWriter(out, Charset.forName("UTF-8"));
        try {
            outw.write(PREFIX);
            for (int i = 0; i < playlist.size(); i++) {
                MediaObject item = playlist.get(i);
                // Keep the server UDN with the item
                if (item.getDevice() != null)
                    item.setMetaData("sil:serverUDN", item.getDevice().getUDN());
                // Keeps the PERSISTENT_FLAGS bits 2, 4-6 and 12-18 and writes the result in
                // decimal; for example, 0x7ffff is written as 520308.
                item.setMetaData(FLAGS, String.valueOf(item.getFlags() & MediaObject.PERSISTENT_FLAGS));
                Node track = item.getMetaData();
                outw.write(track.toString() + "\n");
            }
            outw.write(POSTFIX);
            outw.close();
        } catch (IOException e) {
            Log.e(TAG, "ioexception: ", e);
        }
    }

    // Broadcast items without a server UDN get the webradio server's UDN
    static void completeItem(MediaObject item) {
        // The empty-string comparison treats a missing sil:serverUDN as absent.
        if (item.getUpnpClass().equals("object.item.audioItem.audioBroadcast")
                && item.getMetaData("sil:serverUDN").equals(""))
            item.setMetaData("sil:serverUDN", "UDN_WEBRADIO0_SERVER");
    }

}
