package cx.hoohol.silanoid;

import android.media.MediaPlayer;

import cx.hoohol.silanoid.server.IcySplitterServer;
import cx.hoohol.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Wrapper for MediaPlayer plus a couple of enhancements.
 * OnMetaDataListeners are connected to a internal IcySplitter server to
 * fetch track information from the server and split it into meta data
 * frames and audio streams.
 * By passing cache to setDataSource() a media file can be downloaded and fed
 * into this MediaPlayer.
 */
public class ProxyMediaPlayer extends MediaPlayer {
    private static final String TAG = "ProxyMediaPlayer";
    // True when connected to the internal IcySplitter server
    private boolean mSplitting = false;
    private String mSource = null;
    private File mCachedSource = null;
    private IcySplitterServer mIcySplitter = null;
    /**
     * Buffered percentage, reported as 100 for local files and reset to 0 by reset().
     */
    private int mBuffered = 0;

    public ProxyMediaPlayer() {
        super();
        mIcySplitter = new IcySplitterServer(this);
    }

    /**
     * Picks one of three sources in order: the IcySplitter proxy for broadcasts, a locally cached
     * copy, or the plain source URL. Caching is only kept when obj has a positive size and
     * duration, is downloadable, has empty "res@protection" and is not LOCKED.
     */
    public void setDataSource(String source, MediaObject obj, boolean cache)
            throws IllegalStateException, IOException,
            IllegalArgumentException, SecurityException {
        mSource = source;
        mSplitting = false;
        Log.v(TAG, "setDataSource " + this);
        if (mSource.startsWith("file://")) {
            // Strip file scheme, local files need no caching
            mSource = mSource.substring(7);
            cache = false;
            mBuffered = 100;
        }
        // Use properties to detect caching if not told explicitly
        if (obj == null
                || obj.getSize() <= 0
                || obj.getDur() <= 0
                || !obj.isDownloadable()
                || !obj.getMetaData("res@protection").equals("")
                || obj.isFlagged(MediaObject.LOCKED)) {
            cache = false;
        }
        // Use IcySplitterServer for broadcasts if configured
        if (obj != null
                && obj.getUpnpClass().equals("object.item.audioItem.audioBroadcast")
                && SilService.sIcySplitting) {
            // Override user request
            cache = false;
            // Try to establish icy split connection
            if (startSplitting()) {
                // Set only after the splitter connection succeeded, because unpause() relies on it
                // to reconnect. The return skips super.setDataSource(), since startSplitting()
                // already passed the proxy URL.
                mSplitting = true;
                return;
            }
            // Fallback to directly connecting to the broadcast source
        }
        if (cache) {
            // Try to cache content to a local file and feed it to MediaPlayer
            try {
                // source is != null here
                mCachedSource = Download.cacheMedia(mSource, SilService.mediaCacheDir);
                Log.v(TAG, "setDataSource: " + mCachedSource.getPath());
                super.setDataSource(mCachedSource.getPath());
            } catch (IOException ioe) {
                Log.e(TAG, ioe.getMessage(), ioe);
                // Leave file there
                mCachedSource = null;
                // Failed to download media, fall back to streaming
                super.setDataSource(mSource);
            }
        } else {
            // Streaming enabled or downloadable attribute is unset
            mCachedSource = null;
            Log.v(TAG, "setDataSource: " + mSource);
            super.setDataSource(mSource);
        }
        // Transitioning to prepare: state
    }

    public int getBuffered() {
        return mBuffered;
    }

    /**
     * Store buffered percent information for later retrieval.
     *
     * @param percent Percent of buffered stream.
     */
    public void setBuffered(int percent) {
        mBuffered = percent;
    }

    public void setDataSource(String source)
            throws IllegalStateException, IOException,
            IllegalArgumentException, SecurityException {
        // Don't call this version!
        setDataSource(source, null, false);
    }

    /**
     * Deletes any cached download and closes the splitter before the player returns to Idle.
     */
    public void reset() {
        Log.v(TAG, "reset " + this);
        if (mCachedSource != null)
            mCachedSource.delete();
        mCachedSource = null;
        mIcySplitter.reset();
        mSource = null;
        mBuffered = 0;
        super.reset();
        // State is Idle
    }

    public void prepareAsync() {
        Log.v(TAG, "prepareAsync " + this);
        super.prepareAsync();
        // Transitioning to Prepared: state
    }

    public void pause() {
        Log.v(TAG, "pause " + this);
        // A split broadcast cannot be paused, so the connection is closed and the player goes back
        // to Idle. unpause() must then set the source again and prepare.
        if (mIcySplitter.isOpened()) {
            Log.v(TAG, "paused splitter");
            // IcySplitterServer: close connection
            mIcySplitter.stop();
            super.reset();
            // Reaches idle state
        } else {
            // Normal case: unsplitted station or local file
            super.pause();
            // Transitioning to Pause: state
        }
    }

    public void seekTo(int msec) {
        Log.v(TAG, "seekTo " + msec);
        // Seeking is ignored while the splitter is open.
        if (!mIcySplitter.isOpened()) {
            // Normal case
            super.seekTo(msec);
        }
    }

    public void setVolume(float leftVolume, float rightVolume) {
        Log.v(TAG, "setVolume(" + leftVolume + "," + rightVolume + ")");
        super.setVolume(leftVolume, rightVolume);
    }

    /**
     * Connect to local IcySplitter server.
     *
     * @return Success or failure
     * @throws IllegalArgumentException If mSource must contain a valid source url.
     * @throws IllegalStateException If state is not Idle
     * @throws IOException If for some reason the splitter server is not reachable
     */
    boolean startSplitting() throws IllegalArgumentException, IllegalStateException, IOException {
        // Leaves the player untouched and returns false if the splitter cannot open mSource.
        boolean ok = false;
        // IcySplitterServer: open connection
        if (mIcySplitter.open(mSource)) {
            // Connect player to local splitter
            String proxySource = mIcySplitter.getUrl();
            Log.v(TAG, "setDataSource: " + proxySource);
            super.setDataSource(proxySource);
            // Transitioning to prepare: state
            ok = true;
        }
        return ok;
    }

    /** User wants to continue from pause or stop. */
    public void unpause() {
        Log.v(TAG, "unpause " + this);
        // The Idle player left by pause() gets the proxy source again. If reconnecting fails, the
        // player stays Idle and the failure is thrown instead of preparing.
        if (mSplitting) {
            Log.v(TAG, "unpaused splitter");
            // IcySplitterServer: reconnect connection
            try {
                startSplitting();
            } catch (Exception e) {
                // Connection to icy splitter could not be reestablished
                throw new IllegalStateException(e);
            }
            // Continue playback
            prepareAsync();
        } else {
            super.start();
        }
    }

    /** User requested stop from UI. */
    public void stop() {
        Log.v(TAG, "stop " + this);
        super.stop();
        // Transitioning to stop: state
    }

    /**
     * Deletes the cached download and closes the splitter.
     */
    public void release() {
        if (mCachedSource != null) {
            mCachedSource.delete();
        }
        mCachedSource = null;
        mIcySplitter.reset();
        super.release();
        // State is End
    }

    /** User requested continuation from pause or prepared state. */
    public void start() {
        Log.v(TAG, "start " + this);
        super.start();
        // Transitioning to start: state
    }

    public void setOnMetaDataListener(IcySplitter.OnMetaDataListener l) {
        mIcySplitter.setOnMetaDataListener(l);
    }
}
