/*
 * Presents several renderers to the player as one renderer device. setPlayer takes a snapshot of
 * the CyberRenderer and ChromeCastRenderer devices in the service's renderer list that are not
 * marked inactive, and registers itself as their player. From then on, commands, volume, seeking
 * and data sources fan out to every renderer in that snapshot. Events from the renderers return
 * through onRendererEvent, which forwards them to the real player only under agreement or
 * first-renderer rules. The inactive set is edited in a dialog opened from the context menu and
 * saved in shared preferences; it takes effect at the next setPlayer.
 */
package cx.hoohol.silanoid.renderer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;

import cx.hoohol.silanoid.AndrDeviceIfc;
import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.silanoid.PlayerIfc;
import cx.hoohol.silanoid.Playlist;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.util.Apply;
import cx.hoohol.util.Log;
import cx.hoohol.util.Util;

import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.cybergarage.upnp.UPnP;

public class MultiRenderer
    implements RendererIfc, PlayerIfc, AndrDeviceIfc
{
    private static final String TAG = "MultiRenderer";

    private SilService mService;
    private PlayerIfc mPlayer;
    private SharedPreferences mPrefs;

    /**
     * Stored without the "uuid:" prefix, which getUDN adds.
     */
    private String mUUID;

    /**
     * Empty until setPlayer fills it, so until then the fan-out methods do nothing.
     */
    private Vector<RendererIfc> mRenderers;
    /**
     * Holds the last TransportState each renderer reported, at the same index as in mRenderers. It
     * is built in subscribe, so it must be rebuilt whenever mRenderers changes.
     */
    private Vector<String> mTransportState;

    public MultiRenderer(SilService s) {
        mService = s;
        mPlayer = null;

        mPrefs = PreferenceManager.getDefaultSharedPreferences(mService);
        mRenderers = new Vector<RendererIfc>();

        // generate and store the UUID identifying this device on first use
        mUUID = mPrefs.getString(
                "multi_renderer_uuid", "");
        // When no UUID has been stored yet, a new one is created and committed, so later runs
        // report the same UDN.
        if(mUUID.equals("")) {
            mUUID = UPnP.createUUID();
            SharedPreferences.Editor ed = mPrefs.edit();
            ed.putString("multi_renderer_uuid", mUUID);
            ed.commit();
        }
    }

    /**
     * Wraps a new MultiRenderer in a MediaObject so it can appear among other renderers. The album
     * art is "@" followed by the numeric drawable id.
     */
    public static MediaObject create(SilService s)
    {
        MediaObject mo = new MediaObject();
        MultiRenderer md = new MultiRenderer(s);
        mo.setDevice(md);
        mo.setTitle(md.getFriendlyName());
        mo.setAlbumArt("@" + R.drawable.multi_icon);
        mo.setUpnpClass("object.device.mediaRenderer");
        return mo;
    }

    /**
     * Only CTXT_CTRL is handled here, by opening the activation dialog. Any other id, settings
     * included, returns false so the caller can handle it.
     */
    public boolean contextItemSelected(int id, int pos) {
        boolean ret = true;
        switch(id) {
        // CTXT_CTRL is the item id that createContextMenu adds; the two must stay equal.
        case Silanoid.CTXT_CTRL:
            activateRenderers();
            break;
        default:
            ret = false;
        }
        return ret;
    }

    public int deviceType() {
        return RENDERER;
    }

    public void eraseNext() {
    }

    public void eventReceived(String event, String value) {
    }

    public String getFriendlyName() {
        return "Multi Renderer";
    }

    PlayerIfc getPlayer() {
        return mPlayer;
    }

    public long getProperties() {
        return 0L;
    }

    /**
     * With pruned false, this also returns inactive renderers, which the dialog needs. With pruned
     * true, they are dropped, which is what setPlayer uses. Any other device type, MultiRenderer
     * included, is skipped, so the list never contains this object.
     */
    Vector<RendererIfc> getRendererList(boolean pruned) {
        Set<String> irs = getInactiveRenderers();
        Vector<RendererIfc> renderers = new Vector<RendererIfc>();
        MediaQueue list = mService.getRendererList();
        for(MediaObject mo : list) {
            // The cast comes before the type filter, so every device in the service list must
            // implement RendererIfc.
            RendererIfc renderer = (RendererIfc)mo.getDevice();
            if(!(renderer instanceof CyberRenderer) &&
               !(renderer instanceof ChromeCastRenderer)) {
                continue;
            }
            if(pruned &&
               irs.contains(renderer.getUDN())) {
                continue;
            }
            renderers.add(renderer);
        }
        return renderers;
    }

    public String getUDN() {
        return "uuid:" + mUUID;
    }

    public boolean getVisible() {
        return true;
    }

    public boolean hasAction(String action) {
        return false;
    }

    public boolean isRecordable() {
        return false;
    }

    public void release() {
        for(RendererIfc renderer : mRenderers) {
            renderer.release();
        }
    }

    public void subscribe() {
        mTransportState = new Vector<String>();
        for(RendererIfc renderer : mRenderers)
            mTransportState.add("");
        for(RendererIfc renderer : mRenderers) {
            renderer.subscribe();
        }
    }

    public void unsubscribe() {
        for(RendererIfc renderer : mRenderers) {
            renderer.unsubscribe();
        }
    }

    ///////////////////////////////////////////////////
    // PlayerIfc
    //

    public Playlist getPlaylist() {
        // getPlayer is null until setPlayer runs, so these delegating calls need setPlayer first.
        return getPlayer().getPlaylist();
    }

    public int getCurrentTrack() {
        return getPlayer().getCurrentTrack();
    }

    public boolean getFullScreen() {
        return false;
    }

    public boolean getVisibleInfo() {
        return false;
    }

    public void next() {
        Log.w(TAG, "next shouldn't be needed");
    }

    public void onRendererEvent(RendererIfc renderer,
                                String var, String val) {
        // Events that arrive before any renderer is attached are dropped. This also protects the
        // get(0) below.
        if(mRenderers.size() == 0) {
            return;
        }
        synchronized(this) {
            // TransportStatus is passed on from whichever renderer sends it, with this object as
            // the source.
            if(var.equals("TransportStatus")) {
                // send all this to player
                getPlayer().onRendererEvent(this, var, val);
            } else if(var.equals("TransportState")) {
                // if updates are not synchronized, send none
                boolean sync = true;
                // Example with two renderers at ["PLAYING", ""]: the second reports "PLAYING",
                // slot 0 already matches, so the event is forwarded. If the first then reports
                // "STOPPED", slot 1 still holds "PLAYING", so nothing is forwarded.
                for(int i = 0; i < mRenderers.size(); ++i) {
                    if(mRenderers.get(i) == renderer) {
                        mTransportState.set(i, val);
                    } else if(!val.equals(mTransportState.get(i))) {
                        // there is disagreement in the states, silence is
                        // better than cacophony
                        sync = false;
                    }
                }
                if(sync)
                    getPlayer().onRendererEvent(this, var, val);
            } else {
                // synchronize all others to the first one for now
                if(renderer == mRenderers.get(0)) {
                    // send to player
                    getPlayer().onRendererEvent(this, var, val);
                }
            }
        }
    }

    public void play() {
        getPlayer().play();
    }

    public void play(int pos) {
        getPlayer().play(pos);
    }

    public void play(MediaObject mo, int nr) {
        getPlayer().play(mo, nr);
    }

    public void previous() {
        Log.w(TAG, "previous shouldn't be needed");
    }

    public void setPlayMode(int newState) {
    }

    public void setTightControl(boolean tc) {
    }

    ///////////////////////////////////////////////////
    // AndrDeviceIfc
    //

    public boolean getProperty(String name) {
        return false;
    }

    public Vector<Integer> createContextMenu() {
        Vector<Integer> menu = new Vector<Integer>();

        // Entries come in pairs of item id then title resource, as createContextMenu(int,
        // ContextMenu) reads them.
        menu.add(Silanoid.CTXT_CTRL);
        menu.add(R.string.settings);

        return menu;
    }

    public void createContextMenu(int position, ContextMenu menu) {
        Vector<Integer> tmp = createContextMenu();
        // The loop steps by two, taking an id and a title from each pair. The list built above
        // yields a single item with id CTXT_CTRL and the settings string as its title, so the list
        // length must stay even.
        for(int i = 0; i < tmp.size(); i += 2) {
            menu.add(Menu.NONE,
                     tmp.get(i),
                     Menu.NONE, tmp.get(i + 1));
        }
    }

    public int getPrefResource() {
        return -1;
    }

    public void syncUdnPrefs() {
    }

    ///////////////////////////////////////////////////
    // RendererIfc
    //

    public void getCurrentPosition(boolean full) {
        // only the first renderer is asked for its position
        if(mRenderers.size() > 0) {
            mRenderers.get(0).getCurrentPosition(full);
        }
    }

    public int getRemoteVolume() {
        // Defaults to 50 when no renderer is attached; otherwise the first renderer's volume is
        // used.
        int volume = 50;
        if(mRenderers.size() > 0) {
            volume = mRenderers.get(0).getRemoteVolume();
        }
        return volume;
    }

    /**
     * With no renderers, the loop finds none that is not playing, so the result is true;
     * isSeekable below behaves the same way.
     */
    public boolean isPlaying() {
        // playing only as long as all renderers are playing
        for(RendererIfc renderer : mRenderers) {
            if(!renderer.isPlaying()) {
                return false;
            }
        }
        return true;
    }

    public boolean isSeekable() {
        // currently permitted as long as all renderers are seekable
        for(RendererIfc renderer : mRenderers) {
            if(!renderer.isSeekable()) {
                return false;
            }
        }
        return true;
    }

    public void seekTo(Long msec) {
        for(RendererIfc renderer : mRenderers) {
            // Each call is made through Apply.apply by method name, with the position passed as a
            // plain long.
            Apply.apply(renderer, "seekTo", msec.longValue());
        }
    }

    /**
     * Each renderer is set up without starting. The first failure returns false, and renderers
     * already set keep the new source.
     */
    public boolean setDataSource(MediaObject mo, boolean start) {
        // The false argument keeps any renderer from starting before every one of them has the
        // source. Playback is then started on all of them together through startPlaying.
        for(RendererIfc renderer : mRenderers) {
            if(!renderer.setDataSource(mo, false)) {
                return false;
            }
        }
        if(start) {
            startPlaying(mo);
        }
        return true;
    }

    public boolean setNextDataSource(MediaObject mo) {
        return false;
    }

    public void startPlaying(final MediaObject mo) {
        for(final RendererIfc renderer : mRenderers) {
            // One thread per renderer, so a slow device does not hold back the start on the
            // others. The threads are not joined, so this returns at once.
            new Thread(new Runnable() { public void run() {
                renderer.startPlaying(mo);
            }}).start();
        }
    }

    public void nextCmd() {
        for(RendererIfc renderer : mRenderers) {
            Apply.apply(renderer, "nextCmd");
        }
    }

    public void pauseCmd() {
        for(RendererIfc renderer : mRenderers) {
            Apply.apply(renderer, "pauseCmd");
        }
    }

    public void playCmd() {
        for(RendererIfc renderer : mRenderers) {
            Apply.apply(renderer, "playCmd");
        }
    }

    public void powerCmd() {
        for(RendererIfc renderer : mRenderers) {
            Apply.apply(renderer, "powerCmd");
        }
    }

    public void previousCmd() {
        for(RendererIfc renderer : mRenderers) {
            Apply.apply(renderer, "previousCmd");
        }
    }

    public void stopCmd() {
        for(RendererIfc renderer : mRenderers) {
            Apply.apply(renderer, "stopCmd");
        }
    }

    public void unpauseCmd() {
        playCmd();
    }

    public void setPlayer(PlayerIfc player) {
        mPlayer = player;
        // set stuff on renderers that are currently present
        mRenderers = getRendererList(true);
        for(RendererIfc renderer : mRenderers) {
            renderer.setPlayer(this);
        }
    }

    public void setRemoteVolume(Integer vol) {
        for(RendererIfc renderer : mRenderers) {
            renderer.setRemoteVolume(vol);
        }
    }

    public void setVolume(Integer vol) {
        setRemoteVolume(vol);
    }

    ///////////////////////////////////////////////////
    // MultiRenderer
    //

    Set<String> getInactiveRenderers()
    {
        // splitString here pairs with joinStrings in putInactiveRenderers. The TreeSet also drops
        // duplicate UDNs.
        Vector<String> irv =
                Util.splitString(mPrefs.getString(
                        "inactive_renderers", ""));
        return new TreeSet<String>(irv);
    }

    void putInactiveRenderers(Set<String> irs)
    {
        Vector<String> irv = new Vector<String>(irs);
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putString("inactive_renderers",
                Util.joinStrings(irv));
        ed.commit();
    }

    void activateRenderers()
    {
        // The dialog needs an activity; without one, nothing is shown.
        Activity app = mService.getActivity();
        if(app == null)
            return;
        final Vector<RendererIfc> renderers = getRendererList(false);
        final Set<String> irv = getInactiveRenderers();
        // items and checked share index positions with renderers, which includes inactive ones. A
        // checked entry means active.
        String[] items = new String[renderers.size()];
        final boolean[] checked = new boolean[renderers.size()];
        int i = 0;
        for(RendererIfc renderer : renderers) {
            items[i] = renderer.getFriendlyName();
            checked[i] = !irv.contains(renderer.getUDN());
            ++i;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(app);
        builder.setTitle("Active Renderers")
            .setMultiChoiceItems(items, checked,
                                 new DialogInterface
                                 .OnMultiChoiceClickListener() {
             public void onClick(DialogInterface dialog, int which,
                                 boolean isChecked) {
                 // Clicks only update the checked array. Cancel discards them, and only OK applies
                 // them.
                 checked[which] = isChecked;
             }
         })
        .setPositiveButton(android.R.string.ok,
                           new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // For example, with A active and B inactive, checking B and unchecking A moves
                    // A into the set and B out of it. UDNs of renderers no longer listed stay in
                    // the set untouched.
                    for(int i = 0; i < checked.length; ++i) {
                        String udn = renderers.get(i).getUDN();
                        if(checked[i]) {
                            irv.remove(udn);
                        } else {
                            irv.add(udn);
                        }
                    }
                    // The set is only saved here; mRenderers keeps its members until the next
                    // setPlayer.
                    putInactiveRenderers(irv);
                }
            })
        .setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }
}
