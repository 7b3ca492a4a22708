/*
 * Constant key strings name the stored times of recent app events and a system device id, with a
 * long default of zero; the private constructor stops instances being made.
 */
package sova.x;

/**
 * Keys of the values PrefsStore keeps in the default SharedPreferences.
 */
public final class PrefConstants {

    public static final long DEFAULT_VALUE_LONG = 0L;

    public static final String KEY_LATEST_APP_LAUNCH_TIME = "latest_app_launch_time";
    public static final String KEY_LATEST_FCM_MSG_RECEIVE_TIME = "latest_fcm_msg_receive_time";
    public static final String KEY_LATEST_IM_BG_SYNC_TIME = "latest_im_bg_sync_time";
    public static final String KEY_LATEST_USER_PRESENT = "latest_user_present";
    public static final String KEY_SYSTEM_DEVICE_ID = "system_device_id";

    private PrefConstants() {
    }
}
