package sova.media;

import android.content.Context;

/**
 * Which screen's videos may play: a screen that takes the focus stops the videos playing for
 * other screens (sessions).
 */
public final class MediaFocusManager {
    private static final MediaFocusManager instance = new MediaFocusManager();

    /** The session (screen) whose videos may play now; set by the screen that takes the focus. */
    private static int currentSessionId;

    private MediaFocusManager() {
    }

    public static int currentSessionId() {
        return currentSessionId;
    }

    public static MediaFocusManager get(Context context) {
        return instance;
    }

    /**
     * A full-screen player takes (true) or gives back the focus. Taking it pauses the videos
     * playing inline, unless keepPlaying.
     */
    public static void updateFocus(boolean taken, boolean keepPlaying) {
        if (taken && !keepPlaying) {
            for (VideoPlaybackController controller : VideoPlaybackFactory.all()) {
                if (controller.isPlaying()) {
                    controller.pause();
                }
            }
        }
    }

    /**
     * Pauses every video that plays in a view of another session than sessionId, except the video
     * with id exceptVideoId (-1: none).
     */
    public void release(int exceptVideoId, int sessionId) {
        currentSessionId = sessionId;
        for (VideoPlaybackController controller : VideoPlaybackFactory.all()) {
            if (controller.getVideo().videoId == exceptVideoId || !controller.isPlaying()) {
                continue;
            }
            VideoPlayer2 view = controller.getFocusedView();
            if (view == null || view.getSessionId() != sessionId) {
                controller.pause();
            }
        }
    }
}
