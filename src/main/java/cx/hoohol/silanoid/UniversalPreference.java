package cx.hoohol.silanoid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import cx.hoohol.util.Log;

import java.util.Map;

/**
 * Edits one device's preferences, stored in a SharedPreferences file named after its UDN.
 */
public class UniversalPreference extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    private static final String TAG = "UniversalPreference";

    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Use the device-specific Renderer List xml file
        Intent intent = getIntent();
        String udn = intent.getStringExtra("cx.hoohol.silanoid.EXTRA_NAME");
        // Prepare defaults and current values for that specific device
        DeviceIfc device = SilService.service.getDevice(udn);
        // Must run before getAll() below, because only keys already in the file get a change
        // listener.
        device.syncUdnPrefs();
        // Use the device specific preference file for this activity
        mPrefs = getSharedPreferences(udn, MODE_PRIVATE);
        mEditor = mPrefs.edit();

        // Falls back to R.xml.rendererprefs when no resource extra was passed.
        addPreferencesFromResource(
                intent.getIntExtra("cx.hoohol.silanoid.EXTRA_RESOURCE", R.xml.rendererprefs));

        // Find all stored preferences and add a change listener
        Map<String, Object> map = (Map<String, Object>) mPrefs.getAll();
        // A preference from the XML whose key is absent from the file gets no listener, so its
        // changes are not recorded here.
        for(Map.Entry<String, Object> e : map.entrySet()) {
            String key = e.getKey();
            Preference pref = findPreference(key);
            if (pref != null) {
                pref.setOnPreferenceChangeListener(this);
            }
        }
    }

    /**
     * Record the change; it is committed when the activity is destroyed.
     */
    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue)
    {
        // Store change to active pref set:
        String key = pref.getKey();
        // Only Boolean and String values are recorded. Other types are still accepted, because the
        // method returns true.
        if (newValue.getClass() == Boolean.class)
            mEditor.putBoolean(key, (Boolean) newValue);
        if (newValue.getClass() == String.class)
            mEditor.putString(key, (String)newValue);
        // Returning true also lets the preference persist the value through its own
        // SharedPreferences.
        return true;
    }

    /**
     * Copy the values of prefs2, falling back to the defaults, into both prefs1 and prefs2.
     * @param prefs1 Preferences to receive the values
     * @param prefs2 Device preferences to read the values from
     * @param defaultPrefs Keys to sync with their default values
     */
    public static void syncPreferences(SharedPreferences prefs1,
            SharedPreferences prefs2,
            Map<String, Object> defaultPrefs) {
        // Each key gets the value from prefs2, or the default when absent, and is written to both
        // files. Defaults that are neither Boolean nor String are skipped. The two commits are
        // separate.
        SharedPreferences.Editor editor = prefs1.edit();
        SharedPreferences.Editor udnEditor = prefs2.edit();
        // Enumerate all possible prefs of prefs2
        for(Map.Entry<String, Object> e : defaultPrefs.entrySet()) {
            String key = e.getKey();
            Object val = e.getValue();
            if (val.getClass() == Boolean.class) {
                boolean value = prefs2.getBoolean(key, (Boolean)val);
                Log.v(TAG, "pref " + key + ": " + value);
                // Cache value from device preferences
                editor.putBoolean(key, value);
                udnEditor.putBoolean(key, value);
                continue;
            }
            if (val.getClass() == String.class) {
                String value = prefs2.getString(key, (String)val);
                Log.v(TAG, "pref " + key + ": " + value);
                // Cache value from device preferences
                editor.putString(key, value);
                udnEditor.putString(key, value);
            }
        }
        editor.commit();
        udnEditor.commit();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Changes recorded by onPreferenceChange() are only written here.
        mEditor.commit();
    }

}
