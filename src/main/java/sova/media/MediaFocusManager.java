package sova.media;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Which screen's videos may play: a screen that takes the focus stops the videos playing for
 * other screens (sessions).
 */
public final class MediaFocusManager {
    private static final MediaFocusManager instance = new MediaFocusManager();

    /** The session (screen) whose videos may play now; set by the screen that takes the focus. */
    private static int currentSessionId;

    /** Videos in lists start by themselves (a list screen may turn it off: setAutoPlay(false)). */
    private static boolean autoPlay = true;

    /** The lists whose rows may hold videos (weakly: an owner goes with its screen). */
    private final ArrayList<WeakReference<MediaOwner>> owners = new ArrayList<>();
    /** The list screen in front (registerOwner), whether it is resumed (register) and hidden (setSuspended). */
    private int ownerScreen;
    private final HashSet<Integer> resumed = new HashSet<>();
    private final HashSet<Integer> suspended = new HashSet<>();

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

    public static void setAutoPlay(boolean enabled) {
        autoPlay = enabled;
    }

    /** A list whose rows may hold videos; added once. */
    public void addOwner(MediaOwner owner) {
        for (WeakReference<MediaOwner> ref : owners) {
            if (ref.get() == owner) {
                return;
            }
        }
        owners.add(new WeakReference<>(owner));
    }

    /** The list screen screenId is now the one in front in the navigation section (a bottom tab). */
    public void registerOwner(int section, int screenId) {
        ownerScreen = screenId;
    }

    /** The screen is resumed: its list's videos may play. */
    public void register(int screenId) {
        resumed.add(screenId);
    }

    /** The screen is paused. */
    public void unregister(int screenId) {
        resumed.remove(screenId);
    }

    /** The screen is hidden (suspended) or shown again, without being paused. */
    public void setSuspended(int screenId, boolean isSuspended) {
        if (isSuspended) {
            suspended.add(screenId);
        } else {
            suspended.remove(screenId);
        }
    }

    /** The list is on screen: its videos get the focus as it scrolls. */
    public void attach(RecyclerView list) {
        checkFocus(list);
    }

    /**
     * Starts the video most on screen (at least half) in the list when videos start by themselves and
     * the list's screen is in front, resumed and shown.
     */
    public void checkFocus(RecyclerView list) {
        if (!autoPlay || !resumed.contains(ownerScreen) || suspended.contains(ownerScreen)) {
            return;
        }
        Media best = null;
        VideoPlayer2 bestView = null;
        float bestShown = 0.5f;
        Rect visible = new Rect();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            int position = list.getChildAdapterPosition(child);
            VideoPlayer2 view = findPlayer(child);
            if (position == RecyclerView.NO_POSITION || view == null || child.getHeight() == 0 || !child.getLocalVisibleRect(visible)) {
                continue;
            }
            float shown = visible.height() / (float) child.getHeight();
            for (WeakReference<MediaOwner> ref : owners) {
                MediaOwner owner = ref.get();
                Media media = owner != null ? owner.getMediaAt(position - owner.getItemOffset()) : null;
                if (media != null && media.isAutoPlayEnabled() && shown > bestShown) {
                    best = media;
                    bestView = view;
                    bestShown = shown;
                }
            }
        }
        if (best != null && !best.isActive()) {
            best.play(bestView);
        }
    }

    private static VideoPlayer2 findPlayer(View view) {
        if (view instanceof VideoPlayer2) {
            return (VideoPlayer2) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                VideoPlayer2 player = findPlayer(group.getChildAt(i));
                if (player != null) {
                    return player;
                }
            }
        }
        return null;
    }

    /** Checks the focus of a list when its scrolling stops. */
    public static class ScrollListener extends RecyclerView.OnScrollListener {
        private final MediaFocusManager manager;

        public ScrollListener(MediaFocusManager manager) {
            this.manager = manager;
        }

        @Override
        public void onScrollStateChanged(RecyclerView list, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE && manager != null) {
                manager.checkFocus(list);
            }
        }
    }
}
