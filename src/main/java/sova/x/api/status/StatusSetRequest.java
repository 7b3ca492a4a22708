/*
 * Builds a status.set call with the text, adding group_id only when it is positive.
 */
package sova.x.api.status;

import sova.api.ApiRequest;

public final class StatusSetRequest extends ApiRequest {
    public StatusSetRequest(String status, int group_id) {
        super("status.set");
        param("text", status);
        if (group_id > 0) {
            param("group_id", group_id);
        }
    }
}
