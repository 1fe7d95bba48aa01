/*
 * Serves one local folder tree through DropboxApi, OneDriveApi and GoogleMusicWeb, enables the
 * matching cloud server and drives the browser list. Each test signs in through Auth20Login or a
 * login dialog, browses folders, plays an item on the Android player and, for the token services,
 * renews a revoked token and signs out. files builds the same tree for every test, and signIn
 * completes the OAuth redirect by handing it to the login screen's WebViewClient. MediaServerTest
 * helpers start the activity, read rows and open items, and Web.stop runs after each test.
 */
package cx.hoohol.silanoid.server;

import static cx.hoohol.silanoid.server.MediaServerTest.context;
import static cx.hoohol.silanoid.server.MediaServerTest.open;
import static cx.hoohol.silanoid.server.MediaServerTest.prefs;
import static cx.hoohol.silanoid.server.MediaServerTest.rows;
import static cx.hoohol.silanoid.server.MediaServerTest.start;
import static cx.hoohol.silanoid.server.MediaServerTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.silanoid.Silanoid;
import cloud.DropboxApi;
import cloud.GoogleMusicWeb;
import cloud.OneDriveApi;
import host.SampleMedia;
import host.Web;

/** J16: cloud servers, enabled in the settings, signed in to, browsed and played from. */
@RunWith(RobolectricTestRunner.class)
public class CloudServerTest {
	@After
	public void stop() {
		Web.stop();
	}

	/** A folder of real files: Music/Album with two tagged WAV tracks, a cover, a playlist and a text file. */
	static File files() throws Exception {
		// A new temp folder for each call, so every test browses its own tree.
		File root = RuntimeEnvironment.getTempDirectory().create("cloud").toFile();
		new File(root, "Music/Album").mkdirs();
		// The tag array feeds the browse checks: title, artist, album, genre, an empty field,
		// track number and year, read back as dc:title, upnp:artist and so on.
		SampleMedia.wav(new File(root, "Music/Album/01 Dawn.wav"), 1, new String[] { "Dawn", "Alpha Band", "First Light", "Jazz", "", "1", "2020" });
		SampleMedia.wav(new File(root, "Music/Album/02 Noon.wav"), 1, new String[] { "Noon", "Alpha Band", "First Light", "Jazz", "", "2", "2020" });
		// Both files are empty: cover.png becomes the album art link, and notes.txt never appears
		// in the listings.
		new File(root, "Music/Album/cover.png").createNewFile();
		new File(root, "Music/Album/notes.txt").createNewFile();
		// The playlist names only 02 Noon.wav, so the Google Music playlists folder lists just
		// Noon.
		java.nio.file.Files.writeString(new File(root, "Music/Album/mix.m3u").toPath(), "#EXTM3U\n02 Noon.wav\n");
		return root;
	}

	/**
	 * The sign-in screen that the started intent opens loads the authorize page; the stand-in page answers with
	 * the redirect carrying the code, which reaches the screen's WebViewClient as the WebView would hand it on.
	 */
	static String signIn(Silanoid a) throws Exception {
		// The sign-in menu entry starts Auth20Login with the authorize URL as the intent's data.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Auth20Login.class.getName(), i.getComponent().getClassName());
		Auth20Login login = Robolectric.buildActivity(Auth20Login.class, i).setup().get();
		assertEquals(i.getDataString(), shadowOf(login.webview).getLastLoadedUrl());
		// Spaces are replaced with %20 because java.net.URL does not encode them.
		HttpURLConnection c = (HttpURLConnection) new URL(i.getDataString().replace(" ", "%20")).openConnection();
		// Redirects are not followed, so the 302 and its Location header with the code can be
		// read.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		// The redirect goes to the WebViewClient as a WebView would pass it on navigation; the
		// screen is then expected to be finishing.
		shadowOf(login.webview).getWebViewClient().shouldOverrideUrlLoading(login.webview, c.getHeaderField("Location"));
		assertTrue(login.isFinishing());
		// The Location is returned for the OneDrive sign-out check, which expects its logout page
		// there.
		return c.getHeaderField("Location");
	}

	@Test
	public void dropBoxSignInBrowsePlayRenewAndSignOut() throws Exception {
		DropboxApi api = DropboxApi.serve(files());
		// MediaServerTest.prefs() hands out an editor; the flag is committed before start so the
		// server is listed.
		prefs().putBoolean(DropBoxServer.ENABLED, true).commit();
		Silanoid a = start().get();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
		ListView list = a.findViewById(R.id.browserlist);
		String name = a.getString(R.string.dropbox_server);
		assertTrue(until(() -> rows(list).contains(name)));
		// Context entry 8 on the server row leads to the sign-in activity that signIn checks.
		assertTrue(context(list, rows(list).indexOf(name), 8));
		signIn(a);
		assertTrue(p.getString("dropbox_code", "").startsWith("code"));

		assertEquals(Arrays.asList("Music"), open(list, name));
		assertEquals(Arrays.asList("authorization_code"), api.grants);
		assertEquals(Arrays.asList("Album"), open(list, "Music"));
		// cover.png and notes.txt are not listed, and mix.m3u shows as "mix".
		assertEquals(Arrays.asList("Dawn", "Noon", "mix"), open(list, "Album"));
		MediaObject dawn = (MediaObject) list.getAdapter().getItem(0);
		// Art and links are Dropbox download URLs carrying the bearer token and a URL-encoded JSON
		// path argument; this prefix holds the token from before the revoke.
		String cover = "https://content.dropboxapi.com/2/files/download?authorization=Bearer+access2&arg=%7B%22path%22%3A%22id%3A%2FMusic%2FAlbum%2F";
		assertEquals(cover + "cover.png%22%7D", dawn.getAlbumArt());
		assertEquals("http-get:*:audio/x-wav:*", dawn.getMetaData("res@protocolInfo"));
		for (int i = 0; i < 2; i++) // the phone's player is told of the download links
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(((MediaObject) list.getAdapter().getItem(i)).getRes()),
					new ShadowMediaPlayer.MediaInfo(60000, 0));
		list.performItemClick(null, 0, 0);
		assertTrue("plays on Android Player", until(() -> a.getPlayer().isPlaying()));
		assertEquals(cover + "01+Dawn.wav%22%7D", a.getPlayer().getCurrentItem().getRes());

		api.revoke(); // the token is refused: it is cleared, renewed with the refresh token, and the list read again
		// cd(-1) steps back one level to Music, which must list Album again after the token
		// renewal.
		a.getBrowser().cd(-1);
		assertEquals(Arrays.asList("Album"), rows(list));
		assertEquals(Arrays.asList("Dawn", "Noon", "mix"), open(list, "Album"));
		assertEquals(Arrays.asList("authorization_code", "refresh_token"), api.grants);
		assertEquals("access4", p.getString("dropbox_access", ""));
		// a renewal reply that does not repeat the refresh token keeps the stored one
		String refresh = p.getString("dropbox_refresh", "");
		((AbsCloudServer) SilService.service.getDevice(DropBoxServer.UDN)).saveTokens(new JSONObject().put("access_token", "access5"));
		assertEquals("access5 " + refresh, p.getString("dropbox_access", "") + " " + p.getString("dropbox_refresh", ""));

		// cd by 1 minus the history size goes back to the first entry, e.g. a size of 4 gives
		// cd(-3).
		a.getBrowser().cd(1 - a.getBrowser().getHistorySize()); // back to the root, on the browser screen
		if (!list.isShown())
			a.findViewById(R.id.east_browser).performClick();
		assertTrue(until(() -> rows(list).contains(name)));
		assertTrue(context(list, rows(list).indexOf(name), 2)); // sign out: the tokens go, sign-in opens again
		// Each key defaults to "x", so the joined value is empty only when all three are stored as
		// empty strings.
		assertEquals("", p.getString("dropbox_access", "x") + p.getString("dropbox_code", "x") + p.getString("dropbox_refresh", "x"));
		signIn(a);
		assertTrue(p.getString("dropbox_code", "").startsWith("code"));
	}

	@Test
	public void oneDriveSignInBrowsePlayRenewAndSignOut() throws Exception {
		OneDriveApi api = OneDriveApi.serve(files());
		prefs().putBoolean(OneDriveServer.ENABLED, true).commit();
		Silanoid a = start().get();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
		ListView list = a.findViewById(R.id.browserlist);
		String name = a.getString(R.string.onedrive_server);
		assertTrue(until(() -> rows(list).contains(name)));
		assertTrue(context(list, rows(list).indexOf(name), 8));
		signIn(a);
		assertTrue(p.getString("onedrive_code", "").startsWith("code"));

		assertEquals(Arrays.asList("Music"), open(list, name));
		assertEquals(Arrays.asList("authorization_code"), api.grants);
		assertEquals(Arrays.asList("Album"), open(list, "Music"));
		assertEquals(Arrays.asList("Dawn", "Noon", "mix"), open(list, "Album"));
		MediaObject dawn = (MediaObject) list.getAdapter().getItem(0);
		// OneDrive items carry the WAV tags as metadata; the empty tag field gives nothing, so the
		// values join with single spaces.
		assertEquals("Alpha Band First Light Jazz 1 2020 http-get:*:audio/wav:*", String.join(" ", dawn.getArtist(), dawn.getAlbum(),
				dawn.getMetaData("upnp:genre"), dawn.getMetaData("upnp:originalTrackNumber"), dawn.getMetaData("dc:date"),
				dawn.getMetaData("res@protocolInfo")));
		// OneDrive art must come from the api.onedrive.com download address.
		assertTrue(dawn.getAlbumArt(), dawn.getAlbumArt().startsWith("https://api.onedrive.com/download/"));
		for (int i = 0; i < 2; i++)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(((MediaObject) list.getAdapter().getItem(i)).getRes()),
					new ShadowMediaPlayer.MediaInfo(60000, 0));
		dawn.setMetaData("sil:timestamp", 0L); // listed over 30 minutes ago: its link is read anew before it plays
		list.performItemClick(null, 0, 0);
		assertTrue("plays on Android Player", until(() -> a.getPlayer().isPlaying()));
		assertEquals(dawn.getRes(), a.getPlayer().getCurrentItem().getRes());
		// The new link is read with a request for the item by its id.
		assertTrue(api.requests.contains("/v1.0/drive/items/" + dawn.getId()));

		api.revoke();
		a.getBrowser().cd(-1);
		assertEquals(Arrays.asList("Dawn", "Noon", "mix"), open(list, "Album"));
		// After the revoke, exactly one refresh_token grant is added.
		assertEquals(Arrays.asList("authorization_code", "refresh_token"), api.grants);

		a.getBrowser().cd(1 - a.getBrowser().getHistorySize());
		if (!list.isShown())
			a.findViewById(R.id.east_browser).performClick();
		assertTrue(until(() -> rows(list).contains(name)));
		assertTrue(context(list, rows(list).indexOf(name), 2)); // sign out: the tokens go, the logout page comes
		assertEquals("https://login.live.com/oauth20_desktop.srf", signIn(a));
		// Here the tokens are checked after the logout redirect, the reverse of the Dropbox order.
		assertEquals("", p.getString("onedrive_access", "x") + p.getString("onedrive_code", "x") + p.getString("onedrive_refresh", "x"));
	}

	/** The login dialog that comes: id and password entered, OK pressed. */
	static void login(String id, String pw) {
		// MediaServerTest.dialog supplies the login dialog now showing.
		AlertDialog d = MediaServerTest.dialog();
		((EditText) d.findViewById(R.id.idEditEdit)).setText(id);
		((EditText) d.findViewById(R.id.pwEditEdit)).setText(pw);
		MediaServerTest.ok(d);
	}

	@Test
	public void googleMusicLoginTracksPlaylistsAndPlay() throws Exception {
		GoogleMusicWeb web = GoogleMusicWeb.serve(files(), "ann@example.com", "secret");
		prefs().putBoolean(GoogleMusicServer.ENABLED, true).commit();
		Silanoid a = start().get();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
		ListView list = a.findViewById(R.id.browserlist);
		String name = a.getString(R.string.googlemusic_server);
		assertTrue(until(() -> rows(list).contains(name)));
		assertTrue(context(list, rows(list).indexOf(name), 8));
		// An empty password still saves the id, but no login is sent, as web.logins shows below.
		login("ann@example.com", "");
		assertEquals("ann@example.com", p.getString("googlemusic_id", ""));
		list.performItemClick(null, rows(list).indexOf(name), 0); // no password: no login is tried
		assertTrue(until(() -> ShadowToast.showedToast(a.getString(R.string.failed_login))));
		assertEquals(Arrays.asList(), web.logins);

		assertTrue(context(list, rows(list).indexOf(name), 8));
		login("ann@example.com", "secret");
		String all = a.getString(R.string.all_tracks), lists = a.getString(R.string.playlists);
		// Once logged in, the server root lists all tracks, playlists and search.
		assertEquals(Arrays.asList(all, lists, a.getString(R.string.search)), open(list, name));
		assertEquals(Arrays.asList("ann@example.com"), web.logins);
		// All tracks lists only the two WAV files, not the playlist.
		assertEquals(Arrays.asList("Dawn", "Noon"), open(list, all));
		MediaObject dawn = (MediaObject) list.getAdapter().getItem(0);
		assertEquals("Alpha Band First Light Jazz 1", String.join(" ", dawn.getArtist(), dawn.getAlbum(),
				dawn.getMetaData("upnp:genre"), dawn.getMetaData("upnp:originalTrackNumber")));
		assertTrue(dawn.getAlbumArt(), dawn.getAlbumArt().startsWith("https://play.google.com/music/art/"));
		// The ids are kept so the play URLs can be registered after leaving this folder.
		String dawnId = dawn.getId(), noonId = ((MediaObject) list.getAdapter().getItem(1)).getId();
		a.getBrowser().cd(-1);
		assertEquals(Arrays.asList("Noon"), open(list, lists));
		a.getBrowser().cd(-1);
		// All tracks is reopened so row 0 is Dawn again for the click.
		open(list, all);

		for (String id : new String[] { dawnId, noonId }) // the phone's player is told of the play URLs
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(GoogleMusicWeb.stream(id)), new ShadowMediaPlayer.MediaInfo(60000, 0));
		list.performItemClick(null, 0, 0);
		assertTrue("plays the play URL on Android Player", until(() -> a.getPlayer().isPlaying()));

		a.getBrowser().cd(1 - a.getBrowser().getHistorySize()); // another account: its login is tried
		if (!list.isShown())
			a.findViewById(R.id.east_browser).performClick();
		assertTrue(until(() -> rows(list).contains(name)));
		assertTrue(context(list, rows(list).indexOf(name), 8));
		login("bob@example.com", "other");
		list.performItemClick(null, rows(list).indexOf(name), 0);
		// A changed account makes opening the row send a second login, added after the first in
		// web.logins.
		assertTrue(until(() -> web.logins.equals(Arrays.asList("ann@example.com", "bob@example.com"))));
	}
}
