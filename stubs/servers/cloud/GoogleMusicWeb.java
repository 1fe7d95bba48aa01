// Stands in for Google's ClientLogin sign-in service (www.google.com/accounts/ClientLogin: hands out an Auth token
// for the one account it is given) and the Google Play Music web service (play.google.com/music: the listen page
// sets the xt cookie; services/loadalltracks lists every audio file of a folder it is given, services/loadplaylist
// the tracks of its M3U playlists, both as {"playlist":[track...]} with a WAV file's tags; play hands out a
// stream URL that serves the file).
package cloud;

import android.content.ContentValues;

import com.sun.net.httpserver.HttpExchange;

import host.MediaStoreStandIn;
import host.Web;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleMusicWeb {
	private final File mRoot;
	private final String mEmail, mPassword;
	/** The e-mail addresses that logins were tried with, in order. */
	public final List<String> logins = new java.util.concurrent.CopyOnWriteArrayList<>();
	private final String mAuth = "auth" + System.nanoTime(), mXt = "xt=x" + System.nanoTime();

	private GoogleMusicWeb(File root, String email, String password) {
		mRoot = root;
		mEmail = email;
		mPassword = password;
	}

	public static GoogleMusicWeb serve(File root, String email, String password) throws Exception {
		GoogleMusicWeb g = new GoogleMusicWeb(root, email, password);
		Web.serve("www.google.com", SignIn.handler(g::login));
		Web.serve("play.google.com", SignIn.handler(g::music));
		return g;
	}

	/** Where the track with this id streams from. */
	public static String stream(String id) {
		return "https://play.google.com/music/stream/" + id;
	}

	static Map<String, String> fields(HttpExchange ex) throws Exception {
		Map<String, String> m = new java.util.HashMap<>();
		// Only multipart form-data parts are read, so a URL-encoded body, the form ClientLogin
		// itself takes, gives no fields here and the login fails with 403.
		Matcher f = Pattern.compile("name=\"([^\"]*)\"\r\n\r\n(.*?)\r\n")
				.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		while (f.find())
			m.put(f.group(1), f.group(2));
		return m;
	}

	private void login(HttpExchange ex) throws Exception {
		Map<String, String> f = fields(ex);
		logins.add(f.get("Email"));
		if (mEmail.equals(f.get("Email")) && mPassword.equals(f.get("Passwd")) && "sj".equals(f.get("service")))
			Web.reply(ex, 200, "text/plain", "SID=s" + mAuth + "\nLSID=l" + mAuth + "\nAuth=" + mAuth + "\n");
		else
			Web.reply(ex, 403, "text/plain", "Error=BadAuthentication\n");
	}

	private String id(File f) {
		return HexFormat.of().formatHex(mRoot.toPath().relativize(f.toPath()).toString().getBytes(StandardCharsets.UTF_8));
	}

	private File file(String id) {
		return new File(mRoot, new String(HexFormat.of().parseHex(id), StandardCharsets.UTF_8));
	}

	private JSONObject track(File f) throws Exception {
		ContentValues t = MediaStoreStandIn.tags(f);
		JSONObject jo = new JSONObject().put("id", id(f)).put("title", t.containsKey("title") ? t.getAsString("title") : f.getName());
		for (String k : Arrays.asList("artist", "album", "genre", "composer", "track", "year"))
			if (t.containsKey(k))
				jo.put(k, t.getAsString(k));
		long ms = t.containsKey("duration") ? t.getAsLong("duration") : 0;
		jo.put("durationMillis", ms).put("bitrate", f.length() * 8 / Math.max(1, ms));
		for (String c : new String[] { "cover.png", "cover.jpg", "folder.jpg" })
			if (new File(f.getParentFile(), c).exists())
				jo.put("albumArtUrl", "//play.google.com/music/art/" + id(new File(f.getParentFile(), c)));
		return jo;
	}

	private static void files(File dir, String ext, List<File> out) {
		File[] fs = dir.listFiles();
		Arrays.sort(fs);
		for (File f : fs)
			if (f.isDirectory())
				files(f, ext, out);
			else if (f.getName().toLowerCase().endsWith(ext))
				out.add(f);
	}

	private void music(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath(), q = "&" + ex.getRequestURI().getRawQuery() + "&";
		ex.getRequestBody().readAllBytes(); // the forms sent here carry nothing that the answers depend on
		if (path.startsWith("/music/stream/") || path.startsWith("/music/art/")) {
			byte[] b = Files.readAllBytes(file(path.substring(path.lastIndexOf('/') + 1)).toPath());
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
			return;
		}
		if (!("GoogleLogin auth=" + mAuth).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			Web.reply(ex, 401, "text/html", "<html>Unauthorized</html>");
			return;
		}
		if (path.equals("/music/listen")) {
			ex.getResponseHeaders().add("Set-Cookie", mXt + "; Path=/music; Secure");
			Web.reply(ex, 200, "text/html", "<html>Listen</html>");
			return;
		}
		if (!q.contains("&" + mXt + "&")) {
			Web.reply(ex, 403, "text/html", "<html>Forbidden</html>");
			return;
		}
		JSONArray tracks = new JSONArray();
		if (path.equals("/music/play")) {
			Matcher m = Pattern.compile("&songid=([^&]*)&").matcher(q);
			Web.reply(ex, 200, "application/json", new JSONObject().put("url", m.find() ? stream(m.group(1)) : "").toString());
			return;
		} else if (path.equals("/music/services/loadalltracks")) {
			List<File> fs = new ArrayList<>();
			files(mRoot, ".wav", fs);
			for (File f : fs)
				tracks.put(track(f));
		} else if (path.equals("/music/services/loadplaylist")) {
			List<File> fs = new ArrayList<>();
			files(mRoot, ".m3u", fs);
			for (File m3u : fs)
				for (String line : Files.readAllLines(m3u.toPath()))
					if (!line.isBlank() && !line.startsWith("#"))
						tracks.put(track(new File(m3u.getParentFile(), line.trim())));
		} else {
			Web.reply(ex, 404, "text/html", "<html>Not found</html>");
			return;
		}
		Web.reply(ex, 200, "application/json", new JSONObject().put("playlist", tracks).toString());
	}
}
