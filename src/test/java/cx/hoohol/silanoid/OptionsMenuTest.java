/*
 * Checks the activity's options menu under Robolectric: which items each screen offers, and what
 * picking about, sort, quit, help, web info and the title log does. The helpers act as a user
 * would and read the outcome from shadows. menu lists a screen's item names in order, and pick
 * clicks one item and returns the dialog that follows. context chooses a row's context entry by
 * its title and returns the activity that started. Tests start the app through
 * NavigationTest.start and edit its shared preferences, which show up in the next menu built.
 */
package cx.hoohol.silanoid;

import static cx.hoohol.silanoid.NavigationTest.item;
import static cx.hoohol.silanoid.NavigationTest.prefs;
import static cx.hoohol.silanoid.NavigationTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Host;

/** J4 options menus, J63 help, J55 web info, J56 title log. */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {
	/** Goes to a screen with one button and opens the options menu with a long press on another. */
	static String menu(Silanoid a, int go, int press) {
		// The menu is closed first so that the shadow's options menu read below is the one opened
		// by this long press on the new screen.
		a.closeOptionsMenu();
		a.findViewById(go).performClick();
		a.findViewById(press).performLongClick();
		Menu m = shadowOf(a).getOptionsMenu();
		StringBuilder sb = new StringBuilder();
		// Item ids become resource entry names joined by spaces, with the trailing space trimmed.
		// For example, items about and quit give "about quit", which compares directly with the
		// expected strings.
		for (int i = 0; i < m.size(); i++)
			sb.append(a.getResources().getResourceEntryName(m.getItem(i).getItemId())).append(' ');
		return sb.toString().trim();
	}

	/**
	 * Callers that expect no dialog, such as quit and help, ignore the returned value and check
	 * the activity instead.
	 */
	static AlertDialog pick(Silanoid a, int id) {
		shadowOf(a).clickMenuItem(id);
		Host.run(100);
		return DialogsTest.shown();
	}

	@Test
	public void eachScreenKeepsAndRemovesItems() throws Exception {
		Silanoid a = start(null).get();
		String browser = "serverDownload add_favourite search_devs settings help about quit";
		String player = "renderer sleep search_devs settings help about quit";
		// Each expected list is complete and ordered, so any item added, dropped or moved on a
		// screen fails the test.
		assertEquals(browser, menu(a, R.id.east_browser, R.id.east_player));
		assertEquals(player, menu(a, R.id.east_player, R.id.east_playlist));
		assertEquals("playlistSaveAs add_item sort_playlist share_playlist cache_playlist renderer search_devs "
				+ "settings help about quit", menu(a, R.id.east_playlist, R.id.west_player));
		// With wan and title_log on, edit_wan follows add_favourite on the browser menu and
		// showhist follows sleep on the player menu. The expected strings are derived from the
		// earlier ones with replace.
		prefs().edit().putBoolean("wan", true).putBoolean("title_log", true).commit();
		assertEquals(browser.replace("add_favourite", "add_favourite edit_wan"),
				menu(a, R.id.east_browser, R.id.west_playlist));
		assertEquals(player.replace("sleep", "sleep showhist"), menu(a, R.id.east_player, R.id.west_browser));
	}

	/** The items whose job no other test reaches through the menu: about, sort and quit. */
	@Test
	public void aboutSortAndQuitItems() throws Exception {
		Silanoid a = start(null).get();
		AlertDialog about = pick(a, R.id.about);
		String text = ((TextView) about.findViewById(R.id.about_text)).getText().toString();
		// Only the prefix of the version line is checked; whatever follows "compiled at" may vary.
		assertTrue(text, text.startsWith(a.getString(R.string.about_msg)) && text.contains("\nVersion 1.0 compiled at "));
		about.dismiss();
		assertEquals(a.getString(R.string.sort_along), shadowOf(pick(a, R.id.sort_playlist)).getTitle());
		pick(a, R.id.quit);
		assertTrue(a.isFinishing());
	}

	@Test
	public void helpOpensHtmlViewOnTheHelpPage() throws Exception {
		Silanoid a = start(null).get();
		pick(a, R.id.help);
		// Help starts an HtmlView, which is then built from that same intent to see which page its
		// WebView loads.
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(HtmlView.class.getName(), help.getComponent().getClassName());
		HtmlView h = Robolectric.buildActivity(HtmlView.class, help).setup().get();
		String url = shadowOf((WebView) h.findViewById(R.id.webkit)).getLastLoadedUrl();
		assertEquals(a.getString(R.string.help_file), url);
		// The asset path is the loaded URL with the android asset URL prefix cut off.
		String page = new String(a.getAssets().open(url.substring("file:///android_asset/".length())).readAllBytes());
		assertTrue(page.contains("<h1>Help</h1>"));
	}

	/** Long-presses a row and picks the context menu item of this title: the activity then started. */
	static Intent context(Silanoid a, ListView list, int row, int title) {
		// getChildAt counts shown child views, so row is a position among the rows on screen. If
		// no title matches, nothing is clicked.
		list.showContextMenuForChild(list.getChildAt(row));
		AlertDialog d = DialogsTest.shown();
		ListAdapter items = d.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItem(i)).getTitle().equals(a.getString(title)))
				shadowOf(d).clickOnItem(i);
		Host.run(200);
		return shadowOf(a).getNextStartedActivity();
	}

	static String webInfo(Silanoid a, ListView list, int row) {
		// Fails unless the started activity is a view intent; its data string is the web address.
		Intent view = context(a, list, row, R.string.webinfo);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return view.getDataString();
	}

	@Test
	public void webInfoOfATrackAndAMovie() throws Exception {
		// The track has an artist and the movie has none, and the search_artist preference is a
		// template with one %s.
		Silanoid a = start(NavigationTest.playlist(item("So What", "object.item.audioItem.musicTrack", "Miles Davis", "x"),
				item("Heat", "object.item.videoItem.movie", null, "y")), "search_artist", "http://127.0.0.1/artist/%s").get();
		a.findViewById(R.id.east_playlist).performClick();
		ListView pl = a.findViewById(R.id.playlist);
		pl.performItemClick(null, NavigationTest.row(pl, "Android Player"), 0); // its queue
		Host.run(300);
		// The artist fills the template with its space encoded as "+". The movie, lacking an
		// artist, gets a title search address instead.
		assertEquals("http://127.0.0.1/artist/Miles+Davis", webInfo(a, pl, 0));
		assertEquals("http://www.imdb.com/find?q=Heat", webInfo(a, pl, 1));
	}

	@Test
	public void titleLogKeepsEachPlayedTitleOnce() throws Exception {
		File f = NavigationTest.wav("one.wav", 60000);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "audio/wav");
		// The app is started with a view intent for the file, with the title log on and ICY
		// splitting off.
		Silanoid a = start(view, "title_log", true, "icy_splitting", false).get();
		a.findViewById(R.id.west_playlist).performClick();
		ListView pl = a.findViewById(R.id.playlist);
		pl.performItemClick(null, NavigationTest.row(pl, "Android Player"), 0);
		Host.run(300);
		a.findViewById(R.id.west_player).performClick();
		View pause = a.findViewById(R.id.pause);
		// Each round waits for the pause button to show, then to hide, so the title really starts
		// and stops twice.
		for (int i = 0; i < 2; i++) { // played twice
			a.findViewById(R.id.play).performClick();
			assertTrue(NavigationTest.until(() -> pause.isShown()));
			a.findViewById(R.id.stop).performClick();
			assertTrue(NavigationTest.until(() -> !pause.isShown()));
		}
		pick(a, R.id.showhist);
		// The started activity carries the log file's own intent in EXTRA_INTENT, and its data
		// path is the log file.
		Intent hist = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		File log = new File(hist.getData().getPath());
		// A log line ends in an empty artist field, the file URI and an empty album field.
		String entry = ": " + " - " + Uri.fromFile(f) + " - "; // no artist, no album
		NavigationTest.until(() -> count(log, entry) > 0);
		// The extra run after the first match gives a second entry time to appear before the count
		// must be exactly 1.
		Host.run(300);
		assertEquals(1, count(log, entry));
	}

	static long count(File log, String end) {
		try {
			return Files.readAllLines(log.toPath()).stream().filter(l -> l.endsWith(end)).count();
		} catch (IOException e) {
			// An unreadable or missing log counts as 0, so the wait above keeps polling until the
			// file is written.
			return 0;
		}
	}
}
