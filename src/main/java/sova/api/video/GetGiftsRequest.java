package sova.api.video;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sova.api.ApiRequest2;
import sova.x.api.models.CatalogedGift;
import sova.x.api.models.GiftCategory;

/**
 * The gifts that can be sent to a live broadcast's author: the gift catalog of that user, all
 * categories in one list.
 */
public final class GetGiftsRequest extends ApiRequest2<List<CatalogedGift>> {

    public GetGiftsRequest(int ownerId, int videoId, int userId) {
        super("gifts.getCatalog");
        param("user_id", ownerId);
        param("video_id", videoId);
    }

    @Override
    public Object parseResponse(JSONObject json) throws Exception {
        List<CatalogedGift> gifts = new ArrayList<>();
        JSONArray categories = json.getJSONObject("response").optJSONArray("items");
        for (int i = 0; categories != null && i < categories.length(); i++) {
            GiftCategory category = new GiftCategory(categories.getJSONObject(i));
            if (category.gifts != null) {
                gifts.addAll(category.gifts);
            }
        }
        return gifts;
    }
}
