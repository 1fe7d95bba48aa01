// Stands in for the TuneIn (RadioTime) OPML directory at opml.radiotime.com: Browse.ashx (the root
// with links by genre, country and language, the values of one (?c=), the stations of one value, or
// one station ?id=s<n> with its name as title), Search.ashx?query=, Tune.ashx?id=s<n> (a plain-text
// list with the station's PLS playlist) and /pls/s<n>.pls (its streams).
package radio;

import java.util.List;
import java.util.Map;

public class RadioTimeOpml {
	static final String BASE = "http://opml.radiotime.com";
	static final String[] BY = { "genre", "country", "language" };

	public static void serve(List<Station> stations) throws Exception {
		Station.serve("opml.radiotime.com", (path, q) -> {
			if (path.equals("/Tune.ashx"))
				return new String[] { "text/plain", BASE + "/pls/" + q.get("id") + ".pls\n" };
			if (path.startsWith("/pls/s")) {
				Station s = stations.get(Integer.parseInt(path.substring(6, path.length() - 4)));
				StringBuilder b = new StringBuilder("[playlist]\nNumberOfEntries=" + s.streams.size() + "\n");
				for (int k = 1; k <= s.streams.size(); k++)
					b.append("File").append(k).append('=').append(s.streams.get(k - 1)).append("\nTitle").append(k)
							.append('=').append(s.name).append("\nLength").append(k).append("=-1\n");
				return new String[] { "audio/x-scpls", b.append("Version=2\n").toString() };
			}
			String title = "Browse";
			StringBuilder b = new StringBuilder();
			if (path.equals("/Search.ashx")) {
				title = "Search";
				audio(b, stations, Station.where(stations, s -> Station.matches(s, q.get("query"))));
			} else if (!path.equals("/Browse.ashx"))
				return null;
			else if (q.containsKey("id")) {
				Station s = stations.get(Integer.parseInt(q.get("id").substring(1)));
				title = s.name;
				audio(b, stations, List.of(s));
			} else if (q.containsKey("c")) {
				title = "By " + q.get("c");
				for (String v : Station.values(stations, Station.field(q.get("c"))))
					b.append("<outline type=\"link\" text=\"").append(Station.esc(v)).append("\" URL=\"")
							.append(Station.esc(BASE + "/Browse.ashx?" + q.get("c") + "=" + Station.enc(v))).append("\"/>");
			} else if (q.isEmpty()) {
				for (String by : BY)
					b.append("<outline type=\"link\" text=\"By ").append(by).append("\" URL=\"").append(BASE)
							.append("/Browse.ashx?c=").append(by).append("\"/>");
			} else
				for (Map.Entry<String, String> e : q.entrySet())
					audio(b, stations, Station.where(stations, s -> Station.field(e.getKey()).apply(s).equalsIgnoreCase(e.getValue())));
			return new String[] { "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><opml version=\"1\"><head><title>"
					+ Station.esc(title) + "</title><status>200</status></head><body>" + b + "</body></opml>" };
		});
	}

	static void audio(StringBuilder b, List<Station> stations, List<Station> found) {
		for (Station s : found)
			b.append("<outline type=\"audio\" text=\"").append(Station.esc(s.name)).append("\" URL=\"").append(BASE)
					.append("/Tune.ashx?id=s").append(stations.indexOf(s)).append("\" bitrate=\"")
					.append(s.kbps.isEmpty() ? 0 : s.kbps.get(0)).append("\" subtext=\"").append(Station.esc(s.genre)).append("\"/>");
	}
}
