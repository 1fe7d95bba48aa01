package cx.hoohol.silanoid;

import static cx.hoohol.silanoid.LocalLibraryTest.LOCAL;
import static cx.hoohol.silanoid.LocalLibraryTest.dialog;
import static cx.hoohol.silanoid.LocalLibraryTest.open;
import static cx.hoohol.silanoid.LocalLibraryTest.pick;
import static cx.hoohol.silanoid.LocalLibraryTest.rows;
import static cx.hoohol.silanoid.QueueTest.playing;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import cx.hoohol.silanoid.renderer.AndroidRenderer;
import host.Host;
import host.RealTimeSleep;
import host.SampleMedia;

/** J24 (the renderer menu), J26 transport and J27 local playback on "Android Player"; the queue kept across a restart. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSleep.class)
public class LocalPlaybackTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void transportControlsPlaybackOnAndroidPlayer() throws Exception {
		Silanoid a = LocalLibraryTest.start(new File(tmp.getRoot(), "sdcard")).get();
		chooseAndroidPlayer(a);
		assertEquals("Android Player", ((TextView) a.findViewById(R.id.player_title)).getText().toString());

		// a tap on a track plays its album from there, after the question whether to replace the queue
		open(a, LOCAL, "Audio", "Albums", "First Light");
		((ListView) a.findViewById(R.id.browserlist)).performItemClick(null, 0, 0);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		playing(a, "Dawn");
		assertEquals("1:30", text(a, R.id.elapsed_right));

		click(a, R.id.pause);
		assertFalse(a.getPlayer().isPlaying());
		assertTrue(a.findViewById(R.id.play).isShown());
		click(a, R.id.play);
		playing(a, "Dawn");

		// long presses seek a minute on and back, the seek bar to where it is touched
		a.findViewById(R.id.next).performLongClick();
		Host.run(2500);
		assertTrue(text(a, R.id.elapsed_left), elapsed(a) >= 60 && elapsed(a) < 66);
		a.findViewById(R.id.previous).performLongClick();
		Host.run(2500);
		assertTrue(text(a, R.id.elapsed_left), elapsed(a) < 10);
		touch(a.findViewById(R.id.elapsed), 0.5f, 0.5f);
		Host.run(2500);
		assertTrue(text(a, R.id.elapsed_left), elapsed(a) >= 45 && elapsed(a) < 50);

		click(a, R.id.next);
		playing(a, "Noon");
		click(a, R.id.previous);
		playing(a, "Dawn");

		// the volume bar sets the phone's music volume
		touch(a.findViewById(R.id.volume), 0.5f, 0.25f);
		Host.run(300);
		AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(75 * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		// as well where the bar sits lower in its box
		View volume = a.findViewById(R.id.volume);
		((View) volume.getParent()).setPadding(0, volume.getHeight() / 2, 0, 0);
		Host.run(100);
		touch(volume, 0.5f, 0.5f);
		Host.run(300);
		assertEquals(50 * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, am.getStreamVolume(AudioManager.STREAM_MUSIC));

		// the repeat button cycles the four modes
		ImageButton repeat = a.findViewById(R.id.repeat);
		for (int mode : new int[] { 1, 2, 3, 0 }) {
			repeat.performClick();
			assertEquals(mode, a.getPlayer().getPlayMode());
			assertEquals(mode, repeat.getDrawable().getLevel());
		}

		click(a, R.id.stop);
		assertFalse(a.getPlayer().isPlaying());
		assertTrue(a.findViewById(R.id.play).isShown());
	}

	@Test
	public void repeatModeDecidesWhatFollowsTheEndOfATrack() throws Exception {
		Silanoid a = LocalLibraryTest.start(new File(tmp.getRoot(), "sdcard")).get();
		// played without a renderer, the app asks for one (or takes the only one)
		open(a, LOCAL, "Audio", "Albums", "First Light");
		((ListView) a.findViewById(R.id.browserlist)).performItemClick(null, 1, 0);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(300);
		MediaQueue r = a.getService().getRendererList();
		for (int i = 0; a.getPlayer().getRenderer() == null && i < r.size(); i++)
			if (r.get(i).getDevice() instanceof AndroidRenderer)
				pick(i);
		// normal: on to the next track, and no further than the last
		playing(a, "Noon");
		Host.run(2500);
		playing(a, "Dusk");
		Host.run(3500);
		assertFalse(a.getPlayer().isPlaying());
		assertEquals("Dusk", a.getPlayer().getCurrentItem().getTitle());
		ImageButton repeat = a.findViewById(R.id.repeat);
		ListView q = a.findViewById(R.id.playlist);
		// repeat: after the last comes the first
		repeat.performClick();
		q.performItemClick(null, 2, 0);
		playing(a, "Dusk");
		Host.run(3500);
		playing(a, "Dawn");
		// repeat one: the track again
		repeat.performClick();
		q.performItemClick(null, 1, 0);
		playing(a, "Noon");
		Host.run(2500);
		playing(a, "Noon");
		assertTrue(text(a, R.id.elapsed_left), elapsed(a) < 2);
		// normal, one track: it stops after the track
		repeat.performClick();
		q.performItemClick(null, 1, 0);
		playing(a, "Noon");
		Host.run(2500);
		assertFalse(a.getPlayer().isPlaying());
		assertEquals("Noon", a.getPlayer().getCurrentItem().getTitle());
	}

	@Test
	public void playsThroughTheMediaCacheGaplessAndCrossfaded() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("media_cache", true).putBoolean("gapless", true).putBoolean("audiochaining", false).commit();
		File sd = new File(tmp.getRoot(), "sdcard");
		File[] t = SampleMedia.write(sd);
		// a web server on this machine has a track, listed with its size and length in a DIDL file
		byte[] wav = Files.readAllBytes(t[1].toPath());
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", x -> {
			x.sendResponseHeaders(200, wav.length);
			x.getResponseBody().write(wav);
			x.close();
		});
		web.start();
		LocalLibraryTest.write(new File(sd, "Playlists/Web.didl"), "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/"
				+ "DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/"
				+ "upnp/\"><item id=\"w\"><dc:title>Web Noon</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
				+ "<res protocolInfo=\"http-get:*:audio/x-wav:*\" size=\"" + wav.length + "\" duration=\"0:00:02\">http://127.0.0.1:"
				+ web.getAddress().getPort() + "/noon.wav</res></item></DIDL-Lite>");
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
		Silanoid a = LocalLibraryTest.start(sd).get();
		chooseAndroidPlayer(a);
		ListView l = a.findViewById(R.id.browserlist);
		try {
			open(a, LOCAL, "External storage", "Playlists", "Web.didl");
			l.performItemClick(null, 0, 0);
			dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			playing(a, "Web Noon");
			File[] cached = SilService.mediaCacheDir.listFiles();
			assertEquals(1, cached.length);
			assertEquals(wav.length, cached[0].length());
		} finally {
			web.stop(0);
		}

		// gapless: the next track is made ready on the other player while one plays
		open(a, LOCAL, "Audio", "Albums", "First Light");
		l.performItemClick(null, 1, 0);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		playing(a, "Noon");
		ShadowMediaPlayer dusk = player(players, t[2]);
		for (int i = 0; i < 100 && (dusk == null || dusk.getState() != ShadowMediaPlayer.State.PREPARED); i++, Host.run(50))
			dusk = player(players, t[2]);
		assertEquals(ShadowMediaPlayer.State.PREPARED, dusk.getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, player(players, t[1]).getState());
		playing(a, "Dusk");
		assertEquals(ShadowMediaPlayer.State.STARTED, dusk.getState());

		// crossfading (one second, set in the settings): both play for a while
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("crossfading", "1").commit();
		shadowOf(a).clickMenuItem(R.id.settings);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
		a.findViewById(R.id.east_playlist).performClick();
		((ListView) a.findViewById(R.id.playlist)).performItemClick(null, 1, 0);
		playing(a, "Noon");
		boolean both = false;
		for (int i = 0; i < 60 && !both; i++, Host.run(50)) {
			ShadowMediaPlayer noon = player(players, t[1]);
			dusk = player(players, t[2]);
			both = noon != null && dusk != null && noon.getState() == ShadowMediaPlayer.State.STARTED
					&& dusk.getState() == ShadowMediaPlayer.State.STARTED;
		}
		assertTrue(both);
		playing(a, "Dusk");
	}

	/** The phone's player that has this file. */
	static ShadowMediaPlayer player(List<ShadowMediaPlayer> players, File f) {
		for (ShadowMediaPlayer p : players)
			if (DataSource.toDataSource(f.getPath()).equals(p.getDataSource()))
				return p;
		return null;
	}

	@Test
	public void queueAndResumePositionAreKeptAcrossARestart() throws Exception {
		File sd = new File(tmp.getRoot(), "sdcard");
		ActivityController<Silanoid> c = LocalLibraryTest.start(sd);
		Silanoid a = c.get();
		chooseAndroidPlayer(a);
		open(a, LOCAL, "Audio", "Albums", "First Light");
		((ListView) a.findViewById(R.id.browserlist)).performItemClick(null, 0, 0);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		playing(a, "Dawn");
		a.findViewById(R.id.next).performLongClick();
		Host.run(2500);
		// the app and its service end, then start again
		c.pause().stop().destroy();
		Host.service.destroy();
		Host.run(500);
		assertTrue(new File(a.getFilesDir(), ".playlist.didl").exists());
		a = LocalLibraryTest.start(sd).get();
		chooseAndroidPlayer(a);
		a.findViewById(R.id.east_playlist).performClick();
		Host.run(300);
		assertEquals(asList("Dawn", "Noon", "Dusk"), rows(a.findViewById(R.id.playlist)));
		click(a, R.id.play);
		playing(a, "Dawn");
		for (int i = 0; i < 30 && elapsed(a) < 60; i++)
			Host.run(100); // the shown time follows the player's next position report
		assertTrue(text(a, R.id.elapsed_left), elapsed(a) >= 60);
	}

	static void chooseAndroidPlayer(Silanoid a) {
		shadowOf(a).clickMenuItem(R.id.renderer);
		Host.run(200);
		// with more renderers on this network than the phone's own, the dialog asks
		MediaQueue r = a.getService().getRendererList();
		for (int i = 0; !(a.getPlayer().getRenderer() instanceof AndroidRenderer) && i < r.size(); i++)
			if (r.get(i).getDevice() instanceof AndroidRenderer)
				pick(i);
		assertTrue(a.getPlayer().getRenderer() instanceof AndroidRenderer);
	}

	static void click(Silanoid a, int id) {
		a.findViewById(id).performClick();
		Host.run(1000);
	}

	static String text(Silanoid a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The elapsed time shown, in seconds. */
	static int elapsed(Silanoid a) {
		String[] t = text(a, R.id.elapsed_left).split(":");
		return Integer.parseInt(t[0].trim()) * 60 + Integer.parseInt(t[1]);
	}

	/** Touches the view at this fraction of its width and height and lets go. */
	static void touch(View v, float fx, float fy) {
		QueueTest.touch(v, v.getWidth() * fx, v.getHeight() * fy, v.getWidth() * fx, v.getHeight() * fy);
	}
}
