package com.vk.stories.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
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
import com.vk.dto.stories.model.StoryOwner;
import com.vk.imageloader.view.VKImageView;
import com.vk.stories.StoriesController;
import com.vk.stories.StoryParentView;

import java.util.ArrayList;

/**
 * Plays stories: the stories of each container in turn, a photo for some seconds, a video to its
 * end; a tap on the right goes on, on the left back. A reply shows its parent story's card. Each
 * story shown is reported seen (StoriesController.viewStory). After the last one the listener is
 * told.
 */
public class StoryView extends FrameLayout {
    private static final long PHOTO_DURATION_MS = 5000;

    public interface Listener {
        void onFinished();
    }

    public StoriesController.SourceType sourceType;
    /** The screen the viewer runs in (closed from the replies list instead of opening a parent). */
    public Activity host;

    private final ArrayList<StoriesContainer> containers = new ArrayList<>();
    private final VKImageView image;
    private final VideoView video;
    private final TextView ownerName;
    private final StoryParentView parentView;
    private Listener listener;
    private int containerIndex;
    private int storyIndex;
    private boolean paused;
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
        video.setOnCompletionListener(mp -> showNext());
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Plays the containers from the one of ownerId (the first when none is). */
    public final void setContainers(ArrayList<StoriesContainer> list, int ownerId) {
        containers.clear();
        for (StoriesContainer c : list) {
            if (c.hasStories()) {
                containers.add(c);
            }
        }
        containerIndex = 0;
        for (int i = 0; i < containers.size(); i++) {
            if (containers.get(i).getOwnerId() == ownerId) {
                containerIndex = i;
            }
        }
        storyIndex = 0;
        showCurrent();
    }

    public final StoryEntry getCurrentStory() {
        if (containerIndex >= containers.size()) {
            return null;
        }
        ArrayList<StoryEntry> stories = containers.get(containerIndex).stories;
        return storyIndex < stories.size() ? stories.get(storyIndex) : null;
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
        StoryEntry story = getCurrentStory();
        if (story != null && story.getVideoUrl() != null) {
            video.start();
        } else {
            postDelayed(next, PHOTO_DURATION_MS);
        }
    }

    private void showCurrent() {
        removeCallbacks(next);
        StoryEntry story = getCurrentStory();
        if (story == null) {
            finish();
            return;
        }
        StoryOwner owner = containers.get(containerIndex).getOwner();
        ownerName.setText(getOwnerName(owner));
        StoriesController.viewStory(story, sourceType);
        if (story.isReply()) {
            parentView.bind(story);
        }
        updateParentViewState();
        String videoUrl = story.getVideoUrl();
        if (videoUrl != null) {
            image.setVisibility(GONE);
            video.setVisibility(VISIBLE);
            video.setVideoURI(Uri.parse(videoUrl));
            if (!paused) {
                video.start();
            }
        } else {
            video.stopPlayback();
            video.setVisibility(GONE);
            image.setVisibility(VISIBLE);
            Photo photo = story.photo;
            Photo.Image size = photo != null ? photo.getImageByWidth(Screen.width()) : null;
            if (size != null) {
                image.load(size.url);
            }
            if (!paused) {
                postDelayed(next, PHOTO_DURATION_MS);
            }
        }
    }

    private void showNext() {
        storyIndex++;
        if (containerIndex < containers.size() && storyIndex >= containers.get(containerIndex).stories.size()) {
            containerIndex++;
            storyIndex = 0;
        }
        showCurrent();
    }

    private void showPrevious() {
        if (storyIndex > 0) {
            storyIndex--;
        } else if (containerIndex > 0) {
            containerIndex--;
            storyIndex = Math.max(0, containers.get(containerIndex).stories.size() - 1);
        }
        showCurrent();
    }

    private void finish() {
        video.stopPlayback();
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
