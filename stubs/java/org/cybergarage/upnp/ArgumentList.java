/*
 * Stands in for org.cybergarage.upnp.ArgumentList of the UPnP library CyberLink for Java (a modified build
 * that no registry serves). Written from the project's callers: the arguments of an action, in SCPD order.
 */
package org.cybergarage.upnp;

import java.util.ArrayList;

public class ArgumentList extends ArrayList<Argument>
{
	Argument getArgument(String name)
	{
		for (Argument a : this)
			if (a.getName().equals(name))
				return a;
		return null;
	}
}
