/*
 * Runs a UPnP control point that finds media servers and renderers, wraps each supported one in an
 * app device object for the SilService, and routes subscribed event notifications to it by device
 * UDN. The constructor configures the library from shared preferences, loads a cache of devices
 * seen recently and then starts the control point. search() sends repeated root-device searches,
 * while searchCache() replays cached devices as synthetic search responses. Devices of other types
 * are blacklisted by UDN and dropped. release() stops the control point and saves the cache,
 * keeping only entries seen in the last two weeks.
 */
package cx.hoohol.silanoid;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cx.hoohol.silanoid.renderer.CyberRenderer;
import cx.hoohol.silanoid.renderer.YamahaRenderer;
import cx.hoohol.silanoid.server.CyberServer;
import cx.hoohol.silanoid.server.WebmsCyberServer;
import cx.hoohol.util.Apply;
import cx.hoohol.util.Log;
import cx.hoohol.util.Util;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.cybergarage.http.HTTP;
import org.cybergarage.http.HTTPRequest;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.ssdp.SSDPPacket;

public class CyberCtrlPoint extends ControlPoint implements
ControlPoint.DeviceChangeListener,
ControlPoint.EventListener,
ControlPoint.NotifyListener,
Device.SearchResponseListener,
UpnpCtrlPointIfc {

  public class DeviceEntry {
    public long timestamp;
    public String udn, location;
  }

  /**
   * Keyed by UDN, so seeing a device again replaces its entry and refreshes its timestamp.
   */
  public class DeviceCache extends TreeMap<String,DeviceEntry> {

    public DeviceCache() {
      super();
      // With cache_detection switched off (it defaults to on), the cache starts empty.
      if(mPrefs.getBoolean("cache_detection", true)) {
        String devs = mPrefs.getString("device_cache", "");
        Log.v(TAG, "deserialized Devices: '" + devs + "'");
        // stored as flat triples: timestamp, udn, location
        @SuppressWarnings("unchecked")
        Vector<Object> devset = (Vector<Object>)Util.deserialize(devs);
        // If deserialization yields null, an empty list is used so the loop below does nothing.
        if(devset == null) devset = new Vector<Object>();
        Log.v(TAG, "number of cached devices: " + devset.size());
        // Steps by three, reading timestamp, UDN and location in the same order save() writes
        // them; the loaded timestamps are kept, so old entries still age out on the next save.
        for(int i = 0; i < devset.size(); i += 3) {
          DeviceEntry dev = new DeviceEntry();
          dev.timestamp = (Long)devset.get(i);
          dev.udn = (String)devset.get(i+1);
          dev.location = (String)devset.get(i+2);
          super.put(dev.udn, dev);
        }
      }
    }

    public void add(Device upnpDevice) {
      // Devices whose EXT value is "wan" are never cached.
      if(upnpDevice.getEXT().equals("wan"))
        return;
      // Locks the cache because listener callbacks can add entries while save() or search()
      // iterate over it.
      synchronized(this) {
        DeviceEntry dev = new DeviceEntry();
        dev.timestamp = System.currentTimeMillis();
        dev.udn = upnpDevice.getUDN();
        dev.location = upnpDevice.getLocation();
        put(dev.udn, dev);
      }
    }

    public void save() {
      // entries older than two weeks are not saved
      long tl = System.currentTimeMillis() - 14 * 24 * 3600 * 1000;
      Vector<Object> devset = new Vector<Object>();
      // With caching off, an empty list is still written, which clears any previously stored
      // cache.
      if(mPrefs.getBoolean("cache_detection", true)) {
        synchronized(this) {
          for(Map.Entry<String,DeviceEntry> entry : entrySet()) {
            DeviceEntry dev = entry.getValue();
            if(dev.timestamp >= tl) {
              devset.add(dev.timestamp);
              devset.add(dev.udn);
              devset.add(dev.location);
            }
          }
        }
      }
      String devs = Util.stringSerialize(devset);
      Log.v(TAG, "serialized Devices: '" + devs + "'");
      SharedPreferences.Editor editor = mPrefs.edit();
      editor.putString("device_cache", devs);
      editor.commit();
    }

    public void search() {
      Set<String> keys = keySet();
      synchronized(this) {
        for(final String key : keys) {
          final DeviceEntry dev = get(key);
          if(dev != null) {
            (new Thread(new Runnable() { @Override public void run(){
              Log.v(TAG, "addDevice: "+dev.location+" "+dev.udn);
              SSDPPacket search = CyberDevice.ssdpSearchResponse(dev.location, dev.udn, true);
              search.addFlags(SSDPPacket.CACHE);
              addDevice(search, null);
            }})).start();
          }
        }
      }
    }

  }

  private static final String TAG="CyberCtrlPoint";

  /**
   * Each type prefix ends before the version number, so the startsWith checks match any version of
   * the device type.
   */
  public static final String MEDIA_SERVER_TYPE = "urn:schemas-upnp-org:device:MediaServer:";
  public static final String MEDIA_RENDERER_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:";
  public static final String MEDIA_SECCAM_TYPE = "urn:schemas-upnp-org:device:DigitalSecurityCamera:";
  private SilService mService;
  /**
   * Last event sequence number seen for each subscription ID, used by checkSequence.
   */
  private Map<String,Long> mSidSeq;

  private SharedPreferences mPrefs;
  private DeviceCache mDeviceCache;
  /**
   * MX value sent with searches; the constructor overwrites it from the "mxvalue" preference,
   * which defaults to 3.
   */
  private int mMx = 5;

  public void setUserAgent() {
    HTTPRequest.setDefaultUserAgent(SilService.userAgent);
  }

  public static void setConnTimeout(int to) {
    HTTPRequest.setDefaultConnTimeout(to);
  }

  public static void setReadTimeout(int to) {
    HTTPRequest.setDefaultReadTimeout(to);
  }

  @Override
  public void release() {
    Log.v(TAG, "stop Controlpoint");
    Apply.background(this, "stop");
    // Saving at release lets the next run's searchCache() offer the devices found during this run.
    mDeviceCache.save();
  }

  /**
   * Order matters: mService must be set before resetUdnBlacklist() reads its blacklist, mPrefs
   * before DeviceCache reads its preferences, and start() runs last, after the listeners and
   * settings are in place.
   */
  CyberCtrlPoint(SilService service, int ssdpPort, int httpPort) {
    super(ssdpPort, httpPort);
    mService = service;
    mSidSeq = new TreeMap<String,Long>();
    mPrefs = PreferenceManager.getDefaultSharedPreferences(service);
    resetUdnBlacklist();
    HTTP.setChunkSize(32768);
    setUserAgent();
    setNMPRMode(true);
    addDeviceChangeListener(this);
    addEventListener(this);
    addNotifyListener(this);
    mMx = Util.toInt(mPrefs.getString("mxvalue", "3"));
    int monitoring = Util.toInt(mPrefs.getString("monitoring", "30"));
    // Clamps the monitoring interval to at least 15; for example, a preference of "10" becomes 15.
    if(monitoring < 15) monitoring = 15;
    setExpiredDeviceMonitoringInterval(monitoring);
    setPreExpiredTime(2*60);
    setAlivePolling(mPrefs.getBoolean("alive", true));
    int retries = Util.toInt(mPrefs.getString("subretry", "2"));
    // A negative retry count becomes 0.
    if(retries < 0) retries = 0;
    setSubscriptionRetries(retries);
    mDeviceCache = new DeviceCache();
    Log.v(TAG, "DeviceCache created");
    start();
  }

  /* private */

  private void checkSequence(String sid, long seq) {
    Long s = mSidSeq.get(sid);
    if(s != null && seq > s + 1)
      Log.v(TAG, "event lost for " + sid + " seq: " + seq);
    mSidSeq.put(sid, seq);
  }

  // ----------------------------------------------------
  // event handling
  // ----------------------------------------------------

  // DeviceChangeListener
  @Override
  public void deviceAdded(Device upnpDevice) {
    Log.v(TAG, "device added with uuid: " + upnpDevice.getUDN() + " and name: "
        + upnpDevice.getFriendlyName() + " and type: " + upnpDevice.getDeviceType());

    CyberDevice device = null;
    if(upnpDevice.getDeviceType().startsWith(MEDIA_SERVER_TYPE)) {
      // Servers whose manufacturer starts with "Sample Maker" and whose model description starts
      // with "webupnpms" get the WebmsCyberServer wrapper; all other servers get CyberServer.
      if(upnpDevice.getManufacturer().startsWith("Sample Maker") &&
          upnpDevice.getModelDescription().startsWith("webupnpms")) {
        device = new WebmsCyberServer(mService, upnpDevice);
      } else {
        device = new CyberServer(mService, upnpDevice);
      }

    } else if(upnpDevice.getDeviceType().startsWith(MEDIA_RENDERER_TYPE)) {
      // Renderers without a SetAVTransportURI action are ignored but not blacklisted, so they are
      // reconsidered whenever they are discovered again.
      if(upnpDevice.getAction("SetAVTransportURI") == null) {
        Log.d(TAG,"NO Transport Service available!");
        return;
      }
      if(YamahaRenderer.isRenderer(upnpDevice)) {
        device = new YamahaRenderer(mService, upnpDevice);
      } else {
        device = new CyberRenderer(mService, upnpDevice);
      }

    } else {
      // device stays null on this branch, so the device is neither handed to the service nor
      // cached.
      addToUdnBlacklist(upnpDevice.getUDN());
      this.removeDevice(upnpDevice); // drop the unsupported device again
    }

    if(device != null) {
      mService.addUpnpDevice(device);
      mDeviceCache.add(upnpDevice);
    }
  }

  public void deviceNotifyReceived(SSDPPacket packet)
  {
    Log.v(TAG, "notify received: "+packet.toString());

    // Only logs the packet; nothing is acted on here.
    if (packet.isDiscover() == true) {
      String st = packet.getST();
      Log.v(TAG, "ssdp:discover : ST = "+st);

    }
    else if (packet.isAlive() == true) {
      String  usn = packet.getUSN();
      String  nt = packet.getNT();
      String  url = packet.getLocation();
      Log.v(TAG, "ssdp:alive : uuid = "+usn+", NT = "+nt+", location = " + url);
    }
    else if (packet.isByeBye() == true) {
      String  usn = packet.getUSN();
      String  nt = packet.getNT();
      Log.v(TAG, "ssdp:byebye : uuid = "+usn+", NT = "+nt);
    }
  }

  // DeviceChangeListener
  @Override
  public void deviceRemoved(Device device) {
    Log.v(TAG, "device removed: " + device.getUDN());
    mService.removeDevice(device.getUDN());
  }

  // SearchResponseListener
  @Override
  public void deviceSearchResponseReceived(SSDPPacket ssdpPacket) {
    Log.v(TAG, "search Response uuid: " + ssdpPacket.getUSN()
        + " target: " + ssdpPacket.getST()
        + " location: " + ssdpPacket.getLocation()
        + " lease: " + ssdpPacket.getLeaseTime());  }

  @Override
  public void eventNotifyReceived(String sid, long seq, String name, String value) {
    Log.v(TAG, "event received: " + sid
        + " seq: " + seq + " name: " + name);
    checkSequence(sid, seq);
    // The empty literal marks "no owner found". The loop takes the first device that has a
    // subscriber service for this sid.
    String uuid = "";
    DeviceList devList = getDeviceList();
    for (Device dev : devList) {
      Service service = dev.getSubscriberService(sid);
      if (service != null) {
        uuid = dev.getUDN();
        break;
      }
    }

    Log.v(TAG, "device uuid: '" + uuid +"'");

    // Only when no subscribed device matched does uuid still hold the initial literal, and the
    // event then ends in an error toast.
    if (uuid != "") {
      mService.onEventReceived(uuid, sid, seq, name, value);
    } else {
      mService.error_toast(R.string.unhandled_event);
    }
  }

  public void resetUdnBlacklist() {
    // Rebuilds the blacklist from the service's list, so UDNs blacklisted at runtime for
    // unsupported types are dropped until those devices are rejected again.
    clearUdnBlacklist();
    List<String> blacklist = mService.getUpnpBlacklist();
    for (String udn : blacklist) {
      addToUdnBlacklist(udn);
    }
  }

  public void search() {
    resetUdnBlacklist();
    // Searches run at once, again about 5 s later and once more about 15 s after the start, on a
    // background thread. An interrupt cancels the remaining searches without any notice.
    search("upnp:rootdevice", mMx);
    (new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Thread.sleep(5000);
          search("upnp:rootdevice", mMx);
          Thread.sleep(10000);
          search("upnp:rootdevice", mMx);
        } catch(InterruptedException e) {
        }
      }
    })).start();
  }

  public void searchCache() {
    mDeviceCache.search();
  }
}
