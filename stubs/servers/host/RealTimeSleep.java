// The phone's clock as the app's threads feel it: SystemClock.sleep on a thread other than the main one
// takes real time, as on a phone. Robolectric's paused clock would only move its time on, so a thread
// that waits for another (the player waiting up to 10 s for the renderer's first report) would give up
// at once. The main thread keeps Robolectric's clock, which Host.run moves on in step with real time.
// Tests and the start command that play on the phone use it with @Config(shadows = RealTimeSleep.class).
package host;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class RealTimeSleep extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long ms) {
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			ShadowPausedSystemClock.sleep(ms);
			return;
		}
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
