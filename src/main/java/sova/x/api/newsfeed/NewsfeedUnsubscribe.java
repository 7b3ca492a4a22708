/*
 * Builds a "newsfeed.unsubscribe" request for one item of one owner and turns the numeric type
 * code into the string "type" parameter that the request sends.
 */
package sova.x.api.newsfeed;

import sova.api.ApiRequest;

public final class NewsfeedUnsubscribe extends ApiRequest {
    public NewsfeedUnsubscribe(int oid, int itemId, int type) {
        super("newsfeed.unsubscribe");
        addParam("owner_id", oid).addParam("item_id", itemId);
        switch (type) {
            case 1:
                addParam("type", "photo");
                return;
            case 2:
                addParam("type", "video");
                return;
            case 3:
                addParam("type", "note");
                return;
            case 4:
                addParam("type", "topic");
                return;
            // Any code outside 1 to 4, including 0 and negative values, falls back to "post".
            default:
                addParam("type", "post");
                return;
        }
    }
}
