/*
 * Part of the web API stand-in (ApiStandIn): the methods of games, mini apps, payments, gifts, community administration, calls.
 */
package standin.api;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AppsMethods {
    private AppsMethods() {
    }

    static void register(ApiStandIn api) {
        api.methods.put("groups.getMembers", (me, p) -> groupMembers(api, me, p));
        // groups.getInvitedUsers: group_id, offset, count -> the users the community's "invited_ids" hold
        api.methods.put("groups.getInvitedUsers", (me, p) -> ApiStandIn.list(api.profiles(community(api, p).optJSONArray("invited_ids")), p));
        api.methods.put("stats.get", (me, p) -> stats(api, me, p));
        api.methods.put("groups.create", (me, p) -> groupCreate(api, me, p));
        api.methods.put("articles.getByLink", (me, p) -> articles(api, p));
        api.methods.put("apps.getEmbeddedUrl", (me, p) -> embeddedUrl(api, p));
        api.methods.put("apps.getVkApps", (me, p) -> vkApps(api, p));
        api.methods.put("apps.getCatalog", (me, p) -> ApiStandIn.list(games(api, p.get("genre_id"), "installed".equals(p.get("filter"))), p));
        api.methods.put("execute.getGamesCatalog", (me, p) -> gamesCatalog(api, me, p));
        api.methods.put("apps.getRequests", (me, p) -> gameRequests(api, me));
        api.methods.put("apps.sendRequest", (me, p) -> sendGameRequest(api, me, p));
        api.methods.put("apps.deleteRequest", (me, p) -> deleteGameRequest(api, me, p));
        api.methods.put("apps.getLeaderboard", (me, p) -> leaderboard(api, me, p));
        api.methods.put("apps.isNotificationsAllowed", (me, p) -> new JSONObject().put("is_allowed",
                ApiStandIn.has(me.optJSONArray("game_notifications"), app(api, p).getInt("id"))));
        api.methods.put("apps.allowNotifications", (me, p) -> gameNotifications(api, me, p, true));
        api.methods.put("apps.denyNotifications", (me, p) -> gameNotifications(api, me, p, false));
        api.methods.put("apps.getFriendsList", (me, p) -> ApiStandIn.list(api.profiles(me.optJSONArray("friends")), p));
        api.methods.put("apps.addToMenu", (me, p) -> menu(api, p, true));
        api.methods.put("apps.removeFromMenu", (me, p) -> menu(api, p, false));
        api.methods.put("orders.buyItem", (me, p) -> buyItem(api, me, p));
        // a game's share: the photos ("OWNER_ID,..." of the data's photos), then the post on a wall (as execute.wallPost) -> {post_id}
        api.methods.put("photos.getById", (me, p) -> {
            JSONArray out = new JSONArray();
            for (String ref : p.getOrDefault("photos", "").split(",")) {
                String[] ids = ref.trim().split("_");
                JSONObject photo = ids.length == 2 && ids[1].matches("\\d+") ? api.find("photos", Integer.parseInt(ids[1])) : null;
                if (photo != null && String.valueOf(photo.getInt("owner_id")).equals(ids[0])) {
                    out.put(photo);
                }
            }
            return out;
        });
        api.methods.put("wall.post", (me, p) -> new JSONObject().put("post_id",
                ((JSONArray) FeedMethods.wallPost(api, me, p)).getJSONObject(0).getInt("id")));
        // a call's signalling message (the JSON text in "message") goes to the peer's long poll as update 115, with the
        // sender's id, name and photo (the receiving app shows them on its incoming call screen)
        api.methods.put("messages.sendVoipEvent", (me, p) -> {
            JSONObject user = api.user(Integer.parseInt(p.getOrDefault("peer_id", "0")));
            if (user == null) {
                throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: peer_id");
            }
            api.queueUpdate(user.getInt("id"), new JSONArray().put(115).put(new JSONObject(p.get("message")).put("user_id", me.getInt("id"))
                    .put("first_name", me.getString("first_name")).put("last_name", me.getString("last_name")).put("photo_max", me.optString("photo_100"))));
            return 1;
        });
        api.methods.put("execute.getAppAndUser", (me, p) -> {
            JSONObject user = api.user(Integer.parseInt(p.getOrDefault("user_id", "0")));
            if (user == null) {
                throw new ApiStandIn.ApiError(113, "Invalid user id");
            }
            return new JSONObject().put("app", app(api, p)).put("user", ApiStandIn.profile(user));
        });
        // gifts: a user shown by users.get or as a gift's sender (gifts.get) has a name in the genitive (first_name_gen: the
        // data's, else the first name, as English names do not decline) and can_see_gifts (the signed-in user's own
        // gifts always); a user's profile (execute.getWallWithProfile) carries the newest five gifts (gifts.get's answer)
        // when the signed-in user can see them
        ApiStandIn.Method usersGet = api.methods.get("users.get");
        api.methods.put("users.get", (me, p) -> giftFields(me, (JSONArray) usersGet.call(me, p)));
        ApiStandIn.Method giftsGet = api.methods.get("gifts.get");
        api.methods.put("gifts.get", (me, p) -> {
            JSONObject out = (JSONObject) giftsGet.call(me, p);
            giftFields(me, out.getJSONArray("profiles"));
            return out;
        });
        ApiStandIn.Method wallWithProfile = api.methods.get("execute.getWallWithProfile");
        api.methods.put("execute.getWallWithProfile", (me, p) -> {
            JSONObject out = (JSONObject) wallWithProfile.call(me, p);
            int owner = Integer.parseInt(p.getOrDefault("owner_id", "0"));
            if (owner > 0 && (owner == me.getInt("id") || out.optInt("can_see_gifts") == 1)) {
                Map<String, String> page = new HashMap<>();
                page.put("user_id", String.valueOf(owner));
                page.put("count", "5");
                out.put("gifts", api.methods.get("gifts.get").call(me, page));
            }
            return out;
        });
        // gifts.delete: id; the signed-in user's received gift leaves the list (1), another's gift or none: 0
        api.methods.put("gifts.delete", (me, p) -> {
            JSONArray gifts = api.data.optJSONArray("gifts");
            for (int i = 0; gifts != null && i < gifts.length(); i++) {
                JSONObject g = gifts.getJSONObject(i);
                if (String.valueOf(g.getInt("id")).equals(p.get("id")) && g.getInt("user_id") == me.getInt("id")) {
                    gifts.remove(i);
                    return 1;
                }
            }
            return 0;
        });
    }

    /** The users with first_name_gen and can_see_gifts (see register). */
    static JSONArray giftFields(JSONObject me, JSONArray users) throws JSONException {
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (!u.has("first_name_gen")) {
                u.put("first_name_gen", u.optString("first_name"));
            }
            if (u.getInt("id") == me.getInt("id")) {
                u.put("can_see_gifts", 1);
            }
        }
        return users;
    }

    /** The HTML games ("type" html) of a genre (null: all), or the ones in the menu ("installed"). */
    static List<JSONObject> games(ApiStandIn api, String genre, boolean installed) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray apps = api.data.optJSONArray("apps");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            JSONObject a = apps.getJSONObject(i);
            if ("html".equals(a.optString("type")) && (genre == null || genre.equals(String.valueOf(a.optInt("genre_id"))))
                    && (!installed || a.optBoolean("installed"))) {
                out.add(a);
            }
        }
        return out;
    }

    // execute.getGamesCatalog: count -> banners (the "featured" games), activity {items, profiles, apps} (the friends'
    // "game_activity", newest first) and genres [{id, name, apps: {count, items}}] ("game_genres", the first count games)
    static Object gamesCatalog(ApiStandIn api, JSONObject me, Map<String, String> p) throws JSONException {
        JSONArray banners = new JSONArray();
        for (JSONObject g : games(api, null, false)) {
            if (g.optBoolean("featured")) {
                banners.put(g);
            }
        }
        List<JSONObject> events = new ArrayList<>();
        JSONArray all = api.data.optJSONArray("game_activity");
        JSONArray profiles = new JSONArray(), apps = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject e = all.getJSONObject(i);
            if (ApiStandIn.has(me.optJSONArray("friends"), e.getInt("user_id"))) {
                events.add(e);
                profiles.put(ApiStandIn.profile(api.user(e.getInt("user_id"))));
                apps.put(api.find("apps", e.getInt("app_id")));
            }
        }
        events.sort((a, b) -> b.optInt("date") - a.optInt("date"));
        JSONArray genres = new JSONArray();
        JSONArray list = api.data.optJSONArray("game_genres");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject genre = list.getJSONObject(i);
            genres.put(new JSONObject(genre.toString()).put("apps", ApiStandIn.list(games(api, String.valueOf(genre.getInt("id")), false),
                    Map.of("count", p.getOrDefault("count", "20")))));
        }
        return new JSONObject().put("banners", banners).put("genres", genres)
                .put("activity", new JSONObject().put("items", new JSONArray(events)).put("profiles", profiles).put("apps", apps));
    }

    // apps.getRequests -> {count, items, profiles, apps}: the "game_requests" to the user, newest first
    static Object gameRequests(ApiStandIn api, JSONObject me) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        JSONArray profiles = new JSONArray(), apps = new JSONArray();
        JSONArray all = api.data.optJSONArray("game_requests");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            if (r.getInt("to_id") == me.getInt("id")) {
                mine.add(r);
                profiles.put(ApiStandIn.profile(api.user(r.getInt("from_id"))));
                apps.put(api.find("apps", r.getInt("app_id")));
            }
        }
        mine.sort((a, b) -> b.optInt("date") - a.optInt("date"));
        return ApiStandIn.list(mine, Map.of()).put("profiles", profiles).put("apps", apps);
    }

    // apps.sendRequest: app_id, user_id (a friend), type ("request" or "invite"), text, key -> the new request's id
    static Object sendGameRequest(ApiStandIn api, JSONObject me, Map<String, String> p) throws JSONException, ApiStandIn.ApiError {
        JSONObject app = app(api, p);
        int to = Integer.parseInt(p.getOrDefault("user_id", "0"));
        if (!ApiStandIn.has(me.optJSONArray("friends"), to)) {
            throw new ApiStandIn.ApiError(15, "Access denied: the user is not a friend");
        }
        int id = 1;
        JSONArray all = api.data.optJSONArray("game_requests");
        for (int i = 0; all != null && i < all.length(); i++) {
            id = Math.max(id, all.getJSONObject(i).getInt("id") + 1);
        }
        api.insert("game_requests", new JSONObject().put("id", id).put("app_id", app.getInt("id")).put("from_id", me.getInt("id")).put("to_id", to)
                .put("type", p.getOrDefault("type", "request")).put("text", p.getOrDefault("text", "")).put("key", p.getOrDefault("key", ""))
                .put("date", System.currentTimeMillis() / 1000).put("unread", 1));
        return id;
    }

    // apps.deleteRequest: request_id (one to the user) -> 1
    static Object deleteGameRequest(ApiStandIn api, JSONObject me, Map<String, String> p) throws JSONException, ApiStandIn.ApiError {
        JSONArray all = api.data.optJSONArray("game_requests");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            if (String.valueOf(r.getInt("id")).equals(p.get("request_id")) && r.getInt("to_id") == me.getInt("id")) {
                all.remove(i);
                return 1;
            }
        }
        throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: request_id");
    }

    // apps.getLeaderboard: app_id, type ("level" or "points") -> {count, items [{user_id, level|points}], profiles}: the
    // "game_scores" of the game by the user and the friends, best first
    static Object leaderboard(ApiStandIn api, JSONObject me, Map<String, String> p) throws JSONException, ApiStandIn.ApiError {
        JSONObject app = app(api, p);
        String type = "level".equals(p.get("type")) ? "level" : "points";
        List<JSONObject> rows = new ArrayList<>();
        JSONArray profiles = new JSONArray();
        JSONArray all = api.data.optJSONArray("game_scores");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject s = all.getJSONObject(i);
            int user = s.getInt("user_id");
            if (s.getInt("app_id") == app.getInt("id") && (user == me.getInt("id") || ApiStandIn.has(me.optJSONArray("friends"), user))) {
                rows.add(new JSONObject().put("user_id", user).put(type, s.optInt(type)));
                profiles.put(ApiStandIn.profile(api.user(user)));
            }
        }
        rows.sort((a, b) -> b.optInt(type) - a.optInt(type));
        return ApiStandIn.list(rows, Map.of()).put("profiles", profiles);
    }

    // apps.allowNotifications / apps.denyNotifications: app_id -> 1; the user's "game_notifications" holds the games allowed
    static Object gameNotifications(ApiStandIn api, JSONObject me, Map<String, String> p, boolean allow) throws JSONException, ApiStandIn.ApiError {
        int id = app(api, p).getInt("id");
        JSONArray allowed = new JSONArray();
        JSONArray old = me.optJSONArray("game_notifications");
        for (int i = 0; old != null && i < old.length(); i++) {
            if (old.getInt(i) != id) {
                allowed.put(old.getInt(i));
            }
        }
        if (allow) {
            allowed.put(id);
        }
        me.put("game_notifications", allowed);
        return 1;
    }

    // apps.addToMenu / apps.removeFromMenu: app_id -> 1; the menu (the "installed" games) holds five at most (error 1259)
    static Object menu(ApiStandIn api, Map<String, String> p, boolean add) throws JSONException, ApiStandIn.ApiError {
        JSONObject app = app(api, p);
        if (add && !app.optBoolean("installed") && games(api, null, true).size() >= 5) {
            throw new ApiStandIn.ApiError(1259, "Too many games in the menu");
        }
        app.put("installed", add);
        return 1;
    }

    // orders.buyItem: app_id, type, item, order_id (none: a new order) -> {order_id, status}. Purchases are a billing
    // service: a new order waits, and an order asked for again is "cancelled" (nothing is ever charged here).
    static Object buyItem(ApiStandIn api, JSONObject me, Map<String, String> p) throws JSONException, ApiStandIn.ApiError {
        app(api, p);
        if (p.containsKey("order_id")) {
            return new JSONObject().put("order_id", Integer.parseInt(p.get("order_id"))).put("status", "cancelled");
        }
        return new JSONObject().put("order_id", (int) (System.nanoTime() % 100000) + 1).put("status", "wait");
    }

    /** The app of the "app_id" parameter, or error 100. */
    static JSONObject app(ApiStandIn api, Map<String, String> p) throws JSONException, ApiStandIn.ApiError {
        JSONObject app = api.find("apps", Integer.parseInt(p.getOrDefault("app_id", "0")));
        if (app == null) {
            throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: app_id");
        }
        return app;
    }

    // apps.getEmbeddedUrl: app_id -> {view_url}: the app's "page" on this server (GET /web/PAGE)
    static Object embeddedUrl(ApiStandIn api, Map<String, String> p) throws JSONException, ApiStandIn.ApiError {
        JSONObject app = app(api, p);
        if (!app.has("page")) {
            throw new ApiStandIn.ApiError(100, "The app has no page to show");
        }
        return new JSONObject().put("view_url", api.base + "/web/" + app.getString("page"));
    }

    // apps.getVkApps: section_id (none: all) -> the "app_sections" [{id, title, count, items}], items the apps whose
    // "section" is the section's id
    static Object vkApps(ApiStandIn api, Map<String, String> p) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray sections = api.data.optJSONArray("app_sections");
        JSONArray apps = api.data.optJSONArray("apps");
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            String id = section.getString("id");
            if (p.get("section_id") != null && !p.get("section_id").isEmpty() && !p.get("section_id").equals(id)) {
                continue;
            }
            JSONArray items = new JSONArray();
            for (int j = 0; apps != null && j < apps.length(); j++) {
                if (id.equals(apps.getJSONObject(j).optString("section"))) {
                    items.put(apps.getJSONObject(j));
                }
            }
            out.put(new JSONObject().put("id", id).put("title", section.getString("title")).put("count", items.length()).put("items", items));
        }
        return out;
    }

    // GET /web/KEY: the page of "web_pages" whose "path" is KEY (a mini app's or game's view_url is this server's /web/ + the
    // app's "page"; other sites' pages are kept under their host and path, e.g. "web-view.vkpay.io/"), else the article
    // whose "link" is KEY: an HTML page with its title, text and script (the page's calls of the app's bridge)
    static void page(ApiStandIn api, HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring("/web/".length());
        String html = null;
        try {
            JSONArray pages = api.data.optJSONArray("web_pages");
            for (int i = 0; pages != null && i < pages.length() && html == null; i++) {
                JSONObject page = pages.getJSONObject(i);
                if (page.getString("path").equals(key)) {
                    html = html(page.getString("title"), page.optString("text"), page.optString("script"));
                }
            }
            JSONArray articles = api.data.optJSONArray("articles");
            for (int i = 0; articles != null && i < articles.length() && html == null; i++) {
                JSONObject a = articles.getJSONObject(i);
                if (a.getString("link").equals(key)) {
                    html = html(a.getString("title"), a.optString("text"), "");
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] out = (html != null ? html : "Not found").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(html != null ? 200 : 404, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static String html(String title, String text, String script) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1><p>"
                + text + "</p><script>" + script + "</script></body></html>";
    }

    /** The community of the "group_id" parameter, or error 100. */
    static JSONObject community(ApiStandIn api, Map<String, String> p) throws JSONException, ApiStandIn.ApiError {
        JSONObject g = api.find("groups", Math.abs(Integer.parseInt(p.getOrDefault("group_id", "0"))));
        if (g == null) {
            throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: group_id");
        }
        return g;
    }

    // groups.getMembers: group_id, offset, count, filter ("managers": the "admin_ids", each with its role) -> the users
    // who have the community in their "groups" (and its administrators)
    static Object groupMembers(ApiStandIn api, JSONObject me, Map<String, String> p) throws JSONException, ApiStandIn.ApiError {
        JSONObject g = community(api, p);
        JSONArray admins = g.optJSONArray("admin_ids");
        List<JSONObject> out = new ArrayList<>();
        JSONArray users = api.data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            boolean admin = ApiStandIn.has(admins, u.getInt("id"));
            if ("managers".equals(p.get("filter")) ? admin : admin || ApiStandIn.has(u.optJSONArray("groups"), g.getInt("id"))) {
                out.add(ApiStandIn.profile(u).put("role", admin ? "administrator" : ""));
            }
        }
        return ApiStandIn.list(out, p);
    }

    // stats.get: group_id, date_from/date_to (yyyy-MM-dd) or intervals_count (the newest days) -> the community's days of
    // "group_stats" ("days_ago": 0 is today), newest first: {period_from, period_to, visitors, reach, activity}; its
    // administrators only
    static Object stats(ApiStandIn api, JSONObject me, Map<String, String> p) throws JSONException, ApiStandIn.ApiError {
        JSONObject g = community(api, p);
        if (!ApiStandIn.has(g.optJSONArray("admin_ids"), me.getInt("id"))) {
            throw new ApiStandIn.ApiError(7, "Permission to perform this action is denied");
        }
        List<JSONObject> days = new ArrayList<>();
        JSONArray all = api.data.optJSONArray("group_stats");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject day = all.getJSONObject(i);
            String from = LocalDate.now().minusDays(day.getInt("days_ago")).toString();
            if (day.getInt("group_id") == g.getInt("id") && from.compareTo(p.getOrDefault("date_from", "")) >= 0
                    && (!p.containsKey("date_to") || from.compareTo(p.get("date_to")) <= 0)) {
                JSONObject shown = new JSONObject(day.toString()).put("period_from", from).put("period_to", from);
                shown.remove("group_id");
                shown.remove("days_ago");
                days.add(shown);
            }
        }
        days.sort((a, b) -> b.optString("period_from").compareTo(a.optString("period_from")));
        int count = Integer.parseInt(p.getOrDefault("intervals_count", "0"));
        return new JSONArray(count > 0 && count < days.size() ? days.subList(0, count) : days);
    }

    // groups.create: title, type ("group", "event", "public"), subtype -> the new community, administered by the user
    static Object groupCreate(ApiStandIn api, JSONObject me, Map<String, String> p) throws JSONException, ApiStandIn.ApiError {
        String title = p.getOrDefault("title", "").trim();
        if (title.isEmpty()) {
            throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: title");
        }
        int id = 0;
        JSONArray groups = api.data.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            id = Math.max(id, groups.getJSONObject(i).getInt("id"));
        }
        id++;
        JSONObject g = api.insert("groups", new JSONObject().put("id", id).put("name", title).put("screen_name", "club" + id)
                .put("type", "event".equals(p.get("type")) ? "event" : "public".equals(p.get("type")) ? "page" : "group").put("photo_100", "")
                .put("admin_ids", new JSONArray().put(me.getInt("id"))).put("admin_level", 3));
        if (!me.has("groups")) {
            me.put("groups", new JSONArray());
        }
        me.getJSONArray("groups").put(id);
        return api.group(me, g);
    }

    // articles.getByLink: links (an article's address: .../@name) -> {count, items, profiles, groups} of "articles" whose
    // "link" it ends with
    static Object articles(ApiStandIn api, Map<String, String> p) throws JSONException {
        String link = p.getOrDefault("links", "");
        List<JSONObject> found = new ArrayList<>();
        JSONArray profiles = new JSONArray(), groups = new JSONArray();
        JSONArray all = api.data.optJSONArray("articles");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            if (!link.isEmpty() && link.endsWith(a.getString("link"))) {
                found.add(new JSONObject(a.toString()).put("url", "https://vk.com/" + a.getString("link"))
                        .put("view_url", api.base + "/web/" + a.getString("link")));
                int owner = a.getInt("owner_id");
                JSONObject o = owner > 0 ? api.user(owner) : api.find("groups", -owner);
                if (o != null) {
                    (owner > 0 ? profiles : groups).put(owner > 0 ? ApiStandIn.profile(o) : new JSONObject(o.toString()));
                }
            }
        }
        return ApiStandIn.list(found, p).put("profiles", profiles).put("groups", groups);
    }
}
