package sova.media;

import android.support.annotation.NonNull;

import com.vk.media.player.video.VideoTextureView;

import sova.api.VideoFile;

/**
 * A video that plays in one or more views (feed, full-screen player): its load and play state,
 * the view that has the focus, and the screen that hears its events.
 */
public interface Media {
    VideoFile getVideo();

    /** The video can play in place: it is ready and not restricted here. */
    default boolean isPlayable() {
        return getVideo() != null && !getVideo().contentRestricted && !getVideo().processing;
    }

    /** Loaded far enough to play: a view asking for playback gets the player at once. */
    boolean isStarted();

    /** A load asked for before a view could take the video; the next shown view starts it. */
    boolean isPendingLoad();

    void setPendingLoad(boolean pendingLoad);

    /** Gives the player to this view. */
    void bindView(VideoPlayer2 view);

    /** Playing or about to play in a view on screen. */
    boolean isActive();

    MediaItemListener getListener();

    void removeViewsForSession(int adId);

    /** The screen that now hears this video's events. */
    void attachListener(MediaItemListener listener);

    /** Forgets the screen if it is still the one listening. */
    void detachListener(MediaItemListener listener);

    boolean isCacheEnabled();

    boolean isAutoPlayEnabled();

    boolean isReleased();

    boolean isReady();

    boolean isPlaying();

    boolean isCompleted();

    boolean isPreparing();

    void load(boolean preferStream);

    void refreshViewState();

    void seekTo(int position);

    void skip(boolean forward);

    void clearFocus();

    void pause();

    void releaseInternal();

    int getScreenCenterDistanceAt(int rawPosition);

    int getScreenCenterDistance();

    float getPercentageOnScreen();

    void updateVideo();

    PlaybackStats getStats();

    void attachTextureView(@NonNull VideoTextureView textureView);

    void detachTextureView(@NonNull VideoTextureView textureView);

    void onViewDetached(@NonNull VideoPlayer2 view);

    void resetCompleted();

    void replay();

    void play(VideoPlayer2 view);

    boolean isPreferStream();

    int getQualityIndex();

    /** The screen a video plays for: it decides which view gets the player. */
    interface MediaItemListener {
        /** The video asks to play in this view (null: where it played before). */
        void onAutoPlayReady(Media media, VideoPlayer2 view);

        /** The player is prepared: the screen attaches it to its view. */
        void onAutoPlayStarted(Media media);

        /** The player was released. */
        void onAutoPlayAttached(Media media);

        /** Playback reached its end. */
        void onCloseAnimationEnd(Media media);

        /** The video this screen shows now. */
        Media getAutoPlayInterface();
    }
}
