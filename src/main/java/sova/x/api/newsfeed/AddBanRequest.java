/*
 * Builds a newsfeed.addBan call, sending ref and track_code only when they are non-empty.
 */
package sova.x.api.newsfeed;

import android.text.TextUtils;

import sova.api.ApiRequest;

public final class AddBanRequest extends ApiRequest {
    public AddBanRequest(int oid, String ref, String track_code) {
        super("newsfeed.addBan");
        if (!TextUtils.isEmpty(ref)) {
            param("ref", ref);
        }
        if (!TextUtils.isEmpty(track_code)) {
            param("track_code", track_code);
        }
        // A positive oid goes out as user_ids. Anything else is negated into group_ids, so oid -15
        // sends group_ids=15 and oid 0 sends group_ids=0.
        if (oid > 0) {
            param("user_ids", oid);
        } else {
            param("group_ids", -oid);
        }
    }
}
