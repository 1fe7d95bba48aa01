/*
 * Stands in for org.cybergarage.net.HostInterface of the UPnP library CyberLink for Java (a modified
 * build that no registry serves). Written from the project's callers: the local addresses that the
 * UPnP servers bind to. The system property cybergarage.loopback=true keeps everything on 127.0.0.1
 * and the loopback interface.
 */
package org.cybergarage.net;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HostInterface
{
	public static boolean USE_LOOPBACK_ADDR = Boolean.getBoolean("cybergarage.loopback");
	public static boolean USE_ONLY_IPV4_ADDR = false;
	public static boolean USE_ONLY_IPV6_ADDR = false;

	private static final InetAddress LOOPBACK = loopback();

	private static InetAddress loopback()
	{
		try {
			return InetAddress.getByAddress("localhost", new byte[] { 127, 0, 0, 1 });
		}
		catch (Exception e) {
			return InetAddress.getLoopbackAddress();
		}
	}

	public static boolean isLoopbackOnly()
	{
		return USE_LOOPBACK_ADDR || Boolean.getBoolean("cybergarage.loopback");
	}

	private static boolean usable(InetAddress addr)
	{
		if (USE_ONLY_IPV4_ADDR && !(addr instanceof Inet4Address))
			return false;
		if (USE_ONLY_IPV6_ADDR && !(addr instanceof Inet6Address))
			return false;
		return true;
	}

	/** The addresses to bind, one per usable interface address. */
	public static List<InetAddress> getInetAddresses()
	{
		List<InetAddress> list = new ArrayList<InetAddress>();
		if (isLoopbackOnly()) {
			list.add(LOOPBACK);
			return list;
		}
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback())
					continue;
				for (InetAddress addr : Collections.list(ni.getInetAddresses()))
					if (usable(addr) && !addr.isLinkLocalAddress())
						list.add(addr);
			}
		}
		catch (Exception e) {
		}
		return list;
	}

	public static int getNHostAddresses()
	{
		return getInetAddresses().size();
	}

	public static String getHostAddress(int n)
	{
		List<InetAddress> list = getInetAddresses();
		return n < list.size() ? list.get(n).getHostAddress() : "";
	}

	/** The interface that holds addr (the loopback interface in loopback mode), or null. */
	public static NetworkInterface getNetworkInterface(InetAddress addr)
	{
		try {
			if (isLoopbackOnly())
				return NetworkInterface.getByInetAddress(LOOPBACK);
			return NetworkInterface.getByInetAddress(addr);
		}
		catch (Exception e) {
			return null;
		}
	}

	public static boolean isIPv6Address(String host)
	{
		return host != null && host.indexOf(':') >= 0;
	}

	/** "http://host:port/uri", with an IPv6 host in brackets. */
	public static String getHostURL(String host, int port, String uri)
	{
		if (isIPv6Address(host))
			host = "[" + host + "]";
		return "http://" + host + ":" + port + uri;
	}
}
