/*
 * Converts between XSPF playlist XML and a MediaQueue of MediaObject items. Every read overload
 * ends in read(Node), which collects each "track" element and maps it through track2item using the
 * UPNP_XSPF pair table. write goes the other way, wrapping item2track output for each queued item
 * in a playlist and trackList envelope. Parse or URL errors are only logged, and read(null) then
 * returns an empty queue.
 */
package cx.hoohol.silanoid.playlist;

import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Log;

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

public class XspfPlaylist extends AbsPlaylist {
    private static final String TAG = "XspfPlaylist";

    public static final String EXT = ".xspf";
    public static final String MIME_TYPE = "application/xspf+xml";
    public static final int TYPE = 3;

    /**
     * Evaluates to "http-get:*:application/xspf+xml:*".
     */
    public static final String PROTOCOL = "http-get:*:" + MIME_TYPE + ":*";


    // pairs of XSPF tag and UPnP metadata key
    static final String[] UPNP_XSPF = {
            "location", "res",
            "title", "dc:title",
            "creator", "upnp:artist",
            "album", "upnp:album",
            "image", "upnp:albumArtURI",
            "duration", "res@duration",
            "annotation", "dc:description",
            "identifier", "item@id",
            "upnp:bitrate", "res@bitrate",
            "upnp:protocolInfo", "res@protocolInfo",
            "upnp:sampleFrequency", "res@sampleFrequency",
            "upnp:composer", "upnp:author",
            "upnp:genre", "upnp:genre",
            "upnp:server_udn", "sil:serverUDN",
            "upnp:upnpclass", "upnp:class",
            "upnp:rating", "upnp:rating",
            "upnp:playbackCount", "upnp:playbackCount",
            "upnp:lastPosition", "upnp:lastPlaybackPosition",
            "upnp:rating", "microsoft:userRatingInStars",
            "lastfm:trackauth", "item@id",
            "trackauth", "item@id",
    };

    /**
     * Counts pairs, not array slots: the first 8 pairs (indexes 0 to 15, "location" through
     * "identifier") are the plain XSPF tags written by item2track.
     */
    static final int STRICT_ATTR_LENGTH = 8;


    public static MediaQueue read(String urlstr) {
        Node playlist = null;
        final Parser parser = new XmlPullParser();

        Log.d(TAG, "trying to parse " + urlstr);

        URL url = null;
        try {
            url = new URL(urlstr);
        } catch (final Exception e) {
            Log.e(TAG, "malformed url: " + urlstr);
            // Passing the still-null node yields an empty queue rather than null.
            return read(playlist);
        }

        try {
            playlist = parser.parse(url);
        } catch (final Throwable e) {
            Log.e(TAG, "cannot parse " + urlstr);
        }

        Log.d(TAG, "parsed playlist");
        return read(playlist);
    }

    public static MediaQueue read(final InputStream in, final String url) {
        Node playlist = null;
        final XmlPullParser parser = new XmlPullParser();

        Log.d(TAG, "trying to parse xspf playlist");

        try {
            // Uses the pull parser's relaxed parse on the raw stream instead of fetching by URL.
            playlist = parser.parseRelaxed(in);
        } catch (final Throwable e) {
            Log.e(TAG, "cannot parse xspf playlist: ", e);
        }

        Log.d(TAG, "parsed playlist");
        return read(playlist);
    }

    public static MediaQueue read(final InputStream in) {
        return read(in, null);
    }

    public static MediaQueue readStream(final InputStream in) {
        return read(in);
    }

    /**
     * On null input, no tracks are read and an empty queue is returned.
     */
    public static MediaQueue read(final Node tracks) {
        MediaQueue queue = new MediaQueue();
        if (tracks != null) {
            Log.v(TAG, "playlist:\n" + tracks.toString());

            List<Node> nodeList = UpnpUtil.getNodesByTagName(tracks, "track");
            Log.d(TAG, "nodelist of size " + (nodeList.size()));
            for (Node node : nodeList) {
                queue.add(track2item(node));
            }
            Log.d(TAG, "media queue of size: " + (queue.size()));
        }

        return queue;
    }

    public static void write(MediaQueue playlist, OutputStream out) {
        // The UTF-8 writer matches the encoding declared in the XML header below.
        OutputStreamWriter outw = new OutputStreamWriter(out, Charset.forName("UTF-8"));
        try {
            outw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\" xmlns:upnp=\"http://silanoid.example/upnp\">\n"
                    + "<trackList>\n");

            for (int i = 0; i < playlist.size(); i++) {
                Node track = item2track(playlist.get(i));
                outw.write(track.toString() + "\n");
            }
            outw.write("</trackList>\n" + "</playlist>\n");
            // Closing the writer flushes it and also closes the caller's stream.
            outw.close();
        } catch (IOException e) {
            Log.e(TAG, "ioexception: ", e);
        }
    }

    private static Node item2track(MediaObject item) {
        Node track = new Node("track");

        // only the first STRICT_ATTR_LENGTH pairs are written
        for (int i = 0; i < STRICT_ATTR_LENGTH * 2; i += 2) {
            String x = UPNP_XSPF[i];
            String upnp = UPNP_XSPF[i + 1];
                String val = item.getMetaData(upnp);
                // Empty metadata produces no child element.
                if (!val.equals("")) {
                    if (x.equals("duration")) {
                        // XSPF durations are milliseconds, so the UPnP time string is converted,
                        // for example "0:03:30" to 210000.
                        val = String.valueOf(UpnpUtil.upnp2ms(val));
                    }
                    if (x.equals("upnp:LastPosition")) {
                        val = String.valueOf(UpnpUtil.upnp2ms(val));
                    }
                    track.setNode(x, val);
                }
        }

        Log.v(TAG, track.toString());

        return track;
    }

    private static MediaObject track2item(Node node) {
        MediaObject mo = new MediaObject();
        // These defaults stand whenever the track has no matching tag. An XSPF file without a
        // duration gets a zero duration and an audio/mpeg protocolInfo.
        mo.setUpnpClass("object.item.audioItem.musicTrack");
        mo.setMetaData("res@duration", UpnpUtil.ms2upnp(0L));
        mo.setMetaData("res@protocolInfo", "http-get:*:audio/mpeg:*");

        // even indexes = xspf fields
        // odd indexes = upnp fields
        for (int i = 0; i < UPNP_XSPF.length; i += 2) {
            final String x = UPNP_XSPF[i];
            final String upnp = UPNP_XSPF[i + 1];
            // An absent tag yields an empty string, so the check below leaves the default or
            // earlier value in place.
            String val = UpnpUtil.getFirstItem(node, x);
            if (!val.equals("")) {
                if (x.equals("duration")) {
                    // Reverses the write conversion: a millisecond count such as "210000" becomes
                    // a UPnP time string.
                    val = UpnpUtil.ms2upnp(val);
                }
                if (x.equals("upnp:lastPosition")) {
                    val = UpnpUtil.ms2upnp(val);
                }
                mo.setMetaData(upnp, val);
            }
        }

        Log.v(TAG, mo.toString());
        return mo;
    }
}
