/*
 * Builds and runs one request that denies messages from a group, and reports success as a boolean.
 * The Builder holds the group id and the awaitNetwork flag, each with its own set marker, and
 * build() passes the Builder to the package-private constructor. That constructor checks and
 * copies both values. doExecute posts group_id to messages.denyMessagesFromGroup, uses
 * awaitNetwork as the cacheable flag, and lets the nested parser turn the top-level response into
 * an Integer.
 */
package com.vk.im.engine.internal.api_commands.messages;

import com.vk.im.api.ApiExecutor;
import com.vk.im.api.ApiRequest;
import com.vk.im.api.CachedRequest;
import com.vk.im.api.ResponseParser;
import com.vk.im.api.exceptions.VKApiException;
import com.vk.im.api.exceptions.VKApiIllegalResponseException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * messages.denyMessagesFromGroup
 */
public final class DenyMessagesFromGroupApiCmd extends ApiRequest<Boolean> {

    private final boolean awaitNetwork;
    private final int groupId;

    /* package */ DenyMessagesFromGroupApiCmd(Builder builder) {
        // The group id must have been set explicitly and must be positive. For example, an id set
        // to 0 fails with the "Illegal groupId value: 0" message.
        if (!builder.groupIdSet) {
            throw new IllegalArgumentException("groupId is not defined");
        } else if (builder.groupId <= 0) {
            throw new IllegalArgumentException("Illegal groupId value: " + builder.groupId);
        }
        // awaitNetwork has no safe default to fall back on, so forgetting setAwaitNetwork is
        // rejected instead of silently meaning false.
        if (!builder.awaitNetworkSet) {
            throw new IllegalArgumentException("awaitNetwork is not defined");
        }

        this.groupId = builder.groupId;
        this.awaitNetwork = builder.awaitNetwork;
    }

    @Override
    protected Boolean doExecute(ApiExecutor executor) throws InterruptedException, IOException, VKApiException {
        // The result is true only for a response of exactly 1; every other integer maps to false.
        return executor.executeRequest(new CachedRequest.Builder()
                .withPath("messages.denyMessagesFromGroup")
                .withObjectParam("group_id", groupId)
                .setCacheable(awaitNetwork)
                .withBaseUrl("5.83")
                .build(),
                new DenyMessagesFromGroupParser()) == 1;
    }

    private static final class DenyMessagesFromGroupParser implements ResponseParser<Integer> {

        @Override
        public Integer parse(String json) throws VKApiException {
            return parseResponse(json);
        }

        /**
         * getInt throws JSONException when response is absent or not a number, and that exception
         * is rethrown as VKApiIllegalResponseException.
         */
        private static Integer parseResponse(String json) throws VKApiException {
            try {
                JSONObject root = new JSONObject(json);
                return root.getInt("response");
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }

    public static final class Builder {

        private boolean awaitNetwork = false;
        private int groupId = 0;

        private boolean groupIdSet = false;
        private boolean awaitNetworkSet = false;

        public Builder() {
        }

        public Builder setGroupId(int groupId) {
            this.groupId = groupId;
            this.groupIdSet = true;
            return this;
        }

        public Builder setAwaitNetwork(boolean awaitNetwork) {
            // the passed value is stored as awaitNetwork
            this.awaitNetwork = awaitNetwork;
            this.awaitNetworkSet = true;
            return this;
        }

        public DenyMessagesFromGroupApiCmd build() {
            return new DenyMessagesFromGroupApiCmd(this);
        }
    }
}
