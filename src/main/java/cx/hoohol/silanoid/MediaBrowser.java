/*
 * Browses media servers and keeps a history of opened containers for a list view and a level
 * spinner. mParents is a stack: item 0 is the container being shown, and the library root made in
 * the constructor stays at the bottom. cd either reuses an adapter cached on a history entry,
 * reads a queue from the SD card cache, or starts a background server browse; results reach the
 * screen through setMediaObjectQueue on the UI thread. GUI calls go through Apply.apply by method
 * name. The history and scroll positions go to preferences through saveParents and readParents.
 */
package cx.hoohol.silanoid;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.widget.ArrayAdapter;

import cx.hoohol.silanoid.gui.BrowserAdapter;
import cx.hoohol.silanoid.gui.MediaBrowserGui;
import cx.hoohol.silanoid.renderer.RendererIfc;
import cx.hoohol.silanoid.server.CyberServer;
import cx.hoohol.silanoid.server.ServerIfc;
import cx.hoohol.util.Apply;
import cx.hoohol.util.Log;
import cx.hoohol.util.SdcardCache;
import cx.hoohol.util.Util;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class MediaBrowser {
private static final String TAG = "MediaBrowser";

private SilService mService;
/**
 * History stack shown in the spinner. Index 0 is the current level, and the root entry is never
 * removed by cd, so getCount() <= 1 means the server list is showing.
 */
private ArrayAdapter<Parent> mParents;
private BrowserAdapter mAdapter;
private MediaBrowserGui mGui;
private SharedPreferences mPrefs;
private MediaQueue mServers;
/**
 * Selection mode cycled 0, 1, 2 by flipCheck and stored as "server_check". In mode 1 entries are
 * unmarked; in modes 0 and 2 they are marked.
 */
private int mCheck = 0;
/**
 * Pending delayed server-list update. While it is set, setServerList only replaces mServers, and
 * the sleeping thread then shows that latest list.
 */
private Thread mUpdater = null;

public static String searchTerm = "";

MediaBrowser(SilService service)
{
    mService = service;
    mPrefs = PreferenceManager.getDefaultSharedPreferences(mService);
    mAdapter = new BrowserAdapter(mService);
    mServers = new MediaQueue();

    mParents = new ArrayAdapter<Parent>(mService, R.layout.spinner_item);
    mParents.setDropDownViewResource(
                            R.layout.spinner_dropdown_item);
    // Root entry with no device, titled with the library string; it stays the last element of
    // mParents.
    MediaObject base = new MediaObject();
    base.setDevice(null);
    base.setTitle(mService.getString(R.string.library));
    mParents.insert(new Parent(base), 0);

    // The default 2 means every entry starts marked.
    mCheck = mPrefs.getInt("server_check", 2);
    mAdapter.setCheck(mCheck);
}

public BrowserAdapter getAdapter()
{
    return mAdapter;
}

public ArrayAdapter<Parent> getParents()
{
    return mParents;
}

/**
 * Each class in serverDefaults must have public static String fields ENABLED (the preference key)
 * and UDN, and a static create(SilService). The device is created when its preference is on and it
 * does not exist, and removed when the preference is off and it does exist. A failing class is
 * logged and the loop goes on. Only additions push a new server list here.
 */
void enableServer()
{
    int i;

    boolean added = false;
    for (i = 0; i < serverDefaults.length; i++) {
        try {
            Class<?> serverClass = Class.forName(serverDefaults[i].className);
            java.lang.reflect.Field enabler =
                                    serverClass.getField("ENABLED");
            java.lang.reflect.Field udn =
                                    serverClass.getField("UDN");
            java.lang.reflect.Method method =
                                    serverClass.getMethod("create", 
                                    new Class[] {SilService.class});
            String key = (String) enabler.get(null);
            String uuid = (String) udn.get(null);
            boolean enabled = mPrefs.getBoolean(key, serverDefaults[i].
                                                        enabled);
            boolean exists = mService.isCreatedDevice(uuid);
            if (enabled && !exists) {
                mService.addServer((MediaObject) 
                        method.invoke(null, mService), false);
                added = true;
            }
            else if (!enabled && exists) {
                mService.removeDevice(uuid);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "invoke error: " +
                                    serverDefaults[i].className, e);
        }
    }
    if (added) {
        setServerList(mService.getServerList());
    }
}

protected void setUpGui()
{
    // The GUI is created once and reused until tearDownGui clears it.
    if (mGui == null) {
        mGui = new MediaBrowserGui(mService.getActivity(), this);
    }

    mGui.setUpGui();
    setPosition();
}

public void tearDownGui()
{
    // The position must be saved before mGui is dropped, because getListPosition returns (0,0)
    // once mGui is null.
    savePosition();
    Apply.apply(mGui, "tearDownGui");
    mGui = null;
}

public void setServerList(MediaQueue list)
{
    setServerList(list, false);
}

/**
 * A server class name and the enabled state used when its preference key has no stored value.
 */
private static class ServerDefault {
    String className;
    boolean enabled;
    ServerDefault(String name, boolean dflt) {
        className = name;
        enabled = dflt;
    }
}

private static final ServerDefault[] serverDefaults = {
    new ServerDefault("cx.hoohol.silanoid.server.CoverSelectServer", true),
    new ServerDefault("cx.hoohol.silanoid.server.FavouritesServer", true),
    new ServerDefault("cx.hoohol.silanoid.server.GoogleMusicServer", false),
    new ServerDefault("cx.hoohol.silanoid.server.LastFmLegacyServer", false),
    new ServerDefault("cx.hoohol.silanoid.server.LocalMediaServer", true),
    new ServerDefault("cx.hoohol.silanoid.server.DropBoxServer", false),
    new ServerDefault("cx.hoohol.silanoid.server.OneDriveServer", false),
    new ServerDefault("cx.hoohol.silanoid.server.PlaylistServer", true),
    new ServerDefault("cx.hoohol.silanoid.server.SampleRadioServer", false),
    new ServerDefault("cx.hoohol.silanoid.server.SoundCloudServer", false),
    new ServerDefault("cx.hoohol.silanoid.server.IceCastServer", false),
    new ServerDefault("cx.hoohol.silanoid.server.LautFmServer", false),
    new ServerDefault("cx.hoohol.silanoid.server.RadionomyServer", false),
    new ServerDefault("cx.hoohol.silanoid.server.RokuRadioServer", false),
    new ServerDefault("cx.hoohol.silanoid.server.ShoutCastServer", false),
    new ServerDefault("cx.hoohol.silanoid.server.TuneinRadioServer", false),
    new ServerDefault("cx.hoohol.silanoid.server.VTunerServer", false),
};

/**
 * Marks each server according to mCheck and stores the list. The list is shown only if the history
 * is at the root, so a browsed container is never replaced. With delayed, a thread sleeps 2 s
 * before posting to the UI thread. If an update is already pending, nothing new is scheduled.
 */
public void setServerList(MediaQueue list, boolean delayed)
{
    Log.v(TAG, "setServerList");

    for (MediaObject obj: list) {
        obj.setMark(mCheck != 1);
    }
    mServers = list;
    if (mUpdater == null) {
        if (delayed) {
            mUpdater = new Thread(new Runnable() {
                public void run()
                {
                    try {
                        Thread.sleep(2000);
                        mService.runOnUiThread(new Runnable() {
                            public void run()
                            {
                                // Checked again at run time, because the user may have opened a
                                // container during the wait.
                                if (mParents.getCount() <= 1) {
                                    setMediaObjectQueue(mServers);
                                }
                            }
                        });
                    }
                    catch (Exception e) {
                    }
                    finally {
                        // Cleared in finally so the next setServerList call can schedule again.
                        mUpdater = null;
                    }
                }
            });
            mUpdater.start();
        }
        else {
            mService.runOnUiThread(new Runnable() {
                public void run()
                {
                    if (mParents.getCount() <= 1) {
                        setMediaObjectQueue(mServers);
                    }
                }
            });
        }
    }
}

/**
 * Merges only when the new list has exactly one more server than the current one; any other size
 * change goes through a full setServerList. The merge keeps the existing adapter and its marks
 * instead of rebuilding it.
 */
public void mergeServerList(MediaQueue list)
{
    if (mServers.size() + 1 != list.size()) {
        setServerList(list);
        return;
    }
    Log.v(TAG, "mergerServerList");
    mServers = list;
    if (mParents.getCount() <= 1) {
        mService.runOnUiThread(new Runnable() {
            public void run()
            {
                int i = 0;
                // Walks the new list alongside the adapter and inserts a server wherever the UDN
                // at the same index differs. Example: adapter [A,C], list [A,B,C]: i=0 matches,
                // i=1 has C≠B so B is inserted at 1 giving [A,B,C], and i=2 matches C.
                for (MediaObject mo: mServers) {
                    if (i < mAdapter.getCount() &&
                        mAdapter.getItem(i).getUDN().equals(mo.getUDN())) {
                    }
                    else {
                        mAdapter.insert(mo, i);
                    }
                    i++;
                }
            }
        });
    }
}

public void remove(int idx)
{
    // An out-of-range index gives get a fresh placeholder that is not in the adapter, so
    // ArrayAdapter.remove finds nothing to remove.
    mAdapter.remove(get(idx));
}

/**
 * Shows the children of mo. Runs on the UI thread because it changes adapters and the history.
 * level true pushes mo as a new level; level false redisplays the level already at index 0, as
 * after going back.
 */
public void setMediaObjectQueue(final MediaObject mo, final MediaQueue queue, final boolean level)
{
    mService.runOnUiThread(new Runnable() {
        public void run()
        {
            // The cache write happens before the empty check, so an empty result is cached as
            // well. Cache errors are ignored, and the CACHE flag is always cleared.
            if (mo.isFlagged(MediaObject.CACHE)) {
                Log.v(TAG, "put into cache");
                try {
                    put(getContainerKey(mo), queue, mo.getUpdateId());
                }
                catch (Throwable t) {
                    //ignore
                }
                mo.removeFlags(MediaObject.CACHE);
            }
            // An empty result only shows a toast. The history and the current list stay unchanged.
            if (queue.size() == 0) {
                mService.toast(R.string.nocontent_msg);
                return;
            }
            if (level) {
                // Saves the scroll position of the level being left so that going back can restore
                // it.
                mParents.getItem(0).position = getListPosition();
                mParents.insert(new Parent(mo, mo.getPosition()), 0);
            }
            setMediaObjectQueue(queue);
            // With "historycache" on, the new adapter is kept on the history entry, and going back
            // to this level then skips browsing.
            if (mPrefs.getBoolean("historycache", true)) {
                mParents.getItem(0).adapter = mAdapter;
            }
            setListPosition(mParents.getItem(0).position);
        }
    });
}

/**
 * Builds a fresh adapter, marks each entry for the current mode and shows it. The adapter is
 * always a new one, so any adapter cached in mParents keeps its own contents.
 */
private void setMediaObjectQueue(MediaQueue queue)
{
    boolean items = false;
    for (MediaObject mo: queue) {
        mo.setMark(mCheck != 1);
        items |= mo.isItem();
    }
    mAdapter = new BrowserAdapter(mService, queue);
    mAdapter.setCheck(mCheck);
    setListAdapter(mAdapter);
}


/**
 * One history level: the container, the list scroll position to restore, and an optional adapter
 * reused by cd when going back. toString gives the spinner label.
 */
public class Parent implements Serializable {
    public MediaObject parent;
    Point position;
    BrowserAdapter adapter;
    Parent(MediaObject m, Point p)
    {
        parent = m;
        position = p;
        adapter = null;
    }
    Parent(MediaObject m)
    {
        parent = m;
        position = new Point(0, 0);
        adapter = null;
    }
    public String toString()
    {
        return parent.getTitle();
    }
}

/**
 * Opens the child at this index without refresh. contextItemSelected reaches it when an int is
 * boxed to Integer.
 */
public boolean cd(final Integer idxObj)
{
    return cd(idxObj.intValue(), false);
}

/**
 * idx >= 0 opens child idx of the current adapter as a new level. A negative idx pops -idx levels,
 * but never the root. Example: history [C2,C1,root] and idx -1 removes C2, leaving idx2 at 0, and
 * C1 is shown from its cached adapter if present. With idx -5 both upper entries are removed, idx2
 * ends at -3, and it returns false. At the root, idx -1 returns false at once.
 */
public boolean cd(final int idx, final boolean refresh)
{
    Log.v(TAG, "cd: " + idx);
    MediaQueue queue = null;
    MediaObject mo = null;
    final boolean newLevel = idx >= 0;
    BrowserAdapter cache = null;

    int idx2 = idx;
    if (idx < 0) {
        // The spinner is reset before entries are removed, so it does not point past the shortened
        // list.
        setSpinnerSelection(0);
        for (; idx2 < 0 && mParents.getCount() > 1; idx2++) {
            mParents.remove(mParents.getItem(0));
        }
        if (idx2 < 0) {
            return false;
        }
        mo = mParents.getItem(0).parent;
        cache = mParents.getItem(0).adapter;
    }
    else {
        try {
            // An invalid index leaves mo null, so nothing happens and true is still returned.
            mo = mAdapter.getItem(idx2);
        }
        catch (Exception e) {
            //ignore
        }
    }
    if (mo != null) {
        ServerIfc server = mService.getServer(mo);
        // No server for the object, as with the root entry, means the server list is reloaded and
        // shown.
        if (server == null) {
            mServers = mService.getServerList();
            setMediaObjectQueue(mServers);
        }
        else {
            // cache is only set on the back path, so opening a child always fetches fresh data.
            if (cache != null) {
                mAdapter = cache;
                setListAdapter(cache);
                setListPosition(mParents.getItem(0).position);
                return true;
            }
            // The SD card cache is used only when it is globally on and the server has property
            // bit 0x10. A refresh deletes the entry and sets CACHE so the new browse result is
            // stored again. Otherwise the update id is refreshed and used for the lookup. If
            // server.refresh fails, CACHE is removed so the result is not stored.
            if (Silanoid.upnpCache && 
                (server.getProperties() & 0x10L) != 0) {
                if (refresh) {
                    SdcardCache.remove(getContainerKey(mo));
                    mo.addFlags(MediaObject.CACHE);
                }
                else {
                    Log.v(TAG, "look up cache");
                    if (server.refresh(mo, 0)) {
                        long id = mo.getUpdateId();
                        queue = getEq(getContainerKey(mo), id);
                        mo.setCache(queue == null);
                    }
                    else {
                        mo.removeFlags(MediaObject.CACHE);
                    }
                }
            }
            if (queue == null) {
                Log.v(TAG, "browse with cache " + mo.isFlagged(MediaObject.CACHE));
                // Runs the server's browse method in the background with mo and newLevel.
                Apply.background(server, "browse", mo, newLevel);
            }
            else {
                setMediaObjectQueue(mo, queue, newLevel);
            }
        }
    }
    return true;
}

public void cd(MediaObject mo, boolean play)
{
    cd(mo, null, play);
}

public void cd(final MediaObject mo, final Vector<Parent> vp)
{
    cd(mo, vp, false);
}

/**
 * Opens mo, which may belong to a server that mService cannot yet resolve. It polls every 200 ms
 * for up to 100 tries, about 20 s, and gives up with a log line. vp, when given, is the saved
 * history to rebuild. play is not read here.
 */
public void cd(final MediaObject mo, final Vector<Parent> vp, boolean play)
{
    new Thread(new Runnable() {
        public void run()
        {
            int trials = 100;
            ServerIfc tserver = null;
            while (tserver == null && trials-- > 0) {
                try {
                    SystemClock.sleep(200);
                    tserver = mService.getServer(mo);
                }
                catch (Exception e) {
                    //ignore
                }
            }
            if (tserver == null) {
                Log.v(TAG, "server is null");
                return;
            }
            // If the server is found on the first try, trials drops from 100 to 99, so 1 is
            // logged.
            Log.v(TAG, "server detected after " + (100 - trials) + " trials");

            final ServerIfc server = tserver;
            mService.runOnUiThread(new Runnable() {
                public void run()
                {
                    int idx2;
                    if (vp != null) {
                        // Entries vp[size-1] down to vp[1] are pushed, so vp[1] ends at the top.
                        // vp[0] is left out because it is the object being opened, which the
                        // browse pushes with level true.
                        for (idx2 = vp.size()-1; idx2 > 0; idx2--) {
                            mParents.insert(vp.get(idx2), 0);
                        }
                    }
                    MediaQueue queue = null;
                    // The SD card cache is consulted only for a direct open, not while the saved
                    // history is being restored.
                    if (Silanoid.upnpCache && vp == null && 
                        (server.getProperties() & 0x10L) != 0) {
                        if (server.refresh(mo, 0)) {
                            long id = mo.getUpdateId();
                            queue = getEq(getContainerKey(mo), id);
                            mo.setCache(queue == null);
                        }
                        else {
                            mo.removeFlags(MediaObject.CACHE);
                        }
                    }
                    if (queue == null) {
                        Log.v(TAG, "browse with cache " + mo.isFlagged(MediaObject.CACHE));
                        Apply.background(server, "browse", mo, true);
                    }
                    else {
                        setMediaObjectQueue(mo, queue, true);
                    }
                }
            });
        }
    }).start();
}

/**
 * Downloads the marked items of the current list. getPlaylist also removes SEQUENCED items from
 * the adapter as a side effect. Items without resources are refreshed once through mService, and
 * only items that then have resources are copied and downloaded.
 */
public void download()
{
    List<MediaObject> queue = getPlaylist();
    MediaQueue dQueue = new MediaQueue();
    for (MediaObject obj: queue) {
        if (!obj.isDownloadable()) {
            continue;
        }
        if (obj.emptyRes()) {
            mService.refresh(obj, 
                true);
        }
        if (!obj.emptyRes()) {
            dQueue.add(new MediaObject(obj));
        }
    }
    if (dQueue.isEmpty()) {
        mService.toast(R.string.noitems);
        return;
    }
    for (MediaObject obj: dQueue) {
        new Download(mService.getActivity(), obj).downloadUrl();
    }
    // When the current container's UPnP class starts with the playlist container class, the
    // downloaded copies are pointed at the local server and saved as a playlist under the
    // container's title, but only if there are at least two.
    MediaObject cont = mParents.getItem(0).parent;
    if (!cont.getUpnpClass().startsWith("object.container.playlistContainer")) {
        return;
    }
    List<MediaObject> queue2 = new MediaQueue();
    for (MediaObject obj: dQueue) {
        if (!obj.emptyRes()) {
            queue2.add(obj);
            obj.setDevice(mService.getLocalServer());
        }
    }
    if (queue2.size() > 1) {
        Apply.apply(mService.getActivity().getPlaylist(), "saveAs", 
                            new Object[] {queue2, cont.getTitle()});
    }
    return;
}

public int getHistorySize()
{
    return mParents.getCount();
}

/**
 * An invalid position gives an empty MediaObject instead of an exception, so callers can read
 * flags without checking bounds.
 */
public MediaObject get(int position)
{
    MediaObject mo;
    try {
        mo = mAdapter.getItem(position);
    }
    catch (Exception e) {
        mo = new MediaObject();
    }
    return mo;
}

public List<MediaObject> getPlaylist()
{
    return getPlaylist(false);
}

/**
 * With all, every entry is returned and the adapter is left as is. Otherwise only marked items are
 * returned, and SEQUENCED items are removed from the adapter; a marked SEQUENCED item is both
 * returned and removed. After a removal idx steps back so the next entry, now at the same index,
 * is not skipped.
 */
public List<MediaObject> getPlaylist(boolean all)
{
    boolean modified = false;
    List<MediaObject> queue = new LinkedList<MediaObject>();
    Log.v(TAG, "adapter of size: " + mAdapter.getCount());
    for (int idx = 0; idx < mAdapter.getCount(); idx++) {
        MediaObject mo  = mAdapter.getItem(idx);

        if (all || (mo.isItem() && mo.isFlagged(MediaObject.MARK))) {
            queue.add(mo);
        }
        if (!all && mo.isItem() && mo.isFlagged(MediaObject.SEQUENCED)) {
            mAdapter.remove(mo);
            modified = true;
            idx--;
        }
    }
    Log.v(TAG, "generated playlist of size: " + queue.size());
    // The view is told about the change once, after the loop, rather than once per removal.
    if (modified) {
        mAdapter.notifyDataSetChanged();
    }
    return queue;
}

/**
 * Cycles 0→1→2→0, stores the mode at once, and re-marks every entry: unmarked in mode 1, marked
 * otherwise.
 */
public void flipCheck()
{
    mCheck = (mCheck + 1) % 3;
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.putInt("server_check", mCheck);
    editor.commit();
    for (int idx = 0; idx < mAdapter.getCount(); idx++) {
        mAdapter.getItem(idx).setMark(mCheck != 1);
    }
    mAdapter.setCheck(mCheck);
    mAdapter.notifyDataSetChanged();
}

/**
 * Items get play, queue, insert and info entries. "Play container" is added only for items on a
 * CyberServer when the renderer has the PLAYCONTAINER property. Containers get only "open".
 * Favourites can be deleted. The item's device then adds its own entries, when there is one.
 */
public void createContextMenu(int position, ContextMenu menu)
{
    Log.v(TAG, "position: " + position);
    MediaObject mo = get(position);
    AndrDeviceIfc device = (AndrDeviceIfc) mo.getDevice();
    if (mo.isItem()) {
        menu.add(Menu.NONE, Silanoid.CTXT_PLAY, Menu.NONE, 
                                        R.string.play_item);
        menu.add(Menu.NONE, Silanoid.CTXT_PLAY_ALL, Menu.NONE, 
                                        R.string.play_all);
        if (mo.getDevice() instanceof CyberServer &&
                mService.getRenderer() != null &&
                (mService.getRenderer().getProperties() & 
                 RendererIfc.PLAYCONTAINER) != 0) {
            menu.add(Menu.NONE, Silanoid.CTXT_PLAY_CONT, Menu.NONE, 
                                        R.string.play_container);
        }
        menu.add(Menu.NONE, Silanoid.CTXT_QUEUE, Menu.NONE, 
                                        R.string.queue_item);
        menu.add(Menu.NONE, Silanoid.CTXT_QUEUE_ALL, Menu.NONE, 
                                        R.string.queue_container);
        menu.add(Menu.NONE, Silanoid.CTXT_INSERT, Menu.NONE, 
                                        R.string.insert_item);
        if (!mo.isFlagged(MediaObject.TRANSIENT)) {
                menu.add(Menu.NONE, Silanoid.CTXT_ADD_ITEM, Menu.NONE, 
                                        R.string.add_item_to);
        }
        if (mo.isDownloadable()) {
            menu.add(Menu.NONE, Silanoid.CTXT_DOWNLD, Menu.NONE, 
                                        R.string.download);
        }
        menu.add(Menu.NONE, Silanoid.CTXT_WEBINFO, Menu.NONE, R.string.webinfo);
    }
    else if (mo.isContainer()) {
        menu.add(Menu.NONE, Silanoid.CTXT_OPEN, Menu.NONE, 
                                        R.string.open);
    }
    if (mo.isFlagged(MediaObject.FAVOURITE)) {
        menu.add(Menu.NONE, Silanoid.CTXT_DELETE, Menu.NONE, 
                                        R.string.delete);
    }
    if (device != null) {
        device.createContextMenu(position, menu);
    }
    return;
}

/**
 * Returns false for devices, for CTXT_DELETE on a non-favourite, and for any id not handled here,
 * so the caller can still handle them.
 */
public boolean contextItemSelected(int item, int position)
{
    MediaObject mo = get(position);
    if (mo.isDevice()) {
        return false;
    }
    switch (item) {
    case Silanoid.CTXT_DELETE:
        if (mo.isFlagged(MediaObject.FAVOURITE)) {
            mService.deleteFavourite(position);
            return true;
        }
        break;
    case Silanoid.CTXT_PLAY:
        mService.play(mo);
        return true;
    case Silanoid.CTXT_QUEUE:
        mService.queueBrowserItem(mo);
        return true;
    case Silanoid.CTXT_QUEUE_ALL:
        mService.queueBrowserItems();
        return true;
    case Silanoid.CTXT_PLAY_ALL:
        mService.playContainer(mo);
        return true;
    case Silanoid.CTXT_OPEN:
        cd(position);
        return true;
    case Silanoid.CTXT_ADD_ITEM:
        mService.getActivity().addItem(mo);
        return true;
    case Silanoid.CTXT_FAVOURITE:
        mService.addToFavourites(mo);
        return true;
    case Silanoid.CTXT_DOWNLD:
        Apply.background(mService.getActivity(), "download", mo);
        return true;
    case Silanoid.CTXT_INSERT:
        mService.insertBrowserItem(mo);
        return true;
    case Silanoid.CTXT_PLAY_CONT:
        mService.dlnaPlayContainer(mo, position);
        return true;
    }
    return false;
}

/**
 * Searches within the container at the top of the history, using that container's server.
 */
public void search()
{
    MediaObject mo = mParents.getItem(0).parent;
    ServerIfc server = mo.getServer();
    if (server != null) {
        server.search(mo);
    }
}

/**
 * Below the root the current container's server is searched; at the root the local server is used.
 */
public void searchOther(String term)
{
    ServerIfc server;
    if (mParents.getCount() > 1) {
        server = mParents.getItem(0).parent.getServer();
    }
    else {
        server = mService.getLocalServer();
    }
    Apply.apply(server, "searchOther", new Object[]{term});
}

public void onLayoutChange()
{
    Apply.apply(mGui, "onLayoutChange");
}

/**
 * Drops every cached adapter, so going back re-browses each level.
 */
public void clearCache()
{
    for (int i = 0; i < mParents.getCount(); i++) {
        mParents.getItem(i).adapter = null;
    }
}

/**
 * Only below the root, since the root entry is not a server container.
 */
public void addToFavourites()
{
    if (mParents.getCount() >= 2) {
        MediaObject mo = mParents.getItem(0).parent;
        mService.addToFavourites(mo);
    }
}

/**
 * Writes each object's device UDN into its metadata, then serializes and compresses the queue.
 * deserializeQueue sets the device from mService.getServer when reading.
 */
byte[] serialize(MediaQueue queue)
{
    for (MediaObject mo: queue) {
        if (mo != null && mo.getDevice() != null) {
            mo.setMetaData(MediaObject.DEVICE_UDN, mo.getDevice().getUDN());
        }
    }
    return Util.compress(Util.serialize(queue));
}

MediaQueue deserializeQueue(byte[] data) throws Exception
{
    Log.v(TAG, "compressed:   " + data.length);
    byte[] tmp = Util.decompress(data);
    Log.v(TAG, "uncompressed: " + tmp.length);
    MediaQueue queue = (MediaQueue) Util.deserialize(tmp);
    for (MediaObject mo: queue) {
        ServerIfc server = mService.getServer(mo);
        mo.setDevice(server);
    }
    return queue;
}

/**
 * Cache key from the server UDN, object id, starting index and the global requested count. Pages
 * and page sizes are therefore stored apart. Example: UDN "uuid:x", id "12", start 0, count 50
 * gives "uuid:x:12?s=0&r=50".
 */
String getContainerKey(MediaObject mo)
{
    return mo.getServer().getUDN() + ":" + mo.getId() +
                "?s=" + mo.getStartingIndex() + "&r=" +
                Silanoid.requestedCount;
}

/**
 * Stores the history except its last entry, the library root. Entries whose server lacks property
 * bit 0x20 are skipped. Each stored object is a copy with its device UDN and saved scroll position
 * added, so the live history entries are not changed.
 */
String serialize(ArrayAdapter<Parent> parents)
{
    Vector<MediaObject> vm = new Vector<MediaObject>();
    for (int i = 0; i < parents.getCount()-1; i++) {
        MediaObject mo;
        Parent p0 = parents.getItem(i);
        mo = p0.parent;
        if (mo != null) {
            mo = new MediaObject(mo);
            if (mo.getDevice() != null) {
                ServerIfc server = mo.getServer();
                if ((server.getProperties() & 0x20L) == 0) {
                    continue;
                }
                mo.setMetaData(MediaObject.DEVICE_UDN, server.getUDN());
            }
            mo.setPosition(p0.position);
        }
        vm.add(mo);
    }
    return Util.stringSerialize(vm);
}

/**
 * Gives the cached queue for this key and update id, or null. A missing entry, a disabled cache or
 * a broken entry all give null. A broken entry is deleted so it fails only once, and the caller
 * then browses.
 */
MediaQueue getEq(String id, long ts)
{
    MediaQueue queue = null;
    if (SdcardCache.getEnabled()) {
        try {
            byte[] data = SdcardCache.getEq(id, ts);
            if (data != null) {
                queue = deserializeQueue(data);
            }
        }
        catch (Throwable t) {
            Log.e(TAG, "faulty cache entry: " + id);
            SdcardCache.remove(id);
        }
    }
    return queue;
}

Point getListPosition()
{
    return mGui != null ? mGui.getListPosition() : new Point(0, 0);
}

/**
 * A null position is ignored, so the list keeps its current scroll.
 */
void setListPosition(Point pos)
{
    Log.v(TAG, 
        "setListPosition " + pos +
                          " gui " + (mGui != null));
    if (pos != null) {
        Apply.apply(mGui, "setListPosition", new Object[]{pos});
    }
}

void setListAdapter(BrowserAdapter adapter)
{
    Apply.apply(mGui, "setListAdapter", new Object[]{adapter});
}

void setSpinnerSelection(int pos)
{
    Apply.apply(mGui, "setSpinnerSelection", pos);
}

/**
 * No-op while the SD card cache is disabled.
 */
void put(String id, MediaQueue queue, long ts)
{
    if (SdcardCache.getEnabled()) {
        SdcardCache.put(id, serialize(queue), ts);
    }
}

/**
 * Rebuilds history entries, each taking the scroll position saved in its MediaObject. Null data
 * gives an empty vector.
 */
Vector<Parent> deserializeParents(String serial)
{
    Log.v(TAG, "serial string: " + '\'' + serial + '\'');
    @SuppressWarnings("unchecked")
    Vector<MediaObject> vm = (Vector<MediaObject>) Util.deserialize(serial);
    Vector<Parent> vp = new Vector<Parent>();
    if (vm != null) {
        for (MediaObject mo: vm) {
            vp.add(new Parent(mo, mo.getPosition()));
        }
    }
    return vp;
}

public void saveParents()
{
    SharedPreferences.Editor editor = mPrefs.edit();
    Log.v(TAG, "serialize mParents");
    String serial = serialize(mParents);
    editor.putString("browser_state",
                     serial);
    editor.commit();
}

/**
 * Stores the current scroll position in the top history entry, as the GUI reports it.
 */
public void savePosition()
{
    if (!mParents.isEmpty()) {
        mParents.getItem(0).position = getListPosition();
        Log.v(TAG, "save position " + mParents.getItem(0).position);
    }
}

public void setPosition()
{
    if (!mParents.isEmpty()) {
        setListPosition(mParents.getItem(0).position);
    }
}

/**
 * Restores the saved history. Element 0 is the deepest level; it is opened through cd, which first
 * pushes the other saved levels.
 */
public void readParents()
{
    String serial = mPrefs.getString("browser_state", null);
    if (serial != null) {
        Vector<Parent> vp = deserializeParents(serial);
        if (vp != null && vp.size() != 0) {
            cd(vp.get(0).parent, vp);
            Log.v(TAG, "saved position " + vp.get(0).position);
        }
    }
}

public boolean containsItems()
{
    BrowserAdapter adapter = getAdapter();
    boolean b = false;
    for (int i = 0; i < adapter.getCount(); i++) {
        if (adapter.getItem(i).isItem()) {
            b = true;
            break;
        }
    }
    return b;
}

/**
 * Sorts a copy of all current entries; getPlaylist(true) removes nothing. The sorted list is shown
 * in a fresh adapter.
 */
public void sortBrowser(int type)
{
    MediaQueue queue = new MediaQueue(getPlaylist(true));
    MediaQueue.sort(queue, type);
    mAdapter = new BrowserAdapter(mService, queue);
    mAdapter.setCheck(mCheck);
    setListAdapter(mAdapter);
}

@Override public void finalize()
{
    // Interrupts a pending delayed update. Its sleep then ends with an exception, and the stale
    // server list is not shown.
    if (mUpdater != null) {
        mUpdater.interrupt();
        mUpdater = null;
    }
}

}
