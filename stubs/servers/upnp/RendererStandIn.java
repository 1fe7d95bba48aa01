/*
 * Stands in for a UPnP MediaRenderer on the network (a network speaker or TV), announced on loopback
 * through the UPnP library replacement. It has ConnectionManager, RenderingControl and AVTransport,
 * keeps transport state, URI, next URI, position (advancing while it plays), volume, dB volume, mute
 * and presets from the actions it receives, fetches each URI it is given (a RIFF/WAVE body or the
 * metadata's duration gives the track length, a stream without Content-Length is not read; at its end it
 * moves to the next URI or stops) and sends
 * LastChange events to subscribers. Started as YAMAHA it also stands in for a YAMAHA AV receiver: the
 * description names YAMAHA, "AV Receiver" and a yamaha:X_URLBase on loopback where it answers YAMAHA_AV
 * GET/PUT commands (Main_Zone power and input). Started as PEER it stands in for this app's renderer on
 * another phone: it also keeps a playlist passed by X_Cx_SetAVPlaylist, returns it by
 * X_Cx_GetAVPlaylist and leaves the network on X_Cx_PowerOff.
 */
package upnp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cybergarage.http.HTTPRequest;
import org.cybergarage.http.HTTPResponse;
import org.cybergarage.http.HTTPServer;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.parser.XmlPullParser;

public class RendererStandIn implements Device.ActionListener, HTTPServer.RequestListener {
	public static final int PLAIN = 0, YAMAHA = 1, PEER = 2;
	static final String SINK = "http-get:*:audio/wav:*,http-get:*:audio/x-wav:*,http-get:*:audio/mpeg:*,"
			+ "http-get:*:audio/mpegurl:*,http-get:*:audio/x-mpegurl:*";
	static final String I = " InstanceID=A_ARG_TYPE_InstanceID", C = " Channel=A_ARG_TYPE_Channel";
	static final String[] CM = { "GetProtocolInfo >Source=SourceProtocolInfo Sink=SinkProtocolInfo",
			"GetCurrentConnectionIDs >ConnectionIDs=CurrentConnectionIDs" },
		CM_VARS = { "SourceProtocolInfo", "SinkProtocolInfo", "CurrentConnectionIDs" },
		RC = { "ListPresets" + I + " >CurrentPresetNameList=PresetNameList",
			"SelectPreset" + I + " PresetName=A_ARG_TYPE_PresetName",
			"GetVolume" + I + C + " >CurrentVolume=Volume", "SetVolume" + I + C + " DesiredVolume=Volume",
			"GetVolumeDB" + I + C + " >CurrentVolume=VolumeDB", "SetVolumeDB" + I + C + " DesiredVolume=VolumeDB",
			"GetMute" + I + C + " >CurrentMute=Mute", "SetMute" + I + C + " DesiredMute=Mute" },
		RC_VARS = { "LastChange !", "PresetNameList", "Volume ui2 0..100", "VolumeDB i2 -6400..0", "Mute boolean",
			"A_ARG_TYPE_Channel string Master", "A_ARG_TYPE_InstanceID ui4", "A_ARG_TYPE_PresetName" },
		AVT = { "SetAVTransportURI" + I + " CurrentURI=AVTransportURI CurrentURIMetaData=AVTransportURIMetaData",
			"SetNextAVTransportURI" + I + " NextURI=NextAVTransportURI NextURIMetaData=NextAVTransportURIMetaData",
			"GetTransportInfo" + I + " >CurrentTransportState=TransportState CurrentTransportStatus=TransportStatus"
				+ " CurrentSpeed=TransportPlaySpeed",
			"GetPositionInfo" + I + " >Track=CurrentTrack TrackDuration=CurrentTrackDuration"
				+ " TrackMetaData=CurrentTrackMetaData TrackURI=CurrentTrackURI RelTime=RelativeTimePosition"
				+ " AbsTime=AbsoluteTimePosition RelCount=RelativeCounterPosition AbsCount=AbsoluteCounterPosition",
			"Play" + I + " Speed=TransportPlaySpeed", "Pause" + I, "Stop" + I, "Next" + I, "Previous" + I,
			"Seek" + I + " Unit=A_ARG_TYPE_SeekMode Target=A_ARG_TYPE_SeekTarget" },
		AVT_VARS = { "LastChange !", "TransportState string NO_MEDIA_PRESENT|STOPPED|PLAYING|PAUSED_PLAYBACK",
			"TransportStatus", "TransportPlaySpeed", "CurrentPlayMode", "AVTransportURI", "AVTransportURIMetaData",
			"NextAVTransportURI", "NextAVTransportURIMetaData", "CurrentTrack ui4", "CurrentTrackDuration",
			"CurrentTrackMetaData", "CurrentTrackURI", "NumberOfTracks ui4", "RelativeTimePosition",
			"AbsoluteTimePosition", "RelativeCounterPosition i4", "AbsoluteCounterPosition i4",
			"A_ARG_TYPE_SeekMode string REL_TIME|TRACK_NR", "A_ARG_TYPE_SeekTarget", "A_ARG_TYPE_InstanceID ui4" },
		PEER_AVT = { "X_Cx_SetAVPlaylist" + I + " NewPlaylist=A_ARG_TYPE_X_Cx_Playlist NewPlayMode=CurrentPlayMode",
			"X_Cx_GetAVPlaylist" + I + " >Playlist=A_ARG_TYPE_X_Cx_Playlist PlayMode=CurrentPlayMode" },
		PEER_VARS = { "A_ARG_TYPE_X_Cx_Playlist" };
	static final String[] AVT_EVENTED = { "TransportState", "TransportStatus", "AVTransportURI",
			"AVTransportURIMetaData", "NextAVTransportURI", "NextAVTransportURIMetaData", "CurrentTrackURI",
			"CurrentTrackMetaData", "CurrentTrackDuration", "NumberOfTracks", "CurrentTrack" },
		RC_EVENTED = { "Volume", "VolumeDB", "Mute", "PresetNameList" };

	public final String udn = "uuid:" + UPnP.createUUID();
	public final Device device = new Device();
	/** The actions and YAMAHA_AV commands received, in order. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/** Preset name to the volume it selects. */
	public final Map<String, Integer> presets = new LinkedHashMap<String, Integer>();
	/** The body of the last URI fetched. */
	public volatile String content = "";
	/** YAMAHA: the Main_Zone state that GET Basic_Status reports and PUT changes. */
	public final Node status;
	private final Service avt, rc;
	private final Set<Service> dirty = new HashSet<Service>();
	private final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "RendererStandIn events");
		t.setDaemon(true);
		return t;
	});
	private HTTPServer yamaha;
	private Thread clock;
	private long offset, since, duration;

	/** "yamaha:Hall" or "peer:Phone" for those kinds, else a plain renderer of that name. */
	public static RendererStandIn start(String spec) {
		String kind = spec.indexOf(':') < 0 ? "" : spec.substring(0, spec.indexOf(':')).toLowerCase();
		return new RendererStandIn(spec.substring(spec.indexOf(':') + 1),
				kind.equals("yamaha") ? YAMAHA : kind.equals("peer") ? PEER : PLAIN);
	}

	public RendererStandIn(String name, int kind) {
		String x = "";
		if (kind == YAMAHA) {
			yamaha = new HTTPServer();
			yamaha.open("127.0.0.1", 0);
			yamaha.addRequestListener(this);
			yamaha.start();
			x = "<yamaha:X_device xmlns:yamaha=\"urn:schemas-yamaha-com:device-1-0\"><yamaha:X_URLBase>http://127.0.0.1:"
					+ yamaha.getBindPort() + "/</yamaha:X_URLBase><yamaha:X_serviceList><yamaha:X_service>"
					+ "<yamaha:X_specType>urn:schemas-yamaha-com:service-1-0</yamaha:X_specType>"
					+ "<yamaha:X_controlURL>/YamahaRemoteControl/ctrl</yamaha:X_controlURL>"
					+ "</yamaha:X_service></yamaha:X_serviceList></yamaha:X_device>";
		}
		String desc = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major>"
				+ "<minor>0</minor></specVersion><device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
				+ "<friendlyName>" + name + "</friendlyName><manufacturer>"
				+ (kind == YAMAHA ? "YAMAHA CORPORATION" : "Stand-in") + "</manufacturer><modelDescription>"
				+ (kind == YAMAHA ? "AV Receiver" : "Renderer stand-in") + "</modelDescription><modelName>"
				+ (kind == YAMAHA ? "RX-S" : "Renderer") + "</modelName><UDN>" + udn + "</UDN><serviceList>"
				+ service("ConnectionManager") + service("RenderingControl") + service("AVTransport")
				+ "</serviceList></device>" + x + "</root>";
		try {
			status = new XmlPullParser().parse("<Basic_Status><Power_Control><Power>Standby</Power></Power_Control>"
					+ "<Input><Input_Sel>HDMI1</Input_Sel></Input></Basic_Status>");
			device.loadDescription(new ByteArrayInputStream(desc.getBytes(StandardCharsets.UTF_8)));
			device.getServiceList().get(0).loadSCPD(scpd(CM, CM_VARS));
			device.getServiceList().get(1).loadSCPD(scpd(kind == PEER ? concat(RC, new String[] { "X_Cx_PowerOff" }) : RC,
					RC_VARS));
			device.getServiceList().get(2).loadSCPD(kind == PEER ? scpd(concat(AVT, PEER_AVT), concat(AVT_VARS, PEER_VARS))
					: scpd(AVT, AVT_VARS));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		rc = device.getServiceList().get(1);
		avt = device.getServiceList().get(2);
		presets.put("FactoryDefaults", 50);
		presets.put("Quiet", 20);
		set("SinkProtocolInfo", SINK);
		set("CurrentConnectionIDs", "0");
		set("PresetNameList", String.join(",", presets.keySet()));
		set("Volume", "50");
		set("VolumeDB", "-3200");
		set("Mute", "0");
		set("TransportState", "NO_MEDIA_PRESENT");
		set("TransportStatus", "OK");
		set("TransportPlaySpeed", "1");
		set("CurrentPlayMode", "NORMAL");
		track("", "");
		set("NextAVTransportURI", "");
		set("NextAVTransportURIMetaData", "");
		avt.getStateVariable("LastChange").setValue(lastChange(avt));
		rc.getStateVariable("LastChange").setValue(lastChange(rc));
		device.setActionListener(this);
		device.start();
		clock = new Thread(() -> {
			try {
				while (clock == Thread.currentThread()) {
					Thread.sleep(100);
					tick();
				}
			} catch (InterruptedException e) {
			}
		}, "RendererStandIn clock");
		clock.setDaemon(true);
		clock.start();
	}

	/** Says byebye and stops answering. */
	public void stop() {
		if (clock != null)
			clock.interrupt();
		clock = null;
		device.stop();
		if (yamaha != null)
			yamaha.stop();
		events.shutdown();
	}

	public String get(String var) {
		return device.getStateVariable(var).getValue();
	}

	/** The playing position in ms. */
	public synchronized long position() {
		return get("TransportState").equals("PLAYING") ? offset + System.currentTimeMillis() - since : offset;
	}

	private void set(String var, String value) {
		device.getStateVariable(var).setValue(value);
	}

	/** Sends the service's evented state as LastChange to its subscribers, at most every 200 ms. */
	private void event(Service s) {
		synchronized (dirty) {
			if (!dirty.add(s))
				return;
		}
		events.schedule(() -> {
			synchronized (dirty) {
				dirty.remove(s);
			}
			s.getStateVariable("LastChange").setValue(lastChange(s));
		}, 200, TimeUnit.MILLISECONDS);
	}

	private synchronized String lastChange(Service s) {
		Node ev = new Node("Event");
		ev.setAttribute("xmlns", "urn:schemas-upnp-org:metadata-1-0/" + (s == avt ? "AVT/" : "RCS/"));
		Node id = new Node("InstanceID");
		id.setAttribute("val", "0");
		ev.add(id);
		for (String var : s == avt ? AVT_EVENTED : RC_EVENTED) {
			Node n = new Node(var);
			if (s == rc && !var.equals("PresetNameList"))
				n.setAttribute("channel", "Master");
			n.setAttribute("val", get(var));
			id.add(n);
		}
		return ev.toString();
	}

	private void state(String state) {
		offset = position();
		since = System.currentTimeMillis();
		set("TransportState", state);
	}

	/** Makes uri the current track: fetches it to learn its length. */
	private void track(String uri, String meta) {
		duration = 0;
		content = "";
		if (uri.length() > 0) {
			try {
				URLConnection c = new URL(uri).openConnection();
				c.setConnectTimeout(3000);
				c.setReadTimeout(3000);
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				try (InputStream in = c.getInputStream()) {
					if (c.getContentLengthLong() >= 0)	// a stream of no known length does not end
						in.transferTo(b);
				}
				duration = wavDuration(b.toByteArray());
				content = b.toString(StandardCharsets.UTF_8);
				set("TransportStatus", "OK");
			} catch (Exception e) {
				set("TransportStatus", "ERROR_OCCURRED");
			}
			Matcher m = Pattern.compile("duration=\"([0-9:.]+)\"").matcher(meta);
			if (duration == 0 && m.find())
				duration = ms(m.group(1));
		}
		set("AVTransportURI", uri);
		set("AVTransportURIMetaData", meta);
		set("CurrentTrackURI", uri);
		set("CurrentTrackMetaData", meta);
		set("CurrentTrackDuration", time(duration));
		set("NumberOfTracks", uri.length() > 0 ? "1" : "0");
		set("CurrentTrack", uri.length() > 0 ? "1" : "0");
		offset = 0;
		since = System.currentTimeMillis();
	}

	/** The next URI becomes the current one; false when there is none. */
	private boolean advance() {
		String next = get("NextAVTransportURI");
		if (next.length() == 0)
			return false;
		track(next, get("NextAVTransportURIMetaData"));
		set("NextAVTransportURI", "");
		set("NextAVTransportURIMetaData", "");
		return true;
	}

	private synchronized void tick() {
		long pos = position();
		set("RelativeTimePosition", time(pos));
		set("AbsoluteTimePosition", time(pos));
		if (get("TransportState").equals("PLAYING") && duration > 0 && pos >= duration) {
			if (!advance()) {
				state("STOPPED");
				offset = 0;
			}
			event(avt);
		}
	}

	public synchronized boolean actionControlReceived(Action a) {
		String name = a.getName();
		received.add(name);
		String state = get("TransportState");
		try {
			switch (name) {
			case "SetAVTransportURI":
				track(a.getArgument("CurrentURI").getValue(), a.getArgument("CurrentURIMetaData").getValue());
				if (state.equals("NO_MEDIA_PRESENT"))
					set("TransportState", "STOPPED");
				break;
			case "SetNextAVTransportURI":
				set("NextAVTransportURI", a.getArgument("NextURI").getValue());
				set("NextAVTransportURIMetaData", a.getArgument("NextURIMetaData").getValue());
				break;
			// The Speed argument is never read, so the position always advances at normal rate,
			// whereas the UPnP AVTransport Play action asks the renderer to play at the speed it
			// is given.
			case "Play":
				if (state.equals("NO_MEDIA_PRESENT"))
					return fault(a, 701, "Transition not available");
				state("PLAYING");
				break;
			case "Pause":
				if (!state.equals("PLAYING"))
					return fault(a, 701, "Transition not available");
				state("PAUSED_PLAYBACK");
				break;
			case "Stop":
				if (!state.equals("NO_MEDIA_PRESENT"))
					state("STOPPED");
				offset = 0;
				break;
			// Only REL_TIME is accepted here, and TRACK_NR gets fault 710 although
			// A_ARG_TYPE_SeekMode lists it as allowed, whereas UPnP AVTransport Seek moves to the
			// given track for that unit on renderers that list it.
			case "Seek":
				if (!a.getArgument("Unit").getValue().equals("REL_TIME"))
					return fault(a, 710, "Seek mode not supported");
				long to = ms(a.getArgument("Target").getValue());
				if (to > duration && duration > 0)
					return fault(a, 711, "Illegal seek target");
				offset = to;
				since = System.currentTimeMillis();
				break;
			case "Next":
				if (!advance())
					return fault(a, 711, "Illegal seek target");
				break;
			// This only rewinds the current track to 0 and keeps no earlier URI to return to,
			// whereas UPnP AVTransport Previous moves to the previous track.
			case "Previous":
				offset = 0;
				since = System.currentTimeMillis();
				break;
			case "GetTransportInfo":
				out(a, "CurrentTransportState", "CurrentTransportStatus", "CurrentSpeed");
				return true;
			case "GetPositionInfo":
				tick();
				out(a, "Track", "TrackDuration", "TrackMetaData", "TrackURI", "RelTime", "AbsTime", "RelCount",
						"AbsCount");
				return true;
			case "GetProtocolInfo":
				out(a, "Source", "Sink");
				return true;
			case "GetCurrentConnectionIDs":
				out(a, "ConnectionIDs");
				return true;
			case "ListPresets":
				out(a, "CurrentPresetNameList");
				return true;
			case "SelectPreset":
				Integer v = presets.get(a.getArgument("PresetName").getValue());
				if (v == null)
					return fault(a, 701, "Invalid Name");
				volume(v);
				set("Mute", "0");
				break;
			case "GetVolume":
			case "GetVolumeDB":
			case "GetMute":
				out(a, a.getOutputArgumentList().get(0).getName());
				return true;
			case "SetVolume":
				volume(Integer.parseInt(a.getArgument("DesiredVolume").getValue().trim()));
				break;
			case "SetVolumeDB":
				int db = Integer.parseInt(a.getArgument("DesiredVolume").getValue().trim());
				if (db < -6400 || db > 0)
					return fault(a, 402, "Invalid Args");
				set("VolumeDB", Integer.toString(db));
				set("Volume", Integer.toString((db + 6400) / 64));
				break;
			case "SetMute":
				String m = a.getArgument("DesiredMute").getValue();
				set("Mute", m.equals("1") || m.equalsIgnoreCase("true") ? "1" : "0");
				break;
			case "X_Cx_SetAVPlaylist":
				set("A_ARG_TYPE_X_Cx_Playlist", a.getArgument("NewPlaylist").getValue());
				set("CurrentPlayMode", a.getArgument("NewPlayMode").getValue());
				break;
			case "X_Cx_GetAVPlaylist":
				out(a, "Playlist", "PlayMode");
				return true;
			case "X_Cx_PowerOff":
				new Thread(() -> {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
					stop();
				}).start();
				return true;
			default:
				return fault(a, 401, "Invalid Action");
			}
		} catch (NumberFormatException e) {
			return fault(a, 402, "Invalid Args");
		}
		event(rc.getAction(name) != null ? rc : avt);
		return true;
	}

	private void volume(int v) {
		if (v < 0 || v > 100)
			throw new NumberFormatException();
		set("Volume", Integer.toString(v));
		set("VolumeDB", Integer.toString(v * 64 - 6400));
	}

	private static boolean fault(Action a, int code, String desc) {
		a.setStatus(code, desc);
		return false;
	}

	/** Sets each output argument from its related state variable. */
	private void out(Action a, String... args) {
		for (String arg : args)
			a.setArgumentValue(arg, get(a.getArgument(arg).getRelatedStateVariableName()));
	}

	/** YAMAHA_AV commands posted to X_URLBase + X_controlURL. */
	public void httpRequestReceived(HTTPRequest req) {
		Node cmd;
		try {
			cmd = new XmlPullParser().parse(req.getContentString());
		} catch (Exception e) {
			req.returnBadRequest();
			return;
		}
		if (!req.isPostRequest() || !req.getURI().equals("/YamahaRemoteControl/ctrl") || !cmd.getName().equals("YAMAHA_AV")) {
			req.returnBadRequest();
			return;
		}
		String type = cmd.getAttributeValue("cmd");
		Node rsp = new Node(cmd);
		rsp.removeAttribute("cmd");
		rsp.setAttribute("rsp", type);
		rsp.setAttribute("RC", "0");
		synchronized (this) {
			received.add("YAMAHA_AV " + type + " " + answer(rsp, type.equals("PUT")));
		}
		HTTPResponse res = new HTTPResponse();
		res.setContentType("text/xml; charset=\"utf-8\"");
		res.setContent("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + rsp.toString());
		req.post(res);
	}

	/** Fills the GetParam leaves from status, or sets status from the PUT leaves; returns the leaf path. */
	private String answer(Node n, boolean put) {
		String path = n.getName().equals("YAMAHA_AV") || n.getName().equals("Main_Zone") ? "" : n.getName();
		if (n.size() > 0) {
			for (Node c : new ArrayList<Node>(n.getChildren()))
				path += (path.length() > 0 ? "/" : "") + answer(c, put);
			return path;
		}
		Node s = n.getName().equals(status.getName()) ? status : find(status, n.getName());
		if (s == null)
			return path + "?";
		if (put) {
			s.setValue(n.getValue());
			path += "=" + n.getValue();
			n.setValue("");
		} else if (n.getValue().equals("GetParam")) {
			n.setValue(s.getValue());
			for (Node c : s.getChildren())
				n.add(new Node(c));
		}
		return path;
	}

	private static Node find(Node n, String name) {
		for (Node c : n.getChildren()) {
			Node f = c.getName().equals(name) ? c : find(c, name);
			if (f != null)
				return f;
		}
		return null;
	}

	private static String service(String type) {
		return "<service><serviceType>urn:schemas-upnp-org:service:" + type + ":1</serviceType><serviceId>urn:upnp-org:serviceId:"
				+ type + "</serviceId><SCPDURL>/" + type + ".xml</SCPDURL><controlURL>/" + type
				+ "/control</controlURL><eventSubURL>/" + type + "/event</eventSubURL></service>";
	}

	/**
	 * An SCPD from compact lines: "Action in=RelatedVar ... >out=RelatedVar ...", and
	 * "Variable [type] [a|b|c or min..max]" with "!" for an evented variable.
	 */
	private static InputStream scpd(String[] actions, String[] vars) {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
				+ "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
		for (String a : actions) {
			String[] t = a.split(" ");
			s.append("<action><name>").append(t[0]).append("</name><argumentList>");
			boolean out = false;
			for (int i = 1; i < t.length; i++) {
				out |= t[i].startsWith(">");
				String[] arg = t[i].replace(">", "").split("=");
				s.append("<argument><name>").append(arg[0]).append("</name><direction>").append(out ? "out" : "in")
						.append("</direction><relatedStateVariable>").append(arg[1]).append("</relatedStateVariable></argument>");
			}
			s.append("</argumentList></action>");
		}
		s.append("</actionList><serviceStateTable>");
		for (String v : vars) {
			String[] t = v.split(" ");
			s.append("<stateVariable sendEvents=\"").append(v.endsWith("!") ? "yes" : "no").append("\"><name>").append(t[0])
					.append("</name><dataType>").append(t.length > 1 && !t[1].equals("!") ? t[1] : "string").append("</dataType>");
			if (t.length > 2 && t[2].contains(".."))
				s.append("<allowedValueRange><minimum>").append(t[2].split("\\.\\.")[0]).append("</minimum><maximum>")
						.append(t[2].split("\\.\\.")[1]).append("</maximum></allowedValueRange>");
			else if (t.length > 2)
				s.append("<allowedValueList><allowedValue>").append(t[2].replace("|", "</allowedValue><allowedValue>"))
						.append("</allowedValue></allowedValueList>");
			s.append("</stateVariable>");
		}
		s.append("</serviceStateTable></scpd>");
		return new ByteArrayInputStream(s.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String[] concat(String[] a, String[] b) {
		String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** The length of a RIFF/WAVE body in ms, 0 for anything else. */
	static long wavDuration(byte[] b) {
		if (b.length < 12 || !new String(b, 0, 4, StandardCharsets.US_ASCII).equals("RIFF"))
			return 0;
		long byteRate = 0;
		for (int p = 12; p + 8 <= b.length; p += 8 + (le(b, p + 4) + 1 & ~1)) {
			String id = new String(b, p, 4, StandardCharsets.US_ASCII);
			if (id.equals("fmt ") && p + 16 <= b.length)
				byteRate = le(b, p + 16);
			else if (id.equals("data") && byteRate > 0)
				return le(b, p + 4) * 1000L / byteRate;
		}
		return 0;
	}

	private static int le(byte[] b, int p) {
		return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff) << 16 | (b[p + 3] & 0xff) << 24;
	}

	/** "H:MM:SS[.fff]" in ms. */
	static long ms(String t) {
		long ms = 0;
		for (String p : t.trim().split(":"))
			ms = ms * 60 + (long) (Double.parseDouble(p) * 1000);
		return ms;
	}

	static String time(long ms) {
		long s = ms / 1000;
		return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}
}
