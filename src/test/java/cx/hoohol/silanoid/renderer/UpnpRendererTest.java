/*
 * Drives Silanoid under Robolectric against RendererStandIn devices on loopback and checks their
 * state variables after each UI action. launch prepares Host, builds the activity and polls device
 * until every given UDN is in the service's renderer list. await advances Host.run in 100 ms
 * rounds until a condition holds or time runs out. pick and index find a dialog row by its text,
 * and tap waits until a view is shown. wav and queue build local WAV files and a DIDL-Lite launch
 * intent, and MultiRendererTest reuses these static helpers.
 */
package cx.hoohol.silanoid.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.silanoid.UniversalPreference;
import cx.hoohol.util.Util;
import host.Host;
import host.RealTimeSleep;
import radio.IcyStreamStandIn;
import upnp.RendererStandIn;

/** J24 choosing a UPnP renderer and J29 playing the queue on it, against renderer stand-ins on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSleep.class)
public class UpnpRendererTest {
	/**
	 * Set by the tests that use them; tearDown checks each for null, so tests that never assign r2
	 * are fine.
	 */
	RendererStandIn r, r2;
	ActivityController<Silanoid> c;

	@After
	public void tearDown() {
		for (RendererStandIn s : new RendererStandIn[] { r, r2 })
			if (s != null)
				s.stop();
		// The controller is walked through pause, stop and destroy, the lifecycle order Android
		// requires when finishing an activity.
		if (c != null)
			c.pause().stop().destroy();
	}

	static RendererStandIn standIn(String name, int kind) {
		// The low 16 bits of System.nanoTime in hex make the friendly name differ from run to run,
		// e.g. "Den 3fa2". Tests therefore compare against device.getFriendlyName() rather than
		// the literal name.
		return new RendererStandIn(name + " " + Long.toHexString(System.nanoTime() & 0xffff), kind);
	}

	static android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	Silanoid start(Intent i, RendererStandIn... found) {
		// Stored in c so tearDown can destroy the activity even when the test fails.
		c = launch(i, found);
		return c.get();
	}

	/** Starts Silanoid with intent i and waits until it lists the stand-ins. */
	static ActivityController<Silanoid> launch(Intent i, RendererStandIn... found) {
		// Committed before the activity is built, so it is in place from the first onCreate.
		prefs().edit().putString("mxvalue", "1").commit();
		Host.prepare();
		ActivityController<Silanoid> c = Robolectric.buildActivity(Silanoid.class, i);
		Host.createService();
		c.setup();
		// Each UDN is awaited for up to 20 s in turn; with no renderers given, launch returns
		// right after setup.
		for (RendererStandIn s : found)
			await(() -> device(s.udn) != null, 20000);
		return c;
	}

	static RendererIfc device(String udn) {
		// A linear search of the service's renderer list by UDN. It returns null until discovery
		// has added the device and again after the device leaves, which is what the power-off test
		// polls for.
		for (MediaObject mo : Host.service.get().getRendererList())
			if (mo.getDevice().getUDN().equals(udn))
				return (RendererIfc) mo.getDevice();
		return null;
	}

	static void await(BooleanSupplier cond, long ms) {
		// The condition is evaluated once more after the loop, so one met during the final round
		// still passes; otherwise the assertion fails with "timed out".
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end)
			Host.run(100);
		assertTrue("timed out", cond.getAsBoolean());
	}

	/** Clicks the item of the dialog now showing. */
	static void pick(String item) {
		// Dialogs open asynchronously, so the item is awaited for up to 10 s before clicking.
		await(() -> index(item) >= 0, 10000);
		ListView l = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The index is looked up again, not kept from the wait, and the click passes a null view.
		// Host.run(300) afterwards lets the selection take effect before the caller goes on.
		l.performItemClick(null, index(item), 0);
		Host.run(300);
	}

	static int index(String item) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A missing or dismissed dialog counts as having no items, so index returns -1 and pick
		// keeps waiting for the next dialog.
		ListAdapter items = d == null || !d.isShowing() ? null : d.getListView().getAdapter();
		// Matching is by exact toString; with duplicate texts the first row wins.
		for (int i = 0; items != null && i < items.getCount(); i++)
			if (items.getItem(i).toString().equals(item))
				return i;
		return -1;
	}

	static String text(Silanoid a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A mono 8 kHz 8-bit WAV file of ms length. */
	static File wav(String name, int ms) throws Exception {
		// Written to the app's external files directory, so the file URI put into the queue points
		// at a place the app reads.
		File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
		// At 8000 samples a second and one byte per mono 8-bit sample, ms milliseconds need ms*8
		// data bytes; 20000 ms gives 160000 bytes.
		int n = ms * 8;
		// 44 bytes is the size of the canonical RIFF/WAVE header before the samples. WAV fields
		// are little-endian, hence the byte order.
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		// RIFF size is 36 + n, the file length without the 8-byte RIFF tag and size. Then follow
		// fmt size 16, PCM format 1, one channel, 8000 Hz, byte rate 8000, block align 1, 8 bits
		// and the data size n. The samples stay zero from allocate.
		b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(n);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(b.array());
		}
		return f;
	}

	/** A launch intent with a queue of the files (as a launcher shortcut or another app starts it). */
	static Intent queue(boolean play, File... files) {
		StringBuilder s = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
		// Each file becomes a musicTrack item with its name as id and title. Names ending in .ogg
		// get audio/ogg and all others audio/wav, and every item declares a 20 s duration whatever
		// the file's real length.
		for (File f : files)
			s.append("<item id=\"").append(f.getName()).append("\" parentID=\"0\" restricted=\"1\"><dc:title>")
					.append(f.getName()).append("</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>")
					.append("<res protocolInfo=\"http-get:*:audio/").append(f.getName().endsWith(".ogg") ? "ogg" : "wav")
					.append(":*\" duration=\"0:00:20.000\">").append(Uri.fromFile(f)).append("</res></item>");
		// The play flag goes in EXTRA_START_PLAYING; the intent carries no data URI, only the DIDL
		// text.
		return new Intent(Intent.ACTION_MAIN).putExtra(Silanoid.EXTRA_PLAYLIST_XML, s.append("</DIDL-Lite>").toString())
				.putExtra(Silanoid.EXTRA_START_PLAYING, play);
	}

	@Test
	public void menuAndTitleTapChooseTheRenderer() throws Exception {
		r = standIn("Den", RendererStandIn.PLAIN);
		Silanoid a = start(new Intent(Intent.ACTION_MAIN), r);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.renderer));
		pick(r.device.getFriendlyName());
		// Both the service's current renderer and the title must match. Comparing with == works
		// because device returns the very object held in the service list.
		await(() -> Host.service.get().getRenderer() == device(r.udn)
				&& text(a, R.id.player_title).equals(r.device.getFriendlyName()), 5000);
		// The choice is persisted by UDN under lastrenderer, the key the next tests preset.
		assertEquals(r.udn, prefs().getString("lastrenderer", ""));

		a.findViewById(R.id.player_title).performClick();
		pick("Android Player");
		await(() -> Host.service.get().getRenderer() instanceof AndroidRenderer
				&& text(a, R.id.player_title).equals("Android Player"), 5000);
	}

	@Test
	public void lastRendererPlaysTheQueueGaplessToTheNextTrack() throws Exception {
		r = standIn("Hall", RendererStandIn.PLAIN);
		// With lastrendererq on and lastrenderer set to this UDN, a handed-over queue goes
		// straight to this renderer; gapless is on for the next-URI check.
		prefs().edit().putBoolean("lastrendererq", true).putString("lastrenderer", r.udn).putBoolean("gapless", true)
				.commit();
		// the running app lists the renderer when it is handed a queue to play (singleTask: a new intent)
		Silanoid a = start(new Intent(Intent.ACTION_MAIN), r);
		// The activity is paused around newIntent, as Android does when it delivers a new intent
		// to a running activity.
		c.pause();
		c.newIntent(queue(true, wav("a.wav", 20000), wav("b.wav", 20000)));
		c.resume();
		// no dialog: the last renderer is taken
		await(() -> r.get("TransportState").equals("PLAYING"), 20000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// the local file is published by the app's HTTP server, the renderer fetched its 20 s
		assertTrue(r.get("AVTransportURI").matches("http://127\\.0\\.0\\.1:\\d+/.*a\\.wav"));
		assertEquals("0:00:20", r.get("CurrentTrackDuration"));
		// With gapless on, the next track's URI is expected to be set on the renderer while a.wav
		// still plays.
		await(() -> r.get("NextAVTransportURI").endsWith("b.wav"), 20000);
		// compareTo on "m:ss" text is lexicographic; it orders correctly here because both sides
		// have one minute digit, e.g. "0:03" >= "0:02".
		await(() -> text(a, R.id.elapsed_left).compareTo("0:02") >= 0, 10000);

		// seek to 19 s; at the track's end the renderer moves to the next URI and the player follows
		SeekBar sb = a.findViewById(R.id.elapsed);
		// Multiplying before dividing keeps integer math from truncating to zero; for a max of
		// 20000 this gives 19000, i.e. 19 s of the 20 s track.
		sb.setProgress(sb.getMax() * 19 / 20);
		// setProgress does not call onStopTrackingTouch, so the registered listener is called by
		// hand to make the app seek.
		shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
		await(() -> r.get("AVTransportURI").endsWith("b.wav"), 10000);
		await(() -> text(a, R.id.title).equals("b.wav"), 10000);
		assertEquals("PLAYING", r.get("TransportState"));
	}

	@Test
	public void transportButtonsVolumeAndAnUnsupportedFormat() throws Exception {
		r = standIn("Kitchen", RendererStandIn.PLAIN);
		prefs().edit().putBoolean("lastrendererq", true).putString("lastrenderer", r.udn).commit();
		// queue(false, ...) loads three items without starting; c.ogg at row 2 is used for the
		// format check at the end.
		Silanoid a = start(queue(false, wav("a.wav", 20000), wav("b.wav", 20000), wav("c.ogg", 1000)), r);
		tap(a, R.id.play);
		await(() -> r.get("TransportState").equals("PLAYING") && r.get("AVTransportURI").endsWith("a.wav"), 20000);
		tap(a, R.id.pause);
		// Pause is expected to give PAUSED_PLAYBACK, unlike stop, which gives STOPPED.
		await(() -> r.get("TransportState").equals("PAUSED_PLAYBACK"), 10000);
		tap(a, R.id.play);
		await(() -> r.get("TransportState").equals("PLAYING"), 10000);
		tap(a, R.id.next);
		await(() -> r.get("AVTransportURI").endsWith("b.wav") && r.get("TransportState").equals("PLAYING"), 10000);
		tap(a, R.id.previous);
		// Also waits until the pause button is shown, meaning the player screen reached its
		// playing state before stop is tapped.
		await(() -> r.get("AVTransportURI").endsWith("a.wav") && r.get("TransportState").equals("PLAYING")
				&& a.findViewById(R.id.pause).isShown(), 10000);
		tap(a, R.id.stop);
		await(() -> r.get("TransportState").equals("STOPPED"), 10000);

		// volume keys: the remote volume 50 shows, one step up sets 52; in dB 52 % of -64..0 dB is -3072/256 dB
		volumeUp(a);
		await(() -> r.get("Volume").equals("52"), 10000);
		// With volume_db on, the next step is expected as a SetVolumeDB action in VolumeDB units
		// of 1/256 dB, as the UPnP RenderingControl service defines them.
		prefs().edit().putBoolean("volume_db", true).commit();
		volumeUp(a);
		await(() -> r.get("VolumeDB").equals("-2944"), 10000);
		assertTrue(r.received.contains("SetVolumeDB"));

		// the renderer's sink has no audio/ogg: the app refuses the item and says so
		ListView list = a.findViewById(R.id.playlist);
		// Row 2 is c.ogg; the click passes a null view with position and id 2.
		list.performItemClick(null, 2, 2);
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Format not supported"), 10000);
		// The refused item leaves the renderer on a.wav, where the earlier steps left it.
		assertTrue(r.get("AVTransportURI").endsWith("a.wav"));
	}

	@Test
	public void aStationViewedByAnotherAppPlaysOnTheRendererThroughTheRelay() throws Exception {
		IcyStreamStandIn radio = new IcyStreamStandIn("Loop FM", Arrays.asList("Band A - One"), 128);
		r = standIn("Pantry", RendererStandIn.PLAIN);
		prefs().edit().putBoolean("lastrendererq", true).putString("lastrenderer", r.udn).commit();
		// udn_relay_all goes into the preferences file named by the renderer's UDN, not into the
		// default preferences.
		RuntimeEnvironment.getApplication().getSharedPreferences(r.udn, 0).edit().putBoolean("udn_relay_all", true).commit();
		try {
			// ACTION_VIEW with an http URI of type audio/mpeg is how another app hands the stream
			// over.
			Silanoid a = start(new Intent(Intent.ACTION_VIEW)
					.setDataAndType(Uri.parse("http://127.0.0.1:" + radio.port() + "/stream"), "audio/mpeg"), r);
			// Switching to the player screen first lets tap find the play button shown.
			a.findViewById(R.id.east_player).performClick();
			tap(a, R.id.play);
			// the renderer is handed the app's relay of the endless stream and plays it
			await(() -> r.get("TransportState").equals("PLAYING"), 20000);
			assertTrue(r.get("AVTransportURI"),
					Uri.decode(r.get("AVTransportURI")).contains("/relay#http://127.0.0.1:" + radio.port() + "/stream"));
		} finally {
			// The ICY stream is stopped in finally because tearDown does not know of it.
			radio.stop();
		}
	}

	/** Taps the button once the screen shows it. */
	static void tap(Silanoid a, int id) {
		await(() -> a.findViewById(id).isShown(), 10000);
		a.findViewById(id).performClick();
	}

	static void volumeUp(Silanoid a) {
		// Any earlier volume ProgressDialog must be gone first, so the wait below sees a new one.
		await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing(), 5000);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up);
		// The first key press is expected to open the volume ProgressDialog; the key down and its
		// ACTION_UP copy from changeAction are then sent to that dialog.
		await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing(), 10000);
		Dialog d = ShadowDialog.getLatestDialog();
		d.dispatchKeyEvent(up);
		d.dispatchKeyEvent(KeyEvent.changeAction(up, KeyEvent.ACTION_UP));
	}

	/** Chooses the renderer through the menu and opens its menu with a long press on the player title. */
	static void rendererMenu(Silanoid a, RendererStandIn s, String item) {
		// The renderer is chosen through the menu only when it is not already current, so repeated
		// calls go straight to the long press.
		if (Host.service.get().getRenderer() != device(s.udn)) {
			a.onOptionsItemSelected(new RoboMenuItem(R.id.renderer));
			pick(s.device.getFriendlyName());
			await(() -> text(a, R.id.player_title).equals(s.device.getFriendlyName()), 5000);
		}
		a.findViewById(R.id.player_title).performLongClick();
		pick(item);
	}

	@Test
	public void rendererMenuPushesThePlaylistSelectsPresetsAndOpensItsPrefs() throws Exception {
		r = standIn("Porch", RendererStandIn.PLAIN);
		Silanoid a = start(queue(false, wav("a.wav", 20000), wav("b.wav", 20000)), r);
		// the queue is served as a playlist file that the renderer fetches and plays
		rendererMenu(a, r, "Push playlist");
		await(() -> r.get("TransportState").equals("PLAYING"), 20000);
		// The pushed playlist is matched by the dummy.pl. part of its URL; content holds what the
		// renderer fetched, which must name both files.
		assertTrue(r.get("AVTransportURI").matches("http://127\\.0\\.0\\.1:\\d+/.*dummy\\.pl\\..*"));
		assertTrue(r.content, r.content.contains("a.wav") && r.content.contains("b.wav"));

		rendererMenu(a, r, "Presets");
		pick("Quiet");
		// The Quiet preset is expected to set the renderer's Volume to 20.
		await(() -> r.get("Volume").equals("20"), 10000);

		rendererMenu(a, r, "Preferences");
		Intent i = shadowOf(a).getNextStartedActivity();
		// The preferences screen gets the UDN as EXTRA_NAME, matching the preferences file that is
		// read back below.
		assertEquals(r.udn, i.getStringExtra("cx.hoohol.silanoid.EXTRA_NAME"));
		ActivityController<UniversalPreference> p = Robolectric.buildActivity(UniversalPreference.class, i).setup();
		// onPreferenceChange is called directly with false, and the screen is closed before the
		// file is read.
		p.get().onPreferenceChange(p.get().findPreference("udn_stop"), false);
		p.pause().stop().destroy();
		assertEquals(false, a.getSharedPreferences(r.udn, 0).getBoolean("udn_stop", true));
		// with udn_stop off, leaving the renderer leaves it playing
		a.findViewById(R.id.player_title).performClick();
		pick("Android Player");
		// Two seconds of Host time pass before the check, so a stop sent on leaving would have
		// arrived.
		Host.run(2000);
		assertEquals("PLAYING", r.get("TransportState"));
	}

	@Test
	public void passPullAndPowerOffWithTheAppOnAnotherPhone() throws Exception {
		r = standIn("Phone", RendererStandIn.PEER);
		Silanoid a = start(queue(false, wav("a.wav", 20000), wav("b.wav", 20000)), r);
		rendererMenu(a, r, "Pass control");
		// Passing control is expected to leave the CyberRenderer without a player and, below, the
		// service without a current renderer.
		await(() -> ((CyberRenderer) device(r.udn)).getPlayer() == null, 10000);
		// The playlist state variable holds zipped text, so it is unzipped with Util.unzip before
		// the file names are searched.
		String passed = Util.unzip(r.get("A_ARG_TYPE_X_Cx_Playlist"));
		assertTrue(passed, passed.contains("a.wav") && passed.contains("b.wav"));
		await(() -> Host.service.get().getRenderer() == null, 5000);

		// the other phone's queue now holds one item: pulling it replaces this queue
		r.device.getStateVariable("A_ARG_TYPE_X_Cx_Playlist").setValue(Util.zip(queue(false, wav("c.wav", 1000))
				.getStringExtra(Silanoid.EXTRA_PLAYLIST_XML)));
		rendererMenu(a, r, "Pull playlist");
		await(() -> Host.service.get().getPlaylist().size() == 1, 10000);
		assertEquals("c.wav", Host.service.get().getPlaylist().get().get(0).getTitle());

		rendererMenu(a, r, "Power off");
		// Power off makes the device drop out of the service's renderer list; up to 15 s are
		// allowed for that.
		await(() -> device(r.udn) == null, 15000);
		assertNull(Host.service.get().getRenderer());
	}

	@Test
	public void rendererSettingsListAndChangeRenderingControlVariables() throws Exception {
		r = standIn("Attic", RendererStandIn.PLAIN);
		Silanoid a = start(new Intent(Intent.ACTION_MAIN), r);
		rendererMenu(a, r, "Settings");
		Intent i = shadowOf(a).getNextStartedActivity();
		// The started settings intent is used to build CyberRendererCtrl by hand, since
		// Robolectric does not start activities on its own.
		CyberRendererCtrl ctrl = Robolectric.buildActivity(CyberRendererCtrl.class, i).setup().get();
		ListView list = ctrl.getListView();
		// The rows fill asynchronously, so both a null adapter and the count of three are polled.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 10000);
		assertEquals(r.device.getFriendlyName(), ((TextView) ctrl.findViewById(R.id.ctrl_header)).getText().toString());
		View volume = null;
		StringBuilder rows = new StringBuilder();
		for (int j = 0; j < 3; j++) {
			// Each row view is built by getView, and the Volume row kept here is the one whose
			// EditText and button are used below.
			View v = list.getAdapter().getView(j, null, list);
			String title = ((TextView) v.findViewById(R.id.ctrl_title)).getText().toString();
			rows.append(title).append(' ');
			if (title.equals("Volume"))
				volume = v;
		}
		assertEquals("Volume VolumeDB Mute ", rows.toString());
		assertEquals("50", ((EditText) volume.findViewById(R.id.ctrl_value)).getText().toString());
		((EditText) volume.findViewById(R.id.ctrl_value)).setText("30");
		volume.findViewById(R.id.ctrl_button).performClick();
		await(() -> r.get("Volume").equals("30"), 10000);
	}

	@Test
	public void yamahaReceiverIsPoweredOnWithItsInputAndOffFromItsMenu() throws Exception {
		r = standIn("Receiver", RendererStandIn.YAMAHA);
		Silanoid a = start(new Intent(Intent.ACTION_MAIN), r);
		// Discovery of the YAMAHA kind must yield a YamahaRenderer, not a plain renderer class.
		assertTrue(device(r.udn) instanceof YamahaRenderer);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.renderer));
		pick(r.device.getFriendlyName());
		// status collects the receiver's XML state; choosing the receiver is expected to set Power
		// to On and Input_Sel to PC.
		await(() -> r.status.toString().contains("<Power>On</Power>") && r.status.toString().contains("<Input_Sel>PC</Input_Sel>"), 10000);
		rendererMenu(a, r, "Power off");
		await(() -> r.status.toString().contains("<Power>Standby</Power>"), 10000);
		assertTrue(r.received.toString(), r.received.contains("YAMAHA_AV GET Basic_Status"));
	}

	@Test
	public void multiControlKeepsOnePlayerPerRendererAndAddsToAnothersQueue() throws Exception {
		r = standIn("Left", RendererStandIn.PLAIN);
		r2 = standIn("Right", RendererStandIn.PLAIN);
		// With multi_control on, each chosen renderer keeps a queue of its own, as the counts
		// below show.
		prefs().edit().putBoolean("multi_control", true).commit();
		Silanoid a = start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(wav("a.wav", 20000)), "audio/wav"), r,
				r2);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.renderer));
		pick(r.device.getFriendlyName());
		a.onOptionsItemSelected(new RoboMenuItem(R.id.renderer));
		pick(r2.device.getFriendlyName());
		a.findViewById(R.id.east_playlist).performClick();
		ListView list = a.findViewById(R.id.playlist);
		// r2's queue is empty, while r's holds the viewed a.wav, checked after switching back.
		await(() -> text(a, R.id.player_title).equals(r2.device.getFriendlyName()) && list.getCount() == 0, 5000);
		a.findViewById(R.id.player_title).performClick();
		pick(r.device.getFriendlyName());
		// getChildCount counts laid-out rows; one is needed before child 0 can be long-pressed.
		await(() -> text(a, R.id.player_title).equals(r.device.getFriendlyName()) && list.getChildCount() == 1, 5000);
		// long press the queued item: "add to" offers the other renderer's player
		list.getChildAt(0).performLongClick();
		pick("Add to playlist");
		pick(r2.device.getFriendlyName());
		a.findViewById(R.id.player_title).performClick();
		pick(r2.device.getFriendlyName());
		// After "Add to playlist", r2's queue holds the one item from r's queue.
		await(() -> text(a, R.id.player_title).equals(r2.device.getFriendlyName()) && list.getCount() == 1, 5000);
	}
}
