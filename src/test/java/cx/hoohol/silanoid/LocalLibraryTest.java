/*
 * Drives the browser through the phone's media as LocalMediaServer presents it: audio by tag,
 * random selections, searches, images, video, storage folders and the playlist files on them,
 * using sample files under a temporary sdcard folder. Its static helpers are shared with other
 * tests. start launches the app on that storage, open walks from the browser's top level by row
 * titles, rows reads the titles shown, and type, edit, pick and context drive the dialogs. The
 * helpers poll with Host.run in short steps, up to a fixed number of rounds, until the list shows
 * a title or changes.
 */
package cx.hoohol.silanoid;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import host.Host;
import host.RealTimeSleep;
import host.SampleMedia;

/** J10 and J47: browsing the phone's media with LocalMediaServer, and playlist files on its storage. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSleep.class)
public class LocalLibraryTest {
	static final String LOCAL = "Local media";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void browsesAudioByTagsAndSearches() throws Exception {
		// randlength "1" makes a random selection hold one track, which is why the Jazz selection
		// below must be exactly Breeze or Gale.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("randlength", "1").commit();
		Silanoid a = start(new File(tmp.getRoot(), "sdcard")).get();
		assertEquals(asList("Dawn", "Noon", "Dusk"), open(a, LOCAL, "Audio", "Albums", "First Light"));
		assertEquals(asList("All tracks", "First Light", "Second Wind"), open(a, LOCAL, "Audio", "Artists", "Alpha Band"));
		// an album of the artist shows only the artist's tracks
		assertEquals(asList("Gale"), open(a, LOCAL, "Audio", "Artists", "Alpha Band", "Second Wind"));
		assertEquals(asList("Second Wind"), open(a, LOCAL, "Audio", "Album artists", "Beta Duo"));
		assertEquals(asList("Dawn", "Noon", "Dusk"), open(a, LOCAL, "Audio", "Composers", "Ann Writer", "All tracks"));
		// Inside a genre, the two fixed entries come before the genre's artists.
		assertEquals(asList("All tracks", "Random selection", "Alpha Band", "Beta Duo"), open(a, LOCAL, "Audio", "Genres", "Jazz"));
		assertEquals(asList("Breeze", "Gale"), open(a, LOCAL, "Audio", "Genres", "Jazz", "All tracks"));
		List<String> random = open(a, LOCAL, "Audio", "Genres", "Jazz", "Random selection");
		assertTrue(random.toString(), random.equals(asList("Breeze")) || random.equals(asList("Gale")));
		assertEquals(asList("Breeze", "Dawn", "Dusk", "Gale", "Noon"), open(a, LOCAL, "Audio", "All tracks"));
		assertEquals(asList("Breeze", "Noon"), open(a, LOCAL, "Audio", "Playlists", "Road Mix"));
		assertEquals(asList("Second Wind"), open(a, LOCAL, "Audio", "Albums A-Z", "S"));

		// Opening a search row shows an edit dialog, and type fills it in and confirms it.
		open(a, LOCAL, "Audio", "Search titles");
		assertEquals(asList("Dawn"), type(a, "da"));
		open(a, LOCAL, "Audio", "Search artists");
		assertEquals(asList("Beta Duo"), type(a, "beta"));
	}

	@Test
	public void browsesPicturesVideoAndStorageWithItsPlaylistFiles() throws Exception {
		File sd = new File(tmp.getRoot(), "sdcard");
		File[] t = SampleMedia.write(sd);
		// The playlist rows come from the titles written into each file: t[3] and t[4] as Breeze
		// and Gale in .pls, t[0] as Dawn in .xspf, and t[2] and t[1] as Dusk and Noon in DIDL.
		write(new File(sd, "Playlists/Jazz.pls"), "[playlist]\nFile1=" + t[3] + "\nTitle1=Breeze\nLength1=20\nFile2="
				+ t[4] + "\nTitle2=Gale\nLength2=2\nNumberOfEntries=2\nVersion=2\n");
		write(new File(sd, "Playlists/Morning.xspf"), "<?xml version=\"1.0\"?><playlist version=\"1\" "
				+ "xmlns=\"http://xspf.org/ns/0/\"><trackList><track><location>file://" + t[0]
				+ "</location><title>Dawn</title><duration>90000</duration></track></trackList></playlist>");
		write(new File(sd, "Playlists/Mix.didl"), "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
				+ "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
				+ item("d", "Dusk", t[2]) + item("n", "Noon", t[1]) + "</DIDL-Lite>");
		Silanoid a = start(sd).get();

		assertEquals(asList("Camera", "Holiday"), open(a, LOCAL, "Images", "Album covers"));
		assertEquals(asList("beach", "hill"), open(a, LOCAL, "Images", "Album covers", "Holiday"));
		assertEquals(asList("beach", "cat", "cover", "hill"), open(a, LOCAL, "Images", "All images"));
		assertEquals(asList("clip"), open(a, LOCAL, "Video"));
		// played, the video goes to the phone's only video viewer, with its type
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.Play");
		IntentFilter video = new IntentFilter(Intent.ACTION_VIEW);
		video.addCategory(Intent.CATEGORY_DEFAULT);
		video.addDataType("video/*");
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(viewer, video);
		Uri clip = Uri.fromFile(new File(sd, "Movies/clip.mp4"));
		a.pickViewer("video/mp4", clip, a.getBrowser().get(0));
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(viewer, view.getComponent());
		assertEquals(clip + " video/mp4", view.getData() + " " + view.getType());
		assertTrue(open(a, LOCAL, "External storage").containsAll(asList("DCIM", "Movies", "Music", "Pictures")));
		assertEquals(asList("Jazz.pls", "Mix.didl", "Morning.xspf", "Road Mix.m3u"), open(a, LOCAL, "External storage", "Playlists"));
		assertEquals(asList("Breeze", "Gale"), open(a, LOCAL, "External storage", "Playlists", "Jazz.pls"));
		assertEquals(asList("Dusk", "Noon"), open(a, LOCAL, "External storage", "Playlists", "Mix.didl"));
		assertEquals(asList("Dawn"), open(a, LOCAL, "External storage", "Playlists", "Morning.xspf"));
		assertEquals(asList("Breeze", "Noon"), open(a, LOCAL, "External storage", "Playlists", "Road Mix.m3u"));
		// Root lists the file system from the top, so the first path element of the temporary
		// folder must appear.
		assertTrue(open(a, LOCAL, "Root").contains(tmp.getRoot().toPath().getName(0).toString()));
	}

	static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	static String item(String id, String title, File f) {
		return "<item id=\"" + id + "\"><dc:title>" + title + "</dc:title><upnp:class>object.item.audioItem.musicTrack"
				+ "</upnp:class><res protocolInfo=\"http-get:*:audio/x-wav:*\">file://" + f + "</res></item>";
	}

	/** Starts the app as the launcher does, with the phone's storage on sdcard. */
	static ActivityController<Silanoid> start(File sdcard) {
		// The order matters: the storage is set up and the service created before setup starts the
		// activity.
		Host.prepare();
		Host.media(sdcard);
		ActivityController<Silanoid> c = Robolectric.buildActivity(Silanoid.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		Host.createService();
		c.setup();
		Host.run(1000);
		return c;
	}

	/** Shows the browser's top level, then opens the rows with these titles one after another. */
	static List<String> open(Silanoid a, String... titles) {
		// Switches to the browser page if it is hidden, then goes back through the history to the
		// top level.
		if (!a.findViewById(R.id.browserlist).isShown())
			a.findViewById(R.id.east_browser).performClick();
		if (a.getBrowser().getHistorySize() > 1)
			a.getBrowser().cd(1 - a.getBrowser().getHistorySize());
		ListView l = a.findViewById(R.id.browserlist);
		Host.run(100);
		// Compared with an empty list, this waits until the top level has rows at all.
		changed(l, new ArrayList<>());
		for (String t : titles) {
			// Waits up to 100 rounds of 50 ms for the title to show before failing with the rows
			// that are listed.
			for (int n = 0; n < 100 && !rows(l).contains(t); n++)
				Host.run(50);
			List<String> r = rows(l);
			if (!r.contains(t))
				throw new AssertionError(t + " not in " + r);
			l.performItemClick(null, r.indexOf(t), 0);
			// Waits until the rows differ from those before the click, so the next title is looked
			// for in the new folder; if they never change, it gives up after 100 rounds without
			// failing.
			changed(l, r);
		}
		return rows(l);
	}

	static void changed(ListView l, List<String> r) {
		for (int n = 0; n < 100 && rows(l).equals(r); n++)
			Host.run(50);
	}

	/**
	 * Builds each row's view through the adapter, so rows off screen are read too; a row without a
	 * title view counts as "".
	 */
	static List<String> rows(ListView l) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			TextView t = l.getAdapter().getView(i, null, l).findViewById(R.id.pl_title);
			r.add(t == null ? "" : t.getText().toString());
		}
		return r;
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types text into the edit dialog that is shown and confirms it; returns the browser's rows after. */
	static List<String> type(Silanoid a, String text) {
		ListView l = a.findViewById(R.id.browserlist);
		List<String> r = rows(l);
		edit(text);
		changed(l, r);
		return rows(l);
	}

	static void edit(String text) {
		((EditText) dialog().findViewById(R.id.textEditEdit)).setText(text);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(200);
	}

	/** Picks the row of the list dialog that is shown. */
	static void pick(int row) {
		dialog().getListView().performItemClick(null, row, 0);
		Host.run(200);
	}

	/** Long-presses row pos of the list and picks the context menu item with this id. */
	static void context(ListView l, int pos, int id) {
		// Scrolls the row into view first, because getChildAt counts from the first visible row;
		// for example pos 12 with row 10 first on screen is child 2.
		l.setSelection(pos);
		Host.run(100);
		l.getChildAt(pos - l.getFirstVisiblePosition()).performLongClick();
		ListView items = dialog().getListView();
		// The menu items are found by id, not by position, and the method fails if no item has
		// that id.
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == id) {
				items.performItemClick(null, i, 0);
				Host.run(200);
				return;
			}
		throw new AssertionError("no context item " + id);
	}
}
