package cx.hoohol.silanoid;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import cx.hoohol.util.Log;
import cx.hoohol.util.NaiveCache;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class TitleLogger {
    private static final String TAG = "TitleLogger";

    private static final String TITLE_LOG_FILE = "title_log.txt";

    private SilService mService;
    private FileWriter mLogFileWriter = null;
    private File mLogFile = null;
    private SharedPreferences mPrefs;
    /**
     * Keys already in this cache are not written again.
     */
    private NaiveCache<String, Boolean> mCache;

    public TitleLogger(SilService service) {
        mService = service;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mService);
        // Logcache is a simple way to suppress duplicate writes
        mCache = new NaiveCache<String, Boolean>(4);
    }

    /**
     * Lazy creation of external cache dir.
     * @return Writer appending to the title log file
     * @throws IOException If external storage is not mounted or the file can't be opened
     */
    private FileWriter getLogFileWriter() throws IOException {
        // Test if external storage is available
        String state = Environment.getExternalStorageState();
        // scrobble() catches this IOException, so nothing is logged while external storage is
        // unavailable.
        if (!Environment.MEDIA_MOUNTED.equals(state))
            throw new IOException();
        File dir = mService.getExternalCacheDir();
        dir.mkdirs();
        mLogFile = new File(dir, TITLE_LOG_FILE);
        Log.v(TAG, "filewriter of " + mLogFile);
        // Appends, so entries accumulate across sessions.
        mLogFileWriter = new FileWriter(mLogFile, true);
        return mLogFileWriter;
    }

    /**
     * Get a handle to the title log file, opening it if needed. Returns null if it can't be opened.
     */
    public File getLogFile() {
        // Returns null if the file could not be opened.
        if (mLogFileWriter == null) {
            try {
                mLogFileWriter = getLogFileWriter();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return mLogFile;
    }

    public void scrobble(MediaObject obj) {
        if (mPrefs.getBoolean("title_log", false)) {
            try {
                String title = obj.getTitle();
                // The file is opened on first use, and only while the "title_log" preference is
                // on.
                mLogFileWriter = mLogFileWriter != null
                        ? mLogFileWriter
                        : getLogFileWriter();
                String artist = obj.getArtist();
                // The album is not part of the key, so the same artist and title from another
                // album is suppressed as well.
                String test = artist + ";" + title;
                String album = obj.getAlbum();
                // Suppressing duplicates
                if (mCache.get(test) == null) {
                    mCache.put(test, true);
                    // Write artist and title to track log
                    mLogFileWriter.write(
                            SimpleDateFormat.getInstance().format(
                                    new GregorianCalendar().getTime()) + ": ");
                    // Each line reads "<date>: artist - title - album".
                    mLogFileWriter.write(artist + " - " + title + " - " + album + "\n");
                    mLogFileWriter.flush();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    public void release() {
        if (mLogFileWriter != null) {
            try {
                mLogFileWriter.flush();
                mLogFileWriter.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }
}
