/*
 * Connects the support MediaRouter to the service's renderer list. init registers this object as a
 * router callback for a Cast application category plus the remote playback and live audio and
 * video categories, with active scanning and discovery requested. Each added route is wrapped in a
 * ChromeCastRenderer and registered with the service when it has a UDN. A removed route is removed
 * from the service by an id derived from the route id. release unregisters the callback.
 */
package cx.hoohol.silanoid;

import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

import cx.hoohol.silanoid.renderer.ChromeCastRenderer;
import cx.hoohol.util.Log;

import java.util.List;

public class ChromeCastCtrl extends MediaRouter.Callback {
	private static final String TAG = "ChromeCastCtrl";

	private SilService mService;

	// Media router
	private MediaRouter mMediaRouter;

	public ChromeCastCtrl(SilService ctx) {
		mService = ctx;
		mMediaRouter = MediaRouter.getInstance(mService);
	}

	public void init() {
		List<MediaRouter.ProviderInfo> info = mMediaRouter.getProviders();
		Log.v(TAG, "providers: " + info);
		List<MediaRouter.RouteInfo> routeInfo = mMediaRouter.getRoutes();
		Log.v(TAG, "routes: " + routeInfo);
		try {
			// Any exception while building the selector or registering is only logged, and init
			// then returns.
			MediaRouteSelector mediaSelector = new MediaRouteSelector.Builder()
				.addControlCategory(CastMediaControlIntent.categoryForCast("CC1AD845"))
				.addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
				.addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)
				.addControlCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO)
				.build();
			Log.v(TAG, "add Callback");
			mMediaRouter.addCallback(mediaSelector, this,
									 MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN|
									 MediaRouter.CALLBACK_FLAG_UNFILTERED_EVENTS|
									 MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
		} catch(Exception e) {
			Log.v(TAG, e.getMessage());
		}
	}

	/**
	 * Undoes the registration made in init, after which no route or provider events arrive here.
	 */
	public void release() {
		Log.v(TAG, "release");
		mMediaRouter.removeCallback(this);
	}

	@Override
	public void onProviderAdded(android.support.v7.media.MediaRouter router, MediaRouter.ProviderInfo info) {
		String pkg = info.getPackageName();
		Log.v(TAG, "padded: " + pkg);
		// Providers from any package other than android and com.google.android.gms are removed
		// from the router as soon as they are added.
		if (!(pkg.equals("android") || pkg.equals("com.google.android.gms"))) {
			MediaRouteProvider mrp = info.getProviderInstance();
			router.removeProvider(mrp);
		}
	}

	@Override
	public void onProviderRemoved(android.support.v7.media.MediaRouter router, MediaRouter.ProviderInfo info) {
		Log.v(TAG, "premoved: " + info.getPackageName());
	}

	@Override
	public void onRouteAdded(android.support.v7.media.MediaRouter router, MediaRouter.RouteInfo info) {
		Log.v(TAG, "radded: " + info.getName() + " desc: " +
			  info.getDescription());
		ChromeCastRenderer renderer = new ChromeCastRenderer(mService, info);
		// Routes whose renderer has no UDN are skipped. Otherwise ChromeCastRenderer.create wraps
		// the renderer as a MediaObject for the service.
		if (renderer.getUDN() != null) {
			MediaObject udo = ChromeCastRenderer.create(mService, renderer);
			mService.addRenderer(udo);
		}
	}

	@Override
	public void onRouteRemoved(android.support.v7.media.MediaRouter router, MediaRouter.RouteInfo info) {
		Log.v(TAG, "rremoved: " + info.getName() + " desc: " +
			  info.getDescription());
		// The renderer's UDN is the route id with '/' replaced by '-'.
		mService.removeDevice(info.getId().replace('/', '-'));
	}
}
