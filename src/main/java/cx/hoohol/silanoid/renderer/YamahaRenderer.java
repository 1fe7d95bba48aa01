/*
 * Controls Yamaha AV receivers and network players by posting YAMAHA_AV XML documents to the
 * control URL the device advertises in its description. The constructor resolves host and port
 * from the advertised base URL, and every command goes through restCommand, which returns the
 * response's root node. The power menu entry runs powerCmd in the background; it reads the main
 * zone's basic status and toggles between On and Standby, selecting the PC input after switching
 * on.
 */
package cx.hoohol.silanoid.renderer;

import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Apply;
import cx.hoohol.util.Log;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.cybergarage.rest.RESTRequest;
import org.cybergarage.rest.RESTResponse;
import org.cybergarage.upnp.Device;
import org.cybergarage.xml.Node;

public class YamahaRenderer extends CyberRenderer {
    private static final String TAG = "YamahaRenderer";
    private static final String YAV = "YAMAHA_AV";

    /**
     * Stays null when the base URL cannot be parsed or resolved; restCommand then skips the
     * network.
     */
    private InetAddress mHost = null;
    private int mPort = 80;
    private String mControlURL;

    public YamahaRenderer(SilService service, Device device) {
        super(service, device);

        defaultPreferences.put(UDN_RADIO_RELAY, true);
        defaultPreferences.put(UDN_SSL_RELAY, true);

        mControlURL = getDeviceItem("yamaha:X_controlURL");

        String urlBase = getDeviceItem("yamaha:X_URLBase");

        Log.v(TAG, "URLBase: " + urlBase);
        Log.v(TAG, "controlURL: " + mControlURL);

        try {
            URL url = new URL(urlBase);
            mHost = InetAddress.getByName(url.getHost());
            // A URL without an explicit port reports -1, so the scheme's default is used, e.g. 80
            // for http.
            mPort = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }

        // Pause is removed from the inherited capability mask for these devices.
        mProperties &= ~RendererIfc.PAUSEABLE;
    }

    /**
     * Every request shares the YAMAHA_AV root; tag becomes the cmd attribute, "GET" to query or
     * "PUT" to set.
     */
    static Node commandNode(String tag) {
        Node n = new Node(YAV);
        n.setAttribute("cmd", tag);
        return n;
    }

    public static boolean isRenderer(Device upnpDevice) {
        return upnpDevice.getManufacturer().toUpperCase()
                            .startsWith("YAMAHA")
                && (upnpDevice.getModelDescription()
                                    .startsWith("AV Receiver") ||
                    upnpDevice.getModelDescription()
                            .startsWith("Network Player"));
    }

    public boolean contextItemSelected(int menuId, int position) {
        boolean handled = true;
        switch (menuId) {
        case Silanoid.CTXT_POWER: // power
            Apply.background(this, "powerCmd");
            break;

        default:
            handled = super.contextItemSelected(menuId, position);
            break;
        }
        return handled;
    }

    public Vector<Integer> createContextMenu() {
        Vector<Integer> mi = super.createContextMenu();

        mi.add(Silanoid.CTXT_POWER);
        mi.add(R.string.power);
        return mi;
    }

    /**
     * Posts cmd to mControlURL on the resolved host and port; with no host it returns an empty
     * Node instead of contacting the device.
     */
    Node restCommand(Node cmd) {
        Node lnode = null;

        if (mHost != null) {
            RESTRequest restReq = new RESTRequest();

            restReq.setURI(mControlURL);
            restReq.setContent(cmd);
            RESTResponse restRes = restReq.postMessage(mHost, mPort);
            lnode = restRes.getRootNode();
        } else {
            lnode = new Node();
        }

        return lnode;
    }

    Node getBasicStatus() {
        Node cmd = commandNode("GET");
        String[] path = {"Main_Zone", "Basic_Status"};
        cmd.add(UpnpUtil.newNode("GetParam", path));
        return restCommand(cmd);
    }

    void input(String input) {
        Node cmd = commandNode("PUT");
        String[] path = {"Main_Zone", "Input", "Input_Sel"};
        cmd.add(UpnpUtil.newNode(input, path));
        Log.v(TAG, cmd.toString());
        restCommand(cmd);
    }

    /**
     * on is the value written under Main_Zone/Power_Control/Power; this class passes "On" or
     * "Standby".
     */
    void power(String on) {
        Node cmd = commandNode("PUT");
        String[] path = {"Main_Zone", "Power_Control", "Power"};
        cmd.add(UpnpUtil.newNode(on, path));
        Log.v(TAG, cmd.toString());
        restCommand(cmd);
    }

    public void powerCmd() {
        Node status = getBasicStatus();
        Log.v(TAG, status.toString());

        // Any Power value other than "On", such as "Standby", leads to powering on.
        if (UpnpUtil.getFirstItem(status, "Power").equals("On")) {
            powerOffCmd();
        } else {
            powerOnCmd();
        }
    }

    public void powerOffCmd() {
        power("Standby");
    }

    public void powerOnCmd() {
        power("On");

        // Switch to the PC input after power on
        input("PC");
    }

}
