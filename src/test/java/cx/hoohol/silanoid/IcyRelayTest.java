package cx.hoohol.silanoid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import cx.hoohol.silanoid.renderer.RendererIfc;
import cx.hoohol.silanoid.server.IcySplitterServer;
import radio.IcyStreamStandIn;

/** J50: the local player's IcySplitterServer relays an ICY station on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class IcyRelayTest {
	@Test
	public void localPlayerGetsStationWithoutMetadataBlocksAndTitlesGoToListener() throws Exception {
		IcyStreamStandIn radio = new IcyStreamStandIn("Loop FM", Arrays.asList("Band A - One", "Band B - Two"), 320);
		final List<String> meta = new CopyOnWriteArrayList<String>();
		ProxyMediaPlayer mp = new ProxyMediaPlayer();
		mp.setOnMetaDataListener(new IcySplitter.OnMetaDataListener() {
			public void onMetaData(Object par, String key, String value) {
				meta.add(key + "=" + value);
			}

			public void onRendererEvent(RendererIfc renderer, String key, String value) {
			}
		});
		String local = splitterUrl(mp);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(-1, 0));
		MediaObject station = new MediaObject();
		station.setUpnpClass("object.item.audioItem.audioBroadcast");
		try {
			mp.setDataSource("http://127.0.0.1:" + radio.port() + "/stream", station, false);
			assertEquals(DataSource.toDataSource(local), shadowOf(mp).getDataSource());
			// what the phone's player reads from its data source
			byte[] audio = read(local, 3 * IcyStreamStandIn.METAINT);
			assertArrayEquals(radio.audio(audio.length), audio);
			assertTrue(meta.toString(), meta.contains("icy-name=Loop FM"));
			assertTrue(meta.toString(), meta.contains("icy-metadata=StreamTitle='Band A - One';"));
			assertTrue(meta.toString(), meta.contains("icy-metadata=StreamTitle='Band B - Two';"));
		} finally {
			mp.reset();
			radio.stop();
		}
	}

	static String splitterUrl(ProxyMediaPlayer mp) throws Exception {
		Field f = ProxyMediaPlayer.class.getDeclaredField("mIcySplitter");
		f.setAccessible(true);
		return ((IcySplitterServer) f.get(mp)).getUrl();
	}

	static byte[] read(String url, int n) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setReadTimeout(10000);
		try (InputStream in = c.getInputStream()) {
			return in.readNBytes(n);
		} finally {
			c.disconnect();
		}
	}
}
