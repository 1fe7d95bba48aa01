/*
 * Shows a progress dialog only when an operation lasts longer than PROGRESS_DELAY, and once shown
 * keeps it visible for at least PROGRESS_STAY milliseconds. show posts the creation to the main
 * looper, and dismiss sets a flag and closes any showing dialog. Both hold the object's lock, so
 * creation and dismissal do not interleave.
 */
package cx.hoohol.silanoid.gui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class ProgressingDialog {
    /**
     * Times in milliseconds; the fields are public, static and not final, so one change affects
     * every instance.
     */
    public static long PROGRESS_DELAY = 500, PROGRESS_STAY = 800;

    private ProgressDialog mProgressDialog;
    private Activity mApp;
    private boolean dismissed;
    private long mStartTime;

    public ProgressingDialog(Activity app) {
        mProgressDialog = null;
        mApp = app;
        dismissed = false;
    }

    public void show(final String title, final String msg) {
        dismissed = false;
        // Creates the dialog on the UI thread PROGRESS_DELAY later. A dismiss within those 500 ms
        // sets dismissed, and then the dialog never appears.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (ProgressingDialog.this) {
                    if (!dismissed) {
                        try {
                            mProgressDialog = new ProgressDialog(mApp);
                            mProgressDialog.setTitle(title);
                            mProgressDialog.setMessage(msg);
                            mProgressDialog.show();
                            mStartTime = System.currentTimeMillis();
                        } catch (Throwable t) {
                            mProgressDialog = null;
                        }
                    }
                }
            }}, PROGRESS_DELAY);
    }

    public void dismiss() {
        dismiss(false);
    }

    public void dismiss(boolean immediately) {
        synchronized (ProgressingDialog.this) {
            dismissed = true;
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                // Remaining stay time. Shown at time t and dismissed at t+300, sleep is 500;
                // dismissed at t+780, it is 20, which is under 50, so there is no wait. With
                // immediately set, it is 0.
                long sleep =
                    immediately ? 0 :
                        PROGRESS_STAY - System.currentTimeMillis() + mStartTime;
                if (sleep > 50) {
                    // Sleeps on the calling thread while still holding the lock.
                    SystemClock.sleep(sleep);
                }
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }
}
