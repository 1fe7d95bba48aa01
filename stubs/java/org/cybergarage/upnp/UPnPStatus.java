/*
 * Stands in for org.cybergarage.upnp.UPnPStatus of the UPnP library CyberLink for Java (a modified build
 * that no registry serves). Written from the project's callers: a status code with its description.
 */
package org.cybergarage.upnp;

public class UPnPStatus
{
	private final int code;
	private final String description;

	public UPnPStatus(int code, String description)
	{
		this.code = code;
		this.description = description == null ? "" : description;
	}

	public int getCode()
	{
		return code;
	}

	public String getDescription()
	{
		return description;
	}
}
