/*
 * Callback that receives either a result or an ApiError.
 */
package sova.api;

public interface ResultListener<T> {
    public void onResult(T result);

    public void onError(ApiRequest2.ApiError apiError);
}
