/*
 * Presents a UPnP camera device as a media server with no real directory. Browsing asks the camera
 * for a default image URL and a default video URL and lists whichever of the two answers as
 * playable items. The constructor reads the device location once and keeps its host and port,
 * which later calls reuse to rewrite private-network URLs and to build the base URL of a device
 * marked as WAN. Failures become toasts through the overridden error methods.
 */
package cx.hoohol.silanoid.server;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;

import cx.hoohol.silanoid.AndrDeviceIfc;
import cx.hoohol.silanoid.CyberCtrlPoint;
import cx.hoohol.silanoid.CyberDevice;
import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Log;
import cx.hoohol.util.SdcardCache;
import cx.hoohol.util.Util;

import java.net.URL;
import java.util.List;

import org.cybergarage.http.HTTP;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.UPnPStatus;
import org.cybergarage.xml.Node;

/**
 * Search, playlist, rating, refresh and capability requests are answered with false, null or no
 * action, so only browsing and the context menu do real work.
 */
public class CyberCam extends CyberDevice implements ServerIfc, AndrDeviceIfc {

	private static final String TAG = "CyberCam";
	private SilService mService;
	private String mHost = "";
	private int mPort = 0;
	/**
	 * True when the device's EXT value is "wan"; it also hides the clone entry in the device
	 * context menu.
	 */
	private boolean mWan = false;
	private SharedPreferences mPrefs;
	static final String SEARCH_CONTAINER = "object.container.search";



	public CyberCam(SilService service, Device dev) {
		super(service, dev, (CyberCtrlPoint) service.getUpnpCtrl());
		mService = service;
		String ext = mDevice.getEXT();
		// Host and port come from the description location. For a WAN device they become the URL
		// base, so relative control URLs resolve against the address the device was reached at.
		mWan = ext.equals("wan");
		String location = mDevice.getLocation();
		mHost = HTTP.getHost(location).getHostAddress();
		mPort = HTTP.getPort(location);
		if (mWan) {
			mDevice.setNMPRMode(true);
			mDevice.setURLBase("http://"+mHost+":"+mPort);
			Log.v(TAG, "baseURL: "+mDevice.getURLBase());
		}
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mService);
	}
	
	/**
	 * Builds the root entry shown for this camera in the device list, with id "0" and class
	 * object.device.mediaServer.
	 */
	public static MediaObject create(CyberCam d) {
		MediaObject mo = new MediaObject();
		mo.setDevice(d);
		mo.setTitle(d.getFriendlyName());
		mo.setId("0");
		mo.setAlbumArt(d.getIconURL());
		mo.setUpnpClass("object.device.mediaServer");
		return mo;
	}

	@Override
	public int deviceType() {
		return SERVER;
	}
	
	@Override
	public boolean getVisible() {
		return true;
	}
	
	@Override
	public void release() {
		
	}

	@Override
	public boolean refresh(MediaObject mo, int strength) {
		return false;
	}

	public boolean isSearchableContainer(MediaObject mo) {
		return false;
	}

	/**
	 * Each action is posted separately, and one that fails is simply skipped. Ids count up only
	 * for items actually added, so if only the video action succeeds its item gets id "0". Any
	 * throwable becomes a generic status -1 toast, and the progress dialog is dismissed afterwards
	 * in either case.
	 */
	@Override
	public void browse(MediaObject mo, Boolean is_cd) {
		Action act;
		MediaQueue q = new MediaQueue();
		mService.showProgress("", mService.getString(R.string.loading1, mo.getTitle()));
		
		try {
			int id = 0;
			Log.v(TAG, "GetDefaultImageURL");
			act = getAction("GetDefaultImageURL");
			if (postControlAction(act)) {
				String dimg = getArgumentValue(act, "RetImageURL");
				Log.v(TAG, "GetDefualtImageURL: '"+dimg+"'");
				MediaObject e = new MediaObject();
				e.setId(Integer.toString(id++));
				e.setDevice(this);
				e.setTitle("DigitalCam Image");
				e.setUpnpClass("object.item.imageItem.photo");
				e.setRes(dimg);
				e.setMetaData("upnp:albumArtURI", "@+icecastradio");
				e.setMetaData("res@protocolInfo", "http-get:*:image/jpeg:*");
				q.add(e);
			}
			
			Log.v(TAG, "GetDefaultVideoURL");
			act = getAction("GetDefaultVideoURL");
			if (postControlAction(act)) {
				String dvideo = getArgumentValue(act, "RetVideoURL");
				Log.v(TAG, "GetDefaultVideoURL: '"+dvideo+"'");
				MediaObject e = new MediaObject();
				e.setId(Integer.toString(id++));
				e.setDevice(this);
				e.setTitle("DigitalCam Video");
				e.setUpnpClass("object.item.videoItem.videoBroadcast");
				e.setRes(dvideo);
				e.setMetaData("res@protocolInfo", "http-get:*:video/mp4:*");
				q.add(e);
			}
			
			mService.setServerList(mo, q, is_cd);
		} catch (Throwable e) {
			Log.e(TAG, e.getMessage(), e);
			error(new UPnPStatus(-1, "Unknown Error"));
		}
		
		mService.dismissProgress();
	}
	
	@Override
	public boolean contextItemSelected(int itemId, int position) {
		switch (itemId) {
		case Silanoid.CTXT_PRESENT: {
			mService.getActivity().view(getPresentationURL());
			break;
		}
		case Silanoid.CTXT_REFRESH:{
			mService.getBrowser().cd(position, true);
			break;
		}
		case Silanoid.CTXT_CLR_CACHE:
			// Removes every cache entry whose key starts with this device's UDN followed by a
			// colon.
			SdcardCache.clearGlob(getUDN()+":*");
			break;
		default:
			return false;
		}
		return true;
	}


	@Override
	public void createContextMenu(int position, ContextMenu menu) {
		MediaObject item = mService.getBrowserItem(position);
		// Device rows get presentation (only when a presentation URL exists), clone (only for a
		// non-WAN device while the "wan" preference is on) and clear-cache (only when the SD card
		// cache is enabled).
		if (item.isDevice()) {
			if (!getPresentationURL().equals("")) {
				menu.add(Menu.NONE, Silanoid.CTXT_PRESENT, Menu.NONE, R.string.presentation);
			}
			if (!mWan && mPrefs.getBoolean("wan", false)) {
				menu.add(Menu.NONE, Silanoid.CTXT_CLONE, Menu.NONE, R.string.clone);
			}
			if (SdcardCache.getEnabled()) {
				menu.add(Menu.NONE, Silanoid.CTXT_CLR_CACHE, Menu.NONE, "Clear Cache");
			}
		} else if (item.isContainer()){
			if (SdcardCache.getEnabled()) {
				menu.add(Menu.NONE, Silanoid.CTXT_REFRESH, Menu.NONE, R.string.refresh);
			}
			if (!item.isFlagged(MediaObject.FAVOURITE)) {
				menu.add(Menu.NONE, Silanoid.CTXT_FAVOURITE, Menu.NONE, R.string.add_favourite);
			}
		}
	}

	/**
	 * Rewrites the text of every res and upnp:albumArtURI node in the item metadata so that
	 * private-network hosts point at the camera's reachable host.
	 */
	protected void replaceLocalIps(MediaObject o) {
		List<Node> res = UpnpUtil.getNodesByTagName(o.getMetaData(), "res");
		for (Node n: res) {
			n.setValue(replaceLocalIp(n.getValue()));
		}
		List<Node> img = UpnpUtil.getNodesByTagName(o.getMetaData(), "upnp:albumArtURI");
		for (Node n: img) {
			n.setValue(replaceLocalIp(n.getValue()));
		}
	}


	/**
	 * A leading "^" turns the term into a derivedfrom match on the remaining text; otherwise it
	 * becomes a contains match, with the term quoted in both cases.
	 */
	String cmpTerm(String term) {
		if (term.startsWith("^")) {
			return " derivedfrom \""+term.substring(1)+"\"";
		} else {
			return " contains \""+term+"\"";
		}
	}


	/**
	 * Both the host and the port are replaced only when the original host is private; a URL
	 * without a port keeps -1, so no port is written. A string that does not parse as a URL is
	 * returned unchanged.
	 */
	protected String replaceLocalIp(String strurl)  {
		try {
			URL url = new URL(strurl);
			String host = url.getHost();
			if (isLocalIp(host)) {
				host = mHost;
			}
			int port = url.getPort();
			if (port >= 0 && isLocalIp(url.getHost())) {
				port = mPort;
			}
			url = new URL(url.getProtocol(), host, port, url.getFile());
			Log.v(TAG, "replaced url: "+url.toString());
			strurl = url.toString();
		} catch (Exception e) {
		}
		return strurl;
	}


	/**
	 * Accepts the prefixes "10." and "192.168.", and "172." only when the second octet has exactly
	 * two digits in 16..31. For example, "172.20." passes, "172.32." fails, and "172.5." fails
	 * because the character after its second octet is not a dot. Parse or index errors yield
	 * false.
	 */
	public boolean isLocalIp(String host) {
		try {
			if (host.startsWith("10.")) {
				return true;
			}
			if (host.startsWith("172.")) {
				if (!host.substring(6, 7).equals(".")) {
					return false;
				}
				int tmp = Util.toInt(host.substring(4, 6));
				if (tmp < 16 || tmp > 31) return false;
				return true;
			}
			if (host.startsWith("192.168.")) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}


	@Override
	public long updateId() {
		return 0;
	}

	@Override
	protected void error(UPnPStatus stat) {
		super.error(stat);
		mService.error_toast(R.string.status2, stat.getCode(), stat.getDescription());
	}

	/**
	 * The second line, with the error code and description, is appended only when the error
	 * description is non-empty.
	 */
	@Override
	protected void error(UPnPStatus stat, UPnPStatus error) {
		super.error(stat, error);
		String err = error.getDescription();
		mService.error_toast(
				mService.getString(R.string.status2, stat.getCode(), stat.getDescription())
				+ (err.equals("") ? "" : 
					"\n"+mService.getString(R.string.error2, error.getCode(), err)));
	}

	@Override
	public MediaQueue requestPlaylist() {
		return null;
	}

	@Override
	public boolean isSearchable(MediaObject mo) {
		return false;
	}

	@Override
	public void search(MediaObject mo) {
		
	}

	@Override
	public boolean getCapability(int cap) {
		return false;
	}

	@Override
	public boolean setRating(MediaObject mo, String r) {
		return false;
	}

	

}
