package sova.x.auth;

import com.vk.auth.AuthSettings;
import com.vk.common.cache.CacheManager;
import com.vk.im.engine.ImEngine;
import com.vk.pushes.dispatch.NotificationUtils2;
import com.vk.stickers.StickerCache;
import com.vk.stories.StoriesController;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import sova.api.ApiRequest2;
import sova.app.cache.Cache;
import sova.app.cache.FeedCache;
import sova.im.ImManager;
import sova.sync.online.OnlineManager;
import sova.x.VKApplication;
import sova.x.data.Friends;

/**
 * Sign-in with login and password at the token endpoint of the API host, and sign-out.
 */
public final class VKAuth {

    private static final OkHttpClient client = new OkHttpClient();

    private VKAuth() {
    }

    /**
     * Blocking. Stores the new session in AuthSession; a refusal throws with the server's description.
     */
    public static AuthResult authorize(String login, String password) throws IOException {
        Request request = new Request.Builder()
                .url(ApiRequest2.baseUrl() + "/token")
                .post(new FormBody.Builder()
                        .add("grant_type", "password")
                        .add("username", login)
                        .add("password", password)
                        .build())
                .build();
        JSONObject o;
        try (Response response = client.newCall(request).execute()) {
            o = new JSONObject(response.body() != null ? response.body().string() : "");
        } catch (org.json.JSONException e) {
            throw new IOException("bad answer", e);
        }
        if (o.has("error") || o.optInt("user_id") == 0 || o.optString("access_token", "").length() == 0) {
            throw new IOException(o.optString("error_description", o.optString("error", "")));
        }
        AuthResult result = new AuthResult(o.optInt("user_id"), o.optString("access_token"), o.optString("secret", null));
        AuthSettings settings = new AuthSettings()
                .setUserId(result.uid)
                .setAccessToken(result.accessToken)
                .setSecret(result.secret)
                .setLogin(login);
        AuthSession.setSettings(settings);
        return result;
    }

    /**
     * Ends the session: the stored session is replaced by an empty one, and what is kept of the user's data (the news
     * feed, the friends, the cache database, the messaging engine's store, the stories and those reported seen, the
     * recent and favorite stickers) is dropped and the notifications in the shade go with the lines kept for all peers, so the
     * next user who signs in sees none of it. The online service stops; the next sign-in starts it again.
     */
    public static void logout(String reason) {
        AuthSession.setSettings(new AuthSettings());
        FeedCache.clear();
        Friends.clearCache();
        Cache.clearCache();
        ImEngine engine = ImManager.getEngine();
        if (engine != null && engine.getEnvironment() != null) {
            // a started engine goes on without a user (the config ImManager built) until the next one signs in
            engine.handleLogout(ImManager.getEngineConfig());
        }
        StoriesController.clearStories();
        // the lines kept for each peer's message notification (PushMessageStore), those swiped away included
        CacheManager.removeAll("push_message_");
        NotificationUtils2.INSTANCE.getNotificationManager(VKApplication.appContext).cancelAll();
        StickerCache.getInstance().clearStorages();
        OnlineManager.getInstance().stop();
    }

    public static final class AuthResult {
        public final int uid;
        public final String accessToken;
        public final String secret;

        public AuthResult(int uid, String accessToken, String secret) {
            this.uid = uid;
            this.accessToken = accessToken;
            this.secret = secret;
        }
    }
}
