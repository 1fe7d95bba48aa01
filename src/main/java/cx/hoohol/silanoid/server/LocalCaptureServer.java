/*
 * Records audio from the remote-submix source as HE-AAC in an MPEG-4 container. The recording goes
 * into an OS pipe, and the caller reads it from the stream that init returns. create builds the
 * matching "Local Capture" broadcast item, with resource "/capture#" and an audio/mp4 protocol
 * info, attached to the given LocalMediaServer. init must run before any reading. reset stops the
 * recording, and finalize also releases the recorder.
 */
package cx.hoohol.silanoid.server;

import android.annotation.TargetApi;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.util.Log;

import java.io.FileInputStream;

import org.cybergarage.http.HTTPRequest;

public class LocalCaptureServer extends android.media.MediaRecorder
		implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
	private static final String TAG = "LocalCaptureServer";
	HTTPRequest mRequest = null;
	ParcelFileDescriptor[] mPfd = null;
	
	public LocalCaptureServer(HTTPRequest req) {
		mRequest = req;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public FileInputStream init() {
		try {
			// createPipe returns the read end at index 0 and the write end at index 1. The
			// recorder writes into index 1, and the returned stream reads from index 0.
			mPfd = ParcelFileDescriptor.createPipe();
			setAudioSource(MediaRecorder.AudioSource.REMOTE_SUBMIX);
			setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
			setOutputFile(mPfd[1].getFileDescriptor());
			// MediaRecorder requires source, format, encoder and output to be set before prepare
			// and start. If any step fails, init returns null and no stream is handed out.
			prepare();
			start();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return new FileInputStream(mPfd[0].getFileDescriptor());
	}
	
	public static MediaObject create(LocalMediaServer parentServer) {
		MediaObject mo = new MediaObject();
		mo.setDevice(parentServer);
		mo.setTitle("Local Capture");
		mo.setUpnpClass("object.item.audioItem.audioBroadcast");
		mo.setId("CAPTURE");
		mo.setRes("/capture#");
		mo.setMetaData("res@protocolInfo", "http-get:*:audio/mp4:*");
		return mo;
	}
	
	@Override
	public void reset() {
		try {
			// stop throws if recording never started or was already stopped; that exception is
			// swallowed, so reset never fails because of it.
			stop();
		} catch (Exception e) {}
	}
	@Override
	public void finalize() {
		// Stops recording before releasing the native recorder when the object is
		// garbage-collected.
		reset();
		release();
		super.finalize();
	}
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// Recorder info and error events are only logged; neither changes the recorder's state.
		Log.v(TAG, "Info: " + what + " - " + extra);
	}
	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		Log.v(TAG, "Error: " + what + " - " + extra);
	}
}
