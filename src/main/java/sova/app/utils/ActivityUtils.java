/*
 * Static helpers: walking a context's wrapper chain to its activity, null-tolerant string and
 * equality checks, quiet closing and naming the active network type. Several public methods are
 * aliases that delegate to getActivity, isEqual or networkType and return the same results.
 */
package sova.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.vk.core.util.AppContextHolder;

import java.io.Closeable;

/**
 * Finding the activity behind a context, plus small null-safe checks.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /** The activity the context is or wraps, or null. */
    public static Activity getActivity(Context context) {
        // An Activity is itself a ContextWrapper, so the check inside the loop catches it. A null
        // context or a plain Context that wraps nothing ends the loop and gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static Activity findActivity(Context context) {
        return getActivity(context);
    }

    public static Activity toActivity(Context context) {
        return getActivity(context);
    }

    public static Activity from(Context context) {
        return getActivity(context);
    }

    public static boolean isEmpty(CharSequence s) {
        return TextUtils.isEmpty(s);
    }

    public static boolean isEqual(Object a, Object b) {
        // Two nulls count as equal; otherwise a's equals decides.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equal(Object a, Object b) {
        return isEqual(a, b);
    }

    public static String getStringExtra(Bundle args, String key, String fallback) {
        String v = args == null ? null : args.getString(key);
        // A missing bundle, a missing key and a null value all give the fallback.
        return v == null ? fallback : v;
    }

    public static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    /** "wifi", "mobile", another connection's type name in lower case, or "none". */
    public static String networkType() {
        Context c = AppContextHolder.appContext;
        ConnectivityManager cm = c == null ? null : (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing application context, a missing service, no active network or one not yet
        // connected all give "none".
        if (info == null || !info.isConnected()) return "none";
        // Any other type uses its name in lower case, so an ethernet link gives "ethernet".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : info.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile"
                : String.valueOf(info.getTypeName()).toLowerCase(java.util.Locale.US);
    }

    public static String getConnectionType() {
        return networkType();
    }
}
