package sova.x.api.filters;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sova.api.ApiRequest2;
import sova.api.Group;
import sova.x.UserProfile;
import sova.x.data.VKList;

/**
 * Lists of users and communities that the viewer filters out.
 */
public class UserFilterList {

    /** The method that answers the list (its users and communities with extended=1). */
    private final String method;

    private UserFilterList(String method) {
        this.method = method;
    }

    /** Whose posts the news feed hides (newsfeed.getBanned). */
    public static UserFilterList forNewsfeed() {
        return new UserFilterList("newsfeed.getBanned");
    }

    /** Whose stories are hidden (stories.getBanned). */
    public static UserFilterList forStories() {
        return new UserFilterList("stories.getBanned");
    }

    /** The whole list: the users, then the communities (as profiles with a negative uid). */
    public ApiRequest2<VKList<UserProfile>> load() {
        return new ApiRequest2<VKList<UserProfile>>(method) {
            @Override
            public Object parseResponse(JSONObject json) throws Exception {
                JSONObject response = json.getJSONObject("response");
                VKList<UserProfile> list = new VKList<>();
                JSONArray profiles = response.optJSONArray("profiles");
                for (int i = 0; profiles != null && i < profiles.length(); i++) {
                    list.add(new UserProfile(profiles.getJSONObject(i)));
                }
                JSONArray groups = response.optJSONArray("groups");
                for (int i = 0; groups != null && i < groups.length(); i++) {
                    list.add(new UserProfile(new Group(groups.getJSONObject(i))));
                }
                list.setTotal(list.size());
                return list;
            }
        }.param("extended", 1).param("fields", "photo_100");
    }

    /** Who is hidden from the live recommendations: users, and communities (as profiles with a negative uid). */
    public static class LiveAudienceState {
        public final List<UserProfile> users = new ArrayList<>();
        public final List<UserProfile> groups = new ArrayList<>();
    }
}
