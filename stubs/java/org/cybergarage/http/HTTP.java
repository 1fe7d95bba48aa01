/*
 * Stands in for org.cybergarage.http.HTTP of the UPnP library CyberLink for Java (a modified build
 * that no registry serves). Written from the project's callers: URL helpers and the chunk size used
 * when bodies are copied.
 */
package org.cybergarage.http;

import java.net.InetAddress;
import java.net.URL;

public class HTTP
{
	public static final String VERSION = "1.1";
	public static final int DEFAULT_PORT = 80;

	private static int chunkSize = 8192;

	public static void setChunkSize(int size)
	{
		chunkSize = size > 0 ? size : 8192;
	}

	public static int getChunkSize()
	{
		return chunkSize;
	}

	/** The address of the URL's host, null when the URL or the host is not valid. */
	public static InetAddress getHost(String url)
	{
		try {
			return InetAddress.getByName(new URL(url).getHost());
		}
		catch (Exception e) {
			return null;
		}
	}

	/** The URL's port, 80 when it names none or is not valid. */
	public static int getPort(String url)
	{
		try {
			int port = new URL(url).getPort();
			return port < 0 ? DEFAULT_PORT : port;
		}
		catch (Exception e) {
			return DEFAULT_PORT;
		}
	}
}
