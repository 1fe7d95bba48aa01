/*
 * Stands in for org.cybergarage.upnp.AllowedValueRange of the UPnP library CyberLink for Java (a modified build
 * that no registry serves). Written from the project's callers: a state variable's allowedValueRange (the type that
 * StateVariable.getAllowedValueRange() returns; the project never names it).
 */
package org.cybergarage.upnp;

import org.cybergarage.xml.Node;

public class AllowedValueRange
{
	private final Node node;

	AllowedValueRange(Node node)
	{
		this.node = node;
	}

	public String getMinimum()
	{
		return node.getNodeValue("minimum");
	}

	public String getMaximum()
	{
		return node.getNodeValue("maximum");
	}
}
