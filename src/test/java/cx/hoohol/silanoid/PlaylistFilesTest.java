/*
 * Exercises the play queue as playlist files through the activity's menus and dialogs: saving,
 * listing, loading, exporting to the card, deleting and importing, then adding an own item and
 * sharing the queue in each text format. Each test builds its library with LocalLibraryTest.start
 * inside its own temporary folder, so saved and exported files never carry over between tests.
 * Helpers from LocalLibraryTest and QueueTest do the clicking. Context menu entries are chosen by
 * index, and each entry is checked only by its visible effect.
 */
package cx.hoohol.silanoid;

import static cx.hoohol.silanoid.LocalLibraryTest.context;
import static cx.hoohol.silanoid.LocalLibraryTest.dialog;
import static cx.hoohol.silanoid.LocalLibraryTest.edit;
import static cx.hoohol.silanoid.LocalLibraryTest.open;
import static cx.hoohol.silanoid.LocalLibraryTest.pick;
import static cx.hoohol.silanoid.LocalLibraryTest.rows;
import static cx.hoohol.silanoid.QueueTest.playing;
import static cx.hoohol.silanoid.QueueTest.queue;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import host.Host;
import host.RealTimeSleep;

/** J43 and J11: the queue saved as a playlist and loaded back; J45 own items; J46 the queue shared as text. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSleep.class)
public class PlaylistFilesTest {
	/**
	 * A fresh folder for each test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void queueIsSavedListedLoadedExportedDeletedAndImported() throws Exception {
		File sd = new File(tmp.getRoot(), "sdcard");
		Silanoid a = LocalLibraryTest.start(sd).get();
		ListView q = queue(a, "Albums", "Second Wind");
		shadowOf(a).clickMenuItem(R.id.playlistSaveAs);
		edit("Morning");
		// The queue is cleared between saves, so the second playlist holds only the First Light
		// album.
		clear(a);
		queue(a, "Albums", "First Light");
		shadowOf(a).clickMenuItem(R.id.playlistSaveAs);
		// "-" in a name files the playlist in a folder
		edit("Rock-Evening");
		// The playlist is stored under its full name with the dash. The browser instead shows a
		// Rock folder holding Evening.
		assertTrue(new File(a.getFilesDir(), "Rock-Evening.didl").exists());

		// the queue emptied, then loaded back from the saved playlist
		clear(a);
		assertEquals(0, a.getPlaylist().size());
		assertEquals(asList("Morning", "Rock"), open(a, "Playlists"));
		assertEquals(asList("Dawn", "Noon", "Dusk"), open(a, "Playlists", "Rock", "Evening"));
		// Confirming replace2's question loads the opened playlist into the queue in place of its
		// entries.
		a.findViewById(R.id.replace2).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(200);
		a.findViewById(R.id.east_playlist).performClick();
		Host.run(300);
		assertEquals(asList("Dawn", "Noon", "Dusk"), rows(q));

		// exported to the card, deleted, imported again
		ListView l = a.findViewById(R.id.browserlist);
		open(a, "Playlists", "Rock");
		// The first context entry checked here writes the file under UPnPlay/Playlists on the
		// card.
		context(l, 0, 15);
		File exported = new File(sd, "UPnPlay/Playlists/Rock-Evening.didl");
		assertTrue(new String(Files.readAllBytes(exported.toPath()), "UTF-8").contains("Dusk"));
		// This entry deletes the saved file, and the Rock folder then disappears from the list.
		context(l, 0, 2);
		assertFalse(new File(a.getFilesDir(), "Rock-Evening.didl").exists());
		assertEquals(asList("Morning"), open(a, "Playlists"));
		open(a);
		// Applied to the Playlists row, this entry brings the exported file back from the card.
		context(l, rows(l).indexOf("Playlists"), 16);
		assertEquals(asList("Dawn", "Noon", "Dusk"), open(a, "Playlists", "Rock", "Evening"));
	}

	/** Removes all entries of the queue (they are checked) after the question. */
	static void clear(Silanoid a) {
		// The remove button's question is confirmed, and the host runs so the change reaches the
		// queue.
		a.findViewById(R.id.sub1).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(200);
	}

	@Test
	public void ownItemIsAddedPlayedEditedAndQueueShared() throws Exception {
		File sd = new File(tmp.getRoot(), "sdcard");
		Silanoid a = LocalLibraryTest.start(sd).get();
		ListView q = queue(a, "Albums", "Second Wind");

		// a web server on this machine has the stream
		byte[] wav = Files.readAllBytes(new File(sd, "Music/First Light/02 Noon.wav").toPath());
		// Port 0 lets the system choose a free port, read back below. Every request gets the whole
		// WAV with status 200.
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", x -> {
			x.sendResponseHeaders(200, wav.length);
			x.getResponseBody().write(wav);
			x.close();
		});
		web.start();
		String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/noon.wav";
		// The shadow player needs media info for the address, here a duration of 2000 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
		// The finally block stops the server even when an assertion in between fails.
		try {
			shadowOf(a).clickMenuItem(R.id.add_item);
			AlertDialog d = dialog();
			((EditText) d.findViewById(R.id.title)).setText("Web Noon");
			((EditText) d.findViewById(R.id.url)).setText(url);
			((Spinner) d.findViewById(R.id.upnpclass)).setSelection(1);
			((Spinner) d.findViewById(R.id.mime)).setSelection(5);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.run(300);
			assertEquals(asList("Breeze", "Gale", "Web Noon"), rows(q));
			// Tapping the third row plays the new item on the renderer chosen by queue.
			q.performItemClick(null, 2, 0);
			playing(a, "Web Noon");
		} finally {
			web.stop(0);
		}
		a.findViewById(R.id.east_playlist).performClick();
		Host.run(300);
		// This context entry on the third row opens a dialog whose title field renames the item.
		context(q, 2, 8);
		((EditText) dialog().findViewById(R.id.title)).setText("Web Dusk");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(200);
		assertEquals(asList("Breeze", "Gale", "Web Dusk"), rows(q));

		// shared as text, M3U, PLS, XSPF, DIDL-Lite and DIDL_S (without artists)
		String[] shared = {
			"Beta Duo - Breeze\nAlpha Band - Gale\n - Web Dusk\n", "#EXTINF:20,Beta Duo - Breeze\n",
			"[Playlist]", "<title>Breeze</title><creator>Beta Duo</creator>", "<upnp:artist>Beta Duo</upnp:artist>",
			"<dc:title>Web Dusk</dc:title>"
		};
		// type both picks the share format and indexes shared. The last assertion makes index 5
		// the only format that is DIDL-Lite without upnp:artist.
		for (int type = 0; type < shared.length; type++) {
			shadowOf(a).clickMenuItem(R.id.share_playlist);
			pick(type);
			// The started activity wraps the send intent in EXTRA_INTENT.
			Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			String text = send.getStringExtra(Intent.EXTRA_TEXT);
			assertTrue(text, text.contains(shared[type]) && text.contains("Web Dusk"));
			assertEquals(text, type == 5, !text.contains("upnp:artist") && text.contains("<DIDL-Lite"));
		}
	}
}
