package sova.x.data;

import android.content.Context;
import android.preference.PreferenceManager;

import com.vk.core.util.AppContextHolder;

import sova.api.ApiRequest2;
import sova.x.auth.AuthSession;

/**
 * Marks the user online (blocking; a failed call throws APIException) or offline (sent in the background, its outcome
 * dropped: the online service's stop, on the main thread, marks the user offline) on the server.
 * The offline mark goes out with the session (access token) of the last successful online mark, so it marks offline the
 * user that was marked online, also when a sign-out replaced the session before the service stopped.
 * While the "minOffline" setting is on, marking online is skipped.
 */
public final class OnlineStatus {

    /** The access token that the last successful online mark was sent with. */
    private static volatile String token;

    private OnlineStatus() {
    }

    public static void markOnline() {
        Context c = AppContextHolder.appContext;
        if (c != null && PreferenceManager.getDefaultSharedPreferences(c).getBoolean("minOffline", false)) return;
        String t = AuthSession.getCurrent().getAccessToken();
        new ApiRequest2<Object>("account.setOnline").param("access_token", t).execSync();
        token = t;
    }

    public static void markOffline() {
        new ApiRequest2<Object>("account.setOffline").param("access_token", token).exec();
    }
}
