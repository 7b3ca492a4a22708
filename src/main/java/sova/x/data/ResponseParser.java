package sova.x.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one item from its JSON object.
 */
public interface ResponseParser<T> {
    T parse(JSONObject json) throws JSONException;
}
