/*
 * Reports one piece of content through "execute.reportContent", with owner, item, type, reason, a
 * fixed func_v of 2, a referrer and an optional track code.
 */
package sova.api.execute;

import android.text.TextUtils;

import sova.api.ApiRequest;

public final class ReportContentRequest extends ApiRequest {
    public ReportContentRequest(int ownerId, int itemId, String type, String ref, int reason, String trackCode) {
        super("execute.reportContent");
        param("owner_id", ownerId);
        param("item_id", itemId);
        param("type", type);
        param("reason", reason);
        param("func_v", 2);
        // A null ref is sent as an empty string, so the ref parameter is always present.
        param("ref", ref == null ? "" : ref);
        // track_code is left out when it is null or empty.
        if (!TextUtils.isEmpty(trackCode)) {
            param("track_code", trackCode);
        }
    }
}
