/*
 * Manages UPnP servers reached over a WAN that the user enters by hand and that are stored in
 * shared preferences. The "wans" preference holds the list of UDNs, and each UDN key holds a
 * joined record of name, location, UDN and Base64 "id:pw" credentials. editDevice shows a dialog,
 * fills a Callback from the fields and runs it. CreateCallback builds and registers a new server,
 * while EditCallback rewrites the enclosing server. Both reopen the dialog while the UDN is left
 * empty.
 */
package cx.hoohol.silanoid.server;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.util.Base64Coder;
import cx.hoohol.util.Log;
import cx.hoohol.util.Util;

import java.util.Vector;

public class CyberWanServer extends WanServer {

	private static final String TAG = "CyberWanServer";

	CyberWanServer(SilService service) {
		super(service);
	}
	
	/**
	 * Wraps a new instance in a device-list entry; the title takes the " (WAN)" suffix from
	 * getFriendlyName.
	 */
	public static MediaObject create(SilService service, String name, String location, String udn, String auth) {
		MediaObject mo = new MediaObject();
		CyberWanServer d = new CyberWanServer(service);
		d.mFriendlyName = name;
		d.mLocation = location;
		d.mUDN = udn;
		d.mAuth = auth;
		mo.setDevice(d);
		mo.setTitle(d.getFriendlyName());
		mo.setAlbumArt("@" + R.drawable.wan_server);
		mo.setUpnpClass("object.device.mediaServer");
		return mo;
	}
	
	/**
	 * Restores a server from its stored record. A record with fewer than three fields is replaced
	 * by a placeholder name and location plus the given UDN, and a missing fourth field becomes
	 * empty credentials, so get(3) always exists.
	 */
	public static MediaObject create(SilService service, String udn) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
		Log.v(TAG, "udn: "+udn);
		Vector<String> v = Util.splitString(prefs.getString(udn, ""));
		if (v.size() < 3) {
			Log.v(TAG, "prop size: "+v.size());
			v = Util.splitString("name,http://0.0.0.0:0/description.xml,"+udn);
		}
		if (v.size() < 4) {
			v.add(""); // auth
		}
		Log.v(TAG, "udn prefs: "+"\n"+prefs.getString(udn, "name\r\nlocation\r\nudn"));
		return create(service, v.get(0), v.get(1), v.get(2), v.get(3));
	}

	/**
	 * Carries the dialog's results: editDevice fills every field before calling run, which
	 * subclasses override.
	 */
	public static class Callback implements Runnable {		
		Silanoid mActivity;
		String mFriendlyName;
		String mLocation;
		String mUDN;
		String mAuth;
		public void run() {}
	}
	
	public static void editDevice(final Silanoid app, final String friendlyName, 
			String location, final String udn, String auth, final Callback cb) {
		editDevice(app, friendlyName, location, udn, auth, cb, false);
	}
	
	public static void editDevice(final Silanoid app, final String friendlyName, 
			String location, final String udn, String auth, final Callback cb, boolean udnMissing) {
		Log.v(TAG, "create");
		String host = "", port = "", description = "";
		// If the location does not parse, the host, path and port stay blank. A location without a
		// port shows "-1", because Uri.getPort returns -1 in that case.
		if (!location.equals("")) {
			try {
				Uri uri = Uri.parse(location);
				host = uri.getHost();
				description = uri.getPath();
				port = new Integer(uri.getPort()).toString();
			} catch (Exception e) {
			}
		}
		
		LayoutInflater factory = LayoutInflater.from(app);
		View edit = factory.inflate(R.layout.wan_edit, null);
		final EditText hostEd = (EditText) edit.findViewById(R.id.host);
		final EditText portEd = (EditText) edit.findViewById(R.id.port);
		final EditText descriptionEd = (EditText) edit.findViewById(R.id.description);
		final EditText udnEd = (EditText) edit.findViewById(R.id.udn);
		final EditText nameEd = (EditText) edit.findViewById(R.id.friendlyName);
		final EditText idEd = (EditText) edit.findViewById(R.id.id);
		final EditText pwEd = (EditText) edit.findViewById(R.id.pw);
		
		// Set when the dialog reopens after an empty UDN, so the UDN label is coloured to draw
		// attention to it.
		if (udnMissing) {
			TextView udnTitle = (TextView) edit.findViewById(R.id.udn_title);
			udnTitle.setTextColor(0xffff0000);
		}
		
		hostEd.setText(host);
		portEd.setText(port);
		descriptionEd.setText(description);
		udnEd.setText(udn);
		nameEd.setText(friendlyName);
		int col = -1;
		// Credentials are split at the first colon of the decoded text; if there is no colon, or
		// no credentials, both fields start empty.
		if ((auth != null) && (!auth.equals(""))) {
			auth = new String(Base64Coder.decode(auth));
			col = auth.indexOf(":");
		}
		idEd.setText((col < 0) ? "" : auth.substring(0, col));
		pwEd.setText((col < 0) ? "" : auth.substring(col+1));

		AlertDialog.Builder b = new AlertDialog.Builder(app);
		b.setIcon(R.drawable.icon);
		b.setView(edit);
		b.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String path = descriptionEd.getText().toString();
				if (!path.startsWith("/")) path = "/"+path;
				
				cb.mActivity = app;
				cb.mFriendlyName = nameEd.getText().toString();
				cb.mLocation = "http://"+hostEd.getText().toString()+":"+portEd.getText()+path;
				cb.mUDN = udnEd.getText().toString();
				String id = idEd.getText().toString();
				String pw = pwEd.getText().toString();
				// Blank id and password store empty credentials; otherwise "id:pw" is
				// Base64-encoded to match the form decoded above.
				if (id.equals("") && pw.equals("")) {
					cb.mAuth = "";
				} else {
					cb.mAuth = new String(Base64Coder.encode((id+":"+pw).getBytes()));
				}
				
				cb.run();
			}
		});

		b.show();
	}

	public static class CreateCallback extends Callback {
		@Override
		public void run() {
			Log.v(TAG, "UDN: '"+mUDN+"'");
			// An empty UDN reopens the dialog with the values already entered and the UDN label
			// flagged, instead of creating a server.
			if (mUDN.equals("")) {
				editDevice(mActivity, mFriendlyName, mLocation, mUDN, mAuth, new CreateCallback(), true); 
			} else {
				MediaObject mo = create(mActivity.getService(), mFriendlyName, mLocation, mUDN, mAuth);
				mActivity.getService().addServer(mo);
				((CyberWanServer)mo.getDevice()).addPrefs();
			}
		}
	}

	/**
	 * Non-static, so it can update the server whose Edit menu entry opened the dialog.
	 */
	public class EditCallback extends Callback {
		@Override
		public void run() {
			CyberWanServer s = CyberWanServer.this;
			Log.v(TAG, "UDN: '"+mUDN+"'");
			if (mUDN.equals("")) {
				editDevice(mActivity, mFriendlyName, mLocation, mUDN, mAuth, new EditCallback(), true); 
			} else {
				// Old preferences are removed before the fields change, because removePrefs keys
				// off mUDN; saving first would leave the old record and list entry behind when the
				// UDN is edited.
				s.removePrefs();
				s.mFriendlyName = mFriendlyName;
				s.mLocation = mLocation;
				s.mUDN = mUDN;
				s.mAuth = mAuth;
				s.addPrefs();
			}
		}
	}
	
	public static void create(Silanoid app, CyberServer editMe, Callback cb) {
		if (editMe == null) {
			editDevice(app, "", "", "", "", cb);
		} else {
			// Editing an existing server pre-fills everything except the credentials, which start
			// blank.
			editDevice(app, editMe.getFriendlyName(), editMe.getLocation(), editMe.getUDN(), "", cb);
		}
	}


	@Override
	public boolean contextItemSelected(int itemId, int position) {
		switch (itemId) {
		case Silanoid.CTXT_DELETE: {
			Log.v(TAG, "delete device");
			// The service is addressed by the "wan:"-prefixed UDN, while the preferences use the
			// bare mUDN.
			mService.removeDevice(getUDN());
			Log.v(TAG, "remove  Prefs");
			removePrefs();
			Log.v(TAG, "removed Prefs");
			break;
		}
		case Silanoid.CTXT_EDIT: {
			editDevice(mService.getActivity(), mFriendlyName, mLocation, mUDN, mAuth, new EditCallback());
			break;
		}
		default:
			return false;
		}
		return true;
	}
	
	@Override
	public void createContextMenu(int position, ContextMenu menu) {
		menu.add(Menu.NONE, Silanoid.CTXT_DELETE, Menu.NONE, R.string.delete);
		menu.add(Menu.NONE, Silanoid.CTXT_EDIT, Menu.NONE, R.string.edit);
	}
	

	@Override
	public String getFriendlyName() {
		return mFriendlyName+" (WAN)";
	}

	@Override
	public String getUDN() {
		// The prefix keeps WAN entries apart from discovered devices that have the same UDN.
		return "wan:"+mUDN;
	}

	/**
	 * Overwrites this server's record and adds its UDN to "wans" only if it is absent, so saving
	 * again does not duplicate the entry. Both changes are written in one commit.
	 */
	public void addPrefs() {
		SharedPreferences.Editor ed = mPrefs.edit();
		Vector<String> v = Util.splitString(mPrefs.getString("wans", ""));
		String[] s = {mFriendlyName, mLocation, mUDN, mAuth};
		if (!v.contains(mUDN)) v.add(mUDN);
		ed.putString(mUDN, Util.joinStrings(s));
		ed.putString("wans", Util.joinStrings(v));
		ed.commit();
	}

	public void removePrefs() {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.remove(mUDN);
		Log.v(TAG, "udns:"+mPrefs.getString("wans", ""));
		// Only the first matching UDN is dropped from the list.
		Vector<String> v = Util.splitString(mPrefs.getString("wans", ""));
		for (int i = 0; i < v.size(); i++) {
			Log.v(TAG, v.get(i)+" == "+mUDN);
			if (v.get(i).equals(mUDN)) {
				v.remove(i);
				break;
			}
		}
		ed.putString("wans", Util.joinStrings(v));
		ed.commit();
	}

}
