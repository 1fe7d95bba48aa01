// The host's part of running the app under Robolectric: what Android and the phone would do.
// It is no stand-in for app code: the network the phone is on, mounted storage, and the system
// creating SilService and handing its binder to whoever binds it.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import cx.hoohol.silanoid.SilService;

public class Host {
	public static ServiceController<SilService> service;

	/** The phone is on Wi-Fi, its storage is mounted, and SilService can be bound. */
	public static void prepare() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		service = Robolectric.buildService(SilService.class);
		ComponentName cn = new ComponentName(app, SilService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(cn,
				service.get().onBind(new Intent(app, SilService.class)));
	}

	/** The system creates the service when the app first starts or binds it. */
	public static SilService createService() {
		return service.create().get();
	}

	/** Lets the app run for ms of real time, running what its threads post to the main thread. */
	public static void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** What the screen shows: visible texts, buttons and list rows, one per line. */
	public static String screen(View v) {
		StringBuilder sb = new StringBuilder();
		describe(v, sb);
		return sb.toString();
	}

	private static void describe(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		String id = v.getId() > 0 ? idName(v) : "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(id).append(" text: ").append(((TextView) v).getText()).append('\n');
		else if (v.isClickable() && v instanceof ImageView)
			sb.append(id).append(" button\n");
		if (v instanceof AbsListView)
			sb.append(id).append(" list, ").append(((AbsListView) v).getCount()).append(" rows\n");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				describe(((ViewGroup) v).getChildAt(i), sb);
	}

	private static String idName(View v) {
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return "";
		}
	}
}
