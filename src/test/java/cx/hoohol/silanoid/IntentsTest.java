/*
 * Starts Silanoid the way other apps and the system do: with an ACTION_VIEW of a playlist or
 * stream URL, with a typed or spoken search, and with the boot broadcast handled by
 * SilAtBootReceiver. start, deliver, until, androidPlayer and the activity controller come from
 * FavouritesShortcutsTest, and open and rows come from LocalLibraryTest. The test web server and
 * the media server both run on loopback and are stopped in finally blocks. The @After method
 * reuses FavouritesShortcutsTest's cleanup and sets the static SilService.upnpSetupDelay back to
 * 500, because the boot test leaves it at 1000.
 */
package cx.hoohol.silanoid;

import static cx.hoohol.silanoid.FavouritesShortcutsTest.*;
import static cx.hoohol.silanoid.LocalLibraryTest.open;
import static cx.hoohol.silanoid.LocalLibraryTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import cx.hoohol.silanoid.server.IcySplitterServer;
import host.Host;
import host.RealTimeSleep;
import host.SampleMedia;
import upnp.MediaServerStandIn;

/** What other apps and the system send: J5 a URL to view, J6 a search, J62 the boot. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSleep.class)
public class IntentsTest {
	@After
	public void stop() {
		new FavouritesShortcutsTest().stop();
		// The boot test sets this static field, and it would otherwise carry over into later
		// tests.
		SilService.upnpSetupDelay = 500;
	}

	@Test
	public void aViewedUrlBecomesTheQueueAndPlays() throws Exception {
		// a web server on loopback: a playlist naming one stream
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + web.getAddress().getPort();
		// Paths ending in .m3u get a one-line playlist that names /song.mp3, and any other path
		// gets 4096 zero bytes as audio/mpeg; sendResponseHeaders gets the exact length of the
		// body.
		web.createContext("/", x -> {
			boolean m3u = x.getRequestURI().getPath().endsWith(".m3u");
			byte[] b = m3u ? (base + "/song.mp3\n").getBytes() : new byte[4096];
			x.getResponseHeaders().add("Content-Type", m3u ? "audio/x-mpegurl" : "audio/mpeg");
			x.sendResponseHeaders(200, b.length);
			try (OutputStream o = x.getResponseBody()) {
				o.write(b);
			}
		});
		web.start();
		try {
			Silanoid a = start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(base + "/list.m3u"), "audio/x-mpegurl"));
			// The playlist is unpacked into its single stream, and the queue entry is attributed
			// to the web radio server by its UDN.
			assertEquals(1, a.getPlaylist().size());
			assertEquals("UDN_WEBRADIO0_SERVER", a.getPlaylist().get(0).getMetaData("sil:serverUDN"));
			androidPlayer(a);
			// the phone's player is given the Android Player's stream relays
			for (String mp : new String[] { "mCurrentMP", "mNextMP" })
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(((IcySplitterServer) ReflectionHelpers.getField(
						ReflectionHelpers.getField(a.getPlayer().getRenderer(), mp), "mIcySplitter")).getUrl()),
						new ShadowMediaPlayer.MediaInfo(60000, 0));
			a.findViewById(R.id.east_player).performClick();
			a.findViewById(R.id.play).performClick();
			// until gets the time limit in milliseconds; the assertion fails if playback has not
			// started by then.
			assertTrue(until(() -> a.getPlayer().isPlaying(), 5000));
			assertEquals(base + "/song.mp3", a.getPlayer().getCurrentItem().getRes()); // from the playlist

			a.findViewById(R.id.stop).performClick();
			// A bare stream URL goes to the running activity this time, and it replaces the queue
			// with one entry owned by the app's local server instead of the web radio server.
			deliver(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(base + "/song.mp3"), "audio/mpeg"));
			assertEquals(1, a.getPlaylist().size());
			assertSame(a.getService().getLocalServer(), a.getPlaylist().get(0).getDevice());
			a.findViewById(R.id.play).performClick();
			assertTrue(until(() -> a.getPlayer().isPlaying(), 5000));
			assertEquals(base + "/song.mp3", a.getPlayer().getCurrentItem().getRes());
		} finally {
			web.stop(0);
		}
	}

	@Test
	public void searchesShowResultsOfTheCurrentServerElseOfTheLocalMedia() throws Exception {
		// With no server open, the query is run against the phone's own media and finds the two
		// sample tracks with "wind" in them.
		Silanoid a = start(new Intent(Silanoid.ACTION_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "wind"));
		ListView l = a.findViewById(R.id.browserlist);
		assertTrue(until(() -> rows(l).equals(List.of("Breeze", "Gale")), 5000));
		assertSame(a.getService().getLocalServer(), ((MediaObject) l.getItemAtPosition(0)).getDevice());

		// in a folder of a media server on the network, a spoken search searches that server
		MediaServerStandIn ms = Host.mediaServer("HB Shelf");
		try {
			assertTrue(until(() -> open(a).contains("HB Shelf"), 10000));
			open(a, "HB Shelf", "Alpha Band");
			// A long click on search starts voice recognition; the result is fed back to that
			// started activity with two candidates, and only the server's match for them is
			// expected.
			a.findViewById(R.id.search).performLongClick();
			shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
					.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("dawn", "down"))));
			assertTrue(until(() -> rows(l).equals(List.of("Dawn")), 5000));
			// The result rows belong to the media server that was open, which the UDN check
			// confirms.
			assertEquals(ms.udn, ((MediaObject) l.getItemAtPosition(0)).getDevice().getUDN());
		} finally {
			ms.stop();
		}
	}

	@Test
	public void bootStartsTheAppWithTheSetupDelayWhenOneIsSet() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A delay of "0" means the boot broadcast starts nothing.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bootstartdelay", "0").commit();
		new SilAtBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedActivity());

		// the Android Player was the last renderer and is taken again without asking
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bootstartdelay", "1")
				.putBoolean("launchplay", true).putString("android_renderer_uuid", "phone")
				.putString("lastrenderer", "uuid:phone").putBoolean("lastrendererq", true).commit();
		// The preference value 1 arrives as 1000 in EXTRA_SETUP_DELAY, and start passes it on to
		// SilService.upnpSetupDelay.
		new SilAtBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(Silanoid.class.getName(), i.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		assertEquals(1000, i.getIntExtra(Silanoid.EXTRA_SETUP_DELAY, 0));

		// the queue remembered from before: one track of the phone's
		File dawn = SampleMedia.write(RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard").resolve("sd").toFile())[0];
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dawn.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The saved queue is a DIDL-Lite file in the files directory whose one item points at the
		// first sample file; with launchplay set it plays without a click.
		Files.writeString(new File(app.getFilesDir(), ".playlist.didl").toPath(), "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
				+ "<item id=\"1\"><dc:title>Dawn</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
				+ "<res protocolInfo=\"http-get:*:audio/x-wav:*\">file://" + dawn.getPath() + "</res></item></DIDL-Lite>");
		Silanoid a = start(i);
		assertEquals(1000, SilService.upnpSetupDelay);
		assertTrue(until(() -> a.getPlayer().isPlaying(), 8000));
		assertEquals("Dawn", a.getPlayer().getCurrentItem().getTitle());
	}

	@Test
	public void leavingBeforeTheDelayedAutoplayCrashesNothing() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] crash = { null };
		// Uncaught exceptions from any thread are recorded instead of stopping the test, so a
		// crash in the delayed start can be seen here.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("launchplay", true).commit();
		start(new Intent(Intent.ACTION_MAIN).putExtra(Silanoid.EXTRA_SETUP_DELAY, 1000));
		c.pause().stop(); // the user leaves before the delayed start
		// No crash is the expected result, so until's return value is ignored; the call simply
		// waits well past the 1000 ms delay.
		until(() -> crash[0] != null, 6000);
		// The handler is put back before the assertion, so a failing assertion does not leave it
		// installed for later tests.
		Thread.setDefaultUncaughtExceptionHandler(before);
		assertNull(String.valueOf(crash[0]), crash[0]);
	}
}
