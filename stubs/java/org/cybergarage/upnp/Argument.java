/*
 * Stands in for org.cybergarage.upnp.Argument of the UPnP library CyberLink for Java (a modified build
 * that no registry serves). Written from the project's callers: an argument of an action: its SCPD entry and a value.
 */
package org.cybergarage.upnp;

import org.cybergarage.xml.Node;

public class Argument
{
	private final Node node;
	private String value = "";

	Argument(Node node)
	{
		this.node = node;
	}

	public String getName()
	{
		return node.getNodeValue("name");
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value == null ? "" : value;
	}

	public String getRelatedStateVariableName()
	{
		return node.getNodeValue("relatedStateVariable");
	}

	boolean isOut()
	{
		return node.getNodeValue("direction").trim().equalsIgnoreCase("out");
	}
}
