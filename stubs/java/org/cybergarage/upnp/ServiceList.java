/*
 * Stands in for org.cybergarage.upnp.ServiceList of the UPnP library CyberLink for Java (a modified build
 * that no registry serves). Written from the project's callers: the services of a device, in description order.
 */
package org.cybergarage.upnp;

import java.util.ArrayList;

public class ServiceList extends ArrayList<Service>
{
}
