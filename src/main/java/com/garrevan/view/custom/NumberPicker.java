/*
 * Subclass of the platform NumberPicker with no added behaviour, inflated from XML through its
 * two-argument constructor.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Value wheel of the scene dialogs (dialog_scene_pm).
 */
public class NumberPicker extends android.widget.NumberPicker {
    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
