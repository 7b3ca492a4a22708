/*
 * Closes an activity when the app broadcasts a logout. register builds a receiver that holds the
 * activity weakly and registers it on the application context for the logout action, guarded by a
 * permission. notifyLogout sends that action with the same permission. onReceive finishes the
 * activity, or unregisters the receiver once the activity has been collected.
 */
package sova.x.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

import sova.x.VKApplication;
import sova.app.utils.L;

public class LogoutReceiver extends BroadcastReceiver {
    @NonNull
    final WeakReference<Activity> activityRef;

    private LogoutReceiver(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }



    public final void unregister() {
        try {
            VKApplication.appContext.unregisterReceiver(this);
        } catch (Exception ignored) {
            L.d(ignored);
        }
    }

    @NonNull
    public static LogoutReceiver register(Activity activity) {
        LogoutReceiver receiver = new LogoutReceiver(activity);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.vkontakte.android.LOGOUT");
        // Only senders holding this permission reach the receiver.
        VKApplication.appContext.registerReceiver(receiver, intentFilter, "sova.x.permission.ACCESS_DATA", null);
        return receiver;
    }

    public static void notifyLogout() {
        VKApplication.appContext.sendBroadcast(new Intent("com.vkontakte.android.LOGOUT"), "sova.x.permission.ACCESS_DATA");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Activity activity = activityRef.get();
        if (activity == null) {
            unregister();
        } else if ("com.vkontakte.android.LOGOUT".equals(intent.getAction())) {
            // 0 is Activity.RESULT_CANCELED.
            activity.setResult(0);
            activity.finish();
        }
    }
}
