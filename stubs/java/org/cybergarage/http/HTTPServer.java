/*
 * Stands in for org.cybergarage.http.HTTPServer of the UPnP library CyberLink for Java (a modified
 * build that no registry serves). Written from the project's callers: a server socket whose accept
 * thread hands each connection to its own thread, which reads one request, passes it to the
 * listeners (which may stream as long as they like) and closes the connection.
 */
package org.cybergarage.http;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cybergarage.util.Debug;

public class HTTPServer implements Runnable
{
	public interface RequestListener
	{
		void httpRequestReceived(HTTPRequest httpReq);
	}

	private ServerSocket serverSock = null;
	private InetAddress bindAddr = null;
	private int bindPort = 0;
	private final List<RequestListener> listeners = new CopyOnWriteArrayList<RequestListener>();
	private volatile Thread thread = null;

	/** Binds addr:port (port 0 picks a free one); false when that fails. */
	public synchronized boolean open(InetAddress addr, int port)
	{
		try {
			ServerSocket s = new ServerSocket();
			s.setReuseAddress(true);
			s.bind(new InetSocketAddress(addr, port));
			serverSock = s;
			bindAddr = s.getInetAddress();
			bindPort = s.getLocalPort();
			return true;
		}
		catch (IOException e) {
			Debug.warning(e);
			return false;
		}
	}

	public boolean open(String addr, int port)
	{
		try {
			return open(InetAddress.getByName(addr), port);
		}
		catch (IOException e) {
			Debug.warning(e);
			return false;
		}
	}

	public synchronized boolean isOpened()
	{
		return serverSock != null && !serverSock.isClosed();
	}

	public InetAddress getBindInetAddress()
	{
		return bindAddr;
	}

	public String getBindAddress()
	{
		return bindAddr == null ? "" : bindAddr.getHostAddress();
	}

	public int getBindPort()
	{
		return bindPort;
	}

	public void addRequestListener(RequestListener listener)
	{
		listeners.add(listener);
	}

	public void removeRequestListener(RequestListener listener)
	{
		listeners.remove(listener);
	}

	/** Starts serving; after stop() the same address and port are bound again. */
	public synchronized boolean start()
	{
		if (bindAddr == null || (!isOpened() && !open(bindAddr, bindPort)))
			return false;
		if (thread == null) {
			thread = new Thread(this, "HTTPServer:" + bindPort);
			thread.setDaemon(true);
			thread.start();
		}
		return true;
	}

	/** Stops accepting and releases the port; requests in progress go on. */
	public synchronized boolean stop()
	{
		thread = null;
		closeSocket();
		return true;
	}

	public synchronized boolean close()
	{
		return stop();
	}

	private void closeSocket()
	{
		try {
			if (serverSock != null)
				serverSock.close();
		}
		catch (IOException e) {
		}
	}

	@Override
	public void run()
	{
		ServerSocket s = serverSock;
		while (thread == Thread.currentThread()) {
			try {
				final Socket sock = s.accept();
				Thread t = new Thread(new Runnable() {
					public void run()
					{
						serve(sock);
					}
				}, "HTTPServer:" + bindPort + " request");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e) {
				if (s.isClosed())
					break;
			}
		}
	}

	private void serve(Socket sock)
	{
		try {
			sock.setSoTimeout(30000);
			HTTPRequest req = new HTTPRequest();
			if (req.read(sock, new BufferedInputStream(sock.getInputStream()))) {
				for (RequestListener l : listeners)
					l.httpRequestReceived(req);
				if (!req.isResponded())
					req.returnResponse(HTTPStatus.NOT_FOUND);
			}
		}
		catch (Exception e) {
			Debug.warning(e);
		}
		finally {
			try {
				sock.close();
			}
			catch (IOException e) {
			}
		}
	}
}
