package cx.hoohol.silanoid.server;

import android.media.MediaPlayer;
import android.os.SystemClock;

import cx.hoohol.silanoid.IcySplitter;
import cx.hoohol.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.cybergarage.http.HTTPServer;

/**
 * Serves the ICY stream through a local HTTP server on 127.0.0.1,
 * so the media player can play it from there.
 */
public class IcySplitterServer extends IcySplitter {
	private static final String TAG = "IcySplitterServer";

	/** Url of our local server */
	String mServerUrl = null;

	/** HTTP server instance */
	HTTPServer mHttpServer = null;


	public IcySplitterServer(MediaPlayer mp) {
		super(mp);
		init(0);
	}

	IcySplitterServer(MediaPlayer mp, int port) {
		super(mp);
		init(port);
	}

	void init(int port) {
		mURI = null;

		mHttpServer = new HTTPServer();
		byte[] localAddrName = new byte[4];
		localAddrName[0] = 127;
		localAddrName[1] = 0;
		localAddrName[2] = 0;
		localAddrName[3] = 1;
		InetAddress localAddr = null;
		try {
			localAddr = InetAddress.getByAddress(localAddrName);
		} catch (UnknownHostException e) {
		}
		// Port 0 lets the system pick a free port on the loopback address, so the server cannot be
		// reached from other hosts.
		mHttpServer.open(localAddr, 0);
		int bindPort = mHttpServer.getBindPort();
		mHttpServer.addRequestListener(this);
		// The url is built from the port actually bound. For example, port 40123 gives a url
		// ending in :40123/radio_stream.
		mServerUrl = String.format("http://127.0.0.1:%d/radio_stream", bindPort);
		Log.v(TAG, "initialized with " + mServerUrl);
	}

    /**
     * Open an url for playing
     * @param url Url of the mp3 stream
     * @return Always true
     */
    public boolean open(String url) {
		mURI = url;
		// mURI is set before the server starts, so requests see the stream to relay.
		mHttpServer.start();
		SystemClock.sleep(500); // give the local server time to start
		return true;
	}

    public void close() {
        // Closing only clears the url; the HTTP server keeps running until stop().
        if (isOpened()) {
        	mURI = null;
        }
	}

	public String getUrl() {
		return mServerUrl;
	}

	public boolean isOpened() {
		return mURI != null;
	}

	public void reset() {
		stop();
	};

	public boolean stop() {
		close();
		// Stopping closes first, so isOpened() is false once the server is down.
		mHttpServer.stop();
		return true;
	}

}
