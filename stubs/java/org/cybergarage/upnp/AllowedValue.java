/*
 * Stands in for org.cybergarage.upnp.AllowedValue of the UPnP library CyberLink for Java (a modified build
 * that no registry serves). Written from the project's callers: one allowedValue of a state variable.
 */
package org.cybergarage.upnp;

import org.cybergarage.xml.Node;

public class AllowedValue
{
	private final Node node;

	AllowedValue(Node node)
	{
		this.node = node;
	}

	public String getValue()
	{
		return node.getValue();
	}
}
