// The web as the app sees it here: the hosts that the app names resolve to 127.0.0.1 (stubs/hosts), and
// this server answers them on ports 80 and 443 (TLS with the certificate the build makes for those names,
// target/stub-tls.jks, which the test JVM trusts), handing each request to the stand-in registered for
// its Host header. Stand-ins for the web APIs register with serve(); tests call stop() when done.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Web {
	private static final Map<String, HttpHandler> sHosts = new ConcurrentHashMap<>();
	private static HttpServer sHttp;
	private static HttpsServer sHttps;

	/** Answers requests for host (and for host:port) with handler, starting the server if needed. */
	public static synchronized void serve(String host, HttpHandler handler) throws Exception {
		if (sHttp == null) {
			HttpHandler dispatch = Web::dispatch;
			sHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			sHttp.createContext("/", dispatch);
			sHttp.setExecutor(Executors.newCachedThreadPool());
			sHttp.start();
			KeyStore ks = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
				ks.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			sHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			sHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
			sHttps.createContext("/", dispatch);
			sHttps.setExecutor(Executors.newCachedThreadPool());
			sHttps.start();
		}
		sHosts.put(host, handler);
	}

	public static synchronized void stop() {
		sHosts.clear();
		if (sHttp != null) {
			sHttp.stop(0);
			sHttps.stop(0);
			sHttp = null;
			sHttps = null;
		}
	}

	private static void dispatch(HttpExchange ex) throws IOException {
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		HttpHandler h = sHosts.get(host);
		if (h != null)
			h.handle(ex);
		else
			reply(ex, 404, "text/plain", "no stand-in for " + host);
	}

	/** Writes a whole response. */
	public static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
