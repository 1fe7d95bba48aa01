/*
 * Tests the sleep timer menu and the wake lock setting while the app plays. Picking a time sets a
 * wake-up alarm in the service's AlarmManager, which Robolectric's shadow lets the test inspect
 * and fire. Asking again cancels it, and a fired alarm stops playback and finishes the activity.
 * The wakelock setting, applied when the settings result comes back, chooses the level of the lock
 * held.
 */
package cx.hoohol.silanoid;

import static cx.hoohol.silanoid.NotificationKeysTest.field;
import static cx.hoohol.silanoid.NotificationKeysTest.prefs;
import static cx.hoohol.silanoid.NotificationKeysTest.rccState;
import static cx.hoohol.silanoid.NotificationKeysTest.start;
import static cx.hoohol.silanoid.NotificationKeysTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import host.Host;

/** J33: the sleep timer through WakeManager's alarm, and the wake-lock levels of the wakelock setting. */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {
	static AlertDialog sleepMenu(Silanoid a) {
		// Picks the sleep item and returns the dialog it shows, the latest AlertDialog.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.sleep));
		Host.run(200);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void sleepTimerStopsAndQuitsAndCanBeCancelled() throws Exception {
		Silanoid a = start();
		a.findViewById(R.id.play).performClick();
		waitFor("playing", () -> a.findViewById(R.id.pause).isShown());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) SilService.service.getSystemService(Context.ALARM_SERVICE));
		AlertDialog times = sleepMenu(a);
		assertEquals("15 minutes", times.getListView().getAdapter().getItem(2));
		// now is read before the click, so the trigger time can only be later. The check allows 5
		// s of slack.
		long now = System.currentTimeMillis();
		shadowOf(times).clickOnItem(2);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// Item 2, "15 minutes", is 15 × 60 000 = 900 000 ms after now.
		assertEquals(now + 900000, alarm.triggerAtTime, 5000);
		// asked again, the menu offers to cancel
		sleepMenu(a).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(200);
		assertNull(alarms.peekNextScheduledAlarm());

		shadowOf(sleepMenu(a)).clickOnItem(0);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// Waits until the activity finishes and rccState reports 1.
		waitFor("stopped and quit", () -> a.isFinishing() && rccState() == 1);
	}

	static int wakeFlags() {
		PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
		// Reads the latest wake lock's mFlags by reflection while it is held, and gives 0 once it
		// is released.
		return wl.isHeld() ? field(wl, PowerManager.WakeLock.class, "mFlags", Integer.class) : 0;
	}

	@Test
	public void wakeLockFollowsItsSetting() throws Exception {
		Silanoid a = start();
		// the default level 2: a partial lock, and a 10 s alarm while the screen is off
		assertEquals(PowerManager.PARTIAL_WAKE_LOCK, wakeFlags() & PowerManager.WAKE_LOCK_LEVEL_MASK);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) SilService.service.getSystemService(Context.ALARM_SERVICE));
		a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.run(200);
		// Screen off schedules a repeating alarm with a 10 000 ms interval; screen on removes it
		// again.
		assertEquals(10000, alarms.peekNextScheduledAlarm().interval);
		a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.run(200);
		assertNull(alarms.peekNextScheduledAlarm());
		// changed in the settings: 5 keeps the screen bright, 0 holds no lock
		a.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		Intent settings = shadowOf(a).getNextStartedActivity();
		prefs().edit().putString("wakelock", "5").commit();
		// The same settings intent is answered twice, once for each stored value, and each time
		// the lock is reapplied.
		shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, wakeFlags() & PowerManager.WAKE_LOCK_LEVEL_MASK);
		prefs().edit().putString("wakelock", "0").commit();
		shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
