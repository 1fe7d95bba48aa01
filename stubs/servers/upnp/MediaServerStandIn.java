/*
 * Stands in for a UPnP AV media server on the network (a NAS or PC sharing its music), announced on
 * loopback through the UPnP library replacement: a MediaServer:1 device with ContentDirectory:1 and
 * ConnectionManager:1. It shares a folder laid out as artist/album/track: first-level folders are
 * artists, second-level ones albums, files items whose metadata come from the file itself (the format
 * and RIFF INFO tags of a WAV, else the name "NN title.ext" and its folders). Each Browse (direct
 * children or metadata, paged and sorted) and Search (UPnP search criteria) builds its DIDL-Lite from
 * the folder as it is then; UpdateObject changes (rating, play count) are kept and count up the
 * SystemUpdateID. Its own HTTP server serves the files, a presentation page, the description, the
 * SCPDs and SOAP control (the way the server is reached from the WAN), asking for HTTP Basic
 * credentials when it has some.
 * Made by webms(), its description names the maker and model the app knows as the webms server: an
 * object id that is a query ("type=album&object:like=ia%&album:like=...", URL-encoded) lists the items
 * matching it, and Search takes an SQL query over crawler_* tables that it fills from the folder in an
 * in-memory SQLite database.
 * A quiet server's announcements are lost (it still answers searches); start(port, false) leaves it
 * reachable by its HTTP server alone.
 */
package upnp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cybergarage.http.HTTPRequest;
import org.cybergarage.http.HTTPResponse;
import org.cybergarage.http.HTTPServer;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.parser.XmlPullParser;

import host.SampleMedia;

public class MediaServerStandIn implements Device.ActionListener, HTTPServer.RequestListener {
	/**
	 * ConnectionManager here declares GetProtocolInfo alone. ConnectionManager:1 also requires
	 * GetCurrentConnectionIDs and GetCurrentConnectionInfo, so a control point that calls either
	 * of those finds no such action on this server.
	 */
	static final String[] CD = {
			"Browse ObjectID BrowseFlag Filter StartingIndex RequestedCount SortCriteria >Result NumberReturned TotalMatches UpdateID",
			"Search ContainerID SearchCriteria Filter StartingIndex RequestedCount SortCriteria >Result NumberReturned TotalMatches UpdateID",
			"GetSearchCapabilities >SearchCaps", "GetSortCapabilities >SortCaps", "GetSystemUpdateID >Id",
			"UpdateObject ObjectID CurrentTagValue NewTagValue" },
		CM = { "GetProtocolInfo >Source Sink" };
	static final String CAPS = "dc:title,dc:date,upnp:class,upnp:artist,upnp:album,upnp:genre,upnp:author,"
			+ "upnp:originalTrackNumber,upnp:rating";
	static final String[][] RIFF_INFO = { { "INAM", "dc:title" }, { "IART", "upnp:artist" }, { "IPRD", "upnp:album" },
			{ "IGNR", "upnp:genre" }, { "IMUS", "upnp:author" }, { "ITRK", "upnp:originalTrackNumber" }, { "ICRD", "dc:date" } };
	static final String[] TABLES = { "title dc:title", "artist upnp:artist", "album upnp:album", "actor upnp:actor",
			"director upnp:director", "writer upnp:author" };
	static final Pattern NAME = Pattern.compile("(?:(\\d+)[ .-]+)?(.+?)(?:\\.\\w+)?"),
		TAG = Pattern.compile("<([\\w:]+)>([^<]*)</\\1>"), TOKEN = Pattern.compile("[()]|\"(?:\\\\.|[^\"\\\\])*\"|[^\\s()\"]+");

	public final File dir;
	public final String name, maker, model;
	/** Its UDN (set before start to bring back a server it stood in for before). */
	public String udn = "uuid:" + UUID.randomUUID();
	public final boolean webms;
	/** Its announcements do not reach the phone (set before start); it still answers searches. */
	public boolean quiet = false;
	/** "id:pw" that its HTTP server asks for by HTTP Basic, or null. */
	public String credentials = null;
	/** What UpdateObject set: object id to tag to value. */
	public final Map<String, Map<String, String>> edits = new ConcurrentHashMap<>();
	public volatile int updateId = 1;
	public final Device device = new Device() {
		@Override
		public void announce() {
			if (!quiet)
				super.announce();
		}
	};
	final HTTPServer http = new HTTPServer();
	final Map<String, String> docs = new ConcurrentHashMap<>();
	String base;

	public MediaServerStandIn(File dir, String name) {
		this(dir, name, "Stand-in Maker", "Media server stand-in", false);
	}

	/** A server that the app takes for the webms server. */
	public static MediaServerStandIn webms(File dir, String name) {
		return new MediaServerStandIn(dir, name, "Sample Maker", "webupnpms media server", true);
	}

	MediaServerStandIn(File dir, String name, String maker, String model, boolean webms) {
		this.dir = dir;
		this.name = name;
		this.maker = maker;
		this.model = model;
		this.webms = webms;
		http.addRequestListener(this);
		device.setActionListener(this);
	}

	/** Writes the sample tracks as artist/album/NN title.wav under dir. */
	public static File write(File dir) throws IOException {
		for (String[] t : SampleMedia.TRACKS) {
			File f = new File(dir, t[1] + "/" + t[2] + "/0" + t[5] + " " + t[0] + ".wav");
			f.getParentFile().mkdirs();
			SampleMedia.wav(f, Integer.parseInt(t[7]), t);
		}
		return dir;
	}

	public MediaServerStandIn start() {
		return start(0, true);
	}

	/** Opens its HTTP server on port (0: any free one) and, with upnp, starts the device. */
	public MediaServerStandIn start(int port, boolean upnp) {
		http.open("127.0.0.1", port);
		http.start();
		base = "http://127.0.0.1:" + http.getBindPort();
		String service = "<service><serviceType>urn:schemas-upnp-org:service:%s:1</serviceType><serviceId>"
				+ "urn:upnp-org:serviceId:%1$s</serviceId><SCPDURL>/%1$s.xml</SCPDURL><controlURL>/%1$s/control"
				+ "</controlURL><eventSubURL>/%1$s/event</eventSubURL></service>";
		docs.put("/description.xml", "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion>"
				+ "<major>1</major><minor>0</minor></specVersion><device><deviceType>urn:schemas-upnp-org:device:MediaServer:1"
				+ "</deviceType><friendlyName>" + Node.escape(name, false) + "</friendlyName><manufacturer>" + maker
				+ "</manufacturer><modelDescription>" + model + "</modelDescription><modelName>" + model + "</modelName><UDN>"
				+ udn + "</UDN><presentationURL>" + base + "/</presentationURL><serviceList>"
				+ String.format(service, "ContentDirectory") + String.format(service, "ConnectionManager")
				+ "</serviceList></device></root>");
		docs.put("/ContentDirectory.xml", scpd(CD));
		docs.put("/ConnectionManager.xml", scpd(CM));
		try {
			device.loadDescription(new ByteArrayInputStream(docs.get("/description.xml").getBytes(StandardCharsets.UTF_8)));
			for (Service s : device.getServiceList())
				s.loadSCPD(new ByteArrayInputStream(docs.get("/" + s.getServiceID().replaceFirst(".*:", "") + ".xml")
						.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		if (upnp)
			device.start();
		return this;
	}

	/** Says byebye and closes its HTTP server. */
	public void stop() {
		device.stop();
		http.stop();
	}

	/** Where its description is served: by the device, else by its own HTTP server. */
	public String location() {
		return device.getLocationURLs().length > 0 ? device.getLocation() : base + "/description.xml";
	}

	public int port() {
		return http.getBindPort();
	}

	static String scpd(String[] spec) {
		Node scpd = new Node("scpd"), actions = new Node("actionList"), vars = new Node("serviceStateTable");
		scpd.setAttribute("xmlns", "urn:schemas-upnp-org:service-1-0");
		scpd.add(actions);
		scpd.add(vars);
		Set<String> names = new LinkedHashSet<>();
		for (String a : spec) {
			String[] w = a.split(" ");
			Node action = new Node("action"), args = new Node("argumentList");
			action.add(new Node("name", w[0]));
			action.add(args);
			actions.add(action);
			String direction = "in";
			for (int i = 1; i < w.length; i++) {
				if (w[i].startsWith(">"))
					direction = "out";
				String n = w[i].replace(">", "");
				Node arg = new Node("argument");
				arg.add(new Node("name", n));
				arg.add(new Node("direction", direction));
				arg.add(new Node("relatedStateVariable", "A_ARG_TYPE_" + n));
				args.add(arg);
				if (names.add(n)) {
					Node v = new Node("stateVariable");
					// Every argument gets its own string-typed A_ARG_TYPE_ variable, and none of
					// them sends events. ContentDirectory:1 types its numeric arguments as
					// integers and events SystemUpdateID, so a subscriber here is never told of a
					// change.
					v.setAttribute("sendEvents", "no");
					v.add(new Node("name", "A_ARG_TYPE_" + n));
					v.add(new Node("dataType", "string"));
					vars.add(v);
				}
			}
		}
		return scpd.toDocument();
	}

	////////////////////////////////////////////////
	// ContentDirectory and ConnectionManager
	////////////////////////////////////////////////

	@Override
	public boolean actionControlReceived(Action a) {
		String n = a.getName();
		switch (n) {
		case "GetSearchCapabilities":
			a.setArgumentValue("SearchCaps", CAPS);
			return true;
		case "GetSortCapabilities":
			a.setArgumentValue("SortCaps", CAPS);
			return true;
		case "GetSystemUpdateID":
			a.setArgumentValue("Id", Integer.toString(updateId));
			return true;
		case "GetProtocolInfo":
			Set<String> source = new LinkedHashSet<>();
			for (Map<String, String> o : tree("0"))
				if (o.containsKey("res"))
					source.add(o.get("res@protocolInfo"));
			a.setArgumentValue("Source", String.join(",", source));
			return true;
		case "UpdateObject":
			return update(a, arg(a, "ObjectID"), arg(a, "CurrentTagValue"), arg(a, "NewTagValue"));
		}
		String id = arg(a, n.equals("Search") ? "ContainerID" : "ObjectID");
		Map<String, String> o = describe(id);
		List<Map<String, String>> list = new ArrayList<>();
		try {
			if (webms && id.startsWith("type%3D"))
				list = query(id);
			else if (o == null)
				return fault(a, n.equals("Search") ? 710 : 701, "No such object");
			else if (n.equals("Search"))
				list = webms ? sql(arg(a, "SearchCriteria")) : search(tree(id), arg(a, "SearchCriteria"));
			else if (arg(a, "BrowseFlag").equals("BrowseMetadata"))
				list.add(o);
			else
				for (String c : children(id))
					list.add(describe(c));
		} catch (RuntimeException e) {
			return fault(a, 708, "Unsupported or invalid search criteria");
		}
		sort(list, arg(a, "SortCriteria"));
		int start = Math.min(toInt(arg(a, "StartingIndex")), list.size()), count = toInt(arg(a, "RequestedCount"));
		List<Map<String, String>> page = list.subList(start, count == 0 ? list.size() : Math.min(list.size(), start + count));
		a.setArgumentValue("Result", didl(page));
		a.setArgumentValue("NumberReturned", Integer.toString(page.size()));
		a.setArgumentValue("TotalMatches", Integer.toString(list.size()));
		a.setArgumentValue("UpdateID", Integer.toString(updateId));
		return true;
	}

	static String arg(Action a, String name) {
		return a.getArgument(name) == null ? "" : a.getArgument(name).getValue();
	}

	static int toInt(String s) {
		try {
			return Math.max(0, Integer.parseInt(s.trim()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static boolean fault(Action a, int code, String text) {
		a.setStatus(code, text);
		return false;
	}

	/** Sets the new tag values when the current ones are what the object has. */
	synchronized boolean update(Action a, String id, String current, String values) {
		Map<String, String> o = describe(id);
		if (o == null)
			return fault(a, 701, "No such object");
		for (Map.Entry<String, String> t : tags(current).entrySet())
			if (!t.getValue().equals(o.getOrDefault(t.getKey(), "")))
				return fault(a, 702, "Invalid currentTagValue");
		// Tags are merged by name, and the order in which the CSV fragments of CurrentTagValue and
		// NewTagValue pair up is ignored. An empty new value removes no tag. In ContentDirectory:1
		// the two lists go pairwise, and an empty new fragment deletes that tag.
		edits.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).putAll(tags(values));
		// Only UpdateObject counts SystemUpdateID up. A file added to or removed from dir shows at
		// the next Browse but leaves the id as it was. ContentDirectory:1 changes SystemUpdateID
		// on any change of content.
		updateId++;
		return true;
	}

	static Map<String, String> tags(String s) {
		Map<String, String> t = new LinkedHashMap<>();
		for (Matcher m = TAG.matcher(s); m.find(); )
			t.put(m.group(1), m.group(2));
		return t;
	}

	////////////////////////////////////////////////
	// Objects from the folder
	////////////////////////////////////////////////

	List<String> children(String id) {
		File f = id.equals("0") ? dir : new File(dir, id);
		String[] names = f.list();
		List<String> ids = new ArrayList<>();
		if (names != null) {
			Arrays.sort(names);
			for (String n : names)
				if (!n.startsWith("."))
					ids.add(id.equals("0") ? n : id + "/" + n);
		}
		return ids;
	}

	/** The object and all below it. */
	List<Map<String, String>> tree(String id) {
		List<Map<String, String>> list = new ArrayList<>();
		list.add(describe(id));
		for (String c : children(id))
			list.addAll(tree(c));
		return list;
	}

	/** The DIDL properties of the object: "tag" for an element, "tag@attr" for its attribute, "@attr" for the object's. */
	Map<String, String> describe(String id) {
		File f = id.equals("0") ? dir : new File(dir, id);
		if (id.isEmpty() || id.contains("..") || !f.exists())
			return null;
		String[] seg = id.equals("0") ? new String[0] : id.split("/");
		Map<String, String> o = new LinkedHashMap<>();
		o.put("@id", id);
		o.put("@parentID", seg.length == 0 ? "-1" : seg.length == 1 ? "0" : id.substring(0, id.lastIndexOf('/')));
		o.put("@restricted", "1");
		if (f.isDirectory()) {
			o.put("@childCount", Integer.toString(children(id).size()));
			o.put("@searchable", "1");
			o.put("dc:title", seg.length == 0 ? name : f.getName());
			o.put("upnp:class", seg.length == 0 ? "object.container" : seg.length == 1 ? "object.container.person.musicArtist"
					: seg.length == 2 ? "object.container.album.musicAlbum" : "object.container.storageFolder");
			if (seg.length == 2)
				o.put("upnp:artist", seg[0]);
		} else {
			String mime = URLConnection.guessContentTypeFromName(f.getName());
			mime = mime == null ? "application/octet-stream" : mime;
			Matcher m = NAME.matcher(f.getName());
			m.matches();
			o.put("dc:title", m.group(2));
			o.put("upnp:class", mime.startsWith("audio") ? "object.item.audioItem.musicTrack" : mime.startsWith("video")
					? "object.item.videoItem.movie" : mime.startsWith("image") ? "object.item.imageItem.photo" : "object.item");
			if (seg.length > 1)
				o.put("upnp:artist", seg[0]);
			if (seg.length > 2)
				o.put("upnp:album", seg[seg.length - 2]);
			if (m.group(1) != null)
				o.put("upnp:originalTrackNumber", Integer.toString(Integer.parseInt(m.group(1))));
			StringBuilder path = new StringBuilder(base + "/media");
			for (String s : seg)
				path.append('/').append(URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"));
			o.put("res", path.toString());
			o.put("res@protocolInfo", "http-get:*:" + mime + ":*");
			o.put("res@size", Long.toString(f.length()));
			riff(f, o);
		}
		o.putAll(edits.getOrDefault(id, Map.of()));
		return o;
	}

	/** Duration and INFO tags of a WAV file. */
	static void riff(File f, Map<String, String> o) {
		if (!f.getName().toLowerCase().endsWith(".wav"))
			return;
		try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
			byte[] b = new byte[(int) Math.min(in.length(), 4096)];
			in.readFully(b);
			ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
			int rate = 0;
			for (int p = 12, size; p + 8 <= b.length; p += 8 + size + (size & 1)) {
				String chunk = new String(b, p, 4, StandardCharsets.US_ASCII);
				size = bb.getInt(p + 4);
				if (chunk.equals("fmt "))
					rate = bb.getInt(p + 16);
				else if (chunk.equals("data") && rate > 0) {
					long ms = size * 1000L / rate;
					o.put("res@duration", String.format("%d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000));
				} else if (chunk.equals("LIST") && new String(b, p + 8, 4, StandardCharsets.US_ASCII).equals("INFO"))
					for (int q = p + 12, n; q + 8 <= Math.min(p + 8 + size, b.length); q += 8 + n + (n & 1)) {
						n = bb.getInt(q + 4);
						String tag = new String(b, q, 4, StandardCharsets.US_ASCII);
						String v = new String(b, q + 8, n, StandardCharsets.UTF_8).replace("\0", "").trim();
						for (String[] i : RIFF_INFO)
							if (i[0].equals(tag) && !v.isEmpty())
								o.put(i[1], v);
					}
			}
		} catch (IOException | RuntimeException e) {
		}
	}

	static String didl(List<Map<String, String>> list) {
		Node d = new Node("DIDL-Lite");
		d.setAttribute("xmlns", "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/");
		d.setAttribute("xmlns:dc", "http://purl.org/dc/elements/1.1/");
		d.setAttribute("xmlns:upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");
		for (Map<String, String> o : list) {
			Node n = new Node(o.containsKey("@childCount") ? "container" : "item");
			for (Map.Entry<String, String> e : o.entrySet())
				if (e.getKey().indexOf('@') < 0)
					n.add(new Node(e.getKey(), e.getValue()));
			for (Map.Entry<String, String> e : o.entrySet()) {
				int at = e.getKey().indexOf('@');
				Node to = at == 0 ? n : at > 0 ? n.get(e.getKey().substring(0, at)) : null;
				if (to != null)
					to.setAttribute(e.getKey().substring(at + 1), e.getValue());
			}
			d.add(n);
		}
		return d.toString();
	}

	/** Sorts by SortCriteria ("+tag,-tag"), numbers as numbers. */
	static void sort(List<Map<String, String>> list, String criteria) {
		Comparator<Map<String, String>> c = (x, y) -> 0;
		for (String s : criteria.split(",")) {
			// A key without a leading + or - is taken as ascending. A key that an object lacks
			// sorts as an empty value. ContentDirectory:1 requires the sign and answers error 709
			// for sort criteria it does not support.
			String k = s.trim().replaceFirst("^[+-]", "");
			if (k.isEmpty())
				continue;
			Comparator<Map<String, String>> by = (x, y) -> compare(x.getOrDefault(k, ""), y.getOrDefault(k, ""));
			c = c.thenComparing(s.trim().startsWith("-") ? by.reversed() : by);
		}
		list.sort(c);
	}

	static int compare(String a, String b) {
		try {
			return Long.compare(Long.parseLong(a), Long.parseLong(b));
		} catch (NumberFormatException e) {
			return a.compareToIgnoreCase(b);
		}
	}

	////////////////////////////////////////////////
	// Search: UPnP criteria; webms query ids and SQL
	////////////////////////////////////////////////

	/** The objects below the first one that match the criteria. */
	static List<Map<String, String>> search(List<Map<String, String>> objects, String criteria) {
		objects.remove(0);
		Criteria c = new Criteria(criteria);
		Predicate<Map<String, String>> p = c.or();
		if (c.pos != c.tok.size())
			throw new IllegalArgumentException(criteria);
		objects.removeIf(p.negate());
		return objects;
	}

	/** Search criteria: or, and, parentheses and relations on the object's properties. */
	static class Criteria {
		final List<String> tok = new ArrayList<>();
		int pos = 0;

		Criteria(String s) {
			for (Matcher m = TOKEN.matcher(s); m.find(); )
				tok.add(m.group());
		}

		boolean next(String w) {
			boolean found = pos < tok.size() && tok.get(pos).equalsIgnoreCase(w);
			pos += found ? 1 : 0;
			return found;
		}

		Predicate<Map<String, String>> or() {
			Predicate<Map<String, String>> p = and();
			while (next("or"))
				p = p.or(and());
			return p;
		}

		Predicate<Map<String, String>> and() {
			Predicate<Map<String, String>> p = relation();
			while (next("and"))
				p = p.and(relation());
			return p;
		}

		Predicate<Map<String, String>> relation() {
			if (next("(")) {
				Predicate<Map<String, String>> p = or();
				if (!next(")"))
					throw new IllegalArgumentException("missing )");
				return p;
			}
			if (next("*"))
				return o -> true;
			String prop = tok.get(pos++), op = tok.get(pos++).toLowerCase(), v = tok.get(pos++);
			String val = v.startsWith("\"") ? v.substring(1, v.length() - 1).replaceAll("\\\\(.)", "$1") : v;
			test(null, op, val);
			return o -> test(o.get(prop), op, val);
		}
	}

	static boolean test(String v, String op, String val) {
		if (op.equals("exists"))
			return (v != null) == val.equalsIgnoreCase("true");
		String l = v == null ? "" : v.toLowerCase(), w = val.toLowerCase();
		int c = compare(l, w);
		switch (op) {
		case "=": return v != null && c == 0;
		case "!=": return v != null && c != 0;
		case "contains": return v != null && l.contains(w);
		case "doesnotcontain": return v != null && !l.contains(w);
		// derivedfrom is a plain case-insensitive prefix test here. So "object.item.audio" also
		// matches object.item.audioItem.musicTrack, whereas the standard relation means a class
		// derived along the dotted class names.
		case "derivedfrom": return v != null && l.startsWith(w);
		case "<": return v != null && c < 0;
		case "<=": return v != null && c <= 0;
		case ">": return v != null && c > 0;
		case ">=": return v != null && c >= 0;
		}
		throw new IllegalArgumentException(op);
	}

	/** The items matching a webms query id: field:like=pattern conditions (object is the class code), sorted by type. */
	List<Map<String, String>> query(String id) {
		List<Map<String, String>> items = tree("0");
		items.removeIf(o -> !o.containsKey("res"));
		String type = "";
		for (String kv : URLDecoder.decode(id, StandardCharsets.UTF_8).split("&")) {
			String k = kv.substring(0, kv.indexOf('=')).replace(":like", "");
			String v = URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8);
			if (k.equals("type"))
				type = v;
			else
				items.removeIf(o -> !like(k.equals("object") ? code(o) : field(o, k), v));
		}
		sort(items, "+upnp:" + type + ",+upnp:originalTrackNumber");
		return items;
	}

	/** The first letters of the class after "object": object.item.audioItem.musicTrack is "iam". */
	static String code(Map<String, String> o) {
		StringBuilder c = new StringBuilder();
		for (String s : o.get("upnp:class").split("\\."))
			c.append(s.charAt(0));
		return c.substring(1);
	}

	static String field(Map<String, String> o, String name) {
		for (Map.Entry<String, String> e : o.entrySet())
			if (e.getKey().endsWith(":" + name))
				return e.getValue();
		return null;
	}

	/** SQL LIKE, ignoring case. */
	static boolean like(String v, String pattern) {
		StringBuilder re = new StringBuilder();
		for (char ch : pattern.toLowerCase().toCharArray())
			re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
		return v != null && v.toLowerCase().matches(re.toString());
	}

	/** Runs the query over crawler_title, _artist, ... (id, value) filled from the folder's items. */
	List<Map<String, String>> sql(String query) {
		Map<String, Map<String, String>> items = new LinkedHashMap<>();
		for (Map<String, String> o : tree("0"))
			if (o.containsKey("res"))
				items.put(o.get("@id"), o);
		SQLiteDatabase db = SQLiteDatabase.create(null);
		try {
			for (String t : TABLES) {
				String[] tp = t.split(" ");
				db.execSQL("CREATE TABLE crawler_" + tp[0] + " (id TEXT, value TEXT)");
				for (Map<String, String> o : items.values())
					if (o.containsKey(tp[1])) {
						ContentValues cv = new ContentValues();
						cv.put("id", o.get("@id"));
						cv.put("value", o.get(tp[1]));
						db.insert("crawler_" + tp[0], null, cv);
					}
			}
			List<Map<String, String>> found = new ArrayList<>();
			try (Cursor c = db.rawQuery(query, null)) {
				while (c.moveToNext())
					found.add(items.get(c.getString(0)));
			}
			return found;
		} finally {
			db.close();
		}
	}

	////////////////////////////////////////////////
	// HTTP: files, presentation, description, SCPDs, SOAP
	////////////////////////////////////////////////

	@Override
	public void httpRequestReceived(HTTPRequest req) {
		HTTPResponse res = new HTTPResponse();
		String auth = credentials == null ? null
				: "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
		String path = URLDecoder.decode(req.getURI().replaceFirst("\\?.*", ""), StandardCharsets.UTF_8);
		File f = new File(dir, path.replaceFirst("^/media/", ""));
		try {
			if (auth != null && !auth.equals(req.getHeaderValue("Authorization"))) {
				res.setStatusCode(401);
				res.setHeader("WWW-Authenticate", "Basic realm=\"" + name + "\"");
			} else if (path.startsWith("/media/") && !path.contains("..") && f.isFile()) {
				String mime = URLConnection.guessContentTypeFromName(f.getName());
				res.setContentType(mime == null ? "application/octet-stream" : mime);
				res.setContentLength(f.length());
				res.setContentInputStream(new FileInputStream(f));
			} else if (docs.containsKey(path)) {
				res.setContentType("text/xml; charset=\"utf-8\"");
				res.setContent(docs.get(path));
			} else if (path.equals("/")) {
				StringBuilder html = new StringBuilder("<html><body><h1>" + Node.escape(name, false) + "</h1><ul>");
				for (String c : children("0"))
					html.append("<li>").append(Node.escape(c, false)).append("</li>");
				res.setContentType("text/html; charset=utf-8");
				res.setContent(html.append("</ul></body></html>").toString());
			} else if (req.isPostRequest()) {
				soap(req, res);
			} else
				res.setStatusCode(404);
		} catch (Exception e) {
			res.setStatusCode(500);
		}
		if (!res.hasContent() && res.getContentInputStream() == null)
			res.setContentLength(0);
		req.post(res);
	}

	/** Answers a SOAP request as the device does: the outputs of the action, or a UPnP fault. */
	void soap(HTTPRequest req, HTTPResponse res) throws Exception {
		Node body = null, out;
		for (Node n : new XmlPullParser().parse(req.getContentString()).getChildren())
			if (n.getName().endsWith("Body") && n.size() > 0)
				body = n.getChildren().get(0);
		Action a = body == null ? null : device.getAction(body.getName().substring(body.getName().indexOf(':') + 1));
		if (a == null) {
			res.setStatusCode(400);
			return;
		}
		synchronized (a) {
			for (Argument arg : a.getInputArgumentList())
				arg.setValue(body.getNodeValue(arg.getName()));
			if (actionControlReceived(a)) {
				out = new Node("u:" + a.getName() + "Response");
				out.setAttribute("xmlns:u", a.getService().getServiceType());
				for (Argument arg : a.getOutputArgumentList())
					out.add(new Node(arg.getName(), arg.getValue()));
			} else {
				res.setStatusCode(500);
				Node error = new Node("UPnPError"), detail = new Node("detail");
				error.setAttribute("xmlns", "urn:schemas-upnp-org:control-1-0");
				error.add(new Node("errorCode", Integer.toString(a.getStatus().getCode())));
				error.add(new Node("errorDescription", a.getStatus().getDescription()));
				detail.add(error);
				out = new Node("s:Fault");
				out.add(new Node("faultcode", "s:Client"));
				out.add(new Node("faultstring", "UPnPError"));
				out.add(detail);
			}
		}
		Node env = new Node("s:Envelope"), b = new Node("s:Body");
		env.setAttribute("xmlns:s", "http://schemas.xmlsoap.org/soap/envelope/");
		env.setAttribute("s:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
		env.add(b);
		b.add(out);
		res.setContentType("text/xml; charset=\"utf-8\"");
		res.setContent(env.toDocument());
	}
}
