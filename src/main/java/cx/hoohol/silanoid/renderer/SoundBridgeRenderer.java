/*
 * Drives Roku SoundBridge players, matched by a model description starting with "Roku Sound". It
 * extends the inherited context menu with a power entry; choosing it runs powerCmd off the calling
 * thread, which sends an infrared key command as a text line over a TCP connection to the device's
 * port 5555.
 */
package cx.hoohol.silanoid.renderer;

import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.util.Apply;
import cx.hoohol.util.Log;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

import org.cybergarage.upnp.Device;

public class SoundBridgeRenderer extends CyberRenderer {
    private static final String TAG = "SoundBridgeRenderer";
    private static final int CMD_PORT = 5555;

    public SoundBridgeRenderer(SilService service, Device device) {
        super(service, device);

        defaultPreferences.put(UDN_EXTENDED_TAGS, false);
    }

    /**
     * Only CTXT_POWER is handled here; every other id goes to the parent.
     */
    @Override
    public boolean contextItemSelected(int menuId, int position) {
        boolean handled = true;
        switch (menuId) {
        case Silanoid.CTXT_POWER: // power
            // powerCmd is named here as a string, so renaming that method needs this string
            // changed too.
            Apply.background(this, "powerCmd");
            break;

        default:
            handled = super.contextItemSelected(menuId, position);
            break;
        }
        return handled;
    }

    public static boolean isRenderer(Device upnpDevice) {
        return upnpDevice.getModelDescription().startsWith("Roku Sound");
    }

    public Vector<Integer> createContextMenu() {
        // The parent's menu is extended, not replaced; CTXT_POWER must match the case in
        // contextItemSelected.
        Vector<Integer> mi = super.createContextMenu();

        // Offer extended context menu items to users
        mi.add(Silanoid.CTXT_POWER);
        // Entries are appended as an id followed by its label string resource.
        mi.add(R.string.power);
        return mi;
    }

    public void powerCmd() {
        rokuCommand("CK_POWER");
    }

    /**
     * Opens a fresh connection per command, writes "IrDispatchCommand <command>" ending in CR LF,
     * flushes and closes without reading any reply; e.g. powerCmd sends "IrDispatchCommand
     * CK_POWER". Any failure, including an unreachable host, is only logged.
     */
    void rokuCommand(String command) {
        InetAddress host = getUpnpDevice().getHost();
        Log.v(TAG, "host: " + host);

        try {
            Socket sock = new Socket(host, CMD_PORT);
            PrintWriter os = new PrintWriter(sock.getOutputStream());
            InputStream input = sock.getInputStream();

            synchronized (os) {
                os.write("IrDispatchCommand ");
                os.write(command);
                os.write("\r\n");
                os.flush();
            }

            os.close();
            input.close();

            sock.close();

        } catch (Exception e) {
            Log.e(TAG, "IOException " + e.getMessage());
        }
    }
}
