/*
 * Opens web search pages for a media object's artist or movie title, merges radio stream metadata
 * (ICY headers and '&artist=...' strings) into MediaObjects, and reads artist and title aloud
 * through TextToSpeech. The static merge methods end in extractArtistData, which fills artist,
 * title, album and picture tags and then lets streamAlbumArt ask each station class for an album
 * art link. The speech path shares two fields: speak stores the pending object in mObj and creates
 * the engine once. Because the engine starts asynchronously, onInit speaks mObj again when the
 * first attempt came too early.
 */
package cx.hoohol.silanoid;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import cx.hoohol.silanoid.stations.DefaultStation;
import cx.hoohol.silanoid.stations.LoungeRadio;
import cx.hoohol.silanoid.stations.SwissGroove;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Apply;
import cx.hoohol.util.Log;
import cx.hoohol.util.Util;

import java.util.Locale;

public class MediaObjectInfo implements TextToSpeech.OnInitListener {
	private static final String TAG = "MediaObjectInfo";
	private TextToSpeech mTTS = null;
	private Silanoid mApp;
	private MediaObject mObj;
	private SharedPreferences mPrefs;
    /**
     * Pairs of stream prefix and metadata tag: an even index holds the prefix looked for in an
     * '&'-separated entry, and the next odd index holds the tag that gets its value.
     */
    static final String[] STREAM_DATA = 
        {"artist=", "upnp:artist", 
        "title=", "dc:title",
        "album=", "upnp:album",
        "picture=", "upnp:albumArtURI"};
    /**
     * Tried in this order by streamAlbumArt. Each class must have a static getAlbumArtLink taking
     * the object and the full flag, and the first non-empty link wins.
     */
    static final Class<?>[] STATIONS = {
        SwissGroove.class,
        LoungeRadio.class,
        DefaultStation.class, // always last as fallback
    };

    /**
     * Format templates with one %s; the artist template can be replaced by the search_artist
     * preference.
     */
    protected static final String SEARCH_ARTIST = 
        "http://www.allmusic.com/search/artist/%s";
    protected static final String SEARCH_BIO = 
        "http://www.allmusic.com/cg/amg.dll?p=amg&sql=%s~T1";
    protected static final String SEARCH_IMDB = 
        "http://www.imdb.com/find?q=%s";
    
	public MediaObjectInfo(Silanoid app) {
		mTTS = null;
		mApp = app;
		mObj = null;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
	}
	
	public void webInfo(MediaObject obj) {
	    String upnpClass = obj.getUpnpClass();
	    // Tracks and radio broadcasts look up the first performer, and movies look up the title;
	    // any other class opens nothing.
	    if (upnpClass.endsWith("musicTrack")) {
	        artistInfo(obj.getFirstPerformerArtist());
        } else if (upnpClass.endsWith("audioBroadcast")) {
            artistInfo(obj.getFirstPerformerArtist());
        } else if (upnpClass.endsWith("movie")) {
            movieTitle(obj.getTitle());
        }
	}
     
    public void artistInfo(String artist) {
        if (!artist.equals("")) {
            if (artist.startsWith("http://")) {
                mApp.view(artist);
            } else if (artist.startsWith("www.")) {
                mApp.view("http://"+artist);
            } else if (artist.startsWith("&artist=")) {
                // The artist name runs up to the next '&', so '&artist=Foo&title=Bar' searches for
                // 'Foo'; without a second '&' nothing is opened.
                int idx = artist.indexOf('&',1);
                if (idx>0) {
                    String searchArtist = mPrefs.getString("search_artist", 
                            MediaObjectInfo.SEARCH_ARTIST);
                    artist = artist.substring("&artist=".length(), idx);
                    String uri = String.format(searchArtist, artist);
                    mApp.view(uri);
                }
            } else {
                // A ';'-separated list opens one search page per artist, each name URL-encoded
                // before it goes into the template.
                String[] artists = artist.split(";");
                String searchArtist = mPrefs.getString("search_artist", 
                        MediaObjectInfo.SEARCH_ARTIST);
                for (String artistName : artists) {
                    artistName = UpnpUtil.urlencode(artistName);
                    String uri = String.format(searchArtist, artistName);
                    mApp.view(uri);
                }
            }
        }
    }
    
    public void movieTitle(String title) {
        if (!title.equals("")) {
            // The title goes into the movie search template unchanged.
            String uri = String.format(MediaObjectInfo.SEARCH_IMDB, title);
            mApp.view(uri);
        }
    }
    
    public void albumInfo(String album) {
        if (!album.equals("")) {
        }
    }

    /**
     * Returns a new object built from orig, taking item's artists and, for each tag listed below,
     * item's value wherever that value is non-empty.
     */
    public static MediaObject mergeStreamData(MediaObject orig, MediaObject item) {
        MediaObject mo = new MediaObject(orig);
        mo.setArtist(item.getPerformerArtists());
        mo.setAuthor("");
        String[] metaTags = {
                "upnp:album", "upnp:radioStationID", 
                "res@bitrate", "res@protocolInfo", "res@sampleFrequency", 
                "res@nrAudioChannels", "res@duration", "res@resolution",
                "upnp:class", "dc:title"
        };
        // An empty value in item leaves orig's value in place.
        for (String tag : metaTags) {
            String mdata = item.getMetaData(tag);
            if (!mdata.equals("")) {
                mo.setMetaData(tag, mdata);
            }
        }
        
        // alt albumArtURI
        String aauri = PictureUtil.getAlbumArtURI(item, PictureUtil.BIG);
        if (!aauri.equals("")) {
            mo.removeMetaData("upnp:albumArtURI");
            mo.setAlbumArt(aauri);
        }
        
        // artist contains additional data
        if (mo.isAudioBroadcast()) {
            String mdata = item.getArtist();
            extractArtistData(mo, mdata);
        }
        return mo;
    }
    
    public static void extractArtistData(MediaObject mo, String mdata) {
        if (mdata.contains("&artist=")) {
            Log.v(TAG, "streamInfo: "+mdata);
            String[] data = mdata.split("&");
            for (String entry : data) {
                for (int k=0; k<STREAM_DATA.length; k+=2) {
                    if (entry.startsWith(STREAM_DATA[k])) {
                        String value = UpnpUtil.urldecodeCheck(entry.substring(STREAM_DATA[k].length()));
                        if (STREAM_DATA[k+1] == "upnp:albumArtURI") {
                            if (value.startsWith("http://")) {
                                mo.setMetaData(STREAM_DATA[k+1], value);
                            }
                        } else {
                            mo.setMetaData(STREAM_DATA[k+1], value);
                        }
                    }
                }
            }
            // full tells the station classes whether stream data was found above.
            streamAlbumArt(mo, true);
        } else {
            streamAlbumArt(mo, false);
        }
    }

    static void streamAlbumArt(MediaObject mo, boolean full) {
        // Nothing happens unless SilService.sWebAlbumArt is set.
        if (SilService.sWebAlbumArt) {
            for (Class<?> stClass : STATIONS) {
                Log.v(TAG, "streamAlbumArt test "+stClass);
                String link = (String)Apply.applyStatic(stClass, "getAlbumArtLink", mo, full);
                if (link!=null && !link.equals("")) {
                    // Earlier album art nodes are removed first, so the station link replaces any
                    // art the object had.
                    UpnpUtil.removeNodesByTagName(mo.getMetaData(), "upnp:albumArtURI");
                    mo.setMetaData("upnp:albumArtURI", link);
                    break;
                }
            }
        }
    }
    
    /**
     * Merges one ICY header or metadata field into item and returns the same item; a null item or
     * key leaves it unchanged.
     */
    public static MediaObject mergeIcyMetaData(MediaObject item, String key, String value) {
        if (item!=null && key!=null) {
            if (key.equals("icy-metadata")) {
                // Example: "StreamTitle='A  -  B';StreamUrl='x';" splits into "StreamTitle='A  -
                // B" and "StreamUrl='x". Each piece is then split at "='" into key and value.
                String[] data = value.split("\';"); // ; needed if string contains ;, but usually not
                String artist = "";
                for (String s : data) {
                    String[] kv = s.split("=\'");
                    if (kv.length>=2) {
                        if (kv[0].equals("StreamTitle")){
                            // Runs of spaces collapse to one, so 'A  -  B' becomes 'A - B'.
                            String v = kv[1].replaceAll(" +", " ");
                            item.setTitle(v);
                        } else if (kv[0].equals("StreamUrl")) {
                            artist = kv[1];
                            if (!artist.equals("")){
                                item.setArtist(artist);
                            }
                        }
                        // Runs after every pair. Until StreamUrl is reached it gets an empty
                        // artist and only asks the stations for art with full=false; a StreamUrl
                        // holding '&artist=' data then fills the tags.
                        extractArtistData(item, artist);
                    }
               }
            } else if (key.equals("content-type")) {
                // The MIME type becomes a UPnP protocolInfo, so audio/mpeg gives
                // http-get:*:audio/mpeg:*.
                item.setMetaData("res@protocolInfo", String.format("http-get:*:%s:*",
                        value));
            } else if (key.equals("icy-br")) {
                // icy-br is in kilobits per second and res@bitrate is in bytes per second, so the
                // value is multiplied by 125 (1000/8): 128 becomes 16000.
                item.setMetaData("res@bitrate", String.valueOf(Util.toInt(value, 24)*125));
            } else if (key.equals("icy-description")) {
                item.setMetaData("upnp:album", value);
            } else if (key.equals("icy-genre")) {
                item.setMetaData("upnp:genre", value);
            } else if (key.equals("icy-name")) {
                item.setMetaData("upnp:radioStationID", value);
            } else if (key.equals("icy-notice1")) {
            } else if (key.equals("icy-notice2")) {
            } else if (key.equals("icy-public")) {
            } else if (key.equals("icy-private")) {
            } else if (key.equals("icy-pub")) {
            } else if (key.equals("icy-reset")) {
            } else if (key.equals("icy-url")) {
                item.setArtist(value); // station url, for info
                // The URL is parsed for '&artist=' data the same way as a StreamUrl.
                extractArtistData(item, value);
            }
        }
        return item;
    }
	
    /**
     * Creates the engine only once, and later calls reuse it. Construction starts an asynchronous
     * init; onInit sets the language and rate.
     */
    void initTTS() {
        if (mTTS==null) {
            mTTS = new TextToSpeech(mApp, this); // init is async
        }
        return;
    }
    
	// Speak the artist and title of the given object
    public void speak(MediaObject obj) {
        if (obj==null) {
            Log.e(TAG, "nothing to speak");
            return;
        }
        // Set before initTTS so that onInit, which may run once the engine has started, finds the
        // object.
        mObj = obj;
        initTTS();
        speakObj();
     }
    
    // speak on mObj
    void speakObj() {
        // Objects that are not audio are not spoken and stay in mObj.
        if (mObj!=null && mObj.isAudio()) {
            // / and - tend to part the name, so add additional spaces 
            String title = mObj.getTitle().replace("-", "   ").replace("/", "   ");
            int res;
            if (mObj.isAudioBroadcast()) {
                res = mTTS.speak(title, TextToSpeech.QUEUE_FLUSH, null);
            } else {
                // For tracks the artists are spoken, then 500 ms of silence, then the title; res
                // only reflects the first call.
                res = mTTS.speak(mObj.getPerformerArtists(), TextToSpeech.QUEUE_FLUSH, null);
                mTTS.playSilence(500, TextToSpeech.QUEUE_ADD, null);
                mTTS.speak(title, TextToSpeech.QUEUE_ADD, null);
            }
            // Cleared so each object is spoken only once. Before the engine's init the speech
            // fails, and onInit speaks the object.
            if (res == TextToSpeech.SUCCESS) mObj = null;
        }
    }
	
	// Release any resources held 
    public void release() {
        // Clearing the field lets a later speak create a new engine through initTTS.
        if (mTTS!=null) {
            mTTS.shutdown();
            mTTS = null;
        }
    }
	
    @Override 
    public void finalize() {
        release();
    }
    
    // Implements TextToSpeech.OnInitListener.
    @Override
    public void onInit(int status) {
        // Only a successful init sets English at half the normal speech rate and retries the
        // pending object; after a failed init nothing is spoken.
        if (status == TextToSpeech.SUCCESS && mTTS != null) {
            mTTS.setLanguage(Locale.ENGLISH);
            mTTS.setSpeechRate(0.5f);
            speakObj();
        }
    }
}
