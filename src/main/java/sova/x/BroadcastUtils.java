package sova.x;

import android.content.Intent;

import com.vk.core.util.AppContextHolder;

/**
 * Sends the app's broadcasts; a protected one goes only to holders of the app's data permission.
 */
public class BroadcastUtils {

    public static final String PERMISSION = "sova.x.permission.ACCESS_DATA";

    public static void send(Intent intent, boolean protectedByPermission) {
        if (protectedByPermission) {
            AppContextHolder.appContext.sendBroadcast(intent, PERMISSION);
        } else {
            AppContextHolder.appContext.sendBroadcast(intent);
        }
    }
}
