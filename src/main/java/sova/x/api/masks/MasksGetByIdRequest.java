/*
 * Builds a masks.getById call for a caller-supplied id string, sent unchanged, with extended set
 * to 1, and parses the response object into a MaskListResponse.
 */
package sova.x.api.masks;

import org.json.JSONObject;

import sova.api.ApiRequest2;

public final class MasksGetByIdRequest extends ApiRequest2 {

    public MasksGetByIdRequest(String mask_ids) {
        super("masks.getById");
        param("mask_ids", mask_ids);
        param("extended", "1");
    }

    @Override
    public final Object parseResponse(JSONObject response) throws Exception {
        return new MaskListResponse(response.getJSONObject("response"));
    }
}
