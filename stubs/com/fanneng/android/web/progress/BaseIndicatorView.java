// Stand-in for the SuperWebX5 page-load indicator: a plain view, shown while a page loads.
package com.fanneng.android.web.progress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class BaseIndicatorView extends View {
    public BaseIndicatorView(Context context) {
        super(context);
    }

    public BaseIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
