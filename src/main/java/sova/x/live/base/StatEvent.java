/*
 * Builds one statistics event as a JSON object. Fluent setters fill the stat name, key1 to key3
 * and a unique flag, and setting a key again overwrites it. send wraps the object in a one-element
 * array for TrackEventsRequest and ignores the response and any error.
 */
package sova.x.live.base;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sova.x.api.stats.TrackEventsRequest;
import sova.app.utils.L;

public final class StatEvent {

    JSONObject json = new JSONObject();

    public StatEvent() {
    }

    /**
     * Accepts any object as the stat name, unlike setStatName, which takes only a String.
     */
    public StatEvent(Object stat_name) {
        put("stat_name", stat_name);

    }

    /**
     * A JSONException from a rejected value, such as a non-finite number, is logged rather than
     * thrown, and that key is left unset.
     */
    private void put(String arg1, Object arg2) {
        try {
            json.put(arg1, arg2);
        } catch (JSONException e) {
            L.d(e, new Object[0]);
        }
    }

    public final StatEvent setStatName(String statName) {
        put("stat_name", statName);
        return this;
    }

    public final StatEvent setKey1(String key1) {
        put("key1", key1);
        return this;
    }

    public final StatEvent setKey2(String key2) {
        put("key2", key2);
        return this;
    }

    public final StatEvent setKey3(String key3) {
        put("key3", key3);
        return this;
    }

    public final StatEvent setUnique(boolean uniq) {
        put("unique", uniq);
        return this;
    }

    public final StatEvent send() {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(json);
        new TrackEventsRequest(jsonArray).toObservable().subscribeWith(new io.reactivex.observers.DisposableObserver() {
            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(Object response) {

            }
        });
        return this;
    }
}
