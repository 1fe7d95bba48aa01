// Stands in for the Last.fm web service at ws.audioscrobbler.com/2.0/: method=track.search (track=,
// artist=) and method=artist.search (artist=) answer, as <lfm> XML, the tracks and artists of the
// given catalogue ("Artist - Title" each) that match, with one image link per size.
package radio;

import java.util.List;

public class LastFmWs {
	static final String[] SIZES = { "small", "medium", "large", "extralarge" };

	public static void serve(List<String> catalogue) throws Exception {
		Station.serve("ws.audioscrobbler.com", (path, q) -> {
			boolean tracks = "track.search".equals(q.get("method"));
			if (!path.equals("/2.0/") || !tracks && !"artist.search".equals(q.get("method")))
				return null;
			String tag = tracks ? "track" : "artist";
			StringBuilder b = new StringBuilder();
			for (String t : catalogue) {
				String[] at = t.split(" - ", 2);
				if (!at[0].equalsIgnoreCase(q.get("artist")) || tracks && !at[1].toLowerCase().contains(q.get("track").toLowerCase()))
					continue;
				String name = tracks ? at[1] : at[0];
				b.append('<').append(tag).append("><name>").append(Station.esc(name)).append("</name>");
				if (tracks)
					b.append("<artist>").append(Station.esc(at[0])).append("</artist>");
				for (String size : SIZES)
					b.append("<image size=\"").append(size).append("\">http://ws.audioscrobbler.com/serve/").append(size)
							.append('/').append(Station.enc(tracks ? t : at[0])).append(".png</image>");
				b.append("</").append(tag).append('>');
				if (!tracks)
					break;
			}
			return new String[] { "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><lfm status=\"ok\"><results><"
					+ tag + "matches>" + b + "</" + tag + "matches></results></lfm>" };
		});
	}
}
