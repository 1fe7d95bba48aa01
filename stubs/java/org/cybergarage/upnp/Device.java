/*
 * Stands in for org.cybergarage.upnp.Device of the UPnP library CyberLink for Java (a modified build
 * that no registry serves). Written from the project's callers. A device description (root and device
 * elements) with its services and embedded devices:
 * - as found by a ControlPoint, with the SSDP packet that announced it (location, EXT, lease, local
 *   address) and the header fields its HTTP requests carry;
 * - as the app's own device: loadDescription/loadSCPD/loadRawData, then start() serves the description,
 *   the SCPDs and the raw data over HTTP, answers M-SEARCH, announces with NOTIFY, decodes SOAP requests
 *   for the ActionListener/QueryListener and accepts GENA subscriptions.
 */
package org.cybergarage.upnp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.cybergarage.http.Date;
import org.cybergarage.http.HTTP;
import org.cybergarage.http.HTTPRequest;
import org.cybergarage.http.HTTPResponse;
import org.cybergarage.http.HTTPServer;
import org.cybergarage.http.HTTPStatus;
import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.event.SubscriptionRequest;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.util.Debug;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.ParserException;
import org.cybergarage.xml.parser.XmlPullParser;

public class Device
{
	public interface ActionListener
	{
		boolean actionControlReceived(Action action);
	}

	public interface QueryListener
	{
		boolean queryControlReceived(StateVariable stateVar);
	}

	public interface SearchResponseListener
	{
		void deviceSearchResponseReceived(SSDPPacket ssdpPacket);
	}

	static final String DESCRIPTION_URI = "/description.xml";

	private Node rootNode = new Node("root");
	private Node deviceNode = new Node("device");
	private Device root = this;
	private final ServiceList services = new ServiceList();
	private final List<Device> devices = new ArrayList<Device>();
	// found by a control point
	SSDPPacket ssdpPacket = null;
	Map<String, List<String>> headers = null;
	// the app's own device
	private ActionListener actionListener = null;
	private QueryListener queryListener = null;
	private int httpPort = 0;
	private int leaseTime = 1800;
	private final Map<String, byte[]> rawData = new HashMap<String, byte[]>();
	private final List<HTTPServer> servers = new ArrayList<HTTPServer>();
	private SSDP ssdp = null;
	private Thread advertiser = null;

	public Device()
	{
	}

	/** A device found by a control point: its description and the packet that announced it. */
	Device(Node rootNode, SSDPPacket packet, Map<String, List<String>> headers)
	{
		ssdpPacket = packet;
		this.headers = headers;
		setDescription(rootNode, rootNode.get("device"));
	}

	private Device(Node rootNode, Node deviceNode, Device root)
	{
		this.root = root;
		setDescription(rootNode, deviceNode);
	}

	private void setDescription(Node rootNode, Node deviceNode)
	{
		this.rootNode = rootNode;
		this.deviceNode = deviceNode;
		services.clear();
		devices.clear();
		Node list = deviceNode.get("serviceList");
		if (list != null)
			for (Node n : list.getChildren())
				services.add(new Service(this, n));
		list = deviceNode.get("deviceList");
		if (list != null)
			for (Node n : list.getChildren())
				devices.add(new Device(rootNode, n, root));
	}

	Device getRootDevice()
	{
		return root;
	}

	////////////////////////////////////////////////
	//	Description
	////////////////////////////////////////////////

	public Node getRootNode()
	{
		return rootNode;
	}

	public Node getDeviceNode()
	{
		return deviceNode;
	}

	public String getDeviceType()
	{
		return deviceNode.getNodeValue("deviceType");
	}

	public String getFriendlyName()
	{
		return deviceNode.getNodeValue("friendlyName");
	}

	public void setFriendlyName(String name)
	{
		deviceNode.setNode("friendlyName", name);
	}

	public String getUDN()
	{
		return deviceNode.getNodeValue("UDN");
	}

	public void setUDN(String udn)
	{
		deviceNode.setNode("UDN", udn);
	}

	public String getManufacturer()
	{
		return deviceNode.getNodeValue("manufacturer");
	}

	public String getManufacturerURL()
	{
		return deviceNode.getNodeValue("manufacturerURL");
	}

	public String getModelDescription()
	{
		return deviceNode.getNodeValue("modelDescription");
	}

	public String getModelName()
	{
		return deviceNode.getNodeValue("modelName");
	}

	public String getModelNumber()
	{
		return deviceNode.getNodeValue("modelNumber");
	}

	public String getModelURL()
	{
		return deviceNode.getNodeValue("modelURL");
	}

	public String getSerialNumber()
	{
		return deviceNode.getNodeValue("serialNumber");
	}

	public String getUPC()
	{
		return deviceNode.getNodeValue("UPC");
	}

	public String getPresentationURL()
	{
		return deviceNode.getNodeValue("presentationURL");
	}

	public Icon getIcon(int n)
	{
		Node list = deviceNode.get("iconList");
		return list == null || n < 0 || n >= list.size() ? null : new Icon(list.getChildren().get(n));
	}

	public String getURLBase()
	{
		return rootNode.getNodeValue("URLBase");
	}

	public void setURLBase(String url)
	{
		rootNode.setNode("URLBase", url);
	}

	/** Accepted for the callers; it changes nothing here. */
	public void setNMPRMode(boolean on)
	{
	}

	/** The description URL the device was found at; for the app's own device the first one it serves. */
	public String getLocation()
	{
		if (root != this)
			return root.getLocation();
		if (ssdpPacket != null)
			return ssdpPacket.getLocation();
		String[] urls = getLocationURLs();
		return urls.length > 0 ? urls[0] : "";
	}

	/** The description URLs of the running device, one per address it serves on. */
	public String[] getLocationURLs()
	{
		List<String> urls = new ArrayList<String>();
		for (HTTPServer s : root.servers)
			urls.add(HostInterface.getHostURL(s.getBindAddress(), s.getBindPort(), DESCRIPTION_URI));
		return urls.toArray(new String[0]);
	}

	/** url resolved against URLBase, else against the location. */
	public String getAbsoluteURL(String url)
	{
		String base = getURLBase();
		if (base.length() == 0)
			base = getLocation();
		try {
			return new URL(new URL(base), url).toString();
		}
		catch (Exception e) {
			return url;
		}
	}

	public InetAddress getHost()
	{
		return HTTP.getHost(getLocation());
	}

	public int getPort()
	{
		return HTTP.getPort(getLocation());
	}

	/** The EXT header of the announcing packet ("wan" for a device reached across a WAN). */
	public String getEXT()
	{
		return root.ssdpPacket == null ? "" : root.ssdpPacket.getHeaderValue("EXT");
	}

	/** The local address the device was found on, or null. */
	public InetAddress getInterfaceAddress()
	{
		return root.ssdpPacket == null ? null : root.ssdpPacket.getLocalAddress();
	}

	////////////////////////////////////////////////
	//	Services
	////////////////////////////////////////////////

	public ServiceList getServiceList()
	{
		return services;
	}

	/** The services of this device and of its embedded devices, in description order. */
	public ServiceList getAllServiceList()
	{
		ServiceList list = new ServiceList();
		list.addAll(services);
		for (Device d : devices)
			list.addAll(d.getAllServiceList());
		return list;
	}

	public boolean removeService(Service service)
	{
		if (services.remove(service)) {
			deviceNode.remove(service.node);
			return true;
		}
		for (Device d : devices)
			if (d.removeService(service))
				return true;
		return false;
	}

	/** The first service whose type starts with type, or null. */
	public Service getServiceByType(String type)
	{
		for (Service s : getAllServiceList())
			if (s.getServiceType().startsWith(type))
				return s;
		return null;
	}

	public Service getSubscriberService(String sid)
	{
		for (Service s : getAllServiceList())
			if (s.isSubscribed() && s.getSID().equals(sid))
				return s;
		return null;
	}

	public Action getAction(String name)
	{
		for (Service s : getAllServiceList()) {
			Action a = s.getAction(name);
			if (a != null)
				return a;
		}
		return null;
	}

	/** The action of the service given by its type or its ID. */
	public Action getAction(String service, String name)
	{
		for (Service s : getAllServiceList())
			if (s.getServiceType().equals(service) || s.getServiceID().equals(service))
				return s.getAction(name);
		return null;
	}

	public StateVariable getStateVariable(String name)
	{
		for (Service s : getAllServiceList()) {
			StateVariable v = s.getStateVariable(name);
			if (v != null)
				return v;
		}
		return null;
	}

	////////////////////////////////////////////////
	//	HTTP client
	////////////////////////////////////////////////

	/** Sends req to url with the extra header fields; a failure gives status 0, a timeout 408. */
	static HTTPResponse send(String url, HTTPRequest req, Map<String, List<String>> fields)
	{
		if (fields != null)
			for (Map.Entry<String, List<String>> f : fields.entrySet())
				for (String v : f.getValue())
					req.addHeader(f.getKey(), v);
		try {
			URL u = new URL(url);
			req.setURI(u.getFile());
			String host = u.getHost().replaceAll("^\\[|\\]$", "");
			return req.post(host, u.getPort() < 0 ? u.getDefaultPort() : u.getPort(), false, true);
		}
		catch (Exception e) {
			Debug.warning(url + ": " + e);
			HTTPResponse res = new HTTPResponse();
			res.setStatusCode(e instanceof SocketTimeoutException ? 408 : 0);
			return res;
		}
	}

	////////////////////////////////////////////////
	//	The app's own device
	////////////////////////////////////////////////

	public boolean loadDescription(InputStream in) throws ParserException
	{
		Node r = new XmlPullParser().parse(in);
		if (r.get("device") == null)
			throw new ParserException("no device element");
		setDescription(r, r.get("device"));
		return true;
	}

	/** Makes the running device serve the bytes of in at uri. */
	public boolean loadRawData(String uri, InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
			b.write(buf, 0, n);
		in.close();
		rawData.put(uri, b.toByteArray());
		return true;
	}

	public void setActionListener(ActionListener listener)
	{
		actionListener = listener;
	}

	public void setQueryListener(QueryListener listener)
	{
		queryListener = listener;
	}

	/** The HTTP port to serve on; 0 picks a free one. */
	public void setHTTPPort(int port)
	{
		httpPort = port;
	}

	/** The max-age of the announcements, in seconds. */
	public void setLeaseTime(int seconds)
	{
		leaseTime = seconds;
	}

	public boolean start()
	{
		stop();
		for (InetAddress addr : HostInterface.getInetAddresses()) {
			HTTPServer s = new HTTPServer();
			if (s.open(addr, httpPort)) {
				s.addRequestListener(new HTTPServer.RequestListener() {
					public void httpRequestReceived(HTTPRequest req)
					{
						httpRequest(req);
					}
				});
				s.start();
				servers.add(s);
			}
		}
		if (servers.isEmpty())
			return false;
		ssdp = new SSDP();
		ssdp.open(0, new SSDP.Handler() {
			public void received(SSDPPacket packet, InetSocketAddress from)
			{
				if (packet.isDiscover())
					searchReceived(packet, from);
			}
		});
		announce();
		advertiser = new Thread(new Runnable() {
			public void run()
			{
				try {
					while (advertiser == Thread.currentThread()) {
						Thread.sleep(leaseTime * 1000L / 4);
						announce();
					}
				}
				catch (InterruptedException e) {
				}
			}
		}, "Advertiser");
		advertiser.setDaemon(true);
		advertiser.start();
		return true;
	}

	/** Says byebye and stops serving. */
	public boolean stop()
	{
		if (advertiser != null)
			advertiser.interrupt();
		advertiser = null;
		if (ssdp != null) {
			advertise(false);
			ssdp.close();
			ssdp = null;
		}
		for (HTTPServer s : servers)
			s.stop();
		servers.clear();
		for (Service s : getAllServiceList())
			s.clearSubscribers();
		return true;
	}

	/** Sends ssdp:alive for every target of the running device. */
	public void announce()
	{
		advertise(true);
	}

	/** {NT, USN} of every announced target: root device, UDN, device type and service types. */
	private List<String[]> targets()
	{
		List<String[]> t = new ArrayList<String[]>();
		String udn = getUDN();
		if (root == this)
			t.add(new String[] { "upnp:rootdevice", udn + "::upnp:rootdevice" });
		t.add(new String[] { udn, udn });
		t.add(new String[] { getDeviceType(), udn + "::" + getDeviceType() });
		for (Service s : services)
			t.add(new String[] { s.getServiceType(), udn + "::" + s.getServiceType() });
		for (Device d : devices)
			t.addAll(d.targets());
		return t;
	}

	private String locationFor(MulticastSocket s)
	{
		HTTPServer server = servers.get(0);
		for (HTTPServer h : servers)
			if (h.getBindInetAddress().equals(s.getLocalAddress()))
				server = h;
		return HostInterface.getHostURL(server.getBindAddress(), server.getBindPort(), DESCRIPTION_URI);
	}

	private void advertise(boolean alive)
	{
		SSDP ssdp = this.ssdp;
		if (ssdp == null)
			return;
		for (MulticastSocket s : ssdp.unicast)
			for (String[] t : targets())
				ssdp.send(s, "NOTIFY * HTTP/1.1\r\nHOST: " + SSDP.ADDRESS + ":" + SSDP.PORT + "\r\n"
					+ (alive ? "CACHE-CONTROL: max-age=" + leaseTime + "\r\nLOCATION: " + locationFor(s) + "\r\nSERVER: "
						+ SSDP.SERVER + "\r\n" : "")
					+ "NT: " + t[0] + "\r\nNTS: ssdp:" + (alive ? "alive" : "byebye") + "\r\nUSN: " + t[1] + "\r\n\r\n",
					null, SSDP.PORT);
	}

	/** Answers an M-SEARCH whose target is one of ours, after a random delay of up to MX seconds. */
	private void searchReceived(SSDPPacket packet, final InetSocketAddress from)
	{
		final SSDP ssdp = this.ssdp;
		final MulticastSocket s = ssdp == null ? null : ssdp.socketFor(packet.getLocalAddress());
		if (s == null)
			return;
		final StringBuilder answers = new StringBuilder();
		String st = packet.getST();
		for (String[] t : targets())
			if (st.equals("ssdp:all") || st.equals(t[0]))
				answers.append("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=" + leaseTime + "\r\nDATE: "
					+ new Date(Calendar.getInstance()).getDateString() + "\r\nEXT: \r\nLOCATION: " + locationFor(s)
					+ "\r\nSERVER: " + SSDP.SERVER + "\r\nST: " + t[0] + "\r\nUSN: " + t[1] + "\r\n\r\n\0");
		if (answers.length() == 0)
			return;
		int mx = 1;
		try {
			mx = Math.max(1, Math.min(5, Integer.parseInt(packet.getHeaderValue("MX").trim())));
		}
		catch (NumberFormatException e) {
		}
		final long delay = new Random().nextInt(mx * 1000);
		new Thread(new Runnable() {
			public void run()
			{
				try {
					Thread.sleep(delay);
				}
				catch (InterruptedException e) {
				}
				for (String a : answers.toString().split("\0"))
					ssdp.send(s, a, from.getAddress(), from.getPort());
			}
		}).start();
	}

	/** The service whose URL element tag has this path. */
	private Service serviceAt(String tag, String path)
	{
		for (Service s : getAllServiceList()) {
			String url = s.node.getNodeValue(tag);
			try {
				url = new URL(new URL("http://h/"), url).getPath();
			}
			catch (Exception e) {
			}
			if (url.equals(path))
				return s;
		}
		return null;
	}

	private void httpRequest(HTTPRequest req)
	{
		String path = req.getURI();
		if (path.indexOf('?') >= 0)
			path = path.substring(0, path.indexOf('?'));
		Service service;
		if (req.isGetRequest() || req.isHeadRequest()) {
			String type = "text/xml; charset=\"utf-8\"";
			byte[] data = null;
			if (path.equals(DESCRIPTION_URI)) {
				deviceNode.setNode("UDN", getUDN());
				deviceNode.setNode("friendlyName", getFriendlyName());
				data = rootNode.toDocument().getBytes(StandardCharsets.UTF_8);
			}
			else if ((service = serviceAt("SCPDURL", path)) != null && service.scpd != null) {
				data = service.scpd.toDocument().getBytes(StandardCharsets.UTF_8);
			}
			else if ((data = rawData.get(path)) != null) {
				type = URLConnection.guessContentTypeFromName(path);
			}
			if (data == null) {
				req.returnResponse(HTTPStatus.NOT_FOUND);
				return;
			}
			HTTPResponse res = new HTTPResponse();
			res.setContentType(type == null ? "application/octet-stream" : type);
			res.setContent(data);
			req.post(res);
		}
		else if (req.isPostRequest() && (service = serviceAt("controlURL", path)) != null) {
			control(req, service);
		}
		else if ((req.isMethod("SUBSCRIBE") || req.isMethod("UNSUBSCRIBE"))
			&& (service = serviceAt("eventSubURL", path)) != null) {
			String sid = req.getHeaderValue("SID");
			Service.Subscriber sub = service.getSubscriber(sid);
			if (req.isMethod("UNSUBSCRIBE")) {
				req.returnResponse(service.removeSubscriber(sid) ? HTTPStatus.OK : HTTPStatus.PRECONDITION_FAILED);
			}
			else if (sid.length() > 0) {
				if (sub == null)
					req.returnResponse(HTTPStatus.PRECONDITION_FAILED);
				else
					answerSubscription(req, sub);
			}
			else if (req.getHeaderValue("CALLBACK").length() == 0 || !req.getHeaderValue("NT").equals("upnp:event")) {
				req.returnResponse(HTTPStatus.PRECONDITION_FAILED);
			}
			else {
				deviceEventNewSubscriptionReceived(service, new SubscriptionRequest(req));
			}
		}
		else {
			req.returnBadRequest();
		}
	}

	/** Decodes a SOAP request, hands it to the listener and answers with its outputs or a fault. */
	private void control(HTTPRequest req, Service service)
	{
		Node in = Action.body(req);
		if (in == null) {
			req.returnBadRequest();
			return;
		}
		String name = Action.localName(in.getName());
		if (name.equals("QueryStateVariable")) {
			Node var = Action.child(in, "varName");
			StateVariable v = service.getStateVariable(var == null ? "" : var.getValue());
			if (v == null) {
				Action.answer(req, Action.faultNode(404, "Invalid Var"));
				return;
			}
			if (queryListener != null)
				queryListener.queryControlReceived(v);
			Node out = new Node("u:QueryStateVariableResponse");
			out.setAttribute("xmlns:u", Action.CONTROL_NS);
			out.add(new Node("return", v.getValue()));
			Action.answer(req, out);
			return;
		}
		Action proto = service.getAction(name);
		if (proto == null) {
			Action.answer(req, Action.faultNode(401, "Invalid Action"));
			return;
		}
		Action action = new Action(service, proto.node);
		for (Argument a : action.getInputArgumentList()) {
			Node v = Action.child(in, a.getName());
			a.setValue(v == null ? "" : v.getValue());
		}
		if (actionListener != null && actionListener.actionControlReceived(action)) {
			Node out = new Node("u:" + name + "Response");
			out.setAttribute("xmlns:u", service.getServiceType());
			for (Argument a : action.getOutputArgumentList())
				out.add(new Node(a.getName(), a.getValue()));
			Action.answer(req, out);
		}
		else {
			UPnPStatus st = action.getStatus();
			Action.answer(req, st.getCode() == 0 ? Action.faultNode(501, "Action Failed")
				: Action.faultNode(st.getCode(), st.getDescription()));
		}
	}

	private void answerSubscription(HTTPRequest req, Service.Subscriber sub)
	{
		String t = req.getHeaderValue("TIMEOUT").trim();
		long seconds = 1800;
		if (t.toLowerCase().startsWith("second-"))
			try {
				seconds = t.equalsIgnoreCase("second-infinite") ? -1 : Long.parseLong(t.substring(7));
			}
			catch (NumberFormatException e) {
			}
		sub.expiry = seconds < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + seconds * 1000;
		HTTPResponse res = new HTTPResponse();
		res.removeHeader("Content-Type");
		res.setHeader("SID", sub.sid);
		res.setHeader("TIMEOUT", "Second-" + (seconds < 0 ? "infinite" : Long.toString(seconds)));
		res.setContentLength(0);
		req.post(res);
	}

	/**
	 * Accepts a new subscription: answers it with a SID and sends the subscriber an initial event
	 * with every evented variable of the service.
	 */
	public void deviceEventNewSubscriptionReceived(Service service, SubscriptionRequest subReq)
	{
		HTTPRequest req = subReq.getRequest();
		List<String> urls = new ArrayList<String>();
		for (String u : req.getHeaderValue("CALLBACK").split("[<>]"))
			if (u.trim().length() > 0)
				urls.add(u.trim());
		Service.Subscriber sub = new Service.Subscriber("uuid:" + UPnP.createUUID(), urls);
		answerSubscription(req, sub);
		service.addSubscriber(sub);
		List<StateVariable> vars = new ArrayList<StateVariable>();
		for (StateVariable v : service.getServiceStateTable())
			if (v.isSendEvents())
				vars.add(v);
		service.notify(sub, vars);
	}
}
