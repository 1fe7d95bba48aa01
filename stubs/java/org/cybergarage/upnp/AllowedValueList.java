/*
 * Stands in for org.cybergarage.upnp.AllowedValueList of the UPnP library CyberLink for Java (a modified build
 * that no registry serves). Written from the project's callers: a state variable's allowedValueList.
 */
package org.cybergarage.upnp;

import java.util.ArrayList;

public class AllowedValueList extends ArrayList<AllowedValue>
{
	public boolean isAllowed(String value)
	{
		for (AllowedValue v : this)
			if (v.getValue().equals(value))
				return true;
		return false;
	}
}
