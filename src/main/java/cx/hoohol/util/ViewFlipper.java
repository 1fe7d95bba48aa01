package cx.hoohol.util;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The screens' flipper (R.id.flipper_2c, R.id.fixed_flipper); layouts name it by this class.
 */
public class ViewFlipper extends android.widget.ViewFlipper {
	public ViewFlipper(Context context) {
		super(context);
	}

	public ViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
