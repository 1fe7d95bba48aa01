/*
 * Robolectric tests of downloading items and caching the play queue, against a com.sun HttpServer
 * on a free loopback port that the @Before method starts and the @After method stops for each
 * test. didl builds DIDL-Lite XML whose items point at that server, and each test hands it to the
 * app through the EXTRA_PLAYLIST_XML extra or a .didl file. The tests then drive context menus,
 * the confirm dialog and the options menu, and poll with until for files, dialogs, logs and
 * notifications. Each response body is the request path, so a saved file's content names the URL
 * it was fetched from.
 */
package cx.hoohol.silanoid;

import static cx.hoohol.silanoid.FavouritesShortcutsTest.*;
import static cx.hoohol.silanoid.LocalLibraryTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import host.RealTimeSleep;

/** J40 downloading items, J41 caching the queue offline; the media come from a web server on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSleep.class)
public class DownloadTest {
	HttpServer web;
	String base;
	/**
	 * Counted down only by the caching test, to let a held request answer; JUnit makes a new
	 * instance for each test method, so every test gets a fresh latch.
	 */
	final CountDownLatch release = new CountDownLatch(1);

	/** Serves each path's own name as its content; paths with /missing are not found, with /held wait for release. */
	@Before
	public void web() throws Exception {
		// Port 0 lets the system choose a free port; base is built from the bound port and
		// prefixes every URL that didl writes.
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + web.getAddress().getPort();
		web.createContext("/", x -> {
			String p = x.getRequestURI().getPath();
			try {
				// A /held request waits up to ten seconds for release; an interrupt just ends the
				// wait, and the response is still sent.
				if (p.contains("/held"))
					release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// A /missing path gets 404 with length -1, which in HttpServer means no body; any
			// other path gets 200 with the path as content. Example: /one.mp3 gives 200 and the 8
			// bytes "/one.mp3".
			x.sendResponseHeaders(p.contains("/missing") ? 404 : 200, p.contains("/missing") ? -1 : p.length());
			try (OutputStream o = x.getResponseBody()) {
				o.write(p.contains("/missing") ? new byte[0] : p.getBytes());
			}
		});
		web.start();
	}

	@After
	public void stop() {
		web.stop(0);
	}

	/**
	 * Each argument splits on the pipe into five fields, and the path doubles as the item id. Each
	 * item gets a cover URL under /cover plus the path and two res entries: first audio/x-unknown
	 * under /odd plus the path, then audio/mpeg at the path itself.
	 */
	String didl(String... items) {
		StringBuilder sb = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
		for (String i : items) {
			String[] f = i.split("\\|"); // title|artist|album|track|path
			sb.append("<item id=\"" + f[4] + "\" parentID=\"0\" restricted=\"1\"><dc:title>" + f[0] + "</dc:title>"
					+ "<upnp:artist>" + f[1] + "</upnp:artist><upnp:album>" + f[2] + "</upnp:album>"
					+ "<upnp:originalTrackNumber>" + f[3] + "</upnp:originalTrackNumber>"
					+ "<upnp:albumArtURI>" + base + "/cover" + f[4] + "</upnp:albumArtURI>"
					+ "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
					+ "<res protocolInfo=\"http-get:*:audio/x-unknown:*\">" + base + "/odd" + f[4] + "</res>"
					+ "<res protocolInfo=\"http-get:*:audio/mpeg:DLNA.ORG_OP=01\">" + base + f[4] + "</res></item>");
		}
		return sb.append("</DIDL-Lite>").toString();
	}

	@Test
	public void anItemIsDownloadedWithItsCoverAndScannedAndAFailureIsToasted() throws Exception {
		// With aartdl on, the download of the first item asks for cover.jpg before the track.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("aartdl", true).commit();
		// The metadata holds characters that the expected paths replace with underscores: AC/DC
		// becomes AC_DC, Live? becomes Live_, and track 3 "Song: One" becomes "03 Song_ One.mp3",
		// its number padded to two digits.
		Silanoid a = start(new Intent(Intent.ACTION_MAIN).putExtra(Silanoid.EXTRA_PLAYLIST_XML,
				didl("Song: One|AC/DC|Live?|3|/one.mp3", "Lost|AC/DC|Live?|4|/missing.mp3")));
		a.findViewById(R.id.east_playlist).performClick();
		ListView l = a.findViewById(R.id.playlist);
		if (a.getPlayer().getRenderer() == null) { // the queue shows once a renderer is chosen
			assertTrue(until(() -> ChromecastTest.row(l, "Android Player") >= 0, 5000));
			ChromecastTest.tap(l, ChromecastTest.row(l, "Android Player"));
		}
		assertTrue(until(() -> ChromecastTest.row(l, "Song: One") == 0, 5000));
		// Context item 5 on row 0 starts that item's download.
		context(l, 0, 5);
		File dir = new File(Environment.getExternalStorageDirectory(), "Music/AC_DC/Live_");
		confirm(new File(dir, "cover.jpg"));
		confirm(new File(dir, "03 Song_ One.mp3"));
		// A progress dialog shows while the download runs and is gone once it ends.
		assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 3000));
		assertEquals("/cover/one.mp3", Files.readString(new File(dir, "cover.jpg").toPath()));
		assertTrue(until(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
		// The track file holds /one.mp3, so the download took the audio/mpeg res, not the /odd
		// one.
		assertEquals("/one.mp3", Files.readString(new File(dir, "03 Song_ One.mp3").toPath()));
		assertEquals("file://" + dir + "/03 Song_ One.mp3", a.getPlaylist().get(0).getRes());
		assertTrue(until(() -> ShadowLog.getLogsForTag("MediaScannerConnection").stream()
				.anyMatch(i -> i.msg.contains(dir + "/03 Song_ One.mp3")), 3000));

		// The second item's path contains /missing, so the server answers 404 and a toast reports
		// the failure by the item's title.
		context(l, 1, 5);
		confirm(new File(dir, "04 Lost.mp3"));
		assertTrue(until(() -> "Download of Lost failed".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	@Test
	public void checkedItemsOfAPlaylistAreDownloadedAndSavedAsAPlaylistOfTheCopies() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// With download_dialog off and the pattern album/title, item B is saved as
		// Music/Hits/B.mp3 without a confirmation; the artist and track number are left out of
		// these names.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("download_dialog", false)
				.putString("filenamepattern", "album/title").commit();
		Files.writeString(new File(app.getFilesDir(), "Mix.didl").toPath(),
				didl("A|X|Hits|1|/a.mp3", "B|Y|Hits|2|/b.mp3"));
		Silanoid a = start(launcher());
		open(a, a.getString(R.string.playlist_server), "Mix");
		File dir = new File(Environment.getExternalStorageDirectory(), "Music/Hits");
		context(a.findViewById(R.id.browserlist), 1, 5); // one item, without asking
		assertTrue(until(() -> new File(dir, "B.mp3").exists(), 5000));
		a.onOptionsItemSelected(new RoboMenuItem(R.id.serverDownload));
		assertTrue(until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.textEditEdit) != null, 5000));
		edit("Mix", "Mix local"); // the playlist of the copies is saved under the name given
		assertEquals("/a.mp3", Files.readString(new File(dir, "A.mp3").toPath()));
		assertEquals("/b.mp3", Files.readString(new File(dir, "B.mp3").toPath()));
		String saved = Files.readString(new File(app.getFilesDir(), "Mix local.didl").toPath());
		assertTrue(saved, saved.contains("file://" + dir + "/A.mp3") && saved.contains("file://" + dir + "/B.mp3"));
	}

	@Test
	public void theQueueIsCachedOfflineWhileANotificationTellsOfIt() throws Exception {
		Silanoid a = start(new Intent(Intent.ACTION_MAIN).putExtra(Silanoid.EXTRA_PLAYLIST_XML,
				didl("A|X|Hits|1|/held.mp3", "B|Y|Hits|2|/missing.mp3")));
		a.onOptionsItemSelected(new RoboMenuItem(R.id.cache_playlist));
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 4 is posted while caching, with the ticker A, the title of the item
		// being fetched, and is removed once caching ends.
		assertTrue(until(() -> shadowOf(nm).getNotification(4) != null, 3000));
		assertEquals("A", shadowOf(nm).getNotification(4).tickerText);
		release.countDown();
		assertTrue(until(() -> a.getPlaylist().size() == 1 && a.getPlaylist().get(0).getRes().startsWith("file:"), 5000));
		File copy = new File(a.getPlaylist().get(0).getRes().substring(7));
		assertEquals(new File(a.getExternalCacheDir(), "PlaylistCache"), copy.getParentFile());
		// The cached copy holds /odd/held.mp3, so caching fetched the first res, unlike the
		// download test, which gets the audio/mpeg one.
		assertEquals("/odd/held.mp3", Files.readString(copy.toPath()));
		String saved = Files.readString(new File(a.getFilesDir(), "Cached Playlist.didl").toPath());
		assertTrue(saved, saved.contains("file://" + copy));
		assertTrue(until(() -> shadowOf(nm).getNotification(4) == null, 3000));
	}

	/** The confirmation dialog proposes file; OK takes it. */
	static void confirm(File file) {
		// Polls up to 5 s for an AlertDialog whose text field holds exactly file.getPath(), which
		// checks both the folder and the file name built from the metadata; the assert message is
		// that expected path.
		assertTrue(file.getPath(), until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().findViewById(R.id.textEditEdit) != null && file.getPath().equals(
				((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.textEditEdit)).getText().toString()), 5000));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}
}
