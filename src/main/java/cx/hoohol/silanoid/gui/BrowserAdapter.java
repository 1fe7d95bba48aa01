/*
 * Builds the browser list rows for media objects. Each row's layout is chosen from the global font
 * size and from whether the object is an item, a container or a separator. The row is then filled
 * with title, artist line, thumbnail, extra text and an optional mark checkbox. A click on that
 * checkbox comes back to onClick, which writes the checked state onto the MediaObject stored in
 * the checkbox tag. setCheck switches checkbox display for rows bound after the call.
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
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.silanoid.PictureUtil;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.silanoid.Silanoid;
import cx.hoohol.util.BitmapCache;
import cx.hoohol.util.Log;

public class BrowserAdapter extends ArrayAdapter<MediaObject> implements View.OnClickListener {
	private static final String TAG = "BrowserAdapter";

	/**
	 * A value greater than zero shows the mark checkbox on item rows; zero or less hides it. It is
	 * read each time getView binds a row.
	 */
	private int mCheck = 0;
    private LayoutInflater mInflater;
    private SilService mService;

    public BrowserAdapter(SilService context) {
        super(context, 0);
        mService = context;
        mInflater = (LayoutInflater)mService.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Initialize with the given list of available items.
     */
    public BrowserAdapter(SilService context, MediaQueue objects) {
    	super(context, 0, objects);
        mService = context;
        mInflater = (LayoutInflater)mService.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Rows already on screen keep their old checkbox state until the list rebinds them.
     */
    public void setCheck(int n) {
    	mCheck = n;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View v;

    	try {
	        v = convertView;
	        
	        MediaObject mo = getItem(position);
	        boolean item = mo.isItem();
	        boolean separator = mo.isSeparator();
	        
			int resId;
	        // Font size 1 maps to big, -1 to tny, 2 to lrg and 3 to hge, and any other value falls
	        // to the plain layouts. For example, fontSize 2 for a container gives
	        // media_container_browser_lrg.
	        switch (Silanoid.fontSize) {
	        default:
	        	if (item)
	        		resId = R.layout.media_item_browser;
	        	else
	        		resId = R.layout.media_container_browser;
			    break;
	        case 1:
	    		resId = item ? R.layout.media_item_browser_big : R.layout.media_container_browser_big;
	        	break;
	        case -1:	
	    		resId = item ? R.layout.media_item_browser_tny : R.layout.media_container_browser_tny;
	        	break;
	        case 2:	
	    		resId = item ? R.layout.media_item_browser_lrg : R.layout.media_container_browser_lrg;
	        	break;
	        case 3:	
	    		resId = item ? R.layout.media_item_browser_hge : R.layout.media_container_browser_hge;
	        	break;
	        }
	        // A separator overrides whatever the font-size switch picked.
	        if (separator)
	        	resId = R.layout.separator_browser;
	        // Each inflated view gets its layout resource id as its view id, so a recycled view is
	        // reused only if it came from the same layout. A separator view handed back for an
	        // item row is therefore replaced by a fresh inflation.
	        if (v == null || v.getId() != resId) {
			    v = mInflater.inflate(resId, null);
			    v.setId(resId);
		    }
	
	        if (mo != null) {
	        	TextView pt = (TextView)v.findViewById(R.id.pl_title);
	        	if (pt != null)
	        		pt.setText(mo.getTitle());
	        	
	        	// Separator rows show only the title, so binding stops here.
	        	if (separator)
	        		return v;
	
	        	TextView pa = (TextView)v.findViewById(R.id.pl_artist);
        		TextView px = (TextView)v.findViewById(R.id.pl_extra);
        		
        		ImageView icon = (ImageView)v.findViewById(R.id.pl_icon);
	
	        	if (pa != null) {
	        		String text;
		        	text = mo.getTrackNr();
		        	// A non-empty track number such as "3" becomes "(3) " in front of the artists.
		        	// Items use performer artists and containers use album artists.
		        	if (!text.equals(""))
		        		text = String.format("(%s) ", text);
		        	text = text + (item ? mo.getPerformerArtists() : mo.getAlbumArtists());
		        	pa.setText(text);
	        	}

	        	int flags;
	        	if (Silanoid.albumThumbs) {
	        		try {
	        			Drawable dflt = AndrMediaType.getDefaultIcon(mo, mService);

				        String uri = PictureUtil.getAlbumArtURI(mo, 0);

			        	// Resetting to transparent keeps a recycled view from showing the picture
			        	// of the row it last displayed.
			        	icon.setImageResource(android.R.color.transparent);
			        	icon.setVisibility(View.VISIBLE);

						// bit flags for BitmapCache.fillView
						flags = 0x100 | 0x800;
						// The fixed bits 0x100 and 0x800 are always passed. 1024 is added when the
						// thumbnail cache is on and the object is not flagged NOAA, and 32768 is
						// added for images.
						flags |= Silanoid.thumbCache && !mo.isFlagged(MediaObject.NOAA) ? 1024 : 0;
						flags |= mo.isImage() ? 32768 : 0;
						BitmapCache.fillView(mService.getActivity(), icon, uri, dflt, flags, AndrMediaType.iconNames, 0);
	        		} catch (Throwable e) {
	        			// Any failure while loading the thumbnail hides the icon instead of
	        			// failing the whole row.
	        			icon.setVisibility(View.GONE);
	        		}
	        	} else {
	        		icon.setVisibility(View.GONE);
	        	}

	        	if (item) {
	        		if (px != null)
	        			px.setText(mo.getDuration());
	    	
		        	CheckBox b = (CheckBox)v.findViewById(R.id.pl_check);
		        	// The tag links the checkbox to this row's object so onClick can find it. The
		        	// tag and listener are set only while checkboxes are shown.
		        	if (mCheck > 0) {
		        		b.setChecked(mo.isFlagged(MediaObject.MARK));
		        		b.setTag(mo);
		        		b.setOnClickListener(this);
		        	}
		        	b.setVisibility(mCheck > 0 ? View.VISIBLE : View.GONE);
	        	} else {
	        		if (px != null) {
	        			// Containers show their child count from metadata, for example "12" shown
	        			// as "(12)". An empty value clears the text so a recycled row does not
	        			// keep an old count.
	        			String text = mo.getMetaData("container@childCount");
	        			if (!text.equals(""))
	        				px.setText("(" + text + ")");
	        			else
	        				px.setText("");
	        		}
				}
	        }
    	} catch (Throwable ee) {
    		// Any exception while binding yields an empty View, so the list still renders the
    		// remaining rows.
    		v = new View(mService);
    	}
    	
        return v;
    }

	@Override
	public void onClick(View view) {
		if (view instanceof CheckBox) {
			Log.v(TAG, "checkbox clicked inner: " + ((MediaObject) view.getTag()).getTitle());

			// isChecked already reflects the toggle from this click, so the new state is stored
			// through setMark.
			MediaObject mo = (MediaObject) view.getTag();
			mo.setMark(((CheckBox) view).isChecked());
		}
	}
}
