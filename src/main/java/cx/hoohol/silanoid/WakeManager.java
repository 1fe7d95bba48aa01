/*
 * Keeps the playback service awake and responsive to device events. It holds wifi and multicast
 * locks and an optional CPU or screen wake lock, arms alarms for periodic wakeups and for a sleep
 * timer, and claims audio focus and media buttons. One instance is built with the service and
 * registers itself three times as a receiver: once for screen, button, headset, dock and
 * extra-server events, once for file-scheme storage events, and once for its own alarm actions
 * under a permission. onReceive turns these broadcasts into calls on the service or into changes
 * of shared state such as mDocked and the cache flags. setWake chooses the lock and the period
 * that screen-off uses, and release undoes the locks, alarms, receivers and media button claims.
 */
package cx.hoohol.silanoid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.view.KeyEvent;

import cx.hoohol.silanoid.compat.RemoteControlClient;
import cx.hoohol.util.Apply;
import cx.hoohol.util.Log;
import cx.hoohol.util.SdcardCache;

////////////////////////////////////////////////
// class representing wake manager
// this also handles hotplug of storage
// and plugging in headsets
// and constant Wakelock hack
////////////////////////////////////////////////
public class WakeManager extends BroadcastReceiver
        implements AudioManager.OnAudioFocusChangeListener {
    private final static String TAG = "WakeManager";

    /**
     * Action of the repeating alarm armed while the screen is off; its broadcast matches no branch
     * in onReceive, so only the wakeup it causes counts.
     */
    private final static String PERIODIC_ALARM = "cx.hoohol.silanoid.PERIODIC_ALARM";
    /**
     * Action of the one-shot sleep timer; onReceive answers it by telling the service to quit.
     */
    private final static String SETASLEEP_ALARM = "cx.hoohol.silanoid.SETASLEEP_ALARM";
    /**
     * onReceive passes this broadcast's extras to the service as they are.
     */
    private final static String EXTRA_WAN_SERVER = "cx.hoohol.silanoid.EXTRA_WAN_SERVER";
    // a signature permission that only this app holds (declared in the manifest)
    private final static String OWN_PERMISSION = "cx.hoohol.silanoid.permission.OWN_BROADCAST";

    /**
     * Sleep timer delays in milliseconds, indexed by the sleepType given to activateSleep; index 0
     * is the shortest and 7 the longest.
     */
    final private static int[] sleepTimes =
             {  300000,  // 5 minutes
                600000,  // 10 minutes
                900000,  // 15 minutes
               1800000,  // 30 minutes
               2700000,  // 45 minutes
               3600000,  // 60 minutes
               5400000,  // 90 minutes
               7200000}; // 120 minutes

    /**
     * Repeat periods in milliseconds, used by wake levels 3 and 2 of setWake.
     */
    private final static int SHORT_PERIOD=1000;
    private final static int LONG_PERIOD=10000;

    private SilService mService;

    private AlarmManager mAlarmManager=null;
    private PendingIntent mPeriodicIntent=null; // wakeup once every few seconds
    private PendingIntent mAsleepIntent=null; // explicit request to go asleep or not
    /**
     * Period of the screen-off alarm in milliseconds, 0 when there is none; only setWake sets it,
     * and both alarm methods read it.
     */
    private int mPeriod=0;
    private PowerManager.WakeLock mWakeLock=null;
    private WifiManager.WifiLock mWifiLock=null;
    private WifiManager.MulticastLock mMultiLock=null;
    /**
     * Non-null exactly while media buttons are registered, so registeredMediaButtons uses it as
     * the flag.
     */
    private ComponentName mRemoteControlResponder=null;
    private RemoteControlClient mRemoteControlClient=null;

    private boolean mDocked=false;

    //////////////////////
    // constructor
    //////////////////////
    WakeManager(SilService service) {
        super();

        mService=service;

        Log.v(TAG,"create WakeManager");

        // prepare the PeriodicIntent
        Intent mPeriodic=new Intent();
        mPeriod=0;
        mPeriodic.setAction(PERIODIC_ALARM);
        // Built once with request code 0; the sleep intent uses the same code but a different
        // action, which keeps the two PendingIntents apart.
        mPeriodicIntent=PendingIntent.getBroadcast(mService, 0, mPeriodic, 0);
        mAlarmManager=(AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);

        // install a receiver for SCREEN_OFF
        // and media events
        // and headset pluggins
        IntentFilter iFilter=new IntentFilter();
        iFilter.addAction(EXTRA_WAN_SERVER);
        iFilter.addAction(Intent.ACTION_SCREEN_OFF);
        iFilter.addAction(Intent.ACTION_SCREEN_ON);
        iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        iFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        iFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
        iFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        iFilter.addAction(Intent.ACTION_DOCK_EVENT);
        mService.registerReceiver(this, iFilter);
        // the storage broadcasts carry the volume as a file: URI, which only a filter with that scheme takes
        IntentFilter sdFilter=new IntentFilter(Intent.ACTION_MEDIA_EJECT);
        sdFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        sdFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        sdFilter.addDataScheme("file");
        mService.registerReceiver(this, sdFilter);
        // the alarms are this app's own broadcasts, so no other app may send them
        IntentFilter alarmFilter=new IntentFilter(PERIODIC_ALARM);
        alarmFilter.addAction(SETASLEEP_ALARM);
        // The same receiver object is registered under three filters; the single
        // unregisterReceiver call in release removes all of them.
        mService.registerReceiver(this, alarmFilter, OWN_PERMISSION, null);

        // register us to receive media button events
        registerMediaButtons();

        // obtain locks
        // prevent wifi from disabling on sleep
        WifiManager wm=(WifiManager) mService.getSystemService(Context.WIFI_SERVICE);
        // The high-performance wifi mode is used from API 12; older releases fall back to the full
        // mode.
        mWifiLock=wm.createWifiLock((SilService.apiLevel>=12)?
                WifiManager.WIFI_MODE_FULL_HIGH_PERF :
                WifiManager.WIFI_MODE_FULL , "silanoid wifi lock");
        mWifiLock.acquire();
        mMultiLock=wm.createMulticastLock("silanoid multicast lock");
        // Reference counted, so the single acquire here is matched by the single release in
        // release().
        mMultiLock.setReferenceCounted(true);
        mMultiLock.acquire();

        // set docked status
        try { // read the sticky dock event
            IntentFilter dIfilter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
            // With a null receiver this returns the current sticky dock intent without registering
            // anything; when there is none it returns null, and the catch below leaves mDocked
            // false.
            Intent dockStatus = mService.registerReceiver(null, dIfilter);
            // A missing extra reads as -1, which differs from the undocked state and so counts as
            // docked.
            int state = dockStatus.getIntExtra(Intent.EXTRA_DOCK_STATE , -1);
            mDocked = (state != Intent.EXTRA_DOCK_STATE_UNDOCKED);
        } catch (Exception e) {
        }
    }

    //////////////////////
    // broadcast event receiver
    //
    // purpose is to set/cancel the periodic wakeup
    //////////////////////
    @Override public void onReceive(Context context, Intent intent) {
        String action=intent.getAction();
        Log.v(TAG,"Received a broadcast: "+action);
        if(action.equals(Intent.ACTION_SCREEN_OFF)) {
            // With the screen off, the repeating alarm keeps waking the device every mPeriod;
            // nothing is armed when mPeriod is 0.
            setPeriodicWakeup();
        }
        else if(action.equals(Intent.ACTION_SCREEN_ON)) {
            cancelPeriodicWakeup();
        }
        else if(action.equals(SETASLEEP_ALARM)) {
            // Fired by the timer set in activateSleep.
            mService.quitSilent();
        }
        else if(action.equals(EXTRA_WAN_SERVER)) {
            mService.addExtraWanServer(intent.getExtras());
        }
        else if(action.equals(Intent.ACTION_MEDIA_EJECT) ||
                action.equals(Intent.ACTION_MEDIA_REMOVED) ||
                action.equals(Intent.ACTION_MEDIA_SHARED)) {
              // Losing storage turns off both SD-backed caches before stopping the cache itself.
              Silanoid.thumbCache = false;
              Silanoid.upnpCache = false;
              SdcardCache.stop();
        }
        else if(!registeredMediaButtons() &&
                action.equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent event=intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            Log.v(TAG, "ACTION_MEDIA_BUTTON action: "+event.getAction()+" key: "+event.getKeyCode());
            // A key release goes to onKeyUp; every other key action goes to onKeyDown.
            if(event.getAction()==KeyEvent.ACTION_UP) {
                mService.onKeyUp(event.getKeyCode(), event);
            }
            else {
                mService.onKeyDown(event.getKeyCode(), event);
            }
        }
        else if(action.equals(Intent.ACTION_HEADSET_PLUG)) {
            Log.v(TAG,"HEADSET_PLUG state: "+
                      intent.getIntExtra("state", -1)+
                      " name: "+intent.getStringExtra("name"));
            // State 0 means unplugged; a missing state reads as -1 and, like plugging in, triggers
            // nothing.
            if(intent.getIntExtra("state", -1)==0) {
                // unplugged
                mService.onHeadsetUnplugged();
            }
        }
        else if(action.equals(Intent.ACTION_DOCK_EVENT)) {
            int state = intent.getIntExtra(Intent.EXTRA_DOCK_STATE , -1);
            // Same rule as in the constructor; the service's toggleDock is then called on every
            // dock event, whatever the new state.
            mDocked = (state != Intent.EXTRA_DOCK_STATE_UNDOCKED);
            mService.toggleDock();
        }
    }

    ///////////////////
    // sleep support
    ///////////////////
    public void activateSleep(int sleepType) {
        // sleepType must be 0 to 7; for example, 2 picks 900000 ms, so the alarm fires 15 minutes
        // from now. Any other value throws ArrayIndexOutOfBoundsException.
        long timeDelta=sleepTimes[sleepType];
        Intent mAsleep=new Intent();
        mAsleep.setAction(SETASLEEP_ALARM);
        // Because the new intent matches the old one, the set below replaces a pending sleep alarm
        // instead of adding a second one.
        mAsleepIntent=PendingIntent.getBroadcast(mService, 0, mAsleep, 0);
        Log.v(TAG, "activate set asleep alarm");
        mAlarmManager.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis()+timeDelta,
                mAsleepIntent);
    }

    public void cancelSleep() {
        // Cancels only when a timer was set; clearing the field makes isGoingAsleep false in
        // either case.
        if(mAsleepIntent!=null) {
            Log.v(TAG,"cancel set asleep alarm");
            mAlarmManager.cancel(mAsleepIntent);
        }
        mAsleepIntent=null;
    }

    ///////////////////
    // remote control
    ///////////////////
    public RemoteControlClient getRemoteControlClient() {
        return mRemoteControlClient;
    }

    ///////////////////
    // docked status
    ///////////////////
    public boolean isDocked() {
        return mDocked;
    }

    ///////////////////
    // is going asleep?
    ///////////////////
    public boolean isGoingAsleep() {
        return (mAsleepIntent!=null);
    }

    ///////////////////
    // semanticly correct alarm operations
    ///////////////////
    void setPeriodicWakeup() {
        // Uses the period chosen by setWake; level 2 gives a first wakeup 10 s after screen-off
        // and then one every 10 s.
        if(mPeriod>0) {
            Log.v(TAG, "set repeating alarm with period "+mPeriod);
            mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis()+mPeriod, mPeriod, mPeriodicIntent);
        }
    }

    void cancelPeriodicWakeup() {
        // Does nothing when mPeriod is 0, so setWake must cancel before it resets the period.
        if(mPeriod>0) {
            Log.v(TAG,"cancel repeating alarm");
            if( mAlarmManager!=null &&
                mPeriodicIntent!=null ) {
                mAlarmManager.cancel(mPeriodicIntent);
            }
        }
    }

    ////////////////////
    // release repeating alarm and other locks
    ////////////////////
    void release() {
        // releases any locks we still have
        if(mWakeLock!=null) {
            mWakeLock.release();
            mWakeLock=null;
        }

        // Alarms are cancelled while mAlarmManager is still set, since cancelSleep uses it without
        // a check; nulling it afterwards makes a second release skip unregisterReceiver for a
        // receiver that is no longer registered.
        if(mAlarmManager!=null) {
            cancelPeriodicWakeup();
            cancelSleep();
            mService.unregisterReceiver(this);
            mAlarmManager=null;
        }

        // A lock that is not held is left in place, and the field keeps it.
        if(mWifiLock!=null && mWifiLock.isHeld()) {
            mWifiLock.release();
            mWifiLock=null;
        }

        if(mMultiLock!=null) {
            mMultiLock.release();
            mMultiLock=null;
        }

        // Does nothing when media buttons are already unregistered.
        unregisterMediaButtons();
    }

    /////////////////////////
    // set wakeup level
    /////////////////////////
    void setWake(int wakeUse) {
        // releases any previous lock
        if(mWakeLock!=null) {
            mWakeLock.release();
            mWakeLock=null;
        }

        // Must run before mPeriod is zeroed, because cancelPeriodicWakeup does nothing at period
        // 0.
        cancelPeriodicWakeup();
        mPeriod=0;
        // prepare new lock
        if(wakeUse>0) {
            // ON_AFTER_RELEASE is combined with whichever level flag the switch below adds.
            int flags=PowerManager.ON_AFTER_RELEASE;
            switch(wakeUse) {
                case 1: //      cpu only
                    flags|=PowerManager.PARTIAL_WAKE_LOCK;
                    break;
                case 2: //      cpu with slow periodic wakeup
                    // The period takes effect only at the next screen-off broadcast; no alarm is
                    // started here, even if the screen is already off.
                    mPeriod=LONG_PERIOD;
                    flags|=PowerManager.PARTIAL_WAKE_LOCK;
                    break;
                case 3: //      cpu with fast periodic wakeup
                    mPeriod=SHORT_PERIOD;
                    flags|=PowerManager.PARTIAL_WAKE_LOCK;
                    break;
                case 4: //      screen dim
                    flags|=PowerManager.SCREEN_DIM_WAKE_LOCK;
                    break;
                case 5: //      screen bright
                    flags|=PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
                    break;
                case 6: //      keyboard, buttons and screen on
                    flags|=PowerManager.FULL_WAKE_LOCK;
                    break;
            }
            // Acquired without a timeout, it stays held until the next setWake or release.
            mWakeLock=((PowerManager) mService.getSystemService(Context.POWER_SERVICE)).
                         newWakeLock(flags ,"Silanoid Wake Lock");
            mWakeLock.acquire();
        }
    }

    ////////////////////////
    // media button handling
    ////////////////////////
    public boolean registeredMediaButtons() {
        return (mRemoteControlResponder!=null);
    }

    public void registerMediaButtons() {
        // Points at this package's MediaButtonReceiver component, so button intents go to it
        // rather than to this receiver.
        mRemoteControlResponder=new ComponentName(mService.getPackageName() ,
                MediaButtonReceiver.class.getName());
        AudioManager am=(AudioManager)
                            mService.getSystemService(Context.AUDIO_SERVICE);

        // A failed focus request is only logged; the buttons and the client are registered either
        // way.
        if(am.requestAudioFocus(this,
                                AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN) ==
                AudioManager.AUDIOFOCUS_REQUEST_FAILED ) {
            Log.e(TAG, "audio focus request failed!");
        }
        else {
            Log.v(TAG, "audio focus request succeeded!");
        }

        // The AudioManager method is called by name through Apply, with the component as its one
        // argument.
        Apply.apply(am, "registerMediaButtonEventReceiver",
                            new Object[] { mRemoteControlResponder });

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mRemoteControlResponder);

        mRemoteControlClient=
            new RemoteControlClient(PendingIntent.getBroadcast(mService, 0, mediaButtonIntent , 0));
        // Registers the wrapped platform object, which is null when the platform class could not
        // be loaded.
        Apply.apply(am, "registerRemoteControlClient",
                        new Object[] { mRemoteControlClient.getRemoteControlClient()} );
        mRemoteControlClient.setTransportControlFlags(
                        RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                        RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                        RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                        RemoteControlClient.FLAG_KEY_MEDIA_STOP );
        // The client starts out reporting the stopped state.
        mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
    }

    public void unregisterMediaButtons() {
        if(registeredMediaButtons()) {
            AudioManager am = (AudioManager)
                                mService.getSystemService(Context.AUDIO_SERVICE);
            Apply.apply(am, "unregisterMediaButtonEventReceiver",
                            new Object[] { mRemoteControlResponder });

            am.abandonAudioFocus(this);
            // The client is still read after the responder is cleared, so both are released in the
            // same call.
            mRemoteControlResponder = null;
            Apply.apply(am, "unregisterRemoteControlClient",
                            new Object[] { mRemoteControlClient.getRemoteControlClient()} );
            mRemoteControlClient = null;
        }
    }

    /////////////////////////
    // destructor
    /////////////////////////
    @Override public void finalize() {
        // Runs release when the instance is collected; the null checks in release keep it from
        // repeating steps that are already done.
        release();
    }

    @Override public void onAudioFocusChange(int focusChange) {
        // Focus changes are only logged; playback is not paused or lowered here.
        Log.w(TAG, "audio focus changed to "+focusChange);
    }
}
