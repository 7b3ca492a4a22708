/*
 * Submits a new place through places.add and returns its numeric id, or null when the reply
 * carries none.
 */
package sova.x.api.places;

import org.json.JSONObject;

import sova.api.ApiRequest2;

public final class AddPlaceRequest extends ApiRequest2 {

    public AddPlaceRequest(String title, String address, double latitude, double longitude){
        super("places.add");
        param("title", title);
        param("address", address);
        // Coordinates are sent as Java's default double text, so 55.75 goes out as "55.75".
        param("latitude", latitude + "");
        param("longitude", longitude + "");
        param("type", 21);
    }

    @Override
    public final Object parseResponse(JSONObject o) throws Exception {
        return parseId(o);
    }

    /**
     * Any failure, including a reply without a response object or an id, yields null without
     * logging.
     */
    private static Integer parseId(JSONObject json){
        try {
            return json.getJSONObject("response").getInt("id");
        } catch (Exception e) {
            return null;
        }
    }


}
