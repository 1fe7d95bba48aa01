package cx.hoohol.silanoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.media.MediaRouter;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import host.Host;

/** J30: a Cast device as a renderer, alone and in the Multi Renderer; its prefs; the route leaving. */
@RunWith(RobolectricTestRunner.class)
public class ChromecastTest {
	static final String URL = "http://127.0.0.1:9/song.";
	static final String DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
			+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
			+ "<item id=\"s1\" parentID=\"0\" restricted=\"1\"><dc:title>Song</dc:title><upnp:album>Album</upnp:album>"
			+ "<upnp:artist>Artist</upnp:artist><upnp:albumArtURI>http://127.0.0.1:9/cover.jpg</upnp:albumArtURI>"
			+ "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
			+ "<res protocolInfo=\"http-get:*:audio/flac:*\" bitrate=\"100000\" duration=\"0:03:00\">" + URL + "flac</res>"
			+ "<res protocolInfo=\"http-get:*:audio/mpeg:*\" bitrate=\"40000\" duration=\"0:03:00\">" + URL + "mp3</res>"
			+ "</item></DIDL-Lite>";

	@Test
	public void castDeviceIsChosenPlayedAndLeaves() throws Exception {
		// no UPnP control point: the Multi Renderer would take in the renderers other tests run on loopback
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("chromecast", true).putBoolean("multi_renderer", true)
				.putBoolean("upnp_server_enabled", false).commit();
		System.setProperty("cast.device", "Living Room");
		try {
			Host.prepare();
			ActivityController<Silanoid> c = Robolectric.buildActivity(Silanoid.class,
					new Intent(Intent.ACTION_MAIN).putExtra(Silanoid.EXTRA_PLAYLIST_XML, DIDL));
			Host.createService();
			Silanoid a = c.setup().get();
			a.findViewById(R.id.east_playlist).performClick();
			final ListView list = a.findViewById(R.id.playlist);
			assertTrue(until(() -> row(list, "Living Room") >= 0 && row(list, "Multi Renderer") >= 0));
			tap(list, row(list, "Living Room"));
			// connected, the receiver application launched, its STOPPED reported; then the user presses play
			// (play_'s own wait for it sleeps with SystemClock, which does not block under Robolectric)
			assertTrue(until(() -> logged("launch CC1AD845: session .*") == 1));
			Host.run(300);

			a.findViewById(R.id.east_player).performClick();
			a.findViewById(R.id.play).performClick();
			// the matched res (the device takes no FLAC) with the item's type and metadata
			assertTrue(until(() -> logged("load " + URL + "mp3 \\(audio/mpeg, stream type 1\\) type 3 \\{albumTitle=Album,"
					+ " artist=Artist, title=Song\\} images \\[http://127.0.0.1:9/cover.jpg\\]") > 0
					&& a.findViewById(R.id.pause).isShown()));
			a.findViewById(R.id.pause).performClick();
			assertTrue(until(() -> logged("pause") > 0 && a.findViewById(R.id.play).isShown()));
			a.findViewById(R.id.play).performClick();
			assertTrue(until(() -> logged("play") > 0 && a.findViewById(R.id.pause).isShown()));
			a.findViewById(R.id.next).performLongClick();
			// the position as the device reports it, shown through the seek bar (100 steps of 3:00)
			assertTrue(until(() -> logged("seek 6\\d{4}") > 0 && ((TextView) a.findViewById(R.id.elapsed_left))
					.getText().toString().matches("0:59|1:0\\d")));
			a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
			assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog));
			Dialog volume = ShadowDialog.getLatestDialog();
			volume.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
			volume.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
			assertTrue(until(() -> logged("volume 0.98") > 0));
			a.findViewById(R.id.stop).performClick();
			assertTrue(until(() -> logged("stop") > 0 && a.findViewById(R.id.play).isShown()));

			// the device's own prefs: MIME matching off, so it is sent the best res as it is
			a.findViewById(R.id.east_playlist).performClick();
			a.onBackPressed();
			assertTrue(until(() -> row(list, "Living Room") >= 0));
			final AdapterView.AdapterContextMenuInfo info =
					new AdapterView.AdapterContextMenuInfo(list, row(list, "Living Room"), 0);
			a.onContextItemSelected(new RoboMenuItem(37) {
				@Override
				public ContextMenu.ContextMenuInfo getMenuInfo() {
					return info;
				}
			});
			Intent prefs = shadowOf(a).getNextStartedActivity();
			assertEquals(R.xml.chromecastprefs, prefs.getIntExtra("cx.hoohol.silanoid.EXTRA_RESOURCE", 0));
			ActivityController<UniversalPreference> pc = Robolectric.buildActivity(UniversalPreference.class, prefs).setup();
			final ListView pl = pc.get().getListView();
			assertTrue(until(() -> pl.getOnItemClickListener() != null));
			pl.performItemClick(null, 0, 0); // "Match MIME types"
			pc.pause().stop().destroy();

			// in the Multi Renderer, chosen after another renderer has taken the device's player
			// (unsubscribing it runs on its own thread and would clear the Multi Renderer's)
			tap(list, row(list, "Android Player"));
			Host.run(1000);
			a.onBackPressed();
			tap(list, row(list, "Multi Renderer"));
			assertTrue(until(() -> logged("launch CC1AD845: session .*") == 2));
			Host.run(300);
			a.findViewById(R.id.east_player).performClick();
			a.findViewById(R.id.play).performClick();
			assertTrue(until(() -> logged("load " + URL + "flac \\(audio/flac.*") > 0 && a.findViewById(R.id.pause).isShown()));

			MediaRouter.removeCastRoute();
			a.findViewById(R.id.east_playlist).performClick();
			a.onBackPressed();
			assertTrue(until(() -> row(list, "Living Room") < 0 && row(list, "Multi Renderer") >= 0));
		} finally {
			System.clearProperty("cast.device");
			MediaRouter.removeCastRoute();
			Host.run(100);
		}
	}

	/** Lets the app run until ok holds, 10 s at most; then whether it holds. */
	static boolean until(BooleanSupplier ok) {
		for (long end = System.currentTimeMillis() + 10000; !ok.getAsBoolean() && System.currentTimeMillis() < end;)
			Host.run(50);
		return ok.getAsBoolean();
	}

	static int row(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (StartTest.rowTitle(list, i).equals(title))
				return i;
		return -1;
	}

	static void tap(ListView list, int row) {
		assertFalse(row < 0);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** How often the stand-in Cast device logged a command matching regex since the test began. */
	static int logged(String regex) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CastDevice"))
			if (item.msg.matches("Living Room: " + regex))
				n++;
		return n;
	}
}
