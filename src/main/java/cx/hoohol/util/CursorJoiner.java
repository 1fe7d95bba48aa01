package cx.hoohol.util;

import android.database.Cursor;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Like android.database.CursorJoiner, for two cursors sorted ascending on their key columns, but
 * keys that both read as numbers compare as numbers (9 before 10), and several left rows may
 * join one right row (many tracks to one album): on BOTH only the left cursor moves on. A right
 * row that has matched is passed over, not reported as RIGHT, once the left side moves past it.
 * When next() returns, the cursor(s) named by the result stand on the row(s) it reports.
 */
public class CursorJoiner implements Iterator<CursorJoiner.Result>, Iterable<CursorJoiner.Result> {
	public enum Result { RIGHT, LEFT, BOTH }

	private final Cursor mLeft, mRight;
	private final int[] mLeftCols, mRightCols;
	private boolean mLeftOk, mRightOk, mRightMatched;
	private Result mLast;

	public CursorJoiner(Cursor left, String[] leftCols, Cursor right, String[] rightCols) {
		mLeft = left;
		mRight = right;
		mLeftCols = columns(left, leftCols);
		mRightCols = columns(right, rightCols);
		mLeftOk = left.moveToFirst();
		mRightOk = right.moveToFirst();
	}

	private static int[] columns(Cursor c, String[] names) {
		int[] cols = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			cols[i] = c.getColumnIndexOrThrow(names[i]);
		}
		return cols;
	}

	private static int compare(String a, String b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		try {
			return Long.compare(Long.parseLong(a), Long.parseLong(b));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	private int compare() {
		for (int i = 0; i < mLeftCols.length; i++) {
			int c = compare(mLeft.getString(mLeftCols[i]), mRight.getString(mRightCols[i]));
			if (c != 0) return c;
		}
		return 0;
	}

	// moves past the rows of the last result
	private void advance() {
		if (mLast == Result.LEFT || mLast == Result.BOTH) {
			mLeftOk = mLeft.moveToNext();
		}
		if (mLast == Result.RIGHT || (mRightMatched && mRightOk && (!mLeftOk || compare() != 0))) {
			mRightOk = mRight.moveToNext();
			mRightMatched = false;
		}
		mLast = null;
	}

	@Override
	public Iterator<Result> iterator() {
		return this;
	}

	@Override
	public boolean hasNext() {
		advance();
		return mLeftOk || mRightOk;
	}

	@Override
	public Result next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		int c = !mLeftOk ? 1 : !mRightOk ? -1 : compare();
		mLast = c < 0 ? Result.LEFT : c > 0 ? Result.RIGHT : Result.BOTH;
		mRightMatched |= mLast == Result.BOTH;
		return mLast;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
