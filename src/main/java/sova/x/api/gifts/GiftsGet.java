/*
 * Builds the gifts.get call with extended sender profiles and turns its answer into one list. The
 * senders' profiles are indexed by id first, then each received gift is linked to its sender
 * through fromId.
 */
package sova.x.api.gifts;

import android.util.SparseArray;

import com.vk.dto.user.UserProfileGift;

import org.json.JSONArray;
import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.api.models.GiftItem;
import sova.x.data.VKList;

/**
 * A page of the gifts userId has received, newest first, with their senders' profiles.
 */
public class GiftsGet extends ApiRequest2<VKList<GiftItem>> {

    public GiftsGet(int userId, int offset, int count) {
        super("gifts.get");
        param("user_id", userId);
        param("offset", offset);
        param("count", count);
        param("extended", 1);
        param("fields", "photo_100,first_name_gen,can_see_gifts");
    }

    @Override
    public Object parseResponse(JSONObject resp) throws Exception {
        JSONObject r = resp.getJSONObject("response");
        // This index must be filled before the items loop, because each item looks its sender up
        // here. A sender absent from profiles, such as fromId 0 on an anonymous gift, leaves from
        // null.
        SparseArray<UserProfileGift> profiles = new SparseArray<>();
        JSONArray p = r.optJSONArray("profiles");
        // A missing array counts as empty instead of failing.
        for (int i = 0; p != null && i < p.length(); i++) {
            UserProfileGift profile = new UserProfileGift(p.getJSONObject(i));
            profiles.put(profile.uid, profile);
        }
        JSONArray items = r.optJSONArray("items");
        // The list's total is the server's count of all gifts, not this page's size; a missing
        // count gives 0.
        VKList<GiftItem> result = new VKList<>(r.optInt("count"), false);
        for (int i = 0; items != null && i < items.length(); i++) {
            GiftItem item = new GiftItem(items.getJSONObject(i));
            item.from = profiles.get(item.fromId);
            result.add(item);
        }
        return result;
    }
}
