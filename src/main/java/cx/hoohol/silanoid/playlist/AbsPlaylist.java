/*
 * Turns an item's playlist or stream references into playable resources, and reads whole playlists
 * into media queues. refreshStreams walks each sil:res node of an item and picks a handler class
 * in this order: by protocolInfo, then by URL extension, then by the content type found by
 * snooping the URL. It calls the handler's static createResources through reflection and appends
 * the returned res nodes to the item's metadata. read picks a class from the item's res
 * protocolInfo, opens the URL and runs readStream on a new instance of that class. readLines and
 * completeObject are helpers for parsing text playlists and building entries from a parsed
 * location.
 */
package cx.hoohol.silanoid.playlist;

import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.silanoid.MediaType;
import cx.hoohol.upnputil.HttpUtil;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Apply;
import cx.hoohol.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.cybergarage.xml.Node;

// Base class for playlists
public class AbsPlaylist {

    private static final String TAG = "AbsPlaylist";

    /**
     * Copies the sil:res node as a plain res node holding the new URL and turns its mimeType
     * attribute into a protocolInfo. The MIME type is read from the original node, so removing it
     * from the copy first does no harm. For example, "audio/aac" gives "http-get:*:audio/aac:*",
     * and an empty mimeType falls back to audio/mpeg.
     */
    static Node newResource(Node silRes, String val) {
        Node res = new Node(silRes);
        res.setName("res");
        res.setValue(val);
        res.removeAttribute("mimeType");
        String mimeType = silRes.getAttributeValue("mimeType");
        if (mimeType.equals(""))
            mimeType = "audio/mpeg";
        res.setAttribute("protocolInfo", String.format("http-get:*:%s:*", mimeType));
        return res;
    }

    /**
     * Mutates and returns the same item. New res nodes are collected in resList and added only
     * after the loop, so the metadata tree is not changed while its sil:res nodes are being
     * walked.
     */
    public static MediaObject refreshStreams(MediaObject item) {
        Log.v(TAG, "xxxxxxxxxx");
        Log.v(TAG, "streamResources " + item);
        List<Node> pllist = UpnpUtil.getNodesByTagName(item.getMetaData(), "sil:res");
        List<Node> resList = new LinkedList<Node>();
        for (Node pl : pllist) {
            String url = pl.getValue();
            Log.v(TAG, "treat url: " + url);
            String mimeType = pl.getAttributeValue("mimeType");
            // Find playlist class, first based on protocolInfo, then based on extension
            Class<?> plClass = MediaType.getProtocolClass(pl.getAttributeValue("protocolInfo"));
            if (plClass == null)
                plClass = MediaType.getUrlClass(url);
            if (plClass != null) {
                Log.v(TAG, "use class: " + plClass.getName());
                // The handler must declare a static createResources(MediaObject, Node) returning
                // node list. A null result adds nothing, and the handler may also edit the item
                // itself, as AsxPlaylist does with album art.
                List<Node> rl = (List<Node>) Apply.applyStatic(plClass, "createResources", item, pl);
                if (rl != null)
                    resList.addAll(rl);
                // Once a class has handled the entry, the network snoop below is skipped.
                continue;
            }
            // Snoop to find content type
            Map<String, List<String>> headersOut = new TreeMap<String, List<String>>();
            int response = HttpUtil.snoop(url, false, null, headersOut);
            Log.v(TAG, "snoop response: " + response);
            // A status of 300 or more drops this sil:res entry without any replacement resource.
            if (response < 300) {
                if (Log.level >= Log.V)
                    for (Map.Entry<String, List<String>> entry : headersOut.entrySet())
                        for (String value : entry.getValue())
                            Log.v(TAG, entry.getKey() + "=" + value);
                // The TreeMap uses natural String order, so this lookup is case-sensitive and only
                // matches a lower-case key.
                if (headersOut.containsKey("content-type")) {
                    mimeType = headersOut.get("content-type").get(0);
                    // Strips parameters, so "audio/x-mpegurl; charset=utf-8" becomes
                    // "audio/x-mpegurl". Because the test is idx > 0, a value that starts with ';'
                    // is kept whole, and trailing spaces are trimmed only when a cut was made.
                    int idx = mimeType.indexOf(";");
                    if (idx > 0) {
                        mimeType = mimeType.substring(0, idx);
                        while (mimeType.endsWith(" ")) {
                            mimeType = mimeType.substring(0, mimeType.length() - 1);
                        }
                    }
                    String prot = String.format("http-get:*:%s:*", mimeType);
                    MediaType.Protocol p = MediaType.getProtocol(prot);
                    // Only content types registered under the playlists directory recurse into a
                    // handler. If such a protocol has no class, the entry still yields nothing,
                    // because of the continue.
                    if (p != null && p.directory.equals("playlists")) {
                        plClass = p.cls;
                        if (plClass != null) {
                            Log.v(TAG, "use class: " + plClass.getName());
                            List<Node> rl = (List<Node>) Apply.applyStatic(plClass, "createResources", item, pl);
                            if (rl != null)
                                resList.addAll(rl);
                        }
                        continue;
                    }
                }
                // Plain stream: the URL itself becomes the resource. Its protocolInfo comes from
                // the URL extension, else from the snooped or attribute MIME type, else from
                // audio/mpeg.
                Node res = new Node("res");
                res.setValue(url);
                String[] pair = MediaType.getUrlProtocol(url);
                if (pair == null) {
                    pair = new String[2];
                    pair[1] = mimeType.equals("") ? "http-get:*:audio/mpeg:*" : String.format("http-get:*:%s:*", mimeType);
                }
                res.setAttribute("protocolInfo", pair[1]);
                resList.add(res);
            }
        }
        for (Node res : resList)
            item.getMetaData().add(res);
        return item;
    }

    /**
     * Never returns null. A missing class, any exception or a null result from the handler each
     * give an empty queue. The handler class needs a no-argument constructor and a
     * readStream(InputStream) method. The stream is consumed inside that call, before the finally
     * block disconnects.
     */
    public static MediaQueue read(MediaObject item) {
        MediaQueue queue = new MediaQueue();
        String urlString = item.getRes();
        String protocol = item.getMetaData("res@protocolInfo");
        Class<?> plClass = MediaType.getProtocolClass(protocol);
        if (plClass == null) {
            Log.v(TAG, "no playlist class found for " + protocol);
        } else {
            Log.v(TAG, "playlist class: " + plClass.getName());
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlString);
                conn = (HttpURLConnection)url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                InputStream in = conn.getInputStream();
                queue = (MediaQueue)Apply.applyTyped(plClass.newInstance(), "readStream", InputStream.class, in);
                if (queue == null)
                    queue = new MediaQueue();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                queue = new MediaQueue();
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
        }
        return queue;
    }

    /**
     * Returns the non-empty lines of the response, decoded with the platform charset. Any
     * exception is swallowed, and the lines read up to that point are returned, possibly none.
     */
    public static Vector<String> readLines(String urlString) {
        Vector<String> lines = new Vector<String>();
        try {
            URL url;
            url = new URL(urlString);
            HttpURLConnection urlCon;
            urlCon = (HttpURLConnection)url.openConnection();
            urlCon.setRequestMethod("GET");
            urlCon.setRequestProperty("CONTENT-LENGTH", "0");
            urlCon.setConnectTimeout(5000);
            urlCon.setReadTimeout(10000);
            if (url.getHost() != null)
                urlCon.setRequestProperty("HOST", url.getHost());
            InputStream urlIn = urlCon.getInputStream();
            LineNumberReader reader = new LineNumberReader(new InputStreamReader(urlIn), 1024);
            String line;
            while ((line = reader.readLine()) != null)
                if (line.length() > 0)
                    lines.add(line);
            urlIn.close();
            urlCon.disconnect();
        } catch (Exception e) {
        }
        return lines;
    }

    /**
     * Same as the four-argument form with no extra resource metadata.
     */
    static MediaObject completeObject(String file, long duration, String title) {
        return completeObject(file, duration, title, null);
    }

    /**
     * Example: file "/music/Band - Song.mp3" with a null title and res@resolution "640x480" gives
     * "Band - Song (640x480)". The split then gives artist "Band" and title "Song (640x480)". The
     * " - " split also applies to a title that was passed in, but not when the separator is at
     * index 0.
     */
    static MediaObject completeObject(String file, long duration, String title, Map<String, String> rsrcs) {
        String artist = null;
        MediaObject obj = new MediaObject();
        // Compute title if not provided
        if (title == null) {
            title = file;
            int idx = file.lastIndexOf('/');
            if (idx >= 0)
                title = file.substring(idx + 1);
            idx = title.lastIndexOf('.');
            if (idx >= 0)
                title = title.substring(0, idx);
            if (rsrcs != null && rsrcs.get("res@resolution") != null)
                title += " (" + rsrcs.get("res@resolution") + ")";
        }
        // Use "artist - title" to split title
        int idx = title.indexOf(" - ");
        if (idx > 0) {
            Log.v(TAG, title + " @ " + idx);
            artist = title.substring(0, idx);
            title = title.substring(idx + 3);
        }
        // Compute type & protocol
        String[] type = MediaType.getUrlProtocol(file);
        // An unknown extension is treated as an MP3 music track.
        if (type == null)
            type = new String[] {"object.item.audioItem.musicTrack", "http-get:*:audio/mpeg:*"};
        // A duration of zero or less marks a live stream: music tracks become audio broadcasts and
        // movies become video broadcasts, while other classes are kept.
        if (duration <= 0) {
            if (type[0].equals("object.item.audioItem.musicTrack"))
                type[0] = "object.item.audioItem.audioBroadcast";
            else if (type[0].equals("object.item.videoItem.movie"))
                type[0] = "object.item.videoItem.videoBroadcast";
        }
        // Fill object
        obj.setId(file);
        obj.setTitle(title);
        if (artist != null)
            obj.setArtist(artist);
        obj.setMetaData("res@protocolInfo", type[1]);
        obj.setUpnpClass(type[0]);
        obj.setRes(file);
        // Non-positive durations are written as "0:00:00"; other values are formatted by
        // UpnpUtil.ms2upnp.
        obj.setMetaData("res@duration", duration <= 0 ? "0:00:00" : UpnpUtil.ms2upnp(duration));
        // Applied last, so entries in rsrcs override the res@protocolInfo or res@duration set
        // above.
        if (rsrcs != null) {
            for (Map.Entry<String, String> entry : rsrcs.entrySet())
                obj.setMetaData(entry.getKey(), entry.getValue());
        }
        return obj;
    }

}
