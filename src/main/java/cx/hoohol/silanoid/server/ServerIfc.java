package cx.hoohol.silanoid.server;

import cx.hoohol.silanoid.DeviceIfc;
import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;

/**
 * What every media server offers the browser. browse takes a boxed Boolean because it is invoked
 * reflectively through Apply.background. getCapability: 2 = album search, 3 = artist search.
 */
public interface ServerIfc extends DeviceIfc {
    public void browse(MediaObject mo, Boolean level);
    public boolean getCapability(int type);
    public MediaQueue requestPlaylist();
    public boolean setRating(MediaObject mo, String rating);
    public long updateId();
    public boolean refresh(MediaObject mo, int strength);
    public boolean isSearchable(MediaObject mo);
    public void search(MediaObject mo);
}
