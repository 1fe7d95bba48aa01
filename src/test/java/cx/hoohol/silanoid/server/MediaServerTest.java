/*
 * Robolectric tests that run the Silanoid activity against MediaServerStandIn UPnP servers on
 * loopback. They cover finding servers by search, dropping them when they stop and replaying them
 * from the device cache, then browsing with paging, history, search dialogs, local playback and
 * the cover menu, then the context items on server and container rows and a webms server with
 * rating. Static helpers act as the user: start() launches the app, until() polls a condition
 * while Host.run pumps, and open, dialog, enter, ok, context and coverMenu tap rows and answer
 * dialogs. The static seen field makes each dialog() call wait for a newer dialog, and
 * WanServerTest reuses these helpers.
 */
package cx.hoohol.silanoid.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.silanoid.UniversalPreference;
import cx.hoohol.util.SdcardCache;
import host.Host;
import upnp.MediaServerStandIn;

/** J17, J18, J20, J26: UPnP media servers on loopback, found, browsed, searched, played from and rated. */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {
	@Test
	public void foundBySearchGoneOnByebyeReplayedFromCache() throws Exception {
		File dir = library();
		MediaServerStandIn early = new MediaServerStandIn(dir, "Early Shelf");
		early.quiet = true; // its announcements are lost: only a search finds it
		early.start();
		ActivityController<Silanoid> c = start();
		ListView list = c.get().findViewById(R.id.browserlist);
		assertTrue("found by the search at start", until(() -> row(list, early) >= 0));

		MediaServerStandIn late = new MediaServerStandIn(dir, "Late Shelf");
		late.quiet = true;
		late.start();
		c.get().onOptionsItemSelected(new RoboMenuItem(R.id.search_devs));
		assertTrue("found by search_devs", until(() -> row(list, late) >= 0));
		late.stop();
		assertTrue("gone after byebye", until(() -> row(list, late) < 0));

		// The port is read from the location before the server stops, so the replacement can
		// listen at the same address.
		int port = new URL(early.location()).getPort();
		early.stop();
		// The activity and the host service are both torn down, so the next start() begins with a
		// fresh service that only has the device cache to go on.
		c.pause().stop().destroy();
		Host.service.destroy();
		// next start: its multicast is broken, but it still answers at the location the cache holds
		MediaServerStandIn again = new MediaServerStandIn(dir, "Early Shelf");
		// row() matches on UDN, so the replacement must carry the old UDN to count as the same
		// device.
		again.udn = early.udn;
		// Started with the same flag that WanServerTest uses for servers that no SSDP reaches.
		again.start(port, false);
		ListView list2 = start().get().findViewById(R.id.browserlist);
		try {
			assertTrue("replayed from the device cache", until(() -> row(list2, again) >= 0));
		} finally {
			again.stop();
		}
	}

	@Test
	public void browsePageHistorySearchPlayAndCoverMenu() throws Exception {
		// A browse window of 2 makes the three-track album page: it comes back as two tracks
		// framed by two "more" rows, and tapping row 3 loads the next page, which holds only
		// "Dusk".
		prefs().putString("bwindow", "2").commit();
		MediaServerStandIn ms = new MediaServerStandIn(library(), "Test Shelf").start();
		try {
			Silanoid a = start().get();
			ListView list = a.findViewById(R.id.browserlist);
			assertTrue(until(() -> row(list, ms) >= 0));
			// The server root lists both artists and then a search entry.
			assertEquals(Arrays.asList("Alpha Band", "Beta Duo", a.getString(R.string.search)), open(list, row(list, ms)));
			open(list, a.getString(R.string.search)); // the search entries; "Search anything" asks for its term too
			// The row's index is looked up by its localized title, and the tap opens a dialog that
			// enter() fills with the term.
			list.performItemClick(null, rows(list).indexOf(a.getString(R.string.anything_s)), 0);
			enter("dawn");
			assertTrue(until(() -> rows(list).equals(Arrays.asList("Dawn"))));
			// Going back two levels leaves the search results and the search entries, returning to
			// the server root.
			a.getBrowser().cd(-2);
			assertTrue(until(() -> rows(list).contains("Alpha Band")));
			open(list, "Alpha Band");
			String more = a.getString(R.string.more) + " [Noo...]";
			assertEquals(Arrays.asList(more, "Dawn", "Noon", more), open(list, "First Light"));
			list.performItemClick(null, 3, 0);
			assertTrue(until(() -> rows(list).equals(Arrays.asList("Dusk"))));
			Spinner history = a.findViewById(R.id.browser_spinner);
			// The history spinner keeps visited levels, and position 2 holds the artist, so
			// selecting it shows that artist's two albums.
			assertEquals("Alpha Band", history.getItemAtPosition(2).toString());
			history.setSelection(2);
			assertTrue(until(() -> rows(list).equals(Arrays.asList("First Light", "Second Wind"))));

			// The toolbar search button asks for the term straight away, with no search-entry list
			// first.
			a.findViewById(R.id.search).performClick();
			enter("dawn");
			assertTrue(until(() -> rows(list).equals(Arrays.asList("Dawn"))));
			MediaObject dawn = (MediaObject) list.getAdapter().getItem(0);
			// Robolectric's player shadow is given 40000 ms of media info for this track's URL, so
			// preparing that data source can succeed.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dawn.getRes()), new ShadowMediaPlayer.MediaInfo(40000, 0));
			list.performItemClick(null, 0, 0);
			assertTrue("plays on Android Player", until(() -> a.getPlayer().isPlaying()));
			assertTrue(a.getPlayer().getCurrentItem().getRes().startsWith("http://127.0.0.1:" + ms.port() + "/media/"));

			// The cover menu acts on the playing track: browse album shows its album and browse
			// artist shows its artist.
			coverMenu(a, R.string.browse_album);
			assertTrue(until(() -> rows(list).equals(Arrays.asList("First Light"))));
			coverMenu(a, R.string.browse_artist);
			assertTrue(until(() -> rows(list).equals(Arrays.asList("Alpha Band"))));
		} finally {
			ms.stop();
		}
	}

	@Test
	public void serverAndContainerContextItems() throws Exception {
		// The cache is switched on so the album browse is stored, and a random length of 2 sets
		// how many tracks the random-selection item picks.
		prefs().putBoolean("upnp_cache", true).putString("randlength", "2").commit();
		MediaServerStandIn ms = new MediaServerStandIn(library(), "Test Shelf").start();
		try {
			Silanoid a = start().get();
			ListView list = a.findViewById(R.id.browserlist);
			assertTrue(until(() -> row(list, ms) >= 0));
			open(list, row(list, ms));
			open(list, "Alpha Band");
			open(list, "First Light");
			// The cache key joins the server UDN, the browse path and the paging parameters of
			// that browse.
			String cached = ms.udn + ":Alpha Band/First Light?s=0&r=400";
			assertNotNull(SdcardCache.get(cached));
			// Three levels up, from the album back to the server list.
			a.getBrowser().cd(-3);
			assertTrue(until(() -> row(list, ms) >= 0));
			int server = row(list, ms);

			// Context items are matched by raw menu id, and context() returns false when the id is
			// not offered, so each assertTrue checks the item exists as well as runs it.
			assertTrue(context(list, server, 6)); // presentation
			assertEquals("http://127.0.0.1:" + ms.port() + "/", shadowOf(a).getNextStartedActivity().getDataString());
			assertTrue(context(list, server, 23)); // clear cache
			assertNull(SdcardCache.get(cached));
			// The rename item starts a preference activity, which is built from the intent the app
			// started, and its change listener is called directly.
			assertTrue(context(list, server, 37)); // per-server prefs: rename
			ActivityController<UniversalPreference> prefs = Robolectric.buildActivity(UniversalPreference.class,
					shadowOf(a).getNextStartedActivity()).setup();
			EditTextPreference rename = (EditTextPreference) prefs.get().findPreference("udn_device_rename");
			assertTrue(rename.getOnPreferenceChangeListener().onPreferenceChange(rename, "Renamed Shelf"));
			prefs.pause().stop().destroy();
			// The server must first vanish, then reappear under the new name once it is back.
			ms.stop(); // it comes back under the new name
			assertTrue(until(() -> row(list, ms) < 0));
			ms.start();
			assertTrue(until(() -> row(list, ms) >= 0 && rows(list).get(row(list, ms)).equals("Renamed Shelf")));

			open(list, row(list, ms));
			open(list, "Alpha Band");
			int album = rows(list).indexOf("First Light");
			assertTrue(context(list, album, 39)); // random selection of randlength
			// Any 2 of the album's three tracks may be picked, so only the count and membership
			// are checked.
			assertTrue(until(() -> rows(list).size() == 2 && Arrays.asList("Dawn", "Noon", "Dusk").containsAll(rows(list))));
			a.getBrowser().cd(-1);
			assertTrue(until(() -> rows(list).contains("First Light")));
			assertTrue(context(list, album, 9)); // refresh
			assertTrue(until(() -> rows(list).equals(Arrays.asList("Dawn", "Noon", "Dusk"))));
			a.getBrowser().cd(-1);
			assertTrue(until(() -> rows(list).contains("First Light")));
			// Adding a favourite asks for a name, and the favourites server, two levels up in the
			// server list, then lists that name.
			assertTrue(context(list, album, 20)); // favourite
			enter("Morning");
			a.getBrowser().cd(-2);
			assertTrue(until(() -> rows(list).contains(a.getString(R.string.favourites_server))));
			assertEquals(Arrays.asList("Morning"), open(list, a.getString(R.string.favourites_server)));
		} finally {
			ms.stop();
		}
	}

	@Test
	public void webmsServerRatedSearchedAndBrowsedByAlbumAndArtist() throws Exception {
		MediaServerStandIn ms = MediaServerStandIn.webms(library(), "Webms Shelf").start();
		try {
			Silanoid a = start().get();
			ListView list = a.findViewById(R.id.browserlist);
			assertTrue(until(() -> row(list, ms) >= 0));
			assertEquals(Arrays.asList("Alpha Band", "Beta Duo"), open(list, row(list, ms)));
			a.findViewById(R.id.search).performClick();
			enter("light");
			assertTrue(until(() -> rows(list).equals(Arrays.asList("Dawn", "Dusk", "Noon"))));
			MediaObject dawn = (MediaObject) list.getAdapter().getItem(0);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dawn.getRes()), new ShadowMediaPlayer.MediaInfo(40000, 0));
			list.performItemClick(null, 0, 0);
			assertTrue(until(() -> a.getPlayer().isPlaying()));

			a.findViewById(R.id.rating).performClick();
			AlertDialog rating = dialog();
			rating.getListView().performItemClick(null, 8, 0); // x x x . .
			assertTrue(until(() -> "3".equals(ms.edits.getOrDefault(dawn.getId(), java.util.Map.of()).get("upnp:rating"))));

			coverMenu(a, R.string.browse_album);
			assertTrue(until(() -> rows(list).equals(Arrays.asList("Dawn", "Noon", "Dusk"))));
			coverMenu(a, R.string.browse_artist);
			// Browsing by artist yields four rows, one more than the album, including a track that
			// appears in no other listing here.
			assertTrue(until(() -> rows(list).size() == 4 && rows(list).contains("Gale")));
		} finally {
			ms.stop();
		}
	}

	// the host's part and the user's hands

	static android.content.SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	static File library() throws Exception {
		// A "library" folder is created in Robolectric's temp directory, and
		// MediaServerStandIn.write fills it.
		return MediaServerStandIn.write(RuntimeEnvironment.getTempDirectory().create("library").toFile());
	}

	/** Starts the app as a launcher does, on the browser screen; asks no questions before replacing the queue. */
	static ActivityController<Silanoid> start() {
		// This preference is committed before the activity is built, so the activity reads it from
		// the start.
		prefs().putBoolean("playlist_delete", false).commit();
		// The host is prepared first, the service is created between building and setup, and only
		// then does setup run the activity's lifecycle.
		Host.prepare();
		ActivityController<Silanoid> c = Robolectric.buildActivity(Silanoid.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		Host.createService();
		Silanoid a = c.setup().get();
		// the user picks this phone's own player (other test runs' players on loopback are renderers too)
		a.getService().setRenderer(a.getAndrRenderer(), false, true);
		// Switches to the browser screen, which every test then works on.
		a.findViewById(R.id.east_browser).performClick();
		return c;
	}

	static boolean until(BooleanSupplier ok) {
		// Checks the condition before each 50 ms pump of Host.run and gives up after 20 seconds of
		// wall-clock time, returning false so the caller's assertTrue fails.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Host.run(50))
			if (ok.getAsBoolean())
				return true;
		return false;
	}

	static List<String> rows(ListView list) {
		List<String> r = new ArrayList<>();
		// Every adapter item is cast to MediaObject and only its title is kept.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			r.add(((MediaObject) list.getAdapter().getItem(i)).getTitle());
		return r;
	}

	/** The row of the stand-in's server, or -1. */
	static int row(ListView list, MediaServerStandIn ms) {
		// Matching on UDN rather than title keeps finding the server after it is renamed.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (ms.udn.equals(((MediaObject) list.getAdapter().getItem(i)).getUDN()))
				return i;
		return -1;
	}

	/** Taps the first row with this title and waits for the list to change. */
	static List<String> open(ListView list, String title) {
		// The failure message lists the current rows.
		assertTrue(title + " in " + rows(list), rows(list).contains(title));
		return open(list, rows(list).indexOf(title));
	}

	static List<String> open(ListView list, int row) {
		// The rows are snapshotted before the tap, and the method waits until they differ, so a
		// tap that leaves the list unchanged fails after the timeout.
		List<String> r = rows(list);
		list.performItemClick(null, row, 0);
		assertTrue(until(() -> !rows(list).equals(r)));
		return rows(list);
	}

	/**
	 * The last dialog handed out by dialog(); static, so it carries over between calls.
	 */
	static Dialog seen;

	/** The next dialog that comes on the screen. */
	static AlertDialog dialog() {
		// The latest dialog only counts if it is showing and is not the one returned last time.
		assertTrue(until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != seen
				&& ShadowDialog.getLatestDialog().isShowing()));
		return (AlertDialog) (seen = ShadowDialog.getLatestDialog());
	}

	/** Types text into the edit dialog that comes and presses OK. */
	static void enter(String text) {
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.textEditEdit)).setText(text);
		ok(d);
	}

	/** Presses OK and waits for the dialog to go. */
	static void ok(AlertDialog d) {
		// The positive button stands for OK, and the method waits for the dialog to close so later
		// steps see the result.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(until(() -> !d.isShowing()));
	}

	/** Long-presses the row and picks the context item with this id; false when it is not offered. */
	static boolean context(ListView list, int row, int id) {
		// Scrolling to the row and pumping 100 ms gives it a child view, found at its position
		// minus the first visible one.
		list.setSelection(row);
		Host.run(100);
		list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
		// The long press opens a dialog whose list items are MenuItems, matched by item id.
		ListView items = dialog().getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItemAtPosition(i)).getItemId() == id) {
				items.performItemClick(null, i, 0);
				return true;
			}
		// When the id is missing, the menu is dismissed so it does not stay over the screen.
		ShadowDialog.getLatestDialog().dismiss();
		return false;
	}

	/** Holds a finger on the cover of the player screen and picks the item with this title. */
	static void coverMenu(Silanoid a, int title) {
		View cover = a.findViewById(R.id.album_art);
		// Both events share the down time, and 1000 ms are pumped between them so the touch counts
		// as a long press.
		long t = android.os.SystemClock.uptimeMillis();
		cover.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Host.run(1000);
		cover.dispatchTouchEvent(MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		ListView items = dialog().getListView();
		// The items are matched by their visible title.
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItemAtPosition(i).equals(a.getString(title)))
				items.performItemClick(null, i, 0);
		// The menu must be gone afterwards, which also fails when no item carried the title.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
