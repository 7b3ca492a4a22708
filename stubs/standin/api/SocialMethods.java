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
            page.put("offset", p.getOrDefault("start_from", "").isEmpty() ? "0" : p.get("start_from"));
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
        // friends.markNewRecommendationsAsViewed: the user's recommendations given so far count as viewed (the user's
        // "recommendations_viewed"): their count on the menu ("friends_recommendations", see newRecommendations) drops
        api.methods.put("friends.markNewRecommendationsAsViewed", (me, p) -> {
            JSONArray items = recommendations(api, me, new HashMap<>()).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                edit(me, "recommendations_viewed", items.getJSONObject(i).getInt("id"), true);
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
        api.methods.put("execute.searchAll", (me, p) -> searchAll(api, me, p));
        api.methods.put("execute.searchPeople", (me, p) -> new JSONObject().put("search", page(found(api, me, p, true, false), p)));
        api.methods.put("execute.searchGroups", (me, p) -> new JSONObject().put("search", page(found(api, me, p, false, true), p)));
        api.methods.put("newsfeed.search", (me, p) -> newsfeedSearch(api, me, p));
        // search.getTrends: count; the data's "search_trends" {name, caption}
        api.methods.put("search.getTrends", (me, p) -> {
            List<JSONObject> trends = new ArrayList<>();
            JSONArray all = api.data.optJSONArray("search_trends");
            for (int i = 0; all != null && i < all.length(); i++) {
                trends.add(all.getJSONObject(i));
            }
            return ApiStandIn.list(trends, p);
        });
        // search.addRecents: owner_ids; they go first in the user's "search_recents" (ten at most)
        api.methods.put("search.addRecents", (me, p) -> {
            for (String id : p.getOrDefault("owner_ids", "").split(",")) {
                if (!id.trim().isEmpty()) {
                    edit(me, "search_recents", Integer.parseInt(id.trim()), false);
                    JSONArray recents = new JSONArray().put(Integer.parseInt(id.trim()));
                    for (int i = 0; i < me.getJSONArray("search_recents").length() && i < 9; i++) {
                        recents.put(me.getJSONArray("search_recents").getInt(i));
                    }
                    me.put("search_recents", recents);
                }
            }
            return 1;
        });
        api.methods.put("search.clearRecents", (me, p) -> {
            me.remove("search_recents");
            return 1;
        });
        api.methods.put("polls.getById", (me, p) -> pollShown(me, poll(api, p)));
        api.methods.put("execute.pollsAddVote", (me, p) -> pollsAddVote(api, me, p));
        // execute.pollsDeleteVote: owner_id, poll_id; the user's vote is taken back (delete_vote_result 0: there was none)
        api.methods.put("execute.pollsDeleteVote", (me, p) -> {
            JSONObject poll = poll(api, p);
            boolean had = takeVote(poll, me.getInt("id")) != null;
            return new JSONObject().put("delete_vote_result", had ? 1 : 0).put("poll", pollShown(me, poll));
        });
        api.methods.put("execute.pollsGetExtraWithCriteria", (me, p) -> pollResults(api, me, p));
        api.methods.put("polls.getVoters", (me, p) -> pollVoters(api, p));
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

    /** The number of the user's recommendations not yet marked viewed (friends.markNewRecommendationsAsViewed). */
    static int newRecommendations(ApiStandIn api, JSONObject me) throws JSONException {
        JSONArray items = recommendations(api, me, new HashMap<>()).getJSONArray("items");
        int fresh = 0;
        for (int i = 0; i < items.length(); i++) {
            fresh += ApiStandIn.has(me.optJSONArray("recommendations_viewed"), items.getJSONObject(i).getInt("id")) ? 0 : 1;
        }
        return fresh;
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

    /** A user (id > 0) or community (id < 0) of the data as a search item: {type, profile or group, description}. */
    static JSONObject searchItem(ApiStandIn api, JSONObject me, int id) throws JSONException {
        if (id > 0) {
            JSONObject u = api.user(id);
            JSONObject city = u.optJSONObject("city");
            boolean friend = ApiStandIn.has(me.optJSONArray("friends"), id);
            return new JSONObject().put("type", "profile").put("profile", ApiStandIn.profile(u).put("friend_status", friend ? 3 : 0)
                    .put("can_write_private_message", 1)).put("description", city != null ? city.optString("title") : "");
        }
        JSONObject g = api.find("groups", -id);
        return new JSONObject().put("type", "group").put("group", api.group(me, g)).put("description", g.optString("screen_name"));
    }

    /** The users (people) and communities (groups) of the data whose name (or short name) holds the "q" parameter, case
     * ignored, as search items; none for an empty q. */
    static List<JSONObject> found(ApiStandIn api, JSONObject me, Map<String, String> p, boolean people, boolean groups)
            throws JSONException {
        String q = p.getOrDefault("q", "").trim().toLowerCase();
        List<JSONObject> out = new ArrayList<>();
        JSONArray users = api.data.optJSONArray("users"), all = api.data.optJSONArray("groups");
        for (int i = 0; people && !q.isEmpty() && users != null && i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if ((u.optString("first_name") + " " + u.optString("last_name")).toLowerCase().contains(q) && u.getInt("id") != me.getInt("id")) {
                out.add(searchItem(api, me, u.getInt("id")));
            }
        }
        for (int i = 0; groups && !q.isEmpty() && all != null && i < all.length(); i++) {
            JSONObject g = all.getJSONObject(i);
            if (g.optString("name").toLowerCase().contains(q) || g.optString("screen_name").toLowerCase().contains(q)) {
                out.add(searchItem(api, me, -g.getInt("id")));
            }
        }
        return out;
    }

    /** {count, items} of the page offset/limit of rows. */
    static JSONObject page(List<JSONObject> rows, Map<String, String> p) throws JSONException {
        Map<String, String> page = new HashMap<>();
        page.put("offset", p.getOrDefault("offset", "0"));
        page.put("count", p.getOrDefault("limit", "0"));
        return ApiStandIn.list(rows, page);
    }

    // execute.searchAll: q, offset, limit; "hints" the people and communities found ({count, items}), "recent" the user's
    // "search_recents" (search.addRecents)
    static Object searchAll(ApiStandIn api, JSONObject me, Map<String, String> p) throws JSONException {
        List<JSONObject> recent = new ArrayList<>();
        JSONArray ids = me.optJSONArray("search_recents");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            int id = ids.getInt(i);
            if (id > 0 ? api.user(id) != null : api.find("groups", -id) != null) {
                recent.add(searchItem(api, me, id));
            }
        }
        return new JSONObject().put("hints", page(found(api, me, p, true, true), p)).put("recent", ApiStandIn.list(recent, new HashMap<>()));
    }

    // newsfeed.search: q, start_from (an offset), count; the posts whose text holds q (case ignored), newest first, with their
    // authors in profiles/groups; next_from names the next page
    static Object newsfeedSearch(ApiStandIn api, JSONObject me, Map<String, String> p) throws JSONException {
        String q = p.getOrDefault("q", "").trim().toLowerCase();
        List<JSONObject> posts = new ArrayList<>();
        JSONArray all = api.data.optJSONArray("posts");
        for (int i = 0; all != null && !q.isEmpty() && i < all.length(); i++) {
            if (all.getJSONObject(i).optString("text").toLowerCase().contains(q)) {
                posts.add(all.getJSONObject(i));
            }
        }
        posts.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
        int offset = p.getOrDefault("start_from", "").isEmpty() ? 0 : Integer.parseInt(p.get("start_from"));
        int end = Math.min(posts.size(), offset + Integer.parseInt(p.getOrDefault("count", "30")));
        JSONArray items = new JSONArray(), profiles = new JSONArray(), owners = new JSONArray();
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (int i = offset; i < end; i++) {
            items.put(api.feedPost(me, posts.get(i), profiles, owners, seen));
        }
        return new JSONObject().put("items", items).put("profiles", profiles).put("groups", owners).put("count", posts.size())
                .put("next_from", end < posts.size() ? String.valueOf(end) : "");
    }

    // The data's "polls" {id, owner_id, question, answers [{id, text}], multiple, anonymous, created, voters [{user_id,
    // answer_ids}]}.

    /** The poll of the owner_id and poll_id parameters, or error 100. */
    static JSONObject poll(ApiStandIn api, Map<String, String> p) throws JSONException, ApiStandIn.ApiError {
        JSONArray polls = api.data.optJSONArray("polls");
        for (int i = 0; polls != null && i < polls.length(); i++) {
            JSONObject poll = polls.getJSONObject(i);
            if (String.valueOf(poll.getInt("id")).equals(p.get("poll_id")) && String.valueOf(poll.getInt("owner_id")).equals(p.get("owner_id"))) {
                return poll;
            }
        }
        throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: poll_id");
    }

    /** Takes the vote of the user out of the poll; its answer ids, or null when the user had not voted. */
    static JSONArray takeVote(JSONObject poll, int user) throws JSONException {
        JSONArray voters = poll.optJSONArray("voters");
        for (int i = 0; voters != null && i < voters.length(); i++) {
            if (voters.getJSONObject(i).getInt("user_id") == user) {
                return ((JSONObject) voters.remove(i)).getJSONArray("answer_ids");
            }
        }
        return null;
    }

    /** The users who chose the answer, in the order they voted. */
    static List<Integer> votersOf(JSONObject poll, int answer) throws JSONException {
        List<Integer> out = new ArrayList<>();
        JSONArray voters = poll.optJSONArray("voters");
        for (int i = 0; voters != null && i < voters.length(); i++) {
            if (ApiStandIn.has(voters.getJSONObject(i).getJSONArray("answer_ids"), answer)) {
                out.add(voters.getJSONObject(i).getInt("user_id"));
            }
        }
        return out;
    }

    /** The poll as the user sees it: votes (the voters), each answer's votes and rate (percent of the voters), the user's
     * answer_ids, can_vote while the user has not voted. */
    static JSONObject pollShown(JSONObject me, JSONObject poll) throws JSONException {
        JSONArray voters = poll.optJSONArray("voters");
        int count = voters == null ? 0 : voters.length();
        JSONArray mine = new JSONArray(), answers = new JSONArray();
        for (int i = 0; i < count; i++) {
            if (voters.getJSONObject(i).getInt("user_id") == me.getInt("id")) {
                mine = voters.getJSONObject(i).getJSONArray("answer_ids");
            }
        }
        JSONArray all = poll.getJSONArray("answers");
        for (int i = 0; i < all.length(); i++) {
            int votes = votersOf(poll, all.getJSONObject(i).getInt("id")).size();
            answers.put(new JSONObject(all.getJSONObject(i).toString()).put("votes", votes).put("rate", count == 0 ? 0 : 100.0 * votes / count));
        }
        return new JSONObject().put("id", poll.getInt("id")).put("owner_id", poll.getInt("owner_id")).put("question", poll.optString("question"))
                .put("created", poll.optLong("created")).put("end_date", 0).put("multiple", poll.optBoolean("multiple"))
                .put("anonymous", poll.optBoolean("anonymous")).put("is_board", false).put("closed", false)
                .put("can_edit", poll.getInt("owner_id") == me.getInt("id")).put("can_vote", mine.length() == 0)
                .put("votes", count).put("answer_ids", mine).put("answers", answers);
    }

    // execute.pollsAddVote: owner_id, poll_id, answer_ids (one, or several in a poll of several answers; each one of the
    // poll's); the user's vote (add_vote_result 0: the user had voted already) and the poll
    static Object pollsAddVote(ApiStandIn api, JSONObject me, Map<String, String> p) throws JSONException, ApiStandIn.ApiError {
        JSONObject poll = poll(api, p);
        JSONArray ids = new JSONArray(), answers = poll.getJSONArray("answers");
        for (String id : p.getOrDefault("answer_ids", "").split(",")) {
            boolean known = false;
            for (int i = 0; !id.trim().isEmpty() && i < answers.length(); i++) {
                known |= String.valueOf(answers.getJSONObject(i).getInt("id")).equals(id.trim());
            }
            if (!known) {
                throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: answer_ids");
            }
            ids.put(Integer.parseInt(id.trim()));
        }
        if (ids.length() > 1 && !poll.optBoolean("multiple")) {
            throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: answer_ids");
        }
        if (!pollShown(me, poll).getBoolean("can_vote")) {
            return new JSONObject().put("add_vote_result", 0).put("poll", pollShown(me, poll));
        }
        if (poll.optJSONArray("voters") == null) {
            poll.put("voters", new JSONArray());
        }
        poll.getJSONArray("voters").put(new JSONObject().put("user_id", me.getInt("id")).put("answer_ids", ids));
        return new JSONObject().put("add_vote_result", 1).put("poll", pollShown(me, poll));
    }

    // execute.pollsGetExtraWithCriteria: owner_id, poll_id, answer_ids, count; the poll with each answer's first count voters
    // (none in an anonymous poll) and their profiles ("get_extra_result")
    static Object pollResults(ApiStandIn api, JSONObject me, Map<String, String> p) throws JSONException, ApiStandIn.ApiError {
        JSONObject poll = poll(api, p);
        JSONObject shown = pollShown(me, poll);
        int count = Integer.parseInt(p.getOrDefault("count", "5"));
        JSONArray profiles = new JSONArray();
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        JSONArray answers = shown.getJSONArray("answers");
        for (int i = 0; i < answers.length(); i++) {
            List<Integer> voters = poll.optBoolean("anonymous") ? new ArrayList<>() : votersOf(poll, answers.getJSONObject(i).getInt("id"));
            JSONArray first = new JSONArray();
            for (int id : voters.subList(0, Math.min(count, voters.size()))) {
                first.put(id);
                if (seen.add(id) && api.user(id) != null) {
                    profiles.put(ApiStandIn.profile(api.user(id)));
                }
            }
            answers.getJSONObject(i).put("users", new JSONObject().put("count", voters.size()).put("items", first));
        }
        return new JSONObject().put("get_extra_result", shown.put("profiles", profiles));
    }

    // polls.getVoters: owner_id, poll_id, answer_ids, offset, count; per answer {answer_id, users {count, items}} (an
    // anonymous poll names none: error 15)
    static Object pollVoters(ApiStandIn api, Map<String, String> p) throws JSONException, ApiStandIn.ApiError {
        JSONObject poll = poll(api, p);
        if (poll.optBoolean("anonymous")) {
            throw new ApiStandIn.ApiError(15, "Access denied: the poll is anonymous");
        }
        JSONArray out = new JSONArray();
        for (String id : p.getOrDefault("answer_ids", "").split(",")) {
            if (!id.trim().isEmpty()) {
                List<JSONObject> users = new ArrayList<>();
                for (int user : votersOf(poll, Integer.parseInt(id.trim()))) {
                    users.add(ApiStandIn.profile(api.user(user)));
                }
                out.put(new JSONObject().put("answer_id", Integer.parseInt(id.trim())).put("users", ApiStandIn.list(users, p)));
            }
        }
        return out;
    }
}
