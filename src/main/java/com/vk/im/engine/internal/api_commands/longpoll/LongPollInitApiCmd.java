package com.vk.im.engine.internal.api_commands.longpoll;

import android.util.SparseArray;

import com.vk.im.api.ApiExecutor;
import com.vk.im.api.ApiRequest;
import com.vk.im.api.CachedRequest;
import com.vk.im.api.exceptions.VKApiException;
import com.vk.im.api.exceptions.VKApiIllegalResponseException;
import com.vk.im.api.ResponseParser;
import com.vk.im.engine.models.conversations.PushSettings;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches long-poll connection data, the unread dialog count and per-dialog push settings in a
 * single execute.imLpInit call.
 */
public final class LongPollInitApiCmd extends ApiRequest<LongPollInitApiCmd.LongPollInitResponse> {

    /**
     * Plain result holder filled by the parser. Its fields are public and mutable.
     */
    public static final class LongPollInitResponse {

        public String lpLiveServer;
        public String lpLiveKey;
        public long lpLiveTs;
        public long lpHistoryPts;
        public int unreadDialogsCount;
        /** пуштоки диалогов */
        public SparseArray<PushSettings> dialogNotifications;

        @Override
        public String toString() {
            return "Response{" +
                    "lpLiveServer='" + lpLiveServer + '\'' +
                    ", lpLiveKey='" + lpLiveKey + '\'' +
                    ", lpLiveTs=" + lpLiveTs +
                    ", lpHistoryPts=" + lpHistoryPts +
                    ", unreadDialogsCount=" + unreadDialogsCount +
                    ", dialogNotifications=" + dialogNotifications +
                    '}';
        }
    }

    private final String deviceId;
    private final boolean awaitNetwork;

    /**
     * A non-empty deviceId and an explicit setAwaitNetwork call are both required. Otherwise
     * construction throws IllegalArgumentException.
     */
    LongPollInitApiCmd(Builder builder) {
        if (builder.deviceId == null || builder.deviceId.length() == 0) {
            throw new IllegalArgumentException("deviceId is not defined");
        }
        if (!builder.awaitNetworkSet) {
            throw new IllegalArgumentException("awaitNetwork is not defined");
        }

        this.deviceId = builder.deviceId;
        this.awaitNetwork = builder.awaitNetwork;
    }

    @Override
    protected LongPollInitResponse doExecute(ApiExecutor executor) throws InterruptedException, IOException, VKApiException {
        // lp_version, api_version and func_v are sent on every call. The api_version value and the
        // base URL argument both carry "5.83".
        return executor.executeRequest(new CachedRequest.Builder()
                .withPath("execute.imLpInit")
                .withParam("device_id", deviceId)
                .withObjectParam("lp_version", 4)
                .withParam("api_version", "5.83")
                .withObjectParam("func_v", 2)
                .setCacheable(awaitNetwork)
                .withBaseUrl("5.83")
                .build(),
                new LongPollInitParser());
    }

    private static final class LongPollInitParser implements ResponseParser<LongPollInitResponse> {

        @Override
        public LongPollInitResponse parse(String json) throws VKApiException {
            return parseResponse(json);
        }

        /**
         * server, key, ts and unread_dialogs are mandatory. If any of them is missing, the getter
         * throws and the whole response is rejected as illegal.
         */
        private static LongPollInitResponse parseResponse(String json) throws VKApiException {
            try {
                JSONObject root = new JSONObject(json);
                JSONObject response = root.getJSONObject("response");
                LongPollInitResponse res = new LongPollInitResponse();

                JSONObject server = response.getJSONObject("server");
                res.lpLiveServer = server.getString("server");
                res.lpLiveKey = server.getString("key");
                res.lpLiveTs = server.getLong("ts");
                // pts is optional and becomes 0 when absent.
                res.lpHistoryPts = server.optLong("pts", 0);

                res.unreadDialogsCount = response.getInt("unread_dialogs");

                // A missing push object yields an empty map rather than null, so callers can
                // iterate dialogNotifications without a null check.
                JSONObject push = response.optJSONObject("push");
                if (push == null) {
                    res.dialogNotifications = new SparseArray<>(0);
                } else {
                    res.dialogNotifications = parsePushSettings(push);
                }

                return res;
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }

        /**
         * Only conversations.items is read. A missing conversations or items entry gives an empty
         * map, but an item lacking peer_id, sound or disabled_until fails the whole parse.
         */
        private static SparseArray<PushSettings> parsePushSettings(JSONObject push) throws VKApiIllegalResponseException {
            try {
                SparseArray<PushSettings> result = new SparseArray<>();

                JSONObject conversations = push.optJSONObject("conversations");
                if (conversations != null) {
                    JSONArray items = conversations.optJSONArray("items");
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            // Any nonzero sound value counts as sound on. A later item with the
                            // same peer_id replaces an earlier one.
                            result.put(item.getInt("peer_id"), new PushSettings(item.getInt("sound") != 0, item.getLong("disabled_until")));
                        }
                    }
                }

                return result;
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }

    public static final class Builder {

        private String deviceId = null;
        private boolean awaitNetwork = false;
        /**
         * Records whether setAwaitNetwork was called at all, since the false default cannot be
         * told apart from an explicit false.
         */
        private boolean awaitNetworkSet = false;

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setAwaitNetwork(boolean awaitNetwork) {
            // the passed value is ignored, awaitNetwork is always false
            this.awaitNetwork = false;
            this.awaitNetworkSet = true;
            return this;
        }

        public LongPollInitApiCmd build() {
            return new LongPollInitApiCmd(this);
        }
    }
}
