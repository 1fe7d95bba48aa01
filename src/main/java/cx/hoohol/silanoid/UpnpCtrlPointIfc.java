package cx.hoohol.silanoid;

import java.util.List;
import java.util.Map;

import org.cybergarage.upnp.ssdp.SSDPPacket;

/**
 * Control point operations: discovery by M-SEARCH, replay of cached SSDP messages, direct device
 * injection, and releasing the senders.
 */
public interface UpnpCtrlPointIfc {
    
    /**
     * Send M-SEARCH.
     */
    abstract void search();

    /**
     * Generate SSDP message from cache file.
     */
    abstract void searchCache();

    /**
     * Directly inject a device.
     * @param ssdpPacket SSDP message of the device
     */
    abstract void addDevice(SSDPPacket ssdpPacket);

    /**
     * Directly inject a device along with its header fields.
     * @param ssdpPacket SSDP message of the device
     * @param mHeaderMap Header fields of the message
     */
    abstract void addDevice(SSDPPacket ssdpPacket, Map<String, List<String>> mHeaderMap);

    /**
     * Stop all message senders.
     */
    abstract void release();

}
