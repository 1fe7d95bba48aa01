/*
 * Robolectric tests of the playback notification, the lock screen's RemoteControlClient, media
 * button broadcasts, headset, call and dock events, the panning dialog, spoken titles and
 * recording. start loads a two-track queue of tiny WAV files, which the shadow player is told last
 * three minutes, through the launch intent, then picks a renderer through the renderer menu item
 * and waits until the service has one. The other helpers reach state through the static
 * SilService.service: its player, its renderer and, by reflection, private fields of the
 * RemoteControlClient and the renderer's MediaPlayer. Waits poll with waitFor for up to ten
 * seconds and fail with the given message.
 */
package cx.hoohol.silanoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import cx.hoohol.silanoid.renderer.AndroidRenderer;
import host.Host;

/**
 * J32 the notification, its buttons and the lock screen's remote control; J34 media keys, headset, calls,
 * dock and panning; J57 speaking the title; J36 recording. The helpers start the app for the other tests.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationKeysTest {
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** A tiny WAV file the phone's player is told about (3 minutes), as a DIDL item. */
	static String track(String title, String artist) throws Exception {
		// Only a 16-byte header is written; the length and prepare delay come from the shadow
		// entry, and 180000 ms matches the item's 0:03:00 duration.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), title + ".wav");
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write("RIFF\0\0\0\0WAVEfmt ".getBytes());
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(180000, Host.PREPARE_MS));
		// The title doubles as the item id, and the res is a file URL to the same absolute path.
		return "<item id=\"" + title + "\" parentID=\"0\"><dc:title>" + title + "</dc:title><upnp:artist>"
				+ artist + "</upnp:artist><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
				+ "<res protocolInfo=\"http-get:*:audio/wav:*\" duration=\"0:03:00\">file://" + f.getAbsolutePath()
				+ "</res></item>";
	}

	/**
	 * Starts the app from the launcher with a two-track queue (a playlist extra, as a shortcut sends
	 * it) and picks the Android Player through the renderer menu item.
	 */
	static Silanoid start() throws Exception {
		// Only the UPnP server pref is set here; each test writes its own prefs before calling
		// start.
		prefs().edit().putBoolean("upnp_server_enabled", false).commit();
		String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
				+ "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
				+ track("One", "Ann") + track("Two", "Bob") + "</DIDL-Lite>";
		// Host.prepare, the controller, then the service before setup, as NavigationTest.start
		// does.
		Host.prepare();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.putExtra(Silanoid.EXTRA_PLAYLIST_XML, didl);
		ActivityController<Silanoid> c = Robolectric.buildActivity(Silanoid.class, launch);
		Host.createService();
		Silanoid a = c.setup().get();
		// 2.5 s lets the launch queue load before the renderer is chosen.
		Host.run(2500);
		// The menu item is handed straight to the activity rather than clicked in a shown menu.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.renderer));
		waitFor("renderer chosen", () -> SilService.service.getRenderer() != null);
		Host.run(1000);
		return a;
	}

	static void waitFor(String what, BooleanSupplier cond) {
		// 100 rounds of 100 ms, so up to 10 s; the final check turns a timeout into an assertion
		// failure naming what.
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++)
			Host.run(100);
		assertTrue(what, cond.getAsBoolean());
	}

	static boolean playing(Silanoid a, int track) {
		// Both must hold: the pause button shows while playing, and the service's current track
		// index is 0-based, One being 0 and Two 1.
		return a.findViewById(R.id.pause).isShown() && SilService.service.getPlayer().getCurrentTrack() == track;
	}

	static void key(int action, int code) {
		// An explicit broadcast to MediaButtonReceiver carries the key event; action tells a press
		// from a release.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
				.setClass(RuntimeEnvironment.getApplication(), MediaButtonReceiver.class)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
		Host.run(300);
	}

	static View notification(Silanoid a, String title) {
		// Notification id 1; its big view is inflated with apply and polled until the title view
		// shows the wanted track.
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("notified " + title, () -> {
			Notification n = shadowOf(nm).getNotification(1);
			return n != null && title.equals(((TextView) n.bigContentView.apply(a, null)
					.findViewById(R.id.cur_title)).getText().toString());
		});
		// A fresh inflation of the same big view is returned for the test to read and click.
		return shadowOf(nm).getNotification(1).bigContentView.apply(a, null);
	}

	/** A private field: of the phone's RemoteControlClient the app registered, of the renderer's player. */
	static <T> T field(Object o, Class<?> c, String name, Class<T> type) {
		try {
			// getDeclaredField finds only fields declared by c itself, not inherited ones; a
			// missing field or refused access becomes an AssertionError carrying the cause, and a
			// value of another type fails the cast.
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return type.cast(f.get(o));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static <T> T rcc(String name, Class<T> type) {
		// The app's wrapper hands out the phone's own RemoteControlClient, whose private fields
		// are read by the name of its runtime class.
		Object rcc = SilService.service.getWakeManager().getRemoteControlClient().getRemoteControlClient();
		return field(rcc, rcc.getClass(), name, type);
	}

	static int rccState() {
		// RemoteControlClient's play states: 1 stopped, 2 paused, 3 playing.
		return rcc("mPlaybackState", Integer.class);
	}

	/** The playlist screen's renderer list, as the back key leaves the queue for it. */
	static void rendererList(Silanoid a) {
		a.findViewById(R.id.east_playlist).performClick();
		// BACK on the playlist screen leaves the queue for the renderer list.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.run(300);
	}

	/** A context menu item on the renderer list's first row, the Android Player. */
	static void rendererItem(Silanoid a, int item) {
		// Position 0, id 0; the target view is the playlist ListView itself rather than a row.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
				a.findViewById(R.id.playlist), 0, 0);
		// getMenuInfo is overridden so the activity receives this info from the menu item.
		a.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		Host.run(300);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void notificationShowsTrackAndItsButtonsReachThePlayer() throws Exception {
		// With aart on, the notification shows the cover view.
		prefs().edit().putBoolean("aart", true).commit();
		Silanoid a = start();
		a.findViewById(R.id.play).performClick();
		waitFor("playing", () -> playing(a, 0));
		View n = notification(a, "One");
		assertEquals("Ann", text(n, R.id.cur_artist));
		// The notification's next line shows the following track as artist - title.
		assertEquals("Bob - Two", text(n, R.id.next_track));
		assertEquals(View.VISIBLE, n.findViewById(R.id.cur_cover).getVisibility());
		// the lock screen's remote control gets title, artist and the play state
		assertEquals("One", rcc("mMetadata", Bundle.class).getString("7"));
		assertEquals("Ann", rcc("mMetadata", Bundle.class).getString("2"));
		assertEquals(3, rccState());
		// and asks the app for the position through the phone's own listener type
		SilService.service.getWakeManager().getRemoteControlClient().setOnGetPlaybackPositionListener(() -> 42L);
		assertEquals(42L, rcc("mPositionProvider", android.media.RemoteControlClient.OnGetPlaybackPositionListener.class)
				.onGetPlaybackPosition());

		// The same play button toggles pause and play.
		n.findViewById(R.id.action_play).performClick();
		waitFor("paused", () -> rccState() == 2);
		n.findViewById(R.id.action_play).performClick();
		waitFor("playing again", () -> playing(a, 0));
		n.findViewById(R.id.action_next).performClick();
		waitFor("next track", () -> playing(a, 1));
		n = notification(a, "Two");
		n.findViewById(R.id.action_prev).performClick();
		waitFor("previous track", () -> playing(a, 0));
		n.findViewById(R.id.action_menu).performClick();
		waitFor("options menu", () -> shadowOf(a).getOptionsMenu() != null
				&& shadowOf(a).getOptionsMenu().findItem(R.id.sleep) != null);
		n.findViewById(R.id.action_quit).performClick();
		waitFor("quit", a::isFinishing);
	}

	@Test
	public void mediaKeysDriveThePlayer() throws Exception {
		Silanoid a = start();
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
		waitFor("playing", () -> playing(a, 0));
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
		waitFor("paused", () -> rccState() == 2);
		// fast forward held down: each repeat grows the step (1 s, 2.2 s, 3.64 s); the release seeks
		Player p = SilService.service.getPlayer();
		long pos = p.getCurrentPosition();
		for (int i = 0; i < 3; i++)
			key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
		// The app's player position moves at once; the renderer's MediaPlayer in mCurrentMP
		// follows after.
		assertEquals(pos + 3640, p.getCurrentPosition());
		waitFor("player seeked", () -> field(SilService.service.getRenderer(), AndroidRenderer.class, "mCurrentMP",
				android.media.MediaPlayer.class).getCurrentPosition() == pos + 3640);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		waitFor("playing again", () -> playing(a, 0));
		// past title_announce seconds, previous speaks the title instead of going back
		prefs().edit().putString("title_announce", "1").commit();
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		waitFor("title spoken", () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
				&& "One".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
		assertEquals(0, p.getCurrentTrack());
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
		waitFor("next track", () -> playing(a, 1));
		// At 0, previous goes back a track again.
		prefs().edit().putString("title_announce", "0").commit();
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		waitFor("previous track", () -> playing(a, 0));
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP);
		waitFor("stopped", () -> rccState() == 1);
		// pause leaves a stopped player stopped
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
		Host.run(2000);
		assertEquals(1, rccState());
		// the activity hands media keys to the service too
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		waitFor("played from the activity", () -> playing(a, 0));
		// The power key through the receiver quits the app.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER);
		waitFor("quit", a::isFinishing);
	}

	@Test
	public void headsetCallDockAndPanning() throws Exception {
		// pause_unplugged makes unplugging pause; dock_orientation lets a dock override the
		// landscape setting.
		prefs().edit().putBoolean("pause_unplugged", true).putBoolean("dock_orientation", true)
				.putString("screenorientation", "landscape").commit();
		Silanoid a = start();
		a.findViewById(R.id.play).performClick();
		waitFor("playing", () -> playing(a, 0));
		// state 0 means unplugged.
		a.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		waitFor("paused on unplug", () -> rccState() == 2);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		waitFor("playing", () -> playing(a, 0));
		TelephonyManager tm = (TelephonyManager) SilService.service.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		waitFor("paused for a call", () -> rccState() == 2);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		waitFor("resumed after the call", () -> playing(a, 0));
		// A call that is answered (off-hook) and then ended also resumes playback.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		waitFor("paused for an answered call", () -> rccState() == 2);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		waitFor("resumed after the answered call", () -> playing(a, 0));

		// docked, the screen follows the dock rather than the landscape setting
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		View play = a.findViewById(R.id.play);
		a.sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK));
		waitFor("re-laid out for the dock", () -> a.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		// A new play button means the layout was inflated again for the dock.
		assertNotSame(play, a.findViewById(R.id.play));

		// panning from the renderer's context menu: one volume-up step moves it right
		rendererList(a);
		// Context menu item 40 opens the panning dialog, centred at 50.
		rendererItem(a, 40);
		ProgressDialog pan = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(50, pan.getProgress());
		pan.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		pan.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		// One step right lowers the left gain from 1 to 0.96 and keeps the right at 1.
		waitFor("panning kept", () -> prefs().getFloat("pan_left", 1) == 0.96f);
		assertEquals(1f, prefs().getFloat("pan_right", 0), 0);
	}

	@Test
	public void speaksTheTitle() throws Exception {
		// search_is_next makes the search key speak the title.
		prefs().edit().putBoolean("track_announce", true).putBoolean("search_is_next", true).commit();
		Silanoid a = start();
		a.findViewById(R.id.play).performClick();
		waitFor("playing", () -> playing(a, 0));
		// a track is announced with its artists, then its title
		waitFor("announced", () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
				&& spoken().contains("Ann") && spoken().indexOf("One") > spoken().indexOf("Ann"));
		prefs().edit().putBoolean("track_announce", false).commit();
		// Announcing is turned off and the app left to run, so items spoken after n come only from
		// the search key.
		Host.run(2000);
		int n = spoken().size();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
		assertEquals(Arrays.asList("Ann", "One"), spoken().subList(n, spoken().size()));
	}

	static List<String> spoken() {
		// Null when no speech engine was made, so callers check the instance first.
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	@Test
	public void longPressOnPlayRecords() throws Exception {
		// A phone without root has no su: the code catches the IOException (the test JVM's PATH,
		// set in pom.xml, holds none).
		Silanoid a = start();
		// the first long press prepares the recorder, the second starts it
		a.findViewById(R.id.play).performLongClick();
		// The second long press comes after the recorder has had a second to be prepared.
		Host.run(1000);
		a.findViewById(R.id.play).performLongClick();
		waitFor("recording", () -> a.findViewById(R.id.rstop).isShown());
		// While recording, the lock screen shows playing.
		assertEquals(3, rccState());
		a.findViewById(R.id.rstop).performClick();
		waitFor("stopped", () -> a.findViewById(R.id.play).isShown());
	}
}
