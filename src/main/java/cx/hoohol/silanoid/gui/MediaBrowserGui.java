/*
 * Binds a MediaBrowser to the activity's browser list, parent-path spinner and add, replace and
 * search buttons. setUpGui looks the views up in the activity, so it must run after the layout is
 * set, and it can be called again to rebind while keeping the scroll position. tearDownGui drops
 * the list and spinner references. Tapping an item runs the action stored in the "browserdefault"
 * preference, tapping a container changes directory in the background, and choosing spinner entry
 * n calls cd(-n).
 */
package cx.hoohol.silanoid.gui;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import cx.hoohol.silanoid.MediaBrowser;
import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.silanoid.server.ServerIfc;
import cx.hoohol.util.Apply;
import cx.hoohol.util.Log;

public class MediaBrowserGui implements AdapterView.OnItemClickListener {
	private static final String TAG = "MediaBrowserGui";
	
	private Silanoid mApp;
	private SilService mService;
	private MediaBrowser mBrowser;
	private SharedPreferences mPrefs;
	
    private Spinner mSpinner;
    private ListView mList;
    private ImageButton mAdd;
    private ImageButton mReplace;
    private ImageButton mSearch;

	public MediaBrowserGui(Silanoid app, MediaBrowser mb) {
		mApp = app;
		mService = app.getService();
		mBrowser = mb;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mService);
	}
	
	public void setUpGui() {
		Point position = null;
		// When rebinding, the old list's context-menu registration is undone and its scroll
		// position is saved. The position is then restored on the new list so a rebind does not
		// jump to the top.
		if (mList != null) {
			mApp.unregisterForContextMenu (mList);
			position = getListPosition();
		}
		
		mList = (ListView)mApp.findViewById(R.id.browserlist);

		mSpinner = (Spinner)mApp.findViewById(R.id.browser_spinner);
		mSearch = (ImageButton)mApp.findViewById(R.id.search);
		mAdd = (ImageButton)mApp.findViewById(R.id.add2);
		mReplace = (ImageButton)mApp.findViewById(R.id.replace2);

		mList.setAdapter(mBrowser.getAdapter());
		mList.setOnItemClickListener(this);
		
		mApp.registerForContextMenu(mList);

		setListPosition(position);
		
        mSpinner.setAdapter(mBrowser.getParents());
        mSpinner.setBackgroundResource(R.drawable.btn_dropdown_normal);
        mSpinner.setOnItemSelectedListener(new SpinnerItemSelectedListener());
        
        updateButtons();
        updateSearchButton();
	}

	/**
	 * Buttons stay referenced, but mList and mSpinner are null afterwards. Methods that use them
	 * need setUpGui first.
	 */
	public void tearDownGui() {
		if (mList != null)
			mApp.unregisterForContextMenu(mList);
		mList = null;
		mSpinner = null;
	}

	public Point getListPosition() {
		// The Point is used as a pair: x is the first visible adapter position and y is the pixel
		// top of the first child, or 0 when there are no children. setListPosition feeds both to
		// setSelectionFromTop.
		int position = mList.getFirstVisiblePosition();
		View v = mList.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		return new Point(position, top);
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int i, long l) {
		Log.v(TAG, "onclick position: " + i + " id: " + l);
		
		final MediaObject mo = mBrowser.get(i);
		if (mo.isItem()) {
			// The fallback "play_all", like any other unmatched value, plays the container through
			// playContainer(mo).
			String action = mPrefs.getString("browserdefault", "play_all");
			if (action.equals("insert_item"))
				mService.insertBrowserItem(mo);
			else if (action.equals("queue_item"))
				mService.queueBrowserItem(mo);
			else if (action.equals("queue_container"))
				mService.queueBrowserItems();
			else if (action.equals("play_item"))
				mService.play(mo);
			else
				mService.playContainer(mo);
		} else {
			// Change directory in background
			Apply.background(mBrowser, "cd", i);
		}
	}

	public void onLayoutChange() {
		mList.invalidateViews();
	}

	public void setListPosition(Point position) {
		Log.v(TAG, "setListPosition " + position);
		
		// A null position, as on the first setUpGui, leaves the list where it is.
		if (position != null) {
			mList.setSelectionFromTop(position.x, position.y);
		}
	}

	public void setListAdapter(BrowserAdapter listAdapter) {
		mList.setAdapter(listAdapter);
		
		updateButtons();
		updateSearchButton();
	}

	public void setSpinnerSelection(int selection) {
		mSpinner.setSelection(selection);
	}
	
	public void updateButtons() {
		updateButtons(mBrowser.containsItems());
	}

	/**
	 * INVISIBLE rather than GONE keeps the buttons' space in the layout.
	 */
	public void updateButtons(boolean enabled) {
		if (mAdd != null)
			mAdd.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
		if (mReplace != null)
			mReplace.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
	}
	
	void updateSearchButton() {
		ArrayAdapter<MediaBrowser.Parent> parents = mBrowser.getParents();
		MediaObject mo = parents.getItem(0).parent; 
		ServerIfc s = mo.getServer();
		// Search is shown only when there is more than one parent entry and the first entry's
		// server exists and reports that object as searchable.
		if (parents.getCount() <= 1 || s == null || !s.isSearchable(mo)) {
			mSearch.setVisibility(View.GONE);
		} else {
			mSearch.setVisibility(View.VISIBLE);
		}
	}
	
	public class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			Log.v(TAG, "spinner selected position: " + pos);
			// Position 0 does nothing. Position 2, for example, calls cd(-2).
			if (pos > 0)
				mBrowser.cd(-pos);
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) { }
	}	

}
