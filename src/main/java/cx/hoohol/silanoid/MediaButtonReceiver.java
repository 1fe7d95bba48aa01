/*
 * Forwards each media button broadcast's key event to the running SilService instance, so headset
 * and remote buttons go through the same key handling as ordinary key presses.
 */
package cx.hoohol.silanoid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import cx.hoohol.util.Log;

/*
 * Receives media button events
 * Sends to service's onKeyUp/onKeyDown methods as regular key event 
 */
public class MediaButtonReceiver extends BroadcastReceiver {
    private static final String TAG = "MediaButtonReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a running service instance the event is dropped.
        if (SilService.service!=null) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            Log.v(TAG, "ACTION_MEDIA_BUTTON action: "+event.getAction()
                        +" key: "+event.getKeyCode());
            // Any action other than ACTION_UP, such as ACTION_DOWN, is handled as a key press.
            if (event.getAction()==KeyEvent.ACTION_UP) {
                SilService.service.onKeyUp(event.getKeyCode(), event);
            } else {
                SilService.service.onKeyDown(event.getKeyCode(), event);
            }
        }
    }
}
