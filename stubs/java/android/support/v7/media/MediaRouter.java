// Stand-in for the support library's MediaRouter (android.support.v7.media, served by no registry here),
// written from its callers ChromeCastCtrl and ChromeCastRenderer: only the members they use.
// One router per process. Discovery runs when a callback asks for it: Google Play services' Cast provider
// then offers one route for the stand-in Cast device that the system property cast.device names (its
// friendly name; by default there is none). Events reach the callbacks on the main looper;
// removeCastRoute() makes the device leave the network.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MediaRouter {
	public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
	public static final int CALLBACK_FLAG_UNFILTERED_EVENTS = 2;
	public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;
	private static final String CAST_PROVIDER = "com.google.android.gms";
	private static MediaRouter sInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	// Each callback with its selector, or null when it wants unfiltered events.
	private final Map<Callback, MediaRouteSelector> mCallbacks = new LinkedHashMap<>();
	private final List<ProviderInfo> mProviders = new ArrayList<>();
	private final List<RouteInfo> mRoutes = new CopyOnWriteArrayList<>();

	public static synchronized MediaRouter getInstance(Context context) {
		if (sInstance == null)
			sInstance = new MediaRouter();
		return sInstance;
	}

	/** The stand-in Cast device leaves the network: its route is removed. */
	public static void removeCastRoute() {
		final MediaRouter router = getInstance(null);
		router.mHandler.post(new Runnable() {
			public void run() {
				for (ProviderInfo p : new ArrayList<>(router.mProviders))
					router.removeRoute(p);
			}
		});
	}

	public List<ProviderInfo> getProviders() {
		return new ArrayList<>(mProviders);
	}

	public List<RouteInfo> getRoutes() {
		return new ArrayList<>(mRoutes);
	}

	public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
		mCallbacks.put(callback, (flags & CALLBACK_FLAG_UNFILTERED_EVENTS) != 0 ? null : selector);
		if ((flags & (CALLBACK_FLAG_PERFORM_ACTIVE_SCAN | CALLBACK_FLAG_REQUEST_DISCOVERY)) != 0)
			mHandler.post(new Runnable() {
				public void run() {
					discover();
				}
			});
	}

	public void removeCallback(Callback callback) {
		mCallbacks.remove(callback);
	}

	public void removeProvider(MediaRouteProvider provider) {
		for (ProviderInfo p : new ArrayList<>(mProviders))
			if (p.mProvider == provider) {
				removeRoute(p);
				mProviders.remove(p);
				for (Callback cb : callbacks(null))
					cb.onProviderRemoved(this, p);
			}
	}

	private void discover() {
		String name = System.getProperty("cast.device");
		if (name == null || name.isEmpty())
			return;
		ProviderInfo p = null;
		for (ProviderInfo q : mProviders)
			if (q.mPackageName.equals(CAST_PROVIDER))
				p = q;
		if (p == null) {
			p = new ProviderInfo(new MediaRouteProvider(), CAST_PROVIDER);
			mProviders.add(p);
			for (Callback cb : callbacks(null))
				cb.onProviderAdded(this, p);
			if (!mProviders.contains(p))
				return;
		}
		if (p.mRoute != null)
			return;
		Bundle extras = new Bundle();
		new CastDevice(name).putInBundle(extras);
		// Route ids are the provider's name, a '/' and the provider's own id for the route.
		p.mRoute = new RouteInfo(CAST_PROVIDER + "/cast:" + Integer.toHexString(name.hashCode()), name,
				"Cast stand-in", extras, Arrays.asList(CastMediaControlIntent.categoryForCast("CC1AD845"),
				MediaControlIntent.CATEGORY_REMOTE_PLAYBACK, MediaControlIntent.CATEGORY_LIVE_AUDIO,
				MediaControlIntent.CATEGORY_LIVE_VIDEO));
		mRoutes.add(p.mRoute);
		for (Callback cb : callbacks(p.mRoute))
			cb.onRouteAdded(this, p.mRoute);
	}

	private void removeRoute(ProviderInfo p) {
		RouteInfo route = p.mRoute;
		if (route == null)
			return;
		p.mRoute = null;
		mRoutes.remove(route);
		for (Callback cb : callbacks(route))
			cb.onRouteRemoved(this, route);
	}

	/** The callbacks to tell about route: those whose selector it matches (all for provider events). */
	private List<Callback> callbacks(RouteInfo route) {
		List<Callback> list = new ArrayList<>();
		for (Map.Entry<Callback, MediaRouteSelector> e : mCallbacks.entrySet())
			if (route == null || e.getValue() == null
					|| !Collections.disjoint(e.getValue().mCategories, route.mCategories))
				list.add(e.getKey());
		return list;
	}

	public abstract static class Callback {
		public void onProviderAdded(MediaRouter router, ProviderInfo provider) {
		}

		public void onProviderRemoved(MediaRouter router, ProviderInfo provider) {
		}

		public void onRouteAdded(MediaRouter router, RouteInfo route) {
		}

		public void onRouteRemoved(MediaRouter router, RouteInfo route) {
		}
	}

	public static final class ProviderInfo {
		private final MediaRouteProvider mProvider;
		private final String mPackageName;
		RouteInfo mRoute;

		ProviderInfo(MediaRouteProvider provider, String packageName) {
			mProvider = provider;
			mPackageName = packageName;
		}

		public String getPackageName() {
			return mPackageName;
		}

		public MediaRouteProvider getProviderInstance() {
			return mProvider;
		}
	}

	public static final class RouteInfo {
		private final String mId;
		private final String mName;
		private final String mDescription;
		private final Bundle mExtras;
		final List<String> mCategories;

		RouteInfo(String id, String name, String description, Bundle extras, List<String> categories) {
			mId = id;
			mName = name;
			mDescription = description;
			mExtras = extras;
			mCategories = categories;
		}

		public String getId() {
			return mId;
		}

		public String getName() {
			return mName;
		}

		public String getDescription() {
			return mDescription;
		}

		public Bundle getExtras() {
			return mExtras;
		}
	}
}
