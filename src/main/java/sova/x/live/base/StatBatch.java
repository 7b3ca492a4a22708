package sova.x.live.base;

import org.json.JSONArray;

/**
 * Sends several events in one request array, in argument order. An empty batch still sends an
 * empty array.
 */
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
        new sova.x.api.stats.TrackEventsRequest(jsonArray).toObservable().c(new io.reactivex.d.a_2() {
            @Override
            public void a(Throwable e) {

            }

            @Override
            public void N_() {

            }

            @Override
            public void a_(Object response) {

            }
        });
        return this;
    }
}
