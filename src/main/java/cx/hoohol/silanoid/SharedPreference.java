/*
 * Shows the app-wide settings from R.xml.sharedprefs and adapts them to installed apps, a hidden
 * click counter and the API level. Scrobbling is only usable when the package fm.last.android is
 * installed. Each click on the "experimental" entry steps a counter through 0..13. On each resume
 * the counter is rounded down to 0 or 7, and the "extra" option is only shown at 7 or above. The
 * "private" option is always removed from the screen.
 */
package cx.hoohol.silanoid;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import cx.hoohol.util.Log;

public class SharedPreference extends PreferenceActivity {
    private static String TAG = "SharedPreference";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.sharedprefs);
        // Disable Scrobble without Player
        Preference scrobbling = findPreference("scrobbling");
        if (isLastFmInstalled()) {
            scrobbling.setEnabled(true);
        } else {
            scrobbling.setEnabled(false);
            // The stored flag is cleared and committed, so the saved value matches the disabled
            // control.
            scrobbling.getEditor().putBoolean("scrobbling", false).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceScreen prefScreen = getPreferenceScreen();
        // Round experimental counter down to a multiple of 7
        SharedPreferences prefs = prefScreen.getSharedPreferences();
        int inc = prefs.getInt("experimental", 0);
        // Integer division drops partial progress, e.g. inc 10 gives tmp 7 and inc 6 gives tmp 0,
        // so only full runs of seven clicks persist.
        int tmp = (inc / 7) * 7;
        if (inc != tmp) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("experimental", tmp);
            editor.commit();
        }
        // Setup Clicker
        Preference pref = findPreference("experimental");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new Incrementer());
        }
        // Remove "private" option
        pref = findPreference("private");
        if (pref != null) {
            pref.setEnabled(false);
            pref.setShouldDisableView(true);
            prefScreen.removePreference(pref);
        }
        // Remove "extra" option below level 1
        pref = findPreference("extra");
        if (pref != null) {
            // The unrounded inc is tested, but rounding down to a multiple of 7 never crosses 7,
            // so the result is the same as testing tmp.
            if (inc >= 7) {
                pref.setEnabled(true);
            } else {
                pref.setEnabled(false);
                pref.setShouldDisableView(true);
                prefScreen.removePreference(pref);
            }
        }
        // Disable the download option that doesn't apply to this API level
        if (SilService.apiLevel < 19) {
            pref = findPreference("prefer_external");
        } else {
            pref = findPreference("dwn_subdir");
        }
        if (pref != null) {
            pref.setEnabled(false);
        }
    }
    
    private class Incrementer implements Preference.OnPreferenceClickListener {
        public boolean onPreferenceClick(Preference p) {
            int inc = p.getSharedPreferences().getInt("experimental", 0);
            Log.v(TAG, "Preference Experimental clicked: " + inc);
            // The modulo wraps 13 back to 0, so after rounding only the levels 0 and 7 remain.
            inc = (inc + 1) % 14;
            SharedPreferences.Editor editor = p.getEditor();
            editor.putInt("experimental", inc);
            editor.commit();
            // Returning true marks the click as handled.
            return true;
        }
    }

    private boolean isLastFmInstalled() {
        PackageManager packageManager = getPackageManager();
        try {
            // This throws when the package is absent, and any exception counts as not installed.
            packageManager.getPackageInfo("fm.last.android", PackageManager.GET_ACTIVITIES);
            return true;
        }catch( Exception e ) {
            return false;
        }
    }
}
