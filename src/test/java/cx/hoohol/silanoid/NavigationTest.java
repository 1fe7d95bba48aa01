/*
 * Robolectric tests that drive the Silanoid activity through its screen flipper, browser history,
 * BACK and quit paths, two-column layout, page and volume keys and an accelerometer shake. Each
 * test first calls start, which writes the given prefs, builds the activity and its service
 * through Host, and runs the app for a second. The tests then act on views or call onKeyDown
 * directly, and let the app run for fixed times with Host.run before checking screens, dialogs and
 * toasts. The wav, item and playlist helpers build a launch queue of silent files whose lengths
 * the shadow media player is told.
 */
package cx.hoohol.silanoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import host.Host;

/** J3 and J7: screens by buttons and flings, BACK, quitting, the menu button, two columns; keys and shake. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	/**
	 * The app's default preference store, the one the activity reads; tests write it before start
	 * and read it back afterwards.
	 */
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts Silanoid as StartTest does (UPnP off unless given), after setting prefs (key, value pairs). */
	static ActivityController<Silanoid> start(Intent launch, Object... kv) {
		// UPnP is switched off first, so a pair in kv with that key overrides it. kv is read in
		// key/value pairs: a Boolean value is stored as a boolean, any other value is cast to
		// String. ("multi_renderer", true, "shaking", true) gives two putBoolean calls; an odd
		// count throws at kv[i + 1].
		SharedPreferences.Editor e = prefs().edit().putBoolean("upnp_server_enabled", false);
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] instanceof Boolean)
				e.putBoolean((String) kv[i], (Boolean) kv[i + 1]);
			else
				e.putString((String) kv[i], (String) kv[i + 1]);
		// commit writes at once, so the values are in place before the activity reads them during
		// setup.
		e.commit();
		// The order is prepare, build the controller, create the service, then setup, so the
		// service exists before the activity's lifecycle runs.
		Host.prepare();
		ActivityController<Silanoid> c = Robolectric.buildActivity(Silanoid.class, launch != null ? launch
				: new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		Host.createService();
		c.setup();
		// A second of running lets start-up work posted by the activity and service finish before
		// the test looks at any view.
		Host.run(1000);
		return c;
	}

	/** A small WAV file (8 kHz, 8 bit, mono silence) written now; the host's player is told it lasts ms. */
	static File wav(String name, int ms) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		// n is the number of data bytes; the header adds 44, so the RIFF size field is 36 + n =
		// 116, the whole file less its first 8 bytes.
		int n = 80;
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		// The fmt chunk is 16 bytes: PCM format 1, one channel, 8000 samples a second, 8000 bytes
		// a second (8000 × 1 channel × 1 byte), block size 1, 8 bits a sample.
		b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(n);
		Files.write(f.toPath(), b.array());
		// The length the player reports comes from this entry, not from the 80 bytes; the key must
		// be built the same way as the data source the app sets, and the second argument is the
		// prepare delay, here none.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
		return f;
	}

	/** A DIDL-Lite playlist item. */
	static String item(String title, String cls, String artist, String res) {
		// The title also serves as the item id; the artist element is left out when artist is
		// null.
		return "<item id=\"" + title + "\"><dc:title>" + title + "</dc:title><upnp:class>" + cls + "</upnp:class>"
				+ (artist != null ? "<upnp:artist role=\"Performer\">" + artist + "</upnp:artist>" : "")
				+ "<res protocolInfo=\"http-get:*:audio/wav:*\">" + res + "</res></item>";
	}

	static Intent playlist(String... items) {
		// The DIDL-Lite root declares the dc and upnp namespaces the items use, and the whole
		// document rides in the launch intent's EXTRA_PLAYLIST_XML.
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra(
				Silanoid.EXTRA_PLAYLIST_XML, "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
						+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:"
						+ "metadata-1-0/upnp/\">" + String.join("", items) + "</DIDL-Lite>");
	}

	/** Lets the app run until c holds, up to 5 s. */
	static boolean until(BooleanSupplier c) {
		// 100 rounds of 50 ms give the 5 s; the condition is read once more after the loop, and a
		// false result is returned rather than asserted, leaving the failure to the caller.
		for (int i = 0; i < 100 && !c.getAsBoolean(); i++)
			Host.run(50);
		return c.getAsBoolean();
	}

	static int screen(Silanoid a) {
		// Compared against Silanoid.BROWSER_SCREEN and PLAYLIST_SCREEN.
		return ((ViewFlipper) a.findViewById(R.id.fixed_flipper)).getDisplayedChild();
	}

	static void fling(Silanoid a, float x0, float x1) {
		// Down, move and up 20 ms apart on one horizontal line, the move halfway: fling(a, 300,
		// 50) sweeps 250 px leftwards in 40 ms.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 20, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, 20, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1, 20, 0));
	}

	static String title(ListView list, int row) {
		return StartTest.rowTitle(list, row);
	}

	static int row(ListView list, String title) {
		// First row whose title matches, or -1 when none does.
		for (int i = 0; i < list.getCount(); i++)
			if (title(list, i).equals(title))
				return i;
		return -1;
	}

	@Test
	public void buttonsFlingsBackAndMenu() throws Exception {
		ActivityController<Silanoid> c = start(null);
		Silanoid a = c.get();
		// With nothing queued the app opens on the browser.
		assertEquals(Silanoid.BROWSER_SCREEN, screen(a)); // empty queue: the browser
		a.findViewById(R.id.west_playlist).performClick();
		assertEquals(Silanoid.PLAYLIST_SCREEN, screen(a));
		a.findViewById(R.id.east_browser).performClick();
		assertEquals(Silanoid.BROWSER_SCREEN, screen(a));

		// down two levels, BACK up one, a long press on back to the top
		ListView l = a.findViewById(R.id.browserlist);
		l.performItemClick(null, 0, 0);
		Host.run(500);
		assertEquals("Audio", title(l, 0));
		l.performItemClick(null, 0, 0);
		Host.run(500);
		// The top level counts as one entry, so two levels down makes three and the long press on
		// back leaves one.
		assertEquals(3, a.getBrowser().getHistorySize());
		a.findViewById(R.id.back).performClick();
		Host.run(300);
		assertEquals(2, a.getBrowser().getHistorySize());
		assertEquals("Audio", title(l, 0));
		l.performItemClick(null, 0, 0);
		Host.run(500);
		a.findViewById(R.id.back).performLongClick();
		Host.run(300);
		assertEquals(1, a.getBrowser().getHistorySize());
		assertEquals(a.getString(R.string.local_server), title(l, 0));

		a.findViewById(R.id.east_player).performClick();
		// The player screen is shown first so the swipe starts from it; going on from the player
		// wraps round to the playlist.
		fling(a, 300, 50); // over the titles, right to left: the next screen (round to the playlist)
		assertEquals(Silanoid.PLAYLIST_SCREEN, screen(a));
		a.findViewById(R.id.west_player).performClick();
		fling(a, 50, 300); // left to right: the previous one
		assertEquals(Silanoid.BROWSER_SCREEN, screen(a));
		a.findViewById(R.id.west_playlist).performClick();

		// on the playlist, BACK leaves the queue for the renderer list
		ListView pl = a.findViewById(R.id.playlist);
		// The playlist screen lists renderers while no queue is open; picking Android Player opens
		// its queue.
		pl.performItemClick(null, row(pl, "Android Player"), 0);
		Host.run(300);
		assertEquals(0, pl.getCount()); // the empty queue of Android Player
		// Cleared so that the null check sees only a dialog opened by this BACK.
		ShadowDialog.reset();
		key(a, KeyEvent.KEYCODE_BACK);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("Android Player", title(pl, 0));

		// the menu button opens the options menu of the player screen
		a.findViewById(R.id.east_browser).performClick();
		a.findViewById(R.id.east_player).performClick();
		a.findViewById(R.id.menu).performClick();
		assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.sleep) != null);
		// Ending the activity's lifecycle here keeps it from running into the next test.
		c.pause().stop().destroy();
	}

	static void click(Dialog d, int which) {
		((AlertDialog) d).getButton(which).performClick();
		Host.run(100);
	}

	static void key(Silanoid a, int code) {
		// Only the key-down reaches the activity, with no key-up; 200 ms lets the handling finish.
		a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		Host.run(200);
	}

	@Test
	public void backAtTopQuitsByDialogOrDoublePress() throws Exception {
		Silanoid a = start(null).get();
		key(a, KeyEvent.KEYCODE_BACK);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.quit_msg), shadowOf(d).getMessage());
		// The negative button keeps the app running.
		click(d, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		key(a, KeyEvent.KEYCODE_BACK);
		// The same dialog object d is clicked again, so this relies on the second BACK showing
		// that instance once more.
		click(d, AlertDialog.BUTTON_POSITIVE); // Donate & quit
		Intent donate = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, donate.getAction());
		assertEquals(a.getString(R.string.donation), donate.getDataString());
		assertTrue(a.isFinishing());
		// Quitting also stops the service.
		assertEquals(SilService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

		// Set back to false before a second activity is built in the same test.
		prefs().edit().putBoolean("quitting", false).commit();
		// Built with its default intent and without Host.prepare or a new service, this activity
		// quits on a second BACK after a toast instead of the dialog.
		Silanoid b = Robolectric.buildActivity(Silanoid.class).setup().get();
		Host.run(500);
		key(b, KeyEvent.KEYCODE_BACK);
		assertEquals(b.getString(R.string.press_quit), ShadowToast.getTextOfLatestToast());
		assertFalse(b.isFinishing());
		key(b, KeyEvent.KEYCODE_BACK);
		assertTrue(b.isFinishing());
	}

	@Test
	@Config(qualifiers = "large-land-hdpi")
	public void twoColumnsOnLargeScreen() throws Exception {
		ActivityController<Silanoid> c = start(null);
		Silanoid a = c.get();
		// The test never set 2columns; the app turned it on for the large landscape screen.
		assertTrue(prefs().getBoolean("2columns", false));
		ViewFlipper f = a.findViewById(R.id.flipper_2c);
		assertEquals(Silanoid.BROWSER_SCREEN, f.getDisplayedChild());
		assertTrue(a.findViewById(R.id.browserlist).isShown() && a.findViewById(R.id.play).isShown());
		a.findViewById(R.id.west_playlist).performClick(); // the player stays beside the playlist
		assertEquals(Silanoid.PLAYLIST_SCREEN, f.getDisplayedChild());
		assertTrue(a.findViewById(R.id.playlist).isShown() && a.findViewById(R.id.play).isShown());
		a.findViewById(R.id.menu).performClick();
		assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.playlistSaveAs) != null);
		c.pause().stop().destroy();
	}

	@Test
	public void volumePageKeysAndShake() throws Exception {
		// Each file is told to last a minute, long enough that neither ends during the test.
		File one = wav("one.wav", 60000), two = wav("two.wav", 60000);
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The sensor is added before start so it is there when the app looks for it.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)); // the phone's
		String cls = "object.item.audioItem.musicTrack";
		// Two tracks by different artists, and the multi-renderer and shaking prefs on.
		ActivityController<Silanoid> c = start(playlist(item("One", cls, "A", Uri.fromFile(one).toString()),
				item("Two", cls, "B", Uri.fromFile(two).toString())), "multi_renderer", true, "shaking", true);
		Silanoid a = c.get();
		a.findViewById(R.id.east_playlist).performClick();
		ListView pl = a.findViewById(R.id.playlist);
		pl.performItemClick(null, row(pl, "Android Player"), 0);
		Host.run(300);
		a.findViewById(R.id.east_player).performClick();
		a.findViewById(R.id.play).performClick();
		TextView title = a.findViewById(R.id.title);
		assertTrue(until(() -> title.getText().toString().equals("One")));
		// Page down moves to the next track, page up back.
		key(a, KeyEvent.KEYCODE_PAGE_DOWN);
		assertTrue(until(() -> title.getText().toString().equals("Two")));
		key(a, KeyEvent.KEYCODE_PAGE_UP);
		assertTrue(until(() -> title.getText().toString().equals("One")));

		View pause = a.findViewById(R.id.pause);
		// The pause button hides once stopped; the shake is sent from this stopped state.
		a.findViewById(R.id.stop).performClick();
		assertTrue(until(() -> !pause.isShown()));
		// Alternating ±12 on the x axis makes three reversals, with real time between them from
		// Thread.sleep.
		for (int i = 0; i < 3; i++) { // three strokes back and forth
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
					sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { i % 2 == 0 ? 12 : -12, 0, 0 }).build());
			Thread.sleep(80);
		}
		Host.run(200);
		assertEquals(a.getString(R.string.shaken), ShadowToast.getTextOfLatestToast());
		assertTrue(until(() -> pause.isShown())); // playing a track picked at random

		ShadowDialog.reset();
		// With the local renderer no volume dialog opens.
		key(a, KeyEvent.KEYCODE_VOLUME_UP); // the local renderer leaves it to the system volume
		assertNull(ShadowDialog.getLatestDialog());
		a.findViewById(R.id.east_playlist).performClick();
		key(a, KeyEvent.KEYCODE_BACK);
		// After switching to Multi Renderer, a volume key opens a progress dialog starting at 50.
		pl.performItemClick(null, row(pl, "Multi Renderer"), 0);
		Host.run(300);
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		Host.run(300);
		ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(50, d.getProgress());
		c.pause().stop().destroy();
	}
}
