/*
 * Robolectric tests of the activity's dialogs: each test starts the app on a simulated phone,
 * steers it into one situation, then finds the dialog through shown, checks its message and
 * presses a button. The Wi-Fi test keeps one mobile-data network across three launches of the
 * activity, so the "wan" preference written by one launch decides whether the next one asks. The
 * fatal test plants a serialized object in the device cache that holds up its own read until the
 * service has an activity. The progress test compares uptime before and after showProgress.
 */
package cx.hoohol.silanoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import cx.hoohol.util.Util;
import host.Host;

/** J2: the Wi-Fi warning, the fatal dialog when the control point cannot start, the low-memory dialog. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	/**
	 * Gives the latest dialog only while it is still showing, so a dismissed dialog reads as null,
	 * which the assertNull checks depend on; the cast takes the latest dialog, if any, to be an
	 * AlertDialog.
	 */
	static AlertDialog shown() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	@Test
	public void wifiWarningCancelDontAskQuit() throws Exception {
		Host.prepare();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The mobile connection is set on the shadowed ConnectivityManager before the service and
		// the activity are created, so their start-up sees a connected network that is not Wi-Fi.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		SilService.sEthernetOn = false; // as in a fresh process
		Host.createService();
		Silanoid a = Robolectric.buildActivity(Silanoid.class).setup().get();
		AlertDialog d = shown();
		assertEquals(a.getString(R.string.wifi_msg), shadowOf(d).getMessage());
		assertFalse(SilService.sEthernetOn); // mobile data is no local network: no Chromecast
		NavigationTest.click(d, AlertDialog.BUTTON_NEUTRAL); // Cancel
		assertNull(shown());
		// Cancel only closes the dialog: the activity keeps running and "wan" stays unset, which
		// is why the next launch asks again.
		assertFalse(a.isFinishing() || NavigationTest.prefs().getBoolean("wan", false));

		// A second launch, with create() only, still finds "wan" unset and shows the dialog; Don't
		// ask then stores wan=true.
		a = Robolectric.buildActivity(Silanoid.class).create().get();
		NavigationTest.click(shown(), AlertDialog.BUTTON_NEGATIVE); // Don't ask
		assertTrue(NavigationTest.prefs().getBoolean("wan", false));
		Robolectric.buildActivity(Silanoid.class).create();
		assertNull(shown()); // asks no more

		// Clearing "wan" brings the dialog back for the Quit case.
		NavigationTest.prefs().edit().putBoolean("wan", false).commit();
		a = Robolectric.buildActivity(Silanoid.class).create().get();
		NavigationTest.click(shown(), AlertDialog.BUTTON_POSITIVE); // Quit
		assertTrue(a.isFinishing());
	}

	/** A broken device cache entry, read back only once the activity is bound (as it is on a phone by then). */
	static class Late implements Serializable {
		/**
		 * Polls every 20 ms, at most 500 times (about ten seconds), until the service exists and
		 * reports an activity, so deserializing the cached vector finishes only after the activity
		 * is bound.
		 */
		private void readObject(ObjectInputStream in) throws Exception {
			for (int i = 0; i < 500 && (SilService.service == null || SilService.service.getActivity() == null); i++)
				Thread.sleep(20);
		}
	}

	@Test
	public void fatalDialogWhenControlPointCannotStart() throws Exception {
		// The vector holding one Late is serialized into the device_cache preference, and the UPnP
		// server preference is enabled alongside it.
		Vector<Object> broken = new Vector<Object>();
		broken.add(new Late());
		Silanoid a = NavigationTest.start(null, "upnp_server_enabled", true,
				"device_cache", Util.stringSerialize(broken)).get();
		Host.run(500);
		AlertDialog d = shown();
		assertEquals(a.getString(R.string.fatal_msg), shadowOf(d).getMessage());
		NavigationTest.click(d, AlertDialog.BUTTON_NEUTRAL); // Quit
		assertTrue(a.isFinishing());
	}

	@Test
	public void lowMemoryDialogUnlessErrorsSuppressed() throws Exception {
		// With suppress_errors on, a low-memory call shows nothing; once the preference is
		// cleared, the same call shows a dialog whose message is low_memory_msg followed by a
		// newline and an opening parenthesis.
		Silanoid a = NavigationTest.start(null, "suppress_errors", true).get();
		a.onLowMemory();
		assertNull(shown());
		NavigationTest.prefs().edit().putBoolean("suppress_errors", false).commit();
		a.onLowMemory();
		AlertDialog d = shown();
		assertTrue(shadowOf(d).getMessage().toString().startsWith(a.getString(R.string.low_memory_msg) + "\n("));
		NavigationTest.click(d, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
	}

	/** A load that ends within the progress delay shows no dialog and does not hold up the screen meanwhile. */
	@Test
	public void progressShowsOnlyForSlowLoads() throws Exception {
		Silanoid a = NavigationTest.start(null).get();
		// Uptime is unchanged across showProgress, so the call itself waits on nothing; dismissing
		// at once and then running 1000 ms leaves no ProgressDialog among all dialogs shown.
		long t = SystemClock.uptimeMillis();
		a.showProgress("", "Loading");
		assertEquals(t, SystemClock.uptimeMillis());
		a.dismissProgress();
		Host.run(1000);
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
		// Without a dismiss, after Host.run(700) the latest dialog is a showing ProgressDialog.
		a.showProgress("", "Loading");
		Host.run(700);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
	}
}
