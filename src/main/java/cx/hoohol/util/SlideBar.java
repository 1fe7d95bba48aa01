/*
 * Draws a touch slider whose position is kept as a fraction from 0 to 1 and reported as that
 * fraction times max. It runs horizontally when at least as wide as tall, otherwise vertically
 * with zero at the bottom. Background and filled part are drawn only while a finger is down;
 * otherwise the view paints transparent. Touches report start, progress and stop, and a background
 * thread reports onPausedTracking 500 ms after the last move that changed the integer progress;
 * activate(false) silences progress and stop callbacks until the next up or cancel makes it active
 * again.
 */
package cx.hoohol.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SlideBar extends View {
	private static final String ANDROIDNS="http://schemas.android.com/apk/res/android";
	static final int DEFAULT_VALUE=1;
	private OnSlideBarChangeListener _l;
	private Drawable _progressDrawable, _bgDrawable, _fgDrawable;
	private Rect _bounds;
	private int _max_progress=0;
	private Thread _delay;
	private float _progress=0;
	private boolean _horizontal=true;
	private boolean _showing=false;
	private boolean _active=true;
	private boolean _changed=false;

	public interface OnSlideBarChangeListener {
		public void onProgressChanged(SlideBar seekBar, int progress, boolean fromUser);
		public void onStartTrackingTouch(SlideBar seekBar);
		public void onStopTrackingTouch(SlideBar seekBar);
		public void onPausedTracking(SlideBar seekBar);
	}
	public SlideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setValuesFromXml(attrs);
	}
	public SlideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setValuesFromXml(attrs);
	}
	public SlideBar(Context context) {
		super(context);
	}
	private void setValuesFromXml(AttributeSet attrs) {
		// Reads max, default 100, and progressDrawable from the android namespace; with no
		// drawable attribute the default -1 leaves the drawable unset.
		_max_progress=attrs.getAttributeIntValue(ANDROIDNS,"max", 100);
		final int pd=attrs.getAttributeResourceValue(ANDROIDNS,"progressDrawable",-1);
		if (pd>=0)
			setProgressDrawable(getContext().getApplicationContext().getResources().getDrawable(pd));
	}
	public void hide() {
	    _showing=false;
	}
	public void activate(boolean a) {
		_active=a;
	}
	private void setProgress(float progress) {
		final int c=getProgress();
		_progress=(progress<0)?0:(progress>1)?1:progress;
		// True only when the integer progress moved: with max 100, going from 0.504 to 0.509 stays
		// at 50, so startDelay leaves its running timer alone.
		_changed=c!=getProgress();
		invalidate();
	}
	public void setProgress(int progress) {
		// The int is clamped to 0..max before dividing, so with max 100 setProgress(150) stores
		// 1.0 and setProgress(25) stores 0.25.
		setProgress((float)((progress>_max_progress)?_max_progress:(progress<0)?0:progress)/_max_progress);
	}
	public int getProgress() {
		return (int)(_progress*_max_progress);
	}
	public Drawable getProgressDrawable() {
		return _progressDrawable;
	}
	public void setProgressDrawable(Drawable d) {
		_fgDrawable=d;
		_bgDrawable=null;
		_progressDrawable=d;
		// In a LayerDrawable the progress and background layers are picked by id; any other
		// drawable is used whole as the foreground, with no background.
		if (d!=null && d instanceof LayerDrawable) {
	        final LayerDrawable layer=(LayerDrawable)d;
	        final int N = layer.getNumberOfLayers();
	        for (int i = 0; i < N; i++) {
	        	final int id=layer.getId(i);
	        	if (id==android.R.id.progress)
	        		_fgDrawable = layer.getDrawable(i);
	        	if (id==android.R.id.background)
	        		_bgDrawable = layer.getDrawable(i);
	        }
		}
	}
	public void setOnSlideBarChangeListener(OnSlideBarChangeListener l) {
		_l = l;
	}
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldw, oldh);
		_horizontal=w>=h;
	 }
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Bounds are in the view's own coordinates, inset by padding.
		_bounds=new Rect(getPaddingLeft(), getPaddingTop(), right-left-getPaddingRight(), bottom-top-getPaddingBottom());
	}
	@Override
	protected void onDraw(Canvas c) {
	    final Paint p=new Paint();
	    c.clipRect(_bounds, Region.Op.REPLACE);
	    if (_showing && _bgDrawable!=null) {
		    _bgDrawable.setBounds(_bounds);
		    _bgDrawable.draw(c);
	    } else {
	    	p.setColor(Color.TRANSPARENT);
	    	c.drawRect(0, 0, c.getWidth(), c.getHeight(), p);
	    }
	    if (_showing) {
		    final Rect bc=new Rect(_bounds);
		    // The filled part grows from the left, or from the bottom when vertical: bounds 10 to
		    // 110 at progress 0.25 give a right edge of 35.
		    if (_horizontal)
		    	bc.right=(int)(_progress*(bc.right-bc.left)+bc.left);
		    else
		    	bc.top=(int)((1.0f-_progress)*(bc.bottom-bc.top)+bc.top);
		    if (_fgDrawable!=null) {
		    	_fgDrawable.setBounds(_bounds);
			    // The foreground keeps the full bounds and is clipped to the filled part, so it is
			    // cut off rather than scaled.
			    c.clipRect(bc, Region.Op.REPLACE);
			    _fgDrawable.draw(c);
			} else {
		        p.setColor(Color.GREEN);
		        c.drawRect(bc.left, bc.top, bc.right, bc.bottom, p);
			}
	    }
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action=event.getAction();
		switch ((action & MotionEvent.ACTION_MASK)) {
		case MotionEvent.ACTION_DOWN:
			_showing=true;
			if (_l!=null)
				_l.onStartTrackingTouch(this);
			invalidate();
			if (_active)
				return true;
			break;
		case MotionEvent.ACTION_MOVE:
			// The fraction uses the whole view size without padding, and setProgress clamps
			// touches outside the view to 0 or 1; in vertical mode the top edge is 1.
			setProgress(_horizontal?event.getX()/(getRight()-getLeft()):1.0f-event.getY()/(getBottom()-getTop()));
			if (_active && _l!=null) {
				startDelay();
				_l.onProgressChanged(this, getProgress(), true);
			}
			if (_active)
				return true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Cancels a pending pause callback; the return value uses the active flag as it was
			// before it is reset to true.
			killDelay();
			final boolean a=_active;
			if (_active && _l!=null)
				_l.onStopTrackingTouch(this);
			invalidate();
			_active=true;
			_showing=false;
			if (a)
				return true;
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}
	private void killDelay() {
		if (_delay!=null) {
			_delay.interrupt();
			_delay=null;
		}
	}
	private void startDelay() {
		if (_changed) {
			killDelay();
			_delay=new Thread(new Runnable() {
				public void run() {
					try {
						// This runs on the extra thread, so onPausedTracking is called off the UI
						// thread; an interrupt from killDelay during the sleep ends it with no
						// callback.
						Thread.sleep(500);
						if (_l!=null)
							_l.onPausedTracking(SlideBar.this);
					} catch (Exception e) {}
				}
				
		    });
			_delay.start();
		}
	}
}
