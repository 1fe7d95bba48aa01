/*
 * A WanServer whose name, location, UDN, authentication, art, visibility and connect flag come
 * from a Bundle. create wraps it in a media-server device entry.
 */
package cx.hoohol.silanoid.server;

import android.os.Bundle;

import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;

public class ExtraWanServer extends WanServer {
	private static final String TAG = "ExtraWanServer";
	/**
	 * This is the default art, and create overwrites it with the Bundle's "AlbumArt" value, which
	 * is null when the key is absent.
	 */
	protected String mAlbumArt = "@" + R.drawable.wan_server;

	ExtraWanServer(SilService app) {
		super(app);
	}

	public static MediaObject create(SilService app, Bundle data) {
		MediaObject container = new MediaObject();
		ExtraWanServer server = new ExtraWanServer(app);
		server.mFriendlyName = data.getString("FriendlyName");
		server.mLocation = data.getString("Location");
		server.mUDN = data.getString("UDN");
		server.mAuth = data.getString("Authentication");
		server.mAlbumArt = data.getString("AlbumArt");
		// When the keys are absent, Visible defaults to true and Connect to false.
		server.mVisible = data.getBoolean("Visible", true);
		server.mConnect = data.getBoolean("Connect", false);
		container.setDevice(server);
		container.setTitle(server.getFriendlyName());
		container.setAlbumArt(server.mAlbumArt);
		container.setUpnpClass("object.device.mediaServer");
		return container;
	}
}
