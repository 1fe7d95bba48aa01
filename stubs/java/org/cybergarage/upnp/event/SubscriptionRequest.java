/*
 * Stands in for org.cybergarage.upnp.event.SubscriptionRequest of the UPnP library CyberLink for Java
 * (a modified build that no registry serves). Written from the project's callers: a GENA SUBSCRIBE
 * that a device received, handed to Device.deviceEventNewSubscriptionReceived, which answers it.
 */
package org.cybergarage.upnp.event;

import org.cybergarage.http.HTTPRequest;

public class SubscriptionRequest
{
	private final HTTPRequest request;

	public SubscriptionRequest(HTTPRequest request)
	{
		this.request = request;
	}

	public HTTPRequest getRequest()
	{
		return request;
	}
}
