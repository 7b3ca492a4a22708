package sova.x.api.places;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.UserProfile;
import sova.x.data.VKList;

/**
 * The users who checked in at a place, a page at a time; the answer names the offset of the next page.
 */
public final class CheckinsGet extends ApiRequest2<CheckinsGet.CheckinsResult> {

    private final int offset;

    public CheckinsGet(int placeId, int offset, int count) {
        super("places.getCheckins");
        this.offset = offset;
        param("place", placeId);
        param("offset", offset);
        param("count", count);
        param("fields", "online,photo_100,photo_200,photo_50");
    }

    @Override
    public Object parseResponse(JSONObject o) throws Exception {
        JSONObject response = o.getJSONObject("response");
        CheckinsResult result = new CheckinsResult();
        result.users = new VKList<>(response, UserProfile.PARSER);
        result.nextOffset = response.optInt("next_offset", offset + result.users.size());
        return result;
    }

    public static final class CheckinsResult {
        public VKList<UserProfile> users;
        public int nextOffset;
    }
}
