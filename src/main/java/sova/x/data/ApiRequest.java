package sova.x.data;

import org.json.JSONObject;

import java.lang.reflect.Method;

/**
 * One queued API call as Cache's api_queue table keeps it (Cache.getNextApiRequest).
 */
public class ApiRequest {
    public int id;
    public String method;
    public JSONObject args;
    public JSONObject userData;
    public Method successCallback;
}
