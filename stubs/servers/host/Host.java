// The host's part of running the app under Robolectric: what Android and the phone would do.
// It is no stand-in for app code: the network the phone is on, mounted storage, and the system
// creating SilService and handing its binder to whoever binds it.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import cx.hoohol.silanoid.SilService;

public class Host {
	public static ServiceController<SilService> service;
	/** How long the phone's player takes to prepare a file, as a phone's does: not at once. */
	public static final int PREPARE_MS = 200;

	/** The phone is on Wi-Fi, its storage is mounted, and SilService can be bound. */
	public static void prepare() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (System.getProperty("media.dir") != null)
			media(new File(System.getProperty("media.dir")));
		if (System.getProperty("radio.stations") != null)
			radio(System.getProperty("radio.stations"));
		if (System.getProperty("media.server") != null)
			mediaServer(System.getProperty("media.server"));
		for (String spec : System.getProperty("renderers", "").split(","))
			if (spec.trim().length() > 0)
				upnp.RendererStandIn.start(spec.trim());
		service = Robolectric.buildService(SilService.class);
		ComponentName cn = new ComponentName(app, SilService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(cn,
				service.get().onBind(new Intent(app, SilService.class)));
	}

	/**
	 * The phone's media: external storage mounted on dir (sample media are written there if it does not
	 * exist), its files indexed by the MediaStore stand-in, and the duration of each audio file (and of
	 * each copy in the app's media cache) told to the media player.
	 */
	public static void media(File dir) {
		try {
			if (!dir.exists())
				SampleMedia.write(dir);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		ShadowEnvironment.setExternalStorageDirectory(dir.getAbsoluteFile().toPath());
		MediaStoreStandIn store = new MediaStoreStandIn(dir.getAbsoluteFile());
		ProviderInfo info = new ProviderInfo();
		info.authority = "media";
		store.attachInfo(RuntimeEnvironment.getApplication(), info);
		ShadowContentResolver.registerProviderInternal("media", store);
		try (Cursor c = store.query(MediaStore.Audio.Media.getContentUri("external"),
				new String[] { "_data", "duration" }, null, null, null)) {
			while (c.moveToNext())
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c.getString(0)), new MediaInfo(c.getInt(1), PREPARE_MS));
		}
		// and the copies that the app caches of what it streams
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			for (File f : SilService.mediaCacheDir.listFiles())
				if (DataSource.toDataSource(f.getPath()).equals(ds))
					return new MediaInfo(MediaStoreStandIn.tags(f).getAsInteger("duration"), PREPARE_MS);
			return null;
		});
	}

	/**
	 * Internet radio on loopback: each station of spec ("name/genre/country/language;...") streams from an
	 * ICY stream stand-in (128 kbit/s, title "name - genre"), the radio directory sites list them, and the
	 * directories are turned on in the app's settings.
	 */
	public static void radio(String spec) {
		try {
			java.util.List<radio.Station> list = new java.util.ArrayList<>();
			for (String s : spec.split(";")) {
				String[] f = s.split("/");
				radio.IcyStreamStandIn icy = new radio.IcyStreamStandIn(f[0], java.util.Arrays.asList(f[0] + " - " + f[1]), 128);
				list.add(new radio.Station(f[0], f[1], f[2], f[3]).stream("http://127.0.0.1:" + icy.port() + "/", 128));
			}
			radio.XiphDirectory.serve(list);
			radio.LautFmApi.serve(list);
			radio.RadionomySite.serve(list);
			radio.RadioRokuServices.serve(list);
			radio.RadioTimeOpml.serve(list);
			radio.VTunerGuide.serve(list);
			android.content.SharedPreferences.Editor e = android.preference.PreferenceManager
					.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
			for (String key : new String[] { "icecastradio", "lautfm", "radionomy", "rokuradio", "tunein", "vtuner" })
				e.putBoolean(key + "_server_enabled", true);
			e.commit();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A UPnP media server on loopback under this name, sharing the sample tracks in artist/album folders. */
	public static upnp.MediaServerStandIn mediaServer(String name) {
		try {
			return new upnp.MediaServerStandIn(upnp.MediaServerStandIn.write(
					RuntimeEnvironment.getTempDirectory().create("mediaserver").toFile()), name).start();
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The system creates the service when the app first starts or binds it. */
	public static SilService createService() {
		return service.create().get();
	}

	/** Lets the app run for ms of real time, running what its threads post to the main thread. */
	public static void run(long ms) {
		long start = System.currentTimeMillis(), done = 0;
		while (done < ms) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			// the main thread's clock moves on as much as real time did, however long idling took
			long now = Math.min(System.currentTimeMillis() - start, ms);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - done));
			done = now;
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
