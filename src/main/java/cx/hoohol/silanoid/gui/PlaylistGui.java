/*
 * Binds the playlist screen to a Playlist model and the service. setUpGui finds the list and the
 * title button, wires the listeners, installs the playlist's current adapter and scrolls to the
 * playing entry, so it must run before the other methods, which all use mList or mTitle. Tapping a
 * row either starts playback at that index or calls cd on it, depending on whether the playlist is
 * shown. The title button opens the renderer dialog on click and a renderer command menu on long
 * press. In edit mode, drops call Playlist.move and removals call Playlist.remove.
 */
package cx.hoohol.silanoid.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cx.hoohol.silanoid.Playlist;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.silanoid.renderer.RendererIfc;
import cx.hoohol.util.DnDListView;
import cx.hoohol.util.Log;

import java.util.Vector;

/**
 * One object serves as every listener, so setEdit can switch editing on or off by passing either
 * this or null.
 */
public class PlaylistGui implements AdapterView.OnItemClickListener,
        DnDListView.DragListener, DnDListView.DropListener,
        DnDListView.RemoveListener,
        View.OnClickListener, View.OnLongClickListener {
    private static final String TAG = "Playlist";

    private Silanoid mApp;
    private Playlist mPlaylist;

    private DnDListView mList;
    private TextView mTitle;
    private SilService mService;

    public PlaylistGui(Silanoid app, Playlist playlist) {
        mApp = app;
        mService = app.getService();
        mPlaylist = playlist;
    }

    public void setUpGui() {
        boolean keep = false;
        Point position = null;

        // Unregisters the previous list first, so a repeated setUpGui does not leave the old view
        // registered for context menus.
        if (mList != null) {
            mApp.unregisterForContextMenu(mList);
        }
        // Ids of the views that get both click and long-click handlers in the loop below; a
        // missing view is skipped there.
        int buttonids[] = {
                R.id.player_title,
        };

        // Playlist
        mList = (DnDListView) mApp.findViewById(R.id.playlist);
        mTitle = (Button) mApp.findViewById(R.id.player_title);
        mList.setOnItemClickListener(this);
        mApp.registerForContextMenu(mList);

        mList.setDragId(R.id.pl_icon);
        // Needs mTitle and mList assigned above: it writes the title and then calls updateAdapter,
        // which sets the adapter and scrolls to the playing entry.
        updateRenderer(mService.getRenderer()); // mTitle text, adapter
        mList.setAdapter(mPlaylist.getCurrentAdapter());
        mList.setRemoveMode(1);

        // For onClick:
        for (int i : buttonids) {
            View button = mApp.findViewById(i);
            if (button != null) {
                button.setOnClickListener(this);
                button.setOnLongClickListener(this);
            }
        }

        if (keep)
            setPosition(mList, position);
        else
            updatePosition();
        Log.v(TAG, "s mList is " + (mList != null ? "not " : "") + "null");
    }

    public void tearDownGui() {
        mList.setAdapter(null);
    }

    @Override
    public void onClick(View v) {
        // Only the title id is handled; clicks on any other view are ignored.
        switch (v.getId()) {
        case R.id.player_title:
            mApp.rendererDialog(false);
            break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Stays false when there is no renderer, so the long press is reported as not consumed.
        boolean consumed = false;
        switch (v.getId()) {
        case R.id.player_title:
            final RendererIfc renderer = mPlaylist.getRenderer();
            if (renderer == null)
                break;
            // The menu is built on a new thread, and the finished builder is handed to
            // mService.applyOnUi with the method name "show" instead of being shown from this
            // thread.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The menu vector is a flat list of pairs: command id, then string resource
                    // id. The pair (CTXT_INFO, properties) is always appended, so with two
                    // renderer entries it holds six values and three dialog items.
                    final Vector<Integer> menu = renderer.createContextMenu();
                    menu.add(Integer.valueOf(Silanoid.CTXT_INFO));
                    menu.add(Integer.valueOf(R.string.properties));
                    int i;

                    for (i = 0; i < menu.size(); i++) {
                        Log.v(TAG, "menu " + i + ": " + menu.get(i));
                    }
                    // Dialog item i takes its label from index 2i+1, so a tap on item i maps back
                    // to the command id at index 2i.
                    CharSequence items[] = new CharSequence[menu.size() / 2];
                    for (i = 0; i < items.length; i++) {
                        Log.v(TAG, "items " + i + ": " + menu.get(i * 2) +
                                ", " + menu.get(i * 2 + 1));
                        Log.v(TAG, " = " +
                                mApp.getString(menu.get(i * 2 + 1))
                                );
                        items[i] = mApp.getString(menu.get(i * 2 + 1));
                    }

                    AlertDialog.Builder ad = new AlertDialog.Builder(mApp);
                    ad.setCancelable(true);
                    ad.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int item) {
                            // A tap on the second item (item 1) sends menu.get(2), the command id
                            // of the second pair, with 0 as the second argument.
                            renderer.contextItemSelected(
                                    menu.get(item * 2), 0);
                        }
                    });
                    mService.applyOnUi(ad, "show");
                }
            });
            t.start();
            // Set as soon as the thread starts, before the menu exists.
            consumed = true;
            break;
        }
        return consumed;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {
        Log.v(TAG, "onclick position: " + position + " id: " + id);
        // When the playlist itself is shown, the row index is passed to the service to play;
        // otherwise the row is opened with cd.
        if (mPlaylist.showsPlaylist())
            mService.play(position);
        else
            mPlaylist.cd(position);
    }

    /**
     * Returns the first visible adapter index as x and the pixel top of the first child as y; y
     * stays 0 when the list has no children.
     */
    private Point getPosition(ListView list) {
        int y = 0;
        int x = list.getFirstVisiblePosition();
        View v = list.getChildAt(0);
        if (v != null)
            y = v.getTop();
        return new Point(x, y);
    }

    /**
     * A null position leaves the scroll state unchanged.
     */
    private void setPosition(ListView list, Point position) {
        if (position != null) {
            list.setSelectionFromTop(position.x, position.y);
        }
    }

    public void scrollTo(final int position) {
        PlaylistAdapter adapter = mPlaylist.getCurrentAdapter();
        // Negative indexes and indexes past the current adapter's count do nothing.
        if (position >= 0 && position < adapter.getCount()) {
            // Scrolls only when the target is above the first visible row or at or after the last
            // visible one. With rows 10 to 20 visible, position 20 scrolls and position 15 does
            // not.
            if ((position < mList.getFirstVisiblePosition()) ||
                    (position >= mList.getLastVisiblePosition())) {
                Log.v(TAG, "setSelectionFromTop " + position);
                mApp.runOnUiThread(new Runnable() {
                    public void run() {
                        mList.setFastScrollEnabled(false);
                        // Puts the target row 100 pixels below the top of the list.
                        mList.setSelectionFromTop(position, 100);
                        mList.setFastScrollEnabled(true);
                    }});
            }
        }
    }

    public void onLayoutChange() {
        mList.invalidateViews();
    }

    public void updateAdapter() {
        mList.setAdapter(mPlaylist.getCurrentAdapter());
        updatePosition();
    }

    public void updatePosition() {
        int position = mPlaylist.getPlayingPlaybackIdx();
        // A negative playback index is skipped, so nothing scrolls.
        if (position >= 0) {
            scrollTo(position);
        }
    }

    public void updateRenderer(RendererIfc renderer) {
        if (renderer == null) {
            mTitle.setText(R.string.renderer);
        } else {
            mTitle.setText(renderer.getFriendlyName());
        }
        // Each renderer change reinstalls the current adapter and scrolls to the playing entry
        // again.
        updateAdapter();
    }

    public void setEdit(boolean on) {
        Log.v(TAG, "e mList is " + (mList != null ? "not " : "") + "null");
        // Null listeners turn off the drag, drop and remove callbacks.
        mList.setDragListener(on ? this : null);
        mList.setDropListener(on ? this : null);
        mList.setRemoveListener(on ? this : null);
    }

    public void updateView(final int pos) {
        mApp.runOnUiThread(new Runnable() {
                public void run() {
                    // The child index is the adapter position minus the first visible position.
                    // For pos 12 with row 10 first, this is child 2. getChildAt gives null for
                    // rows that are off screen, so only visible rows are refreshed.
                    View view = mList.getChildAt(pos -
                            mList.getFirstVisiblePosition());
                    if (view != null) {
                        // Passes the existing row as the convert view so the adapter rebinds it in
                        // place; the returned view is not used.
                        mList.getAdapter().getView(pos, view, mList);
                    }
                }
            });
    }

    public void updatePlayingView(final int pos) {
        mApp.runOnUiThread(new Runnable() {
                public void run() {
                    // Any exception is swallowed, so a failed refresh leaves the row as it was.
                    try {
                        View view = mList.getChildAt(pos -
                                mList.getFirstVisiblePosition());
                        if (view != null) {
                            ((PlaylistAdapter) mList.getAdapter()).
                                    updatePlaying(pos, view, mList);
                        }
                    } catch (Exception e) {
                    }
                }
            });
    }

    @Override
    public void onDrag(int from, int to) {
        Log.v(TAG, "onDrag " + from + " -> " + to);
    }

    @Override
    public void onDrop(int from, int to) {
        Log.v(TAG, "onDrop " + from + " -> " + to);
        mPlaylist.move(from, to);
    }

    @Override
    public void onRemove(int which) {
        Log.v(TAG, "onRemove " + which);
        mPlaylist.remove(which);
    }
}
