package sova.x;

import android.app.Application;
import android.content.Context;
import android.view.View;

import com.vk.analytics.eventtracking.DeviceParams;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import sova.api.APIConfig;
import sova.api.ApiConfig;
import sova.app.utils.DeviceIdProvider;
import sova.x.auth.AuthSession;
import sova.x.data.PrivacySetting;
import sova.x.data.PurchaseUpdate;
import sova.x.data.PurchasesManager;

/**
 * The start-up step of VKApplication that fills what the app reads about the device and itself: the
 * event trackers' device parameters (DeviceParams, which nothing else initialises) and the request
 * layer's settings (ApiConfig) with the app as their environment.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    public static void init(Application app) {
        DeviceParams.INSTANCE.init(app);
        ApiConfig.configure(AuthSession.getCurrent().getAccessToken(), new Environment(app), APIConfig.userAgent, false, true);
    }

    /**
     * What the request classes ask of the app: the session, the screen density, the device and
     * the in-app store.
     */
    static final class Environment implements ApiConfig.ApiEnvironment {
        private final Context context;

        Environment(Context context) {
            this.context = context;
        }

        /** No API client id goes with the calls: a signed-in call carries the session's token. */
        @Override
        public int getAppId() {
            return 0;
        }

        @Override
        public String getDeviceId() {
            return DeviceIdProvider.getDeviceId(context);
        }

        @Override
        public String getLanguage() {
            return Locale.getDefault().getLanguage();
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public float getDensity() {
            return context.getResources().getDisplayMetrics().density;
        }

        @Override
        public int dpToPx(float dp) {
            return Math.round(dp * getDensity());
        }

        @Override
        public String getAccessToken() {
            return AuthSession.getCurrent().getAccessToken();
        }

        @Override
        public boolean isLoggedIn() {
            return AuthSession.getCurrent().isAuthorized();
        }

        @Override
        public boolean isSecure() {
            return ApiConfig.secureMode;
        }

        /** Rules as the API lists them: each a key string. */
        @Override
        public List<PrivacySetting.PrivacyRule> parsePrivacyRules(JSONArray array) throws JSONException {
            List<PrivacySetting.PrivacyRule> rules = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                rules.add(new PrivacySetting.PrivacyRule(array.getString(i), null));
            }
            return rules;
        }

        /** The request layer brings no views of its own that the app would style. */
        @Override
        public void styleView(View view, int style, String text) {
        }

        @Override
        public boolean isInAppBillingSupported() {
            return PurchasesManager.isBillingSupported();
        }

        /** Asks the store for the prices of the in-app items (each gets its price set). */
        @Override
        public void submitInappItems(Map<String, PurchaseUpdate.PurchaseItem> items) {
            PurchasesManager.requestPurchaseItems(new ArrayList<>(items.values()), new PurchasesManager.PurchaseCallback() {
                @Override
                public void onLoaded(PurchaseUpdate.PurchaseItem item) {
                }
            });
        }
    }
}
