/*
 * Robolectric tests of the SD-card caches. Browse results and cover thumbnails are stored on the
 * card and read back; ejecting the card turns both caches off; the lock and free space of
 * SdcardCache are checked directly. start, launcher and until come from the static import of
 * FavouritesShortcutsTest, and open and rows from LocalLibraryTest. settings changes the cover
 * cache size through the settings screen's result, which the thumbnail test uses to swap in a new
 * memory cache.
 */
package cx.hoohol.silanoid;

import static cx.hoohol.silanoid.FavouritesShortcutsTest.*;
import static cx.hoohol.silanoid.LocalLibraryTest.open;
import static cx.hoohol.silanoid.LocalLibraryTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowStatFs;

import cx.hoohol.util.SdcardCache;
import host.Host;
import upnp.MediaServerStandIn;

/** J42: browse results and cover thumbnails cached on the SD card; the card ejected. */
@RunWith(RobolectricTestRunner.class)
public class CachesTest {
	@Test
	public void browseResultsComeFromTheSdCacheWhileTheServersUpdateIdStays() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("upnp_cache", true).commit();
		MediaServerStandIn ms = Host.mediaServer("Cache Shelf");
		try {
			Silanoid a = start(launcher());
			ListView l = a.findViewById(R.id.browserlist);
			open(a);
			assertTrue(until(() -> rows(l).contains("Cache Shelf"), 5000));
			assertEquals(List.of("Dawn", "Noon", "Dusk"), open(a, "Cache Shelf", "Alpha Band", "First Light"));
			// A fourth track is added on disk, but the server's update id is unchanged, so the
			// listing must still be the three cached titles.
			Files.write(new File(ms.dir, "Alpha Band/First Light/04 Late.mp3").toPath(), new byte[418]);
			assertEquals(List.of("Dawn", "Noon", "Dusk"), open(a, "Cache Shelf", "Alpha Band", "First Light"));
			// A new update id marks the cached result stale, so the next browse goes to the server
			// and finds "Late".
			ms.updateId++;
			assertEquals(List.of("Dawn", "Noon", "Dusk", "Late"), open(a, "Cache Shelf", "Alpha Band", "First Light"));
		} finally {
			ms.stop();
		}
	}

	@Test
	public void thumbnailsComeFromTheSdCacheUntilTheCardIsEjected() throws Exception {
		// Counts requests for the cover, so the test can tell an HTTP fetch from a read off the SD
		// card.
		AtomicInteger fetched = new AtomicInteger();
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/art.png", x -> {
			fetched.incrementAndGet();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// An 8x8 PNG is small enough to pass decoding without any scaling.
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
			x.sendResponseHeaders(200, png.size());
			try (OutputStream o = x.getResponseBody()) {
				o.write(png.toByteArray());
			}
		});
		web.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("upnp_cache", true).commit();
		try {
			// the second item's cover shows only in its queue row (the player shows the first item's)
			String item = "<item id=\"%s\" parentID=\"0\"><dc:title>%s</dc:title><upnp:albumArtURI>%s</upnp:albumArtURI>"
					+ "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
					+ "<res protocolInfo=\"http-get:*:audio/mpeg:*\">http://127.0.0.1:9/%1$s.mp3</res></item>";
			// The regex swaps the single item of ChromecastTest.DIDL for two. Only the second
			// item's cover is served by the local server, so every fetch counted comes from
			// drawing that row.
			Silanoid a = start(new Intent(Intent.ACTION_MAIN).putExtra(Silanoid.EXTRA_PLAYLIST_XML, ChromecastTest.DIDL
					.replaceAll("<item.*</item>", String.format(item, "a", "Song", "http://127.0.0.1:9/cover.png")
					+ String.format(item, "b", "Other", "http://127.0.0.1:" + web.getAddress().getPort() + "/art.png"))));
			a.findViewById(R.id.east_playlist).performClick();
			ListView l = a.findViewById(R.id.playlist);
			// Until a renderer is chosen, the list shows renderers; picking "Android Player" makes
			// it show the queue rows.
			if (a.getPlayer().getRenderer() == null) {
				assertTrue(until(() -> ChromecastTest.row(l, "Android Player") >= 0, 5000));
				ChromecastTest.tap(l, ChromecastTest.row(l, "Android Player"));
			}
			assertTrue(until(() -> ChromecastTest.row(l, "Other") == 1 && fetched.get() > 0, 5000));
			Host.run(300);
			int n = fetched.get(); // each drawing of the row before the first fetch ends fetches too
			assertTrue(Silanoid.thumbCache && Silanoid.upnpCache);
			settings(a, "50"); // a new cover cache in memory: the row is drawn from the SD card
			// Drawing row 1 again must take the cover from the SD card, because the fetch count
			// has to stay at n.
			l.getAdapter().getView(1, null, l);
			Host.run(500);
			assertEquals(n, fetched.get());

			// The eject broadcast for the external storage directory must switch off SdcardCache
			// and both cache flags.
			a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(Environment.getExternalStorageDirectory())));
			Host.run(100);
			assertFalse(SdcardCache.getEnabled() || Silanoid.thumbCache || Silanoid.upnpCache);
			// "60" differs from "50", so the memory cache starts empty again. With the card gone,
			// redrawing the row must fetch the cover over HTTP.
			settings(a, "60");
			l.getAdapter().getView(1, null, l);
			assertTrue(until(() -> fetched.get() > n, 3000));
		} finally {
			web.stop(0);
		}
	}

	/** A row too big to read leaves the lock as it was; after the card goes, reads return at once. */
	@Test
	public void sdCacheKeepsItsLockAndFreeSpaceRight() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		// 200 available blocks, so availableMemory must be 200 times the shadow's block size.
		ShadowStatFs.registerStats(sd, 1000, 300, 200);
		assertEquals(200L * ShadowStatFs.BLOCK_SIZE, SdcardCache.availableMemory());
		SdcardCache.start(RuntimeEnvironment.getApplication(), new File(sd, "cache"));
		// 3 << 20 is 3,145,728 bytes; reading that row back gives null.
		SdcardCache.put("big", new byte[3 << 20]);
		assertNull(SdcardCache.get("big"));
		// Eight permits again: the failed read gave back every permit it took.
		assertEquals(8, NotificationKeysTest.field(null, SdcardCache.class, "mDbLock", Semaphore.class).availablePermits());
		SdcardCache.stop();
		// After stop, get runs on another thread and must return null within 2 seconds instead of
		// waiting on the lock.
		assertNull(CompletableFuture.supplyAsync(() -> SdcardCache.get("big")).get(2, TimeUnit.SECONDS));
	}

	/** The user sets the cover cache size in the settings and comes back. */
	static void settings(Silanoid a, String covercache) {
		a.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		Intent s = shadowOf(a).getNextStartedActivity();
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("covercache", covercache).commit();
		// The settings activity is answered with RESULT_OK only after the new size is written, so
		// the app sees the new value when it reads the preferences on return.
		shadowOf(a).receiveResult(s, Activity.RESULT_OK, null);
		Host.run(100);
	}
}
