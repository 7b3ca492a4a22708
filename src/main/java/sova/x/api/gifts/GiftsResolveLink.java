package sova.x.api.gifts;

import org.json.JSONObject;

import com.vk.dto.user.UserProfileGift;

import sova.api.ApiRequest2;

/**
 * The user a gifts link names (its id or screen name), with whether their gifts can be seen.
 */
public class GiftsResolveLink extends ApiRequest2<UserProfileGift> {
    public GiftsResolveLink(String user) {
        super("users.get");
        param("user_ids", user);
        param("fields", "photo_100,first_name_gen,can_see_gifts");
    }

    @Override
    public Object parseResponse(JSONObject resp) throws Exception {
        return new UserProfileGift(resp.getJSONArray("response").getJSONObject(0));
    }
}
