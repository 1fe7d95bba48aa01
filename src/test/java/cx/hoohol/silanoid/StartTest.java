/*
 * Starts the app as a launcher would, with the app's own renderer turned on under a fresh UUID.
 * Host steps run in the order prepare, build, service, setup. The test then checks the playlist,
 * browser and player screens in turn. Last, a separate UPnP control point searches for
 * MediaRenderer devices until it finds one with that UUID and the name "Android Player". rowTitle
 * reads a row's title view and is also used by SettingsTest.
 */
package cx.hoohol.silanoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.Host;

/** J1: the launcher starts Silanoid bound to SilService; its three screens, servers and renderers. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherStartShowsScreensAndAnnouncesRenderer() throws Exception {
		// A random UUID makes the app's renderer UDN, "uuid:" plus this value, tell it apart from
		// any other renderer on the network.
		String uuid = java.util.UUID.randomUUID().toString();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("start_renderer", true).putString("android_renderer_uuid", uuid).commit();
		Host.prepare();
		ActivityController<Silanoid> c = Robolectric.buildActivity(Silanoid.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		Host.createService();
		Silanoid a = c.setup().get();
		Host.run(3000);

		a.findViewById(R.id.east_playlist).performClick();
		Host.run(500);
		ListView renderers = a.findViewById(R.id.playlist);
		assertTrue(renderers.isShown());
		assertEquals("Android Player", rowTitle(renderers, 0));

		a.findViewById(R.id.east_browser).performClick();
		Host.run(500);
		ListView servers = a.findViewById(R.id.browserlist);
		assertTrue(servers.isShown());
		boolean local = false;
		// Passes if any root row, not only the first, is the local server.
		for (int i = 0; i < servers.getCount(); i++)
			local |= a.getString(R.string.local_server).equals(rowTitle(servers, i));
		assertTrue("local media listed", local);

		a.findViewById(R.id.east_player).performClick();
		Host.run(500);
		assertTrue(a.findViewById(R.id.play).isShown());

		// another control point on loopback finds the app's own renderer
		ControlPoint cp = new ControlPoint(1900, 0);
		try {
			cp.start();
			Device found = null;
			// Up to 50 searches, 200 ms apart, that stop once a device matches both UDN and name.
			for (int i = 0; i < 50 && found == null; i++) {
				cp.search("urn:schemas-upnp-org:device:MediaRenderer:1", 1);
				Host.run(200);
				for (Device d : cp.getDeviceList())
					if (d.getUDN().equals("uuid:" + uuid) && d.getFriendlyName().equals("Android Player"))
						found = d;
			}
			assertNotNull("own renderer announced", found);
		} finally {
			// Stops the control point, activity and service even when the renderer was not found.
			cp.stop();
			c.pause().stop().destroy();
			Host.service.destroy();
		}
	}

	static String rowTitle(ListView list, int row) {
		// Builds a fresh view for the row from the adapter and returns the text of its pl_title
		// view.
		View v = list.getAdapter().getView(row, null, list);
		return ((TextView) v.findViewById(R.id.pl_title)).getText().toString();
	}
}
