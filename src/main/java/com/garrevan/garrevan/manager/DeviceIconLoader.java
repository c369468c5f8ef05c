/*
 * Picks a device icon: the bundled default drawable when asked for it, otherwise the product
 * catalog's icon for the model id.
 */
package com.garrevan.garrevan.manager;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.util.AppContext;
import com.garrevan.baseapp.R;

/**
 * Device icons: the product catalog's icon of a model id, or the default device icon.
 */
public class DeviceIconLoader {

    /** useDefault: the default icon; otherwise the catalog icon of the model id, null when unknown. */
    public static Drawable loadIcon(String modelId, boolean useDefault) {
        if (useDefault) {
            return ContextCompat.getDrawable(AppContext.application, R.drawable.ic_device_default);
        }
        // A null or empty model id gives null without a catalog lookup, so callers must handle a
        // missing icon.
        return TextUtils.isEmpty(modelId) ? null : ProductCatalog.getInstance().getProductIcon(modelId, false);
    }
}
