/*
 * Builds its own device entry through create, and searchCover feeds a query into browse. browse
 * downloads the result page of a web image search, cuts it at each imgurl= marker and turns every
 * usable fragment into a photo item whose id is its position. The full image and, when found, a
 * thumbnail become res nodes, and the list is handed to the service. The chosen image is stored in
 * the media cache's ImageCache folder under the URL-encoded album. getAlbumArt builds a file URL
 * into that same folder from the album artists plus the album.
 */
package cx.hoohol.silanoid.server;

import android.view.ContextMenu;

import cx.hoohol.silanoid.AndrDeviceIfc;
import cx.hoohol.silanoid.Download;
import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.upnputil.HttpUtil;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.BitmapCache;
import cx.hoohol.util.Log;

import java.io.File;

import org.cybergarage.xml.Node;

/**
 * Hidden server that runs an image search for a query and lists the hits as photo items. Context
 * action CTXT_COVER caches the chosen image under the item's album name.
 */
public class CoverSelectServer implements ServerIfc, AndrDeviceIfc {

    private static final String TAG = "CoverSelect";
    public static final String UDN = "UDN_COVER_SELECT_SERVER";
    public static final String ENABLED = "cover_select_server_enabled";
    /**
     * The %s placeholder receives the URL-encoded query.
     */
    private static final String GOOGLE_SEARCH =
            "http://www.google.com/search?q=%s&hl=en&prmd=imvns&source=lnms&tbm=isch&sa=X&oi=mode_link&ct=mode&cd=2";

    private SilService mService;

    CoverSelectServer(SilService app) {
        mService = app;
    }

    public static MediaObject create(SilService app) {
        MediaObject mo = new MediaObject();
        CoverSelectServer server = new CoverSelectServer(app);

        mo.setDevice(server);
        mo.setTitle(server.getFriendlyName());
        mo.setUpnpClass("object.device.mediaServer");
        // With an empty id, browse returns at once, so the device entry itself lists nothing;
        // searches go through searchCover.
        mo.setId("");
        mo.setAlbumArt("@" + R.drawable.logo_wifi_on_minus);
        Log.v(TAG, "udn: " + server.getUDN());
        return mo;
    }

    @Override
    public void syncUdnPrefs() { }

    @Override
    public String getUDN() { return UDN; }

    @Override
    public int deviceType() { return SERVER; }

    @Override
    public String getFriendlyName() {
        return "Cover Selector";
    }

    @Override public void release() {  }
    @Override public long getProperties() { return 0; }
    @Override public boolean getVisible() { return false; }
    @Override public boolean hasAction(String action) { return false; }
    @Override public void eventReceived(String varName, String value) {  }
    @Override public void subscribe() { }
    @Override public void unsubscribe() { }

    @Override
    public void createContextMenu(int pos, ContextMenu menu) {
        MediaObject mo = mService.getBrowserItem(pos);

        // Only items get the cover action; containers get no menu entry.
        if (mo.isItem()) {
            menu.add(0, Silanoid.CTXT_COVER, 0, R.string.presentation);
        }
    }

    @Override
    public boolean refresh(MediaObject it, int metaFlags) { return false; }

    @Override
    public boolean contextItemSelected(int contextID, int mpidx) {
        String name, source;
        MediaObject mo;
        boolean processed = true;

        switch (contextID) {
            case Silanoid.CTXT_COVER:
                mo = mService.getBrowserItem(mpidx);
                // For a search hit the album holds the query, so the file is named after the
                // URL-encoded query; source is the full-size URL that browse set with setRes.
                name = UpnpUtil.urlencode(mo.getAlbum());
                source = mo.getRes();
                try {
                    File dir = new File(SilService.mediaCacheDir, "ImageCache");
                    // mkdirs creates the folder on first use; a failed download is only logged,
                    // and the action still counts as processed.
                    dir.mkdirs();
                    Download.cacheMedia(source, dir, name);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                break;
            default:
                processed = false;
                break;
        }
        return processed;
    }

    @Override
    public boolean getCapability(int which) {
        return false;
    }

    @Override
    public boolean isSearchable(MediaObject mo) {
        return false;
    }

    @Override
    public long updateId() {
        return 0;
    }

    @Override
    public MediaQueue requestPlaylist() {
        return null;
    }

    public void searchCover(String query) {
        MediaObject mo = new MediaObject();
        mo.setDevice(this);
        mo.setTitle(query);
        mo.setId(query);
        // A search container whose id carries the query; browse reads the id, not the title, to
        // build the search.
        mo.setUpnpClass("object.container.search");
        browse(mo, true);
    }

    @Override
    public void search(MediaObject mo) {
    }

    @Override
    public boolean setRating(MediaObject mo, String rating) {
        return false;
    }

    @Override
    public void browse(MediaObject mo, Boolean newLevel) {
        int idx = 0;
        String q;
        String imgUrl;
        MediaQueue queue;

        if (mo.getId().equals(""))
            return;

        queue  = new MediaQueue();
        q = String.format(GOOGLE_SEARCH, UpnpUtil.urlencode(mo.getId()));
        byte buf[] = HttpUtil.downloadData(q);
        String webpage = new String(buf);

        Log.v(TAG, "webpage\n" + webpage);

        // Splitting at imgurl= leaves each hit's address at the start of a block; the text before
        // the first marker, and any block not starting with http:, is skipped.
        String blocks[] = webpage.split("imgurl=");
        for (String b: blocks) {
            if (!b.startsWith("http:"))
                continue;
            // The image URL ends at the first "&amp". Fragments without it are skipped.
            int i = b.indexOf("&amp");
            if (i < 0)
                continue;
            imgUrl = b.substring(0, i);
            String smallUrl = null;
            // The size string is stored in the item's artist field below.
            String size = BitmapCache.httpBitmapSize(imgUrl);
            // A thumbnail is taken from the first src=" followed by http: inside the block; a+5
            // skips the five characters src=" so the substring starts at http: and ends before the
            // next quote.
            int a = b.indexOf("src=\"http:");
            if (a > 0) {
                i = b.substring(a+5).indexOf("\"");
                if (i > 0) {
                    smallUrl = b.substring(a+5, a+5+i);
                }
            }
            Log.v(TAG, "imgurl='" + imgUrl + "'");

            MediaObject it = new MediaObject();
            // Ids and titles count only kept hits: the first gets id 0 and title Nr. 1.
            it.setId(String.valueOf(idx));
            it.setTitle("Nr. " + (idx+1));
            it.setAlbum(mo.getId());
            it.setUpnpClass("object.item.imageItem.photo");
            it.setDevice(this);
            it.setRes(imgUrl);
            it.setArtist(size);
            it.setMetaData("res@protocolInfo",
                    "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORG_CI=0");
            it.addFlags(MediaObject.NOAA);

            // set small image as <res>, not as AlbumArt
            if (smallUrl != null) {
                // The thumbnail is an extra res with the JPEG_SM profile, added after the JPEG_LRG
                // main image.
                Node sm = new Node("res");
                sm.setValue(smallUrl);
                sm.setAttribute("protocolInfo",
                        "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM;DLNA.ORG_CI=1");
                it.getMetaData().add(sm);
            }

            queue.add(it);
            idx++;
        }
        // The search container and its hits go to the service, with newLevel passed through
        // unchanged.
        mService.setServerList(mo, queue, newLevel);
    }

    public static String getAlbumArt(MediaObject mo) {
        String query;

        query = mo.getAlbumArtists() + " " + mo.getAlbum();
        query = UpnpUtil.urlencode(query);

        File dir = new File(SilService.mediaCacheDir,
                "ImageCache");
        dir.mkdirs();
        // Looks up the cache entry named by the URL-encoded artists-plus-album string in
        // ImageCache and returns its path as a file: URL.
        File img = Download.cacheMediaFile(dir, query);

      return "file://" + img.getPath();
    }

}
