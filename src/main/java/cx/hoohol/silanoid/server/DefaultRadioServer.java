/*
 * Supplies the built-in web radio server, with a fixed name, a fixed UDN and an empty context
 * menu, on top of AbsRadioServer.
 */
package cx.hoohol.silanoid.server;

import android.view.ContextMenu;

import cx.hoohol.silanoid.AndrDeviceIfc;
import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.SilService;

public class DefaultRadioServer extends AbsRadioServer implements AndrDeviceIfc {

	private static final String TAG = "DefaultRadioServer";
	private SilService mService;

	public DefaultRadioServer(SilService s) {
		super();
		mService = s;
	}

	@Override
	public boolean refresh(MediaObject it, int strength) {
		boolean ret = true;
		// Streams are re-fetched only for strength 2 or more, or when the item has no resources;
		// for example, strength 1 on an item that has resources returns true without doing any
		// work.
		if ((strength >= 2) ||
				(it.zeroRes())) {
			ret &= refreshStreams(it, strength);
		}
		return ret;
	}

	@Override
	public String getFriendlyName() {
		return "Default Radio Server";
	}
	
	@Override
	public void createContextMenu(int position, ContextMenu menu) {
	}

	@Override
	public String getUDN() {
		return "UDN_WEBRADIO0_SERVER";
	}

}
