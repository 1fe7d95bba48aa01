package cx.hoohol.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be reordered and removed. A touch on a row's drag handle (setDragId)
 * starts a drag: the row's picture follows the finger, DragListener hears each row it passes and
 * DropListener gets from and to when the finger lifts ("to" is the row under the finger, the index
 * after "from" is taken out). In remove mode 1 a sideways swipe over half the width removes the
 * row. A null listener switches its feature off.
 */
public class DnDListView extends ListView {
	private static final String TAG = "DnDListView";

	public interface DragListener {
		void onDrag(int from, int to);
	}

	public interface DropListener {
		void onDrop(int from, int to);
	}

	public interface RemoveListener {
		void onRemove(int which);
	}

	private DragListener mDragListener;
	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private int mDragId, mRemoveMode;
	private int mFrom = INVALID_POSITION, mDragPos, mDownX, mDownY, mY, mOffsetY;
	private Bitmap mDragBitmap;

	public DnDListView(Context context) {
		super(context);
	}

	public DnDListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragId(int viewId) {
		mDragId = viewId;
	}

	public void setRemoveMode(int mode) {
		mRemoveMode = mode;
	}

	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = (int) ev.getX();
			mDownY = (int) ev.getY();
			if ((mDragListener != null || mDropListener != null) && startDrag(mDownX, mDownY)) {
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	// true when (x, y) is on the drag handle of a row
	private boolean startDrag(int x, int y) {
		int pos = pointToPosition(x, y);
		View row = pos == INVALID_POSITION ? null : getChildAt(pos - getFirstVisiblePosition());
		View handle = row == null ? null : row.findViewById(mDragId);
		if (handle == null) {
			return false;
		}
		int left = 0, top = 0;
		for (View v = handle; v != this; v = (View) v.getParent()) {
			left += v.getLeft();
			top += v.getTop();
		}
		if (x < left || x >= left + handle.getWidth() || y < top || y >= top + handle.getHeight()) {
			return false;
		}
		mFrom = mDragPos = pos;
		mY = y;
		mOffsetY = y - row.getTop();
		if (row.getWidth() > 0 && row.getHeight() > 0) {
			mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
			row.draw(new Canvas(mDragBitmap));
		}
		Log.v(TAG, "drag from " + pos);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (mFrom != INVALID_POSITION) {
			mY = (int) ev.getY();
			int pos = pointToPosition(getWidth() / 2, mY);
			if (pos != INVALID_POSITION && pos != mDragPos) {
				if (mDragListener != null) mDragListener.onDrag(mDragPos, pos);
				mDragPos = pos;
			}
			if (action == MotionEvent.ACTION_MOVE) {
				// near an edge the list scrolls on
				int h = getHeight();
				if (mY < h / 6) smoothScrollBy(-h / 12, 50);
				else if (mY > h * 5 / 6) smoothScrollBy(h / 12, 50);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				int from = mFrom;
				mFrom = INVALID_POSITION;
				mDragBitmap = null;
				if (action == MotionEvent.ACTION_UP && mDropListener != null) {
					mDropListener.onDrop(from, mDragPos);
				}
			}
			invalidate();
			return true;
		}
		if (action == MotionEvent.ACTION_UP && mRemoveMode == 1 && mRemoveListener != null
				&& Math.abs(ev.getX() - mDownX) > getWidth() / 2
				&& Math.abs(ev.getY() - mDownY) < getHeight() / 8) {
			int pos = pointToPosition(mDownX, mDownY);
			if (pos != INVALID_POSITION) {
				// the list must not take the swipe for a click
				ev.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(ev);
				mRemoveListener.onRemove(pos);
				return true;
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, 0, mY - mOffsetY, null);
		}
	}
}
