// Stands in for a cloud provider's OAuth 2 sign-in service: the authorize page hands out a fresh code by
// redirecting to the redirect_uri, the token endpoint trades a code (once) or a refresh token for an access
// token, the logout page redirects back without a code. Access tokens stay good until revoke().
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import host.Web;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class SignIn {
	private final Set<String> mCodes = ConcurrentHashMap.newKeySet();
	private final Set<String> mRefresh = ConcurrentHashMap.newKeySet();
	private final Set<String> mTokens = ConcurrentHashMap.newKeySet();
	/** The grant types of the token requests, in order. */
	public final List<String> grants = new CopyOnWriteArrayList<>();
	private int mNext;

	interface Handler {
		void handle(HttpExchange ex) throws Exception;
	}

	/** An HttpHandler for h, answering 500 when it fails. */
	static HttpHandler handler(Handler h) {
		return ex -> {
			try {
				h.handle(ex);
			} catch (Exception e) {
				Web.reply(ex, 500, "text/plain", String.valueOf(e));
			}
		};
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		for (String kv : s == null ? new String[0] : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	private synchronized String next(String kind) {
		return kind + (++mNext);
	}

	public boolean valid(String token) {
		return token != null && mTokens.contains(token);
	}

	/** The access tokens handed out so far are refused from now on. */
	public void revoke() {
		mTokens.clear();
	}

	/** The authorize page (with code) or the logout page (without): redirects to redirect_uri. */
	void redirect(HttpExchange ex, boolean code) throws IOException {
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		String c = next("code");
		if (code)
			mCodes.add(c);
		String state = q.containsKey("state") ? "&state=" + q.get("state") : "";
		ex.getResponseHeaders().set("Location", q.get("redirect_uri") + (code ? "?code=" + c + state : ""));
		Web.reply(ex, 302, "text/html", "");
	}

	/** The token endpoint: form fields grant_type and code or refresh_token. */
	void token(HttpExchange ex) throws Exception {
		Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String grant = f.get("grant_type");
		grants.add(grant);
		boolean byCode = "authorization_code".equals(grant);
		if (byCode ? !mCodes.remove(f.get("code"))
				: !("refresh_token".equals(grant) && mRefresh.contains(f.get("refresh_token")))) {
			Web.reply(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
			return;
		}
		String access = next("access");
		mTokens.add(access);
		String refresh = byCode ? next("refresh") : f.get("refresh_token");
		mRefresh.add(refresh);
		Web.reply(ex, 200, "application/json", new JSONObject().put("access_token", access)
				.put("token_type", "bearer").put("refresh_token", refresh).toString());
	}
}
