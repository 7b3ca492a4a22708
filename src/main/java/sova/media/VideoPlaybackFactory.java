package sova.media;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sova.api.VideoFile;

/**
 * One playback controller per video: the feed's inline player and the full-screen player of the
 * same video share it, so playback carries over between them.
 */
public final class VideoPlaybackFactory {
    /** The source name of a video the player opened by itself. */
    static final String SOURCE = "video_player";
    private static final Map<String, WeakReference<VideoPlaybackController>> controllers = new HashMap<>();

    private VideoPlaybackFactory() {
    }

    public static synchronized VideoPlaybackController create(VideoFile file) {
        String key = file.ownerId + "_" + file.videoId;
        WeakReference<VideoPlaybackController> ref = controllers.get(key);
        VideoPlaybackController controller = ref != null ? ref.get() : null;
        if (controller == null || controller.isReleased()) {
            controller = new VideoPlaybackController(file);
            // a video opened on its own (not from an inline player that named its source) is the player's own
            controller.initStats(0, 0, SOURCE, null, null);
            controllers.put(key, new WeakReference<>(controller));
        }
        return controller;
    }

    /** The controllers still in use. */
    static synchronized List<VideoPlaybackController> all() {
        List<VideoPlaybackController> list = new ArrayList<>();
        for (WeakReference<VideoPlaybackController> ref : controllers.values()) {
            VideoPlaybackController controller = ref.get();
            if (controller != null) {
                list.add(controller);
            }
        }
        return list;
    }
}
