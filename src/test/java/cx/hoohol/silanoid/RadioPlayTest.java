package cx.hoohol.silanoid;

import static cx.hoohol.silanoid.NotificationKeysTest.waitFor;
import static cx.hoohol.silanoid.RadioDirectoryTest.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import cx.hoohol.silanoid.playlist.DidlPlaylist;
import cx.hoohol.silanoid.server.IceCastServer;
import cx.hoohol.silanoid.server.IcySplitterServer;
import host.Host;
import radio.Station;

/** J14 playing a directory's station on the Android Player through the ICY relay (J50); J15 DefaultRadioServer. */
@RunWith(RobolectricTestRunner.class)
public class RadioPlayTest {
	@After
	public void stop() {
		new RadioDirectoryTest().stop();
	}

	static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static String relay(Object mp) {
		return ((IcySplitterServer) field(mp, "mIcySplitter")).getUrl();
	}

	/**
	 * Picks the Android Player; the phone's media player is told about the relays its two players use
	 * (live streams: they play on for an hour).
	 */
	static void pickAndroidPlayer(Silanoid a) {
		a.onOptionsItemSelected(new RoboMenuItem(R.id.renderer));
		waitFor("renderer chosen", () -> SilService.service.getRenderer() != null
				&& field(SilService.service.getRenderer(), "mNextMP") != null);
		for (String mp : new String[] { "mCurrentMP", "mNextMP" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(relay(field(SilService.service.getRenderer(), mp))),
					new ShadowMediaPlayer.MediaInfo(3600000, 0));
	}

	/**
	 * The Android Player plays stream through its relay; the phone's player reads the relay while it plays,
	 * and the station's ICY title shows in the player and the notification. Then playback is stopped.
	 * Returns what the player showed.
	 */
	static MediaObject hears(Silanoid a, String stream, String title) throws Exception {
		waitFor("playing " + stream, () -> a.findViewById(R.id.pause).isShown()
				&& SilService.service.getPlayer().getCurrentItem() != null
				&& stream.equals(SilService.service.getPlayer().getCurrentItem().getRes()));
		Object mp = field(SilService.service.getRenderer(), "mCurrentMP");
		assertEquals(DataSource.toDataSource(relay(mp)), shadowOf((android.media.MediaPlayer) mp).getDataSource());
		// the phone's player reads the relay while it plays and hangs up when stopped
		InputStream in = new URL(relay(mp)).openStream();
		Thread player = new Thread(() -> {
			try {
				in.transferTo(OutputStream.nullOutputStream());
			} catch (Exception e) {
			}
		});
		player.setDaemon(true);
		player.start();
		waitFor("title " + title, () -> title.equals(((TextView) a.findViewById(R.id.title)).getText().toString()));
		NotificationKeysTest.notification(a, title);
		MediaObject shown = SilService.service.getPlayer().getGuiItem();
		a.findViewById(R.id.stop).performClick();
		waitFor("stopped", () -> !a.findViewById(R.id.pause).isShown());
		in.close();
		return shown;
	}

	@Test
	public void aStationFromEachDirectoryPlaysItsBestStream() throws Exception {
		List<Station> st = RadioDirectoryTest.stations();
		RadioDirectoryTest.serveDirectories(st);
		Silanoid a = RadioDirectoryTest.start(RadioDirectoryTest.DIRECTORIES);
		pickAndroidPlayer(a);
		String jazzOne = st.get(0).streams.get(2); // the 128 kbit/s one
		String[][] plays = { // path to the station, its stream, its title
				{ "Icecast Radio", "Jazz", "Jazz One", jazzOne, "Miles Davis - So What" }, // M3U
				{ "laut.fm", "Genres", "Rock", "Rock Two", st.get(1).streams.get(0), "Noir Desir - Le Vent" },
				{ "Radionomy Radio Stations", "Jazz", "Jazz", "Jazz Three", st.get(2).streams.get(0), "Chet Baker - Alone" },
				{ "Radio Roku stations", "Countries", "Germany", "Jazz One", jazzOne, "Miles Davis - So What" }, // ASX
				{ "TuneIn Radio", "By genre", "Jazz", "4 Jazz", st.get(3).streams.get(0), "Paolo Conte - Via con me" }, // PLS
				{ "vTuner", "Location", "Germany", "Jazz One", jazzOne, "Miles Davis - So What" }, // M3U
		};
		for (String[] p : plays) {
			a.findViewById(R.id.east_browser).performClick();
			RadioDirectoryTest.root(a);
			open(a, Arrays.copyOf(p, p.length - 2));
			hears(a, p[p.length - 2], p[p.length - 1]);
		}
	}

	@Test
	public void defaultRadioServerPlaysAViewedAndASavedStation() throws Exception {
		List<Station> st = RadioDirectoryTest.stations();
		RadioDirectoryTest.serveDirectories(st);
		// a station's PLS that another app hands on with ACTION_VIEW
		Silanoid a = RadioDirectoryTest.start(new Intent(Intent.ACTION_VIEW)
				.setDataAndType(Uri.parse("http://opml.radiotime.com/pls/s1.pls"), "audio/x-scpls"));
		pickAndroidPlayer(a);
		a.findViewById(R.id.east_player).performClick();
		a.findViewById(R.id.play).performClick();
		hears(a, st.get(1).streams.get(0), "Noir Desir - Le Vent");

		// a saved playlist with a station of a directory that is off now, opened from its launcher shortcut
		try (OutputStream o = a.openFileOutput("Radio" + Playlist.EXT, 0)) {
			o.write((DidlPlaylist.PREFIX + "<item id=\"/listen/0/listen.m3u\"><dc:title>Jazz One</dc:title>"
					+ "<upnp:class>object.item.audioItem.audioBroadcast</upnp:class><sil:serverUDN>" + IceCastServer.UDN
					+ "</sil:serverUDN><sil:res>http://dir.xiph.org/listen/0/listen.m3u</sil:res></item>"
					+ DidlPlaylist.POSTFIX).getBytes());
		}
		RadioDirectoryTest.controller.pause().newIntent(new Intent(Intent.ACTION_MAIN)
				.putExtra(Silanoid.EXTRA_PLAYLIST, "Radio")).resume();
		Host.run(500);
		a.findViewById(R.id.play).performClick();
		hears(a, st.get(0).streams.get(2), "Miles Davis - So What");
	}
}
