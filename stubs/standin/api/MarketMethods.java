/*
 * Part of the web API stand-in (ApiStandIn): the methods of a community's market: its items ("markets", the table that
 * likes.add/delete of type "market" keep the likes of), their albums ("market_albums"), and the people who like an item.
 */
package standin.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class MarketMethods {
    private MarketMethods() {
    }

    static void register(ApiStandIn api) {
        // market.getById: item_ids ("owner_id"_"id", comma separated), extended (1: the owners' groups too) -> {count, items[, groups]}
        api.methods.put("market.getById", (me, p) -> {
            JSONArray items = new JSONArray(), groups = new JSONArray();
            for (String key : p.getOrDefault("item_ids", "").split(",")) {
                String[] ids = key.trim().split("_");
                JSONObject row = ids.length == 2 ? find(api, Integer.parseInt(ids[0]), Integer.parseInt(ids[1])) : null;
                if (row != null) {
                    items.put(shown(api, me, row));
                    JSONObject g = row.getInt("owner_id") < 0 ? api.find("groups", -row.getInt("owner_id")) : null;
                    if (g != null) {
                        groups.put(api.group(me, g));
                    }
                }
            }
            JSONObject out = new JSONObject().put("count", items.length()).put("items", items);
            return "1".equals(p.get("extended")) ? out.put("groups", groups) : out;
        });
        // market.get: owner_id, album_id (absent or 0: all), offset, count -> {count, items}
        api.methods.put("market.get", (me, p) -> {
            int album = Integer.parseInt(p.getOrDefault("album_id", "0"));
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject row : goods(api, Integer.parseInt(p.getOrDefault("owner_id", "0")), album)) {
                rows.add(shown(api, me, row));
            }
            return ApiStandIn.list(rows, p);
        });
        // market.getAlbumById: owner_id, album_ids (comma separated) -> {count, items} with each album's item count
        api.methods.put("market.getAlbumById", (me, p) -> {
            int owner = Integer.parseInt(p.getOrDefault("owner_id", "0"));
            List<JSONObject> rows = new ArrayList<>();
            for (String id : p.getOrDefault("album_ids", "").split(",")) {
                for (JSONObject album : api.owned("market_albums", owner)) {
                    if (!id.trim().isEmpty() && album.getInt("id") == Integer.parseInt(id.trim())) {
                        JSONObject shown = new JSONObject(album.toString()).put("count", goods(api, owner, album.getInt("id")).size());
                        api.photoAddress(shown.optJSONObject("photo"));
                        rows.add(shown);
                    }
                }
            }
            return ApiStandIn.list(rows, p);
        });
        // likes.getList: type (post, comment, photo, video, market, topic_comment), owner_id, item_id, friends_only (1: the
        // user's friends alone), offset, count -> {count, items}: the people who like the item, as profiles
        api.methods.put("likes.getList", (me, p) -> {
            String type = p.getOrDefault("type", "post");
            JSONObject row = FeedMethods.item(api, "topic_comment".equals(type) ? "board_comments" : type + "s",
                    Integer.parseInt(p.getOrDefault("owner_id", "0")), Integer.parseInt(p.getOrDefault("item_id", "0")));
            JSONArray likes = row.optJSONArray("likes");
            List<JSONObject> people = new ArrayList<>();
            for (int i = 0; likes != null && i < likes.length(); i++) {
                boolean friend = ApiStandIn.has(me.optJSONArray("friends"), likes.getInt(i));
                JSONObject user = api.user(likes.getInt(i));
                if (user != null && (friend || !"1".equals(p.get("friends_only")))) {
                    people.add(ApiStandIn.profile(user).put("is_friend", friend ? 1 : 0));
                }
            }
            return ApiStandIn.list(people, p);
        });
        // a chat with a community (the seller of an item): its conversation is of type "group", with the community in "groups"
        for (String method : new String[]{"messages.getConversationsById", "messages.getHistory", "messages.getConversations"}) {
            ApiStandIn.Method plain = api.methods.get(method);
            api.methods.put(method, (me, p) -> withGroups(api, me, (JSONObject) plain.call(me, p)));
        }
        // a community's page shows its market: its items ("goods") and their number (counters.market)
        ApiStandIn.Method wallWithProfile = api.methods.get("execute.getWallWithProfile");
        api.methods.put("execute.getWallWithProfile", (me, p) -> {
            JSONObject out = (JSONObject) wallWithProfile.call(me, p);
            int owner = Integer.parseInt(p.getOrDefault("owner_id", "0"));
            List<JSONObject> rows = goods(api, owner, 0);
            if (owner < 0 && !rows.isEmpty()) {
                JSONArray items = new JSONArray();
                for (JSONObject row : rows) {
                    items.put(shown(api, me, row));
                }
                JSONObject counters = out.optJSONObject("counters") != null ? out.getJSONObject("counters") : new JSONObject();
                out.put("goods", new JSONObject().put("count", rows.size()).put("items", items))
                        .put("counters", counters.put("market", rows.size()));
            }
            return out;
        });
    }

    static JSONObject withGroups(ApiStandIn api, JSONObject me, JSONObject out) throws JSONException {
        List<JSONObject> conversations = new ArrayList<>();
        for (String list : new String[]{"items", "conversations"}) {
            JSONArray rows = out.optJSONArray(list);
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                JSONObject conversation = row.has("conversation") ? row.getJSONObject("conversation") : row;
                if (conversation.optJSONObject("peer") != null) {
                    conversations.add(conversation);
                }
            }
        }
        for (JSONObject conversation : conversations) {
            JSONObject peer = conversation.getJSONObject("peer");
            JSONObject g = peer.getInt("id") < 0 ? api.find("groups", -peer.getInt("id")) : null;
            if (g != null) {
                peer.put("type", "group").put("local_id", -peer.getInt("id"));
                JSONArray groups = out.optJSONArray("groups") != null ? out.getJSONArray("groups") : new JSONArray();
                out.put("groups", groups.put(api.group(me, g)));
            }
        }
        return out;
    }

    static JSONObject find(ApiStandIn api, int owner, int id) throws JSONException {
        for (JSONObject row : api.owned("markets", owner)) {
            if (row.getInt("id") == id) {
                return row;
            }
        }
        return null;
    }

    /** The owner's items (album 0: all; else those in the album). */
    static List<JSONObject> goods(ApiStandIn api, int owner, int album) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : api.owned("markets", owner)) {
            if (album == 0 || ApiStandIn.has(row.optJSONArray("albums_ids"), album)) {
                out.add(row);
            }
        }
        return out;
    }

    /** An item as the API shows it: its likes counted, whether the user likes it, its photos' addresses. */
    static JSONObject shown(ApiStandIn api, JSONObject me, JSONObject row) throws JSONException {
        JSONArray likes = row.optJSONArray("likes");
        JSONObject out = new JSONObject(row.toString()).put("likes", new JSONObject().put("count", likes == null ? 0 : likes.length())
                .put("user_likes", ApiStandIn.has(likes, me.getInt("id")) ? 1 : 0).put("can_like", 1));
        JSONArray photos = out.optJSONArray("photos");
        for (int i = 0; photos != null && i < photos.length(); i++) {
            api.photoAddress(photos.getJSONObject(i));
        }
        if (photos != null && photos.length() > 0 && out.optString("thumb_photo").isEmpty()) {
            out.put("thumb_photo", photos.getJSONObject(0).getJSONArray("sizes").getJSONObject(0).getString("url"));
        }
        return out;
    }
}
