package sova.api;

import org.json.JSONObject;

/**
 * Sends a request again after the user passed a captcha, validation or confirmation step; a request
 * gets at most MAX_INVOKES such retries.
 */
public final class RetryHelper {

    static final int MAX_INVOKES = 3;

    private RetryHelper() {
    }

    public static void init() {
    }

    /** The JSON root of the repeated call, or null once the request has been retried MAX_INVOKES times. */
    public static JSONObject retry(ApiRequest2<?> caller, int invoke) {
        if (invoke > MAX_INVOKES) return null;
        return caller.run(invoke);
    }
}
