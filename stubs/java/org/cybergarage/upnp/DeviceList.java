/*
 * Stands in for org.cybergarage.upnp.DeviceList of the UPnP library CyberLink for Java (a modified build
 * that no registry serves). Written from the project's callers: the devices a control point knows.
 */
package org.cybergarage.upnp;

import java.util.ArrayList;

public class DeviceList extends ArrayList<Device>
{
}
