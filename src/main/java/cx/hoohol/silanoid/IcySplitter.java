/*
 * Proxies an audio stream to an HTTP client and strips out Shoutcast-style in-band meta-data.
 * httpRequestReceived opens mURI as a local file when the path starts with "/", and otherwise
 * through an HTTP GET with Icy-MetaData enabled that follows redirects. It forwards selected
 * headers in both directions and hands the remaining upstream headers, plus each decoded meta-data
 * block, to the OnMetaDataListener. When a stream ends and setNextAVTransportURI has queued
 * another URI, the same client connection continues with the new source, and updatePlayer sends
 * the listener renderer events. The setters and the serving thread share mURI, mNextURI and
 * mHeaders.
 */
package cx.hoohol.silanoid;

import android.os.SystemClock;

import cx.hoohol.silanoid.renderer.RendererIfc;
import cx.hoohol.util.Log;
import cx.hoohol.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.cybergarage.http.HTTPRequest;
import org.cybergarage.http.HTTPResponse;
import org.cybergarage.http.HTTPServer;

public class IcySplitter
implements HTTPServer.RequestListener {
	private static final String TAG = "IcySplitter";

	static final byte XFF = (byte)0xFF;
	static final byte XFA = (byte)0xFA;
	static final byte XE0 = (byte)0xE0;
	/**
	 *  Headers to send to the output
	 */
	protected static final List<String> copyHeaders = Arrays.asList(
			"accept-ranges",
			"cache-control",
			"connection",
			"content-length",
			"content-range",
			"content-type",
			"keep-alive",
			"pragma",
			"range");

	/**
	 * Current source; the copy loop sets it to null when the source reaches end of stream, which
	 * ends the inner read loop.
	 */
	protected String mURI = null;
	protected OnMetaDataListener mOnMetaDataListener = null;
	protected Object mMetaDataParameter = null;
	protected String mNextMetaData = null;
	/**
	 * Pending station queued by setNextAVTransportURI; polled and consumed after the current
	 * source ends, and cleared by setURI.
	 */
	protected String mNextURI = null;
	protected RendererIfc mRenderer = null;
	/**
	 * Response headers for the client; created on the first request and filled from the upstream
	 * response, so all requests on this instance share it.
	 */
	protected Map<String, String> mHeaders = null;

	/**
	 * 
	 * @param par is a parameter that will be passed to onMetaData()
	 */
	public IcySplitter(Object par) {
		mMetaDataParameter = par;
	}

	/**
	 * If called when playing a radio station, it will load the
	 * new station when the current stream ends.
	 * @param renderer is passed to the onRendererEvent callback
	 * @param uri the next station's URI
	 * @param metadata the next station's meta-data
	 */
	public void setNextAVTransportURI(RendererIfc renderer, String uri, String metadata) {
		Log.v(TAG, "setNextAVTransportURI: " + uri);
		mRenderer = renderer;
		mNextURI = uri;
		mNextMetaData = metadata;
	}

	public void setHeaders(Map<String, String> headers) {
		mHeaders = headers;
	}

	/**
	 * Can be used to set a listener before any calls to SetURI().
	 * @param listener - the listener
	 */
	public void setOnMetaDataListener(OnMetaDataListener listener) {
		mOnMetaDataListener = listener;
	}

	/**
	 * Choose the onMetaData callback parameter.
	 * @param par
	 */
	public void setMetaDataParameter(Object par) {
		mMetaDataParameter = par;
	}

	/**
	 * Pass the (initial) station's URI for using as an stream input.
	 * If there's an output being used, the change will not be passed
	 * to it until the current track ends.
	 * @param uri - input URI
	 */
	public void setURI(String uri) {
		// Clearing the queued next station means a stale one is not played after this source ends.
		mURI = uri;
		mNextURI = null;
		mNextMetaData = null;
	}

	/**
	 *  Serves the stream read from mURI and passes its meta-data to the listener
	 */
	@Override
	public void httpRequestReceived(HTTPRequest httpReq) {
		if (!httpReq.isGetRequest() &&
				!httpReq.isHeadRequest()) {
			Log.v(TAG, "Bad Request Received");
			httpReq.returnBadRequest();
			return;
		}
		BufferedInputStream in = null;
		OutputStream out = null;
		HTTPResponse res = null;
		try {
			HTTPResponse httpRes = new HTTPResponse();
			httpRes.setStatusCode(200);

			if (mHeaders == null) {
				mHeaders = new TreeMap<String, String>();
			}

			int statusCode = 200;
			int metaInt = 0;
			byte[] buf;
			boolean start = true;

			// Each pass handles one source. The first pass sends the response headers; later
			// passes (start false) append a queued station's audio to the same output. An
			// exception in a pass returns a bad request and leaves the loop.
			while(true) try {
				Log.v(TAG, "mURI: " + mURI);

				boolean local = mURI.startsWith("/");
				Log.v(TAG, "start is " + start);
				if (!local) {
					int redir = 0;
					// Redirect loop: a 3xx reply closes its body, takes mURI from the Location
					// header and retries. The counter check lets up to 11 redirects through, and
					// the 12th gives a bad request.
					while (true) {
						URL source = new URL(mURI);
						String host = source.getHost();
						String path = source.getFile();
						int port = source.getPort();
						// URLs without an explicit port default to 80.
						if (port < 0) port = 80;
						HTTPRequest req = new HTTPRequest();
						req.setMethod("GET");
						req.setURI(path);

						// activate icy-metadata
						req.setHeader("Icy-MetaData", "1");
						
						// copy headers from httpReq
						Map<String, List<String>> headers = httpReq.getHeaderFields();
						Log.v(TAG, "original request");
						for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
							String key = entry.getKey();
							Log.v(TAG, key + ": " + entry.getValue());
		    				// Only headers in copyHeaders, such as Range, are passed upstream,
		    				// matched case-insensitively; every value of a repeated header is
		    				// added.
		    				if (copyHeaders.contains(key.toLowerCase())) {
			    				for (String val : entry.getValue()) {
					                req.addHeader(key, val);
			    				}
		    				}
		    			}

						res = null;
						req.setConnectionTimeout(2000);
						res = req.post(host, port, true, false);
						statusCode = res.getStatusCode();
						// Any status below 200, or 400 and above, fails the client request.
						if (statusCode < 200 || statusCode >= 400) {
							httpReq.returnBadRequest();
							return;
						}
				
			    		// some servers return a 301 and the actual address
			    		if (300 <= statusCode) {
			    			res.getContentInputStream().close();
			    			if (redir++ > 10) {
			    				httpReq.returnBadRequest();
			    				return;
			    			}
				    		headers = res.getHeaderFields();
				    		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
				    			Log.v(TAG, "header out key " + entry.getKey());
				    			String key = entry.getKey();
				    			if (key != null && key.toLowerCase().equals("location")) {
				    				mURI = entry.getValue().get(0);
				    				break;
				    			}
				    		}
				    	}
			    		if (300 > statusCode)
			    			break;
					}
				}

				// Only the first source's headers shape the client response. icy-metaint sets the
				// meta-data interval (a negative value becomes 0), copyHeaders entries go to
				// mHeaders with their original case, and every other named header is passed to the
				// listener as a meta-data pair.
				if (res != null && start) {
	                // get response headers from the peered server
		    		Map<String, List<String>> headers = res.getHeaderFields();
		    		if (headers == null) {
		    			Log.v(TAG, "fields is null");
		    		}
		    		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
		    			for (String val : entry.getValue()) {
		    				String key = entry.getKey();
		    				if (null == key) continue;

		    				key = key.toLowerCase();
		    				if (key.equals("icy-metaint")) {
		    					metaInt = Util.toInt(val);
		    					if (metaInt < 0) {
		    						metaInt = 0;
		    					}
		    				} else if (copyHeaders.contains(key)) {
		    					Log.v(TAG, "Radio " + key + ": " + val);
		    					mHeaders.put(entry.getKey(), val);
		    				} else if (mOnMetaDataListener != null) {
		    					synchronized (mOnMetaDataListener) {
					    			mOnMetaDataListener.onMetaData(mMetaDataParameter, entry.getKey(), val);
		    					}
		    				}
	    					Log.v(TAG, "header " + entry.getKey() + ": " + val);
		    			}
		    		}
		    		// After the header batch, and a half-second pause, the listener gets one call
		    		// with null key and value.
		    		SystemClock.sleep(500);
					if (mOnMetaDataListener != null) {
		    			synchronized (mOnMetaDataListener) {
			    			mOnMetaDataListener.onMetaData(mMetaDataParameter, null, null);
		    			}
		    		}
	    		} else if (!start) {
	    			// A following station brings its own interval, a local file none.
	    			metaInt = res != null ? Math.max(Util.toInt(res.getHeaderValue("icy-metaint")), 0) : 0;
	    		}

		    	if (start) {
		    		httpRes.setStatusCode(statusCode);
		    		httpRes.removeHeader("Content-Type");
			    	// A missing Content-Length (exact-case key in the TreeMap) is sent as -1, and
			    	// the DLNA transfer mode header marks the reply as a stream.
			    	if (!mHeaders.containsKey("Content-Length")) {
		    		    mHeaders.put("Content-Length", "-1");
			    	}
			    	mHeaders.put("transferMode.dlna.org", "Streaming");
		    		for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
		    			Log.v(TAG, "setHeader: " + entry.getKey() + ": " + entry.getValue());
		    			httpRes.setHeader(entry.getKey(), entry.getValue());
		    		}
		    		
					if (Log.level >= 6) {
						Log.v(TAG, "result status: \n" + httpRes.getHeader() + "\n");
					}

		    		// A HEAD request, or a failed header send, ends here after the headers.
		    		if (!httpReq.post(httpRes) || httpReq.isHeadRequest()) {
		    			return;
		    		}
	        		out = httpReq.getOutputStream();
		    	}

				// res is null for a local path, so the file is opened directly with an 8 KB
				// buffer.
				if (res != null) {
					in = (BufferedInputStream) res.getContentInputStream();
				} else {
					in = new BufferedInputStream(new FileInputStream(mURI), 8192);
				}
		
		    	// 4081 bytes holds the largest meta-data block: the length byte is at most 255,
		    	// and 255 times 16 is 4080.
		    	buf = new byte[4081];
	    		OutputStream os = new BufferedOutputStream(out, 8192);

		    	// Alternates audio and meta-data: copy metaInt audio bytes (or 4080 when there is
		    	// no interval), then, when there is an interval, read one length byte and that
		    	// many 16-byte units of meta-data. For example, with metaInt 16000 and a length
		    	// byte of 2, 16000 bytes go to the client and the next 32 bytes are decoded, not
		    	// forwarded.
		    	while (true) {
					if (mURI != null) {
						int s;
						if (metaInt == 0) {
							s = 4080;
						} else {
							s = metaInt;
						}
		
						while(s > 0) {
							int n = in.read(buf, 0, Math.min(s, buf.length));
							if(n<0) {
								mURI = null;
								break;
							}
		
							os.write(buf, 0, n);
							s -= n;
						}
		    		}
	
		    		// check for meta-data only if metadata enabled
		    		if (metaInt != 0) {
		    			// At end of stream read() returns -1, so metaSize is -16 and the block is
		    			// skipped.
		    			int metaSize = in.read() * 16;
		    			if(metaSize > 0) {
		    				int metaPos = 0;
		    				while (metaPos < metaSize) {
		                        int count = in.read(buf, metaPos, metaSize - metaPos);
		                        if(count < 0) {
		                            break;
		                        }
		                        metaPos += count;
		                    }
		                    String metaData = extractMetaData(buf, metaPos);
		                    Log.v(TAG, "meta-data: " + metaData);
		        			if (mOnMetaDataListener != null) {
		        				mOnMetaDataListener.onMetaData(
		        						mMetaDataParameter, "icy-metadata", metaData);
		        			}
		    			}
		    		}

					// Keeps copying until a read reports end of stream and clears mURI.
					if (mURI != null)
						continue;
					os.flush();
	
					// Only after a switched station (start false) does it wait, for up to ten
					// one-second polls, for another queued URI; after the first source it checks
					// once and returns if none is queued.
					int loops = 10;
					while (!start && loops > 0 && mNextURI == null) {
						SystemClock.sleep(1000);
						--loops;
					}
	
					// On a switch the listener learns the new URI and meta-data before the next
					// pass. res is cleared so that a local next source is read from its file
					// instead of the old response.
					if (mNextURI != null) {
						start = false;
						mURI = mNextURI;
						Log.v(TAG, "mURI: " + mURI);
						updatePlayer(mNextURI, mNextMetaData);
						Log.v(TAG, "updated");
						mNextURI = null;
						mNextMetaData = null;
		    			Log.v(TAG, "next loop");

		    			in.close();
		    			if (res != null) {
							res = null;
						}
	
						break;
					}
			    	Log.v(TAG, "mNextURI is null");
					return;
		    	}

			} catch (Exception e) {
				Log.e(TAG, "request failed: " + e.getMessage(), e);
				httpReq.returnBadRequest();
				break;
			}

		} catch (Exception e) {
			Log.e(TAG, "request failed: " + e.getMessage(), e);
			httpReq.returnBadRequest();
		} finally {
			// Closes whatever is still open; close errors are ignored.
			try {
				if (in != null) {
					in.close();
				}
				if (res != null) {
					res.getContentInputStream().close();
				}
			} catch (IOException e) {
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Reports a station switch as three renderer events in fixed order, all under the listener's
	 * lock: the new URI, a duration of -0:00:01, and the new track meta-data.
	 */
	void updatePlayer(String uri, String metaData) {
		if (mOnMetaDataListener != null) {
			synchronized (mOnMetaDataListener) {
				mOnMetaDataListener.onRendererEvent(
						mRenderer, "AVTransportURI", uri);
				mOnMetaDataListener.onRendererEvent(
						mRenderer, "CurrentTrackDuration", "-0:00:01");
				mOnMetaDataListener.onRendererEvent(
						mRenderer, "CurrentTrackMetaData", metaData);
			}
		}
	}

	/**
	 * The listener has to be ready for receiving the calls at any time.
	 * Most calls are made while holding synchronized(listener).
	 *
	 */
	public interface OnMetaDataListener {
		/**
		 * key and value are a header or meta-data pair; both are null once, after the first
		 * source's headers have been reported.
		 */
		public void onMetaData(Object par, String key, String value);
		/**
		 * Receives the station-switch events sent by updatePlayer, with the renderer given to
		 * setNextAVTransportURI.
		 */
		public void onRendererEvent(RendererIfc renderer, String key, String value);
	}

	/**
	 * Decodes the meta-data up to its last ';'
	 */
	String extractMetaData(byte[] buf, int length) {
		// Drops everything after the last ';', such as the zero padding that fills the block to a
		// multiple of 16. For example, a 32-byte block holding StreamTitle='A'; followed by zeros
		// is cut to 16 bytes. Without any ';' the result is empty.
		while (length > 0 &&
				buf[length-1] != ';')
			--length;
		if (length > 0) {
			String[] charsets = new String[] {
					"UTF-8",
					"ISO-8859-1",
					"WINDOWS-1252",
					};

			// Charsets are tried in order. A decoder reports malformed input instead of UNDERFLOW,
			// so invalid UTF-8 falls through to ISO-8859-1. The returned length is the number of
			// chars written: the capacity, length*2, minus the remaining space.
			for (String charset : charsets) try {
				Log.v(TAG, "charset: " + charset);
				Charset cs = Charset.forName(charset); 
				CharsetDecoder dc = cs.newDecoder();
	
				byte[] body = new byte[length];
				for (int c = 0; c < length; ++c) {
					body[c] = buf[c];
				}

				Log.v(TAG, "meta-data in: " + new String(body));

				final CharBuffer cbuf = CharBuffer.allocate(length * 2);
				final CoderResult res = dc.decode(ByteBuffer.wrap(body), cbuf, true);
	
				if (res == CoderResult.UNDERFLOW) {
					Log.v(TAG, "charset " + charset + " used");
					return new String(cbuf.array(), 0,
						length * 2 - cbuf.length());
				}
			} catch (Exception e) {
				Log.e(TAG, "charset failed: " + e.getMessage(), e);
			}
	    	// Reached only when every charset attempt fails; the bytes are then decoded with the
	    	// platform default charset.
	    	return new String(buf, 0, length);
		}
		return "";
	}
}
