package sova.x;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;

import sova.api.ApiRequest2;
import sova.x.auth.AuthSession;

/**
 * Hands this install's push token to the API (account.registerDevice), so that the server sends the
 * signed-in user's pushes here. The registered token is kept in the "gcm" preferences: a token is
 * registered once, and a new one (see VkFirebaseInstanceIdService) again.
 */
public final class PushRegistration {

    private PushRegistration() {
    }

    public static void register() {
        final String token = FirebaseInstanceId.getInstance().getToken();
        if (TextUtils.isEmpty(token) || !AuthSession.current().isAuthorized()) return;
        final SharedPreferences prefs = VKApplication.appContext.getSharedPreferences("gcm", Context.MODE_PRIVATE);
        if (token.equals(prefs.getString("registered_token", null))) return;
        new ApiRequest2<Object>("account.registerDevice")
                .param("token", token)
                .param("device_model", Build.MODEL)
                .param("system_version", Build.VERSION.RELEASE)
                .setCallback(new sova.api.ResultListener<Object>() {
                    @Override
                    public void onResult(Object result) {
                        prefs.edit().putString("registered_token", token).apply();
                    }

                    @Override
                    public void onError(ApiRequest2.ApiError error) {
                    }
                })
                .exec();
    }
}
