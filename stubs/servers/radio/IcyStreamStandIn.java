// Stands in for an internet radio station's ICY stream server (SHOUTcast/Icecast style) on 127.0.0.1 at an
// explicit port. Every GET (any path) is answered with icy-* headers (icy-name, icy-br and, when the
// client sends "Icy-MetaData: 1", icy-metaint) and an endless audio stream made at run time: silent
// MPEG-1 Layer III frames at the station's bitrate, paced in real time. With metadata asked for, every
// METAINT audio bytes are followed by a metadata block whose StreamTitle is the next of the station's
// titles in turn. With tls the same is served over https, with the key in the build's test keystore
// (the JVM's javax.net.ssl.trustStore, certificate for "localhost").
package radio;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class IcyStreamStandIn {
	public static final int METAINT = 8192;
	// MPEG-1 Layer III bitrates (kbit/s) by header index
	private static final int[] BITRATES = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };

	private final String mStation;
	private final List<String> mTitles;
	private final int mKbps;
	private final byte[] mFrame;
	private final ServerSocket mServer;
	private final List<Socket> mClients = new CopyOnWriteArrayList<Socket>();

	public IcyStreamStandIn(String station, List<String> titles, int kbps) throws IOException {
		this(station, titles, kbps, false);
	}

	public IcyStreamStandIn(String station, List<String> titles, int kbps, boolean tls) throws IOException {
		mStation = station;
		mTitles = titles;
		mKbps = kbps;
		int index = 0;
		while (index < BITRATES.length - 1 && BITRATES[index] < kbps)
			index++;
		// 44.1 kHz, no padding, mono; the rest of the frame is silence
		mFrame = new byte[144000 * BITRATES[index] / 44100];
		mFrame[0] = (byte) 0xFF;
		mFrame[1] = (byte) 0xFB;
		mFrame[2] = (byte) (index << 4);
		mFrame[3] = (byte) 0xC0;
		InetAddress lo = InetAddress.getLoopbackAddress();
		mServer = tls ? tlsContext().getServerSocketFactory().createServerSocket(0, 50, lo) : new ServerSocket(0, 50, lo);
		Thread t = new Thread(new Runnable() {
			public void run() {
				accept();
			}
		}, "IcyStreamStandIn " + station);
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return mServer.getLocalPort();
	}

	public void stop() {
		try {
			mServer.close();
			for (Socket s : mClients)
				s.close();
		} catch (IOException e) {
		}
	}

	/** The first n bytes of the audio the station sends (its stream without metadata blocks). */
	public byte[] audio(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = mFrame[i % mFrame.length];
		return b;
	}

	private static SSLContext tlsContext() throws IOException {
		try {
			char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
			KeyStore ks = KeyStore.getInstance("JKS");
			try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
				ks.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (Exception e) {
			throw new IOException("no test keystore: " + e, e);
		}
	}

	private void accept() {
		while (!mServer.isClosed()) {
			try {
				final Socket s = mServer.accept();
				mClients.add(s);
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(s);
					}
				}, "IcyStreamStandIn client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
			}
		}
	}

	private void serve(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String request = in.readLine();
			boolean meta = false;
			for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine())
				meta |= line.toLowerCase().replace(" ", "").equals("icy-metadata:1");
			OutputStream out = new BufferedOutputStream(s.getOutputStream(), 16384);
			String head = "HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + mStation
					+ "\r\nicy-br: " + mKbps + "\r\n" + (meta ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n";
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			if (request == null || request.startsWith("HEAD"))
				return;
			int perTick = mKbps * 125 / 10; // bytes per 100 ms
			long sent = 0;
			while (true) {
				for (int n = 0; n < perTick; n++, sent++) {
					if (meta && sent > 0 && sent % METAINT == 0)
						out.write(metadata((int) (sent / METAINT) - 1));
					out.write(mFrame[(int) (sent % mFrame.length)]);
				}
				out.flush();
				Thread.sleep(100);
			}
		} catch (Exception e) {
		} finally {
			mClients.remove(s);
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** The n-th metadata block: its length in 16-byte units, then StreamTitle='…'; padded with zeros. */
	private byte[] metadata(int n) {
		String title = mTitles.isEmpty() ? "" : mTitles.get(n % mTitles.size());
		byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
		int blocks = (text.length + 15) / 16;
		byte[] b = new byte[1 + blocks * 16];
		b[0] = (byte) blocks;
		System.arraycopy(text, 0, b, 1, text.length);
		return b;
	}
}
