/*
 * Reads and writes PLS playlists, which use numbered FileN, TitleN and LengthN keys. read turns
 * the file into a media queue, first fetching it over HTTP when given a URL. createResources and
 * readStation instead take each File or Ref target as a resource, either as new nodes based on a
 * playlist node or as res children of a station's metadata. write produces numbered entries
 * followed by NumberOfEntries and Version lines. Network errors give an empty queue, null or false
 * instead of an exception.
 */
package cx.hoohol.silanoid.playlist;

import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Log;
import cx.hoohol.util.Util;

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

import org.cybergarage.xml.Node;

public class PlsPlaylist extends AbsPlaylist {
	private static final String TAG = "PlsPlaylist";
	public static final int TYPE = 2;
	public static final String EXT = ".pls";
	public static final String PROTOCOL = "http-get:*:audio/x-scpls:*";
	// Alternative protocol info for pls playlists
	public static final String PROTOCOL_SICK1 = "http-get:*:application/pls+xml:*";
	
	/** Read a playlist. */
	static MediaQueue read(URL url) {
		// Sends a GET with a 10-second read timeout and Content-Length and Host headers. Any
		// exception leaves the empty queue to be returned.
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
	        queue = read(urlIn);    // Now we can parse the pls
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
	 * Keys are matched by prefix, so File1, File2 and so on all match, and the value is everything
	 * after the first '='. Lines without '=', such as the section header, are ignored.
	 */
	public static MediaQueue read(InputStream in, String url) {
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(in), 1024);
        String line;
        MediaQueue queue = new MediaQueue();
        long duration = -1;
        String title = "";
        String file = null;
        try {
        	while ((line = reader.readLine()) != null) {
                Log.v(TAG, "pls: "+line);
                int idx = line.indexOf('=');
                if (idx >= 0) {
                	if (line.startsWith("Length")) {
                		// A non-numeric Length gives 0, while Length=-1 stays -1 and becomes -1000
                		// ms.
                		duration = Util.toLong(line.substring(idx+1), 0);
                	} else if (line.startsWith("Title")) {
                		title = line.substring(idx+1);
                	} else if (line.startsWith("File")) {
                		// An entry is flushed only when the next File line starts, so the Title
                		// and Length lines after a File line belong to it, in any order. Trace:
                		// 'File1=a.mp3', 'Title1=A', 'Length1=180', 'File2=b.mp3' adds a.mp3
                		// titled A with 180000 ms, then starts collecting b.mp3.
                		if (file != null) {
                			queue.add(completeObject(file, duration*1000, title));
                			file = null;
                			title = null;
                			duration = -1;
                		}
                		file = line.substring(idx+1);
                	}
                }
        	}
        } catch (IOException e) { e.printStackTrace(); }
        // No File line follows the last entry to flush it, so it is added here.
        if (file != null) {
        	queue.add(completeObject(file, duration*1000, title));
        }
        return queue;
	}
	
	static final String[] upnp_pls = new String[] {
	};
	
	/**
	 * Fetches the playlist at plNode's value with 5-second connect and read timeouts and parses it
	 * with createResourcesL. Any failure is logged and null is returned. The connection is
	 * disconnected in every case.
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
			ret = createResourcesL(plNode, urlIn);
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
	static List<Node> createResourcesL(Node plNode, InputStream in) {
		// Only File and Ref lines count, and the value after the first '=' becomes a resource. A
		// matching line with no '=' keeps the whole line, because indexOf returns -1 and the
		// substring then starts at 0.
		Log.v(TAG, "start createResourcesL");
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(in), 1024);
        String line;
        List<Node> resList = new LinkedList<Node>();
        try {
        	while ((line = reader.readLine()) != null) {
                Log.v(TAG, "pls: "+line);
                if (line.startsWith("File") || line.startsWith("Ref")) {
                	String file = line.substring(line.indexOf('=')+1);
                	Node res = newResource(plNode, file);
                	resList.add(res);
                }
        	}
        } catch (IOException e) { e.printStackTrace(); }
        return resList;
	}
	
	/** Read a station playlist from internet */
	public static boolean readStation(MediaObject it) {
		// Fetches the playlist named by the station's sil:res metadata. true means at least one
		// resource was added. false covers both an empty playlist and any exception.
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
	        ret =  readStation(it, urlIn);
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
        // No default protocol info is set here, unlike the M3U reader. When sil:res@mimeType is
        // empty, the resources get no protocolInfo attribute.
        String protocolInfo = null;
        String mimeType = it.getMetaData("sil:res@mimeType");
        if (!mimeType.equals(""))
			protocolInfo = "http-get:*:"+mimeType+":*";
        String bitrate = it.getMetaData("sil:res@bitrate");
        // Scaled by 125, so '128' gives '16000'. An empty value means no bitrate attribute.
        bitrate = (!bitrate.equals("") ?
				String.valueOf(Util.toInt(bitrate, 0)*125) :
				null);
        try {
        	while ((line = reader.readLine()) != null) {
                Log.v(TAG, "pls: "+line);
                if (line.startsWith("File") || line.startsWith("Ref")) {
                	String file = line.substring(line.indexOf('=')+1);
                	// Each File or Ref target is appended as a res child of the station's metadata
                	// with a fixed '0:00:00' duration. ret turns true at the first one.
                	Node res = MediaObject.addMetaData(it.getMetaData(), "res", file);
                	if (protocolInfo != null)
                		res.setAttribute("protocolInfo", protocolInfo);
                	if (bitrate != null)
	                	res.setAttribute("bitrate", bitrate);
	                res.setAttribute("duration", "0:00:00");
	                ret = true;
                }
        	}
        } catch (IOException e) { e.printStackTrace(); }
        return ret;
	}
	
	/**
	 * Entries are numbered from 1, so two items give File1 through Length2 and NumberOfEntries=2.
	 * An empty queue writes NumberOfEntries=0. Durations of zero or less are written as -1, and
	 * closing the writer also closes out.
	 */
	public static void write(MediaQueue playlist, OutputStream out) {
        OutputStreamWriter outw = new OutputStreamWriter(out);
        try {
        	outw.write("[Playlist]\n\n");
        	int i = 0;
        	for (MediaObject mo : playlist) {
        		int sec = (int) (UpnpUtil.upnp2ms(mo.getMetaData("res@duration")) / 1000);
        		if (sec <= 0) sec = -1;
        		i++;
        		outw.write("File"+i+"="+mo.getRes()+"\n");
        		outw.write("Title"+i+"="+mo.getTitle()+"\n");
        		outw.write("Length"+i+"="+sec+"\n");
        	}
        	outw.write("\nNumberOfEntries="+i+"\n\n");
        	outw.write("Version=2\n");
        	outw.close();
        } catch (IOException e) {
        	Log.e(TAG, "ioexception: ", e);
        }
	}
}
