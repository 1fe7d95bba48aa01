/*
 * Stands in for org.cybergarage.http.HTTPPacket of the UPnP library CyberLink for Java (a modified
 * build that no registry serves). Written from the project's callers: what requests and responses
 * share, i.e. the first line, the headers in order (multi-valued), the body as bytes or as a stream,
 * and reading and writing them on a socket.
 */
package org.cybergarage.http;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HTTPPacket
{
	public static final String CRLF = "\r\n";

	protected String firstLine = "";
	private final List<String[]> headers = new ArrayList<String[]>();
	private byte[] content = new byte[0];
	private InputStream contentInput = null;

	public HTTPPacket()
	{
	}

	/** Copies first line, headers and body of p. */
	public void set(HTTPPacket p)
	{
		firstLine = p.firstLine;
		headers.clear();
		for (String[] h : p.headers)
			headers.add(h.clone());
		content = p.content;
		contentInput = p.contentInput;
	}

	public String getFirstLine()
	{
		return firstLine;
	}

	////////////////////////////////////////////////
	//	Headers
	////////////////////////////////////////////////

	private String[] findHeader(String name)
	{
		for (String[] h : headers)
			if (h[0].equalsIgnoreCase(name))
				return h;
		return null;
	}

	public boolean hasHeader(String name)
	{
		return findHeader(name) != null;
	}

	/** The first value of the header, "" when absent. */
	public String getHeaderValue(String name)
	{
		String[] h = findHeader(name);
		return h == null ? "" : h[1];
	}

	/** Replaces the header's value, or adds the header. */
	public void setHeader(String name, String value)
	{
		String[] h = findHeader(name);
		if (h == null)
			addHeader(name, value);
		else
			h[1] = value;
	}

	public void setHeader(String name, long value)
	{
		setHeader(name, Long.toString(value));
	}

	/** Adds another value of the header. */
	public void addHeader(String name, String value)
	{
		headers.add(new String[] { name, value == null ? "" : value });
	}

	/** Removes every value of the header. */
	public boolean removeHeader(String name)
	{
		boolean found = false;
		for (int i = headers.size() - 1; i >= 0; i--)
			if (headers.get(i)[0].equalsIgnoreCase(name)) {
				headers.remove(i);
				found = true;
			}
		return found;
	}

	/** Header names (as first written) with all their values, in order. */
	public Map<String, List<String>> getHeaderFields()
	{
		Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
		for (String[] h : headers) {
			String key = h[0];
			for (String k : map.keySet())
				if (k.equalsIgnoreCase(key))
					key = k;
			List<String> list = map.get(key);
			if (list == null)
				map.put(key, list = new ArrayList<String>());
			list.add(h[1]);
		}
		return map;
	}

	/** The first line and the header lines, each ending in CRLF. */
	public String getHeader()
	{
		StringBuilder b = new StringBuilder(firstLine).append(CRLF);
		for (String[] h : headers)
			b.append(h[0]).append(": ").append(h[1]).append(CRLF);
		return b.toString();
	}

	////////////////////////////////////////////////
	//	Content
	////////////////////////////////////////////////

	public void setContent(byte[] data)
	{
		content = data == null ? new byte[0] : data;
		contentInput = null;
	}

	public void setContent(String data)
	{
		setContent(data == null ? null : data.getBytes(StandardCharsets.UTF_8));
	}

	/** The body read or set, never null. */
	public byte[] getContent()
	{
		return content;
	}

	public String getContentString()
	{
		return new String(content, StandardCharsets.UTF_8);
	}

	public boolean hasContent()
	{
		return content.length > 0;
	}

	public void setContentInputStream(InputStream in)
	{
		contentInput = in;
	}

	public InputStream getContentInputStream()
	{
		return contentInput;
	}

	public void setContentType(String type)
	{
		setHeader("Content-Type", type);
	}

	public String getContentType()
	{
		return getHeaderValue("Content-Type");
	}

	public void setContentLength(long len)
	{
		setHeader("Content-Length", len);
	}

	/** The Content-Length header, -1 when absent or not a number. */
	public long getContentLength()
	{
		try {
			return Long.parseLong(getHeaderValue("Content-Length").trim());
		}
		catch (NumberFormatException e) {
			return -1;
		}
	}

	public void setContentRange(long first, long last, long total)
	{
		setHeader("Content-Range", "bytes " + first + "-" + last + "/" + (total < 0 ? "*" : Long.toString(total)));
	}

	public boolean hasContentRange()
	{
		return hasHeader("Content-Range") || hasHeader("Range");
	}

	/**
	 * {first, last, total} from "Content-Range: bytes f-l/t" or "Range: bytes=f-l"; last is 0 when
	 * open-ended, total 0 when unknown.
	 */
	public long[] getContentRange()
	{
		long[] r = new long[3];
		String v = hasHeader("Content-Range") ? getHeaderValue("Content-Range") : getHeaderValue("Range");
		String[] f = v.replaceFirst("^\\s*bytes\\s*=?\\s*", "").split("[-/]", -1);
		for (int i = 0; i < f.length && i < 3; i++)
			try {
				r[i] = Long.parseLong(f[i].trim());
			}
			catch (NumberFormatException e) {
			}
		return r;
	}

	////////////////////////////////////////////////
	//	Reading and writing
	////////////////////////////////////////////////

	static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			if (c != '\r')
				b.write(c);
		if (c < 0 && b.size() == 0)
			return null;
		return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	/** Reads the first line and the headers; false at end of stream. */
	protected boolean readHeader(InputStream in) throws IOException
	{
		String line = readLine(in);
		while (line != null && line.length() == 0)
			line = readLine(in);
		if (line == null)
			return false;
		firstLine = line;
		headers.clear();
		while ((line = readLine(in)) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0)
				addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
		return true;
	}

	/** The body that follows the headers on in: chunked, by Content-Length, or up to the end. */
	protected InputStream bodyStream(InputStream in, boolean untilClose)
	{
		if (getHeaderValue("Transfer-Encoding").toLowerCase().contains("chunked"))
			return new ChunkedInputStream(in);
		long len = getContentLength();
		if (len >= 0)
			return new LimitedInputStream(in, len);
		return untilClose ? in : new LimitedInputStream(in, 0);
	}

	protected static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			b.write(buf, 0, n);
		return b.toByteArray();
	}

	protected void writeHeader(OutputStream out) throws IOException
	{
		out.write((getHeader() + CRLF).getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Copies up to len bytes (all when len < 0) from in to out. */
	protected static void copy(InputStream in, OutputStream out, long len) throws IOException
	{
		byte[] buf = new byte[HTTP.getChunkSize()];
		while (len != 0) {
			int n = in.read(buf, 0, len < 0 ? buf.length : (int) Math.min(buf.length, len));
			if (n < 0)
				break;
			out.write(buf, 0, n);
			if (len > 0)
				len -= n;
		}
	}

	@Override
	public String toString()
	{
		return getHeader() + CRLF + getContentString();
	}

	public void print()
	{
		org.cybergarage.util.Debug.message(toString());
	}

	////////////////////////////////////////////////
	//	Body streams
	////////////////////////////////////////////////

	static class LimitedInputStream extends FilterInputStream
	{
		private long left;

		LimitedInputStream(InputStream in, long len)
		{
			super(in);
			left = len;
		}

		@Override
		public int read() throws IOException
		{
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			if (left <= 0)
				return -1;
			int n = in.read(b, off, (int) Math.min(len, left));
			if (n > 0)
				left -= n;
			return n;
		}

		@Override
		public int available() throws IOException
		{
			return (int) Math.min(in.available(), left);
		}
	}

	static class ChunkedInputStream extends FilterInputStream
	{
		private long left = 0;
		private boolean end = false;

		ChunkedInputStream(InputStream in)
		{
			super(in);
		}

		@Override
		public int read() throws IOException
		{
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			if (left == 0 && !end) {
				String line = readLine(in);
				if (line != null && line.length() == 0)
					line = readLine(in);	// CRLF after the previous chunk
				int semi = line == null ? -1 : line.indexOf(';');
				try {
					left = line == null ? 0 : Long.parseLong((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
				}
				catch (NumberFormatException e) {
					throw new IOException("bad chunk size: " + line);
				}
				if (left == 0) {
					end = true;
					while ((line = readLine(in)) != null && line.length() > 0)
						;	// trailer
				}
			}
			if (end)
				return -1;
			int n = in.read(b, off, (int) Math.min(len, left));
			if (n < 0)
				throw new IOException("chunked body ended early");
			left -= n;
			return n;
		}

		@Override
		public int available() throws IOException
		{
			return end ? 0 : (int) Math.min(in.available(), left);
		}
	}
}
