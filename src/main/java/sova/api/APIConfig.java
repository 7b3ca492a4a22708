package sova.api;

import android.content.Context;
import android.preference.PreferenceManager;

import com.vk.core.util.AppContextHolder;

import java.util.Locale;

/**
 * Where API requests go: the preference "apiHost" (default SharedPreferences, the one ImManager reads),
 * or DEFAULT_HOST while it is unset. A host without a scheme is reached over https.
 */
public final class APIConfig {

    public static final String DEFAULT_HOST = "api.vk.com";

    public static String userAgent = "";

    public static final Callback callback = new Callback();

    private APIConfig() {
    }

    /** The "apiHost" preference, or DEFAULT_HOST. */
    public static String host() {
        Context context = AppContextHolder.appContext;
        String host = context == null ? null
                : PreferenceManager.getDefaultSharedPreferences(context).getString("apiHost", null);
        return host == null || host.length() == 0 ? DEFAULT_HOST : host;
    }

    public static final class Callback {

        /** True while "apiHost" points somewhere else than DEFAULT_HOST. */
        public boolean useCustomHost() {
            return !DEFAULT_HOST.equals(host());
        }

        public String getLang() {
            return Locale.getDefault().getLanguage();
        }
    }
}
