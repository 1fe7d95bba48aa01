// Stands in for the vTuner station guide at vtuner.com/setupapp/guide/asp: StartPage.asp?sBrowseType=
// Format|Location|Language lists the genres, countries or languages as folder links,
// BrowsePremiumStations.asp?sCategory=&sBrowseType= and Searchform.asp?sSearchInput= list stations,
// PAGE a page (&iCurrPage=N from 1) with paging links, and func/dynampls.asp?id= is a station's M3U.
package radio;

import java.util.List;

public class VTunerGuide {
	static final int PAGE = 2;

	public static void serve(List<Station> stations) throws Exception {
		Station.serve("vtuner.com", (path, q) -> {
			StringBuilder b = new StringBuilder("<HTML><BODY><TABLE>\n");
			List<Station> found;
			if (path.endsWith("/func/dynampls.asp"))
				return new String[] { "audio/x-mpegurl", String.join("\n", stations.get(Integer.parseInt(q.get("id"))).streams) + "\n" };
			else if (path.endsWith("/BrowseStations/StartPage.asp")) {
				for (String v : Station.values(stations, Station.field(q.get("sBrowseType"))))
					b.append("<TR><TD width=\"70%\" class=\"links\"><A href='../BrowseStations/BrowsePremiumStations.asp?sCategory=")
							.append(v).append("&sBrowseType=").append(q.get("sBrowseType")).append("'>").append(v).append("</A></TD></TR>\n");
				return new String[] { "text/html; charset=ISO-8859-1", b.append("</TABLE>&copy; vTuner</BODY></HTML>").toString() };
			} else if (path.endsWith("/BrowseStations/BrowsePremiumStations.asp"))
				found = Station.where(stations, s -> Station.field(q.get("sBrowseType")).apply(s).equalsIgnoreCase(q.get("sCategory")));
			else if (path.endsWith("/BrowseStations/Searchform.asp"))
				found = Station.where(stations, s -> Station.matches(s, q.get("sSearchInput")));
			else
				return null;
			int page = Integer.parseInt(q.getOrDefault("iCurrPage", "1"));
			for (Station s : found.subList(Math.min((page - 1) * PAGE, found.size()), Math.min(page * PAGE, found.size())))
				b.append("<tr><td width=\"70%\" class=links><A Href=\"../func/dynampls.asp?link=1&id=").append(stations.indexOf(s))
						.append("\">").append(s.name).append("</a></td><td>").append(s.genre).append("</td></tr>\n");
			b.append("</TABLE>\n");
			for (int p = 1; p <= (found.size() + PAGE - 1) / PAGE; p++)
				b.append("<a href=\"?iCurrPage=").append(p).append("\" class=\"paging\">").append(p).append("</a>\n");
			return new String[] { "text/html; charset=ISO-8859-1", b.append("</BODY></HTML>").toString() };
		});
	}
}
