/*
 * Picks the last of the external cache or files directories that Context reports, logging each one
 * at verbose. It relies on the plural directory getters, which the class targets from KitKat;
 * neither method reads the mCtxt field. An empty array gives null.
 */
package cx.hoohol.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import java.io.File;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class DirsHelper {

    private static final String TAG = "DirsHelper";

    Context mCtxt = null;

    public File getExternalCacheDir(Context ctxt) {
        File r = null;
        for (File f : ctxt.getExternalCacheDirs()) {
            Log.v(TAG, "external cache dir: " + f);
            r = f;
        }
        return r;
    }

    // returns the last of several external files dirs, null if there is only one
    public File getExternalFilesDir(Context ctxt, String s) {
        File r = null;
        File[] filesDirs = ctxt.getExternalFilesDirs(s);
        if (filesDirs.length < 2) {
            return r;
        }
        for (File f : filesDirs) {
            Log.v(TAG, "external files dir (" + s + "):" + f);
            r = f;
        }
        return r;
    }
}
