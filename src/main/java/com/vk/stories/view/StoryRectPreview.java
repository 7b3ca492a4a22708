/*
 * A fixed-size card that shows a story's preview image and the author's name over a tinted scrim.
 * The constructor inflates the layout into this FrameLayout, sets the card's own size and padding,
 * and looks up the child views once for later reuse. Clicks and long clicks go to an inner
 * click-handler view instead of the card itself. setStory reloads the image and name only when a
 * different container object is passed.
 */
package com.vk.stories.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vk.dto.stories.model.StoriesContainer;
import com.vk.imageloader.view.VKImageView;
import com.vk.stories.feed.StoryPreviewView;

import sova.x.R;

public final class StoryRectPreview extends FrameLayout implements StoryPreviewView {

    /**
     * Semi-transparent black applied to both gradient backgrounds. The constructor reads this
     * static value, so changing it affects only previews built afterwards.
     */
    public static int DEFAULT_SCRIM_COLOR = Color.parseColor("#90000000");
    private           VKImageView     imageView;
    private           TextView        nameView;
    private           View            clickHandler;
    @Nullable private StoriesContainer story;

    public StoryRectPreview(Context    context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_story_rect_preview, this);
        // set fixed size
        final int expectedWidth = getResources().getDimensionPixelSize(R.dimen.story_card_rect_width);
        final int expectedHeight = getResources().getDimensionPixelSize(R.dimen.story_card_rect_height);
        // Width and height come from dimension resources, so the card size does not depend on its
        // content.
        this.setLayoutParams(new ViewGroup.LayoutParams(expectedWidth, expectedHeight));
        imageView = (VKImageView) findViewById(R.id.iv_story_image);
        nameView = (TextView) findViewById(R.id.tv_first_name);
        clickHandler = findViewById(R.id.click_handler);

        // Sets 2 dp of padding on the left and right and 4 dp at the bottom, converted to pixels
        // by Dimens.dp.
        setPadding(me.brasavel.appkit.utils.Dimens.dp(2.0F), 0, me.brasavel.appkit.utils.Dimens.dp(2.0F), me.brasavel.appkit.utils.Dimens.dp(4.0F));

        View gradientView = findViewById(R.id.gradient);
        // SRC_IN keeps the drawable's shape and alpha but replaces its color with the scrim color.
        gradientView.getBackground().setColorFilter(DEFAULT_SCRIM_COLOR, PorterDuff.Mode.SRC_IN);

        View gradientViewCorners = findViewById(R.id.gradient_corners);
        gradientViewCorners.getBackground().setColorFilter(DEFAULT_SCRIM_COLOR, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Both listener setters are redirected to the click-handler child, so the card's own listeners
     * are never set.
     */
    @Override
    public final void  setOnClickListener(View.OnClickListener  listener) {
        clickHandler.setOnClickListener(listener);
    }

    @Override
    public final void setOnLongClickListener(@Nullable View.OnLongClickListener l) {
        clickHandler.setOnLongClickListener(l);
    }

    @Nullable
    @Override
    public final StoriesContainer getStory() {
        return story;
    }

    @NonNull
    @Override
    public final View getStoryImageView() {
        return imageView;
    }

    @Override
    public final void setStory(@NonNull StoriesContainer story) {
        // This is a reference comparison: the same container object skips reloading, while an
        // equal but different object reloads.
        if (this.story != story) {
            this.story = story;
            final String displayImage = story.getPreviewStory().getImageUrl(true);
            imageView.load(displayImage);
            // Only the first space becomes a line break, so "A B C" shows "A" above "B C".
            nameView.setText(story.getAuthorName().replaceFirst(" ", "\n"));
        }
    }

}
