/*
 * Starts three renderers with the multi-renderer option on and checks that play, volume and pause
 * reach only the renderers left checked in the Multi Renderer settings dialog. After the dialog,
 * Android Player and then Multi Renderer are chosen again before playing. Launch, dialog and
 * polling helpers come from UpnpRendererTest, and tearDown stops every renderer and the activity
 * after the test.
 */
package cx.hoohol.silanoid.renderer;

import static cx.hoohol.silanoid.renderer.UpnpRendererTest.await;
import static cx.hoohol.silanoid.renderer.UpnpRendererTest.pick;
import static cx.hoohol.silanoid.renderer.UpnpRendererTest.prefs;
import static cx.hoohol.silanoid.renderer.UpnpRendererTest.standIn;
import static cx.hoohol.silanoid.renderer.UpnpRendererTest.tap;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.Silanoid;
import host.RealTimeSleep;
import upnp.RendererStandIn;

/** J30 MultiRenderer: the chosen set of renderers plays as one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSleep.class)
public class MultiRendererTest {
	/**
	 * Filled by the test; tearDown skips null entries, so a failure partway through creation still
	 * stops the renderers already made.
	 */
	RendererStandIn[] r = new RendererStandIn[3];
	ActivityController<Silanoid> c;

	@After
	public void tearDown() {
		for (RendererStandIn s : r)
			if (s != null)
				s.stop();
		if (c != null)
			c.pause().stop().destroy();
	}

	@Test
	public void commandsReachEachActiveRenderer() throws Exception {
		// standIn adds a hex suffix to each name, so the dialog rows are matched by
		// device.getFriendlyName() and not by "Zone0" and so on.
		for (int i = 0; i < 3; i++)
			r[i] = standIn("Zone" + i, RendererStandIn.PLAIN);
		prefs().edit().putBoolean("multi_renderer", true).commit();
		c = UpnpRendererTest.launch(UpnpRendererTest.queue(false, UpnpRendererTest.wav("a.wav", 20000)), r);
		Silanoid a = c.get();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.renderer));
		pick("Multi Renderer");

		// its settings choose the active renderers: all but zones 0 and 1 are unchecked
		a.findViewById(R.id.player_title).performLongClick();
		pick(a.getString(R.string.settings));
		await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = d.getListView();
		// Rows are matched by friendly name, not by position, because the dialog order is not tied
		// to the order of r.
		for (int i = 0; i < list.getCount(); i++) {
			String name = list.getItemAtPosition(i).toString();
			if (!name.equals(r[0].device.getFriendlyName()) && !name.equals(r[1].device.getFriendlyName()))
				list.performItemClick(null, i, 0);
		}
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the set applies when the Multi Renderer is chosen again
		a.findViewById(R.id.player_title).performClick();
		pick("Android Player");
		a.findViewById(R.id.player_title).performClick();
		pick("Multi Renderer");

		tap(a, R.id.play);
		// Only zones 0 and 1 are awaited; zone 2 is checked afterwards through what it received.
		for (int i = 0; i < 2; i++) {
			RendererStandIn s = r[i];
			await(() -> s.get("TransportState").equals("PLAYING") && s.get("AVTransportURI").endsWith("a.wav"), 20000);
		}
		UpnpRendererTest.volumeUp(a);
		// One volume step must set both active renderers to 52, the same step that moves a single
		// renderer from 50 to 52 in UpnpRendererTest.
		await(() -> r[0].get("Volume").equals("52") && r[1].get("Volume").equals("52"), 10000);
		tap(a, R.id.pause);
		await(() -> r[0].get("TransportState").equals("STOPPED") && r[1].get("TransportState").equals("STOPPED"), 10000);
		// received holds the actions zone 2 was sent and is printed on failure; neither Play nor
		// SetVolume may be among them.
		assertFalse(r[2].received.toString(), r[2].received.contains("Play") || r[2].received.contains("SetVolume"));
		// The deselected renderer is persisted by its UDN in the inactive_renderers preference.
		assertTrue(prefs().getString("inactive_renderers", "").contains(r[2].udn));
	}
}
