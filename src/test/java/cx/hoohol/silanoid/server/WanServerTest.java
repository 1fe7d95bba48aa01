/*
 * Tests servers beyond the LAN, which no SSDP reaches and which require HTTP Basic credentials,
 * using the user helpers from MediaServerTest. The first test enters a server through the edit_wan
 * dialog, checks the stored preferences, browses it, clones a LAN server to WAN, then edits and
 * deletes entries. The second hands a server over by broadcast intent and expects it to connect
 * without a tap. fill() and text() set and read the seven fields of the WAN dialog.
 */
package cx.hoohol.silanoid.server;

import static cx.hoohol.silanoid.server.MediaServerTest.context;
import static cx.hoohol.silanoid.server.MediaServerTest.dialog;
import static cx.hoohol.silanoid.server.MediaServerTest.library;
import static cx.hoohol.silanoid.server.MediaServerTest.ok;
import static cx.hoohol.silanoid.server.MediaServerTest.open;
import static cx.hoohol.silanoid.server.MediaServerTest.prefs;
import static cx.hoohol.silanoid.server.MediaServerTest.row;
import static cx.hoohol.silanoid.server.MediaServerTest.rows;
import static cx.hoohol.silanoid.server.MediaServerTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.util.Util;
import upnp.MediaServerStandIn;

/** J21, J22: servers beyond the LAN, entered by hand or handed over by another app, reached by URL with HTTP Basic. */
@RunWith(RobolectricTestRunner.class)
public class WanServerTest {
	@Test
	public void enteredByHandStoredBrowsedClonedEditedAndDeleted() throws Exception {
		// With this preference on, WAN entries appear as rows titled with a "(WAN)" suffix.
		prefs().putBoolean("wan", true).commit();
		File dir = library();
		MediaServerStandIn far = new MediaServerStandIn(dir, "Far Shelf");
		// The password itself holds a colon, and what gets stored is the Base64 of the whole
		// user:password string.
		far.credentials = "bob:se:cret";
		far.start(0, false); // beyond the LAN: no SSDP reaches it
		MediaServerStandIn near = new MediaServerStandIn(dir, "Near Shelf").start();
		try {
			Silanoid a = MediaServerTest.start().get();
			ListView list = a.findViewById(R.id.browserlist);
			a.onOptionsItemSelected(new RoboMenuItem(R.id.edit_wan));
			AlertDialog d = dialog();
			// The UDN is left empty, and the description has no leading slash, which the re-shown
			// dialog adds as "/description.xml".
			fill(d, "127.0.0.1", Integer.toString(far.port()), "description.xml", "", "Far", "bob", "se:cret");
			// no UDN: the dialog comes again with what was entered, the UDN label in red
			AlertDialog again = dialog();
			assertTrue(again != d);
			assertEquals(Arrays.asList("127.0.0.1", Integer.toString(far.port()), "/description.xml", "", "Far", "bob", "se:cret"),
					Arrays.asList(text(again, R.id.host), text(again, R.id.port), text(again, R.id.description),
							text(again, R.id.udn), text(again, R.id.friendlyName), text(again, R.id.id), text(again, R.id.pw)));
			// Opaque red in ARGB.
			assertEquals(0xffff0000, ((TextView) again.findViewById(R.id.udn_title)).getCurrentTextColor());
			((EditText) again.findViewById(R.id.udn)).setText(far.udn);
			ok(again);
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
			// The entry is stored under the UDN key as name, location, UDN and encoded
			// credentials, while "wans" lists the WAN UDNs in the order they were added.
			assertEquals(Arrays.asList("Far", far.location(), far.udn, Base64.getEncoder().encodeToString("bob:se:cret".getBytes())),
					Util.splitString(p.getString(far.udn, "")));
			assertEquals(Arrays.asList(far.udn), Util.splitString(p.getString("wans", "")));

			assertTrue(until(() -> rows(list).contains("Far (WAN)")));
			// The server's own row only appears after the WAN row is opened.
			open(list, "Far (WAN)"); // connects with the credentials; the stand-in asks for them
			assertTrue(until(() -> row(list, far) >= 0));
			assertEquals(Arrays.asList("Alpha Band", "Beta Duo", a.getString(R.string.search)), open(list, row(list, far)));
			a.getBrowser().cd(-1);

			assertTrue(until(() -> row(list, near) >= 0));
			// Menu id 7 opens the WAN dialog prefilled from the LAN server, and its host, port and
			// description fields rebuild the server's location.
			assertTrue(context(list, row(list, near), 7)); // clone to WAN
			AlertDialog clone = dialog();
			assertEquals(near.udn, text(clone, R.id.udn));
			assertEquals(near.location(), "http://" + text(clone, R.id.host) + ":" + text(clone, R.id.port) + text(clone, R.id.description));
			ok(clone);
			assertTrue(until(() -> rows(list).contains("Near Shelf (WAN)")));
			assertEquals(Arrays.asList(far.udn, near.udn), Util.splitString(p.getString("wans", "")));

			// Menu id 8 edits the entry, showing the stored password in clear, and the new name
			// becomes the first stored field.
			assertTrue(context(list, rows(list).indexOf("Far (WAN)"), 8)); // edit
			AlertDialog edit = dialog();
			assertEquals("se:cret", text(edit, R.id.pw));
			((EditText) edit.findViewById(R.id.friendlyName)).setText("Farther");
			ok(edit);
			assertEquals("Farther", Util.splitString(p.getString(far.udn, "")).get(0));

			// Menu id 2 deletes the entry, removing its preference key and its UDN from "wans".
			assertTrue(context(list, rows(list).indexOf("Far (WAN)"), 2)); // delete
			assertTrue(until(() -> !rows(list).contains("Far (WAN)")));
			assertFalse(p.contains(far.udn));
			assertEquals(Arrays.asList(near.udn), Util.splitString(p.getString("wans", "")));
		} finally {
			far.stop();
			near.stop();
		}
	}

	@Test
	public void extraWanServerFromAnotherAppConnectsAtOnce() throws Exception {
		MediaServerStandIn far = new MediaServerStandIn(library(), "Lent Shelf");
		far.credentials = "ann:pw";
		far.start(0, false);
		try {
			Silanoid a = MediaServerTest.start().get();
			ListView list = a.findViewById(R.id.browserlist);
			// The extras carry the same fields the dialog stores, with credentials already Base64
			// encoded, and Connect asks for an immediate connection, so the server row appears
			// without any tap.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent("cx.hoohol.silanoid.EXTRA_WAN_SERVER")
					.putExtra("FriendlyName", "Lent").putExtra("Location", far.location()).putExtra("UDN", far.udn)
					.putExtra("Authentication", Base64.getEncoder().encodeToString("ann:pw".getBytes()))
					.putExtra("Connect", true));
			assertTrue(until(() -> rows(list).contains("Lent (WAN)") && row(list, far) >= 0));
			assertEquals(Arrays.asList("Alpha Band", "Beta Duo", a.getString(R.string.search)), open(list, row(list, far)));
		} finally {
			far.stop();
		}
	}

	static void fill(AlertDialog d, String... values) {
		// Values are matched to the field ids by position, so callers pass all seven in this order
		// before OK is pressed.
		int[] ids = { R.id.host, R.id.port, R.id.description, R.id.udn, R.id.friendlyName, R.id.id, R.id.pw };
		for (int i = 0; i < ids.length; i++)
			((EditText) d.findViewById(ids[i])).setText(values[i]);
		ok(d);
	}

	static String text(AlertDialog d, int id) {
		// Reads a dialog field's current text as a plain string.
		return ((TextView) d.findViewById(id)).getText().toString();
	}
}
