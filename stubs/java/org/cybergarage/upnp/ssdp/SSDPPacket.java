/*
 * Stands in for org.cybergarage.upnp.ssdp.SSDPPacket of the UPnP library CyberLink for Java (a
 * modified build that no registry serves). Written from the project's callers: one SSDP message
 * (M-SEARCH, NOTIFY or search response) parsed from its bytes, with when and where it arrived.
 */
package org.cybergarage.upnp.ssdp;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SSDPPacket
{
	/** Flag of a packet replayed from the control point's device cache. */
	public static final int CACHE = 1;

	private static final Pattern MAX_AGE = Pattern.compile("max-age\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

	private final String text;
	private final String firstLine;
	private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private long timeStamp = System.currentTimeMillis();
	private InetAddress localAddress = null;
	private int flags = 0;

	public SSDPPacket(byte[] data, int length)
	{
		text = new String(data, 0, length, StandardCharsets.UTF_8);
		String[] lines = text.split("\r?\n");
		firstLine = lines[0].trim();
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0 && !headers.containsKey(lines[i].substring(0, colon).trim()))
				headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
		}
	}

	/** The header's value, "" when absent. */
	public String getHeaderValue(String name)
	{
		String v = headers.get(name);
		return v == null ? "" : v;
	}

	public void setTimeStamp(long time)
	{
		timeStamp = time;
	}

	public long getTimeStamp()
	{
		return timeStamp;
	}

	/** The local address the packet came in on (or that reaches its sender); may be null. */
	public void setLocalAddress(InetAddress addr)
	{
		localAddress = addr;
	}

	public InetAddress getLocalAddress()
	{
		return localAddress;
	}

	public void addFlags(int f)
	{
		flags |= f;
	}

	public boolean isDiscover()
	{
		return firstLine.toUpperCase(Locale.US).startsWith("M-SEARCH");
	}

	public boolean isSearchResponse()
	{
		return firstLine.toUpperCase(Locale.US).startsWith("HTTP/");
	}

	public boolean isAlive()
	{
		return getHeaderValue("NTS").equalsIgnoreCase("ssdp:alive");
	}

	public boolean isByeBye()
	{
		return getHeaderValue("NTS").equalsIgnoreCase("ssdp:byebye");
	}

	public String getST()
	{
		return getHeaderValue("ST");
	}

	public String getNT()
	{
		return getHeaderValue("NT");
	}

	public String getUSN()
	{
		return getHeaderValue("USN");
	}

	public String getLocation()
	{
		return getHeaderValue("LOCATION");
	}

	/** The max-age of CACHE-CONTROL in seconds, 0 when missing. */
	public int getLeaseTime()
	{
		Matcher m = MAX_AGE.matcher(getHeaderValue("CACHE-CONTROL"));
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	@Override
	public String toString()
	{
		return text;
	}
}
