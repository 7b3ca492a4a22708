/*
 * Loads records through the users.get path for a set of ids and collects them in a SparseArray
 * keyed by each parsed record's id. Instances come either from the Builder or from the public
 * two-argument constructor. The Builder path rejects a null id collection, while the public
 * constructor stores its arguments as given. doExecute splits the ids with
 * IntCollections.partition using a page size of 900. It sends each page as a comma-joined user_ids
 * parameter, with awaitNetwork as the cacheable flag, and merges every page into one array. An
 * inner parser reads the top-level response array with EmailParser.
 */
package com.vk.im.engine.internal.api_commands.users2;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.vk.im.api.ApiExecutor;
import com.vk.im.api.ApiRequest;
import com.vk.im.api.CachedRequest;
import com.vk.im.api.exceptions.VKApiException;
import com.vk.im.api.exceptions.VKApiIllegalResponseException;
import com.vk.im.api.ResponseParser;
import com.vk.im.engine.internal.parsers.EmailParser;
import com.vk.im.engine.models.emails.Email;
import com.vk.im.engine.utils.collection.IntArrayList;
import com.vk.im.engine.utils.collection.IntCollection;
import com.vk.im.engine.utils.collection.IntCollections;
import com.vk.im.engine.utils.collection.SparseArrayUtils;
import com.vk.im.engine.utils.JoinUtils;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * users.get
 */
public final class UsersGetApiCmd extends ApiRequest<SparseArray<Email>> {

    private final boolean awaitNetwork;
    private final IntCollection emailIds;

    UsersGetApiCmd(@NonNull Builder builder) {
        // Only a null collection is refused. An empty one is accepted and short-circuits in
        // doExecute.
        if (builder.emailIds == null) {
            throw new IllegalArgumentException("emailIds is not defined");
        }
        this.emailIds = builder.emailIds;
        this.awaitNetwork = builder.awaitNetwork;
    }

    @Override
    protected SparseArray<Email> doExecute(@NonNull ApiExecutor executor) throws InterruptedException, IOException, VKApiException {
        // Empty input returns an empty array without sending a request.
        if(emailIds.isEmpty()) {
            return new SparseArray<>(0);
        }

        SparseArray<Email> emails = new SparseArray<>();
        List<IntArrayList> pages = IntCollections.partition(emailIds, 900);
        UsersGetParser usersGetParser = new UsersGetParser();
        // Pages are requested one at a time. A failure on any page propagates, and the records
        // merged so far are dropped.
        for(IntArrayList ids : pages) {
            SparseArray<Email> emailsPage = executor.executeRequest(new CachedRequest.Builder()
                    .withPath("users.get")
                    .withParam("user_ids", JoinUtils.join(ids, ","))
                    .setCacheable(awaitNetwork)
                    .withBaseUrl("5.83")
                    .build(), usersGetParser);
            // Each page is merged into the shared result, so an id returned on a later page
            // replaces the earlier entry.
            SparseArrayUtils.putAll(emails, emailsPage);
        }
        return emails;
    }

    public UsersGetApiCmd(IntCollection emailIds, boolean awaitNetwork) {
        this.emailIds = emailIds;
        this.awaitNetwork = awaitNetwork;
    }

    private final class UsersGetParser implements ResponseParser<SparseArray<Email>> {

        @Override
        public SparseArray<Email> parse(String json) throws VKApiException {
            return parseEmails(json);
        }

        private SparseArray<Email> parseEmails(String json) throws VKApiException {
            try {
                JSONObject root = new JSONObject(json);
                // Here the response is read as a plain array, not an object with items. Any other
                // shape raises JSONException, which is rewrapped below.
                JSONArray response = root.getJSONArray("response");

                SparseArray<Email> emails = new SparseArray<>(response.length());
                for (int i = 0; i < response.length(); i++) {
                    JSONObject jsonEmail = response.getJSONObject(i);
                    Email email = EmailParser.parse(jsonEmail);
                    // Records with the same id overwrite each other, so the array holds one entry
                    // per id.
                    emails.put(email.getId(), email);
                }

                return emails;
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }

    public static final class Builder {

        private IntCollection emailIds = null;
        /**
         * No set flag is kept, so leaving awaitNetwork unset sends false instead of failing at
         * build time.
         */
        private boolean awaitNetwork = false;

        public Builder setEmailIds(IntCollection emailIds) {
            this.emailIds = emailIds;
            return this;
        }

        public Builder setAwaitNetwork(boolean awaitNetwork) {
            this.awaitNetwork = awaitNetwork;
            return this;
        }

        public UsersGetApiCmd build() {
            return new UsersGetApiCmd(this);
        }
    }
}
