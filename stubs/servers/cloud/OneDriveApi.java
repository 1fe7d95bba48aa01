// Stands in for OneDrive on the web: the Microsoft account sign-in service (login.live.com oauth20_authorize,
// oauth20_token and oauth20_logout, see SignIn) and the OneDrive API (api.onedrive.com/v1.0: drive/special/music,
// drive/items/<id>, drive/items/<id>/children, and the download links these hand out), answering from the files
// of a folder it is given; its Music folder is the special music folder, a WAV file's tags are its audio facet.
package cloud;

import android.content.ContentValues;

import com.sun.net.httpserver.HttpExchange;

import host.MediaStoreStandIn;
import host.Web;

import java.io.File;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HexFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneDriveApi extends SignIn {
	private final File mRoot;
	/** The paths of the API requests, in order. */
	public final java.util.List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

	private OneDriveApi(File root) {
		mRoot = root;
	}

	public static OneDriveApi serve(File root) throws Exception {
		OneDriveApi d = new OneDriveApi(root);
		Web.serve("login.live.com", handler(ex -> {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/oauth20_token.srf"))
				d.token(ex);
			else
				d.redirect(ex, path.equals("/oauth20_authorize.srf"));
		}));
		Web.serve("api.onedrive.com", handler(d::api));
		return d;
	}

	/** An item's id: its path below the root, hex-coded. */
	private String id(File f) {
		return HexFormat.of().formatHex(path(f).getBytes(StandardCharsets.UTF_8));
	}

	private String path(File f) {
		return mRoot.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
	}

	private File file(String id) {
		File f = new File(mRoot, new String(HexFormat.of().parseHex(id), StandardCharsets.UTF_8));
		return f.exists() ? f : null;
	}

	private JSONObject item(File f) throws Exception {
		String parent = "/drive/root:" + ("/" + path(f.getParentFile())).replaceFirst("^/$", "");
		JSONObject jo = new JSONObject().put("id", id(f)).put("name", f.getName()).put("size", f.length())
				.put("parentReference", new JSONObject().put("path", URLEncoder.encode(parent, StandardCharsets.UTF_8)));
		if (f.isDirectory())
			return jo.put("folder", new JSONObject().put("childCount", f.list().length));
		String n = f.getName().toLowerCase();
		String mime = n.endsWith(".wav") ? "audio/wav" : n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") ? "image/jpeg"
				: "application/octet-stream";
		jo.put("file", new JSONObject().put("mimeType", mime));
		jo.put("@content.downloadUrl", "https://api.onedrive.com/download/" + id(f));
		if (mime.startsWith("image/"))
			jo.put("image", new JSONObject());
		if (mime.startsWith("audio/")) {
			ContentValues t = MediaStoreStandIn.tags(f);
			JSONObject a = new JSONObject();
			for (String k : Arrays.asList("title", "album", "artist", "genre", "track", "year", "duration"))
				if (t.containsKey(k))
					a.put(k, k.equals("track") || k.equals("year") || k.equals("duration") ? t.getAsLong(k) : t.getAsString(k));
			jo.put("audio", a.put("bitrate", f.length() * 8 / Math.max(1, t.getAsLong("duration"))));
		}
		return jo;
	}

	private void api(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/download/")) { // download links hold their own authorization
			File f = file(path.substring(10));
			byte[] b = Files.readAllBytes(f.toPath());
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
			return;
		}
		requests.add(path);
		if (!valid(form(ex.getRequestURI().getRawQuery()).get("access_token"))) {
			Web.reply(ex, 401, "application/json", "{\"error\":{\"code\":\"unauthenticated\"}}");
			return;
		}
		String[] p = path.split("/"); // "", "v1.0", "drive", "items"|"special", id|"music", ["children"]
		File f = p.length >= 5 && p[3].equals("special") && p[4].equals("music") ? new File(mRoot, "Music")
				: p.length >= 5 && p[3].equals("items") ? file(p[4]) : null;
		if (f == null || !f.exists()) {
			Web.reply(ex, 404, "application/json", "{\"error\":{\"code\":\"itemNotFound\"}}");
			return;
		}
		if (p.length == 6 && p[5].equals("children")) {
			JSONArray value = new JSONArray();
			File[] files = f.listFiles();
			Arrays.sort(files);
			for (File c : files)
				value.put(item(c));
			Web.reply(ex, 200, "application/json", new JSONObject().put("value", value).toString());
		} else
			Web.reply(ex, 200, "application/json", item(f).toString());
	}
}
