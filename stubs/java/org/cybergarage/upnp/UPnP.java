/*
 * Stands in for org.cybergarage.upnp.UPnP of the UPnP library CyberLink for Java (a modified build
 * that no registry serves). Written from the project's callers: a new UUID for a device's UDN (callers put "uuid:" in front).
 */
package org.cybergarage.upnp;

import java.util.UUID;

public class UPnP
{
	public static String createUUID()
	{
		return UUID.randomUUID().toString();
	}
}
