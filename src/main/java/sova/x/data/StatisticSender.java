package sova.x.data;

import sova.x.statistics.StatisticUrl;

/**
 * Calls statistics addresses of ads and promoted posts.
 */
public final class StatisticSender {

    private StatisticSender() {
    }

    public static void send(StatisticUrl url) {
        StatsTracker.send(url);
    }
}
