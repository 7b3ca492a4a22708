package sova.x.api.apps;

import org.json.JSONObject;

import sova.api.ApiRequest2;

/**
 * Hides a UserNotification for good: the server stops sending it. fromFeed tells whether it was
 * shown in the news feed or on another screen. The answer is true when the server took it.
 */
public class HideNotificationRequest extends ApiRequest2<Boolean> {
    public HideNotificationRequest(boolean fromFeed, int notificationId) {
        super("notifications.hideUserNotification");
        param("notification_id", notificationId);
        param("from_feed", fromFeed ? 1 : 0);
    }

    @Override
    public Object parseResponse(JSONObject response) throws Exception {
        return response.optInt("response") == 1;
    }
}
