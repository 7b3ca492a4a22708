/*
 * Stand-in for the app's web API, which can't be had here: a small HTTP server on this machine that the start
 * command and the tests run, answering the sign-in and the API methods that the app sends from the data in
 * stubs/api-data.json. The app is pointed at it through its own host setting (the "apiHost" preference).
 */
package standin.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class ApiStandIn {
    /** The data file of the stand-in, relative to the project folder. */
    public static final String DATA = "stubs/api-data.json";

    interface Method {
        Object call(JSONObject me, Map<String, String> params) throws JSONException, ApiError;
    }

    static final class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    final JSONObject data;
    final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    final Map<String, Method> methods = new HashMap<>();
    /** Methods that answer without a session. */
    final Set<String> open = new HashSet<>(Arrays.asList("utils.getServerTime"));
    /** What stats.trackEvents received, one JSON array of events a call. */
    public final List<String> trackedEvents = new ArrayList<>();
    HttpServer server;
    /** This server's base address (set by start()): upload addresses and stored files are under it. */
    String base;
    /** Audios taken out by audio.delete, by id, until audio.restore puts them back. */
    final Map<Integer, JSONObject> deletedAudios = new ConcurrentHashMap<>();
    /** Files posted to /upload/, by the token the upload answer names, and the data's documents (docFiles): {name, bytes}. */
    final Map<String, Object[]> uploads = new ConcurrentHashMap<>();
    /** The parts' own addresses (path prefix: handler) that start() serves beside the methods. */
    final Map<String, com.sun.net.httpserver.HttpHandler> handlers = new HashMap<>();

    public ApiStandIn(JSONObject data) {
        this.data = data;
        methods.put("users.get", this::usersGet);
        methods.put("utils.getServerTime", (me, p) -> System.currentTimeMillis() / 1000);
        methods.put("execute.getCountersAndInfo", this::countersAndInfo);
        methods.put("account.setInfo", this::accountSetInfo);
        methods.put("account.setOnline", (me, p) -> setOnline(me, 1));
        methods.put("account.setOffline", (me, p) -> setOnline(me, 0));
        methods.put("friends.get", this::friendsGet);
        methods.put("groups.get", this::groupsGet);
        methods.put("store.getStockItems", this::storeGetStockItems);
        methods.put("stats.trackEvents", this::statsTrackEvents);
        methods.put("newsfeed.get", this::newsfeedGet);
        methods.put("groups.getById", this::groupsGetById);
        methods.put("execute.getUsersAndGroups", this::usersAndGroups);
        methods.put("account.getPingUrl", (me, p) -> data.optJSONObject("ping") != null ? data.getJSONObject("ping") : new JSONObject());
        methods.put("audio.get", this::audioGet);
        methods.put("audio.getRecommendations", this::audioGetRecommendations);
        methods.put("photos.getAll", (me, p) -> list(owned("photos", p.containsKey("owner_id") ? Integer.parseInt(p.get("owner_id")) : me.getInt("id")), p));
        methods.put("photos.get", this::photosGet);
        methods.put("apps.getFromMenu", this::appsGetFromMenu);
        methods.put("messages.getConversations", this::messagesGetConversations);
        methods.put("messages.getConversationsById", this::messagesGetConversationsById);
        methods.put("messages.getHistory", this::messagesGetHistory);
        methods.put("execute.getNotifications", this::notificationsGet);
        methods.put("fave.getUsers", this::faveGetUsers);
        methods.put("execute.imLpInit", this::imLpInit);
        methods.put("execute.imGetLongPollHistoryExtended", this::imLpHistory);
        methods.put("messages.getById", this::messagesGetById);
        methods.put("docs.getUploadServer", (me, p) -> new JSONObject().put("upload_url", base + "/upload/doc"));
        methods.put("docs.getWallUploadServer", (me, p) -> new JSONObject().put("upload_url", base + "/upload/doc"));
        methods.put("docs.save", this::docsSave);
        methods.put("photos.getMessagesUploadServer", (me, p) -> new JSONObject().put("upload_url", base + "/upload/photo")
                .put("album_id", -3).put("user_id", me.getInt("id")));
        methods.put("photos.saveMessagesPhoto", (me, p) -> photosSave(me, p, me.getInt("id"), -3));
        methods.put("photos.getWallUploadServer", (me, p) -> new JSONObject().put("upload_url", base + "/upload/photo")
                .put("album_id", -7).put("user_id", me.getInt("id")));
        methods.put("photos.saveWallPhoto", (me, p) -> photosSave(me, p,
                p.containsKey("group_id") ? -Integer.parseInt(p.get("group_id")) : me.getInt("id"), -7));
        methods.put("messages.send", this::messagesSend);
        methods.put("messages.markAsRead", this::messagesMarkAsRead);
        methods.put("messages.setActivity", (me, p) -> {
            // user_id (the peer), type "typing": the dialog's other users see it through the long poll ([63, peer, [user], 1, ts])
            if (!p.containsKey("user_id")) {
                throw new ApiError(100, "One of the parameters specified was missing or invalid: user_id");
            }
            int peer = Integer.parseInt(p.get("user_id"));
            for (int u : dialogUsers(me.getInt("id"), peer)) {
                if (u != me.getInt("id")) {
                    queueUpdate(u, new JSONArray().put(63).put(peer > CHAT ? peer : me.getInt("id")).put(new JSONArray().put(me.getInt("id")))
                            .put(1).put(System.currentTimeMillis() / 1000));
                }
            }
            return 1;
        });
        methods.put("execute.getDocuments", this::documentsGet);
        methods.put("docs.search", this::docsSearch);
        methods.put("docs.get", (me, p) -> {
            List<JSONObject> docs = new ArrayList<>();
            for (JSONObject d : owned("docs", Integer.parseInt(p.getOrDefault("owner_id", String.valueOf(me.getInt("id")))))) {
                if (!p.containsKey("type") || String.valueOf(d.optInt("type", 8)).equals(p.get("type"))) {
                    docs.add(d);
                }
            }
            docs.sort((a, b) -> b.optInt("id") - a.optInt("id"));
            return list(docs, p);
        });
        methods.put("docs.delete", (me, p) -> {
            // owner_id (the user's own documents only), doc_id
            JSONArray docs = data.optJSONArray("docs");
            for (int i = 0; docs != null && i < docs.length(); i++) {
                JSONObject d = docs.getJSONObject(i);
                if (String.valueOf(d.getInt("id")).equals(p.get("doc_id")) && String.valueOf(d.getInt("owner_id")).equals(p.get("owner_id"))) {
                    if (d.getInt("owner_id") != me.getInt("id")) {
                        throw new ApiError(15, "Access denied");
                    }
                    docs.remove(i);
                    return 1;
                }
            }
            throw new ApiError(1150, "Invalid document id");
        });
        methods.put("execute.getMusicPage", this::musicPage);
        methods.put("audio.getSections", this::audioSections);
        methods.put("execute.getPlaylist", this::playlistGet);
        methods.put("audio.getPlaylists", (me, p) -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject pl : owned("playlists", Integer.parseInt(p.getOrDefault("owner_id", String.valueOf(me.getInt("id")))))) {
                out.add(playlistShown(pl));
            }
            return list(out, p);
        });
        methods.put("audio.addToPlaylist", this::audioAddToPlaylist);
        methods.put("audio.getSectionTracks", this::audioSectionTracks);
        methods.put("money.getTransfers", this::moneyGetTransfers);
        methods.put("pages.get", this::pagesGet);
        methods.put("gifts.getCatalog", this::giftsGetCatalog);
        methods.put("gifts.send", this::giftsSend);
        methods.put("gifts.get", this::giftsGet);
        methods.put("store.getCatalog", this::storeGetCatalog);
        methods.put("account.getAwayToken", (me, p) -> new JSONObject().put("status", true)
                .put("away_token", Integer.toHexString((me.getInt("id") + "/" + p.get("access_token")).hashCode())));
        methods.put("account.getPrivacySettings", this::privacyGet);
        methods.put("account.setPrivacy", this::privacySet);
        methods.put("account.getBanned", (me, p) -> list(profiles(me.optJSONArray("banned")), p));
        methods.put("account.ban", (me, p) -> ban(me, p, true));
        methods.put("account.unban", (me, p) -> ban(me, p, false));
        methods.put("groups.join", (me, p) -> join(me, p, true));
        methods.put("groups.leave", (me, p) -> join(me, p, false));
        methods.put("audio.search", this::audioSearch);
        methods.put("audio.searchPlaylists", this::audioSearchPlaylists);
        methods.put("polls.create", this::pollsCreate);
        methods.put("audio.getPopularQueries", this::audioPopularQueries);
        methods.put("audio.getSearchHints", this::audioSearchHints);
        methods.put("audio.createPlaylist", (me, p) -> playlistSave(me, p, true));
        methods.put("audio.editPlaylist", (me, p) -> playlistSave(me, p, false));
        methods.put("audio.setBroadcast", this::audioSetBroadcast);
        methods.put("audio.add", this::audioAdd);
        methods.put("audio.delete", this::audioDelete);
        methods.put("audio.restore", this::audioRestore);
        methods.put("video.get", this::videoGet);
        methods.put("execute.getDiscover", this::discoverGet);
        methods.put("groups.search", (me, p) -> {
            List<JSONObject> found = new ArrayList<>();
            String q = p.getOrDefault("q", "").toLowerCase();
            JSONArray all = data.optJSONArray("groups");
            for (int i = 0; all != null && !q.isEmpty() && i < all.length(); i++) {
                JSONObject g = all.getJSONObject(i);
                if (g.optString("name").toLowerCase().contains(q) || g.optString("screen_name").toLowerCase().contains(q)) {
                    found.add(group(me, g));
                }
            }
            return list(found, p);
        });
        methods.put("execute.getNotificationsSettings", this::notificationSettingsGet);
        methods.put("notifications.getSettings", (me, p) -> notificationCategory(me, p.get("category_id")));
        methods.put("notifications.enableSettings", this::notificationSettingsEnable);
        methods.put("account.setPushSettings", this::pushSettingsSet);
        methods.put("execute.getNotificationsIgnoredSources", (me, p) -> list(profiles(me.optJSONArray("notifications_ignored")), p));
        methods.put("execute.getWallSubscriptions", (me, p) -> list(profiles(me.optJSONArray("wall_subscriptions")), p));
        methods.put("execute.getWallWithProfile", this::wallWithProfile);
        methods.put("video.getUserVideos", (me, p) -> videos(me, p, "tagged", Integer.parseInt(p.getOrDefault("user_id", String.valueOf(me.getInt("id"))))));
        ShellMethods.register(this);
        MessagingMethods.register(this);
        FeedMethods.register(this);
        SocialMethods.register(this);
        MediaMethods.register(this);
        StoriesMethods.register(this);
        AppsMethods.register(this);
        MarketMethods.register(this);
        SuggestMethods.register(this);
    }

    public static ApiStandIn fromFile(String path) throws IOException, JSONException {
        return new ApiStandIn(new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
    }

    /** Starts on a free port of 127.0.0.1 and returns the base address to put in the "apiHost" setting. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", exchange -> {
            try {
                answer(exchange, token(form(exchange)));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        server.createContext("/method/", this::method);
        server.createContext("/lp", this::longPoll);
        server.createContext("/upload/", this::upload);
        server.createContext("/files/", this::file);
        server.createContext("/web/", exchange -> AppsMethods.page(this, exchange));
        handlers.forEach(server::createContext);
        // long-poll requests wait; daemon threads, so a waiting request never keeps the process alive
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        MediaMethods.started(this);
        try {
            photoAddresses();
            docFiles();
            stickerImages();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return base;
    }

    /** A photo size of the data without an address shows the photo's picture stubs/files/photo<owner>_<id>.png, served here. */
    void photoAddresses() throws JSONException {
        JSONArray photos = data.optJSONArray("photos");
        for (int i = 0; photos != null && i < photos.length(); i++) {
            photoAddress(photos.getJSONObject(i));
        }
    }

    /** A document of the data without an address gets its file (as many bytes as its size), served at /files/doc<owner>_<id>.<ext>. */
    void docFiles() throws JSONException {
        JSONArray docs = data.optJSONArray("docs");
        for (int i = 0; docs != null && i < docs.length(); i++) {
            JSONObject doc = docs.getJSONObject(i);
            if (doc.optString("url").isEmpty()) {
                String name = "doc" + doc.getInt("owner_id") + "_" + doc.getInt("id") + "." + doc.optString("ext");
                uploads.put(name, new Object[]{doc.optString("title"), new byte[doc.optInt("size")]});
                doc.put("url", base + "/files/" + name);
            }
        }
    }

    /** A sticker of the data's packs without images shows its picture stubs/files/sticker<id>.png (128 px), served here. */
    void stickerImages() throws JSONException {
        JSONArray packs = data.optJSONArray("sticker_packs");
        for (int i = 0; packs != null && i < packs.length(); i++) {
            JSONObject stickers = packs.getJSONObject(i).optJSONObject("stickers");
            JSONArray items = stickers != null ? stickers.getJSONArray("items") : new JSONArray();
            for (int j = 0; j < items.length(); j++) {
                JSONObject s = items.getJSONObject(j);
                for (String key : new String[]{"images", "images_with_background"}) {
                    if (s.optJSONArray(key) == null || s.getJSONArray(key).length() == 0) {
                        s.put(key, new JSONArray().put(new JSONObject().put("width", 128).put("height", 128)
                                .put("url", base + "/files/sticker" + s.getInt("sticker_id") + ".png")));
                    }
                }
            }
        }
    }

    /** The photo's sizes without an address show its picture stubs/files/photo<owner>_<id>.png. */
    void photoAddress(JSONObject photo) throws JSONException {
        JSONArray sizes = photo != null ? photo.optJSONArray("sizes") : null;
        for (int j = 0; sizes != null && j < sizes.length(); j++) {
            if (sizes.getJSONObject(j).optString("url").isEmpty()) {
                sizes.getJSONObject(j).put("url", base + "/files/photo" + photo.getInt("owner_id") + "_" + photo.getInt("id") + ".png");
            }
        }
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    JSONObject token(Map<String, String> form) throws JSONException {
        JSONObject user = null;
        if ("password".equals(form.get("grant_type"))) {
            JSONArray users = data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                if (u.getString("login").equals(form.get("username")) && u.getString("password").equals(form.get("password"))) {
                    user = u;
                }
            }
        }
        if (user == null) {
            return new JSONObject().put("error", "invalid_client").put("error_description", "Wrong login or password");
        }
        // The token is kept only in memory and never expires, so every session ends when this
        // server stops; the real API's tokens outlive a server restart and can be revoked.
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user);
        return new JSONObject().put("access_token", token).put("user_id", user.getInt("id")).put("secret", "");
    }

    void method(HttpExchange exchange) throws IOException {
        // The version parameter v is never read here, so every call gets the same answer shape;
        // the real API shapes its answers by v and refuses calls without it.
        String name = exchange.getRequestURI().getPath().substring("/method/".length());
        Map<String, String> params = form(exchange);
        JSONObject out = new JSONObject();
        try {
            try {
                JSONObject me = params.containsKey("access_token") ? sessions.get(params.get("access_token")) : null;
                Method m = methods.get(name);
                if (m == null) {
                    throw new ApiError(3, "Unknown method passed: " + name);
                }
                if (me == null && !open.contains(name)) {
                    throw new ApiError(5, "User authorization failed");
                }
                out.put("response", m.call(me, params));
            } catch (ApiError e) {
                // The error object holds only error_code and error_msg; the real API's error also
                // echoes the request's parameters as request_params.
                out.put("error", new JSONObject().put("error_code", e.code).put("error_msg", e.getMessage()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        answer(exchange, out);
    }

    // users.get: user_ids (comma separated ids; none means the signed-in user)
    Object usersGet(JSONObject me, Map<String, String> params) throws JSONException {
        JSONArray out = new JSONArray();
        String ids = params.get("user_ids");
        if (ids == null || ids.isEmpty()) {
            out.put(profile(me));
            return out;
        }
        for (String id : ids.split(",")) {
            JSONObject u = user(Integer.parseInt(id.trim()));
            if (u != null) {
                out.put(profile(u));
            }
        }
        return out;
    }

    // execute.getCountersAndInfo: the user's "counters" (menu badges) and account info: "intro" and the menu's flags
    // friends_recommendations: the user's recommendations not yet viewed, which the menu's notifications badge counts too
    Object countersAndInfo(JSONObject me, Map<String, String> params) throws JSONException {
        JSONObject out = new JSONObject(me.optJSONObject("counters") != null ? me.getJSONObject("counters").toString() : "{}");
        int fresh = SocialMethods.newRecommendations(this, me);
        out.put("friends_recommendations", fresh).put("menu_notifications_badge", out.optInt("menu_notifications_badge") + fresh);
        for (String info : new String[] {"intro", "lives_enabled", "money_transfers_enabled", "vk_apps_enabled"}) {
            out.put(info, me.optInt(info, 0));
        }
        return out;
    }

    // account.setInfo: name ("intro", "navigation_promo_shown"), value; kept on the user while the server runs
    Object accountSetInfo(JSONObject me, Map<String, String> params) throws JSONException, ApiError {
        String name = params.get("name");
        if (name == null || params.get("value") == null) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: name, value");
        }
        me.put(name, params.get("value"));
        return 1;
    }

    Object setOnline(JSONObject me, int online) throws JSONException {
        me.put("online", online);
        return 1;
    }

    // friends.get: user_id (the signed-in user when absent); the user's "friends" as profiles
    Object friendsGet(JSONObject me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject owner = params.containsKey("user_id") ? user(Integer.parseInt(params.get("user_id"))) : me;
        if (owner == null) {
            throw new ApiError(113, "Invalid user id");
        }
        JSONArray items = new JSONArray();
        JSONArray ids = owner.optJSONArray("friends");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject u = user(ids.getInt(i));
            if (u != null) {
                items.put(profile(u));
            }
        }
        return new JSONObject().put("count", items.length()).put("items", items);
    }

    // fave.getUsers: offset, count; the user's bookmarked people ("fave_users") as profiles
    Object faveGetUsers(JSONObject me, Map<String, String> params) throws JSONException {
        return list(profiles(me.optJSONArray("fave_users")), params);
    }

    // groups.get: user_id, offset, count (0: all), extended; the user's "groups"
    Object groupsGet(JSONObject me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject owner = params.containsKey("user_id") ? user(Integer.parseInt(params.get("user_id"))) : me;
        if (owner == null) {
            throw new ApiError(113, "Invalid user id");
        }
        JSONArray ids = owner.optJSONArray("groups");
        int total = ids == null ? 0 : ids.length();
        int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
        int count = Integer.parseInt(params.getOrDefault("count", "0"));
        int end = count > 0 ? Math.min(total, offset + count) : total;
        boolean extended = "1".equals(params.get("extended"));
        JSONArray items = new JSONArray();
        for (int i = offset; i < end; i++) {
            items.put(extended ? find("groups", ids.getInt(i)) : ids.getInt(i));
        }
        return new JSONObject().put("count", total).put("items", items);
    }

    // store.getStockItems: type "stickers", filters "purchased": the packs of "sticker_packs" that the user has (active)
    Object storeGetStockItems(JSONObject me, Map<String, String> params) throws JSONException {
        JSONArray items = new JSONArray();
        JSONArray packs = data.optJSONArray("sticker_packs");
        JSONArray mine = me.optJSONArray("sticker_packs");
        for (int i = 0; packs != null && i < packs.length(); i++) {
            JSONObject pack = packs.getJSONObject(i);
            boolean purchased = false;
            for (int j = 0; mine != null && j < mine.length(); j++) {
                purchased |= mine.getInt(j) == pack.getInt("id");
            }
            if (purchased || !"purchased".equals(params.get("filters"))) {
                items.put(new JSONObject(pack.toString()).put("purchased", purchased ? 1 : 0).put("active", purchased ? 1 : 0));
            }
        }
        return new JSONObject().put("count", items.length()).put("items", items);
    }

    // stats.trackEvents: events (a JSON array), kept in trackedEvents
    Object statsTrackEvents(JSONObject me, Map<String, String> params) {
        synchronized (trackedEvents) {
            trackedEvents.add(params.get("events"));
        }
        return 1;
    }

    // newsfeed.get: count, start_from (the next_from of the page before), filters "post", fields.
    // The posts of the user's friends, groups and the user, newest first, with their authors in profiles/groups.
    Object newsfeedGet(JSONObject me, Map<String, String> params) throws JSONException {
        Set<Integer> sources = new HashSet<>();
        sources.add(me.getInt("id"));
        JSONArray friends = me.optJSONArray("friends");
        for (int i = 0; friends != null && i < friends.length(); i++) {
            sources.add(friends.getInt(i));
        }
        JSONArray groups = me.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            sources.add(-groups.getInt(i));
        }
        List<JSONObject> posts = new ArrayList<>();
        JSONArray all = data.optJSONArray("posts");
        for (int i = 0; all != null && i < all.length(); i++) {
            if (sources.contains(all.getJSONObject(i).getInt("owner_id"))) {
                posts.add(all.getJSONObject(i));
            }
        }
        posts.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
        int offset = params.containsKey("start_from") && !params.get("start_from").isEmpty() ? Integer.parseInt(params.get("start_from")) : 0;
        int count = Integer.parseInt(params.getOrDefault("count", "50"));
        int end = Math.min(posts.size(), offset + count);
        JSONArray items = new JSONArray();
        JSONArray profiles = new JSONArray();
        JSONArray owners = new JSONArray();
        Set<Integer> seen = new HashSet<>();
        for (int i = offset; i < end; i++) {
            items.put(feedPost(me, posts.get(i), profiles, owners, seen));
        }
        JSONObject out = new JSONObject().put("items", items).put("profiles", profiles).put("groups", owners);
        // next_from is a plain offset into the sorted posts, so a page shifts when posts are added
        // between calls; the real feed's next_from is an opaque cursor.
        out.put("next_from", end < posts.size() ? String.valueOf(end) : "");
        return out;
    }

    /** A post as a feed shows it (likes for the user); its author goes once into profiles or groups. */
    JSONObject feedPost(JSONObject me, JSONObject post, JSONArray profiles, JSONArray owners, Set<Integer> seen) throws JSONException {
        JSONArray likes = post.optJSONArray("likes");
        boolean liked = has(likes, me.getInt("id"));
        int author = post.getInt("owner_id");
        if (seen.add(author)) {
            if (author > 0 && user(author) != null) {
                profiles.put(profile(user(author)));
            } else if (author < 0 && find("groups", -author) != null) {
                owners.put(find("groups", -author));
            }
        }
        return new JSONObject().put("type", "post").put("source_id", post.getInt("owner_id"))
                .put("post_id", post.getInt("id")).put("from_id", post.optInt("from_id", post.getInt("owner_id")))
                .put("date", post.getLong("date")).put("text", post.optString("text"))
                .put("likes", new JSONObject().put("count", likes == null ? 0 : likes.length()).put("user_likes", liked ? 1 : 0))
                .put("comments", new JSONObject().put("count", post.optInt("comments", 0)))
                .put("reposts", new JSONObject().put("count", post.optInt("reposts", 0)))
                .put("attachments", FeedMethods.attachments(this, me, post));
    }

    // execute.getDiscover: start_from, count (20); the posts of others than the user, most liked first (then newest), each
    // an item {template "post_text", post}, with their authors in profiles/groups; a post's can_subscribe is 1 when the user
    // may follow its author (a user neither a friend nor asked by the user, a community the user is not a member of)
    Object discoverGet(JSONObject me, Map<String, String> params) throws JSONException {
        List<JSONObject> posts = new ArrayList<>();
        JSONArray all = data.optJSONArray("posts");
        for (int i = 0; all != null && i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("owner_id") != me.getInt("id")) {
                posts.add(all.getJSONObject(i));
            }
        }
        posts.sort((a, b) -> {
            int likes = (b.optJSONArray("likes") == null ? 0 : b.optJSONArray("likes").length())
                    - (a.optJSONArray("likes") == null ? 0 : a.optJSONArray("likes").length());
            return likes != 0 ? likes : Long.compare(b.optLong("date"), a.optLong("date"));
        });
        int offset = Integer.parseInt(params.getOrDefault("start_from", "0"));
        int end = Math.min(posts.size(), offset + Integer.parseInt(params.getOrDefault("count", "20")));
        JSONArray items = new JSONArray(), profiles = new JSONArray(), owners = new JSONArray();
        Set<Integer> seen = new HashSet<>();
        for (int i = offset; i < end; i++) {
            int author = posts.get(i).getInt("owner_id");
            boolean follows = author > 0 ? has(me.optJSONArray("friends"), author) || SocialMethods.hasRequest(user(author), me.getInt("id"))
                    : has(me.optJSONArray("groups"), -author);
            items.put(new JSONObject().put("template", "post_text")
                    .put("post", feedPost(me, posts.get(i), profiles, owners, seen).put("can_subscribe", follows ? 0 : 1)));
        }
        return new JSONObject().put("items", items).put("profiles", profiles).put("groups", owners)
                .put("next_from", end < posts.size() ? String.valueOf(end) : "");
    }

    // groups.getById: group_id or group_ids (comma separated); member_status = 1 for the user's groups
    Object groupsGetById(JSONObject me, Map<String, String> params) throws JSONException, ApiError {
        String ids = params.containsKey("group_ids") ? params.get("group_ids") : params.get("group_id");
        if (ids == null || ids.isEmpty()) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: group_id");
        }
        JSONArray out = new JSONArray();
        for (String id : ids.split(",")) {
            JSONObject g = find("groups", Math.abs(Integer.parseInt(id.trim())));
            if (g != null) {
                out.put(group(me, g));
            }
        }
        return out;
    }

    JSONObject group(JSONObject me, JSONObject g) throws JSONException {
        boolean member = false;
        JSONArray mine = me.optJSONArray("groups");
        for (int i = 0; mine != null && i < mine.length(); i++) {
            member |= mine.getInt(i) == g.getInt("id");
        }
        boolean admin = has(g.optJSONArray("admin_ids"), me.getInt("id"));
        return new JSONObject(g.toString()).put("is_closed", g.optInt("is_closed", 0)).put("member_status", member ? 1 : 0)
                .put("is_admin", admin ? 1 : 0).put("admin_level", admin ? g.optInt("admin_level") : 0);
    }

    // execute.getUsersAndGroups: user_ids, group_ids (comma separated) -> users, groups
    Object usersAndGroups(JSONObject me, Map<String, String> params) throws JSONException {
        JSONArray users = new JSONArray();
        JSONArray groups = new JSONArray();
        for (String id : params.getOrDefault("user_ids", "").split(",")) {
            JSONObject u = id.trim().isEmpty() ? null : user(Integer.parseInt(id.trim()));
            if (u != null) {
                users.put(profile(u));
            }
        }
        for (String id : params.getOrDefault("group_ids", "").split(",")) {
            JSONObject g = id.trim().isEmpty() ? null : find("groups", Math.abs(Integer.parseInt(id.trim())));
            if (g != null) {
                groups.put(group(me, g));
            }
        }
        return new JSONObject().put("users", users).put("groups", groups);
    }

    // audio.get: owner_id (the signed-in user when absent), offset, count, shuffle (1: any order) -> the owner's "audios"
    Object audioGet(JSONObject me, Map<String, String> params) throws JSONException {
        List<JSONObject> tracks = owned("audios", params.containsKey("owner_id") ? Integer.parseInt(params.get("owner_id")) : me.getInt("id"));
        if ("1".equals(params.get("shuffle"))) {
            java.util.Collections.shuffle(tracks);
        }
        return list(tracks, params);
    }

    // audio.getRecommendations: target_audio ("ownerId_id"), count -> the other tracks of the data
    Object audioGetRecommendations(JSONObject me, Map<String, String> params) throws JSONException {
        List<JSONObject> tracks = new ArrayList<>();
        JSONArray all = data.optJSONArray("audios");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            if (!(t.getInt("owner_id") + "_" + t.getInt("id")).equals(params.get("target_audio"))) {
                tracks.add(t);
            }
        }
        return list(tracks, params);
    }

    // apps.getFromMenu: filter (the apps' "type"), count -> {count, items}: the apps in the menu ("installed")
    Object appsGetFromMenu(JSONObject me, Map<String, String> params) throws JSONException {
        List<JSONObject> apps = new ArrayList<>();
        JSONArray all = data.optJSONArray("apps");
        for (int i = 0; all != null && i < all.length(); i++) {
            if ((!params.containsKey("filter") || params.get("filter").equals(all.getJSONObject(i).optString("type")))
                    && all.getJSONObject(i).optBoolean("installed")) {
                apps.add(all.getJSONObject(i));
            }
        }
        return list(apps, params);
    }

    // execute.imLpInit: the long-poll server of the session (this server's /lp, a key naming the user), ts = pts = the
    // ts of the next update to come
    JSONObject imLpInit(JSONObject me, Map<String, String> params) throws JSONException {
        Set<Integer> peers = new HashSet<>();
        for (JSONObject m : messages(me, 0)) {
            peers.add(m.getInt("peer_id"));
        }
        int unread = 0;
        for (int peer : peers) {
            unread += conversation(me, peer).getInt("unread_count") > 0 ? 1 : 0;
        }
        long ts = lpTs();
        return new JSONObject().put("server", new JSONObject().put("server", base + "/lp").put("key", lpKey(me.getInt("id")))
                .put("ts", ts).put("pts", ts)).put("unread_dialogs", unread);
    }

    static String lpKey(int userId) {
        // The long-poll key is a fixed function of the user id, so it never expires, and failed 2
        // comes back only for a key that names no user; the real long-poll server's keys expire,
        // and an expired key is what makes it answer failed 2.
        return Integer.toHexString(userId * 31 + 7);
    }

    // The long poll's updates, in order: {user id, update}; an update's ts is its place in the list + 1.
    final List<Object[]> updates = new ArrayList<>();

    /**
     * Queues a long-poll update (an array as /lp answers it, e.g. [4, message id, flags, peer id]) for the user and
     * wakes the user's waiting poll.
     */
    public void queueUpdate(int userId, JSONArray update) {
        synchronized (updates) {
            updates.add(new Object[]{userId, update});
            updates.notifyAll();
        }
    }

    /** The ts of the next update to come. */
    long lpTs() {
        synchronized (updates) {
            return updates.size() + 1;
        }
    }

    /** The user's updates from ts on. */
    JSONArray updatesSince(int userId, long ts) {
        JSONArray out = new JSONArray();
        synchronized (updates) {
            for (int i = (int) Math.max(0, ts - 1); i < updates.size(); i++) {
                if ((Integer) updates.get(i)[0] == userId) {
                    out.put(updates.get(i)[1]);
                }
            }
        }
        return out;
    }

    // GET /lp?act=a_check&key&ts&wait: the user's updates since ts, as soon as there are any, or none after `wait` seconds;
    // an unknown key fails (2: the client asks for a new server)
    void longPoll(HttpExchange exchange) throws IOException {
        Map<String, String> params = form(exchange);
        try {
            JSONObject user = null;
            JSONArray users = data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                if (lpKey(users.getJSONObject(i).getInt("id")).equals(params.get("key"))) {
                    user = users.getJSONObject(i);
                }
            }
            if (user == null) {
                answer(exchange, new JSONObject().put("failed", 2));
                return;
            }
            long ts = Long.parseLong(params.getOrDefault("ts", "0"));
            // A wait above 25 seconds is cut to 25 here, while the real long-poll server accepts
            // waits of up to 90 seconds.
            long until = System.currentTimeMillis() + 1000L * Math.min(25, Integer.parseInt(params.getOrDefault("wait", "0")));
            JSONArray found;
            synchronized (updates) {
                while ((found = updatesSince(user.getInt("id"), ts)).length() == 0 && System.currentTimeMillis() < until) {
                    updates.wait(Math.max(1, until - System.currentTimeMillis()));
                }
            }
            answer(exchange, new JSONObject().put("ts", lpTs()).put("pts", lpTs()).put("updates", found));
        } catch (InterruptedException | JSONException e) {
            throw new IOException(e);
        }
    }

    // execute.imGetLongPollHistoryExtended: client_max_pts; the user's updates since then with their messages and users
    JSONObject imLpHistory(JSONObject me, Map<String, String> params) throws JSONException {
        JSONArray found = updatesSince(me.getInt("id"), Long.parseLong(params.getOrDefault("client_max_pts", "0")));
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < found.length(); i++) {
            if (found.getJSONArray(i).getInt(0) == 4 || found.getJSONArray(i).getInt(0) == 5) {
                ids.add(found.getJSONArray(i).getInt(1));
            }
        }
        JSONArray items = new JSONArray();
        Set<Integer> peers = new HashSet<>();
        for (JSONObject m : messages(me, 0)) {
            if (ids.contains(m.getInt("id"))) {
                items.put(m);
                peers.add(m.getInt("peer_id"));
            }
        }
        JSONObject history = withOwners(me, new JSONObject().put("history", found).put("messages", new JSONObject().put("items", items)), peers);
        return imLpInit(me, params).put("has_spaces_before", 0).put("history", history);
    }

    // The data's "messages" {id, from_id, peer_id, date, text[, unread][, unread_by][, action][, attachments][, fwd]
    // [, deleted_for]}: between two users (unread: the receiver has not read it) or in a chat of "chats" {id, title,
    // owner_id, members[, left][, kicked][, pinned]} (peer_id 2000000000 + chat id; unread_by: the members who have
    // not read it).
    static final int CHAT = 2000000000;

    /** The peer of message m as user id sees it (the chat, or the other user); 0 when m is not the user's. */
    int peerOf(JSONObject m, int id) throws JSONException {
        int from = m.getInt("from_id"), to = m.getInt("peer_id");
        if (to > CHAT) {
            JSONObject chat = find("chats", to - CHAT);
            return chat != null && (has(chat.optJSONArray("members"), id) || has(chat.optJSONArray("left"), id)
                    || has(chat.optJSONArray("kicked"), id)) ? to : 0;
        }
        return from == id ? to : to == id ? from : 0;
    }

    /** The users who get a dialog's events: both users, or the chat's members. */
    List<Integer> dialogUsers(int me, int peer) throws JSONException {
        List<Integer> out = new ArrayList<>();
        JSONArray members = peer > CHAT && find("chats", peer - CHAT) != null ? find("chats", peer - CHAT).optJSONArray("members") : null;
        for (int i = 0; members != null && i < members.length(); i++) {
            out.add(members.getInt(i));
        }
        if (peer < CHAT) {
            out.add(me);
            out.add(peer);
        }
        return out;
    }

    /** Whether user id has not read message m. */
    static boolean unread(JSONObject m, int id) throws JSONException {
        return m.getInt("from_id") != id && (m.optBoolean("unread") && m.getInt("peer_id") == id || has(m.optJSONArray("unread_by"), id));
    }

    /** A message as user id sees it. */
    JSONObject shown(JSONObject m, int id) throws JSONException {
        int from = m.getInt("from_id");
        // conversation_message_id is the message's global id, and important is always false, since
        // messages can't be starred here; in the real API conversation_message_id counts messages
        // within each conversation from 1, and important marks starred messages.
        JSONObject out = new JSONObject().put("id", m.getInt("id")).put("date", m.getLong("date")).put("peer_id", peerOf(m, id))
                .put("from_id", from).put("text", m.optString("text")).put("random_id", m.optInt("random_id"))
                .put("conversation_message_id", m.getInt("id")).put("out", from == id ? 1 : 0).put("important", false)
                .put("unread", from == id ? m.optBoolean("unread") || m.optJSONArray("unread_by") != null && m.getJSONArray("unread_by").length() > 0
                        : unread(m, id));
        JSONArray fwd = new JSONArray();
        for (int i = 0; m.optJSONArray("fwd") != null && i < m.getJSONArray("fwd").length(); i++) {
            JSONObject f = find("messages", m.getJSONArray("fwd").getInt(i));
            if (f != null) {
                fwd.put(new JSONObject().put("id", f.getInt("id")).put("from_id", f.getInt("from_id")).put("date", f.getLong("date"))
                        .put("text", f.optString("text")));
            }
        }
        out.put("fwd_messages", fwd).put("attachments", m.optJSONArray("attachments") != null ? m.getJSONArray("attachments") : new JSONArray());
        if (m.has("action")) {
            out.put("action", m.getJSONObject("action"));
        }
        return out;
    }

    // messages.getById: message_ids (comma separated)
    Object messagesGetById(JSONObject me, Map<String, String> params) throws JSONException {
        Set<String> ids = new HashSet<>(Arrays.asList(params.getOrDefault("message_ids", "").split(",")));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : messages(me, 0)) {
            if (ids.contains(String.valueOf(m.getInt("id")))) {
                out.add(m);
            }
        }
        return list(out, new HashMap<>());
    }

    /** The user's messages with peer (all peers when 0), newest first. */
    List<JSONObject> messages(JSONObject me, int peer) throws JSONException {
        int id = me.getInt("id");
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = data.optJSONArray("messages");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            int other = peerOf(m, id);
            if (other != 0 && (peer == 0 || other == peer) && !has(m.optJSONArray("deleted_for"), id)) {
                out.add(shown(m, id));
            }
        }
        out.sort((a, b) -> b.optInt("id") - a.optInt("id"));
        return out;
    }

    JSONObject conversation(JSONObject me, int peer) throws JSONException {
        int inRead = 0, outRead = 0, unread = 0, last = 0;
        for (JSONObject m : messages(me, peer)) {
            last = Math.max(last, m.getInt("id"));
            if (m.getInt("out") == 1) {
                outRead = m.getBoolean("unread") ? outRead : Math.max(outRead, m.getInt("id"));
            } else if (m.getBoolean("unread")) {
                unread++;
            } else {
                inRead = Math.max(inRead, m.getInt("id"));
            }
        }
        JSONObject out = new JSONObject().put("peer", new JSONObject().put("id", peer).put("type", peer > CHAT ? "chat" : "user")
                        .put("local_id", peer > CHAT ? peer - CHAT : peer))
                .put("in_read", inRead).put("out_read", outRead).put("last_message_id", last).put("unread_count", unread);
        JSONObject chat = peer > CHAT ? find("chats", peer - CHAT) : null;
        boolean member = chat == null || has(chat.optJSONArray("members"), me.getInt("id"));
        if (chat != null) {
            boolean owner = chat.getInt("owner_id") == me.getInt("id");
            JSONObject settings = new JSONObject().put("title", chat.getString("title")).put("owner_id", chat.getInt("owner_id"))
                    .put("members_count", chat.getJSONArray("members").length()).put("active_ids", chat.getJSONArray("members"))
                    .put("state", member ? "in" : has(chat.optJSONArray("left"), me.getInt("id")) ? "left" : "kicked")
                    .put("acl", new JSONObject().put("can_invite", member).put("can_change_info", member).put("can_change_pin", member)
                            .put("can_promote_users", owner).put("can_see_invite_link", member));
            JSONObject pinned = chat.has("pinned") ? find("messages", chat.getInt("pinned")) : null;
            if (pinned != null) {
                settings.put("pinned_message", shown(pinned, me.getInt("id")));
            }
            out.put("chat_settings", settings);
        }
        return out.put("can_write", new JSONObject().put("allowed", member));
    }

    /** Adds profiles (the users among peers, the members of chats among them, and the signed-in user), groups and emails to a messages answer. */
    JSONObject withOwners(JSONObject me, JSONObject out, Set<Integer> peers) throws JSONException {
        Set<Integer> users = new java.util.LinkedHashSet<>();
        users.add(me.getInt("id"));
        for (int peer : peers) {
            JSONObject chat = peer > CHAT ? find("chats", peer - CHAT) : null;
            for (String list : new String[]{"members", "left", "kicked"}) {
                for (int i = 0; chat != null && chat.optJSONArray(list) != null && i < chat.getJSONArray(list).length(); i++) {
                    users.add(chat.getJSONArray(list).getInt(i));
                }
            }
            users.add(peer);
        }
        JSONArray profiles = new JSONArray();
        for (int id : users) {
            if (user(id) != null) {
                profiles.put(profile(user(id)));
            }
        }
        return out.put("profiles", profiles).put("groups", new JSONArray()).put("emails", new JSONArray());
    }

    // messages.getConversations: count (20), start_message_id (conversations whose last message is at most this id)
    Object messagesGetConversations(JSONObject me, Map<String, String> params) throws JSONException {
        Set<Integer> peers = new java.util.LinkedHashSet<>();
        for (JSONObject m : messages(me, 0)) {
            peers.add(m.getInt("peer_id"));
        }
        int count = Integer.parseInt(params.getOrDefault("count", "20"));
        JSONArray items = new JSONArray();
        int unread = 0;
        Set<Integer> shown = new HashSet<>();
        for (int peer : peers) {
            JSONObject conversation = conversation(me, peer);
            unread += conversation.getInt("unread_count") > 0 ? 1 : 0;
            if (items.length() < count && (!params.containsKey("start_message_id")
                    || conversation.getInt("last_message_id") <= Integer.parseInt(params.get("start_message_id")))) {
                items.put(new JSONObject().put("conversation", conversation).put("last_message", messages(me, peer).get(0)));
                shown.add(peer);
            }
        }
        return withOwners(me, new JSONObject().put("count", peers.size()).put("items", items).put("unread_count", unread), shown);
    }

    // messages.getConversationsById: peer_ids (comma separated)
    Object messagesGetConversationsById(JSONObject me, Map<String, String> params) throws JSONException {
        JSONArray items = new JSONArray();
        Set<Integer> peers = new HashSet<>();
        for (String id : params.getOrDefault("peer_ids", "").split(",")) {
            if (!id.trim().isEmpty()) {
                peers.add(Integer.parseInt(id.trim()));
                items.put(conversation(me, Integer.parseInt(id.trim())));
            }
        }
        return withOwners(me, new JSONObject().put("count", items.length()).put("items", items), peers);
    }

    // messages.getHistory: peer_id, start_message_id (the newest message to give, inclusive; absent or 0: the newest of
    // all), offset (from there towards older ones; negative: that many newer ones first), count (20); newest first
    Object messagesGetHistory(JSONObject me, Map<String, String> params) throws JSONException, ApiError {
        if (!params.containsKey("peer_id")) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: peer_id");
        }
        int peer = Integer.parseInt(params.get("peer_id"));
        List<JSONObject> history = messages(me, peer);
        int start = Integer.parseInt(params.getOrDefault("start_message_id", "0"));
        int at = 0;
        while (start > 0 && at < history.size() && history.get(at).getInt("id") > start) {
            at++;
        }
        int from = Math.max(0, at + Integer.parseInt(params.getOrDefault("offset", "0")));
        int to = Math.min(history.size(), from + Integer.parseInt(params.getOrDefault("count", "20")));
        JSONObject out = list(history.subList(Math.min(from, to), to), new HashMap<>()).put("count", history.size());
        out.put("conversations", new JSONArray().put(conversation(me, peer)));
        return withOwners(me, out, java.util.Collections.singleton(peer));
    }

    // execute.getNotifications: start_from (next_from of the page before), count (30), mark_as_viewed_after (present: the
    // page shown counts as viewed) -> the data's "notifications" of the user (owner_id), newest first, with their users/groups,
    // and the user's friend requests (friend_requests: their count; friendRequests: the block above the list)
    Object notificationsGet(JSONObject me, Map<String, String> params) throws JSONException {
        List<JSONObject> rows = owned("notifications", me.getInt("id"));
        rows.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
        long viewed = me.optLong("notifications_viewed");
        int fresh = 0;
        for (JSONObject n : rows) {
            fresh += n.optLong("date") > viewed ? 1 : 0;
        }
        Map<String, String> page = new HashMap<>(params);
        page.put("offset", params.getOrDefault("start_from", "").isEmpty() ? "0" : params.get("start_from"));
        page.putIfAbsent("count", "30");
        JSONObject list = list(rows, page);
        JSONArray items = list.getJSONArray("items");
        JSONArray profiles = new JSONArray();
        JSONArray groups = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject main = items.getJSONObject(i).optJSONObject("main_item");
            if (main != null && "user".equals(main.optString("type")) && user(main.getInt("object_id")) != null) {
                profiles.put(profile(user(main.getInt("object_id"))));
            } else if (main != null && "group".equals(main.optString("type")) && find("groups", main.getInt("object_id")) != null) {
                groups.put(group(me, find("groups", main.getInt("object_id"))));
            }
            if (params.containsKey("mark_as_viewed_after")) {
                me.put("notifications_viewed", Math.max(me.optLong("notifications_viewed"), items.getJSONObject(i).optLong("date")));
            }
        }
        int next = Integer.parseInt(page.get("offset")) + items.length();
        JSONObject notifications = new JSONObject().put("last_viewed", viewed).put("items", items).put("profiles", profiles)
                .put("groups", groups).put("next_from", next < rows.size() ? String.valueOf(next) : "");
        JSONObject out = new JSONObject().put("new_notifications_count", fresh).put("server_time", System.currentTimeMillis() / 1000)
                .put("notifications", notifications);
        // the friend requests block: the first requester, all requests and the new ones (see friends.markRequestsRead)
        JSONArray requests = me.optJSONArray("friend_requests");
        int unviewed = 0;
        for (int i = 0; requests != null && i < requests.length(); i++) {
            unviewed += requests.getJSONObject(i).optBoolean("viewed") ? 0 : 1;
        }
        out.put("friend_requests", requests == null ? 0 : requests.length());
        if (requests != null && requests.length() > 0 && user(requests.getJSONObject(0).getInt("user_id")) != null) {
            out.put("friendRequests", new JSONObject().put("profile", profile(user(requests.getJSONObject(0).getInt("user_id"))))
                    .put("count", requests.length()).put("count_unread", unviewed));
        }
        return out;
    }

    // POST /upload/doc (part "file") -> {"file": token}; POST /upload/photo (part "photo") -> {"server", "photo": token, "hash"}
    void upload(HttpExchange exchange) throws IOException {
        boolean photo = exchange.getRequestURI().getPath().endsWith("/photo");
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Object[] part = type != null && type.contains("boundary=")
                ? filePart(readBytes(exchange.getRequestBody()), type.substring(type.indexOf("boundary=") + 9), photo ? "photo" : "file")
                : null;
        try {
            JSONObject out = new JSONObject();
            if (part == null) {
                out.put("error", "no " + (photo ? "photo" : "file") + " part");
            } else {
                String token = UUID.randomUUID().toString().replace("-", "");
                uploads.put(token, part);
                if (photo) {
                    out.put("server", 1).put("photo", token).put("hash", Integer.toHexString(token.hashCode()));
                } else {
                    out.put("file", token);
                }
            }
            answer(exchange, out);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The {filename, bytes} of the multipart part named name, or null. */
    static Object[] filePart(byte[] body, String boundary, String name) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String sep = "--" + boundary;
        for (int at = text.indexOf(sep); at >= 0; ) {
            int next = text.indexOf(sep, at + sep.length());
            if (next < 0) {
                break;
            }
            String part = text.substring(at + sep.length(), next);
            int head = part.indexOf("\r\n\r\n");
            if (head >= 0 && part.substring(0, head).contains("name=\"" + name + "\"")) {
                String headers = part.substring(0, head);
                int fn = headers.indexOf("filename=\"");
                String fileName = fn < 0 ? name : headers.substring(fn + 10, headers.indexOf('"', fn + 10));
                String content = part.substring(head + 4, part.length() - 2);
                return new Object[]{fileName, content.getBytes(StandardCharsets.ISO_8859_1)};
            }
            at = next;
        }
        return null;
    }

    // GET /files/<token>: a stored upload's bytes (or a document of the data), or a picture of stubs/files (the data's photos and stickers)
    void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        Object[] f = uploads.get(name);
        if (f == null && name.matches("[\\w-]+\\.png") && Files.exists(Paths.get("stubs/files", name))) {
            f = new Object[]{name, Files.readAllBytes(Paths.get("stubs/files", name))};
        }
        byte[] out = f == null ? new byte[0] : (byte[]) f[1];
        exchange.sendResponseHeaders(f == null ? 404 : 200, f == null ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The upload that token names, or error 100. */
    Object[] uploaded(String token) throws ApiError {
        Object[] f = token == null ? null : uploads.get(token);
        if (f == null) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: file");
        }
        return f;
    }

    /** A new row of table (created when absent) with the next free id. */
    JSONObject insert(String table, JSONObject row) throws JSONException {
        if (data.optJSONArray(table) == null) {
            data.put(table, new JSONArray());
        }
        JSONArray rows = data.getJSONArray(table);
        int id = 1;
        for (int i = 0; i < rows.length(); i++) {
            id = Math.max(id, rows.getJSONObject(i).getInt("id") + 1);
        }
        rows.put(row.put("id", id));
        return row;
    }

    // docs.save: file (the upload's token), title (default: the file's name); the saved document, the user's own (a
    // picture with its preview)
    Object docsSave(JSONObject me, Map<String, String> params) throws JSONException, ApiError {
        Object[] f = uploaded(params.get("file"));
        String name = (String) f[0];
        String title = params.getOrDefault("title", "").isEmpty() ? name : params.get("title");
        JSONObject doc = insert("docs", new JSONObject().put("owner_id", me.getInt("id")).put("title", title)
                .put("size", ((byte[]) f[1]).length).put("ext", ext(name)).put("type", docType(ext(name)))
                .put("url", base + "/files/" + params.get("file")).put("date", System.currentTimeMillis() / 1000));
        // a picture (an image or a GIF) gets its preview: the file itself at its size
        try {
            BufferedImage image = doc.getInt("type") == 3 || doc.getInt("type") == 4 ? ImageIO.read(new ByteArrayInputStream((byte[]) f[1])) : null;
            if (image != null) {
                doc.put("preview", new JSONObject().put("photo", new JSONObject().put("sizes", new JSONArray().put(new JSONObject()
                        .put("type", "x").put("src", doc.getString("url")).put("width", image.getWidth()).put("height", image.getHeight())))));
            }
        } catch (IOException ignored) {
            // not a picture after all: no preview
        }
        return new JSONArray().put(doc);
    }

    static String ext(String name) {
        return name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
    }

    /** The document types by id (1 text ... 8 other), as their tabs are titled. */
    static final String[] DOC_TYPES = {"", "Text", "Archives", "GIF", "Images", "Audio", "Video", "E-books", "Other"};

    static int docType(String ext) {
        switch (ext) {
            case "txt": case "pdf": case "doc": case "docx": case "odt": return 1;
            case "zip": case "rar": case "7z": case "gz": return 2;
            case "gif": return 3;
            case "jpg": case "jpeg": case "png": case "webp": return 4;
            case "mp3": case "ogg": case "wav": return 5;
            case "mp4": case "avi": case "mkv": return 6;
            case "epub": case "fb2": return 7;
            default: return 8;
        }
    }

    // execute.getDocuments: owner_id, count; the owner's first page of documents (newest first), the tabs ("types": all
    // (-1) and each type the owner has, with counts) and docs_enabled (the signed-in user's own documents)
    Object documentsGet(JSONObject me, Map<String, String> params) throws JSONException {
        int owner = Integer.parseInt(params.getOrDefault("owner_id", String.valueOf(me.getInt("id"))));
        List<JSONObject> docs = owned("docs", owner);
        docs.sort((a, b) -> b.optInt("id") - a.optInt("id"));
        int[] counts = new int[DOC_TYPES.length];
        for (JSONObject d : docs) {
            counts[d.optInt("type", 8)]++;
        }
        JSONArray types = new JSONArray().put(new JSONObject().put("id", -1).put("name", "All").put("count", docs.size()));
        for (int t = 1; t < DOC_TYPES.length; t++) {
            if (counts[t] > 0) {
                types.put(new JSONObject().put("id", t).put("name", DOC_TYPES[t]).put("count", counts[t]));
            }
        }
        return new JSONObject().put("docs", list(docs, params)).put("types", types).put("docs_enabled", owner == me.getInt("id") ? 1 : 0);
    }

    // docs.search: q, offset, count, local; documents whose title holds q (case ignored), the user's own first
    Object docsSearch(JSONObject me, Map<String, String> params) throws JSONException {
        String q = params.getOrDefault("q", "").toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = data.optJSONArray("docs");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject d = all.getJSONObject(i);
            if (!q.isEmpty() && d.optString("title").toLowerCase().contains(q)) {
                found.add(d);
            }
        }
        int id = me.getInt("id");
        found.sort((a, b) -> (a.optInt("owner_id") == id ? 0 : 1) - (b.optInt("owner_id") == id ? 0 : 1));
        return list(found, params);
    }

    // photos.saveMessagesPhoto / photos.saveWallPhoto: server, photo (the upload's token), hash (as the upload answered)
    Object photosSave(JSONObject me, Map<String, String> params, int owner, int album) throws JSONException, ApiError {
        Object[] f = uploaded(params.get("photo"));
        if (!Integer.toHexString(params.get("photo").hashCode()).equals(params.get("hash"))) {
            throw new ApiError(121, "Invalid hash");
        }
        int width = 0, height = 0;
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream((byte[]) f[1]));
            if (image != null) {
                width = image.getWidth();
                height = image.getHeight();
            }
        } catch (IOException ignored) {
            // not a picture: its size stays unknown
        }
        JSONObject photo = insert("photos", new JSONObject().put("owner_id", owner).put("album_id", album)
                .put("date", System.currentTimeMillis() / 1000).put("text", "").put("width", width).put("height", height)
                .put("sizes", new JSONArray().put(new JSONObject().put("type", "x").put("url", base + "/files/" + params.get("photo"))
                        .put("width", width).put("height", height))));
        return new JSONArray().put(photo);
    }

    // messages.send: peer_id (or user_id), message, random_id, attachment, sticker_id, forward_messages; the new message's
    // id. The dialog's users get it through the long poll ([4, id, flags (1 unread, 2 outgoing), peer, date, text]).
    Object messagesSend(JSONObject me, Map<String, String> params) throws JSONException, ApiError {
        String peer = params.containsKey("peer_id") ? params.get("peer_id") : params.get("user_id");
        String text = params.getOrDefault("message", "");
        if (peer == null || (text.isEmpty() && !params.containsKey("attachment") && !params.containsKey("sticker_id")
                && !params.containsKey("forward_messages"))) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: peer_id, message");
        }
        int to = Integer.parseInt(peer);
        List<Integer> users = dialogUsers(me.getInt("id"), to);
        if (to > CHAT && !users.contains(me.getInt("id"))) {
            throw new ApiError(917, "You don't have access to this chat");
        }
        // random_id is only stored, so a repeated random_id still makes a new message here; the
        // real API uses random_id to drop a resent copy of a message.
        JSONObject m = new JSONObject().put("from_id", me.getInt("id")).put("peer_id", to).put("date", System.currentTimeMillis() / 1000)
                .put("text", text).put("random_id", Integer.parseInt(params.getOrDefault("random_id", "0")));
        if (to > CHAT) {
            JSONArray unreadBy = new JSONArray();
            for (int u : users) {
                if (u != me.getInt("id")) {
                    unreadBy.put(u);
                }
            }
            m.put("unread_by", unreadBy);
        } else {
            m.put("unread", true);
        }
        if (params.containsKey("forward_messages")) {
            JSONArray fwd = new JSONArray();
            for (String id : params.get("forward_messages").split(",")) {
                fwd.put(Integer.parseInt(id.trim()));
            }
            m.put("fwd", fwd);
        }
        MessagingMethods.attach(this, m, params);
        insert("messages", m);
        for (int u : users) {
            queueUpdate(u, new JSONArray().put(4).put(m.getInt("id")).put(u == me.getInt("id") ? 3 : 1)
                    .put(to > CHAT || u != me.getInt("id") ? (to > CHAT ? to : me.getInt("id")) : to).put(m.getLong("date")).put(text));
        }
        return m.getInt("id");
    }

    // messages.markAsRead: peer_id, start_message_id (absent: all); the peer's messages to the user up to it become read;
    // the long poll tells the user ([6, peer, id]) and the other side ([7, peer, id])
    Object messagesMarkAsRead(JSONObject me, Map<String, String> params) throws JSONException, ApiError {
        if (!params.containsKey("peer_id")) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: peer_id");
        }
        int id = me.getInt("id");
        int peer = Integer.parseInt(params.get("peer_id"));
        int upTo = Integer.parseInt(params.getOrDefault("start_message_id", String.valueOf(Integer.MAX_VALUE)));
        int last = 0;
        JSONArray all = data.optJSONArray("messages");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            if (peerOf(m, id) == peer && m.getInt("id") <= upTo && unread(m, id)) {
                m.put("unread", false);
                JSONArray unreadBy = m.optJSONArray("unread_by");
                for (int j = unreadBy == null ? -1 : unreadBy.length() - 1; j >= 0; j--) {
                    if (unreadBy.getInt(j) == id) {
                        unreadBy.remove(j);
                    }
                }
                last = Math.max(last, m.getInt("id"));
            }
        }
        if (last > 0) {
            for (int u : dialogUsers(id, peer)) {
                queueUpdate(u, new JSONArray().put(u == id ? 6 : 7).put(peer > CHAT ? peer : u == id ? peer : id).put(last));
            }
        }
        return 1;
    }

    /** The audios of the data whose ids are listed in ids, in that order. */
    List<JSONObject> audiosById(JSONArray ids) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject a = find("audios", ids.getInt(i));
            if (a != null) {
                out.add(a);
            }
        }
        return out;
    }

    // execute.getMusicPage: owner_id, need_owner, need_playlists, playlists_count, audio_offset, audio_count,
    // need_notifications; the owner's name, playlists (the first as "playlist", the others as "playlists") and a page of audios
    Object musicPage(JSONObject me, Map<String, String> params) throws JSONException {
        int owner = Integer.parseInt(params.getOrDefault("owner_id", String.valueOf(me.getInt("id"))));
        List<JSONObject> audios = owned("audios", owner);
        JSONObject out = new JSONObject();
        Map<String, String> page = new HashMap<>();
        page.put("offset", params.getOrDefault("audio_offset", "0"));
        page.put("count", params.getOrDefault("audio_count", "0"));
        out.put("audios", list(audios, page));
        if ("1".equals(params.get("need_owner"))) {
            JSONObject o = owner > 0 ? user(owner) : find("groups", -owner);
            String name = o == null ? "" : owner > 0 ? o.optString("first_name") + " " + o.optString("last_name") : o.optString("name");
            out.put("owner", new JSONObject().put("title", name).put("subtitle", audios.size() + " audios").put("description", ""));
        }
        if ("1".equals(params.get("need_playlists"))) {
            List<JSONObject> playlists = new ArrayList<>();
            for (JSONObject p : owned("playlists", owner)) {
                JSONObject shown = new JSONObject(p.toString());
                shown.remove("audio_ids");
                playlists.add(shown.put("count", p.optJSONArray("audio_ids") == null ? 0 : p.getJSONArray("audio_ids").length()));
            }
            // the first playlist comes alone as "playlist", the others as "playlists" (the app puts the first before them)
            Map<String, String> first = new HashMap<>();
            first.put("count", params.getOrDefault("playlists_count", "0"));
            out.put("playlists", list(playlists.isEmpty() ? playlists : playlists.subList(1, playlists.size()), first));
            if (!playlists.isEmpty()) {
                out.put("playlist", playlists.get(0));
            }
        }
        if ("1".equals(params.get("need_notifications"))) {
            out.put("notifications", new JSONArray());
        }
        return out;
    }

    /** A playlist as the API shows it: its audio count instead of the stand-in's audio_ids. */
    static JSONObject playlistShown(JSONObject p) throws JSONException {
        JSONObject shown = new JSONObject(p.toString());
        shown.remove("audio_ids");
        return shown.put("count", p.optJSONArray("audio_ids") == null ? 0 : p.getJSONArray("audio_ids").length());
    }

    /** The playlist id of owner, or error 100. */
    JSONObject playlist(int owner, int id) throws JSONException, ApiError {
        for (JSONObject p : owned("playlists", owner)) {
            if (p.getInt("id") == id) {
                return p;
            }
        }
        throw new ApiError(100, "One of the parameters specified was missing or invalid: playlist");
    }

    // execute.getPlaylist: owner_id, id, need_owner, need_playlist, audio_offset, audio_count; the owner's name, the playlist
    // and a page of its audios
    Object playlistGet(JSONObject me, Map<String, String> params) throws JSONException, ApiError {
        int owner = Integer.parseInt(params.getOrDefault("owner_id", String.valueOf(me.getInt("id"))));
        JSONObject p = playlist(owner, Integer.parseInt(params.getOrDefault("id", "0")));
        Map<String, String> page = new HashMap<>();
        page.put("offset", params.getOrDefault("audio_offset", "0"));
        page.put("count", params.getOrDefault("audio_count", "0"));
        JSONObject out = new JSONObject().put("audios", list(audiosById(p.optJSONArray("audio_ids")), page));
        if ("1".equals(params.get("need_owner"))) {
            JSONObject o = owner > 0 ? user(owner) : find("groups", -owner);
            out.put("owner", new JSONObject().put("name", o == null ? "" : owner > 0
                    ? o.optString("first_name") + " " + o.optString("last_name") : o.optString("name")));
        }
        if ("1".equals(params.get("need_playlist"))) {
            out.put("playlist", playlistShown(p));
        }
        return out;
    }

    // audio.addToPlaylist: owner_id, playlist_id, audio_ids ("owner_id_id,..."); the user's own playlist gets the audios
    // (unknown ones skipped); answers the playlist and the ids added
    Object audioAddToPlaylist(JSONObject me, Map<String, String> params) throws JSONException, ApiError {
        int owner = Integer.parseInt(params.getOrDefault("owner_id", "0"));
        if (owner != me.getInt("id")) {
            throw new ApiError(15, "Access denied");
        }
        JSONObject p = playlist(owner, Integer.parseInt(params.getOrDefault("playlist_id", "0")));
        if (p.optJSONArray("audio_ids") == null) {
            p.put("audio_ids", new JSONArray());
        }
        JSONArray added = new JSONArray();
        for (String pair : params.getOrDefault("audio_ids", "").split(",")) {
            int sep = pair.lastIndexOf('_');
            if (sep > 0 && find("audios", Integer.parseInt(pair.substring(sep + 1).trim())) != null) {
                int id = Integer.parseInt(pair.substring(sep + 1).trim());
                p.getJSONArray("audio_ids").put(id);
                added.put(id);
            }
        }
        return new JSONObject().put("playlist", playlistShown(p)).put("audio_ids", added);
    }

    // audio.getSections: the data's "audio_sections" {id, title, type, source, audio_ids}, each with its audios
    Object audioSections(JSONObject me, Map<String, String> params) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray sections = data.optJSONArray("audio_sections");
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject shown = new JSONObject(sections.getJSONObject(i).toString());
            shown.remove("audio_ids");
            out.add(shown.put("audios", new JSONArray(audiosById(sections.getJSONObject(i).optJSONArray("audio_ids")))));
        }
        return list(out, new HashMap<>());
    }

    // audio.getSectionTracks: section_id, offset, count; a page of the section's audios (unknown section: error 100)
    Object audioSectionTracks(JSONObject me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject section = find("audio_sections", Integer.parseInt(params.getOrDefault("section_id", "0")));
        if (section == null) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: section_id");
        }
        return list(audiosById(section.optJSONArray("audio_ids")), params);
    }

    // money.getTransfers: offset, count, extended, transfer_ids, fields; the user's transfers (sent and received), newest
    // first, with the other users (the names in the cases that fields asks for: the data's names don't decline)
    Object moneyGetTransfers(JSONObject me, Map<String, String> params) throws JSONException {
        int id = me.getInt("id");
        List<JSONObject> mine = new ArrayList<>();
        JSONArray all = data.optJSONArray("money_transfers");
        List<String> ids = Arrays.asList(params.getOrDefault("transfer_ids", "").split(","));
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            if ((t.getInt("from_id") == id || t.getInt("to_id") == id) && (!params.containsKey("transfer_ids") || ids.contains(String.valueOf(t.getInt("id"))))) {
                mine.add(t);
            }
        }
        mine.sort((a, b) -> b.optInt("date") - a.optInt("date"));
        JSONObject out = list(mine, params);
        JSONArray profiles = new JSONArray();
        Set<Integer> seen = new HashSet<>();
        JSONArray items = out.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject t = items.getJSONObject(i);
            int other = t.getInt("from_id") == id ? t.getInt("to_id") : t.getInt("from_id");
            JSONObject u = user(other);
            if (u != null && seen.add(other)) {
                JSONObject p = profile(u);
                for (String field : params.getOrDefault("fields", "").split(",")) {
                    if (field.matches("(first|last)_name_(gen|dat|acc|ins|abl)")) {
                        p.put(field, u.optString(field.substring(0, field.length() - 4)));
                    }
                }
                profiles.put(p);
            }
        }
        return out.put("profiles", profiles);
    }

    // pages.get: owner_id, page_id, need_html; the page's id, owner_id, title and (need_html=1) html
    Object pagesGet(JSONObject me, Map<String, String> params) throws JSONException, ApiError {
        JSONArray pages = data.optJSONArray("pages");
        for (int i = 0; pages != null && i < pages.length(); i++) {
            JSONObject page = pages.getJSONObject(i);
            if (String.valueOf(page.getInt("owner_id")).equals(params.get("owner_id"))
                    && String.valueOf(page.getInt("id")).equals(params.get("page_id"))) {
                JSONObject out = new JSONObject(page.toString());
                if (!"1".equals(params.get("need_html"))) {
                    out.remove("html");
                }
                return out;
            }
        }
        throw new ApiError(140, "Page not found");
    }

    /** The catalog's entry {gift, price[, gifts_left]} of the gift, or null. */
    JSONObject catalogGift(int giftId) throws JSONException {
        JSONArray categories = data.optJSONArray("gift_categories");
        for (int i = 0; categories != null && i < categories.length(); i++) {
            JSONArray items = categories.getJSONObject(i).getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                if (items.getJSONObject(j).getJSONObject("gift").getInt("id") == giftId) {
                    return items.getJSONObject(j);
                }
            }
        }
        return null;
    }

    // gifts.getCatalog: user_id (optional); the user's balance (votes), the categories {name, title, items}
    Object giftsGetCatalog(JSONObject me, Map<String, String> params) throws JSONException {
        JSONArray categories = data.optJSONArray("gift_categories");
        for (int i = 0; categories != null && i < categories.length(); i++) {
            JSONArray items = categories.getJSONObject(i).getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                item.put("disabled", item.has("gifts_left") && item.getInt("gifts_left") <= 0 ? 1 : 0);
            }
        }
        return new JSONObject().put("balance", me.optInt("balance")).put("items", categories == null ? new JSONArray() : categories)
                .put("notifications", new JSONArray());
    }

    // gifts.send: user_ids, gift_id, message, privacy; takes price x users from the balance, kept on each recipient
    Object giftsSend(JSONObject me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject item = catalogGift(Integer.parseInt(params.getOrDefault("gift_id", "0")));
        String ids = params.getOrDefault("user_ids", "");
        if (item == null || ids.isEmpty()) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: gift_id, user_ids");
        }
        String[] users = ids.split(",");
        int cost = item.getInt("price") * users.length;
        if (cost > me.optInt("balance")) {
            throw new ApiError(1500, "Not enough votes");
        }
        if (item.has("gifts_left") && item.getInt("gifts_left") < users.length) {
            throw new ApiError(1501, "The gift is sold out");
        }
        me.put("balance", me.optInt("balance") - cost);
        if (item.has("gifts_left")) {
            item.put("gifts_left", item.getInt("gifts_left") - users.length);
        }
        for (String u : users) {
            insert("gifts", new JSONObject().put("user_id", Integer.parseInt(u.trim())).put("from_id", me.getInt("id"))
                    .put("gift", item.getJSONObject("gift")).put("date", System.currentTimeMillis() / 1000)
                    .put("message", params.getOrDefault("message", "")).put("privacy", Integer.parseInt(params.getOrDefault("privacy", "0"))));
        }
        JSONObject out = new JSONObject().put("withdrawn_votes", cost);
        if (item.has("gifts_left")) {
            out.put("gifts_left", item.getInt("gifts_left"));
        }
        return out;
    }

    // gifts.get: user_id, offset, count, extended; the user's gifts, newest first; a private gift names its sender
    // only to the recipient
    Object giftsGet(JSONObject me, Map<String, String> params) throws JSONException {
        int owner = Integer.parseInt(params.getOrDefault("user_id", String.valueOf(me.getInt("id"))));
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = data.optJSONArray("gifts");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject g = all.getJSONObject(i);
            if (g.getInt("user_id") == owner) {
                JSONObject shown = new JSONObject(g.toString());
                shown.remove("user_id");
                if (g.optInt("privacy") != 0 && owner != me.getInt("id")) {
                    shown.put("from_id", 0);
                }
                rows.add(shown);
            }
        }
        rows.sort((a, b) -> b.optInt("date") - a.optInt("date"));
        JSONObject out = list(rows, params);
        JSONArray profiles = new JSONArray();
        Set<Integer> seen = new HashSet<>();
        JSONArray items = out.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            int from = items.getJSONObject(i).getInt("from_id");
            JSONObject u = from > 0 ? user(from) : null;
            if (u != null && seen.add(from)) {
                profiles.put(profile(u));
            }
        }
        return out.put("profiles", profiles);
    }

    // store.getCatalog: type, user_id (a gift's recipient: packs marked as that user has them), ref; the tab "new" with every
    // pack, newest first, a tab for each "section" the packs name, and the banners of the data
    Object storeGetCatalog(JSONObject me, Map<String, String> params) throws JSONException {
        JSONObject owner = params.containsKey("user_id") ? user(Integer.parseInt(params.get("user_id"))) : me;
        JSONArray has = owner == null ? null : owner.optJSONArray("sticker_packs");
        List<JSONObject> packs = new ArrayList<>();
        JSONArray rows = data.optJSONArray("sticker_packs");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject pack = new JSONObject(rows.getJSONObject(i).toString());
            boolean purchased = false;
            for (int j = 0; has != null && j < has.length(); j++) {
                purchased |= has.getInt(j) == pack.getInt("id");
            }
            packs.add(pack.put("purchased", purchased ? 1 : 0));
        }
        packs.sort((a, b) -> b.optInt("id") - a.optInt("id"));
        Map<String, JSONObject> sections = new java.util.LinkedHashMap<>();
        sections.put("new", new JSONObject().put("id", "new").put("title", "New").put("items", new JSONArray()));
        for (JSONObject pack : packs) {
            sections.get("new").getJSONArray("items").put(pack);
            String section = pack.optString("section", "");
            if (!section.isEmpty()) {
                if (!sections.containsKey(section)) {
                    sections.put(section, new JSONObject().put("id", section).put("title", section).put("items", new JSONArray()));
                }
                sections.get(section).getJSONArray("items").put(pack);
            }
        }
        JSONArray banners = new JSONArray();
        JSONArray wanted = data.optJSONArray("store_banners");
        for (int i = 0; wanted != null && i < wanted.length(); i++) {
            JSONObject b = new JSONObject(wanted.getJSONObject(i).toString());
            for (JSONObject pack : packs) {
                if (pack.getInt("id") == b.optInt("pack_id")) {
                    b.put("stock_item", pack);
                }
            }
            b.remove("pack_id");
            banners.put(b);
        }
        return new JSONObject().put("sections", new JSONArray(sections.values())).put("banners", banners)
                .put("notifications", new JSONArray());
    }

    // account.getPrivacySettings: the data's "privacy_sections" {name, title} and "privacy_settings" {key, title, section,
    // supported_categories, default}, each with its value {category[, owners {allowed, excluded}]}: the user's own (set by
    // account.setPrivacy, kept in the user's "privacy") or the default
    Object privacyGet(JSONObject me, Map<String, String> params) throws JSONException {
        JSONArray settings = new JSONArray();
        JSONArray all = data.optJSONArray("privacy_settings");
        JSONObject mine = me.optJSONObject("privacy");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject s = new JSONObject(all.getJSONObject(i).toString());
            String value = mine != null && mine.has(s.getString("key")) ? mine.getString(s.getString("key")) : s.optString("default", "all");
            s.remove("default");
            settings.put(s.put("value", privacyValue(value)));
        }
        JSONArray sections = data.optJSONArray("privacy_sections");
        return new JSONObject().put("sections", sections == null ? new JSONArray() : sections).put("settings", settings);
    }

    /** A privacy value "friends,-5,7" as {category, owners {allowed: [7], excluded: [5]}}. */
    static JSONObject privacyValue(String value) throws JSONException {
        JSONObject out = new JSONObject();
        JSONArray allowed = new JSONArray(), excluded = new JSONArray();
        for (String part : value.split(",")) {
            if (part.matches("-?\\d+")) {
                (part.startsWith("-") ? excluded : allowed).put(Math.abs(Integer.parseInt(part)));
            } else if (!out.has("category")) {
                out.put("category", part);
            }
        }
        if (allowed.length() > 0 || excluded.length() > 0) {
            out.put("owners", new JSONObject().put("allowed", allowed).put("excluded", excluded));
        }
        return out;
    }

    // account.setPrivacy: key, value (categories the setting supports and user ids, "-id" excluded); kept on the user
    Object privacySet(JSONObject me, Map<String, String> params) throws JSONException, ApiError {
        String key = params.getOrDefault("key", "");
        String value = params.getOrDefault("value", "");
        JSONArray all = data.optJSONArray("privacy_settings");
        for (int i = 0; all != null && i < all.length(); i++) {
            if (all.getJSONObject(i).getString("key").equals(key)) {
                JSONArray supported = all.getJSONObject(i).getJSONArray("supported_categories");
                for (String part : value.split(",")) {
                    if (!part.matches("-?\\d+") && !supported.toString().contains("\"" + part + "\"")) {
                        throw new ApiError(100, "One of the parameters specified was missing or invalid: value");
                    }
                }
                if (me.optJSONObject("privacy") == null) {
                    me.put("privacy", new JSONObject());
                }
                me.getJSONObject("privacy").put(key, value);
                return privacyValue(value);
            }
        }
        throw new ApiError(100, "One of the parameters specified was missing or invalid: key");
    }

    /** The profiles of the users whose ids are listed. */
    List<JSONObject> profiles(JSONArray ids) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (user(ids.getInt(i)) != null) {
                out.add(profile(user(ids.getInt(i))));
            }
        }
        return out;
    }

    // account.ban / account.unban: owner_id; the user's "banned" list gains or loses the user (unknown user: error 113)
    Object ban(JSONObject me, Map<String, String> params, boolean ban) throws JSONException, ApiError {
        int id = Integer.parseInt(params.getOrDefault("owner_id", "0"));
        if (user(id) == null || id == me.getInt("id")) {
            throw new ApiError(113, "Invalid user id");
        }
        JSONArray banned = new JSONArray();
        JSONArray old = me.optJSONArray("banned");
        for (int i = 0; old != null && i < old.length(); i++) {
            if (old.getInt(i) != id) {
                banned.put(old.getInt(i));
            }
        }
        me.put("banned", ban ? banned.put(id) : banned);
        return 1;
    }

    // groups.join / groups.leave: group_id; the user's "groups" list gains or loses the community (unknown: error 100)
    Object join(JSONObject me, Map<String, String> params, boolean join) throws JSONException, ApiError {
        int id = Integer.parseInt(params.getOrDefault("group_id", "0"));
        if (find("groups", id) == null) {
            throw new ApiError(100, "Invalid group id");
        }
        JSONArray groups = new JSONArray();
        JSONArray old = me.optJSONArray("groups");
        for (int i = 0; old != null && i < old.length(); i++) {
            if (old.getInt(i) != id) {
                groups.put(old.getInt(i));
            }
        }
        me.put("groups", join ? groups.put(id) : groups);
        return 1;
    }

    // audio.search: q, search_own (1: the user's own audios only), performer_only (1: artists only), offset, count; the
    // audios whose artist or title holds q (case ignored), the user's own first
    Object audioSearch(JSONObject me, Map<String, String> params) throws JSONException {
        String q = params.getOrDefault("q", "").toLowerCase();
        boolean performerOnly = "1".equals(params.get("performer_only"));
        int id = me.getInt("id");
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = data.optJSONArray("audios");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            boolean hit = a.optString("artist").toLowerCase().contains(q) || !performerOnly && a.optString("title").toLowerCase().contains(q);
            if (!q.isEmpty() && hit && (!"1".equals(params.get("search_own")) || a.getInt("owner_id") == id)) {
                found.add(a);
            }
        }
        found.sort((a, b) -> (a.optInt("owner_id") == id ? 0 : 1) - (b.optInt("owner_id") == id ? 0 : 1));
        return list(found, params);
    }

    // audio.searchPlaylists: q; the playlists whose title holds q (case ignored)
    Object audioSearchPlaylists(JSONObject me, Map<String, String> params) throws JSONException {
        String q = params.getOrDefault("q", "").toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = data.optJSONArray("playlists");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject pl = all.getJSONObject(i);
            if (!q.isEmpty() && pl.optString("title").toLowerCase().contains(q)) {
                found.add(playlistShown(pl));
            }
        }
        return list(found, params);
    }

    // polls.create: owner_id (the user or a group), question, add_answers (a JSON array of texts); answers the new poll
    Object pollsCreate(JSONObject me, Map<String, String> params) throws JSONException, ApiError {
        JSONArray texts = new JSONArray(params.getOrDefault("add_answers", "[]"));
        if (params.getOrDefault("question", "").trim().isEmpty() || texts.length() == 0) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: question, add_answers");
        }
        JSONObject poll = insert("polls", new JSONObject().put("owner_id", Integer.parseInt(params.getOrDefault("owner_id",
                String.valueOf(me.getInt("id"))))).put("question", params.get("question"))
                .put("created", System.currentTimeMillis() / 1000).put("votes", 0).put("can_vote", true));
        JSONArray answers = new JSONArray();
        for (int i = 0; i < texts.length(); i++) {
            answers.put(new JSONObject().put("id", poll.getInt("id") * 100 + i + 1).put("text", texts.getString(i))
                    .put("votes", 0).put("rate", 0));
        }
        return poll.put("answers", answers);
    }

    // audio.getPopularQueries: count; the artists of the data, those with most audios first
    Object audioPopularQueries(JSONObject me, Map<String, String> params) throws JSONException {
        Map<String, Integer> tracks = new HashMap<>();
        JSONArray all = data.optJSONArray("audios");
        for (int i = 0; all != null && i < all.length(); i++) {
            tracks.merge(all.getJSONObject(i).optString("artist"), 1, Integer::sum);
        }
        List<String> artists = new ArrayList<>(tracks.keySet());
        artists.sort((a, b) -> tracks.get(b) - tracks.get(a) != 0 ? tracks.get(b) - tracks.get(a) : a.compareTo(b));
        int count = Integer.parseInt(params.getOrDefault("count", "0"));
        List<String> shown = count > 0 && count < artists.size() ? artists.subList(0, count) : artists;
        return new JSONObject().put("count", shown.size()).put("items", new JSONArray(shown));
    }

    // audio.getSearchHints: q; the artists and titles of the data that start with q (case ignored), each once
    Object audioSearchHints(JSONObject me, Map<String, String> params) throws JSONException {
        String q = params.getOrDefault("q", "").toLowerCase();
        Set<String> hints = new java.util.LinkedHashSet<>();
        JSONArray all = data.optJSONArray("audios");
        for (int i = 0; all != null && !q.isEmpty() && i < all.length(); i++) {
            for (String s : new String[]{all.getJSONObject(i).optString("artist"), all.getJSONObject(i).optString("title")}) {
                if (s.toLowerCase().startsWith(q)) {
                    hints.add(s);
                }
            }
        }
        return new JSONObject().put("count", hints.size()).put("items", new JSONArray(hints));
    }

    // audio.createPlaylist / audio.editPlaylist: owner_id (the user's own), playlist_id (edit), title, description,
    // audio_ids ("owner_id_id,...", the whole list in order; unknown ones skipped); create answers the new playlist, edit 1
    Object playlistSave(JSONObject me, Map<String, String> params, boolean create) throws JSONException, ApiError {
        int owner = Integer.parseInt(params.getOrDefault("owner_id", "0"));
        if (owner != me.getInt("id")) {
            throw new ApiError(15, "Access denied");
        }
        if (params.getOrDefault("title", "").trim().isEmpty()) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: title");
        }
        JSONObject p = create ? insert("playlists", new JSONObject().put("owner_id", owner).put("type", 0))
                : playlist(owner, Integer.parseInt(params.getOrDefault("playlist_id", "0")));
        JSONArray ids = new JSONArray();
        for (String pair : params.getOrDefault("audio_ids", "").split(",")) {
            int sep = pair.lastIndexOf('_');
            if (sep > 0 && find("audios", Integer.parseInt(pair.substring(sep + 1).trim())) != null) {
                ids.put(Integer.parseInt(pair.substring(sep + 1).trim()));
            }
        }
        p.put("title", params.get("title")).put("description", params.getOrDefault("description", "")).put("audio_ids", ids)
                .put("update_time", System.currentTimeMillis() / 1000);
        return create ? playlistShown(p) : 1;
    }

    // audio.add: owner_id, audio_id; a copy of the audio among the user's own; answers the copy's id
    Object audioAdd(JSONObject me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject a = find("audios", Integer.parseInt(params.getOrDefault("audio_id", "0")));
        if (a == null || !String.valueOf(a.getInt("owner_id")).equals(params.get("owner_id"))) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: audio_id");
        }
        JSONObject copy = new JSONObject(a.toString()).put("owner_id", me.getInt("id"));
        copy.remove("id");
        return insert("audios", copy).getInt("id");
    }

    // audio.delete: owner_id (the user's own), audio_id; the audio leaves the data until audio.restore
    Object audioDelete(JSONObject me, Map<String, String> params) throws JSONException, ApiError {
        if (!String.valueOf(me.getInt("id")).equals(params.get("owner_id"))) {
            throw new ApiError(15, "Access denied");
        }
        JSONArray all = data.getJSONArray("audios");
        for (int i = 0; i < all.length(); i++) {
            if (String.valueOf(all.getJSONObject(i).getInt("id")).equals(params.get("audio_id"))
                    && all.getJSONObject(i).getInt("owner_id") == me.getInt("id")) {
                deletedAudios.put(all.getJSONObject(i).getInt("id"), all.getJSONObject(i));
                all.remove(i);
                return 1;
            }
        }
        throw new ApiError(100, "One of the parameters specified was missing or invalid: audio_id");
    }

    // audio.restore: owner_id, audio_id (an audio the user deleted); answers the audio, back among the user's own
    Object audioRestore(JSONObject me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject a = deletedAudios.get(Integer.parseInt(params.getOrDefault("audio_id", "0")));
        if (a == null || a.getInt("owner_id") != me.getInt("id")) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: audio_id");
        }
        deletedAudios.remove(a.getInt("id"));
        data.getJSONArray("audios").put(a);
        return a;
    }

    // audio.setBroadcast: audio ("owner_id_id"; absent: stop), target_ids (the user's id, -id of a group that lists the user
    // in its "admin_ids"); the pages' "status_audio" becomes the audio; answers the ids that took it
    Object audioSetBroadcast(JSONObject me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject audio = null;
        if (params.containsKey("audio")) {
            String pair = params.get("audio");
            audio = find("audios", Integer.parseInt(pair.substring(pair.lastIndexOf('_') + 1)));
            if (audio == null) {
                throw new ApiError(100, "One of the parameters specified was missing or invalid: audio");
            }
        }
        JSONArray out = new JSONArray();
        for (String t : params.getOrDefault("target_ids", String.valueOf(me.getInt("id"))).split(",")) {
            int target = Integer.parseInt(t.trim());
            JSONObject page = target == me.getInt("id") ? me : target < 0 ? find("groups", -target) : null;
            JSONArray admins = page == null || page == me ? null : page.optJSONArray("admin_ids");
            if (page == me || has(admins, me.getInt("id"))) {
                if (audio == null) {
                    page.remove("status_audio");
                } else {
                    page.put("status_audio", audio);
                }
                out.put(target);
            }
        }
        return out;
    }

    // video.get: owner_id, album_id (-1: the owner's uploaded videos, -2: those the owner added), offset, count
    Object videoGet(JSONObject me, Map<String, String> params) throws JSONException {
        int owner = Integer.parseInt(params.getOrDefault("owner_id", String.valueOf(me.getInt("id"))));
        if ("-2".equals(params.get("album_id"))) {
            return videos(me, params, "added_by", owner);
        }
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject v : owned("videos", owner)) {
            rows.add(videoShown(me, v));
        }
        rows.sort((a, b) -> b.optInt("date") - a.optInt("date"));
        return list(rows, params);
    }

    /** A page of the data's "videos" whose list field (added_by, tagged) holds the user id, newest first. */
    JSONObject videos(JSONObject me, Map<String, String> params, String field, int user) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = data.optJSONArray("videos");
        for (int i = 0; all != null && i < all.length(); i++) {
            if (has(all.getJSONObject(i).optJSONArray(field), user)) {
                rows.add(videoShown(me, all.getJSONObject(i)));
            }
        }
        rows.sort((a, b) -> b.optInt("date") - a.optInt("date"));
        return list(rows, params);
    }

    /** A video as the API shows it: is_added for the signed-in user instead of the stand-in's added_by and tagged. */
    static JSONObject videoShown(JSONObject me, JSONObject v) throws JSONException {
        JSONObject shown = new JSONObject(v.toString());
        shown.remove("added_by");
        shown.remove("tagged");
        JSONArray added = v.optJSONArray("added_by");
        return shown.put("is_added", has(added, me.getInt("id")) ? 1 : 0);
    }

    // execute.getNotificationsSettings: device_id; the data's "notification_categories" grouped by their "section"
    // ({section_title, items}), source_count (the user's "wall_subscriptions") and ignore_source_count ("notifications_ignored")
    Object notificationSettingsGet(JSONObject me, Map<String, String> params) throws JSONException, ApiError {
        Map<String, JSONArray> sections = new java.util.LinkedHashMap<>();
        JSONArray all = data.optJSONArray("notification_categories");
        for (int i = 0; all != null && i < all.length(); i++) {
            String section = all.getJSONObject(i).optString("section");
            if (!sections.containsKey(section)) {
                sections.put(section, new JSONArray());
            }
            sections.get(section).put(notificationCategory(me, all.getJSONObject(i).getString("id")));
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, JSONArray> e : sections.entrySet()) {
            out.put(new JSONObject().put("section_title", e.getKey()).put("items", e.getValue()));
        }
        JSONArray sources = me.optJSONArray("wall_subscriptions"), ignored = me.optJSONArray("notifications_ignored");
        return new JSONObject().put("sections", out).put("source_count", sources == null ? 0 : sources.length())
                .put("ignore_source_count", ignored == null ? 0 : ignored.length());
    }

    /** The category as the user has it: the chosen setting (else its "default") enabled, push_value from the user's
     * "push_settings" ("off" while the chosen setting has disabled_pushes). Unknown category: error 100. */
    JSONObject notificationCategory(JSONObject me, String id) throws JSONException, ApiError {
        JSONArray all = data.optJSONArray("notification_categories");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (c.getString("id").equals(id)) {
                JSONObject shown = new JSONObject(c.toString());
                JSONObject chosen = me.optJSONObject("notification_settings");
                String selected = chosen != null && chosen.has(id) ? chosen.getString(id) : c.optString("default");
                boolean pushesOff = false;
                JSONArray settings = shown.optJSONArray("settings");
                for (int j = 0; settings != null && j < settings.length(); j++) {
                    JSONObject option = settings.getJSONObject(j).put("is_enabled", settings.getJSONObject(j).getString("id").equals(selected));
                    pushesOff |= option.getBoolean("is_enabled") && option.optBoolean("disabled_pushes");
                }
                if (c.has("push_key")) {
                    JSONObject push = me.optJSONObject("push_settings");
                    shown.put("push_value", pushesOff ? "off" : push != null ? push.optString(c.getString("push_key"), "on") : "on");
                }
                shown.remove("section");
                shown.remove("default");
                return shown;
            }
        }
        throw new ApiError(100, "One of the parameters specified was missing or invalid: category_id");
    }

    // notifications.enableSettings: device_id, category_id, settings_id (one of the category's settings); kept on the user
    Object notificationSettingsEnable(JSONObject me, Map<String, String> params) throws JSONException, ApiError {
        JSONArray settings = notificationCategory(me, params.get("category_id")).optJSONArray("settings");
        for (int i = 0; settings != null && i < settings.length(); i++) {
            if (settings.getJSONObject(i).getString("id").equals(params.get("settings_id"))) {
                if (me.optJSONObject("notification_settings") == null) {
                    me.put("notification_settings", new JSONObject());
                }
                me.getJSONObject("notification_settings").put(params.get("category_id"), params.get("settings_id"));
                return 1;
            }
        }
        throw new ApiError(100, "One of the parameters specified was missing or invalid: settings_id");
    }

    // account.setPushSettings: key (a category's push_key), value "on" or "off"; kept in the user's "push_settings"
    Object pushSettingsSet(JSONObject me, Map<String, String> params) throws JSONException, ApiError {
        if (!"on".equals(params.get("value")) && !"off".equals(params.get("value")) || params.getOrDefault("key", "").isEmpty()) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: key, value");
        }
        if (me.optJSONObject("push_settings") == null) {
            me.put("push_settings", new JSONObject());
        }
        me.getJSONObject("push_settings").put(params.get("key"), params.get("value"));
        return 1;
    }

    // execute.getWallWithProfile: owner_id, offset, count (20); the owner (a user: users.get fields, friend_status 3 for a
    // friend of the user, else 0, can_post; a community: groups.getById fields), its "status" {text: its "status", audio: its
    // broadcast "status_audio"} and a page of its wall (newest first): "posts" {count, items, profiles, groups} (a
    // community's own "wall" is its wall setting)
    Object wallWithProfile(JSONObject me, Map<String, String> params) throws JSONException, ApiError {
        int owner = Integer.parseInt(params.getOrDefault("owner_id", "0"));
        JSONObject out;
        if (owner > 0 && user(owner) != null) {
            out = profile(user(owner)).put("friend_status", has(me.optJSONArray("friends"), owner) ? 3 : 0).put("can_post", 1);
        } else if (owner < 0 && find("groups", -owner) != null) {
            out = group(me, find("groups", -owner));
        } else {
            throw new ApiError(owner < 0 ? 100 : 113, owner < 0 ? "Invalid group id" : "Invalid user id");
        }
        List<JSONObject> posts = owned("posts", owner);
        posts.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
        int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
        int end = Math.min(posts.size(), offset + Integer.parseInt(params.getOrDefault("count", "20")));
        JSONArray items = new JSONArray(), profiles = new JSONArray(), owners = new JSONArray();
        Set<Integer> seen = new HashSet<>();
        for (int i = offset; i < end; i++) {
            items.put(feedPost(me, posts.get(i), profiles, owners, seen));
        }
        JSONObject page = owner > 0 ? user(owner) : find("groups", -owner);
        return out.put("status", new JSONObject().putOpt("text", page.opt("status")).putOpt("audio", page.opt("status_audio")))
                .put("posts", new JSONObject().put("count", posts.size()).put("items", items).put("profiles", profiles).put("groups", owners));
    }

    // photos.get: owner_id (the signed-in user when absent), album_id, offset, count -> the owner's photos of that album
    Object photosGet(JSONObject me, Map<String, String> params) throws JSONException {
        List<JSONObject> photos = owned("photos", params.containsKey("owner_id") ? Integer.parseInt(params.get("owner_id")) : me.getInt("id"));
        photos.removeIf(photo -> !String.valueOf(photo.optInt("album_id")).equals(params.get("album_id")));
        return list(photos, params);
    }

    /** Whether ids (may be null) holds id. */
    static boolean has(JSONArray ids, int id) throws JSONException {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (ids.getInt(i) == id) {
                return true;
            }
        }
        return false;
    }

    /** The rows of a table whose owner_id is owner. */
    List<JSONObject> owned(String table, int owner) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray rows = data.optJSONArray(table);
        for (int i = 0; rows != null && i < rows.length(); i++) {
            if (rows.getJSONObject(i).getInt("owner_id") == owner) {
                out.add(rows.getJSONObject(i));
            }
        }
        return out;
    }

    /** {count, items} for the page offset/count (count absent: all) of rows. */
    static JSONObject list(List<JSONObject> rows, Map<String, String> params) throws JSONException {
        // A count that is absent or 0 gives every row here; the real methods apply their own
        // default count when none is passed.
        int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
        int count = Integer.parseInt(params.getOrDefault("count", "0"));
        JSONArray items = new JSONArray();
        for (int i = offset; i < rows.size() && (count <= 0 || i < offset + count); i++) {
            items.put(rows.get(i));
        }
        return new JSONObject().put("count", rows.size()).put("items", items);
    }

    JSONObject find(String table, int id) throws JSONException {
        JSONArray rows = data.optJSONArray(table);
        for (int i = 0; rows != null && i < rows.length(); i++) {
            if (rows.getJSONObject(i).getInt("id") == id) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    JSONObject user(int id) throws JSONException {
        return find("users", id);
    }

    /** A user as the API shows it: without the sign-in fields and the stand-in's own lists. */
    static JSONObject profile(JSONObject user) throws JSONException {
        // Every stored field but those removed below comes back, so users.get and the other
        // methods return the whole record whatever fields asks for; the real API returns the name
        // fields and only the extra fields requested.
        JSONObject p = new JSONObject(user.toString());
        for (String own : new String[]{"login", "password", "friends", "groups", "counters", "sticker_packs", "favorite_stickers", "fave_users", "balance", "privacy", "banned",
                "wall_subscriptions", "notifications_ignored", "notification_settings", "push_settings", "friend_requests",
                "friend_suggestions_hidden", "recommendations_viewed", "search_recents"}) {
            p.remove(own);
        }
        return p;
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static void answer(HttpExchange exchange, JSONObject json) throws IOException {
        byte[] out = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
