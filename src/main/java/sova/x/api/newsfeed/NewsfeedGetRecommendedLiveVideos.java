/*
 * Requests recommended live videos and turns the reply into news entries with a paging cursor. The
 * constructor sets the query parameters. parseResponse passes the reply to getResponse, which
 * unwraps "response" and hands it to parseItems. parseItems first builds an owner lookup from the
 * profiles and groups, then builds one entry per item using that lookup and the stored source. A
 * parsing failure is logged and yields null rather than a partial page.
 */
package sova.x.api.newsfeed;

import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.vk.dto.newsfeed.Owner;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sova.x.NewsEntry;
import sova.x.TitledItem;
import sova.api.ApiRequest;
import sova.x.data.VKFromList;
import sova.app.utils.L;

public final class NewsfeedGetRecommendedLiveVideos extends ApiRequest<NewsfeedGetRecommendedLiveVideos.Response> {
    final String ref;
    /**
     * Passed to every NewsEntry built from this request's reply.
     */
    final String source;

    public static class Response extends VKFromList<NewsEntry> {
        @Nullable
        public List<TitledItem> lists = null;

        public Response(String str) {
            super(str);
        }
    }

    @Override
    public final Object parseResponse(JSONObject jSONObject) throws Exception {
        return getResponse(jSONObject);
    }

    public NewsfeedGetRecommendedLiveVideos(String ref, String source, String lat, String lng, @Nullable JSONObject filters) {
        super("newsfeed.getRecommendedLiveVideos");
        this.ref = ref;
        this.source = source;
        param("extended", 1);
        // Location is sent only when both coordinates are present; a single coordinate sends
        // neither.
        if (!(lat == null || lng == null)) {
            param("latitude", lat);
            param("longitude", lng);
        }
        if (filters != null) {
            // The filters travel as their JSON text in one parameter.
            param("live_filters", filters.toString());
        }
        param("fields", "id,first_name,first_name_dat,last_name,last_name_dat,sex,screen_name,photo_50,photo_100,online,video_files,trending,is_member,friend_status,can_upload_story");
    }

    private Response getResponse(JSONObject jSONObject) throws Exception {
        try {
            // A missing "response" object throws here, is logged, and makes the whole result null.
            return parseItems(jSONObject.getJSONObject("response"));
        } catch (Exception e) {
            L.d(e, new Object[0]);
            return null;
        }
    }

    @Nullable
    private Response parseItems(JSONObject jSONObject) throws Exception {
        try {
            JSONArray optJSONArray = jSONObject.optJSONArray("items");
            JSONArray optJSONArray2 = jSONObject.optJSONArray("profiles");
            JSONArray optJSONArray3 = jSONObject.optJSONArray("groups");
            // With no next_from the cursor is null, which marks the last page.
            Response response = new Response(jSONObject.optString("next_from", null));
            // If there is no items array, an empty response keeping the cursor is returned and
            // profiles and groups are ignored.
            if (optJSONArray == null) {
                return response;
            }
            // Keyed by owner id and filled with profiles before groups. Append on an existing key
            // replaces the value, so a later owner with the same id wins.
            SparseArray<Owner> sparseArray = new SparseArray<>();
            int i = 0;
            int i2;
            if (optJSONArray2 != null) {
                for (i2 = 0; i2 < optJSONArray2.length(); i2++) {
                    Owner profile = Owner.fromUser(optJSONArray2.getJSONObject(i2));
                    sparseArray.append(profile.getId(), profile);
                }
            }
            if (optJSONArray3 != null) {
                for (i2 = 0; i2 < optJSONArray3.length(); i2++) {
                    Owner group = Owner.fromGroup(optJSONArray3.getJSONObject(i2));
                    sparseArray.append(group.getId(), group);
                }
            }
            while (i < optJSONArray.length()) {
                // Each entry gets the lookup so it can resolve owners from the same reply.
                NewsEntry newsEntry = new NewsEntry(optJSONArray.getJSONObject(i), this.source, sparseArray);
                Owner owner = sparseArray.get(newsEntry.ownerId);
                // carry the owner's flag over to the entry
                if (owner != null && owner.isFlagged()) {
                    newsEntry.flags |= 64;
                }
                response.add(newsEntry);
                i++;
            }
            return response;
        } catch (Exception e) {
            L.d(e, new Object[0]);
            return null;
        }
    }
}
