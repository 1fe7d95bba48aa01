/*
 * Writes the reduced DIDL-S form of a playlist, keeping only a fixed set of tags for each item;
 * reading is inherited from DidlPlaylist. Unlike the parent's write, it adds no server UDN or
 * flags and leaves the queued items unchanged.
 */
package cx.hoohol.silanoid.playlist;

import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.TreeSet;

import org.cybergarage.xml.Node;

public class DidlSPlaylist extends DidlPlaylist {

    @SuppressWarnings("serial")
    public static final Set<String> DIDL_S_TAGS = new TreeSet<String>() {{
        add("item@*");
        add("dc:title");
        add("dc:creator");
        add("upnp:class");
        add("res");
        add("upnp:album");
        add("dc:title@*");
        add("dc:creator@*");
        add("upnp:class@*");
        add("res@*");
        add("upnp:album@*");
    }};

    public static final int TYPE = 5;
    public static final String EXT = ".didls";

    public static final String MIME_TYPE = "text/xml";
    public static final String PROTOCOL = "http-get:*:text/xml:DLNA.ORG_PN=DIDL_S";

    private static final String TAG = "DidlSPlaylist";

    public static void write(MediaQueue playlist, OutputStream out) {
        OutputStreamWriter outw = new OutputStreamWriter(out, Charset.forName("UTF-8"));
        try {
            outw.write(PREFIX);
            for (MediaObject item : playlist) {
                // Builds a filtered copy of the metadata node, so the item itself is left
                // unchanged.
                Node track = new Node(item.getMetaData(), DIDL_S_TAGS);
                outw.write(track.toString() + "\n");
                Log.v(TAG, "track " + track);
            }
            outw.write(POSTFIX);
            outw.close();
        } catch (IOException e) {
            Log.e(TAG, "ioexception: ", e);
        }
    }

}
