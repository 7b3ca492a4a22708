/*
 * Part of the web API stand-in (ApiStandIn): the methods of profiles, friends, search, notifications, bookmarks, polls.
 */
package standin.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SocialMethods {
    private SocialMethods() {
    }

    static void register(ApiStandIn api) {
        api.methods.put("execute.getFriendRequests", (me, p) -> friendRequests(api, me, p));
        api.methods.put("friends.getRecommendations", (me, p) -> {
            Map<String, String> page = new HashMap<>(p);
            page.put("offset", p.getOrDefault("start_from", "0").isEmpty() ? "0" : p.get("start_from"));
            return recommendations(api, me, page);
        });
        api.methods.put("friends.markRequestsRead", (me, p) -> {
            // every request the user has counts as viewed from now on
            JSONArray requests = me.optJSONArray("friend_requests");
            for (int i = 0; requests != null && i < requests.length(); i++) {
                requests.getJSONObject(i).put("viewed", true);
            }
            return 1;
        });
        // a user's profile also tells whether the signed-in user bookmarked (fave.addUser) or blocked (account.ban) the user
        ApiStandIn.Method wallWithProfile = api.methods.get("execute.getWallWithProfile");
        api.methods.put("execute.getWallWithProfile", (me, p) -> {
            JSONObject out = (JSONObject) wallWithProfile.call(me, p);
            int owner = Integer.parseInt(p.getOrDefault("owner_id", "0"));
            return owner < 0 ? out : out.put("is_favorite", ApiStandIn.has(me.optJSONArray("fave_users"), owner) ? 1 : 0)
                    .put("blacklisted_by_me", ApiStandIn.has(me.optJSONArray("banned"), owner) ? 1 : 0);
        });
        // fave.addUser / fave.removeUser: user_id; the user's bookmarked people ("fave_users") gain or lose the user
        api.methods.put("fave.addUser", (me, p) -> edit(me, "fave_users", other(api, me, p).getInt("id"), true));
        api.methods.put("fave.removeUser", (me, p) -> edit(me, "fave_users", other(api, me, p).getInt("id"), false));
        // notifications.removeFromIgnored / wall.unsubscribe: owner_id; the user's ignored sources ("notifications_ignored")
        // or the sources of new post notifications ("wall_subscriptions") lose the owner
        api.methods.put("notifications.removeFromIgnored", (me, p) -> edit(me, "notifications_ignored", owner(api, p), false));
        api.methods.put("wall.unsubscribe", (me, p) -> edit(me, "wall_subscriptions", owner(api, p), false));
        api.methods.put("friends.add", (me, p) -> friendsAdd(api, me, p));
        api.methods.put("friends.delete", (me, p) -> friendsDelete(api, me, p));
    }

    /** The user's list named key (ids) gains (add) or loses id; answers 1. */
    static Object edit(JSONObject me, String key, int id, boolean add) throws JSONException {
        JSONArray kept = new JSONArray(), old = me.optJSONArray(key);
        for (int i = 0; old != null && i < old.length(); i++) {
            if (old.getInt(i) != id) {
                kept.put(old.getInt(i));
            }
        }
        me.put(key, add ? kept.put(id) : kept);
        return 1;
    }

    /** The "owner_id" parameter, a user or (negative) a community of the data, or error 100. */
    static int owner(ApiStandIn api, Map<String, String> p) throws JSONException, ApiStandIn.ApiError {
        int id = Integer.parseInt(p.getOrDefault("owner_id", "0"));
        if (id > 0 ? api.user(id) == null : api.find("groups", -id) == null) {
            throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: owner_id");
        }
        return id;
    }

    /** The user with the id of the "user_id" parameter (not the signed-in user), or error 113. */
    static JSONObject other(ApiStandIn api, JSONObject me, Map<String, String> p) throws JSONException, ApiStandIn.ApiError {
        JSONObject u = api.user(Integer.parseInt(p.getOrDefault("user_id", "0")));
        if (u == null || u.getInt("id") == me.getInt("id")) {
            throw new ApiStandIn.ApiError(113, "Invalid user id");
        }
        return u;
    }

    /** Takes the request from `from` out of the user's "friend_requests" {user_id, message, viewed}; whether there was one. */
    static boolean takeRequest(JSONObject user, int from) throws JSONException {
        JSONArray requests = user.optJSONArray("friend_requests");
        for (int i = 0; requests != null && i < requests.length(); i++) {
            if (requests.getJSONObject(i).getInt("user_id") == from) {
                requests.remove(i);
                return true;
            }
        }
        return false;
    }

    static boolean hasRequest(JSONObject user, int from) throws JSONException {
        JSONArray requests = user.optJSONArray("friend_requests");
        for (int i = 0; requests != null && i < requests.length(); i++) {
            if (requests.getJSONObject(i).getInt("user_id") == from) {
                return true;
            }
        }
        return false;
    }

    static void unfriend(JSONObject a, int b) throws JSONException {
        JSONArray friends = a.optJSONArray("friends");
        for (int i = 0; friends != null && i < friends.length(); i++) {
            if (friends.getInt(i) == b) {
                friends.remove(i);
                return;
            }
        }
    }

    static void befriend(JSONObject a, int b) throws JSONException {
        if (a.optJSONArray("friends") == null) {
            a.put("friends", new JSONArray());
        }
        if (!ApiStandIn.has(a.getJSONArray("friends"), b)) {
            a.getJSONArray("friends").put(b);
        }
    }

    // friends.add: user_id, text; accepts the user's request (2), sends one with the text (1) or sends it again (4); a
    // friend already: error 174
    static Object friendsAdd(ApiStandIn api, JSONObject me, Map<String, String> p) throws JSONException, ApiStandIn.ApiError {
        JSONObject other = other(api, me, p);
        int id = me.getInt("id"), otherId = other.getInt("id");
        if (ApiStandIn.has(me.optJSONArray("friends"), otherId)) {
            throw new ApiStandIn.ApiError(174, "This user is already your friend");
        }
        if (takeRequest(me, otherId)) {
            befriend(me, otherId);
            befriend(other, id);
            return 2;
        }
        if (hasRequest(other, id)) {
            return 4;
        }
        if (other.optJSONArray("friend_requests") == null) {
            other.put("friend_requests", new JSONArray());
        }
        other.getJSONArray("friend_requests").put(new JSONObject().put("user_id", id).put("message", p.getOrDefault("text", "")));
        return 1;
    }

    // friends.delete: user_id; ends a friendship, declines the user's request, takes back the user's own request or hides
    // a recommendation ({success: 1, and which of these happened})
    static Object friendsDelete(ApiStandIn api, JSONObject me, Map<String, String> p) throws JSONException, ApiStandIn.ApiError {
        JSONObject other = other(api, me, p);
        int id = me.getInt("id"), otherId = other.getInt("id");
        JSONObject out = new JSONObject().put("success", 1);
        if (ApiStandIn.has(me.optJSONArray("friends"), otherId)) {
            unfriend(me, otherId);
            unfriend(other, id);
            return out.put("friend_deleted", 1);
        }
        if (takeRequest(me, otherId)) {
            return out.put("in_request_deleted", 1);
        }
        if (takeRequest(other, id)) {
            return out.put("out_request_deleted", 1);
        }
        if (me.optJSONArray("friend_suggestions_hidden") == null) {
            me.put("friend_suggestions_hidden", new JSONArray());
        }
        me.getJSONArray("friend_suggestions_hidden").put(otherId);
        return out.put("suggestion_deleted", 1);
    }

    /** The friends that the user and another user share. */
    static List<Integer> mutual(ApiStandIn api, JSONObject me, int other) throws JSONException {
        List<Integer> out = new ArrayList<>();
        JSONObject u = api.user(other);
        JSONArray mine = me.optJSONArray("friends");
        for (int i = 0; u != null && mine != null && i < mine.length(); i++) {
            if (ApiStandIn.has(u.optJSONArray("friends"), mine.getInt(i))) {
                out.add(mine.getInt(i));
            }
        }
        return out;
    }

    // friends.getRecommendations: start_from (an offset), count; the friends of the user's friends who are neither the
    // user, a friend, a user whose request waits nor a hidden recommendation, most mutual friends first, each with
    // common_count; next_from names the next page
    static JSONObject recommendations(ApiStandIn api, JSONObject me, Map<String, String> page) throws JSONException {
        Map<Integer, Integer> common = new LinkedHashMap<>();
        int id = me.getInt("id");
        JSONArray friends = me.optJSONArray("friends");
        for (int i = 0; friends != null && i < friends.length(); i++) {
            JSONObject friend = api.user(friends.getInt(i));
            JSONArray theirs = friend == null ? null : friend.optJSONArray("friends");
            for (int j = 0; theirs != null && j < theirs.length(); j++) {
                int candidate = theirs.getInt(j);
                if (candidate != id && !ApiStandIn.has(friends, candidate) && !hasRequest(me, candidate)
                        && !ApiStandIn.has(me.optJSONArray("friend_suggestions_hidden"), candidate) && api.user(candidate) != null) {
                    common.merge(candidate, 1, Integer::sum);
                }
            }
        }
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : common.entrySet()) {
            rows.add(ApiStandIn.profile(api.user(e.getKey())).put("common_count", e.getValue()));
        }
        rows.sort((a, b) -> b.optInt("common_count") - a.optInt("common_count"));
        JSONObject out = ApiStandIn.list(rows, page);
        int next = Integer.parseInt(page.getOrDefault("offset", "0")) + out.getJSONArray("items").length();
        return out.put("next_from", next < rows.size() ? String.valueOf(next) : "");
    }

    // execute.getFriendRequests: count; the requests to the user: "friends" the new ones, "requests" the viewed ones (its
    // count: all requests), items {user_id, message, mutual {count, users}} with their users in "profiles", and the first
    // count recommendations
    static Object friendRequests(ApiStandIn api, JSONObject me, Map<String, String> p) throws JSONException {
        JSONArray fresh = new JSONArray(), viewed = new JSONArray(), profiles = new JSONArray();
        JSONArray requests = me.optJSONArray("friend_requests");
        for (int i = 0; requests != null && i < requests.length(); i++) {
            JSONObject r = requests.getJSONObject(i);
            JSONObject from = api.user(r.getInt("user_id"));
            if (from == null) {
                continue;
            }
            List<Integer> mutual = mutual(api, me, from.getInt("id"));
            JSONObject item = new JSONObject().put("user_id", from.getInt("id")).put("message", r.optString("message"))
                    .put("mutual", new JSONObject().put("count", mutual.size()).put("users", new JSONArray(mutual)));
            (r.optBoolean("viewed") ? viewed : fresh).put(item);
            profiles.put(ApiStandIn.profile(from));
        }
        Map<String, String> page = new HashMap<>();
        page.put("count", p.getOrDefault("count", "20"));
        int all = requests == null ? 0 : requests.length();
        return new JSONObject().put("friends", new JSONObject().put("count", fresh.length()).put("items", fresh))
                .put("requests", new JSONObject().put("count", all).put("items", viewed)).put("profiles", profiles)
                .put("recommendations", recommendations(api, me, page));
    }
}
