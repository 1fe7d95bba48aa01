/*
 * An ImageButton that each of its three constructors sets disabled, non-focusable and
 * non-clickable, so it shows an image in button style while ignoring clicks and focus until those
 * setters are called again.
 */
package cx.hoohol.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class DisabledImageButton extends ImageButton {
    public DisabledImageButton(Context context) {
        super(context);
        setEnabled(false);
        setFocusable(false);
        setClickable(false);
    }

    public DisabledImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEnabled(false);
        setFocusable(false);
        setClickable(false);
    }

    public DisabledImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setEnabled(false);
        setFocusable(false);
        setClickable(false);
    }
}
