package sova.api;

import org.json.JSONObject;

/**
 * A request whose result is the JSON root unless a subclass parses it.
 */
public class ApiRequest<T> extends ApiRequest2<T> {

    public ApiRequest(String method) {
        super(method);
    }

    /**
     * The answer of a method that answers {"response": 1} when it did what was asked.
     */
    public Boolean parseBoolean(JSONObject response) {
        return response.optInt("response") == 1;
    }
}
