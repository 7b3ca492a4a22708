/*
 * Lists favourite posts through "fave.getPosts" with extended set to 1, and turns each entry into
 * a NewsEntry that can resolve its authors. parseEntries first collects the reply's profiles and
 * groups into one map keyed by owner id. It then parses the items with a parser that hands that
 * shared map to every NewsEntry.
 */
package sova.x.api.e;

import android.util.SparseArray;

import com.vk.dto.newsfeed.Owner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sova.x.NewsEntry;
import sova.api.ApiRequest2;
import sova.x.data.ResponseParser;
import sova.x.data.VKList;
import sova.app.utils.L;

public final class FaveGetPostsRequest extends ApiRequest2 {
    @Override
    public final Object parse(JSONObject json) throws Exception {
        return parseEntries(json);
    }

    public FaveGetPostsRequest(int offset, int count) {
        super("fave.getPosts");
        param("photo_sizes", 1);
        param("offset", offset).param("count", count);
        param("extended", 1);
    }

    private VKList<NewsEntry> parseEntries(JSONObject json) {
        try {
            JSONArray profiles = json.getJSONObject("response").optJSONArray("profiles");
            JSONArray groups = json.getJSONObject("response").optJSONArray("groups");
            // Users and groups share this map keyed by Owner.getId(). SparseArray.append adds
            // quickly for rising keys and falls back to an ordered insert otherwise.
            final SparseArray owners = new SparseArray();
            // Either list may be absent; an absent list simply adds no owners.
            if (profiles != null) {
                for (int i = 0; i < profiles.length(); i++) {
                    Owner owner = Owner.fromUser(profiles.getJSONObject(i));
                    owners.append(owner.getId(), owner);
                }
            }
            if (groups != null) {
                for (int i = 0; i < groups.length(); i++) {
                    Owner owner = Owner.fromGroup(groups.getJSONObject(i));
                    owners.append(owner.getId(), owner);
                }
            }
            // The anonymous parser captures the finished owners map, so every owner must be
            // collected before the entries are parsed.
            return new VKList<>(json.getJSONObject("response"), new ResponseParser() {
                @Override
                public final Object parse(JSONObject entryJson) throws JSONException {
                    return new NewsEntry(entryJson, null, owners);
                }
            });
        } catch (Exception e) {
            // Any failure, such as a missing "response", is logged and gives null.
            L.d("vk", e);
            return null;
        }
    }
}
