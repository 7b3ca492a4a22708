/*
 * Fetches posts by id and turns the JSON reply into NewsEntry objects. The constructor joins the
 * ids and asks for extended output with profile fields. parse hands the reply to parseEntries,
 * which first indexes the returned users and groups by id. buildEntries then makes one entry per
 * item and passes that index to each.
 */
package sova.x.api.wall;

import android.text.TextUtils;
import android.util.SparseArray;

import com.vk.dto.newsfeed.Owner;

import org.json.JSONArray;
import org.json.JSONObject;

import sova.x.NewsEntry;
import sova.api.ApiRequest2;
import sova.app.utils.L;

public final class GetPostsByIdRequest extends ApiRequest2<NewsEntry[]> {
    
    public GetPostsByIdRequest(String[] ids) {
        super("wall.getById");
        // The ids are joined with commas, so {"a", "b"} becomes "a,b".
        param("posts", TextUtils.join(",", ids));
        param("extended", 1).param("fields",
                "photo_100,photo_50,sex,video_files,trending,verified");
        param("photo_sizes", 1);
        param("v", "5.84");
    }

    @Override
    public final Object parse(JSONObject r) throws Exception {
        return parseEntries(r);
    }

    private NewsEntry[] parseEntries(JSONObject r) {
        try {
            // Each list is optional: a missing profiles or groups array just leaves those owners
            // out of the index.
            JSONArray array = r.getJSONObject("response").optJSONArray("items");
            JSONArray users = r.getJSONObject("response").optJSONArray("profiles");
            JSONArray groups = r.getJSONObject("response").optJSONArray("groups");

            // A reply with no items array gives an empty array, not null.
            if (array == null) return new NewsEntry[0];

            Owner p;
            SparseArray<Owner> accs = new SparseArray<>();

            if (users != null) {
                for (int i = 0; i < users.length(); i++) {
                    p = Owner.fromUser(users.getJSONObject(i));
                    // Users and groups share one map keyed by id, so a later owner with the same
                    // id replaces an earlier one.
                    accs.append(p.getId(), p);
                }
            }

            if (groups != null) {
                for (int i = 0; i < groups.length(); i++) {
                    p = Owner.fromGroup(groups.getJSONObject(i));
                    accs.append(p.getId(), p);
                }
            }

            return buildEntries(accs, array);
        }
        catch (Exception x) {
            L.d("vk", x);
        }
        // Any parse failure is logged and gives null, so callers must handle both null and an
        // empty array.
        return null;
    }

    private static NewsEntry[] buildEntries(SparseArray<Owner> profiles, JSONArray array) throws Exception {
        // The result has the same length and order as the items array.
        NewsEntry[] result = new NewsEntry[array.length()];
        for (int i = 0; i < array.length(); i++) {
            result[i] = new NewsEntry(array.getJSONObject(i),
                    null, profiles
            );
        }
        return result;
    }
}
