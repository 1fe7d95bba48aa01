// Stands in for the Radio Roku XML services at www.radioroku.com/services/: browse.php?Type=1|2|3
// (languages, genres, countries), browse_stations.php (Top=true&Start&Count, or Genre=, Country=,
// Language=) with <Station><name/><id/></Station> entries, get_station.php?Id= with the station's
// details and one item (url, format, bitrate) per stream, each url an ASX playlist of that stream.
package radio;

import java.util.List;
import java.util.Map;

/**
 * Builds each XML answer from the station list: browse.php lists the values of the field that Type
 * picks (1 Language, 2 Genre, 3 Country), browse_stations.php filters on those fields ignoring
 * case and pages by Start and Count (0 and 100 by default), station ids are list indexes, and
 * other paths give null.
 */
public class RadioRokuServices {
	static final String[] TYPES = { "", "Language", "Genre", "Country" };

	public static void serve(List<Station> stations) throws Exception {
		Station.serve("www.radioroku.com", (path, q) -> {
			StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			if (path.equals("/services/browse.php")) {
				String tag = TYPES[Integer.parseInt(q.get("Type"))];
				b.append("<List>");
				for (String v : Station.values(stations, Station.field(tag)))
					b.append('<').append(tag).append("><name>").append(Station.esc(v)).append("</name><id>")
							.append(Station.esc(v)).append("</id></").append(tag).append('>');
				b.append("</List>");
			} else if (path.equals("/services/browse_stations.php")) {
				List<Station> found = Station.where(stations, s -> {
					for (Map.Entry<String, String> e : q.entrySet())
						if (e.getKey().matches("Genre|Country|Language")
								&& !Station.field(e.getKey()).apply(s).equalsIgnoreCase(e.getValue()))
							return false;
					return true;
				});
				int start = Math.min(Integer.parseInt(q.getOrDefault("Start", "0")), found.size());
				b.append("<Stations>");
				for (Station s : found.subList(start, Math.min(found.size(), start + Integer.parseInt(q.getOrDefault("Count", "100")))))
					b.append("<Station><name>").append(Station.esc(s.name)).append("</name><id>")
							.append(stations.indexOf(s)).append("</id></Station>");
				b.append("</Stations>");
			} else if (path.equals("/services/get_station.php")) {
				int id = Integer.parseInt(q.get("Id"));
				Station s = stations.get(id);
				b.append("<Station><Name>").append(Station.esc(s.name)).append("</Name><Genre>").append(Station.esc(s.genre))
						.append("</Genre><Description>").append(Station.esc(s.genre + " from " + s.country))
						.append("</Description><Country>").append(Station.esc(s.country)).append("</Country><Language>")
						.append(Station.esc(s.language)).append("</Language>");
				for (int k = 0; k < s.streams.size(); k++)
					b.append("<item><url>http://www.radioroku.com/services/asx/").append(id).append('-').append(k)
							.append(".asx</url><format>MP3</format><bitrate>").append(s.kbps.get(k)).append("</bitrate></item>");
				b.append("</Station>");
			} else if (path.startsWith("/services/asx/")) {
				String[] n = path.substring(14, path.length() - 4).split("-");
				Station s = stations.get(Integer.parseInt(n[0]));
				return new String[] { "video/x-ms-asf", "<asx version=\"3.0\"><title>" + Station.esc(s.name)
						+ "</title><entry><ref href=\"" + Station.esc(s.streams.get(Integer.parseInt(n[1]))) + "\"/></entry></asx>" };
			} else
				return null;
			return new String[] { "text/xml; charset=utf-8", b.toString() };
		});
	}
}
