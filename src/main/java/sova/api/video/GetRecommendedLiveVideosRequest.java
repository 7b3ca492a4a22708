/*
 * Builds a call to the video.getRecommendedLiveVideos API method and turns its reply into a list
 * of VideoOwner entries. The constructor asks for extended output, optional coordinates and
 * filters, and a fixed field list. parseResponse first indexes the reply's profiles by uid and its
 * groups by negated id, then walks the items and pairs each VideoFile with the profile and group
 * stored under its ownerId.
 */
package sova.api.video;

import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import sova.x.UserProfile;
import sova.api.ApiRequest2;
import sova.api.Group;
import sova.api.VideoFile;
import sova.x.api.models.VideoOwner;

public final class GetRecommendedLiveVideosRequest extends ApiRequest2 {
    public GetRecommendedLiveVideosRequest(@Nullable String lat, @Nullable String lon, @Nullable JSONObject filters) {
        super("video.getRecommendedLiveVideos");
        optionFlag = true;
        param("extended", 1);
        // Coordinates are sent only as a pair; if either one is null, neither is sent.
        if(lat != null && lon != null) {
            param("latitude", lat);
            param("longitude", lon);
        }
        // The filters object is sent as its JSON text, not as separate parameters.
        if(filters != null) param("filters", filters.toString());
        param("fields", "can_comment,friend_status,photo_50,photo_100,photo_200,first_name_gen,first_name,last_name,nickname,photo_small,photo_medium,photo_big,bdate,city,country,sex,verified,trending");
    }

    @Override
    public final Object parseResponse(JSONObject response) throws Exception {
        JSONObject resp = response.getJSONObject("response");
        List<VideoOwner> videos = new LinkedList<>();
        Map<Integer, Group> groups = new HashMap<>();
        Map<Integer, UserProfile> profiles = new HashMap<>();
        JSONArray resptemp = resp.getJSONArray("profiles");
        for(int i = 0; i < resptemp.length(); i++){
            JSONObject ji = resptemp.getJSONObject(i);
            UserProfile uProfile = new UserProfile(ji);
            profiles.put(uProfile.uid, uProfile);
        }
        resptemp = resp.getJSONArray("groups");
        for(int i = 0; i < resptemp.length(); i++){
            JSONObject ji = resptemp.getJSONObject(i);
            Group g = new Group(ji);
            // Group ids are stored negated so that a video whose ownerId is negative finds its
            // group under the same key; for example, group 42 is stored under -42.
            groups.put(-g.id, g);
        }
        resptemp = resp.getJSONArray("items");
        for(int i = 0; i < resptemp.length(); i++){
            JSONObject ji = resptemp.getJSONObject(i);
            VideoFile vid = new VideoFile(ji);
            // Both maps are looked up with the same ownerId; an owner absent from a map gives null
            // for that side rather than an error.
            videos.add(new VideoOwner(vid,
                    profiles.get(vid.ownerId),
                    groups.get(vid.ownerId)));
        }
        return videos;
    }
}
