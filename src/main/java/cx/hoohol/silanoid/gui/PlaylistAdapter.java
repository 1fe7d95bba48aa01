/*
 * Builds playlist rows in the same way as the browser rows, with layouts chosen by font size and
 * item or container. There are no separator rows, and the artist line falls back to the album.
 * Item rows flagged DISABLED are shown disabled, and item rows show a playing indicator for the
 * PLAYING flag. updatePlaying refreshes only that indicator on a row view that already exists.
 * Checkbox clicks store the mark on the row's MediaObject through onClick.
 */
package cx.hoohol.silanoid.gui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cx.hoohol.silanoid.AndrMediaType;
import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.PictureUtil;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.util.BitmapCache;
import cx.hoohol.util.Log;

import java.util.ArrayList;

public class PlaylistAdapter extends ArrayAdapter<MediaObject> implements View.OnClickListener {
	private static final String TAG = "PlaylistAdapter";

	/**
	 * A value greater than zero shows mark checkboxes on item rows. It is read each time a row is
	 * bound.
	 */
	private int mCheck = 0;
    private LayoutInflater mInflater;
    private SilService mService;

    public PlaylistAdapter(SilService context, int textViewResourceId) {
        super(context, textViewResourceId);
        mService = context;
        mInflater = (LayoutInflater)mService.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Initialize with the given list of available items.
     */
    public PlaylistAdapter(SilService context, int resource, ArrayList<MediaObject> objects) {
    	super(context, resource, objects);
        mService = context;
        mInflater = (LayoutInflater)mService.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public void setCheck(int n) {
    	mCheck = n;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View v;

    	try {
	        v = convertView;
	        
	        MediaObject mo = getItem(position);
	        // The UPnP class is used only to decide whether the album may stand in for missing
	        // artists.
	        String upnpClass = mo.getUpnpClass();
	        boolean item = mo.isItem();
	        
			int resId;
	        // Same mapping as the browser adapter: 1 big, -1 tny, 2 lrg, 3 hge, any other value
	        // the plain layouts.
	        switch (Silanoid.fontSize) {
	        default:
	        	if (item)
	        		resId = R.layout.media_item_playlist;
	        	else
	        		resId = R.layout.media_container_playlist;
			    break;
	        case 1:
	    		resId = item ? R.layout.media_item_playlist_big : R.layout.media_container_playlist_big;
	        	break;
	        case -1:	
	    		resId = item ? R.layout.media_item_playlist_tny : R.layout.media_container_playlist_tny;
	        	break;
	        case 2:	
	    		resId = item ? R.layout.media_item_playlist_lrg : R.layout.media_container_playlist_lrg;
	        	break;
	        case 3:	
	    		resId = item ? R.layout.media_item_playlist_hge : R.layout.media_container_playlist_hge;
	        	break;
	        }
	        // The view id records which layout a view came from, so a recycled view is reused only
	        // for the same layout.
	        if (v == null || v.getId() != resId) {
			    v = mInflater.inflate(resId, null);
			    v.setId(resId);
		    }
	
        	TextView pt = (TextView)v.findViewById(R.id.pl_title);
    		TextView pa = (TextView)v.findViewById(R.id.pl_artist);
    		TextView px = (TextView)v.findViewById(R.id.pl_extra);
    		
    		ImageView icon = (ImageView)v.findViewById(R.id.pl_icon);
	
        	if (pt != null)
        		pt.setText(mo.getTitle());
        	if (pa != null) {
        		String text;
	        	text = mo.getTrackNr();
	        	// A track number such as "7" becomes the prefix "(7) ".
	        	if (!text.equals(""))
	        		text = String.format("(%s) ", text);
	        	
	        	String artists = mo.getPerformerArtists();
	        	// When there are no performer artists and the class does not end in "Broadcast",
	        	// the album is shown instead. For example, track "5" with album "X" shows "(5) X".
	        	if (artists.equals("") && !upnpClass.endsWith("Broadcast"))
	        		artists = mo.getAlbum();
	        	pa.setText(text + artists);
        	}
        	
        	int flags;
        	if (Silanoid.albumThumbs) {
        		try {
        			// The icon is made visible first because a recycled row may have hidden it
        			// after an earlier failure.
        			icon.setVisibility(View.VISIBLE);
        			
        			Drawable dflt = AndrMediaType.getDefaultIcon(mo, mService);

			        String uri = PictureUtil.getAlbumArtURI(mo, 0);

		        	// Clearing to transparent stops a recycled row from showing the previous
		        	// object's picture.
		        	icon.setImageResource(android.R.color.transparent);

					// bit flags for BitmapCache.fillView
					flags = 0x100 | 0x800;
					flags |= Silanoid.thumbCache && !mo.isFlagged(MediaObject.NOAA) ? 1024 : 0;
					flags |= mo.isImage() ? 32768 : 0;
					BitmapCache.fillView(mService.getActivity(), icon, uri, dflt, flags, AndrMediaType.iconNames, 0);
        		} catch (Throwable e) {
        			// Any thumbnail failure hides the icon instead of failing the row.
        			icon.setVisibility(View.GONE);
        		}
        	} else {
        		icon.setVisibility(View.GONE);
        	}

        	if (item) {
        		if (px != null)
        			px.setText(mo.getDuration());
	
        		// Item rows whose object has the DISABLED flag are shown disabled.
        		v.setEnabled(!mo.isFlagged(MediaObject.DISABLED));
        		
	        	CheckBox b = (CheckBox)v.findViewById(R.id.pl_check);
	        	// The tag links the checkbox to this object for onClick. The tag and listener are
	        	// set only while checkboxes are shown.
	        	if (mCheck > 0) {
	        		b.setChecked(mo.isFlagged(MediaObject.MARK));
	        		b.setTag(mo);
	        		b.setOnClickListener(this);
	        	}
	        	b.setVisibility(mCheck > 0 ? View.VISIBLE : View.GONE);
	        	
	        	// the playing indicator
	        	ImageView p = (ImageView) v.findViewById(R.id.playing);
	        	// INVISIBLE rather than GONE keeps the indicator's space, so the text does not
	        	// shift when playback moves between rows.
	        	p.setVisibility(mo.isFlagged(MediaObject.PLAYING) ? View.VISIBLE : View.INVISIBLE);
			}
    	} catch (Throwable ee) {
    		// Any exception while binding returns an empty View so the list still draws.
    		v = new View(mService);
    	}
    	
        return v;
    }

	@Override
	public void onClick(View view) {
		if (view instanceof CheckBox) {
			Log.v(TAG, "checkbox clicked inner: " + ((MediaObject) view.getTag()).getTitle());

			MediaObject mo = (MediaObject) view.getTag();
			mo.setMark(((CheckBox) view).isChecked());
		}
	}

	/**
	 * parent is not used. The caller must pass a view that contains R.id.playing for this
	 * position.
	 */
	public void updatePlaying(int position, View v, ViewGroup parent) {
		// Use the given view directly, it already exists.
		
		MediaObject mo = getItem(position);
		
        ImageView p = (ImageView) v.findViewById(R.id.playing);
        // A null object hides the indicator, the same as an object not flagged PLAYING.
        p.setVisibility((mo == null || !mo.isFlagged(MediaObject.PLAYING)) ? View.INVISIBLE : View.VISIBLE);
        p.invalidate();
	}
}
