package com.vk.stories.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.core.util.Screen;
import com.vk.dto.stories.model.StoriesContainer;
import com.vk.imageloader.view.VKCircleImageView;
import com.vk.stories.feed.StoryPreviewView;

/**
 * The compact story preview of the stories row: the owner's round photo in a ring (coloured while
 * there is something new to watch, grey when all is seen) and the first name under it.
 */
public final class StoryCompactPreview extends LinearLayout implements StoryPreviewView {
    private static final int PHOTO_SIZE = Screen.dp(56);
    private static final int RING_WIDTH = Screen.dp(2);
    private final VKCircleImageView imageView;
    private final TextView nameView;
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    @Nullable private StoriesContainer story;

    public StoryCompactPreview(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setWillNotDraw(false);
        setLayoutParams(new ViewGroup.LayoutParams(PHOTO_SIZE + Screen.dp(16), ViewGroup.LayoutParams.WRAP_CONTENT));
        setPadding(0, Screen.dp(8), 0, Screen.dp(8));
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(RING_WIDTH);
        imageView = new VKCircleImageView(context);
        LayoutParams lp = new LayoutParams(PHOTO_SIZE - 3 * RING_WIDTH, PHOTO_SIZE - 3 * RING_WIDTH);
        lp.setMargins(0, RING_WIDTH * 3 / 2, 0, RING_WIDTH * 3 / 2);
        addView(imageView, lp);
        nameView = new TextView(context);
        nameView.setSingleLine();
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setTextSize(12);
        nameView.setGravity(Gravity.CENTER);
        addView(nameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Nullable
    @Override
    public StoriesContainer getStory() {
        return story;
    }

    @Override
    public void setStory(@Nullable StoriesContainer story) {
        this.story = story;
        if (story == null) {
            imageView.load((String) null);
            nameView.setText("");
        } else {
            imageView.load(story.getOwner().getPhoto());
            String name = story.getAuthorName();
            int space = name.indexOf(' ');
            nameView.setText(space > 0 ? name.substring(0, space) : name);
        }
        invalidate();
    }

    @NonNull
    @Override
    public View getStoryImageView() {
        return imageView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ring.setColor(story != null && story.isPrimary() ? 0xFF5181B8 : 0xFFC4C8CC);
        float cx = imageView.getLeft() + imageView.getWidth() / 2f;
        float cy = imageView.getTop() + imageView.getHeight() / 2f;
        canvas.drawCircle(cx, cy, imageView.getWidth() / 2f + RING_WIDTH, ring);
    }
}
