/*
 * Shows one stories container as a fixed-size preview card with a circular image, an author label
 * and a badge counting new replies. setStory fills the image, label, overlay and badge from the
 * container and keeps it for getStory. Clicks and long clicks are attached to an inner handler
 * view rather than the frame, and getStoryImageView hands out the wrapper around the image. The
 * card always measures to the story card dimensions whatever the parent asks.
 */
package com.vk.stories.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.attachpicker.util.PickerFonts;
import com.vk.dto.stories.model.StoriesContainer;
import com.vk.dto.stories.model.StoryEntry;
import com.vk.stories.StoriesController;

import sova.x.Density;
import sova.x.R;

public final class StoryPreviewView extends FrameLayout implements com.vk.stories.feed.StoryPreviewView {

    private StoryCircleImageView imageView;
    private TextView nameView;
    private TextView repliesCountView;
    private ImageView        myStoryBg;
    private View clickHandler;
    private View previewWrapper;
    @Nullable private StoriesContainer story;

    public StoryPreviewView(@NonNull Context context) {
        super(context);
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_story_circle_preview, this);

        imageView = (StoryCircleImageView) findViewById(R.id.iv_story_image);
        nameView = (TextView) findViewById(R.id.tv_first_name);
        myStoryBg = (ImageView) findViewById(R.id.iv_my_story_bg);
        clickHandler = findViewById(R.id.click_handler);
        repliesCountView = (TextView) findViewById(R.id.tv_replies_new_count);
        previewWrapper = findViewById(R.id.fl_story_preview_wrapper);
    }

    @Override
    public final void setOnClickListener(OnClickListener l) {
        clickHandler.setOnClickListener(l);
    }

    @Override
    public final void setOnLongClickListener(@Nullable OnLongClickListener l) {
        clickHandler.setOnLongClickListener(l);
    }

    @Nullable
    @Override
    public final StoriesContainer getStory() {
        return story;
    }

    @Override
    @NonNull
    public final View getStoryImageView() {
        return previewWrapper;
    }

    @Override
    public final void setStory(@NonNull StoriesContainer s) {
        story = s;
        boolean isMe = s.isOwn();
        // Stays zero unless this is the user's own container and s.hasStories() is true; zero hides
        // the replies badge.
        int commentChangesCount = 0;

        imageView.setStoryContainer(s);

        // For the user's own container with stories, the overlay is hidden and new replies are
        // summed over every entry. Without stories, the image stays visible under an overlay that
        // has its image resource cleared and a new-story drawable set as background.
        if (isMe) {
            nameView.setTextColor(0xFF71757A);
            nameView.setTypeface(Typeface.DEFAULT);
            if (s.hasStories()) {
                myStoryBg.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                if(s.stories!=null){
                    for(StoryEntry entry : s.stories){
                        commentChangesCount+=entry.newRepliesCount;
                    }
                }
            } else {
                imageView.setVisibility(View.VISIBLE);
                myStoryBg.setVisibility(View.VISIBLE);
                myStoryBg.setImageResource(0);
                myStoryBg.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_stories_new_story_overlay));
            }
        } else {
            myStoryBg.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            // For others' containers, primary ones get the accent color and medium font, and the
            // rest get the same plain gray style as the own card.
            if (s.isPrimary()) {
                nameView.setTextColor(0xFF5181B8);
                nameView.setTypeface(PickerFonts.getMedium());
            } else {
                nameView.setTextColor(0xFF71757A);
                nameView.setTypeface(Typeface.DEFAULT);
            }
        }

        // The own card always reads the fixed story label, and another author with an empty name
        // gets blank text.
        if (s.getAuthorName().isEmpty() || isMe) {
            if (isMe) {
                nameView.setText(R.string.story);
            } else {
                nameView.setText("");
            }
        } else {
            nameView.setText(s.getAuthorName());
        }

        // The badge shows only when posting stories is allowed and the summed count is positive.
        // For example, entries with 2 and 3 new replies give 5, which is formatted by
        // Density.formatCount. A sum of 0 leaves the text empty and hides the badge.
        if (!StoriesController.canPostStories()) {
            repliesCountView.setVisibility(View.GONE);
        } else {
            String replyText = "";

            if (commentChangesCount > 0) {
                replyText = Density.formatCount(commentChangesCount);
            }

            repliesCountView.setText(replyText);
            repliesCountView.setVisibility(replyText.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both specs are forced to EXACTLY with the dimension resources, so the parent's width and
        // height specs are discarded.
        int width = getResources().getDimensionPixelSize(R.dimen.story_card_width);
        int height = getResources().getDimensionPixelSize(R.dimen.story_card_height);

        width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(width, height);
    }
}
