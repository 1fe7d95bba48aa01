/*
 * An ImageView that routes touches first through a GestureDetector whose listener calls the click,
 * long-click, double-tap and fling listeners stored here. setOnClickListener and
 * setOnLongClickListener keep their listeners in this class instead of passing them to View, so
 * they fire through the detector. D-pad keys also report flings, the back key is swallowed, and
 * while quadratic is set the view measures itself square.
 */
package cx.hoohol.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class SquareImageButton extends ImageView {
    private GestureDetector mGDetector;
    private OnFlingListener mOnFlingListener = null;
    private OnClickListener mOnClickListener = null;
    private OnLongClickListener mOnLongClickListener = null;
    private OnDoubleTapListener mOnDoubleTapListener = null;
    private static String TAG = "SquareImageButton";
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private boolean mQuadratic=true;

    public static interface OnFlingListener {
    	public void onFling(View v, int x, int y);
    }

    public static interface OnDoubleTapListener {
    	public void onDoubleTap(View v);
	}
    
	@Override
	public void setOnClickListener(OnClickListener l) {
		mOnClickListener = l;
	}

	public void setOnDoubleTapListener(OnDoubleTapListener l) {
		mOnDoubleTapListener = l;
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		mOnLongClickListener = l;
	}

	public void setOnFlingListener(OnFlingListener l) {
		mOnFlingListener = l;
	}

	public SquareImageButton(Context context) {
		super(context);
		init();
	}

	void init() {
		mQuadratic=true;
		mGDetector = new GestureDetector(new GListener());
	}

	public SquareImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SquareImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public boolean getQuadratic() {
		return mQuadratic;
	}

	public void setQuadratic(boolean q) {
		mQuadratic=q;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (!mQuadratic) return;
		// The side is the smaller of measured width and height but no less than the suggested
		// minimum width: 200 by 150 with a minimum of 48 gives 150 by 150.
		int sminw = getSuggestedMinimumWidth();
		int mw = getMeasuredWidth();
		int mh = getMeasuredHeight();
		mh = (mh < mw) ? mh : mw;
		if (mh < sminw) {
			mh = sminw;
		}
		setMeasuredDimension(mh, mh);
	}

	public boolean onTouchEvent(MotionEvent event) {
    	Log.v(TAG,"onTouchEvent");
		// Because onDown returns true, the detector claims every down event and keeps getting the
		// rest of the gesture; events it does not consume go to ImageView.
		return mGDetector.onTouchEvent(event) ? true : super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.v(TAG,"onKeyDown " + keyCode);
		// Each D-pad direction is reported as a unit step: up (0,-1), down (0,1), left (1,0),
		// right (-1,0); with no fling listener these keys fall through to default handling.
		if (mOnFlingListener != null) switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			mOnFlingListener.onFling(this, 0, -1);
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			mOnFlingListener.onFling(this, 1, 0);
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			mOnFlingListener.onFling(this, -1, 0);
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			mOnFlingListener.onFling(this, 0, 1);
			return true;
		};

		switch (keyCode) {
		// Back is consumed with no action, so it never reaches default handling while this view
		// has focus.
		case KeyEvent.KEYCODE_BACK:
			Log.v(TAG,"KEYCODE_BACK");
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	class GListener extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public void onLongPress(MotionEvent event) {
	    	Log.v(TAG,"onLongPress");
	    	if (mOnLongClickListener != null)
	    		mOnLongClickListener.onLongClick(SquareImageButton.this);
	    }
	    @Override
	    public boolean onSingleTapConfirmed(MotionEvent e) {
	    	Log.v(TAG,"singleTab");
	    	if (mOnClickListener != null)
	    		mOnClickListener.onClick(SquareImageButton.this);
	    	return true;
	    }
	    @Override
	    public boolean onDoubleTap(MotionEvent e) {
	    	Log.v(TAG,"doubleTab");
	    	if (mOnDoubleTapListener != null)
	    		mOnDoubleTapListener.onDoubleTap(SquareImageButton.this);
	    	return true;
	    }
	    @Override
	    public boolean onDown(MotionEvent event) {
	    	Log.v(TAG,"onDown");
	        return true;
	    }
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2,
	            float velocityX, float velocityY) {
	    	Log.v(TAG,"onFling");
	    	int x = 0, y = 0;
	        // Each axis needs more than 120 px of travel and more than 200 px/s on that axis: a
	        // drag from x 300 to 100 at -800 px/s gives x = -1, and a downward one gives y = -1.
	        if ( (e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            Log.v(TAG,"fling left");
	            x = -1;
	        } else if ( (e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            Log.v(TAG,"fling right");
	            x = 1;
	        }
	        if ( (e2.getY() - e1.getY()) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
	            Log.v(TAG,"fling down");
	            y = -1;
	        } else if ( (e1.getY() - e2.getY()) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
	            Log.v(TAG,"fling up");
	            y = 1;
	        }
	        // Returning false when no axis qualified or no listener is set leaves the event
	        // unconsumed.
	        if ((x != 0 || y != 0) && mOnFlingListener != null) {
	        	mOnFlingListener.onFling(SquareImageButton.this, x, y);
	        	return true;
	        }
	        return false;
	    }
	    @Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2,
	            float distanceX, float distanceY) {
	        return false;
	    }
		@Override
	    public void onShowPress(MotionEvent e) {}
	}
}
