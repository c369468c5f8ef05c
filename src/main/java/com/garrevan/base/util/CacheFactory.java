package com.garrevan.base.util;

import android.content.Context;
import com.garrevan.base.core.CacheStrategy;
import com.garrevan.base.core.CacheStrategy.DatabaseCacheStrategy;
import com.garrevan.base.core.CacheStrategy.DiskCacheStrategy;
import com.garrevan.base.core.CacheStrategy.EditDialog;
import com.garrevan.base.core.CacheStrategy.ExpiringCacheStrategy;
import com.garrevan.base.core.CacheStrategy.HybridCacheStrategy;
import com.garrevan.base.core.CacheStrategy.LruCacheStrategy;
import com.garrevan.base.core.CacheStrategy.MemoryCacheStrategy;
import com.garrevan.base.core.CacheStrategy.NoCacheStrategy;

/**
 * Holds one CacheStrategy, chosen by a TYPE_ constant.
 */
public class CacheFactory {
    private static CacheStrategy instance;

    public static final int TYPE_0 = 0;

    public static final int TYPE_1 = 1;

    public static final int TYPE_2 = 2;

    public static final int TYPE_3 = 3;

    public static final int TYPE_4 = 4;

    public static final int TYPE_5 = 5;

    public static final int TYPE_6 = 6;

    public static final int TYPE_7 = 7;

    public static final int TYPE_8 = 8;

    /**
     * Always builds a fresh TYPE_0 instance after releasing the previous one. The field is
     * assigned outside create's lock.
     */
    public static CacheStrategy getInstance(Context context) {
        instance = create(context, 0);
        return instance;
    }

    /**
     * Releases the current instance, then creates a new one of the given type.
     */
    public static synchronized CacheStrategy create(Context context, int cacheType) {
        // Only the instance stored by getInstance is released. create never stores its result, so
        // callers of create own what it returns.
        if (instance != null) {
            instance.a();
            // Clearing the field keeps a() from running twice on the same object.
            instance = null;
        }
        switch (cacheType) {
            case TYPE_1:
                return new EditDialog(context);
            case TYPE_2:
                return new DatabaseCacheStrategy(context);
            case TYPE_3:
                return new NoCacheStrategy(context);
            case TYPE_4:
                return new DiskCacheStrategy(context);
            case TYPE_5:
                return new HybridCacheStrategy(context);
            case TYPE_6:
                return new EditDialog(context, true);
            case TYPE_7:
                return new LruCacheStrategy(context);
            case TYPE_8:
                return new ExpiringCacheStrategy(context);
            case TYPE_0:
                return new MemoryCacheStrategy(context);
            // Unknown types fall back to the TYPE_1 strategy. TYPE_6 is the same class, built with
            // true.
            default:
                return new EditDialog(context);

        }
    }
}
