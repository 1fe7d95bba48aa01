// A radio station as the stand-ins for the radio directory sites (dir.xiph.org, api.laut.fm,
// www.radionomy.com, www.radioroku.com, opml.radiotime.com, vtuner.com) list it: name, genre,
// country, language and its streams (URLs of ICY stream stand-ins on loopback, each with its bitrate
// in kbit/s). Also what those stand-ins share: answering a host through host.Web from a request's
// path and decoded query, filtering a station list and escaping text for XML and HTML.
package radio;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;

import host.Web;

public class Station {
	public final String name, genre, country, language;
	public final List<String> streams = new ArrayList<>();
	public final List<Integer> kbps = new ArrayList<>();

	public Station(String name, String genre, String country, String language) {
		this.name = name;
		this.genre = genre;
		this.country = country;
		this.language = language;
	}

	public Station stream(String url, int kbitps) {
		streams.add(url);
		kbps.add(kbitps);
		return this;
	}

	/** A page answer: {content type, body}, or null for 404. */
	interface Answer {
		String[] answer(String path, Map<String, String> query) throws Exception;
	}

	static void serve(String host, Answer a) throws Exception {
		Web.serve(host, ex -> {
			String[] r = null;
			try {
				r = a.answer(ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (r == null)
				Web.reply(ex, 404, "text/plain", "not found");
			else
				Web.reply(ex, 200, r[0], r[1]);
		});
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new TreeMap<>();
		if (raw != null)
			for (String p : raw.split("&")) {
				int i = p.indexOf('=');
				if (i > 0)
					q.put(p.substring(0, i), dec(p.substring(i + 1)));
			}
		return q;
	}

	static List<Station> where(List<Station> list, Predicate<Station> p) {
		List<Station> r = new ArrayList<>();
		for (Station s : list)
			if (p.test(s))
				r.add(s);
		return r;
	}

	/** The distinct values of one field, sorted. */
	static TreeSet<String> values(List<Station> list, Function<Station, String> f) {
		TreeSet<String> r = new TreeSet<>();
		for (Station s : list)
			r.add(f.apply(s));
		return r;
	}

	/** The field a directory browses by: genre, country or language. */
	static Function<Station, String> field(String by) {
		by = by.toLowerCase();
		return by.startsWith("genre") || by.equals("format") ? s -> s.genre
				: by.startsWith("countr") || by.equals("location") ? s -> s.country : s -> s.language;
	}

	static boolean matches(Station s, String text) {
		text = text.toLowerCase();
		return s.name.toLowerCase().contains(text) || s.genre.toLowerCase().contains(text);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
