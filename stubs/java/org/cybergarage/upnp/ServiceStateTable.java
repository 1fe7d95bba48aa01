/*
 * Stands in for org.cybergarage.upnp.ServiceStateTable of the UPnP library CyberLink for Java (a modified build
 * that no registry serves). Written from the project's callers: the state variables of a service, in SCPD order.
 */
package org.cybergarage.upnp;

import java.util.ArrayList;

public class ServiceStateTable extends ArrayList<StateVariable>
{
}
