package sova.x.data;

import android.content.Context;
import android.preference.PreferenceManager;

import com.vk.core.util.AppContextHolder;

import sova.api.ApiRequest2;

/**
 * Marks the user online (blocking; a failed call throws APIException) or offline (sent in the background, its outcome
 * dropped: the online service's stop, on the main thread, marks the user offline) on the server.
 * While the "minOffline" setting is on, marking online is skipped.
 */
public final class OnlineStatus {

    private OnlineStatus() {
    }

    public static void markOnline() {
        Context c = AppContextHolder.appContext;
        if (c != null && PreferenceManager.getDefaultSharedPreferences(c).getBoolean("minOffline", false)) return;
        new ApiRequest2<Object>("account.setOnline").execSync();
    }

    public static void markOffline() {
        new ApiRequest2<Object>("account.setOffline").exec();
    }
}
