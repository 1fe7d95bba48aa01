/*
 * Drives playback of a playlist on one renderer at a time, and joins commands from the GUI with
 * events reported by the renderer. Under tight control the player works out the next and previous
 * indices itself from the loop mode and gives data sources to the renderer. Otherwise it forwards
 * named commands such as nextCmd to the renderer. Renderer events are passed to a new thread and
 * handled under the renderer's lock, where they update the transport state, position, duration,
 * URIs and metadata. FORCED_STOP in mTransportState marks a stop this player asked for, so the
 * STOPPED event that follows does not auto-advance. A DisplayUpdater thread ticks once a second to
 * estimate and poll the position, and a phone-state listener pauses and resumes around calls;
 * release() stops both.
 */
package cx.hoohol.silanoid;

import android.app.Service;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import cx.hoohol.silanoid.gui.PlayerGui;
import cx.hoohol.silanoid.renderer.AndroidRenderer;
import cx.hoohol.silanoid.renderer.RendererIfc;
import cx.hoohol.silanoid.server.ServerIfc;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Apply;
import cx.hoohol.util.Log;
import cx.hoohol.util.Util;

import java.util.Random;

/**
 * Listens to IcySplitter stream metadata through onMetaData, in addition to serving as the
 * PlayerIfc for the GUI, renderer and service.
 */
public class Player implements PlayerIfc, IcySplitter.OnMetaDataListener
{
    private static final String TAG = "Player";
    /**
     * Exists only while an activity is attached: setUpGui creates it, and tearDownGui and release
     * set it back to null.
     */
    private PlayerGui mGui;
    /**
     * When true, DisplayUpdater polls the renderer less often: every 5 s in supervised mode,
     * otherwise every 20 s, instead of on each tick.
     */
    public boolean mPausedActivity = false;

    // States
    public static final String ERROR_OCCURRED = "ERROR_OCCURRED";

    // UPnP defs
    public static final String AV_URI = "AVTransportURI";
    public static final String TRANSPORT_STATE = "TransportState";
    public static final String RECORDING = "RECORDING";
    public static final String TRANSPORT_STATUS = "TransportStatus";
    public static final String RELATIVE_TIME_POSITION = "RelativeTimePosition";
    public static final String NUMBER_OF_TRACKS = "NumberOfTracks";
    public static final String UNDEFINED = "UNDEFINED";
    public static final String STOPPED = "STOPPED";
    public static final String NO_MEDIA_PRESENT = "NO_MEDIA_PRESENT";

    public static final String PLAYING = "PLAYING";
    public static final String PAUSED_PLAYBACK = "PAUSED_PLAYBACK";
    public static final String TRANSITIONING = "TRANSITIONING";
    public static final String OK = "OK";

    public static final String PAUSED_RECORDING = "PAUSED_RECORDING";
    public static final String FORCED_STOP = "FORCED_STOP";

    public static final String AV_META_DATA = "AVTransportURIMetaData";
    public static final String NEXT_AV_URI = "NextAVTransportURI";
    public static final String NEXT_AV_META_DATA = "NextAVTransportURIMetaData";
    public static final String META_DATA = "<DIDL-Lite></DIDL-Lite>";

    public static final String CURRENT_TRACK_META_DATA = "CurrentTrackMetaData";
    public static final String CURRENT_TRACK_URI = "CurrentTrackURI";
    public static final String CURRENT_TRACK_DURATION = "CurrentTrackDuration";
    public static final String CURRENT_META_DATA = "CurrentMetaData";
    public static final String TRACK = "Track";
    public static final String CURRENT_TRACK = "CurrentTrack";
    public static final String LAST_CHANGE = "LastChange";
    public static final String CURRENT_MEDIA_DURATION = "CurrentMediaDuration";
    public static final String TRACK_URI = "TrackURI";

    // Timers
    public static final long SLIDE_INTERVAL_MAX = 60;
    /**
     * In setNext, WAIT_FOR_PLAYING / WAITING_INTERVAL gives 20 checks, 500 ms apart, for the
     * renderer to reach PLAYING before the next source is handed over.
     */
    private static final int WAIT_FOR_PLAYING = 10000;
    private static final int WAITING_INTERVAL = 500;
    /**
     * Minimum milliseconds between two position queries that DisplayUpdater sends to the renderer.
     */
    private static final int UPDATER_INTERVAL = 5000;

    // Data
    private SharedPreferences mPrefs;
    /**
     * Last AV transport URI the renderer reported. It is cleared when a play starts, when the
     * renderer changes and when the state becomes STOPPED, so the next non-empty AV_URI event
     * counts as new and calls prepareNext.
     */
    private String mAVTransportURI = "";
    private String mNextAVTransportURI = "";
    private Playlist mPlaylist;
    /**
     * Playlist id of the entry to resume from; play() and show() start at its index and then clear
     * it.
     */
    private String mBookmarkId = null;
    /**
     * Index of the current entry in the playlist, or -1 when there is none.
     */
    private int mCurrent = -1;
    private MediaObject mCurrentItem = null;
    /**
     * Estimated position in ms; mCurrentPositionUpdate is the wall-clock time it was last set,
     * which DisplayUpdater uses to detect the end of a track.
     */
    private long mCurrentPosition = 0;
    private long mCurrentPositionUpdate = 0;

    /**
     * Set by playDummy, so that stop() feeds a STOPPED event back in place of sending stopCmd to
     * the renderer.
     */
    private boolean mDummyPlayer = false;
    /**
     * Item that the GUI and notifications display. It is built from the current item and enriched
     * with stream and ICY metadata, while mCurrentItem stays the playlist's entry.
     */
    private MediaObject mGuiItem = null;
    private Thread mSlideshow = null;
    private long mDuration = 0;
    /**
     * Queued next index; -1 with a non-null mNextItem means the next item came from renderer
     * metadata (NEXT_AV_META_DATA) and not from the playlist.
     */
    private int mNext = -1;
    private MediaObject mNextItem = null;
    private int mPlayMode = NORMAL;
    /**
     * True once play_ has started a track, meaning this player sequences the tracks; setRenderer
     * resets it to false until play_ is called again.
     */
    private Boolean mTightControl = false;
    /**
     * Highest track number reported; a TRACK event calls prepareNext only when it is above 1 and
     * above this value.
     */
    private int mTrack = 0;
    private PlayerPhoneStateListener mPhoneListener;
    private Boolean mVisibleInfo = true;
    private Boolean mFullScreen = false;
    private Random mRandom;
    /**
     * Deadline in wall-clock ms until which isPolling() holds; 0 ends the window at once.
     */
    private long mPollingMillis = 0;
    private RendererIfc mRenderer;
    /**
     * The "refresh" preference is read once here; later changes take effect only in a new Player.
     */
    private boolean mRefresh;
    private SilService mService;
    /**
     * Step for GUI seeks, 60000 ms, one minute each way.
     */
    private long mSeekInc = 60000;
    private DisplayUpdater mUpdater;

    // Loop modes
    private static final int NORMAL = 0;
    private static final int REPEAT = 1;
    private static final int REPEAT1= 2;
    private static final int NORMAL1= 3;
    public static final int SHUFFLE = 4;

    /**
     * Registers the call-state listener and starts the updater thread; release() undoes both.
     */
    Player(SilService service)
    {
        mService = service;

        // Queue.
        mDummyPlayer = false;
        mPlaylist = new Playlist(mService, this);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(service);
        mRandom = new Random();
        mRefresh = mPrefs.getBoolean("refresh", true);
        mRenderer = null;
        mPhoneListener = new PlayerPhoneStateListener();
        TelephonyManager telephonyManager = (TelephonyManager) mService.getSystemService(Service.TELEPHONY_SERVICE);
        telephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Restores the loop mode that setPlayMode saved.
        mPlayMode = mPrefs.getInt("repeat_state", NORMAL);

        mUpdater = new DisplayUpdater();
        mUpdater.start();
     }

    protected void setUpGui()
    {
        if (mService.getActivity() != null) {
            if (mGui == null) {
                mGui = new PlayerGui(mService.getActivity(), this);
            }
            // Saves the position before the GUI is set up and reapplies it afterwards, so the new
            // GUI shows it; for images, the slideshow interval is shown instead.
            long position = mCurrentPosition;
            mGui.setUpGui();
            setCurrentPosition(position);
            mPlaylist.setUpGui();
        }
    }

    public void tearDownGui()
    {
        mGui = null;
        mPlaylist.tearDownGui();
    }

    public void onLayoutChange()
    {
        Apply.apply(mGui,"onLayoutChange");
    }

    /**
     * Must be called on shutdown: it interrupts the updater thread and stops listening for
     * call-state changes.
     */
    public void release()
    {
        if (mUpdater != null) {
            mUpdater.interrupt();
            mUpdater = null;
        }
        TelephonyManager telephonyManager = (TelephonyManager) mService.getSystemService(
                Service.TELEPHONY_SERVICE);
        telephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
        mGui = null;
    }

    /**
     * Runs the named command on the renderer in the background, so the caller does not wait for
     * the renderer's reply.
     */
    public void execute(final String command)
    {
        Apply.background(mRenderer, command);
    }

    public void doRating()
    {
        Apply.apply(mGui, "doRating");
    }

    public Playlist getPlaylist()
    {
        return mPlaylist;
    }

    public int getRemoteVolume()
    {
        // -1 tells the caller that no renderer is attached.
        return (mRenderer == null)? -1 : mRenderer.getRemoteVolume();
    }

    public void setRemoteVolume(final int vol)
    {
        Apply.background(mRenderer, "setRemoteVolume", vol);
    }

    public void setRemotePanning(final int pan)
    {
        Apply.background(mRenderer, "setPanning", pan);
    }

    public void setImmediateVolume(final int vol)
    {
        Apply.background(mRenderer, "setImmediateVolume", vol);
    }

    public void setTightControl(boolean control)
    {
        if (mTightControl != control) {
            Log.v(TAG, "mTightControl = " + control);
            mTightControl = control;
        }
    }

    public void setVolume(final int percent)
    {
        Apply.background(mRenderer, "setVolume", percent);
    }

    /**
     * Saves the current position as a UPnP time on the playlist entry of the current item. When
     * the duration is unknown (0 or less, as for a stream), 0 is saved instead.
     */
    public void createBookmark()
    {
        if (mCurrentItem != null) {
            MediaObject entry = this.getPlaylist().get(mCurrentItem.getId());
            if (entry != null) {
                entry.setLastPlaybackPosition(
                        UpnpUtil.ms2upnp(mDuration > 0 ? mCurrentPosition : 0));
            }
        }
    }

    public int   getCurrentTrack()
    {
        return mCurrent;
    }

    public int getNumberOfTracks()
    {
        return this.getPlaylist().size();
    }

    public long getCurrentPosition()
    {
        return mCurrentPosition;
    }

    public boolean getFullScreen()
    {
        return mFullScreen;
    }

    public boolean getCacheMedia()
    {
        return mPrefs.getBoolean("media_cache", false);
    }

    public void setCacheMedia(boolean val)
    {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("media_cache", val);
        editor.commit();
    }

    public boolean getGapless()
    {
        return mPrefs.getBoolean("gapless", true);
    }

    public void setGapless(boolean val)
    {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("gapless", val);
        editor.commit();
    }

    public void setFullScreen(boolean fs)
    {
        mFullScreen = fs;
        Apply.apply(mGui, "setFullScreen", fs);
    }

    public void xSetFullScreen(boolean fs)
    {
        Apply.apply(mRenderer, "setFullScreen", fs);
    }

    public void setMimeTypeMatch(boolean val)
    {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("mimematch", val);
        editor.commit();
    }

    public void setStartUpShuffle(boolean val)
    {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("startupshuffle", val);
        editor.commit();
    }

    public boolean getVisibleInfo()
    {
        return mVisibleInfo;
    }

    public void setVisibleInfo(boolean visible)
    {
        mVisibleInfo = visible;
        Apply.apply(mGui, "setVisibleInfo", visible);
    }

    public MediaObject getCurrentItem()
    {
        return mCurrentItem;
    }

    public MediaObject getGuiItem()
    {
        return mGuiItem;
    }

    public int getPlayMode()
    {
        return mPlayMode;
    }

    /**
     * Maps a mode to its persisted name; unknown values give "NORMAL". getPlayMode(String) is the
     * inverse and maps any unknown name to NORMAL, so the round trip is stable.
     */
    public static String getPlayMode(int playMode)
    {
        String mode;
        switch (playMode) {
        case NORMAL:
            mode = "NORMAL";
            break;
        case NORMAL1:
            mode = "NORMAL_ONE";
            break;
        case REPEAT1:
            mode = "REPEAT_ONE";
            break;
        case REPEAT:
            mode = "REPEAT";
            break;
        case SHUFFLE:
            mode = "SHUFFLE";
            break;
        default:
            mode = "NORMAL";
        }
        return mode;
    }

    public static int getPlayMode(String playMode)
    {
        // playMode must not be null, since equals is called on it.
        return playMode.equals("NORMAL_ONE")?      NORMAL1 :
               playMode.equals("REPEAT_ONE")?      REPEAT1 :
               playMode.equals("REPEAT")?          REPEAT :
               playMode.equals("SHUFFLE")?         SHUFFLE :
                                                   NORMAL ;
    }

    public long getCurrentDuration()
    {
        return mDuration;
    }

    public RendererIfc getRenderer()
    {
        return mRenderer;
    }

    /**
     * For the local renderer, flags the following command as coming from the GUI and not from UPnP
     * control.
     */
    public void guiControlled()
    {
        if (this.isLocalRenderer()) {
            Apply.apply(getRenderer(), "upnpControlled", false);
        }
    }

    public void guiNext()
    {
        Log.v(TAG, "guiNext");
        guiControlled();
        next(true);
    }

    public void guiPause()
    {
        Log.v(TAG, "guiPause");
        // playPause() toggles, so it is called only while playing: from any other state it
        // would start playback.
        if (mTransportState.equals(PLAYING)) {
            guiPlayPause();
        }
    }

    /**
     * Toggles only when not playing: from PAUSED_PLAYBACK this unpauses, and from any other state
     * it starts play().
     */
    public void guiPlay()
    {
        Log.v(TAG, "guiPlay");
        if (! mTransportState.equals(PLAYING)) {
            guiPlayPause();
        }
    }

    public void guiPlayPause()
    {
        Log.v(TAG, "guiPlayPause");
        guiControlled();
        playPause();
    }

    public void guiPrevious()
    {
        Log.v(TAG, "guiPrevious");
        guiControlled();
        previous();
    }

    /**
     * Stops first; record() falls back to a plain stop when there is no renderer or it cannot
     * record.
     */
    public void guiRecord()
    {
        Log.v(TAG, "guiRecord");
        guiControlled();
        stop();
        record();
    }

    public void guiStop()
    {
        Log.v(TAG, "guiStop");
        guiControlled();
        stop();
    }

    public void guiSeekFwd()
    {
        Log.v(TAG, "guiSeekFwd");
        guiControlled();
        // Seeks relative to the estimated position, for example from 90000 ms to 150000 ms.
        seekInc(mSeekInc, true);
    }

    public void guiSeekBwd()
    {
        Log.v(TAG, "guiSeekBwd");
        guiControlled();
        seekInc(-mSeekInc, true);
    }

    public boolean hasAction(String action)
    {
        return mRenderer != null && mRenderer.hasAction(action);
    }

    public boolean isLocalRenderer()
    {
        // Compares the exact class, so a subclass of AndroidRenderer does not count as local.
        return mRenderer != null && mRenderer.getClass() == AndroidRenderer.class;
    }

    public boolean isPauseable()
    {
        // Tests the PAUSEABLE bit of the renderer's property bitmask.
        return mRenderer != null && (mRenderer.getProperties() & RendererIfc.PAUSEABLE) != 0;
    }

    public boolean isPlaying()
    {
        return mRenderer != null && mTransportState.equals(PLAYING);
    }

    public boolean isSetNextReady()
    {
        // setNext waits for this before it hands the next source to the renderer.
        return isPlaying();
    }

    public boolean isRecording()
    {
        return mRenderer != null && mTransportState.equals(RECORDING);
    }

    public boolean isPolling()
    {
        // With mPollingMillis at 0 this is always false.
        return System.currentTimeMillis() < mPollingMillis;
    }

    public boolean isSeekable()
    {
        return mRenderer != null && mRenderer.isSeekable();
    }

    /**
     * Parses DIDL metadata from the renderer and merges it into the GUI item, based on mGuiItem if
     * set, else on the current item. Without tight control, or with no current item, any metadata
     * is merged. Under tight control only audio or video broadcasts are merged, so stream titles
     * show while the player's own item data stays. A failed merge leaves mGuiItem as it was, but
     * the GUI is still refreshed and the service notified.
     */
    private void mergeMetaData(String metaData)
    {
        Log.v(TAG, "mergeMetaData " + metaData);
        MediaObject mo = new MediaObject(metaData);
        if (! mo.isEmpty()) {
            if (mCurrentItem == null || ! mTightControl) {
                try {
                    mGuiItem = MediaObjectInfo.mergeStreamData(
                        mGuiItem != null? mGuiItem : mCurrentItem, mo);
                }
                catch (Exception e) {
                }
                updateGui();
                mService.notify(mGuiItem, mNextItem);
            }
            else if (mo.isAudioBroadcast() || mo.isVideoBroadcast()) {
                try {
                    mGuiItem = MediaObjectInfo.mergeStreamData(
                        mGuiItem != null? mGuiItem : mCurrentItem, mo);
                }
                catch (Exception e) {
                }
                updateGui();
                mService.notify(mGuiItem, mNextItem);
            }
            else {
                Log.v(TAG, "noMergeMetaData: " + mo.getUpnpClass());
            }
        }
    }

    public void next()
    {
        next(false);
    }

    /**
     * cmd marks an explicit user command, which only NORMAL1 takes into account. Under tight
     * control the next index is played; at the end of the list that index is -1, and play(int)
     * then shows the "nothing" toast unless the mode is NORMAL1. Otherwise the renderer sequences
     * on its own.
     */
    public void next(boolean cmd)
    {
        Log.v(TAG, "next");
        if (mTightControl) {
            removeActiveBookmark();
            play(nextIdx(mCurrent, cmd));
        }
        else {
            this.execute("nextCmd");
        }
    }

    public void record()
    {
        if (mRenderer == null || ! mRenderer.isRecordable()) {
            this.stop();
        }
        else {
            this.execute("recordCmd");
        }
    }

    /**
     * Blocks the calling thread for 2 s before advancing; does nothing while the polling window
     * after a start is open.
     */
    public void requestNext()
    {
        if (! isPolling()) {
            SystemClock.sleep(2000);
            next();
        }
    }

    private int nextIdx(int i)
    {
        return nextIdx(i, false);
    }

    /**
     * With 5 entries and i = 4: NORMAL gives -1, REPEAT gives 0 and REPEAT1 gives 4. With i = 2,
     * NORMAL1 gives 3 only when cmd is true, else -1. With i = -1, NORMAL gives 0.
     */
    private int nextIdx(int i, boolean cmd)
    {
        switch (mPlayMode) {
        case NORMAL:     return i < this.getPlaylist().size()-1 ? i+1 : -1;
        case NORMAL1:    return cmd && i < this.getPlaylist().size()-1
                             ? i+1 : -1;
        case REPEAT:     return i >= this.getPlaylist().size()-1
                             ? 0 : i+1;
        case REPEAT1:    return i;
        default:         return -1;
        }
    }

    public void onPlaylistChanged()
    {
        onPlaylistChanged(true);
    }

    /**
     * Resyncs mCurrent with the playlist's playing index and recomputes the next entry with
     * init=true, which erases the renderer's queued next when none is left. A bookmark whose entry
     * is gone from the playlist is dropped.
     */
    public void onPlaylistChanged(boolean scroll)
    {
        this.setCurrent(this.getPlaylist().getPlayingIdx(), scroll);
        this.setNextNotify(mCurrent, true);
        if (mBookmarkId != null) {
            if (this.getPlaylist().indexOf(mBookmarkId) < 0) setBookmark(null);
        }
    }

    /**
     * Last transport state. It stays UNDEFINED until the first event after a renderer is attached,
     * and is FORCED_STOP while a stop this player asked for is pending.
     */
    private String mTransportState = UNDEFINED;

    public void onRendererEvent(final RendererIfc renderer, final String var, final String value)
    {
        // Events from any renderer other than the attached one are dropped. Each event runs on its
        // own thread, so the caller does not wait while it is handled.
        if (renderer == mRenderer && renderer != null) {
            new Thread(new Runnable() {
                public void run () {
                    onRendererEvent_(renderer, var, value);
                }
            }).start();
        }
    }

    void onRendererEvent_(RendererIfc renderer, String var, String value)
    {
        Log.v(TAG, "event " + renderer.getUDN());
        // Checks the renderer again, because it may have been replaced between dispatch and this
        // thread running; null values become "".
        if (renderer != mRenderer || var == null) return;
        if (value == null) {
            value = "";
        }
        // The lock on the renderer makes events from one renderer update the shared fields one at
        // a time.
        synchronized (renderer) {
            Log.v(TAG, "event var: " + var + ": '" + value + "'");
            if (var.equals(RELATIVE_TIME_POSITION))
                setCurrentPosition(value);
            else if (var.equals(CURRENT_TRACK))
                mTrack = Util.toInt(value, 0);
            else if (var.equals(TRACK)) {
                // A track number above 1 that is higher than any seen before means the renderer
                // moved to its queued next track.
                int t = Util.toInt(value, 0);
                if (t > 1 && t > mTrack) {
                    mTrack = t;
                    Log.v(TAG, "prepareNext Track");
                    prepareNext();
                }
            }

            else if (var.equals(TRANSPORT_STATE)) {
                // NO_MEDIA_PRESENT is treated as STOPPED.
                String newstate = value.equals(NO_MEDIA_PRESENT)? STOPPED : value;
                String oldstate = mTransportState;
                if (! oldstate.equals(newstate)) {
                    boolean call_next = false;
                    // While FORCED_STOP is set, only STOPPED replaces it, and a late PLAYING is
                    // ignored. Otherwise any new state is taken. For example, PLAYING to STOPPED
                    // under tight control calls next(), while FORCED_STOP to STOPPED and UNDEFINED
                    // to STOPPED do not.
                    if (! oldstate.equals(FORCED_STOP)) {
                        mTransportState = newstate;
                        if (newstate.equals(STOPPED)
                                && ! oldstate.equals(UNDEFINED)
                                && mTightControl) {
                            Log.v(TAG, "calling next");
                            call_next = true;
                        }
                    }
                    else if (newstate.equals(STOPPED)) {
                        mTransportState = newstate;
                    }
                    // Runs on every change that was reported, even when FORCED_STOP ignored the
                    // new value, so listeners then see FORCED_STOP.
                    updatePlayState();
                    Log.v(TAG, "var TransportState: " + oldstate);
                    Log.v(TAG, "=>  TransportState: " + mTransportState);
                    // Advances only after the lock-holding state update and GUI refresh, so the
                    // STOPPED state is published first.
                    if (call_next) {
                        this.next();
                    }
                }
            }

            else if (var.equals(CURRENT_TRACK_DURATION)) {
                // A negative parse result is stored as it is. Otherwise the duration only grows:
                // with mDuration at 180000, a report of 0:02:00 (120000) is ignored. updateGui
                // resets it from res@duration for each track.
                long duration = UpnpUtil.upnp2ms(value);
                if (duration < 0) {
                    mDuration = duration;
                }
                else if (duration > mDuration) {
                    mDuration = duration;
                    Log.v(TAG, "mDuration = " + mDuration);
                }
            }

            else if (var.equals(NEXT_AV_URI))
                mNextAVTransportURI = value;
            else if (var.equals(AV_URI)) {
                // A new non-empty URI means the renderer has switched to another source; an empty
                // URI is ignored.
                if (! mAVTransportURI.equals(value) && ! value.equals("")) {
                    mAVTransportURI = value;
                    Log.v(TAG, "prepareNext AVURI " + value);
                    prepareNext();
                }
            }
            else if (var.equals(CURRENT_TRACK_META_DATA)) {
                mergeMetaData(value);
            }
            else if (var.equals(CURRENT_META_DATA)) {
                // Metadata for the whole transport replaces the current item and is shown at once.
                mCurrentItem = new MediaObject(value);
                this.updateGui(mCurrentItem);
            }
            else if (var.equals(NEXT_AV_META_DATA))
                mNextItem = new MediaObject(value);
            else if (var.equals(TRANSPORT_STATUS) && value.equals(ERROR_OCCURRED)) {
                mService.error_toast(ERROR_OCCURRED);
            }
        }
    }

    /**
     * Starts at the bookmarked entry if there is one, else at the current entry, else at index 0.
     * The position is reset before playing and the bookmark is cleared afterwards.
     */
    public void play()
    {
        Log.v(TAG, "play_current");
        if (mBookmarkId != null) {
            this.setCurrent(this.getPlaylist().indexOf(mBookmarkId));
        }
        if (mCurrent < 0) {
            this.setCurrent(0);
        }
        mCurrentPosition = 0;
        mCurrentPositionUpdate = System.currentTimeMillis();
        play(mCurrent);
        setBookmark(null);
    }

    public void play(int i)
    {
        // An index out of range, such as -1 from nextIdx at the end of the list, gives the
        // "nothing" toast except in NORMAL1, where the end is silent. A DISABLED entry is neither
        // played nor skipped.
        if (i >= 0 && i < this.getPlaylist().size()) {
            if (! this.getPlaylist().get(i).isFlagged(MediaObject.DISABLED)) {
                setCurrent(i);
                play_(i);
            }
        }
        else if (mPlayMode != NORMAL1) {
            mService.info_toast(R.string.nothing);
        }
    }

    /**
     * Plays the given item under the given index without looking it up in the playlist.
     */
    public void play(MediaObject mo, int i)
    {
        mCurrent = i;
        mCurrentItem = mo;
        play_(mCurrent);
    }

    // Absolute.
    void play_(int i)
    {
        // Clears the queued next first, so that prepareNext, when this source starts, computes the
        // next entry afresh and does not promote an old one.
        mNext = -1;
        mNextItem = null;
        if (mCurrentItem == null) return;

        // Without a renderer, the activity is asked to show its renderer dialog and nothing is
        // played.
        if (mRenderer == null) {
            Apply.apply(mService.getActivity(), "rendererDialog");
            return;
        }

        setTightControl(true);
        final int current = i;

        this.getPlaylist().disableItems(current);
        // For a SEQUENCED item, more entries are requested from its server once fewer than 3
        // remain from the current one: with 10 entries and current = 8, 10 - 8 = 2.
        if (mCurrentItem.isFlagged(MediaObject.SEQUENCED) &&
                mCurrentItem.getDevice() != null &&
                this.getPlaylist().size() - current < 3) {
            mService.requestPlaylist((ServerIfc) mCurrentItem.getDevice());
        }

        new Thread(new Runnable() {
            public void run() {
                // Get fresh url.
                boolean force = mCurrentItem.emptyRes()  ||
                                mCurrentItem.isFlagged(MediaObject.TRANS_LNK);
                // The resource is refreshed when refresh is enabled, when the item has no res, or
                // when it carries TRANS_LNK. Play containers are never refreshed, and a failed
                // refresh only logs.
                if (mRefresh || force) {
                    if (! mCurrentItem.isPlayContainer()) {
                        if (! mService.refresh(mCurrentItem, force)) {
                            Log.w(TAG, "cannot refresh item '" + mCurrentItem.getId() + "'");
                        }
                    }
                }

                // Waits up to 50 × 200 ms = 10 s for the renderer's first state event; if it is
                // still UNDEFINED, an error is shown but playing goes on.
                int count;
                for (count = 50;
                        count > 0 && mTransportState.equals(UNDEFINED); --count) {
                    Log.v(TAG, "play wait for defined");
                    SystemClock.sleep(200);
                }
                if (mTransportState.equals(UNDEFINED)) {
                    mService.error_toast(R.string.initrenderer_msg);
                }

                Log.v(TAG, "play test 'TransportState': " + mTransportState);
                // Anything but STOPPED is stopped first, and the thread then waits up to 20 × 200
                // ms = 4 s. While it waits, the position is queried when count is 19, 14, 9 and 4,
                // to draw a fresh state event.
                if (! mTransportState.equals(STOPPED)) {
                    Log.v(TAG, "play forced stopping");
                    stop();
                    for (count = 20;
                            count > 0 && ! mTransportState.equals(STOPPED); --count) {
                        Log.v(TAG, "play wait for STOPPED");
                        SystemClock.sleep(200);
                        if (count % 5 == 4 && mRenderer != null) {
                            mRenderer.getCurrentPosition(
                                mPrefs.getBoolean("supervised", false));
                        }
                    }
                }

                if (mRenderer != null) {
                    // With the URI cleared, the renderer's AV_URI event for this source counts as
                    // a change and calls prepareNext, which queues the entry after it.
                    mAVTransportURI = "";
                    mRenderer.setDataSource(new MediaObject(mCurrentItem), true);
                    startPolling();
                    if (mCurrentItem != null) {
                        if (mCurrentItem.isFlagged(MediaObject.TRANS_RSC) ) {
                            // TRANS_RSC resources are cleared once handed over, so emptyRes()
                            // forces a refresh the next time.
                            mCurrentItem.setMetaData("res", "");
                        }
                        removeActiveBookmark();
                        mCurrentItem.removeLastPlaybackPosition();
                        slideshow(mCurrentItem);
                    }
                }
            }
        }).start();

        // The GUI update and scrobble run at once on the calling thread, before the background
        // thread has set the source.
        updateGui(mCurrentItem);
        scrobble(mCurrentItem);
    }

    /**
     * Feeds a PLAYING event through the normal path, so the state changes as if a renderer had
     * started.
     */
    public void playDummy()
    {
        onRendererEvent(mRenderer, TRANSPORT_STATE, PLAYING);
        mDummyPlayer = true;
    }

    public void playPause()
    {
        Log.v(TAG, "playPause");
        mCurrentPositionUpdate = System.currentTimeMillis();

        // Images and renderers that cannot pause are stopped, not paused.
        if (mTransportState.equals(PLAYING)) {
            if (this.isPauseable() && mCurrentItem != null && ! mCurrentItem.isImage()) {
                this.execute("pauseCmd");
                Log.v(TAG, "paused");
            }
            else {
                stop();
            }
        }
        else if (mTransportState.equals(PAUSED_PLAYBACK)) {
            this.execute("unpauseCmd");
            Log.v(TAG, "unpaused");
        }
        else {
            // Any other state (STOPPED, UNDEFINED, FORCED_STOP) starts from the beginning through
            // play(), and opens a polling window to pick up the new state.
            play();
            startPolling();
        }
    }

    /**
     * Called when the renderer reports that it has moved on. The bookmark is always dropped, but
     * the rest acts only under tight control. If mNext is -1 while mNextItem is set, the
     * renderer-supplied item becomes current without any index change. If mNext holds an index,
     * that entry becomes current and the entry after it is queued.
     */
    public void prepareNext()
    {
        removeActiveBookmark();
        if (mTightControl) {
            Log.v(TAG, "prepareNext TransportState: " + mTransportState);
            Log.v(TAG, "prepareNext cur is null: " + (mCurrentItem == null));
            if (mCurrentItem != null) {
                Log.v(TAG, "prepareNext current: " + mCurrent);
                if (mNext < 0 && mNextItem != null) {
                    Log.v(TAG, "prepareNext controlled!");
                    mCurrentItem = mNextItem;
                    mNextItem = null;
                    updateGui(mCurrentItem);
                    scrobble(mCurrentItem);
                }
                else {
                    if (mNext >= 0) {
                        Log.v(TAG, "prepareNext next: " + mNext);
                        setCurrent(mNext);
                        if (mCurrentItem != null) {
                            updateGui(mCurrentItem);
                            scrobble(mCurrentItem);
                        }
                        mNextItem = null;
                        mNext = -1;
                    }
                    setNextNotify(mCurrent, false);
                }
            }
        }
    }

    public void previous()
    {
        Log.v(TAG, "previous");
        if (mTightControl) {
            removeActiveBookmark();
            play(previousIdx(mCurrent));
        }
        else {
            this.execute("previousCmd");
        }
    }

    /**
     * With 5 entries: NORMAL and NORMAL1 turn 0 into -1, so play() shows the toast; REPEAT turns 0
     * into 4; REPEAT1 keeps i.
     */
    private int previousIdx(int i)
    {
        switch (mPlayMode) {
        case NORMAL:     
        case NORMAL1:   return i >= 0? i-1 : -1;
        case REPEAT:    return i <= 0? this.getPlaylist().size()-1 : i-1;
        case REPEAT1:   return i;
        default:        return -1;
        }
    }

    public void randomNext()
    {
        removeActiveBookmark();
        if (this.getPlaylist().size() > 0) {
            // The index is the random int modulo the size; for example, size 5 and 12 give 2.
            play(Math.abs(mRandom.nextInt()) % getPlaylist().size());
            Log.v(TAG, "next");
        }
    }

    public void removeActiveBookmark()
    {
        if (mBookmarkId != null) {
            this.setBookmark(null);
        }
    }

    public void scrobble(MediaObject entry)
    {
        mService.scrobble(entry);
    }

    /**
     * Sets the local position at once so the GUI does not jump back. reset(-2) makes the updater
     * query the renderer on the next two ticks: the first moves -2 to 998, and the second sets the
     * real time.
     */
    public void seekTo(Long pos)
    {
        Apply.background(mRenderer, "seekTo", pos);
        mCurrentPosition = pos;
        mCurrentPositionUpdate = System.currentTimeMillis();
        mUpdater.reset(-2);
    }

    public void seekInc(Long inc, boolean set)
    {
        long pos = mCurrentPosition + inc;
        // With set false, only the seek bar is reset to the current position, and inc is not used.
        if (! set) {
            Apply.apply(mGui, "setSeekBarProgress", mCurrentPosition);
        }
        else {
            Apply.background(mRenderer, "seekTo", pos);
            mCurrentPosition = pos;
            mCurrentPositionUpdate = System.currentTimeMillis();
            mUpdater.reset(-2);
        }
    }

    public void setCurrentPosition(long pos)
    {
        mCurrentPosition = pos;
        mCurrentPositionUpdate = System.currentTimeMillis();
        if (mCurrentItem != null) {
            if (mCurrentItem.isImage()) {
                // For images, the slideshow interval preference is passed to the GUI in place of a
                // position.
                long interval = Util.toInt(mPrefs.getString("slideshow", "0"));
                Apply.apply(mGui, "setSlideShowInterval", interval);
            }
            else {
                Apply.apply(mGui, "setCurrentPosition", pos);
            }
        }
    }

    public void setCurrentPosition(String pos)
    {
        // The absolute value is taken, so a negative parse result still gives a position of 0 or
        // more.
        setCurrentPosition(Math.abs(UpnpUtil.upnp2ms(pos)));
    }

    private void setNextNotify(int next, boolean init)
    {
        setNext(next, init);
        // Makes sure a GUI item exists before the service builds its notification.
        if (mGuiItem == null) {
            mGuiItem = new MediaObject(mCurrentItem);
        }
        mService.notify(mGuiItem, mNextItem);
    }

    /**
     * Works out the next index and item. The next source is handed to the renderer in advance only
     * when a renderer is attached, the duration is known, the renderer has the NEARGAPLESS bit and
     * the "gapless" preference is on. Otherwise only the fields are set.
     */
    private void setNext(int current, final boolean init)
    {
        Log.v(TAG, "setNext: " + current);
        mNext = nextIdx(current);
        mNextItem = this.getPlaylist().get(mNext);

        // NEARGAPLESS: renderer supports gapless playback
        if (mRenderer == null || mDuration == 0 ||
                (mRenderer.getProperties() & RendererIfc.NEARGAPLESS) == 0 ||
                ! mPrefs.getBoolean("gapless", false)) {
            Log.v(TAG, "n: " + mNext +
                "\nd: " + mDuration + 
                "\ng: " + mPrefs.getBoolean("gapless", true));
            return;
        }
        
        new Thread(new Runnable() {
            public void run() {
                if (mNextItem != null) {
                    // Get fresh url.
                    boolean force = mNextItem.emptyRes();
                    if (mRefresh || force) {
                        if (! mService.refresh(mNextItem, force)) {
                            Log.w(TAG, "cannot refresh nextItem");
                        }
                    }

                    // Refreshes the URL, then waits up to 10 s for PLAYING, because the renderer
                    // accepts a next source only while playing.
                    for (int i = 0; i < WAIT_FOR_PLAYING/WAITING_INTERVAL; ++i) {
                        SystemClock.sleep(WAITING_INTERVAL);
                        Log.v(TAG, "setNext playing " + isSetNextReady());
                        if (isSetNextReady()) {
                            break;
                        }
                    }
                    if (isSetNextReady() &&
                            mRenderer.setNextDataSource(new MediaObject(mNextItem))) {
                        if (mNextItem != null && mNextItem.isFlagged(MediaObject.TRANS_RSC)) {
                            mNextItem.setMetaData("res", "");
                        }
                        Log.v(TAG, "setNext next: " + mNext);
                    }
                }
                else {
                    // With nothing to queue, the renderer's own queued next is erased only on an
                    // init call, such as a playlist or mode change.
                    if (init) {
                        Apply.apply(mRenderer, "eraseNext");
                    }
                    mNext = -1;
                }
            }
        }).start();
    }

    public void setPlayMode(int playmode)
    {
        // The GUI is always told, but the rest runs only when the mode changes. The next entry is
        // then recomputed with init=true and the mode is persisted for the constructor.
        Apply.apply(mGui, "setPlayMode", playmode);
        if (playmode != mPlayMode) {
            mPlayMode = playmode;
            setNextNotify(mCurrent, true);

            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putInt("repeat_state", mPlayMode).commit();
        }
    }

    /**
     * Selects the same way as play(), but only updates the GUI and leaves the bookmark in place.
     */
    public void show()
    {
        Log.v(TAG, "show_current");
        if (mBookmarkId != null) {
            this.setCurrent(this.getPlaylist().indexOf(mBookmarkId));
        }
        if (mCurrent < 0) {
            this.setCurrent(0);
        }
        updateGui(mCurrentItem);
    }

    /**
     * Runs only for an image when the "slideshow" preference holds a positive number of seconds.
     * Any earlier slideshow is interrupted. After 1 s the position is reset, and after the
     * interval next() is called: with 5, that is about 6 s. An interrupt from stop() ends the
     * sleep, and the exception is caught.
     */
    public void slideshow(MediaObject item)
    {
        final int interval = Util.toInt(mPrefs.getString("slideshow", "0"));
        if (item == null || ! item.isImage() || interval <= 0) return;

        if (mSlideshow != null) mSlideshow.interrupt();
        mSlideshow = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000);
                    setCurrentPosition(0);
                    Thread.sleep(interval*1000);
                    next();
                }
                catch (Exception e) {
                }
                finally {
                    // Clears the field only if it still points at this thread, so a newer
                    // slideshow is left alone.
                    if (mSlideshow == Thread.currentThread()) mSlideshow = null;
                }
            }
        });
        mSlideshow.start();
    }

    /**
     * null only forgets the id and leaves the entry's saved position. Replacing an existing
     * bookmark with another item clears the old entry's saved position.
     */
    public void setBookmark(MediaObject item)
    {
        if (item == null) {
            mBookmarkId = null;
        }
        else {
            if (mBookmarkId != item.getId() && mBookmarkId != null) {
                MediaObject dit = this.getPlaylist().get(mBookmarkId);
                if (dit != null) dit.removeLastPlaybackPosition();
            }
            mBookmarkId = item.getId();
        }
    }

    public void setCurrent(int current)
    {
        setCurrent(current, true);
    }

    public void setCurrent(int current, boolean focus)
    {
        Log.v(TAG, "changeCurrent " + mCurrent + " => " + current);
        // The playlist's changeCurrent decides the resulting index, and the current item is looked
        // up from that result.
        mCurrent = this.getPlaylist().changeCurrent(mCurrent, current, focus);
        mCurrentItem = this.getPlaylist().get(mCurrent);
    }

    /**
     * Does nothing when the renderer is the same one. An old renderer gets a bookmark and is
     * unsubscribed, and its playback data is reset. A new renderer starts without tight control,
     * is subscribed, polled, and played from mCurrent when start is set. null only detaches.
     */
    public void setRenderer(RendererIfc renderer, boolean start)
    {
        Log.v(TAG, "setRenderer: " + (renderer != null ? renderer.getUDN() : "null"));
        if (mRenderer != renderer) {
            RendererIfc old = mRenderer;
            if (old != null) {
                createBookmark();
                Apply.background(old, "unsubscribe");

                // Setting FORCED_STOP first makes the handler accept only STOPPED and skip
                // auto-advance. The synthetic STOPPED event is handled right here, while the old
                // renderer is still current, so it cannot reach the new one.
                mTransportState = FORCED_STOP; // Don't call next.
                // Handled in this thread, not through onRendererEvent, while mRenderer is still
                // the old renderer, so the check inside accepts it.
                onRendererEvent_(old, TRANSPORT_STATE, STOPPED);
                mCurrentPosition = 0;
                mCurrentPositionUpdate = System.currentTimeMillis();

                mNext = -1;
                mAVTransportURI = "";
                mNextItem = null;
                mTrack = 0;
            }
            mRenderer = null;
            // UNDEFINED makes play_ wait for the new renderer's first state event.
            mTransportState = UNDEFINED;

            if (renderer != null) {
                setTightControl(false);
                mRenderer = renderer;
                renderer.setPlayer(this);
                Apply.background(renderer, "subscribe");
                setCurrent(mCurrent);
                startPolling();
                if (start && mCurrent >= 0) {
                    play(mCurrent);
                }
            }
        }
    }

    public void speak()
    {
        speak(mCurrentItem);
    }

    public void speak(final MediaObject entry)
    {
        Apply.apply(mService.getActivity(), "speak", entry);
    }

    public void conditionalStop(boolean condition)
    {
        // Stops only when this player is sequencing the tracks, and so never interrupts a renderer
        // controlled from elsewhere.
        if (mTightControl && condition) this.stop();
    }

    public void stop()
    {
        Log.v(TAG, "stop");
        // Interrupting the slideshow stops it from calling next() after the stop.
        if (mSlideshow != null) {
            mSlideshow.interrupt();
            mSlideshow = null;
        }
        // A dummy play is ended by a fake STOPPED event; FORCED_STOP makes sure no auto-advance
        // follows.
        if (mDummyPlayer) {
            mDummyPlayer = false;
            mTransportState = FORCED_STOP;
            onRendererEvent(mRenderer, TRANSPORT_STATE, STOPPED);
        }
        else if (mRenderer != null && ! mTransportState.equals(STOPPED)) {
            Log.v(TAG, "stop 'TransportState': " + mTransportState);
            // FORCED_STOP is set before the command, so the STOPPED event it causes does not
            // advance. Nothing is sent when there is no renderer or it is already STOPPED.
            mTransportState = FORCED_STOP;
            execute("stopCmd");
        }
        Log.v(TAG, "stopped");
    }

    public void startPolling()
    {
        // In supervised mode the updater polls for 20 s even before PLAYING is reported; reset(-2)
        // forces an immediate query.
        if (mPrefs.getBoolean("supervised", false)) {
            mPollingMillis = System.currentTimeMillis() + 20000;
        }
        if (mUpdater != null) {
            mUpdater.reset(-2);
        }
    }

    public void stopPolling()
    {
        mPollingMillis = 0;
    }

    private void updateGui(MediaObject item)
    {
        // mGuiItem is rebuilt only when a different object is passed, so an item that is already
        // the GUI item keeps its merged data.
        if (item != null && item != mGuiItem) {
            mGuiItem = new MediaObject(item);
        }
        updateGui();
    }

    private void updateGui()
    {
        // Only real items count here, not playlists or containers. mDuration is overwritten from
        // res@duration, which is how it goes back down for a new track.
        if (mGuiItem != null && ! mGuiItem.isPlaylist() && mGuiItem.isItem()) {
            mDuration = UpnpUtil.upnp2ms(mGuiItem.getMetaData("res@duration"));
            Apply.apply(mGui,"updateGui", mGuiItem);
            if (mPrefs.getBoolean("track_announce", false)) {
                speak(mGuiItem);
            }
        }
    }

    public void updatePlayState()
    {
        // Once PLAYING, polling goes on through isPlaying(), so the polling window is closed.
        if (mTransportState.equals(PLAYING)) {
            stopPolling();
        }
        else if (mTransportState.equals(STOPPED)) {
            // STOPPED clears the URI so the next play's AV_URI event counts as new.
            mAVTransportURI = "";
        }
        mService.updatePlayState(mTransportState);
        Apply.apply(mGui, "updatePlayState", mTransportState);
    }

    /**
     * ICY stream metadata is merged into a fresh object built from the GUI item. The GUI and
     * notification are refreshed only for a null key or "icy-metadata"; other keys are merged
     * without a refresh.
     */
    public void onMetaData(Object obj, String key, String value)
    {
        if (mGuiItem == null) {
            mGuiItem = new MediaObject(mCurrentItem);
        }
        Log.i(TAG, "MetaData " + key + ": '" + value + "'");
        mGuiItem = MediaObjectInfo.mergeIcyMetaData(new MediaObject(mGuiItem), key, value);
        if (key == null || key.equals("icy-metadata")) {
            updateGui(mGuiItem);
            mService.notify(mGuiItem, mNextItem);
        }
    }

    /**
     * Runs once per second until interrupted. It advances the estimated position, queries the
     * renderer and can guess the end of a track; its fields are also read and reset from other
     * threads.
     */
    class DisplayUpdater extends Thread
    {
        /**
         * Time of the last query; a negative value forces queries, as traced at seekTo.
         */
        long mPreviousUpdateTime = 0;

        public void reset(long val)
        {
            mPreviousUpdateTime = val;
        }

        public void run()
        {
            while (! interrupted()) {
                long now = System.currentTimeMillis();
                // For renderers with the "udn_guess_track_end" property, next() is called once the
                // time since the last position update exceeds the remaining time plus 2 s. For
                // example, with the position held at a duration of 200000 and no newer update, 0 +
                // 2000 is less than the elapsed time once more than 2 s pass.
                if (mRenderer != null && mRenderer.getProperty("udn_guess_track_end") &&
                        mDuration > 0 && isPlaying() &&
                        mDuration - mCurrentPosition + 2000 <
                        now - mCurrentPositionUpdate) {
                    next();
                }

                // Acts while playing or inside the polling window. With the activity paused, it
                // acts only when more than 5 s (supervised) or 20 s have passed since the last
                // query.
                if (mRenderer != null && (isPlaying() || isPolling()) &&
                    (! mPausedActivity ||
                        (mPrefs.getBoolean("supervised", false) &&
                         System.currentTimeMillis() > mPreviousUpdateTime + 5000) ||
                         System.currentTimeMillis() > mPreviousUpdateTime + 20000)
                    ) {
                    // At or past the end, the estimate stops growing and the renderer is asked for
                    // its position on every tick; 0 keeps the 5 s check true.
                    if (mDuration > 0 && mCurrentPosition >= mDuration) {
                        mRenderer.getCurrentPosition(true);
                        mPreviousUpdateTime = 0;
                    }
                    else {
                        if (isPlaying()) {
                            // Between renderer reports, the position is estimated by adding 1000
                            // ms per tick.
                            setCurrentPosition(mCurrentPosition + 1000);
                        }
                        if (now >= mPreviousUpdateTime + UPDATER_INTERVAL) {
                            Log.v(TAG, "getCurrentPosition");
                            mRenderer.getCurrentPosition(
                                mPrefs.getBoolean("supervised", false));
                            // A negative value climbs by 1000 so a reset forces a second query,
                            // and only then is the real time stored.
                            mPreviousUpdateTime = (mPreviousUpdateTime < 0)
                                ? mPreviousUpdateTime + 1000 : now;
                        }
                    }
                }
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Pauses playback during a call and resumes it afterwards.
     */
    class PlayerPhoneStateListener extends PhoneStateListener
    {
        private boolean mResumeAfterCall = false;

        public void onCallStateChanged(int state, String incomingNumber)
        {
            switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.i(TAG, "phone active, suspending music service");
                // Pauses only when playing and the renderer is local or external pausing is
                // enabled. The flag records whether this call did the pausing; IDLE clears it.
                if (isPlaying() && (isLocalRenderer() ||
                                    mPrefs.getBoolean("pause_external", false))) {
                    mResumeAfterCall = true;
                    playPause();
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                Log.i(TAG, "phone inactive, resuming music service");
                // Resumes only if this listener did the pausing and the same renderer or
                // preference condition still holds; otherwise the flag stays set.
                if (mResumeAfterCall) {
                    if (isLocalRenderer() ||
                        mPrefs.getBoolean("pause_external", false)) {
                        mResumeAfterCall = false;
                        playPause();
                    }
                }
                break;
            default:
                break;
            }
        }
    }
}
