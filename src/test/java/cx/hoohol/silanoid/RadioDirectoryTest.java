package cx.hoohol.silanoid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import cx.hoohol.silanoid.server.IceCastServer;
import cx.hoohol.silanoid.server.LautFmServer;
import cx.hoohol.silanoid.server.RadionomyServer;
import cx.hoohol.silanoid.server.RokuRadioServer;
import cx.hoohol.silanoid.server.TuneinRadioServer;
import cx.hoohol.silanoid.server.VTunerServer;
import host.Host;
import host.Web;
import radio.IcyStreamStandIn;
import radio.LautFmApi;
import radio.RadioRokuServices;
import radio.RadioTimeOpml;
import radio.RadionomySite;
import radio.Station;
import radio.VTunerGuide;
import radio.XiphDirectory;

/** J14: each radio directory, enabled in the settings, joins the browser root and is browsed from its site. */
@RunWith(RobolectricTestRunner.class)
public class RadioDirectoryTest {
	/**
	 * The settings keys of the six directory servers. start turns each one on, and the first test
	 * then waits for the six directory rows.
	 */
	static final String[] DIRECTORIES = { IceCastServer.ENABLED, LautFmServer.ENABLED, RadionomyServer.ENABLED,
			RokuRadioServer.ENABLED, TuneinRadioServer.ENABLED, VTunerServer.ENABLED };
	/**
	 * Static so that icy can record each stream and stop can end and clear them all, including
	 * when RadioPlayTest calls stop through a new instance.
	 */
	static final List<IcyStreamStandIn> streams = new ArrayList<>();
	/**
	 * Holds the activity of the latest start. stop tears it down, and RadioPlayTest uses it to
	 * hand the activity a new intent.
	 */
	static ActivityController<Silanoid> controller;

	/** Stations streaming on loopback; "Jazz One" has a 64 kbit/s, a dead and a 128 kbit/s stream. */
	static List<Station> stations() throws Exception {
		// The order matters: RadioPlayTest takes Jazz One's stream at index 2 as the 128 kbit/s
		// one. The countries Germany, France and Italy give the three-row country lists that the
		// tests expect.
		return Arrays.asList(
				new Station("Jazz One", "Jazz", "Germany", "German").stream(icy("Jazz One", 64, "Miles Davis - So What"), 64)
						.stream("http://127.0.0.1:9/dead", 320).stream(icy("Jazz One", 128, "Miles Davis - So What"), 128),
				new Station("Rock Two", "Rock", "France", "French").stream(icy("Rock Two", 128, "Noir Desir - Le Vent"), 128),
				new Station("Jazz Three", "Jazz", "Italy", "Italian").stream(icy("Jazz Three", 96, "Chet Baker - Alone"), 96),
				new Station("4 Jazz", "Jazz", "Italy", "Italian").stream(icy("4 Jazz", 128, "Paolo Conte - Via con me"), 128));
	}

	static String icy(String name, int kbps, String... titles) throws Exception {
		IcyStreamStandIn s = new IcyStreamStandIn(name, Arrays.asList(titles), kbps);
		streams.add(s);
		return "http://127.0.0.1:" + s.port() + "/stream";
	}

	static void serveDirectories(List<Station> st) throws Exception {
		XiphDirectory.serve(st);
		LautFmApi.serve(st);
		RadionomySite.serve(st);
		RadioRokuServices.serve(st);
		RadioTimeOpml.serve(st);
		VTunerGuide.serve(st);
	}

	static Silanoid start(String... enable) {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), enable);
	}

	/** Starts the app with the intent (as a launcher does), then turns the given settings on in the settings screen. */
	static Silanoid start(Intent intent, String... enable) {
		// These two settings are written before the activity is built, so it starts up with them
		// already in place.
		SharedPreferences p = NotificationKeysTest.prefs(); // no UPnP; replacing the queue asks nothing
		p.edit().putBoolean("upnp_server_enabled", false).putBoolean("playlist_delete", false).commit();
		Host.prepare();
		controller = Robolectric.buildActivity(Silanoid.class, intent);
		Host.createService();
		Silanoid a = controller.setup().get();
		Host.run(1500);
		// Opens the settings screen. The keys are then written to the preferences directly, and
		// the RESULT_OK for the settings intent the app started makes the app act on them as on a
		// return from settings.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		SharedPreferences.Editor e = p.edit();
		for (String key : enable)
			e.putBoolean(key, true);
		e.commit();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
		// Switches to the browser screen, where the root lists the servers and the enabled
		// directories.
		a.findViewById(R.id.east_browser).performClick();
		Host.run(300);
		return a;
	}

	@After
	public void stop() {
		// controller is null when no start ran in this test, and teardown is then skipped.
		if (controller != null)
			controller.pause().stop().destroy();
		controller = null;
		Web.stop();
		for (IcyStreamStandIn s : streams)
			s.stop();
		streams.clear();
	}

	/**
	 * Reads the title of each adapter item, so rows not yet drawn are included too. An empty list
	 * gives an empty result.
	 */
	static List<String> rows(Silanoid a) {
		ListView l = a.findViewById(R.id.browserlist);
		List<String> r = new ArrayList<>();
		for (int i = 0; i < l.getCount(); i++)
			r.add(((MediaObject) l.getItemAtPosition(i)).getTitle());
		return r;
	}

	/** Clicks the rows with these titles in turn, each once it is listed. */
	static void open(Silanoid a, String... titles) {
		ListView l = a.findViewById(R.id.browserlist);
		for (String t : titles) {
			NotificationKeysTest.waitFor(t + " in " + rows(a), () -> rows(a).contains(t));
			// The index is looked up again after the wait, because each click replaces the list's
			// contents.
			int i = rows(a).indexOf(t);
			l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
			Host.run(200);
		}
	}

	static void expect(Silanoid a, String... titles) {
		// Waits until the rows equal the titles exactly and in order. Extra rows, missing rows or
		// another order keep it waiting.
		NotificationKeysTest.waitFor(Arrays.toString(titles), () -> rows(a).equals(Arrays.asList(titles)));
	}

	/** Back to the browser root: a long press on the back button. */
	static void root(Silanoid a) {
		a.findViewById(R.id.back).performLongClick();
		Host.run(300);
	}

	/** Types text into the search prompt that a search row opens, and confirms it. */
	static void search(Silanoid a, String text) {
		// The prompt is the latest dialog once it is an AlertDialog. Its edit field and positive
		// button then submit the text.
		NotificationKeysTest.waitFor("search prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.textEditEdit)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Picks a context menu item on a browser row; returns the page the app opened, if any. */
	static String context(Silanoid a, String row, int id) {
		ListView l = a.findViewById(R.id.browserlist);
		int i = rows(a).indexOf(row);
		// The context menu info is built by hand for the row's position, with the list as
		// targetView. The RoboMenuItem subclass returns it from getMenuInfo, which is how the
		// activity learns the row.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(l.getAdapter().getView(i, null, l), i, i);
		info.targetView = l;
		a.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		// getNextStartedActivity hands over the next started intent it holds, so each call sees
		// the intent from its own pick, or null when nothing was started.
		Intent view = shadowOf(a).getNextStartedActivity();
		return view == null ? null : view.getAction() + " " + view.getDataString();
	}

	@Test
	public void enabledDirectoriesJoinTheRootAndAreBrowsed() throws Exception {
		serveDirectories(stations());
		Silanoid a = start(DIRECTORIES);
		// Uses containsAll, so other root rows such as local media may be listed as well.
		NotificationKeysTest.waitFor("six directories in " + rows(a), () -> rows(a).containsAll(Arrays.asList("Icecast Radio",
				"laut.fm", "Radionomy Radio Stations", "Radio Roku stations", "TuneIn Radio", "vTuner")));

		open(a, "Icecast Radio", "Jazz"); // two pages
		expect(a, "Jazz One", "Jazz Three", "4 Jazz");
		root(a);
		open(a, "Icecast Radio", "Station search");
		search(a, "rock");
		expect(a, "Rock Two");
		root(a);
		open(a, "laut.fm", "Stations [ABC]");
		// The groups follow the first characters of the station names: "4 Jazz" goes under 0-9,
		// Jazz One and Jazz Three under J, and Rock Two under R. No other group appears.
		expect(a, "0-9", "J", "R");
		open(a, "0-9");
		expect(a, "4 Jazz");
		root(a);
		// "Jazz" is opened twice, because Radionomy lists it on two pages in a row.
		open(a, "Radionomy Radio Stations", "Jazz", "Jazz");
		expect(a, "Jazz One", "Jazz Three", "4 Jazz");
		root(a);
		open(a, "Radio Roku stations", "Countries");
		expect(a, "France", "Germany", "Italy");
		open(a, "Italy");
		expect(a, "Jazz Three", "4 Jazz");
		root(a);
		open(a, "TuneIn Radio", "By language", "French");
		expect(a, "Rock Two");
		root(a);
		open(a, "vTuner", "Station search");
		search(a, "jazz"); // two pages
		// The vTuner search lists the same three jazz stations as the Icecast Jazz page, but in
		// another order.
		expect(a, "4 Jazz", "Jazz One", "Jazz Three");
		root(a);
		open(a, "vTuner", "Location");
		expect(a, "France", "Germany", "Italy");

		// the presentation and terms-of-service items of the directory rows open their pages
		root(a);
		String view = Intent.ACTION_VIEW + " ";
		// Each assertion pairs a directory row and a context item id with the ACTION_VIEW intent
		// that the app starts. The Radionomy row takes R.id.radio_presentation as its id.
		assertEquals(view + "http://dir.xiph.org", context(a, "Icecast Radio", 6));
		assertEquals(view + "http://www.laut.fm", context(a, "laut.fm", 6));
		assertEquals(view + "http://laut.fm/pages/terms_and_conditions", context(a, "laut.fm", 12));
		assertEquals(view + "http://www.radionomy.com", context(a, "Radionomy Radio Stations", R.id.radio_presentation));
		assertEquals(view + "http://www.tunein.com", context(a, "TuneIn Radio", 6));
		assertEquals(view + "http://tunein.com/policies/", context(a, "TuneIn Radio", 12));
		assertEquals(view + "http://vtuner.com/setupapp/guide/asp/BrowseStations/startpage.asp", context(a, "vTuner", 6));
		assertEquals(view + "http://vtuner.com/termsofuse.asp", context(a, "vTuner", 12));
	}

	@Test
	public void namesWithSpacesAreBrowsed() throws Exception {
		serveDirectories(Arrays.asList(new Station("Soft Five", "Easy Listening", "United Kingdom", "English")
				.stream(icy("Soft Five", 128, "Sade - Smooth Operator"), 128)));
		Silanoid a = start(LautFmServer.ENABLED, RokuRadioServer.ENABLED);
		open(a, "laut.fm", "Genres", "Easy Listening");
		expect(a, "Soft Five");
		root(a);
		open(a, "Radio Roku stations", "Countries", "United Kingdom");
		expect(a, "Soft Five");
	}
}
