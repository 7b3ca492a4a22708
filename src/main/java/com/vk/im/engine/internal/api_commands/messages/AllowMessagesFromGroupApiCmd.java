/*
 * Builds and runs one request that allows messages from a group, and returns true only when the
 * server's numeric response equals 1. Callers fill a Builder, whose build() hands itself to the
 * package-private constructor. That constructor checks the group id and the awaitNetwork flag,
 * then copies them into final fields. doExecute sends group_id to the
 * messages.allowMessagesFromGroup path, passes awaitNetwork as the cacheable flag, and decodes the
 * reply with the nested parser.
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
 * messages.allowMessagesFromGroup
 */
public final class AllowMessagesFromGroupApiCmd extends ApiRequest<Boolean> {

    private final boolean awaitNetwork;
    private final int groupId;

    /* package */ AllowMessagesFromGroupApiCmd(Builder builder) {
        // The checks run at build time, not in the setters, so the Builder can be filled in any
        // order. A missing id or a non-positive one, such as 0 or -5, throws
        // IllegalArgumentException before any request exists.
        if (!builder.groupIdSet) {
            throw new IllegalArgumentException("groupId is not defined");
        } else if (builder.groupId <= 0) {
            throw new IllegalArgumentException("Illegal groupId value: " + builder.groupId);
        }
        // A separate set flag is needed because false is a valid value, so the field alone cannot
        // tell an unset flag from an explicit false.
        if (!builder.awaitNetworkSet) {
            throw new IllegalArgumentException("awaitNetwork is not defined");
        }

        this.groupId = builder.groupId;
        this.awaitNetwork = builder.awaitNetwork;
    }

    @Override
    protected Boolean doExecute(ApiExecutor executor) throws InterruptedException, IOException, VKApiException {
        // The parsed Integer is unboxed and compared with 1, so any other number, such as 0, gives
        // false rather than an error.
        return executor.executeRequest(new CachedRequest.Builder()
                .withPath("messages.allowMessagesFromGroup")
                .withObjectParam("group_id", groupId)
                .setCacheable(awaitNetwork)
                .withBaseUrl("5.83")
                .build(),
                new AllowMessagesFromGroupParser()) == 1;
    }

    private static final class AllowMessagesFromGroupParser implements ResponseParser<Integer> {

        @Override
        public Integer parse(String json) throws VKApiException {
            return parseResponse(json);
        }

        /**
         * Any JSON failure is rewrapped as VKApiIllegalResponseException, including a missing or
         * non-numeric response key, so callers see one API exception type.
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

        public AllowMessagesFromGroupApiCmd build() {
            return new AllowMessagesFromGroupApiCmd(this);
        }
    }
}
