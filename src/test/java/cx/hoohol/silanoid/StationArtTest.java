/*
 * Builds a DIDL-Lite playlist of three radio stations and one music track. It plays each station
 * row on the Android player and checks the cover URL the player reports. It then plays the track
 * and checks which Last.fm broadcast intents the app sends. The static helpers are meant for
 * reuse: station wraps an ICY stream from RadioDirectoryTest in a DIDL item, and cover opens the
 * playlist, clicks a row and waits through RadioPlayTest.hears for the given ICY title. The
 * web-art and scrobbling preferences are committed before the activity starts.
 */
package cx.hoohol.silanoid;

import static cx.hoohol.silanoid.NotificationKeysTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import radio.LastFmWs;
import radio.StationPages;

/** J51 station covers (SwissGroove, LoungeRadio, else Last.fm by the ICY title); J52 Last.fm broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class StationArtTest {
	@After
	public void stop() {
		// The streams and the activity come from RadioDirectoryTest helpers, so its teardown is
		// run here as well.
		new RadioDirectoryTest().stop();
	}

	static String station(String name, String title) throws Exception {
		// The item's class is audioBroadcast and its res is the URL that RadioDirectoryTest.icy
		// returns for name, 128 and title. Name serves as both id and dc:title, so names must be
		// unique and need no XML escaping.
		return "<item id=\"" + name + "\" parentID=\"0\"><dc:title>" + name + "</dc:title>"
				+ "<upnp:class>object.item.audioItem.audioBroadcast</upnp:class><res protocolInfo=\"http-get:*:audio/mpeg:*\">"
				+ RadioDirectoryTest.icy(name, 128, title) + "</res></item>";
	}

	/** Plays playlist row n; returns the cover of what the player shows. */
	static String cover(Silanoid a, int n, String title) throws Exception {
		a.findViewById(R.id.east_playlist).performClick();
		ListView l = a.findViewById(R.id.playlist);
		// The row view is built fresh from the adapter, so the click works whether or not the row
		// is laid out; position and id are both n.
		l.performItemClick(l.getAdapter().getView(n, null, l), n, n);
		// n also indexes RadioDirectoryTest.streams, so playlist rows and streams must share one
		// order. The stations are the first three DIDL items, at rows 0 to 2.
		return RadioPlayTest.hears(a, "http://127.0.0.1:" + RadioDirectoryTest.streams.get(n).port() + "/stream", title).getAlbumArt();
	}

	@Test
	public void stationCoversAndLastFmBroadcasts() throws Exception {
		// The two suppliers give titles equal to the ICY titles of the SwissGroove and LoungeRadio
		// stations below.
		StationPages.serve(() -> "Soulful Beats - Midnight", () -> "Nightmares on Wax - Les Nuits");
		// Only the third station's title, "Daft Punk - Get Lucky", matches this list among the
		// stations, so its cover is expected from the Last.fm address.
		LastFmWs.serve(Arrays.asList("Air - Sexy Boy", "Daft Punk - Get Lucky"));
		// Both preferences are committed before launch, so the activity has them from its first
		// start.
		NotificationKeysTest.prefs().edit().putBoolean("webaart", true).putBoolean("scrobbling", true).commit();
		String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
				+ "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
				+ station("SwissGroove", "Soulful Beats - Midnight") + station("LOUNGE-RADIO.COM", "Nightmares on Wax - Les Nuits")
				+ station("Hits Radio", "Daft Punk - Get Lucky") + NotificationKeysTest.track("One", "Ann") + "</DIDL-Lite>";
		Silanoid a = RadioDirectoryTest.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.putExtra(Silanoid.EXTRA_PLAYLIST_XML, didl));
		RadioPlayTest.pickAndroidPlayer(a);

		// Spaces become '+' and a fixed 500x500 size is asked for; the LoungeRadio URL below uses
		// %20 and the lower-case host instead.
		assertEquals("http://www.swissgroove.ch/php/cover.php?t=Soulful+Beats+-+Midnight&h=500&w=500",
				cover(a, 0, "Soulful Beats - Midnight"));
		assertEquals("http://www.lounge-radio.com/code/pushed_files/covers/Nightmares%20on%20Wax%20-%20Les%20Nuits.jpg",
				cover(a, 1, "Nightmares on Wax - Les Nuits"));
		assertEquals("http://ws.audioscrobbler.com/serve/extralarge/Daft+Punk+-+Get+Lucky.png",
				cover(a, 2, "Daft Punk - Get Lucky"));

		// a music track is scrobbled; love, ban and turning scrobbling off are told to the Last.fm app
		a.findViewById(R.id.east_playlist).performClick();
		ListView l = a.findViewById(R.id.playlist);
		// Row 3 is the music track appended after the three stations.
		l.performItemClick(l.getAdapter().getView(3, null, l), 3, 3);
		waitFor("playing One", () -> NotificationKeysTest.playing(a, 3));
		a.findViewById(R.id.love).performClick();
		a.findViewById(R.id.ban).performClick();
		a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.settings));
		NotificationKeysTest.prefs().edit().putBoolean("scrobbling", false).commit();
		// The settings activity is answered with RESULT_OK after scrobbling was turned off, which
		// is expected to yield the final playbackcomplete broadcast.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), android.app.Activity.RESULT_OK, null);
		List<String> sent = new ArrayList<>();
		// Only fm.last.android actions are collected, in send order. Track extras are appended as
		// "artist - track" so each entry compares as one string.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (i.getAction().startsWith("fm.last.android."))
				sent.add(i.getAction() + (i.hasExtra("track") ? " " + i.getStringExtra("artist") + " - " + i.getStringExtra("track") : ""));
		assertEquals(Arrays.asList("fm.last.android.metachanged Ann - One", "fm.last.android.LOVE", "fm.last.android.BAN",
				"fm.last.android.playbackcomplete"), sent);
	}
}
