/*
 * Builds a newsfeed.deleteBan call: a positive id goes out as user_ids, otherwise the negated id
 * goes out as group_ids.
 */
package sova.x.api.newsfeed;

import sova.api.ApiRequest;

public final class DeleteBanRequest extends ApiRequest {
    public DeleteBanRequest(int id) {
        super("newsfeed.deleteBan");
        if (id > 0) {
            param("user_ids", id);
        } else {
            param("group_ids", -id);
        }
    }
}
