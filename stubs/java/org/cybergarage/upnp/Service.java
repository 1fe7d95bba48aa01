/*
 * Stands in for org.cybergarage.upnp.Service of the UPnP library CyberLink for Java (a modified build
 * that no registry serves). Written from the project's callers: a service of a device description with
 * the actions and state variables of its SCPD. On a control point it carries its GENA subscription
 * (SID, timeout); on a device it keeps the subscribers and sends them NOTIFY when a variable changes.
 */
package org.cybergarage.upnp;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cybergarage.http.HTTPRequest;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.ParserException;
import org.cybergarage.xml.parser.XmlPullParser;

public class Service
{
	/** A control point subscribed to this service of a device. */
	static class Subscriber
	{
		final String sid;
		final List<String> urls;
		long expiry;
		long seq = 0;

		Subscriber(String sid, List<String> urls)
		{
			this.sid = sid;
			this.urls = urls;
		}
	}

	private final Device device;
	final Node node;
	Node scpd = null;
	private final List<Action> actions = new ArrayList<Action>();
	private final ServiceStateTable stateTable = new ServiceStateTable();
	private String sid = "";
	private long timeout = 0;
	long subscribedAt = 0;
	private final List<Subscriber> subscribers = new ArrayList<Subscriber>();

	Service(Device device, Node node)
	{
		this.device = device;
		this.node = node;
	}

	Device getDevice()
	{
		return device;
	}

	public String getServiceType()
	{
		return node.getNodeValue("serviceType");
	}

	public String getServiceID()
	{
		return node.getNodeValue("serviceId");
	}

	public boolean loadSCPD(InputStream in) throws ParserException
	{
		setSCPD(new XmlPullParser().parse(in));
		return true;
	}

	void setSCPD(Node scpd)
	{
		this.scpd = scpd;
		actions.clear();
		stateTable.clear();
		Node list = scpd.get("actionList");
		if (list != null)
			for (Node n : list.getChildren())
				actions.add(new Action(this, n));
		list = scpd.get("serviceStateTable");
		if (list != null)
			for (Node n : list.getChildren())
				stateTable.add(new StateVariable(this, n));
	}

	public Action getAction(String name)
	{
		for (Action a : actions)
			if (a.getName().equals(name))
				return a;
		return null;
	}

	public ServiceStateTable getServiceStateTable()
	{
		return stateTable;
	}

	public StateVariable getStateVariable(String name)
	{
		for (StateVariable v : stateTable)
			if (v.getName().equals(name))
				return v;
		return null;
	}

	public boolean hasStateVariable(String name)
	{
		return getStateVariable(name) != null;
	}

	////////////////////////////////////////////////
	//	Control point: subscription
	////////////////////////////////////////////////

	public String getSID()
	{
		return sid;
	}

	/** The granted subscription time in seconds. */
	public long getTimeout()
	{
		return timeout;
	}

	public boolean isSubscribed()
	{
		return sid.length() > 0;
	}

	void setSubscription(String sid, long timeout)
	{
		this.sid = sid;
		this.timeout = timeout;
		subscribedAt = System.currentTimeMillis();
	}

	////////////////////////////////////////////////
	//	Device: subscribers and events
	////////////////////////////////////////////////

	synchronized Subscriber getSubscriber(String sid)
	{
		for (Subscriber s : subscribers)
			if (s.sid.equals(sid))
				return s;
		return null;
	}

	synchronized void addSubscriber(Subscriber s)
	{
		subscribers.add(s);
	}

	synchronized boolean removeSubscriber(String sid)
	{
		return subscribers.remove(getSubscriber(sid));
	}

	synchronized void clearSubscribers()
	{
		subscribers.clear();
	}

	/** Sends the variable to every subscriber whose subscription has not expired. */
	void notify(StateVariable var)
	{
		List<Subscriber> list;
		synchronized (this) {
			long now = System.currentTimeMillis();
			for (int i = subscribers.size() - 1; i >= 0; i--)
				if (subscribers.get(i).expiry < now)
					subscribers.remove(i);
			list = new ArrayList<Subscriber>(subscribers);
		}
		for (Subscriber s : list)
			notify(s, Collections.singletonList(var));
	}

	/** One NOTIFY with the variables, to the first callback URL that takes it. */
	void notify(Subscriber s, List<StateVariable> vars)
	{
		Node set = new Node("e:propertyset");
		set.setAttribute("xmlns:e", "urn:schemas-upnp-org:event-1-0");
		for (StateVariable v : vars) {
			Node p = new Node("e:property");
			p.add(new Node(v.getName(), v.getValue()));
			set.add(p);
		}
		synchronized (s) {
			for (String url : s.urls) {
				HTTPRequest req = new HTTPRequest();
				req.setMethod("NOTIFY");
				req.setContentType("text/xml; charset=\"utf-8\"");
				req.setHeader("NT", "upnp:event");
				req.setHeader("NTS", "upnp:propchange");
				req.setHeader("SID", s.sid);
				req.setHeader("SEQ", Long.toString(s.seq));
				req.setContent(set.toDocument());
				if (Device.send(url, req, null).getStatusCode() == 200)
					break;
			}
			s.seq = s.seq == 0xffffffffL ? 1 : s.seq + 1;
		}
	}
}
