/*
 * Stands in for org.cybergarage.http.HTTPServerList of the UPnP library CyberLink for Java (a
 * modified build that no registry serves). Written from the project's callers: one HTTPServer per
 * address that HostInterface gives (only 127.0.0.1 when cybergarage.loopback is set).
 */
package org.cybergarage.http;

import java.net.InetAddress;
import java.util.Vector;

import org.cybergarage.net.HostInterface;

public class HTTPServerList extends Vector<HTTPServer>
{
	private static final long serialVersionUID = 1L;

	/** Opens a server on each local address; false when none could be opened. */
	public boolean open(int port)
	{
		for (InetAddress addr : HostInterface.getInetAddresses()) {
			HTTPServer server = new HTTPServer();
			if (server.open(addr, port))
				add(server);
		}
		return size() > 0;
	}

	public void addRequestListener(HTTPServer.RequestListener listener)
	{
		for (HTTPServer server : this)
			server.addRequestListener(listener);
	}

	public void start()
	{
		for (HTTPServer server : this)
			server.start();
	}

	public void stop()
	{
		for (HTTPServer server : this)
			server.stop();
	}

	public void close()
	{
		for (HTTPServer server : this)
			server.close();
	}
}
