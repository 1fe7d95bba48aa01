// Stands in for the Icecast stream directory at dir.xiph.org: XHTML pages of stations (the home page
// with a random pick, /search?search=, /by_genre/<genre>), PAGE stations a page with a pager
// (&page=N, from 0), each station a "tune-in" M3U link, and the M3U playlists of the stations' streams.
package radio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class XiphDirectory {
	static final int PAGE = 2;

	public static void serve(List<Station> stations) throws Exception {
		Station.serve("dir.xiph.org", (path, q) -> {
			if (path.endsWith("/listen.m3u"))
				return new String[] { "audio/x-mpegurl",
						String.join("\n", stations.get(Integer.parseInt(path.split("/")[2])).streams) + "\n" };
			List<Station> found;
			if (path.equals("/")) {
				found = new ArrayList<>(stations);
				Collections.shuffle(found);
				found = found.subList(0, Math.min(PAGE, found.size()));
			} else if (path.equals("/search"))
				found = Station.where(stations, s -> Station.matches(s, q.get("search")));
			else if (path.startsWith("/by_genre/"))
				found = Station.where(stations, s -> s.genre.equalsIgnoreCase(path.substring(10)));
			else
				return null;
			StringBuilder b = new StringBuilder("<html><body><h2>Streams&nbsp;found</h2>");
			int pages = (found.size() + PAGE - 1) / PAGE, page = Integer.parseInt(q.getOrDefault("page", "0"));
			if (pages > 1) {
				b.append("<ul class=\"pager\">");
				for (int i = 0; i < pages; i++)
					b.append("<li><a href=\"?page=").append(i).append("\">").append(i + 1).append("</a></li>");
				b.append("<li>next</li></ul>");
			}
			b.append("<table>");
			for (Station s : found.subList(Math.min(page * PAGE, found.size()), Math.min(page * PAGE + PAGE, found.size())))
				b.append("<tr><td class=\"description\">").append(Station.esc(s.name)).append("&nbsp;(")
						.append(Station.esc(s.genre)).append(")</td><td class=\"tune-in\"><a href=\"/listen/")
						.append(stations.indexOf(s)).append("/listen.m3u\" title=\"Listen to '")
						.append(Station.esc(s.name)).append("'\">M3U</a></td></tr>");
			return new String[] { "text/html; charset=utf-8", b.append("</table></body></html>").toString() };
		});
	}
}
