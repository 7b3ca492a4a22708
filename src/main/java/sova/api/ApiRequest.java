package sova.api;

/**
 * A request whose result is the JSON root unless a subclass parses it.
 */
public class ApiRequest<T> extends ApiRequest2<T> {

    public ApiRequest(String method) {
        super(method);
    }
}
