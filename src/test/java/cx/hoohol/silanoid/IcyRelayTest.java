/*
 * Checks that ProxyMediaPlayer, given an audioBroadcast item, hands Robolectric's MediaPlayer the
 * URL of its own IcySplitterServer instead of the station's, and that this loopback relay passes
 * on the station's audio with the ICY metadata blocks removed while the name and titles go to the
 * OnMetaDataListener. Each test registers MediaInfo for the relay URL with ShadowMediaPlayer
 * first, because the shadow player rejects data sources it has no info for. It then points the
 * player at an IcyStreamStandIn and reads the relay over HTTP. The static helpers use reflection
 * to reach the player's private mIcySplitter and the station's mClients list, whose size counts
 * the station's open connections.
 */
package cx.hoohol.silanoid;

import static cx.hoohol.silanoid.NotificationKeysTest.field;
import static cx.hoohol.silanoid.NotificationKeysTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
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
		// The station sends these two titles; its audio is compared later with radio.audio(n),
		// which the relay must reproduce byte for byte.
		IcyStreamStandIn radio = new IcyStreamStandIn("Loop FM", Arrays.asList("Band A - One", "Band B - Two"), 320);
		// The listener may be called on another thread than the test's, so the list must allow
		// concurrent adding and reading.
		final List<String> meta = new CopyOnWriteArrayList<String>();
		ProxyMediaPlayer mp = new ProxyMediaPlayer();
		mp.setOnMetaDataListener(new IcySplitter.OnMetaDataListener() {
			public void onMetaData(Object par, String key, String value) {
				meta.add(key + "=" + value);
			}

			public void onRendererEvent(RendererIfc renderer, String key, String value) {
			}
		});
		// The relay URL is read before setDataSource, so the splitter already exists once the
		// player is constructed.
		String local = splitterUrl(mp);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(-1, 0));
		MediaObject station = new MediaObject();
		station.setUpnpClass("object.item.audioItem.audioBroadcast");
		try {
			// The station's own URL goes in; the next assertion shows that the shadow player was
			// given the relay URL instead.
			mp.setDataSource("http://127.0.0.1:" + radio.port() + "/stream", station, false);
			assertEquals(DataSource.toDataSource(local), shadowOf(mp).getDataSource());
			// what the phone's player reads from its data source
			byte[] audio = read(local, 3 * IcyStreamStandIn.METAINT);
			// Any metadata byte left in the stream would shift the audio and fail this comparison.
			assertArrayEquals(radio.audio(audio.length), audio);
			assertTrue(meta.toString(), meta.contains("icy-name=Loop FM"));
			assertTrue(meta.toString(), meta.contains("icy-metadata=StreamTitle='Band A - One';"));
			assertTrue(meta.toString(), meta.contains("icy-metadata=StreamTitle='Band B - Two';"));
		} finally {
			mp.reset();
			radio.stop();
		}
	}

	@Test
	public void aLocalFileAfterTheStationIsRelayedWhole() throws Exception {
		IcyStreamStandIn radio = new IcyStreamStandIn("Loop FM", Arrays.asList("Band A - One"), 320);
		// The pattern 7*i+1 (1, 8, 15, ...) makes any dropped or shifted byte visible, so
		// stripping metadata from the file would fail the check.
		byte[] file = new byte[3 * IcyStreamStandIn.METAINT];
		for (int i = 0; i < file.length; i++)
			file[i] = (byte) (7 * i + 1);
		File f = File.createTempFile("next", ".mp3");
		Files.write(f.toPath(), file);
		ProxyMediaPlayer mp = new ProxyMediaPlayer();
		String local = splitterUrl(mp);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(-1, 0));
		try {
			mp.setDataSource("http://127.0.0.1:" + radio.port() + "/stream", station(), false);
			// Queues the temporary file on the splitter as what follows the station.
			splitter(mp).setNextAVTransportURI(null, f.getPath(), "");
			HttpURLConnection c = (HttpURLConnection) new URL(local).openConnection();
			c.setReadTimeout(10000);
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream got = new ByteArrayOutputStream();
				// One interval is read first so the station is already flowing through the relay
				// before it is stopped.
				got.write(in.readNBytes(IcyStreamStandIn.METAINT));
				// the station ends, and the file follows with no metadata blocks taken out of it
				radio.stop();
				// transferTo reads until the relay closes the response, so the test needs the
				// relay to end the stream after the file.
				in.transferTo(got);
				byte[] all = got.toByteArray();
				// Only the tail is compared, because the amount of station audio before the file
				// varies.
				assertArrayEquals(file, Arrays.copyOfRange(all, all.length - file.length, all.length));
			}
		} finally {
			mp.reset();
			radio.stop();
			f.delete();
		}
	}

	@Test
	public void theStationIsHungUpOnWhenTheListenerGoesAndWhenThePlayerIsReleased() throws Exception {
		IcyStreamStandIn radio = new IcyStreamStandIn("Loop FM", Arrays.asList("Band A - One"), 320);
		ProxyMediaPlayer mp = new ProxyMediaPlayer();
		ProxyMediaPlayer mp2 = new ProxyMediaPlayer();
		String local = splitterUrl(mp);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(-1, 0));
		try {
			mp.setDataSource("http://127.0.0.1:" + radio.port() + "/stream", station(), false);
			// read disconnects once it is done, and the relay must then drop its station
			// connection, so the station's client list empties.
			read(local, IcyStreamStandIn.METAINT);
			waitFor("hung up after the listener", () -> listeners(radio) == 0);
			// A second listener keeps reading while the player is released, to show that release
			// hangs up on the station as well.
			HttpURLConnection c = (HttpURLConnection) new URL(local).openConnection();
			try (InputStream in = c.getInputStream()) {
				in.readNBytes(IcyStreamStandIn.METAINT);
				mp.release();
				waitFor("hung up after release", () -> listeners(radio) == 0);
			}
			// a paused broadcast that the phone's player cannot reach again is not played
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(splitterUrl(mp2)), new ShadowMediaPlayer.MediaInfo(-1, 0));
			mp2.setDataSource("http://127.0.0.1:" + radio.port() + "/stream", station(), false);
			mp2.pause();
			// The same relay URL that was accepted before now throws, so unpause must fail with an
			// IllegalStateException caused by the IOException.
			ShadowMediaPlayer.addException(DataSource.toDataSource(splitterUrl(mp2)), new IOException("unreachable"));
			assertTrue(assertThrows(IllegalStateException.class, mp2::unpause).getCause() instanceof IOException);
		} finally {
			mp2.release();
			radio.stop();
		}
	}

	static MediaObject station() {
		MediaObject station = new MediaObject();
		station.setUpnpClass("object.item.audioItem.audioBroadcast");
		return station;
	}

	/**
	 * Reads the private mClients list of the station through NotificationKeysTest.field.
	 */
	static int listeners(IcyStreamStandIn radio) {
		return field(radio, IcyStreamStandIn.class, "mClients", List.class).size();
	}

	static IcySplitterServer splitter(ProxyMediaPlayer mp) throws Exception {
		Field f = ProxyMediaPlayer.class.getDeclaredField("mIcySplitter");
		f.setAccessible(true);
		return (IcySplitterServer) f.get(mp);
	}

	static String splitterUrl(ProxyMediaPlayer mp) throws Exception {
		return splitter(mp).getUrl();
	}

	/**
	 * readNBytes returns fewer than n bytes if the stream ends first; the disconnect in finally is
	 * what lets the relay see the listener leave.
	 */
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
