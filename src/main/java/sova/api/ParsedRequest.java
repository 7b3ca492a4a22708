/*
 * Request that turns its JSON reply into a VKList using a ResponseParser. parseResponse hands the
 * reply to parseList, which passes the object chosen by getResponse, "response" by default,
 * together with the parser to VKList. Subclasses override getResponse to point at a different
 * object, and may set the parser after construction through setParser. Any failure, a missing
 * parser included, is logged and yields null rather than an exception.
 */
package sova.api;

import org.json.JSONException;
import org.json.JSONObject;

import sova.x.data.ResponseParser;
import sova.x.data.VKList;
import sova.app.utils.L;

public class ParsedRequest<I> extends ApiRequest2 {

    protected ResponseParser<I> parser;

    protected final void setParser(ResponseParser<I> parser) {
        this.parser = parser;
    }

    /**
     * The parser may be null here or in the one-argument constructor; parseList then returns null
     * until setParser supplies one.
     */
    public ParsedRequest(String method, ResponseParser<I> parser) {
        super(method);
        this.parser = parser;
    }

    public VKList<I> parseList(JSONObject response) throws JSONException {
        try {
            if(parser == null)
                throw new IllegalStateException("\u0441an't parse because, no parser");

            return new VKList<I>(getResponse(response), parser);

        } catch (Exception e) {
            L.d("vk", "Error parsing response", e);
            return null;
        }
    }

    /**
     * @return JSONObject with response, by default the "response" object; override this if you need custom
     */
    protected JSONObject getResponse(JSONObject response) throws JSONException {
        return response.getJSONObject("response");
    }

    public ParsedRequest(String method) {
        super(method);
    }

    @Override
    public Object parseResponse(JSONObject response) throws Exception {
        return parseList(response);
    }
}
