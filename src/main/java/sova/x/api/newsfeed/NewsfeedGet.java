package sova.x.api.newsfeed;

import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.vk.dto.newsfeed.Owner;
import com.vk.dto.newsfeed.SituationalSuggest;
import com.vk.dto.stories.model.GetStoriesResponse;
import com.vk.dto.stories.model.StoriesContainer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.NewsEntry;
import sova.x.TitledItem;
import sova.x.data.VKList;

/**
 * One page of the news feed (newsfeed.get). startFrom is the previous page's next_from, null for
 * the first page.
 */
public final class NewsfeedGet extends ApiRequest2<NewsfeedGet.Response> {

    public static final class Response extends VKList<NewsEntry> {
        /** Entries shown above the feed (type 15); null when the page brings none. */
        @Nullable
        public List<NewsEntry> notifications;
        public boolean isSmartNews;
        /** The stories above the feed; null when the page brings none. */
        @Nullable
        public ArrayList<StoriesContainer> stories;
        /** The user's feed lists; null when the page brings none. */
        @Nullable
        public ArrayList<TitledItem> lists;
        /** The suggestion to write a post that the news show; null when there is none. */
        @Nullable
        public SituationalSuggest situationalSuggest;
    }

    public NewsfeedGet(@Nullable String startFrom, int count) {
        super("newsfeed.get");
        if (startFrom != null && startFrom.length() > 0) {
            param("start_from", startFrom);
        }
        param("count", count);
        param("filters", "post");
        param("fields", "photo_100");
    }

    /** Only the posts of the feed list with this id. */
    public NewsfeedGet setList(int listId) {
        param("source_ids", "list" + listId);
        return this;
    }

    @Override
    public Object parse(JSONObject json) throws Exception {
        JSONObject r = json.getJSONObject("response");
        SparseArray<Owner> owners = parseOwners(r);
        Response response = new Response();
        JSONArray items = r.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                response.add(new NewsEntry(items.getJSONObject(i), "news", owners));
            }
        }
        response.setNextFrom(r.optString("next_from", null));
        JSONObject stories = r.optJSONObject("stories");
        if (stories != null) {
            response.stories = new GetStoriesResponse(stories).stories;
        }
        JSONObject suggest = r.optJSONObject("situational_suggest");
        if (suggest != null) {
            response.situationalSuggest = SituationalSuggest.parse(suggest);
        }
        JSONArray lists = r.optJSONArray("lists");
        if (lists != null) {
            response.lists = new ArrayList<>();
            for (int i = 0; i < lists.length(); i++) {
                response.lists.add(new TitledItem(lists.getJSONObject(i)));
            }
        }
        return response;
    }

    /**
     * One post of an answer that brings its authors (owners by id): an entry without its own date
     * takes now. index is the caller's running count of the posts it parsed; the entry keeps none.
     */
    public static NewsEntry parseEntry(JSONObject json, SparseArray<Owner> owners, String source, int now, int index) {
        NewsEntry entry = new NewsEntry(json, source, owners);
        if (entry.time == 0) entry.time = now;
        return entry;
    }

    /** The authors of a feed page: its "profiles" and "groups", by owner id. */
    public static SparseArray<Owner> parseOwners(JSONObject r) throws JSONException {
        SparseArray<Owner> owners = new SparseArray<>();
        JSONArray profiles = r.optJSONArray("profiles");
        if (profiles != null) {
            for (int i = 0; i < profiles.length(); i++) {
                Owner owner = Owner.fromUser(profiles.getJSONObject(i));
                owners.append(owner.getId(), owner);
            }
        }
        JSONArray groups = r.optJSONArray("groups");
        if (groups != null) {
            for (int i = 0; i < groups.length(); i++) {
                Owner owner = Owner.fromGroup(groups.getJSONObject(i));
                owners.append(owner.getId(), owner);
            }
        }
        return owners;
    }
}
