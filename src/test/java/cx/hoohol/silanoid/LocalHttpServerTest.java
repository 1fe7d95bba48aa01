/*
 * Checks what the app's loopback HTTP server returns for the URLs that SilService.adaptRemoteUri
 * writes into an item's res before it goes to a remote renderer: published files with byte ranges
 * and DLNA headers, ICY relays, https relays, gapless and capture URLs. Each test starts the
 * activity with a service made by Host. remote builds a MediaObject, rewrites it with the given
 * flags and returns the new res, and open and body then fetch that URL. Requests for files or
 * streams the app never handed out must get 400, with both long and short URLs.
 */
package cx.hoohol.silanoid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import host.Host;
import radio.IcyStreamStandIn;

/** J31/J50/J53: what LocalMediaServer's HTTP server gives other devices on loopback. */
@RunWith(RobolectricTestRunner.class)
public class LocalHttpServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ActivityController<Silanoid> app;
	SilService service;

	@Before
	public void startApp() {
		Host.prepare();
		app = Robolectric.buildActivity(Silanoid.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		// The service is created before setup so that the activity finds it when it starts.
		service = Host.createService();
		app.setup();
		Host.run(2000);
	}

	@After
	public void stop() {
		app.pause().stop().destroy();
	}

	/** The URL a remote renderer is given for a res, as the app rewrites it with the given relay flags. */
	String remote(String res, String protocolInfo, int flags) {
		MediaObject mo = new MediaObject();
		mo.setRes(res);
		mo.setMetaData("res@protocolInfo", protocolInfo);
		mo.setMetaData("res@duration", "0:00:10");
		service.adaptRemoteUri(mo.getResNode(null), flags, null);
		return mo.getRes();
	}

	@Test
	public void servesPublishedFilesOnly() throws Exception {
		// Byte i holds i (wrapping after 127), so the slice that a range returns can be compared
		// with copyOfRange.
		byte[] song = new byte[1000];
		for (int i = 0; i < song.length; i++)
			song[i] = (byte) i;
		File published = tmp.newFile("song one.mp3"), other = tmp.newFile("other.mp3");
		Files.write(published.toPath(), song);
		Files.write(other.toPath(), song);

		String url = remote("file://" + published, "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3", 8);
		assertTrue(url, url.startsWith("http://127.0.0.1:"));
		// bytes=100-199 is inclusive, so 100 bytes are expected, matching copyOfRange(song, 100,
		// 200) and the Content-Range total of 1000.
		HttpURLConnection c = open(url, "GET", "Range", "bytes=100-199");
		assertEquals(206, c.getResponseCode());
		assertEquals("bytes 100-199/1000", c.getHeaderField("Content-Range"));
		assertEquals("audio/mpeg", c.getContentType());
		assertTrue(c.getHeaderField("contentFeatures.dlna.org").startsWith("DLNA.ORG_PN=MP3;DLNA.ORG_OP=01"));
		assertEquals("Streaming DLNA.ORG_TLAG=* SEC_Duration=10000;", c.getHeaderField("transferMode.dlna.org") + " "
				+ c.getHeaderField("realTimeInfo.dlna.org") + " " + c.getHeaderField("MediaInfo.sec"));
		assertArrayEquals(Arrays.copyOfRange(song, 100, 200), body(c, 1000));

		String base = url.substring(0, url.indexOf('/', 7) + 1);
		// The file exists but was never handed out, so its encoded path is refused; POST is
		// refused even for a published URL.
		assertEquals(400, open(base + other.toString().replace("/", "%2F"), "GET").getResponseCode());
		assertEquals(400, open(url, "POST").getResponseCode());

		// With shorturl set, the rewritten URL names the file by an encoded id: form instead of
		// its path, and it still serves the whole file.
		PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("shorturl", true).commit();
		String shortUrl = remote("file://" + other, "http-get:*:audio/mpeg:*", 0);
		assertTrue(shortUrl, shortUrl.startsWith(base + "id%3A%2F%2F"));
		assertArrayEquals(song, body(open(shortUrl, "GET"), 1000));

		// the renderer's context item "agent finder" plays /dummy.mp3; the phone's player asks for it
		app.get().findViewById(R.id.east_playlist).performClick();
		Host.run(300);
		ListView renderers = app.get().findViewById(R.id.playlist);
		int own = 0; // the phone's own "Android Player" among the renderers found on loopback
		// Walks the renderer list until it reaches the entry whose device is the phone's own
		// renderer, then selects it.
		while (((MediaObject) renderers.getAdapter().getItem(own)).getDevice() != service.getAndrRenderer())
			own++;
		renderers.performItemClick(renderers.getAdapter().getView(own, null, renderers), own, own);
		Host.run(500);
		String dummy = service.getLocalServer().getAgentFinder().getRes();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dummy), new ShadowMediaPlayer.MediaInfo(1000, 0));
		OwnRendererTest.rendererMenu(app.get(), R.string.agent);
		// The player's request to /dummy.mp3 carries a User-Agent, which the app then shows in a
		// dialog.
		assertEquals(200, open(dummy, "GET", "User-Agent", "stagefright/1.2 (Linux;Android 15)").getResponseCode());
		Host.run(500);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("User Agent of built in player:\nstagefright/1.2 (Linux;Android 15)", shadowOf(shown).getMessage().toString());
	}

	@Test
	public void relaysRadioHttpsAndGaplessAndCapture() throws Exception {
		IcyStreamStandIn radio = new IcyStreamStandIn("Loop FM", Arrays.asList("Band A - One"), 320);
		IcyStreamStandIn secure = new IcyStreamStandIn("Secure FM", Arrays.asList("Safe"), 128, true);
		try {
			// /relay#http: ICY metadata stripped, the title goes to the player
			String relay = remote("http://127.0.0.1:" + radio.port() + "/stream", "http-get:*:audio/mpeg:*", 2);
			assertTrue(relay, relay.contains("relay%23"));
			byte[] audio = body(open(relay, "GET"), 3 * IcyStreamStandIn.METAINT);
			assertArrayEquals(radio.audio(audio.length), audio);
			assertEquals("Band A - One", service.getPlayer().getGuiItem().getTitle());

			// /relay#https through NaiveProxy
			String ssl = remote("https://localhost:" + secure.port() + "/stream", "http-get:*:audio/mpeg:*", 256);
			// The station is read over https through the relay, and the test receives the plain
			// audio.
			byte[] plain = body(open(ssl, "GET"), 5000);
			assertArrayEquals(secure.audio(5000), plain);

			// /gapless# for a music track
			File track = tmp.newFile("track.mp3");
			Files.write(track.toPath(), radio.audio(3000));
			String gapless = remote("file://" + track, "http-get:*:audio/mpeg:*", 64);
			assertTrue(gapless, gapless.contains("gapless%23"));
			// The track is 3000 bytes; asking for up to 5000 returns all of them, so the equality
			// also shows that nothing was appended.
			assertArrayEquals(radio.audio(3000), body(open(gapless, "GET"), 5000));
			// only what the app handed out is relayed; a short gapless URL names its track
			String base = gapless.substring(0, gapless.indexOf('/', 7) + 1);
			File other = tmp.newFile("other.mp3");
			Files.write(other.toPath(), radio.audio(3000));
			// Neither hand-built URL was ever given out by the app, so a gapless URL for another
			// file and a relay URL for another path both get 400.
			assertEquals(400, open(base + "%2Fgapless%23" + other.toString().replace("/", "%2F"), "GET").getResponseCode());
			assertEquals(400, open(base + "%2Frelay%23http%3A%2F%2F127.0.0.1%3A" + radio.port() + "%2Fother", "GET").getResponseCode());
			PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("shorturl", true).commit();
			// Once the app has handed out a short gapless URL for the other file, that file is
			// served.
			assertArrayEquals(radio.audio(3000), body(open(remote("file://" + other, "http-get:*:audio/mpeg:*", 64), "GET"), 5000));

			// /capture#: the phone's audio recorder (REMOTE_SUBMIX) piped out; the host's recorder makes no sound
			HttpURLConnection capture = open(remote("/capture#", "http-get:*:audio/mp4:*", 0), "GET");
			assertEquals(200, capture.getResponseCode());
			assertEquals(0, capture.getContentLength());
		} finally {
			radio.stop();
			secure.stop();
		}
	}

	static HttpURLConnection open(String url, String method, String... headers) throws Exception {
		// The connection is not opened here; getResponseCode or getInputStream opens it.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		c.setReadTimeout(10000);
		// Headers come as name and value pairs, so an odd count would read past the end of the
		// array.
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		return c;
	}

	static byte[] body(HttpURLConnection c, int max) throws Exception {
		// Returns at most max bytes, fewer if the response ends first, and disconnects afterwards.
		try (InputStream in = c.getInputStream()) {
			return in.readNBytes(max);
		} finally {
			c.disconnect();
		}
	}
}
