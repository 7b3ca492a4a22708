/*
 * Requests the account's counters from the API and turns the JSON reply into an AccountCounters
 * object. doExecute builds the request and passes it to the executor along with CountersParser,
 * which reads the body once the response arrives.
 */
package com.vk.im.engine.internal.api_commands.account;

import com.vk.im.api.ApiExecutor;
import com.vk.im.api.ApiRequest;
import com.vk.im.api.CachedRequest;
import com.vk.im.api.ResponseParser;
import com.vk.im.api.exceptions.VKApiException;
import com.vk.im.api.exceptions.VKApiIllegalResponseException;
import com.vk.im.engine.models.AccountCounters;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class GetCountersCall extends ApiRequest {
	private final boolean extended;

	public GetCountersCall() {
		this(false);
	}

	/**
	 * The extended flag only feeds setCacheable on the request; the no-argument constructor passes
	 * false.
	 */
	public GetCountersCall(boolean extended) {
		this.extended = extended;
	}

	@Override
	protected final Object doExecute(final ApiExecutor executor) throws InterruptedException, IOException,
			VKApiException {
		CachedRequest request = new CachedRequest.Builder()
				.withPath("account.getCounters")
				.setCacheable(extended)
				.withBaseUrl("5.83")
				.build();

		return executor.executeRequest(request, new CountersParser());
	}

	private static final class CountersParser implements ResponseParser {

		@Override
		public final Object parse(final String responseBody) throws VKApiException {
			return parseCounters(responseBody);
		}

		private static AccountCounters parseCounters(final String responseBody) throws VKApiException {
			try {
				// Counters are read from the nested response object of the body.
				JSONObject json = new JSONObject(responseBody).optJSONObject("response");
				// A body with no "response" object yields a counters object with every field zero
				// instead of failing.
				if (json == null) {
					json = new JSONObject();
				}

				AccountCounters counters = new AccountCounters();
				// Any counter that is missing from the response, or that cannot be converted to an
				// int, falls back to 0.
				counters.friends = json.optInt("friends", 0);
				counters.messages = json.optInt("messages", 0);
				counters.photos = json.optInt("photos", 0);
				counters.videos = json.optInt("videos", 0);
				counters.notes = json.optInt("notes", 0);
				counters.gifts = json.optInt("gifts", 0);
				counters.events = json.optInt("events", 0);
				counters.groups = json.optInt("groups", 0);
				counters.notifications = json.optInt("notifications", 0);
				counters.sdk = json.optInt("sdk", 0);
				counters.appRequests = json.optInt("app_requests", 0);

				return counters;
			} catch (JSONException e) {
				// A body that is not valid JSON surfaces as VKApiIllegalResponseException, with
				// the parse error as its cause.
				throw new VKApiIllegalResponseException(e);
			}
		}
	}
}
