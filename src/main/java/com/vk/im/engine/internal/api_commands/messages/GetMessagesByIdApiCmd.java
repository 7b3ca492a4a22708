/*
 * Fetches messages by id in pages and merges them into one map keyed by each message's vk id. The
 * Builder collects the ids, the current user id and the awaitNetwork flag. The package-private
 * constructor rejects a null id collection, an unset or zero user id, and an unset flag. doExecute
 * splits the ids with IntCollections.partition using a page size of 100. It sends each page as a
 * comma-joined message_ids parameter to messages.getById, and passes every reply through one
 * shared parser that turns response.items into Msg objects.
 */
package com.vk.im.engine.internal.api_commands.messages;

import android.util.ArrayMap;

import com.vk.im.api.ApiExecutor;
import com.vk.im.api.ApiRequest;
import com.vk.im.api.CachedRequest;
import com.vk.im.api.ResponseParser;
import com.vk.im.api.exceptions.VKApiException;
import com.vk.im.api.exceptions.VKApiIllegalResponseException;
import com.vk.im.engine.internal.parsers.MessageListParser;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.engine.utils.collection.IntArrayList;
import com.vk.im.engine.utils.collection.IntCollections;
import com.vk.im.engine.utils.JoinUtils;
import com.vk.im.engine.utils.collection.IntCollection;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * messages.getById
 */
public final class GetMessagesByIdApiCmd extends ApiRequest<Map<Integer, Msg>> {

    private static final class GetMessagesByIdParser implements ResponseParser<Map<Integer, Msg>> {

        private final int currentUserId;

        public GetMessagesByIdParser(int currentUserId) {
            this.currentUserId = currentUserId;
        }

        @Override
        public Map<Integer, Msg> parse(String json) throws VKApiException {
            return parseMessages(json);
        }

        private Map<Integer, Msg> parseMessages(String json) throws VKApiException{
            try {
                JSONObject root = new JSONObject(json);
                // The reply must be an object whose response holds an items array. Any other shape
                // raises JSONException, which is rewrapped below.
                JSONObject response = root.getJSONObject("response");
                JSONArray items = response.getJSONArray("items");

                // The ArrayMap is presized to the item count. Entries are keyed by getVkId, so
                // when two items share an id only the later one remains.
                Map<Integer, Msg> messages = new ArrayMap<>(items.length());
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    Msg msg = MessageListParser.parse(item);
                    messages.put(msg.getVkId(), msg);
                }

                return messages;
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }

    private final IntCollection msgIds;
    private final int currentUserId;
    private final boolean awaitNetwork;

    /* package */ GetMessagesByIdApiCmd(Builder builder) {
        // Null is the only marker for unset msgIds, so no separate flag is kept. An empty
        // collection passes here and is handled in doExecute.
        if (builder.msgIds == null) {
            throw new IllegalArgumentException("msgIds is not defined");
        }
        if (!builder.currentUserIdSet) {
            throw new IllegalArgumentException("currentUserId is not defined");
        } else if (builder.currentUserId == 0) {
            throw new IllegalArgumentException("Illegal currentUserId value: " + builder.currentUserId);
        }
        if (!builder.awaitNetworkSet) {
            throw new IllegalArgumentException("awaitNetwork is not defined");
        }

        this.msgIds = builder.msgIds;
        this.currentUserId = builder.currentUserId;
        this.awaitNetwork = builder.awaitNetwork;
    }

    @Override
    protected Map<Integer, Msg> doExecute(ApiExecutor executor) throws InterruptedException, IOException, VKApiException {
        // An empty id collection returns an empty map without any network call.
        if (msgIds.isEmpty()) {
            return new ArrayMap<>(0);
        }

        Map<Integer, Msg> messages = new ArrayMap<>();
        List<IntArrayList> pages = IntCollections.partition(msgIds, 100);
        // One parser instance is reused for every page; it keeps no state between calls beyond the
        // user id.
        GetMessagesByIdParser messagesGetParser = new GetMessagesByIdParser(currentUserId);
        // Pages are requested one after another on the calling thread. An exception on any page
        // ends the loop, and the pages already merged are discarded with the local map.
        for(IntCollection ids : pages) {
            Map<Integer, Msg> msgPage = executor.executeRequest(new CachedRequest.Builder()
                    .withPath("messages.getById")
                    .withParam("message_ids", JoinUtils.join(ids, ","))
                    .setCacheable(awaitNetwork)
                    .withBaseUrl("5.83")
                    .build(),
                    messagesGetParser);
            // putAll lets a later page overwrite an earlier entry that has the same vk id.
            messages.putAll(msgPage);
        }
        return messages;
    }

    public static final class Builder {

        private boolean awaitNetwork = false;
        private int currentUserId = 0;
        private IntCollection msgIds = null;

        private boolean currentUserIdSet = false;
        private boolean awaitNetworkSet = false;

        public Builder() {
        }

        public Builder setMsgIds(IntCollection msgIds) {
            this.msgIds = msgIds;
            return this;
        }

        public Builder setCurrentUserId(int currentUserId) {
            this.currentUserId = currentUserId;
            this.currentUserIdSet = true;
            return this;
        }

        public Builder setAwaitNetwork(boolean awaitNetwork) {
            this.awaitNetwork = awaitNetwork;
            this.awaitNetworkSet = true;
            return this;
        }

        public GetMessagesByIdApiCmd build() {
            return new GetMessagesByIdApiCmd(this);
        }
    }
}
