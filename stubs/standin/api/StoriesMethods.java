/*
 * Part of the web API stand-in (ApiStandIn): the methods of stories, live videos, documents, sticker store.
 */
package standin.api;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class StoriesMethods {
    /** The story uploads that stories.get*UploadServer opened, by the key of their upload address: {user, params}. */
    static final Map<String, Object[]> storyUploads = new ConcurrentHashMap<>();

    private StoriesMethods() {
    }

    static void register(ApiStandIn api) {
        // newsfeed.get: its first page brings the stories row (the stories of the user's sources, as stories.get)
        ApiStandIn.Method feed = api.methods.get("newsfeed.get");
        api.methods.put("newsfeed.get", (me, p) -> {
            JSONObject out = (JSONObject) feed.call(me, p);
            if (p.getOrDefault("start_from", "").isEmpty()) {
                out.put("stories", stories(api, me, feedStories(api, me)));
            }
            return out;
        });
        api.methods.put("stories.get", (me, p) -> stories(api, me, p.containsKey("owner_id")
                ? ownStories(api, Integer.parseInt(p.get("owner_id"))) : feedStories(api, me)));
        api.methods.put("stories.getById", (me, p) -> {
            // stories: "ownerId_storyId[_accessKey]", comma separated
            List<JSONObject> found = new ArrayList<>();
            for (String key : p.getOrDefault("stories", "").split(",")) {
                String[] parts = key.trim().split("_");
                JSONObject s = parts.length >= 2 ? api.find("stories", Integer.parseInt(parts[1])) : null;
                if (s != null && String.valueOf(s.getInt("owner_id")).equals(parts[0])) {
                    found.add(s);
                }
            }
            return stories(api, me, found);
        });
        // execute.getStoriesAndOwners: story_ids (as stories.getById's stories); the stories (as stories.getById, a
        // reply's parent) with their owners as users and groups
        api.methods.put("execute.getStoriesAndOwners", (me, p) -> {
            Map<String, String> byId = new java.util.HashMap<>();
            byId.put("stories", p.getOrDefault("story_ids", ""));
            JSONObject found = (JSONObject) api.methods.get("stories.getById").call(me, byId);
            return new JSONObject().put("stories", found).put("users", found.get("profiles")).put("groups", found.get("groups"));
        });
        api.methods.put("stories.markSeen", (me, p) -> {
            JSONObject s = story(api, p);
            // the owner's own viewing is no view
            if (s.getInt("owner_id") != me.getInt("id") && !ApiStandIn.has(s.optJSONArray("seen_by"), me.getInt("id"))) {
                if (s.optJSONArray("seen_by") == null) {
                    s.put("seen_by", new JSONArray());
                }
                s.getJSONArray("seen_by").put(me.getInt("id"));
            }
            return 1;
        });
        // stories.getViewers: owner_id, story_id, offset, count; the users who saw the user's own story (markSeen), newest first
        api.methods.put("stories.getViewers", (me, p) -> {
            JSONObject s = story(api, p);
            if (s.getInt("owner_id") != me.getInt("id")) {
                throw new ApiStandIn.ApiError(15, "Access denied");
            }
            JSONArray seenBy = s.optJSONArray("seen_by") != null ? s.getJSONArray("seen_by") : new JSONArray();
            int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
            int end = Math.min(seenBy.length(), offset + Integer.parseInt(p.getOrDefault("count", "100")));
            JSONArray items = new JSONArray();
            for (int i = seenBy.length() - 1 - offset; i >= seenBy.length() - end; i--) {
                items.put(ApiStandIn.profile(api.user(seenBy.getInt(i))));
            }
            return new JSONObject().put("count", seenBy.length()).put("items", items);
        });
        api.methods.put("execute.storiesAddBan", (me, p) -> storiesBan(api, me, p, true));
        api.methods.put("execute.storiesDeleteBan", (me, p) -> storiesBan(api, me, p, false));
        api.methods.put("stories.getPhotoUploadServer", (me, p) -> storyUploadServer(api, me, p));
        api.methods.put("stories.getVideoUploadServer", (me, p) -> storyUploadServer(api, me, p));
        api.handlers.put("/upload/story/", exchange -> storyUpload(api, exchange));
        // store.getStockItems: section "purchased" (as the app names the filter) keeps the user's packs, stock_item_ids
        // (a pack's id, or the id of one of its stickers) those packs
        ApiStandIn.Method stock = api.methods.get("store.getStockItems");
        api.methods.put("store.getStockItems", (me, p) -> {
            JSONObject out = (JSONObject) stock.call(me, p);
            JSONArray kept = new JSONArray();
            for (int i = 0; i < out.getJSONArray("items").length(); i++) {
                JSONObject pack = out.getJSONArray("items").getJSONObject(i);
                boolean wanted = !"purchased".equals(p.get("section")) || pack.optInt("purchased") == 1;
                if (wanted && p.containsKey("stock_item_ids")) {
                    wanted = false;
                    for (String id : p.get("stock_item_ids").split(",")) {
                        wanted |= pack.getInt("id") == Integer.parseInt(id.trim()) || packSticker(pack, Integer.parseInt(id.trim())) != null;
                    }
                }
                if (wanted) {
                    kept.put(pack);
                }
            }
            return out.put("count", kept.length()).put("items", kept);
        });
        api.methods.put("store.purchase", (me, p) -> storePurchase(api, me, p));
        // store.hasNewItems: favorite_stickers_version_hash, a hash of the user's "favorite_stickers" (it changes with them)
        api.methods.put("store.hasNewItems", (me, p) -> new JSONObject()
                .put("favorite_stickers_version_hash", Integer.toHexString(("fav" + me.optJSONArray("favorite_stickers")).hashCode())));
        // store.getFavoriteStickers: {count, items}: the user's favorite stickers, newest first
        api.methods.put("store.getFavoriteStickers", (me, p) -> {
            List<JSONObject> items = new ArrayList<>();
            for (int i = 0; me.optJSONArray("favorite_stickers") != null && i < me.getJSONArray("favorite_stickers").length(); i++) {
                JSONObject sticker = ownSticker(api, me, me.getJSONArray("favorite_stickers").getInt(i));
                if (sticker != null) {
                    items.add(sticker);
                }
            }
            return ApiStandIn.list(items, p);
        });
        // store.addStickersToFavorite / store.removeStickersFromFavorite: sticker_ids, stickers of the user's packs (else error
        // 100, and none of them is saved); an added one goes first
        api.methods.put("store.addStickersToFavorite", (me, p) -> favorites(api, me, p, true));
        api.methods.put("store.removeStickersFromFavorite", (me, p) -> favorites(api, me, p, false));
        api.methods.put("newsfeed.getRecommendedLiveVideos", (me, p) -> recommendedLives(api, me));
        // video.getRecommendedLiveVideos (the live player's other broadcasts to swipe to): the lives on air with their owners
        api.methods.put("video.getRecommendedLiveVideos", (me, p) -> {
            JSONObject lives = (JSONObject) recommendedLives(api, me);
            JSONArray items = new JSONArray();
            for (int i = 0; i < lives.getJSONArray("items").length(); i++) {
                items.put(lives.getJSONArray("items").getJSONObject(i).getJSONArray("attachments").getJSONObject(0).getJSONObject("video"));
            }
            return lives.put("items", items).put("count", items.length());
        });
        // video.liveHeartbeat: owner_id, video_id; the user watches the broadcast: its spectators (the data's and the
        // signed-in users watching); video.liveStopHeartbeat: the user stops watching
        api.methods.put("video.liveHeartbeat", (me, p) -> {
            JSONObject v = watch(api, me, p, true);
            return new JSONObject().put("spectators", v.optInt("spectators") + v.getJSONArray("watching").length());
        });
        api.methods.put("video.liveStopHeartbeat", (me, p) -> {
            watch(api, me, p, false);
            return 1;
        });
        // video.getLongPollServer: owner_id, video_id (a broadcast on air, else error 100); {url}: the address of its events
        api.methods.put("video.getLongPollServer", (me, p) -> new JSONObject().put("url", api.base + "/live/" + onAir(api, p).getInt("id") + "?ts=0"));
        api.handlers.put("/live/", exchange -> liveEvents(api, exchange));
        // video.get with videos and extended (the live player's video with its owner): the owners in profiles/groups
        ApiStandIn.Method videoGet = api.methods.get("video.get");
        api.methods.put("video.get", (me, p) -> {
            JSONObject out = (JSONObject) videoGet.call(me, p);
            if (p.containsKey("videos") && "1".equals(p.get("extended"))) {
                JSONArray profiles = new JSONArray(), groups = new JSONArray();
                for (int i = 0; i < out.getJSONArray("items").length(); i++) {
                    int owner = out.getJSONArray("items").getJSONObject(i).getInt("owner_id");
                    if (owner > 0 && api.user(owner) != null) {
                        profiles.put(ApiStandIn.profile(api.user(owner)));
                    } else if (owner < 0 && api.find("groups", -owner) != null) {
                        groups.put(api.group(me, api.find("groups", -owner)));
                    }
                }
                out.put("profiles", profiles).put("groups", groups);
            }
            return out;
        });
    }

    /** The live video that owner_id and video_id name, with the user added to (or taken from) its "watching"; or error 100. */
    static JSONObject watch(ApiStandIn api, JSONObject me, Map<String, String> p, boolean watching) throws JSONException, ApiStandIn.ApiError {
        JSONObject v = onAir(api, p);
        JSONArray list = v.optJSONArray("watching") != null ? v.getJSONArray("watching") : new JSONArray();
        for (int i = list.length() - 1; i >= 0; i--) {
            if (list.getInt(i) == me.getInt("id")) {
                list.remove(i);
            }
        }
        if (watching) {
            list.put(me.getInt("id"));
        }
        v.put("watching", list);
        return v;
    }

    /** The live video on air that owner_id and video_id name; or error 100. */
    static JSONObject onAir(ApiStandIn api, Map<String, String> p) throws JSONException, ApiStandIn.ApiError {
        JSONObject v = api.find("videos", Integer.parseInt(p.getOrDefault("video_id", "0")));
        if (v == null || !String.valueOf(v.getInt("owner_id")).equals(p.get("owner_id")) || !"started".equals(v.optString("live_status"))) {
            throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: video_id");
        }
        return v;
    }

    // GET /live/<video_id>?ts: the broadcast's events after the first ts, {ts: the count so far, events}: its "live_comments"
    // of the data, each a comment (type 1); with none new the answer waits a second, as a long poll does
    static void liveEvents(ApiStandIn api, HttpExchange exchange) throws IOException {
        try {
            JSONObject v = api.find("videos", Integer.parseInt(exchange.getRequestURI().getPath().substring("/live/".length())));
            JSONArray comments = v != null && v.optJSONArray("live_comments") != null ? v.getJSONArray("live_comments") : new JSONArray();
            JSONArray events = new JSONArray();
            for (int i = Integer.parseInt(ApiStandIn.form(exchange).getOrDefault("ts", "0")); i < comments.length(); i++) {
                events.put(new JSONObject(comments.getJSONObject(i).toString()).put("type", 1).put("id", i + 1));
            }
            if (events.length() == 0) {
                Thread.sleep(1000);
            }
            ApiStandIn.answer(exchange, new JSONObject().put("ts", comments.length()).put("events", events));
        } catch (InterruptedException | JSONException e) {
            throw new IOException(e);
        }
    }

    // newsfeed.getRecommendedLiveVideos: extended; the live videos on air ("live_status" started),
    // most watched first, each an entry {type "video", source_id, post_id, date, text: the title, attachments: the video},
    // with their owners in profiles/groups
    static Object recommendedLives(ApiStandIn api, JSONObject me) throws JSONException {
        List<JSONObject> lives = new ArrayList<>();
        JSONArray videos = api.data.optJSONArray("videos");
        for (int i = 0; videos != null && i < videos.length(); i++) {
            if ("started".equals(videos.getJSONObject(i).optString("live_status"))) {
                lives.add(videos.getJSONObject(i));
            }
        }
        lives.sort((a, b) -> b.optInt("spectators") - a.optInt("spectators"));
        JSONArray items = new JSONArray(), profiles = new JSONArray(), groups = new JSONArray();
        java.util.Set<Integer> owners = new java.util.HashSet<>();
        for (JSONObject v : lives) {
            int owner = v.getInt("owner_id");
            items.put(new JSONObject().put("type", "video").put("source_id", owner).put("post_id", v.getInt("id"))
                    .put("date", v.optLong("date")).put("text", v.optString("title"))
                    .put("attachments", new JSONArray().put(new JSONObject().put("type", "video").put("video", ApiStandIn.videoShown(me, v)))));
            if (owners.add(owner)) {
                if (owner > 0 && api.user(owner) != null) {
                    profiles.put(ApiStandIn.profile(api.user(owner)));
                } else if (owner < 0 && api.find("groups", -owner) != null) {
                    groups.put(api.group(me, api.find("groups", -owner)));
                }
            }
        }
        return new JSONObject().put("items", items).put("profiles", profiles).put("groups", groups)
                .put("next_from", "");
    }

    /** The pack's sticker with that id, or null. */
    static JSONObject packSticker(JSONObject pack, int stickerId) {
        JSONObject stickers = pack.optJSONObject("stickers");
        JSONArray items = stickers == null ? null : stickers.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject st = items.optJSONObject(i);
            if (st != null && (st.optInt("id") == stickerId || st.optInt("sticker_id") == stickerId)) {
                return st;
            }
        }
        return null;
    }

    static Object favorites(ApiStandIn api, JSONObject me, Map<String, String> p, boolean add) throws JSONException, ApiStandIn.ApiError {
        List<Integer> stickers = new ArrayList<>();
        for (String id : p.getOrDefault("sticker_ids", "").split(",")) {
            JSONObject sticker = id.trim().matches("\\d+") ? ownSticker(api, me, Integer.parseInt(id.trim())) : null;
            if (sticker == null) {
                throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: sticker_ids");
            }
            stickers.add(sticker.getInt("sticker_id"));
        }
        for (int sticker : stickers) {
            JSONArray ids = new JSONArray(), old = me.optJSONArray("favorite_stickers");
            if (add) {
                ids.put(sticker);
            }
            for (int i = 0; old != null && i < old.length(); i++) {
                if (old.getInt(i) != sticker) {
                    ids.put(old.getInt(i));
                }
            }
            me.put("favorite_stickers", ids);
        }
        return 1;
    }

    /** The sticker of one of the user's packs with that id, or null. */
    static JSONObject ownSticker(ApiStandIn api, JSONObject me, int stickerId) throws JSONException {
        JSONArray packs = api.data.getJSONArray("sticker_packs");
        for (int i = 0; i < packs.length(); i++) {
            JSONObject sticker = packSticker(packs.getJSONObject(i), stickerId);
            if (sticker != null && ApiStandIn.has(me.optJSONArray("sticker_packs"), packs.getJSONObject(i).getInt("id"))) {
                return sticker;
            }
        }
        return null;
    }

    // store.purchase: type "stickers", product_id, merchant_product_id (with the app store's receipt for a pack sold
    // there); a free pack joins the user's packs, a balance pack takes its price from the user's balance, an app store
    // pack needs the app store's purchase: its merchant_product_id and a receipt
    static Object storePurchase(ApiStandIn api, JSONObject me, Map<String, String> p) throws JSONException, ApiStandIn.ApiError {
        JSONObject pack = p.containsKey("product_id") ? api.find("sticker_packs", Integer.parseInt(p.get("product_id"))) : null;
        if (pack == null) {
            throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: product_id");
        }
        if (ApiStandIn.has(me.optJSONArray("sticker_packs"), pack.getInt("id"))) {
            throw new ApiStandIn.ApiError(1500, "The product is already purchased");
        }
        String type = pack.optString("payment_type", "free");
        if ("inapp".equals(type) && (!pack.optString("merchant_product_id").equals(p.get("merchant_product_id"))
                || p.get("receipt") == null || p.get("receipt").isEmpty())) {
            throw new ApiStandIn.ApiError(1501, "The product is sold through the app store");
        }
        if ("balance".equals(type)) {
            if (me.optInt("balance") < pack.optInt("price")) {
                throw new ApiStandIn.ApiError(1502, "Not enough votes");
            }
            me.put("balance", me.optInt("balance") - pack.optInt("price"));
        }
        if (me.optJSONArray("sticker_packs") == null) {
            me.put("sticker_packs", new JSONArray());
        }
        me.getJSONArray("sticker_packs").put(pack.getInt("id"));
        return new JSONObject().put("state", "purchased").put("product_id", pack.getInt("id"));
    }

    /** The stories of the user's feed: the user's own, the friends' and the groups', less the owners the user hid. */
    static List<JSONObject> feedStories(ApiStandIn api, JSONObject me) throws JSONException {
        List<Integer> owners = new ArrayList<>();
        owners.add(me.getInt("id"));
        JSONArray friends = me.optJSONArray("friends");
        for (int i = 0; friends != null && i < friends.length(); i++) {
            owners.add(friends.getInt(i));
        }
        JSONArray groups = me.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            owners.add(-groups.getInt(i));
        }
        List<JSONObject> out = new ArrayList<>();
        for (int owner : owners) {
            if (!ApiStandIn.has(me.optJSONArray("stories_banned"), owner)) {
                out.addAll(ownStories(api, owner));
            }
        }
        return out;
    }

    /** The owner's stories, less the ones only sent to friends (add_to_news 0). */
    static List<JSONObject> ownStories(ApiStandIn api, int owner) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : api.owned("stories", owner)) {
            if (s.optInt("add_to_news", 1) == 1) {
                out.add(s);
            }
        }
        return out;
    }

    /** {count, items (one array of stories an owner, owners with unseen stories first), profiles, groups}. */
    static JSONObject stories(ApiStandIn api, JSONObject me, List<JSONObject> rows) throws JSONException {
        Map<Integer, JSONArray> byOwner = new LinkedHashMap<>();
        for (JSONObject s : rows) {
            JSONArray list = byOwner.computeIfAbsent(s.getInt("owner_id"), k -> new JSONArray());
            list.put(storyShown(api, me, s));
        }
        List<JSONArray> items = new ArrayList<>(byOwner.values());
        Collections.sort(items, (a, b) -> Boolean.compare(allSeen(a), allSeen(b)));
        JSONArray profiles = new JSONArray(), groups = new JSONArray();
        for (int owner : byOwner.keySet()) {
            if (owner > 0 && api.user(owner) != null) {
                profiles.put(ApiStandIn.profile(api.user(owner)));
            } else if (owner < 0 && api.find("groups", -owner) != null) {
                groups.put(api.group(me, api.find("groups", -owner)));
            }
        }
        return new JSONObject().put("count", items.size()).put("items", new JSONArray(items)).put("profiles", profiles).put("groups", groups);
    }

    static boolean allSeen(JSONArray stories) {
        for (int i = 0; i < stories.length(); i++) {
            if (stories.optJSONObject(i).optInt("seen") == 0) {
                return false;
            }
        }
        return true;
    }

    /** A story as the user sees it: seen by the user, its views, taking replies; for its owner its replies (all, and not seen yet). */
    static JSONObject storyShown(ApiStandIn api, JSONObject me, JSONObject s) throws JSONException {
        JSONObject out = new JSONObject(s.toString());
        out.remove("seen_by");
        JSONArray seenBy = s.optJSONArray("seen_by");
        boolean own = s.getInt("owner_id") == me.getInt("id");
        out.put("seen", ApiStandIn.has(seenBy, me.getInt("id")) || own ? 1 : 0);
        out.put("views", seenBy == null ? 0 : seenBy.length()).put("can_see", 1).put("can_reply", s.optInt("can_reply", 1)).put("can_share", 1);
        if (own) {
            int count = 0, unseen = 0;
            JSONArray all = api.data.optJSONArray("stories");
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject r = all.getJSONObject(i);
                if (r.optInt("parent_story_id") == s.getInt("id") && r.optInt("parent_story_owner_id") == s.getInt("owner_id")) {
                    count++;
                    unseen += ApiStandIn.has(r.optJSONArray("seen_by"), me.getInt("id")) ? 0 : 1;
                }
            }
            out.put("replies", new JSONObject().put("count", count).put("new", unseen));
        }
        return out;
    }

    /** The story that owner_id and story_id name, or error 100. */
    static JSONObject story(ApiStandIn api, Map<String, String> p) throws JSONException, ApiStandIn.ApiError {
        JSONObject s = p.containsKey("story_id") ? api.find("stories", Integer.parseInt(p.get("story_id"))) : null;
        if (s == null || !String.valueOf(s.getInt("owner_id")).equals(p.get("owner_id"))) {
            throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: story_id");
        }
        return s;
    }

    // execute.storiesAddBan / storiesDeleteBan: owners_ids (comma separated); the owners leave (or come back to) the
    // user's stories; answers the user's stories as stories.get
    static Object storiesBan(ApiStandIn api, JSONObject me, Map<String, String> p, boolean ban) throws JSONException {
        JSONArray banned = me.optJSONArray("stories_banned") != null ? me.getJSONArray("stories_banned") : new JSONArray();
        for (String id : p.getOrDefault("owners_ids", "").split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            int owner = Integer.parseInt(id.trim());
            for (int i = banned.length() - 1; i >= 0; i--) {
                if (banned.getInt(i) == owner) {
                    banned.remove(i);
                }
            }
            if (ban) {
                banned.put(owner);
            }
        }
        me.put("stories_banned", banned);
        return stories(api, me, feedStories(api, me));
    }

    // stories.getPhotoUploadServer / getVideoUploadServer: add_to_news, group_id (a community the user manages),
    // user_ids, reply_to_story; the upload address of one story
    static Object storyUploadServer(ApiStandIn api, JSONObject me, Map<String, String> p) throws JSONException, ApiStandIn.ApiError {
        if (p.containsKey("group_id")) {
            JSONObject g = api.find("groups", Integer.parseInt(p.get("group_id")));
            if (g == null || !ApiStandIn.has(g.optJSONArray("admin_ids"), me.getInt("id"))) {
                throw new ApiStandIn.ApiError(15, "Access denied");
            }
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        storyUploads.put(key, new Object[]{me, p});
        return new JSONObject().put("upload_url", api.base + "/upload/story/" + key);
    }

    // POST /upload/story/<key> (part "file", "photo" or "video_file") -> {"response": {"story"}}: the story is published
    // for the user (or the community) of the upload address, its file kept as an upload; with add_to_news 0 it stays out
    // of the owner's stories; each of user_ids gets it in a message (as messages.send)
    static void storyUpload(ApiStandIn api, HttpExchange exchange) throws IOException {
        Object[] upload = storyUploads.remove(exchange.getRequestURI().getPath().substring("/upload/story/".length()));
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ApiStandIn.readBytes(exchange.getRequestBody());
        Object[] part = null;
        boolean video = false;
        for (String name : new String[]{"file", "photo", "video_file"}) {
            if (part == null && type != null && type.contains("boundary=")) {
                part = ApiStandIn.filePart(body, type.substring(type.indexOf("boundary=") + 9), name);
                video = "video_file".equals(name);
            }
        }
        try {
            JSONObject out = new JSONObject();
            if (upload == null || part == null) {
                out.put("error", upload == null ? "unknown upload address" : "no file part");
            } else {
                @SuppressWarnings("unchecked")
                Map<String, String> p = (Map<String, String>) upload[1];
                JSONObject me = (JSONObject) upload[0];
                String token = UUID.randomUUID().toString().replace("-", "");
                api.uploads.put(token, part);
                int owner = p.containsKey("group_id") ? -Integer.parseInt(p.get("group_id")) : me.getInt("id");
                JSONObject story = new JSONObject().put("owner_id", owner).put("date", System.currentTimeMillis() / 1000);
                String url = api.base + "/files/" + token;
                if (video) {
                    story.put("type", "video").put("video", new JSONObject().put("files", new JSONObject().put("mp4_720", url)));
                } else {
                    int width = 0, height = 0;
                    try {
                        java.awt.image.BufferedImage image = ImageIO.read(new ByteArrayInputStream((byte[]) part[1]));
                        if (image != null) {
                            width = image.getWidth();
                            height = image.getHeight();
                        }
                    } catch (IOException ignored) {
                        // not a picture: its size stays unknown
                    }
                    story.put("type", "photo").put("photo", new JSONObject().put("owner_id", owner).put("sizes", new JSONArray()
                            .put(new JSONObject().put("type", "x").put("url", url).put("width", width).put("height", height))));
                }
                if (p.containsKey("reply_to_story")) {
                    String[] parent = p.get("reply_to_story").split("_");
                    story.put("parent_story_owner_id", Integer.parseInt(parent[0])).put("parent_story_id", Integer.parseInt(parent[1]));
                }
                api.insert("stories", story.put("add_to_news", "0".equals(p.get("add_to_news")) ? 0 : 1));
                for (String user : p.getOrDefault("user_ids", "").split(",")) {
                    if (!user.trim().isEmpty()) {
                        Map<String, String> send = new java.util.HashMap<>();
                        send.put("peer_id", user.trim());
                        send.put("attachment", "story" + owner + "_" + story.getInt("id"));
                        api.messagesSend(me, send);
                    }
                }
                out.put("response", new JSONObject().put("story", storyShown(api, me, story)));
            }
            ApiStandIn.answer(exchange, out);
        } catch (JSONException | ApiStandIn.ApiError e) {
            throw new IOException(e);
        }
    }
}
