// Stands in for Dropbox on the web: its OAuth 2 sign-in service (www.dropbox.com/1/oauth2, see SignIn), its file
// API (api.dropboxapi.com/2/files/list_folder) and its content API (content.dropboxapi.com/2/files/download),
// answering from the files of a folder it is given.
package cloud;

import com.sun.net.httpserver.HttpExchange;

import host.Web;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DropboxApi extends SignIn {
	private final File mRoot;

	private DropboxApi(File root) {
		mRoot = root;
	}

	public static DropboxApi serve(File root) throws Exception {
		DropboxApi d = new DropboxApi(root);
		Web.serve("www.dropbox.com", handler(ex -> {
			if (ex.getRequestURI().getPath().equals("/1/oauth2/authorize"))
				d.redirect(ex, true);
			else
				d.token(ex);
		}));
		Web.serve("api.dropboxapi.com", handler(d::api));
		Web.serve("content.dropboxapi.com", handler(d::content));
		return d;
	}

	private boolean authorized(HttpExchange ex, String auth) throws IOException {
		if (auth != null && auth.startsWith("Bearer ") && valid(auth.substring(7)))
			return true;
		Web.reply(ex, 401, "application/json", "{\"error_summary\":\"invalid_access_token\"}");
		return false;
	}

	/** The file for an id "id:<path below the root>" or a (lower-case) path. */
	private File file(String idOrPath) {
		String rel = idOrPath.startsWith("id:") ? idOrPath.substring(3) : idOrPath;
		File f = mRoot;
		for (String part : rel.split("/")) {
			if (part.isEmpty())
				continue;
			File found = null;
			for (File c : f.listFiles() == null ? new File[0] : f.listFiles())
				if (c.getName().equalsIgnoreCase(part))
					found = c;
			if (found == null)
				return null;
			f = found;
		}
		return f;
	}

	private void api(HttpExchange ex) throws Exception {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (!authorized(ex, ex.getRequestHeaders().getFirst("Authorization")))
			return;
		if (!ex.getRequestURI().getPath().equals("/2/files/list_folder")) {
			Web.reply(ex, 404, "text/plain", "not found");
			return;
		}
		String path = new JSONObject(body).optString("path");
		File dir = file(path);
		if (dir == null || !dir.isDirectory()) {
			Web.reply(ex, 409, "application/json", "{\"error_summary\":\"path/not_found/\"}");
			return;
		}
		String rel = mRoot.toPath().relativize(dir.toPath()).toString().replace(File.separatorChar, '/');
		JSONArray entries = new JSONArray();
		File[] files = dir.listFiles();
		java.util.Arrays.sort(files);
		for (File c : files) {
			String p = (rel.isEmpty() ? "" : "/" + rel) + "/" + c.getName();
			JSONObject e = new JSONObject().put(".tag", c.isDirectory() ? "folder" : "file").put("name", c.getName())
					.put("path_lower", p.toLowerCase()).put("path_display", p).put("id", "id:" + p);
			if (c.isFile())
				e.put("size", c.length());
			entries.put(e);
		}
		// Every listing is a single page with an empty cursor and has_more false, whereas Dropbox
		// may split a large folder and set has_more, expecting list_folder/continue with the
		// cursor.
		Web.reply(ex, 200, "application/json",
				new JSONObject().put("entries", entries).put("cursor", "").put("has_more", false).toString());
	}

	private void content(HttpExchange ex) throws Exception {
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		if (!authorized(ex, q.get("authorization")))
			return;
		File f = file(new JSONObject(q.get("arg")).optString("path"));
		if (f == null || !f.isFile()) {
			Web.reply(ex, 409, "application/json", "{\"error_summary\":\"path/not_found/\"}");
			return;
		}
		byte[] b = Files.readAllBytes(f.toPath());
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}
}
