/*
 * Stands in for org.cybergarage.upnp.Action of the UPnP library CyberLink for Java (a modified build
 * that no registry serves). Written from the project's callers: an action of a service's SCPD with its
 * argument values. A control point posts it as a SOAP request (postControlAction); a device hands a
 * received one to its ActionListener. Also holds the SOAP helpers that Device and StateVariable use.
 */
package org.cybergarage.upnp;

import org.cybergarage.http.HTTPPacket;
import org.cybergarage.http.HTTPRequest;
import org.cybergarage.http.HTTPResponse;
import org.cybergarage.http.HTTPStatus;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.parser.XmlPullParser;

public class Action
{
	static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String CONTROL_NS = "urn:schemas-upnp-org:control-1-0";

	private final Service service;
	final Node node;
	private final ArgumentList arguments = new ArgumentList();
	private UPnPStatus status = new UPnPStatus(0, "");
	private UPnPStatus controlStatus = new UPnPStatus(0, "");

	Action(Service service, Node node)
	{
		this.service = service;
		this.node = node;
		Node list = node.get("argumentList");
		if (list != null)
			for (Node n : list.getChildren())
				arguments.add(new Argument(n));
	}

	public String getName()
	{
		return node.getNodeValue("name");
	}

	public Service getService()
	{
		return service;
	}

	public Argument getArgument(String name)
	{
		return arguments.getArgument(name);
	}

	public void setArgumentValue(String name, String value)
	{
		Argument a = getArgument(name);
		if (a != null)
			a.setValue(value);
	}

	private ArgumentList getArgumentList(boolean out)
	{
		ArgumentList list = new ArgumentList();
		for (Argument a : arguments)
			if (a.isOut() == out)
				list.add(a);
		return list;
	}

	public ArgumentList getInputArgumentList()
	{
		return getArgumentList(false);
	}

	public ArgumentList getOutputArgumentList()
	{
		return getArgumentList(true);
	}

	/** On a device: the fault to answer when the ActionListener returns false. */
	public void setStatus(int code, String description)
	{
		status = new UPnPStatus(code, description);
	}

	/** The HTTP status of the last post (on a device: the status set by the listener). */
	public UPnPStatus getStatus()
	{
		return status;
	}

	/** The UPnP error of the last post's SOAP fault; code 0 and "" when there was none. */
	public UPnPStatus getControlStatus()
	{
		return controlStatus;
	}

	/** Posts the action with the input values; true when the device answered, with the output values set. */
	public boolean postControlAction()
	{
		Node req = new Node("u:" + getName());
		req.setAttribute("xmlns:u", service.getServiceType());
		for (Argument a : getInputArgumentList())
			req.add(new Node(a.getName(), a.getValue()));
		ArgumentList out = getOutputArgumentList();
		for (Argument a : out)
			a.setValue("");
		HTTPResponse res = soap(service, service.getServiceType() + "#" + getName(), req);
		Node body = body(res);
		UPnPStatus err = fault(body);
		status = httpStatus(res);
		controlStatus = err == null ? new UPnPStatus(0, "") : err;
		if (res.getStatusCode() != 200 || body == null || err != null)
			return false;
		for (Argument a : out) {
			Node v = child(body, a.getName());
			a.setValue(v == null ? "" : v.getValue());
		}
		return true;
	}

	////////////////////////////////////////////////
	//	SOAP helpers
	////////////////////////////////////////////////

	static String localName(String name)
	{
		return name.substring(name.indexOf(':') + 1);
	}

	/** The first direct child whose name without prefix is name, or null. */
	static Node child(Node node, String name)
	{
		if (node != null)
			for (Node n : node.getChildren())
				if (localName(n.getName()).equals(name))
					return n;
		return null;
	}

	static Node envelope(Node content)
	{
		Node env = new Node("s:Envelope");
		env.setAttribute("xmlns:s", SOAP_NS);
		env.setAttribute("s:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
		Node body = new Node("s:Body");
		env.add(body);
		body.add(content);
		return env;
	}

	/** The first element inside the Body of a SOAP message, or null. */
	static Node body(HTTPPacket p)
	{
		try {
			Node b = child(new XmlPullParser().parse(p.getContentString()), "Body");
			return b == null || b.size() == 0 ? null : b.getChildren().get(0);
		}
		catch (Exception e) {
			return null;
		}
	}

	/** The UPnPError of a Fault element, null when content is no fault. */
	static UPnPStatus fault(Node content)
	{
		if (content == null || !localName(content.getName()).equals("Fault"))
			return null;
		Node err = child(child(content, "detail"), "UPnPError");
		int code = -1;
		try {
			code = Integer.parseInt(child(err, "errorCode").getValue().trim());
		}
		catch (Exception e) {
		}
		Node desc = child(err, "errorDescription");
		return new UPnPStatus(code, desc == null ? "" : desc.getValue());
	}

	static Node faultNode(int code, String description)
	{
		Node f = new Node("s:Fault");
		f.add(new Node("faultcode", "s:Client"));
		f.add(new Node("faultstring", "UPnPError"));
		Node detail = new Node("detail");
		f.add(detail);
		Node err = new Node("UPnPError");
		err.setAttribute("xmlns", CONTROL_NS);
		detail.add(err);
		err.add(new Node("errorCode", Integer.toString(code)));
		err.add(new Node("errorDescription", description));
		return f;
	}

	static UPnPStatus httpStatus(HTTPResponse res)
	{
		int code = res.getStatusCode();
		return new UPnPStatus(code, code == 0 ? "No response" : HTTPStatus.code2String(code));
	}

	/** Posts content to the service's control URL. */
	static HTTPResponse soap(Service service, String soapAction, Node content)
	{
		HTTPRequest req = new HTTPRequest();
		req.setMethod("POST");
		req.setContentType("text/xml; charset=\"utf-8\"");
		req.setHeader("SOAPACTION", "\"" + soapAction + "\"");
		req.setContent(envelope(content).toDocument());
		return Device.send(service.getDevice().getAbsoluteURL(service.node.getNodeValue("controlURL")), req,
			service.getDevice().getRootDevice().headers);
	}

	/** Answers a received SOAP request with content (a response or a fault). */
	static void answer(HTTPRequest req, Node content)
	{
		HTTPResponse res = new HTTPResponse();
		res.setStatusCode(fault(content) == null ? HTTPStatus.OK : HTTPStatus.INTERNAL_SERVER_ERROR);
		res.setContentType("text/xml; charset=\"utf-8\"");
		res.setHeader("EXT", "");
		res.setContent(envelope(content).toDocument());
		req.post(res);
	}
}
