/*
 * Builds a settings screen with one entry for each renderer in the service's renderer list that
 * offers a preference resource. Each entry opens UniversalPreference for that device.
 * onPreferenceChange refuses every change by returning false.
 */
package cx.hoohol.silanoid;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import cx.hoohol.silanoid.renderer.RendererIfc;

public class RendererPreference extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    private static final String TAG = "RendererPreference";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.rendererscreen);

        PreferenceScreen screen = getPreferenceScreen();
        // Get Renderer List from remote devices

        final SilService service = SilService.service;
        MediaQueue rlist = service.getRendererList();

        Preference pref;
        // Enumerate Renderers
        for (MediaObject mo : rlist) {
            // The cast expects every object in the renderer list to carry a RendererIfc device;
            // any other kind throws ClassCastException here.
            RendererIfc device = (RendererIfc)mo.getDevice();
            int resource = device.getPrefResource();
            // A negative resource means the renderer has no settings screen, so it gets no entry.
            if (resource < 0)
                continue;
            // Add preference entry for this renderer
            Intent intent = new Intent(service, UniversalPreference.class);
            // UniversalPreference reads the UDN as the name of its per-device preference file and
            // inflates the given XML resource.
            intent.putExtra("cx.hoohol.silanoid.EXTRA_NAME", device.getUDN());
            intent.putExtra("cx.hoohol.silanoid.EXTRA_RESOURCE", resource);
            pref = new Preference(this);
            pref.setIntent(intent);
            pref.setTitle(device.getFriendlyName());
            screen.addPreference(pref);
        }
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // Returning false tells the framework not to store the new value.
        return false;
    }

}
