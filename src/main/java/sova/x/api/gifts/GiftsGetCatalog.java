/*
 * Requests the gift catalog and reads the answer into a Result holding the vote balance, the gift
 * categories and the screen's notices, each list in the server's order.
 */
package sova.x.api.gifts;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sova.api.ApiRequest2;
import sova.x.api.models.GiftCategory;
import sova.x.data.UserNotification;

/**
 * The gift catalog as seen when giving userId (0: nobody chosen yet) a gift: its categories, the
 * user's balance in votes and the notices for the catalog screen.
 */
public class GiftsGetCatalog extends ApiRequest2<GiftsGetCatalog.Result> {

    public GiftsGetCatalog(Context context, int userId) {
        super("gifts.getCatalog");
        // With userId 0 the user_id parameter is left out, so the catalog is asked for without a
        // recipient.
        if (userId != 0) {
            param("user_id", userId);
        }
    }

    @Override
    public Object parseResponse(JSONObject resp) throws Exception {
        return new Result(resp.getJSONObject("response"));
    }

    public static class Result {
        public final int balance;
        public final List<GiftCategory> items = new ArrayList<>();
        public final List<UserNotification> notifications = new ArrayList<>();

        public Result(JSONObject o) throws Exception {
            // A missing balance reads as 0.
            balance = o.optInt("balance");
            JSONArray c = o.optJSONArray("items");
            // A missing items or notifications array leaves that list empty instead of failing,
            // but an element that isn't an object makes getJSONObject throw.
            for (int i = 0; c != null && i < c.length(); i++) {
                items.add(new GiftCategory(c.getJSONObject(i)));
            }
            JSONArray n = o.optJSONArray("notifications");
            for (int i = 0; n != null && i < n.length(); i++) {
                notifications.add(new UserNotification(n.getJSONObject(i)));
            }
        }
    }
}
