// Stands in for the now-playing pages of two stations: www.swissgroove.ch/php/getCurrentlyPlaying.php
// and www.lounge-radio.com/code/pushed_files/now.html. Each shows the title its station plays now
// (asked of the given source, e.g. the station's ICY stream stand-in) with the cover image for it,
// or the "not available" image when nothing plays.
package radio;

import java.util.function.Supplier;

public class StationPages {
	public static void serve(Supplier<String> swissGroove, Supplier<String> loungeRadio) throws Exception {
		Station.serve("www.swissgroove.ch", (path, q) -> {
			if (!path.equals("/php/getCurrentlyPlaying.php"))
				return null;
			String t = swissGroove.get();
			return new String[] { "text/html", "<div class=\"nowplaying\"><img src=\""
					+ (t == null ? "img/na.GIF" : "php/cover.php?t=" + Station.enc(t) + "&h=100&w=100")
					+ "\" alt=\"cover\"/><span>" + Station.esc(t == null ? "" : t) + "</span></div>" };
		});
		Station.serve("www.lounge-radio.com", (path, q) -> {
			if (!path.equals("/code/pushed_files/now.html"))
				return null;
			String t = loungeRadio.get();
			return new String[] { "text/html", "<div id=\"now\"><div class=\"covercontainer\"><img src=\""
					+ (t == null ? "img/na.png" : "covers/" + t + ".jpg") + "\"></div><p>"
					+ Station.esc(t == null ? "" : t) + "</p></div>" };
		});
	}
}
