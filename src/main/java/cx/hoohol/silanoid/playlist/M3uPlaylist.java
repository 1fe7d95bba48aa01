/*
 * Reads and writes M3U playlists, turning them into media queue entries or resource nodes. The
 * read overloads either fetch the playlist over HTTP or take a stream, then scan it line by line.
 * #EXTINF and #EXT-X-STREAM-INF lines set a title, a duration and stream attributes, and the next
 * non-comment line takes them when it becomes a queue entry. createResources and readStation
 * instead add one resource per URL line, either as new nodes built from a playlist node or as res
 * children of an existing station's metadata. write works the other way and emits an extended M3U.
 * Network failures are absorbed: the URL readers return an empty queue, false or null instead of
 * throwing.
 */
package cx.hoohol.silanoid.playlist;

import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Log;
import cx.hoohol.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cybergarage.xml.Node;

public class M3uPlaylist extends AbsPlaylist {
	private static final String TAG = "M3uPlaylist";
	public static final int TYPE = 1;
	public static final String EXT = ".m3u";
	public static final String MIME_TYPE = "audio/mpegurl";
	public static final String PROTOCOL = "http-get:*:audio/mpegurl:*";
	
	/** Read a playlist. */
	public static MediaQueue read(URL url) {
		return read(url, null);
	}
	
	/**
	 * Opens a GET connection with a 10-second read timeout and explicit Content-Length and Host
	 * headers, then passes the body and the same parent to the stream parser. Any exception is
	 * swallowed, and the empty queue created up front is returned.
	 */
	public static MediaQueue read(URL url, String parent) {
		MediaQueue queue = new MediaQueue();
		try {
			HttpURLConnection urlCon =
				(HttpURLConnection)url.openConnection();
			urlCon.setRequestMethod("GET");
			urlCon.setRequestProperty("CONTENT-LENGTH", "0");
			urlCon.setReadTimeout(10000);
			if (url.getHost() != null)
				urlCon.setRequestProperty("HOST", url.getHost());
	        InputStream urlIn = urlCon.getInputStream();
	        queue = read(urlIn, parent);    // Now we can parse the m3u
	        urlIn.close();
	        urlCon.disconnect();
		}
		catch (Exception e) { }
		return queue;
	}
	
	public static MediaQueue readStream(InputStream in) {
		return read(in, null);
	}
	
	public static MediaQueue read(InputStream in) {
		return read(in, null);
	}
	
	/**
	 * Some state is carried between lines. duration and title come from the last #EXTINF and are
	 * reset after each entry. rsrcs holds the attributes from the last #EXT-X-STREAM-INF and is
	 * kept for all following entries until another such line clears it.
	 */
	public static MediaQueue read(InputStream in, String parent) {
		Log.v(TAG, "parent: "+parent);
		MediaQueue queue = new MediaQueue();
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(in), 1024);
        String line;
        long duration = -1;
        String title = null;
        String file = null;
        Map<String, String> rsrcs = new TreeMap<String, String>();

        // These patterns are matched against the upper-cased line, so lower-case keys also match.
        // Each value must be followed by a comma or the end of the line.
        Pattern bw = Pattern.compile("BANDWIDTH=(\\d+)(?:,|$)");
        Pattern res = Pattern.compile("RESOLUTION=(\\d+)X(\\d+)(?:,|$)");
        Pattern cdc = Pattern.compile("CODECS=\"([^\"]+)\"");
        try {
        	while ((line = reader.readLine()) != null) {
                Log.v(TAG, "m3u: "+line);
                if (line.startsWith("#")) {
                	if (line.startsWith("#EXTINF:")) {
                		// Strips the 8-character tag: '#EXTINF:205,Artist - Song' leaves
                		// '205,Artist - Song', which gives title 'Artist - Song' and duration 205,
                		// later passed on as 205000 ms. A non-numeric duration becomes -1. With no
                		// comma after the first character, title and duration keep their earlier
                		// values.
                		line = line.substring(8);
                		int idx;
                		if ((idx = line.indexOf(',')) > 0) {
                			title = line.substring(idx+1);
	                		duration = Util.toLong(line.substring(0, idx), -1);
                		}
	                } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
	                	// Clearing first keeps an earlier variant's attributes out of this one.
	                	// For example, 'BANDWIDTH=1280000,RESOLUTION=1280x720' stores bitrate
	                	// 1280000 and resolution 1280x720. Any CODECS value marks the entry as a
	                	// video broadcast with mp4 protocol info, whatever the codecs are.
	                	rsrcs.clear();
	            		String uline = line.toUpperCase();
	                	Matcher m = bw.matcher(uline);
	                	while (m.find()) {
	                		Log.v(TAG, "bw:  "+m.group(1));
	                		rsrcs.put("res@bitrate", m.group(1));
	                	}
	                	m = res.matcher(uline);
	                	while (m.find()) {
	                		Log.v(TAG, "res: "+m.group(1)+"x"+m.group(2));
	                		rsrcs.put("res@resolution", ""+m.group(1)+"x"+m.group(2));
	                	}
	                	m = cdc.matcher(uline);
	                	while (m.find()) {
	                		Log.v(TAG, "cdc: "+m.group(1));
	                		rsrcs.put("res@protocolInfo", "http-get:*:video/mp4:*");
	                		rsrcs.put("upnp:class", "object.item.videoItem.videoBroadcast");
	                	}
	                }
                } else {
                	// Every line that does not start with '#' becomes an entry, blank lines
                	// included.
                	file = line;
                	if (file != null) {
	                	if (file.startsWith("/")) {
	                		file = "file://"+file;
	                	} else if (!file.startsWith("http://") &&
	                			!file.startsWith("https://")) {
	                		if (parent != null) {
		                		file = parent+"/"+new File(file).toString();
	                		}
	                	}
	                	// A missing duration stays -1 and is passed as -1000. Resetting title and
	                	// duration afterwards stops one entry's #EXTINF from labelling the next.
	                	queue.add(completeObject(file, duration*1000, title, rsrcs));
	                	duration = -1;
	                	title = null;
	                	file = null;
                	}
                }
        	}
        } catch (IOException e) { e.printStackTrace(); }
        if (file != null) {
        	queue.add(completeObject(file, duration*1000, title, rsrcs));
        }
        return queue;
	}
	
	static final String[] upnp_pls = new String[] {
	};
	
	/**
	 * Fetches the playlist named by plNode's value, with 5-second connect and read timeouts, and
	 * builds one resource node per entry. Returns null if the URL is malformed or the request or
	 * parsing throws. The connection is disconnected in every case.
	 */
	public static List<Node> createResources(final MediaObject item, Node plNode) {
		Log.v(TAG, "start createResources for "+plNode.getValue());
		URL url;
       	List<Node> ret = null;
       	HttpURLConnection urlCon = null;
		try {
			url = new URL(plNode.getValue());
			urlCon = (HttpURLConnection)url.openConnection();
			urlCon.setRequestMethod("GET");

			urlCon.setConnectTimeout(5*1000);
			urlCon.setReadTimeout(5*1000);
	        InputStream urlIn = urlCon.getInputStream();
			ret = createResources(plNode, urlIn);
	        urlIn.close();
		} catch (Exception e) {
			Log.e(TAG, "pls reader: "+e.getMessage(), e);
		} finally {
			if (urlCon != null)
				urlCon.disconnect();
		}
		return ret;
	}
	
	/** Create the playlist resources */
	static List<Node> createResources(Node plNode, InputStream in) {
        // Skips lines that are comments or empty, or that start with a space or tab. Each
        // remaining line, taken verbatim, becomes a resource created from plNode, in file order.
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(in), 1024);
        String line;
        List<Node> resList = new LinkedList<Node>();
        try {
        	while ((line = reader.readLine()) != null) {
                Log.v(TAG, "m3u: "+line);
                if (line.startsWith("#")) continue;
                if (line.equals("")) continue;
                if (line.startsWith(" ")) continue;
                if (line.startsWith("\t")) continue;
                Node res = newResource(plNode, line);
                resList.add(res);
        	}
        } catch (IOException e) { e.printStackTrace(); }
        return resList;
	}
	
	/** Read a station playlist from internet */
	public static boolean readStation(MediaObject it) {
		// Uses the station's sil:res metadata as the playlist URL. Returns true only when the
		// playlist was fetched and gave at least one resource, and false on any exception.
		boolean ret;
		try {
			URL url = new URL(it.getMetaData("sil:res"));
			HttpURLConnection urlCon =
				(HttpURLConnection)url.openConnection();
			urlCon.setRequestMethod("GET");
			urlCon.setRequestProperty("CONTENT-LENGTH", "0");
			urlCon.setReadTimeout(10000);
			if (url.getHost() != null)
				urlCon.setRequestProperty("HOST", url.getHost());
	        InputStream urlIn = urlCon.getInputStream();
	        ret =  readStation(it, urlIn);    // Now we can parse the m3u
	        urlIn.close();
	        urlCon.disconnect();
		}
		catch (Exception e) {
			ret = false;
		}
		return ret;
	}
	
	/** Read a station playlist inputstream. */
	static boolean readStation(MediaObject it, InputStream in) {
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(in), 1024);
        String line;
        boolean ret = false;
        // Protocol info comes from sil:res@mimeType and falls back to audio/mpeg when that is
        // empty.
        String mimeType = it.getMetaData("sil:res@mimeType");
        String protocolInfo = (!mimeType.equals("") ?
        		String.format("http-get:*:%s:*", mimeType) :
        		"http-get:*:audio/mpeg:*");
        String bitrate = it.getMetaData("sil:res@bitrate");
        // The bitrate is multiplied by 125, so '128' becomes '16000'. A non-numeric value counts
        // as 0 and gives '0', and an empty one leaves the attribute off.
        bitrate = (!bitrate.equals("") ?
				String.valueOf(Util.toInt(bitrate, 0)*125) :
				null);
        try {
        	while ((line = reader.readLine()) != null) { 
                Log.v(TAG, "m3u: "+line);
                if (line.startsWith("#")) continue;
            	// Each non-comment line is added as a res child of the station's own metadata with
            	// a fixed zero duration. ret becomes true at the first one.
            	Node res = MediaObject.addMetaData(it.getMetaData(), "res", line);
            	if (protocolInfo != null)
            		res.setAttribute("protocolInfo", protocolInfo);
            	if (bitrate != null)
                	res.setAttribute("bitrate", bitrate);
                res.setAttribute("duration", "0:00:00");
                ret = true;
        	}
        } catch (IOException e) { e.printStackTrace(); }
        return ret;
	}
	
	/**
	 * Writes an #EXTM3U header, then for each item an #EXTINF line with seconds and 'performers -
	 * title', followed by the resource reference. Closing the writer also closes out, and write
	 * errors are only logged.
	 */
	public static void write(MediaQueue playlist, OutputStream out) {
        OutputStreamWriter outw = new OutputStreamWriter(out);
        try {
        	outw.write("#EXTM3U\n");
        	for (MediaObject mo : playlist) {
        		// Milliseconds are cut to whole seconds, so 205500 ms gives 205. A missing or zero
        		// duration gives -1.
        		int sec = (int) (UpnpUtil.upnp2ms(mo.getMetaData("res@duration")) / 1000);
        		if (sec <= 0) sec = -1;
        		outw.write("#EXTINF:"+sec+","+mo.getPerformerArtists()+" - "+mo.getTitle()+"\n");
        		outw.write(mo.getRes()+"\n");
        	}
        	outw.close();
        } catch (IOException e) {
        	Log.e(TAG, "ioexception: ", e);
        }
	}
}
