/*
 * Checks the settings screens against the app. Some entries are hidden or disabled until they are
 * unlocked or the needed package is installed. Changes take effect when the app receives the
 * result of the settings screen, even a cancelled one. Each renderer keeps its own preferences,
 * reached from its playlist context menu and from the settings' Renderers screen. tap clicks
 * entries by key or title, and change opens UniversalPreference for a device, taps an entry, tears
 * the activity down, and reads the stored boolean from the preferences file named by the device's
 * UDN.
 */
package cx.hoohol.silanoid;

import static cx.hoohol.silanoid.NavigationTest.prefs;
import static cx.hoohol.silanoid.NavigationTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.cybergarage.http.HTTPRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cx.hoohol.util.SdcardCache;
import host.Host;
import upnp.RendererStandIn;

/** J60: the settings, their changes applied on return, the preferences of each device. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/** Taps the entry of this key (or title) on a preference screen's list. */
	static void tap(PreferenceActivity p, String key) {
		// Clicks each entry whose key or title matches, not only the first. A missing title
		// compares as the string "null".
		ListView l = p.getListView();
		ListAdapter entries = l.getAdapter();
		for (int i = 0; i < entries.getCount(); i++)
			if (key.equals(((Preference) entries.getItem(i)).getKey())
					|| key.equals(String.valueOf(((Preference) entries.getItem(i)).getTitle())))
				l.performItemClick(entries.getView(i, null, l), i, entries.getItemId(i));
	}

	static Intent settings(Silanoid a) {
		// Returns the intent that the settings item started, which later screens are built from.
		OptionsMenuTest.pick(a, R.id.settings);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void settingsScreenHidesAndUnlocks() throws Exception {
		// scrobbling is started as true, yet the screen disables it and the stored value reads
		// false while the package is absent.
		Silanoid a = start(null, "scrobbling", true).get();
		Intent i = settings(a);
		SharedPreference s = Robolectric.buildActivity(SharedPreference.class, i).setup().get();
		assertFalse(s.findPreference("scrobbling").isEnabled()); // no Last.fm here
		assertFalse(prefs().getBoolean("scrobbling", true));
		assertNull(s.findPreference("private"));
		assertNull(s.findPreference("extra"));
		assertFalse(s.findPreference("dwn_subdir").isEnabled()); // API 19 and later
		// Seven taps on the experimental entry are the count this test uses to unlock the extra
		// entry.
		for (int n = 0; n < 7; n++)
			tap(s, "experimental");
		// The screen is rebuilt from the same intent, because the first instance was built before
		// the unlock.
		s = Robolectric.buildActivity(SharedPreference.class, i).setup().get();
		assertTrue(s.findPreference("extra").isEnabled());

		PackageInfo lastfm = new PackageInfo();
		lastfm.packageName = "fm.last.android";
		shadowOf(a.getPackageManager()).installPackage(lastfm);
		// Built again after the package is installed, since the check happens when the screen is
		// set up.
		s = Robolectric.buildActivity(SharedPreference.class, i).setup().get();
		assertTrue(s.findPreference("scrobbling").isEnabled());
	}

	@Test
	public void returnFromSettingsAppliesChanges() throws Exception {
		Silanoid a = start(null).get();
		ListView browser = a.findViewById(R.id.browserlist);
		assertEquals(a.getString(R.string.local_server), StartTest.rowTitle(browser, 0));
		SdcardCache.put("thumb", new byte[] { 1 });
		Intent i = settings(a);
		SharedPreference s = Robolectric.buildActivity(SharedPreference.class, i).setup().get();
		((EditTextPreference) s.findPreference("read_timeout")).setText("1");
		((CheckBoxPreference) s.findPreference("thumb_cache")).setChecked(false);
		((CheckBoxPreference) s.findPreference("local_server_enabled")).setChecked(false);
		((ListPreference) s.findPreference("fontsize")).setValue("2");
		((ListPreference) s.findPreference("screenorientation")).setValue("landscape");
		s.finish();
		// A RESULT_CANCELED result still applies all five changes, as the checks below show.
		shadowOf(a).receiveResult(i, Activity.RESULT_CANCELED, null);
		Host.run(1000);

		// A one-slot loopback socket that is never accepted or answered. With read_timeout set to
		// "1", the request has to come back within 5 s.
		try (ServerSocket mute = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			HTTPRequest req = new HTTPRequest(); // the app's HTTP client gives up after a second
			req.setMethod("GET");
			long t = System.currentTimeMillis();
			req.post("127.0.0.1", mute.getLocalPort());
			assertTrue(System.currentTimeMillis() - t < 5000);
		}
		// With the thumb cache turned off, the entry stored before the settings were opened is
		// gone.
		assertNull(SdcardCache.get("thumb"));
		// With the local server off, the browser root that listed it first is now empty.
		assertEquals(0, browser.getCount());
		TextView title = a.findViewById(R.id.title);
		// fontsize "2" gives a 24 sp title: the pixel size divided by scaledDensity, within 0.1.
		assertEquals(24, title.getTextSize() / a.getResources().getDisplayMetrics().scaledDensity, 0.1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
	}

	/** Opens UniversalPreference from this intent, taps the entry of key and leaves: the value stored for udn. */
	static boolean change(Intent device, String key, String udn) {
		ActivityController<UniversalPreference> u = Robolectric.buildActivity(UniversalPreference.class, device).setup();
		tap(u.get(), key);
		// The activity is torn down fully before the value is read. Because of the false default,
		// a true result means true was stored.
		u.pause().stop().destroy();
		return u.get().getSharedPreferences(udn, 0).getBoolean(key, false);
	}

	@Test
	public void preferencesOfEachDevice() throws Exception {
		// The low 16 bits of nanoTime as hex make the name differ from run to run: for example,
		// 0x1a2b gives "Shelf 1a2b".
		RendererStandIn r = new RendererStandIn("Shelf " + Long.toHexString(System.nanoTime() & 0xffff), RendererStandIn.PLAIN);
		try {
			Silanoid a = start(null, "upnp_server_enabled", true, "mxvalue", "1").get();
			a.findViewById(R.id.west_playlist).performClick();
			ListView pl = a.findViewById(R.id.playlist);
			for (int i = 0; i < 100 && NavigationTest.row(pl, r.device.getFriendlyName()) < 0; i++)
				Host.run(200);
			Host.run(300);
			// The Preferences context item on the Android Player row starts an intent that carries
			// the localprefs resource.
			Intent local = OptionsMenuTest.context(a, pl, NavigationTest.row(pl, "Android Player"), R.string.preferences);
			assertEquals(R.xml.localprefs, local.getIntExtra(Silanoid.EXTRA_RESOURCE, 0));
			assertTrue(change(local, "udn_default_type", a.getAndrRenderer().getUDN()));

			// the settings' "Renderers" screen lists each renderer with its own preferences
			SharedPreference s = Robolectric.buildActivity(SharedPreference.class, settings(a)).setup().get();
			tap(s, "Renderers");
			Intent list = shadowOf(s).getNextStartedActivity();
			RendererPreference rp = Robolectric.buildActivity(RendererPreference.class, list).setup().get();
			PreferenceScreen screen = rp.getPreferenceScreen();
			Intent upnp = null;
			// Picks the renderer's entry by its friendly name; upnp stays null if the renderer is
			// not listed.
			for (int i = 0; i < screen.getPreferenceCount(); i++)
				if (screen.getPreference(i).getTitle().equals(r.device.getFriendlyName()))
					upnp = screen.getPreference(i).getIntent();
			assertEquals(R.xml.rendererprefs, upnp.getIntExtra(Silanoid.EXTRA_RESOURCE, 0));
			assertTrue(change(upnp, "udn_radio_relay", r.udn));
		} finally {
			r.stop();
		}
	}
}
