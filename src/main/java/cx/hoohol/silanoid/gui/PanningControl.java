/*
 * Shows a 0–100 horizontal progress dialog for audio panning. While it is open, each volume key
 * press moves the value by 2. On key release the value goes to the player's setRemotePanning, and
 * a thread waits 1.5 s before dismissing the dialog on the UI thread. A new volume key press
 * during that wait interrupts the thread and cancels the dismiss. isShowing only reports whether a
 * dialog reference is held; the delayed dismiss clears that reference.
 */
package cx.hoohol.silanoid.gui;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;

import cx.hoohol.silanoid.Player;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.util.Log;

public class PanningControl {

	private static final String TAG = "PanningDialog";

	private Silanoid mApp;
	private PanningDialog mPanningDialog;
	
	
	public PanningControl(Silanoid app) {
		mApp = app;
		mPanningDialog = null;
	}
	
	public void showPanning(int val) {
		// Only one dialog is kept: any earlier one is dismissed before a new one replaces the
		// field.
		if (mPanningDialog != null)
			mPanningDialog.dismiss();
		
		mPanningDialog = new PanningDialog(mApp);
		mPanningDialog.setIcon(R.drawable.ic_volume);
		mPanningDialog.setTitle(R.string.panning);
		mPanningDialog.setMax(100);
		mPanningDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mPanningDialog.show();
		mPanningDialog.setProgress(val);
	}

	public boolean isShowing() {
		return mPanningDialog != null;
	}
	

	class PanningDialog extends ProgressDialog {
		public PanningDialog(Context context) {
			super(context);
		}
		
		private Thread mDelay;

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean handled = true;
			
			Log.v(TAG, "Pan onKeyDown: " + keyCode);
			
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				// Cancel the pending dismiss
				if (mDelay != null) {
					mDelay.interrupt();
					mDelay = null;
				}
				// ProgressBar clamps its value to 0..max, so repeated presses stop at 0 and 100.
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
				// Other keys keep the normal dialog behaviour, such as back to close.
				handled = super.onKeyDown(keyCode, event);
				break;
			}
			return handled;
		}
		
		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			boolean handled = true;

			Log.v(TAG, "Pan onKeyUp: " + keyCode);


			switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					Player p = mApp.getPlayer();
					// Without a player nothing is sent and no delayed dismiss is scheduled, so the
					// dialog stays open.
					if (p != null) {
						p.setRemotePanning(getProgress());

						// Dismiss the dialog after a short delay
						mDelay = new Thread(new Runnable() {
							public void run() {
								try {
									// An interrupt during this sleep throws InterruptedException,
									// which the empty catch swallows, so the dismiss never runs.
									Thread.sleep(1500);										
									mApp.runOnUiThread(new Runnable() {
										public void run() {
											// Only this dialog closes; a newer one keeps the field.
											dismiss();
											if (mPanningDialog == PanningDialog.this)
												mPanningDialog = null;
										}
									});
								} catch (Exception e) {
								}
							}
						});
						mDelay.start();
					}
					break;
				default:
					handled = super.onKeyUp(keyCode, event);
					break;
			}
			return handled;
		}

	}
}
