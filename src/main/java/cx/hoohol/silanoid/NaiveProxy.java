/*
 * Answers a GET or HEAD by relaying one or more media sources into a single streamed response. A
 * remote URL is fetched through HttpURLConnection, while a path starting with / is read as a local
 * file. Allowed headers are copied upstream, and allowed response headers are copied back only for
 * the first source. When a source ends, the URI queued in mNextURI is swapped in, the player is
 * updated, and its bytes are appended to the same response body.
 */
package cx.hoohol.silanoid;

import android.os.SystemClock;

import cx.hoohol.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.cybergarage.http.HTTPRequest;
import org.cybergarage.http.HTTPResponse;

public class NaiveProxy extends IcySplitter {
	private static final String TAG = "NaiveProxy";

	public NaiveProxy(Object par) {
		super(par);
	}

	@Override
	public void httpRequestReceived(HTTPRequest httpReq) {
		// Any method other than GET or HEAD is refused.
		if (!httpReq.isGetRequest() && !httpReq.isHeadRequest()) {
			Log.v(TAG, "Bad Request Received");
			httpReq.returnBadRequest();
			return;
		}

		boolean first = true;
		OutputStream out = null;
		BufferedInputStream is = null;
		HttpURLConnection conn = null;
		String uri = mURI;

		try {
			int responseCode = 200;
			HTTPResponse httpRes = new HTTPResponse();
			httpRes.setStatusCode(200);

			if (mHeaders == null)
				mHeaders = new TreeMap<String, String>();

			for (;;) {
				Log.v(TAG, "uri: " + uri);
				Log.v(TAG, "start is " + first);
				if (uri.startsWith("/") == false) {
					conn = (HttpURLConnection) new URL(uri).openConnection();
					// A redirect is not followed; its 3xx code becomes the relayed status.
					conn.setInstanceFollowRedirects(false);
					// pass allowed headers of the original request on
					Log.v(TAG, "original request");
					for (Entry<String, List<String>> requestEntry : httpReq.getHeaderFields().entrySet()) {
						String key = requestEntry.getKey();
						Log.v(TAG, key + ": " + requestEntry.getValue());
						if (copyHeaders.contains(key.toLowerCase())) {
							List<String> list = requestEntry.getValue();
							for (String value : list)
								conn.setRequestProperty(key, value);
						}
					}
					conn.setConnectTimeout(10000);
					if (Log.level >= 6) {
						Log.v(TAG, "request properties:");
						for (Entry<String, List<String>> e : conn.getRequestProperties().entrySet())
							Log.v(TAG, e.getKey() + ": " + e.getValue());
					}
					conn.connect();
					responseCode = conn.getResponseCode();
					Log.v(TAG, "response code: " + responseCode);
				}

				// response headers
				if (conn != null && first) {
					Map<String, List<String>> fields = conn.getHeaderFields();
					if (fields == null)
						Log.v(TAG, "fields is null");
					for (Entry<String, List<String>> e : fields.entrySet()) {
						for (String value : e.getValue()) {
							String key = e.getKey();
							if (key != null) {
								String lkey = key.toLowerCase();
								if (copyHeaders.contains(lkey)) {
									Log.v(TAG, "stream " + lkey + ": " + value);
									mHeaders.put(key, value);
								}
								Log.v(TAG, "header " + key + ": " + value);
							}
						}
					}
				}
				// Status and headers are sent once, for the first source. Content-Length falls
				// back to -1 and DLNA streaming mode is added. A HEAD request or a failed post
				// stops after the headers.
				if (first) {
					httpRes.setStatusCode(responseCode);
					httpRes.removeHeader("Content-Type");
					if (!mHeaders.containsKey("Content-Length"))
							mHeaders.put("Content-Length", "-1");
					mHeaders.put("transferMode.dlna.org", "Streaming");
					for (Entry<String, String> e : mHeaders.entrySet()) {
						Log.v(TAG, "setHeader: " + e.getKey() + ": " + e.getValue());
						httpRes.setHeader(e.getKey(), e.getValue());
					}
					if (Log.level >= 6)
						Log.v(TAG, "result status: \n" + httpRes.getHeader() + "\n");
					Log.v(TAG, "request has content: " + httpReq.hasContent());
					if (!httpReq.post(httpRes) || httpReq.isHeadRequest()) {
						Log.v(TAG, "post failed");
						return;
					}

					out = httpReq.getOutputStream();
				}

				// Copies in chunks of at most 4080 bytes until end of input sets mURI to null.
				byte[] buffer = new byte[4081];
				if (conn != null)
					is = new BufferedInputStream(conn.getInputStream(), 8192);
				else
					is = new BufferedInputStream(new FileInputStream(mURI), 8192);
				BufferedOutputStream bos = new BufferedOutputStream(out, 8192);
				while (mURI != null) {
					int len = 4080;
					while (len > 0) {
						int read = is.read(buffer, 0, len);
						if (read < 0) {
							mURI = null;
							break;
						}

						bos.write(buffer, 0, read);
						len -= read;
					}
				}
				bos.flush();
				is.close();
				// wait for a following track, but only after the first one
				for (int loop = first ? 0 : 10; loop > 0 && mNextURI == null; loop--)
					SystemClock.sleep(1000);
				// Before this check, the wait for a queued source lasts up to ten seconds only if
				// the source just sent was not the first; a null mNextURI ends the response.
				if (mNextURI == null) {
					Log.v(TAG, "mNextURI is null");
					break;
				}
				first = false;

				// The queued source becomes current, the player is told, and the queue is cleared
				// so another can be set.
				mURI = mNextURI;
				uri = mURI;
				Log.v(TAG, "mURI: " + mURI);
				updatePlayer(mNextURI, mNextMetaData);
				Log.v(TAG, "updated");
				mNextURI = null;
				mNextMetaData = null;
				Log.v(TAG, "next loop");
				if (conn != null) { conn = null; }

			}
		} catch (Exception e) {
			// Any failure is answered with bad request, and the finally block closes both streams.
			Log.e(TAG, "request failed: " + e.getMessage(), e);
			httpReq.returnBadRequest();
		} finally {
			if (is != null) try { is.close(); } catch(IOException ioe) { }
			if (out != null) try { out.close(); } catch(IOException ioe) { }
		}
	}
}
