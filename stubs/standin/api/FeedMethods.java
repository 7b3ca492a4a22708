/*
 * Part of the web API stand-in (ApiStandIn): the methods of the news feed, posts, likes, comments, the post editor.
 */
package standin.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FeedMethods {
    /** An attachment as the post editor names it: photo1_20, video-1_3 ... */
    private static final Pattern ATTACHMENT = Pattern.compile("([a-z]+)(-?\\d+)_(\\d+)");

    private FeedMethods() {
    }

    static void register(ApiStandIn api) {
        ApiStandIn.Method feed = api.methods.get("newsfeed.get");
        api.methods.put("newsfeed.get", (me, p) -> withSuggest(api, me, withoutBanned(api, me, (JSONObject) feed.call(me, p)), p));
        api.methods.put("internal.closeSituationalSuggest", (me, p) -> closeSuggest(api, me, Integer.parseInt(p.getOrDefault("suggest_id", "0"))));
        api.methods.put("newsfeed.addBan", (me, p) -> ban(api, me, p, true));
        api.methods.put("newsfeed.deleteBan", (me, p) -> ban(api, me, p, false));
        api.methods.put("likes.add", (me, p) -> like(api, me, p, true));
        api.methods.put("likes.delete", (me, p) -> like(api, me, p, false));
        api.methods.put("wall.getComments", (me, p) -> comments(api, me, p, "comments", "post_id", Integer.parseInt(p.getOrDefault("owner_id", "0"))));
        api.methods.put("wall.createComment", (me, p) -> createComment(api, me, p, "comments", "post_id", Integer.parseInt(p.getOrDefault("owner_id", "0"))));
        api.methods.put("board.getTopics", (me, p) -> topics(api, p));
        api.methods.put("board.getComments", (me, p) -> comments(api, me, p, "board_comments", "topic_id", -Integer.parseInt(p.getOrDefault("group_id", "0"))));
        api.methods.put("board.createComment", (me, p) -> createComment(api, me, p, "board_comments", "topic_id", -Integer.parseInt(p.getOrDefault("group_id", "0"))).getInt("comment_id"));
        api.methods.put("execute.reportContent", (me, p) -> report(api, me, p));
        // a community's topics, as its page shows them, with their comment counts and last comments; whether the user hid
        // the owner's news (is_hidden_from_feed)
        ApiStandIn.Method wallWithProfile = api.methods.get("execute.getWallWithProfile");
        api.methods.put("execute.getWallWithProfile", (me, p) -> {
            JSONObject out = (JSONObject) wallWithProfile.call(me, p);
            int owner = Integer.parseInt(p.getOrDefault("owner_id", "0"));
            if (owner < 0 && out.has("topics")) {
                Map<String, String> group = new java.util.HashMap<>();
                group.put("group_id", String.valueOf(-owner));
                JSONArray topics = ((JSONObject) topics(api, group)).getJSONArray("items");
                JSONObject counters = out.optJSONObject("counters") != null ? out.getJSONObject("counters") : new JSONObject();
                out.put("topics", topics).put("counters", counters.put("topics", topics.length()));
            }
            return out.put("is_hidden_from_feed", banned(api, me).contains(owner) ? 1 : 0);
        });
        api.methods.put("execute.wallPost", (me, p) -> wallPost(api, me, p));
        api.methods.put("wall.delete", (me, p) -> deletePost(api, me, p));
    }

    /** The attachments of a post row ({type, owner_id, id} of the photos, videos, audios, docs, polls tables) in the API's form. */
    static JSONArray attachments(ApiStandIn api, JSONObject me, JSONObject post) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray refs = post.optJSONArray("attachments");
        for (int i = 0; refs != null && i < refs.length(); i++) {
            JSONObject ref = refs.getJSONObject(i);
            String type = ref.getString("type");
            JSONObject row = null;
            for (JSONObject r : api.owned(type + "s", ref.getInt("owner_id"))) {
                if (r.getInt("id") == ref.getInt("id")) {
                    row = r;
                }
            }
            if (row != null) {
                out.put(new JSONObject().put("type", type).put(type, "video".equals(type) ? ApiStandIn.videoShown(me, row)
                        : "poll".equals(type) ? SocialMethods.pollShown(me, row) : row));
            }
        }
        return out;
    }

    /** The ids of the authors and communities whose news the user hid (newsfeed.addBan). */
    static Set<Integer> banned(ApiStandIn api, JSONObject me) throws JSONException {
        Set<Integer> out = new HashSet<>();
        JSONArray bans = api.data.optJSONArray("feed_bans");
        for (int i = 0; bans != null && i < bans.length(); i++) {
            if (bans.getJSONObject(i).getInt("user_id") == me.getInt("id")) {
                out.add(bans.getJSONObject(i).getInt("owner_id"));
            }
        }
        return out;
    }

    // newsfeed.get (ApiStandIn's) without the posts of the sources the user hid
    static JSONObject withoutBanned(ApiStandIn api, JSONObject me, JSONObject page) throws JSONException {
        Set<Integer> banned = banned(api, me);
        JSONArray items = new JSONArray();
        for (int i = 0; i < page.getJSONArray("items").length(); i++) {
            if (!banned.contains(page.getJSONArray("items").getJSONObject(i).getInt("source_id"))) {
                items.put(page.getJSONArray("items").getJSONObject(i));
            }
        }
        return page.put("items", items);
    }

    // newsfeed.get's first page carries the user's open suggestion to write a post ("situational_suggests" of the user that
    // nobody closed or answered), as "situational_suggest"
    static JSONObject withSuggest(ApiStandIn api, JSONObject me, JSONObject page, Map<String, String> params) throws JSONException {
        JSONArray suggests = api.data.optJSONArray("situational_suggests");
        for (int i = 0; suggests != null && i < suggests.length() && params.getOrDefault("start_from", "").isEmpty(); i++) {
            JSONObject s = suggests.getJSONObject(i);
            if (s.getInt("user_id") == me.getInt("id") && !s.optBoolean("closed")) {
                JSONObject shown = new JSONObject(s.toString());
                shown.remove("user_id");
                return page.put("situational_suggest", shown);
            }
        }
        return page;
    }

    // internal.closeSituationalSuggest: suggest_id, close_type; the user's suggestion is not offered again
    static Object closeSuggest(ApiStandIn api, JSONObject me, int id) throws JSONException, ApiStandIn.ApiError {
        JSONArray suggests = api.data.optJSONArray("situational_suggests");
        for (int i = 0; suggests != null && i < suggests.length(); i++) {
            JSONObject s = suggests.getJSONObject(i);
            if (s.getInt("id") == id && s.getInt("user_id") == me.getInt("id")) {
                s.put("closed", true);
                return 1;
            }
        }
        throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: suggest_id");
    }

    // newsfeed.addBan / newsfeed.deleteBan: user_ids, group_ids (comma separated); their news are hidden from the user's feed, or
    // shown again
    static Object ban(ApiStandIn api, JSONObject me, Map<String, String> params, boolean ban) throws JSONException, ApiStandIn.ApiError {
        List<Integer> owners = new ArrayList<>();
        for (String id : params.getOrDefault("user_ids", "").split(",")) {
            if (!id.trim().isEmpty()) {
                owners.add(Integer.parseInt(id.trim()));
            }
        }
        for (String id : params.getOrDefault("group_ids", "").split(",")) {
            if (!id.trim().isEmpty()) {
                owners.add(-Integer.parseInt(id.trim()));
            }
        }
        if (owners.isEmpty()) {
            throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: user_ids, group_ids");
        }
        if (api.data.optJSONArray("feed_bans") == null) {
            api.data.put("feed_bans", new JSONArray());
        }
        JSONArray bans = api.data.getJSONArray("feed_bans");
        Set<Integer> banned = banned(api, me);
        for (int i = bans.length() - 1; i >= 0 && !ban; i--) {
            if (bans.getJSONObject(i).getInt("user_id") == me.getInt("id") && owners.contains(bans.getJSONObject(i).getInt("owner_id"))) {
                bans.remove(i);
            }
        }
        for (int owner : owners) {
            if (ban && !banned.contains(owner)) {
                bans.put(new JSONObject().put("user_id", me.getInt("id")).put("owner_id", owner));
            }
        }
        return 1;
    }

    /** The row of table with this owner_id and id, or error 100. */
    static JSONObject item(ApiStandIn api, String table, int owner, int id) throws JSONException, ApiStandIn.ApiError {
        for (JSONObject row : api.owned(table, owner)) {
            if (row.getInt("id") == id) {
                return row;
            }
        }
        throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: owner_id, item_id");
    }

    // likes.add / likes.delete: type (post, comment, photo, video, topic_comment), owner_id, item_id; the user's like is kept in
    // the item's "likes" (ids of the users who like it) -> {likes: the new count}
    static Object like(ApiStandIn api, JSONObject me, Map<String, String> params, boolean add) throws JSONException, ApiStandIn.ApiError {
        String type = params.getOrDefault("type", "post");
        String table = "topic_comment".equals(type) ? "board_comments" : type + "s";
        JSONObject row = item(api, table, Integer.parseInt(params.getOrDefault("owner_id", "0")), Integer.parseInt(params.getOrDefault("item_id", "0")));
        JSONArray likes = row.optJSONArray("likes");
        JSONArray now = new JSONArray();
        for (int i = 0; likes != null && i < likes.length(); i++) {
            if (likes.getInt(i) != me.getInt("id")) {
                now.put(likes.getInt(i));
            }
        }
        if (add) {
            now.put(me.getInt("id"));
        }
        row.put("likes", now);
        return new JSONObject().put("likes", now.length());
    }

    // wall.getComments (owner_id, post_id) / board.getComments (group_id, topic_id): offset, count (20), start_comment_id (the page
    // starts at it), extended; the item's comments, oldest first, with their authors -> {count, real_offset, items, profiles, groups}
    static Object comments(ApiStandIn api, JSONObject me, Map<String, String> params, String table, String parent, int owner)
            throws JSONException, ApiStandIn.ApiError {
        int parentId = Integer.parseInt(params.getOrDefault(parent, "0"));
        if ("comments".equals(table)) {
            item(api, "posts", owner, parentId);
        } else {
            topic(api, -owner, parentId);
        }
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject c : api.owned(table, owner)) {
            if (c.getInt(parent) == parentId) {
                all.add(c);
            }
        }
        all.sort((a, b) -> a.optInt("id") - b.optInt("id"));
        int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
        for (int i = 0; params.containsKey("start_comment_id") && i < all.size(); i++) {
            if (all.get(i).getInt("id") == Integer.parseInt(params.get("start_comment_id"))) {
                offset = i;
            }
        }
        int end = Math.min(all.size(), offset + Integer.parseInt(params.getOrDefault("count", "20")));
        JSONArray items = new JSONArray(), profiles = new JSONArray(), groups = new JSONArray();
        Set<Integer> seen = new HashSet<>();
        for (int i = offset; i < end; i++) {
            JSONObject c = all.get(i);
            JSONArray likes = c.optJSONArray("likes");
            JSONObject shown = new JSONObject(c.toString()).put("likes", new JSONObject().put("count", likes == null ? 0 : likes.length())
                    .put("user_likes", ApiStandIn.has(likes, me.getInt("id")) ? 1 : 0).put("can_like", 1))
                    .put("can_edit", c.getInt("from_id") == me.getInt("id") ? 1 : 0);
            items.put(shown);
            for (int author : new int[]{c.getInt("from_id"), c.optInt("reply_to_user")}) {
                if (author != 0 && seen.add(author)) {
                    if (author > 0 && api.user(author) != null) {
                        profiles.put(ApiStandIn.profile(api.user(author)));
                    } else if (author < 0 && api.find("groups", -author) != null) {
                        groups.put(api.group(me, api.find("groups", -author)));
                    }
                }
            }
        }
        return new JSONObject().put("count", all.size()).put("real_offset", offset).put("items", items).put("profiles", profiles)
                .put("groups", groups);
    }

    // wall.createComment (owner_id, post_id) / board.createComment (group_id, topic_id): message, reply_to_comment, attachments
    // (photo1_20 ...), from_group; a comment with neither text nor attachments is refused (error 100). The new comment goes last;
    // a post counts it -> {comment_id}
    static JSONObject createComment(ApiStandIn api, JSONObject me, Map<String, String> params, String table, String parent, int owner)
            throws JSONException, ApiStandIn.ApiError {
        int parentId = Integer.parseInt(params.getOrDefault(parent, "0"));
        JSONObject post = "comments".equals(table) ? item(api, "posts", owner, parentId) : null;
        if (post == null) {
            topic(api, -owner, parentId);
        }
        String text = params.getOrDefault("message", "").trim();
        JSONArray attachments = refs(params.getOrDefault("attachments", ""));
        if (text.isEmpty() && attachments.length() == 0) {
            throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: message is empty");
        }
        JSONObject c = new JSONObject().put("owner_id", owner).put(parent, parentId).put("date", System.currentTimeMillis() / 1000)
                .put("from_id", "1".equals(params.get("from_group")) ? owner : me.getInt("id")).put("text", text);
        int replyTo = Integer.parseInt(params.getOrDefault("reply_to_comment", "0"));
        if (replyTo != 0) {
            c.put("reply_to_comment", replyTo).put("reply_to_user", item(api, table, owner, replyTo).getInt("from_id"));
        }
        if (attachments.length() > 0) {
            c.put("attachments", attachments);
        }
        api.insert(table, c);
        if (post != null) {
            post.put("comments", post.optInt("comments") + 1);
        }
        return new JSONObject().put("comment_id", c.getInt("id"));
    }

    /** A topic of the group's "topics", or error 100. */
    static JSONObject topic(ApiStandIn api, int group, int id) throws JSONException, ApiStandIn.ApiError {
        JSONObject g = api.find("groups", group);
        JSONArray topics = g == null ? null : g.optJSONArray("topics");
        for (int i = 0; topics != null && i < topics.length(); i++) {
            if (topics.getJSONObject(i).getInt("id") == id) {
                return topics.getJSONObject(i);
            }
        }
        throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: topic_id");
    }

    // board.getTopics: group_id, topic_ids (one topic) or offset, count; the group's "topics", each with its comment count and
    // last comment -> {count, items, profiles, can_add_topics, default_order}
    static Object topics(ApiStandIn api, Map<String, String> params) throws JSONException, ApiStandIn.ApiError {
        int group = Integer.parseInt(params.getOrDefault("group_id", "0"));
        JSONObject g = api.find("groups", group);
        if (g == null) {
            throw new ApiStandIn.ApiError(100, "Invalid group id");
        }
        JSONArray topics = g.optJSONArray("topics");
        JSONArray items = new JSONArray(), profiles = new JSONArray();
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; topics != null && i < topics.length(); i++) {
            JSONObject t = new JSONObject(topics.getJSONObject(i).toString());
            if (params.containsKey("topic_ids") && t.getInt("id") != Integer.parseInt(params.get("topic_ids"))) {
                continue;
            }
            List<JSONObject> comments = new ArrayList<>();
            for (JSONObject c : api.owned("board_comments", -group)) {
                if (c.getInt("topic_id") == t.getInt("id")) {
                    comments.add(c);
                }
            }
            t.put("comments", comments.size());
            if (!comments.isEmpty()) {
                JSONObject last = comments.get(comments.size() - 1);
                t.put("last_comment", last.optString("text")).put("updated", last.getLong("date")).put("updated_by", last.getInt("from_id"));
                if (last.getInt("from_id") > 0 && seen.add(last.getInt("from_id")) && api.user(last.getInt("from_id")) != null) {
                    profiles.put(ApiStandIn.profile(api.user(last.getInt("from_id"))));
                }
            }
            items.put(t);
        }
        // can_add_topics is fixed at 0 and default_order at 1 for every group and user, unlike the
        // public board.getTopics, which reports whether the signed-in user may add topics and the
        // group's own sort order.
        return new JSONObject().put("count", items.length()).put("items", items).put("profiles", profiles)
                .put("can_add_topics", 0).put("default_order", 1);
    }

    // execute.reportContent: owner_id, item_id, type (wall, comment ...), reason; kept in "reports"
    static Object report(ApiStandIn api, JSONObject me, Map<String, String> params) throws JSONException, ApiStandIn.ApiError {
        if (!params.containsKey("type") || !params.containsKey("item_id")) {
            throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: type, item_id");
        }
        api.insert("reports", new JSONObject().put("user_id", me.getInt("id")).put("type", params.get("type"))
                .put("owner_id", Integer.parseInt(params.getOrDefault("owner_id", "0"))).put("item_id", Integer.parseInt(params.get("item_id")))
                .put("reason", Integer.parseInt(params.getOrDefault("reason", "0"))));
        return 1;
    }

    /** The attachments a request names ("photo1_20,video-1_3", a blank for none) as refs of a row. */
    static JSONArray refs(String names) throws JSONException {
        JSONArray out = new JSONArray();
        for (String name : names.split(",")) {
            Matcher m = ATTACHMENT.matcher(name.trim());
            if (m.matches()) {
                out.put(new JSONObject().put("type", m.group(1)).put("owner_id", Integer.parseInt(m.group(2))).put("id", Integer.parseInt(m.group(3))));
            }
        }
        return out;
    }

    // wall.delete: owner_id, post_id; a post on the user's wall or written by the user leaves the data (the wall, the news),
    // another's is refused
    static Object deletePost(ApiStandIn api, JSONObject me, Map<String, String> params) throws JSONException, ApiStandIn.ApiError {
        JSONArray posts = api.data.getJSONArray("posts");
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.getJSONObject(i);
            if (String.valueOf(post.getInt("owner_id")).equals(params.get("owner_id")) && String.valueOf(post.getInt("id")).equals(params.get("post_id"))) {
                if (post.getInt("owner_id") != me.getInt("id") && post.optInt("from_id") != me.getInt("id")) {
                    throw new ApiStandIn.ApiError(15, "Access denied");
                }
                posts.remove(i);
                return 1;
            }
        }
        throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: post_id");
    }

    // execute.wallPost: owner_id (the user's wall when absent), message, attachments ("photo1_20,poll1_3", a blank for none),
    // from_group, friends_only, situational_suggest_id (the suggestion it answers is not offered again); the user may post on the own wall, a friend's and a community's whose wall is open (its "wall" is
    // 1) or that the user runs. A post with neither text nor attachments is refused. -> [the new post]
    static Object wallPost(ApiStandIn api, JSONObject me, Map<String, String> params) throws JSONException, ApiStandIn.ApiError {
        int owner = Integer.parseInt(params.getOrDefault("owner_id", String.valueOf(me.getInt("id"))));
        if (owner == 0) {
            owner = me.getInt("id");
        }
        boolean canPost;
        if (owner > 0) {
            canPost = owner == me.getInt("id") || ApiStandIn.has(me.optJSONArray("friends"), owner);
        } else {
            JSONObject g = api.find("groups", -owner);
            canPost = g != null && (g.optInt("wall") == 1 || ApiStandIn.has(g.optJSONArray("admin_ids"), me.getInt("id")));
        }
        if (!canPost) {
            throw new ApiStandIn.ApiError(214, "Access to adding post denied");
        }
        String text = params.getOrDefault("message", "").trim();
        JSONArray attachments = refs(params.getOrDefault("attachments", ""));
        if (text.isEmpty() && attachments.length() == 0) {
            throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: message is empty");
        }
        boolean fromGroup = owner < 0 && "1".equals(params.get("from_group"));
        if (params.containsKey("situational_suggest_id")) {
            closeSuggest(api, me, Integer.parseInt(params.get("situational_suggest_id")));
        }
        JSONObject post = api.insert("posts", new JSONObject().put("owner_id", owner).put("from_id", fromGroup ? owner : me.getInt("id"))
                .put("date", System.currentTimeMillis() / 1000).put("text", text).put("attachments", attachments)
                .put("friends_only", Integer.parseInt(params.getOrDefault("friends_only", "0"))));
        JSONObject shown = api.feedPost(me, post, new JSONArray(), new JSONArray(), new HashSet<>());
        return new JSONArray().put(shown.put("owner_id", owner).put("id", post.getInt("id")));
    }
}
