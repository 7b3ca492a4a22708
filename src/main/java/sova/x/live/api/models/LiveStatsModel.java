package sova.x.live.api.models;

/**
 * Posted on the live bus to ask the stats panel to refresh.
 */
public final class LiveStatsModel {

    public static LiveStatsModel create() {
        return new LiveStatsModel();
    }
}
