// Stands in for the laut.fm JSON API at api.laut.fm: /letters (the first letters of the station names),
// /stations/letter/<L>, /stations/numbers, /genres ([{name}]) and /stations/genre/<name>; a station is
// {name, active (it has a stream), stream_url, description}.
package radio;

import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

public class LautFmApi {
	public static void serve(List<Station> stations) throws Exception {
		Station.serve("api.laut.fm", (path, q) -> {
			JSONArray a = new JSONArray();
			Predicate<Station> p = null;
			if (path.equals("/letters")) {
				for (String l : Station.values(Station.where(stations, s -> Character.isLetter(s.name.charAt(0))),
						s -> s.name.substring(0, 1).toUpperCase()))
					a.put(l);
			} else if (path.equals("/genres")) {
				for (String g : Station.values(stations, s -> s.genre))
					a.put(new JSONObject().put("name", g));
			} else if (path.startsWith("/stations/letter/"))
				p = s -> s.name.toUpperCase().startsWith(path.substring(17).toUpperCase());
			else if (path.equals("/stations/numbers"))
				p = s -> Character.isDigit(s.name.charAt(0));
			else if (path.startsWith("/stations/genre/"))
				p = s -> s.genre.equalsIgnoreCase(path.substring(16));
			else
				return null;
			if (p != null)
				for (Station s : Station.where(stations, p))
					a.put(new JSONObject().put("name", s.name).put("active", !s.streams.isEmpty())
							.put("stream_url", s.streams.isEmpty() ? "" : s.streams.get(0))
							.put("description", s.genre + " from " + s.country));
			return new String[] { "application/json", a.toString() };
		});
	}
}
