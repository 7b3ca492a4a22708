/*
 * Sends several StatEvents in one request. Their JSON objects go into one array for a single
 * TrackEventsRequest, whose observer ignores results and errors. The batch is returned for
 * chaining.
 */
package sova.x.live.base;

import org.json.JSONArray;

public final class StatBatch {

    StatEvent[] stats;

    public StatBatch(StatEvent... stats) {
        this.stats = stats;
    }

    public final StatBatch send() {
        JSONArray jsonArray = new JSONArray();
        for (StatEvent event : stats) {
            jsonArray.put(event.json);
        }
        new sova.x.api.stats.TrackEventsRequest(jsonArray).toObservable().subscribeWith(new io.reactivex.observers.DisposableObserver() {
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
