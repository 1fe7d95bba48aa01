/*
 * Static HTTP and XML helpers built on HttpURLConnection and the cybergarage HTTP and XML classes.
 * They download whole bodies or a bounded head, follow redirects either by hand or recursively,
 * parse XML strictly or with fallbacks, and probe status and headers. Failures are logged and
 * swallowed instead of thrown: XML methods return null, byte methods return whatever was
 * collected, and snoop returns -202. Header vectors hold alternating name and value entries. Every
 * connection opened here uses CONNECTION_TIMEOUT.
 */
package cx.hoohol.upnputil;

import cx.hoohol.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.cybergarage.http.HTTPRequest;
import org.cybergarage.http.HTTPResponse;
import org.cybergarage.util.XmlUtil;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;
import org.cybergarage.xml.parser.XmlPullParser;

public class HttpUtil
{
	private static final String TAG = "HttpUtil";

	/**
	 * Public and non-final, so an assignment by any caller changes the connect timeout of every
	 * later connection opened here.
	 */
	public static int CONNECTION_TIMEOUT = 10 * 1000;

	public static Node downloadXmlNode(String strURL)
	{
		return downloadXmlNode(strURL, null);
	}

	/**
	 * headers holds name, value, name, value. An odd length makes get(i + 1) throw; the Throwable
	 * catch swallows that, so null is returned.
	 */
	public static Node downloadXmlNode(String strURL, Vector<String> headers)
	{
		URL aURL;
		HttpURLConnection urlConnection = null;

		Log.v(TAG, "downloadXmlNode: " + strURL);

		Node rootNode = null;

		try {
			aURL = new URL(strURL);
			Parser parser = new XmlPullParser();
			urlConnection = (HttpURLConnection)aURL.openConnection();
			urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
			// This is the only method here that sets a read timeout.
			urlConnection.setReadTimeout(5 * 1000);
			urlConnection.setRequestMethod("GET");

			if (headers != null)
			for (int i = 0; i < headers.size(); i += 2)
				urlConnection.setRequestProperty(headers.get(i), headers.get(i + 1));

			urlConnection.connect();

			InputStream is = urlConnection.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is, 8192);
			// The parser consumes the buffered stream directly. Any parse or I/O failure leaves
			// rootNode null.
			rootNode = parser.parse(bis);
			bis.close();
			is.close();
		} catch (IOException e) {
			Log.e(TAG, "io exception: ", e);
		} catch (ParserException e)
		{
			Log.e(TAG, "parser exception: " , e);
		} catch (Throwable e)
		{
			// ignored
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		return rootNode;
	}

	/**
	 * Returns null before any request when no encoding is given; otherwise parses the body of
	 * downloadData(url).
	 */
	public static Node downloadXmlNodePermissive(
		String url, Vector<String> encodings, boolean isCaseBroken)
	{
		if (encodings == null || encodings.size() == 0)
			return null;
		byte[] data = downloadData(url);
		return parseXmlNodePermissive(data, encodings, isCaseBroken);
	}

	/**
	 * Tries encodings in order. For each one it parses the text as is (skipped when isCaseBroken),
	 * then lowercased, then lowercased with non-entity ampersands escaped. Each failed encoding is
	 * removed from the caller's vector, so total failure leaves it empty. With ["UTF-8",
	 * "ISO-8859-1"], a failed UTF-8 round recurses on ["ISO-8859-1"], and a failure there recurses
	 * on an empty vector and returns null.
	 */
	public static Node parseXmlNodePermissive(
		byte[] data, Vector<String> encodings, boolean isCaseBroken)
	{
		if (data == null || encodings == null || encodings.size() == 0)
			return null;

		Parser parser = new XmlPullParser();
		Node rootNode = null;
		String xml = "";
		try {
			// An unknown charset name throws UnsupportedEncodingException; the Throwable catch
			// logs it and the next encoding is tried.
			xml = new String(data, encodings.get(0));
			Log.v(TAG, "xml string: " + encodings.get(0) + "\n" + xml);
			if (isCaseBroken)
				throw new ParserException("dummy");
			rootNode = parser.parse(xml);
		} catch (ParserException e)
		{
			// try again with lowercase
			try {
				xml = xml.toLowerCase();
				rootNode = parser.parse(xml);
			} catch (ParserException e2)
			{
				try {
					// Applied to the already lowercased text from the previous attempt.
					xml = XmlUtil.escapeNonEntityAmpersands(xml);
					rootNode = parser.parse(xml);
				} catch (ParserException e3)
				{
					// give up on this encoding
				}
			}
		} catch (Throwable e)
		{
			Log.e(TAG, "exception: " + e.getMessage(), e);
		}

		// retry with the next encoding
		if (rootNode == null)
		{
			encodings.remove(0);
			rootNode = parseXmlNodePermissive(data, encodings, isCaseBroken);
		}

		return rootNode;
	}

	/**
	 * Never returns null: it returns an empty array on failure, or the bytes read before an error.
	 * HttpURLConnection throws from getInputStream for statuses of 400 and above, so error bodies
	 * are not returned.
	 */
	public static byte[] downloadData(String strURL)
	{
		URL aURL;
		HttpURLConnection urlConnection = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		Log.v(TAG, "downloadData: " + strURL);

		try {
			aURL = new URL(strURL);
			urlConnection = (HttpURLConnection)aURL.openConnection();
			urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
			urlConnection.connect();

			InputStream is = urlConnection.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is, 16384);
			byte[] buffer = new byte[1024];
			int bufferLength = 0;

			while ((bufferLength = bis.read(buffer)) != -1)
			{
				bos.write(buffer, 0, bufferLength);
			}

			bis.close();
			is.close();
		} catch (IOException e) {
			Log.e(TAG, "io exception: ", e);
		} catch (Exception e) {
			Log.e(TAG, "exception: ", e);
		} catch (Throwable e) {
			// ignored
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		return bos.toByteArray();
	}

	// Download in 1024 byte chunks until about length bytes are read or EOF
	public static byte[] downloadHead(String strURL, int length)
	{
		URL aURL;
		HttpURLConnection urlConnection = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		Log.v(TAG, "downloadHead: " + strURL);

		try {
			aURL = new URL(strURL);
			urlConnection = (HttpURLConnection)aURL.openConnection();
			urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
			urlConnection.connect();

			InputStream is = urlConnection.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is, 16384);
			byte[] buffer = new byte[1024];
			int bufferLength = 0;
			int total = 0;

			while ((bufferLength = bis.read(buffer)) >= 0
				&& total * 1024 < length)
			{
				total++;
				bos.write(buffer, 0, bufferLength);
			}

			bis.close();
			is.close();
		} catch (IOException e) {
			Log.e(TAG, "io exception: ", e);
		} catch (Exception e) {
			Log.e(TAG, "exception: ", e);
		} catch (Throwable e) {
			// ignored
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		return bos.toByteArray();
	}

	/**
	 * Makes at most 10 requests. A 3xx swaps strURL for the Location header, matched
	 * case-insensitively, and loops. A 2xx collects the body. Any other status stops. An exception
	 * retries the same URL on the next pass. A 3xx without Location repeats the same URL until the
	 * attempts run out.
	 */
	public static byte[] downloadData(String strURL, Vector<String> headers)
	{
		URL aURL;
		HttpURLConnection urlConnection = null;
		ByteArrayOutputStream bos = null;

		int numRedir = 10;
		while (numRedir-- > 0)
		{
			// avoid fooling ourselves with failing requests
			bos = new ByteArrayOutputStream();
			urlConnection = null;
			try {
				aURL = new URL(strURL);
				urlConnection = (HttpURLConnection)aURL.openConnection();
				urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
				urlConnection.setRequestMethod("GET");

				if (headers != null)
				for (int i = 0; i < headers.size(); i += 2)
					urlConnection.setRequestProperty(headers.get(i), headers.get(i + 1));

				urlConnection.connect();

				int responseCode = urlConnection.getResponseCode();
				Log.v(TAG, "response code: " + responseCode);
				// If all 10 attempts redirect or fail, the last fresh buffer is returned, so the
				// result is an empty array.
				if (300 <= responseCode && responseCode <= 399)
				{
					Map my_map = urlConnection.getHeaderFields();

					Iterator iterator = my_map.entrySet().iterator();
					while (iterator.hasNext())
					{
						Map.Entry mapentry = (Map.Entry) iterator.next();
						Log.v(TAG, "header out key "
							+ mapentry.getKey());

						String key = (String)mapentry.getKey();
						if (key != null && key.toLowerCase().equals("location"))
						{
							strURL = (String)((List)mapentry.getValue()).get(0);
							break;
						}
					}
					continue;
				}
				else if (200 <= responseCode && responseCode <= 299)
				{
					InputStream is = urlConnection.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is, 16384);
					byte[] buffer = new byte[1024];
					int bufferLength = 0;

					while ((bufferLength = bis.read(buffer)) != -1)
					{
						bos.write(buffer, 0, bufferLength);
					}

					bis.close();
					is.close();
					break;
				}
				// any other status ends the loop
				break;
			} catch (IOException e) {
				Log.e(TAG, "io exception: ", e);
			} catch (Exception e) {
				Log.e(TAG, "exception: ", e);
			} catch (Throwable e) {
				// ignored, retried
			} finally {
				if (urlConnection != null)
					urlConnection.disconnect();
			}
		}

		return bos.toByteArray();
	}

	// returns the HTTP status, -202 on any exception
	public static int snoop(String strURL, boolean binary,
		Map<String, String> headersIn, Map<String, List<String>> headersOut)
	{
		return snoop(strURL, binary, headersIn, 0, headersOut);
	}
	/**
	 * Sends a GET through the cybergarage request's post(), using only the path and query as the
	 * URI and port 80 when the URL names none. Redirects recurse while numRedir is at most 10, so
	 * up to 11 are followed; at depth 11 the 3xx status itself is returned. A 3xx without Location
	 * also returns its own status.
	 */
	static int snoop(String strURL, boolean binary,
		Map<String, String> headersIn, int numRedir, Map<String, List<String>> headersOut)
	{
		HTTPRequest st = new HTTPRequest();
		HTTPResponse res = null;
		st.setMethod("GET");
		try {
			Log.v(TAG, "snoop " + strURL);

			URL url;
			url = new URL(strURL);
			int port = url.getPort();
			if (port < 0)
				port = 80;
			st.setURI(url.getFile());

			if (headersIn != null)
			for (Map.Entry<String, String> entry
				: headersIn.entrySet())
			{
				Log.v(TAG, "in:  "
					+ entry.getKey() + "="
					+ entry.getValue());
				st.setHeader(entry.getKey(), entry.getValue());
			}

			// timeout
			st.setConnectionTimeout(CONNECTION_TIMEOUT);

			// well, HTTP GET _is_ accepted by post() code, too.
			res = st.post(url.getHost(), port, false, false);
			int status_code = res.getStatusCode();

			if (300 <= status_code && status_code <= 399)
			{
				Log.v(TAG, "redirection");
				if (numRedir <= 10)
				{
				Map<String, List<String>> myMap = res.getHeaderFields();
				Iterator iterator = myMap.entrySet().iterator();

				while (iterator.hasNext())
				{
					Map.Entry mapentry = (Map.Entry) iterator.next();
					Log.v(TAG, "header out key "
						+ mapentry.getKey());

					String key = (String)mapentry.getKey();
					if (key != null && key.toLowerCase().equals("location"))
					{
						String redir = (String)((List)mapentry.getValue()).get(0);
						status_code = snoop(redir, binary,
							headersIn, numRedir + 1, headersOut);
						break;
					}
				}
				}
			} else if (200 <= status_code && status_code <= 299)
			{
				// headersOut is filled only from a 2xx response, with keys lowercased and null
				// keys skipped. A null headersOut here throws, and the catch turns that into -202.
				Map<String, List<String>> fields = res.getHeaderFields();

				if (fields != null)
				{
					Iterator it = fields.entrySet().iterator();
					while(it.hasNext()) {
						Map.Entry pairs = (Map.Entry) it.next();
						Log.v(TAG, "header out key "
							+ pairs.getKey());

						String key = (String)pairs.getKey();
						if (key != null)
						{
							key = key.toLowerCase();
							headersOut.put(key, (List)pairs.getValue());
						}
					}
				}
			}
			return status_code;
		} catch (Exception e1)
		{
			Log.e(TAG, e1.getMessage(), e1);
			return -202;
		}
	}

	/**
	 * Only these two entities are replaced; all other markup passes through unchanged.
	 */
	public static String fixHtml(String content)
	{
		return content.replace("&nbsp;", " ")
			.replace("&copy;", "(c)");
	}

	/**
	 * When the URL names no port, it is rebuilt with an explicit port 80 whatever the protocol. A
	 * malformed string returns null after printing the stack trace.
	 */
	public static URL httpURL(String strURL)
	{
		URL url;
		try {
			url = new URL(strURL);
			int port = url.getPort();
			if (port < 0)
			{
				Log.v(TAG, "default port: 80");
				url = new URL(url.getProtocol(), url.getHost(), 80, url.getFile());
			} else
				Log.v(TAG, "current port: " + url.getPort());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			url = null;
		}
		return url;
	}
}
