/*
 * Asks the API to change notification silence for one peer on one device and reports whether the
 * server accepted it. Callers fill a Builder, and build checks that every field was set before the
 * immutable call is created. doExecute then maps the fields to request parameters, and
 * ResponseParser pulls the integer result from the reply.
 */
package com.vk.im.engine.internal.api_commands.account;

import com.vk.im.api.ApiExecutor;
import com.vk.im.api.ApiRequest;
import com.vk.im.api.CachedRequest;
import com.vk.im.api.exceptions.VKApiException;
import com.vk.im.api.exceptions.VKApiIllegalResponseException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class SetSilenceModeCall extends ApiRequest {
    private final String deviceId;
    private final int peerId;
    private final long disableUntil;
    private final boolean useSound;
    private final boolean awaitNetwork;

    /**
     * Validation runs field by field in declaration order, so the first missing or invalid value
     * decides which IllegalArgumentException message is thrown; nothing is assigned until all
     * checks pass.
     */
    private SetSilenceModeCall(Builder builder) {
        if (!builder.deviceIdSet) {
            throw new IllegalArgumentException("deviceId is not defined");
        }
        // Setting deviceId to null or to an empty string still marks it as set, so this second
        // check rejects those values separately.
        if (builder.deviceId == null || builder.deviceId.length() == 0) {
            throw new IllegalArgumentException("Illegal deviceId value: " + builder.deviceId);
        }

        if (!builder.peerIdSet) {
            throw new IllegalArgumentException("peerId is not defined");
        }
        // A peerId of 0 is rejected even when it was set explicitly; negative and positive ids
        // pass.
        if (builder.peerId == 0) {
            throw new IllegalArgumentException("Illegal peerId value: " + builder.peerId);
        }

        // disableUntil and the two boolean flags only need to have been set; any value is
        // accepted.
        if (!builder.disableUntilSet) {
            throw new IllegalArgumentException("disableUntil is not defined");
        }

        if (!builder.useSoundSet) {
            throw new IllegalArgumentException("useSound is not defined");
        }

        if (!builder.awaitNetworkSet) {
            throw new IllegalArgumentException("awaitNetwork is not defined");
        }

        deviceId = builder.deviceId;
        peerId = builder.peerId;
        disableUntil = builder.disableUntil;
        useSound = builder.useSound;
        awaitNetwork = builder.awaitNetwork;
    }

    @Override
    protected final Object doExecute(final ApiExecutor executor) throws InterruptedException, IOException,
			VKApiException {
        // useSound is sent as "1" or "0", peerId and disableUntil are sent as boxed objects, and
        // awaitNetwork controls setCacheable.
        CachedRequest request = new CachedRequest.Builder()
                .withPath("account.setSilenceMode")
                .withParam("device_id", deviceId)
                .withObjectParam("peer_id", Integer.valueOf(peerId))
                .withObjectParam("time", Long.valueOf(disableUntil))
                .withParam("sound", useSound ? "1" : "0")
                .setCacheable(awaitNetwork)
                .withBaseUrl("5.83")
                .build();

        // responseMode == 1, if setSilenceMode is successful
        final int responseMode = (Integer) executor.executeRequest(request, new ResponseParser());
		// Yields Boolean true only when the server returns exactly 1; any other integer gives
		// false.
		return responseMode == 1;
    }

	private static final class ResponseParser implements com.vk.im.api.ResponseParser {

		@Override
		public final Object parse(final String responseBody) throws VKApiException {
			return parseResponse(responseBody);
		}

		private static Integer parseResponse(final String responseBody) throws VKApiException {
			try {
				// getInt throws when "response" is absent or not numeric, and that error is
				// rethrown as VKApiIllegalResponseException.
				return new JSONObject(responseBody).getInt("response");
			} catch (JSONException e) {
				throw new VKApiIllegalResponseException(e);
			}
		}
	}

    /**
     * Each field has a companion flag because the defaults (null, 0, false) look like ordinary
     * values; the flag records whether a setter was called at all.
     */
    public static final class Builder {
        private boolean deviceIdSet;
        private boolean peerIdSet;
        private boolean disableUntilSet;
        private boolean useSoundSet;
        private boolean awaitNetworkSet;

        private String deviceId = null;
        private int peerId = 0;
        private long disableUntil = 0;
        private boolean useSound = false;
        private boolean awaitNetwork = false;

        public final Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            this.deviceIdSet = true;
            return this;
        }

        public final Builder setPeerId(int peerId) {
            this.peerId = peerId;
            this.peerIdSet = true;
            return this;
        }

        public final Builder setDisableUntil(long disableUntil) {
            this.disableUntil = disableUntil;
            this.disableUntilSet = true;
            return this;
        }

        public final Builder setUseSound(boolean useSound) {
            this.useSound = useSound;
            this.useSoundSet = true;
            return this;
        }

        public final Builder setAwaitNetwork(boolean awaitNetwork) {
            this.awaitNetwork = awaitNetwork;
            this.awaitNetworkSet = true;
            return this;
        }

        /**
         * Throws IllegalArgumentException from the constructor when a field was never set or holds
         * an invalid value, for example after setPeerId(0).
         */
        public final SetSilenceModeCall build() {
            return new SetSilenceModeCall(this);
        }
    }
}
