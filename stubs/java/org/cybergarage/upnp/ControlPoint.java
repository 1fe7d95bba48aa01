/*
 * Stands in for org.cybergarage.upnp.ControlPoint of the UPnP library CyberLink for Java (a modified
 * build that no registry serves). Written from the project's callers: finds devices by M-SEARCH and
 * NOTIFY alive/byebye, fetches each description and the SCPD of every service before deviceAdded,
 * ignores blacklisted UDNs, removes devices that said byebye or whose lease ran out (polling them first
 * when alive polling is on), and keeps GENA subscriptions (subscribe, renew, unsubscribe) with an HTTP
 * server that hands every evented variable of a NOTIFY to the EventListeners.
 */
package org.cybergarage.upnp;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cybergarage.http.HTTP;
import org.cybergarage.http.HTTPRequest;
import org.cybergarage.http.HTTPResponse;
import org.cybergarage.http.HTTPServer;
import org.cybergarage.http.HTTPStatus;
import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.util.Debug;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.parser.XmlPullParser;

public class ControlPoint
{
	public interface DeviceChangeListener
	{
		void deviceAdded(Device dev);

		void deviceRemoved(Device dev);
	}

	public interface EventListener
	{
		void eventNotifyReceived(String sid, long seq, String varName, String value);
	}

	public interface NotifyListener
	{
		void deviceNotifyReceived(SSDPPacket ssdpPacket);
	}

	private static final String EVENT_URI = "/eventSub";

	private final int ssdpPort;
	private final int httpPort;
	private final DeviceList devices = new DeviceList();
	private final Set<String> pending = new HashSet<String>();
	private final Set<String> udnBlacklist = Collections.synchronizedSet(new HashSet<String>());
	private final List<DeviceChangeListener> deviceListeners = new CopyOnWriteArrayList<DeviceChangeListener>();
	private final List<EventListener> eventListeners = new CopyOnWriteArrayList<EventListener>();
	private final List<NotifyListener> notifyListeners = new CopyOnWriteArrayList<NotifyListener>();
	private final Object subscribeLock = new Object();
	private long monitorInterval = 60;
	private int preExpiredTime = 60;
	private boolean alivePolling = false;
	private int subscriptionRetries = 0;
	private SSDP ssdp = null;
	private final List<HTTPServer> servers = new ArrayList<HTTPServer>();
	private Thread monitor = null;

	/** Port 0 (for either) picks a free port for the search sockets or the event server. */
	public ControlPoint(int ssdpPort, int httpPort)
	{
		this.ssdpPort = ssdpPort;
		this.httpPort = httpPort;
	}

	////////////////////////////////////////////////
	//	Settings and listeners
	////////////////////////////////////////////////

	/** Accepted for the callers; it changes nothing here. */
	public void setNMPRMode(boolean on)
	{
	}

	/** Seconds between the checks for expired devices and due subscription renewals. */
	public void setExpiredDeviceMonitoringInterval(long seconds)
	{
		monitorInterval = seconds;
	}

	/** Seconds before a lease or a subscription runs out at which it is polled or renewed. */
	public void setPreExpiredTime(int seconds)
	{
		preExpiredTime = seconds;
	}

	/** When on, a device whose lease is about to run out is asked for its description and kept if it answers. */
	public void setAlivePolling(boolean on)
	{
		alivePolling = on;
	}

	/** Further attempts after a failed subscription or renewal. */
	public void setSubscriptionRetries(int retries)
	{
		subscriptionRetries = retries;
	}

	public void addDeviceChangeListener(DeviceChangeListener l)
	{
		deviceListeners.add(l);
	}

	public void addEventListener(EventListener l)
	{
		eventListeners.add(l);
	}

	public void addNotifyListener(NotifyListener l)
	{
		notifyListeners.add(l);
	}

	public void addToUdnBlacklist(String udn)
	{
		udnBlacklist.add(udn);
	}

	public void clearUdnBlacklist()
	{
		udnBlacklist.clear();
	}

	////////////////////////////////////////////////
	//	Start, stop, search
	////////////////////////////////////////////////

	/** Opens the SSDP sockets and the event server, starts monitoring and searches for root devices. */
	public boolean start()
	{
		stop();
		for (InetAddress addr : HostInterface.getInetAddresses()) {
			HTTPServer s = new HTTPServer();
			if (s.open(addr, httpPort)) {
				s.addRequestListener(new HTTPServer.RequestListener() {
					public void httpRequestReceived(HTTPRequest req)
					{
						eventReceived(req);
					}
				});
				s.start();
				servers.add(s);
			}
		}
		ssdp = new SSDP();
		boolean ok = ssdp.open(ssdpPort, new SSDP.Handler() {
			public void received(SSDPPacket packet, InetSocketAddress from)
			{
				ssdpReceived(packet);
			}
		});
		monitor = new Thread(new Runnable() {
			public void run()
			{
				try {
					while (monitor == Thread.currentThread()) {
						Thread.sleep(monitorInterval * 1000);
						checkDevices();
					}
				}
				catch (InterruptedException e) {
				}
			}
		}, "ControlPoint monitor");
		monitor.setDaemon(true);
		monitor.start();
		search("upnp:rootdevice", 3);
		return ok && !servers.isEmpty();
	}

	/** Unsubscribes from every device and closes sockets and server. */
	public boolean stop()
	{
		if (monitor != null)
			monitor.interrupt();
		monitor = null;
		for (Device d : getDeviceList())
			unsubscribe(d);
		if (ssdp != null)
			ssdp.close();
		ssdp = null;
		for (HTTPServer s : servers)
			s.stop();
		servers.clear();
		return true;
	}

	/** Sends an M-SEARCH for st from every search socket. */
	public void search(String st, int mx)
	{
		SSDP ssdp = this.ssdp;
		if (ssdp == null)
			return;
		for (MulticastSocket s : ssdp.unicast)
			ssdp.send(s, "M-SEARCH * HTTP/1.1\r\nHOST: " + SSDP.ADDRESS + ":" + SSDP.PORT
				+ "\r\nMAN: \"ssdp:discover\"\r\nMX: " + mx + "\r\nST: " + st + "\r\n\r\n", null, SSDP.PORT);
	}

	private void ssdpReceived(final SSDPPacket packet)
	{
		if (!packet.isSearchResponse())
			for (NotifyListener l : notifyListeners)
				l.deviceNotifyReceived(packet);
		if (packet.isByeBye()) {
			Device dev = findDevice(udnOf(packet.getUSN()));
			if (dev != null)
				deviceGone(dev);
		}
		else if (packet.isAlive() || packet.isSearchResponse()) {
			new Thread(new Runnable() {
				public void run()
				{
					addDevice(packet);
				}
			}).start();
		}
	}

	////////////////////////////////////////////////
	//	Devices
	////////////////////////////////////////////////

	private static String udnOf(String usn)
	{
		int i = usn.indexOf("::");
		return i < 0 ? usn : usn.substring(0, i);
	}

	private Device findDevice(String udn)
	{
		synchronized (devices) {
			for (Device d : devices)
				if (d.getUDN().equals(udn))
					return d;
		}
		return null;
	}

	public DeviceList getDeviceList()
	{
		DeviceList list = new DeviceList();
		synchronized (devices) {
			list.addAll(devices);
		}
		return list;
	}

	protected void removeDevice(Device dev)
	{
		synchronized (devices) {
			devices.remove(dev);
		}
	}

	private void deviceGone(Device dev)
	{
		removeDevice(dev);
		for (DeviceChangeListener l : deviceListeners)
			l.deviceRemoved(dev);
	}

	public void addDevice(SSDPPacket packet)
	{
		addDevice(packet, null);
	}

	/**
	 * Adds the device the packet announces: a known one only takes the new packet (lease, location);
	 * a new one is fetched with its SCPDs, the header fields going with each of its HTTP requests.
	 */
	public void addDevice(SSDPPacket packet, Map<String, List<String>> headers)
	{
		String udn = udnOf(packet.getUSN());
		if (udnBlacklist.contains(udn) || packet.getLocation().length() == 0)
			return;
		synchronized (devices) {
			Device known = findDevice(udn);
			if (known != null) {
				known.ssdpPacket = packet;
				return;
			}
			if (!pending.add(udn))
				return;
		}
		try {
			Device dev = loadDevice(packet, headers);
			if (dev == null || udnBlacklist.contains(dev.getUDN()))
				return;
			synchronized (devices) {
				if (findDevice(dev.getUDN()) != null)
					return;
				devices.add(dev);
			}
			for (DeviceChangeListener l : deviceListeners)
				l.deviceAdded(dev);
		}
		finally {
			synchronized (devices) {
				pending.remove(udn);
			}
		}
	}

	private static Node get(String url, Map<String, List<String>> headers)
	{
		HTTPRequest req = new HTTPRequest();
		req.setMethod("GET");
		HTTPResponse res = Device.send(url, req, headers);
		try {
			return res.getStatusCode() == HTTPStatus.OK
				? new XmlPullParser().parse(new ByteArrayInputStream(res.getContent())) : null;
		}
		catch (Exception e) {
			Debug.warning(url + ": " + e);
			return null;
		}
	}

	private Device loadDevice(SSDPPacket packet, Map<String, List<String>> headers)
	{
		Node root = get(packet.getLocation(), headers);
		if (root == null || root.get("device") == null)
			return null;
		Device dev = new Device(root, packet, headers);
		for (Service s : dev.getAllServiceList()) {
			Node scpd = get(dev.getAbsoluteURL(s.node.getNodeValue("SCPDURL")), headers);
			if (scpd != null)
				s.setSCPD(scpd);
		}
		return dev;
	}

	/** Removes devices whose lease ran out (with alive polling, unless they answer) and renews due subscriptions. */
	private void checkDevices()
	{
		for (Device dev : getDeviceList()) {
			long now = System.currentTimeMillis();
			SSDPPacket p = dev.ssdpPacket;
			int lease = p.getLeaseTime() > 0 ? p.getLeaseTime() : 1800;
			long left = p.getTimeStamp() + lease * 1000L - now;
			if (alivePolling && left < preExpiredTime * 1000L && get(dev.getLocation(), dev.headers) != null) {
				p.setTimeStamp(now);
				left = lease * 1000L;
			}
			if (left <= 0) {
				deviceGone(dev);
				continue;
			}
			for (Service s : dev.getAllServiceList()) {
				long t = s.getTimeout() * 1000L;
				if (s.isSubscribed() && t > 0 && s.subscribedAt + t - now < Math.min(preExpiredTime * 1000L, t / 2))
					subscribe(s, s.getTimeout());
			}
		}
	}

	////////////////////////////////////////////////
	//	Events
	////////////////////////////////////////////////

	/** Subscribes to the service's events (renews when it is subscribed); true when the device accepted. */
	public boolean subscribe(Service service, long timeout)
	{
		synchronized (subscribeLock) {
			for (int i = 0; i <= subscriptionRetries; i++) {
				Device dev = service.getDevice();
				String url = dev.getAbsoluteURL(service.node.getNodeValue("eventSubURL"));
				HTTPRequest req = new HTTPRequest();
				req.setMethod("SUBSCRIBE");
				if (service.isSubscribed()) {
					req.setHeader("SID", service.getSID());
				}
				else {
					req.setHeader("NT", "upnp:event");
					req.setHeader("CALLBACK", "<" + callbackURL(url) + ">");
				}
				req.setHeader("TIMEOUT", "Second-" + timeout);
				HTTPResponse res = Device.send(url, req, dev.getRootDevice().headers);
				if (res.getStatusCode() != HTTPStatus.OK || res.getHeaderValue("SID").length() == 0) {
					service.setSubscription("", 0);
					continue;
				}
				long t = timeout;
				try {
					t = Long.parseLong(res.getHeaderValue("TIMEOUT").trim().substring(7));
				}
				catch (Exception e) {
				}
				service.setSubscription(res.getHeaderValue("SID"), t);
				return true;
			}
			return false;
		}
	}

	public void unsubscribe(Device dev)
	{
		for (Service s : dev.getAllServiceList()) {
			if (!s.isSubscribed())
				continue;
			HTTPRequest req = new HTTPRequest();
			req.setMethod("UNSUBSCRIBE");
			req.setHeader("SID", s.getSID());
			Device.send(dev.getAbsoluteURL(s.node.getNodeValue("eventSubURL")), req, dev.getRootDevice().headers);
			s.setSubscription("", 0);
		}
	}

	/** The event URL on the local address that reaches the host of url. */
	private String callbackURL(String url)
	{
		InetAddress local = SSDP.localFor(HTTP.getHost(url));
		HTTPServer server = servers.get(0);
		for (HTTPServer s : servers)
			if (s.getBindInetAddress().equals(local))
				server = s;
		return HostInterface.getHostURL(server.getBindAddress(), server.getBindPort(), EVENT_URI);
	}

	private void eventReceived(HTTPRequest req)
	{
		if (!req.isMethod("NOTIFY")) {
			req.returnBadRequest();
			return;
		}
		String sid = req.getHeaderValue("SID");
		Service service = null;
		synchronized (subscribeLock) {	// a subscription being made gets its SID first
			for (Device d : getDeviceList())
				if ((service = d.getSubscriberService(sid)) != null)
					break;
		}
		Node set = null;
		try {
			set = new XmlPullParser().parse(new ByteArrayInputStream(req.getContent()));
		}
		catch (Exception e) {
		}
		if (service == null || set == null) {
			req.returnResponse(service == null ? HTTPStatus.PRECONDITION_FAILED : HTTPStatus.BAD_REQUEST);
			return;
		}
		long seq = 0;
		try {
			seq = Long.parseLong(req.getHeaderValue("SEQ").trim());
		}
		catch (NumberFormatException e) {
		}
		for (Node property : set.getChildren())
			for (Node var : property.getChildren()) {
				StateVariable v = service.getStateVariable(var.getName());
				if (v != null)
					v.setValueOnly(var.getValue());
				for (EventListener l : eventListeners)
					l.eventNotifyReceived(sid, seq, var.getName(), var.getValue());
			}
		req.returnResponse(HTTPStatus.OK);
	}
}
