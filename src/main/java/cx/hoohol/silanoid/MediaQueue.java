/*
 * Holds an ordered list of MediaObjects built from DIDL-Lite XML or from another collection, and
 * reorders or serializes it. shuffleFix keeps entries flagged SEQUENCED in their relative order.
 * sort lifts a SEQUENCED entry off either end before reordering and puts it back afterwards.
 * shuffleRest uses the PLAYING flag to find where shuffling starts. toString(int) hands the queue
 * to one of the playlist writers and decodes their bytes as UTF-8.
 */
package cx.hoohol.silanoid;

import cx.hoohol.silanoid.playlist.DidlPlaylist;
import cx.hoohol.silanoid.playlist.DidlSPlaylist;
import cx.hoohol.silanoid.playlist.M3uPlaylist;
import cx.hoohol.silanoid.playlist.PlsPlaylist;
import cx.hoohol.silanoid.playlist.XspfPlaylist;
import cx.hoohol.upnputil.UpnpUtil;
import cx.hoohol.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.cybergarage.xml.Node;

/**
 * Vector of media objects. Sorting and shuffling keep moreAlbums entries (SEQUENCED) in place, and
 * toString writes the queue as playlist text.
 */
public class MediaQueue extends Vector<MediaObject> {
    private static final String TAG = "MediaQueue";
    /**
     * Order keys for sort. SHUFFLE, SHUFFLEREST and REVERSE reorder without comparing, and any key
     * the comparator does not handle sorts by title.
     */
    public static final int SHUFFLE     = 0;
    public static final int TITLE       = 1;
    public static final int ARTIST      = 2;
    public static final int ALBUM       = 3;
    public static final int DATE        = 4;
    public static final int TRACK       = 5;
    public static final int TYPE        = 6;
    public static final int REVERSE     = 7;
    public static final int GENRE       = 10;
    public static final int COMPOSER    = 9;
    public static final int SHUFFLEREST = 8;
    public static final int DIRECTORY   = 99; // Directory type browsing
    public static final int ID          = 98;
    
    public MediaQueue(int initialCapacity, int capacityIncrement) {
        super(initialCapacity, capacityIncrement);
    }
    public MediaQueue(int initialCapacity) {
        super(initialCapacity);
    }
    /**
     * Items are added before containers. A failure is logged and keeps whatever was added so far,
     * and a null parse result gives an empty queue.
     */
    public MediaQueue(String didl) {
        try {
            Node playlist = UpnpUtil.string2Node(didl);
            if (playlist != null) {
                List<Node> nodeList;
                nodeList = UpnpUtil.getNodesByTagName(playlist, "item");
                // Capacity is raised ahead to avoid repeated growth; the extra 10 is only
                // headroom.
                ensureCapacity(nodeList.size()+10);
                for (Node node : nodeList) {
                    add(new MediaObject(node));
                }
                nodeList = UpnpUtil.getNodesByTagName(playlist, "container");
                ensureCapacity(size()+nodeList.size()+10);
                for (Node node : nodeList) {
                    add(new MediaObject(node));
                }
            }
        } catch (Throwable t){
                Log.e(TAG, t.getMessage(), t);
        }
    }
    public MediaQueue(Collection<MediaObject> list) {
        addAll(list);
    }
    
    public MediaQueue(){}
    
    /**
     * Unlike the String constructor, this adds containers before items and ties each object to
     * server. A null document is logged; other parse errors reach the caller.
     */
    public void addDidl(String didl, DeviceIfc server) throws Throwable {
        Node doc = UpnpUtil.string2Node(didl);
        if (doc==null) {
            Log.e(TAG, "string2node error");
            return;
        }
        List<Node> nodeList;
        nodeList = UpnpUtil.getNodesByTagName(doc, "container");
        for (Node md : nodeList) {
            MediaObject container = new MediaObject();
            container.setDevice(server);
            container.setMetaData(md);
            add(container);
        }

        nodeList = UpnpUtil.getNodesByTagName(doc, "item");
        for (Node md : nodeList) {
            MediaObject item = new MediaObject();
            item.setDevice(server);
            item.setMetaData(md);
            add(item);
        }
    }
    
    /**
     * Fix 0 means no entry is kept in place.
     */
    static void shuffle(MediaQueue list) {
        // Shuffle everything
        shuffleFix(list, 0);
    }

    /**
     * Entries up to and including the first PLAYING entry (lastitem) stay put, and only those after
     * it are shuffled. Without such an entry everything is shuffled.
     */
    static void shuffleRest(MediaQueue list) {
        // Shuffle the remaining tracks.
        // Search for lastitem and shuffle everying after.
        int sz = list.size();
        for (int fix=0; fix<sz; fix++) {
            if (list.get(fix).isFlagged(MediaObject.PLAYING)) {
                shuffleFix(list, fix+1);
                return;
            }
        }
        // no moreAlbums?
        shuffleFix(list, 0);
    }
    

    /**
     * Example with fix 0 and [A, S1, B, S2], where S1 and S2 are SEQUENCED: the first loop gives
     * [A, B, S1, S2] with top 2, and the second loop then spreads S1 and S2 among the others with
     * S1 still before S2.
     */
    static void shuffleFix(MediaQueue list, int fix) {
        // keep [0..fix-1]
        int v;
        int sz = list.size();
        
        // moreAlbums entries to end
        int top = sz;
        // Scanning from the end moves each SEQUENCED entry just below the one moved before it.
        // This keeps their relative order and leaves only SEQUENCED entries in [top, sz).
        for (int i=top-1; i>=fix; i--) {
            if (list.get(i).isFlagged(MediaObject.SEQUENCED)) {
                Collections.swap(list, i, --top);
            }
        }
        // top is first moreAlbums
        Random rand = new Random();
        // Each step draws one of the sz-i unplaced entries with equal chance. A draw in [i, top)
        // swaps that unsequenced entry in. A draw in the SEQUENCED range always takes the first of
        // them at top, and the displaced entry then joins the unsequenced range as top grows. So
        // SEQUENCED entries land at random places but keep their order.
        for (int i = fix; i < sz; i++) {
            v = rand.nextInt(sz-i);
            if (v < top-i) {
                Collections.swap(list, i, i+v);
            } else {
                Collections.swap(list, i, top);
                top++;
            }
        }
    }

    public static void sort(MediaQueue list) {
        sort(list, TITLE);
    }


    /**
     * A SEQUENCED entry at the front and one at the back are taken off, the rest is reordered, and
     * both are put back at their ends; SEQUENCED entries in between are reordered like any other.
     */
    public static void sort(MediaQueue list, final int type) {
        // /!\ Must consider moreAlbums when sorting
        MediaObject moreFirst = null;
        // The size checks allow empty and one-entry lists. A single SEQUENCED entry is taken as
        // moreFirst, so moreLast stays null.
        if (list.size()>0 && list.get(0).isFlagged(MediaObject.SEQUENCED)) {
            moreFirst = list.get(0);
            list.remove(0);
        }
        MediaObject moreLast = null;
        if (list.size()>0 && list.get(list.size()-1).isFlagged(MediaObject.SEQUENCED)) {
            moreLast = list.get(list.size()-1);
            list.remove(list.size()-1);
        }
        
        if (type==SHUFFLE){
            shuffleFix(list, 0);
        } else if (type==SHUFFLEREST){
            shuffleRest(list);
        } else if (type==REVERSE){
            Collections.reverse(list);
        } else {
            // Collections.sort is stable, so entries that compare equal keep their previous order.
            // String comparisons are case-sensitive except for TITLE and the DIRECTORY tie-break.
            Collections.sort(list, new Comparator<MediaObject>() {
                @Override
                public int compare(MediaObject obj1, MediaObject obj2) {
                    int cmp;
                    switch (type) {
                    case ID:
                        cmp = obj1.getId().compareTo(obj2.getId());
                        break;
                    case DIRECTORY:
                    {   
                        // sort directories first
                        String upnp1 = obj1.getUpnpClass();
                        String upnp2 = obj2.getUpnpClass();
                        // Directories become 'a', which sorts before any class string starting
                        // with 'object', so a directory comes before object.item.audioItem.
                        if (upnp1.equals("object.container.directory")) 
                            upnp1 = "a"; 
                        if (upnp2.equals("object.container.directory"))
                            upnp2 = "a";
                        cmp = upnp1.compareTo(upnp2);
                        
                        if (cmp==0) {
                            cmp = obj1.getTitle().toLowerCase().compareTo(obj2.getTitle().toLowerCase());
                        }
                        break;
                    }
                    case TYPE:
                        cmp = obj1.getUpnpClass().compareTo(obj2.getUpnpClass());
                        break;
                    case ARTIST:
                        cmp = obj1.getMetaData("upnp:artist")
                        .compareTo(obj2.getMetaData("upnp:artist"));
                        break;
                    case COMPOSER:
                        cmp = obj1.getMetaData("upnp:author")
                        .compareTo(obj2.getMetaData("upnp:author"));
                        break;
                    case GENRE:
                        cmp = obj1.getMetaData("upnp:genre")
                        .compareTo(obj2.getMetaData("upnp:genre"));
                        break;
                    case DATE:
                        cmp = obj1.getMetaData("dc:date")
                        .compareTo(obj2.getMetaData("dc:date"));
                        break;
                    case TRACK:
                        cmp = obj1.getTrackNr().compareTo(obj2.getTrackNr());
                        break;
                    case ALBUM:
                        // Within one album, tracks follow their track numbers.
                        cmp = obj1.getMetaData("upnp:album").compareTo(obj2.getMetaData("upnp:album"));
                        if (cmp==0) // album's
                            cmp = obj1.getTrackNr().compareTo(obj2.getTrackNr());
                        break;
                    default: //case TITLE:
                        cmp = obj1.getTitle().toLowerCase().compareTo(obj2.getTitle().toLowerCase());
                    }
                    return cmp;
                }
            });
        }
        
        if (moreFirst != null) {
            list.add(0, moreFirst);
        }
        if (moreLast != null) {
            list.add(moreLast);
        }

    } 
    
    @Override
    public String toString(){
        // The default text form is the DIDL playlist output.
        return toString(DidlPlaylist.TYPE);
    }
    /**
     * Each playlist type writes into a byte buffer that is decoded as UTF-8, and any other type
     * gives one 'artists - title' line per entry. An exception while writing is swallowed; for the
     * writer types the result is then an empty string.
     */
    public String toString(int type) {
        String text = "";
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            switch (type) {
            case DidlSPlaylist.TYPE:
                DidlSPlaylist.write(this, os);
                text = new String(os.toByteArray(), "UTF-8");
                break;
            case DidlPlaylist.TYPE:
                DidlPlaylist.write(this, os);
                text = new String(os.toByteArray(), "UTF-8");
                break;
            case XspfPlaylist.TYPE:
                XspfPlaylist.write(this, os);
                text = new String(os.toByteArray(), "UTF-8");
                break;
            case PlsPlaylist.TYPE:
                PlsPlaylist.write(this, os);
                text = new String(os.toByteArray(), "UTF-8");
                break;
            case M3uPlaylist.TYPE:
                M3uPlaylist.write(this, os);
                text = new String(os.toByteArray(), "UTF-8");
                break;
            default:
                for (MediaObject mo : this) {
                    text+=mo.getPerformerArtists()
                            +" - "+mo.getTitle()+"\n";
                }
            }
        } catch (Exception e) {
        }
        return text;
    }
}
