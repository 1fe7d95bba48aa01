/*
 * Contract through which the playlist and GUI drive playback: renderer events come in, and tracks
 * are played by index, by media object, or by stepping next and previous.
 */
package cx.hoohol.silanoid;

import cx.hoohol.silanoid.renderer.RendererIfc;

public interface PlayerIfc {
	public void onRendererEvent(RendererIfc renderer, String name, String value);
	public Playlist getPlaylist();
	
	public int getCurrentTrack();
	public void play(MediaObject mo, int selected);
	public void play(int idx);
	public void play();
	public void next();
	public void previous();
	public void setTightControl(boolean tightControl);
	public boolean getFullScreen();
	public boolean getVisibleInfo();
	public void setPlayMode(int mode);
}
