package com.ralvevia.gearpack.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Text view with the platform button style and outline support.
 */
public class gpOutlineButton extends gpAutoResizeOutlineTextView {

    /**
     * Create a button with the default button style.
     */
    public gpOutlineButton(Context context) {
        this(context, null);
    }

    /**
     * Create a button with the default button style and a custom attribute
     * set.
     */
    public gpOutlineButton(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.buttonStyle);
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        // Reports this class name so accessibility services identify the view as this button type.
        return gpOutlineButton.class.getName();
    }
}
