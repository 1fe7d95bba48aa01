package cx.hoohol.silanoid;

/**
 * This Interface must be implemented by services that have a local MediaServer
 * device.
 * That way it is assured that a device implements the callback function onLowMemory
 * via which the MediaServer can free resources when needed.
 */
public interface ServiceIfc {
    /**
     * Callback for low memory situation.
     */
    abstract void onLowMemory();
}
