package sova.api.execute;

import android.util.SparseArray;

import com.vk.dto.newsfeed.Owner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sova.api.ExtendedUserProfile;
import sova.x.NewsEntry;
import sova.x.UserProfile;
import sova.x.api.models.GiftItem;
import sova.x.api.newsfeed.NewsfeedGet;
import sova.x.data.VKList;

/**
 * A profile with one page of its owner's wall (execute.getWallWithProfile): a user (the users.get fields with bdate, city,
 * country, home_town, the contacts and about, friend_status, can_post, is_favorite, blacklisted_by_me, and the newest
 * "gifts" {count, items} when they can be seen) or a community
 * (negative id; the groups.getById fields), its "status" and its "posts" {count, items, profiles, groups} (a community's
 * "wall" is its wall setting). The answer is a WallWithProfile.Result, its profile null when the owner
 * was not found. postsCount posts from offset; photosCount photos and friendsCount friends come with the profile.
 */
public class GetWallWithProfile extends UserProfileParser {

    private final WallWithProfile.Creator creator;
    private final WallWithProfile.Result result = new WallWithProfile.Result();

    public GetWallWithProfile(int ownerId, int postsCount, int photosCount, int friendsCount, WallWithProfile.Creator creator) {
        this(ownerId, postsCount, photosCount, friendsCount, creator, 0);
    }

    public GetWallWithProfile(int ownerId, int postsCount, int photosCount, int friendsCount, WallWithProfile.Creator creator, int offset) {
        super(ownerId, "execute.getWallWithProfile");
        this.creator = creator;
        param("owner_id", ownerId);
        param("offset", offset);
        param("count", postsCount);
        param("photos_count", photosCount);
        param("friends_count", friendsCount);
    }

    @Override
    public Object parse(JSONObject json) throws Exception {
        Result2 parsed = parseProfile(json);
        result.profile = parsed != null ? parsed.profile : null;
        return result;
    }

    /** A user's own fields, and the wall page. */
    @Override
    public void parseExtra(ExtendedUserProfile profile, JSONObject response) throws JSONException {
        if (ownerId > 0) {
            profile.user = new UserProfile(response);
            profile.deactivation = ExtendedUserProfile.Deactivated.fromString(profile.user.deactivated);
            profile.canPost = response.optInt("can_post") == 1;
            profile.activity = response.getJSONObject("status").optString("text", null);
            profile.isBlocked = response.optInt("blacklisted_by_me") == 1;
            profile.bdate = response.optString("bdate", null);
            JSONObject city = response.optJSONObject("city"), country = response.optJSONObject("country");
            profile.city = city != null ? city.optString("title", null) : null;
            profile.country = country != null ? country.optString("title", null) : null;
            profile.homeTown = response.optString("home_town", null);
            profile.mobilePhone = response.optString("mobile_phone", null);
            profile.homePhone = response.optString("home_phone", null);
            profile.skype = response.optString("skype", null);
            profile.website = response.optString("site", null);
            profile.bio = response.optString("about", null);
            JSONObject gifts = response.optJSONObject("gifts");
            if (gifts != null) {
                profile.gifts = new VKList<GiftItem>(gifts, GiftItem::new);
                profile.giftsCount = profile.gifts.getTotal();
            }
        }
        JSONObject wall = response.optJSONObject("posts");
        if (wall == null) {
            return;
        }
        SparseArray<Owner> owners = NewsfeedGet.parseOwners(wall);
        JSONArray items = wall.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            NewsEntry entry = creator.create(items.getJSONObject(i), owners);
            if (entry != null) {
                result.wall.add(entry);
            }
        }
        result.wall.setTotal(wall.optInt("count"));
    }
}
