/*
 * Part of the web API stand-in (ApiStandIn): the methods of messaging: chats, members, pins, stickers in chats.
 */
package standin.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Imitates the messaging methods of the VK web API on in-memory JSON data: each registered handler
 * reads request parameters, changes the stored chats and messages, and queues long-poll updates to
 * the users concerned, while the helpers below find a chat the caller belongs to, post service
 * messages, drop ids from lists and build a sent message's attachments.
 */
final class MessagingMethods {
    private MessagingMethods() {
    }

    static void register(ApiStandIn api) {
        // messages.getConversationMembers: peer_id; the chat's members (the owner an admin) with their profiles
        api.methods.put("messages.getConversationMembers", (me, p) -> {
            JSONObject chat = chat(api, me, p.get("peer_id"));
            JSONArray items = new JSONArray();
            JSONArray members = chat.getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                boolean owner = members.getInt(i) == chat.getInt("owner_id");
                // Every member is reported as invited by the chat's owner and with the same fixed
                // join_date, whereas the VK API reports who actually invited each member and when
                // that member joined.
                items.put(new JSONObject().put("member_id", members.getInt(i)).put("invited_by", chat.getInt("owner_id"))
                        .put("join_date", 1765000000).put("is_admin", owner)
                        .put("can_kick", !owner && chat.getInt("owner_id") == me.getInt("id")));
            }
            // The groups list is always empty here, unlike the VK API, which lists the communities
            // that are members of the chat.
            return new JSONObject().put("count", items.length()).put("items", items)
                    .put("profiles", new JSONArray(api.profiles(members))).put("groups", new JSONArray());
        });
        // messages.editChat: chat_id, title
        api.methods.put("messages.editChat", (me, p) -> {
            JSONObject chat = chat(api, me, String.valueOf(ApiStandIn.CHAT + Integer.parseInt(p.getOrDefault("chat_id", "0"))));
            if (p.getOrDefault("title", "").trim().isEmpty()) {
                throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: title");
            }
            chat.put("title", p.get("title"));
            service(api, me, chat, new JSONObject().put("type", "chat_title_update").put("text", p.get("title")));
            return 1;
        });
        // messages.addChatUser: chat_id, user_id (a user of the data, not yet a member; the user themself returns to a chat
        // they left)
        api.methods.put("messages.addChatUser", (me, p) -> {
            JSONObject left = api.find("chats", Integer.parseInt(p.getOrDefault("chat_id", "0")));
            int user = Integer.parseInt(p.getOrDefault("user_id", "0"));
            if (left != null && user == me.getInt("id") && ApiStandIn.has(left.optJSONArray("left"), user)) {
                left.getJSONArray("members").put(user);
            }
            JSONObject chat = chat(api, me, String.valueOf(ApiStandIn.CHAT + Integer.parseInt(p.getOrDefault("chat_id", "0"))));
            if (user == me.getInt("id") && ApiStandIn.has(chat.optJSONArray("left"), user)) {
                remove(chat.getJSONArray("left"), user);
                service(api, me, chat, new JSONObject().put("type", "chat_invite_user").put("member_id", user));
                return 1;
            }
            if (api.user(user) == null || ApiStandIn.has(chat.getJSONArray("members"), user)) {
                throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: user_id");
            }
            chat.getJSONArray("members").put(user);
            remove(chat.optJSONArray("left"), user);
            remove(chat.optJSONArray("kicked"), user);
            service(api, me, chat, new JSONObject().put("type", "chat_invite_user").put("member_id", user));
            return 1;
        });
        // messages.removeChatUser: chat_id, user_id; the user themself leaves, the owner removes another member
        api.methods.put("messages.removeChatUser", (me, p) -> {
            JSONObject chat = chat(api, me, String.valueOf(ApiStandIn.CHAT + Integer.parseInt(p.getOrDefault("chat_id", "0"))));
            int user = Integer.parseInt(p.getOrDefault("user_id", "0"));
            if (!ApiStandIn.has(chat.getJSONArray("members"), user)) {
                throw new ApiStandIn.ApiError(935, "User not found in chat");
            }
            if (user != me.getInt("id") && chat.getInt("owner_id") != me.getInt("id")) {
                throw new ApiStandIn.ApiError(15, "Access denied: can't remove this user");
            }
            service(api, me, chat, new JSONObject().put("type", "chat_kick_user").put("member_id", user));
            remove(chat.getJSONArray("members"), user);
            String list = user == me.getInt("id") ? "left" : "kicked";
            if (chat.optJSONArray(list) == null) {
                chat.put(list, new JSONArray());
            }
            chat.getJSONArray(list).put(user);
            api.queueUpdate(user, new JSONArray().put(52).put(8).put(ApiStandIn.CHAT + chat.getInt("id")).put(user));
            return 1;
        });
        // messages.getInviteLink: peer_id, reset (1: a new link); {link}
        api.methods.put("messages.getInviteLink", (me, p) -> {
            JSONObject chat = chat(api, me, p.get("peer_id"));
            if (!chat.has("link") || "1".equals(p.get("reset"))) {
                chat.put("link", "https://vk.me/join/" + Integer.toHexString((chat.getInt("id") + "/" + System.nanoTime()).hashCode()));
            }
            return new JSONObject().put("link", chat.getString("link"));
        });
        // messages.pin: peer_id, message_id (a message of the chat); the pinned message
        api.methods.put("messages.pin", (me, p) -> {
            JSONObject chat = chat(api, me, p.get("peer_id"));
            JSONObject m = api.find("messages", Integer.parseInt(p.getOrDefault("message_id", "0")));
            if (m == null || m.getInt("peer_id") != ApiStandIn.CHAT + chat.getInt("id") || m.has("action")) {
                throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: message_id");
            }
            chat.put("pinned", m.getInt("id"));
            service(api, me, chat, new JSONObject().put("type", "chat_pin_message").put("conversation_message_id", m.getInt("id")));
            return api.shown(m, me.getInt("id"));
        });
        // messages.unpin: peer_id
        api.methods.put("messages.unpin", (me, p) -> {
            JSONObject chat = chat(api, me, p.get("peer_id"));
            chat.remove("pinned");
            service(api, me, chat, new JSONObject().put("type", "chat_unpin_message"));
            return 1;
        });
        // messages.delete: message_ids, delete_for_all (1: for every user; only the user's own messages); {id: 1 ...}; the
        // users it is deleted for get [2, id, 128, peer]
        api.methods.put("messages.delete", (me, p) -> {
            JSONObject out = new JSONObject();
            for (String id : p.getOrDefault("message_ids", "").split(",")) {
                JSONObject m = id.trim().isEmpty() ? null : api.find("messages", Integer.parseInt(id.trim()));
                int peer = m == null ? 0 : api.peerOf(m, me.getInt("id"));
                if (peer == 0) {
                    continue;
                }
                // Deleting for everyone is limited only to the caller's own messages, with no time
                // limit; the VK API allows it only for a limited time after sending.
                boolean forAll = "1".equals(p.get("delete_for_all")) && m.getInt("from_id") == me.getInt("id");
                List<Integer> users = forAll ? api.dialogUsers(me.getInt("id"), peer) : new ArrayList<>(List.of(me.getInt("id")));
                if (m.optJSONArray("deleted_for") == null) {
                    m.put("deleted_for", new JSONArray());
                }
                for (int u : users) {
                    m.getJSONArray("deleted_for").put(u);
                    api.queueUpdate(u, new JSONArray().put(2).put(m.getInt("id")).put(128).put(api.peerOf(m, u)));
                }
                out.put(id.trim(), 1);
            }
            return out;
        });
        // messages.createChat: user_ids (comma separated), title; the new chat's id, the user its owner
        api.methods.put("messages.createChat", (me, p) -> {
            JSONArray members = new JSONArray().put(me.getInt("id"));
            for (String id : p.getOrDefault("user_ids", "").split(",")) {
                if (!id.trim().isEmpty() && api.user(Integer.parseInt(id.trim())) != null && !ApiStandIn.has(members, Integer.parseInt(id.trim()))) {
                    members.put(Integer.parseInt(id.trim()));
                }
            }
            if (p.getOrDefault("title", "").trim().isEmpty() || members.length() < 2) {
                throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: user_ids, title");
            }
            JSONObject chat = api.insert("chats", new JSONObject().put("title", p.get("title")).put("owner_id", me.getInt("id")).put("members", members));
            service(api, me, chat, new JSONObject().put("type", "chat_create").put("text", p.get("title")));
            return chat.getInt("id");
        });
        // messages.search: q, count (20), offset, peer_id (only that dialog), date (messages up to it); the user's messages
        // whose text holds q (any case), newest first, with the profiles of their dialogs
        api.methods.put("messages.search", (me, p) -> {
            String q = p.getOrDefault("q", "").trim().toLowerCase();
            List<JSONObject> found = new ArrayList<>();
            java.util.Set<Integer> peers = new java.util.LinkedHashSet<>();
            for (JSONObject m : api.messages(me, Integer.parseInt(p.getOrDefault("peer_id", "0")))) {
                if (!q.isEmpty() && m.optString("text").toLowerCase().contains(q)
                        && (!p.containsKey("date") || m.getLong("date") <= Long.parseLong(p.get("date")))) {
                    found.add(m);
                }
            }
            int from = Math.min(found.size(), Integer.parseInt(p.getOrDefault("offset", "0")));
            List<JSONObject> page = found.subList(from, Math.min(found.size(), from + Integer.parseInt(p.getOrDefault("count", "20"))));
            for (JSONObject m : page) {
                peers.add(m.getInt("peer_id"));
                peers.add(m.getInt("from_id"));
            }
            return api.withOwners(me, ApiStandIn.list(page, new java.util.HashMap<>()).put("count", found.size()), peers);
        });
        // messages.getRecentStickers: {count, items}: the stickers of the user's sent messages, newest first, each once
        api.methods.put("messages.getRecentStickers", (me, p) -> {
            List<JSONObject> sent = new ArrayList<>();
            java.util.Set<Integer> ids = new java.util.HashSet<>();
            for (JSONObject m : api.messages(me, 0)) {
                JSONArray at = m.getInt("out") == 1 ? m.optJSONArray("attachments") : null;
                for (int i = 0; at != null && i < at.length(); i++) {
                    JSONObject s = at.getJSONObject(i).optJSONObject("sticker");
                    if (s != null && ids.add(s.getInt("sticker_id"))) {
                        sent.add(s);
                    }
                }
            }
            return ApiStandIn.list(sent, p);
        });
        // messages.searchConversations: q, limit (20); the user's conversations whose title (a chat's title, a user's name)
        // holds q (any case)
        api.methods.put("messages.searchConversations", (me, p) -> {
            String q = p.getOrDefault("q", "").trim().toLowerCase();
            java.util.Set<Integer> peers = new java.util.LinkedHashSet<>();
            JSONArray items = new JSONArray();
            for (JSONObject m : api.messages(me, 0)) {
                int peer = m.getInt("peer_id");
                JSONObject chat = peer > ApiStandIn.CHAT ? api.find("chats", peer - ApiStandIn.CHAT) : null;
                JSONObject user = chat == null ? api.user(peer) : null;
                String title = chat != null ? chat.getString("title")
                        : user == null ? "" : user.optString("first_name") + " " + user.optString("last_name");
                if (!q.isEmpty() && title.toLowerCase().contains(q) && peers.size() < Integer.parseInt(p.getOrDefault("limit", "20"))
                        && peers.add(peer)) {
                    items.put(api.conversation(me, peer));
                }
            }
            return api.withOwners(me, new JSONObject().put("count", items.length()).put("items", items), peers);
        });
        // messages.getHistoryAttachments: peer_id, media_type (photo, video, doc, link), start_from (an offset), count (30);
        // {items: [{message_id, attachment}], next_from}: the attachments of that type in the dialog's messages, newest
        // first; the links are the addresses in the messages' texts
        api.methods.put("messages.getHistoryAttachments", (me, p) -> {
            if (!p.containsKey("peer_id")) {
                throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: peer_id");
            }
            String type = p.getOrDefault("media_type", "photo");
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject m : api.messages(me, Integer.parseInt(p.get("peer_id")))) {
                JSONArray attachments = m.getJSONArray("attachments");
                for (int i = 0; i < attachments.length(); i++) {
                    if (type.equals(attachments.getJSONObject(i).optString("type"))) {
                        found.add(new JSONObject().put("message_id", m.getInt("id")).put("attachment", attachments.getJSONObject(i)));
                    }
                }
                java.util.regex.Matcher url = java.util.regex.Pattern.compile("https?://([^/\\s]+)\\S*").matcher(m.optString("text"));
                while ("link".equals(type) && url.find()) {
                    found.add(new JSONObject().put("message_id", m.getInt("id")).put("attachment", new JSONObject().put("type", "link")
                            .put("link", new JSONObject().put("url", url.group()).put("title", url.group(1)))));
                }
            }
            int from = p.getOrDefault("start_from", "").isEmpty() ? 0 : Integer.parseInt(p.get("start_from"));
            int to = Math.min(found.size(), from + Integer.parseInt(p.getOrDefault("count", "30")));
            return ApiStandIn.list(found.subList(Math.min(from, to), to), new java.util.HashMap<>())
                    .put("next_from", to < found.size() ? String.valueOf(to) : "");
        });
    }

    /** The chat of peer (a chat peer id) that the user is or was in, or error 917. */
    static JSONObject chat(ApiStandIn api, JSONObject me, String peer) throws JSONException, ApiStandIn.ApiError {
        int id = peer == null ? 0 : Integer.parseInt(peer) - ApiStandIn.CHAT;
        JSONObject chat = id > 0 ? api.find("chats", id) : null;
        if (chat == null || !ApiStandIn.has(chat.getJSONArray("members"), me.getInt("id"))) {
            throw new ApiStandIn.ApiError(917, "You don't have access to this chat");
        }
        return chat;
    }

    /** A service message (an action) of the user in the chat; its members get it through the long poll. */
    static void service(ApiStandIn api, JSONObject me, JSONObject chat, JSONObject action) throws JSONException {
        int peer = ApiStandIn.CHAT + chat.getInt("id");
        JSONObject m = api.insert("messages", new JSONObject().put("from_id", me.getInt("id")).put("peer_id", peer)
                .put("date", System.currentTimeMillis() / 1000).put("text", "").put("action", action));
        for (int u : api.dialogUsers(me.getInt("id"), peer)) {
            api.queueUpdate(u, new JSONArray().put(4).put(m.getInt("id")).put(u == me.getInt("id") ? 2 : 0).put(peer).put(m.getLong("date")).put(""));
            api.queueUpdate(u, new JSONArray().put(52).put(0).put(peer).put(0));
        }
    }

    /** Takes ids out of list (may be null). */
    static void remove(JSONArray list, int id) throws JSONException {
        for (int i = list == null ? -1 : list.length() - 1; i >= 0; i--) {
            if (list.getInt(i) == id) {
                list.remove(i);
            }
        }
    }

    /** A sent message's attachments: "attachment" (photoOWNER_ID, docOWNER_ID, videoOWNER_ID, storyOWNER_ID of the data) and sticker_id (a sticker of the packs). */
    static void attach(ApiStandIn api, JSONObject m, Map<String, String> params) throws JSONException, ApiStandIn.ApiError {
        JSONArray out = new JSONArray();
        for (String a : params.getOrDefault("attachment", "").split(",")) {
            java.util.regex.Matcher at = java.util.regex.Pattern.compile("(photo|doc|video|story)(-?\\d+)_(\\d+)(_\\w+)?").matcher(a.trim());
            JSONObject row = !at.matches() ? null : "video".equals(at.group(1)) ? MediaMethods.video(api, at.group(2), at.group(3))
                    : api.find("story".equals(at.group(1)) ? "stories" : at.group(1) + "s", Integer.parseInt(at.group(3)));
            if (row == null || row.getInt("owner_id") != Integer.parseInt(at.group(2))) {
                if (!a.trim().isEmpty()) {
                    throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: attachment " + a);
                }
                continue;
            }
            out.put(new JSONObject().put("type", at.group(1)).put(at.group(1), row));
        }
        JSONArray packs = api.data.optJSONArray("sticker_packs");
        for (int i = 0; params.containsKey("sticker_id") && packs != null && i < packs.length(); i++) {
            JSONObject stickers = packs.getJSONObject(i).optJSONObject("stickers");
            for (int j = 0; stickers != null && j < stickers.getJSONArray("items").length(); j++) {
                JSONObject s = stickers.getJSONArray("items").getJSONObject(j);
                if (String.valueOf(s.getInt("sticker_id")).equals(params.get("sticker_id"))) {
                    out.put(new JSONObject().put("type", "sticker").put("sticker", new JSONObject(s.toString()).put("product_id", packs.getJSONObject(i).getInt("id"))));
                }
            }
        }
        if (params.containsKey("sticker_id") && out.length() == 0) {
            throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: sticker_id");
        }
        if (out.length() > 0) {
            m.put("attachments", out);
        }
    }
}
