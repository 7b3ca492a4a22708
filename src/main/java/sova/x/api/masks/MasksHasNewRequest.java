/*
 * Builds a parameterless masks.hasNew call and reads response.new_masks as an Integer.
 */
package sova.x.api.masks;

import org.json.JSONObject;

import sova.api.ApiRequest2;

public final class MasksHasNewRequest extends ApiRequest2 {

    public MasksHasNewRequest() {
        super("masks.hasNew");
    }

    @Override
    public final Object parseResponse(final JSONObject response) throws Exception {
        return parseNewMasksCount(response);
    }

    private static Integer parseNewMasksCount(final JSONObject response) throws Exception {
        // Any failure, such as a missing response object or a non-integer new_masks, yields 0
        // rather than an exception.
        try {
            return response.getJSONObject("response").getInt("new_masks");
        } catch (Exception e) {
            return 0;
        }
    }
}
