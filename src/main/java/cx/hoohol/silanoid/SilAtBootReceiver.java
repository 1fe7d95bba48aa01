/*
 * Reacts only to the boot-completed broadcast. It reads the "bootstartdelay" setting in seconds
 * and converts it to milliseconds. When that value is positive, it launches the Silanoid activity
 * in a new task and passes the delay as an extra. A zero or negative value disables autostart.
 */
package cx.hoohol.silanoid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import cx.hoohol.util.Util;

public class SilAtBootReceiver extends BroadcastReceiver {
    private static final String TAG = "SilAtBootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "onReceive " + intent.getAction());
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Start delayed Receiver Activity here
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            Log.v(TAG, "bootstartdelay: " + mPrefs.getString("bootstartdelay", ""));
            // For example, "5" becomes 5000 ms, and the default "0" stops at the next check.
            int setupDelay = Util.toInt(mPrefs.getString("bootstartdelay", "0")) * 1000;
            if (setupDelay <= 0) {
                Log.v(TAG, "exit");
                return;
            }
            // Delay restart for a moment to allow network connections to be established
            SystemClock.sleep(2000);
            Log.v(TAG, "start activity");
            final Intent actIntent = new Intent(Intent.ACTION_MAIN);
            actIntent.setClass(context, Silanoid.class);
            actIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // A new task is required when an activity is started from a receiver's non-activity
            // context.
            actIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The extra holds the configured delay in milliseconds, separate from the fixed
            // two-second sleep above.
            actIntent.putExtra("cx.hoohol.silanoid.EXTRA_SETUP_DELAY", setupDelay);
            context.startActivity(actIntent);
        }
    }
}
