package com.vk.stories.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.vk.core.util.Screen;
import com.vk.dto.photo.Photo;
import com.vk.dto.stories.model.StoriesContainer;
import com.vk.dto.stories.model.StoryEntry;
import com.vk.dto.stories.model.StoryEntryExtended;
import com.vk.dto.stories.model.StoryOwner;
import com.vk.imageloader.view.VKImageView;
import com.vk.navigation.Navigator;
import com.vk.stories.CreateStoryActivity;
import com.vk.stories.StoriesController;
import com.vk.stories.StoryParentView;
import com.vk.stories.StoryViewersFragment;
import com.vk.stories.views.StoryRepliesAndViewsView;

/**
 * Plays the stories of one container (one owner) in turn, a photo for some seconds, a video to its
 * end, from resume() on; a tap on the right goes on, on the left back. A reply shows its parent
 * story's card; an own story its views and replies (a tap lists the viewers), another's story a reply button
 * (a tap opens the camera for a reply to it). Each story played is
 * reported seen (StoriesController.viewStory). Past the last one (or back before the first) the
 * listener is told.
 */
public class StoryView extends FrameLayout {
    private static final long PHOTO_DURATION_MS = 5000;

    public interface Listener {
        void onFinished();

        /** Back before the first story. */
        default void onPrevious() {
        }
    }

    public StoriesController.SourceType sourceType;
    /** The screen the viewer runs in (closed from the replies list instead of opening a parent). */
    public Activity host;

    private StoriesContainer container;
    private final VKImageView image;
    private final VideoView video;
    private final TextView ownerName;
    private final StoryParentView parentView;
    private final StoryRepliesAndViewsView repliesAndViews;
    private Listener listener;
    private int storyIndex;
    private boolean paused = true;
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            showNext();
        }
    };

    public StoryView(Context context, StoriesController.SourceType sourceType) {
        super(context);
        this.sourceType = sourceType;
        setBackgroundColor(Color.BLACK);
        image = new VKImageView(context);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        video = new VideoView(context);
        addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        ownerName = new TextView(context);
        ownerName.setTextColor(Color.WHITE);
        ownerName.setPadding(Screen.dp(16), Screen.dp(16), Screen.dp(16), Screen.dp(16));
        addView(ownerName, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        parentView = new StoryParentView(context);
        parentView.storyView = this;
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
        lp.leftMargin = Screen.dp(12);
        lp.bottomMargin = Screen.dp(12);
        addView(parentView, lp);
        repliesAndViews = new StoryRepliesAndViewsView(context);
        repliesAndViews.setVisibility(GONE);
        addView(repliesAndViews, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
        repliesAndViews.setOnClickListener(v -> {
            StoryEntry story = getCurrentStory();
            if (!container.canSeeViews()) {
                // someone else's story: the camera makes a reply to it
                pause();
                getContext().startActivity(new Intent(getContext(), CreateStoryActivity.class)
                        .putExtra("parent_story", new StoryEntryExtended(story, container.getOwner())));
                return;
            }
            Bundle args = new Bundle();
            args.putInt("owner_id", story.ownerId);
            args.putInt("id", story.id);
            args.putInt("views_count", story.viewsCount);
            pause();
            new Navigator(StoryViewersFragment.class, args).go(getContext());
        });
        video.setOnCompletionListener(mp -> showNext());
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Shows the container's first story; it plays once resumed. */
    public final void setContainer(StoriesContainer container) {
        this.container = container;
        storyIndex = 0;
        showCurrent();
    }

    public final StoryEntry getCurrentStory() {
        return container != null && storyIndex < container.stories.size() ? container.stories.get(storyIndex) : null;
    }

    /** Another viewer (a reply's parent story) goes on top; this one waits until it is closed. */
    public final void show(Dialog dialog) {
        pause();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                resume();
            }
        });
        dialog.show();
    }

    /** Shows the parent card for a reply, hides it otherwise. */
    public final void updateParentViewState() {
        StoryEntry story = getCurrentStory();
        parentView.setVisibility(story != null && story.isReply() && story.parentStory != null ? VISIBLE : GONE);
    }

    public final void pause() {
        paused = true;
        removeCallbacks(next);
        if (video.isPlaying()) {
            video.pause();
        }
    }

    public final void resume() {
        if (!paused) {
            return;
        }
        paused = false;
        play();
    }

    /** Reports the shown story seen and lets it run: a video to its end, a photo for some seconds. */
    private void play() {
        StoryEntry story = getCurrentStory();
        if (story == null) {
            return;
        }
        StoriesController.viewStory(story, sourceType);
        if (story.getVideoUrl() != null) {
            video.start();
        } else {
            postDelayed(next, PHOTO_DURATION_MS);
        }
    }

    private void showCurrent() {
        removeCallbacks(next);
        StoryEntry story = getCurrentStory();
        if (story == null) {
            if (container != null) {
                finish();
            }
            return;
        }
        StoryOwner owner = container.getOwner();
        ownerName.setText(getOwnerName(owner));
        if (story.isReply()) {
            parentView.bind(story);
        }
        updateParentViewState();
        repliesAndViews.bind(container, story);
        String videoUrl = story.getVideoUrl();
        if (videoUrl != null) {
            image.setVisibility(GONE);
            video.setVisibility(VISIBLE);
            video.setVideoURI(Uri.parse(videoUrl));
        } else {
            video.stopPlayback();
            video.setVisibility(GONE);
            image.setVisibility(VISIBLE);
            Photo photo = story.photo;
            Photo.Image size = photo != null ? photo.getImageByWidth(Screen.width()) : null;
            if (size != null) {
                image.load(size.url);
            }
        }
        if (!paused) {
            play();
        }
    }

    private void showNext() {
        storyIndex++;
        showCurrent();
    }

    private void showPrevious() {
        if (storyIndex > 0) {
            storyIndex--;
            showCurrent();
        } else if (listener != null) {
            listener.onPrevious();
        }
    }

    private void finish() {
        removeCallbacks(next);
        video.stopPlayback();
        // back on this owner later, the last story shows again
        storyIndex = Math.max(0, container.stories.size() - 1);
        if (listener != null) {
            listener.onFinished();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (event.getX() < getWidth() / 3f) {
                showPrevious();
            } else {
                showNext();
            }
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(next);
        video.stopPlayback();
    }

    /** The name a story's owner is shown under. */
    public static String getOwnerName(StoryOwner owner) {
        return owner == null || owner.getName() == null ? "" : owner.getName();
    }

    public static String getFullName(StoryOwner owner) {
        return getOwnerName(owner);
    }

    /** A user's first name; a community's (or promo's) whole name. */
    public static String getFirstName(StoryOwner owner) {
        if (owner != null && owner.userProfile != null && !TextUtils.isEmpty(owner.userProfile.firstName)) {
            return owner.userProfile.firstName;
        }
        return getOwnerName(owner);
    }
}
