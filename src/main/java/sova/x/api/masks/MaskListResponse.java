/*
 * Turns a masks response object into three lists: user profiles, groups, and masks whose owner is
 * resolved against the first two. The constructor fills profiles and groups first because the mask
 * parser, run inside the VKList constructor, searches those already-assigned final fields.
 * Swapping the order would leave them null there. Missing profiles or groups arrays give empty
 * lists, so masks then get null owners.
 */
package sova.x.api.masks;

import com.vk.dto.masks.Mask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sova.x.UserProfile;
import sova.api.Group;
import sova.x.data.VKList;
import sova.x.data.ResponseParser;

public final class MaskListResponse {
    public final ArrayList<UserProfile> profiles;
    public final ArrayList<Group> groups;
    public final VKList<Mask> masks;

    public MaskListResponse(JSONObject json) throws JSONException {
        profiles = parseList(json.optJSONArray("profiles"), new ResponseParser() {
            @Override
            public final Object parse(JSONObject json) throws JSONException {
                return new UserProfile(json);
            }
        });

        groups = parseList(json.optJSONArray("groups"), new ResponseParser() {
            @Override
            public final Object parse(JSONObject json) throws JSONException {
                return new Group(json);
            }
        });

        masks = new VKList<>(json, new ResponseParser() {
            @Override
            public final Object parse(JSONObject json) throws JSONException {
                UserProfile profile = null;
                // optInt gives 0 when owner_id is absent; the index i is shared by both searches
                // below.
                int ownerId = json.optInt("owner_id"), i;

                for (i = 0; i < profiles.size(); ++i) {
                    if (profiles.get(i).uid == ownerId) {
                        profile = profiles.get(i);
                        break;
                    }
                }

                // group owners are referenced by negative ids
                Group group = null;
                for (i = 0; i < groups.size(); ++i) {
                    // For owner_id -15 the group with id 15 matches; each search keeps the first
                    // hit and leaves null when nothing matches.
                    if (-groups.get(i).id == ownerId) {
                        group = groups.get(i);
                        break;
                    }
                }

                return Mask.Companion.fromJson(json, profile, group);
            }
        });
    }

    /**
     * Returns an empty list for a null array, otherwise one parsed element per entry, in order; an
     * entry that is not an object makes getJSONObject throw.
     */
    private static <T> ArrayList<T> parseList(JSONArray array, ResponseParser<T> parser) throws JSONException {
        if (array == null)
            return new ArrayList<>();
        final ArrayList<T> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); ++i) {
            list.add(parser.parse(array.getJSONObject(i)));
        }
        return list;
    }
}
