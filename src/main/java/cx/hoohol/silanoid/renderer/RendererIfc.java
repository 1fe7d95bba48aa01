/*
 * Declares what a media renderer device adds to DeviceIfc: player binding, current and next data
 * source, playback state, remote volume, context menu and capability queries. String constants
 * name per-device boolean preferences, and long constants are capability bits for a property mask.
 */
package cx.hoohol.silanoid.renderer;

import cx.hoohol.silanoid.DeviceIfc;
import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.PlayerIfc;

import java.util.Vector;

public interface RendererIfc extends DeviceIfc {
    /**
     * Keys for per-device boolean settings; subclass constructors seed their defaults with
     * defaultPreferences.put(key, value).
     */
    static final String UDN_RELAY_ALL = "udn_relay_all";
    static final String UDN_GUESS_TRACK_END = "udn_guess_track_end";
    static final String UDN_GAPLESS_RELAY = "udn_gapless_relay";
    static final String UDN_RADIO_RELAY = "udn_radio_relay";
    static final String UDN_SSL_RELAY = "udn_ssl_relay";
    static final String UDN_RELAY_MOBILE = "udn_relay_mobile";
    static final String UDN_RELAY_WAN = "udn_relay_wan";
    static final String UDN_MIME_MATCH = "udn_mime_match";
    static final String UDN_EXTENDED_TAGS = "udn_extended_tags";
    static final String UDN_STOP = "udn_stop";
    static final String UDN_RENDERER_PROTOCOL = "udn_renderer_protocol";
    static final String UDN_DEFAULT_TYPE = "udn_default_type";

    /**
     * Each flag is a separate bit, so flags combine with | into one long mask and are removed with
     * &= ~flag, as YamahaRenderer does with PAUSEABLE.
     */
    public final static long PAUSEABLE = 1L << 7;
    public final static long SEEKABLE = 1L << 10;
    public final static long RECORDABLE = 1L << 9;
    public final static long NEARGAPLESS = 1L << 6;
    public final static long ANDROIDRENDERER = 1L << 4;
    public final static long PLAYCONTAINER = 1L << 8;
    public final static long EXTENDEDTAGS = 1L << 5;

    void setPlayer(PlayerIfc player);
    boolean setDataSource(MediaObject mo, boolean start);
    boolean setNextDataSource(MediaObject mo);
    void setRemoteVolume(Integer vol);
    void startPlaying(MediaObject mo);
    void eraseNext();
    boolean isPlaying();
    void getCurrentPosition(boolean full);
    int getRemoteVolume();
    Vector<Integer> createContextMenu();
    boolean isRecordable();
    boolean isSeekable();
    int getPrefResource();
    boolean getProperty(String key);
}
