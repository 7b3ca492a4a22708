/*
 * Builds statistics events for the live layer. Each factory fills a StatEvent with stat name
 * live_layer_actions, key1 set to a screen type's enum name, key2 set to the action name, and
 * unique set to true. The event is returned unsent, so the caller can send it or add it to a
 * StatBatch.
 */
package sova.x.live.base;

public final class LiveStat {

    public static StatEvent show(LiveScreenType type) {
        return new StatEvent().setStatName("live_layer_actions").setKey1(type.name()).setKey2("show").setUnique(true);
    }

    public static StatEvent addStreamer(LiveScreenType type) {
        return new StatEvent().setStatName("live_layer_actions").setKey1(type.name()).setKey2("add_streamer").setUnique(true);
    }

    public static StatEvent viewStreamerProfile(LiveScreenType type) {
        return new StatEvent().setStatName("live_layer_actions").setKey1(type.name()).setKey2("view_streamer_profile").setUnique(true);
    }

    public static StatEvent closeLayer(LiveScreenType type) {
        return new StatEvent().setStatName("live_layer_actions").setKey1(type.name()).setKey2("close_layer").setUnique(true);
    }

    /**
     * Takes no screen type; key1 is always "view".
     */
    public static StatEvent sendGift() {
        return new StatEvent().setStatName("live_layer_actions").setKey1(LiveScreenType.view.name()).setKey2("send_gift").setUnique(true);
    }

    public enum LiveScreenType {
        view,
        upcoming,
        network_error,
        endscreen,
        notinited
    }


    public enum LiveDonationType{
        da,
        vk,
        none
    }
}
