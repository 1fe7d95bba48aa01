/*
 * Shows a horizontal progress dialog from 0 to 100 as a volume indicator. While it is open, the
 * volume keys move it in steps of 2. Releasing a key sends the level to the player and starts a
 * thread that closes the dialog after 1500 ms. A new key press interrupts that thread, so the
 * dialog stays open while the user keeps adjusting.
 */
package cx.hoohol.silanoid.gui;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;

import cx.hoohol.silanoid.Player;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.util.Log;

public class VolumeControl {
    private final static String TAG = "VolumeDialog";

    private Silanoid mApp;
    private VolumeDialog mVolumeDialog; 

    public VolumeControl(Silanoid app) {
        mApp = app;
        mVolumeDialog = null;
    }

    /**
     * Dismisses any existing dialog first, so only one is open at a time.
     */
    public void showVolume(int vol) {
        if (mVolumeDialog != null)
            mVolumeDialog.dismiss();
        try {
            mVolumeDialog = new VolumeDialog(mApp);
            mVolumeDialog.setIcon(R.drawable.ic_volume);
            mVolumeDialog.setTitle(R.string.volume);
            mVolumeDialog.setMax(100);
            mVolumeDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mVolumeDialog.show();
            mVolumeDialog.setProgress(vol);
        } catch (Exception e) {}
    }

    public boolean isShowing() {
        // True from showVolume until the close thread clears the field.
        return mVolumeDialog != null;
    }

    class VolumeDialog extends ProgressDialog {
        private Thread mDelay;

        public VolumeDialog(Context ctxt) {
            super(ctxt);
        }

        public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean handled = true;
            Log.v(TAG, "Vol onKeyDown: " + keyCode);
            switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Interrupting the pending close thread makes its sleep throw, and the catch then
                // skips the dismiss.
                if (mDelay != null) {
                    mDelay.interrupt();
                    mDelay = null;
                }
                // The progress bar clamps to its range, so 99 plus 2 shows 100.
                incrementProgressBy(2);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (mDelay != null) {
                    mDelay.interrupt();
                    mDelay = null;
                }
                incrementProgressBy(-2);
                break;
            default:
                // Other keys get the dialog's default handling.
                handled = super.onKeyDown(keyCode, event);
            }
            return handled;
        }

        public boolean onKeyUp(int keyCode, KeyEvent event) {
            boolean handled = true;
            Log.v(TAG, "Vol onKeyUp: " + keyCode);
            switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Player player = mApp.getPlayer();
                if (player != null) {
                    // The volume goes to the player once per key release, not once per 2-step
                    // change.
                    player.setRemoteVolume(getProgress());
                    // With no player, no close thread starts and the dialog stays open.
                    mDelay = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1500);
                                // Reached only after a full 1500 ms without an interrupt from a
                                // new key press.
                                mVolumeDialog.dismiss();
                                mVolumeDialog = null;
                            } catch (Exception e) {
                            }
                        }
                    });
                    mDelay.start();
                }
                break;
            default:
                handled = super.onKeyUp(keyCode, event);
            }
            return handled;
        }
    }
}
