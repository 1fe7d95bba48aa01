/*
 * Stands in for org.cybergarage.http.HTTPRequest of the UPnP library CyberLink for Java (a modified
 * build that no registry serves). Written from the project's callers: as a client, an HTTP/1.1
 * request posted over a socket; on the server side, a received request that is answered with
 * post(HTTPResponse), after which getOutputStream() keeps writing to the client.
 */
package org.cybergarage.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.cybergarage.net.HostInterface;
import org.cybergarage.util.Debug;

public class HTTPRequest extends HTTPPacket
{
	private static String defaultUserAgent = null;
	private static int defaultConnTimeout = 30000;
	private static int defaultReadTimeout = 30000;

	private String method = "GET";
	private String uri = "/";
	private String version = HTTP.VERSION;
	private int connTimeout = -1;
	private int readTimeout = -1;
	private Socket socket = null;
	private boolean responded = false;

	public HTTPRequest()
	{
		updateFirstLine();
	}

	public static void setDefaultUserAgent(String agent)
	{
		defaultUserAgent = agent;
	}

	/** Milliseconds to wait for a connection, 0 for no limit. */
	public static void setDefaultConnTimeout(int ms)
	{
		defaultConnTimeout = ms;
	}

	/** Milliseconds to wait for data, 0 for no limit. */
	public static void setDefaultReadTimeout(int ms)
	{
		defaultReadTimeout = ms;
	}

	public void set(HTTPRequest req)
	{
		super.set(req);
		method = req.method;
		uri = req.uri;
		version = req.version;
		connTimeout = req.connTimeout;
		readTimeout = req.readTimeout;
		socket = req.socket;
		responded = req.responded;
	}

	private void updateFirstLine()
	{
		firstLine = method + " " + uri + " HTTP/" + version;
	}

	public void setMethod(String method)
	{
		this.method = method;
		updateFirstLine();
	}

	public String getMethod()
	{
		return method;
	}

	public boolean isMethod(String m)
	{
		return method.equalsIgnoreCase(m);
	}

	public boolean isGetRequest()
	{
		return isMethod("GET");
	}

	public boolean isPostRequest()
	{
		return isMethod("POST");
	}

	public boolean isHeadRequest()
	{
		return isMethod("HEAD");
	}

	/** The request target as sent, e.g. "/path?query", still URL-encoded. */
	public void setURI(String uri)
	{
		this.uri = uri == null || uri.length() == 0 ? "/" : uri;
		updateFirstLine();
	}

	public String getURI()
	{
		return uri;
	}

	public void setConnectionTimeout(int ms)
	{
		connTimeout = ms;
	}

	public void setReadTimeout(int ms)
	{
		readTimeout = ms;
	}

	////////////////////////////////////////////////
	//	Client
	////////////////////////////////////////////////

	/**
	 * Sends the request to host:port and reads the status and headers. With readContent the body is
	 * read into getContent(); else with keepOpen it is left to read, live and unbuffered, from
	 * getContentInputStream() (a BufferedInputStream that closes the connection when closed); with
	 * neither, the body is not read at all.
	 */
	public HTTPResponse post(String host, int port, boolean keepOpen, boolean readContent) throws IOException
	{
		InetAddress addr = InetAddress.getByName(host);
		return post(addr, host, port, keepOpen, readContent);
	}

	/** Sends the request and reads the whole response; a failure gives status 0 and no body. */
	public HTTPResponse post(String host, int port)
	{
		try {
			return post(host, port, false, true);
		}
		catch (IOException e) {
			Debug.warning(e);
			HTTPResponse res = new HTTPResponse();
			res.setStatusCode(0);
			return res;
		}
	}

	public HTTPResponse post(InetAddress host, int port)
	{
		try {
			return post(host, host.getHostAddress(), port, false, true);
		}
		catch (IOException e) {
			Debug.warning(e);
			HTTPResponse res = new HTTPResponse();
			res.setStatusCode(0);
			return res;
		}
	}

	private HTTPResponse post(InetAddress addr, String host, int port, boolean keepOpen, boolean readContent)
		throws IOException
	{
		if (HostInterface.isLoopbackOnly() && !addr.isLoopbackAddress())
			throw new IOException("cybergarage.loopback is set: not connecting to " + addr);
		Socket sock = new Socket();
		try {
			sock.connect(new InetSocketAddress(addr, port), connTimeout >= 0 ? connTimeout : defaultConnTimeout);
			sock.setSoTimeout(readTimeout >= 0 ? readTimeout : defaultReadTimeout);

			HTTPRequest req = new HTTPRequest();
			req.set(this);
			if (!req.hasHeader("Host"))
				req.setHeader("Host", (HostInterface.isIPv6Address(host) ? "[" + host + "]" : host) + ":" + port);
			if (!req.hasHeader("User-Agent") && defaultUserAgent != null)
				req.setHeader("User-Agent", defaultUserAgent);
			if (!req.hasHeader("Content-Length") && (hasContent() || !(isGetRequest() || isHeadRequest())))
				req.setContentLength(getContent().length);
			if (!req.hasHeader("Connection"))
				req.setHeader("Connection", "close");
			OutputStream out = new BufferedOutputStream(sock.getOutputStream());
			req.writeHeader(out);
			out.write(getContent());
			out.flush();

			InputStream in = new BufferedInputStream(sock.getInputStream());
			HTTPResponse res = new HTTPResponse();
			do {
				if (!res.readHeader(in))
					throw new IOException("no response from " + host + ":" + port);
				res.parseStatusLine();
			} while (res.getStatusCode() == 100);
			int code = res.getStatusCode();
			boolean noBody = isHeadRequest() || code / 100 == 1 || code == 204 || code == 304;
			InputStream body = noBody ? new ByteArrayInputStream(new byte[0]) : res.bodyStream(in, true);
			res.setContent(new byte[0]);
			if (readContent) {
				res.setContent(readAll(body));
			}
			else if (keepOpen) {
				final Socket s = sock;
				res.setContentInputStream(new BufferedInputStream(new FilterInputStream(body) {
					@Override
					public void close() throws IOException
					{
						s.close();
					}
				}, HTTP.getChunkSize()));
				sock = null;
			}
			return res;
		}
		finally {
			if (sock != null)
				sock.close();
		}
	}

	////////////////////////////////////////////////
	//	Server side
	////////////////////////////////////////////////

	/** Reads a request (line, headers, body) from a connection; false when none came. */
	boolean read(Socket sock, InputStream in) throws IOException
	{
		socket = sock;
		if (!readHeader(in))
			return false;
		String[] f = firstLine.split(" +");
		if (f.length < 2)
			return false;
		method = f[0];
		uri = f[1];
		version = f.length > 2 && f[2].startsWith("HTTP/") ? f[2].substring(5) : HTTP.VERSION;
		setContent(readAll(bodyStream(in, false)));
		return true;
	}

	public Socket getSocket()
	{
		return socket;
	}

	/** The server's address on which the request came in, null for a client request. */
	public InetAddress getLocalAddress()
	{
		return socket == null ? null : socket.getLocalAddress();
	}

	public int getLocalPort()
	{
		return socket == null ? 0 : socket.getLocalPort();
	}

	public InetAddress getRemoteAddress()
	{
		return socket == null ? null : socket.getInetAddress();
	}

	/** The raw stream to the client, for writing after post(HTTPResponse). */
	public OutputStream getOutputStream() throws IOException
	{
		if (socket == null)
			throw new IOException("not a received request");
		return socket.getOutputStream();
	}

	public boolean isResponded()
	{
		return responded;
	}

	/**
	 * Answers the request: status, headers, then the body from the response's content or its input
	 * stream (which is closed afterwards). With a body, a Content-Range makes it a 206 answer sending
	 * only that range (a stream is skipped to the range's first byte), and a stream is sent up to the
	 * Content-Length (to its end without one); without a body only the header goes out. False when
	 * the answer could not be written or was already given.
	 */
	public boolean post(HTTPResponse res)
	{
		if (socket == null || responded)
			return false;
		responded = true;
		InputStream in = res.getContentInputStream();
		try {
			byte[] content = res.getContent();
			// without a body of its own the caller writes it after the header, as the header says
			boolean body = in != null || content.length > 0;
			boolean range = body && res.hasHeader("Content-Range");
			long[] r = res.getContentRange();
			long first = range ? r[0] : 0;
			long len = res.getContentLength();
			if (in == null && body) {
				first = Math.min(Math.max(first, 0), content.length);
				len = range ? Math.min(r[1] - first + 1, content.length - first) : content.length - first;
				if (!res.hasHeader("Content-Length") || range)
					res.setContentLength(len);
			}
			if (range && res.getStatusCode() == HTTPStatus.OK)
				res.setStatusCode(HTTPStatus.PARTIAL_CONTENT);
			if (!res.hasHeader("Connection"))
				res.setHeader("Connection", "close");
			OutputStream out = new BufferedOutputStream(socket.getOutputStream(), HTTP.getChunkSize());
			res.writeHeader(out);
			if (body && !isHeadRequest()) {
				if (in == null) {
					out.write(content, (int) first, (int) len);
				}
				else {
					for (long skip = first; skip > 0; ) {
						long n = in.skip(skip);
						if (n <= 0)
							throw new IOException("range start beyond the end");
						skip -= n;
					}
					copy(in, out, len);
				}
			}
			out.flush();
			return true;
		}
		catch (IOException e) {
			Debug.warning(e);
			return false;
		}
		finally {
			if (in != null)
				try {
					in.close();
				}
				catch (IOException e) {
				}
		}
	}

	public boolean returnResponse(int statusCode)
	{
		HTTPResponse res = new HTTPResponse();
		res.setStatusCode(statusCode);
		res.setContentLength(0);
		return post(res);
	}

	public boolean returnBadRequest()
	{
		return returnResponse(HTTPStatus.BAD_REQUEST);
	}
}
