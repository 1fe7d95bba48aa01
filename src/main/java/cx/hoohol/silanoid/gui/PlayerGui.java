/*
 * Connects the player screen's widgets to a Player. setUpGui binds the view fields from mApp's
 * layout and registers this one object as the listener for clicks, long clicks, double taps,
 * flings, keys, the seek bar and the volume slide bar. It then refills the views from the player's
 * state. User input goes to the player by method name through mApp.execute or Apply.apply, or to
 * server searches and dialogs. The public update methods post their view changes with
 * runOnUiThread, because they can be reached from other threads. mTracking is shared between the
 * seek bar callbacks and setCurrentPosition, and mAlbumArtURL between the UI thread and the
 * cover-loading thread.
 */
package cx.hoohol.silanoid.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import cx.hoohol.silanoid.AndrMediaObject;
import cx.hoohol.silanoid.AndrMediaType;
import cx.hoohol.silanoid.MediaBrowser;
import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.PictureUtil;
import cx.hoohol.silanoid.Player;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.silanoid.server.CoverSelectServer;
import cx.hoohol.silanoid.server.ServerIfc;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Apply;
import cx.hoohol.util.BitmapCache;
import cx.hoohol.util.Log;
import cx.hoohol.util.SlideBar;
import cx.hoohol.util.SquareImageButton;
import cx.hoohol.util.Util;

import java.util.Vector;

/**
 * A single instance serves as listener for every widget, so each handler tells its source apart by
 * switching on the view id.
 */
public class PlayerGui implements SeekBar.OnSeekBarChangeListener, SlideBar.OnSlideBarChangeListener, View.OnClickListener, View.OnLongClickListener, SquareImageButton.OnFlingListener, SquareImageButton.OnDoubleTapListener, View.OnKeyListener {

	private static final String TAG = "PlayerGui";
	private Silanoid mApp;
	private Player mPlayer;
	private SilService mService;
	private SharedPreferences mPrefs;
	
	private TextView mAlbum, mArtist, mAuthor, mBitrate, mBps, mCh, mKhz, mLeft, mMime, mOpus, mRight, mStationID, mTitle, mTitleA, mTitleB;
	private ImageButton mPause, mPlay, mRating, mRepeat, mRPause, mRStop, mRepeat2 = null;
	private SquareImageButton mAlbumArt;

	/**
	 * Set from the cover-loading thread and read on the UI thread. setUpGui resets it to null so
	 * that the first updateGui after a rebind loads the cover into the new view.
	 */
	private String mAlbumArtURL; // used as last result
	private SeekBar mSB;
	private SlideBar mVolume;
	private View mPlayCtrl;
	private View mResource;
	private View mTitleInfo, mTitleInfoA, mTitleInfoB, mSeekBar, mFlipper;
	/**
	 * True while the user drags the seek bar. setCurrentPosition then skips its update, so
	 * playback progress does not move the thumb away from the finger.
	 */
	private boolean mTracking;
	/**
	 * Scale mode used only in fullscreen, where a cover click toggles it: true means FIT_CENTER
	 * and false means CENTER_CROP. Outside fullscreen the "aart_inside" preference decides
	 * instead.
	 */
	private boolean mAArtInside = true;

	public PlayerGui(Silanoid app, Player pl) {
		mApp = app;
		mService = app.getService();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		mPlayer = pl;
	}

	/**
	 * These accessors read the display and playback state held by mPlayer rather than keeping
	 * copies in this class.
	 */
	long getCurrentPosition() {
		return mPlayer.getCurrentPosition();
	}
	boolean getVisibleInfo() {
		return mPlayer.getVisibleInfo();
	}
	boolean getFullScreen() {
		return mPlayer.getFullScreen();
	}
	MediaObject getCurrentItem() {
		return mPlayer.getCurrentItem();
	}
	MediaObject getGuiItem() {
		return mPlayer.getGuiItem();
	}
	int getPlayMode() {
		return mPlayer.getPlayMode();
	}
	long getCurrentDuration() {
		return mPlayer.getCurrentDuration();
	}

	/**
	 * Looks up every view again from mApp's current layout and restores the player's state into
	 * it, so it can be repeated after the content view changes. Views used without a null check,
	 * such as the cover, the seek bar and the text fields, must exist in every layout.
	 */
	public void setUpGui() {

		// Read before anything is reset so that setCurrentPosition at the end can restore the
		// position after mLeft was set to "0:00".
		long position = getCurrentPosition();

		int[] toButtons = { R.id.rating, R.id.next, R.id.play, R.id.pause, R.id.previous, R.id.rpause,
				R.id.rstop, R.id.stop, R.id.repeat, R.id.repeat2 };
		for (int id : toButtons) {
			ImageButton btn = (ImageButton) mApp.findViewById(id);
			// Each button found gets both this click and long-click listener; ids missing from the
			// layout are skipped.
			if (btn != null) { // not every layout has all buttons
				btn.setOnClickListener(this);
				btn.setOnLongClickListener(this);
			}
		}

		mAlbum = (TextView) mApp.findViewById(R.id.album);
		mAlbumArt = (SquareImageButton) mApp.findViewById(R.id.album_art);
		mAlbumArtURL = null;
		mAlbumArt.setOnClickListener(this);
		mAlbumArt.setOnDoubleTapListener(this);
		mAlbumArt.setOnKeyListener(this);
		mAlbumArt.setOnLongClickListener(this);
		mAlbumArt.setOnFlingListener(this);

		mArtist = (TextView) mApp.findViewById(R.id.artist);
		mAuthor = (TextView) mApp.findViewById(R.id.author);
		mBitrate = (TextView) mApp.findViewById(R.id.bitrate);
		mBps = (TextView) mApp.findViewById(R.id.bps);
		mCh = (TextView) mApp.findViewById(R.id.ch);
		mFlipper = mApp.findViewById(R.id.flipper_2c);
		mKhz = (TextView) mApp.findViewById(R.id.khz);
		mLeft = (TextView) mApp.findViewById(R.id.elapsed_left);
		mMime = (TextView) mApp.findViewById(R.id.mime);
		mOpus = (TextView) mApp.findViewById(R.id.opus);
		mPause = (ImageButton) mApp.findViewById(R.id.pause);
		mPlay = (ImageButton) mApp.findViewById(R.id.play);
		mPlayCtrl = mApp.findViewById(R.id.player_ctrl);
		mRating = (ImageButton) mApp.findViewById(R.id.rating);
		mRepeat = (ImageButton) mApp.findViewById(R.id.repeat);
		mRepeat2 = (ImageButton) mApp.findViewById(R.id.repeat2);
		mResource = mApp.findViewById(R.id.resource);
		mRight = (TextView) mApp.findViewById(R.id.elapsed_right);
		mRPause = (ImageButton) mApp.findViewById(R.id.rpause);
		mRStop = (ImageButton) mApp.findViewById(R.id.rstop);
		mSB = (SeekBar) mApp.findViewById(R.id.elapsed);
		mStationID = (TextView) mApp.findViewById(R.id.station_id);
		mTracking = false;

		View volumeView = mApp.findViewById(R.id.volume);
		// Only layouts with a volume view get a slide bar listener.
		if (volumeView != null)
		{
			mVolume = (SlideBar) volumeView;
			mVolume.setOnSlideBarChangeListener(this);
		}

		mSeekBar = mApp.findViewById(R.id.seekbar);

		mTitle = (TextView) mApp.findViewById(R.id.title);
		mTitleA = (TextView) mApp.findViewById(R.id.title_a);
		mTitleB = (TextView) mApp.findViewById(R.id.title_b);
		mTitleInfo = mApp.findViewById(R.id.titleinfo);
		mTitleInfoA = mApp.findViewById(R.id.titleinfo_a);
		mTitleInfoB = mApp.findViewById(R.id.titleinfo_b);

		mSB.setOnSeekBarChangeListener(this);

		mAlbum.setText(mApp.getString(R.string.unkn_album));
		mArtist.setText(mApp.getString(R.string.unkn_artist));

		mAuthor.setVisibility(View.GONE);
		mOpus.setVisibility(View.GONE);
		mStationID.setVisibility(View.GONE);
		// An anonymous MediaObject whose instance initializer sets the placeholder title lets
		// setTitle fill all the title views the same way a real item would.
		setTitle(new MediaObject()
						 {
							 {
								 setTitle(mApp.getString(R.string.unkn_title));
							 }});
		mLeft.setText("0:00");
		mRight.setText("");

		// The following calls reapply play mode, play state, the current item, text sizes,
		// position, info visibility and fullscreen, in that order, to the newly bound views.
		mPlayer.setPlayMode(getPlayMode());
		mPlayer.updatePlayState();
		if (getGuiItem() != null)
			updateGui(getGuiItem());
		onLayoutChange();
		setCurrentPosition(position);
		setVisibleInfo(getVisibleInfo());
		setFullScreen(getFullScreen());
	}
	
	/**
	 * Base size is 16sp, or 20sp on a large screen in single-column mode. A fontSize of -1, 1, 2
	 * or 3 overrides this with 12, 20, 24 or 36, and any other value keeps the base.
	 */
	public void onLayoutChange() {
		float sz = 16;
		if (Silanoid.isLargeScreen() && !mApp.is2Columns())
			sz = 20;

		switch (Silanoid.fontSize) {
		case -1:
			sz = 12; break;
		case 1:
			sz = 20; break;
		case 2:
			sz = 24; break;
		case 3:
			sz = 36; break;
		}

		// Secondary text is 7/8 of the title size: 16 gives 14sp and 20 gives 17.5sp. mTitleB is
		// drawn at 1.5 times the size, e.g. 24sp for a base of 16.
		float sz0 = 3.5f * sz/4;
		mAlbum.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz0);
		mArtist.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz0);
		mAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz0);
		mLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz0);
		mOpus.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz0);
		mRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz0);
		mStationID.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz0);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
		if (mTitleA != null)
			mTitleA.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
		if (mTitleB != null)
			mTitleB.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz*3/2);

		// Preference defaults are cropped scaling and a square cover.
		mAlbumArt.setScaleType(mPrefs.getBoolean("aart_inside", false) ? 
								   ScaleType.FIT_CENTER : ScaleType.CENTER_CROP);
		mAlbumArt.setQuadratic(mPrefs.getBoolean("square_cover", true));
	}

	/**
	 * Builds the cover context menu as two parallel lists, where the dialog's index i maps back to
	 * the action ops.get(i). Album and artist browsing are offered only when the item's server
	 * reports capability 2 or 3 respectively. Transient items get no "add item" entry. This method
	 * is started through Apply.background from onLongClick, so the dialog is shown by way of
	 * mService.applyOnUi rather than directly.
	 */
	public void clickCover() {
		final Vector<Integer> ops = new Vector<Integer>();
		Vector<String> titles = new Vector<String>();
		MediaObject mo = getGuiItem();
		if (mo == null)
			return;
		ops.add(Silanoid.CTXT_INFO);
		titles.add(mApp.getString(R.string.properties));
		ops.add(Silanoid.CTXT_WEBINFO);
		titles.add(mApp.getString(R.string.webinfo));
		if (!mo.isFlagged(MediaObject.TRANSIENT))
		{
			ops.add(Silanoid.CTXT_ADD_ITEM);
			titles.add(mApp.getString(R.string.add_item_to));
		}
		ServerIfc server = mService.getServer(mo);
		if (server != null)
		{
			if (server.getCapability(2))
			{
				ops.add(Silanoid.CTXT_SALBUM);
				titles.add(mApp.getString(R.string.browse_album));
			}
			if (server.getCapability(3))
			{
				ops.add(Silanoid.CTXT_SARTIST);
				titles.add(mApp.getString(R.string.browse_artist));
			}
		}
		ops.add(Silanoid.CTXT_MAIL);
		titles.add(mApp.getString(R.string.share));
		if (ops.size() == 0)
			return;
		if (ops.size() != 1)
		{
			// setItems needs an array, so the titles are copied in the same order as ops.
			final String[] items = new String[titles.size()];
			for (int i=0; i<items.length; i++)
				items[i] = titles.get(i);

			AlertDialog.Builder builder = new AlertDialog.Builder(mApp);
			builder.setCancelable(true);
			builder.setItems(items,
							 new DialogInterface.OnClickListener() {
								 public void onClick(DialogInterface dialog, int item) {
									 clickCover(ops.get(item));
								 }
							 });
			mService.applyOnUi(builder, "show");
		}
		else
			clickCover(ops.get(0));
	}
	
	/**
	 * Search and add actions use the playing item from getCurrentItem, while properties, web info
	 * and sharing use the displayed item from getGuiItem. Both must be non-null or nothing
	 * happens. Search actions call server methods by name and then switch to the browser screen.
	 */
	public void clickCover(int op) {
		MediaObject item = getCurrentItem();
		MediaObject gui_item = getGuiItem();
		if (item == null || gui_item == null)
			return;
		String address = null;
		switch (op) {
		// The performers and the title become one search term with separators replaced by spaces:
		// performers "A, B" and title "Song" give "A  B Song". The term is also stored in
		// MediaBrowser.searchTerm.
		case Silanoid.CTXT_SIMILAR: // free text search
			String term = item.getPerformerArtists();
			term = term + " " + item.getTitle();
			term = term.replace(',', ' ').replace(';', ' ');
			ServerIfc server = mService.getServer(item);
			MediaBrowser.searchTerm = term;
			Apply.apply(server, "searchOther", term);
			mApp.showScreen(Silanoid.BROWSER_SCREEN);
			return;
		case Silanoid.CTXT_ADD_ITEM: // add item to
			mApp.addItem(item);
			return;
		case Silanoid.CTXT_SALBUM: // browse album
			server = mService.getServer(item);
			Log.v(TAG, "server " + server + " album: " + item.getAlbum());
			Apply.apply(server, "searchAlbum", item.getAlbum());
			mApp.showScreen(Silanoid.BROWSER_SCREEN);
			return;
		case Silanoid.CTXT_SARTIST: // browse artist
			server = mService.getServer(item);
			// Only the first of the comma- or semicolon-separated artists is searched, so "A; B"
			// searches "A". A value made only of separators splits to an empty array, so no search
			// is made, but the browser screen is still shown.
			String[] artists = item.getPerformerArtists().split("[,;]");
			if (artists.length != 0)
			{
				String artist = artists[0];
				Apply.apply(server, "searchArtist", artist);
			}
			mApp.showScreen(Silanoid.BROWSER_SCREEN);
			return;
		case Silanoid.CTXT_COVER: // change cover
			// The query is the album artists followed by the album. Nothing happens when no cover
			// select server is available.
			String query = item.getAlbumArtists() + " " + item.getAlbum();
			CoverSelectServer covServer = mService.getCoverSelectServer();
			if (covServer != null)
				Apply.apply(covServer, "searchCover", query);
			return;
		case Silanoid.CTXT_WEBINFO: // web info
			mApp.webInfo(gui_item);
			return;
		case Silanoid.CTXT_INFO: // properties
			mApp.infoDialog(gui_item);
			return;
		// This case is the only one that presets a recipient; CTXT_MAIL shares with address left
		// null.
		case Silanoid.CTXT_MAILME: // share by mail
			address = "feedback@mail.example";
			break;
		case Silanoid.CTXT_MAIL: // share
			break;
		default:
			return;
		}

		// share info as text, optionally by mail
		try {
			// Any exception from building the intent or starting the chooser is swallowed, so the
			// share silently does nothing.
			final Intent emailIntent = new Intent(Intent.ACTION_SEND);
			// At log level Log.V or above the raw metadata is shared; otherwise a short summary is
			// shared.
			emailIntent.putExtra(Intent.EXTRA_TEXT, Log.level >= Log.V ? AndrMediaObject.toRawInfo(gui_item) : AndrMediaObject.toShortInfo(gui_item, mApp));
			emailIntent.setType("text/plain");
			if (address != null)
			{
				String[] recip = { address, "" };
				emailIntent.putExtra(Intent.EXTRA_EMAIL, recip);
			}
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Now Playing");
			mApp.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (Exception e) {
		}
	}

	/**
	 * The mode is used as the drawable level of the repeat buttons, so their images must provide
	 * one level per mode, 0 through 3. mRepeat2 exists only in some layouts.
	 */
	public void setPlayMode(final int mode)
	{
		mRepeat.setImageLevel(mode);
		if (mRepeat2 != null)
			mRepeat2.setImageLevel(mode);
	}
	
	
	/**
	 * mTitleB joins performer and title with " - " only when both are non-empty: "Artist" and
	 * "Song" give "Artist - Song", while an empty performer gives just "Song".
	 */
	void setTitle(MediaObject obj)
	{
		String title = obj.getTitle();
		if (mTitle != null)
			mTitle.setText(title);
		if (mTitleA != null)
			mTitleA.setText(title);
		if (mTitleB != null)
		{
			String performer = obj.getPerformerArtists();
			mTitleB.setText(performer + (performer.equals("") || title.equals("") ? "" : " - ") + title);
		}   
	}
	/**
	 * mTitleInfo and mTitleInfoA are alternatives, so exactly one of them is shown. mTitleInfoB is
	 * used only by fullscreen mode and is hidden here.
	 */
	public void setVisibleInfo(boolean visible)
	{
		Apply.apply(mTitleInfoB, "setVisibility", View.GONE);
		Apply.apply(mTitleInfo, "setVisibility", visible ? View.VISIBLE : View.GONE);
		Apply.apply(mTitleInfoA, "setVisibility", visible ? View.GONE : View.VISIBLE);
	}

	/**
	 * The system clears SYSTEM_UI_FLAG_HIDE_NAVIGATION on user interaction, which is why this is
	 * called again after each click, long click and fling on the cover. The flag requires API 14.
	 */
	public void completeAlbumSettings() {
		if (SilService.apiLevel >= 14 && getFullScreen())
		{
			// fullscreen and hidden navigation
			Apply.apply(mAlbumArt, "setSystemUiVisibility", View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}
	
	/**
	 * Leaving fullscreen restores the preference-driven square shape and scaling and clears the
	 * fullscreen and keep-screen-on window flags. Entering it uses a non-square cover scaled by
	 * mAArtInside, hides the controls, the seek bar, the resource info and the flipper, and shows
	 * only the mTitleInfoB overlay when info is visible.
	 */
	public void setFullScreen(boolean isFullScreen)
	{
		if (!isFullScreen)
		{
			mAlbumArt.setQuadratic(mPrefs.getBoolean("square_cover", true));
			mAlbumArt.setScaleType(mPrefs.getBoolean("aart_inside", false) ? 
									   ScaleType.FIT_CENTER : ScaleType.CENTER_CROP);
			mApp.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mApp.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			mAlbumArt.setQuadratic(false);
			mAlbumArt.setScaleType(mAArtInside ? ScaleType.FIT_CENTER : ScaleType.CENTER_CROP);
			mApp.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mApp.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		if (isFullScreen)
		{
			Apply.apply(mTitleInfo, "setVisibility", View.GONE);
			Apply.apply(mTitleInfoA, "setVisibility", View.GONE);
			Apply.apply(mTitleInfoB, "setVisibility", getVisibleInfo() ? View.VISIBLE : View.GONE);
		}
		else
			setVisibleInfo(getVisibleInfo());
		Apply.apply(mFlipper, "setVisibility", !isFullScreen ? View.VISIBLE : View.GONE);
		Apply.apply(mPlayCtrl, "setVisibility", !isFullScreen ? View.VISIBLE : View.GONE);
		Apply.apply(mResource, "setVisibility", !isFullScreen ? View.VISIBLE : View.GONE);
		Apply.apply(mSeekBar, "setVisibility", !isFullScreen ? View.VISIBLE : View.GONE);

		// The cover must be focusable and hold focus so that its key listener receives BACK, which
		// onKey uses to leave fullscreen.
		if (isFullScreen)
		{
			mAlbumArt.setFocusable(true);
			mAlbumArt.setFocusableInTouchMode(true);
			mAlbumArt.requestFocus();

			completeAlbumSettings();
		}
		else
		{
			mAlbumArt.setFocusable(false);
			mAlbumArt.setFocusableInTouchMode(false);

			Log.v(TAG, "before setSystemUiVisibility high");
			// Brings the status and navigation bars back after fullscreen hid them.
			Apply.apply(mAlbumArt, "setSystemUiVisibility", View.SYSTEM_UI_FLAG_VISIBLE);
			Log.v(TAG, "after  setSystemUiVisibility high");
		}
	}

	/**
	 * Player commands are passed by method name to mApp.execute. The repeat buttons cycle through
	 * four modes, wrapping 3 to (3+1)%4 = 0. Rating runs through Apply.background because doRating
	 * queries the server.
	 */
	public void onClick(View v) 
	{
		switch (v.getId())
		{
		case R.id.album_art:
			if (!getFullScreen())
				mPlayer.setVisibleInfo(!getVisibleInfo());
			else
			{
				mAArtInside = !mAArtInside;
				mAlbumArt.setScaleType(mAArtInside ? 
										   ScaleType.FIT_CENTER : ScaleType.CENTER_CROP);
				// Needed so the new scale type is laid out and drawn immediately.
				mAlbumArt.requestLayout();
				mAlbumArt.invalidate();
			}
			completeAlbumSettings();
			break;
		case R.id.next:
			mApp.execute(mPlayer, "guiNext");
			break;
		case R.id.pause:
			mApp.execute(mPlayer, "guiPause");
			break;
		case R.id.play:
			mApp.execute(mPlayer, "guiPlayPause", true);
			break;
		case R.id.rating:
			Apply.background(this, "doRating");
			break;
		case R.id.previous:
			mApp.execute(mPlayer, "guiPrevious");
			break;
		case R.id.repeat:
		case R.id.repeat2:
			mPlayer.setPlayMode((getPlayMode() + 1) % 4);
			break;
		case R.id.rstop:
		case R.id.stop:
			mApp.execute(mPlayer, "guiStop");
			break;
		default:
			Log.v(TAG, "unknown click");
		}
	}

	/**
	 * Opens the rating dialog only when the displayed item's server reports capability 1;
	 * otherwise a rating click does nothing.
	 */
	public void doRating()
	{
		MediaObject it = getGuiItem();
		if (it != null)
		{
			ServerIfc server = mService.getServer(it);
			if (server != null && server.getCapability(1))
				ratingDialog(it);
		}
	}
	
	/**
	 * Returns true to consume the long click, or false for unknown ids so normal handling
	 * continues. A long press on play records and on next or previous seeks.
	 */
	public boolean onLongClick(View v)
	{
		boolean ret = true;
		switch (v.getId())
		{
		case R.id.album_art:
			Apply.background(this, "clickCover");
			completeAlbumSettings();
			break;
		case R.id.next:
			mApp.execute(mPlayer, "guiSeekFwd");
			break;
		case R.id.pause:
		case R.id.rstop:
		case R.id.stop:
			mApp.execute(mPlayer, "guiStop");
			break;
		case R.id.play:
			mApp.execute(mPlayer, "guiRecord");
			break;
		case R.id.previous:
			mApp.execute(mPlayer, "guiSeekBwd");
			break;
		default:
			Log.v(TAG, "unknown long click");
			ret = false;
		}
		return ret;
	}

	/**
	 * Scales a position in milliseconds to the bar's range: max 1000, position 30000 and duration
	 * 120000 give progress 250.
	 */
	public void setSeekBarProgress(final Long pgr)
	{
		int progr = (int) (((ProgressBar) mSeekBar).getMax() * pgr/getCurrentDuration());
		((ProgressBar)mSeekBar).setProgress(progr);
		mSeekBar.invalidate();
	}

	/**
	 * For images the bar stands for a slideshow interval from 0 to 60 seconds, returned in ms: max
	 * 1000 and progress 500 give 30000. For other media it gives the proportional position in the
	 * duration, or -1 when not playing or not seekable, which callers treat as "do nothing".
	 */
	long seekBarValue(SeekBar sb, long pgr)
	{
		long max = sb.getMax();
		MediaObject mo = mPlayer.getCurrentItem();
		if (mo != null && mo.isImage())
			return 1000*pgr*60/max;
		else
			return mPlayer.isPlaying() && mPlayer.isSeekable() ? getCurrentDuration() * pgr/max : -1L;
	}

	/**
	 * Keeps the elapsed label following the thumb while dragging; it also fires on the
	 * programmatic setProgress calls below.
	 */
	public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
	{
		long pos = seekBarValue(sb, progress);
		if (pos >= 0L)
			mLeft.setText(UpnpUtil.ms2format(pos));
	}

	public void onStartTrackingTouch(SeekBar sb)
	{
		mTracking = true;
	}

	/**
	 * On release an image stores the interval in whole seconds in the "slideshow" preference, so
	 * 30000 ms is saved as "30". Other media seek the player.
	 */
	public void onStopTrackingTouch(SeekBar sb)
	{
		mTracking = false;
		long pos = seekBarValue(sb, sb.getProgress());
		if (pos >= 0L)
		{
			MediaObject mo = mPlayer.getCurrentItem();
			if (mo != null && mo.isImage())
			{
				SharedPreferences.Editor et = mPrefs.edit();
				et.putString("slideshow", String.valueOf(pos/1000L)).commit();
			}
			else
				mPlayer.seekTo(pos);
		}
	}


	/**
	 * Pauses and the end of a drag commit the volume with setVolume, while each progress step
	 * sends setImmediateVolume.
	 */
	public void onPausedTracking(SlideBar sb)
	{
		Apply.apply(mPlayer, "setVolume", sb.getProgress());
	}

    public void onProgressChanged(SlideBar sb, int progress, boolean fromUser) {
		Apply.apply(mPlayer, "setImmediateVolume", sb.getProgress());
    }

	/**
	 * When the slider is switched off in preferences or the renderer lacks a SetVolume action, the
	 * bar hides and deactivates itself at the first touch.
	 */
	public void onStartTrackingTouch(SlideBar sb)
	{
		if (!mPrefs.getBoolean("volume_slider", true) ||
			!mPlayer.hasAction("SetVolume"))
		{
			sb.hide();
			sb.activate(false);
		}
	}

	public void onStopTrackingTouch(SlideBar sb)
	{
		Apply.apply(mPlayer, "setVolume", sb.getProgress());
	}


	protected void ratingDialog(final MediaObject mo)
	{
		// The dialog's index is the rating plus 5, so ratings run from -5 to 5, and index 0
		// doubles as "no rating".
		final String[] items = { "NO RATING", "SUPPRESS", "TRIM/REGAIN", "DEFECT",
								 "DELETE", ". . . . .", "x . . . .", "x x . . .", "x x x . .", "x x x x .", "x x x x x"};

		AlertDialog.Builder builder = new AlertDialog.Builder(mApp);
		builder.setCancelable(true);
		// A missing or unparsable rating defaults to -5, which preselects index 0.
		int rating = Util.toInt(mo.getRating(), -5);
		builder.setTitle(mApp.getString(R.string.select_rating));
		builder.setSingleChoiceItems(items, rating + 5,
									 new DialogInterface.OnClickListener() {
										 public void onClick(DialogInterface dialog, int item) {
											 Log.v(TAG, "chosen item: " + items[item]);
											 String nrating;
											 // Index 0 yields an empty rating and any other index
											 // yields item - 5, e.g. index 7 gives "2". Only a
											 // changed value is sent, in the background.
											 if (item == 0)
												 nrating = "";
											 else
												 nrating = new Integer(item - 5).toString();
											 if (!nrating.equals(mo.getRating()))
												 Apply.background(PlayerGui.this, "setNewRating", mo, nrating);
											 dialog.cancel();
										 }
									 });
		mService.applyOnUi(builder, "show");
	}

	/**
	 * The local objects change only after the server accepts the rating. The playing item is also
	 * updated when it has the same id, because the displayed and the playing item may be separate
	 * objects.
	 */
	public void setNewRating(MediaObject mo, final String nrating)
	{
		ServerIfc server = mService.getServer(mo);
		if (server != null && server.setRating(mo, nrating))
		{
			mo.setRating(nrating);
			MediaObject co = getCurrentItem();
			if (co != null && co.getId().equals(mo.getId()))
				co.setRating(nrating);
			mService.applyOnUi(this, "showRating", getGuiItem());
		}
	}

	/**
	 * Takes a position in milliseconds and does nothing during a drag. With fpos 30000, max 1000
	 * and duration 120000 the bar goes to 250. An unknown or zero duration blanks the right label
	 * and resets the bar to 0.
	 */
	public void setCurrentPosition(long pos)
	{
		if (!mTracking)
		{
			final long fpos = pos;

			mApp.runOnUiThread( new Runnable() 
							   {
								   public void run() {
									   mLeft.setText(UpnpUtil.ms2format(fpos));
									   mRight.setText(getCurrentDuration() > 0L ? UpnpUtil.ms2format(getCurrentDuration()) : "    ");
									   if (getCurrentDuration() > 0L) {
										   int pgr = (int) ((float)fpos*mSB.getMax()/getCurrentDuration());
										   mSB.setProgress(pgr);
									   }
									   else
										   mSB.setProgress(0);
								   }
							   }
								);
		}
	}

	/**
	 * Takes the interval in seconds and maps it onto the same 0 to 60 second range seekBarValue
	 * uses for images: 30 seconds on a bar of max 1000 gives 500.
	 */
	public void setSlideShowInterval(long pos)
	{
		final long fpos = pos;
		mApp.runOnUiThread( new Runnable() 
						   {
							   public void run() {
								   mLeft.setText(UpnpUtil.ms2format(fpos*1000L));
								   mRight.setText(R.string.slide_interval);
								   int pgr = (int) ((float)fpos*mSB.getMax()/60L);
								   mSB.setProgress(pgr);
							   }
						   }
							);
	}


	public void showRating(MediaObject item)
	{
		Log.v(TAG, "showRating");
	}
	
	/**
	 * Cuts at the first ';' at or after index 40 and appends " ...". A list with its first such
	 * ';' at 45 keeps its first 45 characters. Shorter strings, or strings with no ';' from there
	 * on, come back unchanged.
	 */
	private static String trimArtist(String artist)
	{
		int pos = artist.indexOf(';', 40);
		return pos > 0 ? artist.substring(0, pos) + " ..." : artist;
	}
	
	/**
	 * All view writes run on the UI thread. Author, opus and album are hidden when empty. The
	 * station is hidden when it repeats the album or the trimmed artist. The position is reset to
	 * 0 for the new item.
	 */
	public void updateGui(final MediaObject obj)
	{
		Log.v(TAG, "updateGui with " + obj);
		mApp.runOnUiThread( new Runnable()
						   {
							   public void run()
							   {
								   setTitle(obj);

								   String artist = trimArtist(obj.getPerformerArtists());
								   mArtist.setText(artist);

								   String author = obj.getAuthor();
								   mAuthor.setText(author);
								   mAuthor.setVisibility(author.equals("") ? View.GONE : View.VISIBLE);

								   String opus = obj.getOpus();
								   mOpus.setText(opus);
								   mOpus.setVisibility(opus.equals("") ? View.GONE : View.VISIBLE);

								   String album = obj.getAlbum();
								   mAlbum.setText(album);
								   mAlbum.setVisibility(album.equals("") ? View.GONE : View.VISIBLE);

								   String station = obj.getStationID();
								   if (station.equals(album) || station.equals(artist))
									   station = "";
								   mStationID.setText(station);
								   mStationID.setVisibility(station.equals("") ? View.GONE : View.VISIBLE);

								   mBitrate.setText(obj.getBitrate());
								   mBps.setText(obj.getBps());
								   mKhz.setText(obj.getKhz());
								   mCh.setText(obj.getCh());
								   mMime.setText(obj.getShortMime());
				
								   setCurrentPosition(0);
								   showRating(obj);

								   // When no cover has been loaded since the last rebind, the
								   // bitmap returned by BitmapCache.getCache1, if any, is shown at
								   // once while the real cover loads.
								   if (mAlbumArtURL == null && mPrefs.getBoolean("aart", false))
								   {
									   Bitmap bm = BitmapCache.getCache1();
									   if (bm != null)
										   mAlbumArt.setImageBitmap(bm);
								   }
								   // The cover URL is resolved and loaded on a new thread with a
								   // no_cover fallback. The load is skipped when the URL equals
								   // the last one, so the same image is not fetched again. An
								   // animated result is started after loading.
								   new Thread(new Runnable()
											  {
												  public void run()
												  {
													  if (mPrefs.getBoolean("aart", false))
													  {
														  String imageUrl = PictureUtil.getAlbumArtURI(obj, 2);
														  if (!imageUrl.equals(mAlbumArtURL))
														  {
															  Log.v(TAG, "fillView: " + imageUrl);
															  BitmapCache.fillView(mApp, mAlbumArt, imageUrl,
																				   mApp.getResources().getDrawable(R.drawable.no_cover),
																				   (obj.isImage() ? 32768 : 0) | 0x4200,
																				   AndrMediaType.iconNames,
																				   Util.toInt(mPrefs.getString("aart_crop", "0"), 0));
															  mAlbumArtURL = imageUrl;
															  Drawable drawable = mAlbumArt.getDrawable();
															  if (drawable != null && drawable instanceof AnimationDrawable)
																  ((AnimationDrawable)drawable).start();
														  }
													  }
													  
													  // With "aartbtn" set, mApp.changePlayerButtons is
													  // called from this background thread.
													  if (mPrefs.getBoolean("aartbtn", false))
														  mApp.changePlayerButtons(obj);
												  }
											  }).start();
							   } // run()
						   }
							);
	}


	/**
	 * Exactly one of play, pause and record-stop is shown: PLAYING shows pause, RECORDING shows
	 * record-stop, and any other state, e.g. "STOPPED", shows play.
	 */
	public void updatePlayState(final String transportState) 
	{
		mApp.runOnUiThread( new Runnable() 
						   {
							   public void run() 
							   {
								   if (transportState.equals("PLAYING"))
								   {
									   mPlay.setVisibility(View.GONE);
									   mPause.setVisibility(View.VISIBLE);
									   mRStop.setVisibility(View.GONE);
								   }
								   else if (transportState.equals("RECORDING"))
								   {
									   mPlay.setVisibility(View.GONE);
									   mPause.setVisibility(View.GONE);
									   mRStop.setVisibility(View.VISIBLE);
								   }
								   else
								   {
									   mPause.setVisibility(View.GONE);
									   mPlay.setVisibility(View.VISIBLE);
									   mRStop.setVisibility(View.GONE);
								   }
							   }
						   }
							);
	}


	/**
	 * A double tap on the cover asks the player to toggle fullscreen.
	 */
	@Override
	public void onDoubleTap(View v) {
		switch (v.getId())
		{
		case R.id.album_art:
			mPlayer.setFullScreen(!getFullScreen());
			break;
		}
	}

	/**
	 * Each direction is -1, 0 or 1 per axis. (-1,0) goes to next, (1,0) to previous, (0,-1) to
	 * play, (0,1) to play/pause, (1,1) turns fullscreen on and (-1,-1) turns it off. Any other
	 * combination only reapplies the system UI flags.
	 */
	@Override
	public void onFling(View v, int dir_x, int dir_y) {
		Log.v(TAG, "onFling " + dir_x + "x" + dir_y);
		switch (v.getId())
		{
		case R.id.album_art:
			if (dir_x == -1 && dir_y == 0)
				mApp.execute(mPlayer, "guiNext");
			else if (dir_x == 1 && dir_y == 0)
				mApp.execute(mPlayer, "guiPrevious");
			else if (dir_x == 0 && dir_y == -1)
				mApp.execute(mPlayer, "guiPlay", true);
			else if (dir_x == 0 && dir_y == 1)
				mApp.execute(mPlayer, "guiPlayPause");
			else if (dir_x == 1 && dir_y == 1)
				Apply.apply(mPlayer, "xSetFullScreen", true);
			else if (dir_x == -1 && dir_y == -1)
				Apply.apply(mPlayer, "xSetFullScreen", false);
			completeAlbumSettings();
			break;
		default:
			Log.v(TAG, "unknown fling");
		}
	}

	/**
	 * BACK in fullscreen reuses onDoubleTap to toggle fullscreen off and consumes the event. All
	 * other keys, and BACK outside fullscreen, return false so default handling goes on.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		Log.v(TAG, "onKeyDown " + keyCode);
		
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (getFullScreen()) {
				onDoubleTap(v);
				ret = true;
			}
			break;
		}
		
		return ret;
	}



}
