// Stands in for the Radionomy web site at www.radionomy.com: a genre page
// /en/radio-style/<group>/<genre> lists the stations of that genre as "article radio-item" divs with a
// "launch-radio" link to the station page, and a station page /en/radio/<n> names its stream in the
// player script (_defaultUrl).
package radio;

import java.util.List;

public class RadionomySite {
	public static void serve(List<Station> stations) throws Exception {
		Station.serve("www.radionomy.com", (path, q) -> {
			StringBuilder b = new StringBuilder("<html><head><title>Radionomy</title>");
			if (path.startsWith("/en/radio/")) {
				Station s = stations.get(Integer.parseInt(path.substring(10)));
				b.append("<script language=\"javascript\">var player = { _defaultUrl: '").append(s.streams.get(0))
						.append("' };</script></head><body><h1>").append(Station.esc(s.name)).append("</h1>");
			} else if (path.startsWith("/en/radio-style/")) {
				String genre = path.substring(path.lastIndexOf('/') + 1).replaceFirst("&page=\\d+$", "").replace('+', ' ');
				b.append("</head><body>");
				for (Station s : Station.where(stations, s -> s.genre.equalsIgnoreCase(genre)))
					b.append("<div class=\"article radio-item\"><a rel=\"launch-radio\" href=\"/en/radio/")
							.append(stations.indexOf(s)).append("\" title=\"Listen to the online radio ")
							.append(Station.esc(s.name)).append("\">").append(Station.esc(s.name)).append("</a></div>");
			} else
				return null;
			return new String[] { "text/html; charset=utf-8", b.append("&copy; Radionomy</body></html>").toString() };
		});
	}
}
