/*
 * Client-side wrapper around a UPnP device found by a control point. It keeps a local cache of
 * state variables in mState. The cache is filled from incoming events (including LastChange XML)
 * and from on-demand queries, and it is cleared on unsubscribe. Control actions are sent with
 * optional serialisation: a monitor lock when the "syncaction" preference is set, and a one-permit
 * semaphore when mSequential is true. It also filters services, subscribes to them through the
 * ControlPoint, and builds SSDP search-response packets. Failures are reported only as log entries
 * through error().
 */
package cx.hoohol.silanoid;

import android.content.SharedPreferences;
import android.net.Uri;

import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Log;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

import org.cybergarage.http.Date;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Icon;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.ServiceList;
import org.cybergarage.upnp.StateVariable;
import org.cybergarage.upnp.UPnPStatus;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.ParserException;

public class CyberDevice implements DeviceIfc {

    private static final String TAG = "CyberDevice";

    /**
     * The three %s slots across PRE and POST take the date, the location URL and the USN, in that
     * order. An "EXT: wan" line goes between PRE and POST for non-local responses.
     */
    static final String SSDP_RESPONSE_PRE =
        "HTTP/1.1 200 OK\r\n" +
        "CACHE-CONTROL: max-age = 86400\r\n" +
        "DATE: %s\r\n";

    static final String SSDP_RESPONSE_POST =
        "LOCATION: %s\r\n" +
        "SERVER: Linux/2.30 / UPnP/1.0 MediaServer/1.0\r\n" +
        "ST: upnp:rootdevice\r\n" +
        "USN: %s::upnp:rootdevice\r\n" +
        "BOOTID.UPNP.ORG: 10000\r\n";

    private final static String DLNACAP = "X_DLNACAP";
    private final static String DLNADLNACAP = "dlna:" + DLNACAP;

    protected Device mDevice;
    /**
     * Cache of state-variable name to last known value. Every read and write locks on this map,
     * because events and queries arrive on different threads.
     */
    protected Map<String, String> mState;
    protected ServiceIfc mService;
    protected boolean mSubscribed;
    /**
     * When true, postControlActionInt passes each action through mActionSem so that only one runs
     * at a time on this device.
     */
    protected boolean mSequential;
    /**
     * One permit, so holding it excludes every other sequential action on this instance.
     */
    private Semaphore mActionSem;

    /**
     * Bit flags returned by getProperties. This class never changes them from zero.
     */
    protected long mProperties = 0;
    /**
     * When non-null, this replaces the name from the device description; setting it back to null
     * restores that name.
     */
    protected String mFriendlyRename = null;

    /**
     * Not assigned in the constructor, yet postControlAction and syncUdnPrefs read it, so it must
     * be set before either is called.
     */
    protected SharedPreferences mPrefs;
    protected SharedPreferences mUdnPrefs;
    protected ControlPoint mCtrl;

    /**
     * Subscription timeout passed to ControlPoint.subscribe by the overloads that take no
     * duration.
     */
    private static long DEFAULT_DURATION = 3600;

    protected CyberDevice(ServiceIfc service, Device device, ControlPoint ctrl) {
        this.mService = service;
        this.mCtrl = ctrl;
        this.mDevice = device;
        this.mState = new TreeMap <String, String>();
        this.mActionSem = new Semaphore(1);
        this.mSequential = false;
        this.mSubscribed = false;
    }

    /**
     * Returns an empty array when the location cannot be parsed. ssdpSearchResponse then builds a
     * zero-length packet from it instead of failing.
     */
    protected static byte[] ssdpData(String url, String usn, boolean local) {
        try {
            // only validates the location
            Uri.parse(url);
        } catch (Exception e) {
            Log.v(TAG, "URI parsing failed");
            return new byte[0];
        }
        Log.v(TAG, "URI parsing succeeded");

        Date date = new Date(Calendar.getInstance());
        String response =
                String.format(SSDP_RESPONSE_PRE + (local ? "" : "EXT: wan\r\n") + SSDP_RESPONSE_POST,
                        date.getDateString(), url, usn);
        return (response.getBytes());
    }

    public static SSDPPacket ssdpSearchResponse(String url, String usn) {
        return ssdpSearchResponse(url, usn, false);
    }

    /**
     * The packet's local address is found by opening a real TCP connection to the location's host
     * and port. Any failure leaves the address null, and the packet is still built and returned.
     */
    public static SSDPPacket ssdpSearchResponse(String url, String usn, boolean local) {
        InetAddress address = null;

        try {
            Uri uri = Uri.parse(url);
            // The socket is used only to learn which local interface reaches the device, and
            // try-with-resources closes it at once. A URL without a port gives -1, which makes the
            // constructor throw, so the address stays null.
            try (Socket s = new Socket(uri.getHost(), uri.getPort())) {
                address = s.getLocalAddress();
            }
        } catch (Exception e) {
        }

        // The timestamp is taken after the connection attempt, so it reflects when the packet was
        // built.
        byte[] ssdp = ssdpData(url, usn, local);
        SSDPPacket packet = new SSDPPacket(ssdp, ssdp.length);
        packet.setTimeStamp(System.currentTimeMillis());
        packet.setLocalAddress(address);
        return packet;
    }

    /**
     * @return Device This returns the UPnP device level
     */
    public Device getUpnpDevice() {
        return mDevice;
    }

    /**
     * @return String The UPnP device type
     */
    public String getDeviceType(){
        return mDevice.getDeviceType();
    }
    
    /**
     * @return String The DLNA capability of this device
     */
    public String getDlnaCapabilities() {
        // Falls back to the namespaced "dlna:X_DLNACAP" tag when the plain tag yields an empty
        // string.
        String dlnacaps = UpnpUtil.getFirstItem(mDevice.getDeviceNode(), DLNACAP);
        if (dlnacaps.equals(""))
            dlnacaps = UpnpUtil.getFirstItem(mDevice.getDeviceNode(), DLNADLNACAP);
        Log.v(TAG, "dlnacaps: " + dlnacaps);
        return dlnacaps;
    }

    public String getDeviceItem(String tag) {
        return UpnpUtil.getFirstItem(mDevice.getRootNode(), tag);
    }

    public String getFriendlyName() {
        // A local rename set through setFriendlyName wins over the name advertised by the device.
        if (mFriendlyRename == null)
            return mDevice.getFriendlyName();
        else
            return mFriendlyRename;
    }

    public void setFriendlyName(String name) {
        mFriendlyRename = name;
    }

    public String getIconURL() {
        Icon icon = mDevice.getIcon(0);
        // Only the first icon is used. Its relative URL is resolved against the device's base, and
        // "" means the device has no icon.
        return icon == null ? "" : mDevice.getAbsoluteURL(icon.getURL());
    }

    public String getLocation() {
        return mDevice.getLocation();
    }

    public InetAddress getInterfaceAddress() {
        Log.v(TAG, "getInterfaceAddress: " + mDevice.getInterfaceAddress());
        return mDevice.getInterfaceAddress();
    }

    public String getPresentationURL() {
        String presUrl = mDevice.getPresentationURL();
        // An empty presentation URL stays empty rather than being resolved into the base URL
        // alone.
        return presUrl.equals("") ? "" : mDevice.getAbsoluteURL(presUrl);
    }
    
    /**
     * Read a state item from the cache of the device level
     * @param variable
     * @return value as string
     */
    public String getStateValue(String variable) {
        // Returns null for a variable that was never cached. Unlike queryStateVariable, this never
        // contacts the device.
        synchronized (mState) {
            return mState.get(variable);
        }
    }

    public String getUDN() {
        return mDevice.getUDN();
    }

    public boolean hasAction(String name) {
        return getAction(name) != null;
    }

    public void eventReceived(String state, String val) {
        try {
            Log.v(TAG, "eventReceived " + state + "=" + val);
            // A LastChange value is an XML document whose first InstanceID element holds one child
            // per changed variable. For example, <Volume val="20" channel="Master"/> becomes
            // changeState("Volume", "20", node). Any other event name is cached directly with its
            // value.
            if (state.equals("LastChange")) {
                Node root = null;
                String varName = "";

                try {
                    root = UpnpUtil.string2Node(val);
                } catch (ParserException pe) {
                    Log.e(TAG, pe.getMessage(), pe);
                    // Only a parse error stops here. The out-of-memory and other-throwable
                    // branches log and fall through with root still null.
                    error(new UPnPStatus(404, "Invalid Event"));
                    return;
                } catch (OutOfMemoryError oome) {
                    Log.e(TAG, oome.getMessage(), oome);
                    error(new UPnPStatus(420, "Not enough memory was available to complete the operation."));
                } catch (Throwable t) {
                    Log.e(TAG, t.getMessage(), t);
                    error(new UPnPStatus(-1, "Unknown Error"));
                }
                
                Node instanceId = UpnpUtil.getFirstNodeByTagName(root, "InstanceID");
                if (instanceId != null) {
                    // Entries are applied in document order, so if the same variable appears twice
                    // the later value wins in the cache.
                    for (Iterator<Node> it = instanceId.getChildren().iterator(); it.hasNext();) {
                        Node var = it.next();
                        varName = var.getName();
                        val = var.getAttributeValue("val");
                        changeState(varName, val, var);
                    }
                }
            }
            else
                changeState(state, val, null);
        } catch (OutOfMemoryError oome) {
            // Out-of-memory anywhere in event handling is passed to the service instead of
            // escaping to the event thread.
            mService.onLowMemory();
        }
    }

    /**
     * Keeps only services whose type starts with one of the given prefixes, so
     * "urn:schemas-upnp-org:service:AVTransport" matches any version. An empty array removes every
     * service.
     */
    public void pruneServices(String[] allowed) {
        ServiceList toRemove = new ServiceList();
        ServiceList services = mDevice.getAllServiceList();

        for (Service s : services) {
            boolean ok = false;
            for (String st : allowed) {
                if (s.getServiceType().startsWith(st)) {
                    ok = true;
                    break;
                }
            }

            if (!ok) {
                toRemove.add(s);
            }
        }

        // Removal happens in a second pass so that the device's service list is not changed while
        // it is being iterated.
        for (Service s : toRemove) {
            Log.v(TAG, "remove service: " + s.getServiceID());
            mDevice.removeService(s);
        }
    }

    /**
     * Each matching service is subscribed at most once, by the first prefix that matches, using
     * the default duration.
     */
    public void subscribeServices(String[] allowedSubscriptions) {
        ServiceList services = mDevice.getAllServiceList();

        for (Service s : services) {
            for (String st : allowedSubscriptions) {
                if (s.getServiceType().startsWith(st)) {
                    subscribe(s);
                    break;
                }
            }
        }

        // Set even when some subscriptions failed. Failures appear only in the log.
        mSubscribed = true;
    }

    public void subscribe() {
        subscribe(DEFAULT_DURATION);
    }

    /**
     * Uses getServiceList, unlike the filtering methods above, which walk getAllServiceList.
     */
    public void subscribe(long duration) {
        ServiceList serviceList = getUpnpDevice().getServiceList();
        Log.v(TAG, "adding " + serviceList.size() + " services");

        for (Service service : serviceList) {
            if (!service.isSubscribed()) {
                // The boolean result of the control point's subscribe is ignored here, so a
                // refused subscription is still logged as "newly subscribed".
                mCtrl.subscribe(service, duration);
                Log.v(TAG, "newly subscribed service UDN: " + service.getServiceID()
                          + " SID: " + service.getSID() + " TimeOut: " + service.getTimeout());
            }
            else
                Log.v(TAG, "already subscribed service UDN: " + service.getServiceID()
                          + " SID: " + service.getSID() + " TimeOut: " + service.getTimeout());
        }

        mSubscribed = true;
    }

    public boolean subscribe(String st) {
        return subscribe(st, DEFAULT_DURATION);
    }

    public boolean subscribe(Service service) {
        return subscribe(service, DEFAULT_DURATION);
    }

    /**
     * A null service, an existing subscription, a missing control point or a refused request all
     * count as failure. Each logs status 400 and returns false.
     */
    public boolean subscribe(Service service, long duration) {
        if (service == null || service.isSubscribed() || mCtrl == null
                || !mCtrl.subscribe(service, duration)) {
            error(new UPnPStatus(400,
                                 "Subscription failed for " + (service == null ? "null" : service.getServiceType())));
            return false;
        }
        Log.v(TAG, "newly subscribed service UDN: " + service.getServiceID()
                  + " SID: " + service.getSID() + " TimeOut: " + service.getTimeout());
        return true;
    }

    /**
     * An unknown type gives a null service, which takes the failure path of subscribe(Service,
     * long).
     */
    public boolean subscribe(String st, long duration) {
        Service service = mDevice.getServiceByType(st);
        return subscribe(service, duration);
    }

    /**
     * The cache is cleared together with the subscriptions, so later queryStateVariable calls go
     * back to the device instead of returning values that are no longer being updated.
     */
    public void unsubscribe() {
        mSubscribed = false;
        if (mCtrl != null) {
            mCtrl.unsubscribe(mDevice);

            synchronized(mState) {
                mState.clear();
            }
        }
    }

    /**
     * Hook for every cached update. The base class stores only the string and ignores valueNode.
     */
    protected void changeState(String name, String value, Node valueNode) {
        synchronized(mState) {
            mState.put(name, value);
        }
    }

    /**
     * Returns the cached value if present. Otherwise it runs a UPnP QueryStateVariable action and
     * caches the result.
     */
    protected String queryStateVariable(String name) {
        String value = "";
        try {
            synchronized(mState) {
                if (mState.containsKey(name))
                    return mState.get(name);
            }
            // The lock is not held during the network query, so two threads can query the same
            // variable and the later result is the one kept.
            StateVariable stateVar = mDevice.getStateVariable(name);
            if (stateVar != null) {
                if (stateVar.postQuerylAction())
                    value = stateVar.getValue();
                else
                    error(stateVar.getStatus());
            }
            synchronized(mState) {
                mState.put(name, value);
            }
            return value;
        } catch (OutOfMemoryError oome) {
            mService.onLowMemory();
        }
        // Reached only after an out-of-memory error.
        return "";
    }

    public void setDeviceInfo(Node rootNode) {
        setDeviceInfo(mDevice, rootNode);
    }

    /**
     * Copies the description fields into "dvc:"-prefixed children of rootNode. A null rootNode
     * does nothing.
     */
    public static void setDeviceInfo(Device device, Node rootNode) {
        if (rootNode != null) {
            rootNode.setNode("dvc:name", device.getFriendlyName());
            rootNode.setNode("dvc:urlBase", device.getURLBase());
            rootNode.setNode("dvc:ip", device.getLocation());
            rootNode.setNode("dvc:manu", device.getManufacturer());
            rootNode.setNode("dvc:manuUrl", device.getManufacturerURL());
            rootNode.setNode("dvc:modelDesc", device.getModelDescription());
            rootNode.setNode("dvc:modelName", device.getModelName());
            rootNode.setNode("dvc:modelNbr", device.getModelNumber());
            rootNode.setNode("dvc:modelUrl", device.getModelURL());
            rootNode.setNode("dvc:serialNbr", device.getSerialNumber());
            rootNode.setNode("dvc:presUrl", device.getPresentationURL());
            rootNode.setNode("dvc:UDN", device.getUDN());
            rootNode.setNode("dvc:type", device.getDeviceType());
            rootNode.setNode("dvc:prodCode", device.getUPC());
            // The interface element is omitted when the device has no known interface address.
            if (device.getInterfaceAddress() != null) {
                rootNode.setNode("dvc:interface", device.getInterfaceAddress().getHostAddress());
            }
        }
    }

    public Action getAction(String name) {
        return mDevice.getAction(name);
    }

    public Action getAction(String service, String name) {
        return mDevice.getAction(service, name);
    }

    /**
     * A null action is ignored silently, which matches the null handling in the other action
     * helpers.
     */
    public void setArgumentValue(Action act, String argName, String value) {
        if (act != null)
            act.setArgumentValue(argName, value);
    }

    public boolean postControlAction(Action act) {
        return postControlAction(act, true);
    }

    /**
     * The "syncaction" preference is read on every call, so changing it takes effect on the next
     * action. When it is set, all actions on this instance are serialised on its monitor.
     */
    public boolean postControlAction(Action act, boolean showErr) {
        boolean ret = false;

        if (mPrefs.getBoolean("syncaction", false)) {
            synchronized(this) {
                ret = postControlActionInt(act, showErr);
            }
        } else {
            ret = postControlActionInt(act, showErr);
        }

        return ret;
    }

    /**
     * Returns true only when the action succeeded. Null actions, failures, interruptions and
     * out-of-memory all return false.
     */
    boolean postControlActionInt(Action act, boolean showErr) {
        boolean ret = false;
        try {
            // 401 is also the code getStatusCode reports for a null action.
            if (act == null)
                error(new UPnPStatus(401, "Invalid Action"));
            else {
                Log.v(mDevice.getFriendlyName(), "postControlAction s: " + act.getName());
                // Arguments are dumped only when Log.level is greater than Log.V, so building the
                // dump costs nothing otherwise.
                if (Log.level > Log.V) {
                    ArgumentList argList = act.getInputArgumentList();
                    for (Argument arg : argList)
                        Log.v(TAG, arg.getName() + ": " + arg.getValue());
                }

                boolean isActionOk = false;
                boolean isAcquired = false;
                try {
                    // An interrupted wait leaves isActionOk false, so the action is reported as
                    // failed; only a permit that was taken is given back.
                    if (mSequential) {
                        mActionSem.acquire();
                        isAcquired = true;
                    }
                    isActionOk = act.postControlAction();
                } catch (InterruptedException e) {
                } finally {
                    if (isAcquired)
                        mActionSem.release();
                }

                // Failures are logged with both the HTTP-level status and the UPnP control status.
                // Callers pass showErr false to stay silent.
                if (isActionOk == false)
                {
                    if (showErr)
                        error(act.getStatus(), act.getControlStatus());
                }
                else
                {
                    Log.v(TAG, "postControlAction e: " + act.getName());
                    if (Log.level > Log.V) {
                        ArgumentList argList = act.getOutputArgumentList();
                        for (Argument arg : argList)
                            Log.v(TAG, arg.getName() + ": " + arg.getValue());
                    }
                    ret = true;
                }
            }
        } catch (OutOfMemoryError oome) {
            mService.onLowMemory();
        }

        return ret;
    }

    /**
     * Searches the output arguments by exact name. A missing argument logs 402 and returns "",
     * which cannot be told apart from an argument whose value is empty.
     */
    public String getArgumentValue(Action act, String name) {
        if (act == null)
            return "";
        ArgumentList argList = act.getOutputArgumentList();
        if (argList != null) {
            for (int i = 0; i < argList.size(); i++) {
                Argument argument = argList.get(i);
                String argName = argument.getName();
                if (name.equals(argName)) {
                    return argument.getValue();
                }
            }
        }
        error(new UPnPStatus(402, "Invalid Arg: " + name));
        return "";
    }

    /**
     * Defaults passed to UniversalPreference.syncPreferences. The base class supplies none.
     */
    protected Map<String, Object> getDefaultPreferences() {
        return new TreeMap<String, Object>();
    }

    public boolean contextItemSelected(int id, int itemType) {
        return false;
    }

    /**
     * Requires both mPrefs and mUdnPrefs to be set beforehand.
     */
    public void syncUdnPrefs() {
        UniversalPreference.syncPreferences(mPrefs,
                                            mUdnPrefs,
                                            getDefaultPreferences());
    }
    
    public int getStatusCode(Action act) {
        if (act == null)
            return 401;
        return act.getStatus().getCode();
    }

    /**
     * Returns 0 for a null action, while getStatusCode returns 401 in the same case.
     */
    public int getControlStatusCode(Action act) {
        if (act == null)
            return 0;
        return act.getControlStatus().getCode();
    }

    protected void error(UPnPStatus err) {
        Log.e(TAG, "Error " + err.getCode() + ": '" + err.getDescription() + "'");
    }

    protected void error(UPnPStatus stat, UPnPStatus err) {
        Log.e(TAG, "Status " + stat.getCode() + ": '" + stat.getDescription() + "'\n" +
                   "Error " + err.getCode() + ": '" + err.getDescription() + "'");
    }

    /**
     * -1 matches none of the DeviceIfc type constants, which are 0, 1 and 2.
     */
    public int deviceType() {
        return -1;
    }

    public long getProperties() {
        // The flags are logged in binary; for example, 5 appears as "101".
        Log.v(TAG, "property flags: " + Long.toString(mProperties, 2));
        return mProperties;
    }

    public boolean getVisible() {
        return false;
    }

    public void release() {
    }
}
