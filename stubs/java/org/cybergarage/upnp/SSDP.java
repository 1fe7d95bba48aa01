/*
 * Stands in for the SSDP sockets of the UPnP library CyberLink for Java (a modified build that no
 * registry serves); written from the project's callers. Package-private helper of ControlPoint and
 * Device: one socket per IPv4 address of HostInterface (sends M-SEARCH, NOTIFY and search responses,
 * receives responses) and one socket on the group 239.255.255.250:1900 (receives NOTIFY and M-SEARCH),
 * bound with SO_REUSEADDR so that several control points and devices share the port. Every socket has
 * its interface set, so with cybergarage.loopback=true all of it stays on the loopback interface.
 */
package org.cybergarage.upnp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.util.Debug;

final class SSDP
{
	static final String ADDRESS = "239.255.255.250";
	static final int PORT = 1900;
	static final String SERVER = System.getProperty("os.name") + "/" + System.getProperty("os.version") + " UPnP/1.0";

	interface Handler
	{
		void received(SSDPPacket packet, InetSocketAddress from);
	}

	final List<MulticastSocket> unicast = new ArrayList<MulticastSocket>();
	private MulticastSocket multicast = null;
	private final InetAddress group;
	private volatile boolean closed = false;

	SSDP()
	{
		InetAddress g = null;
		try {
			g = InetAddress.getByName(ADDRESS);
		}
		catch (IOException e) {
		}
		group = g;
	}

	/** Opens the sockets (the unicast ones on port, 0 for any) and starts receiving; false when none opened. */
	boolean open(int port, Handler handler)
	{
		try {
			multicast = new MulticastSocket(null);
			multicast.setReuseAddress(true);
			multicast.bind(new InetSocketAddress(group, PORT));
		}
		catch (IOException e) {
			Debug.warning(e);
			multicast = null;
		}
		for (InetAddress addr : HostInterface.getInetAddresses()) {
			if (!(addr instanceof Inet4Address))
				continue;
			NetworkInterface ni = HostInterface.getNetworkInterface(addr);
			try {
				MulticastSocket s = new MulticastSocket(new InetSocketAddress(addr, port));
				if (ni != null)
					s.setNetworkInterface(ni);
				s.setTimeToLive(4);
				unicast.add(s);
				receive(s, handler);
				if (multicast != null)
					multicast.joinGroup(new InetSocketAddress(group, PORT), ni);
			}
			catch (IOException e) {
				Debug.warning(e);
			}
		}
		if (multicast != null)
			receive(multicast, handler);
		return !unicast.isEmpty();
	}

	void close()
	{
		closed = true;
		for (DatagramSocket s : unicast)
			s.close();
		unicast.clear();
		if (multicast != null)
			multicast.close();
	}

	void send(DatagramSocket s, String msg, InetAddress to, int port)
	{
		byte[] data = msg.getBytes(StandardCharsets.UTF_8);
		try {
			s.send(new DatagramPacket(data, data.length, to == null ? group : to, port));
		}
		catch (IOException e) {
			Debug.warning(e);
		}
	}

	/** The socket bound to addr, else the first one (null when closed). */
	MulticastSocket socketFor(InetAddress addr)
	{
		for (MulticastSocket s : unicast)
			if (s.getLocalAddress().equals(addr))
				return s;
		return unicast.isEmpty() ? null : unicast.get(0);
	}

	/** The local address that routes to remote (no packet is sent), or null. */
	static InetAddress localFor(InetAddress remote)
	{
		try (DatagramSocket d = new DatagramSocket()) {
			d.connect(remote, 9);
			return d.getLocalAddress();
		}
		catch (Exception e) {
			return null;
		}
	}

	private void receive(final DatagramSocket s, final Handler handler)
	{
		Thread t = new Thread(new Runnable() {
			public void run()
			{
				byte[] buf = new byte[8192];
				while (!closed) {
					DatagramPacket dp = new DatagramPacket(buf, buf.length);
					try {
						s.receive(dp);
						if (closed)
							break;
						SSDPPacket p = new SSDPPacket(dp.getData(), dp.getLength());
						p.setLocalAddress(s == multicast ? localFor(dp.getAddress()) : s.getLocalAddress());
						handler.received(p, (InetSocketAddress) dp.getSocketAddress());
					}
					catch (Exception e) {
						if (!closed)
							Debug.warning(e);
					}
				}
			}
		}, "SSDP");
		t.setDaemon(true);
		t.start();
	}
}
