/*
 * Wraps the platform media RemoteControlClient without linking against it. The constructors load
 * the class by name and keep the instance as a plain Object, and every other call reaches it by
 * method name through Apply. When loading fails, the held object stays null and later calls carry
 * on with it. MetadataEditor wraps the editor returned by editMetadata in the same way, and
 * setOnGetPlaybackPositionListener bridges the local listener interface to the platform one
 * through a dynamic proxy. The integer constants are passed to the platform calls unchanged.
 */
package cx.hoohol.silanoid.compat;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import cx.hoohol.util.Apply;
import cx.hoohol.util.Log;

public class RemoteControlClient {
    final static private String TAG = "RemoteControlClient";

    /**
     * Metadata keys, handed unchanged to putString and putBitmap.
     */
    public final static int METADATA_KEY_ALBUM=1;
    public final static int METADATA_KEY_ALBUMARTIST=13;
    public final static int METADATA_KEY_ARTWORK=100;
    public final static int METADATA_KEY_ARTIST=2;
    public final static int METADATA_KEY_CD_TRACK_NUMBER=0;
    public final static int METADATA_KEY_DURATION=9;
    public final static int METADATA_KEY_TITLE=7;

    /**
     * Values for setPlaybackState.
     */
    public final static int PLAYSTATE_PAUSED=2;
    public final static int PLAYSTATE_PLAYING=3;
    public final static int PLAYSTATE_STOPPED=1;

    /**
     * Bit flags, combined with | for setTransportControlFlags.
     */
    public final static int FLAG_KEY_MEDIA_PLAY_PAUSE = 1 << 3;
    public final static int FLAG_KEY_MEDIA_PREVIOUS = 1 << 0;
    public final static int FLAG_KEY_MEDIA_NEXT = 1 << 7;
    public final static int FLAG_KEY_MEDIA_STOP = 1 << 5;
    public final static int FLAG_KEY_MEDIA_POSITION_UPDATE = 1 << 8;

    /**
     * The platform client, or null when loading or constructing it failed.
     */
    private Object mRemoteControlClient = null;

    private OnGetPlaybackPositionListener mPlaybackListener = null;

    public RemoteControlClient(PendingIntent mediaButtonIntent) {
        try {
            ClassLoader cl =  RemoteControlClient.class.getClassLoader();
            Class<?> rcc = cl.loadClass("android.media.RemoteControlClient");
            // Any failure, such as the class being absent, is swallowed and leaves the field null,
            // which the log line below reports.
            mRemoteControlClient = rcc.getConstructor(PendingIntent.class).newInstance(mediaButtonIntent);
        } catch (Exception e) {
        }

        Log.v(TAG, "client is" + (mRemoteControlClient == null ? " not" : "") + " generated");
    }

    public RemoteControlClient(PendingIntent mediaButtonIntent, Looper looper) {
        try {
            ClassLoader cl =  RemoteControlClient.class.getClassLoader();
            Class<?> rcc = cl.loadClass("android.media.RemoteControlClient");
            // Works like the other constructor but also passes a looper; a failure here is not
            // logged.
            mRemoteControlClient = rcc.getConstructor(PendingIntent.class,Looper.class).newInstance(mediaButtonIntent, looper);
        } catch (Exception e) {
        }
    }

    /**
     * Callers hand this object to AudioManager registration methods, which need the platform type
     * rather than this wrapper.
     */
    public final Object getRemoteControlClient() {
        return mRemoteControlClient;
    }

    /**
     * The platform takes only its own listener type, so l is handed on wrapped in a proxy of it.
     */
    public void setOnGetPlaybackPositionListener(final OnGetPlaybackPositionListener l) {
        try {
            Class<?> li = Class.forName("android.media.RemoteControlClient$OnGetPlaybackPositionListener");
            // A null listener is passed on as null instead of being wrapped.
            Object p = l == null ? null : Proxy.newProxyInstance(li.getClassLoader(), new Class<?>[] { li },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        // Calls to onGetPlaybackPosition are answered by l; any other method, such
                        // as toString or equals, is invoked on l itself with the same arguments.
                        if (m.getName().equals("onGetPlaybackPosition"))
                            return l.onGetPlaybackPosition();
                        return m.invoke(l, args);
                    }
                });
            // When the client is null this throws, and the catch turns the call into a silent
            // no-op, as it does when the listener type is missing.
            mRemoteControlClient.getClass().getMethod("setOnGetPlaybackPositionListener", li).invoke(mRemoteControlClient, p);
        } catch (Exception e) {
        }
    }

    public MetadataEditor editMetadata(boolean startEmpty) {
        // The result, possibly null, is wrapped without a check; the editor's calls then go
        // through Apply on it.
        Object mdeObject = Apply.apply(mRemoteControlClient, "editMetadata",  startEmpty);
        return new MetadataEditor(mdeObject);
    }

    public void setPlaybackState(int pbs) {
        Apply.apply(mRemoteControlClient, "setPlaybackState",  pbs);
    }

    public void setTransportControlFlags(int tcf) {
        Apply.apply(mRemoteControlClient, "setTransportControlFlags",  tcf);
    }

    /**
     * A non-static inner class, so each editor belongs to the client that created it.
     */
    public class MetadataEditor {
        private Object mMetadataEditor = null;

        MetadataEditor(Object editor) {
            mMetadataEditor = editor;
        }

        public void apply() {
            // Commits the collected edits on the wrapped platform editor.
            Apply.apply(mMetadataEditor, "apply");
        }

        public void clear() {
            Apply.apply(mMetadataEditor, "clear");
        }

        public MetadataEditor putLong(int field, long value) {
            return this;
        }

        public MetadataEditor putString(int field, String value) {
            Apply.apply(mMetadataEditor, "putString",  field, value);
            // Returns this so that puts can be chained before apply.
            return this;
        }

        public MetadataEditor putBitmap(int field, Bitmap value) {
            Apply.apply(mMetadataEditor, "putBitmap",  field, value);
            return this;
        }

    }

    /**
     * Local interface matching the platform listener, so callers need no platform type;
     * setOnGetPlaybackPositionListener bridges the two.
     */
    public interface OnGetPlaybackPositionListener {
        public long onGetPlaybackPosition();
    }

}
