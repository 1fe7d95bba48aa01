/*
 * Tests the app's own UPnP renderer from outside. The app starts with its renderer enabled under a
 * random UUID, then a cybergarage ControlPoint on the same machine finds that device by UDN and
 * posts AVTransport, rendering control, connection manager and vendor X_Cx actions. Replies,
 * evented LastChange values and Robolectric MediaPlayer shadows show the effects. Every test calls
 * start first, and stop runs after each test. find, waitFor and rendererMenu poll with Host.run
 * between tries and fail after 50 rounds, and player fails when no matching shadow exists.
 */
package cx.hoohol.silanoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import cx.hoohol.silanoid.renderer.AndroidRenderer;
import cx.hoohol.util.Util;
import host.Host;

/** J31: the phone's own renderer "Android Player" as another control point on loopback sees it. */
@RunWith(RobolectricTestRunner.class)
public class OwnRendererTest {
	static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
	/**
	 * substring(5) drops the "uuid:" prefix for the preference, and substring(5, 13) gives its
	 * first eight hex digits for a distinct friendly name.
	 */
	final String udn = "uuid:" + UUID.randomUUID();
	/**
	 * Filled by the MediaPlayer create listener and read by the test, hence a concurrent list.
	 */
	final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
	/**
	 * Each event is stored as "variable=value" for waitFor to match.
	 */
	final List<String> events = new CopyOnWriteArrayList<String>();
	ActivityController<Silanoid> app;
	ControlPoint cp;

	/** The app with its renderer on, and another control point; other tests' control points look for "Android Player". */
	Device start(String name) {
		// The preferences are written before the activity is built, so the renderer starts with
		// this UUID and name.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("start_renderer", true)
				.putString("android_renderer_uuid", udn.substring(5)).putString("android_renderer_name", name).commit();
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
		Host.prepare();
		app = Robolectric.buildActivity(Silanoid.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		Host.createService();
		app.setup();
		Host.run(2000);
		cp = new ControlPoint(0, 0);
		cp.addEventListener((sid, seq, var, value) -> events.add(var + "=" + value));
		cp.start();
		Device phone = find(true);
		assertEquals(name, phone.getFriendlyName());
		return phone;
	}

	@After
	public void stop() {
		// cp stays null when start failed before creating it.
		if (cp != null)
			cp.stop();
		((AndroidRenderer) Host.service.get().getAndrRenderer()).stopUpnp(); // not found by later tests
		app.pause().stop().destroy();
	}

	@Test
	public void playsOnThePhone() {
		Device phone = start("Phone " + udn.substring(5, 13));
		// Subscribing to AVTransport brings a first LastChange event that reports STOPPED.
		assertTrue(cp.subscribe(phone.getServiceByType(AVT), 3600));
		waitFor("LastChange", "TransportState val=\"STOPPED\"");
		assertTrue(out(post(phone, "GetProtocolInfo"), "Sink").contains("http-get:*:audio/mpeg:*"));
		assertEquals("0", out(post(phone, "GetCurrentConnectionIDs"), "ConnectionIDs"));

		AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		post(phone, "SetVolume", "InstanceID", "0", "Channel", "Master", "DesiredVolume", "40");
		// The UPnP volume is a percentage of the music stream's maximum, with integer division. If
		// the maximum were 15, 40 * 15 / 100 = 6. GetVolume still answers the requested 40.
		assertEquals(40 * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("40", out(post(phone, "GetVolume", "InstanceID", "0", "Channel", "Master"), "CurrentVolume"));

		String song = "http://127.0.0.1:9/song.mp3";
		// The duration of 180000 ms is what GetPositionInfo reports as 0:03:00 below.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(180000, 0));
		post(phone, "SetAVTransportURI", "InstanceID", "0", "CurrentURI", song, "CurrentURIMetaData", didl("Song", song));
		post(phone, "Play", "InstanceID", "0", "Speed", "1");
		Host.run(500);
		ShadowMediaPlayer mp = player(song);
		assertEquals(ShadowMediaPlayer.State.STARTED, mp.getState());
		assertEquals("PLAYING", out(post(phone, "GetTransportInfo", "InstanceID", "0"), "CurrentTransportState"));
		waitFor("LastChange", "TransportState val=\"PLAYING\"");

		post(phone, "Seek", "InstanceID", "0", "Unit", "REL_TIME", "Target", "0:01:00");
		Host.run(100);
		Action pos = post(phone, "GetPositionInfo", "InstanceID", "0");
		// RelTime and TrackDuration are read from the same reply and checked together.
		assertEquals("0:01:00 0:03:00", out(pos, "RelTime") + " " + out(pos, "TrackDuration"));
		post(phone, "Pause", "InstanceID", "0");
		assertEquals(ShadowMediaPlayer.State.PAUSED, mp.getState());
		assertEquals("PAUSED_PLAYBACK", out(post(phone, "GetTransportInfo", "InstanceID", "0"), "CurrentTransportState"));
		post(phone, "Play", "InstanceID", "0", "Speed", "1");
		assertEquals(ShadowMediaPlayer.State.STARTED, mp.getState());
		post(phone, "SetPlayMode", "InstanceID", "0", "NewPlayMode", "REPEAT_ONE");
		Host.run(200);
		// getPlayMode turns the player's numeric mode into its UPnP name.
		assertEquals("REPEAT_ONE", Player.getPlayMode(Host.service.get().getPlayer().getPlayMode()));
		post(phone, "Stop", "InstanceID", "0");
		assertEquals("STOPPED", out(post(phone, "GetTransportInfo", "InstanceID", "0"), "CurrentTransportState"));
	}

	@Test
	public void vendorActions() {
		Device phone = start("Phone " + udn.substring(5, 13));
		String one = "http://127.0.0.1:9/one.mp3", two = "http://127.0.0.1:9/two.mp3";
		for (String s : new String[] { one, two })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s), new ShadowMediaPlayer.MediaInfo(180000, 0));
		// didl("", "").indexOf("<item") is the length of the header before the item, and it is the
		// same for any title. Cutting Two's DIDL there keeps its item and closing tag, which
		// replace One's closing tag to give one document with two items.
		String queue = didl("One", one).replace("</DIDL-Lite>", didl("Two", two).substring(didl("", "").indexOf("<item")));
		// The playlist is sent compressed with Util.zip and read back with Util.unzip.
		post(phone, "X_Cx_SetAVPlaylist", "InstanceID", "0", "NewPlaylist", Util.zip(queue), "NewPlayMode", "REPEAT");
		Host.run(500);
		SilService s = Host.service.get();
		assertEquals("2 REPEAT", s.getPlaylist().get().size() + " " + Player.getPlayMode(s.getPlayer().getPlayMode()));
		String pulled = Util.unzip(out(post(phone, "X_Cx_GetAVPlaylist", "InstanceID", "0"), "Playlist"));
		assertTrue(pulled, pulled.contains(">One<") && pulled.contains(">Two<"));
		// Right after loading, Next starts the first entry, so the following Previous begins from
		// the first one.
		post(phone, "Next", "InstanceID", "0");
		Host.run(500);
		assertEquals(ShadowMediaPlayer.State.STARTED, player(one).getState());
		post(phone, "Previous", "InstanceID", "0"); // REPEAT: from the first to the last
		Host.run(500);
		assertEquals(ShadowMediaPlayer.State.STARTED, player(two).getState());

		assertTrue(out(post(phone, "GetPlaylistInfo", "InstanceID", "0", "PlaylistType", "Static"), "PlaylistInfo")
				.contains("extendedType=\"DLNA.ORG_PN=DIDL_V\""));
		post(phone, "X_Cx_SetBooleanParameter", "InstanceID", "0", "ParameterName", "VisibleInfo", "ParameterValue", "1");
		Host.run(200);
		assertEquals("true", out(post(phone, "X_Cx_GetBooleanParameter", "InstanceID", "0", "ParameterName", "VisibleInfo"),
				"ParameterValue"));
		// Each pair names both the action suffix and its argument; the value set must come back
		// unchanged.
		String[][] values = { { "Crossfade", "2" }, { "ProtocolInfo", "audio/x-test" }, { "Slideshow", "7" } };
		for (String[] v : values) {
			post(phone, "X_Cx_Set" + v[0], "InstanceID", "0", v[0], v[1]);
			assertEquals(v[1], out(post(phone, "X_Cx_Get" + v[0], "InstanceID", "0"), v[0]));
		}
		post(phone, "X_Cx_SetCrossfade", "InstanceID", "0", "Crossfade", "0");

		post(phone, "X_Cx_PowerOff", "InstanceID", "0");
		Host.run(1500);
		// PowerOff ends the app: the activity is finishing after the host has run.
		assertTrue(app.get().isFinishing());
	}

	@Test
	public void menuOffOnAndAnnounce() {
		// This test uses the friendly name that other tests' control points look for.
		start("Android Player");
		final List<String> alive = new CopyOnWriteArrayList<String>();
		// Only alive announcements from this device are kept, by their NT value.
		cp.addNotifyListener(p -> {
			if (p.isAlive() && p.getUSN().startsWith(udn))
				alive.add(p.getNT());
		});
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 3 exists while the renderer is active.
		Notification active = shadowOf(nm).getNotification(3);
		assertNotNull("UPnP active", active);

		rendererMenu(app.get(), R.string.stop_upnp);
		find(false);
		assertNull(shadowOf(nm).getNotification(3));
		// getBoolean defaults to true here, so the check passes only if stop_upnp stored false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("start_renderer", true));
		rendererMenu(app.get(), R.string.start_upnp);
		find(true);

		alive.clear();
		// Delivering the notification's saved intent to the running activity must make the device
		// announce itself again as a root device.
		app.newIntent(shadowOf(shadowOf(nm).getNotification(3).contentIntent).getSavedIntent());
		Host.run(1000);
		assertTrue(alive.toString(), alive.contains("upnp:rootdevice"));
	}

	/** A long press on the player's title opens the renderer's menu, built on a thread; its entries follow the renderer's state. */
	static void rendererMenu(Silanoid a, int label) {
		List<CharSequence> items = null;
		for (int n = 0; n < 50; n++) {
			// The long press is repeated only every tenth round, on rounds 0, 10, 20, 30 and 40.
			// The menu is built on a thread, so the rounds between give it time to appear.
			if (n % 10 == 0)
				a.findViewById(R.id.player_title).performLongClick();
			Host.run(100);
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			if (menu == null || !menu.isShowing())
				continue;
			items = Arrays.asList(shadowOf(menu).getItems());
			if (items.contains(a.getString(label))) {
				shadowOf(menu).clickOnItem(items.indexOf(a.getString(label)));
				Host.run(500);
				return;
			}
			// A menu without the label, for example one built before the renderer's state changed,
			// is closed before the next try.
			menu.dismiss();
		}
		// items holds the last entries seen, or null if no menu ever showed.
		fail(a.getString(label) + " not in " + items);
	}

	/**
	 * Returns the device when present is true, or null once it is gone. Between scans it sends a
	 * root device search with a wait of 1 and runs the host.
	 */
	Device find(boolean present) {
		for (int i = 0; i < 50; i++) {
			Device found = null;
			for (Device d : cp.getDeviceList())
				if (d.getUDN().equals(udn))
					found = d;
			if ((found != null) == present)
				return found;
			cp.search("upnp:rootdevice", 1);
			Host.run(200);
		}
		fail(udn + (present ? " not found" : " still there"));
		return null;
	}

	void waitFor(String var, String part) {
		for (int i = 0; i < 50; i++) {
			for (String e : events)
				if (e.startsWith(var + "=") && e.contains(part))
					return;
			Host.run(100);
		}
		fail(var + " with " + part + " not in " + events);
	}

	/**
	 * Returns the first shadow created for that data source.
	 */
	ShadowMediaPlayer player(String source) {
		for (ShadowMediaPlayer p : players)
			if (DataSource.toDataSource(source).equals(p.getDataSource()))
				return p;
		fail("no player for " + source);
		return null;
	}

	/**
	 * args are name, value pairs. A failed post fails the test with the status description as its
	 * message.
	 */
	static Action post(Device d, String name, String... args) {
		Action a = d.getAction(name);
		for (int i = 0; i < args.length; i += 2)
			a.setArgumentValue(args[i], args[i + 1]);
		assertTrue(name + ": " + a.getStatus().getDescription(), a.postControlAction());
		return a;
	}

	/**
	 * Reads an output argument after post has filled the action with the reply.
	 */
	static String out(Action a, String name) {
		return a.getArgument(name).getValue();
	}

	/**
	 * Builds a one-item DIDL-Lite music track. The title doubles as the item id, and the duration
	 * 0:03:00 matches the 180000 ms media info.
	 */
	static String didl(String title, String url) {
		return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
				+ " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"" + title + "\" parentID=\"0\" restricted=\"1\">"
				+ "<dc:title>" + title + "</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
				+ "<res protocolInfo=\"http-get:*:audio/mpeg:*\" duration=\"0:03:00\">" + url + "</res></item></DIDL-Lite>";
	}
}
