/*
 * Contract shared by device wrappers: lifecycle, event delivery, subscription, capability checks
 * and identification.
 */
package cx.hoohol.silanoid;

public interface DeviceIfc {

    /**
     * Values for deviceType().
     */
    static final int UNKOWN = 0;
    static final int RENDERER = 1;
    static final int SERVER = 2;

    static final String UDN_DEVICE_RENAME = "udn_device_rename";

    public void release();
    public void eventReceived(String name, String val);
    public void syncUdnPrefs();
    public void subscribe();
    public void unsubscribe();
    public boolean getVisible();

    public boolean hasAction(String name);
    public boolean contextItemSelected(int id, int itemType);
    public int deviceType();
    public long getProperties();

    public String getFriendlyName();
    public String getUDN();
}
