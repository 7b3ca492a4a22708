/*
 * Holds process-wide API settings in static fields that configure() sets all at once: the access
 * token, user agent, debug and secure flags, and the environment object. ApiEnvironment is the
 * hook through which API code reaches app services such as device and app identity, login state,
 * screen density, privacy-rule parsing, view styling and in-app billing. Because the fields are
 * plain statics, code that reads them before configure() runs sees null or false, except
 * userAgent, which starts non-null.
 */
package sova.api;

import android.content.Context;
import android.view.View;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import sova.x.data.PrivacySetting;
import sova.x.data.PurchaseUpdate;

public final class ApiConfig {

    public interface ApiEnvironment extends ApiRequest2.Listener {

        int getAppId();

        String getDeviceId();

        String getLanguage();

        Context getContext();

        float getDensity();

        int dpToPx(float f);

        String getAccessToken();

        boolean isLoggedIn();

        boolean isSecure();

        List<PrivacySetting.PrivacyRule> parsePrivacyRules(JSONArray array) throws JSONException;

        void styleView(View view, int i, String str);

        boolean isInAppBillingSupported();

        void submitInappItems(Map<String, PurchaseUpdate.PurchaseItem> map);
    }

    public static String token;
    public static String userAgent = "";
    public static boolean debugMode;
    public static boolean secureMode;
    public static ApiEnvironment environment;

    /**
     * Overwrites every setting in one call, so a later call fully replaces an earlier one,
     * including setting environment back to null if null is passed.
     */
    public static void configure(String token, ApiEnvironment environment, String userAgent, boolean debugMode, boolean secureMode) {
        ApiConfig.token = token;
        ApiConfig.userAgent = userAgent;
        ApiConfig.debugMode = debugMode;
        ApiConfig.secureMode = secureMode;
        ApiConfig.environment = environment;
    }
}
