/*
 * Robolectric tests of favourites and launcher shortcuts, plus static helpers that other test
 * classes import. start builds the app on a phone with sample media and keeps its
 * ActivityController in c, which deliver and the @After method use, so start must run before
 * deliver. until polls a condition and calls Host.run(50) between checks. edit and context drive
 * the title dialog and long-press menus, shortcut drives LauncherShortcuts, and androidPlayer
 * picks the phone's own renderer.
 */
package cx.hoohol.silanoid;

import static cx.hoohol.silanoid.LocalLibraryTest.open;
import static cx.hoohol.silanoid.LocalLibraryTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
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
import org.robolectric.util.ReflectionHelpers;

import cx.hoohol.silanoid.renderer.AndroidRenderer;
import host.Host;

/** J12 favourites and J61 launcher shortcuts, on the phone's own media. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesShortcutsTest {
	static ActivityController<Silanoid> c;

	@After
	public void stop() {
		if (c != null)
			c.pause().stop().destroy();
		c = null;
	}

	@Test
	public void favouritesAreAddedListedOpenedAndDeleted() throws Exception {
		Silanoid a = start(launcher());
		ListView l = a.findViewById(R.id.browserlist);
		String favs = a.getString(R.string.favourites_server), local = a.getString(R.string.local_server);
		assertTrue(until(() -> open(a).contains(local), 5000));
		assertFalse(rows(l).contains(favs)); // hidden while empty
		open(a, local, "Audio", "Albums");
		// Context item 20 on the album row adds it as a favourite; the title dialog proposes First
		// Light, and Morning is entered instead.
		context(l, rows(l).indexOf("First Light"), 20);
		edit("First Light", "Morning");
		open(a, local, "Audio", "Artists", "Beta Duo");
		// add_favourite on the open artist folder proposes Beta Duo, which is kept because the new
		// text is null.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.add_favourite));
		edit("Beta Duo", null);
		assertEquals(List.of("Beta Duo", "Morning"), open(a, favs));
		assertEquals(List.of("Dawn", "Noon", "Dusk"), open(a, favs, "Morning"));
		open(a, favs);
		// Context item 2 on row 1 deletes Morning, and .favourites.didl is rewritten without it.
		context(l, 1, 2);
		assertEquals(List.of("Beta Duo"), rows(l));
		String file = new String(java.nio.file.Files.readAllBytes(a.getFileStreamPath(".favourites.didl").toPath()));
		assertTrue(file.contains("Beta Duo") && !file.contains("Morning"));
	}

	@Test
	public void shortcutsStartTheSavedPlaylistOrFavourite() throws Exception {
		Silanoid a = start(launcher());
		ListView l = a.findViewById(R.id.browserlist);
		String local = a.getString(R.string.local_server);
		open(a, local, "Audio", "Albums", "Second Wind");
		context(l, 0, 11);
		// Gale plays a minute, long enough to be seen playing
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a.getPlaylist().get(1).getRes().substring(7)),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		a.onOptionsItemSelected(new RoboMenuItem(R.id.playlistSaveAs));
		edit(null, "Evening");
		open(a, local, "Audio", "Albums");
		context(l, rows(l).indexOf("First Light"), 20);
		edit(null, "Morning");
		open(a, local, "Audio", "Albums", "First Light");
		context(l, 0, 11);
		Host.run(300);
		// Two tracks of Second Wind and three of First Light make five.
		assertEquals(5, a.getPlaylist().size());

		androidPlayer(a);
		// Row 1 is the favourite Morning, whose icon is a bitmap 8 pixels wide.
		Intent r = shortcut(1), fav = r.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("Morning", r.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals(8, ((Bitmap) r.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON)).getWidth()); // the album's cover
		r = shortcut(0);
		Intent pls = r.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("Evening", pls.getStringExtra(Silanoid.EXTRA_PLAYLIST));
		assertEquals(a.getPackageName() + ":drawable/no_cover", // Breeze has no cover
				((Intent.ShortcutIconResource) r.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)).resourceName);

		// The favourite's intent opens the album's tracks; the playlist's intent, with
		// start-playing and track 1, leaves the two saved tracks in the queue and plays Gale.
		deliver(fav);
		assertTrue(until(() -> rows(l).equals(List.of("Dawn", "Noon", "Dusk")), 5000));
		deliver(pls.putExtra(Silanoid.EXTRA_START_PLAYING, true).putExtra(Silanoid.EXTRA_TRACK_NR, 1));
		assertTrue(until(() -> a.getPlayer().isPlaying(), 5000));
		assertEquals(2, a.getPlaylist().size());
		assertEquals("Gale", a.getPlayer().getCurrentItem().getTitle());
	}

	/** ACTION_CREATE_SHORTCUT lists the playlists and favourites; picking row pos gives the shortcut. */
	static Intent shortcut(int pos) {
		// The list shows Evening before Morning; a click finishes the activity, and its result
		// carries the shortcut extras, whose inner intent targets Silanoid.
		LauncherShortcuts s = Robolectric.buildActivity(LauncherShortcuts.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(List.of("Evening", "Morning"), List.of(items.getItemAtPosition(0), items.getItemAtPosition(1)));
		items.performItemClick(null, pos, 0);
		assertTrue(s.isFinishing());
		Intent r = shadowOf(s).getResultIntent();
		assertEquals(Silanoid.class.getName(), ((Intent) r.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
		return r;
	}

	/**
	 * The user picks the Android Player as renderer (in the dialog, if other renderers are on loopback); it
	 * is ready once it has made its media players.
	 */
	static void androidPlayer(Silanoid a) {
		// Waits for an AndroidRenderer in the service's list, then up to five times opens the
		// renderer menu and clicks the row whose title matches that renderer at the same index.
		// Rows are tried only while the dialog has as many rows as the list, so index i means the
		// same renderer in both.
		assertTrue(until(() -> a.getService().getRendererList().stream()
				.anyMatch(r -> r.getDevice() instanceof AndroidRenderer), 5000));
		for (int t = 0; t < 5 && a.getPlayer().getRenderer() == null; t++) {
			a.onOptionsItemSelected(new RoboMenuItem(R.id.renderer));
			Host.run(100);
			MediaQueue r = a.getService().getRendererList();
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog(); // none when it is the only one
			ListView l = d == null ? null : d.getListView();
			for (int i = 0; l != null && i < r.size() && l.getCount() == r.size() && a.getPlayer().getRenderer() == null; i++)
				if (r.get(i).getDevice() instanceof AndroidRenderer && r.get(i).getTitle().equals(l.getItemAtPosition(i)))
					l.performItemClick(null, i, 0);
		}
		// It counts as ready once its private field mNextMP is set, read by reflection.
		assertTrue(until(() -> a.getPlayer().getRenderer() instanceof AndroidRenderer
				&& ReflectionHelpers.getField(a.getPlayer().getRenderer(), "mNextMP") != null, 5000));
	}

	/** As Android hands a new intent to the running single-task activity. */
	static void deliver(Intent i) {
		// Relies on c having been set by start.
		c.pause().newIntent(i).resume();
	}

	static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/** Starts the app on a phone with the sample media, as the intent starts it. */
	static Silanoid start(Intent i) {
		Host.prepare();
		// The sample media go under the Robolectric temp directory, in sdcard/sd.
		Host.media(RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard").resolve("sd").toFile());
		// The controller is built before Host.createService and set up only after it.
		c = Robolectric.buildActivity(Silanoid.class, i);
		Host.createService();
		Silanoid a = c.setup().get();
		Host.run(500);
		return a;
	}

	/**
	 * Checks b first, so a condition already true returns at once without a Host.run. Otherwise it
	 * calls Host.run(50) between checks and returns false once wall-clock time passes ms.
	 */
	static boolean until(BooleanSupplier b, long ms) {
		for (long end = System.currentTimeMillis() + ms; !b.getAsBoolean(); Host.run(50))
			if (System.currentTimeMillis() > end)
				return false;
		return true;
	}

	/** The title edit dialog shows old (unless null); enters text (unless null) and presses OK. */
	static void edit(String old, String text) {
		Host.run(100);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText e = d.findViewById(R.id.textEditEdit);
		if (old != null)
			assertEquals(old, e.getText().toString());
		if (text != null)
			e.setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(100);
	}

	/** Long-presses row pos of the list and picks the context menu item with this id. */
	static void context(ListView l, int pos, int id) {
		// setSelection brings pos into view; the child index is pos minus the first visible
		// position, since a ListView has children only for visible rows.
		l.setSelection(pos);
		Host.run(100);
		l.getChildAt(pos - l.getFirstVisiblePosition()).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The context menu dialog's adapter holds MenuItems; the first whose id matches is
		// clicked, and if none matches the test fails naming the id.
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == id) {
				items.performItemClick(null, i, 0);
				Host.run(100);
				return;
			}
		fail("no context item " + id);
	}
}
