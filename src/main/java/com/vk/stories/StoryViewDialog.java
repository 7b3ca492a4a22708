package com.vk.stories;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.vk.dto.stories.model.StoriesContainer;
import com.vk.stories.view.StoryView;

import java.util.ArrayList;

/**
 * The full-screen story viewer: the containers' stories from the given owner's on (StoryView);
 * it closes after the last story or on back. The callback names the view the viewer opens from
 * and follows which container is shown.
 */
public class StoryViewDialog extends Dialog {

    /** How the viewer comes in: from the tapped card's rect, or fading. */
    public enum InOutAnimation {
        RectToFullScreen,
        Fade
    }

    public interface DialogCallback {
        /** The view of the owner's stories the viewer grows from (null: none on screen). */
        View getStoryView(int ownerId);

        /** The viewer went on to the container at position: the list follows it. */
        void scrollTo(int position);
    }

    public InOutAnimation animation = InOutAnimation.Fade;
    private final StoryView storyView;

    public StoryViewDialog(Activity activity, ArrayList<StoriesContainer> containers, int ownerId,
                           final DialogCallback callback, StoriesController.SourceType sourceType) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        storyView = new StoryView(activity, sourceType);
        storyView.host = activity;
        storyView.setListener(new StoryView.Listener() {
            @Override
            public void onFinished() {
                dismiss();
            }
        });
        setContentView(storyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        storyView.setContainers(containers, ownerId);
        for (int i = 0; i < containers.size(); i++) {
            if (containers.get(i).getOwnerId() == ownerId && callback != null) {
                callback.scrollTo(i);
            }
        }
    }

    public final StoryView getStoryView() {
        return storyView;
    }

    @Override
    public void dismiss() {
        storyView.pause();
        super.dismiss();
    }
}
