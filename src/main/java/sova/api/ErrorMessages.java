/*
 * Collects helpers for API responses and errors: an MD5 hex digest, extraction of a
 * count-plus-items block, and conversion of error codes into localized messages. showError builds
 * on getErrorMessage and shows the text as a short toast. On the main thread it shows the toast
 * directly; from any other thread it posts it through ApiRequest2.mainHandler. Errors in
 * categories 17, 14 and 24 are never shown.
 */
package sova.api;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

import sova.app.utils.L;
import sova.x.R;

public final class ErrorMessages {

    private static final char[] HEX_DIGITS =
            {'0', '1', '2', '3', '4', '5', '6', '7',
             '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Returns the lowercase hex MD5 of the string's UTF-8 bytes, or an empty string on failure.
     */
    public static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            // Example: a digest byte 0xAB is negative as a Java byte, but masking gives 0xA0 >> 4
            // = 10 and 0x0B = 11, so it appends "ab"; 16 bytes give 32 characters.
            byte[] array = digest.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : array) {
                sb.append(HEX_DIGITS[(b & 0xF0) >> 4]).append(HEX_DIGITS[b & 0x0F]);
            }
            return sb.toString();
        } catch (Exception e) {
            L.d(e);
        }
        return "";
    }


    @Nullable
    public static ItemsResult parseItems(JSONObject response, String key) throws JSONException {
        // Returns null when the key is missing or its value is not a JSON object.
        if (!response.has(key) || response.optJSONObject(key) == null) {
            return null;
        }
        ItemsResult res = new ItemsResult();
        // A missing or non-array "items" also yields null, before "count" is read.
        res.items = response.getJSONObject(key).optJSONArray("items");
        if (res.items == null) {
            return null;
        }
        // Unlike items, count is required: a missing or non-integer "count" throws JSONException
        // to the caller.
        res.count = response.getJSONObject(key).getInt("count");
        return res;
    }

    public static String getErrorMessage(Context context, Throwable e) {
        // Only APIException carries a code and message; any other throwable gets the generic error
        // string.
        if (e instanceof APIException) {
            APIException ex = (APIException) e;
            return getErrorMessage(context,ex.errorResponse.code, ex.errorResponse.message);
        }
        return context.getString(R.string.error);
    }

    public static String getErrorMessage(Context context, int errorCode, String errorText) {
        // A positive code with bit 30 set (1073741824 = 1 << 30) returns the server's text
        // unchanged. For example 1073741825 returns errorText, while 10 falls through to the
        // switch.
        if (errorCode > 0 && (errorCode & 1073741824) > 0) {
            return errorText;
        }
        switch (errorCode) {
            case -2:
            case -1:
                return context.getString(R.string.err_text);
            case 10:
                return context.getString(R.string.err_internal);
            case 15:
            case 200:
            case 201:
            case 203:
                return context.getString(R.string.err_access);
            case 300:
                return context.getString(R.string.err_album_full);
            case 800:
                return context.getString(R.string.video_already_added);
            default:
                return context.getString(R.string.error);
        }
    }

    public static void showError(@Nullable final Context context, int errorCode, final String errorText) {
        if (context == null) {
            return;
        }
        int category = ApiRequest2.errorCategory(errorCode);
        // These three categories return without showing anything; all other codes go on to a
        // toast.
        if (category == 17 || category == 14 || category == 24) {
        } else {
            final String s = getErrorMessage(context,errorCode, errorText);
            // Toasts must be shown on the main looper, so calls from other threads are posted to
            // the main handler.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                showToast(context, s);
            } else {
                ApiRequest2.mainHandler.post(new Runnable() {
                    public void run() {
                        showToast(context,s);
                    }
                });
            }
        }
    }

    private static void showToast(@NonNull Context context, String toastText) {
        Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
    }

}
