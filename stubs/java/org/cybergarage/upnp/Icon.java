/*
 * Stands in for org.cybergarage.upnp.Icon of the UPnP library CyberLink for Java (a modified build
 * that no registry serves). Written from the project's callers: an icon entry of a device description.
 */
package org.cybergarage.upnp;

import org.cybergarage.xml.Node;

public class Icon
{
	private final Node node;

	Icon(Node node)
	{
		this.node = node;
	}

	/** The url element as written, relative or absolute. */
	public String getURL()
	{
		return node.getNodeValue("url");
	}
}
