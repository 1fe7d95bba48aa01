/*
 * Stands in for org.cybergarage.upnp.StateVariable of the UPnP library CyberLink for Java (a modified
 * build that no registry serves). Written from the project's callers: a state variable of a service's
 * SCPD with its current value. On a running device, setting the value of an evented variable sends it
 * to the service's subscribers; on a control point, postQuerylAction asks the device for it.
 */
package org.cybergarage.upnp;

import org.cybergarage.http.HTTPResponse;
import org.cybergarage.xml.Node;

public class StateVariable
{
	private final Service service;
	private final Node node;
	private String value = "";
	private boolean sendEvents;
	private UPnPStatus status = new UPnPStatus(0, "");

	public StateVariable()
	{
		this(null, new Node("stateVariable"));
	}

	StateVariable(Service service, Node node)
	{
		this.service = service;
		this.node = node;
		sendEvents = !node.getAttributeValue("sendEvents").equalsIgnoreCase("no");
		value = node.getNodeValue("defaultValue");
	}

	public Service getService()
	{
		return service;
	}

	public String getName()
	{
		return node.getNodeValue("name");
	}

	public void setName(String name)
	{
		node.setNode("name", name);
	}

	public String getDataType()
	{
		return node.getNodeValue("dataType");
	}

	public void setDataType(String type)
	{
		node.setNode("dataType", type);
	}

	public String getValue()
	{
		return value;
	}

	/** Sets the value; an evented variable of a running device sends it to the subscribers. */
	public void setValue(String value)
	{
		this.value = value == null ? "" : value;
		if (sendEvents && service != null)
			service.notify(this);
	}

	void setValueOnly(String value)
	{
		this.value = value;
	}

	public boolean isSendEvents()
	{
		return sendEvents;
	}

	public void setSendEvents(boolean send)
	{
		sendEvents = send;
	}

	public AllowedValueList getAllowedValueList()
	{
		AllowedValueList list = new AllowedValueList();
		Node l = node.get("allowedValueList");
		if (l != null)
			for (Node n : l.getChildren())
				list.add(new AllowedValue(n));
		return list;
	}

	/** The range; minimum and maximum are "" when the SCPD gives none. */
	public AllowedValueRange getAllowedValueRange()
	{
		Node r = node.get("allowedValueRange");
		return new AllowedValueRange(r == null ? new Node("allowedValueRange") : r);
	}

	public UPnPStatus getStatus()
	{
		return status;
	}

	/** Asks the device for the value (QueryStateVariable); on failure getStatus() tells why. */
	public boolean postQuerylAction()
	{
		Node req = new Node("u:QueryStateVariable");
		req.setAttribute("xmlns:u", Action.CONTROL_NS);
		req.add(new Node("u:varName", getName()));
		HTTPResponse res = Action.soap(service, Action.CONTROL_NS + "#QueryStateVariable", req);
		Node body = Action.body(res);
		UPnPStatus err = Action.fault(body);
		if (res.getStatusCode() == 200 && body != null && err == null) {
			Node ret = Action.child(body, "return");
			value = ret == null ? "" : ret.getValue();
			status = Action.httpStatus(res);
			return true;
		}
		status = err != null ? err : Action.httpStatus(res);
		return false;
	}
}
