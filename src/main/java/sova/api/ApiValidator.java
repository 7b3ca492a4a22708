/*
 * Handles three kinds of API error by showing an activity in a new task, built from a field of the
 * error JSON. The calling thread then blocks, polling a static field of that activity every 200
 * ms. On success it changes the failed request and retries it through RetryHelper.retry with
 * invoke + 1. Each dialog runs while LOCK is held, so only one validation screen is shown at a
 * time, while the retry itself runs after the lock is released.
 */
package sova.api;

import android.content.Intent;

import com.vk.core.util.AppContextHolder;

import org.json.JSONObject;

import sova.x.CaptchaActivity;
import sova.x.ConfirmationActivity;
import sova.x.ValidationActivity;
import sova.app.utils.L;

public final class ApiValidator {

    /**
     * Shared monitor for all three validation flows and for sync().
     */
    private static final Object LOCK = new Object();

    public static JSONObject validateCaptcha(ApiRequest2<?> caller, JSONObject error, int invoke) {
        L.i("API validate captcha");
        boolean good = false;
        synchronized (LOCK) {
            try {
                Intent intent = new Intent(AppContextHolder.appContext, CaptchaActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("url", error.getString("captcha_img"));
                AppContextHolder.appContext.startActivity(intent);
                try {
                    // Polls the static flag every 200 ms; an interrupt ends the wait early and the
                    // result is not used.
                    while (!CaptchaActivity.finished) {
                        Thread.sleep(200);
                    }
                } catch (InterruptedException e2) {
                    Thread.currentThread().interrupt();
                }
                // Resets the flag so the next captcha request waits for its own activity instead
                // of ending at once.
                CaptchaActivity.finished = false;
                // Success needs both an uninterrupted wait and a non-null answer; in every other
                // case the request is not retried and null is returned.
                good = !Thread.currentThread().isInterrupted() && CaptchaActivity.result != null;
                if (good) {
                    // The retried request carries the captcha id from the error plus the user's
                    // answer.
                    caller.params.put("captcha_sid", error.getString("captcha_sid"));
                    caller.params.put("captcha_key", CaptchaActivity.result);
                }
            } catch (Exception e) {
                L.e("validation error: ", e);
            }
        }
        // Retrying here, outside the synchronized block, lets another thread start its own
        // validation while this request is resent.
        if (good) return RetryHelper.retry(caller, invoke + 1);
        return null;
    }

    public static JSONObject validateActivity(ApiRequest2<?> caller, JSONObject error, int invoke) {
        L.i("API validate activity");
        boolean good = false;

        synchronized (LOCK) {
            try {
                Intent intent = new Intent(AppContextHolder.appContext, ValidationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("url", error.getString("redirect_uri"));
                // Cleared before the activity starts, so a value left over from an earlier run
                // does not end the polling loop straight away.
                ValidationActivity.result = 0;
                AppContextHolder.appContext.startActivity(intent);
            } catch (Exception e) {
                L.e(" validation error: ", e);
                // Returning inside the synchronized block still releases LOCK, so a failure to
                // read redirect_uri or to start the activity does not block other validations.
                return null;
            }
            try {
                while (ValidationActivity.result == 0) {
                    Thread.sleep(200);
                }
            } catch (InterruptedException e2) {
            }
            // Only a result of 2 counts as success; any other non-zero value ends the wait without
            // a retry.
            if (ValidationActivity.result == 2) {
                good = true;
            }
            // Cleared again so the next call starts from a known state.
            ValidationActivity.result = 0;
        }
        if (good) return RetryHelper.retry(caller, invoke + 1);
        return null;
    }

    public static JSONObject validateConfirmation(ApiRequest2<?> caller, JSONObject error, int invoke) {
        L.i("API confirmation activity");
        boolean good;
        synchronized (LOCK) {
            try {
                Intent intent = new Intent(AppContextHolder.appContext, ConfirmationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("confirm_text", error.getString("confirmation_text"));
                // Set to false before launching, so only this activity's completion ends the loop
                // below.
                ConfirmationActivity.finished = false;
                AppContextHolder.appContext.startActivity(intent);
                try {
                    while (!ConfirmationActivity.finished) {
                        Thread.sleep(200);
                    }
                } catch (InterruptedException e2) {
                }
            } catch (Exception e) {
                L.e("confirmation error: ", e);
                return null;
            }
            // Read only once the activity has started and finished.
            good = ConfirmationActivity.confirmed;
            if(good){
                // Marks the request as confirmed before it is resent.
                caller.setFlag("confirm",1);
            }
        }
        if (good) return RetryHelper.retry(caller, invoke + 1);
        return null;
    }

    /**
     * The empty synchronized block returns only once LOCK is free, so a caller waits for any
     * validation screen currently open to finish.
     */
    public static void sync(){
        synchronized (LOCK){}
    }
}
