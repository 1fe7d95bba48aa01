/*
 * Stands for a remote media server reached through a stored location. Browsing it either reports
 * that the matching device already exists or asks the service to create it from the location, UDN
 * and auth. Nearly every other interface method is a no-op or returns false, null, 0 or -1.
 */
package cx.hoohol.silanoid.server;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ContextMenu;

import cx.hoohol.silanoid.AndrDeviceIfc;
import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;

public class WanServer
			implements ServerIfc, AndrDeviceIfc
{
	/**
	 * The constructor leaves name, location, UDN and auth unset, so they stay null until assigned.
	 */
	protected String mFriendlyName;
	protected String mLocation;
	protected String mUDN;
	protected String mAuth;
	protected boolean mVisible;
	protected boolean mConnect;
	protected SilService mService;
	protected SharedPreferences mPrefs;

	private static final String TAG = "WanServer";

	/**
	 * Starts visible and not connected, and loads the default shared preferences for the service
	 * context.
	 */
	WanServer(SilService app) {
		mVisible = true;
		mConnect = false;
		mService = app;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mService);
	}

	@Override
	public void browse(MediaObject mo, Boolean level) {
		// The check uses the bare UDN, not the "wan:" form that getUDN returns.
		if (mService.isCreatedDevice(mUDN)) {
			mService.info_toast(R.string.available1, mFriendlyName);
		} else {
			mService.info_toast(R.string.connecting1, mFriendlyName);
			mService.addCyberDevice(mLocation,mUDN,mAuth);
		}
	}

	@Override
	public void createContextMenu(int pos, ContextMenu menu) {
	}
	@Override
	public boolean contextItemSelected(int item, int id) {
		return false;
	}

	String getAuth() {
		return mAuth;
	}

	@Override
	public boolean getCapability(int capability) {
		return false;
	}
	@Override
	public String getFriendlyName() {
		return mFriendlyName + " (WAN)";
	}
	@Override
	public boolean hasAction(String action) {
		return false;
	}
	@Override
	public String getUDN() {
		 return "wan:" + mUDN;
	}
	@Override
	public boolean getVisible() {
		return mVisible;
	}
	public boolean getConnect() {
		return mConnect;
	}
	@Override
	public int deviceType() {
		return SERVER;
	}
	@Override
	public void eventReceived(String uuid, String s) {
	}
	@Override
	public long getProperties() {
		return 0;
	}
	@Override
	public boolean isSearchable(MediaObject mo) {
		return false;
	}
	@Override
	public void subscribe() {
	}
	@Override
	public void unsubscribe() {
	}
	@Override
	public boolean setRating(MediaObject mo, String rateSt) {
		return false;
	}
	@Override
	public void release() {
	}

	@Override
	public boolean refresh(MediaObject it, int flags) {
		return false;
	}
	public boolean refreshStation(MediaObject it) {
		return false;
	}
	@Override
	public long updateId() {
		// Returns -1 as its update id, and requestPlaylist returns null, so callers get no
		// playlist from this entry.
		return -1;
	}
	@Override
	public MediaQueue requestPlaylist() {
		return null;
	}
	@Override
	public void search(MediaObject mo) {
	}
	@Override
	public void syncUdnPrefs() {
	}
}
