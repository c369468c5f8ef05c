/*
 * Dims a tab's top icon and its text together from one alpha value; setIcon swaps the icon, then
 * reapplies the stored alpha so a new drawable never shows at full strength.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Tab indicator: an icon above its text (android:drawableTop). The icon alpha runs from 0
 * (not selected, dimmed) to 1 (selected, full).
 */
public class IconTextView extends TextView {
    private float iconAlpha;

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIconAlpha(0);
    }

    public void setIcon(int resId) {
        setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
        setIconAlpha(iconAlpha);
    }

    public void setIconAlpha(float alpha) {
        iconAlpha = alpha;
        // Maps 0..1 onto 102..255, so an unselected tab stays visible: 0 gives 102, 0.5 gives 178,
        // 1 gives 255.
        int a = (int) (255 * (0.4f + 0.6f * alpha));
        Drawable icon = getCompoundDrawables()[1];
        if (icon != null) {
            // mutate keeps the alpha from spreading to other views that share the drawable loaded
            // from resources.
            icon.mutate().setAlpha(a);
        }
        setTextColor(getTextColors().withAlpha(a));
    }
}
