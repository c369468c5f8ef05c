/*
 * A plain EditText subclass that adds no behaviour; its two-argument constructor lets layouts
 * inflate it.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Text field used by the password screens.
 */
public class ClearEditText extends EditText {
    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
