/*
 * Returns a device id that stays fixed once chosen. The first call reads it from PrefsStore, and
 * when that is empty picks one from the system and stores it back, so it survives restarts. The
 * method is synchronized and caches the value in a static field, so later calls in the process
 * return it without touching preferences.
 */
package sova.app.utils;

import android.content.Context;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.iid.InstanceID;

import java.util.UUID;

import sova.x.PrefsStore;

public final class DeviceIdProvider
{
    private static volatile String cachedDeviceId = null;

    @NonNull
    public static synchronized String getDeviceId(Context context)
    {
        if (cachedDeviceId != null)
            return cachedDeviceId;

        final PrefsStore preferenceStore = new PrefsStore(context);

        cachedDeviceId = preferenceStore.getSystemDeviceId();

        if (cachedDeviceId.isEmpty())
        {
            // Fall back from ANDROID_ID to the instance id and finally to a random UUID
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            if (TextUtils.isEmpty(id))
                id = InstanceID.getInstance(context).getId();

            cachedDeviceId = TextUtils.isEmpty(id) ? UUID.randomUUID().toString() : id;
            preferenceStore.setSystemDeviceId(cachedDeviceId);
        }

        return cachedDeviceId;
    }
}
