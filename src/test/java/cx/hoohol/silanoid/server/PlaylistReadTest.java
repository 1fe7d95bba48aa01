/*
 * Reads one two-entry playlist written in M3U, PLS, XSPF, DIDL-Lite and ASX. The files are read as
 * the local browser does, through LocalMediaServer, then over a loopback HttpServer through
 * AbsPlaylist.read, then as a station whose ASX stream list AbsPlaylist.refreshStreams expands,
 * and finally HLS variant lines are read through M3uPlaylist.read. rows() flattens each result
 * into duration, artist/title, class suffix and URL, joined for string comparison.
 */
package cx.hoohol.silanoid.server;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.silanoid.MediaType;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.silanoid.playlist.AbsPlaylist;
import cx.hoohol.silanoid.playlist.M3uPlaylist;
import cx.hoohol.upnputil.UpnpUtil;

import org.cybergarage.xml.Node;

/** J47: playlists read into media objects, from local files (the local browser) and from http URLs. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistReadTest {
	/**
	 * The first entry carries full metadata in every format, the second almost none, so the
	 * expected strings show both the filled and the default case.
	 */
	static final String ONE = "http://127.0.0.1:9/one.mp3", TWO = "http://127.0.0.1:9/two.mp3";
	/**
	 * Each pair is a file name and its content; the files are written under these names, and the
	 * HTTP server serves them by path.
	 */
	static final String[][] LISTS = {
		{ "list.m3u", "#EXTM3U\n#EXTINF:61,Band - One\n" + ONE + "\n#EXTINF:-1,Two\ntwo.mp3\n" },
		{ "list.pls", "[playlist]\nFile1=" + ONE + "\nTitle1=Band - One\nLength1=61\nFile2=" + TWO
				+ "\nTitle2=Two\nLength2=-1\nNumberOfEntries=2\n" },
		{ "list.xspf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\">"
				+ "<trackList><track><location>" + ONE + "</location><title>One</title><creator>Band</creator>"
				+ "<duration>61000</duration></track><track><location>" + TWO + "</location><title>Two</title></track>"
				+ "</trackList></playlist>" },
		{ "list.didl", "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
				+ " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"1\"><dc:title>One</dc:title>"
				+ "<upnp:artist>Band</upnp:artist><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
				+ "<res protocolInfo=\"http-get:*:audio/mpeg:*\" duration=\"0:01:01\">" + ONE + "</res></item>"
				+ "<item id=\"2\"><dc:title>Two</dc:title><upnp:class>object.item.audioItem.audioBroadcast</upnp:class>"
				+ "<res protocolInfo=\"http-get:*:audio/mpeg:*\">" + TWO + "</res></item></DIDL-Lite>" },
		{ "list.asx", "<ASX version=\"3.0\"><Title>Loop FM</Title><Banner HREF=\"http://127.0.0.1:9/logo.png\"/>"
				+ "<Entry><Ref HREF=\"" + ONE + "\"/></Entry><Entry><Ref HREF=\"" + TWO + "\"/></Entry></ASX>" },
	};

	/**
	 * JUnit gives each test a new folder and removes it afterwards.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void playlistsReadFromFilesAndHttp() throws Exception {
		for (String[] l : LISTS)
			Files.write(new File(dir.getRoot(), l[0]).toPath(), l[1].getBytes("UTF-8"));
		String fileDir = "file://" + dir.getRoot();
		// The M3U line "61,Band - One" turns into "0:01:01 Band/One", and a length of -1 gives
		// 0:00:00 with an empty artist.
		String one = "0:01:01 Band/One musicTrack " + ONE, two = "0:00:00 /Two audioBroadcast ";
		// The DIDL item with no duration attribute gives an empty duration and keeps
		// audioBroadcast, while the XSPF one gets 0:00:00 and musicTrack.
		String didl = one + ",  /Two audioBroadcast " + TWO, xspf = one + ", 0:00:00 /Two musicTrack " + TWO;

		// local files, as the local browser lists and opens them (ASX is read from radio streams only)
		LocalMediaServer local = new LocalMediaServer(Robolectric.buildService(SilService.class).get());
		// There is no activity here, so the static browse window is set by hand.
		Silanoid.requestedCount = 400; // the browse window, set by the activity
		MediaObject folder = new MediaObject();
		folder.setId(dir.getRoot().toString());
		List<String> read = new ArrayList<String>();
		// The expected string depends on the order directoryBrowse returns the five files in.
		for (MediaObject pl : local.directoryBrowse(folder)) {
			assertEquals("object.container.playlist.file", pl.getUpnpClass());
			read.add(pl.getTitle() + ": " + rows(local.importPlaylist(pl)));
		}
		// The relative M3U entry "two.mp3" is resolved against the folder's file URL, and the ASX
		// file yields no entries.
		assertEquals("[list.asx: , list.didl: " + didl + ", list.m3u: " + one + ", " + two + fileDir + "/two.mp3, list.pls: "
				+ one + ", " + two + TWO + ", list.xspf: " + xspf + "]", read.toString());

		// http URLs, as the renderer plays a playlist item and a radio station expands its stream playlist
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each request path is mapped to a file in the temp folder and sent whole with status 200.
		http.createContext("/", ex -> {
			byte[] b = Files.readAllBytes(new File(dir.getRoot(), ex.getRequestURI().getPath()).toPath());
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
		});
		http.start();
		try {
			// The server bound port 0, so the real port is read back from its address.
			String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
			read.clear();
			for (String name : new String[] { "list.m3u", "list.pls", "list.xspf", "list.didl" }) {
				MediaObject item = new MediaObject();
				item.setRes(base + name);
				// Each item carries the protocolInfo MediaType derives from the file name, as a
				// playlist item from a server would.
				item.setMetaData("res@protocolInfo", MediaType.getUrlProtocol(name)[1]);
				read.add(rows(AbsPlaylist.read(item)));
			}
			// Read over HTTP, the relative M3U entry stays "two.mp3" instead of being resolved.
			assertEquals("[" + one + ", " + two + "two.mp3, " + one + ", " + two + TWO + ", " + xspf + ", " + didl + "]",
					read.toString());

			MediaObject station = new MediaObject();
			MediaObject.addMetaData(station.getMetaData(), "sil:res", base + "list.asx").setAttribute("mimeType", "audio/mpeg");
			// The ASX at sil:res becomes one res node per entry, each with the audio/mpeg
			// protocolInfo, and its banner becomes the album art.
			AbsPlaylist.refreshStreams(station);
			List<String> res = new ArrayList<String>();
			for (Node n : UpnpUtil.getNodesByTagName(station.getMetaData(), "res"))
				res.add(n.getValue() + " " + n.getAttributeValue("protocolInfo"));
			assertEquals("[" + ONE + " http-get:*:audio/mpeg:*, " + TWO + " http-get:*:audio/mpeg:*]", res.toString());
			assertEquals("http://127.0.0.1:9/logo.png", station.getMetaData("upnp:albumArtURI"));

			// a stream's variants, whichever attribute ends the line
			List<String> variants = new ArrayList<String>();
			// The two variant lines give BANDWIDTH and RESOLUTION in opposite orders, yet both
			// read into a title of name and resolution and a res@bitrate taken from BANDWIDTH.
			for (MediaObject mo : M3uPlaylist.read(new ByteArrayInputStream(("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,"
					+ "RESOLUTION=640x360\n" + base + "lo.m3u8\n#EXT-X-STREAM-INF:RESOLUTION=1280x720,BANDWIDTH=2400000\n"
					+ base + "hi.m3u8\n").getBytes("UTF-8"))))
				variants.add(mo.getTitle() + " " + mo.getMetaData("res@bitrate"));
			assertEquals("[lo (640x360) 800000, hi (1280x720) 2400000]", variants.toString());
		} finally {
			// Stops without waiting for exchanges to finish.
			http.stop(0);
		}
	}

	static String rows(MediaQueue q) {
		StringBuilder sb = new StringBuilder();
		for (MediaObject mo : q)
			sb.append(sb.length() > 0 ? ", " : "").append(mo.getMetaData("res@duration")).append(' ')
					.append(mo.getArtist()).append('/').append(mo.getTitle()).append(' ')
					.append(mo.getUpnpClass().substring(mo.getUpnpClass().lastIndexOf('.') + 1)).append(' ').append(mo.getRes());
		return sb.toString();
	}
}
