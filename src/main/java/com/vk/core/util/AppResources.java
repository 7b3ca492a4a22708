/*
 * Wraps a Context's Resources with typed lookups for strings, plurals, dimensions, colors and
 * integers. Instances are cached per Context in a WeakHashMap whose values are weak references, so
 * from returns the same wrapper while it is alive. getInstance keeps a weakly held wrapper for the
 * application context, built on demand.
 */
package com.vk.core.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.IntegerRes;
import android.support.annotation.NonNull;
import android.support.annotation.PluralsRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import sova.x.R;
import sova.x.VKApplication;

/**
 * Represents a collection of application resources (strings, colors, etc)
 */
public final class AppResources {
    /**
     * Holds one instance per context; repeated calls with the same context return the same object
     * while it is still referenced.
     */
    private static Map<Context, WeakReference<AppResources>> instances = new WeakHashMap<Context, WeakReference<AppResources>>();
    /**
     * Looks up the cached wrapper. If there is none, or the weak reference was cleared, it builds
     * a new one and stores it. The map is not synchronized.
     */
    @NonNull
    public static AppResources from(@NonNull Context context) {
        WeakReference<AppResources> ref = instances.get(context);
        AppResources value = ref != null ? ref.get() : null;
        if (value == null) {
            value = new AppResources(context);
            instances.put(context, new WeakReference<AppResources>(value));
        }
        return value;
    }
    @NonNull
    public static AppResources from(@NonNull View view) {
        return from(view.getContext());
    }

    /**
     * Volatile so the unlocked read in getInstance sees a reference written inside the lock.
     */
    private static volatile WeakReference<AppResources> instanceRef = new WeakReference<AppResources>(null);
    @NonNull
    public static AppResources getInstance() {
        AppResources res = instanceRef.get();
        if (res == null) {
            synchronized (AppResources.class) {
                res = instanceRef.get();
                if (res == null) {
                    instanceRef = new WeakReference<AppResources>(res = AppResources.from(VKApplication.appContext));
                }
            }
        }
        return res;
    }

    private final Resources resources;
    private final Context context;

    private AppResources(@NonNull Context context) {
        this.context = context;
        this.resources = context.getResources();
    }

    @NonNull
    public final String getString(@StringRes int resId) {
        return resources.getString(resId);
    }
    @NonNull
    public final String getFormattedString(@StringRes int resId, Object... formatArgs) {
        return resources.getString(resId, formatArgs);
    }

    @NonNull
    public final String getQuantityString(@PluralsRes int resId, int quantity) {
        // Passes quantity as the plural selector and also as the only format argument, so a %d in
        // the plural text shows the count.
        return resources.getQuantityString(resId, quantity, quantity);
    }
    @NonNull
    public final String getFormattedQuantityString(@PluralsRes int resId, int quantity, Object... formatArgs) {
        return resources.getQuantityString(resId, quantity, formatArgs);
    }

    public final int getDimensionPixelSize(@DimenRes int resId) {
        // Resolves the dimension and converts it to whole pixels.
        return resources.getDimensionPixelSize(resId);
    }

    @ColorInt
    public final int getColor(@ColorRes int resId) {
        // Uses ContextCompat so the lookup works on every API level, with the context's theme
        // where the platform supports it.
        return ContextCompat.getColor(context, resId);
    }

    @NonNull
    public final ColorStateList getColorStateList(@ColorRes int resId) {
        return ContextCompat.getColorStateList(context, resId);
    }

    public final int getInteger(@IntegerRes int resId) {
        return resources.getInteger(resId);
    }

}
