/*
 * Part of the web API stand-in (ApiStandIn): the methods of the shell: accounts, links, settings.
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

final class ShellMethods {
    private static final Pattern USER = Pattern.compile("id(\\d+)");
    private static final Pattern GROUP = Pattern.compile("(?:club|public|event)(\\d+)");

    private ShellMethods() {
    }

    static void register(ApiStandIn api) {
        api.methods.put("execute.resolveScreenName", (me, p) -> resolveScreenName(api, p.getOrDefault("screen_name", "")));
        api.methods.put("wall.getById", (me, p) -> wallGetById(api, me, p.getOrDefault("posts", "")));
        // account.changePassword: old_password (the user's password, else error 15), new_password; the user signs in with
        // the new one from now on -> {login, password}
        api.methods.put("account.changePassword", (me, p) -> {
            if (!me.getString("password").equals(p.get("old_password"))) {
                throw new ApiStandIn.ApiError(15, "Access denied: wrong password");
            }
            if (p.getOrDefault("new_password", "").length() < 6) {
                throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: new_password");
            }
            me.put("password", p.get("new_password"));
            return new JSONObject().put("login", me.getString("login")).put("password", me.getString("password"));
        });
        // account.validateAction: hash (of one of the user's "pending_actions"), confirm (1 or 0); the action is answered
        // ("confirmed" true or false) and waits no more -> 1; another hash: error 100
        api.methods.put("account.validateAction", (me, p) -> {
            for (JSONObject action : api.owned("pending_actions", me.getInt("id"))) {
                if (action.getString("hash").equals(p.get("hash")) && !action.has("confirmed")) {
                    action.put("confirmed", "1".equals(p.get("confirm")));
                    return 1;
                }
            }
            throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: hash");
        });
        api.methods.put("newsfeed.getSuggestedSources", (me, p) -> suggestedSources(api, me, p));
    }

    /**
     * newsfeed.getSuggestedSources: offset, count; the communities the user is not in (each with its "type"), then the
     * people who are neither the user nor a friend ("type" "profile") -> {count, items}
     */
    static JSONObject suggestedSources(ApiStandIn api, JSONObject me, Map<String, String> p) throws JSONException {
        List<JSONObject> sources = new ArrayList<>();
        JSONArray groups = api.data.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            if (!ApiStandIn.has(me.optJSONArray("groups"), groups.getJSONObject(i).getInt("id"))) {
                sources.add(new JSONObject(groups.getJSONObject(i).toString()));
            }
        }
        JSONArray users = api.data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            int id = users.getJSONObject(i).getInt("id");
            if (id != me.getInt("id") && !ApiStandIn.has(me.optJSONArray("friends"), id)) {
                sources.add(ApiStandIn.profile(users.getJSONObject(i)).put("type", "profile"));
            }
        }
        return ApiStandIn.list(sources, p);
    }

    /**
     * execute.resolveScreenName: screen_name -> {type, object_id}: "idN" or a user's "screen_name" a user, "clubN",
     * "publicN", "eventN" or a community's "screen_name" a group; a name that names nothing: {} (the app opens the link
     * as a page).
     */
    static JSONObject resolveScreenName(ApiStandIn api, String name) throws JSONException {
        Matcher user = USER.matcher(name);
        if (user.matches() && api.user(Integer.parseInt(user.group(1))) != null) {
            return new JSONObject().put("type", "user").put("object_id", Integer.parseInt(user.group(1)));
        }
        Matcher group = GROUP.matcher(name);
        if (group.matches() && api.find("groups", Integer.parseInt(group.group(1))) != null) {
            return new JSONObject().put("type", "group").put("object_id", Integer.parseInt(group.group(1)));
        }
        for (String table : new String[]{"users", "groups"}) {
            JSONArray rows = api.data.optJSONArray(table);
            for (int i = 0; rows != null && i < rows.length(); i++) {
                if (name.equalsIgnoreCase(rows.getJSONObject(i).optString("screen_name"))) {
                    return new JSONObject().put("type", table.equals("users") ? "user" : "group").put("object_id", rows.getJSONObject(i).getInt("id"));
                }
            }
        }
        return new JSONObject();
    }

    /** wall.getById: posts ("ownerId_postId" ids, comma separated) -> {items, profiles, groups}: the posts that exist, as a wall shows them. */
    static JSONObject wallGetById(ApiStandIn api, JSONObject me, String ids) throws JSONException {
        JSONArray items = new JSONArray(), profiles = new JSONArray(), owners = new JSONArray();
        Set<Integer> seen = new HashSet<>();
        for (String id : ids.split(",")) {
            String[] parts = id.trim().split("_");
            if (parts.length < 2 || !parts[0].matches("-?\\d+") || !parts[1].matches("\\d+")) {
                continue;
            }
            for (JSONObject post : api.owned("posts", Integer.parseInt(parts[0]))) {
                if (post.getInt("id") == Integer.parseInt(parts[1])) {
                    items.put(api.feedPost(me, post, profiles, owners, seen));
                }
            }
        }
        return new JSONObject().put("items", items).put("profiles", profiles).put("groups", owners);
    }
}
